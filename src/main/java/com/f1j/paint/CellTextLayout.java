/*
 * Breaks a cell's rich text into lines (runs), measures them and draws them as horizontal lines,
 * stacked columns, quarter-turned columns in either direction, or lines at an arbitrary angle. The
 * public entry points layoutText, layoutStyledText and drawText send text that needs the full path
 * through a reusable scratch RichText into layoutFormatted. layoutFormatted either resizes a
 * rectangle from measure or draws through paint. measure and paint both rebuild the runs through
 * layoutRuns only when invalidation bits, resolution or the wrap size have changed, and
 * computeRunMetrics then fills each run's space count and baseline. Single-line text with at most
 * one font run and no CR, LF or tab skips run layout and is measured or drawn directly. Sizes
 * travel as longs with one value in each 32-bit half, and fonts go to the canvas, or to the host
 * when the canvas is null.
 */
package com.f1j.paint;

import com.grid.mvc.View;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;
import com.zenvarix.util.TextLayoutInfo;

/**
 * Lays out and draws the text of a cell: single lines, wrapped lines,
 * stacked (vertical) text and rotated text.
 */
public class CellTextLayout extends Obj {

    /**
     * Text and formatting being laid out; layoutFormatted sets it for the length of one call and
     * sets it back to null, and measure and paint rely on it while they run.
     */
    private RichText format;
    /**
     * When set, supplies the per-character layout flags and the UI locale; otherwise this object
     * computes the flags itself.
     */
    private View view;
    /**
     * Pending invalidation bits; any nonzero value makes needsLayout report true, and layoutRuns
     * clears it to zero after a rebuild.
     */
    private int flags;
    /**
     * Resolution of the cached layout, stored together with dpiY by layoutRuns; a different
     * resolution forces a new layout.
     */
    private int dpiX;
    private int dpiY;
    /**
     * Width and height the cached runs were laid out for, recorded after the swap that
     * orientations 2 and 3 apply.
     */
    private int cachedWidth;
    private int cachedHeight;
    /**
     * Number of runs filled during a layout; computeRunMetrics trims the runs array to this length
     * so later loops can use runs.length.
     */
    private int runCount;
    private CellInfo[] runs;
    /**
     * Used for measuring, fonts and rotation support when a method is called with a null canvas.
     */
    private PaintContext host;
    /**
     * Last result of measure, height in the high and width in the low half; -1 means nothing
     * measured yet.
     */
    private long cachedExtent = -1L;
    /**
     * Trigonometry of the absolute rotation angle, computed by measure for orientation 4 and used
     * by drawRotated and drawRunAtAngle.
     */
    private double sinAngle;
    private double cosAngle;
    private double tanAngle;
    /**
     * Signed rotation in radians; its sign picks the line order and the direction the pen moves
     * along a rotated line.
     */
    private double angle;
    /**
     * Reused RichText that holds plain text passed to layoutText, layoutStyledText and drawText;
     * created on first use.
     */
    private RichText scratchFormat;
    /**
     * Line limit of the last layout, used to spread justified space on lines drawn at an angle.
     */
    private int layoutWidth;
    /**
     * Offset that layoutFormatted returns, x in the high half and y in the low half; both are
     * filled by measure.
     */
    private int extentX;
    private int extentY;
    /**
     * True when the locale's family code is 3; stacked columns then run from right to left.
     */
    private boolean rightToLeft;
    /**
     * Indent added to ascent and line height; converted with toDeviceY on a canvas, or divided by
     * 20 and rounded when the host measures.
     */
    private int extraOffset;
    /**
     * Reused rectangle for the single-line path of paint and measure, so those calls need no new
     * object.
     */
    private Insets2 scratchRect = new Insets2();
    private TextLayoutInfo layoutCache;
    /**
     * Array last returned by layoutCache, passed back in so it can be reused.
     */
    private int[] layoutInfo;
    /**
     * Equals 0x700F200, the union of the sizing bits 0x200, 0x1000, 0x2000, 0x4000, 0x8000,
     * 0x1000000, 0x2000000 and 0x4000000; any of them makes a layout call resize the rectangle
     * instead of drawing.
     */
    private static int layoutFlagMask = 117502464;
    /**
     * Bounds used by drawText, created on first use.
     */
    private Insets2 tempRect;
    /**
     * Copy of the target rectangle that drawSingleLine measures into, so the caller's rectangle
     * keeps its size.
     */
    private Insets2 rectCopy = new Insets2();

    public CellTextLayout(PaintContext host) {
        // Delegates with no format and no view, so the text direction comes from the default
        // locale; the host is stored afterwards.
        this((RichText) null, (View) null);
        this.host = host;
    }

    public CellTextLayout(RichText format, View view) {
        super();
        // A nonzero start value makes the first measure or paint lay the text out.
        this.flags = 79;
        this.format = format;
        this.view = view;
        // Uses the view's UI locale when a view is given, otherwise the default locale.
        this.rightToLeft = Locale.getFamily(Locale.getCodePage(view == null ? Locale.s_localeInfoFactory.getDefault()
                : view.getGroup().getUILocale())) == 3;
    }

    /** Stores the finished run and returns a fresh one that begins at the given character. */
    private CellInfo startRun(Canvas canvas, CellInfo run, int start) {
        // Stores the finished run, then takes the slot at runCount, which reuses a CellInfo left
        // from an earlier layout or creates a new one.
        this.addRun(run);
        CellInfo next = this.getRun(this.runCount);
        int runIndex = this.format.getAttrAt(start);
        // The font of the character that opens the run is applied so the next measurement starts
        // with it.
        this.applyFont(canvas, this.format.getFontAt(runIndex));
        // The new run is empty, with start and end both at start, until the caller extends it.
        next.endIndex = next.startIndex = start;
        next.width = next.height = next.spaceCount = 0;
        next.hardBreak = false;
        return next;
    }

    private void addRun(CellInfo cellInfo) {
        // The array starts with ten slots and grows by ten when full; creating it also resets
        // runCount to zero.
        if (this.runs == null) {
            this.runs = new CellInfo[10];
            this.runCount = 0;
        } else if (this.runCount >= this.runs.length) {
            CellInfo[] grown = new CellInfo[this.runs.length + 10];
            System.arraycopy(this.runs, 0, grown, 0, this.runs.length);
            this.runs = grown;
        }
        this.runs[this.runCount++] = cellInfo;
    }

    /** Sizes the rectangle by searching for a layout width that keeps the text within its height. */
    private void locateRectStart(Canvas canvas, Insets2 rect) {
        // Measures with an unlimited height (2^30 - 1) to get the natural extent at the
        // rectangle's width.
        int width = rect.getWidth();
        int height = rect.getHeight();
        long extent = this.measure(canvas, width, 1073741823, false);
        // The search runs only when the text is shorter than the rectangle and fits its width;
        // otherwise the rectangle simply takes the natural extent.
        if ((int) (extent >> 32) < height && (int) (extent & -1L) <= width) {
            int low = 0;
            int high = width - 1;
            int best = width;
            // Binary search for the smallest width whose wrapped height still fits. Example: width
            // 100 and height 50; if mid 49 wraps to 60 high, low becomes 50, and if a later mid of
            // 74 wraps to 40 high, best becomes 74 and high 73.
            while (low <= high) {
                int mid = (low + high) / 2;
                long midExtent = this.measure(canvas, mid, 1073741823, false);
                // Stops once the measured lines are wider than mid, since no narrower width can
                // hold them.
                if ((int) (midExtent & -1L) > mid) {
                    break;
                }
                if ((int) (midExtent >> 32) > height) {
                    low = mid + 1;
                    continue;
                }
                if (mid < best) {
                    best = mid;
                }
                high = mid - 1;
            }
            // Measures again at the best width so the cached runs and extent match the size
            // written to the rectangle.
            long fitted = this.measure(canvas, best, 1073741823, false);
            rect.right = rect.left + (int) (fitted & -1L);
            rect.bottom = rect.top + (int) (fitted >> 32);
            return;
        }
        rect.right = rect.left + (int) (extent & -1L);
        rect.bottom = rect.top + (int) (extent >> 32);
    }

    /** Sizes the rectangle by searching for a layout height that keeps the text within its width. */
    private void locateRectEnd(Canvas canvas, Insets2 rect) {
        int width = rect.getWidth();
        int height = rect.getHeight();
        // Mirrors locateRectStart with the roles swapped: the width is unlimited and the search
        // narrows the height while the measured width stays within the rectangle.
        long extent = this.measure(canvas, 1073741823, height, false);
        if ((int) (extent >> 32) <= height && (int) (extent & -1L) < width) {
            int low = 0;
            int high = height - 1;
            int best = height;
            while (low <= high) {
                int mid = (low + high) / 2;
                long midExtent = this.measure(canvas, 1073741823, mid, false);
                // Stops once the measured height exceeds mid, since no smaller height can hold the
                // text.
                if ((int) (midExtent >> 32) > mid) {
                    break;
                }
                if ((int) (midExtent & -1L) > width) {
                    low = mid + 1;
                    continue;
                }
                if (mid < best) {
                    best = mid;
                }
                high = mid - 1;
            }
            // Measures again at the best height so the cache matches the size written to the
            // rectangle.
            long fitted = this.measure(canvas, 1073741823, best, false);
            rect.right = rect.left + (int) (fitted & -1L);
            rect.bottom = rect.top + (int) (fitted >> 32);
            return;
        }
        rect.right = rect.left + (int) (extent & -1L);
        rect.bottom = rect.top + (int) (extent >> 32);
    }

    private void placeText(Canvas canvas, FontSpec fontSpec, Insets2 rect, BaseFormat baseFormat, int start, int count) {
        // The font is applied before measuring so width and line height match it; a null font
        // keeps the current one.
        if (fontSpec != null) {
            this.applyFont(canvas, fontSpec);
        }
        rect.right = rect.left + this.measureSpan(canvas, baseFormat, start, count);
        // The height is one line, including any indent.
        rect.bottom = rect.top + this.getLineHeight(canvas);
    }

    private boolean hasNoControlChars(BaseFormat baseFormat, int start, int count) {
        int end = start + count;

        for (int index = start; index < end; ++index) {
            char ch = baseFormat.chars[index];
            // Carriage return, line feed and tab all need the run-based layout, so any of them
            // rules out the single-line path.
            if (ch == 13 || ch == 10 || ch == 9) {
                return false;
            }
        }

        return true;
    }

    public void clear() {
        // Drops only the text and format; runs and the cached extent stay as they are.
        this.format = null;
    }

