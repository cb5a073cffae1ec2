package com.f1j.calc.pro;

import com.f1j.calc.CellRef;

/**
 * A token that works on the stack top and one cell: the cell's address, text and record are those
 * of a value-class cell reference, and the subclass adds its operator.
 */
public class RangeOp extends CellRef
{
  public RangeOp(int len)
  {
    // Every RangeOp carries token code 68; len is passed through unchanged.
    super((short)68, len);
  }
}
