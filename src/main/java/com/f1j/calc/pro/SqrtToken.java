/*
 * Square root of one referenced cell. apply reads the cell through getCellValueOffset with the
 * relative flags and overwrites the top value's number with Math.sqrt of it, so cell 9 gives 3, a
 * negative cell gives NaN and a null cell changes nothing. The token is encoded as a function call
 * rather than an operator: the reference record, then raw byte 33 and function number 20. Its text
 * comes from BaseFunction.functions[20].
 */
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

public class SqrtToken extends RangeOp
{
  public SqrtToken(int len)
  {
    super(len);
  }

  public Token copy(SheetCopier copier)
  {
    CellRef referencetoken = new SqrtToken(classBits);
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
      value.number = Math.sqrt(operand.number);
    }
  }

  public void addToHash(Expression hb)
  {
    super.addToHash(hb);
    // Hashes function type 33 and then 20, the function number also written by writeBinary().
    hb.hash = (43 * hb.hash + 33);
    hb.hash = (43 * hb.hash + 20);
  }

  public void emit(FormulaTextBuilder evalcontext)
  {
    super.emit(evalcontext);
    // The reference is the single argument; appendText returns the new output row.
    evalcontext.row = BaseFunction.functions[20].appendText(evalcontext, 1, evalcontext.row);
  }

  public void writeBinary(RecordWriter tokenwriter)
  {
    super.writeBinary(tokenwriter);
    tokenwriter.writeByteRaw(33);
    tokenwriter.writeShort((short)20);
  }
}
