/*
 * Rebuilds image file bytes that are packed into a string and has the AWT toolkit decode them.
 */
package com.zenvarix.util;

import java.awt.Image;
import java.awt.Toolkit;

public class ImageFromString {
    public static Image decodeImage(String string) {
        byte[] byArray;
        // The first character alone picks the packing. Below 0x100, each character gives one byte,
        // with five control characters mapped to fixed values; otherwise each character gives two
        // bytes, low byte first. An empty string fails here.
        if (string.charAt(0) < '\u0100') {
            int n = string.length();
            byArray = new byte[n];
            for (int i = 0; i < n; ++i) {
                char c;
                byArray[i] = (byte)((c = string.charAt(i)) == '\u0013' ? 0 : (c == '\u0014' ? -128 : (c == '\u0015' ? -64 : (c == '\u0016' ? -7 : (c == '\u0017' ? -1 : c)))));
            }
        } else {
            int n = string.length() * 2;
            byArray = new byte[n];
            for (int i = 0; i < n; i += 2) {
                char c = string.charAt(i / 2);
                byArray[i] = (byte)((c & 0xFF));
                byArray[i + 1] = (byte)((c & 0xFF00) >> 8);
            }
        }
        return Toolkit.getDefaultToolkit().createImage(byArray);
    }
}
