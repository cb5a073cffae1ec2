/*
 * Computes MD5 digests of byte arrays that the caller has already sized for padding. paddedLength
 * gives that size. digest writes the padding into the caller's array, then runs the four 16-step
 * rounds over each 64-byte block using the round helpers. The 16-word scratch array is shared by
 * all calls on one instance and cleared after each digest.
 */
package com.f1j.cipher;

import com.zenvarix.util.Obj;

public class Md5Digest extends Obj {

    /**
     * Message block as sixteen little-endian words; it is shared by every call, so one instance
     * must not digest on two threads at once.
     */
    private int[] x;

    public Md5Digest() {
        x = new int[16];
    }

    /**
     * Each round helper adds the mixing function of b, c and d, the word and the constant to a,
     * rotates the sum left by s and adds b; F picks bits of c or d according to b.
     */
    private static int roundF(int a, int b, int c, int d, int x, int k, int s) {
        a += ((b & c) | ((~b) & d)) + x + k;
        return b + ((a << s) | (a >>> (32 - s)));
    }

    /**
     * G picks bits of b or c according to d.
     */
    private static int roundG(int a, int b, int c, int d, int x, int k, int s) {
        a += ((b & d) | (c & (~d))) + x + k;
        return b + ((a << s) | (a >>> (32 - s)));
    }

    /**
     * H is the bitwise parity of b, c and d.
     */
    private static int roundH(int a, int b, int c, int d, int x, int k, int s) {
        a += (b ^ c ^ d) + x + k;
        return b + ((a << s) | (a >>> (32 - s)));
    }

    /**
     * I XORs c with b OR NOT d.
     */
    private static int roundI(int a, int b, int c, int d, int x, int k, int s) {
        a += (c ^ (b | (~d))) + x + k;
        return b + ((a << s) | (a >>> (32 - s)));
    }

    /**
     * Returns the smallest multiple of 64 that holds length bytes, the 0x80 marker and the 8-byte
     * length. For example, 56 is not below the first limit of 56, so the limit moves to 120 and
     * 128 is returned; 16 gives 64 and 336 gives 384.
     */
    public static int paddedLength(int length) {
        int limit = 56;
        while (limit <= length) {
            limit += 64;
        }
        return limit + 8;
    }

