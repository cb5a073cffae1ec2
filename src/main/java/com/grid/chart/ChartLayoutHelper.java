/*
 * Sizes and places the pie cells of a ChartGroup. computeGrid picks a row and column count for the
 * group's points, and layoutCells places one PieLayout in its cell, squares it when the square
 * flag is set, shrinks it for outside labels and scales it by its total against the largest series
 * total. updateMax must run before layoutCells so maxValue is current, and computeGrid must run
 * before layoutCells and needsLayout, which read rows and cols. computeGrid and the multi-cell
 * path of layoutCells shrink the owner by the border sizes and grow it back before returning.
 */
package com.grid.chart;

import com.f1j.paint.Rect;
import com.zenvarix.util.Obj;

public class ChartLayoutHelper extends Obj {
    private ChartGroup owner;

    private int rows;

    private int cols;

    private boolean square;

    private double maxValue;

    private Rect bounds;

    public ChartLayoutHelper(ChartGroup group, boolean flag) {
        owner = group;
        bounds = new Rect();
        square = flag;
    }

    /**
     * Finds the widest band taken by enabled labels with alignment 1: their height when bounds is
     * at least as wide as it is tall, else their width. The inset is capped at 35% of the rect
     * width, so a 200-wide rect is shrunk by at most 70.
     */
    private void layoutLabels(PieLayout layout, Rect rect) {
        int i = 0;
        int j = layout.getCount();
        boolean no = bounds.height > bounds.width;
        for (int k = 0; k < j; k++) {
            ChartLabel component = layout.owner.getLabelAt(k);
            int l = 0;
            if (component.isEnabled() &&
                component.getAlignment() == 1)
            {
                if (component.isFixedWidth())
                    l = !no ? component.height : 
                        component.width;
                l = !no ? component.height : component.width;
            }
            i = Math.max(i, l);
        }

        int i1 = Math.min(i, rect.width * 35 / 100);
        rect.inflate(-i1, -i1);
    }

    /**
     * Only for option type 7 or a single point: the owner is reset to the saved bounds and shrunk
     * by 6% of its width and height, which is 30 and 18 for a 500 by 300 owner, then squared.
     */
    private void layoutGrid() {
        if (owner.getOptionType() == 7 ||
            countPoints() == 1) 
        {
            owner.setFrom(bounds);
            owner.inflate(-owner.width * 6 / 100, 
                                -owner.height * 6 / 
                                100);
            fitSquare(owner);
        }
    }

    /**
     * When square is set, reduces the rect to a square of its shorter side, centered along the
     * longer one; 300 by 200 becomes 200 by 200 with left moved by 50.
     */
    private void fitSquare(Rect rect) {
        if (square) {
            int i = rect.height;
            if (rect.width > i) {
                rect.left += (rect.width - i) / 2;
                rect.height = i;
                rect.width = i;
            } else {
                rect.top += (rect.height - rect.width) / 2;
                rect.width = rect.height = rect.width;
            }
        }
    }

    /**
     * Largest total over all series; it starts at negative infinity so any total wins, and becomes
     * 0 when there are no series.
     */
    private double maxValue() {
        double d = (-1.0D/0.0D);
        ChartSeriesModel model = owner.getDataModel();
        int i = model.getSeriesTotal();
        for (int j = 0; j < i; j++) {
            Series source = model.getSeriesAtIndex(j);
            d = Math.max(source.total(), d);
        }

        if (Double.isInfinite(d))
            d = 0.0D;
        return d;
    }

    public int countPoints() {
        return owner.getItemCount();
    }

    /**
     * Fills the layout's bounds with the whole owner, one unit smaller each way, then squares it.
     */
    public void layoutSingle(PieLayout layout)
    {
        Rect rect = layout.bounds;
        rect.setBounds(owner.left, 
                        owner.top, 
                        owner.width - 1, 
                        owner.height - 1);
        fitSquare(rect);
    }

