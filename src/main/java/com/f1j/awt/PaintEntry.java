package com.f1j.awt;

import com.f1j.paint.Pen;
import com.zenvarix.util.Obj;

import java.awt.Paint;

/**
 * Remembers the pen and geometry of the last paint, so a caller can reuse it while matches returns
 * true.
 */
class PaintEntry extends Obj {

	Paint paint;
    Pen pen;
    int left;
    int top;
    int right;
    int bottom;
    int width;
    int height;

    boolean matches(Pen pen, int left, int top, int right, int bottom, int width, int height) {

        // Gradients depend on the whole rectangle. Textures, patterns and pictures depend only on
        // width and height. Other pens only need to be the same pen.
        if (!pen.isEqual(this.pen)) {
            return false;
        } else if (pen.isGradient()) {
            if (left == this.left && top == this.top && right == this.right && bottom == this.bottom) {
                return true;
            } else {
                return false;
            }
        } else if (pen.isTexture()) {
            if (width == this.width && height == this.height) {
                return true;
            } else {
                return false;
            }
        } else if (pen.isBitPattern()) {
            if (width == this.width && height == this.height) {
                return true;
            } else {
                return false;
            }
        } else if (pen.isPicture()) {
            if (width == this.width && height == this.height) {
                return true;
            } else {
                return false;
            }
        } else {
        	return true;
        }
    }

    void store(Pen pen, int left, int top, int right, int bottom, int width, int height) {
        // The Pen is created on the first save and refilled by copyFrom after that.
        if (this.pen == null) {
        	this.pen = new Pen();
        }
        this.pen.copyFrom(pen);
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.width = width;
        this.height = height;
    }
}
