package com.f1j.spreadsheet;

import com.zenvarix.util.F1Exception;

/**
 * The settings of a sheet's rows (or columns): for each index its size, format, visibility and
 * outline level, kept as a chain of ColumnBlock runs that covers 0..max from head on.
 */
public class ColumnTable {
  final SheetImpl sheet;
  ColumnBlock head;
  int max;
  int defaultSize;
  int headerSize;
  /** Rows follow their contents unless a height is set. */
  boolean autoSize;
  /** Outline summaries stand before their details (above the rows, left of the columns). */
  boolean summaryFirst;
  /** Outline levels changed since the outline was last laid out. */
  boolean outlineDirty;
  /** The deepest outline level of any index. */
  int maxLevel;
  /** The standard column width as the file gives it, converted with the other sizes. */
  int standardWidth;
  /** The block reached by first and next. */
  ColumnBlock current;

  public ColumnTable(SheetImpl sheet) {
    this.sheet = sheet;
  }

  /** Starts the table over: indexes 0..max, all of size defaultSize in the book's default format. */
  public void init(int max, int defaultSize, int headerSize, boolean autoSize) {
    this.max = max;
    this.defaultSize = defaultSize;
    this.headerSize = headerSize;
    this.autoSize = autoSize;
    // One block over 0..max. Every method relies on the chain covering 0..max from head with no
    // gaps.
    head = new ColumnBlock(0, max);
    head.size = defaultSize;
    head.autoSize = autoSize;
    head.format = sheet.m_book != null ? sheet.m_book.getDefaultFormat() : null;
    outlineDirty = true;
    maxLevel = 0;
  }

  public void clear() {
    init(max, defaultSize, headerSize, autoSize);
  }

  /** Starts a walk over the blocks at the first one. */
  public boolean first() {
    current = head;
    return current != null;
  }

  /** Moves the walk to the next block; false after the last. */
  public boolean next() {
    current = current.next;
    return current != null;
  }

  /** Gives the blocks of first..last the formats that filler makes of theirs. */
  public void applyFiller(int first, int last, FormulaFiller filler) throws F1Exception {
    // range makes a block start at first and one end at last, so the walk stops at the block past
    // last. That block is null when last is max.
    for (ColumnBlock b = range(first, last); b != null && b.first <= last; b = b.next)
      b.format = filler.resolveFormula(b.format);
    // Blocks that now hold the same format merge again.
    join();
  }

  public ColumnBlock firstBlock() {
    return head;
  }

  /** The block that holds index. */
  public ColumnBlock getBlock(int index) {
    ColumnBlock b = head;
    // Linear walk. An index below 0 gives head, and one past max gives the last block.
    while (b.next != null && b.last < index)
      b = b.next;
    return b;
  }

  /**
   * True when the format of every block locks its cells, so on a protected sheet no empty cell is
   * unlocked by this table's formats.
   */
  public boolean isEnabled(BookImpl book) {
    for (ColumnBlock b = head; b != null; b = b.next) {
      CellStyle f = b.format != null ? b.format : book.getDefaultFormat();
      if (f != null && !f.locked)
        return false;
    }
    return true;
  }

  public int getDefaultSize() {
    return defaultSize;
  }

  /** Sets the default size; the indexes that keep the default take it. */
  public void setDefaultSize(int size, boolean autoSize) {
    defaultSize = size;
    this.autoSize = autoSize;
    for (ColumnBlock b = head; b != null; b = b.next) {
      if (b.isDefault) {
        b.size = size;
        b.autoSize = autoSize;
      }
    }
    join();
  }

  public int getHeaderSize() {
    return headerSize;
  }

  /** The size of index as shown: 0 when hidden. */
  public int getSize(int index) {
    ColumnBlock b = getBlock(index);
    return b.hidden ? 0 : b.size;
  }

  public int getOutlineLevel(int index) {
    return getBlock(index).level;
  }

  /** 1 when index is the summary of a group of details at a deeper level, else 0. */
  public short getOutlineType(int index) {
    // The detail lies next to the summary on the details' side. With summaryFirst false, index 5
    // has detail 4, and level 2 at 4 against 1 at 5 gives 1.
    int detail = summaryFirst ? index + 1 : index - 1;
    if (detail < 0 || detail > max)
      return 0;
    return (short) (getBlock(detail).level > getBlock(index).level ? 1 : 0);
  }

