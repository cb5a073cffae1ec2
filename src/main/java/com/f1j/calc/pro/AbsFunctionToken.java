package com.f1j.calc.pro;

import com.f1j.calc.BaseFunction;
import com.f1j.calc.CalcContext;
import com.f1j.calc.EvalContext;
import com.f1j.calc.HashBuilder;
import com.f1j.calc.ReferenceToken;
import com.f1j.calc.Token;
import com.f1j.calc.TokenWriter;
import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.CellValue;

/**
 * Replaces the stack top with the absolute value of a referenced cell, possibly on another sheet.
 */
public class AbsFunctionToken extends RangeOp
{
  public AbsFunctionToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    ReferenceToken referencetoken = new AbsFunctionToken(m_len);
    referencetoken.setReference(row, column, sheetIndex
      , flag);
    return referencetoken;
  }

  public void apply(CalcContext c)
    throws InterruptedException
  {
    CellValue operand = c.getRefCellOnSheet(row, sheetIndex, column, flag);
    // When the lookup gives null the top value is kept.
    if (operand != null)
    {
      CellValue value = c.valueStack;
      value.number = Math.abs(operand.number);
    }
  }

  public void hashInto(HashBuilder hb)
  {
    super.hashInto(hb);
    // Hashes the function type 33 and then 20.
    hb.hash = (43 * hb.hash + 33);
    hb.hash = (43 * hb.hash + 20);
  }

  public void execute(EvalContext evalcontext)
  {
    super.execute(evalcontext);
    // The reference is the single argument; evaluate returns the new argIndex, which replaces the
    // old one.
    evalcontext.argIndex = BaseFunction.functions[24].evaluate(evalcontext, 1, evalcontext.argIndex);
  }

  public void writeTo(TokenWriter tokenwriter)
  {
    super.writeTo(tokenwriter);
    tokenwriter.writeFunctionCode(33);
    // The reference record is followed by function code 33 and function number 24, the same index
    // used by execute().
    tokenwriter.writeShort((short)24);
  }
}
