package com.f1j.swing;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

public class EnterButton extends JButton
{
  public EnterButton()
  {
    enableEvents(AWTEvent.KEY_EVENT_MASK);
  }

  public EnterButton(String str)
  {
    super(str);

    enableEvents(AWTEvent.KEY_EVENT_MASK);
  }

  /**
   * An Enter press is consumed and clicks the button. Other key events are passed on to JButton.
   */
  protected void processKeyEvent(KeyEvent e)
  {
    if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ENTER)
    {
      e.consume();
      doClick();
    }
    else
    {
      super.processKeyEvent(e);
    }
  }
}
