/*
 * Lets a TabStripAction take the mouse when its hit test passes, and falls back to the default
 * mouser otherwise.
 */
package com.grid.mvc;

public class TabStripController extends Controller2 {

    TabStripAction action;

    public TabStripController(TabStripView view) {
        super(view);
        action = new TabStripAction(this);
    }

    /**
     * The action becomes the current mouser only on a hit; otherwise the base resets the current
     * mouser to the default.
     */
    public MouseAction pickMouser() {
        if (action.hitTest()) {
            currentMouser = action;
            return currentMouser;
        } else {
            return super.pickMouser();
        }
    }
}
