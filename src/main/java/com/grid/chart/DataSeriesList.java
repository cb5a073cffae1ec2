/*
 * Treats all enabled labels of one ChartContainer as a single selectable element of kind 0xa.
 * collectVisible gathers them, addToPath marks each one for selection, and the format is read from
 * and written to the model's data label. setSource must be called before the methods that read the
 * container.
 */
package com.grid.chart;

import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Rect;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ObjArray;

class DataSeriesList extends ObjArray implements ChartElement2 {
    ChartContainer container;

    public Draggable createDragHandler(ChartInputHandler handler) {
        return null;
    }

    public void fillCoords(int[] array) {
        container.fillCoords(array);
    }

    Rect getSeriesAt(int index) {
        if (index >= count)
            return null;
        return (Rect)items[index];
    }

    public Format getFormat() {
        return container
            .model.getDataLabel().getFormat();
    }

    public Object getValue() {
        return container.model.getDataLabel();
    }

    public String getText() {
        return null;
    }

    public short getKind() {
        return 0xa;
    }

    /**
     * Labels are added last to first, each as a rectangle with bottom markers.
     */
    public void addToPath(CellBoundsList path) {
        int i = count;
        while (i-- > 0)
            SelectionItem.addBottomMarkers(path, 
                                           getSeriesAt(i));
    }

    /**
     * The list is sized to countActive, so this relies on that count equaling the number of
     * enabled labels.
     */
    void collectVisible() {
        setSize(container.countActive(), true);
        int i = 0;
        int j = ((ObjArray)container).count;
        for (int k = 0; k < j; k++) {
            ChartLabel label = container.getLabelAt(k);
            if (!label.isEnabled())
                continue;
            items[i++] = label;
        }
    }

    public boolean isDraggable() {
        return false;
    }

    /**
     * Selectable only while at least one label is active.
     */
    public boolean isSelectable() {
        return container.countActive() > 0;
    }

    void setSource(ChartContainer container) {
        this.container = container;
    }

    public void applyFormat(Format bufFormat) throws F1Exception {
        container
        .model.getDataLabel().setFormat(bufFormat);
    }
}