    public Obj clone(CopyInfo copyInfo) throws F1Exception {
        // The copy shares the same format and view objects; copy is then called with a null
        // CopyInfo.
        CellTextLayout textLayout = new CellTextLayout(this.format, this.view);
        textLayout.copy(this, null);
        return textLayout;
    }

    public void copy(Obj obj, CopyInfo copyInfo) throws F1Exception {
        super.copy(obj, copyInfo);
        CellTextLayout textLayout = (CellTextLayout) obj;
        // Only format, view and invalidation flags are taken over; runs, cached sizes and angles
        // are not.
        this.format = textLayout.format;
        this.view = textLayout.view;
        this.flags = textLayout.flags;
    }

    public void paint(Canvas canvas, int x, int y, int width, int height) {
        // Nothing is drawn for missing or empty text or for a box without area.
        if (this.format != null && this.format.getText() != null && this.format.getText().length >= 1 && width >= 1
                && height >= 1) {
            // Measuring first also lays out the runs; a clip is pushed only when the text
            // overflows the box and is popped at the end.
            int textWidth = this.getLineWidth(canvas, width, height);
            int textHeight = this.measureHeight(canvas, width, height);
            boolean clipped = textWidth > width || textHeight > height;
            if (clipped) {
                canvas.pushClipRect(x, y, width, height);
            }
            boolean simple = false;
            RichText richText = this.format;
            AlignUtil fontRuns = richText.getFormat();
            // Same single-line test as in layoutFormatted, layoutStyledText and measure: no wrap,
            // shrink or rotation, horizontal alignment 1, 2 or 3, at most one font run, and no CR,
            // LF or tab.
            if (!fontRuns.isWrapped() && !fontRuns.isShrinkToFit() && fontRuns.getRotation() == 0) {
                int hAlign = fontRuns.getHAlignBits();
                if (hAlign == 1 || hAlign == 3 || hAlign == 2) {
                    FontRuns alignUtil = fontRuns.getAttributes();
                    simple = (alignUtil == null || alignUtil.getCount() == 1)
                            && this.hasNoControlChars(richText.getText(), 0, richText.getText().length);
                }
            }

            if (simple) {
                this.scratchRect.left = x;
                this.scratchRect.top = y;
                this.scratchRect.right = x + width;
                this.scratchRect.bottom = y + height;
                // The first font is used only when the format carries attributes; otherwise the
                // canvas keeps its current font.
                FontSpec fontSpec = this.format.getFormat() != null && this.format.getFormat().getAttributes() != null
                        ? this.format.getFontAt(0) : null;
                this.drawSingleLine(canvas, fontSpec, this.scratchRect, this.format.getAlign(),
                        this.format.getVerticalAlignment(), this.format.getText(), false);
            } else {
                // Orientation 0 draws horizontal lines, 1 stacked columns, 2 and 3 quarter turns
                // starting at the bottom-left or top-right corner, and any other value the
                // arbitrary angle, whose drawRotated lays out through measure instead of
                // layoutRuns.
                switch (this.getOrientation(canvas)) {
                    case 0:
                        this.layoutRuns(canvas, width, height);
                        this.alignRuns(canvas, x, y, width, height);
                        break;
                    case 1:
                        this.layoutRuns(canvas, width, height);
                        this.drawStacked(canvas, x, y, width, height);
                        break;
                    case 2:
                        this.layoutRuns(canvas, width, height);
                        this.drawRotatedAligned(canvas, x, y + height, width, height, -1);
                        break;
                    case 3:
                        this.layoutRuns(canvas, width, height);
                        this.drawRotatedAligned(canvas, x + width, y, width, height, 1);
                        break;
                    default:
                        this.drawRotated(canvas, x, y, width, height);
                }
            }

            if (clipped) {
                canvas.popClip();
            }
        }
    }

    private void alignRuns(Canvas canvas, int x, int y, int width, int height) {
        // Extra pixels per gap and leftover pixels, used only by the distributed vertical
        // alignment 3.
        int extraPerLine = 0;
        int extraRemainder = 0;
        int vAlign = this.format.getVerticalAlignment();
        int hAlign = this.format.getAlign();
        // Alignment 0 keeps the first line at y; the others need the total height of all lines.
        if (vAlign != 0) {
            int top = y;
            int totalHeight = 0;

            for (int index = 0; index < this.runs.length; ++index) {
                totalHeight += this.runs[index].height;
            }

            // 1 centres, 2 aligns to the bottom and 3 spreads the slack over the gaps between
            // lines. Example: height 100 with four lines totalling 71 leaves 29 over three gaps, 9
            // each plus one more pixel on the first two gaps.
            switch (vAlign) {
                case 1:
                    y += (height - totalHeight) / 2;
                    break;
                case 2:
                    y += height - totalHeight;
                    break;
                case 3:
                    if (this.runs.length > 1) {
                        extraPerLine = (height - totalHeight) / (this.runs.length - 1);
                        extraRemainder = (height - totalHeight) % (this.runs.length - 1);
                        // When lines overflow the box the gaps are not made negative; the lines
                        // stay packed.
                        if (extraPerLine < 0) {
                            extraPerLine = 0;
                            extraRemainder = 0;
                        }
                    }
            }

            // Overflowing text would start above the box; with clamping on, the first line stays
            // at the top edge.
            if (top > y && this.format.isClampToStart()) {
                y = top;
            }
        }

        for (int index = 0; index < this.runs.length; ++index) {
            // 1 is left, 2 centred, 3 right, and 5 justified across the box width.
            switch (hAlign) {
                case 1:
                    this.drawRun(canvas, x, y, index);
                    break;
                case 2:
                    this.drawRun(canvas, x + (width - this.runs[index].width) / 2, y, index);
                    break;
                case 3:
                    this.drawRun(canvas, x + width - this.runs[index].width, y, index);
                    break;
                case 5:
                    this.drawJustifiedRun(canvas, x, y, index, width);
            }

            // Each line steps down by its height, the per-gap extra and, while leftover pixels
            // remain, one more pixel.
            y += this.runs[index].height + extraPerLine;
            if (extraRemainder > 0) {
                ++y;
                --extraRemainder;
            }
        }

    }

    private void drawRun(Canvas canvas, int x, int y, int index) {
        this.drawRunRange(canvas, x, y, this.runs[index].startIndex, this.runs[index].endIndex,
                this.runs[index].baseline);
    }

    private void drawRunRange(Canvas canvas, int x, int y, int start, int last, int baseline) {
        // Draws the inclusive range in pieces that each use one font run, all on a baseline that
        // lies baseline pixels below y.
        BaseFormat baseFormat = this.format.getText();
        int baselineY = y + baseline;
        int end;
        for (; start <= last; start = end + 1) {
            // maxRunEnd can return the text length, one past the last index, so it is clamped to
            // last.
            end = Math.min(last, this.maxRunEnd(start));
            int runIndex = this.format.getAttrAt(start);
            this.applyFont(canvas, this.format.getFontAt(runIndex));
            canvas.drawChars(baseFormat, start, end - start + 1, x, baselineY);
            // The pen advances only when another piece follows; the width is measured with the
            // font just applied for this piece.
            if (end < last) {
                x += this.measureSpan(canvas, this.format.getText(), start, end - start + 1);
            }
        }
    }

    private void drawJustifiedRun(Canvas canvas, int x, int y, int index, int width) {
        // Justifies only lines that contain spaces, differ from the box width and do not end at a
        // line break; all other lines are drawn plainly through drawRun.
        if (this.runs[index].spaceCount > 0 && width != this.runs[index].width && !this.runs[index].hardBreak) {
            int start = this.runs[index].startIndex;
            int last = this.runs[index].endIndex;
            BaseFormat baseFormat = this.format.getText();
            int[] info = this.getLayoutInfo(baseFormat);
            int baselineY = y + this.runs[index].baseline;
            int extraPerSpace = (width - this.runs[index].width) / this.runs[index].spaceCount;
            int remainder = (width - this.runs[index].width) % this.runs[index].spaceCount;
            int end;
            for (; start <= last; start = end + 1) {
                // next space at or after start, or the last character of the run
                int spaceIndex = start;
                while (spaceIndex <= last && (info[spaceIndex] & 0x80000) == 0) {
                    spaceIndex++;
                }
                if (spaceIndex > last) {
                    spaceIndex = last;
                }
                // A piece ends at the next space or at the font run's end, whichever comes first,
                // so the extra space can follow a space character directly.
                end = Math.min(spaceIndex, Math.min(last, this.maxRunEnd(start)));
                int runIndex = this.format.getAttrAt(start);
                this.applyFont(canvas, this.format.getFontAt(runIndex));
                canvas.drawChars(baseFormat, start, end - start + 1, x, baselineY);
                if (end < last) {
                    x += this.measureSpan(canvas, this.format.getText(), start, end - start + 1);
                    // Only pieces that end on a space get the extra spacing; pieces cut by a font
                    // change do not.
                    if (end == spaceIndex) {
                        x += extraPerSpace;
                        if (remainder > 0) {
                            x++;
                            remainder--;
                        }
                    }
                }
            }
            return;
        }
        this.drawRun(canvas, x, y, index);
    }

    /** Draws a single unwrapped line aligned inside the rectangle, clipping it when asked and needed. */
    private void drawSingleLine(Canvas canvas, FontSpec fontSpec, Insets2 rect, int hAlign, int vAlign,
            BaseFormat baseFormat, boolean clip) {
        // Measures into rectCopy so the caller's rectangle is left alone, and clips only when the
        // text is larger than it.
        if (clip) {
            this.rectCopy.copyFrom(rect);
            this.placeText(canvas, fontSpec, this.rectCopy, baseFormat, 0, baseFormat.length);
            clip = rect.getWidth() < this.rectCopy.getWidth() || rect.getHeight() < this.rectCopy.getHeight();
            if (clip) {
                canvas.pushClipBounds(rect);
            }
        }
        int x = rect.left;
        int y = rect.top;
        // 2 centres and 3 right-aligns; any other value starts at the left edge.
        switch (hAlign) {
            case 2:
                x += (rect.getWidth() - this.measureSpan(canvas, baseFormat, 0, baseFormat.length)) / 2;
                break;
            case 3:
                x += rect.getWidth() - this.measureSpan(canvas, baseFormat, 0, baseFormat.length);
                break;
            default:
                break;
        }
        // 1 centres the line vertically and 2 puts it at the bottom; other values keep it at the
        // top.
        switch (vAlign) {
            case 1:
                y += (rect.getHeight() - this.getLineHeight(canvas)) / 2;
                break;
            case 2:
                y += rect.getHeight() - this.getLineHeight(canvas);
                break;
            default:
                break;
        }
        int length = baseFormat.length;
        if (fontSpec != null) {
            this.applyFont(canvas, fontSpec);
        }
        // drawChars takes a baseline, so the ascent is added to the top of the line.
        canvas.drawChars(baseFormat, 0, length, x, y + canvas.getAscent());
        if (clip) {
            canvas.popClip();
        }
    }

