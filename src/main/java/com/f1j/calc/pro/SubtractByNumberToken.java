/*
 * Subtracts the constant m_dNum inherited from NumberToken from the current top value in place,
 * and does nothing when there is no top value. Text and binary forms are the number followed by
 * operator code 4, which addToHash also mixes in. For example, top 10 and m_dNum 3 give 7.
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

public class SubtractByNumberToken extends NumberToken
{
  public SubtractByNumberToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    // m_dNum is copied after construction because this constructor takes no value.
    NumberToken numbertoken = new SubtractByNumberToken(classBits);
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
      value.number -= m_dNum;
    }
  }

  public void addToHash(Expression hb)
  {
    super.addToHash(hb);
    hb.hash = (43 * hb.hash + 4);
  }

  public void emit(FormulaTextBuilder evalcontext)
  {
    super.emit(evalcontext);
    Operator.render((short)4, evalcontext);
  }

  public void writeBinary(RecordWriter tokenwriter)
  {
    super.writeBinary(tokenwriter);
    tokenwriter.writeByte((short)4);
  }
}
