/*
 * One sheet name in an ExternalBookLink's sheet list. Equality ignores case, and refreshBindings
 * records where the sheet moved through the mapped index kept on this entry.
 */
package com.f1j.calc;

import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;
import com.zenvarix.util.SourceBaseObj;

class SheetNameEntry extends SourceBaseObj {

    String sheetName;

    SheetNameEntry(String name) {
        this.sheetName = name;
    }

    public Obj clone(CopyInfo copyinfo) throws F1Exception {
        // Only the name is copied into the new entry, not any mapped index state.
        return new SheetNameEntry(this.sheetName);
    }

    public int compare(Obj objb) {
        SheetNameEntry b = (SheetNameEntry)objb;
        return this.sheetName.equalsIgnoreCase(b.sheetName)?0:1;
    }

    public void copy(Obj objb, CopyInfo copyinfo) throws F1Exception {
        SheetNameEntry b = (SheetNameEntry)objb;
        this.sheetName = b.sheetName;
    }

    void setSheetName(String name) {
        this.sheetName = name;
    }
}
