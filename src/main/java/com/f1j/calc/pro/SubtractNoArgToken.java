/*
 * Subtraction token of type 4 that advances currentOp to the next token and then leaves the
 * arithmetic to CalcContext.subtract().
 */
package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.Token;
import com.f1j.spreadsheet.SheetCopier;

public class SubtractNoArgToken extends Token
{
  public SubtractNoArgToken(int len)
  {
    super((short)4, len);
  }

  public Token copy(SheetCopier copier)
  {
    return new SubtractNoArgToken(classBits);
  }

  public void apply(CalcContext c)
  {
    c.currentOp = next;

    c.subtract();
  }
}