    /** Draws the runs of text rotated by an arbitrary angle. */
    private void drawRotated(Canvas canvas, int x, int y, int width, int height) {
        // measure lays out the runs along the slanted line and sets the angle fields used below.
        long extent = this.measure(canvas, width, height, false);
        int textWidth = (int) (extent & -1L);
        int textHeight = (int) (extent >> 32);
        int[] info = this.getLayoutInfo(this.format.getText());
        int extraPerLine = 0;
        int extraRemainder = 0;
        int rotation;
        // Rotation falls back to 0 when the canvas, or the host without a canvas, cannot rotate
        // text.
        if (canvas != null) {
            rotation = canvas.canRotateText() ? this.format.getRotation() : 0;
        } else {
            rotation = this.host == null ? 0 : (this.host.canRotateText() ? this.format.getRotation() : 0);
        }
        // After this step y is the bottom edge of the aligned block for a non-negative rotation
        // and its top edge for a negative one; alignment 3 uses the box edges.
        switch (this.format.getVerticalAlignment()) {
            case 0:
                if (rotation >= 0) {
                    y += textHeight;
                }
                break;
            case 1:
                y += rotation >= 0 ? height - (height - textHeight) / 2 : (height - textHeight) / 2;
                break;
            case 2:
                y += rotation >= 0 ? height : height - textHeight;
                break;
            case 3:
                if (rotation >= 0) {
                    y += height;
                }
                break;
            default:
                break;
        }
        // Horizontal alignment shifts the whole block; alignment 5 instead spreads the slack
        // between lines, with leftover pixels going to the first gaps.
        switch (this.format.getAlign()) {
            case 2:
                x += (width - textWidth) / 2;
                break;
            case 3:
                x += width - textWidth;
                break;
            case 5:
                if (this.runs.length > 1) {
                    extraPerLine = (width - textWidth) / (this.runs.length - 1);
                    extraRemainder = (width - textWidth) % (this.runs.length - 1);
                }
                break;
            default:
                break;
        }
        double lineX = x;
        // Non-negative rotations draw lines first to last, each origin shifted by the line's
        // baseline times sin and its descent times cos.
        if (rotation >= 0) {
            for (int index = 0; index < this.runs.length; index++) {
                int descent = this.runs[index].height - this.runs[index].baseline;
                this.drawRunAtAngle(canvas, lineX + this.runs[index].baseline * this.sinAngle,
                        y - descent * this.cosAngle, index, info, textWidth);
                if (index < this.runs.length - 1) {
                    // The step to the next line is this line's height times sin plus the next
                    // line's height times cos over tan, plus the per-line extra.
                    lineX = lineX + this.runs[index].height * this.sinAngle
                            + this.runs[index + 1].height * this.cosAngle / this.tanAngle + extraPerLine;
                    if (extraRemainder > 0) {
                        lineX += 1.0;
                        extraRemainder--;
                    }
                }
            }
            return;
        }
        // Negative rotations walk the runs from last to first, with the origin shifted by the
        // descent times sin and the baseline times cos.
        for (int index = this.runs.length - 1; index >= 0; index--) {
            this.drawRunAtAngle(canvas, lineX + (this.runs[index].height - this.runs[index].baseline) * this.sinAngle,
                    y + this.runs[index].baseline * this.cosAngle, index, info, textWidth);
            if (index > 0) {
                double nextX = lineX + this.runs[index].height * this.sinAngle
                        + this.runs[index - 1].height * this.cosAngle / this.tanAngle;
                // The extra line spacing and remainder are added once, to lineX.
                lineX = nextX + extraPerLine;
                if (extraRemainder > 0) {
                    lineX += 1.0;
                    extraRemainder--;
                }
            }
        }
    }

    private void drawRunAtAngle(Canvas canvas, double x, double y, int index, int[] info, int textWidth) {
        int start = this.runs[index].startIndex;
        int last = this.runs[index].endIndex;
        BaseFormat baseFormat = this.format.getText();
        int remainder = 0;
        int extraPerSpace = 0;
        int hAlign = this.format.getAlign();
        // Alignments 2 and 3 shift a line along its own direction by the gap to textWidth, half of
        // it for 2; a single line is not shifted. Alignment 5 spreads layoutWidth minus the line
        // width over the line's spaces.
        if (hAlign != 3 && hAlign != 2) {
            if (hAlign == 5 && this.runs[index].spaceCount >= 1) {
                extraPerSpace = (this.layoutWidth - this.runs[index].width) / this.runs[index].spaceCount;
                remainder = (this.layoutWidth - this.runs[index].width) % this.runs[index].spaceCount;
            }
        } else if (this.runs.length > 1) {
            double offset = (double) (textWidth - this.runs[index].width);
            if (hAlign == 2) {
                offset /= 2.0;
            }

            x += this.sinAngle * offset;
            int rotation;
            // The rotation's sign decides whether the alignment shift moves the start up or down.
            if (canvas != null) {
                rotation = canvas.canRotateText() ? this.format.getRotation() : 0;
            } else {
                rotation = this.host == null ? 0 : (this.host.canRotateText() ? this.format.getRotation() : 0);
            }

            if (rotation >= 0) {
                y -= this.cosAngle * offset;
            } else {
                y += this.cosAngle * offset;
            }
        }

        int end;
        for (; start <= last; start = end + 1) {
            end = Math.min(last, this.maxRunEnd(start));
            int spaceIndex = -1;
            // While justifying, a piece also stops at the next space so the extra can be inserted
            // after it.
            if (remainder != 0 || extraPerSpace != 0) {
                spaceIndex = start;
                while (spaceIndex <= last && (info[spaceIndex] & 0x80000) == 0) {
                    spaceIndex++;
                }
                if (spaceIndex > last) {
                    spaceIndex = last;
                }
                end = Math.min(spaceIndex, end);
            }

            int runIndex = this.format.getAttrAt(start);
            this.applyFont(canvas, this.format.getFontAt(runIndex));
            // Adding 0.5 before the cast rounds non-negative coordinates to the nearest pixel; the
            // canvas is given the negated angle.
            canvas.drawRotatedChars(baseFormat, start, end - start + 1, (int) (x + 0.5), (int) (y + 0.5), -this.angle);
            if (end < last) {
                int advance = this.measureSpan(canvas, this.format.getText(), start, end - start + 1);
                // The pen moves along the rotated line: x grows by sin times the advance, and y
                // moves up for a positive angle and down otherwise.
                x += this.sinAngle * (double) advance;
                if (this.angle > 0.0D) {
                    y -= this.cosAngle * (double) advance;
                } else {
                    y += this.cosAngle * (double) advance;
                }

                if (end == spaceIndex) {
                    if (extraPerSpace != 0) {
                        x += this.sinAngle * (double) extraPerSpace;
                        if (this.angle > 0.0D) {
                            y -= this.cosAngle * (double) extraPerSpace;
                        } else {
                            y += this.cosAngle * (double) extraPerSpace;
                        }
                    }

                    // Each of the first remainder spaces gets one more unit step along the line.
                    if (remainder > 0) {
                        x += this.sinAngle;
                        if (this.angle > 0.0D) {
                            y -= this.cosAngle;
                        } else {
                            y += this.cosAngle;
                        }

                        --remainder;
                    }
                }
            }
        }
    }

