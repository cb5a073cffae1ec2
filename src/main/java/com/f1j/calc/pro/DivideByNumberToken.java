/*
 * Divides the current top value by a constant held in the inherited m_dNum, so a literal right
 * operand and the division share one token. apply edits the top value in place and leaves it alone
 * when topValueOrNull returns null; emit and writeBinary output the number through NumberToken and
 * then operator code 6, which addToHash also mixes in. For example, top 9 and m_dNum 3 give 3.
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

public class DivideByNumberToken extends NumberToken
{
  public DivideByNumberToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    // The length-only constructor leaves m_dNum at 0.0, so the constant is copied in after
    // construction.
    NumberToken numbertoken = new DivideByNumberToken(classBits);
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
      // A zero constant sets error 2 on the operand rather than producing an infinity.
      if (m_dNum != 0.0)
      {
        value.number /= m_dNum;
      }
      else value.setError((short)2);
    }
  }

  public void addToHash(Expression hb)
  {
    super.addToHash(hb);
    hb.hash = (43 * hb.hash + 6);
  }

  public void emit(FormulaTextBuilder evalcontext)
  {
    super.emit(evalcontext);
    Operator.render((short)6, evalcontext);
  }

  public void writeBinary(RecordWriter tokenwriter)
  {
    super.writeBinary(tokenwriter);
    tokenwriter.writeByte((short)6);
  }
}
