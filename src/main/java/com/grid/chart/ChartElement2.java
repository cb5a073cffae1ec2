/*
 * Declares what the chart selection code needs from a pickable chart element: its kind,
 * coordinates, value, text and format, how to outline it as handle rectangles, and how to drag it.
 */
package com.grid.chart;

import com.f1j.paint.CellBoundsList;
import com.zenvarix.util.F1Exception;

public interface ChartElement2 {

    public abstract Draggable createDragHandler(ChartInputHandler handler);

    public abstract void fillCoords(int coords[]);

    public abstract Format getFormat();

    public abstract Object getValue();

    public abstract String getText();

    public abstract short getKind();

    public abstract void addToPath(CellBoundsList path);

    public abstract boolean isDraggable();

    public abstract boolean isSelectable();

    public abstract void applyFormat(Format format)
        throws F1Exception;

}
