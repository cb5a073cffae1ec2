/*
 * Numeric literal token of type 31 holding m_dNum, and the base of the ByNumber operator tokens.
 * apply fills a fresh stack slot with the number, emit formats it into the next output slot, and
 * writeBinary chooses a compact or a full encoding.
 */
package com.f1j.calc.pro;

import com.f1j.calc.CalcContext;
import com.f1j.calc.CalcEngine;
import com.f1j.calc.FormulaTextBuilder;
import com.f1j.calc.Expression;
import com.f1j.calc.Token;
import com.f1j.calc.RecordWriter;
import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.CellValue;

public class NumberToken extends Token
{
  public double m_dNum;

  public NumberToken(double d, int len)
  {
    super((short)31, len);
    m_dNum = d;
  }

  public NumberToken(int len)
  {
    super((short)31, len);
  }

  public Token copy(SheetCopier copier)
  {
    return new NumberToken(m_dNum, classBits);
  }

  public boolean matches(Token other)
  {
    if (!super.matches(other)) {
      return false;
    }

    NumberToken numberToken = (NumberToken)other;
    if (m_dNum != numberToken.m_dNum) return false;

    return true;
  }

  public void apply(CalcContext c)
  {
    c.currentOp = next;

    CellValue value = c.stackTop = c.stackTop.link;
    value.type = 1;
    value.number = m_dNum;
  }

  public void addToHash(Expression hb)
  {
    super.addToHash(hb);
    // The cast drops the fraction, so 2.0 and 2.5 hash alike, while matches still tells them
    // apart.
    hb.hash = (43 * hb.hash + (int)m_dNum);
  }

  public void emit(FormulaTextBuilder evalcontext)
  {
    CellValue value = evalcontext.value;
    value.type = 1;
    value.number = m_dNum;
    value.formatTo(evalcontext.outputs[++evalcontext.row], evalcontext.engine.group, evalcontext.locale);
  }

  public void writeBinary(RecordWriter tokenwriter)
  {
    // whole numbers in 0..65535 use the short form
    int i = (int)m_dNum & 0xFFFF;
    // The test holds only for whole numbers from 0 to 65535. 7.0 writes byte 30 and short 7.
    // 70000.0 masks to 4464, and -1.0 masks to 65535, so both fail the test. 2.5 also fails. Each
    // failing value writes byte 31 and the full double.
    if (i == m_dNum) {
      tokenwriter.writeByte((short)30);
      tokenwriter.writeShort(i);
    } else {
      tokenwriter.writeByte((short)31);
      tokenwriter.writeDouble(m_dNum);
    }
  }
}
