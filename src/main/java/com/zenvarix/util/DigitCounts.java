/*
 * Holds a digit count with padding and thousands flags, which can be reset, copied from another
 * instance, or compared field by field.
 */
package com.zenvarix.util;

import java.io.Serializable;

class DigitCounts extends Obj
    implements Serializable
{

  int count;
  
  boolean padded;
  
  boolean thousands;

  DigitCounts()
  {
  }

  public void clear()
  {
    count = 0;
    padded = thousands = false;
  }

  void copyFrom(DigitCounts c)
  {
    count = c.count;
    padded = c.padded;
    thousands = c.thousands;
  }

  boolean equalsCounts(DigitCounts c)
  {
    return count == c.count && padded == c.padded && thousands == c.thousands;
  }
}
