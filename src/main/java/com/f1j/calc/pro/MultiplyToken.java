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
 * Multiplies the stack top in place by a referenced cell, possibly on another sheet.
 */
public class MultiplyToken extends RangeOp
{
  public MultiplyToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    ReferenceToken referencetoken = new MultiplyToken(m_len);
    referencetoken.setReference(row, column, sheetIndex
      , flag);
    return referencetoken;
  }

  public void apply(CalcContext c)
    throws InterruptedException
  {
    // When the lookup gives null the top value is kept.
    CellValue operand = c.getCellOnSheet(row, sheetIndex, column, flag);
    if (operand != null)
    {
      CellValue value = c.valueStack;
      value.number *= operand.number;
    }
  }

  public void hashInto(HashBuilder hb)
  {
    super.hashInto(hb);
    // Operator code 5 is mixed into the reference hash.
    hb.hash = (43 * hb.hash + 5);
  }

  public void execute(EvalContext evalcontext)
  {
    super.execute(evalcontext);
    // The reference is rendered before the operator 5.
    Operator.render((short)5, evalcontext);
  }

  public void writeTo(TokenWriter tokenwriter)
  {
    super.writeTo(tokenwriter);
    // The reference record precedes operator byte 5.
    tokenwriter.writeByte((short)5);
  }
}
