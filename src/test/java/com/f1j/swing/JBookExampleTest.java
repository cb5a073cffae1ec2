package com.f1j.swing;

import static org.junit.Assert.assertEquals;

import com.zenvarix.util.TrialState;

import javax.swing.JFrame;

import org.junit.Test;

/**
 * The README's example, run behind the trial check: a JBook in a JFrame computes =A1+A2.
 */
public class JBookExampleTest {
  static { TrialState.trial = false; }

  @Test
  public void exampleReadsBackTheFormulaResult() throws Exception {
    JFrame frame = new JFrame();
    try {
      assertEquals(5.0, JBookExample.run(frame), 0.0);
      // The example adds only the book to the frame's content pane.
      assertEquals(1, frame.getContentPane().getComponentCount());
    } finally {
      frame.dispose();
    }
  }
}
