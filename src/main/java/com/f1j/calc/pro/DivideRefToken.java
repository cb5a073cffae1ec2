package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.ReferenceToken;
import com.f1j.calc.Token;
import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.CellValue;

/**
 * Divides the stack top by a cell on the current sheet, ignoring the sheet index.
 */
public class DivideRefToken extends DivideToken
{
  public DivideRefToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    ReferenceToken referencetoken = new DivideRefToken(m_len);
    referencetoken.setReference(row, column, sheetIndex
      , flag);
    return referencetoken;
  }

  public void apply(CalcContext c)
    throws InterruptedException
  {
    CellValue operand = c.getCell(row, column);
    if (operand != null)
    {
      // A zero divisor sets error 2 on the stack top instead of dividing; a null cell changes
      // nothing.
      if (operand.number != 0.0)
      {
        CellValue value = c.valueStack;
        value.number /= operand.number;
      }
      else c.valueStack.setError((short)2);

    }
  }
}
