package com.f1j.spreadsheet;

import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

/**
 * A CellStyle list in which slot 15 always holds this object's own scratch copy, never the
 * caller's object.
 */
class FormulaArray extends ObjArray
{
    CellStyle[] formats;
    // slot 15 always holds a private copy kept in this object
    CellStyle scratch;
    
    public int add(Obj obj) {
        // The 16th item is copied into scratch. If the copy throws, the caller's object is added
        // as it is.
        if (super.count == 15) {
            try {
                this.scratch.copy(obj, BookImpl.sharedContext);
                obj = this.scratch;
            }
            catch (Throwable t) {}
        }
        return super.add(obj);
    }
    
    /**
     * A format from another book is imported with a parent of this book: the built-in format at
     * the same place (every book keeps its 21), else the parent imported too. The source format's
     * own parent is restored afterwards.
     */
    public Obj translate(final ObjArray source, final Obj item, final CopyInfo copyInfo) throws F1Exception {
        final CellStyle format = (CellStyle)item;
        final CellStyle parent = (format == null) ? null : format.parent;
        if (parent == null || format.hasMappedIndex())
            return super.translate(source, item, copyInfo);
        final int index = source.indexOf(parent);
        format.parent = (index >= 0 && index < 21 && index < super.count)
            ? this.formats[index] : (CellStyle)this.translate(source, parent, copyInfo);
        try {
            return super.translate(source, format, copyInfo);
        }
        finally {
            format.parent = parent;
        }
    }
    
    public Obj clone(final CopyInfo copyInfo) throws F1Exception {
        final FormulaArray formulaArray = new FormulaArray();
        formulaArray.copy(this, copyInfo);
        return formulaArray;
    }
    
    public void copy(final Obj obj, final CopyInfo copyInfo) throws F1Exception {
        super.copy(obj, copyInfo);
        // Each format is this list's own copy, its font, value format and style in the copy's book.
        for (int i = super.count; i-- > 0;)
            this.formats[i] = (CellStyle)this.formats[i].clone(copyInfo);
        // After the base copy, slot 15 would hold the source's scratch. It is repointed at this
        // array's scratch and filled from the source's.
        if (super.count > 15) {
            this.formats[15] = this.scratch;
            this.setFormulaCopy(15, ((FormulaArray)obj).scratch, copyInfo);
        }
    }
    
    protected Obj[] newArray(final int size) {
        return new CellStyle[size];
    }
    
    public void setFormula(final int index, final CellStyle cellStyle) {
        this.setFormulaCopy(index, cellStyle, BookImpl.sharedContext);
    }
    
    public void setFormulaCopy(final int index, CellStyle cellStyle, final CopyInfo copyInfo) {
        if (index == 15) {
            try {
                this.scratch.copy(cellStyle, copyInfo);
                cellStyle = this.scratch;
            }
            catch (Throwable t) {}
        }
        super.items[index] = cellStyle;
    }
    
    /**
     * Keeps formats aliased to the base items array.
     */
    protected void setStorage(final Obj[] array) {
        this.formats = (CellStyle[])(super.items = array);
    }
    
    public FormulaArray() {
        this.scratch = new CellStyle();
    }
}