  /**
   * The outline button at index: 0 none, 1 for a summary whose details are shown, 2 for one whose
   * details are collapsed.
   */
  public short getOutlineButton(int index) {
    if (getOutlineType(index) != 1)
      return 0;
    return (short) (getBlock(index).collapsed ? 2 : 1);
  }

  /**
   * Collapses (collapse true) or expands the group whose summary is index, and returns the index
   * of the detail next to the summary.
   */
  public int toggleOutline(int index, boolean collapse) {
    setCollapsed(index, collapse);
    return summaryFirst ? index + 1 : index - 1;
  }

  /**
   * Shows the outline down to the given level button (0 the first): details deeper than level
   * are hidden, the others shown; a summary is collapsed when its details are hidden.
   */
  public void showOutlineLevel(int level) {
    for (ColumnBlock b = head; b != null; b = b.next) {
      if (b.level > 0)
        b.hidden = b.level > level;
    }
    for (ColumnBlock b = head; b != null; b = b.next) {
      // The summary of a block is the index just past its details: before it when summaryFirst,
      // else after it.
      int summary = summaryFirst ? b.first - 1 : b.last + 1;
      if (b.level > 0 && summary >= 0 && summary <= max && getBlock(summary).level < b.level)
        range(summary, summary).collapsed = b.hidden;
    }
    outlineDirty = true;
    join();
  }

  public void setSummaryFlag(boolean summaryFirst) {
    this.summaryFirst = summaryFirst;
    outlineDirty = true;
  }

  /**
   * Gives first..last the size, or keeps theirs when size is negative; they no longer follow the
   * default, and follow their contents only when auto is set.
   */
  public void setSize(int first, int last, int size, boolean hidden, boolean auto) {
    // A negative size keeps each block's size, so only autoSize and isDefault change.
    for (ColumnBlock b = range(first, last); b != null && b.first <= last; b = b.next) {
      if (size >= 0)
        b.size = size;
      b.autoSize = auto;
      b.isDefault = false;
    }
    join();
  }

  /** Sets the headings' size: the row headings' width, or the column headings' height. */
  public void resetSize(int size) {
    headerSize = size;
  }

  /** Gives index the default size again. */
  public void resetToDefault(int index) {
    ColumnBlock b = range(index, index);
    b.size = defaultSize;
    b.autoSize = autoSize;
    b.isDefault = true;
    join();
  }

  /**
   * Lets index follow its contents again, from the default size: a row takes the height of its
   * tallest font, in the proportion of the default height to the default font.
   */
  public void autoFit(int index, boolean wrap) {
    ColumnBlock b = range(index, index);
    b.autoSize = true;
    b.size = defaultSize;
    b.isDefault = true;
    // Only the sheet's row table measures fonts. Rows past sheet.count have no CellRow, so they
    // keep the default.
    CellRow row = this == sheet.m_rowInfo && index < sheet.count ? sheet.rows[index] : null;
    for (int c = 0; row != null && c < row.count; c++) {
      Cell cell = row.cells[c];
      int size = cell == null ? 0
          : cell.format.font.size * defaultSize / sheet.m_book.getDefaultFont().size;
      // Only a taller font raises the size. Once it does, the row no longer follows the default.
      if (size > b.size) {
        b.size = size;
        b.isDefault = false;
      }
    }
    join();
  }

  /**
   * Hides or shows first..last. A size of 0 counts as hidden too (SheetImpl.isRowHidden), so an
   * index of size 0 is shown at the default size.
   */
  public void setFlag(int first, int last, boolean hidden) {
    for (ColumnBlock b = range(first, last); b != null && b.first <= last; b = b.next) {
      b.hidden = hidden;
      // A shown index of size 0 would still count as hidden, so it takes the default size back.
      if (!hidden && b.size == 0) {
        b.size = defaultSize;
        b.autoSize = autoSize;
        b.isDefault = true;
      }
    }
    join();
  }

  public void setFormat(int first, int last, CellStyle format) {
    for (ColumnBlock b = range(first, last); b != null && b.first <= last; b = b.next)
      b.format = format;
    join();
  }

