/*
 * Function-call token of type 33 bound to a BaseFunction target; copy builds a new token that
 * shares the same target and classBits, and apply defers entirely to NameRefToken.
 */
package com.f1j.calc.pro;

import com.f1j.calc.BaseFunction;
import com.f1j.calc.CalcContext;
import com.f1j.calc.NameRefToken;
import com.f1j.spreadsheet.SheetCopier;
import com.f1j.calc.Token;

public class AverageFunctionToken extends NameRefToken
{
  public AverageFunctionToken(BaseFunction proxy, int len)
  {
    super(proxy, (short)33, len);
  }

  public Token copy(SheetCopier copier)
  {
    return new AverageFunctionToken(target, classBits);
  }

  public void apply(CalcContext c)
  {
    super.apply(c);
  }
}
