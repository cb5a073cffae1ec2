package com.f1j.spreadsheet;

import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

/**
 * The cell formats of a file being read, in the order of its XF records. Cell and row records
 * name their format by its index in styles.
 */
class XfTable extends ObjArray
{
  CellStyle[] styles = new CellStyle[16];

  /**
   * Appends a format; styles follows items.
   */
  public int add(Obj item)
  {
    int index = super.add(item);
    if (index >= styles.length)
    {
      CellStyle[] grown = new CellStyle[items.length];
      System.arraycopy(styles, 0, grown, 0, styles.length);
      styles = grown;
    }
    styles[index] = (CellStyle)item;
    return index;
  }
}
