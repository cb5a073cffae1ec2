/*
 * DivideToken variant whose apply reads the divisor with getValueAt(row, col), passing no relative
 * flags, and divides the top value by it; a zero divisor puts error 2 on the top value, and a null
 * cell changes nothing.
 */
package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.CellRef;
import com.f1j.calc.Token;
import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.CellValue;

public class DivideRefToken extends DivideToken
{
  public DivideRefToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    CellRef referencetoken = new DivideRefToken(classBits);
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
      if (operand.number != 0.0)
      {
        CellValue value = c.stackTop;
        value.number /= operand.number;
      }
      else c.stackTop.setError((short)2);

    }
  }
}
