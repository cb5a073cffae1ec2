/*
 * Keeps a drawing object's multi-font text in step with the rest of the sheet. It paints the text
 * inside the object's border, opens an in-place MultiFontTextArea editor on click and copies the
 * edits back when the editor closes. It reads and changes font and alignment for the whole text or
 * for a character range, and copies text and font runs to the sheet cell at cellRow/cellCol when
 * cellType is nonzero. It also reads and writes the text part of the object's binary record.
 * Getters answer straight from the font when the text has at most one run and otherwise merge runs
 * through an ObjectWriter; setters go through an ObjectWriter and then call update, which ends in
 * syncToCell.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Insets2;
import com.f1j.paint.FontRuns;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Rect;
import com.f1j.paint.RichText;
import com.f1j.paint.AlignUtil;
import com.f1j.paint.CellTextLayout;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.MultiFontTextArea;
import com.grid.mvc.Adapter;
import com.grid.mvc.MouseAction;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Locale;
import com.zenvarix.util.TextConverter;
import com.f1j.spreadsheet.ObjectWriter;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.BaseFormat;

public class TextObject extends GRObjectBase {

  /**
   * Holds the text, its font runs, its alignment and its rotation code. Painting, every getter and
   * setter, the editor and the record read and write all work on this one object; a copy gets its
   * own instance from the constructor and fills it in copyFieldsFrom.
   */
  private RichText richText;
  /**
   * The in-place editor. It is non-null only between a createComponent call that found bounds and
   * closeEditor, and createComponent returns the existing editor instead of building a second one.
   */
  private MultiFontTextArea textArea;
  /**
   * The view that received the editor control, kept so closeEditor can remove the control from
   * that same view and give focus back to it.
   */
  private View editorHost;
  /**
   * Re-entry guard for prepareUpdate: while it is true, a nested call returns at once instead of
   * pulling the cell's text again.
   */
  private boolean updating;

  /**
   * Sets up a default pen and brush, then a visible, editable, multi-font RichText. Its single
   * font is the UI locale's sans-serif document font at size 200, neither bold nor italic. The
   * weight field, which the painter reads as a palette colour, is set to 0. The spec is interned
   * in the book's font table so that equal fonts share one instance.
   */
  public TextObject(SheetImpl sheetImpl) {
    super(sheetImpl);
    getPen().setStyle(1);
    getPen().setWeight(20);
    getPen().setColor(0);
    getBrush().setPattern(1);
    getBrush().setForeColor(1);
    richText = new RichText();
    richText.setVisible(true);
    richText.setMultiFont(true);
    richText.setEditable(true);
    int localeId = sheetImpl.getBook().getGroup().getUILocale();
    FontSpec font = new FontSpec(Locale.s_localeInfoFactory.getDocFontSansSerif(localeId), 200, false, false);
    font.weight = 0;
    richText.setFont((FontSpec) sheetImpl.m_book.fonts.intern(font));
  }

  /**
   * Passes a link click on this object to the controller of the view named in the click context.
   */
  void onLinkAttached(ObjectHandle clickContext) {
    Controller controller = clickContext.sheetView.view.getController();
    controller.notifyObjectClicked(this);
  }

  /**
   * Builds a fresh object on the target sheet, which gives it its own RichText from the
   * constructor, and then copies the base fields and the text into it.
   */
  GRObject createCopy(SheetImpl sheetImpl, CopyInfo copyinfo)
          throws F1Exception {
    TextObject textobject = new TextObject(sheetImpl);
    textobject.copyFieldsFrom(this, copyinfo);
    return textobject;
  }

  /**
   * The base fields are copied first, then the rich text. The cast requires the source to be a
   * TextObject as well.
   */
  void copyFieldsFrom(GRObject grobject, CopyInfo copyinfo)
          throws F1Exception {
    super.copyFieldsFrom(grobject, copyinfo);
    TextObject textobject = (TextObject) grobject;
    richText.copy(textobject.richText, copyinfo);
  }

  /**
   * Builds the editor only when there is none yet and the click context returns bounds; in every
   * other case it returns textArea as it stands, which may be null.
   */
  TextAreaView createComponent(ObjectHandle clickContext) {
    if (textArea == null) {
      Rect rect = clickContext.getBounds();
      if (rect != null) {
        // The sheet selection is cleared and redrawn before the editor control is added to the
        // view.
        clickContext.sheetView.view.getSelection().clear();
        clickContext.sheetView.view.invalidateSelection();
        // The editor background is the brush's fore colour when the brush fills the shape; a
        // transparent or hollow brush falls back to colour 1.
        textArea = clickContext.sheetView.getAdapter().createMultiFontTextArea(!getBrush().isTransparent() && !getBrush().isHollow() ? getBrush().getForeColor() : 1);
        textArea.setWantsMouseEvents(false);
        Controller controller = clickContext.sheetView.view.getController();
        // Registers this object with the controller as the current text-area editor, which pairs
        // with closeEditor.
        controller.setTextAreaEditor(this);
        clickContext.sheetView.view.add(textArea.getControl(), true, 3);
        textArea.readAlignRecordAndText(richText);
        // Half the border width in pixels: pen weight in twentieths of a point, converted at
        // 72/96, rounded and halved. Weight 20 gives 0.75 + 0.5 = 1.25, cast to 1, halved to 0,
        // then raised to 1 by the clamp below; weight 80 gives 3.5, cast to 3, halved to 1.
        int borderPix = (int) ((double) getPen().getWeight() / 20D * 72D / 96D + 0.5D) / 2;
        if (borderPix < 1)
          borderPix = 1;
        // The rectangle is first shrunk inside the border on every side, then grown by the
        // editor's own border margin, so the editor's text area sits where the painted text sits.
        rect.left += borderPix;
        rect.top += borderPix;
        rect.width -= 2 * borderPix;
        rect.height -= 2 * borderPix;
        Insets2 insets = textArea.getBorderMargin();
        rect.left -= insets.left;
        rect.top -= insets.top;
        rect.width += insets.left + insets.right;
        rect.height += insets.top + insets.bottom;
        // When getVAlign is 2 or 3, the third argument is the rectangle's height and the fourth
        // its width; for any other value they are width, then height.
        textArea.setBounds(rect.left, rect.top, layoutHeight(rect.width, rect.height), layoutWidth(rect.width, rect.height));
        textArea.requestFocus();
        // Selects the whole text as the editor opens.
        textArea.select(0, richText.getText().length);
        editorHost = clickContext.sheetView.view;
      }
    }
    return textArea;
  }

  /**
   * Attaches a fresh layout of the current text, indented by 20, as view data; computeBounds later
   * reads it back from the click context's component.
   */
  TextAreaView createLightweightComponent(Adapter adapter) {
    TextAreaView textareaview = super.createLightweightComponent(adapter);
    CellTextLayout celltextlayout = richText.newRun();
    celltextlayout.setIndent(20);
    textareaview.setViewData(celltextlayout);
    return textareaview;
  }

  /**
   * Paints the text. It reuses the layout attached to the click context's component when there is
   * one, otherwise it lays out a new run with the same indent of 20. The text is drawn inside a
   * margin of half the pen weight in device units, at least 1 on each axis.
   */
  void computeBounds(Painter painter, ObjectHandle clickContext, int width, int height, Insets2 insets2) {
    super.computeBounds(painter, clickContext, width, height, insets2);
    CellTextLayout layout;
    if (clickContext != null && clickContext.component != null) {
      layout = (CellTextLayout) clickContext.component.getViewData();
    } else {
      layout = richText.newRun();
      layout.setIndent(20);
    }
    int marginX = painter.cellPainter.toDeviceX(getPen().getWeight() / 2);
    int marginY = painter.cellPainter.toDeviceY(getPen().getWeight() / 2);
    if (marginX < 1)
      marginX = 1;
    if (marginY < 1)
      marginY = 1;
    // The text is drawn in the colour of its font (a palette index in the font's weight).
    FontSpec font = getCurrentFont();
    // When the text has several runs, getCurrentFont returns null and the first run's font
    // supplies the colour.
    painter.cellPainter.setTextColor((font != null ? font : richText.getAttrs().getFont(0)).weight);
    // The margin comes off both sides: a width of 100 with marginX 2 leaves 96 for the text.
    layout.paint(painter.cellPainter, marginX, marginY, width - 2 * marginX, height - 2 * marginY);
  }

  /**
   * Stores the controller's painter in activeOwner.
   */
  void setController(Controller controller) {
    activeOwner = controller.painter();
  }

  /**
   * Returns width when getVAlign is 2 or 3 and height for any other value. layoutHeight is its
   * mirror, so the two methods always swap the sizes together.
   */
  int layoutWidth(int width, int height) {
    int orientation = richText.getVAlign();
    if (orientation == 3 || orientation == 2) {
      return width;
    } else {
      return height;
    }
  }

  int layoutHeight(int width, int height) {
    int orientation = richText.getVAlign();
    if (orientation == 3 || orientation == 2) {
      return height;
    } else {
      return width;
    }
  }

  MultiFontTextArea getTextArea() {
    return textArea;
  }

  /**
   * Returns the one font that covers the whole text. That is the default font when there is no run
   * table or it has no runs, the single run's font when there is exactly one run, and null when
   * there are two or more runs. The null tells the getters to merge the runs through an
   * ObjectWriter instead.
   */
  private FontSpec getCurrentFont() {
    FontRuns fontruns = richText.getAttrs();
    if (fontruns == null) {
      return FontRuns.DEFAULT_FONT;
    }
    switch (fontruns.getCount()) {
      case 0:
        return FontRuns.DEFAULT_FONT;

      case 1:
        return fontruns.getFont(0);
    }
    return null;
  }

  /**
   * Builds a font spec from a cell format and interns it. The colour index goes into weight, where
   * painting and getFontColor read it, and the format's indent goes into extra. syncToCell
   * compares this result with the run font using equals, so the field mapping here decides whether
   * the cell's formatting counts as changed.
   */
  private FontSpec fontFromFormat(CellFormat format) {
    FontSpec font = new FontSpec();
    font.name = format.getFontName();
    font.size = format.getFontSize();
    font.weight = format.getFontColorIndex();
    font.bold = format.isFontBold();
    font.italic = format.isFontItalic();
    font.rotated = format.isFontUnderline();
    font.wrapped = format.isFontStrikeout();
    font.underline = format.isFontOutline();
    font.strikethrough = format.isFontShadow();
    font.extra = format.getIndent();
    return (FontSpec) sheet.m_book.fonts.intern(font);
  }

  /**
   * Returns 1 or 0, or -1 when the value is not defined. With at most one run the font answers
   * directly. Otherwise the writer built from the whole format and all runs is asked, and its
   * value is used only when isDefined reports attribute 2.
   */
  public int getFontBold()
          throws F1Exception {
    acquireLock();
    int result = -1;
    try {
      FontSpec font = getCurrentFont();
      if (font != null) {
        return font.isBold() ? 1 : 0;
      }
      ObjectWriter attributes = newCellAttributes();
      if (attributes.isDefined((short) 2)) {
        result = attributes.isFontBold() ? 1 : 0;
      }
      return result;
    } finally {
      releaseLock();
    }
  }

  /**
   * Range form, where cellCol and cellRow are the first and last character positions. Both must
   * lie inside the text, and cellCol must not exceed cellRow, or error code 2 is thrown: in a
   * 5-character text, 2..1 and 0..5 are both rejected. A single-font text answers from that font
   * whatever the range; otherwise only the fonts found for the positions in the range are merged.
   */
  public int getFontBold(int cellCol, int cellRow)
          throws F1Exception {
    acquireLock();
    int result = -1;
    try {
      if (cellCol < 0 || cellCol >= richText.getText().length) {
        throw new F1Exception((short) 2);
      }
      if (cellRow < 0 || cellRow >= richText.getText().length) {
        throw new F1Exception((short) 2);
      }
      if (cellCol > cellRow) {
        throw new F1Exception((short) 2);
      }
      FontSpec font = getCurrentFont();
      if (font != null) {
        return font.isBold() ? 1 : 0;
      }
      ObjectWriter attributes = newRangeAttributes(cellCol, cellRow);
      if (attributes.isDefined((short) 2)) {
        result = attributes.isFontBold() ? 1 : 0;
      }
      return result;
    } finally {
      releaseLock();
    }
  }

  /**
   * The colour is kept in the font's weight field and is passed through mapPaletteIndex before it
   * is returned. The merged path returns the writer's font colour as the writer reports it, or -1
   * when attribute 6 is not defined.
   */
  public int getFontColor()
          throws F1Exception {
    acquireLock();
    int result = -1;
    try {
      FontSpec font = getCurrentFont();
      if (font != null) {
        return mapPaletteIndex(font.getWeight());
      }
      ObjectWriter attributes = newCellAttributes();
      if (attributes.isDefined((short) 6)) {
        result = attributes.getFontColor();
      }
      return result;
    } finally {
      releaseLock();
    }
  }

  /**
   * Same range checks as the range form of getFontBold; the merged attribute is number 6.
   */
  public int getFontColor(int cellCol, int cellRow)
          throws F1Exception {
    acquireLock();
    int result = -1;
    try {
      if (cellCol < 0 || cellCol >= richText.getText().length) {
        throw new F1Exception((short) 2);
      }
      if (cellRow < 0 || cellRow >= richText.getText().length) {
        throw new F1Exception((short) 2);
      }
      if (cellCol > cellRow) {
        throw new F1Exception((short) 2);
      }
      FontSpec font = getCurrentFont();
      if (font != null) {
        return mapPaletteIndex(font.getWeight());
      }
      ObjectWriter attributes = newRangeAttributes(cellCol, cellRow);
      if (attributes.isDefined((short) 6)) {
        result = attributes.getFontColor();
      }
      return result;
    } finally {
      releaseLock();
    }
  }

  /**
   * Same scheme as getFontBold, with italic read from attribute 3.
   */
  public int getFontItalic()
          throws F1Exception {
    acquireLock();
    int result = -1;
    try {
      FontSpec font = getCurrentFont();
      if (font != null) {
        return font.isItalic() ? 1 : 0;
      }
      ObjectWriter attributes = newCellAttributes();
      if (attributes.isDefined((short) 3)) {
        result = attributes.isFontItalic() ? 1 : 0;
      }
      return result;
    } finally {
      releaseLock();
    }
  }

  /**
   * Range checks as in the range form of getFontBold; attribute 3 is italic.
   */
  public int getFontItalic(int cellCol, int cellRow)
          throws F1Exception {
    acquireLock();
    int result = -1;
    try {
      if (cellCol < 0 || cellCol >= richText.getText().length) {
        throw new F1Exception((short) 2);
      }
      if (cellRow < 0 || cellRow >= richText.getText().length) {
        throw new F1Exception((short) 2);
      }
      if (cellCol > cellRow) {
        throw new F1Exception((short) 2);
      }
      FontSpec font = getCurrentFont();
      if (font != null) {
        return font.isItalic() ? 1 : 0;
      }
      ObjectWriter attributes = newRangeAttributes(cellCol, cellRow);
      if (attributes.isDefined((short) 3)) {
        result = attributes.isFontItalic() ? 1 : 0;
      }
      return result;
    } finally {
      releaseLock();
    }
  }

  /**
   * Returns null, not -1, when the merged attributes leave the name (attribute 0) undefined.
   */
  public String getFontName()
          throws F1Exception {
    acquireLock();
    String s = null;
    try {
      FontSpec font = getCurrentFont();
      if (font != null) {
        return font.getName();
      }
      ObjectWriter attributes = newCellAttributes();
      if (attributes.isDefined((short) 0)) {
        s = attributes.getFontName();
      }
      return s;
    } finally {
      releaseLock();
    }
  }

  /**
   * Range form of getFontName; it throws error code 2 on a bad range and returns null when the
   * name is undefined.
   */
  public String getFontName(int cellCol, int cellRow)
          throws F1Exception {
    acquireLock();
    String s = null;
    try {
      if (cellCol < 0 || cellCol >= richText.getText().length) {
        throw new F1Exception((short) 2);
      }
      if (cellRow < 0 || cellRow >= richText.getText().length) {
        throw new F1Exception((short) 2);
      }
      if (cellCol > cellRow) {
        throw new F1Exception((short) 2);
      }
      FontSpec font = getCurrentFont();
      if (font != null) {
        return font.getName();
      }
      ObjectWriter attributes = newRangeAttributes(cellCol, cellRow);
      if (attributes.isDefined((short) 0)) {
        s = attributes.getFontName();
      }
      return s;
    } finally {
      releaseLock();
    }
  }

  /**
   * Returns -1 when the merged size (attribute 1) is not defined.
   */
  public int getFontSize()
          throws F1Exception {
    acquireLock();
    int result = -1;
    try {
      FontSpec font = getCurrentFont();
      if (font != null) {
        return font.getSize();
      }
      ObjectWriter attributes = newCellAttributes();
      if (attributes.isDefined((short) 1)) {
        result = attributes.getFontSize();
      }
      return result;
    } finally {
      releaseLock();
    }
  }

  /**
   * Range form of getFontSize with the same three range checks.
   */
  public int getFontSize(int cellCol, int cellRow)
          throws F1Exception {
    acquireLock();
    int result = -1;
    try {
      if (cellCol < 0 || cellCol >= richText.getText().length) {
        throw new F1Exception((short) 2);
      }
      if (cellRow < 0 || cellRow >= richText.getText().length) {
        throw new F1Exception((short) 2);
      }
      if (cellCol > cellRow) {
        throw new F1Exception((short) 2);
      }
      FontSpec font = getCurrentFont();
      if (font != null) {
        return font.getSize();
      }
      ObjectWriter attributes = newRangeAttributes(cellCol, cellRow);
      if (attributes.isDefined((short) 1)) {
        result = attributes.getFontSize();
      }
      return result;
    } finally {
      releaseLock();
    }
  }

  /**
   * Same scheme as getFontBold; underline is attribute 4.
   */
  public int getFontUnderline()
          throws F1Exception {
    acquireLock();
    int result = -1;
    try {
      FontSpec font = getCurrentFont();
      if (font != null) {
        return font.isUnderline() ? 1 : 0;
      }
      ObjectWriter attributes = newCellAttributes();
      if (attributes.isDefined((short) 4)) {
        result = attributes.isFontUnderline() ? 1 : 0;
      }
      return result;
    } finally {
      releaseLock();
    }
  }

  /**
   * Range form of getFontUnderline with the same range checks.
   */
  public int getFontUnderline(int cellCol, int cellRow)
          throws F1Exception {
    acquireLock();
    int result = -1;
    try {
      if (cellCol < 0 || cellCol >= richText.getText().length) {
        throw new F1Exception((short) 2);
      }
      if (cellRow < 0 || cellRow >= richText.getText().length) {
        throw new F1Exception((short) 2);
      }
      if (cellCol > cellRow) {
        throw new F1Exception((short) 2);
      }
      FontSpec font = getCurrentFont();
      if (font != null) {
        return font.isUnderline() ? 1 : 0;
      }
      ObjectWriter attributes = newRangeAttributes(cellCol, cellRow);
      if (attributes.isDefined((short) 4)) {
        result = attributes.isFontUnderline() ? 1 : 0;
      }
      return result;
    } finally {
      releaseLock();
    }
  }

  /**
   * A writer filled with the object's whole format and all of its font runs; the whole-text
   * getters and setters use it.
   */
  private ObjectWriter newCellAttributes() {
    ObjectWriter objectwriter = new ObjectWriter(this);
    writeFormat(objectwriter);
    return objectwriter;
  }

  /**
   * A writer that describes only the characters in the given range.
   */
  private ObjectWriter newRangeAttributes(int cellCol, int cellRow) {
    ObjectWriter objectwriter = new ObjectWriter(this);
    loadRangeAttributes(objectwriter, cellCol, cellRow);
    return objectwriter;
  }

  /**
   * Adds the text format and the font runs, measured against the default font, to the base format.
   * indexes2Values then turns stored indexes into values; any failure there is ignored, and the
   * writer keeps what it already holds.
   */
  protected void writeFormat(ObjectWriter objectWriter) {
    super.writeFormat(objectWriter);
    objectWriter.loadFormat(richText.getFormat());
    objectWriter.loadFonts(FontRuns.DEFAULT_FONT, richText.getAttrs());
    try {
      objectWriter.indexes2Values();
    } catch (Exception _ex) {
    }
  }

  /**
   * Starts the writer with nothing defined. No runs gives the default font and one run gives that
   * run's font. Otherwise the font for the first position is set and the font for each later
   * position up to the last is merged in, so for positions 3..5 the font of position 3 is set and
   * those of 4 and 5 are merged.
   */
  private void loadRangeAttributes(ObjectWriter objectWriter, int cellCol, int cellRow) {
    objectWriter.setDefined(false);
    FontRuns fontruns = richText.getAttrs();
    int fontRunsCount = fontruns.getCount();
    if (fontRunsCount == 0) {
      objectWriter.setFont(FontRuns.DEFAULT_FONT);
    } else if (fontRunsCount == 1) {
      objectWriter.setFont(fontruns.getFont(0));
    } else {
      int startCol = cellCol;
      int startRun = fontruns.runAt(startCol);
      objectWriter.setFont(fontruns.getFont(startRun));
      cellCol++;
      while (cellCol <= cellRow) {
        int nextRun = fontruns.runAt(cellCol);
        objectWriter.mergeFont(fontruns.getFont(nextRun));
        cellCol++;
      }
    }
    objectWriter.indexes2Values();
  }

  /**
   * Converts the stored align code back into the API's horizontal alignment number.
   */
  public int getHorizontalAlignment()
          throws F1Exception {
    acquireLock();
    try {
      return AlignUtil.toHorizontalAlignment(richText.getAlign());
    } finally {
      releaseLock();
    }
  }

  public String getText()
          throws F1Exception {
    acquireLock();
    try {
      return richText.getText().toString();
    } finally {
      releaseLock();
    }
  }

  public short getType() {
    return 6;
  }

  /**
   * The stored vertical alignment runs from 0 to 3 and the API adds 1, so passing this result to
   * setVerticalAlignment keeps the value unchanged.
   */
  public int getVerticalAlignment()
          throws F1Exception {
    acquireLock();
    try {
      return richText.getVerticalAlignment() + 1;
    } finally {
      releaseLock();
    }
  }

  /**
   * A hit on a handle, or one the base class accepts, wins. Otherwise a hollow brush falls back to
   * the base hitTest over the object's size, and a filled brush reports no hit from this method.
   */
  boolean hitTestWithHandle(Controller controller, int pointX, int pointY, int width, int height, boolean clicked, MouseAction mouseEvent) {
    if (super.hitTestWithHandle(controller, pointX, pointY, width, height, clicked, mouseEvent))
      return true;
    if (getBrush().isHollow())
      return super.hitTest(width, height, pointX, pointY, false);
    else
      return false;
  }

  /**
   * Returns the byte count that encodeString reports for s, and 0 for null or empty text without
   * touching the writer.
   */
  private int measureText(BiffWriter biffWriter, String s) {
    if (s == null || s.length() < 1) {
      return 0;
    }
    // Without unicode or biff8 the string is encoded directly. Otherwise the flags and the text
    // converter are changed for the measurement and always restored in finally.
    if (!biffWriter.unicode && !biffWriter.biff8) {
      return biffWriter.encodeString(s);
    }
    boolean flag = biffWriter.unicode, biff8 = biffWriter.biff8, plain = !isFormulaContext(biffWriter);
    TextConverter texteConverter = prepareTextConverter(biffWriter);
    try {
      // Outside formula context the string is measured as non-unicode, in the code page's bytes
      // that writeText writes and readTextBlock reads.
      if (plain) {
        biffWriter.unicode = false;
        biffWriter.biff8 = false;
      }
      return biffWriter.encodeString(s);
    } finally {
      prepareStream(biffWriter, texteConverter);
      biffWriter.unicode = flag;
      biffWriter.biff8 = biff8;
    }
  }

  /**
   * Reads the text part of the object's record after the base properties and returns the end
   * position the base reported. The first branch reads fixed header fields, the object tail, then
   * the text, either as a reader string in formula context or as code-page bytes, and finally the
   * fields. The second branch is taken during an in-progress text-mode read and walks a shorter
   * layout.
   */
  protected int readProperties(SheetRecordReader sheetRecordReader)
          throws Exception {
    int recordEndPos = super.readProperties(sheetRecordReader);
    String s = null;
    int runCount = 0;
    if (!isTextMode(sheetRecordReader) || !sheetRecordReader.inProgress) {
      // Lengths are masked to unsigned 16 bits, so a stored 0xFFFF gives 65535 rather than -1.
      int textLen = sheetRecordReader.readShort() & 0xFFFF;
      sheetRecordReader.skip(2);
      int runTableSize = sheetRecordReader.readShort() & 0xFFFF;
      int fontIndex = sheetRecordReader.readShort();
      sheetRecordReader.skip(2);
      int alignFlags = sheetRecordReader.readShort();
      // Horizontal alignment is stored in bits 1-3 and vertical alignment in bits 4-6 of
      // alignFlags. writeRecord packs them the same way, so both sides must change together. The
      // file (and the API) count vertical alignment 1 top to 4 justify, the text as drawn 0 to 3.
      richText.setHAlign(AlignUtil.toAlignCode(alignFlags >> 1 & 7));
      // Flags of 36 give horizontal 36>>1&7 = 2 and vertical 36>>4&7 = 2, stored as 1; a vertical
      // field of 0 gives (0-1)&3 = 3.
      richText.setVerticalAlignment((alignFlags >> 4 & 7) - 1 & 3);
      int orientation = sheetRecordReader.readShort();
      richText.setRotationCode(orientation);
      sheetRecordReader.skip(2);
      int trailerSize = sheetRecordReader.readShort();
      sheetRecordReader.skip(8);
      super.readObjectTail(sheetRecordReader);
      if (isFormulaContext(sheetRecordReader)) {
        readPlainText(sheetRecordReader, textLen, runTableSize, fontIndex, trailerSize);
      } else {
        readTextBlock(sheetRecordReader, textLen, runTableSize, fontIndex, trailerSize);
      }
      readFields(sheetRecordReader, true);
    } else {
      // Skips one byte, then keeps skipping while the next byte is 236, which leaves the position
      // on the alignment field.
      do
        sheetRecordReader.skip(1);
      while ((sheetRecordReader.buffer[sheetRecordReader.recordPos] & 255) == 236);
      int alignFlags = sheetRecordReader.readShort();
      richText.setHAlign(AlignUtil.toAlignCode(alignFlags >> 1 & 7));
      richText.setVerticalAlignment((alignFlags >> 4 & 7) - 1 & 3);
      int orientation = sheetRecordReader.readShort();
      richText.setRotationCode(orientation);
      sheetRecordReader.skip(6);
      // A zero length leaves the text unchanged. A run table of runsSize bytes holds runsSize/8 -
      // 1 runs, because the last 8-byte entry is the terminator that writeRunTable appends: 24
      // bytes give 2 runs.
      int textLength = sheetRecordReader.readShort();
      if (textLength > 0) {
        int runsSize = sheetRecordReader.readShort();
        if (runsSize > 0)
          runCount = runsSize / 8 - 1;
        sheetRecordReader.skip(4);
        sheetRecordReader.skip(1);
        // One byte is skipped before the string and one after it, around the run data that
        // readRichText reads next.
        s = sheetRecordReader.readString(textLength);
        sheetRecordReader.skip(1);
        if (runCount > 0)
          readRichText(sheetRecordReader, s, runCount);
        else
          richText.setText(s);
      }
    }
    return recordEndPos;
  }

  /**
   * Reads destOffset bytes into a scratch array and copies them into rtnArray starting at
   * startDest; destOffset is a count, not a position.
   */
  private void readBytes(SheetRecordReader sheetRecordReader, byte rtnArray[], int startDest, int destOffset)
          throws Exception {
    byte b1[] = new byte[destOffset];
    sheetRecordReader.readBytes(b1, destOffset);
    System.arraycopy(b1, 0, rtnArray, startDest, destOffset);
  }

  /**
   * Reads text that may be split across records: the part that fits in the current record ahead of
   * the run table and trailer, then the run table, then the rest of the text. The bytes are
   * decoded with the book's code page, or with the default locale's code page when that is 0.
   */
  private void readTextBlock(SheetRecordReader sheetRecordReader, int textLen, int runTableSize, int fontIndex, int trailerSize)
          throws Exception {
    byte textBytes[] = new byte[textLen];
    FontSpec fnFont[] = null;
    int runPositions[] = null;
    // The first part is whatever the buffer holds after room is kept for the runs and the trailer,
    // clamped to 0..textLen. With bufferLimit 100, recordPos 40, runTableSize 24, trailer 0 and
    // textLen 50, it is 36, which leaves 14 bytes to read after the run table.
    int firstPart = Math.max(0, Math.min(sheetRecordReader.bufferLimit - sheetRecordReader.recordPos - runTableSize - trailerSize, textLen));
    sheetRecordReader.readBytes(textBytes, firstPart);
    int remaining = textLen - firstPart;
    if (remaining <= 0) {
      // The position is padded to even before the trailer is skipped, both here and after the
      // remaining bytes are read.
      if (sheetRecordReader.recordPos % 2 != 0)
        sheetRecordReader.skip(1);
      sheetRecordReader.skip(trailerSize);
    }
    if (runTableSize != 0) {
      // Each 8-byte entry holds a position, a font number and 4 skipped bytes, and the final 8
      // bytes are the terminator. A table of 8 bytes or fewer therefore yields no runs.
      fnFont = new FontSpec[Math.max(0, runTableSize / 8 - 1)];
      runPositions = new int[fnFont.length];
      for (int run = 0; run < fnFont.length; run++) {
        runPositions[run] = sheetRecordReader.readShort();
        int fontNumber = sheetRecordReader.readShort();
        fnFont[run] = sheet.m_book.getFontAt(fontNumber);
        sheetRecordReader.skip(4);
      }

      sheetRecordReader.skip(8);
    }
    if (remaining > 0) {
      readBytes(sheetRecordReader, textBytes, firstPart, remaining);
      if (sheetRecordReader.recordPos % 2 != 0)
        sheetRecordReader.skip(1);
      sheetRecordReader.skip(trailerSize);
    }
    short codePage = sheet.getBook().getGroup().getCodePage();
    TextConverter texteConverter = Locale.s_localeInfoFactory.getTextConverter(codePage == 0
            ? Locale.getCodePage(Locale.s_localeInfoFactory.getDefault()) : codePage);
    BaseFormat buffer = new BaseFormat();
    texteConverter.toUnicode(buffer, textBytes, 0, textBytes.length);
    if (runTableSize == 0) {
      // Without a run table the whole text gets the book font at fontIndex.
      richText.setText(buffer.toString(), sheet.m_book.getFontAt(fontIndex));
    } else {
      richText.setText(buffer.toString(), fnFont, runPositions);
    }
  }

  /**
   * In formula context the text arrives as a reader string, followed by padding to even, the
   * trailer and then the run table. In readTextBlock, by contrast, the run table sits between the
   * two parts of the text.
   */
  private void readPlainText(SheetRecordReader sheetRecordReader, int textLen, int runTableSize, int fontIndex, int trailerSize)
          throws Exception {
    String s = sheetRecordReader.readString(textLen);
    if (sheetRecordReader.recordPos % 2 != 0)
      sheetRecordReader.skip(1);
    sheetRecordReader.skip(trailerSize);
    if (runTableSize == 0) {
      richText.setText(s, sheet.m_book.getFontAt(fontIndex));
    } else {
      int runCount = Math.max(0, runTableSize / 8 - 1);
      readRichText(sheetRecordReader, s, runCount);
    }
  }

  /**
   * Reads runCount entries plus the 8-byte terminator and applies them as font runs. The positions
   * are used as stored, without the ordering checks that setRichText makes.
   */
  private void readRichText(SheetRecordReader sheetRecordReader, String text, int runCount)
          throws Exception {
    FontSpec fnFont[] = new FontSpec[runCount];
    int runPositions[] = new int[runCount];
    for (int i = 0; i < runCount; i++) {
      runPositions[i] = sheetRecordReader.readShort();
      int fontNumber = sheetRecordReader.readShort();
      fnFont[i] = sheet.m_book.getFontAt(fontNumber);
      sheetRecordReader.skip(4);
    }
    sheetRecordReader.skip(8);
    richText.setText(text, fnFont, runPositions);
  }

  /**
   * When cellType is nonzero, pulls text and fonts from the sheet cell into this object. For a
   * filled cell of type 2 that has its own runs, those runs are copied. Otherwise the text gets
   * the font built from the cell format, or plain text when there is no format, or null text when
   * the sheet returns none. An empty or missing cell is instead filled from this object by
   * syncToCell.
   */
  void prepareUpdate()
          throws F1Exception {
    if (updating)
      return;
    // Set before any setter runs, so that a nested prepareUpdate during the updates those setters
    // trigger returns immediately.
    updating = true;
    if (cellType != 0) {
      super.prepareUpdate();
      Cell cell = sheet.getCell(cellRow, cellCol);
      if (cell != null && ((CellValue) (cell)).type != 0) {
        String s = sheet.getText(cellRow, cellCol);
        if (((CellValue) (cell)).type == 2) {
          FontRuns fruns = cell.getArrayValue();
          if (fruns == null) {
            CellFormat format = sheet.m_book.getCellFormat(sheet.getSheetNumber(), cellRow, cellCol, sheet.getSheetNumber(), cellRow, cellCol);
            if (s == null) {
              setText(null);
            } else if (format == null) {
              setText(s);
            } else {
              FontSpec fontspec = fontFromFormat(format);
              setTextWithFont(s, fontspec);
            }
          } else {
            setTextWithRuns(s, fruns);
          }
        } else {
          CellFormat format = sheet.m_book.getCellFormat(sheet.getSheetNumber(), cellRow, cellCol, sheet.getSheetNumber(), cellRow, cellCol);
          if (s == null) {
            setText(null);
          } else if (format == null) {
            setText(s);
          } else {
            FontSpec fontspec = fontFromFormat(format);
            setTextWithFont(s, fontspec);
          }
        }
      } else {
        syncToCell();
      }
    }
    updating = false;
  }

  /**
   * Ends in-place editing. On accept, the editor's text and runs go back into richText, each run
   * font is interned in the book's font table and the cell is synced. Then, accepted or not, the
   * control leaves its host, focus returns to the host, textArea is cleared so a later
   * createComponent builds a new editor, and a forced update follows.
   */
  void closeEditor(boolean accepted) {
    if (textArea != null) {
      if (accepted) {
        textArea.exportText(richText);
        FontRuns fruns = richText.getAttrs();
        for (int i = 0; i < fruns.getCount(); i++) {
          fruns.setFont(i, (FontSpec)
                  sheet.m_book.fonts.intern(fruns.getFont(i)));
        }
        syncToCell();
      }
      if (editorHost != null) {
        editorHost.remove(textArea.getControl(), true);
        editorHost.requestFocus();
        editorHost = null;
      }
      textArea = null;
      update(true);
    }
  }

  /**
   * Whole-text setter: it starts from the full current attributes, changes one of them and hands
   * the writer to loadFormat, which rewrites the format and the run fonts.
   */
  public void setFontBold(boolean bold)
          throws F1Exception {
    acquireLock();
    try {
      ObjectWriter attributes = newCellAttributes();
      attributes.setFontBold(bold);
      loadFormat(attributes);
      update();
    } finally {
      releaseLock();
    }
  }

  /**
   * Range setter, where first and last are character positions. The range attributes are changed
   * and then applied one character at a time by applyRangeAttributes.
   */
  public void setFontBold(boolean bold, int first, int last)
          throws F1Exception {
    acquireLock();
    try {
      ObjectWriter attributes = newRangeAttributes(first, last);
      attributes.setFontBold(bold);
      applyRangeAttributes(attributes, first, last);
      update();
    } finally {
      releaseLock();
    }
  }

  public void setFontColor(int color)
          throws F1Exception {
    acquireLock();
    try {
      ObjectWriter attributes = newCellAttributes();
      attributes.setFontColor(color);
      loadFormat(attributes);
      update();
    } finally {
      releaseLock();
    }
  }

  /**
   * Checks that first..last lies inside the text, in order, before any run is touched, and throws
   * error code 2 otherwise.
   */
  public void setFontColor(int color, int first, int last)
          throws F1Exception {
    acquireLock();
    try {
      if (first < 0 || first >= richText.getText().length) {
        throw new F1Exception((short) 2);
      }
      if (last < 0 || last >= richText.getText().length) {
        throw new F1Exception((short) 2);
      }
      if (first > last) {
        throw new F1Exception((short) 2);
      }
      ObjectWriter attributes = newRangeAttributes(first, last);
      attributes.setFontColor(color);
      applyRangeAttributes(attributes, first, last);
      update();
    } finally {
      releaseLock();
    }
  }

  public void setFontItalic(boolean italic)
          throws F1Exception {
    acquireLock();
    try {
      ObjectWriter attributes = newCellAttributes();
      attributes.setFontItalic(italic);
      loadFormat(attributes);
      update();
    } finally {
      releaseLock();
    }
  }

  public void setFontItalic(boolean italic, int first, int last)
          throws F1Exception {
    acquireLock();
    try {
      ObjectWriter attributes = newRangeAttributes(first, last);
      attributes.setFontItalic(italic);
      applyRangeAttributes(attributes, first, last);
      update();
    } finally {
      releaseLock();
    }

  }

  public void setFontName(String name)
          throws F1Exception {
    acquireLock();
    try {
      ObjectWriter attributes = newCellAttributes();
      attributes.setFontName(name);
      loadFormat(attributes);
      update();
    } finally {
      releaseLock();
    }
  }

  public void setFontName(String name, int first, int last)
          throws F1Exception {
    acquireLock();
    try {
      if (first < 0 || first >= richText.getText().length) {
        throw new F1Exception((short) 2);
      }
      if (last < 0 || last >= richText.getText().length) {
        throw new F1Exception((short) 2);
      }
      if (first > last) {
        throw new F1Exception((short) 2);
      }
      ObjectWriter attributes = newRangeAttributes(first, last);
      attributes.setFontName(name);
      applyRangeAttributes(attributes, first, last);
      update();
    } finally {
      releaseLock();
    }
  }

  public void setFontSize(int size)
          throws F1Exception {
    acquireLock();
    try {
      ObjectWriter attributes = newCellAttributes();
      attributes.setFontSize(size);
      loadFormat(attributes);
      update();
    } finally {
      releaseLock();
    }
  }

  public void setFontSize(int size, int first, int last)
          throws F1Exception {
    acquireLock();
    try {
      if (first < 0 || first >= richText.getText().length) {
        throw new F1Exception((short) 2);
      }
      if (last < 0 || last >= richText.getText().length) {
        throw new F1Exception((short) 2);
      }
      if (first > last) {
        throw new F1Exception((short) 2);
      }
      ObjectWriter attributes = newRangeAttributes(first, last);
      attributes.setFontSize(size);
      applyRangeAttributes(attributes, first, last);
      update();
    } finally {
      releaseLock();
    }
  }

  public void setFontUnderline(boolean underline)
          throws F1Exception {
    acquireLock();
    try {
      ObjectWriter attributes = newCellAttributes();
      attributes.setFontUnderline(underline);
      loadFormat(attributes);
      update();
    } finally {
      releaseLock();
    }
  }

  public void setFontUnderline(boolean underline, int first, int last)
          throws F1Exception {
    acquireLock();
    try {
      ObjectWriter attributes = newRangeAttributes(first, last);
      attributes.setFontUnderline(underline);
      applyRangeAttributes(attributes, first, last);
      update();
    } finally {
      releaseLock();
    }
  }

  /**
   * Re-interns every run font in the book's font table and takes a reference on each interned
   * font. It does nothing when there is no text object or no run table.
   */
  void resetFormats() {
    if (richText != null) {
      FontRuns fruns = richText.getAttrs();
      if (fruns != null) {
        for (int i = 0, count = fruns.getCount(); i < count; i++) {
          fruns.setFont(i, (FontSpec)
                  sheet.m_book.fonts.intern(fruns.getFont(i)));
          fruns.getFont(i).addRef();
        }

        return;
      }
    }
  }

  /**
   * Applies a writer to the object's format and fonts, unless shouldSaveFormat declines. If the
   * writer changed the font, a single-font writer or an empty run table makes one font the text's
   * only font. Otherwise each run gets a copy of its own font with the writer's values applied,
   * and a flag is added to the rich text. Any Throwable raised inside is caught and dropped, and
   * the lock is released in finally.
   */
  protected void loadFormat(ObjectWriter objectWriter) {
    if (!shouldSaveFormat(objectWriter))
      return;
    acquireLock();
    try {
      update(true);
      super.loadFormat(objectWriter);
      objectWriter.storeFormat(richText.getFormat());
      if (objectWriter.isFontChanged()) {
        FontRuns fruns = richText.getAttrs();
        int count = fruns.getCount();
        FontSpec font = new FontSpec();
        if (objectWriter.isSingleFont() || count < 1) {
          objectWriter.applyTo(font);
          richText.setFont((FontSpec)
                  sheet.m_book.fonts.intern(font));
        } else {
          for (int i = 0; i < count; i++) {
            // A new spec for each run: intern may store the very spec it is given.
            font = new FontSpec();
            font.copyFrom(fruns.getFont(i));
            objectWriter.applyTo(font);
            fruns.setFont(i, (FontSpec)
                    sheet.m_book.fonts.intern(font));
          }

          richText.addFlags(32);
        }
      }
      update(true);
    } catch (Throwable _ex) {
    } finally {
      releaseLock();
    }
  }

  /**
   * Failures in values2Indexes are ignored. Each position from cellCol to cellRow gets its own
   * copy of its current font with the writer applied, set over a length of 1, so a 3-character
   * range makes three setFont calls.
   */
  private void applyRangeAttributes(ObjectWriter objectWriter, int cellCol, int cellRow) {
    if (!shouldSaveFormat(objectWriter))
      return;
    try {
      objectWriter.values2Indexes();
    } catch (Exception _ex) {
    }
    FontRuns fruns = richText.getAttrs();
    for (int i = cellCol; i <= cellRow; i++) {
      FontSpec font = new FontSpec();
      font.copyFrom(fruns.getFont(fruns.runAt(i)));
      objectWriter.applyTo(font);
      richText.setFont(font, i, 1);
    }
    // As closeEditor does, the runs' fonts are interned into the book's font table.
    fruns = richText.getAttrs();
    for (int i = 0; i < fruns.getCount(); i++)
      fruns.setFont(i, (FontSpec) sheet.m_book.fonts.intern(fruns.getFont(i)));
  }

  /**
   * Accepts 1 to 4 only, throwing error code 2 otherwise, and converts the value to the stored
   * align code.
   */
  public void setHorizontalAlignment(int alignment)
          throws F1Exception {
    acquireLock();
    try {
      if (alignment < 1 || alignment > 4) {
        throw new F1Exception((short) 2);
      }
      richText.setHAlign(AlignUtil.toAlignCode(alignment));
      update();
    } finally {
      releaseLock();
    }
  }

  /**
   * Copies the runs onto the cell when the cell exists, then asks the sheet to refresh that row;
   * an exception from either step is ignored.
   */
  private void storeFormats(FontRuns fruns) {
    try {
      Cell acell = sheet.getCell(cellRow, cellCol);
      if (acell != null) {
        acell.setRuns(fruns);
      }
      sheet.notifyRow(cellRow, true, true);
    } catch (Exception _ex) {
    }
  }

  /**
   * Replaces the text, then runs update, which also copies the text to the sheet cell when
   * cellType is nonzero.
   */
  public void setText(String text)
          throws F1Exception {
    acquireLock();
    try {
      richText.setText(text);
      update();
    } finally {
      releaseLock();
    }
  }

  public void setTextWithFont(String text, FontSpec font)
          throws F1Exception {
    acquireLock();
    try {
      richText.setText(text, font);
      update();
    } finally {
      releaseLock();
    }
  }

  /**
   * Picks a setter to match the cell's runs. Null text clears the text, and missing or empty runs
   * give plain text. One run gives a single font, and several runs go through setRichText with
   * each run's start position.
   */
  private void setTextWithRuns(String text, FontRuns fruns)
          throws F1Exception{
    if (text == null) {
      setText(null);
    } else if (fruns == null) {
      setText(text);
    } else if (fruns.getCount() < 1) {
      setText(text);
    } else if (fruns.getCount() == 1) {
      setTextWithFont(text, fruns.getFont(0));
    } else {
      FontSpec fonts[] = new FontSpec[fruns.getCount()];
      int fontPositions[] = new int[fruns.getCount()];
      for (int i = 0; i < fruns.getCount(); i++) {
        fonts[i] = fruns.getFont(i);
        fontPositions[i] = fruns.getStart(i);
      }

      setRichText(text, fonts, fontPositions);
    }
  }

  /**
   * When all three arguments are null the text is cleared; any other mix of nulls, or arrays of
   * different lengths, throws error code 2. Positions must rise strictly, and each must lie in
   * 0..length-1 with a non-null font: for "abc", {0,2} passes while {0,3} and {2,2} fail. An empty
   * font array sets the text with a null font.
   */
  public void setRichText(String text, FontSpec fonts[], int fontPositions[])
          throws F1Exception {
    if (text != null || fonts != null || fontPositions != null) {
      if (text == null || fonts == null || fontPositions == null || fonts.length != fontPositions.length) {
        throw new F1Exception((short) 2);
      }
      if (fonts.length == 0) {
        setTextWithFont(text, null);
      } else {
        for (int i = 0; i < fonts.length - 1; i++) {
          if (fontPositions[i] >= fontPositions[i + 1]) {
            throw new F1Exception((short) 2);
          }
        }

        int last = text.length();
        for (int i = 0; i < fonts.length; i++) {
          if (fontPositions[i] < 0 || fontPositions[i] >= last || fonts[i] == null) {
            throw new F1Exception((short) 2);
          }
        }

        // Validation happens before the lock is taken; only the change and the update run under
        // it.
        acquireLock();
        try {
          richText.setText(text, fonts, fontPositions);
          update();
        } finally {
          releaseLock();
        }
      }
    } else {
      setText(null);
    }
  }

  /**
   * API values 1 to 4 are stored as 0 to 3; anything else throws error code 2.
   */
  public void setVerticalAlignment(int alignment)
          throws F1Exception {
    acquireLock();
    try {
      if (alignment < 1 || alignment > 4) {
        throw new F1Exception((short) 2);
      }
      richText.setVerticalAlignment(alignment - 1);
      update();
    } finally {
      releaseLock();
    }
  }

  /**
   * After the base update, the text and runs are pushed to the sheet cell.
   */
  public void update(boolean isForce) {
    super.update(isForce);
    syncToCell();
  }

  /**
   * Pushes this object's text and runs to the cell at cellRow/cellCol when cellType is nonzero. An
   * empty or missing cell gets both the text and the runs. A filled cell with different text is
   * rewritten. With the same text, formats are stored only when they differ: the cell has no runs
   * and this text has several, or its one font is unequal to the font built from the cell format,
   * or the two run lists are not the same. Any Exception is caught and ignored.
   */
  private void syncToCell() {
    if (cellType != 0) {
      acquireLock();
      try {
        FontRuns fruns = richText.getAttrs();
        String s = getText();
        Cell acell = sheet.getCell(cellRow, cellCol);
        if (acell != null && ((CellValue) (acell)).type != 0) {
          if (!s.equals(sheet.getText(cellRow, cellCol))) {
            sheet.setText(cellRow, cellCol, s);
            storeFormats(fruns);
          } else {
            FontRuns fruns2 = acell.getArrayValue();
            if (fruns2 == null) {
              if (fruns.getCount() > 1) {
                storeFormats(fruns);
              } else {
                FontSpec fspec = fruns.getFont(0);
                FontSpec fspec2 = fontFromFormat(sheet.m_book.getCellFormat(sheet.getSheetNumber(), cellRow, cellCol, sheet.getSheetNumber(), cellRow, cellCol));
                if (!fspec.equals(fspec2)) {
                  storeFormats(fruns);
                }
              }
            } else if (!fruns.sameAs(fruns2)) {
              storeFormats(fruns);
            }
          }
        } else {
          sheet.setText(cellRow, cellCol, s);
          storeFormats(fruns);
        }
      }
      catch (Exception _ex) {
      }
      finally
      {
        releaseLock();
      }
    }
  }

  /**
   * Writes the text header after the base header: the encoded text length, a zero short, the
   * run-table size, zeros, the packed alignment, the orientation, zeros, the tail, then the text
   * and run table (or only the terminator when there is no text) and the fields. defaultLimit is
   * raised to 32767 for the write and restored in finally.
   */
  protected boolean writeHeader(BiffWriter writer)
          throws Exception {
    if (!super.writeHeader(writer)) {
      return false;
    }
    int oldLimit = writer.defaultLimit;
    writer.defaultLimit = 32767;
    try {
      String s = richText.getText().toString();
      int nTextBytes = measureText(writer, s);
      writer.pendingText = null;
      // The text length is the encoded byte count from measureText, not the character count, and
      // it is written as a 16-bit short.
      writer.writeShort((short) nTextBytes);
      writer.writeShort((short) 0);
      // One 8-byte entry per run plus one terminator entry: 2 runs give 24 and no runs give 8,
      // which matches runTableSize/8 - 1 on read.
      int runsSize = 8 * (richText.getRunCount() + 1);
      writer.writeShort((short) runsSize);
      writer.writeZeros(4);
      // Packed the way readProperties unpacks it: horizontal 2 with stored vertical 1 gives 2<<1 |
      // 2<<4 = 36.
      int alignFlags = AlignUtil.toHorizontalAlignment(richText.getAlign()) << 1 | (richText.getVerticalAlignment() + 1) << 4;
      writer.writeShort((short) alignFlags);
      int orientation = richText.getVAlign();
      writer.writeShort((short) orientation);
      writer.writeZeros(12);
      super.writeTail(writer);
      if (nTextBytes > 0) {
        writeRichRuns(writer, s, runsSize);
      } else {
        writeRunTable(writer, nTextBytes);
      }
      writeFields(writer, true);
    } finally {
      writer.defaultLimit = oldLimit;
    }
    return true;
  }

  /**
   * Writes the encoded text from unicodeBuffer. As much as fits before the run table goes into
   * this record, padded to even if everything fit. Then comes the run table, then any remaining
   * bytes in CONTINUE records, each filled up to bufferLimit and padded to even at the end. With
   * space 60, runsSize 24 and 50 bytes, 36 go first and the other 14 follow in the next record
   * when it has room.
   */
  private void writeText(BiffWriter biffWriter, int nTextBytes, int runsSize)
          throws Exception {
    int totalBytes = nTextBytes;
    int space = biffWriter.bufferLimit - biffWriter.recordPos;
    int chunk = Math.min(space - runsSize, nTextBytes);
    biffWriter.writeBytes(biffWriter.unicodeBuffer, 0, chunk);
    nTextBytes -= chunk;
    if (nTextBytes <= 0) {
      if (biffWriter.recordPos % 2 != 0)
        biffWriter.writeByte((byte) 0);
    }
    writeRunTable(biffWriter, totalBytes);
    if (nTextBytes > 0) {
      int offset = chunk;
      // text that does not fit goes into following CONTINUE (60) records
      for (; nTextBytes > 0; offset += chunk) {
        biffWriter.flushRecord();
        biffWriter.startRecord((short) 60);
        space = biffWriter.bufferLimit - biffWriter.recordPos;
        chunk = Math.min(space, nTextBytes);
        biffWriter.writeBytes(biffWriter.unicodeBuffer, offset, chunk);
        nTextBytes -= chunk;
      }

      if (biffWriter.recordPos % 2 != 0)
        biffWriter.writeByte((byte) 0);
    }
    biffWriter.pendingText = null;
  }

  /**
   * Each run writes its start, its font's book index and two zero shorts. A terminator entry then
   * carries nTextBytes and three zeros; these are the 8 bytes the readers skip after the runs.
   */
  private void writeRunTable(BiffWriter biffWriter, int nTextBytes) throws Exception {
    for (int run = 0; run < richText.getRunCount(); run++) {
      biffWriter.writeShort((short) richText.getRunStart(run));
      biffWriter.writeShort((short) richText.getAttrs().getFont(run).getIndex());
      biffWriter.writeShort((short) 0);
      biffWriter.writeShort((short) 0);
    }

    biffWriter.writeShort((short) nTextBytes);
    biffWriter.writeShort((short) 0);
    biffWriter.writeShort((short) 0);
    biffWriter.writeShort((short) 0);
  }

  /**
   * Measures the text again and writes nothing when it is empty. In formula context it writes the
   * string body, pads to even and appends the runs, matching readPlainText; otherwise writeText
   * splits the bytes around the run table, matching readTextBlock.
   */
  private void writeRichRuns(BiffWriter biffWriter, String s, int runsSize) throws Exception {
    int nTextBytes = measureText(biffWriter, s);
    if (nTextBytes <= 0)
      return;
    if (isFormulaContext(biffWriter)) {
      biffWriter.writeStringBody();
      if (biffWriter.recordPos % 2 != 0)
        biffWriter.writeByte((byte) 0);
      writeRunTable(biffWriter, nTextBytes);
    } else {
      writeText(biffWriter, nTextBytes, runsSize);
    }
  }
}
