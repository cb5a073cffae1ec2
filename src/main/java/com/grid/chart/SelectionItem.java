/*
 * Holds one view's chart selection: the committed target, a pending candidate found by a hit pass,
 * and the handle rectangles drawn around the target. A hit pass is started by beginHit, run by
 * painting with this item, and leaves its match through tryHit or setPendingTarget; commit or
 * promotePending then turn that candidate into the selection. An anchor of kind and coordinates
 * lets apply and reapply find the same element again by painting. The static helpers build small
 * square handle markers for points, regions and rectangles.
 */
package com.grid.chart;

import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Canvas;
import com.f1j.paint.Rect;
import com.f1j.paint.Region;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

public class SelectionItem extends Obj {

    /**
     * Pointer position of the current hit pass, set by beginHit.
     */
    public int                      hitX;
    public int                      hitY;
    private SelectionState          chart;
    /**
     * The committed selection; null means nothing is selected and getType returns 0.
     */
    private ChartElement2           hitTarget;
    private ChartElement2           pendingTarget;
    /**
     * Value of hitTarget taken when it was committed; commit compares it by reference with the
     * pending value, so a distinct but equal object counts as a change.
     */
    private Object                  targetValue;
    /**
     * Handle rectangles of the current selection; findHitIndex searches it, and flushPath draws
     * it.
     */
    private CellBoundsList          dragPath;
    /**
     * Scratch list that joins the old and new handle paths for one draw in commitPreview.
     */
    private CellBoundsList          commitPath;
    private short                   state;
    /**
     * Shared buffer for readCoords; each call overwrites it, so callers must copy the values
     * before the next call.
     */
    private int                     coords[] = new int[2];
    /**
     * Anchor kind and coordinates identify an element across hit passes; tryHit matches against
     * them.
     */
    private int                     anchorX;
    private int                     anchorY;
    private short                   anchorKind;

    SelectionItem(SelectionState selectionstate) {
        chart = selectionstate;
        dragPath = new CellBoundsList();
        commitPath = new CellBoundsList();
    }

    // Adds a small square handle around (i, j)
    static void addMarker(CellBoundsList path, int i, int j) {
        // The square is 6 pixels on a side from (i-2, j-2) to (i+3, j+3); for (10, 10) the bounds
        // are (8, 8) to (13, 13).
        i -= 2;
        j -= 2;
        path.addBounds(i, j, i + 5, j + 5);
    }

    public boolean tryHit(ChartElement2 element) {
        // An element whose kind and coordinates both equal the anchor becomes the pending target;
        // for example an anchor of kind 5 at (2, 3) matches only a kind-5 element filling coords
        // with 2 and 3.
        if(element.getKind() == anchorKind) {
            readCoords(element);
            if(coords[0] == anchorX && coords[1] == anchorY) {
                setPendingTarget(element);
                return true;
            }
        }
        return false;
    }

    void commit(boolean immediate) {
        // When neither the target nor its value changed, only the candidate is dropped and no
        // selection event is fired.
        if(hitTarget == pendingTarget && targetValue == getPendingValue()) {
            pendingTarget = null;
        } else {
            // immediate redraws the handles now; otherwise PENDING_TARGET asks the view to redraw
            // them on its next updateGUI.
            promotePending();
            if(immediate) {
                commitPreview();
            } else {
                chart.requestUpdate(SelectionState.PENDING_TARGET);
            }
            chart.fireSelectionChanged();
        }
    }

    void reset() {
    	// The old path is drawn once more before it is cleared, and the target, pending and value
    	// are all dropped.
    	flushPath(dragPath);
        dragPath.clear();
        targetValue = null;
        pendingTarget = null;
        hitTarget = null;
    }

	void paintSelection(Canvas canvas, Rect rect) {
		// The handle path is rebuilt from the target on each paint; when the target is not
		// selectable it is emptied, so findHitIndex finds no handle.
		if (canvas != null && hitTarget != null) {
			if (hitTarget.isSelectable()) {
				dragPath.clear();
				if (hitTarget != null) {
					hitTarget.addToPath(dragPath);
				}
				canvas.drawHandlesInRect(dragPath, rect.left, rect.top, rect.width, rect.height);
				return;
			}
			dragPath.clear();
		}
	}

    int getAnchorX() {
        return anchorX;
    }

    int getAnchorY() {
        return anchorY;
    }

