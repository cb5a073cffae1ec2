/*
 * Lays out, paints and hit tests the legend, keeping one ChartLabelBox per item of the view's
 * ItemList model. Painting first runs layoutItems once while the view's layoutLegendPending flag
 * is set. That method rebuilds the boxes, measures them, and sizes the legend when no size is
 * stored. When readFlag is set it also puts the legend along one side and shrinks the plot
 * rectangle. It then places the boxes in a row or a grid. Next, realign recenters a side-placed
 * legend on the plot and moves the boxes along. The frame is then drawn, and the overlapping
 * entries are painted inside a clip.
 */
package com.grid.chart;

import com.f1j.paint.Canvas;
import com.f1j.paint.ImageMapArea;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ObjArray;

/**
 * Lays out and paints the legend of the chart (the colour key next to the
 * plot).
 */
class LegendGroup extends ChartItem {
    // legend entries
    private ObjArray items = new ObjArray();

    // layout flag
    private boolean needsLayout;


    LegendGroup(ChartArea chartArea) {
        super(chartArea);
    }


    /**
     * Records an image-map command of kind 104 for the legend bounds. Each entry then adds its
     * text with its index and whether it overlaps the legend, and the record is closed.
     */
    void paintContent(Canvas canvas) {
        ImageMapArea drawCommand = canvas.getRecorder().createCommand((short) 102);

        drawCommand.setOwner(this);
        drawCommand.setBounds(this);
        canvas.addCommand(drawCommand);

        ChartLabelBox legendItem;
        boolean visible;

        for (int i = 0, n = items.count; i < n; i++) {
            legendItem = (ChartLabelBox) (i >= items.count ? null : items.items[i]);
            visible = isEntryVisible(legendItem);
            legendItem.paintText(canvas, i, visible);
        }
        canvas.endRecord();
    }


    /** An entry shows while it overlaps the legend; the clip cuts off what lies outside. */
    private boolean isEntryVisible(ChartLabelBox entry) {
        return intersectsRect(entry);
    }


    /** Centers the legend on the plot area after the plot was resized. */
    private void realign() {
        // needsLayout is set only by layoutItems when it placed the legend along a side. Placement
        // 1 clears it again, so that legend is never recentered here.
        if (needsLayout) {
            Rect bounds = view.getTypeRenderer().asBounds();

            int left = this.left;
            int top = this.top;

            // Placements 0 and 2 (bottom and top in layoutItems) are centered horizontally on the
            // plot, 1 is left as placed, and the rest are centered vertically. E.g. a plot at left
            // 100 that is 400 wide and a legend 100 wide give left 250.
            switch (getModel().getPlacement()) {
                case 0:
                case 2:
                    this.left = bounds.left + (bounds.width - this.width) / 2;
                    break;

                case 1:
                    break;

                default:
                    this.top = bounds.top + (bounds.height - this.height) / 2;
                    break;
            }

            // relayout clamps and stores the new bounds before the delta is taken, so any clamping
            // is included in the shift given to the entries.
            relayout();

            int leftDelta = this.left - left;
            int topDelta = this.top - top;

            // The entries hold absolute bounds, so they must move by the legend's own
            // displacement; e.g. a legend moving from 240 to 250 shifts every entry by 10.
            if (leftDelta != 0 || topDelta != 0) {
                shiftItems(leftDelta, topDelta);
            }

            needsLayout = false;
        }
    }


    void drawIfNeeded(Canvas canvas) {
        // Lays the legend out once per pending request; clearing the flag keeps later paints from
        // redoing the measurement.
        if (view.layoutLegendPending) {
            layoutItems(canvas);
            view.layoutLegendPending = false;
        }
    }


    /**
     * A null canvas means a hit test. Otherwise layout and realignment run before the in-view
     * check, so the bounds tested are current.
     */
    void handleEvent(Canvas canvas, SelectionItem selection) {
        if (canvas == null) {
            if (selection.isIdle()) {
                selection.tryHit(this);
            } else if (isEnabled() && view.intersects(this)) {
                dispatchHit(selection);
            }
        } else if (isEnabled()) {
            drawIfNeeded(canvas);
            realign();

            if (view.intersects(this)) {
                drawTo(canvas);

                ChartLabelBox legendItem;

                view.applyFont(canvas, getModel());
                // The clip is the legend inset by the scroll margins. The bounds are restored
                // right after, and the saved canvas state is restored after the entries are
                // painted.
                canvas.save();

                inflate(-view.scrollX, -view.scrollY);
                canvas.clipTo(this);
                inflate(view.scrollX, view.scrollY);

                for (int i = 0, n = items.count; i < n; i++) {
                    legendItem = (ChartLabelBox) (i >= items.count ? null : items.items[i]);
                    if (isEntryVisible(legendItem)) {
                        legendItem.paintLabel(canvas);
                    }
                }
                canvas.restore();
            }
        }
    }


    ChartFormatBufferHolder getFrame() {
        return getModel();
    }


