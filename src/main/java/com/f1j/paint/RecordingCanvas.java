/*
 * A Canvas that draws nothing and instead records the distinct colour values that text, outline
 * and fill calls would use. reset(true) starts recording; each draw then passes the text, pen or
 * brush colour to markChar, which stores up to 256 distinct values and turns recording off (marked
 * null) once there are more, as do images, gradients, textures and pictures. getMarkedChars
 * returns the result, and font metrics are estimated from the font size alone.
 */
package com.f1j.paint;

import com.f1j.ui.ImageControl;

public class RecordingCanvas extends Canvas {
    private Rect clipRect = new Rect(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
    private int fontSize;
    /**
     * Non-null only while recording, indexed by values 0 to 255; while it is null every mark call
     * does nothing.
     */
    private boolean[] marked;
    private int markedCount;
    /**
     * Values outside 0..255 in first-seen order; at most 257 are ever stored, because each
     * addition raises markedCount and recording stops once it passes 256.
     */
    private int[] extraChars;
    private int extraCount;

    public RecordingCanvas() {
        attach(null, null, null, false, null);
        setResolution(72, 72);
    }

    private void markChar(int code) {
        if (this.marked != null) {
            if (code >= 0 && code < 256) {
                if (!this.marked[code]) {
                    this.markedCount++;
                    this.marked[code] = true;
                }
            } else {
                if (this.extraChars == null) {
                    this.extraChars = new int[257];
                }
                // The linear scan keeps extra values distinct; an already-seen value returns
                // before markedCount changes.
                for (int i = 0; i < this.extraCount; i++) {
                    if (code == this.extraChars[i]) {
                        return;
                    }
                }
                int[] codes = this.extraChars;
                int index = this.extraCount;
                this.extraCount = index + 1;
                codes[index] = code;
                this.markedCount++;
            }
            // too many distinct values: stop recording
            if (this.markedCount > 256) {
                // markedCount counts distinct values of both kinds, so the 257th distinct colour
                // drops all tables and getMarkedChars then returns null.
                reset(false);
            }
        }
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
    }

    public void drawImage(ImageControl image, int x1, int y1, int x2, int y2, Object material) {
        // Drawing an image stops recording outright.
        reset(false);
    }

    public void drawChars(char[] chars, int offset, int width, int x, int y) {
        if (this.marked != null) {
            markChar(getTextColor());
        }
    }

    public void drawCharsScaled(char[] chars, int offset, int width, int x, int y, double zoom) {
        if (this.marked != null) {
            markChar(getTextColor());
        }
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        markCurrent();
    }

    public void drawRect(int x, int y, int width, int height) {
        markCurrent();
    }

    public void drawPolygon(Region region) {
        markCurrent();
    }

    public void drawPolyline(int[] xpoints, int[] ypoints, int npoints) {
        markCurrent();
    }

    public void drawOval(int x, int y, int width, int height) {
        markCurrent();
    }

    public void drawRoundRect(int x, int y, int width, int height, int startAngle, int arcAngle) {
        markCurrent();
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        markFill();
    }

    public void fillRect(int x, int y, int width, int height) {
        markFill();
    }

    public void fillPolygon(Region region) {
        markFill();
    }

    public void fillPolygon(int[] xpoints, int[] ypoints, int npoints) {
        markFill();
    }

    public void fillOval(int x, int y, int width, int height) {
        markFill();
    }

    public Rect getClipBounds() {
        return this.clipRect;
    }

    public int[] getMarkedChars() {
        if (this.marked == null) {
            return null;
        }
        // Sized by markedCount, which equals the true flags plus extraCount, so the two loops fill
        // it exactly: low values in ascending order, then extra values in first-seen order.
        int[] chars = new int[this.markedCount];
        int j = 0;
        for (int i = 0; i < this.marked.length; i++) {
            if (this.marked[i]) {
                chars[j++] = i;
            }
        }
        if (this.extraChars != null) {
            for (int i2 = 0; i2 < this.extraCount; i2++) {
                chars[j++] = this.extraChars[i2];
            }
        }
        return chars;
    }

    public Object getImage() {
        return null;
    }

    public int getAscent() {
        return this.fontSize - getDescent();
    }

    public int getDescent() {
        // Descent is fontSize * 0.75 rounded and ascent is the remainder: fontSize 10 gives
        // descent 8 and ascent 2.
        return (int) ((this.fontSize * 0.75d) + 0.5d);
    }

    public int getLineHeight() {
        return this.fontSize;
    }

    public int charWidth(char c) {
        // Truncates half the font size, while stringWidth and charsWidth round: at fontSize 15 one
        // char measures 7 here but 8 through stringWidth.
        return (int) (this.fontSize * 0.5d);
    }

    public int stringWidth(String str) {
        return (int) ((str.length() * this.fontSize * 0.5d) + 0.5d);
    }

    public int charsWidth(char[] charArray, int offset, int length) {
        return (int) ((length * this.fontSize * 0.5d) + 0.5d);
    }

    public void fillArea(int x, int y, int width, int height) {
        markFill();
    }

    public void beginPaint() {
    }

    public void endPaint() {
    }

    public void clipRect(int x, int y, int width, int height) {
        this.clipRect.left = x;
        this.clipRect.top = y;
        this.clipRect.width = width;
        this.clipRect.height = height;
    }

    public void reset(boolean recordEnabled) {
        this.extraChars = null;
        this.extraCount = 0;
        this.markedCount = 0;
        this.marked = recordEnabled ? new boolean[256] : null;
    }

    public void setFont(FontSpec spec, int zoom, int resolution) {
        this.font = spec;
        // When zoom is 100, or the requested resolution equals this canvas's resolution scaled by
        // zoom and rounded, the resolution is taken as already zoomed and size is scaled by
        // resolution/1440 rounded; otherwise zoom is applied too. Size 200 at resolution 72 gives
        // (14400 + 720) / 1440 = 10; at zoom 200 on a 72 canvas with resolution 72, 144 differs
        // from 72, so (2880000 + 72000) / 144000 = 20.
        if (zoom == 100 || (getResolution() * zoom + 50) / 100 == resolution) {
            this.fontSize = ((spec.size * resolution) + 720) / 1440;
        } else {
            this.fontSize = ((spec.size * resolution * zoom) + 72000) / 144000;
        }
    }

    public void save() {
    }

    public void restore() {
    }

    public void setOrigin(int angle, int originY) {
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        markCurrent();
    }

    public void translate(int x, int y) {
    }

    public void resetClip() {
        // Restores the unbounded clip the field starts with.
        this.clipRect.left = 0;
        this.clipRect.top = 0;
        this.clipRect.width = Integer.MAX_VALUE;
        this.clipRect.height = Integer.MAX_VALUE;
    }

    public void setXORMode() {
    }

    public void setPaintMode() {
    }

    /**
     * Marks the colours of the current fill; gradients, textures and pictures need more colours
     * than a palette holds, so they stop the recording.
     */
    private void markFill() {
        // A brush with no fill marks nothing; a solid brush marks only its fore colour, any other
        // pattern its back colour as well.
        if (this.marked != null && !brush.isNone()) {
            if (brush.isGradient() || brush.isTexture() || brush.isPicture()) {
                reset(false);
                return;
            }
            markChar(brush.getForeColor());
            if (!brush.isSolid()) {
                markChar(brush.getBackColor());
            }
        }
    }

    private void markCurrent() {
        if (this.marked != null) {
            markChar(pen.getColor());
        }
    }
}
