package com.f1j.spreadsheet;

import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;
import com.zenvarix.util.SourceBaseObj;

/**
 * A defined name of a book: its text, the formula it stands for, its scope (a sheet, or null for
 * the whole book) and the flags the workbook file keeps for it. A built-in name (print area,
 * print titles, ...) has the one character of its code as its text, as the file stores it.
 */
public class DefinedName extends SourceBaseObj implements Change {
  BookImpl book;
  String name;
  public Formula formula;
  /** The sheet the name is local to; null for a name of the whole book. */
  public SheetImpl sheet;
  /** The value last calculated, kept while generation is current. */
  public CellRange value;
  int generation;
  int maxDepth;

  boolean hidden;
  boolean function;
  boolean command;
  boolean vbProcedure;
  boolean macro;
  boolean complex;
  boolean builtIn;
  boolean calcExpression;
  int functionGroup;
  boolean binaryData;
  boolean published;
  boolean relativeRow;
  boolean relativeCol;
  byte shortcutKey;
  int extraFlags;
  /** A report parameter. */
  boolean typed;
  /** A parameter left out of the file types that strip transient names (BookImpl's write). */
  boolean transientName;
  /** The parameter's value type. */
  short valueType;
  String rangeLink;
  int externalSheetIndex;
  String description;

  public DefinedName(BookImpl book) {
    this.book = book;
  }

  /** The text of built-in name code: the one character of the code. */
  public static String builtinName(short code) {
    // The cast keeps the code's low 16 bits as one character; code 0x000D gives a string of length
    // one holding U+000D.
    return String.valueOf((char) code);
  }

