/*
 * Holds line segments, each an Insets2 with its two endpoints in left, top, right and bottom, and
 * acts as one selectable chart element. Segments come from setPointCount plus setPoint, or from
 * loadFrom, which gathers label frames. paintSeries draws them with the group's pen or hit-tests
 * them, and both are gated on the group being visible. When an override element is set, it stands
 * in for this one in hit results, text and kind, while source only supplies coordinates.
 */
package com.grid.chart;

import com.f1j.paint.Canvas;
import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Insets2;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ObjArray;

public class SeriesCollection extends ObjArray implements ChartElement2 {
    public ChartArea owner;

    private Formattable group;

    private ChartElement2 source;

    private ChartElement2 overrideSource;

    private short kind;

    private boolean stacked;

    private boolean flag;

    private int labelIndex;

    public SeriesCollection(ChartArea area) {
        owner = area;
    }

    /**
     * labelIndex picks the owner string used as text; stacked and flag are passed to the selection
     * handles.
     */
    public SeriesCollection(ChartArea view, int labelIndex, short kind, 
                            boolean stacked, boolean flag) {
        this(view);
        this.labelIndex = labelIndex;
        this.kind = kind;
        this.stacked = stacked;
        this.flag = flag;
    }

    public Draggable createDragHandler(ChartInputHandler handler) {
        return null;
    }

    void paintSeries(Canvas canvas, SelectionItem selection) {
        // A null canvas means hit testing: an idle selection tries this element as a whole, and
        // otherwise the first segment containing the hit point becomes the pending target.
        if (canvas == null) {
            if (selection.isIdle()) {
                selection.tryHit(overrideSource == null ? this
                                                    : overrideSource);
                return;
            }
            if (hasValues()) {
                for (int j = 0; j < count; j++)
                    if (getPoint(j).contains(selection.hitX, selection.hitY)) {
                        selection.setPendingTarget(overrideSource == null ? this
                                                                      : overrideSource);
                        return;
                    }

            }
        } else if (hasValues()) {
            // The format is set once, and every segment is drawn with it.
            paintFormat(canvas);
            for (int i = 0; i < count; i++) {
                Insets2 line = getPoint(i);
                canvas.drawLine(line.left, line.top, line.right, line.bottom);
            }

        }
    }

    public void fillCoords(int[] array) {
        if (source != null)
            source.fillCoords(array);
    }

    Formattable getGroup() {
        return group;
    }

    public Insets2 getPoint(int index) {
        if (index >= count)
            return null;
        return (Insets2)items[index];
    }

    public Format getFormat() {
        return getGroup().getFormat();
    }

    public Object getValue() {
        return getGroup();
    }

    public String getText() {
        // Uses the owner's string at labelIndex unless an override gives its own text.
        return overrideSource == null ? owner.getString(labelIndex)
                                         : overrideSource.getText();
    }

    public short getKind() {
        return overrideSource == null ? kind : 
            overrideSource.getKind();
    }

    /**
     * Each segment is passed to addHandles with its endpoints and the stacked and flag settings,
     * last to first.
     */
    public void addToPath(CellBoundsList path) {
        int i = count;
        while (i-- > 0) {
            Insets2 pointer = getPoint(i);
            SelectionItem.addHandles(path, pointer.left, 
                                           pointer.top, 
                                           pointer.right, 
                                           pointer.bottom, 
                                           stacked, 
                                           flag);
        }
    }

    /**
     * Growing keeps the old segments and adds empty ones for setPoint to fill.
     */
    void setPointCount(int i) {
        int j = count;
        if (j != i) {
            setSize(i, true);
            for (int k = j; k < i; k++)
                items[k] = new Insets2();

        }
    }

    void loadFrom(ChartGroup chartGroup) {
        // Sized first to the total of all items' sizes as an upper bound; labels without a frame
        // are then skipped.
        setSize(chartGroup.sumItemSizes(), true);
        int i = 0;
        int j = chartGroup.getItemCount();
        for (int k = 0; k < j; k++) {
            ChartContainer component = chartGroup.getItem(k);
            int l = ((ObjArray)component).count;
            for (int i1 = 0; i1 < l; i1++) {
                Insets2 pointer = component.getLabelAt(i1)
                                          .getFrame2();
                if (pointer != null)
                    items[i++] = pointer;
            }

        }
        // The skipped labels' slots are dropped, so every slot left holds a frame.
        setSize(i, true);

    }

    public boolean isDraggable() {
        return false;
    }

    public boolean isSelectable() {
        return hasValues();
    }

    /**
     * Painting, hit tests and selectability all depend on the group being visible.
     */
    boolean hasValues() {
        return getGroup().isVisible();
    }

    void setGroup(Formattable group) {
        this.group = group;
    }

    void paintFormat(Canvas canvas) {
        canvas.setPen(getGroup().getPen());
    }

    /**
     * getPoint gives null past count, so index must be below the size set by setPointCount.
     */
    void setPoint(int index, int x1, int y1, int x2, int y2)
    {
        getPoint(index).setBounds(x1, y1, x2, y2);
    }

    /**
     * source always changes, but the override is set only when flag1 is false; a true flag leaves
     * an earlier override in place.
     */
    void setSourceLink(ChartElement2 element, boolean flag1) {
        source = element;
        if (!flag1)
            overrideSource = element;
    }

    public void applyFormat(Format bufFormat) throws F1Exception {
        getGroup().setFormat(bufFormat);
    }
}
