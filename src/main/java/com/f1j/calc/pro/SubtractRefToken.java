/*
 * SubtractToken variant whose apply reads the cell with getValueAt(row, col), without the relative
 * flags, and subtracts it from the top value; a null cell changes nothing.
 */
package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.CellRef;
import com.f1j.calc.Token;
import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.CellValue;

public class SubtractRefToken extends SubtractToken
{
  public SubtractRefToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    CellRef referencetoken = new SubtractRefToken(classBits);
    referencetoken.setRef(row, col, rowRelative
      , colRelative);
    return referencetoken;
  }

  public void apply(CalcContext c)
    throws InterruptedException
  {
    CellValue operand = c.getValueAt(row, col);
    if (operand != null)
    {
      CellValue value = c.stackTop;
      value.number -= operand.number;
    }
  }
}