    ChartFormatBufferHolder getSettings() {
        return getModel();
    }


    ItemList getModel() {
        return view.getTypeSettings();
    }


    ChartFrame getState() {
        return getModel().getFrame();
    }


    public Format getFormat() {
        return getModel().getFormat();
    }


    public Object getValue() {
        return getModel();
    }


    public String getText() {
        return view.getString(10);
    }


    public short getKind() {
        return 4;
    }


    /**
     * The model rebuilds its items first. When the count changes the array is resized and only the
     * slots from the old count upward get new boxes, so existing boxes are reused. Every box is
     * then rebound to the model item with the same index.
     */
    private void syncItems() {
        ItemList model = getModel();
        ChartLabelBox legendItem;

        model.rebuildItems();

        int length1 = model.getItemCount();
        int oldLength = items.count;

        if (oldLength != length1) {
            items.setSize(length1, true);
            for (int i = oldLength; i < length1; i++) {
                legendItem = new ChartLabelBox(view);
                items.items[i] = legendItem;
            }
        }
        for (int i = 0; i < length1; i++) {
            legendItem = (ChartLabelBox) (i >= items.count ? null : items.items[i]);
            legendItem.setModel(model.getItem(i));
        }
    }


    public boolean isDraggable() {
        return true;
    }


    boolean hasData() {
        return getModel().hasLabels();
    }


    boolean isEnabled() {
        return getModel().isVisible();
    }


