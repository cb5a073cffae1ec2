/*
 * Multiplies the current top value in place by the constant m_dNum inherited from NumberToken, and
 * leaves it alone when there is no top value. Text and binary forms are the number followed by
 * operator code 5, which addToHash also mixes in. For example, top 4 and m_dNum 2.5 give 10.
 */
package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.FormulaTextBuilder;
import com.f1j.calc.Expression;
import com.f1j.calc.Operator;
import com.f1j.calc.Token;
import com.f1j.calc.RecordWriter;
import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.CellValue;

public class MultiplyByNumberToken extends NumberToken
{
  public MultiplyByNumberToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    // m_dNum is set after construction because this constructor takes no value.
    NumberToken numbertoken = new MultiplyByNumberToken(classBits);
    numbertoken.m_dNum = m_dNum;
    return numbertoken;
  }

  public void apply(CalcContext c)
  {
    c.currentOp = next;

    CellValue operand = c.topValueOrNull();
    if (operand != null)
    {
      CellValue value = operand;
      value.number *= m_dNum;
    }
  }

  public void addToHash(Expression hb)
  {
    super.addToHash(hb);
    hb.hash = (43 * hb.hash + 5);
  }

  public void emit(FormulaTextBuilder evalcontext)
  {
    super.emit(evalcontext);
    Operator.render((short)5, evalcontext);
  }

  public void writeBinary(RecordWriter tokenwriter)
  {
    super.writeBinary(tokenwriter);
    tokenwriter.writeByte((short)5);
  }
}
