/*
 * NegateToken variant that reads the cell with getValueAbsolute(row, col), ignoring the relative
 * flags, and overwrites the top value's number with the cell's negation; a null cell changes
 * nothing.
 */
package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.CellRef;
import com.f1j.calc.Token;
import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.CellValue;

public class NegateRefToken extends NegateToken
{
  public NegateRefToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    CellRef referencetoken = new NegateRefToken(classBits);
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
      value.number = (-operand.number);
    }
  }
}
