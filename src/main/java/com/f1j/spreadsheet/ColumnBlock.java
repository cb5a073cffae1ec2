package com.f1j.spreadsheet;

/**
 * A run of rows or columns, first..last, that share size, format, visibility and outline level.
 * The blocks of a ColumnTable cover its indexes without gaps, in order through next.
 */
public class ColumnBlock {
  int first;
  int last;
  /** Height of a row or width of a column, in the table's units. */
  int size;
  CellStyle format;
  boolean hidden;
  /** A row whose height follows its contents. */
  boolean autoSize;
  /** The size is the table's default, not one set for these indexes. */
  boolean isDefault = true;
  int level;
  boolean collapsed;
  /**
   * The next block, starting at last + 1, or null after the block that ends at max.
   */
  ColumnBlock next;

  ColumnBlock(int first, int last) {
    this.first = first;
    this.last = last;
  }

  /** A copy of this block's settings over first..last. */
  ColumnBlock copy(int first, int last) {
    ColumnBlock b = new ColumnBlock(first, last);
    b.size = size;
    b.format = format;
    b.hidden = hidden;
    b.autoSize = autoSize;
    b.isDefault = isDefault;
    b.level = level;
    b.collapsed = collapsed;
    return b;
  }

  /**
   * Format is compared by identity, so blocks join only when they hold the very same CellStyle.
   * first, last and next are left out because they are what join merges.
   */
  boolean sameSettings(ColumnBlock b) {
    return size == b.size && format == b.format && hidden == b.hidden && autoSize == b.autoSize
        && isDefault == b.isDefault && level == b.level && collapsed == b.collapsed;
  }
}
