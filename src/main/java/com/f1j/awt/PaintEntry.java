package com.f1j.awt;

import com.f1j.paint.Brush;
import com.zenvarix.util.Obj;

import java.awt.Paint;

/**
 * Remembers the brush and geometry of the last paint, so a caller can reuse it while matches returns
 * true.
 */
class PaintEntry extends Obj {

	/**
	 * store never sets paint; the caller keeps it together with the stored brush and geometry.
	 */
	Paint paint;
    Brush brush;
    int left;
    int top;
    int right;
    int bottom;
    int width;
    int height;

    boolean matches(Brush brush, int left, int top, int right, int bottom, int width, int height) {

        // Gradients depend on the whole rectangle. Textures, patterns and pictures depend only on
        // width and height. Other pens only need to be the same brush.
        if (!brush.isEqual(this.brush)) {
            return false;
        } else if (brush.isGradient()) {
            // A gradient matches only when all four edges are the same; moving the rectangle by
            // one pixel means a new paint.
            if (left == this.left && top == this.top && right == this.right && bottom == this.bottom) {
                return true;
            } else {
                return false;
            }
        } else if (brush.isTexture()) {
            // Textures, bit patterns and pictures match on size alone, so the same paint serves a
            // rectangle of that size at any position.
            if (width == this.width && height == this.height) {
                return true;
            } else {
                return false;
            }
        } else if (brush.isBitPattern()) {
            if (width == this.width && height == this.height) {
                return true;
            } else {
                return false;
            }
        } else if (brush.isPicture()) {
            if (width == this.width && height == this.height) {
                return true;
            } else {
                return false;
            }
        } else {
        	// Any other brush matches whenever the brushes are equal, whatever the geometry.
        	return true;
        }
    }

    void store(Brush brush, int left, int top, int right, int bottom, int width, int height) {
        // The Brush is created on the first save and refilled by copyFrom after that.
        if (this.brush == null) {
        	this.brush = new Brush();
        }
        // The entry compares against its own Brush object and never holds on to the caller's.
        this.brush.copyFrom(brush);
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.width = width;
        this.height = height;
    }
}