    private void layoutItems(Canvas canvas) {
        syncItems();

        ItemList model = getModel();

        canvas.setFont(model.getFont());

        ObjArray items = this.items;
        int n = items.count;
        // The same test updateLayout uses to skip restoring a stored width and height. When it
        // holds, the legend computes its own size here.
        boolean hasGroup = getState().isPatternAuto();
        boolean hasData = hasData();
        boolean wrap = model.isActive();

        // Reset so that only a side placement below asks realign to recenter.
        needsLayout = false;

        Point2 p = view.nextPoint();

        view.getExtent(p);

        int a = p.x;
        int b = p.y;
        int avail_height;
        int avail_wdith;
        ChartLabelBox legendItem;

        view.popPoint();

        // 1st pass - measure items
        if (hasGroup) {
            // With labels the entries get at most 35% of the extent width, without them the full
            // width. Both get 40% of the height. A legend of fixed size uses its current width
            // instead.
            if (hasData) {
                avail_wdith = 35 * a / 100;
                avail_height = 40 * b / 100;
            } else {
                avail_wdith = 100 * a / 100;
                avail_height = 40 * b / 100;
            }
        } else {
            avail_wdith = this.width;
            avail_height = 40 * b / 100;
        }

        int max_wdith = 0;
        int max_height = 0;
        int total_wdith = 0;

        for (int i = 0; i < n; i++) {
            legendItem = (ChartLabelBox) (i >= items.count ? null : items.items[i]);

            legendItem.layoutText(canvas, avail_wdith, avail_height, wrap);

            max_wdith = Math.max(max_wdith, legendItem.width);
            max_height = Math.max(max_height, legendItem.height);

            total_wdith += legendItem.width;
        }

        if (hasGroup) {
            // With labels the legend is one column as tall as all the entries, and its width is
            // clamped to 35% of the extent.
            if (hasData) {
                this.width = max_wdith;
                this.height = max_height * n;

                // clamp legend size
                this.width = Math.min(this.width, 35 * a / 100);
            } else {
                // Without labels the entries share one row if their widths fit the extent.
                // Otherwise they form a grid of max-size cells: with 5 entries of width 120 and an
                // extent of 500, cols 4 gives rows 2, and cols becomes 3, so no column stays
                // empty. When one entry is wider than the extent, cols is 0 and each entry gets
                // its own row.
                if (total_wdith <= a) {
                    // sized by total
                    this.width = total_wdith;
                    this.height = max_height;
                } else {
                    // arrange in squares

                    int cols = a / max_wdith;
                    int rows;

                    if (cols > 0) {
                        rows = (n + cols - 1) / cols;
                    } else {
                        rows = n;
                    }
                    cols = (n + rows - 1) / rows;

                    this.width = cols * max_wdith;
                    this.height = rows * max_height;
                }
                // clamp legend height
                this.height = Math.min(this.height, 50 * b / 100);
            }

            // Placement 0 puts the legend at the bottom, 2 at the top, 4 at the left and any other
            // value at the right. The plot rectangle is cut by the legend extent plus the scroll
            // margin on that side.
            if (view.readFlag) {
                // position the legend along a side and shrink the plot area
                needsLayout = true;

                Rect dstRect = view.getTypeRenderer();

                int border_left = view.borderLeft;
                int border_top = view.borderTop;
                int totalScrollX = view.scrollX;
                int totalScrollY = view.scrollY;
                int position = getModel().getPlacement();

                switch (position) {
                    case 0:
                        this.left = dstRect.left + (dstRect.width - this.width) / 2;
                        this.top = view.height - height - border_top;

                        dstRect.height -= height + totalScrollY;
                        break;

                    case 2:
                        this.left = dstRect.left + (dstRect.width - this.width) / 2;
                        this.top = border_top;
                        dstRect.shiftTop(height + totalScrollY);
                        break;

                    case 4:
                        this.left = border_left;
                        this.top = dstRect.top + (dstRect.height - height) / 2;

                        dstRect.shiftLeft(this.width + totalScrollX);
                        break;

                    default:
                        this.left = view.width - width - border_left;
                        this.top = dstRect.top + (dstRect.height - height) / 2;

                        dstRect.width -= this.width + totalScrollX;

                        // Placement 1 stays on the right, but moves to the top when the legend is
                        // shorter than half the extent height.
                        if (position == 1) {
                            if (height < b / 2) {
                                this.top = border_top;
                                dstRect.shiftTop(height + totalScrollY);
                            }
                            // clear the resize flag
                            needsLayout = false;
                        }
                        break;
                }
            }
            // Stores the computed bounds into the relative state.
            relayout();
        }

        int rows, cols;
        // A single row is used whenever all entries fit the legend width, including in the
        // one-column label case.
        boolean horiz = total_wdith <= this.width;

        if (horiz) {
            rows = 1;
            cols = n;
        } else {
            // arrange in squares
            cols = this.width / max_wdith;
            if (cols > 0) {
                rows = (n + cols - 1) / cols;
            } else {
                rows = n;
            }
            cols = (n + rows - 1) / rows;
        }

        int start_x;
        int start_y;
        int cell_width;
        int cell_height;
        int cell_x;
        int cell_y;

        if (horiz) {
            // arrange horizontally

            start_x = this.left;
            start_y = this.top;
            // A row lower than the legend is centered vertically in it.
            if (this.height - max_height > 0) {
                start_y += (this.height - max_height) / 2;
            }

            // The remaining width is shared equally between entries; half a gap goes before the
            // first, so entries stay centered. A negative value cannot occur, since horiz requires
            // total_wdith to fit. With no entries the gap is zero.
            cell_width = n > 0 ? (this.width - total_wdith) / n : 0;

            // The gap left over is shared equally between the entries, with half a gap before the
            // first. E.g. a width of 300, entries totalling 240 and n = 3 give a gap of 20, so the
            // first entry starts 10 in.
            cell_x = cell_width / 2;

            int legend_x = start_x + cell_x;
            int legend_y = start_y;
            // place horizontally
            for (int i = 0; i < n; i++) {
                legendItem = (ChartLabelBox) (i >= items.count ? null : items.items[i]);
                legendItem.setBounds2(legend_x, legend_y, legendItem.width, max_height);
                legend_x += legendItem.width + cell_width;
            }
        } else {
            // An auto-sized legend uses cells of exactly the largest entry size. A fixed legend
            // splits its own size into cols by rows cells and centers the entries in them. E.g.
            // 300 by 60 with 3 by 2 cells gives 100 by 30, so an 80 by 20 entry sits 10 and 5 in.
            if (hasGroup) {
                cell_x = 0;
                cell_y = 0;

                cell_width = max_wdith;
                cell_height = max_height;
            } else {
                // otherwise just use available size.

                cell_width = this.width / cols;
                cell_height = height / rows;

                cell_x = (cell_width - max_wdith) / 2;
                cell_y = (cell_height - max_height) / 2;

                // An entry wider than its cell is narrowed to the cell width.
                if (cell_x < 0) {
                    // squeezing all items in
                    cell_y = 0;
                    cell_x = 0;
                    max_wdith = cell_width;
                }
                // This also runs after the case above. An entry taller than its cell makes the
                // cell that tall, so rows may overrun the legend and are then cut off by the clip.
                if (cell_y <= 0) {
                    // squeeze items in vertically
                    cell_y = 0;
                    max_height = cell_height = Math.max(max_height, cell_height);
                }
            }

            int legend_x = cell_x + this.left;
            int legend_y = cell_y + this.top;

            int count = 0; // current item
            // place all items within cells
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    // The grid is filled row by row, so only the last row can be partial.
                    if (count == n) {
                        return;
                    }

                    int index = count++;
                    legendItem = (ChartLabelBox) (index >= items.count ? null : items.items[index]);
                    legendItem.setBounds2(legend_x + (col * cell_width),
                            legend_y + (row * cell_height),
                            max_wdith,
                            max_height);
                }
            }
        }
    }


    void setExpanded(boolean enableListeners) {
        super.setExpanded(enableListeners);

        if (!enableListeners) {
            getModel().getFrame().setPatternAuto(false);
        }
    }


    public void applyFormat(Format format) throws F1Exception {
        getModel().setFormat(format);
    }


    private void shiftItems(int dx, int dy) {
        for (int i = items.count; i-- > 0;) {
            ((ChartLabelBox) (i >= items.count ? null : items.items[i])).translate(dx, dy);
        }
    }

}
