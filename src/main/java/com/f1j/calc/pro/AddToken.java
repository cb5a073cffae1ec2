/*
 * Binary addition token with type code 3: apply moves currentOp to the following token first, then
 * hands the arithmetic to CalcContext.add().
 */
package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.Token;
import com.f1j.spreadsheet.SheetCopier;

public class AddToken extends Token
{
  public AddToken(int len)
  {
    super((short)3, len);
  }

  public Token copy(SheetCopier copier)
  {
    return new AddToken(classBits);
  }

  public void apply(CalcContext c)
  {
    c.currentOp = next;

    c.add();
  }
}