    public void layoutCells(PieLayout layout)
    {
        ChartArea area = owner.view;
        if (owner.getOptionType() == 
            7 ||
            countPoints() == 1)
        {
            // Labels are laid out only when the view's readFlag is set; the single-cell layout
            // always follows.
            if (area.readFlag)
            {
                layoutGrid();
                layoutLabels(layout, owner);
            }
            layoutSingle(layout);
            return;
        }
        Rect rect = layout.bounds;
        
        int offsetH = area.borderLeft;
        int offsetV = area.borderTop;
        owner.inflate(-offsetH, 
                            -offsetV);
        // The cell index maps to row i / cols and column i % cols; with 5 points in 2 rows of 3,
        // index 4 lands in row 1, column 1.
        int i = layout.getSize();
        int width = (owner.width + offsetH) / cols;
        int height = (owner.height + offsetV) / 
                     rows;
        int j = i / cols;
        int k = i - cols * j;
        rect.left = owner.left + k * width;
        rect.top = owner.top + j * height;
        rect.width = width - offsetH;
        rect.height = height - offsetV;
        int l = countPoints();
        // Centers an incomplete last row.
        if (j + 1 == rows && l % cols != 0)
        {
            // Shifts by half a cell width for each empty cell; with 6 cells and 5 points the last
            // row moves right by half a cell.
            rect.left += 
                (rows * cols - l) * width / 2;
        }
        fitSquare(rect);
        owner.inflate(offsetH, offsetV);
        layoutLabels(layout, rect);
        // Scales the pie by its total relative to maxValue: a total of 50 against a maximum of 100
        // in a 200-wide cell gives an inset of 50, leaving a 100-wide pie.
        if (owner.getDataModel().isVisible()) {
            double d = layout.total / maxValue;
            int i1 = 
                (int)((rect.width - d * rect.width) / 2D);
            rect.inflate(-i1, -i1);
        }
    }

    public void updateMax() {
        maxValue = maxValue();
    }

    /**
     * A layout is possible only with a positive maximum and either a computed grid or an owner
     * larger than twice the borders in both directions.
     */
    public boolean needsLayout() {
        ChartArea area = owner.view;
        int i = area.borderLeft;
        int j = area.borderTop;
        return maxValue > 0.0D &&
               (rows > 0 && cols > 0 ||
               (owner.width > i * 2 &&
               owner.height > j * 2));
    }

    /**
     * The axis-aligned cases compare one coordinate only: for a vertical segment the result is
     * whether hitY lies past y1 on the side away from y2, and for a horizontal one the same test
     * is made with x.
     */
    public static boolean segmentsCross(int x1, int y1, 
                                        int hitX, int hitY, 
                                        int x2, int y2)
    {
        boolean flag = false;
        if (x1 == x2)
            flag = y1 >= y2 ? hitY > y1 : hitY < y1;
        else if (y1 == y2) {
            flag = x1 >= x2 ? hitX > x1 : hitX < x1;
        } else {
            int i = (int)((double)(y1 - y2) / 
                               (x1 - x2) * 
                              (y1 - hitY) + 
                              x1);
            flag = x1 >= x2 ? hitX > i : hitX < i;
            if (flag) {
                int j = (int)((double)(x1 - x2) / 
                                  (double)(y1 - y2) * 
                                  (double)(x1 - hitX) + 
                                  (double)y1);
                flag = y1 >= y2 ? hitY > j : hitY < j;
            }
        }
        return flag;
    }

    /**
     * Saves the owner's current rectangle as the base that layoutGrid restores from.
     */
    public void reset() {
        bounds.setFrom(owner);
        layoutGrid();
    }

    // Picks the row and column count that gives each cell the largest square side.
    public void computeGrid()
    {
        // Option type 7 or a single point uses one cell.
        if (owner.getOptionType() == 
            7 ||
            countPoints() == 1)
        {
            cols = 1;
            rows = 1;
            return;
        }
        ChartArea area = owner.view;
        int offsetH = area.borderLeft;
        int offsetV = area.borderTop;
        owner.inflate(-offsetH, 
                            -offsetV);
        int i = countPoints();
        rows = cols = 0;
        int width = owner.width + offsetH;
        int height = owner.height + offsetV;
        int j = 0;
        // For each row count k, cols is ceil(n / k) and the cell side is the smaller of cell width
        // and height minus the borders; the strict test keeps the fewest rows on a tie. With 4
        // points in 400 by 200 and no borders, 1 row gives 100 and 2 rows also 100, so 1 by 4
        // wins; if no side is positive, rows and cols stay 0.
        for (int k = 1; k <= i; k++) {
            int l = i / k + (i % k <= 0 ? 0 : 1);
            int _cols = width / l - offsetH;
            int _rows = height / k - offsetV;
            int k1 = _cols >= _rows ? _rows : _cols;
            if (j < k1) {
                j = k1;
                rows = k;
                cols = l;
            }
        }

        owner.inflate(offsetH, offsetV);
    }
}
