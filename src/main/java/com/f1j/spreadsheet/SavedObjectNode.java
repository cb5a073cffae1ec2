package com.f1j.spreadsheet;

import com.zenvarix.util.Obj;

/**
 * One entry of the saved-object list: the live object, its saved state, and its sheet.
 */
class SavedObjectNode extends Obj {
    Obj snapshot;
    Obj copy;
    /** The live object's state taken before a book swap, for the snapshot. */
    Obj current;
    int sheetNumber;
    /** Set when undo put back a group whose members the action had left on the sheet. */
    boolean split;
    /** The ID of the object that lay in front of it when it was saved, 0 for none. */
    int nextId;
    SavedObjectNode next;

    SavedObjectNode() {
    }
}