    static void addHandles(CellBoundsList path, int i, int j, int k, int l, boolean middle, boolean ends) {
        if(ends) {
            addMarker(path, i, j);
            addMarker(path, k, l);
        }
        if(middle) {
            // Integer midpoint: ends (0, 0) and (10, 5) give (5, 2).
            addMarker(path, i + (k - i) / 2, j + (l - j) / 2);
        }
    }

    static void addQuarterMarker(CellBoundsList path, Region region) {
        // Point at a quarter of the region; count 10 gives index 2, count 3 gives index 0.
        int i = region.count * 25 / 100;
        addMarker(path, region.xs[i], region.ys[i]);
    }

    public static void addMiddleMarker(CellBoundsList path, Region region) {
        // count 7 gives index 3.
        int i = region.count / 2;
        addMarker(path, region.xs[i], region.ys[i]);
    }

    public static void addEndMarkers(CellBoundsList path, Region region) {
        // Needs at least two points, since xs[1] and ys[1] are read; marks the first two points,
        // the last point, the midpoint of first and last, and the middle point.
        int i = region.xs[0];
        int j = region.ys[0];
        addHandles(path, i, j, region.xs[1], region.ys[1], true, true);
        int k = region.xs[region.count - 1];
        int l = region.ys[region.count - 1];
        addMarker(path, k, l);
        addMarker(path, i + (k - i) / 2, j + (l - j) / 2);
        addMiddleMarker(path, region);
    }

    static void addLeadMarker(CellBoundsList path, Region region) {
        int i = region.ys[0];
        // x of the first point with y halfway between ys[0] and ys[count/2]; ys of 100 and 40 give
        // 70.
        int j = region.ys[region.count / 2];
        addMarker(path, region.xs[0], i + (j - i) / 2);
    }

    public static void addAllMarkers(CellBoundsList path, Region region) {
        // Walks from the last point down to index 0; a count of 0 adds no marker.
        int i = region.count;
        do {
            if(i-- <= 0) {
                break;
            }
            addMarker(path, region.xs[i], region.ys[i]);
        } while(true);
    }

    static void addCornerMarkers(CellBoundsList path, Rect rect) {
        int i = rect.left;
        int j = rect.top;
        // Right and bottom are inclusive: left 10 and width 20 give 29.
        int k = (rect.left + rect.width) - 1;
        int l = (rect.top + rect.height) - 1;
        addMarker(path, i, j);
        addMarker(path, k, j);
        addMarker(path, i, l);
        addMarker(path, k, l);
    }

    static void addRightMarkers(CellBoundsList path, Rect rect) {
        // Markers at the horizontal center of the top and bottom edges.
        int i = rect.left + rect.getHalfWidth();
        addMarker(path, i, rect.top);
        addMarker(path, i, (rect.top + rect.height) - 1);
    }

    static void addBottomMarkers(CellBoundsList path, Rect rect) {
        // Markers at the vertical center of the left and right edges.
        int i = rect.top + rect.getHalfHeight();
        addMarker(path, rect.left, i);
        addMarker(path, (rect.left + rect.width) - 1, i);
    }

    static void addRegionMarkers(CellBoundsList path, ObjArray rects) {
        // One marker at the center of each rectangle, last first.
        int i = rects.count;
        do {
            if(i-- <= 0) {
                break;
            }
            Rect rect = i < rects.count ? ((Rect)(rects.items[i])) : null;
            addMarker(path, rect.left + rect.getHalfWidth(), rect.top + rect.getHalfHeight());
        } while(true);
    }

    short findHitIndex(int i, int j) {
        short kind = getType();
        // Only selections of kind 3 or 4 report handles; the first rectangle containing the point
        // wins, and its index becomes a cursor through HandleCursors.forHandle.
        if(kind == 3 || kind == 4) {
            int k = dragPath.size();
            for(short index = 0; index < k; index++) {
                if(dragPath.get(index).contains(i, j)) {
                    return HandleCursors.forHandle(index);
                }
            }
            return 0;
        }
        return 0;
    }

    void beginHit(int i, int j, short newState) {
        hitX = i;
        hitY = j;
        state = newState;
        // Clearing the candidate makes sure a later check for null tells that this pass found
        // nothing.
        pendingTarget = null;
    }

    private void flushPath(CellBoundsList path) {
        // Draws only when there is something to draw and the view provides a drawing context,
        // which is released right after.
        if(path.size() != 0 && chart.prepareDC()) {
            chart.dc.drawHandles(path);
            chart.releaseDC();
        }
    }

    /**
     * 0 while the chart is not selected on its sheet, 1 while it is; a hit pass sets others.
     */
    public short getState() {
        return state;
    }