    /**
     * Lays out the given text in the rectangle. With one of the sizing options the rectangle is resized to fit,
     * otherwise the text is painted into it. Returns the text offset, x in the high and y in the low 32 bits.
     */
    public long layoutFormatted(Canvas canvas, RichText richText, Insets2 rect, int options) {
        // Single-line text is sized or drawn directly; the result then holds the line height in
        // the high half and 0 in the low half.
        AlignUtil fontRuns = richText.getFormat();
        if (!fontRuns.isWrapped() && !fontRuns.isShrinkToFit() && fontRuns.getRotation() == 0) {
            int hAlign = fontRuns.getHAlignBits();
            if (hAlign == 1 || hAlign == 3 || hAlign == 2) {
                FontRuns alignUtil = fontRuns.getAttributes();
                if ((alignUtil == null || alignUtil.getCount() == 1)
                        && this.hasNoControlChars(richText.getText(), 0, richText.getText().length)) {
                    FontSpec fontSpec = richText.getFormat() != null && richText.getFormat().getAttributes() != null
                            ? richText.getFontAt(0) : null;
                    // Any sizing bit resizes rect to fit the single line; otherwise the line is
                    // drawn aligned in rect and clipped to it when it is larger.
                    if ((options & layoutFlagMask) != 0) {
                        this.placeText(canvas, fontSpec, rect, richText.getText(), 0, richText.getText().length);
                    } else {
                        this.drawSingleLine(canvas, fontSpec, rect, richText.getAlign(),
                                richText.getVerticalAlignment(), richText.getText(), true);
                    }
                    return (long) this.getLineHeight(canvas) << 32;
                }
            }
        }
        // Full path: the text becomes the current format and every low invalidation bit is set, so
        // measure and paint rebuild the runs.
        this.format = richText;
        this.invalidate(65535);
        if ((options & layoutFlagMask) != 0) {
            // Option 0x200 with exactly one zero side becomes a one-sided fit: zero width becomes
            // 0x2000 and zero height becomes 0x8000. With both sides zero the condition fails and
            // 0x200 stays.
            if ((options & 0x200) != 0 && (rect.getWidth() > 0 || rect.getHeight() > 0)) {
                if (rect.getWidth() == 0) {
                    options = options & ~0x200 | 0x2000;
                }
                if (rect.getHeight() == 0) {
                    options = options & ~0x200 | 0x8000;
                }
            }
            // Only the first matching sizing bit in this chain applies; 0x1000 sets just the
            // width, measured with an unlimited width at the rectangle's height.
            if ((options & 0x1000) != 0) {
                rect.right = rect.left + this.getLineWidth(canvas, 1073741823, rect.getHeight());
            } else if ((options & 0x4000) != 0) {
                // 0x4000 sets just the height; rotated text then has its rectangle refitted by the
                // height search in locateRectEnd.
                rect.bottom = rect.top + this.measureHeight(canvas, rect.getWidth(), 1073741823);
                if (richText.getFormat().getRotation() != 0) {
                    this.locateRectEnd(canvas, rect);
                }
            } else if ((options & 0x2000) != 0) {
                // 0x2000 takes both sizes from the text at the rectangle's height with no width
                // limit; 0x8000 below does the same at the rectangle's width with no height limit.
                long extent = this.measure(canvas, 1073741823, rect.getHeight(), false);
                rect.right = rect.left + (int) (extent & -1L);
                rect.bottom = rect.top + (int) (extent >> 32);
            } else if ((options & 0x8000) != 0) {
                long extent = this.measure(canvas, rect.getWidth(), 1073741823, false);
                rect.right = rect.left + (int) (extent & -1L);
                rect.bottom = rect.top + (int) (extent >> 32);
            } else if ((options & 0x200) != 0) {
                // 0x200 fits both given sides; with 0x800 the measured width is written too,
                // otherwise only the height changes.
                long extent = this.measure(canvas, rect.getWidth(), rect.getHeight(), false);
                if ((options & 0x800) != 0) {
                    rect.right = rect.left + (int) (extent & -1L);
                    rect.bottom = rect.top + (int) (extent >> 32);
                } else {
                    rect.bottom = rect.top + (int) (extent >> 32);
                }
            } else if ((options & 0x1000000) != 0) {
                this.locateRectEnd(canvas, rect);
            } else if ((options & 0x2000000) != 0) {
                this.locateRectStart(canvas, rect);
            } else if ((options & 0x4000000) != 0) {
                // 0x4000000 measures with limit on, so lines beyond the height (or the width for
                // vertical text) are left out, although the first line always counts.
                long extent = this.measure(canvas, rect.getWidth(), rect.getHeight(), true);
                rect.right = rect.left + (int) (extent & -1L);
                rect.bottom = rect.top + (int) (extent >> 32);
            }
        } else {
            boolean clip = false;
            // 0x400 asks for clipping, which is applied only when the measured text exceeds the
            // rectangle.
            if ((options & 0x400) != 0) {
                long extent = this.measure(canvas, rect.getWidth(), rect.getHeight(), false);
                clip = !((int) (extent & -1L) <= rect.getWidth() && (int) (extent >> 32) <= rect.getHeight());
            }
            if (clip) {
                canvas.pushClipBounds(rect);
            }
            this.paint(canvas, rect.left, rect.top, rect.getWidth(), rect.getHeight());
            if (clip) {
                canvas.popClip();
            }
        }
        // The format is released after each call; the returned offset is what the last measure
        // stored.
        this.format = null;
        return (long) this.extentX << 32 | this.extentY;
    }

    public long layoutText(Canvas canvas, BaseFormat baseFormat, Insets2 rect, int options, FontRuns alignUtil) {
        // Takes the rich path for justified alignment, a nonzero rotation byte (bits 16 to 23),
        // wrapping (0x100 without 0x80), more than one font run, or a CR, LF or tab.
        int hAlign = this.horizontalAlignment(options);
        if (hAlign != 1 && hAlign != 3 && hAlign != 2 || (options >>> 16 & 0xff) != 0
                || (options & 0x100) != 0 && (options & 0x80) == 0
                || alignUtil != null && alignUtil.getCount() != 1 || !this.hasNoControlChars(baseFormat, 0, baseFormat.length)) {
            RichText richText = this.getScratchFormat();
            FontRuns savedFonts = null;
            boolean hasFonts = alignUtil != null;
            // Caller fonts replace the scratch text's attributes and the previous ones are
            // restored afterwards; without them the canvas's or host's default fonts are set.
            if (hasFonts) {
                richText.setText(baseFormat);
                savedFonts = richText.getAttrs();
                richText.setAttrs(alignUtil);
            } else {
                richText.setTextAndFonts(baseFormat, canvas != null ? canvas.getDefaultFonts()
                        : this.host != null ? this.host.getDefaultFonts() : null);
            }
            // Both flags follow the same wrap condition, 0x100 without 0x80.
            richText.setVisible((options & 0x100) != 0 && (options & 0x80) == 0);
            richText.setBreakWithinWords((options & 0x100) != 0 && (options & 0x80) == 0);
            richText.setHAlign(this.horizontalAlignment(options));
            // 0x10 wins and means top, then 0x40 gives bottom (2), then 0x20 middle (1); none of
            // them means top.
            richText.setVerticalAlignment((options & 0x10) != 0 ? 0 : (options & 0x40) != 0 ? 2 : (options & 0x20) != 0 ? 1 : 0);
            int rotation = options >>> 16 & 0xff;
            // Byte 0 means no rotation; other bytes are offset by 91, so byte 181 gives 90 and
            // byte 1 gives -90.
            richText.setRotation(rotation == 0 ? 0 : rotation - 91);
            richText.setUnrotated(richText.getRotation() == 0);
            long result = this.layoutFormatted(canvas, richText, rect, options);
            if (hasFonts) {
                richText.setAttrs(savedFonts);
            }
            return result;
        }
        // Simple path: the first entry of the caller's fonts, if any, is the only font used.
        FontSpec fontSpec = alignUtil == null ? null : alignUtil.getFont(0);
        if ((options & layoutFlagMask) != 0) {
            this.placeText(canvas, fontSpec, rect, baseFormat, 0, baseFormat.length);
        } else {
            this.drawSingleLine(canvas, fontSpec, rect, this.horizontalAlignment(options),
                    (options & 0x10) != 0 ? 0 : (options & 0x40) != 0 ? 2 : (options & 0x20) != 0 ? 1 : 0, baseFormat, true);
        }
        return (long) this.getLineHeight(canvas) << 32;
    }

    public long layoutStyledText(Canvas canvas, BaseFormat baseFormat, Insets2 rect, AlignUtil fontRuns, int options) {
        int hAlign = this.horizontalAlignment(options);
        // The single-line path needs both the options and the format to allow it: no rotation byte
        // and no wrap bits in the options, and no wrap, shrink or rotation plus plain alignment in
        // the format.
        if ((hAlign == 1 || hAlign == 3 || hAlign == 2) && (options >>> 16 & 0xff) == 0
                && ((options & 0x100) == 0 || (options & 0x80) != 0)
                && !fontRuns.isWrapped() && !fontRuns.isShrinkToFit() && fontRuns.getRotation() == 0) {
            int formatAlign = fontRuns.getHAlignBits();
            if (formatAlign == 1 || formatAlign == 3 || formatAlign == 2) {
                FontRuns alignUtil = fontRuns.getAttributes();
                if ((alignUtil == null || alignUtil.getCount() == 1) && this.hasNoControlChars(baseFormat, 0, baseFormat.length)) {
                    FontSpec fontSpec = fontRuns != null && fontRuns.getAttributes() != null ? fontRuns.getFontAt(0) : null;
                    if ((options & layoutFlagMask) != 0) {
                        this.placeText(canvas, fontSpec, rect, baseFormat, 0, baseFormat.length);
                    } else {
                        this.drawSingleLine(canvas, fontSpec, rect, this.horizontalAlignment(options),
                                (options & 0x10) != 0 ? 0 : (options & 0x40) != 0 ? 2 : (options & 0x20) != 0 ? 1 : 0,
                                baseFormat, true);
                    }
                    return (long) this.getLineHeight(canvas) << 32;
                }
            }
        }
        RichText richText = this.getScratchFormat();
        richText.setText(baseFormat);
        // The format is copied into the scratch text only when it differs, and 255 is then added
        // to its flags.
        if (!fontRuns.sameAs(richText.getFormat())) {
            richText.getFormat().copyFrom(fontRuns);
            richText.addFlags(255);
        }
        // A format without font runs falls back to the default fonts of the canvas or host.
        if (richText.getRunCount() == 0) {
            richText.setAttrs(canvas != null ? canvas.getDefaultFonts()
                    : this.host != null ? this.host.getDefaultFonts() : null);
        }
        return this.layoutFormatted(canvas, richText, rect, options);
    }

    /** Draws the runs as vertical columns of stacked characters. */
    private void drawStacked(Canvas canvas, int x, int y, int width, int height) {
        // Each run is drawn as a column whose width is the run's height field.
        int extraPerLine = 0;
        int extraRemainder = 0;
        int vAlign = this.format.getVerticalAlignment();
        int hAlign = this.format.getAlign();
        // Only left alignment in left-to-right text starts at x without totalling the column
        // widths.
        if (hAlign != 1 || this.rightToLeft) {
            int left = x;
            int totalWidth = 0;
            for (int index = 0; index < this.runs.length; index++) {
                totalWidth += this.runs[index].height;
            }
            // Right-to-left starts at the right edge of the block, and each column is placed by
            // first stepping left.
            if (this.rightToLeft) {
                x += totalWidth;
                left = x;
            }
            switch (hAlign) {
                case 2:
                    x += (width - totalWidth) / 2;
                    break;
                case 3:
                    x += width - totalWidth;
                    break;
                case 5:
                    if (this.runs.length > 1) {
                        extraPerLine = (width - totalWidth) / (this.runs.length - 1);
                        extraRemainder = (width - totalWidth) % (this.runs.length - 1);
                    }
                    break;
                default:
                    break;
            }
            // Clamping keeps overflowing columns from starting left of the block's first edge.
            if (left > x && this.format.isClampToStart()) {
                x = left;
            }
        }
        for (int index = 0; index < this.runs.length; index++) {
            int lineY = y;
            int available = this.runs[index].width;
            // Each column is aligned vertically on its own; alignment 3 passes the box height so
            // drawStackedRun spreads the slack over the column's spaces.
            switch (vAlign) {
                case 1:
                    lineY += (height - this.runs[index].width) / 2;
                    break;
                case 2:
                    lineY += height - this.runs[index].width;
                    break;
                case 3:
                    available = height;
                    break;
                default:
                    break;
            }
            if (this.rightToLeft) {
                x -= this.runs[index].height + extraPerLine;
                if (extraRemainder > 0) {
                    x--;
                    extraRemainder--;
                }
                this.drawStackedRun(canvas, x, lineY, index, available);
            } else {
                this.drawStackedRun(canvas, x, lineY, index, available);
                x += this.runs[index].height + extraPerLine;
                if (extraRemainder > 0) {
                    x++;
                    extraRemainder--;
                }
            }
        }
    }

