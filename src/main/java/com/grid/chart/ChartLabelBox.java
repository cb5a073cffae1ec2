/*
 * Lays out and paints one legend-style entry: a small key (a line with an optional marker, or a
 * filled and outlined box) followed by wrapped text from a ChartSeriesModel2. setModel must come
 * first. layoutText then sizes the box and places the key frame and the text rectangle relative to
 * origin 0,0, and setBounds2 or translate moves all three rectangles together. paintLabel draws
 * from those stored rectangles, and paintText records an image-map entry whose title is the same
 * formatted text.
 */
package com.grid.chart;

import com.f1j.paint.AlignUtil;
import com.f1j.paint.Canvas;
import com.f1j.paint.ImageMapArea;
import com.f1j.paint.Rect;
import com.zenvarix.util.FormatBuffer;

/**
 * The box itself covers the whole entry; frame is the key and textMeasure the text area, both kept
 * in the same coordinates as the box.
 */
class ChartLabelBox extends Rect {
    private ChartArea owner;

    private ChartSeriesModel2 model;

    private Rect frame;

    private Rect textMeasure;

    ChartLabelBox(ChartArea view) {
        textMeasure = new Rect();
        owner = view;
        frame = new Rect();
    }

    /**
     * useSelf chooses this box's bounds for the map area; otherwise the owner's reset scratch
     * rectangle is used, and the index is stored on the command as given.
     */
    void paintText(Canvas canvas, int i, boolean useSelf) {
        ImageMapArea command = canvas.getRecorder().createCommand((short)0x67);
        Rect _bounds;
        if (useSelf)
            _bounds = (Rect)this;
        else
            _bounds = owner.resetScratchBounds();
        command.setBounds(_bounds);
        command.setIndex(i);
        command.setTitle(model.formatText(owner.getTextBuffer()).toString());
    }

    void paintLabel(Canvas canvas) {
        // The line runs across the full key width at its vertical middle, and the marker is
        // centered on the key with a size equal to the key's shorter side.
        if (model.isLineStyle()) {

            int i = frame.left + frame.getHalfWidth();
            int j = frame.top + frame.getHalfHeight();
            int k = frame.left + frame.width;
            owner.drawBar(canvas.getPen(), model.getPen(), model.getLabelCount(), false, true);
            canvas.drawLine(frame.left, j, k, j);
            if (model.hasMarker())
            {
                int _i = 
                    Math.min(frame.width, frame.height);
                int l = model.getCount();
                MarkerProperties marker = model.getMarker();
                Rect rect = owner.getClipBounds();
                ChartArea.layoutMarker(canvas, i, j, _i, marker, 
                                               rect, l);
                owner.paintMarker(canvas, marker, rect, l);
            }
        } else {
            owner.paintRegion(canvas, model.getBrush(), model.getLabelCount(), model.getPrecision());
            owner.paintItem(canvas, model.getPen(), model.getLabelCount());
            // The outline is drawn in coordinates local to the key's corner, one unit larger each
            // way, and the translation is undone at once so the text after it lands in the right
            // place.
            int l = frame.left;
            int m = frame.top;
            int n = frame.width;
            int i1 = frame.height;
            canvas.translate(l, m);
            n++;
            i1++;
            canvas.drawRectangle(0, 0, n, i1);
            canvas.translate(-l, -m);
        }
        canvas.drawText(model.formatText(owner.getTextBuffer()), textMeasure, makeTextStyle());
    }

    void setModel(ChartSeriesModel2 model) {
        this.model = model;
    }

    /**
     * Only the box is set from the arguments; the key and text rectangles are shifted by x and y,
     * so this must follow layoutText, which placed them relative to 0,0.
     */
    void setBounds2(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        textMeasure.translate(x, y);
        frame.translate(x, y);
    }

    void layoutText(Canvas canvas, int width, int height, 
                    boolean wide) {
        // Worked example with a line height of 20 and wide false: key height j = 13, key width k =
        // 13, gutter l = 30 + 0 = 30, and the text gets the width minus 30 minus marginRight.
        int i = canvas.getLineHeight();
        canvas.updateFont();
        int j = i * 65 / 100;
        int k = wide ? owner.borderRight : j;
        int l = i * 150 / 100 + (k - j);
        int i1 = width - (l + owner.marginRight);
        int j1 = height;
        FormatBuffer buffer = model.formatText(owner.getTextBuffer());
        AlignUtil style = makeTextStyle();
        textMeasure.width = i1;
        textMeasure.height = j1;
        canvas.measureText(buffer, textMeasure, style, 32768);
        // Measure again with the size clamped when the text does not fit.
        if (textMeasure.width > i1 || textMeasure.height > j1) {
            textMeasure.width = Math.min(textMeasure.width, 
                                              i1);
            textMeasure.height = Math.min(textMeasure.height, 
                                               j1);
            canvas.measureText(buffer, textMeasure, style, 67108864);
        }
        // The text starts after the gutter and the key is centered in it, at (30 - 13) / 2 = 8 in
        // the example; the key top sits i - j - 1 below the text top, so its bottom lines up near
        // the first text line's bottom.
        textMeasure.left = l - owner.marginRight;
        textMeasure.top = 1 + owner.marginRight;
        frame.left = (l - k) / 2;
        frame.top = textMeasure.top + i - j - 1;
        frame.width = k;
        frame.height = j;
        // The box is reset to 0,0 and sized to hold the gutter, the measured text and the margins,
        // so a later setBounds2 or translate places everything.
        super.left = 0;
        super.top = 0;
        super.width = l + textMeasure.width + owner.marginRight;
        super.height = textMeasure.height + owner.scrollX;
    }

    /**
     * Moves the key and text rectangles along with the box.
     */
    public void translate(int dx, int dy)
    {
        super.translate(dx, dy);
        frame.translate(dx, dy);
        textMeasure.translate(dx, dy);
    }

    /**
     * Changes the style object the model returns in place: alignment code 1, no indent or
     * rotation, and wrapping on. Layout and painting both use it, so the measured size matches
     * what is drawn.
     */
    private AlignUtil makeTextStyle() {
        AlignUtil style = model.getTextFormat();
        style.setHAlign(1);
        style.setIndent(0);
        style.setRotationCode(0);
        style.setLocked(true);
        style.setWrapped(true);
        style.setUnderline(true);
        return style;
    }
}
