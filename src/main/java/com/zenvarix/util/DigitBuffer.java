package com.zenvarix.util;

/**
 * Format parser state with two flags and a counter. It adds no behaviour of its own.
 */
public class DigitBuffer extends FormatParser
{

  public boolean flagA;
  
  public boolean flagB;
  
  public int flagCount;

  public DigitBuffer(Group grp)
  {
    super(grp);
  }
}
