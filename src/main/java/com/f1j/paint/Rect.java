/*
 * An integer rectangle stored as left, top, width and height, with in-place union, intersection,
 * inflation, inset and translation plus point, overlap and gap tests. Right and bottom edges are
 * exclusive: left + width is the first column outside. Nothing keeps width or height non-negative,
 * and isEmpty treats any non-positive size as empty.
 */
package com.f1j.paint;

import com.zenvarix.util.Obj;

public class Rect extends Obj {
    public int left;
    public int top;
    public int height;
    public int width;

    public Rect() {
        setBounds(0, 0, 0, 0);
    }

    public Rect(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    public Rect(Rect r) {
        setFrom(r);
    }

    public void union(Rect r) {
        int x1 = Math.min(this.left, r.left);
        // Bounding box of both rectangles, taken even when one of them is empty.
        int x2 = Math.max(this.left + this.width, r.left + r.width);
        int y1 = Math.min(this.top, r.top);
        int y2 = Math.max(this.top + this.height, r.top + r.height);
        this.left = x1;
        this.top = y1;
        this.width = x2 - x1;
        this.height = y2 - y1;
    }

    public boolean contains(int px, int py) {
        // Left 10 and width 5 contain x from 10 to 14; a rectangle with zero or negative width
        // contains nothing.
        return px >= this.left && px - this.left < this.width && py >= this.top && py - this.top < this.height;
    }

    public boolean intersectsPoint(Rect r) {
        // Tests only whether r's centre, with halves rounded toward zero, lies inside this
        // rectangle, not whether the areas overlap.
        return contains(r.left + r.getHalfWidth(), r.top + r.getHalfHeight());
    }

    public void copyFrom(Rect r) {
        setFrom(r);
    }

    public Region toRegion() {
        Region region = new Region();
        region.add(this);
        return region;
    }

    public boolean equalsRect(Rect r) {
        return this.left == r.left && this.top == r.top && this.width == r.width && this.height == r.height;
    }

    public int horizontalGap(Rect r) {
        int gap = 0;
        // Zero when the spans overlap or touch; otherwise the distance between the nearer edges.
        if (r.left > this.left + this.width) {
            gap = r.left - (this.left + this.width);
        } else if (this.left > r.left + r.width) {
            gap = this.left - (r.left + r.width);
        }
        return gap;
    }

    public int verticalGap(Rect r) {
        int gap = 0;
        if (r.top > this.top + this.height) {
            gap = r.top - (this.top + this.height);
        } else if (this.top > r.top + r.height) {
            gap = this.top - (r.top + r.height);
        }
        return gap;
    }

    public void inflate(int dx, int dy) {
        this.left -= dx;
        this.top -= dy;
        this.width += dx * 2;
        this.height += dy * 2;
    }

    public int getHalfHeight() {
        return this.height / 2;
    }

    public int getHalfWidth() {
        return this.width / 2;
    }

    public void deflate(Insets2 i) {
        // Width shrinks by both left and right insets, since shiftLeft already takes left off:
        // (0,0,100,50) with insets 5,3,5,3 becomes (5,3,90,44).
        shiftLeft(i.left);
        shiftTop(i.top);
        this.width -= i.right;
        this.height -= i.bottom;
    }

    public boolean intersect(Rect r) {
        int x1 = Math.max(this.left, r.left);
        int x2 = Math.min(this.left + this.width, r.left + r.width);
        int y1 = Math.max(this.top, r.top);
        int y2 = Math.min(this.top + this.height, r.top + r.height);
        // Replaces this rectangle even when there is no overlap, so width or height can end
        // negative; the return value tells whether the overlap is non-empty.
        setBounds(x1, y1, x2 - x1, y2 - y1);
        return this.width > 0 && this.height > 0;
    }

    public boolean intersects(int x, int y, int width, int height) {
        // Strict comparisons: rectangles that only share an edge do not intersect.
        return x + width > this.left && y + height > this.top && x < this.left + this.width && y < this.top + this.height;
    }

    public boolean intersectsRect(Rect rect) {
        return intersects(rect.left, rect.top, rect.width, rect.height);
    }

    public boolean isEmpty() {
        return this.width <= 0 || this.height <= 0;
    }

    public void shiftLeft(int left) {
        this.left += left;
        this.width -= left;
    }

    public void shiftTop(int up) {
        this.top += up;
        this.height -= up;
    }

    public void setBounds(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public void setFrom(Rect r) {
        setBounds(r.left, r.top, r.width, r.height);
    }

    public void setOrigin(int x, int y) {
        this.left = x;
        this.top = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public void translate(int dx, int dy) {
        this.left += dx;
        this.top += dy;
    }
}
