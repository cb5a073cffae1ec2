package com.f1j.calc.pro;

import com.f1j.calc.BaseFunction;
import com.f1j.calc.CalcContext;
import com.f1j.calc.FormulaTextBuilder;
import com.f1j.calc.Expression;
import com.f1j.calc.CellRef;
import com.f1j.calc.Token;
import com.f1j.calc.RecordWriter;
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
    CellRef referencetoken = new AbsFunctionToken(classBits);
    referencetoken.setRef(row, col, rowRelative
      , colRelative);
    return referencetoken;
  }

  public void apply(CalcContext c)
    throws InterruptedException
  {
    CellValue operand = c.getCellValueOffset(row, rowRelative, col, colRelative);
    // When the lookup gives null the top value is kept.
    if (operand != null)
    {
      CellValue value = c.stackTop;
      value.number = Math.abs(operand.number);
    }
  }

  public void addToHash(Expression hb)
  {
    super.addToHash(hb);
    // Hashes the function type 33 and then 20.
    hb.hash = (43 * hb.hash + 33);
    hb.hash = (43 * hb.hash + 20);
  }

  public void emit(FormulaTextBuilder evalcontext)
  {
    super.emit(evalcontext);
    // The reference is the single argument; appendText returns the new output row, which replaces the
    // old one.
    evalcontext.row = BaseFunction.functions[24].appendText(evalcontext, 1, evalcontext.row);
  }

  public void writeBinary(RecordWriter tokenwriter)
  {
    super.writeBinary(tokenwriter);
    tokenwriter.writeByteRaw(33);
    // The reference record is followed by function code 33 and function number 24, the same index
    // used by emit().
    tokenwriter.writeShort((short)24);
  }
}
