/*
 * Positions and draws the data label of one SeriesElement, using its DataLabel source for
 * visibility, format, alignment and the stored ChartFrame offset. Layout draws first, places the
 * rectangle around an anchor point, and then either only clamps it or applies the stored offset
 * and clamps, depending on isFixedWidth. Last, layout sets the optional frame between the anchor
 * and the label. afterState turns the distance from the laid-out place (labelX, labelY) into an
 * offset in thousandths of the container size, and applyState turns such an offset back into
 * pixels.
 */
package com.grid.chart;

import com.f1j.paint.Canvas;
import com.f1j.paint.Insets2;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;
import com.zenvarix.util.F1Exception;

public class ChartLabel extends ChartItem
{
    public DataLabel source;
    public SeriesElement point;
    /**
     * Present only after setSource was called with formatInvalid true; while it is null, shadow,
     * frame refresh and frame clamping do nothing.
     */
    public Insets2 labelFrame;
    /**
     * Left edge set by the last layout before any offset or clamping; afterState measures moves
     * against it, together with labelY.
     */
    public int labelX;
    public int labelY;

    void paintShadow(Rect rect)
    {
        // Adds the frame's bounds, grown by the view's scroll amounts, to rect; without a frame
        // rect is unchanged.
        if(hasFrame())
        {
            Rect targetRect = super.view.getClipBounds();
            labelFrame.fillBounds(targetRect);
            targetRect.inflate(super.view.scrollX, super.view.scrollY);
            rect.union(targetRect);
        }
    }

    public Format getFormat()
    {
        return source.getFormat();
    }

    public void applyFormat(Format format)
        throws F1Exception
    {
        source.setFormat(format);
    }

    void refreshFrame()
    {
        if(hasFrame())
        {
            // Re-anchors the frame, using its stored left and top as the starting point.
            int frameCenterX = labelFrame.left;
            int frameCenterY = labelFrame.top;
            clampToBounds(frameCenterX, frameCenterY);
        }
    }

    public Object getValue()
    {
        return source;
    }

    public ChartContainer getOwner()
    {
        return point.parent;
    }

    ChartFormatBufferHolder getFrame()
    {
        return source;
    }

    public void drawLabel(Canvas canvas)
    {
        drawScaled(canvas, 18, 50);
    }

    public void layoutFixed(Canvas canvas, int x, int y)
    {
        // Disabled labels are left where they are. Otherwise the label is centred on (x, y): a 40
        // by 20 label at (100, 60) starts at (80, 50), before the bounds adjustment and the frame
        // update.
        if(isEnabled())
        {
            drawLabel(canvas);
            labelX = ((Rect) (this)).left = x - getHalfWidth();
            labelY = super.top = y - getHalfHeight();
            if(isFixedWidth())
                adjustFixedBounds();
            else
                adjustAutoBounds();
            clampToBounds(x, y);
        }
    }

    /**
     * A label in its automatic place is only held inside the chart area.
     */
    void adjustFixedBounds()
    {
        super.view.clampBounds(this);
    }

    /**
     * A label the user moved goes by its stored offset from the automatic place, held inside the
     * chart area.
     */
    void adjustAutoBounds()
    {
        ChartFrame state = getState();
        if(state.hasOffset())
            applyState(state);
        super.view.clampBounds(this);
    }

    public void drawLabelShape(Canvas canvas)
    {
        if(isEnabled())
            drawWithTransform(canvas);
    }

    void clampToBounds(int i, int j)
    {
        // The frame meets the label at its centre by default. A point left or right of the label
        // moves x to that edge, a point above or below moves y to that edge, and a point inside
        // uses the point itself. Only the first matching case applies, so a point both left of and
        // above the label moves only x. For example, left 80, width 40 and point x 50 give anchor
        // x 80.
        if(hasFrame())
        {
            int anchorX = ((Rect) (this)).left + getHalfWidth();
            int anchorY = super.top + getHalfHeight();
            if(i < ((Rect) (this)).left)
                anchorX = ((Rect) (this)).left;
            else
            if(i > ((Rect) (this)).left + super.width)
                anchorX = ((Rect) (this)).left + super.width;
            else
            if(j < super.top)
                anchorY = super.top;
            else
            if(j > super.top + super.height)
                anchorY = super.top + super.height;
            else
            {
                anchorX = i;
                anchorY = j;
            }
            labelFrame.setBounds(i, j, anchorX, anchorY);
        }
    }

    public void fillCoords(int indexes[])
    {
        point.fillCoords(indexes);
    }

    short getAlignment()
    {
        // A position of 0 falls back to the label type value.
        short labelPosition = source.getLabelPosition();
        if(labelPosition == 0)
            return source.getLabelType();
        else
            return labelPosition;
    }