    private void drawStackedRun(Canvas canvas, int x, int y, int index, int available) {
        int extraPerSpace = 0;
        int remainder = 0;
        // Extra spacing applies only to columns with spaces, a length different from available,
        // and no line break at the end.
        if (this.runs[index].spaceCount > 0 && available != this.runs[index].width && !this.runs[index].hardBreak) {
            extraPerSpace = (available - this.runs[index].width) / this.runs[index].spaceCount;
            remainder = (available - this.runs[index].width) % this.runs[index].spaceCount;
        }
        int start = this.runs[index].startIndex;
        int last = this.runs[index].endIndex;
        int columnWidth = this.runs[index].height;
        int[] info = this.getLayoutInfo(this.format.getText());
        int end;
        for (; start <= last; start = end + 1) {
            // Each step draws one character cluster, centred across the column and using the
            // cluster's largest ascent as baseline.
            end = Math.min(this.nextBreak(start, info), last + 1) - 1;
            long size = this.measureRange(canvas, start, end);
            this.drawRunRange(canvas, x + (columnWidth - (int) (size & -1L)) / 2, y, start, end,
                    this.getLineHeightOfRange(canvas, start, end));
            // The pen moves down by the cluster's line height, not by its width.
            y += (int) (size >> 32);
            if (extraPerSpace != 0 || remainder != 0) {
                boolean isSpace;
                // Scans the cluster for a space flag; the scan moves start, which the outer loop
                // then resets to end + 1.
                for (isSpace = false; !isSpace && start <= end; isSpace = (info[start++] & 0x80000) != 0) {
                }
                if (isSpace) {
                    y += extraPerSpace;
                    if (remainder > 0) {
                        y++;
                        remainder--;
                    }
                }
            }
        }
    }

    /** Draws the runs turned by a quarter circle; direction 1 reads downwards, -1 upwards. */
    private void drawRotatedAligned(Canvas canvas, int x, int y, int width, int height, int direction) {
        // Columns advance by minus direction per line: leftwards from the right edge for direction
        // 1, rightwards from the left edge for -1.
        int extraPerLine = 0;
        int extraRemainder = 0;
        int vAlign = this.format.getVerticalAlignment();
        int hAlign = this.format.getAlign();
        int totalWidth = 0;
        for (int index = 0; index < this.runs.length; index++) {
            totalWidth += this.runs[index].height;
        }
        int start = x;
        // With direction 1 the block starts at its right edge, so left alignment moves it left by
        // the slack and right alignment needs no shift; direction -1 is the reverse.
        switch (hAlign) {
            case 1:
                if (direction == 1) {
                    x -= width - totalWidth;
                }
                break;
            case 2:
                x -= direction * ((width - totalWidth) / 2);
                break;
            case 3:
                if (direction != 1) {
                    x += width - totalWidth;
                }
                break;
            case 5:
                if (this.runs.length > 1) {
                    extraPerLine = (width - totalWidth) / (this.runs.length - 1);
                    extraRemainder = (width - totalWidth) % (this.runs.length - 1);
                }
                break;
            default:
                break;
        }
        // Clamping keeps the first column from moving past the starting edge when the columns
        // overflow.
        if (this.format.isClampToStart()) {
            if (direction == 1) {
                if (start < x) {
                    x = start;
                }
            } else if (start > x) {
                x = start;
            }
        }
        for (int index = 0; index < this.runs.length; index++) {
            // Vertical alignment works along the reading direction: for direction -1, y is the
            // bottom edge, so top alignment moves the start up by the slack.
            switch (vAlign) {
                case 0:
                    if (direction == 1) {
                        this.drawVerticalRun(canvas, x, y, index, direction);
                        break;
                    }
                    this.drawVerticalRun(canvas, x, y - (height - this.runs[index].width), index, direction);
                    break;
                case 1:
                    this.drawVerticalRun(canvas, x, y + direction * ((height - this.runs[index].width) / 2), index, direction);
                    break;
                case 2:
                    if (direction == 1) {
                        this.drawVerticalRun(canvas, x, y + (height - this.runs[index].width), index, direction);
                        break;
                    }
                    this.drawVerticalRun(canvas, x, y, index, direction);
                    break;
                case 3:
                    this.drawVerticalJustifiedRun(canvas, x, y, index, height, direction);
                    break;
                default:
                    break;
            }
            // The next column is one column width plus the gap extra away, with one more pixel
            // while leftover pixels remain.
            x -= direction * (this.runs[index].height + extraPerLine);
            if (extraRemainder > 0) {
                x -= direction;
                extraRemainder--;
            }
        }
    }

    private void drawVerticalRun(Canvas canvas, int x, int y, int index, int direction) {
        int start = this.runs[index].startIndex;
        int last = this.runs[index].endIndex;
        BaseFormat baseFormat = this.format.getText();
        // The baseline offset is applied across the column, signed by direction, and the
        // characters are drawn at a quarter turn of the same sign.
        int baselineOffset = direction * this.runs[index].baseline;
        int end;
        for (; start <= last; start = end + 1) {
            end = Math.min(last, this.maxRunEnd(start));
            int runIndex = this.format.getAttrAt(start);
            this.applyFont(canvas, this.format.getFontAt(runIndex));
            canvas.drawRotatedChars(baseFormat, start, end - start + 1, x - baselineOffset, y, direction * 1.5707963267948966);
            if (end < last) {
                // Later font pieces move down for direction 1 and up for -1 by the measured width
                // of the previous piece.
                y += direction * this.measureSpan(canvas, this.format.getText(), start, end - start + 1);
            }
        }
    }

    private void drawVerticalJustifiedRun(Canvas canvas, int x, int y, int index, int available, int direction) {
        // Same rule as drawJustifiedRun, with the slack measured along the column; the per-space
        // extra is signed by direction and each leftover pixel adds direction.
        if (this.runs[index].spaceCount > 0 && available != this.runs[index].width && !this.runs[index].hardBreak) {
            int start = this.runs[index].startIndex;
            int last = this.runs[index].endIndex;
            BaseFormat baseFormat = this.format.getText();
            int[] info = this.getLayoutInfo(baseFormat);
            int baselineOffset = direction * this.runs[index].baseline;
            int extraPerSpace = direction * ((available - this.runs[index].width) / this.runs[index].spaceCount);
            int remainder = (available - this.runs[index].width) % this.runs[index].spaceCount;
            int end;
            for (; start <= last; start = end + 1) {
                int spaceIndex = start;
                while (spaceIndex <= last && (info[spaceIndex] & 0x80000) == 0) {
                    spaceIndex++;
                }
                if (spaceIndex > last) {
                    spaceIndex = last;
                }
                end = Math.min(spaceIndex, Math.min(last, this.maxRunEnd(start)));
                int runIndex = this.format.getAttrAt(start);
                this.applyFont(canvas, this.format.getFontAt(runIndex));
                canvas.drawRotatedChars(baseFormat, start, end - start + 1, x - baselineOffset, y,
                        direction * 1.5707963267948966);
                if (end < last) {
                    y += direction * this.measureSpan(canvas, this.format.getText(), start, end - start + 1);
                    if (end == spaceIndex) {
                        y += extraPerSpace;
                        if (remainder > 0) {
                            y += direction;
                            remainder--;
                        }
                    }
                }
            }
            return;
        }
        this.drawVerticalRun(canvas, x, y, index, direction);
    }

    /** Returns the index of the last character that shares the font run of the given character. */
    private int maxRunEnd(int index) {
        // Without font runs, or in the last run, the text length is returned, one past the last
        // index; callers clamp it.
        if (this.format.getRunCount() == 0) {
            return this.format.getText().length;
        }
        int runIndex = this.format.getAttrAt(index);
        runIndex++;
        if (runIndex < this.format.getRunCount()) {
            // A run ends just before the next run's first character.
            return this.format.getRunStart(runIndex) - 1;
        }
        return this.format.getText().length;
    }

