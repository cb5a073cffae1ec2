package com.f1j.spreadsheet;

import com.grid.mvc.ViewConstants;

/**
 *
 *
 * Constants used within SpreadSheet
 */
public interface Constants extends ViewConstants {
    /**
     * Excel 5 file format.
     */
    short eFileExcel5 = 4;
    /**
     * The eFileExcel97 enum value represents Excel 97 worksheet
     * files.
     */
    short eFileExcel97 = 11;
    /**
     * eFileExcel97And5 represents 2 formats: eFileExcel97 and
     * eFileExcel5
     */
    short eFileExcel97And5 = 14;
    /**
     * The eFileFormulaOne3 enum value represents the Formula One
     * version 3 file format.
     */
    short eFileFormulaOne3 = 5;
    /**
     * The Formula One version 6 file format.
     */
    short eFileFormulaOne6 = 12;
    /**
     * The Formula One version 7 file format.
     */
    short eFileFormulaOne7 = 13;
    /**
     * 16 and 32 are single bits, so the two fixups can be combined: 16 | 32 = 48. Note that 16 is
     * also the value of eFileUnicodeTextValuesOnly, so a fixup cannot be told apart from a file
     * format by value alone; keep them in separate parameters.
     */
    short eFixupPrepend = 16;
    /**
     * A new fixup flag would need the next free bit, 64, to stay combinable with these two.
     */
    short eFixupAppend = 32;
    /**
     * The current file version
     */
    short eFileCurrentFormat = eFileFormulaOne7;
    /**
     * Clear formats, values and cell notes.
     */
    short eClearAll = 3;
    /**
     * Default clear; consider current selection type.
     */
    short eClearDlg = 0;
    /**
     * The eClearFormats enum value represents Clear formats and cell notes.
     */
    short eClearFormats = 1;
    /**
     * Clear values.
     */
    short eClearValues = 2;
    /**
     * eColWidthUnitsNormal specifies that columns are measured in
     * character widths.
     */
    short eColWidthUnitsNormal = 0;
    /**
     * Use 1/20th's of a point to specify column width
     */
    short eColWidthUnitsTwips = 1;
    /**
     * Copy everything from 'from' to 'to'.
     */
    short eCopyAll = 7;
    /**
     * Copy all the cell formats from 'from' to 'to'.
     */
    short eCopyFormats = 4;
    /**
     * Copy the underlying formulas from 'from' to 'to'.
     */
    short eCopyFormulas = 1;
    /**
     * Copy the calculated values from 'from' to 'to'.
     */
    short eCopyValues = 2;
    /**
     * The eFileTabbedText enum value represents tab delimited text file
     */
    short eFileTabbedText = 3;
    /**
     The eFileTabbedTextValuesOnly enum value represents tab delimited text file
     holding calculated values and not the formulas
     */
    short eFileTabbedTextValuesOnly = 6;
    /**
     The eFileUnicodeText enum value represents unicode enabled tab delimited text file
     */
    short eFileUnicodeText = 15;
    /**
     The eFileUnicodeTextValuesOnly enum value represents unicode enabled tab delimited text file
     holding calculated values only
     */
    short eFileUnicodeTextValuesOnly = 16;
    /**
     * The eModeArc enum value represents the mode of drawing an arc
     */
    short eModeArc = 4;
    /**
     * The eModeButton enum value represents the mode of drawing a button
     */
    short eModeButton = 7;
    /**
     * The eModeChart enum value represents the mode of drawing a chart
     */
    short eModeChart = 5;
    /**
     The eModeCheckBox enum value represents the mode of drawing a check box
     */
    short eModeCheckBox = 102;
    /**
     The eModeDropDown enum value allow the drawing of a new drop-down control.
     */
    short eModeDropDown = 101;
    /**
     The eModeListBox enum value represents the mode of drawing a list box
     */
    short eModeListBox = 104;
    /**
     * The eModeRadioButton enum value represents the mode of drawing a radio button
     */
    short eModeRadioButton = 12;
    /**
     * The eModeLine enum value represents the mode of drawing a line
     */
    short eModeLine = 1;
    /**
     * The eModeNormal enum value represents normal mode
     */
    short eModeNormal = 0;
    /**
     * The eModeOval enum value represents the mode of drawing an oval
     */
    short eModeOval = 3;
    /**
     * The eModePicture enum value represents the mode of placing a picture
     */
    short eModePicture = 8;
    /**
     * The eModePolygon enum value represents the mode of drawing a polygon
     */
    short eModePolygon = 9;
    /**
     * The eModeRectangle enum value represents the mode of drawing a rectangle
     */
    short eModeRectangle = 2;
    /**
     * The eModeText enum value represents the mode of drawing a text box
     */
    short eModeText = 6;
    /**
     * The ePolyEditModeNormal enum value represents the Normal Poly Edit mode, i.e. resize using the selection
     * rectangle and move the shape by dragging a selection handle.
     */
    short ePolyEditModeNormal = 0;
    /**
     * ePolyEditModePoints enum value allows to resize by dragging the points that describe the shape.
     */
    short ePolyEditModePoints = 1;

