/*
 * Divides the top evaluation value by the value of one referenced cell, so the divisor reference
 * and the division operator live in a single token. The cell is read through getCellValue with the
 * relative flags. emit renders the reference and then operator 6, and addToHash mixes in the same
 * 6.
 */
package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.FormulaTextBuilder;
import com.f1j.calc.Expression;
import com.f1j.calc.Operator;
import com.f1j.calc.CellRef;
import com.f1j.calc.Token;
import com.f1j.calc.RecordWriter;
import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.CellValue;

public class DivideToken extends RangeOp
{
  public DivideToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    CellRef referencetoken = new DivideToken(classBits);
    referencetoken.setRef(row, col, rowRelative
      , colRelative);
    return referencetoken;
  }

  public void apply(CalcContext c)
    throws InterruptedException
  {
    // A null cell leaves the top value untouched; for example, top 10 and cell 4 give 2.5, while
    // cell 0 sets error 2 on the top value instead.
    CellValue operand = c.getCellValue(row, rowRelative, col, colRelative);
    if (operand != null)
    {
      if (operand.number != 0.0)
      {
        CellValue value = c.stackTop;
        value.number /= operand.number;
      }
      else c.stackTop.setError((short)2);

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
