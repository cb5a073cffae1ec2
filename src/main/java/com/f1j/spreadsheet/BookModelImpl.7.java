package com.f1j.spreadsheet;

import com.f1j.paint.Insets2;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Obj;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A facade over the view and controller. Almost every method takes the view lock with getLock and
 * releases it in finally, so the lock is freed even when the call throws.
 */
public class BookModelImpl extends Obj implements BookModel
{
  transient View       view;
  transient String      fileName;
  transient FormatBuffer formatBuffer = new FormatBuffer();
  transient Bounds       rangeBuffer  = new Bounds();
  transient Controller   controller;

  public void objectBringToFront()
  {
    getLock();
    try
    {
      controller.getAction().bringToFront();
    }
    finally
    {
      releaseLock();
    }
  }

  public short objectPosToPixels(double d, double d1, double d2, double d3, Rectangle rectangle) throws F1Exception
  {
    getLock();
    try
    {
      Insets2 insets = new Insets2();
      // The view's result is narrowed to short. The out rectangle gets the left, top, width and
      // height from insets.
      short nRval = (short)view.objectPosToPixels(d, d1, d2, d3, insets);
      rectangle.setBounds(insets.left, insets.top, insets.getWidth(), insets.getHeight());
      return nRval;
    }
    finally
    {
      releaseLock();
    }
  }

  public short objectPosToTwips(double d, double d1, double d2, double d3, Rectangle rectangle) throws F1Exception
  {
    getLock();
    try
    {
      Insets2 insets = new Insets2();
      short nRval = (short)view.objectPosToTwips(d, d1, d2, d3, insets);
      rectangle.setBounds(insets.left, insets.top, insets.getWidth(), insets.getHeight());
      return nRval;
    }
    finally
    {
      releaseLock();
    }
  }

  public void objectSendToBack()
  {
    getLock();
    try
    {
      controller.getAction().sendToBack();
    }
    finally
    {
      releaseLock();
    }
  }

  // Page break settings of the current sheet
  public final SheetSettings2 getSheetData()
  {
    return ((SheetImpl)view.getSheet()).getPageBreaks();
  }
	
  public void printObject(GRObject grobject, boolean flag) throws F1Exception
  {
    printObject(grobject, flag, null);
  }

  public void printObject(GRObject grobject, boolean flag, Object obj) throws F1Exception
  {
    grobject.filePrint(view.getAdapter(), flag, obj);
  }

  public short rangeToPixels(int i, int j, int k, int l, Rectangle rectangle) throws F1Exception
  {
    getLock();
    try
    {
      Insets2 insets = new Insets2();
      short nRval = (short)view.rangeToPixels(i, j, k, l, insets);
      rectangle.setBounds(insets.left, insets.top, insets.getWidth(), insets.getHeight());
      return nRval;
    }
    finally
    {
      releaseLock();
    }
  }

  public short rangeToTwips(int i, int j, int k, int l, Rectangle rectangle) throws F1Exception
  {
    getLock();
    try
    {
      Insets2 insets = new Insets2();
      short nRval = (short)view.rangeToTwips(i, j, k, l, insets);
      rectangle.setBounds(insets.left, insets.top, insets.getWidth(), insets.getHeight());
      return nRval;
    }
    finally
    {
      releaseLock();
    }
  }

  public short read(InputStream inputstream) throws IOException, F1Exception
  {
    getLock();
    try
    {		
      short nRval = view.getBook().read(inputstream);
      return nRval;
    }
    finally
    {
      releaseLock();
    }
  }

  public ReadResults read(InputStream inputstream, ReadParams readparams) throws IOException, F1Exception
  {
    getLock();
    try
    {		
      ReadResults rval = view.getBook().read(inputstream, readparams);
      return rval;
    }
    finally
    {
      releaseLock();
    }
  }

  public short read(String s) throws IOException, F1Exception
  {
    getLock();
    try
    {		
      short nRval;
      // Only text starting with "http:", "https:" or "file:" is opened as a URL; anything else is
      // passed to the book as a file name. The test is case-sensitive, so "HTTP:" takes the file
      // path.
      if(!s.startsWith("http:") && !s.startsWith("https:") && !s.startsWith("file:"))
        nRval = view.getBook().read(s);
      else
        nRval = readURL(s);
      return nRval;
    }
    finally
    {
      releaseLock();
    }
  }