    public void setState(short state) {
        this.state = state;
    }

    public boolean isIdle() {
        if(state != 0) {
            return false;
        } else {
            return true;
        }
    }

    boolean isSpecialTarget() {
        short kind = getType();
        short pendingKind = getPendingKind();
        // With no target or candidate both kinds are 0, so this is false.
        return kind == 9 && pendingKind == 11 || kind == 10 && pendingKind == 12;
    }

    boolean isActive() {
        if(state != 1) {
            return false;
        } else {
            return true;
        }
    }

    void promotePending() {
        hitTarget = pendingTarget;
        // The value is read before pendingTarget is cleared, since getPendingValue reads it.
        targetValue = getPendingValue();
        pendingTarget = null;
    }

    void commitPreview() {
        // The old path is copied before dragPath is rebuilt, so one flush draws both the old and
        // the new handles.
        commitPath.set(dragPath);
        dragPath.clear();
        if(hitTarget != null) {
            hitTarget.addToPath(dragPath);
        }
        commitPath.addAll(dragPath);
        flushPath(commitPath);
        commitPath.clear();
    }

    void reapply() {
        try {
            // Replays the anchor with promote set, so the result of the search is taken as the
            // selection, even null; failures are ignored.
            apply(anchorKind, anchorX, anchorY, true);
        } catch(Throwable throwable) {
        }
    }

    void captureAnchor() {
        anchorKind = getType();
        // With no target the coordinates are -1, -1.
        int values[] = getCoords();
        anchorX = values[0];
        anchorY = values[1];
    }

    void beginTarget(ChartElement2 element, boolean repaint) {
        // Selects an element directly, with no hit pass, and refreshes the stored value.
        hitTarget = element;
        targetValue = getObject();
        if(repaint) {
        	dragPath.clear();
            if(hitTarget != null) {
                hitTarget.addToPath(dragPath);
            }
            flushPath(dragPath);
        }
    }

    void setFormat(Format format) throws F1Exception {
        if(hitTarget != null) {
            hitTarget.applyFormat(format);
        }
    }

    public void applyKind(short kind) throws F1Exception {
        apply(kind, -1, -1, false);
    }

    public void apply(short kind, int i, int j, boolean promote) throws F1Exception {
        switch(kind) {
        // -1 makes the current target the candidate without committing it.
        case -1:
            setPendingTarget(hitTarget);
            break;

        case 0:
            // Clears the selection, with a deferred redraw; when nothing was selected commit sees
            // no change and fires nothing.
            setPendingTarget(null);
            commit(false);
            break;

        default:
            anchorKind = kind;
            anchorX = i;
            anchorY = j;
            short savedState = state;
            // The hit pass runs with state 0 at (0, 0), and the caller's state is restored even if
            // painting throws.
            beginHit(0, 0, (short) 0);
            try {
                chart.getRenderer().paintWith(null, this);
            } finally {
                state = savedState;
            }
            if(promote) {
                promotePending();
            } else if(pendingTarget == null) {
                // Without promote, finding no element with the anchor's kind and coordinates fails
                // with code 2.
                throw new F1Exception((short) 2);
            } else {
                commit(false);
            }
            break;
        }
    }

    public void setPendingTarget(ChartElement2 element) {
        pendingTarget = element;
    }

    private int[] readCoords(ChartElement2 element) {
        int values[] = coords;
        // Both slots are reset to -1 first, so a null element or one that writes nothing gives
        // (-1, -1).
        coords[1] = -1;
        values[0] = -1;
        if(element != null) {
            element.fillCoords(coords);
        }
        return coords;
    }

    short getAnchorKind() {
        return anchorKind;
    }

    ChartElement2 getHitTarget() {
        return hitTarget;
    }

    Format getFormat() {
        if(hitTarget != null) {
            return hitTarget.getFormat();
        }
        return null;
    }

    Object getObject() {
        if(hitTarget != null) {
            return hitTarget.getValue();
        }
        return null;
    }

    int[] getCoords() {
        return readCoords(hitTarget);
    }

    String getText() {
        if(hitTarget != null) {
            return hitTarget.getText();
        }
        return null;
    }

    public short getType() {
        if(hitTarget != null) {
            return hitTarget.getKind();
        } else {
            return 0;
        }
    }

    Object getPendingValue() {
        if(pendingTarget != null) {
            return pendingTarget.getValue();
        }
        return null;
    }

    short getPendingKind() {
        if(pendingTarget != null) {
            return pendingTarget.getKind();
        }
        return 0;
    }

}