    /** Returns the text extent, height in the high and width in the low 32 bits. */
    private long measure(Canvas canvas, int width, int height, boolean limit) {
        // Missing or empty text skips layout and goes to the line-height fallback at the end.
        if (this.format != null && this.format.getText() != null && this.format.getText().length >= 1) {
            RichText richText = this.format;
            AlignUtil fontRuns = richText.getFormat();
            // Single-line text is measured directly with the first font, leaving the runs and
            // cachedExtent unchanged.
            if (!fontRuns.isWrapped() && !fontRuns.isShrinkToFit() && fontRuns.getRotation() == 0) {
                int hAlign = fontRuns.getHAlignBits();
                if (hAlign == 1 || hAlign == 3 || hAlign == 2) {
                    FontRuns alignUtil = fontRuns.getAttributes();
                    if ((alignUtil == null || alignUtil.getCount() == 1)
                            && this.hasNoControlChars(richText.getText(), 0, richText.getText().length)) {
                        this.scratchRect.left = 0;
                        this.scratchRect.top = 0;
                        this.scratchRect.right = width;
                        this.scratchRect.bottom = height;
                        this.placeText(canvas, this.format.getFontAt(0), this.scratchRect, this.format.getText(), 0,
                                this.format.getText().length);
                        return (long) this.scratchRect.bottom << 32 | this.scratchRect.right;
                    }
                }
            }
            // Wrapped text needs room along its wrap direction: width for horizontal text, height
            // for stacked and quarter-turned text, and both for an angle; otherwise the extent is
            // 0.
            if (this.format.isWrapped()) {
                switch (this.getOrientation(canvas)) {
                    case 0:
                        if (width < 1) {
                            return 0L;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                        if (height < 1) {
                            return 0L;
                        }
                        break;
                    default:
                        if (width >= 1 && height >= 1) {
                            break;
                        }
                        return 0L;
                }
            }
            // The cached extent answers only while needsLayout agrees that nothing has changed.
            if (this.cachedExtent != -1L && !this.needsLayout(canvas, width, height)) {
                return this.cachedExtent;
            }
            int extentWidth = 0;
            int extentHeight = 0;
            if (this.getOrientation(canvas) == 4) {
                this.applyFont(canvas, this.format.getFontAt(0));
                // The tallest line height over all font runs bounds the room each rotated line
                // takes.
                int maxLineHeight = this.getLineHeight(canvas);
                for (int runIndex = 1; runIndex < this.format.getRunCount(); runIndex++) {
                    this.applyFont(canvas, this.format.getFontAt(runIndex));
                    if (this.getLineHeight(canvas) > maxLineHeight) {
                        maxLineHeight = this.getLineHeight(canvas);
                    }
                }
                int rotation;
                if (canvas != null) {
                    rotation = canvas.canRotateText() ? this.format.getRotation() : 0;
                } else {
                    rotation = this.host == null ? 0 : (this.host.canRotateText() ? this.format.getRotation() : 0);
                }
                // Rotation is in degrees; the trigonometric fields use its absolute value, while
                // angle keeps the sign.
                this.angle = rotation * 3.141592653589793 / 180.0;
                this.tanAngle = Math.tan(Math.abs(this.angle));
                this.sinAngle = Math.sin(Math.abs(this.angle));
                this.cosAngle = Math.cos(Math.abs(this.angle));
                // The usable area follows the slope: if the height over tan exceeds the width, the
                // width limits and the height is derived from it.
                double availHeight = height;
                double availWidth = availHeight / this.tanAngle;
                if (availWidth > width) {
                    availWidth = width;
                    availHeight = availWidth * this.tanAngle;
                }
                // Example: 45 degrees, width 100, height 60 and line height 20 give a 60 by 60
                // area, minus about 14.1 each way, so lines wrap at about 64 pixels.
                double dx = availWidth - this.sinAngle * maxLineHeight;
                double dy = availHeight - this.cosAngle * maxLineHeight;
                // lines run along the diagonal of the space left after one line height
                this.layoutRuns(canvas, (int) Math.sqrt(dx * dx + dy * dy), 1073741823);
                double offset = 0.0;
                extentWidth = 0;
                extentHeight = 0;
                // Positive angles accumulate lines first to last; each line's right edge is its
                // offset plus width times cos, and the height is the largest single rotated line.
                if (this.angle > 0.0) {
                    for (int index = 0; index < this.runs.length; index++) {
                        offset += this.runs[index].height * this.sinAngle;
                        int right = this.roundAway(offset + this.runs[index].width * this.cosAngle);
                        if (right > extentWidth) {
                            extentWidth = right;
                        }
                        if (index < this.runs.length - 1) {
                            offset += this.runs[index].height * this.cosAngle / this.tanAngle;
                        }
                        int lineExtent = this.roundAway(this.runs[index].width * this.sinAngle
                                + this.runs[index].height * this.cosAngle);
                        if (lineExtent > extentHeight) {
                            extentHeight = lineExtent;
                        }
                    }
                    // extentX is the accumulated horizontal offset and extentY the first line's
                    // height times cos over tan, both rounded to the nearest pixel.
                    this.extentX = (int) (offset + 0.5);
                    this.extentY = (int) (this.runs[0].height * this.cosAngle / this.tanAngle + 0.5);
                } else {
                    // Negative angles walk the same sums from the last line, so extentY uses the
                    // last line.
                    for (int index = this.runs.length - 1; index >= 0; index--) {
                        offset += this.runs[index].height * this.sinAngle;
                        int right = this.roundAway(offset + this.runs[index].width * this.cosAngle);
                        if (right > extentWidth) {
                            extentWidth = right;
                        }
                        if (index > 0) {
                            offset += this.runs[index - 1].height * this.cosAngle / this.tanAngle;
                        }
                        int lineExtent = this.roundAway(this.runs[index].width * this.sinAngle
                                + this.runs[index].height * this.cosAngle);
                        if (lineExtent > extentHeight) {
                            extentHeight = lineExtent;
                        }
                    }
                    this.extentX = (int) (offset + 0.5);
                    this.extentY = (int) (this.runs[this.runs.length - 1].height * this.cosAngle / this.tanAngle + 0.5);
                }
            } else {
                // Unrotated layouts leave extentY at 0; extentX receives the summed size across
                // lines.
                this.extentY = 0;
                this.layoutRuns(canvas, width, height);
                switch (this.getOrientation(canvas)) {
                    case 0:
                        for (int index = 0; index < this.runs.length; index++) {
                            extentHeight += this.runs[index].height;
                            // With limit on, a line that would overflow the height is left out,
                            // but the first line always counts. Example: three lines of 20 in a
                            // height of 50 give 40.
                            if (limit && extentHeight > height && index > 0) {
                                extentHeight -= this.runs[index].height;
                                break;
                            }
                            if (this.runs[index].width > extentWidth) {
                                extentWidth = this.runs[index].width;
                            }
                        }
                        this.extentX = extentHeight;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        // Vertical layouts swap axes: run heights add up to the width and the
                        // longest run gives the height.
                        for (int index = 0; index < this.runs.length; index++) {
                            extentWidth += this.runs[index].height;
                            if (limit && extentWidth > width && index > 0) {
                                extentWidth -= this.runs[index].height;
                                break;
                            }
                            if (this.runs[index].width > extentHeight) {
                                extentHeight = this.runs[index].width;
                            }
                        }
                        this.extentX = extentWidth;
                        break;
                    default:
                        break;
                }
            }
            this.cachedExtent = (long) extentHeight << 32 | extentWidth;
            return this.cachedExtent;
        }
        // Without text, horizontal layouts still report the tallest font run's line height with
        // zero width, so an empty cell keeps the height of a line.
        if (this.format.getRunCount() != 0 && this.getOrientation(canvas) == 0) {
            this.applyFont(canvas, this.format.getFontAt(0));
            int maxLineHeight = this.getLineHeight(canvas);
            for (int runIndex = 1; runIndex < this.format.getRunCount(); runIndex++) {
                this.applyFont(canvas, this.format.getFontAt(runIndex));
                if (this.getLineHeight(canvas) > maxLineHeight) {
                    maxLineHeight = this.getLineHeight(canvas);
                }
            }
            return (long) maxLineHeight << 32;
        }
        return 0L;
    }

    public int measureHeight(Canvas canvas, int width, int height) {
        // The upper half of the measured extent.
        return (int) (this.measure(canvas, width, height, false) >> 32);
    }

    /** Maps the alignment bits of the layout options to a horizontal alignment. */
    private int horizontalAlignment(int options) {
        // Bits are tested in the order 1, 4, 2, 8, so the first set bit wins; none set means left
        // (1).
        if ((options & 1) != 0) {
            return 1;
        }
        if ((options & 4) != 0) {
            return 3;
        }
        if ((options & 2) != 0) {
            return 2;
        }
        if ((options & 8) != 0) {
            return 5;
        }
        return 1;
    }

    private CellInfo getRun(int index) {
        // Reuses the CellInfo stored at index by an earlier layout; other indexes get a new
        // object, which is kept only once addRun stores it.
        if (this.runs != null && index >= 0 && index < this.runs.length && this.runs[index] != null) {
            return this.runs[index];
        }
        return new CellInfo();
    }

    private int getLineHeightOfRange(Canvas canvas, int start, int last) {
        // Returns the largest ascent among the font pieces of the range, which computeRunMetrics
        // stores as the run's baseline; an empty range gives 0.
        int max = 0;
        for (; start <= last; start = Math.min(last, this.maxRunEnd(start)) + 1) {
            int runIndex = this.format.getAttrAt(start);
            this.applyFont(canvas, this.format.getFontAt(runIndex));
            if (this.getAscent(canvas) > max) {
                max = this.getAscent(canvas);
            }
        }
        return max;
    }

    /** Returns the start of the next character cluster after the given index. */
    private int nextBreak(int index, int[] info) {
        // Characters whose flags carry 0x100000 continue the current cluster and are skipped; the
        // text length is returned when no cluster follows.
        index++;
        int length = this.format.getText().length;
        for (; index < length; index++) {
            if ((info[index] & 0x100000) == 0) {
                return index;
            }
        }
        return length;
    }

    /** Returns the last character to keep on the line in the high and the next start in the low 32 bits. */
    private long findWordBreak(BaseFormat baseFormat, int index, int[] info) {
        // joined starts true so the first character never ends the line, and lastKept starts at
        // index.
        boolean joined = true;
        int lastKept = index;
        for (; index < baseFormat.length; index++) {
            // CR, optionally followed by LF, ends the line; both are consumed so the next line
            // starts after them, while lastKept does not include them.
            if ((index < baseFormat.length ? baseFormat.chars[index] : '\0') == '\r') {
                index++;
                if (index < baseFormat.length && (index < baseFormat.length ? baseFormat.chars[index] : '\0') == '\n') {
                    index++;
                }
                return (long) lastKept << 32 | index;
            }
            // LF, optionally followed by CR, is handled the same way.
            if ((index < baseFormat.length ? baseFormat.chars[index] : '\0') == '\n') {
                index++;
                if (index < baseFormat.length && (index < baseFormat.length ? baseFormat.chars[index] : '\0') == '\r') {
                    index++;
                }
                return (long) lastKept << 32 | index;
            }
            int charInfo = info[index];
            // When the previous character did not carry 0x10000 and this one lacks 0x20000, the
            // line ends before this character.
            if (!joined && (charInfo & 0x20000) == 0) {
                return (long) lastKept << 32 | index;
            }
            // Characters with 0x80000 do not move lastKept, so trailing ones are left out of the
            // measured width yet skipped by the next start.
            if ((charInfo & 0x80000) == 0) {
                lastKept = index;
            }
            joined = (charInfo & 0x10000) != 0;
        }
        return (long) lastKept << 32 | baseFormat.length;
    }

    private int getOrientation(Canvas canvas) {
        // Orientations 0 and 1 are returned as they are; others need text rotation and fall back
        // to 0 when the canvas, or the host without a canvas, cannot rotate, or when there is
        // neither.
        int orientation = this.format.getVAlign();
        if (orientation != 0 && orientation != 1) {
            boolean canRotate;
            if (canvas != null) {
                canRotate = canvas.canRotateText();
            } else {
                if (this.host == null) {
                    return 0;
                }
                canRotate = this.host.canRotateText();
            }
            if (canRotate) {
                return orientation;
            }
            return 0;
        }
        return orientation;
    }

    private RichText getScratchFormat() {
        // Created once and shared by layoutText, layoutStyledText and drawText, so each call
        // overwrites the text and settings left by the last one.
        if (this.scratchFormat == null) {
            this.scratchFormat = new RichText();
            this.scratchFormat.addRun(this);
        }
        return this.scratchFormat;
    }

    private int getAscent(Canvas canvas) {
        // On a canvas the indent is converted with toDeviceY; without one the host must be set and
        // supplies the value through getOriginX, with the indent divided by 20 and rounded.
        // Example: indent 50 adds 3.
        int ascent;
        if (canvas != null) {
            ascent = canvas.getAscent();
            if (this.extraOffset != 0) {
                ascent += canvas.toDeviceY(this.extraOffset);
            }
        } else {
            ascent = this.host.getOriginX();
            if (this.extraOffset != 0) {
                ascent += (int) (this.extraOffset / 20.0 + 0.5);
            }
        }
        return ascent;
    }

    /** Returns the line height in the high and the width in the low 32 bits. */
    private long measureRange(Canvas canvas, int start, int last) {
        // Widths of the font pieces are summed and the tallest line height is kept; an empty range
        // gives 0 for both.
        int width = 0;
        int height = 0;
        int end;
        for (; start <= last; start = end + 1) {
            end = Math.min(last, this.maxRunEnd(start));
            int runIndex = this.format.getAttrAt(start);
            this.applyFont(canvas, this.format.getFontAt(runIndex));
            width += this.measureSpan(canvas, this.format.getText(), start, end - start + 1);
            height = Math.max(height, this.getLineHeight(canvas));
        }
        return (long) height << 32 | width;
    }

    /** Returns the column width in the high and the stacked length in the low 32 bits. */
    private long measureStackedRange(Canvas canvas, int start, int last, int[] info) {
        // Each cluster adds its line height to the column length; the column width is the larger
        // of 1.2 times the cluster's width, rounded, and its height. Example: a cluster 10 wide
        // and 14 high keeps a column of 14.
        int total = 0;
        int columnWidth = 0;
        int end;
        for (; start <= last; start = end + 1) {
            end = Math.min(this.nextBreak(start, info), last + 1) - 1;
            long size = this.measureRange(canvas, start, end);
            int charHeight = (int) (size >> 32);
            int charWidth = (int) (size & -1L);
            total += charHeight;
            columnWidth = Math.max(columnWidth, Math.max((int) (charWidth * 1.2000000000000002 + 0.5), charHeight));
        }
        return (long) columnWidth << 32 | total;
    }

    private int getLineHeight(Canvas canvas) {
        // Same pattern as getAscent, using the canvas's line height or the host's getOriginY, with
        // the indent added.
        int height;
        if (canvas != null) {
            height = canvas.getLineHeight();
            if (this.extraOffset != 0) {
                height += canvas.toDeviceY(this.extraOffset);
            }
        } else {
            height = this.host.getOriginY();
            if (this.extraOffset != 0) {
                height += (int) (this.extraOffset / 20.0 + 0.5);
            }
        }
        return height;
    }

    private int[] getLayoutInfo(BaseFormat baseFormat) {
        // The view supplies the per-character flags when present; otherwise the local
        // TextLayoutInfo computes them into the last array.
        if (this.view != null) {
            return this.view.getTextLayoutInfo(baseFormat);
        }
        if (this.layoutCache == null) {
            this.layoutCache = new TextLayoutInfo();
        }
        this.layoutInfo = this.layoutCache.compute(this.layoutInfo, baseFormat);
        return this.layoutInfo;
    }

    private int measureSpan(Canvas canvas, BaseFormat baseFormat, int start, int count) {
        // Without a canvas the host measures; with neither the width is 0.
        if (canvas != null) {
            return canvas.measureChars(baseFormat, start, count);
        }
        if (this.host != null) {
            return this.host.measureRun(baseFormat, start, count);
        }
        return 0;
    }

    public int getLineWidth(Canvas canvas, int width, int height) {
        // The lower half of the measured extent.
        return (int) (this.measure(canvas, width, height, false) & -1L);
    }

    private boolean needsLayout(Canvas canvas, int width, int height) {
        // A rebuild is needed whenever any invalidation bit is set or the resolution differs from
        // the last layout; without a canvas the host's SCREEN_YPI serves for both axes, and with
        // neither the resolution is 0.
        if (this.flags == 0 && (canvas != null ? canvas.getDpiX() : this.host != null ? Obj.SCREEN_YPI : 0) == this.dpiX
                && (canvas != null ? canvas.getDpiY() : this.host != null ? Obj.SCREEN_YPI : 0) == this.dpiY) {
            // Unwrapped runs are reused at any size.
            if (!this.format.isWrapped()) {
                return false;
            }
            // The swap matches the one layoutRuns applies before storing cachedWidth and
            // cachedHeight.
            switch (this.getOrientation(canvas)) {
                case 2:
                case 3:
                    {
                        int swap = width;
                        width = height;
                        height = swap;
                        break;
                    }
                default:
                    break;
            }
            if (width == this.cachedWidth && height == this.cachedHeight) {
                return false;
            }
            return true;
        }
        return true;
    }

    /** Breaks the text into runs at character clusters, starting a new run whenever the limit is reached. */
    private void breakAtWords(Canvas canvas, int width, int height, int[] info) {
        // Stacked text is measured as columns and limited by the height; other orientations are
        // limited by the width.
        BaseFormat baseFormat = this.format.getText();
        long size = this.getOrientation(canvas) == 1 ? this.measureStackedRange(canvas, 0, 0, info)
                : this.measureRange(canvas, 0, 0);
        CellInfo run = this.getRun(0);
        run.startIndex = 0;
        run.endIndex = 0;
        run.width = (int) (size & -1L);
        run.height = (int) (size >> 32);
        run.hardBreak = false;
        run.spaceCount = 0;
        // Each step extends the current run to the end of the next cluster.
        for (int end = this.nextBreak(run.startIndex, info) - 1; end < baseFormat.length; end = this.nextBreak(end, info) - 1) {
            int start = run.startIndex;
            long lineSize = this.getOrientation(canvas) == 1 ? this.measureStackedRange(canvas, start, end, info)
                    : this.measureRange(canvas, start, end);
            int lineWidth = (int) (lineSize & -1L);
            if (this.getOrientation(canvas) == 1) {
                // Once the line has grown past the limit, the finished run is stored and a new one
                // starts at this cluster's end.
                if (lineWidth > height) {
                    run = this.startRun(canvas, run, end);
                }
            } else if (lineWidth > width) {
                run = this.startRun(canvas, run, end);
            }
            run.endIndex = end;
            run.width = (int) (lineSize & -1L);
            run.height = (int) (lineSize >> 32);
            end++;
            int fittedWidth = (int) (lineSize & -1L);
            if (this.getOrientation(canvas) == 1) {
                // A line that exactly fills the limit is closed, so the next cluster starts a new
                // run.
                if (fittedWidth == height) {
                    run = this.startRun(canvas, run, end);
                }
            } else if (fittedWidth == width) {
                run = this.startRun(canvas, run, end);
            }
            // The last run is stored only if it starts inside the text.
            if (end >= baseFormat.length) {
                if (run.startIndex < baseFormat.length) {
                    this.addRun(run);
                }
                return;
            }
        }
    }

    /** Makes one run of each line ended by a line break. */
    private void breakAtNewlines(Canvas canvas, int width, int height, int[] info) {
        // Each line runs up to the next CR or LF; an empty line gets an end index below its start.
        BaseFormat baseFormat = this.format.getText();
        int length = baseFormat.length;
        int lineEnd;
        for (int lineStart = 0; lineStart < length; lineStart = lineEnd + 1) {
            for (lineEnd = lineStart; lineEnd < length && baseFormat.chars[lineEnd] != '\n'
                    && baseFormat.chars[lineEnd] != '\r'; lineEnd++) {
            }
            CellInfo run = this.getRun(this.runCount);
            run.startIndex = lineStart;
            run.endIndex = lineEnd - 1;
            int last = lineEnd - 1;
            long size = this.getOrientation(canvas) == 1 ? this.measureStackedRange(canvas, lineStart, last, info)
                    : this.measureRange(canvas, lineStart, last);
            run.width = (int) (size & -1L);
            run.height = (int) (size >> 32);
            // hardBreak is true for each line followed by a break character, false only for a
            // final line without one.
            run.hardBreak = lineEnd < length;
            run.spaceCount = 0;
            this.addRun(run);
            // A CR LF or LF CR pair counts as one break, so its second character is skipped.
            // Example: for a, CR, LF, b the first line is index 0 and the next starts at 3; a
            // trailing break adds no empty line.
            if (lineEnd < length - 1) {
                if (baseFormat.chars[lineEnd] == '\n') {
                    if (baseFormat.chars[lineEnd + 1] == '\r') {
                        lineEnd++;
                    }
                } else if (baseFormat.chars[lineEnd] == '\r' && baseFormat.chars[lineEnd + 1] == '\n') {
                    lineEnd++;
                }
            }
        }
    }

    /** Wraps the text into runs at word breaks, splitting words that do not fit on a line of their own when allowed. */
    private void wrapLines(Canvas canvas, int width, int height, int[] info) {
        BaseFormat baseFormat = this.format.getText();
        // The first font is applied so the first measurements start with it.
        this.applyFont(canvas, this.format.getFontAt(0));
        CellInfo run = this.getRun(0);
        run.startIndex = 0;
        run.endIndex = 0;
        run.width = 0;
        run.height = 0;
        run.hardBreak = false;
        run.spaceCount = 0;
        int position = 0;
        boolean lineHasWords = false;
        while (true) {
            // Each pass takes the next word: wordEnd is its last kept character and next is where
            // the following word starts.
            long wordBreak = this.findWordBreak(baseFormat, position, info);
            int wordEnd = (int) (wordBreak >> 32);
            int next = (int) (wordBreak & -1L);
            int start = run.startIndex;
            // The line is measured from its start through this word, so fitting is decided for the
            // whole line so far.
            long size = this.getOrientation(canvas) == 1 ? this.measureStackedRange(canvas, start, wordEnd, info)
                    : this.measureRange(canvas, start, wordEnd);
            int lineWidth = (int) (size & -1L);
            int lineHeight = (int) (size >> 32);
            boolean fits;
            if (this.getOrientation(canvas) == 1) {
                fits = lineWidth <= height;
            } else {
                fits = lineWidth <= width;
            }
            if (fits) {
                lineHasWords = true;
                run.endIndex = wordEnd;
                // A run that holds only a CR or LF gets end -1, which makes it an empty line.
                if (run.startIndex == run.endIndex
                        && (baseFormat.chars[run.startIndex] == '\n' || baseFormat.chars[run.startIndex] == '\r')) {
                    run.endIndex = -1;
                }
                run.width = lineWidth;
                run.height = lineHeight;
                int previous = next - 1;
                run.hardBreak = previous >= 0 && previous < baseFormat.length
                        && (baseFormat.chars[previous] == '\n' || baseFormat.chars[previous] == '\r');
                if (next >= baseFormat.length) {
                    this.addRun(run);
                    return;
                }
                // A line ending at a break, or one exactly filling the limit, is closed and the
                // next word starts a new run.
                if (!run.hardBreak) {
                    if (this.getOrientation(canvas) == 1) {
                        if (lineWidth == height) {
                            run = this.startRun(canvas, run, next);
                            lineHasWords = false;
                        }
                    } else if (lineWidth == width) {
                        run = this.startRun(canvas, run, next);
                        lineHasWords = false;
                    }
                } else {
                    run = this.startRun(canvas, run, next);
                    lineHasWords = false;
                }
                position = next;
                continue;
            }
            // A word that overflows a line already holding words moves to a new line and is
            // measured again there.
            if (lineHasWords) {
                run = this.startRun(canvas, run, position);
                lineHasWords = false;
                continue;
            }
            // A word too long for a line of its own is cut at cluster boundaries when allowed; the
            // run is first reset to its first character, so each line takes at least that much
            // even when it is wider than the limit.
            if (this.format.isBreakWithinWords()) {
                int firstStart = run.startIndex;
                int firstEnd = run.startIndex;
                long firstSize = this.getOrientation(canvas) == 1
                        ? this.measureStackedRange(canvas, firstStart, firstEnd, info)
                        : this.measureRange(canvas, firstStart, firstEnd);
                run.endIndex = run.startIndex;
                run.width = (int) (firstSize & -1L);
                run.height = (int) (firstSize >> 32);
                run.hardBreak = false;
                run.spaceCount = 0;
                int end = this.nextBreak(run.startIndex, info) - 1;
                while (end < baseFormat.length) {
                    int partStart = run.startIndex;
                    long partSize = this.getOrientation(canvas) == 1
                            ? this.measureStackedRange(canvas, partStart, end, info)
                            : this.measureRange(canvas, partStart, end);
                    int partWidth = (int) (partSize & -1L);
                    if (this.getOrientation(canvas) == 1) {
                        if (partWidth > height) {
                            break;
                        }
                    } else if (partWidth > width) {
                        break;
                    }
                    run.endIndex = end;
                    run.width = (int) (partSize & -1L);
                    run.height = (int) (partSize >> 32);
                    end++;
                    if (end >= baseFormat.length) {
                        this.addRun(run);
                        return;
                    }
                    end = this.nextBreak(end, info) - 1;
                    int fittedWidth = (int) (partSize & -1L);
                    if (this.getOrientation(canvas) == 1) {
                        if (fittedWidth == height) {
                            break;
                        }
                    } else if (fittedWidth == width) {
                        break;
                    }
                }
                // The next line resumes right after the last cluster that fit; after the last
                // cluster of the text, this line is the last.
                position = run.endIndex + 1;
                if (position >= baseFormat.length) {
                    this.addRun(run);
                    return;
                }
                run = this.startRun(canvas, run, position);
                continue;
            }
            // Otherwise the long word stays whole on its own line, which then overflows the limit.
            run.endIndex = wordEnd;
            run.width = lineWidth;
            run.height = lineHeight;
            int previous = next - 1;
            run.hardBreak = previous >= 0 && previous < baseFormat.length
                    && (baseFormat.chars[previous] == '\n' || baseFormat.chars[previous] == '\r');
            if (next >= baseFormat.length) {
                this.addRun(run);
                return;
            }
            position = next;
            run = this.startRun(canvas, run, next);
        }
    }

    private void layoutRuns(Canvas canvas, int width, int height) {
        // Quarter-turned orientations 2 and 3 swap width and height so the line limit is measured
        // along the turned lines.
        if (this.needsLayout(canvas, width, height)) {
            switch (this.getOrientation(canvas)) {
                case 2:
                case 3:
                    {
                        int swap = width;
                        width = height;
                        height = swap;
                        break;
                    }
                default:
                    break;
            }
            this.dpiX = canvas != null ? canvas.getDpiX() : this.host != null ? Obj.SCREEN_YPI : 0;
            this.dpiY = canvas != null ? canvas.getDpiY() : this.host != null ? Obj.SCREEN_YPI : 0;
            this.cachedWidth = width;
            this.cachedHeight = height;
            // Recording size and resolution and clearing flags marks the runs as current for
            // needsLayout.
            this.flags = 0;
            this.runCount = 0;
            this.layoutWidth = width;
            int[] info = null;
            if (this.format.getText() != null && this.format.getText().length > 0) {
                info = this.getLayoutInfo(this.format.getText());
                // Wrapped text breaks at words, text set to break within words breaks at clusters,
                // and all other text breaks only at CR and LF.
                if (this.format.isWrapped()) {
                    this.wrapLines(canvas, width, height, info);
                } else if (this.format.isBreakWithinWords()) {
                    this.breakAtWords(canvas, width, height, info);
                } else {
                    this.breakAtNewlines(canvas, width, height, info);
                }
            }
            // Runs on empty text too, so the runs array is released when there is nothing to lay
            // out.
            this.computeRunMetrics(canvas, info);
        }
    }

    /** Truncates toward zero when the value is whole within a small tolerance, else rounds away from zero. */
    private int roundAway(double value) {
        // Example: 3.2 becomes 4 and -2.5 becomes -3, while 3.000001 stays 3.
        int result = (int) value;
        if (Math.abs(value - result) > 1e-05) {
            if (result > 0) {
                result++;
            } else {
                result--;
            }
        }
        return result;
    }

    public void invalidate(int changed) {
        // Bits accumulate; any nonzero value forces the next layout to rebuild.
        this.flags |= changed;
    }

    private void applyFont(Canvas canvas, FontSpec fontSpec) {
        // Without a canvas the font goes to the host at its zoom and resolution; with neither
        // nothing is applied.
        if (canvas == null) {
            if (this.host != null) {
                this.host.setFont(fontSpec, null, this.host.getZoom(), this.host.getDpi());
            }

        } else {
            // A zoom other than 100 or a resolution other than dpiY needs the scaled form of
            // setFont.
            if (canvas.getZoom() != 100 || canvas.getResolution() != canvas.getDpiY()) {
                canvas.setFont(fontSpec, canvas.getZoom(), canvas.getResolution());
                return;
            }

            canvas.setFont(fontSpec);
        }
    }

    public void setIndent(int indent) {
        // getAscent and getLineHeight add this value to every baseline and line height.
        this.extraOffset = indent;
    }

    private void computeRunMetrics(Canvas canvas, int[] info) {
        // Empty text leaves no runs: the array's slots are cleared and the array is dropped.
        if (info == null) {
            for (int index = 0; index < this.runs.length; ++index) {
                this.runs[index] = null;
            }

            this.runs = null;
        } else if (this.runCount != this.runs.length) {
            CellInfo[] trimmed = new CellInfo[this.runCount];
            System.arraycopy(this.runs, 0, trimmed, 0, this.runCount);

            for (int index = 0; index < this.runs.length; ++index) {
                this.runs[index] = null;
            }

            this.runs = trimmed;
        }

        for (int index = 0; index < this.runs.length; ++index) {
            int position = this.runs[index].startIndex;
            int last = this.runs[index].endIndex;
            int spaces = 0;
            // spaceCount counts characters carrying 0x80000, the positions over which
            // justification spreads slack.
            for (; position <= last; position++) {
                if ((info[position] & 0x80000) != 0) {
                    spaces++;
                }
            }
            this.runs[index].spaceCount = spaces;
            this.runs[index].baseline = this.getLineHeightOfRange(canvas, this.runs[index].startIndex,
                    this.runs[index].endIndex);
        }

    }

    public void drawText(Canvas canvas, int x, int y, BaseFormat baseFormat, int start, int count, FontRuns alignUtil) {
        // y is the top of the text, so the ascent is added to reach the baseline; text with no
        // fonts or a single font and no CR, LF or tab is drawn directly.
        if (count > 0) {
            if (this.hasNoControlChars(baseFormat, start, count)) {
                if (alignUtil == null) {
                    canvas.drawChars(baseFormat, start, count, x, y + canvas.getAscent());
                    return;
                }

                if (alignUtil == null || alignUtil.getCount() == 1) {
                    FontSpec fontSpec = alignUtil.getFont(0);
                    if (fontSpec != null) {
                        this.applyFont(canvas, fontSpec);
                    }

                    canvas.drawChars(baseFormat, start, count, x, y + canvas.getAscent());
                    return;
                }
            }

            RichText richText = this.getScratchFormat();
            // A sub-range is copied out as a substring; the whole text is used as it is.
            if (start == 0 && count == baseFormat.length) {
                richText.setText(baseFormat);
            } else {
                richText.setText(baseFormat.toString().substring(start, start + count));
            }

            FontRuns savedFonts = null;
            boolean hasFonts = alignUtil != null;
            if (hasFonts) {
                savedFonts = richText.getAttrs();
                richText.setAttrs(alignUtil);
            } else {
                richText.setAttrs(canvas != null ? canvas.getDefaultFonts()
                        : (this.host != null ? this.host.getDefaultFonts() : null));
            }

            // Settings are reset to no wrap, left and top alignment and no rotation, since the
            // scratch format may hold those of an earlier call.
            richText.setVisible(false);
            richText.setBreakWithinWords(false);
            richText.setHAlign(1);
            richText.setVerticalAlignment(0);
            richText.setRotation(0);
            if (this.tempRect == null) {
                this.tempRect = new Insets2();
            }

            // A very large box (2^30 - 1 each way) keeps the layout from wrapping or clipping, and
            // options 0 makes layoutFormatted paint.
            this.tempRect.setBounds(x, y, 1073741823, 1073741823);
            this.layoutFormatted(canvas, richText, this.tempRect, 0);
            if (hasFonts) {
                richText.setAttrs(savedFonts);
            }
        }
    }

    public String toString() {
        return super.toString();
    }

    /** One laid-out line of text. */
    private class CellInfo {
        /**
         * Inclusive character range of the line; an end below the start means an empty line.
         */
        public int startIndex;
        public int endIndex;
        /**
         * Length along the reading direction.
         */
        public int width;
        /**
         * Size across the lines: the line height, or the column width for stacked text.
         */
        public int height;
        /**
         * Characters with the 0x80000 flag, counted by computeRunMetrics.
         */
        public int spaceCount;
        /**
         * Distance from the line's top to its baseline, the largest ascent in the run.
         */
        public int baseline;
        /**
         * True when the line ends at a CR or LF; the horizontal, stacked and quarter-turn
         * justifying methods draw such lines without extra spacing.
         */
        public boolean hardBreak;

        public String toString() {
            return super.toString();
        }
    }
}