    /**
     * eShiftColumns is used to determine if a cellRange operation (such as
     * InsertCut or Cut on a cellRange) will shift entire columns in
     * the cellRange.
     */
    short eShiftColumns = 4;

    /**
     * eShiftHorizontal is used to determine if a cellRange operation (such as
     * InsertCut or Cut on a cellRange) will shift cells horizontally.
     */
    short eShiftHorizontal = 1;
    /**
     * eShiftRows is used to determine if a cellRange operation (such as
     * InsertCut or Cut on a cellRange) will shift entire rows in
     * the cellRange.
     */
    short eShiftRows = 3;
    /**
     * eShiftVertical is used to determine if a cellRange operation (such as
     * InsertCut or Cut on a cellRange) will shift cells vertically.
     */
    short eShiftVertical = 2;
    /**
     * eShowAutomatic shows automatically.
     */
    short eShowAutomatic = 2;
    /**
     * eShowOff do not show.
     */
    short eShowOff = 0;
    /**
     * eShowOn show.
     */
    short eShowOn = 1;
    /**
     * eTabsBottom Represents Sheet Tabs displayed on the bottom of sheet
     */
    short eTabsBottom = 1;
    /**
     * eTabsOff no Sheet Tab display
     */
    short eTabsOff = 0;
    /**
     * eTabsTop represents Sheet Tabs displayed on the top of sheet
     */
    short eTabsTop = 2;
    /**
     * eTypeEmpty Base constants for the type of cell; empty cell
     */
    short eTypeEmpty = 0;
    /**
     * eTypeError Base constants for the type of cell; error cell
     */
    short eTypeError = 4;
    /**
     * eTypeLogical Base constants for the type of cell; logical value cell
     */
    short eTypeLogical = 3;
    /**
     * eTypeNumber Base constants for the type of cell; number entry
     */
    short eTypeNumber = 1;
    /**
     * eTypeText Base constants for the type of cell; contains text
     */
    short eTypeText = 2;
    /**
     * eValidationFail fail the validation.
     */
    short eValidationFail = 0;
    /**
     * eValidationIgnoreRule ignore the rule and accept the data.
     */
    short eValidationIgnoreRule = 2;
    /**
     * eValidationRetry below is used to set validation to retry editing cell.
     */
    short eValidationRetry = 3;
    /**
     * eValidationShowErrorAndFail show an error and fail the validation.
     */
    short eValidationShowErrorAndFail = 1;
    /**
     * The <code>kMaxCols</code> argument represents the maximum amount of columns (32768 columns x 1073741824 rows)
     */
    int kMaxCols = 32768;
    /**
     * kMaxCol represents the largest column index
     */
    int kMaxCol = kMaxCols - 1;
    /**
     * kMaxPaletteEntry represents the largest palette index
     */
    int kMaxPaletteEntry = 55;
    /**
     * kMaxRows represents 1073741824 rows in total
     */
    int kMaxRows = 1073741824;
    /**
     * kMaxRow represents the largest row index
     */
    int kMaxRow = kMaxRows - 1;
    /**
     * kMaxSheets represents the maximum number of Sheets
     */
    int kMaxSheets = 32768;
    /**
     * kMaxSheet represents the largest sheet index
     */
    int kMaxSheet = kMaxSheets - 1;
    /**
     * eSheetShown below represent the visiblity status of the sheet
     */
    short eSheetShown = 0;
    /**
     * eSheetHidden below represent the visiblity status of the sheet
     */
    short eSheetHidden = 1;
    /**
     * eSheetVeryHidden below represent the visiblity status of the sheet
     */
    short eSheetVeryHidden = 2;
    /**
     * eSheetTypeSheet represents the type of worksheet
     */
    short eSheetTypeSheet = 0;
    /**
     * eSheetTypeChart represents the type of chartsheet
     */
    short eSheetTypeChart = 1;
    /**
     * eSheetTypeMacro represents the type of macro sheet
     */
    short eSheetTypeMacro = 2;
    // Bit flags for spreadsheet checks
    short eCheckNothing = 0x0;
    /**
     * eCheckLockedCells flags locked cells.
     */
    short eCheckLockedCells = 0x1;
    /**
     * The check constants are bit flags. They combine with |, so locked, partial-array and
     * partial-merged together give 0x1 | 0x2 | 0x4 = 7, and each is tested with &. eCheckNothing,
     * 0, means no check.
     */
    short eCheckPartialArrayEnteredFormulas = 0x2;
    /**
     * A further check flag would take 0x8. Reusing a value already taken would make two checks
     * impossible to tell apart.
     */
    short eCheckPartialMergedCells = 0x4;

