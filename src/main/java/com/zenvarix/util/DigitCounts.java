package com.zenvarix.util;

import java.io.Serializable;

class DigitCounts extends Obj
    implements Serializable
{

  int count;
  
  boolean flagB;
  
  boolean flagC;

  DigitCounts()
  {
  }

  public void clear()
  {
    count = 0;
    flagB = flagC = false;
  }

  void copyFrom(DigitCounts c)
  {
    count = c.count;
    flagB = c.flagB;
    flagC = c.flagC;
  }

  /**
   * Compares all three fields, so a state copied with copyFrom always compares equal.
   */
  boolean equalsState(DigitCounts c)
  {
    return count == c.count && flagB == c.flagB && flagC == c.flagC;
  }
}
