/*
 * Derives the 16-bit values and the 16-byte key block of the XOR password scheme from a password
 * already encoded to bytes. hashPassword and hashKey give the two values stored in the header, and
 * makeKeyBlock turns the key and password into the block that keys the XOR cipher. All three use
 * at most 15 bytes.
 */
package com.f1j.cipher;

import com.zenvarix.util.Obj;

public class PasswordHash extends Obj {

    // Initial key codes of the binary workbook XOR password scheme, by password length 1 to 15.
    private static short[] crcTable = new short[] {
        (short) 0xE1F0, (short) 0x1D0F, (short) 0xCC9C, (short) 0x84C0, (short) 0x110C,
        (short) 0x0E10, (short) 0xF1CE, (short) 0x313E, (short) 0x1872, (short) 0xE139,
        (short) 0xD40F, (short) 0x84F9, (short) 0x280C, (short) 0xA96A, (short) 0x4EC3};
    // The format's XOR matrix in compact form: entry i holds the seven values of the character i
    // places before the last one, read back by hashKey's multiply and bit shuffle.
    private static int[] maskTable = new int[] {
        0x01180888, 0x19B88980, 0x39B481A2, 0x35D0A38C, 0x522C8D02,
        0x2D40020C, 0x43BC0D9A, 0x3ED89A1E, 0x59F81F2A, 0x7A402B4E,
        0x42984EA8, 0x1BA8A81A, 0x2B581A0A, 0x5B740BE4, 0x7740E524};
    /**
     * Filler bytes placed after the password in makeKeyBlock, taken from index 0 on.
     */
    private static byte[] padding = new byte[] {-69, -1, -1, -70, -1, -1, -71, -128, 0,
                                                -66, 15, 0, -65, 15, 0};

    public PasswordHash() {
    }

    /**
     * Rotates each byte left by its position plus one within 15 bits and XORs it, together with
     * (i+1)^i, into the start value; null or empty input gives 0. For example, byte 0x41 at
     * position 0 contributes 0x82 ^ 1 = 0x83.
     */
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

    /**
     * Needs a length of at least 1, since the start code is indexed by length minus 1. The i-th
     * table entry is carry-less multiplied by the low seven bits of the i-th byte from the end,
     * and product bits 24 to 30, 11 to 15 and 7 to 10 land in key bits 5 to 11, 0 to 4 and 12 to
     * 15.
     */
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

    /**
     * Needs a length of at least 1, because the 15-entry padding covers only the remaining slots.
     * Each byte is XORed with the key's low byte at even positions and its high byte at odd ones,
     * then rotated right by one; for example, 0x03 becomes 0x81.
     */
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
