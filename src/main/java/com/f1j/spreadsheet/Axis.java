package com.f1j.spreadsheet;

/**
 * The layout of a sheet view along one direction, rows or columns: where the outline band, the
 * heading band, the frozen entries and the scrolling entries lie in pixels. Pixel ends are
 * inclusive. spans holds the shown entries in pixel order, the frozen ones first; each span's
 * index is the row or column it shows. When printing, the entries shown are the repeated titles
 * and then the range set with setFirst and setLast.
 */
class Axis {
  /** The pixel range of the view, set by the painter. */
  int viewStart;
  int viewEnd;

  int outlineStart;
  int outlineEnd;
  int outlineLevels;
  int headerStart;
  int headerEnd;
  /** The end of the frozen entries; headerEnd when none is frozen. */
  int frozenEnd;
  int frozenCount;
  /** The pixels of the scrolling entries. */
  int paneStart;
  int paneEnd;
  /** The end of the last shown entry. */
  int clientEnd;

  /**
   * Span objects are reused from one layout to the next; only the first spanCount are current.
   */
  SpanRange[] spans = new SpanRange[0];
  int spanCount;
  /** The row or column of each span, for the row cache. */
  int[] indexMap = new int[0];

  /** The first scrolling entry asked for, and the first and number of those shown. */
  int firstIndex;
  int firstScrollIndex;
  int scrollCount;
  /** The last row or column the view may show. */
  int limitIndex;
  /** The last row or column laid out by validate (Painter.fitsShortRange). */
  int maxIndex;

  boolean needsLayout = true;
  /** The size of all shown entries, or a fixed size when fixedSize is set. */
  int extent;
  boolean fixedSize;
  int fixedExtent;

  /** Printing: the page size, and the range of entries laid out on one page by layoutPage. */
  int pageExtent;
  int pageFirst;
  int pageLast;

  /** The pixels of the range found by findRange. */
  int rangeStart;
  int rangeEnd;

  private Painter painter;
  private boolean rowAxis;
  private boolean printMode;
  private int indexLimit;
  private int minIndex;
  private int first;
  /**
   * Until setLast, last is -1, so a print layout shows no scrolling entries.
   */
  private int last = -1;
  private int repeatFirst;
  private int repeatLimit;
  private int spanStart;
  private int spanEnd;
  private int locatedIndex;
  private int locatedOffset;

  /** Far pixel positions stop the walk over entries outside the view. */
  private static final int FAR = 32000;

  /**
   * Binds the axis to its painter; maxIndex is the largest row or column there is.
   */
  void init(Painter painter, boolean rowAxis, boolean printMode, int maxIndex,
      boolean fitToPage) {
    this.painter = painter;
    this.rowAxis = rowAxis;
    this.printMode = printMode;
    this.indexLimit = maxIndex;
    // The view may show every entry until setLimits narrows it.
    this.limitIndex = maxIndex;
    this.minIndex = 0;
    needsLayout = true;
  }

  boolean isPrintMode() {
    return printMode;
  }

  /** The sizes of the entries; the painter's metrics are named the other way round. */
  AxisMetrics getMetrics() {
    return rowAxis ? painter.columnRuns : painter.rowRuns;
  }

  void setFirstIndex(int index) {
    firstIndex = index;
    needsLayout = true;
  }

  void setFrozenCount(int count) {
    frozenCount = count;
    needsLayout = true;
  }

  void setLimits(int min, int max) {
    // Clamped: a minimum below 0 becomes 0, a maximum past the largest entry becomes it.
    minIndex = Math.max(0, min);
    limitIndex = Math.min(indexLimit, max);
    needsLayout = true;
  }

  /** The heading size comes from the metrics; a new one lays the axis out again. */
  void setHeaderSize(int size) {
    needsLayout = true;
  }

  int getMinIndex() {
    return minIndex;
  }

  int getMaxIndex() {
    return limitIndex;
  }

  /** The last entry the view may scroll to. */
  int getLastScrollIndex() {
    return limitIndex;
  }

  /** The first scrolling entry shown. */
  int firstVisible() {
    return firstScrollIndex;
  }

  boolean isInvalid() {
    return needsLayout;
  }

  void invalidateLayout() {
    needsLayout = true;
  }

  /** True when the entry is not hidden. */
  boolean isVisible(int index) {
    return index >= minIndex && index <= limitIndex && size(index) > 0;
  }

  private int size(int index) {
    return getMetrics().sizeInPixels(index);
  }

  /** The entry after index; a hidden one is passed with the rest of its block, hidden with it. */
  int next(int index) {
    // A shown entry steps by one; a hidden one jumps to the entry edgeIndex gives.
    return size(index) > 0 ? index + 1 : getMetrics().edgeIndex(index, true);
  }

