package com.f1j.spreadsheet;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;

/**
 * A value the engine computes: a number, text, logical or error, an array, or a reference to one
 * or more ranges of cells.
 */
public interface CellRange {
  /**
   * The is* tests tell which kind of value this is before the range accessors are used.
   */
  boolean isCell();

  boolean isRange();

  boolean isMultiRange();

  boolean isArray();

  boolean isReference();

  boolean isEmpty();

  boolean isText();

  boolean isTrue();

  double getNumber();

  /**
   * The sheet, first row and column, and the counts together describe a reference's range.
   */
  SheetImpl getSheet();

  int getRow1();

  int getCol1();

  int getRowCount();

  int getColCount();

  /** The number of values in the range or array. */
  int getCount();

  /** The value at the given offsets into the range or array. */
  CellValue getElement(int row, int col);

  /** Copies this value, resolved to a single cell's value, into other. */
  void copyTo(CellValue other);

  /** Makes this value a copy of other. */
  void copyFromAny(CellRange other);

  void clear();

  void setText(String text);

  /** Takes the label format used when the value is shown as text. */
  void setLabel(BaseFormat format);

  void appendText(BaseFormat buffer);

  RangeRef getRangeRef();

  /** Puts the referenced range into bounds; false when this is no single range. */
  boolean collectRange(Bounds bounds);

  /** Puts the referenced ranges and their sheet into list; false when this is no reference. */
  boolean collectRanges(RangeList list);
}
