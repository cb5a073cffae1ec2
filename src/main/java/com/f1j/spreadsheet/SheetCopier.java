package com.f1j.spreadsheet;

import com.zenvarix.util.CopyInfo;

/**
 * The context of a copy of cells, sheets or a whole book: where from (sourceBook, sourceSheet) and
 * where to (targetBook, targetSheet). A copier made with no books copies within one book.
 */
public class SheetCopier extends CopyInfo {
  public BookImpl targetBook;
  public BookImpl sourceBook;
  public SheetImpl targetSheet;
  public SheetImpl sourceSheet;
  /** A whole book is copied, so sheets keep their indexes and every formula is copied. */
  private boolean wholeBook;
  /** Copies begun and not yet ended. */
  private int depth;

  public SheetCopier() {
  }

  /** A copy of the sheet source into the sheet target. */
  public SheetCopier(SheetImpl target, SheetImpl source) {
    setSheets(target, source);
  }

  /** A copy of the whole book source into target. */
  public SheetCopier(BookImpl target, Book source) {
    targetBook = target;
    // source must be a BookImpl; any other Book throws ClassCastException here.
    sourceBook = (BookImpl) source;
    wholeBook = true;
  }

  /** Moves the copy on to the next pair of sheets. */
  public void setSheets(SheetImpl target, SheetImpl source) {
    targetSheet = target;
    sourceSheet = source;
    // A null sheet leaves the book from before, so moving to one null sheet keeps the other side's
    // book.
    if (target != null)
      targetBook = target.m_book;
    if (source != null)
      sourceBook = source.m_book;
  }

  /** Starts the copy over, as when the copier is made again. */
  public void prepare() {
    // Only depth is reset; the books, sheets and whole-book setting are kept.
    depth = 0;
  }

  public void begin() {
    depth++;
  }

  public void end() {
    // An end without a begin leaves depth at 0 rather than going below it.
    if (depth > 0)
      depth--;
  }

  public boolean hasTargetSheet() {
    return targetSheet != null;
  }

  /** The copy goes into another book than the one it comes from. */
  public boolean isCrossBook() {
    // Both books must be known; with none or only one, the copy counts as within one book.
    return targetBook != null && sourceBook != null && targetBook != sourceBook;
  }

  /** The target book calculates with another engine than the source book. */
  public boolean isOtherEngine() {
    // Engines are told apart by their cache object, and only across books, so one book never
    // counts as two engines.
    return isCrossBook() && targetBook.cache != sourceBook.cache;
  }

  /** Sheet references keep their sheet numbers: the whole book is copied. */
  public boolean keepsSheetIndexes() {
    return wholeBook;
  }

  /**
   * Every formula is copied, even one that no reference of would change: a whole book, or cells
   * whose formulas must enter another engine's pool.
   */
  public boolean isFullCopy() {
    // A whole-book copy is full even within one book.
    return wholeBook || isOtherEngine();
  }

  /** The source book's shared tables are copied, not shared, by the target. */
  public boolean needsDuplicate() {
    return isCrossBook();
  }

  /** Fonts and formats are translated into the target book's tables. */
  public boolean needsTranslation() {
    return isCrossBook();
  }

  /** Formats copied may differ from the source's, since they enter another book's tables. */
  public boolean formatsChanged() {
    return isCrossBook();
  }

  /** Formulas copied may refer to the source book from the target, as external references. */
  public boolean hasExternalRefs() {
    return isCrossBook();
  }
}