  /** Printing: the range of entries the pages are laid out from. */
  void setFirst(int index) {
    first = index;
    needsLayout = true;
  }

  void setLast(int index) {
    last = index;
    needsLayout = true;
  }

  /** Printing: the title entries from first up to, not including, limit repeat on each page. */
  void setRepeated(int first, int limit) {
    repeatFirst = first;
    repeatLimit = limit;
    needsLayout = true;
  }

  /**
   * Printing: takes the entries from the first one set that fit on a page, after the heading and
   * the repeated titles, into pageFirst and pageLast; a page holds at least one entry. Unless the
   * print fits the pages, a manual page break (the first entry of a new page) ends the page.
   */
  void layoutPage() {
    // The room left for the page's entries: a page of 1000 with a heading of 20 and titles of 30
    // and 25 leaves 925.
    int room = pageExtent - headerPixels();
    for (int i = repeatFirst; i < repeatEnd(); i++)
      room -= size(i);
    int end = last;
    SheetSettings2 settings = painter.sheet.getPageBreaks();
    if (!settings.isFitToPage()) {
      // Searching from first + 1: a break on first itself starts this page rather than ending it.
      int pageBreak = (rowAxis ? settings.getRowBreaks() : settings.getColBreaks()).findAtOrAfter(first + 1);
      // A break is the first entry of the next page, so the page ends just before it; breaks past
      // last are ignored.
      if (pageBreak > 0 && pageBreak <= end)
        end = pageBreak - 1;
    }
    pageFirst = first;
    pageLast = first;
    // The first entry is taken even when it is larger than the room, so every page holds one
    // entry.
    int used = size(first);
    while (pageLast < end && used + size(pageLast + 1) <= room) {
      pageLast++;
      used += size(pageLast);
    }
  }

  /** The end of the titles repeated on the page: those before its first entry, not shown twice. */
  private int repeatEnd() {
    // Titles from first on are already on the page: titles 0 to 3 with first 2 repeat only 0 and
    // 1.
    return Math.min(repeatLimit, first);
  }

  private int headerPixels() {
    return getMetrics().headerSize();
  }

  /**
   * Puts the entry at a pixel into the position. The entry must be shown there, unless tracking:
   * a drag past the shown entries then takes the nearest entry beyond them.
   */
  void select(int pos, CellPosition position, boolean tracking) {
    // A miss without tracking leaves the position as it was.
    if (locate(pos, position, false) || !tracking)
      return;
    locate(pos, (short) 1);
    // Kept within the entries the view may show.
    int index = Math.max(minIndex, Math.min(limitIndex, locatedIndex));
    if (rowAxis)
      position.setRow(index);
    else
      position.setCol(index);
  }

  /** Lays out the bands and the spans of the shown entries. */
  void validate() {
    int pos = viewStart;
    // The band before the headings holds the level buttons of the other direction's outline:
    // the column band those of the rows, the row band those of the columns.
    SheetImpl sheet = (SheetImpl) painter.sheet;
    ColumnTable table = rowAxis ? sheet.m_colInfo : sheet.m_rowInfo;
    // No level buttons in print; maxLevel 2 gives three buttons.
    outlineLevels = !printMode && painter.printOptions.getShowOutlineSymbols() && table.maxLevel > 0
        ? table.maxLevel + 1 : 0;
    outlineStart = pos;
    // Three levels take 3 * 13 + 4 = 43 pixels; no outline takes none.
    outlineEnd = pos + (outlineLevels > 0 ? outlineLevels * 13 + 4 : 0);
    headerStart = outlineEnd;
    // Ends are inclusive: a heading of 20 from 0 ends at 19.
    headerEnd = headerStart + headerPixels() - 1;
    pos = headerEnd + 1;
    spanCount = 0;
    if (printMode) {
      for (int i = repeatFirst; i < repeatEnd(); i++)
        pos = addSpan(i, pos);
      // the painter paints the repeated titles as the frozen spans
      frozenCount = spanCount;
      frozenEnd = pos - 1;
      paneStart = pos;
      firstScrollIndex = first;
      scrollCount = 0;
      // Printing takes every entry from first to last, without stopping at viewEnd.
      for (int i = first; i <= last && i <= limitIndex; i++) {
        pos = addSpan(i, pos);
        scrollCount++;
      }
    } else {
      for (int i = frozenFirst(); i < frozenFirst() + frozenCount && i <= limitIndex; i++)
        pos = addSpan(i, pos);
      frozenEnd = pos - 1;
      paneStart = pos;
      // Scrolling never starts inside the frozen entries.
      firstScrollIndex = Math.max(firstIndex, frozenFirst() + frozenCount);
      scrollCount = 0;
      // Stops once the pane is full; the last span may run past viewEnd.
      for (int i = firstScrollIndex; i <= limitIndex && pos <= viewEnd; i = next(i)) {
        pos = addSpan(i, pos);
        // The count runs up to the entry after the last one walked, so hidden entries passed by
        // next count too.
        scrollCount = Math.min(next(i), limitIndex + 1) - firstScrollIndex;
      }
    }
    clientEnd = pos - 1;
    paneEnd = clientEnd;
    extent = clientEnd - viewStart + 1;
    // indexMap only grows; entries past spanCount are stale.
    if (indexMap.length < spanCount)
      indexMap = new int[spanCount];
    for (int i = 0; i < spanCount; i++)
      indexMap[i] = spans[i].index;
    // 0 when nothing is shown.
    maxIndex = spanCount > 0 ? indexMap[spanCount - 1] : 0;
    needsLayout = false;
  }

