/*
 * Declares the operations one worksheet offers: reading and writing cell values, text and formulas
 * by row and column, working on rectangular ranges given as row1, col1, row2, col2 corners, and
 * managing formats, outlines, page breaks, hyperlinks, graphical objects, sorting and protection.
 * It extends Constants and ParseConstants, so implementers and callers inherit their constants.
 * Most mutators declare F1Exception, while most plain getters declare none.
 */
package com.f1j.spreadsheet;

import com.f1j.data.DataRangeCollection;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ParseConstants;

public interface Sheet extends Constants, ParseConstants
{
  /**
   * Page breaks are added by a single column index here, or a single row index in addRowPageBreak;
   * no range form is declared.
   */
  public abstract void addColPageBreak(int col);

  /**
   * Takes an object type code and two corner points as doubles and returns a GRObject; lookup is
   * by numeric id or by name through the getGRObject overloads.
   */
  public abstract GRObject addGRObject(short type, double x1, double y1, double x2, double y2)
    throws F1Exception;

  /**
   * The hyperlink spans the rectangle from row1, col1 to row2, col2 and carries a target string, a
   * link type code and a description.
   */
  public abstract void addHyperlink(int row1, int col1, int row2, int col2, String target, int linkType, String description)
    throws F1Exception;

  public abstract void addRowPageBreak(int row);

  /**
   * The short clearType picks the kind of clearing applied to the whole rectangle.
   */
  public abstract void clearRange(int row1, int col1, int row2, int col2, short clearType)
    throws F1Exception;

  /**
   * Paired with copyDataToArray: both move doubles between a double[][] and the same corner-style
   * rectangle, in opposite directions.
   */
  public abstract void copyDataFromArray(int row1, int col1, int row2, int col2, double[][] data)
    throws F1Exception;

  public abstract void copyDataToArray(int row1, int col1, int row2, int col2, double[][] data)
    throws F1Exception;

  /**
   * Target corners come first, then the source sheet and its corners, then a short adjust code.
   */
  public abstract void copyRange(int row1, int col1, int row2, int col2, Sheet sourceSheet, int sourceRow1, int sourceCol1, int sourceRow2, int sourceCol2, short adjustType)
    throws F1Exception;

  /**
   * This variant takes Bounds objects instead of corner integers, and also takes a third sheet,
   * two short flag sets and a boolean.
   */
  public abstract void copyRangeTo(Bounds targetBounds, Sheet sourceSheet, Bounds sourceBounds, Sheet referenceSheet, short copyFlags, boolean option, short adjustFlags)
    throws F1Exception;

  public abstract RangeRef getActiveRange();

  public abstract RangeRef getArrayFormulaRange(int row, int col);

  public abstract Book getBook();

  public abstract Cell getCell(int row, int col);

  public abstract CellStyle getDefaultFormat();

  public abstract ColumnBlock getColInfo(int col);

  public abstract int getColOutlineLevel(int col);

  public abstract short getColOutlineType(int col);

  public abstract String getColText(int col);

  public abstract int getColWidth(int col);

  public abstract ConditionalFormat[] getConditionalFormats(Bounds[] ranges);

  public abstract DataRangeCollection getDataRangeCollection();

  public abstract int getDefaultColWidth();

  public abstract int getDefaultRowHeight();

  /**
   * The row and column form declares no checked exception, while the cell-reference form below may
   * throw F1Exception; setEntry has the same two forms.
   */
  public abstract String getEntry(int row, int col);

  public abstract String getEntry(String cellRef)
    throws F1Exception;

  public abstract GRObject getFirstGRObject();

  public abstract String getFormattedText(int row, int col)
    throws F1Exception;

  public abstract String getFormula(int row, int col)
    throws F1Exception;

  public abstract GRObject getGRObject(int id);

  public abstract GRObject getGRObject(String name);

  public abstract int getHeaderHeight();

  public abstract int getHeaderWidth();

  public abstract short getHiddenState();

  public abstract Hyperlink[] getHyperlinks();

  public abstract int getLastCol();

  public abstract int getLastColForRow(int row);

  public abstract int getLastDataCol();

  public abstract int getLastDataColForRow(int row);

  public abstract int getLastDataRow();

  public abstract int getLastRow();

