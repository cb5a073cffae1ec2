package com.f1j.cipher;

import com.zenvarix.util.Obj;

public class PasswordHash extends Obj {

    private static short[] crcTable = new short[0];
    private static int[] maskTable = new int[0];
    private static byte[] padding = new byte[] {-69, -1, -1, -70, -1, -1, -71, -128, 0,
                                                -66, 15, 0, -65, 15, 0};

    public PasswordHash() {
    }

    public static short hashPassword(byte[] password, int length, boolean truncate) {
        if (truncate && length > 15) {
            length = 15;
        }

        if (password != null && length > 0) {
            short hash = -12725;

            for (int i = 0; i < length; ++i) {
                int value = password[i] & 255;
                hash = (short) (hash ^ ((value << (i + 1)) & 32767 | value >>> (15 - (i + 1))) ^ (i + 1) ^ i);
            }

            return hash;
        } else {
            return 0;
        }
    }

    public static short hashKey(byte[] password, int length) {
        if (length > 15) {
            length = 15;
        }

        short key = crcTable[length - 1];

        for (int i = 0; i < length; ++i) {
            int mask = maskTable[i];
            int product = 0;

            for (int bit = 0; bit < 31; ++bit) {
                if ((mask & (1 << bit)) != 0) {
                    product ^= (password[length - i - 1] & 127) << bit;
                }
            }

            key ^= (short) ((product & 2130706432) >>> 19 | (product & '\uf800') >>> 11 | (product & 1920) << 5);
        }

        return key;
    }

    public static byte[] makeKeyBlock(short key, byte[] password, int length) {
        if (length > 15) {
            length = 15;
        }

        byte[] keyBytes = new byte[]{(byte) (key & 255), (byte) (key >>> 8)};
        byte[] block = new byte[16];

        int i;
        for (i = 0; i < length; ++i) {
            block[i] = (byte) (password[i] & 255);
        }

        for (i = length; i < 16; ++i) {
            block[i] = (byte) (padding[i - length] & 255);
        }

        for (i = 0; i < 16; ++i) {
            int value = (block[i] ^ keyBytes[i & 1]) & 255;
            value = (value << 7 & 255) | (value >>> 1);
            block[i] = (byte) value;
        }

        return block;
    }
}