  /** The first frozen entry: the frozen row or column of the settings, if any is frozen. */
  private int frozenFirst() {
    // With nothing frozen the frozen block starts at the view's minimum and is empty.
    if (frozenCount == 0)
      return minIndex;
    return rowAxis ? painter.printOptions.frozenRow : painter.printOptions.frozenCol;
  }

  /** Adds the span of an entry at pos unless it is hidden; returns the pixel after it. */
  private int addSpan(int index, int pos) {
    int size = size(index);
    // Hidden entries take no span and no pixels.
    if (size <= 0)
      return pos;
    if (spanCount == spans.length) {
      // Grows to at least 16, then doubles; the existing span objects move into the new array.
      SpanRange[] grown = new SpanRange[Math.max(16, spanCount * 2)];
      System.arraycopy(spans, 0, grown, 0, spanCount);
      spans = grown;
    }
    SpanRange span = spans[spanCount];
    if (span == null)
      span = spans[spanCount] = new SpanRange();
    ColumnBlock entry = getMetrics().axisEntry(index);
    span.start = pos;
    // Inclusive end: 20 pixels from 100 cover 100 to 119.
    span.end = pos + size - 1;
    span.index = index;
    span.level = entry == null ? 0 : entry.level;
    // the outline button of a summary: 1 its details shown, 2 collapsed
    SheetImpl sheet = (SheetImpl) painter.sheet;
    span.collapseState = (rowAxis ? sheet.m_rowInfo : sheet.m_colInfo).getOutlineButton(index);
    span.suppressLine = false;
    spanCount++;
    return pos + size;
  }

  /** The span showing an entry, or -1. */
  private int spanOf(int index) {
    for (int i = 0; i < spanCount; i++)
      if (spans[i].index == index)
        return i;
    return -1;
  }

  /**
   * Works out the pixels from the start of entry first to the end of entry last, shown or not;
   * getSpanStart and getSpanEnd give them.
   */
  void computeSpan(int first, int last, boolean scrolling) {
    spanStart = startOf(first);
    spanEnd = startOf(last) + size(last) - 1;
  }

  /** The first pixel of an entry, counted from the shown spans. */
  private int startOf(int index) {
    int s = spanOf(index);
    if (s >= 0)
      return spans[s].start;
    // An entry before the scrolling ones is measured back from paneStart, so it starts before the
    // pane.
    if (index < firstScrollIndex) {
      int pos = paneStart;
      for (int i = firstScrollIndex - 1; i >= index && pos > -FAR; i--)
        pos -= size(i);
      return pos;
    }
    // An entry after the shown spans is measured on from the end of the last one.
    int pos = clientEnd + 1;
    int from = spanCount > 0 ? spans[spanCount - 1].index + 1 : firstScrollIndex;
    for (int i = from; i < index && pos < FAR; i = next(i))
      pos += size(i);
    return pos;
  }

  int getSpanStart() {
    return spanStart;
  }

  int getSpanEnd() {
    return spanEnd;
  }

  /** True when the pixels of the entries first to last meet the cell area; see rangeStart. */
  boolean findRange(int first, int last, boolean scrolling) {
    computeSpan(first, last, scrolling);
    // Clipped to the cell area: never over the headings, never past the last shown entry.
    rangeStart = Math.max(spanStart, headerEnd + 1);
    rangeEnd = Math.min(spanEnd, clientEnd);
    return rangeEnd >= rangeStart;
  }

  /** True when an anchored range covers some of the sheet, even if less than a pixel. */
  boolean hasExtent(int first, int firstOffset, int last, int lastOffset) {
    return first != last || firstOffset != lastOffset;
  }

