/*
 * Turns pointer and key events on a chart view into selection changes and drags on the view's
 * SelectionItem. A press runs a hit test at the pointer, then commits the result at once or, for
 * some target pairs, later from a pool thread through run. Moves with the button down either feed
 * an active Draggable or start one on a draggable hit target; mouseUp ends it, selects its target
 * and fires any command built when the drag began. Plain moves set the cursor and the mode that
 * gates presses.
 */
package com.grid.chart;

import com.grid.mvc.Controller2;
import com.grid.mvc.Command;
import com.f1j.paint.Point2;
import com.f1j.ui.TextAreaView;

public class ChartInputHandler extends Controller2
    implements Runnable
{

    private SelectionState          chart;
    private Draggable               dragHandler;
    /**
     * Cursor value from findHitIndex on the last plain move; nonzero means the pointer was over a
     * selection path rectangle, and then mouseDown starts no hit.
     */
    private short                   mode;
    private Command	                pendingCommand;
    /**
     * Starts off any real pointer position, so the first move never matches and is processed;
     * after that it holds the last position seen by mouseMoved, which is also where a new drag
     * starts.
     */
    private Point2                  lastPoint;

    public ChartInputHandler(SelectionState selectionstate) {
        super(selectionstate);
        chart = selectionstate;
        mode = 0;
        lastPoint = new Point2( -100, -100);
    }

    SelectionState getChart() {
        return chart;
    }

    short getMode() {
        return mode;
    }

    ChartArea getRenderer() {
        return chart.getRenderer();
    }

    SelectionItem getSelector() {
        return chart.getSelectedItem();
    }

    boolean isIdle() {
        if(mode != 0) {
            return false;
        }
        return true;
    }

    public boolean keyPressed(TextAreaView richareaview, int i) {
        // Escape clears the selection
        if(i == 27 && !isControlDown() && chart.wantsUserInput()) {
            try {
                getSelector().applyKind((short) 0);
            } catch(Throwable throwable) {}
            return true;
        }
        return false;
    }

    public boolean mouseDown(TextAreaView richareaview, int i, int j) {
        if(isIdle() && !isControlDown() && chart.wantsUserInput()) {
            SelectionItem cs = getSelector();
            cs.beginHit(i, j, (short) 2);
            // Painting with a null canvas and the selector is how a hit pass runs here, as in
            // SelectionItem.apply; commit then reads the pending target it leaves.
            getRenderer().paintWith(null, cs);
            // For the special target pairs, the commit is deferred to a pool thread (see run),
            // which the group starts on first use. Every other hit commits at once.
            if(cs.isSpecialTarget()) {
                chart.getGroup().useThreadPool();
                chart.getGroup().getThreadPool().invokeLater(this);
            } else {
                cs.commit(true);
            }
        }
        return true;
    }

    public boolean mouseMoved(TextAreaView richareaview, int i, int j) {
        if(!lastPoint.matches(i, j)) {
            if(getAdapter().isMouseDown() && !isControlDown() && chart.wantsUserInput()) {
                if(dragHandler != null) {
                    dragHandler.onDrag(i, j);
                } else {
                    SelectionItem cs = getSelector();
                    ChartElement2 element = cs.getHitTarget();
                    if(element != null && element.isDraggable()) {
                        dragHandler = element.createDragHandler(this);
                        // The drag origin is lastPoint, the previous move position, not (i, j);
                        // cs.reset then flushes and drops the old selection path.
                        dragHandler.onStart(lastPoint.x, lastPoint.y);
                        cs.reset();
                        try {
                            if(hasActiveListener()) {
                                // k picks one of two string ids by whether mode was 0; the command
                                // is built only when a listener exists, and any failure skips it
                                // without stopping the drag.
                                int k = isIdle() ? 3 : 4;
                                int l = dragHandler.getKind();
                                ChartArea area = getRenderer();
                                String s = area.getString(k, area.getString(l));
                                pendingCommand = area.getModel().createElement(s);
                            }
                        } catch(Throwable throwable) {}
                        dragHandler.onDrag(i, j);
                    }
                }
            } else {
                // Assigning inside the call keeps mode and the cursor shape in step.
                setCursorShape(mode = getSelector().findHitIndex(i, j));
            }
            lastPoint.set(i, j);
        }
        return super.mouseMoved(richareaview, i, j);
    }

    /**
     * The adapter hands moves with the button down here; mouseMoved tells them from plain moves.
     */
    public boolean mouseDrag(TextAreaView richareaview, int i, int j) {
        return mouseMoved(richareaview, i, j);
    }

    public boolean mouseUp(TextAreaView richareaview, int i, int j) {
        if(dragHandler != null) {
            dragHandler.onEnd();
            // The drag's target becomes the committed selection with its handles redrawn; then
            // every view on the same model refreshes, and the others are laid out again.
            getSelector().beginTarget(dragHandler.getTarget(), true);
            dragHandler = null;
            chart.refreshSiblings();
            if(pendingCommand != null) {
                // Fired once and cleared, so the next drag starts without a command.
                fireEvent(pendingCommand);
                pendingCommand = null;
            }
        }
        return true;
    }

    public void run() {
        // Commits the pressed selection after a short delay, unless a double click came meanwhile
        try {
            Thread.sleep(500L);
            if(getAdapter().isMouseClick()) {
                return;
            }
            // The flag is set between lock and unlock, with unlock in finally; the commit itself
            // happens later, when updateGUI handles PENDING_VALUE.
            lock();
            try {
                chart.requestUpdate(SelectionState.PENDING_VALUE);
            } finally {
                unlock();
            }
        } catch(Throwable throwable) {
        }
    }
}
