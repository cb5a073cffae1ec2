package com.f1j.spreadsheet;

import com.zenvarix.util.F1Exception;

/**
 * An operation on the format of every cell of a range: run gives each cell a copy of its format
 * changed by apply, entered in the book's format table.
 */
abstract class RangeOperation {
  final SheetImpl sheet;
  final Bounds range;

  RangeOperation(SheetImpl sheet, Bounds range) {
    this.sheet = sheet;
    this.range = range;
  }

  /** Changes style, a copy of a cell's format. */
  abstract void apply(CellStyle style);

  /** Applies the operation over the range; with notify, the views are told. */
  void run(boolean notify) throws F1Exception {
    RangeCursor cursor = new RangeCursor(sheet, range);
    if (cursor.first()) {
      do {
        // apply changes a clone, never the format the cell held, so other cells that hold that
        // format keep it.
        CellStyle style = (CellStyle) cursor.cell.format.clone(BookImpl.sharedContext);
        apply(style);
        // The cell keeps what addFormat returns.
        cursor.cell.format = sheet.m_book.addFormat(style);
      } while (cursor.next());
    }
    // The views are told once, after the whole range.
    if (notify)
      sheet.notifySheetChanged(false, true);
  }
}