  /**
   * The spans showing entries from first to last: their span indexes and the pixels they cover.
   */
  void getVisibleRange(VisibleRange range, int first, int last, boolean scrolling) {
    range.firstIndex = -1;
    // A lastIndex below firstIndex marks an empty range.
    range.lastIndex = -2;
    for (int i = 0; i < spanCount; i++) {
      int index = spans[i].index;
      if (index < first || index > last)
        continue;
      if (range.firstIndex < 0) {
        range.firstIndex = i;
        range.startPixel = spans[i].start;
      }
      range.lastIndex = i;
      range.endPixel = spans[i].end;
    }
    // Nothing shown: an empty range at the start of the cell area, endPixel one before startPixel.
    if (range.firstIndex < 0) {
      range.firstIndex = 0;
      range.lastIndex = -1;
      range.startPixel = headerEnd + 1;
      range.endPixel = headerEnd;
    }
  }

  /**
   * Finds the entry at a pixel and the offset into it in units of which the entry holds div;
   * getLocatedIndex and getLocatedOffset give them. An entry begins on the grid line before it,
   * where Painter.computeCellBounds puts its edge.
   */
  void locate(int pos, short div) {
    // A pixel on the grid line before an entry belongs to it: with a span starting at 100, pixel
    // 99 locates that entry.
    pos++;
    int s = spanAt(pos);
    if (s >= 0) {
      SpanRange span = spans[s];
      locatedIndex = span.index;
      // The offset in div parts: 10 pixels into a 20 pixel entry with div 4 gives 10 * 4 / 20 = 2.
      locatedOffset = (pos - span.start) * div / (span.end - span.start + 1);
      return;
    }
    // Past the shown spans the walk starts at the last span; otherwise at the pane's start, going
    // back when the pixel is before it.
    int index = spanCount > 0 && pos > clientEnd ? spans[spanCount - 1].index : firstScrollIndex;
    int start = spanCount > 0 && pos > clientEnd ? spans[spanCount - 1].start : paneStart;
    if (pos >= start) {
      while (index < limitIndex && pos >= start + size(index) && start < FAR) {
        start += size(index);
        index = Math.min(limitIndex, next(index));
      }
    } else {
      while (index > minIndex && pos < start && start > -FAR) {
        index--;
        start -= size(index);
      }
    }
    // A hidden entry counts as one pixel so the division is defined; the offset stays within 0 to
    // div - 1.
    int size = Math.max(1, size(index));
    locatedIndex = index;
    locatedOffset = Math.max(0, Math.min(div - 1, (pos - start) * div / size));
  }

  int getLocatedIndex() {
    return locatedIndex;
  }

  short getLocatedOffset() {
    return (short) locatedOffset;
  }

  /** A pixel as a position in entries: the entry times div plus the offset into it. */
  int convertPosition(int pos, short div) {
    locate(pos, div);
    return locatedIndex * div + locatedOffset;
  }

  /**
   * Puts the entry shown at a pixel into the position; false when no entry is shown there, as past
   * the view's end, where the last entry, only partly shown, runs on under the tab strip.
   */
  boolean locate(int pos, CellPosition position, boolean scrolling) {
    int s = spanAt(pos);
    // At or past viewEnd nothing is reported, even inside the last span.
    if (s < 0 || pos >= viewEnd)
      return false;
    if (rowAxis)
      position.setRow(spans[s].index);
    else
      position.setCol(spans[s].index);
    return true;
  }

  private int spanAt(int pos) {
    for (int i = 0; i < spanCount; i++)
      if (pos >= spans[i].start && pos <= spans[i].end)
        return i;
    return -1;
  }

  /** Scrolls so that an entry past the frozen ones is shown. */
  void ensureVisible(int index) {
    // Frozen entries and entries past the limit leave the scroll as it is.
    if (index < frozenFirst() + frozenCount || index > limitIndex)
      return;
    // An entry before the pane becomes the first scrolling entry.
    if (index < firstScrollIndex) {
      firstIndex = index;
      needsLayout = true;
    } else if (index >= firstScrollIndex + scrollCount
        || (spanOf(index) >= 0 && spans[spanOf(index)].end > viewEnd)) {
      int room = viewEnd - paneStart + 1;
      int start = index;
      int used = size(index);
      // Goes back while the entry before still fits, never into the frozen entries; an entry
      // larger than the pane becomes first on its own.
      while (start > frozenFirst() + frozenCount && used + size(start - 1) <= room) {
        start--;
        used += size(start);
      }
      firstIndex = start;
      needsLayout = true;
    }
  }
}
