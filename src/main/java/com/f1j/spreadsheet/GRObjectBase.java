/*
 * Adds a cell anchor to a shape object: a row, a column, a type from 0 to 2 and an optional
 * reference text with its parsed formula. The setters check ranges under the object's lock, clear
 * the stored text and raise a dirty flag when a value changes; setCell with a string resolves the
 * reference to its top-left cell and keeps the text only for a defined name. prepareUpdate
 * re-evaluates that name so the row and column follow it. The anchor is copied, saved and loaded
 * three ways: copyFieldsFrom, writeFormat with loadFormat, and writeFields with readFields, the
 * last pair using one field order.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;

/*
 *  Base class for GR objects
 */
abstract class GRObjectBase extends GRShapeObject
{
    int cellRow;
    int cellCol;
    short cellType;
    private Formula cellFormula;
      
    /**
     * Set by the setters whenever a value changes and cleared only through setDirty.
     */
    private boolean dirty2 = false;

    /**
     * Holds the reference text only when it is a defined name or was read from a record; null
     * means row and column alone give the cell.
     */
    private String cellText;

    GRObjectBase(SheetImpl book)
    {
        super(book);
    }


    @Override
    void copyFieldsFrom(GRObject from, CopyInfo ci) throws F1Exception
    {
        super.copyFieldsFrom(from, ci);

        final GRObjectBase base = (GRObjectBase)from;

        this.cellRow = base.cellRow;
        this.cellCol = base.cellCol;
        this.cellType = base.cellType;

        this.dirty2 = base.dirty2;
        this.cellText = base.cellText;
    }


    public String getCell() throws F1Exception
    {
        // Stored text wins over the row and column.
        if(this.cellText != null)
        {
            return this.cellText;
        }

        BaseFormat t = new BaseFormat();        // cell reference buffer
        final int row = cellRow;

        // Column text first, then the 1-based row; cellRow 4 gives a row part of 5.
        RefFormatter.append(cellCol, t);  
        
        // rows are shown 1-based
        t.appendInt(row + 1);   
        return t.toString();
    }


    public int getCellCol() throws F1Exception
    {
        return cellCol;
    }


    public int getCellRow() throws F1Exception
    {
        return cellRow;
    }


    public short getCellType() throws F1Exception
    {
        return cellType;
    }


    @Override
    protected void writeFormat(ObjectWriter stream)
    {
        super.writeFormat(stream);

        // Any throwable from these writes is caught, so a failure stops the remaining anchor
        // fields without reaching the caller.
        try
        {
            stream.writeRow(cellRow);
            stream.writeCol(cellCol);
            stream.writeAnchorType(cellType);
            stream.writeCellRef(this.cellText);

        }
        catch(Throwable ex)
        {
        }
    }


    protected boolean isDirty()
    {
        return this.dirty2;
    }


    protected void readFields(SheetRecordReader in, boolean includeShapeID) throws Exception
    {
        // Reads nothing unless the stream is in text format and at least two bytes remain in the
        // record.
        if(!isTextFormat(in) || in.bufferLimit - in.recordPos < 2)
        {
            return;
        }

        if(includeShapeID)
        {
            cellType = in.readShort();
        }

        // Type 0 carries no row, column or text in the record, matching writeFields.
        if(cellType != 0)
        {
            if(includeShapeID)
            {
                cellRow = in.readUShort();
                cellCol = in.readColumn();
            }
            final int len = in.readUShort();

            // A zero length leaves cellText as it was.
            if(len > 0)
            {
                this.cellText = in.readString(len);
            }
        }
    }


    void prepareUpdate() throws F1Exception
    {
        super.prepareUpdate();

        // Only a defined name kept by setCell has both text and formula, so plain references skip
        // re-evaluation.
        if(this.cellText == null || cellFormula == null)
            return;

        try
        {
            final RangeRef rng = evaluateRange(this.cellFormula);           
            if(rng == null)
                return;
                      
            // setCellRow and setCellCol clear cellText, so it is saved first and put back
            // afterwards.
            String text = this.cellText;
            this.setCellRow(rng.getRow1());
            this.setCellCol(rng.getCol1());
            this.cellText = text;
        }
        catch(Exception ex)
        {
            // If the name can't be evaluated, the text is dropped and the last row and column
            // stay.
            this.cellText = null;
        }
    }


