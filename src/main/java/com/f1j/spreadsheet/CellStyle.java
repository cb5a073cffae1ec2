package com.f1j.spreadsheet;

import com.f1j.paint.BorderSet;
import com.f1j.paint.FontSpec;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.Obj;
import com.zenvarix.util.SourceBaseObj;

/**
 * A cell format as a book's format table keeps it (one extended format of the workbook file):
 * font, number format, validation, protection, alignment, borders and fill. The apply flags tell
 * which groups of attributes the format sets itself rather than takes from its parent style.
 */
public class CellStyle extends SourceBaseObj {
  FontSpec font;
  public FormatOptions numberFormat;
  CellFormula validation;
  /**
   * Each format owns its BorderSet; merge and copy fill it rather than share another's.
   */
  BorderSet borders = new BorderSet();

  boolean locked;
  boolean hidden;
  /** A style record's format, which cell formats take as their parent. */
  boolean styleXf;
  /** Text entered with a leading apostrophe. */
  boolean quotePrefix;
  /** Index of the parent style format in the file, 4095 for none. */
  int parentIndex;
  CellStyle parent;

  short hAlign;
  boolean wordWrap;
  short vAlign;
  short rotation;
  boolean shrink;
  short orientation;
  short indent;
  short readingOrder;
  short scriptType;
  boolean merged;

  boolean applyValueFormat;
  boolean applyFont;
  boolean applyAlignment;
  boolean applyBorder;
  boolean applyPattern;
  boolean applyProtection;
  /** False for the built-in format that no style record names. */
  boolean styleRecord = true;

  int pattern;
  int patternFG;
  int patternBG;

  /** The format holds its place in the book's table (a combined format does not). */
  boolean linked;
  /** Format flags kept for the application: bit 8 marks a format that recalcs. */
  int flags;

  /** Set while a range's formats are compared: this format was met already. */
  boolean visited;
  boolean rowVisited;
  /** A column format that wins over a row format for the cells where both apply. */
  boolean overridesRow;

  boolean fontChanged;
  boolean alignmentChanged;
  boolean bordersChanged;
  boolean patternChanged;
  boolean protectionChanged;
  boolean valueFormatChanged;
  boolean formatSet;

  /** Sets every attribute, as a format record gives them. */
  public void init(FontSpec font, FormatOptions numberFormat, CellFormula validation, boolean locked,
      boolean hidden, boolean styleXf, boolean quotePrefix, int parentIndex, CellStyle parent,
      short hAlign, boolean wordWrap, short vAlign, short rotation, boolean shrink,
      short orientation, boolean applyValueFormat, boolean applyFont, boolean applyAlignment,
      boolean applyBorder, boolean applyPattern, boolean applyProtection, int pattern,
      int patternFG, int patternBG) {
    // The apply flags are set exactly as given, unlike setFont and setValueFormat, which mark
    // their group as set. Borders, indent, readingOrder, scriptType and merged keep their values.
    this.font = font;
    this.numberFormat = numberFormat;
    this.validation = validation;
    this.locked = locked;
    this.hidden = hidden;
    this.styleXf = styleXf;
    this.quotePrefix = quotePrefix;
    this.parentIndex = parentIndex;
    this.parent = parent;
    this.hAlign = hAlign;
    this.wordWrap = wordWrap;
    this.vAlign = vAlign;
    this.rotation = rotation;
    this.shrink = shrink;
    this.orientation = orientation;
    this.applyValueFormat = applyValueFormat;
    this.applyFont = applyFont;
    this.applyAlignment = applyAlignment;
    this.applyBorder = applyBorder;
    this.applyPattern = applyPattern;
    this.applyProtection = applyProtection;
    this.pattern = pattern;
    this.patternFG = patternFG;
    this.patternBG = patternBG;
  }

  public void setFont(FontSpec font) {
    this.font = font;
    // Marks the font as this format's own, so merge hands it on.
    applyFont = true;
  }

  public void setValueFormat(FormatOptions numberFormat) {
    this.numberFormat = numberFormat;
    applyValueFormat = true;
  }

  public void setUserFlags(int flags) {
    this.flags = flags;
  }

  public boolean isLocked() {
    return locked;
  }

  /** Text may run on into the empty cells on its right. */
  public boolean canOverflowRight() {
    // Wrapped text never overflows. hAlign 2 allows overflow on both sides.
    return !wordWrap && (hAlign == 0 || hAlign == 1 || hAlign == 2);
  }

  /** Text may run on into the empty cells on its left. */
  public boolean canOverflowLeft() {
    return !wordWrap && (hAlign == 2 || hAlign == 3);
  }

  void markVisited() {
    visited = true;
  }

  void markRowVisited() {
    rowVisited = true;
  }

  /** Starts a comparison of formats over ranges (BookImpl.lockRecords): no format is met yet. */
  void lock() {
    // lock and unlock both clear both marks, so every comparison starts with no format met.
    visited = false;
    rowVisited = false;
  }

  /** Starts the comparison of the next range (BookImpl.unlockRecords): the marks are cleared. */
  void unlock() {
    visited = false;
    rowVisited = false;
  }

