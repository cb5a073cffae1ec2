/*
 * Converts between letter strings and base-32 digit strings by masking each character with the MD5
 * of the password, taken as UTF-16 big-endian. Both methods hash the password the same way and XOR
 * the low five bits of character i with digest byte i mod 16, so the mask repeats every 16
 * characters.
 */
package com.f1j.cipher;

import com.zenvarix.util.BaseFormat;

public class ProtectionKeyCodec {

    /**
     * Returns null as soon as a character is not found in the lookup string; each result from 1 to
     * 26 becomes A to Z, and anything else becomes a space.
     */
    public static final String decodeLetters(String src, String password) {
        byte[] padded = new byte[Md5Digest.paddedLength(password.length() * 2)];
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            // High byte first here, unlike the little-endian encoding used for the stream key.
            padded[i * 2] = (byte) (c >> 8);
            padded[i * 2 + 1] = (byte) c;
        }
        Md5Digest md5 = new Md5Digest();
        byte[] digest = md5.digest(null, padded, password.length() * 2);

        int len = src.length();
        byte[] letters = new byte[len];
        for (int i = 0; i < len; i++) {
            int c = Character.toUpperCase(src.charAt(i));
            int idx = "".indexOf(c);
            if (idx < 0) {
                return null;
            }
            letters[i] = (byte) ((idx ^ digest[i % 16]) & 31);
        }

        BaseFormat sb = new BaseFormat();
        for (int i = 0; i < len; i++) {
            if (letters[i] >= 1 && letters[i] <= 26) {
                sb.ensureCapacity(1);
                sb.chars[sb.length++] = (char) ('A' + letters[i] - 1);
            } else {
                sb.ensureCapacity(1);
                sb.chars[sb.length++] = ' ';
            }
        }

        return sb.toString();
    }


    /**
     * Letters of either case become 1 to 26 and other chars become 0; after masking, values 0 to 9
     * print as digits and 10 to 31 as A to V. For example, C is 3, and with digest byte 0x25 the
     * masked value is 6, printed as 6.
     */
    public static final String encodeHex(String result, String password) {
        byte[] padded = new byte[Md5Digest.paddedLength(password.length() * 2)];
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            padded[i * 2] = (byte) (c >> 8);
            padded[i * 2 + 1] = (byte) c;
        }
        Md5Digest md5 = new Md5Digest();
        byte[] digest = md5.digest(null, padded, password.length() * 2);

        BaseFormat sb = new BaseFormat();
        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                sb.ensureCapacity(1);
                sb.chars[sb.length++] = (char) (c - 'A' + 1);
            } else if (c >= 'a' && c <= 'z') {
                sb.ensureCapacity(1);
                sb.chars[sb.length++] = (char) (c - 'a' + 1);
            } else {
                sb.ensureCapacity(1);
                sb.chars[sb.length++] = 0;
            }
        }

        int length = sb.length;
        byte[] x = new byte[length];
        for (int i = 0; i < length; i++) {
            x[i] = (byte) ((((i < sb.length) ? sb.chars[i] : 0) ^ digest[i % 16]) & 31);
        }

        sb.clear();
        for (int i = 0; i < length; i++) {
            x[i] &= 31;
            if (x[i] < 10) {
                sb.ensureCapacity(1);
                sb.chars[sb.length++] = (char) ('0' + x[i]);
            } else {
                sb.ensureCapacity(1);
                sb.chars[sb.length++] = (char) ('A' + (x[i] - 10));
            }
        }
        return sb.toString();
    }
}
