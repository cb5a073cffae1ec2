package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.Token;
import com.f1j.spreadsheet.SheetCopier;

public class ParenToken extends Token
{
  public ParenToken(int len)
  {
    // Type 21, the parenthesis code the binary reader and writer use. Parentheses leave the value
    // as it is.
    super((short)21, len);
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
