/*
 * Multiplies the top evaluation value by one referenced cell, read through getCellValue with the
 * relative flags, and leaves the top value as it is when the cell is null. emit and writeBinary
 * output the reference first and then operator 5, and addToHash adds the same 5. For example, top
 * 3 and cell 7 give 21.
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

public class MultiplyToken extends RangeOp
{
  public MultiplyToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    CellRef referencetoken = new MultiplyToken(classBits);
    referencetoken.setRef(row, col, rowRelative
      , colRelative);
    return referencetoken;
  }

  public void apply(CalcContext c)
    throws InterruptedException
  {
    CellValue operand = c.getCellValue(row, rowRelative, col, colRelative);
    if (operand != null)
    {
      CellValue value = c.stackTop;
      value.number *= operand.number;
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
