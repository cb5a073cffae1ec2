/*
 * Placeholder for an omitted function argument, type 22: apply fills the next stack slot with type
 * 0 and number 0.0, and emit only advances the output row, leaving that output slot unwritten.
 */
package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.FormulaTextBuilder;
import com.f1j.calc.Token;
import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.CellValue;

public class MissingArgToken extends Token
{
  public MissingArgToken(int len)
  {
    super((short)22, len);
  }

  public Token copy(SheetCopier copier)
  {
    return new MissingArgToken(classBits);
  }

  public void apply(CalcContext c)
  {
    c.currentOp = next;

    CellValue value = c.stackTop = c.stackTop.link;
    value.type = 0;
    value.number = 0.0D;
  }

  public void emit(FormulaTextBuilder evalcontext)
  {
    evalcontext.row += 1;
  }
}
