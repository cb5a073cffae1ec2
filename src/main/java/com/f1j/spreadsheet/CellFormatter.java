package com.f1j.spreadsheet;

import com.zenvarix.util.FormatOptions;

// Applies a format to a range of cells
class CellFormatter
    extends RangeOperation
{
    FormatOptions format;

    CellFormatter(SheetImpl sheet, Bounds range, FormatOptions format)
    {
        super(sheet, range);
        this.format = format;
    }

    /**
     * Only the format is set; formatSet marks it as present so other style fields stay unchanged.
     */
    void apply(CellStyle cs)
    {
        cs.numberFormat = this.format;
        cs.formatSet = true;
    }
}
