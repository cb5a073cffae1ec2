package com.zenvarix.util;

/**
 * The digits of one part of a formatted number (integer, fraction or exponent), read as a format
 * parser, with the part's digit count and its padding and thousands flags.
 */
public class DigitBuffer extends FormatParser
{

  public boolean padded;
  
  public boolean thousands;
  
  public int count;

  public DigitBuffer(Group grp)
  {
    super(grp);
  }
}
