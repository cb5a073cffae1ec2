package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.ReferenceToken;
import com.f1j.calc.Token;
import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.CellValue;

/**
 * Replaces the stack top with the square root of a cell on the current sheet, ignoring the sheet
 * index.
 */
public class SqrtRefToken extends SqrtToken
{
  public SqrtRefToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    ReferenceToken referencetoken = new SqrtRefToken(m_len);
    referencetoken.setReference(row, column, sheetIndex
      , flag);
    return referencetoken;
  }

  public void apply(CalcContext c)
    throws InterruptedException
  {
    CellValue operand = c.getRefCell(row, column);
    if (operand != null)
    {
      CellValue value = c.valueStack;
      // A negative cell value gives NaN here, not an error code.
      value.number = Math.sqrt(operand.number);
    }
  }
}