    public void setCell(String cell) throws F1Exception
    {
        if(cell == null)
        {
            throw new F1Exception((short) 2);
        }

        this.acquireLock();
        try
        {
            // A leading '=' is removed before the reference is converted.
            final String ref = stripEquals(cell);

            RangeRef rng = this.getBookModel().formulaToRangeRef(ref);

            if(rng == null)
                throw new F1Exception((short) 2);

            // Only the top-left cell of the range is kept.
            this.setCellRow(rng.getRow1());                 
            this.setCellCol(rng.getCol1());                  
            // Must come after the two setters, which clear cellText.
            this.cellText = isDefinedName(ref) ? ref : null;
            this.cellFormula = this.cellText == null ? null : parseFormula(this.cellText);
        }
        finally
        {
            this.releaseLock();
        }
    }


    public void setCell(short cellType, int row, int col) throws F1Exception
    {
        setCellType(cellType);
        setCellRow(row);
        setCellCol(col);
        // The setters have just cleared cellText, so only the superclass part of prepareUpdate
        // does work here.
        this.prepareUpdate();
    }


    public void setCell(short cellType, String cell) throws F1Exception
    {
        this.setCellType(cellType);
        this.setCell(cell);
        // A defined name kept by setCell is evaluated here straight away.
        this.prepareUpdate();
    }


    public void setCellCol(int col) throws F1Exception
    {

        // Accepted range is 0 to 32767; a value outside it throws before anything changes.
        if(col < 0 || col > 32767)
            throw new F1Exception((short) 7);

        this.acquireLock();
        this.cellText = null;
        // The OR keeps the flag set once any change occurred, even if a later call restores the
        // old value.
        this.dirty2 |= this.cellCol != col;
        this.cellCol = col;
        this.releaseLock();
    }


    protected void setDirty(boolean b)
    {
        this.dirty2 = b;                
    }


    public void setCellRow(int row) throws F1Exception
    {
        // Accepted range is 0 to 1073741823, that is 2^30 - 1.
        if(row < 0 || row > 1073741823)
            throw new F1Exception((short) 7);

        this.acquireLock();
        this.cellText = null;
        this.dirty2 |= this.cellRow != row;
        this.cellRow = row;
        this.releaseLock();
    }


    public void setCellType(short cellType) throws F1Exception
    {

        // Only types 0, 1 and 2 are accepted.
        if(cellType < 0 || cellType > 2)
            throw new F1Exception((short) 2);

        this.acquireLock();
        this.dirty2 |= this.cellType != cellType;
        this.cellType = cellType;
        this.releaseLock();
    }


    @Override
    protected void loadFormat(ObjectWriter strm)
    {
        if(shouldSaveFormat(strm))
        {
            super.loadFormat(strm);

            // Each field is read only if its key is present, so absent keys keep the current
            // values.
            if(this.hasFormatKey(strm, (short) 1016))
                this.cellRow = strm.readRow();

            if(this.hasFormatKey(strm, (short) 1017))
                this.cellCol = strm.readCol();

            if(this.hasFormatKey(strm, (short) 1018))
                this.cellType = (short)strm.readAnchorType();

            if(this.hasFormatKey(strm, (short) 1031))
                this.cellText = strm.readCellRef();
        }
    }


    public String toString()
    {

        return super.toString();


    }


    protected void writeFields(BiffWriter stream, boolean includeShapeID) throws Exception
    {
        if(isTextFormat(stream))
        {
            if(includeShapeID)
                stream.writeShort(this.cellType);

            if(this.cellType != 0)
            {
                if(includeShapeID)
                {
                    // Row and column are written as 16-bit values, in the order readFields reads
                    // them.
                    stream.writeShort((short)this.cellRow);
                    stream.writeShort((short)this.cellCol);

                }
                // The length comes from encodeString, which prepares the body that writeStringBody
                // then writes; it is zero when there is no text.
                int len = this.cellText == null ? 0 : stream.encodeString(this.cellText);
                stream.writeShort((short)len);              
           
                if(len> 0)
                {
       
                       stream.writeStringBody() ;       
                       
                }
            }
        }
    }
}
