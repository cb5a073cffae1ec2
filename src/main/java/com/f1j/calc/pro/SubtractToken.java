package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.EvalContext;
import com.f1j.calc.HashBuilder;
import com.f1j.calc.Operator;
import com.f1j.calc.ReferenceToken;
import com.f1j.calc.Token;
import com.f1j.calc.TokenWriter;
import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.CellValue;

/**
 * Subtracts a referenced cell, possibly on another sheet, from the stack top in place without
 * pushing.
 */
public class SubtractToken extends RangeOp
{
  public SubtractToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    ReferenceToken referencetoken = new SubtractToken(m_len);
    referencetoken.setReference(row, column, sheetIndex
      , flag);
    return referencetoken;
  }

  public void apply(CalcContext c)
    throws InterruptedException
  {
    // When the cell lookup gives null the top value is left as it was.
    CellValue operand = c.getCellOnSheet(row, sheetIndex, column, flag);
    if (operand != null)
    {
      CellValue value = c.valueStack;
      value.number -= operand.number;
    }
  }

  public void hashInto(HashBuilder hb)
  {
    super.hashInto(hb);
    // Adds the operator code 4 to the reference hash so this differs from a plain reference.
    hb.hash = (43 * hb.hash + 4);
  }

  public void execute(EvalContext evalcontext)
  {
    super.execute(evalcontext);
    // Renders the reference first, then the operator 4 that follows it.
    Operator.render((short)4, evalcontext);
  }

  public void writeTo(TokenWriter tokenwriter)
  {
    super.writeTo(tokenwriter);
    // Written as the reference record followed by operator byte 4, the same order execute()
    // renders.
    tokenwriter.writeByte((short)4);
  }
}
