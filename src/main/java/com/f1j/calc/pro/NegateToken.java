/*
 * Unary minus applied to one referenced cell. apply reads the cell through getCellValueOffset with
 * the relative flags and replaces the top value's number with its negation, discarding the
 * previous number. Text and binary forms are the reference followed by operator 19, which
 * addToHash also uses. For example, cell 5 leaves -5 on top, and a null cell leaves the top
 * unchanged.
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

public class NegateToken extends RangeOp
{
  public NegateToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    CellRef referencetoken = new NegateToken(classBits);
    referencetoken.setRef(row, col, rowRelative
      , colRelative);
    return referencetoken;
  }

  public void apply(CalcContext c)
    throws InterruptedException
  {
    CellValue operand = c.getCellValueOffset(row, rowRelative, col, colRelative);
    if (operand != null)
    {
      CellValue value = c.stackTop;
      value.number = (-operand.number);
    }
  }

  public void addToHash(Expression hb)
  {
    super.addToHash(hb);
    hb.hash = (43 * hb.hash + 19);
  }

  public void emit(FormulaTextBuilder evalcontext)
  {
    super.emit(evalcontext);
    Operator.render((short)19, evalcontext);
  }

  public void writeBinary(RecordWriter tokenwriter)
  {
    super.writeBinary(tokenwriter);
    tokenwriter.writeByte((short)19);
  }
}
