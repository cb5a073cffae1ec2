/*
 * Division token of type 6 that advances currentOp to the next token and then leaves the
 * arithmetic to CalcContext.divide().
 */
package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.Token;
import com.f1j.spreadsheet.SheetCopier;

public class DivideNoArgToken extends Token
{
  public DivideNoArgToken(int len)
  {
    super((short)6, len);
  }

  public Token copy(SheetCopier copier)
  {
    return new DivideNoArgToken(classBits);
  }

  public void apply(CalcContext c)
  {
    c.currentOp = next;

    c.divide();
  }
}
