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
 * Replaces the stack top with the negation of a referenced cell, possibly on another sheet.
 */
public class NegateToken extends RangeOp
{
  public NegateToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    ReferenceToken referencetoken = new NegateToken(m_len);
    referencetoken.setReference(row, column, sheetIndex
      , flag);
    return referencetoken;
  }

  public void apply(CalcContext c)
    throws InterruptedException
  {
    // When the lookup gives null the top value is kept.
    CellValue operand = c.getRefCellOnSheet(row, sheetIndex, column, flag);
    if (operand != null)
    {
      CellValue value = c.valueStack;
      value.number = (-operand.number);
    }
  }

  public void hashInto(HashBuilder hb)
  {
    super.hashInto(hb);
    // Code 19 is mixed into the reference hash.
    hb.hash = (43 * hb.hash + 19);
  }

  public void execute(EvalContext evalcontext)
  {
    super.execute(evalcontext);
    // The reference is rendered before code 19.
    Operator.render((short)19, evalcontext);
  }

  public void writeTo(TokenWriter tokenwriter)
  {
    super.writeTo(tokenwriter);
    // The reference record precedes byte 19.
    tokenwriter.writeByte((short)19);
  }
}
