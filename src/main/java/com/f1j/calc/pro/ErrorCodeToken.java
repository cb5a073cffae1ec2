package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.CalcEngine;
import com.f1j.calc.EvalContext;
import com.f1j.calc.HashBuilder;
import com.f1j.calc.Token;
import com.f1j.calc.TokenWriter;
import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;

public class ErrorCodeToken extends Token
{
  public short m_sErrorCode;

  public ErrorCodeToken(short errorCode, int len)
  {
    super((short)28, len);
    m_sErrorCode = errorCode;
  }

  public Token copy(SheetCopier copier)
  {
    return new ErrorCodeToken(m_sErrorCode, m_len);
  }

  public boolean matches(Token other)
  {
    if (!super.matches(other)) {
      return false;
    }

    ErrorCodeToken errorCodeToken = (ErrorCodeToken)other;
    if (m_sErrorCode != errorCodeToken.m_sErrorCode) return false;

    return true;
  }

  public void apply(CalcContext c)
  {
    c.currentPosition = m_pos;

    // Pushes one slot by moving to the next stack cell, then overwrites it with the error, so no
    // prior value leaks through.
    c.valueStack = c.valueStack.next;

    c.valueStack.setError(m_sErrorCode);
  }

  public void hashInto(HashBuilder hb)
  {
    super.hashInto(hb);
    // Folds the error code into the hash so tokens that differ only by code hash apart, matching
    // matches().
    hb.hash = (43 * hb.hash + m_sErrorCode);
  }

  public void execute(EvalContext evalcontext)
  {
    CellValue cellvalue = evalcontext.cell;
    cellvalue.setError(m_sErrorCode);
    // Each pushed argument takes the next format slot; argIndex is pre-incremented so the first
    // argument lands at index 0 only if it starts at -1.
    BaseFormat baseformat = evalcontext.formats[(++evalcontext.argIndex)];
    baseformat.clear();
    cellvalue.formatTo(baseformat, ((CalcEngine)evalcontext.engine).formatter, evalcontext.format);
  }

  public void writeTo(TokenWriter tokenwriter)
  {
    tokenwriter.writeByte((short)m_type);
    // The error code is written in its byte form, after the one-byte type.
    tokenwriter.writeBytes((byte) CellValue.indexToCode(m_sErrorCode));
  }
}
