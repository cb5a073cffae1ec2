/*
 * SqrtToken variant that reads the cell with getValueAbsolute(row, col), without the relative
 * flags, and replaces the top value's number with Math.sqrt of it, which is NaN for a negative
 * cell.
 */
package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.CellRef;
import com.f1j.calc.Token;
import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.CellValue;

public class SqrtRefToken extends SqrtToken
{
  public SqrtRefToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    CellRef referencetoken = new SqrtRefToken(classBits);
    referencetoken.setRef(row, col, rowRelative
      , colRelative);
    return referencetoken;
  }

  public void apply(CalcContext c)
    throws InterruptedException
  {
    CellValue operand = c.getValueAbsolute(row, col);
    if (operand != null)
    {
      CellValue value = c.stackTop;
      value.number = Math.sqrt(operand.number);
    }
  }
}
