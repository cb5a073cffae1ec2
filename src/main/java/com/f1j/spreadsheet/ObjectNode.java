/*
 * A singly linked list node that wraps a GRObject; getBounds works out where that object's handles
 * lie in a view.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Insets2;
import com.zenvarix.util.Obj;

class ObjectNode extends Obj {
    GRObject object;
    ObjectNode next;

    ObjectNode(GRObject obj) {
        this.object = obj;
    }

    /**
     * The copy keeps the same object but not next, so it starts unlinked.
     */
    ObjectNode copy() {
        return new ObjectNode(this.object);
    }

    /**
     * ul is always reset to empty first, so a null view, a missing handle or a missing controller
     * leave it at 0, 0, 0, 0. Otherwise the handles are laid out at the handle's size, moved to
     * its left and top, and clipped.
     */
    void getBounds(View vw, CellBoundsList ul) {
        ul.set(0, 0, 0, 0);
        if (vw != null) {
            ObjectHandle mc = vw.getPainter(0).findObjectNode(this.object);
            if (mc != null && vw.getController() != null) {
                this.object.paintHandles(vw.getController(), ul, mc.bounds.getWidth(), mc.bounds.getHeight());
                ul.offset(mc.bounds.left, mc.bounds.top);
                ul.clip(mc.getClipBounds());
            }
        }
    }
}