    /**
     * kMaxRowHeight The maximum RowHeight in
     1/20 of a point
     */
    int kMaxRowHeight = 0x7080; //28800 twips
    /**
     * kMaxColWidth The maximum column width
     */
    int kMaxColWidth = 0xff00;
    /**
     * eContextCell specifies a selected cell
     */
    short eContextCell = 1000;
    /**
     * eContextColumn specifies a column
     */
    short eContextColumn = 1001;
    /**
     * eContextRow specifies a row
     */
    short eContextRow = 1002;
    /**
     * eContextObject specifies an object on the SpreadSheet
     */
    short eContextObject = 1003;
    /**
     * The cell is not under any outline.
     */
    short eOutlineTerminal = 0;
    /**
     * The cell is under an expanded outline.
     */
    short eOutlineExpanded = 1;
    /**
     * The cell is under a collapsed outline.
     */
    short eOutlineCollapsed = 2;
    /**
     * create a PNG image
     */
    short eImagePNG = 0;
    /**
     * create a GIF image
     */
    short eImageGIF = 1;
  /**
   * The default ANSI code page for the local system.
   */
  int kCodePageDefaultANSI = 0;
  /**
   * Indicates the Unicode little-endian code page.
   */
  int kCodePageUnicodeLE = 1200;
  /**
   * Indicates the Unicode big-endian byte order.
   */
  int kCodePageUnicodeBE = 1201;
  /**
   * The UTF-8 code page.
   */
  int kCodePageUTF8 = 65001;
  /**
   * The encryption choices are plain sequential values, 0 to 2, not bit flags, so only one can be
   * chosen. Their numbers overlap other constant groups, such as eTypeEmpty and eTypeNumber.
   */
  short eEncryptionAuto = 0;
  short eEncryptionWeak = 1;
  short eEncryptionExcel97 = 2;
    /**
     * The parameter kinds run from 1 to 5 and are not bit flags; none of them uses 0. They share
     * numbers with other groups, so, for example, eParamDouble equals eTypeLogical.
     */
    short eParamString = 1;
    short eParamInteger = 2;
    short eParamDouble = 3;
    short eParamDate = 4;
    short eParamCurrency = 5;
}