  /**
   * Takes the settings read for first..last: visibility and format. lotus, inherit, wrap, shrink
   * and locked are held by the format itself.
   */
  public void setFormat(int first, int last, boolean hidden, boolean lotus, int inherit,
      CellStyle format, int wrap, boolean shrink, boolean locked) {
    for (ColumnBlock b = range(first, last); b != null && b.first <= last; b = b.next) {
      b.hidden = hidden;
      b.format = format;
    }
    join();
  }

  /** Takes every setting of first..last as a ROW or COLINFO record of a workbook file gives them. */
  public void setRead(int first, int last, boolean isDefault, boolean autoSize, int size,
      CellStyle format, int level, boolean collapsed, boolean hidden) {
    for (ColumnBlock b = range(first, last); b != null && b.first <= last; b = b.next) {
      b.isDefault = isDefault;
      b.autoSize = autoSize;
      b.size = size;
      b.format = format;
      b.level = level;
      b.collapsed = collapsed;
      b.hidden = hidden;
    }
    outlineDirty = true;
    join();
  }

  /** With relative, level is added to each index's level (kept within the format's 0 to 7). */
  public void setOutlineLevel(int first, int last, int level, boolean relative) {
    for (ColumnBlock b = range(first, last); b != null && b.first <= last; b = b.next)
      b.level = relative ? Math.max(0, Math.min(7, b.level + level)) : level;
    outlineDirty = true;
    join();
  }

  /** Collapses or expands the group whose summary is index: its details are hidden or shown. */
  public void setCollapsed(int index, boolean collapsed) {
    int level = getBlock(index).level;
    range(index, index).collapsed = collapsed;
    int step = summaryFirst ? 1 : -1;
    int first = index + step;
    int end = first;
    // Walks away from the summary while the levels are deeper than its own. With summaryFirst
    // false, summary 10 at level 0 and rows 7..9 at level 1, end goes 9, 8, 7, 6 and steps back to
    // 7.
    while (end >= 0 && end <= max && getBlock(end).level > level)
      end += step;
    end -= step;
    // False when the index next to the summary is no deeper, so there are no details to hide or
    // show.
    if (step > 0 ? end >= first : end <= first) {
      setFlag(Math.min(first, end), Math.max(first, end), collapsed);
      // Expanding shows every detail, so nested groups still marked collapsed are hidden again
      // through their own summaries.
      for (int i = Math.min(first, end); !collapsed && i <= Math.max(first, end); i++)
        if (getBlock(i).collapsed) // a group inside, collapsed, keeps its details hidden
          setCollapsed(i, true);
    }
    join();
  }

  /** Moves the settings of n indexes from src to dest; the indexes left behind get the defaults. */
  public void move(int dest, int src, int n) {
    // Nothing to move when src lies past max. Indexes moved past max are dropped at the apply
    // below.
    if (n <= 0 || dest == src || src > max)
      return;
    int last = Math.min(src + n - 1, max);
    ColumnBlock moved = null;
    ColumnBlock tail = null;
    // The moved settings are copied out before the chain changes, since src and dest may overlap.
    for (ColumnBlock b = getBlock(src); b != null && b.first <= last; b = b.next) {
      ColumnBlock c = b.copy(Math.max(b.first, src) + dest - src, Math.min(b.last, last) + dest - src);
      if (tail == null)
        moved = c;
      else
        tail.next = c;
      tail = c;
    }
    // head.copy only gives a block to fill; every setting is overwritten below.
    ColumnBlock defaults = head.copy(0, 0);
    defaults.size = defaultSize;
    defaults.autoSize = autoSize;
    defaults.isDefault = true;
    defaults.hidden = false;
    defaults.level = 0;
    defaults.collapsed = false;
    defaults.format = sheet.m_book != null ? sheet.m_book.getDefaultFormat() : head.format;
    // The source is reset before the copies land, so where dest overlaps src the moved settings
    // win.
    apply(src, last, defaults);
    for (ColumnBlock c = moved; c != null; c = c.next)
      if (Math.max(c.first, 0) <= Math.min(c.last, max))
        apply(Math.max(c.first, 0), Math.min(c.last, max), c);
    outlineDirty = true;
    join();
  }