  public ReadResults read(String s, ReadParams readparams) throws IOException, F1Exception
  {
    getLock();
    try
    {		
      ReadResults nRval;
      if(!s.startsWith("http:") && !s.startsWith("https:") && !s.startsWith("file:"))
        nRval = view.getBook().read(s, readparams);
      else
        nRval = readURL(s, readparams);
      return nRval;
    }
    finally
    {
      releaseLock();
    }
  }

  public short readFromBlob(byte abyte0[]) throws F1Exception, IOException
  {
    getLock();
    try
    {		
      short nRval = view.getBook().readFromBlob(abyte0);
      return nRval;
    }
    finally
    {
      releaseLock();
    }
  }

  public ReadResults readFromBlob(byte abyte0[], ReadParams readparams) throws F1Exception, IOException
  {
    getLock();
    try
    {		
      ReadResults rval = view.getBook().readFromBlob(abyte0, readparams);
      return rval;
    }
    finally
    {
      releaseLock();
    }
  }

  public short readURL(String s) throws MalformedURLException, IOException, F1Exception
  {
    // Only the file type from the read results is returned, and default read parameters are used.
    ReadResults rr = readURL(new URL(s), new ReadParams());
    return rr.getFileType();
  }

  public short readURL(String s, int i, String s1) throws MalformedURLException, IOException, F1Exception
  {
    ReadResults rr = readURL(new URL("http", s, i, s1), new ReadParams());
    return rr.getFileType();
  }

  public ReadResults readURL(String s, int i, String s1, ReadParams readparams) throws MalformedURLException, IOException, F1Exception
  {
    ReadResults rr = readURL(new URL("http", s, i, s1), readparams);
    return rr;
  }

  public ReadResults readURL(String s, ReadParams readparams) throws MalformedURLException, IOException, F1Exception
  {
    return readURL(new URL(s), readparams);
  }

  /**
   * The URL text must contain a '/'. Otherwise lastIndexOf gives -1, substring throws, and nothing
   * is read.
   */
  public ReadResults readURL(URL url, ReadParams readparams) throws IOException, F1Exception
  {
    getLock();
    try
    {		
      // The working path is the URL up to its last '/'
      ((BookImpl)view.getBook()).setWorkingPath(url.toString().substring(0, url.toString().lastIndexOf('/')));
      ReadResults rr = getBook().read(url.openStream(), readparams);
      return rr;
    }
    finally
    {
      releaseLock();
    }
  }

  public void recalc() throws F1Exception
  {
    getLock();
    try
    {
      view.getBook().recalc();
    }
    finally
    {
      releaseLock();
    }
  }

  public void releaseLock()
  {
    view.releaseLock();
  }

  public void removeColPageBreak(int i) throws F1Exception
  {
    // Columns must lie in 0..32767. Every column and row range check in this class throws code 7.
    if(i < 0 || i > 32767)
    {
      throw new F1Exception((short)7);
    }
    getLock();
    try
    {
      SheetImpl sheet = (SheetImpl)view.getSheet();
      SheetSettings2 sheetinfo = sheet.getPageBreaks();
      sheetinfo.getColBreaks().removeBreak(i);
    }
    finally
    {
      releaseLock();
    }
  }

  public void removeHyperlink(Hyperlink hyperlinkobject) throws F1Exception
  {
    getLock();
    try
    {
      ((AutoFilterWriter)hyperlinkobject).getOwner().removeHyperlink(hyperlinkobject);
    }
    finally
    {
      releaseLock();
    }
  }

  public void removeObject(GRObject grobject) throws F1Exception
  {
    getLock();
    try
    {
      view.getSheet().removeGRObject(grobject);
    }
    finally
    {
      releaseLock();
    }
  }

  public void removePageBreak() throws F1Exception
  {
    getLock();
    try
    {
      // The active cell must exist. Both the column break at its column and the row break at its
      // row are removed.
      assertSelection();
      SheetSettings2 sheetsettings = ((SheetImpl)view.getSheet()).getPageBreaks();
      sheetsettings.getColBreaks().removeBreak(getActiveCol());
      sheetsettings.getRowBreaks().removeBreak(getActiveRow());
    }
    finally
    {
      releaseLock();
    }
  }

