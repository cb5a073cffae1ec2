/*
 * Literal error value in a formula, stored as the index m_sErrorCode with token type 28. apply
 * fills a fresh stack slot with that error, emit formats it into the next output slot, and
 * writeBinary writes the type byte and then the index converted by CellValue.indexToCode.
 */
package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.CalcEngine;
import com.f1j.calc.FormulaTextBuilder;
import com.f1j.calc.Expression;
import com.f1j.calc.Token;
import com.f1j.calc.RecordWriter;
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
    return new ErrorCodeToken(m_sErrorCode, classBits);
  }

  public boolean matches(Token other)
  {
    if (!super.matches(other)) {
      return false;
    }

    // The cast assumes other is an ErrorCodeToken once super.matches accepts it; two such tokens
    // then match only when their error codes are equal.
    ErrorCodeToken errorCodeToken = (ErrorCodeToken)other;
    if (m_sErrorCode != errorCodeToken.m_sErrorCode) return false;

    return true;
  }

  public void apply(CalcContext c)
  {
    c.currentOp = next;

    // Steps stackTop to its linked slot before setting the error, so the error goes into a new
    // slot instead of overwriting the previous top.
    c.stackTop = c.stackTop.link;

    c.stackTop.setError(m_sErrorCode);
  }

  public void addToHash(Expression hb)
  {
    super.addToHash(hb);
    hb.hash = (43 * hb.hash + m_sErrorCode);
  }

  public void emit(FormulaTextBuilder evalcontext)
  {
    CellValue cellvalue = evalcontext.value;
    cellvalue.setError(m_sErrorCode);
    // Each pushed argument takes the next format slot; row is pre-incremented so the first
    // argument lands at index 0 only if it starts at -1.
    BaseFormat baseformat = evalcontext.outputs[(++evalcontext.row)];
    baseformat.clear();
    cellvalue.formatTo(baseformat, evalcontext.engine.group, evalcontext.locale);
  }

  public void writeBinary(RecordWriter tokenwriter)
  {
    tokenwriter.writeByte((short)type);
    tokenwriter.writeByte(CellValue.indexToCode(m_sErrorCode));
  }
}
