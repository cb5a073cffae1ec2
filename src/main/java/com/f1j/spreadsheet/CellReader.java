/*
 * Declares operations for reading cells and records: fetching and parsing formulas, defining
 * names, getting and binding sheets, shifting a range, reading from a SheetRecordReader and
 * showing a dialog.
 */
package com.f1j.spreadsheet;

public interface CellReader
{

  public abstract Formula getFormulaAt(int i, int j) throws Exception;

  public abstract void defineName(String s, boolean flag, int i);

  public abstract SheetImpl getSheet(int i);

  public abstract void shiftRange(int i, int j, int k, int l, int m);

  public abstract void bindSheet(SheetImpl sheet, int i, ExternalSheetRef ref);

  public abstract Formula parseFormula(byte data[], int i, int j, int k, SheetImpl sheet, int l, int m, int n);

  public abstract void readFrom(SheetRecordReader reader) throws Exception;

  public abstract void showDialog(boolean first, boolean second, String s, String values[]);
}
