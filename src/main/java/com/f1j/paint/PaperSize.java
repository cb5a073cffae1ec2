/*
 * Pairs a width and a height as mutable ints; PageSetup builds its paper table from these.
 */
package com.f1j.paint;

public class PaperSize {
    public int width;
    public int height;

    public PaperSize() {
    }

    public PaperSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