  public abstract boolean getLogical(int row, int col)
    throws F1Exception;

  public abstract String getName();

  public abstract String generateSheetName(boolean flag);

  public abstract double getNumber(int row, int col);

  /**
   * Takes parallel int arrays of key indexes and orders plus three boolean options, and returns a
   * SortKeys.
   */
  public abstract SortKeys populateSortKeys(SortKeys sortKeys, int[] indexes, int[] orders, boolean sortByRows, boolean ignoreCase, boolean skipHeader);

  public abstract SheetSettings2 getPageBreaks();

  public abstract int getRowCount();

  public abstract CellStyle getDefaultCellFormat();

  public abstract int getRowHeight(int row);

  public abstract ColumnBlock getRowInfo(int row);

  /**
   * Unlike getColOutlineLevel, the row form declares F1Exception.
   */
  public abstract int getRowOutlineLevel(int row)
    throws F1Exception;

  public abstract short getRowOutlineType(int row);

  public abstract String getRowText(int row);

  public abstract int getSheetNumber();

  public abstract short getSheetType();

  public abstract String getText(int row, int col);

  /**
   * getFormatAt works from a position alone, while getFormatFor is also given the Cell; both take
   * an int flags argument.
   */
  public abstract CellStyle getFormatAt(int row, int col, int flags);

  public abstract CellStyle getFormatFor(Cell cell, int row, int col, int flags);

  public abstract CellStyle getDefaultRowFormat();

  public abstract String getTopLeftText();

  public abstract short getType(int row, int col);

  public abstract SheetSettings getViewInfo();

  public abstract boolean isArrayFormula(int row, int col);

  public abstract boolean isChartSheet();

  public abstract boolean isEnableProtection();

  public abstract boolean isLotusEvaluation();

  public abstract boolean isPasswordProtected();

  public abstract void removeGRObject(GRObject object)
    throws F1Exception;

  public abstract void setArrayFormula(int row1, int col1, int row2, int col2, String formula)
    throws F1Exception;

  public abstract void setColOutlineCollapsed(int col, boolean collapsed)
    throws F1Exception;

  /**
   * Applies a level to the column span col1 to col2, and the relative flag is passed alongside;
   * setRowOutlineLevel mirrors this for rows.
   */
  public abstract void setColOutlineLevel(int col1, int col2, int level, boolean relative)
    throws F1Exception;

  public abstract void setColText(int col, String text)
    throws F1Exception;

  public abstract void setColWidthAuto(int row1, int col1, int row2, int col2, boolean setDefaults)
    throws F1Exception;

  /**
   * Works with getConditionalFormats, and both identify target areas with an array of Bounds.
   */
  public abstract void setConditionalFormats(ConditionalFormat[] formats, Bounds[] ranges);

  public abstract void setEnableProtection(boolean enabled);

  /**
   * The password overload can throw F1Exception, while the single-argument form declares none.
   */
  public abstract void setEnableProtection(boolean enabled, String password)
    throws F1Exception;

  public abstract void setEntry(int row, int col, String entry)
    throws F1Exception;

  public abstract void setEntry(String cellRef, String entry)
    throws F1Exception;

  public abstract void setFormula(int row, int col, String formula)
    throws F1Exception;

  public abstract void setHiddenState(short state)
    throws F1Exception;

  public abstract void setLogical(int row, int col, boolean value)
    throws F1Exception;

  public abstract void setLotusEvaluation(boolean enabled);

  public abstract void setName(String name)
    throws F1Exception;

  public abstract void setNumber(int row, int col, double value)
    throws F1Exception;

  public abstract void setRowOutlineCollapsed(int row, boolean collapsed)
    throws F1Exception;

  public abstract void setRowOutlineLevel(int row1, int row2, int level, boolean relative)
    throws F1Exception;

  public abstract void setRowText(int row, String text)
    throws F1Exception;

  public abstract void setSheetType(short type);

  public abstract void setText(int row, int col, String text)
    throws F1Exception;

  public abstract void setTopLeftText(String text);

  public abstract void setViewInfo(SheetSettings viewInfo);

  /**
   * The keys array lists the sort keys, and sortByRows chooses the sort direction.
   */
  public abstract void sort(int row1, int col1, int row2, int col2, boolean sortByRows, int[] keys)
    throws F1Exception;
}