  /**
   * True when text can name a range: a letter, underscore or backslash, then letters, digits,
   * underscores and periods; or a built-in name's code (builtinName).
   */
  public static boolean isValidName(Group group, String text) {
    if (text == null || text.length() == 0)
      return false;
    char c = text.charAt(0);
    // A lone control character is taken as a built-in name's code; setName(name, true) applies the
    // same test, so the two must agree.
    if (text.length() == 1 && c < ' ')
      return true;
    // A backslash is accepted only as the first character, and a period only after it.
    if (!Character.isLetter(c) && c != '_' && c != '\\')
      return false;
    for (int i = 1; i < text.length(); i++) {
      c = text.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '.')
        return false;
    }
    return true;
  }

  public BookImpl getBook() {
    return book;
  }

  public SheetImpl getSheet() {
    return sheet;
  }

  public Formula getFormula() {
    return formula;
  }

  public Formula swapFormula(Formula formula) {
    Formula previous = this.formula;
    this.formula = formula;
    return previous;
  }

  public String getNameText() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /** Gives the name its text; builtIn tells whether the text is a built-in name's code. */
  public void setName(String name, boolean check) {
    this.name = name;
    // With check false, builtIn keeps whatever value it had.
    if (check)
      builtIn = name.length() == 1 && name.charAt(0) < ' ';
  }

  /** True for this name's text (in any case) in the given scope. */
  public boolean matches(String text, SheetImpl scope) {
    // The scope is compared by identity, so a book-level name (sheet null) matches only a null
    // scope.
    return sheet == scope && name != null && name.equalsIgnoreCase(text);
  }

  /** The name of the same text local to sheet, or this name when sheet has none. */
  public DefinedName resolveName(SheetImpl sheet) {
    // Only a book-level name defers to a local one; a local name, or a lookup with a null sheet,
    // always gives this name.
    if (this.sheet == null && sheet != null) {
      DefinedName local = book.findDefinedNameIn(name, sheet);
      if (local != null)
        return local;
    }
    return this;
  }

  /** Parses text, as seen from row and col of sheet, into the name's formula. */
  public void setFormula(BookImpl book, SheetImpl sheet, int row, int col, String text,
      BasicLocaleInfo locale) throws F1Exception {
    Formula parsed = book.getCalcEngine().parse(text, book, sheet, row, col, 0, locale);
    // The name counts as one user of the shared formula; a null parse leaves the name standing for
    // nothing.
    if (parsed != null)
      parsed.addRef();
    formula = parsed;
    // Generation 0 makes any kept value stale.
    generation = 0;
    maxDepth = 65535; // a new definition counts as changed, as a new formula cell does
  }

  /** The formula as text, as seen from row and col. */
  public String getText(BookImpl book, int row, int col, BasicLocaleInfo locale) {
    // An undefined name gives empty text, never null.
    if (formula == null)
      return "";
    return book.getCalcEngine().unparse(formula, book, sheet, row, col, locale).toString();
  }

  /** Puts the ranges the name refers to into list; list is left empty when it refers to none. */
  public void collectRanges(SheetImpl from, RangeList list) {
    // The list is cleared first, so no stale entry survives a formula that is null.
    list.clear();
    if (formula == null)
      return;
    // Relative references are evaluated from row 0, column 0 of from.
    CellRange result = book.getCalcEngine().evaluate(formula, from, 0, 0, false);
    // A result that is not made wholly of ranges gives an empty list, never a partial one.
    if (!result.collectRanges(list))
      list.clear();
  }

  /** True when the formula is no more than a reference to cells. */
  public boolean isReferenceOnly() {
    return formula != null && formula.isRange();
  }

  /** Drops the definition: the name stands for nothing until it is defined again. */
  public void clear() {
    // maxDepth and the flags are kept; only the definition and its value go.
    formula = null;
    value = null;
    generation = 0;
  }

  public void recalc() {
    if (formula != null)
      formula.recalc();
  }

  /** Makes the kept value stale, so the name is calculated again on its next use. */
  public void resetValue() {
    // The value object stays, but it is treated as stale until generation is set again.
    generation = 0;
  }

  public int getGeneration() {
    return generation;
  }

  public void setGeneration(int generation) {
    this.generation = generation;
  }

  public int getMaxDepth() {
    return maxDepth;
  }

  public void setMaxDepth(int maxDepth) {
    this.maxDepth = maxDepth;
  }

  public boolean isBuiltIn() {
    return builtIn;
  }

  /** False for a name the file keeps hidden: such a name is left out of the dialogs' lists. */
  public boolean isShowInDlg() {
    return !hidden;
  }

  /** The report parameters dialog's name for transient (its check box shows not transient). */
  public boolean isVisible() {
    return transientName;
  }

  public void setVisible(boolean visible) {
    transientName = visible;
  }

  public boolean isTyped() {
    return typed;
  }

  public boolean isTransient() {
    return transientName;
  }

  public short getValueType() {
    return valueType;
  }

  public String getRangeLink() {
    return rangeLink;
  }

  public void setRangeLink(String rangeLink) {
    this.rangeLink = rangeLink;
  }

  public int getExternalSheetIndex() {
    return externalSheetIndex;
  }

  public void setExternalSheetIndex(int index) {
    externalSheetIndex = index;
  }

  /** The description the file keeps with the name. */
  public String getScope() {
    return description;
  }

  public void copy(Obj from, CopyInfo info) throws F1Exception {
    DefinedName n = (DefinedName) from;
    // info must be a SheetCopier; any other CopyInfo fails this cast.
    SheetCopier copier = (SheetCopier) info;
    // The book changes only when the copy goes to another book.
    if (copier.targetBook != null)
      book = copier.targetBook;
    name = n.name;
    // The formula is resolved through copier, so its references follow the copy.
    formula = n.formula != null ? n.formula.resolve(copier) : null;
    // Across books, a local name moves to the sheet with the same number; when the target book has
    // fewer sheets, it keeps the source sheet.
    sheet = n.sheet != null && copier.isCrossBook() && n.sheet.getSheetNumber() < book.getSheetCount()
        ? (SheetImpl) book.getSheet(n.sheet.getSheetNumber()) : n.sheet;
    // value, generation and maxDepth are not copied, so the copy keeps its own calculation state.
    hidden = n.hidden;
    function = n.function;
    command = n.command;
    vbProcedure = n.vbProcedure;
    macro = n.macro;
    complex = n.complex;
    builtIn = n.builtIn;
    calcExpression = n.calcExpression;
    functionGroup = n.functionGroup;
    binaryData = n.binaryData;
    published = n.published;
    relativeRow = n.relativeRow;
    relativeCol = n.relativeCol;
    shortcutKey = n.shortcutKey;
    extraFlags = n.extraFlags;
    typed = n.typed;
    transientName = n.transientName;
    valueType = n.valueType;
    rangeLink = n.rangeLink;
    externalSheetIndex = n.externalSheetIndex;
    description = n.description;
  }

  public Obj clone(CopyInfo info) throws F1Exception {
    // The copy starts in this book; copy() moves it to the copier's target book, if there is one.
    DefinedName copy = new DefinedName(book);
    copy.copy(this, info);
    return copy;
  }
}
