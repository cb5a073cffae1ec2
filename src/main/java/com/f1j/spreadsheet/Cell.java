/*
 * Holds one cell's value, inherited from CellValue, together with its CellStyle and a short of
 * flag bits, and keeps per-character font runs in step with that style. Copying goes from copy to
 * copyFormulaState to setRunsFrom to setRuns. Within one book the style and runs are reused.
 * Across books the style and each run font are translated into the target book's tables. setRuns
 * chooses whether runs stay on a RichString or collapse into the style's font, and setFont interns
 * the changed style in the book's cellFormats. The formula and position methods here return null
 * or -1, or do nothing.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.FontRuns;
import com.f1j.paint.FontSpec;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.Obj;
import com.zenvarix.util.RichString;

import java.io.Serializable;

public class Cell extends CellValue implements Serializable
{
    public final transient SheetImpl sheet;
    public CellStyle format;
    public short flags;
    public char formatIndex;
    public char cachedIndex;

    public Cell(SheetImpl sheet, CellStyle format)
    {
        super();
        this.sheet = sheet;
        this.format = format;
        // Starts at 65535, the largest char value.
        this.cachedIndex = 65535;
    }

    /** The cell's formula; a cell of a plain value has none. */
    public Formula getFormula()
    {
        return null;
    }

    /** True for a cell of an array formula. */
    public boolean isArray()
    {
        Formula f = getFormula();
        return f != null && f.isArray();
    }

    public void clearValue()
    {
        super.text = null;
        super.type = 0;
        super.number = 0.0;
        // -2049 is every bit except 2048, so only that bit is cleared.
        this.flags = (short)(this.flags & -2049);
    }

    public Obj clone(CopyInfo info) throws F1Exception
    {
        SheetCopier copier = (SheetCopier)info;
        // The style starts null; copyFormulaState fills it in before the copy is returned.
        Cell copy = new Cell(copier.targetSheet, (CellStyle)null);
        copy.copy(this, info);
        return copy;
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception
    {
        Cell source = (Cell)obj;
        super.setValue(source);
        // Only bits 4096 and 8192 (12288) come from the source; setRuns sets bit 2048 again when
        // more than one run is applied.
        this.flags = (short)(source.flags & 12288);
        this.copyFormulaState(source, (SheetCopier)info);
    }

    private final void copyFormulaState(Cell source, SheetCopier copier) throws F1Exception
    {
        FontRuns runs;
        if (!copier.isCrossBook())
        {
            // In the same book the style object is shared as is, and the source's runs are applied
            // directly.
            this.format = source.format;
            if (((this.flags | source.flags) & 2048) != 0)
            {
                runs = source.getArrayValue();
                this.setRuns(runs);
            }
        }
        else
        {
            // Across books the style is mapped to its counterpart in the target book's cellFormats
            // table.
            this.format = (CellStyle)copier.targetBook.cellFormats.translate(copier.sourceBook.cellFormats, source.format, copier);
            if (((this.flags | source.flags) & 2048) != 0)
            {
                // Strips any runs from the text taken over by setValue before the translated runs
                // are applied.
                this.setRuns((FontRuns)null);
                runs = source.getArrayValue();
                if (runs != null)
                {
                    this.setRunsFrom(runs, copier);
                }
            }
        }

    }

    public void setRunsFrom(FontRuns runs, SheetCopier copier) throws F1Exception
    {
        if (copier.isCrossBook())
        {
            // Works on a copy so translating fonts leaves the source's runs object unchanged.
            FontRuns copy = new FontRuns();
            copy.copyFrom(runs);

            int index = runs.getCount();
            while (index-- > 0)
            {
                // Each run font is replaced by its counterpart in the target book's font table.
                copy.setFont(index, (FontSpec)copier.targetBook.fonts.translate(copier.sourceBook.fonts, copy.getFont(index), copier));
            }

            runs = copy;
        }

        this.setRuns(runs);
    }

    public void assignFrom(CellValue value)
    {
        // When bit 2048 is set, the runs on the newly taken text are dropped after the value is
        // copied.
        super.setValue(value);
        if ((this.flags & 2048) != 0)
        {
            super.text.setRuns((FontRuns)null);
        }

    }

    public int getRowIndex()
    {
        return -1;
    }

    public void writeRecord(byte[] buffer, int offset)
    {
        // Type 1 writes its number bytes; every other type writes an 8-byte record with bytes 0 to
        // 5 zeroed and bytes 6 and 7 set to -1.
        if (super.type == 1)
        {
            this.writeNumberBytes(buffer, offset);
        }
        else
        {
            int index = 6;
            while (index-- > 0)
            {
                buffer[offset + index] = 0;
            }

            buffer[offset + 7] = -1;
            buffer[offset + 6] = -1;
            // Type 2 keeps the zeroed bytes; type 3 stores 1 in byte 0 and, in byte 2, 1 when
            // number is nonzero or 0 otherwise; type 4 stores 2 and the error code.
            if (super.type != 2)
            {
                if (super.type == 3)
                {
                    buffer[offset] = 1;
                    buffer[offset + 2] = (byte)(super.number != 0.0 ? 1 : 0);
                }
                else if (super.type == 4)
                {
                    buffer[offset] = 2;
                    buffer[offset + 2] = (byte)this.getErrorCode();
                }
            }

        }
    }

    public Formula getChangeContext()
    {
        return null;
    }

    public int getColIndex()
    {
        return -1;
    }

    public FontRuns getArrayValue()
    {
        return super.type == 2 ? super.text.getRuns() : null;
    }

    public final FormatOptions getFormat()
    {
        // format must be set; a cell made by clone gets its style only when copy runs.
        return this.format.numberFormat;
    }

    public boolean isVolatile()
    {
        return false;
    }

    public final boolean isHidden()
    {
        return this.sheet.m_hiddenState != 0;
    }

    public void setFont(FontSpec font)
    {
        CellStyle style;
        try
        {
            // The clone leaves the current style, which other cells may share, untouched, and
            // intern returns the book's entry equal to the edited style; if any step throws,
            // format stays as before.
            style = (CellStyle)this.format.clone(BookImpl.sharedContext);
            style.font = font;
            CellStyle shared = (CellStyle)this.sheet.m_book.cellFormats.intern(style);
            this.format = shared;
        }
        catch (Throwable e)
        {
        }

    }

    /** Gives a formula cell its formula; a cell of a plain value keeps none. */
    public void setFormula(Formula formula)
    {
    }

    /** Marks the cell's formula, where it has one, as in use. */
    public void recalc()
    {
        Formula f = getFormula();
        if (f != null)
            f.recalc();
    }

    public void invalidate()
    {
    }

    public void setPosition(int row, int col)
    {
    }

    public void setBlock(RichString block)
    {
        super.text = block;
        super.type = 2;
        this.flags |= 2048;
    }

    public boolean isShared()
    {
        return false;
    }

    public void setRuns(FontRuns runs)
    {
        // Runs with two or more fonts stay on the text as rich text; null or single-font runs are
        // removed from the text.
        if (runs != null && runs.getCount() > 1)
        {
            // flag 0x800: the text value carries its own font runs
            if ((this.flags & 2048) == 0)
            {
                // The new RichString takes over the current text's chars array and length, so text
                // must be non-null here.
                RichString richText = new RichString();
                ((BaseFormat)richText).chars = super.text.chars;
                richText.length = super.text.length;
                richText.runs = runs;
                super.text = richText;
                this.flags |= 2048;
            }
            else
            {
                super.text.setRuns(runs);
            }
        }
        else
        {
            if (super.text != null)
            {
                super.text.setRuns((FontRuns)null);
            }

            // A single run becomes the cell's style font; for example, one bold run on a cell with
            // a plain style font calls setFont, while a run equal to the style font changes
            // nothing.
            if (runs != null && runs.getCount() == 1)
            {
                FontSpec font = runs.getFont(0);
                if (!this.format.font.equals(font))
                {
                    this.setFont(font);
                }
            }
        }

    }

    /**
     * Marks the style and, for rich text, every run font as in use, so compacting keeps them.
     */
    void updateDependents()
    {
        this.format.markUsed();
        if ((this.flags & 2048) != 0)
        {
            FontRuns runs = super.text.getRuns();
            if (runs != null)
            {
                int index = runs.getCount();

                while (index-- > 0)
                {
                    FontSpec font = runs.getFont(index);
                    font.markUsed();
                }
            }
        }

    }
}