    // Pads data in place, so it must be sized with paddedLength(length).
    public final byte[] digest(byte[] result, byte[] data, int length) {
        // A non-null result must hold at least 16 bytes and is filled and returned; otherwise a
        // new array is made.
        if (result == null) {
            result = new byte[16];
        }

        // The whole array is hashed, so data.length must be exactly paddedLength(length); a longer
        // array adds zero blocks and changes the digest, and bytes past length are overwritten.
        int datalen = data.length;
        data[length] = (byte) 0x80;
        for (int i = length + 1; i < datalen - 8; i++) {
            data[i] = 0;
        }
        // The bit count is kept as a long so large lengths don't overflow int, and it is stored
        // little-endian in the last eight bytes.
        long val = length * 8L;
        for (int i = 0; i < 8; i++) {
            data[datalen - 8 + i] = (byte) (int) (val >> (i * 8));
        }

        int a = 0x67452301;
        int b = 0xefcdab89;
        int c = 0x98badcfe;
        int d = 0x10325476;

        // i advances 64 bytes per pass inside the word loop below.
        int i = 0;
        while (i < datalen) {
            int aa = a;
            int bb = b;
            int cc = c;
            int dd = d;

            for (int j = 0; j < 16; j++) {
                x[j] = 0;
                for (int k = 0; k < 4; k++) {
                    // Bytes pack into words low byte first.
                    x[j] = x[j] | ((data[i++] & 0xff) << (k * 8));
                }
            }

            a = roundF(a, b, c, d, x[0], 0xd76aa478, 7);
            d = roundF(d, a, b, c, x[1], 0xe8c7b756, 12);
            c = roundF(c, d, a, b, x[2], 0x242070db, 17);
            b = roundF(b, c, d, a, x[3], 0xc1bdceee, 22);
            a = roundF(a, b, c, d, x[4], 0xf57c0faf, 7);
            d = roundF(d, a, b, c, x[5], 0x4787c62a, 12);
            c = roundF(c, d, a, b, x[6], 0xa8304613, 17);
            b = roundF(b, c, d, a, x[7], 0xfd469501, 22);
            a = roundF(a, b, c, d, x[8], 0x698098d8, 7);
            d = roundF(d, a, b, c, x[9], 0x8b44f7af, 12);
            c = roundF(c, d, a, b, x[10], 0xffff5bb1, 17);
            b = roundF(b, c, d, a, x[11], 0x895cd7be, 22);
            a = roundF(a, b, c, d, x[12], 0x6b901122, 7);
            d = roundF(d, a, b, c, x[13], 0xfd987193, 12);
            c = roundF(c, d, a, b, x[14], 0xa679438e, 17);
            b = roundF(b, c, d, a, x[15], 0x49b40821, 22);

            a = roundG(a, b, c, d, x[1], 0xf61e2562, 5);
            d = roundG(d, a, b, c, x[6], 0xc040b340, 9);
            c = roundG(c, d, a, b, x[11], 0x265e5a51, 14);
            b = roundG(b, c, d, a, x[0], 0xe9b6c7aa, 20);
            a = roundG(a, b, c, d, x[5], 0xd62f105d, 5);
            d = roundG(d, a, b, c, x[10], 0x02441453, 9);
            c = roundG(c, d, a, b, x[15], 0xd8a1e681, 14);
            b = roundG(b, c, d, a, x[4], 0xe7d3fbc8, 20);
            a = roundG(a, b, c, d, x[9], 0x21e1cde6, 5);
            d = roundG(d, a, b, c, x[14], 0xc33707d6, 9);
            c = roundG(c, d, a, b, x[3], 0xf4d50d87, 14);
            b = roundG(b, c, d, a, x[8], 0x455a14ed, 20);
            a = roundG(a, b, c, d, x[13], 0xa9e3e905, 5);
            d = roundG(d, a, b, c, x[2], 0xfcefa3f8, 9);
            c = roundG(c, d, a, b, x[7], 0x676f02d9, 14);
            b = roundG(b, c, d, a, x[12], 0x8d2a4c8a, 20);

            a = roundH(a, b, c, d, x[5], 0xfffa3942, 4);
            d = roundH(d, a, b, c, x[8], 0x8771f681, 11);
            c = roundH(c, d, a, b, x[11], 0x6d9d6122, 16);
            b = roundH(b, c, d, a, x[14], 0xfde5380c, 23);
            a = roundH(a, b, c, d, x[1], 0xa4beea44, 4);
            d = roundH(d, a, b, c, x[4], 0x4bdecfa9, 11);
            c = roundH(c, d, a, b, x[7], 0xf6bb4b60, 16);
            b = roundH(b, c, d, a, x[10], 0xbebfbc70, 23);
            a = roundH(a, b, c, d, x[13], 0x289b7ec6, 4);
            d = roundH(d, a, b, c, x[0], 0xeaa127fa, 11);
            c = roundH(c, d, a, b, x[3], 0xd4ef3085, 16);
            b = roundH(b, c, d, a, x[6], 0x04881d05, 23);
            a = roundH(a, b, c, d, x[9], 0xd9d4d039, 4);
            d = roundH(d, a, b, c, x[12], 0xe6db99e5, 11);
            c = roundH(c, d, a, b, x[15], 0x1fa27cf8, 16);
            b = roundH(b, c, d, a, x[2], 0xc4ac5665, 23);

            a = roundI(a, b, c, d, x[0], 0xf4292244, 6);
            d = roundI(d, a, b, c, x[7], 0x432aff97, 10);
            c = roundI(c, d, a, b, x[14], 0xab9423a7, 15);
            b = roundI(b, c, d, a, x[5], 0xfc93a039, 21);
            a = roundI(a, b, c, d, x[12], 0x655b59c3, 6);
            d = roundI(d, a, b, c, x[3], 0x8f0ccc92, 10);
            c = roundI(c, d, a, b, x[10], 0xffeff47d, 15);
            b = roundI(b, c, d, a, x[1], 0x85845dd1, 21);
            a = roundI(a, b, c, d, x[8], 0x6fa87e4f, 6);
            d = roundI(d, a, b, c, x[15], 0xfe2ce6e0, 10);
            c = roundI(c, d, a, b, x[6], 0xa3014314, 15);
            b = roundI(b, c, d, a, x[13], 0x4e0811a1, 21);
            a = roundI(a, b, c, d, x[4], 0xf7537e82, 6);
            d = roundI(d, a, b, c, x[11], 0xbd3af235, 10);
            c = roundI(c, d, a, b, x[2], 0x2ad7d2bb, 15);
            b = roundI(b, c, d, a, x[9], 0xeb86d391, 21);

            // Each block's result is added to the state it started from.
            a += aa;
            b += bb;
            c += cc;
            d += dd;
        }

        // Clears the scratch words so no message data stays in the instance.
        for (int j = 0; j < 16; j++) {
            x[j] = 0;
        }

        // The output is a, b, c and d, each little-endian.
        i = 0;
        for (int j = 0; j < 4; j++) {
            result[i++] = (byte) (a >> (j * 8));
        }
        for (int j = 0; j < 4; j++) {
            result[i++] = (byte) (b >> (j * 8));
        }
        for (int j = 0; j < 4; j++) {
            result[i++] = (byte) (c >> (j * 8));
        }
        for (int j = 0; j < 4; j++) {
            result[i++] = (byte) (d >> (j * 8));
        }

        return result;
    }

}