    void layoutAligned(Canvas canvas, int x, int y, int offsetX)
    {
        // By default the label sits to the right of (x, y), after offsetX and the horizontal
        // scroll, centred vertically. For a fixed label, alignment 3 centres it on the point, 5
        // places it above, 6 below, and 7 to the left, with offsetX and the scroll as the gap. Any
        // other alignment keeps the default.
        if(isEnabled())
        {
            drawLabel(canvas);
            labelX = ((Rect) (this)).left = x + super.view.scrollX + offsetX;
            labelY = super.top = y - getHalfHeight();
            if(isFixedWidth())
            {
                switch(getAlignment())
                {
                case 3:
                    ((Rect) (this)).left = x - getHalfWidth();
                    super.top = y - getHalfHeight();
                    break;

                case 5:
                    ((Rect) (this)).left = x - getHalfWidth();
                    super.top = (y - super.height - super.view.scrollY) - offsetX;
                    break;

                case 6:
                    ((Rect) (this)).left = x - getHalfWidth();
                    super.top = y + super.view.scrollY + offsetX;
                    break;

                case 7:
                    ((Rect) (this)).left = (x - super.width - super.view.scrollX) - offsetX;
                    super.top = y - getHalfHeight();
                    break;
                }
                adjustFixedBounds();
            } else
            {
                adjustAutoBounds();
            }
            // With offsetX of 0 or less, the frame's target moves to y - 3.
            int targetY = offsetX <= 0 ? y - 3 : y;
            clampToBounds(x, targetY);
        }
    }

    /**
     * Turns the stored offset, in thousandths of the container's layout size, into pixels rounded
     * half away from zero. For example, 125 with width 300 gives (37500 + 500) / 1000 = 38, and
     * -125 gives -38. A zero offset leaves the label in place.
     */
    public void applyState(ChartFrame state)
    {
        Point2 offset = state.getOffset();
        int offsetX = offset.x;
        int offsetY = offset.y;
        if(offsetX != 0 || offsetY != 0)
        {
            ChartContainer parent = getOwner();
            Rect layoutBounds = parent.getLayoutBounds();
            int parentWidth = layoutBounds.width;
            int parentHeight = layoutBounds.height;
            int shiftX = (offsetX * parentWidth + (offsetX >= 0 ? 1000 : -1000) / 2) / 1000;
            int shiftY = (offsetY * parentHeight + (offsetY >= 0 ? 1000 : -1000) / 2) / 1000;
            int newLeft = ((Rect) (this)).left + shiftX;
            int newTop = super.top + shiftY;
            ((Rect) (this)).left = newLeft;
            super.top = newTop;
        }
    }

    ChartFormatBufferHolder getSettings()
    {
        return source;
    }

    /**
     * Stores a zero offset when isColorAuto is true or when the label has not moved since layout.
     * Otherwise the move is scaled to thousandths of the container size, rounded half away from
     * zero. For example, a 38-pixel move in a 300-wide container gives (38000 + 150) / 300 = 127,
     * which applyState turns back into 38 pixels.
     */
    public void afterState(ChartFrame state)
    {
        int offsetX;
        int offsetY;
measure:
        {
            offsetX = 0;
            offsetY = 0;
            if(!state.isColorAuto())
            {
                int deltaX = ((Rect) (this)).left - labelX;
                int deltaY = super.top - labelY;
                if(deltaX == 0 && deltaY == 0)
                    break measure;
                ChartContainer parent = getOwner();
                Rect layoutBounds = parent.getLayoutBounds();
                int containerWidth = layoutBounds.width;
                int containerHeight = layoutBounds.height;
                offsetX = (deltaX * 1000 + (deltaX >= 0 ? containerWidth : -containerWidth) / 2) / containerWidth;
                offsetY = (deltaY * 1000 + (deltaY >= 0 ? containerHeight : -containerHeight) / 2) / containerHeight;
            }
        }
        state.setOffset(offsetX, offsetY);
    }

    ChartFrame getState()
    {
        return source.getFrame();
    }

    boolean hasFrame()
    {
        return labelFrame != null;
    }

    Insets2 getFrame2()
    {
        if(isEnabled())
            return labelFrame;
        else
            return null;
    }

    public boolean isDraggable()
    {
        return true;
    }

    /**
     * Reads the stored frame's isColorAuto, the same flag that makes afterState store a zero
     * offset.
     */
    public boolean isFixedWidth()
    {
        ChartFrame state = getState();
        return state.isColorAuto();
    }

    public boolean isEnabled()
    {
        return source.isShown();
    }

    public String getText()
    {
        return super.view.getString(5, point.buildTitle(false));
    }

    public short getKind()
    {
        return 12;
    }

    /**
     * The frame object is kept across calls while formatInvalid stays true, and dropped when it is
     * false.
     */
    void setSource(DataLabel pieSource, boolean formatInvalid)
    {
        source = pieSource;
        if(formatInvalid)
        {
            if(labelFrame == null)
                labelFrame = new Insets2();
        } else
        {
            labelFrame = null;
        }
    }

    void bind(SeriesElement seriesElem, DataLabel dataLabel)
    {
        point = seriesElem;
        source = dataLabel;
    }

    /**
     * Label without a chart area, placed at (-1000, -1000) with zero size; bind attaches the point
     * and source later.
     */
    ChartLabel()
    {
        super(null);
        setBounds(-1000, -1000, 0, 0);
    }

    public ChartLabel(ChartArea chartArea, SeriesElement seriesElem)
    {
        super(chartArea);
        point = seriesElem;
    }
}