  /** Takes from other each group of attributes that other sets itself. */
  public void merge(CellStyle other) {
    // A group is taken only when other's apply flag is set. scriptType, styleXf, quotePrefix,
    // parent, flags and merged are never taken.
    if (other.applyFont)
      font = other.font;
    if (other.applyValueFormat)
      numberFormat = other.numberFormat;
    if (other.applyAlignment) {
      hAlign = other.hAlign;
      vAlign = other.vAlign;
      wordWrap = other.wordWrap;
      rotation = other.rotation;
      shrink = other.shrink;
      orientation = other.orientation;
      indent = other.indent;
      readingOrder = other.readingOrder;
    }
    if (other.applyBorder)
      borders.copyFrom(other.borders);
    if (other.applyPattern) {
      pattern = other.pattern;
      patternFG = other.patternFG;
      patternBG = other.patternBG;
    }
    if (other.applyProtection) {
      locked = other.locked;
      hidden = other.hidden;
    }
    // Apply flags do not gate this. A validation without a formula never replaces this format's
    // validation.
    if (other.validation != null && other.validation.formula != null)
      validation = other.validation;
    // The flags are only ever set by merge, never cleared.
    applyFont |= other.applyFont;
    applyValueFormat |= other.applyValueFormat;
    applyAlignment |= other.applyAlignment;
    applyBorder |= other.applyBorder;
    applyPattern |= other.applyPattern;
    applyProtection |= other.applyProtection;
  }

  /** Makes this format a copy of from. */
  public void copy(Obj from, CopyInfo info) throws F1Exception {
    // from must be a CellStyle and info a SheetCopier, or the cast throws ClassCastException.
    CellStyle s = (CellStyle) from;
    SheetCopier copier = (SheetCopier) info;
    // From another book, the font, value format and validation enter the target book's tables.
    FontSpec font = s.font;
    FormatOptions numberFormat = s.numberFormat;
    CellFormula validation = s.validation;
    // Only the font, value format and validation go through translation. parent is taken as it is.
    if (copier.needsTranslation()) {
      font = (FontSpec) copier.targetBook.fonts.translate(copier.sourceBook.fonts, font, copier);
      numberFormat = (FormatOptions) copier.targetBook.valueFormats.translate(copier.sourceBook.valueFormats, numberFormat, copier);
      validation = (CellFormula) copier.targetBook.styles.translate(copier.sourceBook.styles, validation, copier);
    }
    init(font, numberFormat, validation, s.locked, s.hidden, s.styleXf, s.quotePrefix,
        s.parentIndex, s.parent, s.hAlign, s.wordWrap, s.vAlign, s.rotation, s.shrink,
        s.orientation, s.applyValueFormat, s.applyFont, s.applyAlignment, s.applyBorder,
        s.applyPattern, s.applyProtection, s.pattern, s.patternFG, s.patternBG);
    // Done after init because init leaves the borders alone. The visited and changed flags are not
    // copied.
    borders.copyFrom(s.borders);
    indent = s.indent;
    readingOrder = s.readingOrder;
    scriptType = s.scriptType;
    merged = s.merged;
    styleRecord = s.styleRecord;
    linked = s.linked;
    flags = s.flags;
    overridesRow = s.overridesRow;
  }

  /** 0 when other holds the same attributes (the book's format table keeps one of each). */
  public int compare(Obj other) {
    // Font is compared by content. Value format, validation and parent are compared by identity.
    // The visited and changed flags are ignored.
    CellStyle s = (CellStyle) other;
    BorderSet a = borders;
    BorderSet b = s.borders;
    boolean same = (font == s.font || font != null && s.font != null && font.compare(s.font) == 0)
        && numberFormat == s.numberFormat && validation == s.validation && locked == s.locked
        && hidden == s.hidden && styleXf == s.styleXf && quotePrefix == s.quotePrefix
        && parentIndex == s.parentIndex && parent == s.parent && hAlign == s.hAlign
        && wordWrap == s.wordWrap && vAlign == s.vAlign && rotation == s.rotation
        && shrink == s.shrink && orientation == s.orientation && indent == s.indent
        && readingOrder == s.readingOrder && scriptType == s.scriptType && merged == s.merged
        && applyValueFormat == s.applyValueFormat && applyFont == s.applyFont
        && applyAlignment == s.applyAlignment && applyBorder == s.applyBorder
        && applyPattern == s.applyPattern && applyProtection == s.applyProtection
        && styleRecord == s.styleRecord && pattern == s.pattern && patternFG == s.patternFG
        && patternBG == s.patternBG && flags == s.flags && overridesRow == s.overridesRow
        && a.left == b.left && a.top == b.top && a.right == b.right && a.bottom == b.bottom
        && a.diagStyle == b.diagStyle && a.leftColor == b.leftColor && a.topColor == b.topColor
        && a.rightColor == b.rightColor && a.bottomColor == b.bottomColor
        && a.diagColor == b.diagColor && a.diagUp == b.diagUp && a.diagDown == b.diagDown;
    // Not an order: any difference gives 1.
    return same ? 0 : 1;
  }

  public Obj clone(CopyInfo info) throws F1Exception {
    // A new format with its own BorderSet, so the copy's borders are never shared with the source.
    CellStyle copy = new CellStyle();
    copy.copy(this, info);
    return copy;
  }
}