  public void removeRowPageBreak(int i) throws F1Exception
  {
    // Rows must lie in 0..1073741823, a wider range than the one for columns.
    if(i < 0 || i > 1073741823)
    {
      throw new F1Exception((short)7);
    }
    getLock();
    try
    {
      SheetImpl sheet = (SheetImpl)view.getSheet();
      SheetSettings2 sheetsettings = sheet.getPageBreaks();
      sheetsettings.getRowBreaks().removeBreak(i);
    }
    finally
    {
      releaseLock();
    }
  }

  public boolean replace(String s, String s1, int i, FindReplaceInfo findreplaceinfo) throws F1Exception
  {
    getLock();
    try
    {
      boolean nRval = findreplaceinfo.replace(s, s1, i);
      return nRval;
    }
    finally
    {
      releaseLock();
    }
  }

  public void saveViewInfo()
  {
    getLock();
    try
    {
      view.saveViewInfo();
    }
    finally
    {
      releaseLock();
    }
  }

  public final MergeList getSelectionModel()
  {
    return view.getSelection();
  }

  public void setActiveCell(int row, int col) throws F1Exception
  {
    // Rows must lie in 0..1073741823 and columns in 0..32767, the same limits the page break
    // methods use.
    if(row < 0 || row > 1073741823 || col < 0 || col > 32767)
    {
      throw new F1Exception((short)7);
    }
    getLock();
    try
    {
      view.getSelection().setActiveCell(row, col);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowArrows(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowArrows(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowAutoFill(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowAutoFill(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowCellTextDlg(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowCellTextDlg(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowDelete(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowDelete(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowDesigner(boolean flag)
  {
    getLock();
    try
    {
      view.getBookViewInfo().setAllowDesigner(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowEditHeaders(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowEditHeaders(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowFillRange(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowFillRange(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowFormulas(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowFormulas(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowInCellEditing(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowInCellEditing(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowLockedCellsErrMsg(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowLockedCellsErrMsg(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowMoveRange(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowMoveRange(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowObjectSelections(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowObjectSelections(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowResize(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowResize(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowSelections(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowSelections(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowShortcutMenus(boolean flag)
  {
    getLock();
    try
    {
      view.getBookViewInfo().setAllowShortcutMenus(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowTabs(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowTabs(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setApplicationName(String s)
  {
    getLock();
    try
    {
      view.getGroup().setApplicationName(s);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAutoFillItems(int i, String s) throws F1Exception
  {
    getLock();
    try
    {
      // An index equal to the current item count passes this check; only negative indexes or ones
      // above the count fail.
      if(i < 0 || i > getAutoFillItemsCount())
      {
        throw new F1Exception((short)2);
      }
      view.getBook().getAutoFiller().setItem(i, s);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAutoRecalc(boolean flag)
  {
    getLock();
    try
    {
      view.getBook().setAutoRecalc(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setBorder(boolean flag)
  {
    getLock();
    try
    {
      view.getBookViewInfo().setBorder(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setCellFormat(CellFormat cellformat) throws F1Exception
  {
    getLock();
    try
    {
      cellformat.setCellFormats(controller.getAction());
    }
    finally
    {
      releaseLock();
    }
  }

  public void setCellFormat(CellFormat cellformat, int i, int j, int k, int l) throws F1Exception
  {
    getLock();
    try
    {
      cellformat.setCellFormats((SheetImpl)view.getSheet(), i, j, k, l);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setCellFormat(CellFormat cellformat, int i, int j, int k, int l, int i1, int j1) throws F1Exception
  {
    getLock();
    try
    {
      cellformat.setCellFormats(view.getBook(), i, j, k, l, i1, j1);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setCellText(String s) throws F1Exception
  {
    getLock();
    try
    {
      assertHasSelection();
      controller.getAction().setCellText(getActiveRow(), getActiveCol(), s);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setClip(int i, int j, int k, int l)
  {
  }

  public void setClip(String s) throws F1Exception
  {
    pasteClip(s, false);
  }

  // Pastes tab-separated text at the active cell and selects the pasted range
  void pasteClip(String s, boolean flag) throws F1Exception
  {
     getLock();
    try
    {
      assertSelection();
      // setTabbedText returns the range it filled, and that range becomes the new selection. flag
      // is false for setClip and true for setClipValues.
      setSelection(setTabbedText(getActiveRow(), getActiveCol(), flag, s));
    }
    finally
    {
      releaseLock();
    }
  }

  public void setClipValues(String s) throws F1Exception
  {
    pasteClip(s, true);
  }

  public void setCol(int i) throws F1Exception
  {
    getLock();
    try
    {
      assertSelection();
      // -1 is the only negative value accepted here. It selects whole rows instead of moving the
      // active column.
      if(i == -1)
      {
        // Select whole rows spanning the first selected range
        Bounds bounds = view.getSelection().getRange(0);
        // If rows 4 to 9 are selected, this selects rows 4 to 9 across columns 0 to 32767 and puts
        // the active cell at row 4, column 0.
        applySelection(bounds.row1, 0, bounds.row2, 32767, bounds.row1, 0, true);
      } else
      if(i >= 0 && i <= 32767)
      {
        // setActiveCell checks the range again and takes the lock again while this call still
        // holds it.
        setActiveCell(getActiveRow(), i);
      } else
      {
        throw new F1Exception((short)7);
      }
    }
    finally
    {
      releaseLock();
    }
  }

  public void setColHeaderSelected(boolean flag)
  {
    getLock();
    try
    {
      view.getSelection().setWholeSheet(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setColHidden(int i, int j, boolean flag) throws F1Exception
  {
    // Together these checks ensure 0 <= i <= j <= 32767. j cannot be negative because i >= 0 and i
    // <= j.
    if(i < 0 || j > 32767 || i > j)
    {
      throw new F1Exception((short)7);
    }
    getLock();
    try
    {
      controller.getAction().setColHidden(i, j, flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setColHidden(int i, boolean flag) throws F1Exception
  {
    // Shorthand for a one-column range, so it goes through the same range check.
    setColHidden(i, i, flag);
  }

  public void setColOutlineLevel(int i, int j, int k, boolean flag) throws F1Exception
  {
    if(i < 0 || j > 32767 || i > j)
    {
      throw new F1Exception((short)7);
    }
    // Levels run from 0 to 7, or from -7 to 7 when flag is set. A bad column range is reported as
    // 7 before a bad level is reported as 2.
    if(k > 7 || k < (flag ? -7 : 0))
    {
      throw new F1Exception((short)2);
    }
    getLock();
    try
    {
      view.getSheet().setColOutlineLevel(i, j, k, flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setColSummaryBeforeDetail(boolean flag)
  {
    getLock();
    try
    {
      SheetImpl sheet = (SheetImpl)view.getSheet();
      sheet.setColOutlineFlag(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setColText(int i, String s) throws F1Exception
  {
    if(i < 0 || i > 32767)
    {
      throw new F1Exception((short)7);
    }
    // Null text passes. Text longer than 255 characters is refused with code 25.
    if(s != null && s.length() > 255)
    {
      throw new F1Exception((short)25);
    }
    getLock();
    try
    {
      controller.getAction().setColText(i, s);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setColWidth(int i, int j) throws F1Exception
  {
    // Sets width for the single column i, with flag false.
    setColWidth(i, i, j, false);
  }

  public void setColWidth(int i, int j, int k, boolean flag) throws F1Exception
  {
    if(i < 0 || j > 32767 || i > j)
    {
      throw new F1Exception((short)7);
    }
    getLock();
    try
    {
      controller.getAction().setColWidth(i, j, k, flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setColWidthAuto(int i, int j, int k, int l, boolean flag) throws F1Exception
  {
    getLock();
    try
    {
      view.setColWidthAuto(i, j, k, l, flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setColWidthTwips(int i, int j) throws F1Exception
  {
    // Same as setColWidthTwips over the single column i, with flag false.
    setColWidthTwips(i, i, j, false);
  }

  public void setColWidthTwips(int i, int j, int k, boolean flag) throws F1Exception
  {
    if(i < 0 || j > 32767 || i > j)
    {
      throw new F1Exception((short)7);
    }
    getLock();
    try
    {
      // When the book does not keep widths in twips, the value is converted to character width
      // units. It then goes through the same action as setColWidth.
      if(!view.getBook().isColWidthInTwips())
      {
        k = twipsToCharWidth(k);
      }
      controller.getAction().setColWidth(i, j, k, flag);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Only a value of 1 switches the book to twips. Every other value turns twips off.
   */
  public void setColWidthUnits(short word0) throws F1Exception
  {
    getLock();
    try
    {
      ((BookImpl)view.getBook()).setColWidthInTwips(word0 == 1);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setConditionalFormats(ConditionalFormat aconditionalformat[]) throws F1Exception
  {
    getLock();
    try
    {
      assertHasSelection();
      // The formats apply to every range in the current selection, not only to the first one.
      view.getSheet().setConditionalFormats(aconditionalformat, ((RangeList)view.getSelection()).ranges);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setDefaultColWidth(int i) throws F1Exception
  {
    getLock();
    try
    {
      controller.getAction().setDefaultColWidth(i);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setDefaultFont(String name, int pointSize)
  {
    // Style 0 is passed, so any existing default style is replaced, not kept.
    applyDefaultFont(name, pointSize, 0);
  }

  public void applyDefaultFont(String name, int pointSize, int style)
  {
    getLock();
    try
    {
      ((BookImpl)view.getBook()).setDefaultFontStyle(name, pointSize, style);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setDefaultFontName(String name)
  {
    getLock();
    try
    {
      // The current size and style are read and then passed back in the same locked section, so
      // only the name changes.
      applyDefaultFont(name, getDefaultFontSize(), getDefaultFontStyle());
    }
    finally
    {
      releaseLock();
    }
  }

  public void setDefaultFontSize(int pointSize)
  {
    getLock();
    try
    {
      // Same as setDefaultFontName, but only the point size changes.
      applyDefaultFont(getDefaultFontName(), pointSize, getDefaultFontStyle());
    }
    finally
    {
      releaseLock();
    }
  }

  public void setDefaultRowHeight(int twips) throws F1Exception
  {
    getLock();
    try
    {
      controller.getAction().setDefaultRowHeight(twips, false);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setDefaultRowHeightAutomatic(boolean flag) throws F1Exception
  {
    getLock();
    try
    {
      // -1 is passed in place of a height. Only the automatic flag is set here, while
      // setDefaultRowHeight always passes false.
      controller.getAction().setDefaultRowHeight(-1, flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setDefinedName(String s, String s1) throws F1Exception
  {
    getLock();
    try
    {
      // The name is defined relative to the active cell of the current sheet.
      view.getBook().setDefinedName(s, s1, view.getSheet(), getActiveRow(), getActiveCol());
    }
    finally
    {
      releaseLock();
    }
  }

  public void setDefinedName(String s, String s1, boolean flag, boolean flag1, short word0) throws F1Exception
  {
    getLock();
    try
    {
      view.getBook().setDefinedName(s, s1, view.getSheet(), getActiveRow(), getActiveCol(), flag, flag1, word0);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Unlike setDefinedName, this path passes the group's basic locale info and the active cell of
   * the current sheet to setDefinedNameValue.
   */
  public void setDefinedNameLocal(String s, String s1) throws F1Exception
  {
    getLock();
    try
    {
      ((BookImpl)view.getBook()).setDefinedNameValue(null, (SheetImpl)view.getSheet(), getActiveRow(), getActiveCol(), s, s1, getBook().getGroup().getBasicLocaleInfo());
    }
    finally
    {
      releaseLock();
    }
  }

  public void setDefinedNameLocal(String s, String s1, boolean flag, boolean flag1, short word0) throws F1Exception
  {
    getLock();
    try
    {
      ((BookImpl)view.getBook()).setDefinedNameValue(null, (SheetImpl)view.getSheet(), getActiveRow(), getActiveCol(), s, s1, getBook().getGroup().getBasicLocaleInfo(), flag, flag1, word0);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setEnableProtection(int i, boolean flag, String s) throws F1Exception
  {
    getLock();
    try
    {
      // The sheet comes from its index through checkSheet rather than from the view's current
      // sheet.
      Sheet sheet = checkSheet(i);
      sheet.setEnableProtection(flag, s);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setEnableProtection(boolean flag)
  {
    getLock();
    try
    {
      // Goes through the controller's action for the current sheet, unlike the indexed overload
      // above.
      controller.getAction().setEnableProtection(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setEnterMovesDown(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setEnterMovesDown(flag);
    }
    finally
    {
      releaseLock();
    }
  }

}
