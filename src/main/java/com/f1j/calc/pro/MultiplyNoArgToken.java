/*
 * Multiplication token of type 5 that advances currentOp to the next token and then leaves the
 * arithmetic to CalcContext.multiply().
 */
package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.Token;
import com.f1j.spreadsheet.SheetCopier;

public class MultiplyNoArgToken extends Token
{
  public MultiplyNoArgToken(int len)
  {
    super((short)5, len);
  }

  public Token copy(SheetCopier copier)
  {
    return new MultiplyNoArgToken(classBits);
  }

  public void apply(CalcContext c)
  {
    c.currentOp = next;

    c.multiply();
  }
}
