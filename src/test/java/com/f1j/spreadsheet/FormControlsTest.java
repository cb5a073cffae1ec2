package com.f1j.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.f1j.swing.JBook;
import com.zenvarix.util.TrialState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** A form control on a shown sheet: clicking its component reaches its object. */
public class FormControlsTest {
  static { TrialState.trial = false; }

  private static JCheckBox find(Component c) {
    if (c instanceof JCheckBox)
      return (JCheckBox) c;
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents()) {
        JCheckBox found = find(child);
        if (found != null)
          return found;
      }
    return null;
  }

  @Test
  public void clickingCheckBoxSetsLinkedCell() throws Exception {
    final JFrame frame = new JFrame();
    final JBook book = new JBook();
    final Exception[] failure = new Exception[1];
    try {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          try {
            frame.getContentPane().add(book, BorderLayout.CENTER);
            frame.setSize(500, 400);
            frame.setVisible(true);
            book.addObject(GRObject.eCheckBox, 1, 1, 3, 2).setCell((short) 1, 5, 0);
            book.paint(frame.getGraphics());
          } catch (Exception e) {
            failure[0] = e;
          }
        }
      });
      if (failure[0] != null)
        throw failure[0];
      final JCheckBox box = find(book);
      assertNotNull("no check box component", box);
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          box.doClick();
        }
      });
      assertEquals(1.0, book.getNumber(5, 0), 0);
    } finally {
      frame.dispose();
    }
  }
}
