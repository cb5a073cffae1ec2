/*
 * Base for text measuring and font selection at a given dpi and zoom: subclasses supply setFont
 * and the width methods, and the helpers here route font lists, format runs and applyFont through
 * them.
 */
package com.f1j.paint;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;

public abstract class PaintContext extends Obj {
    public int x;
    public int y;
    public int width;
    protected int dpi = 96;
    protected int zoom = 100;
    private Insets2 insets = new Insets2();
    private CellTextLayout layout;
    protected transient FontSpec currentFont;

    public PaintContext() {
        // The layout receives this object while the constructor is still running, before subclass
        // fields are initialised.
        this.layout = new CellTextLayout(this);
    }

    public abstract boolean canRotateText();

    /** The current font as a font list for the text layout. */
    public FontRuns getDefaultFonts() {
        FontRuns fonts = new FontRuns();
        // Falls back to FontRuns.DEFAULT_FONT while currentFont is null.
        fonts.setFont(this.currentFont == null ? FontRuns.DEFAULT_FONT : this.currentFont);
        return fonts;
    }

    public FontSpec getCurrentFont() {
        return this.currentFont;
    }

    public int getDpi() {
        return this.dpi;
    }

    public int getZoom() {
        return this.zoom;
    }

    public int getOriginX() {
        return this.x;
    }

    public int getOriginY() {
        return this.width;
    }

    public void reset() {
    }

    public abstract void setFont(FontSpec fontSpec, Canvas canvas, int i, int i2);

    public void applyFont(FontSpec fontSpec, Group group, int f) {
        // Ignores group and passes no canvas, the given value and Obj.SCREEN_YPI to the abstract
        // setFont.
        setFont(fontSpec, null, f, Obj.SCREEN_YPI);
    }

    public abstract int width(char c);

    public int measureRun(BaseFormat baseFormat, int start, int end) {
        // Reads baseFormat.chars, so baseFormat must be non-null.
        return width(baseFormat.chars, start, end);
    }

    public abstract int width(char[] cArr, int i, int i2);
}
