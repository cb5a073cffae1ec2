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
 * Divides the stack top in place by a referenced cell, possibly on another sheet.
 */
public class DivideToken extends RangeOp
{
  public DivideToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    ReferenceToken referencetoken = new DivideToken(m_len);
    referencetoken.setReference(row, column, sheetIndex
      , flag);
    return referencetoken;
  }

  public void apply(CalcContext c)
    throws InterruptedException
  {
    CellValue operand = c.getCellOnSheet(row, sheetIndex, column, flag);
    if (operand != null)
    {
      // A zero divisor turns the stack top into error 2 rather than producing an infinity.
      if (operand.number != 0.0)
      {
        CellValue value = c.valueStack;
        value.number /= operand.number;
      }
      else c.valueStack.setError((short)2);

    }
  }

  public void hashInto(HashBuilder hb)
  {
    super.hashInto(hb);
    // Operator code 6 is mixed into the reference hash.
    hb.hash = (43 * hb.hash + 6);
  }

  public void execute(EvalContext evalcontext)
  {
    super.execute(evalcontext);
    // The reference is rendered before operator 6.
    Operator.render((short)6, evalcontext);
  }

  public void writeTo(TokenWriter tokenwriter)
  {
    super.writeTo(tokenwriter);
    // The reference record precedes operator byte 6.
    tokenwriter.writeByte((short)6);
  }
}
