/*
 * Adds fill, outline, a style index and horizontal and vertical flips to a drawing object. The
 * brush and pen are copied by content, drawn in computeBounds and used in hit testing. They are
 * saved and loaded with the record format: writeHeader writes fill, pen and one packed word that
 * readProperties reads back in the same order.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.MouseAction;
import com.f1j.paint.Brush;
import com.f1j.paint.Insets2;
import com.f1j.paint.Pen;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;

abstract class GRShapeObject extends GRObject
{
    Brush brush = new Brush();
    Pen pen = new Pen();
    /**
     * Stored in bits 2 to 9 of the packed word, so values from 0 to 255 survive a round trip.
     */
    short styleIndex;
    boolean flipH;
    boolean flipV;


    GRShapeObject(SheetImpl book)
    {
        super(book);
    }


    @Override
    void copyFieldsFrom(GRObject from, CopyInfo ci) throws F1Exception
    {
        super.copyFieldsFrom(from, ci);

        final GRShapeObject sh = (GRShapeObject)from;

        // Contents are copied into this object's own brush and pen so the two objects don't share
        // them.
        this.getBrush().copyFrom(sh.getBrush());
        this.getPen().copyFrom(sh.getPen());
        this.styleIndex = sh.styleIndex;
        this.flipH = sh.flipH;
        this.flipV = sh.flipV;
    }


    void computeBounds(final Painter painter, final ObjectHandle oh, final int x, final int y, Insets2 view1)
    {   
        painter.cellPainter.setBrush(this.getBrush());
        painter.cellPainter.setPen(this.pen);
        // Draws from the origin with x and y as the far corner, using the current brush and pen.
        painter.cellPainter.drawRectangle(0, 0, x, y);
    }  


    public Brush getBrush()
    {
        return this.brush;
    }


    @Override
    protected void writeFormat(ObjectWriter stream)
    {
        super.writeFormat(stream);

        // output object properties
        stream.writeBrush(brush);
        stream.writePen(pen);        
    }


    public Pen getPen()
    {
        return this.pen;
    }


    @Override
    boolean hitTestWithHandle(Controller controller, int x, int y, int handleSize, int sheetZoom, boolean isSel,
            MouseAction event)
    {
        this.hitType = 8;
        // Handles are tested only when selected. A filled shape or a control is hit anywhere
        // inside, an unfilled shape only near its edges.
        if(isSel && this.findHandleAt(controller, x, y, handleSize, sheetZoom, event) ||
                super.hitTest(handleSize, sheetZoom, x, y, this.getBrush().isHollow() && !isControlType()))
        {
            return true;
        }
        return false;
    }


    @Override
    int readProperties(SheetRecordReader stream) throws Exception
    {
        int restoreState = super.readProperties(stream);
        // Shape data follows only in text format or for a nonzero type, the same test writeHeader
        // uses.
        boolean readStyleIndex = (isTextFormat(stream) || getType() != 0);

        if(!readStyleIndex)
        {
            return restoreState;
        }

        // read begin shape attr
        this.readBrush(stream, this.getBrush());
        this.readPen(stream, this.getPen());            
        // In text mode while the stream is in progress, the packed word isn't read and the earlier
        // style and flips stay.
        if(isTextMode(stream) && stream.inProgress)
            ;
        else
        {
            int ltag = stream.readUShort();
            // For ltag 0x17 this gives style index 5 with both flips set.
            this.styleIndex = (short)((ltag & 0x3fc) >> 2);
            this.flipH = (ltag & 1) != 0;
            this.flipV = (ltag & 2) != 0;
        }
        return restoreState;
    }


    @Override
    protected void loadFormat(ObjectWriter strm)
    {
        if(shouldSaveFormat(strm))
        {
            super.loadFormat(strm);

            if(strm.hasBrush())
                strm.readBrush(brush);
            if(strm.hasPen())
                strm.readPen(pen);
        }
    }


    public String toString()
    {

        return super.toString();


    }


    @Override
    protected boolean writeHeader(BiffWriter stream) throws Exception
    {
        if(super.writeHeader(stream) == false)
            return false;

        if(isTextFormat(stream) || getType() != 0)
        {
            this.writeFill(stream, this.getBrush());
            writePen(stream, this.getPen());

            // style index
            short lval = (short)(this.styleIndex << 2);
            if(this.flipH)
                lval |= 1;
            if(this.flipV)
                lval |= 2;


            stream.writeShort(lval);
        }
        return true;
    }


}
