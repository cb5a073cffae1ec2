/*
 * Buttons chained through first and next, where each member reports the widest preferred size
 * among the members from first onward. The constructor only sets first, so callers must set next
 * to link the members.
 */
package com.f1j.swing;

import java.awt.Dimension;

public class ButtonChain extends EnterButton
{
  // Chain members
  public ButtonChain first;
  public ButtonChain next;

  public ButtonChain(String aString, ButtonChain aFirst)
  {
    super(aString);

    first = aFirst;

    if (first == null)
    {
      first = this;
    }
  }

  public Dimension getPreferredSize()
  {
    ButtonChain firstElement = first;

    Dimension size = firstElement.getOwnPreferredSize();

    // The whole Dimension of the widest member is returned, height included, and on equal widths
    // the earlier member is kept.
    while ((firstElement = firstElement.next) != null)
    {
      Dimension trialSize = firstElement.getOwnPreferredSize();

      if (trialSize.width > size.width)
      {
        size = trialSize;
      }
    }

    return size;
  }

  public Dimension getOwnPreferredSize()
  {
    return super.getPreferredSize();
  }
}
