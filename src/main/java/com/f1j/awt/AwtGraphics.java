package com.f1j.awt;

import com.f1j.paint.Canvas;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Rect;
import com.f1j.paint.Region;
import com.f1j.ui.ImageControl;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Mapper;
import com.zenvarix.util.Obj;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.PrintGraphics;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * This class is a Java AWT based implementation of the Canvas class.
 * 
 * @see Canvas
 * @exclude
 */
public class AwtGraphics
    extends Canvas
{
    /**
     * Installed font names, filled by attach; resolveFontName must not run before attach has set
     * it.
     */
    private String[] fontNames;
    private boolean javaOneDot3OrBetter;
    /**
     * Index into fontNames of the last exact match, or -1 when there is none. Only exact matches
     * are cached.
     */
    private int lastFontIndex = -1;

    /** 
     * The java.awt.Graphics instance this class wraps.
     * 
     * @see java.awt.Graphics
     * @hidden
     */
    protected Graphics graphics;

    /**
     * The java.awt.Component this instance draws on.
     * 
     * @see java.awt.Component
     * @hidden
     */
    protected java.awt.Component component;

    private int screenResolution;

    /** 
     * The Adapter instance that was passed when this Canvas was attached().  
     * 
     * @see com.f1j.awt.Adapter
     * @hidden
     */
    protected Adapter adapter;

    private FontCache fontFactory;

    /**
     * Indicates whether the Canvas is in XOR mode or not.
     * 
     * @see #setXORMode()
     * @see #setPaintMode()
     * @see #setColorFromIndex(int)
     * @hidden
     */
    protected boolean xorMode = false;

    private Rect clipBounds = new Rect();
    /**
     * Saved clips, pushed by saveClip and popped by restoreClip. Calls must pair up, and nesting
     * deeper than eight saves runs past the array.
     */
    private Shape[] clipStack = new Shape[8];
    private int clipDepth;
    FontMetrics fontMetrics;

    /**
     * Metrics of the font chosen by the last setFont; zero until setFont first runs.
     */
    private int ascent, descent, lineHeight;

    /**
     * Reused for every document font substitution in setFont, so a font it returns is overwritten
     * by the next substitution.
     */
    private FontSpec scratchFont;

    // whether the document serif and sans serif fonts are installed,
    // or whether we must use another font
    private boolean serifAvailable, sansSerifAvailable;

    // the document serif and sans serif fonts of the UI locale
    private java.lang.String docSerifFont;
    private java.lang.String docSansSerifFont;

    /**
     * Implements Canvas#copyArea(int,int,int,int,int,int).
     * 
     * @see #copyArea(int,int,int,int,int,int)
     * 
     * @hidden
     */
    public void copyArea(int x,
                         int y,
                         int width,
                         int height,
                         int dx,
                         int dy)
    {
        graphics.copyArea(x, y, width, height, dx, dy);
    }

    /**
     * Implements Canvas#release().
     * 
     * @see #release()
     * 
     * @hidden
     */
    public void release()
    {
        // The base class is released first. The Graphics reference is dropped either way, but it
        // is disposed only when this canvas owns it, so a Graphics handed in by the caller is left
        // undisposed. Drawing after release needs a new attach.
        super.release();
        component = null;

        if (graphics != null)
        {
            if (ownsGraphics)
            {
                graphics.dispose();
            }

            graphics = null;
        }
    }

    /**
     * Implements Canvas#drawImage(ImageControl,int,int,int,int,Object).
     * 
     * @see #drawImage(com.f1j.ui.ImageControl,int,int,int,int,Object)
     * 
     * @hidden
     */
    public void drawImage(ImageControl img,
                          int x,
                          int y,
                          int w,
                          int h,
                          Object owner)
    {
        img.drawImage(this, x, y, w, h, owner);
    }

    /**
     * Implements Canvas#drawChars(char[],int,int,int,int);
     * 
     * @see Canvas#drawChars(char[],int,int,int,int);
     * 
     * @hidden
     */
    public void drawChars(char[] chars,
                          int offset,
                          int len,
                          int x,
                          int y)
    {
        // The text color is set on every call because fills and lines share the one Graphics color
        // and may have changed it since.
        setColorFromIndex(textColor);
        graphics.drawChars(chars, offset, len, x, y);
        // The cell font's underline and strikeout are kept in the FontSpec's rotated and wrapped
        // fields (AbstractCellFormat.copyFontTo): each is a line across the text, placed and as
        // thick as the Java font's metrics say.
        if (font != null && fontMetrics != null && (font.rotated || font.wrapped))
        {
            java.awt.font.LineMetrics metrics = fontMetrics.getLineMetrics(chars, offset, offset + len, graphics);
            int width = fontMetrics.charsWidth(chars, offset, len);
            int thickness = Math.max(1, Math.round(metrics.getUnderlineThickness()));
            if (font.rotated)
                graphics.fillRect(x, y + Math.max(1, Math.round(metrics.getUnderlineOffset())), width, thickness);
            if (font.wrapped)
                graphics.fillRect(x, y + Math.round(metrics.getStrikethroughOffset()), width, thickness);
        }
    }

    /**
     * Implements Canvas#drawCharsScaled(char[],int,int,int,int,double).
     * The zoom is ignored.
     * 
     * @see Canvas#drawCharsScaled(char[],int,int,int,int,double);
     * 
     * @hidden
     */
    public void drawCharsScaled(char[] chars,
                                int offset,
                                int len,
                                int x,
                                int y,
                                double zoom)
    {
        // Text is drawn at the current font's pixel size; setFont is where zoom enters that size.
        drawChars(chars, offset, len, x, y);
    }

    /**
     * Implements Canvas#fillArc(int,int,int,int,int,int).
     * 
     * @see Canvas#fillArc(int,int,int,int,int,int).
     * 
     * @hidden
     */
    public void fillArc(int x,
                        int y,
                        int width,
                        int height,
                        int startAngle,
                        int arcAngle)
    {
        applyFillColor();
        // Shrunk by one pixel to the same bounds drawArc uses, so a filled arc and its outline
        // line up.
        graphics.fillArc(x, y, width - 1, height - 1, startAngle, arcAngle);
    }

    /**
     * Implements Canvas#fillOval(int,int,int,int);
     * 
     * @see Canvas#fillOval(int,int,int,int);
     * 
     * @hidden
     */
    public void fillOval(int x,
                         int y,
                         int width,
                         int height)
    {
        applyFillColor();
        graphics.fillOval(x, y, width, height);
    }

    /**
     * Implements Canvas#fillPolygon(Region);
     * 
     * @see Canvas#fillPolygon(Region);
     * 
     * @hidden
     */
    public void fillPolygon(Region shape)
    {
        fillPolygon(shape.xs, shape.ys, shape.count);
    }

    /**
     * Implements Canvas#fillPolygon(int[],int[],int);
     * 
     * @see Canvas#fillPolygon(int[],int[],int);
     * 
     * @hidden
     */
    public void fillPolygon(int[] xpoints,
                            int[] ypoints,
                            int npoints)
    {
        applyFillColor();
        graphics.fillPolygon(xpoints, ypoints, npoints);
    }

    /**
     * Implements Canvas#fillRect(int,int,int,int);
     * 
     * @see Canvas#fillRect(int,int,int,int);
     * 
     * @hidden
     */
    public void fillRect(int x,
                         int y,
                         int width,
                         int height)
    {
        applyFillColor();
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Implements Canvas#fillRectBetween(int,int,int,int,int,int);
     * 
     * @see Canvas#fillRectBetween(int,int,int,int,int,int);
     * 
     * @hidden
     */
    public void fillRectBetween(int left,
                                int top,
                                int right,
                                int bottom,
                                int dummy1,
                                int dummy2)
    {
        // Corners may come in either order and are swapped into place; dummy1 and dummy2 are
        // ignored. Right and bottom are exclusive: (10, 20, 4, 8) fills x 4 to 9 and y 8 to 19, a
        // 6 by 12 rectangle.
        int t;

        if (left > right)
        {
            t = left;
            left = right;
            right = t;
        }

        if (top > bottom)
        {
            t = top;
            top = bottom;
            bottom = t;
        }

        fillRect(left, top, right - left, bottom - top);
    }

    /**
     * Maps a requested name to an installed one, or null. Precedence is the cached last exact
     * match, then an exact match ignoring case anywhere in the list, then the first installed name
     * containing the request, then the first installed name contained in the request. The two
     * substring tests are case sensitive. For example, "Sans" finds "SansSerif" when no font is
     * named exactly "Sans".
     */
    private String resolveFontName(String fontName)
    {
        // the last exact match is checked first
        if (lastFontIndex != -1)
        {
            if (fontName.equalsIgnoreCase(fontNames[lastFontIndex]))
            {
                return fontNames[lastFontIndex];
            }
        }

        int indexOf = -1;
        int nameIndexOf = -1;

        for (int i = 0; i < fontNames.length; i++)
        {
            if (fontName.equalsIgnoreCase(fontNames[i]))
            {
                lastFontIndex = i;
                return fontNames[i];
            }

            // Only the first substring hit of each kind is kept, so list order decides between
            // several partial matches.
            if (indexOf == -1)
            {
                if (fontNames[i].indexOf(fontName) >= 0)
                {
                    indexOf = i;
                }
            }

            if (nameIndexOf == -1)
            {
                if (fontName.indexOf(fontNames[i]) >= 0)
                {
                    nameIndexOf = i;
                }
            }
        }

        if (indexOf != -1)
        {
            return fontNames[indexOf];
        }
        else if (nameIndexOf != -1)
        {
            return fontNames[nameIndexOf];
        }

        return null;
    }

    /**
     * Implements Canvas#drawArc(int,int,int,int,int,int);
     * 
     * @see Canvas#drawArc(int,int,int,int,int,int);
     * 
     * @hidden
     */
    public void drawArc(int x,
                        int y,
                        int width,
                        int height,
                        int startAngle,
                        int arcAngle)
    {
        // Nothing is drawn when the line style is none.
        if (!pen.isNone())
        {
            applyDrawColor();
            graphics.drawArc(x, y, width - 1, height - 1, startAngle, arcAngle);
        }
    }

    /**
     * Implements Canvas#drawOval(int,int,int,int);
     * 
     * @see Canvas#drawOval(int,int,int,int);
     * 
     * @hidden
     */
    public void drawOval(int x,
                         int y,
                         int width,
                         int height)
    {
        if (!pen.isNone())
        {
            applyDrawColor();
            graphics.drawOval(x, y, width - 1, height - 1);
        }
    }

    /**
     * Implements Canvas#drawPolygon(Region);
     * 
     * @see Canvas#drawPolygon(Region);
     * 
     * @hidden
     */
    public void drawPolygon(Region shape)
    {
        if (!pen.isNone())
        {
            applyDrawColor();
            graphics.drawPolygon(shape.xs, shape.ys, shape.count);
        }
    }

    /**
     * Implements Canvas#drawPolyline(int[],int[],int);
     *
     * @see Canvas#drawPolyline(int[],int[],int);
     *  
     * @hidden
     */
    public void drawPolyline(int[] x,
                             int[] y,
                             int n)
    {
        if (!pen.isNone())
        {
            applyDrawColor();
            graphics.drawPolyline(x, y, n);
        }
    }

    /**
     * Implements Canvas#drawRect(int,int,int,int);
     *
     * @see Canvas#drawRect(int,int,int,int);
     *     
     * @hidden
     */
    public void drawRect(int x,
                         int y,
                         int width,
                         int height)
    {
        if (!pen.isNone())
        {
            applyDrawColor();
            // AWT outlines cover width + 1 by height + 1 pixels, so one is taken off each.
            // drawRect(0, 0, 10, 5) then touches columns 0 to 9 and rows 0 to 4, as drawOval and
            // drawArc do with their bounds.
            graphics.drawRect(x, y, width - 1, height - 1);
        }
    }

    /* Resolve an abstract font spec into a concrete font cache entry.

       If the font name is not installed, fall back on the document
       sans serif font, then the document serif font, and finally
       on "sansserif".
    */
    /**
     * Implements Canvas#resolveFont(FontSpec,int)
     * 
     * @see Canvas#resolveFont(FontSpec,int)
     * 
     * @hidden
     */
    public FontCacheEntry resolveFont(FontSpec fontSpec,
                                      int size)
    {
        String fontName = fontSpec.getName();
        boolean bold = fontSpec.isBold();
        boolean italic = fontSpec.isItalic();

        // internal font name can encode both bold and/or italic face
        for (int dotpos = fontName.lastIndexOf('.'); dotpos > 0;
             dotpos = fontName.lastIndexOf('.'))
        {
            // Trailing ".Bold", ".Italic", ".BoldItalic" or ".ItalicBold" suffixes are stripped
            // repeatedly, ignoring case, so "Name.Bold.Italic" becomes "Name" with both flags set.
            // Suffixes only ever turn flags on. Stripping stops at the first other suffix, and a
            // dot at position 0 is never treated as a suffix.
            String propstr = fontName.substring(dotpos).toUpperCase();

            if (propstr.equals(".BOLD"))
            {
                fontName = fontName.substring(0, dotpos);
                bold = true;
            }
            else if (propstr.equals(".ITALIC"))
            {
                fontName = fontName.substring(0, dotpos);
                italic = true;
            }
            else if (propstr.equals(".BOLDITALIC")
                     || propstr.equals(".ITALICBOLD"))
            {
                fontName = fontName.substring(0, dotpos);
                italic = true;
                bold = true;
            }
            else
            {
                break;
            }
        }

        // search for font case insensitive     
        fontName = resolveFontName(fontName);

        // revert to using our default ones, the order
        // corresponds to the order of precedence
        // ie use "sansserif" as the last resort.
        if (fontName == null)
        {
            // The document font is passed on by its document name, not by the installed name that
            // resolveFontName found for it in attach.
            if (sansSerifAvailable)
            {
                fontName = docSansSerifFont;
            }
            else if (serifAvailable)
            {
                fontName = docSerifFont;
            }
            else
            {
                fontName = "sansserif";
            }
        }

        // perform font cache lookups to see if we can use an existing font
        return fontFactory.getFont(fontName, size, bold, italic);
    }

    /**
     * Implements Canvas#getClipBounds();
     * 
     * @see Canvas#getClipBounds();
     * 
     * @hidden
     */
    public Rect getClipBounds()
    {
        // Returns the one shared clipBounds rectangle, which is rewritten on every call; a caller
        // that keeps it must copy it.
        Rectangle clipb = graphics.getClipBounds();

        // If there is no clip, we don't know the size of the
        // device, so we just make the clip huge.
        if (clipb != null)
        {
            clipBounds.left = clipb.x;
            clipBounds.top = clipb.y;
            clipBounds.width = clipb.width;
            clipBounds.height = clipb.height;
        }
        else
        {
            // Stands for no clip, covering -32000 to 32000 on both axes.
            clipBounds.left = -32000;
            clipBounds.top = -32000;
            clipBounds.width = 64000;
            clipBounds.height = 64000;
        }

        return clipBounds;
    }

    /**
     * Implements Canvas#getNativeGraphics()
     * 
     * @see Canvas#getNativeGraphics()
     * 
     * @hidden
     */
    public Object getNativeGraphics()
    {
        // The wrapped Graphics, or null after release.
        return graphics;
    }

    /**
     * Implements Canvas#getAscent();
     * 
     * @see Canvas#getAscent();
     * 
     * @hidden
     */
    public int getAscent()
    {
        return ascent;
    }

    /**
     * Implements Canvas#getDescent();
     * 
     * @see Canvas#getDescent();
     * 
     * @hidden
     */
    public int getDescent()
    {
        return descent;
    }

    /**
     * Implements Canvas#getLineHeight();
     * 
     * @see Canvas#getLineHeight();
     * 
     * @hidden
     */
    public int getLineHeight()
    {
        return lineHeight;
    }

    /**
     * Implements Canvas#charWidth(char);
     * 
     * @see Canvas#charWidth(char);
     * 
     * @hidden
     */
    public int charWidth(char chr)
    {
        // fontMetrics comes from the last setFont, so measuring before any setFont throws a
        // NullPointerException.
        return fontMetrics.charWidth(chr);
    }

    /**
     * Implementation of Canvas.stringWidth(String);
     * 
     * @see Canvas#stringWidth(String);
     * 
     * @hidden
     */
    public int stringWidth(String str)
    {
        return fontMetrics.stringWidth(str);
    }

    /**
     * Implements Canvas.charsWidth(char[],int,int);
     * 
     * @see Canvas#charsWidth(char[],int,int);
     * 
     * @hidden
     */
    public int charsWidth(char chars[],
                          int start,
                          int len)
    {
        return fontMetrics.charsWidth(chars, start, len);
    }

    /**
     * Implements Canvas#attach(Object,Object,Adapter,boolean,Group)
     * 
     * @see Canvas#attach(Object,Object,com.grid.mvc.Adapter,boolean,Group)
     * 
     * @hidden
     */
    public void attach(Object platComp,
                       Object graphics,
                       com.grid.mvc.Adapter adapter,
                       boolean drawing,
                       Group group)
    {
        // The base class attaches first. The arguments must be an AWT Component, an AWT Graphics
        // and a com.f1j.awt.Adapter, or the casts throw ClassCastException.
        super.attach(platComp, graphics, adapter, drawing, group);

        component = (java.awt.Component) platComp;
        this.graphics = (Graphics) graphics;
        this.adapter = (Adapter) adapter;
        xorMode = false; // a pooled canvas may come back from an XOR drawing; the new Graphics paints

        // printing when drawing on a PrintGraphics
        setPrinting(this.graphics instanceof PrintGraphics);

        if (isPrinting())
        {
            PrintGraphics g = (PrintGraphics) this.graphics;
            PrintJob job = g.getPrintJob();
            Dimension pageDim = job.getPageDimension();

            // On a PrintGraphics the clip is set to the full page, so getClipBounds reports the
            // page rather than the no-clip fallback.
            this.graphics.setClip(0, 0, pageDim.width, pageDim.height);
            width = pageDim.width;
            height = pageDim.height;
        }
        else if (component != null)
        {
            width = component.getWidth();
            height = component.getHeight();
        }

        // When printing, the fixed Obj.SCREEN_YPI is used; otherwise the toolkit's screen dots per
        // inch, which needs a non-null component. The same value is used for both axes.
        screenResolution = (isPrinting() || component == null ? Obj.SCREEN_YPI : component.getToolkit()
            .getScreenResolution());

        setResolution(screenResolution, screenResolution);

        // The font cache is taken from the group, so canvases of one group share font entries.
        fontFactory = (FontCache) group.getTLS(Mapper.m_strMap[3]);

        setScaled(false);

        this.adapter.initColors();

        // the document fonts depend on the UI locale of the group
        int docLocaleId = group.getUILocale();
        docSerifFont = Locale.s_localeInfoFactory.getDocFontSerif(docLocaleId);

        docSansSerifFont = Locale.s_localeInfoFactory.getDocFontSansSerif(docLocaleId);

        // fontNames and both document font names must be set before the two lookups below, which
        // may also set lastFontIndex.
        fontNames = GuiPlatform.getInstance().getFontList();
        javaOneDot3OrBetter = Obj.isJava1dot3orBetter();

        // remember whether the document fonts can be found among the installed fonts
        serifAvailable = (resolveFontName(docSerifFont) != null);
        sansSerifAvailable = (resolveFontName(docSansSerifFont) != null);
    }

    /**
     * Implements Canvas#drawLine(int,int,int,int);
     * 
     * @see Canvas#drawLine(int,int,int,int);
     * 
     * @hidden
     */
    public void drawLine(int x1,
                         int y1,
                         int x2,
                         int y2)
    {
        if (!pen.isNone())
        {
            applyDrawColor();
            graphics.drawLine(x1, y1, x2, y2);
        }
    }

    /**
     * Implementation of Canvas#restore().
     * 
     * @see Canvas#restore();
     * 
     * @hidden
     */
    public void restore()
    {
        // Pops the clip pushed by the matching saveClip and clears its slot so the stack keeps no
        // stale Shape. A null saved clip restores an unclipped Graphics.
        graphics.setClip(clipStack[--clipDepth]);
        clipStack[clipDepth] = null;
    }

    /**
     * Implementation of the Canvas#save() method.
     * 
     * @see Canvas#save();
     * 
     * @hidden
     */
    public void save()
    {
        // getClip returns null when there is no clip; that null is pushed and later restored as
        // is.
        clipStack[clipDepth++] = graphics.getClip();
    }

    /**
     * Implements Canvas#resetClip().
     */
    public void resetClip()
    {
        graphics.setClip(null);
    }

    /**
     * Implements Canvas#clipRect(int,int,int,int);
     * 
     * @see Canvas#clipRect(int,int,int,int);
     * 
     * @hidden
     */
    public void clipRect(int x,
                         int y,
                         int width,
                         int height)
    {
        // Intersects with the current clip, so it can only narrow it; saveClip and restoreClip
        // around it bring the wider clip back.
        graphics.clipRect(x, y, width, height);
    }

    /**
     * Implementation of Canvas#setColorFromIndex(int col)
     * 
     * @see Canvas#setColorFromIndex(int col)
     * 
     * @hidden
     */
    public void setColorFromIndex(int col)
    {
        // In XOR mode the index is ignored and the color stays the black set by setXORMode. Before
        // attach sets an adapter, the call does nothing.
        if (!xorMode && adapter != null)
        {
            setColor(adapter.getColor(col));
        }
    }

    void setColor(Color col)
    {
        graphics.setColor(col);
    }

    /**
     * Implements Canvas#setFont(FontSpec,int,int).
     * 
     * @see Canvas#setFont(FontSpec,int,int).
     * 
     * @hidden
     */
    public void setFont(
        FontSpec rawfont, // the original font spec as in the book
        int zoom,
        int resolution)
    {
        this.font = rawfont;
        // On Java 1.3 or later, a document font that attach found not installed is swapped for the
        // logical "SansSerif" or "Serif" font, keeping the other attributes. The copy goes in
        // scratchFont, so rawfont is left unchanged.
        com.f1j.paint.FontSpec font;

        if (javaOneDot3OrBetter)
        {
            // a missing document font is replaced by the logical font
            if (!sansSerifAvailable
                && docSansSerifFont.equals(rawfont.getName()))
            {
                if (scratchFont == null)
                {
                    scratchFont = new FontSpec();  
                }

                scratchFont.copyFrom(rawfont);
                scratchFont.setName("SansSerif");
                font = scratchFont;
            }
            else if (!serifAvailable && docSerifFont.equals(rawfont.getName()))
            {
                if (scratchFont == null)
                {
                    scratchFont = new FontSpec();  
                }

                scratchFont.copyFrom(rawfont);
                scratchFont.setName("Serif");
                font = scratchFont;
            }
            else
            {
                font = rawfont;
            }
        }
        else
        {
            font = rawfont;
        }

        // Pixel size from font.size at 1440 units per inch, rounded to nearest. Zoom is applied
        // only when the passed resolution does not already include it: with getResolution() 96 and
        // zoom 150, (96 * 150 + 50) / 100 = 144, so a resolution of 144 skips the zoom.
        int val;
        // scale the font size by the resolution, and by the zoom
        // unless the zoomed resolution already matches it
        if ((zoom == 100) || (((getResolution() * zoom) + 50) / 100 == resolution))
        {
            // Size 200 at resolution 96 gives (19200 + 720) / 1440 = 13.
            val = ((font.size * resolution) + 720) / 1440;
        }
        else
        {
            // Size 200, resolution 96 and zoom 150 give (2880000 + 72000) / 144000 = 20.
            val = ((font.size * resolution * zoom) + 72000) / (1440 * 100);
        }

        FontCacheEntry fi = resolveFont(font, val);

        graphics.setFont(fi.font);

        fontMetrics = fi.metrics;

        // Line height is the maximum ascent plus the maximum descent, with no leading.
        ascent = fontMetrics.getMaxAscent();
        descent = fontMetrics.getMaxDescent();
        lineHeight = ascent + descent;
    }

    /**
     * Implements Canvas#setPaintMode();
     * 
     * @see Canvas#setPaintMode();
     * 
     * @hidden
     */
    public void setPaintMode()
    {
        graphics.setPaintMode();
        xorMode = false;
    }

    /**
     * Implements Canvas#setXORMode();
     * 
     * @see Canvas#setXORMode();
     * 
     * @hidden
     */
    public void setXORMode()
    {
        // Black and white pixels swap where drawn over, so drawing the same shape twice restores
        // what was there.
        graphics.setXORMode(Color.white);
        setColor(Color.black);
        xorMode = true;
    }

    /**
     * Implements Canvas#translate(int,int).
     * 
     * @see Canvas#translate(int,int)
     * 
     * @hidden
     */
    public void translate(int x,
                          int y)
    {
        graphics.translate(x, y);
    }

    /**
     * Sets the color from the current fill style.
     * @hidden
     */
    protected void applyFillColor()
    {
        setColorFromIndex(brush.getForeColor());
    }

    /**
     * Sets the color from the current line style, unless there is no line.
     * @hidden
     */
    protected void applyDrawColor()
    {
        if (!pen.isNone())
        {
            setColorFromIndex(pen.getColor());
        }
    }

}