  /** A table with this one's settings; copied into another book, its formats are that book's. */
  public ColumnTable copy(SheetCopier copier) throws F1Exception {
    ColumnTable t = new ColumnTable(sheet);
    t.max = max;
    t.defaultSize = defaultSize;
    t.headerSize = headerSize;
    t.autoSize = autoSize;
    t.summaryFirst = summaryFirst;
    t.outlineDirty = true;
    t.maxLevel = maxLevel;
    ColumnBlock tail = null;
    for (ColumnBlock b = head; b != null; b = b.next) {
      ColumnBlock c = b.copy(b.first, b.last);
      if (copier != null && copier.isCrossBook() && c.format != null)
        c.format = (CellStyle) copier.targetBook.cellFormats.translate(copier.sourceBook.cellFormats, c.format, copier);
      if (tail == null)
        t.head = c;
      else
        tail.next = c;
      tail = c;
    }
    return t;
  }

  /** Takes every setting of src. */
  public void copyFrom(ColumnTable src, SheetCopier copier) throws F1Exception {
    // Working from a copy keeps src's blocks unshared. standardWidth is not part of copy, so it is
    // taken from src directly.
    ColumnTable t = src.copy(copier);
    max = t.max;
    defaultSize = t.defaultSize;
    headerSize = t.headerSize;
    autoSize = t.autoSize;
    summaryFirst = t.summaryFirst;
    maxLevel = t.maxLevel;
    standardWidth = src.standardWidth;
    head = t.head;
    outlineDirty = true;
  }

  /**
   * Gives the count indexes from first on the settings of srcCount indexes of src from srcFirst
   * on, repeated when the target is longer.
   */
  public void copyFrom(int first, int count, int srcFirst, int srcCount, ColumnTable src,
      SheetCopier copier) throws F1Exception {
    if (srcCount <= 0)
      return;
    int srcLast = srcFirst + srcCount - 1;
    // Block by block from a copy of src, so a whole sheet's rows take no per-index work.
    ColumnBlock from = src.copy(copier).getBlock(srcFirst);
    // The whole source run lies in one block, so one apply covers the target.
    if (from.last >= srcLast)
      apply(first, Math.min(first + count - 1, max), from);
    else
      for (int start = first; start < first + count && start <= max; start += srcCount)
        for (ColumnBlock b = from; b != null && b.first <= srcLast; b = b.next) {
          int lo = start + Math.max(b.first, srcFirst) - srcFirst;
          int hi = Math.min(start + Math.min(b.last, srcLast) - srcFirst,
              Math.min(first + count - 1, max));
          // Later blocks would start further on, so none of them fits either.
          if (lo > hi)
            break;
          apply(lo, hi, b);
        }
    outlineDirty = true;
    join();
  }

  /** Gives the indexes first..last the settings of from, as one block. */
  private void apply(int first, int last, ColumnBlock from) {
    // after is null when last is max, and b then ends the chain. b.next = after drops the blocks
    // that lay inside first..last. No join here; callers join.
    ColumnBlock after = split(last + 1);
    ColumnBlock b = split(first);
    b.last = last;
    b.next = after;
    b.size = from.size;
    b.format = from.format;
    b.hidden = from.hidden;
    b.autoSize = from.autoSize;
    b.isDefault = from.isDefault;
    b.level = from.level;
    b.collapsed = from.collapsed;
  }

  /** Splits the blocks so that one starts at first and one ends at last; returns the first. */
  private ColumnBlock range(int first, int last) {
    split(last + 1);
    return split(first);
  }

  /** Makes a block start at index and returns it (null past max). */
  private ColumnBlock split(int index) {
    // Callers stop their walks on this null.
    if (index > max)
      return null;
    ColumnBlock b = getBlock(index);
    if (b.first == index)
      return b;
    // The new tail block takes b's settings; b keeps them too and now ends at index - 1.
    ColumnBlock rest = b.copy(index, b.last);
    rest.next = b.next;
    b.last = index - 1;
    b.next = rest;
    return rest;
  }

  /** Brings the chain up to date: joins the blocks that agree and counts the outline levels. */
  public void invalidate() {
    join();
  }

  /** Joins neighbouring blocks whose settings agree, and finds the deepest outline level. */
  private void join() {
    // head is never null once init has run. maxLevel is counted again on every join.
    ColumnBlock b = head;
    maxLevel = b.level;
    while (b.next != null) {
      maxLevel = Math.max(maxLevel, b.next.level);
      // b does not advance after a merge, so a run of several equal blocks folds into one.
      if (b.sameSettings(b.next)) {
        b.last = b.next.last;
        b.next = b.next.next;
      } else {
        b = b.next;
      }
    }
  }
}
