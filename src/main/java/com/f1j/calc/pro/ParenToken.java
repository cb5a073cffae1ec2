package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.Token;
import com.f1j.spreadsheet.SheetCopier;

public class ParenToken extends Token
{
  public ParenToken(int len)
  {
    // Type 19, the same code NegateToken writes after its reference. Parentheses leave the value as
    // it is.
    super((short)19, len);
  }

  public Token copy(SheetCopier copier)
  {
    return new ParenToken(classBits);
  }

  public void apply(CalcContext c)
  {
    c.currentOp = next;
  }
}
