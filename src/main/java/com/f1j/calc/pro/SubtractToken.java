/*
 * Subtracts one referenced cell from the top evaluation value, so the right-hand reference and the
 * minus operator share one token. The cell is read through getCellValue with the relative flags,
 * emit renders the reference and then operator 4, and addToHash mixes in the same 4.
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

public class SubtractToken extends RangeOp
{
  public SubtractToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    CellRef referencetoken = new SubtractToken(classBits);
    referencetoken.setRef(row, col, rowRelative
      , colRelative);
    return referencetoken;
  }

  public void apply(CalcContext c)
    throws InterruptedException
  {
    // A null cell leaves the top value as it was; for example, top 10 and cell 4 give 6.
    CellValue operand = c.getCellValue(row, rowRelative, col, colRelative);
    if (operand != null)
    {
      CellValue value = c.stackTop;
      value.number -= operand.number;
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
    // Written as the reference record followed by operator byte 4, the same order emit()
    // renders.
    tokenwriter.writeByte((short)4);
  }
}
