package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.ReferenceToken;
import com.f1j.calc.Token;
import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.CellValue;

/**
 * Subtracts a cell on the current sheet from the top of the stack, ignoring the sheet index.
 */
public class SubtractRefToken extends SubtractToken
{
  public SubtractRefToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    ReferenceToken referencetoken = new SubtractRefToken(m_len);
    referencetoken.setReference(row, column, sheetIndex
      , flag);
    return referencetoken;
  }

  public void apply(CalcContext c)
    throws InterruptedException
  {
    // A null cell leaves the stack top unchanged.
    CellValue operand = c.getCell(row, column);
    if (operand != null)
    {
      CellValue value = c.valueStack;
      value.number -= operand.number;
    }
  }
}
