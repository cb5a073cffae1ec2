package com.f1j.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.f1j.swing.JBook;
import com.zenvarix.util.TrialState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Clicks on a shown sheet: a form control's component reaches its object, a hyperlink's cell
 * follows the link, a drawing object is selected and dragged, outline buttons hide and show rows.
 */
public class FormControlsTest {
  static { TrialState.trial = false; }

  /**
   * Depth first; gives the first check box found, or null when there is none.
   */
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
    // run() cannot throw a checked exception, so a failure is carried out in this array and thrown
    // again below.
    final Exception[] failure = new Exception[1];
    try {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          try {
            frame.getContentPane().add(book, BorderLayout.CENTER);
            frame.setSize(500, 400);
            frame.setVisible(true);
            // The box is linked to row 5, column 0, which is read at the end.
            book.addObject(GRObject.eCheckBox, 1, 1, 3, 2).setCell((short) 1, 5, 0);
            // The component is looked for only after this paint.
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
          // The click runs on the event thread, and a checked box writes 1 to its cell.
          box.doClick();
        }
      });
      assertEquals(1.0, book.getNumber(5, 0), 0);
    } finally {
      frame.dispose();
    }
  }

  @Test
  public void aDropDownSetToMinusOneHasNoChoice() throws Exception {
    JBook book = new JBook();
    GRObject list = book.addObject(GRObject.eDropDown, 1, 1, 3, 2);
    list.setItems("A;B;C");
    list.setValue(1);
    // -1 is accepted after a choice and clears it.
    list.setValue(-1);
    assertEquals(-1, list.getValue());
  }

  /** What a test does with a new book shown in a frame. */
  public interface Shown {
    void run(JFrame frame, JBook book) throws Exception;
  }

  /** A new book shown in a frame (on the event thread) for the test; the frame goes after. */
  public static void show(Shown test) throws Exception {
    final JFrame frame = new JFrame();
    final JBook book = new JBook();
    try {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          frame.getContentPane().add(book, BorderLayout.CENTER);
          frame.setSize(500, 400);
          frame.setVisible(true);
        }
      });
      // The test runs on the calling thread, not the event thread; the frame is disposed even when
      // it throws.
      test.run(frame, book);
    } finally {
      frame.dispose();
    }
  }

  /**
   * Paints the book, presses at the first point, drags through the others,
   * releases at the last.
   */
  private static void gesture(final JFrame frame, final JBook book, final int modifiers,
      final int... xy) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        book.paint(frame.getGraphics());
        // xy holds x, y pairs; a single pair sends only a press, and two equal pairs make a click.
        for (int i = 0; i < xy.length; i += 2) {
          int id = i == 0 ? MouseEvent.MOUSE_PRESSED
              : i == xy.length - 2 ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_DRAGGED;
          // The release carries the given modifiers without the button mask.
          int mods = id == MouseEvent.MOUSE_RELEASED ? modifiers
              : modifiers | InputEvent.BUTTON1_DOWN_MASK;
          book.dispatchEvent(new MouseEvent(book, id, 0, mods, xy[i], xy[i + 1], 1, false,
              MouseEvent.BUTTON1));
        }
      }
    });
  }

  @Test
  public void clickingHyperlinkCellFollowsTheLink() throws Exception {
    show((frame, book) -> {
      book.addHyperlink(0, 1, 1, 1, 1, "D10", 0, "to D10");
      Rectangle cell = new Rectangle();
      book.rangeToPixels(1, 1, 1, 1, cell);
      int x = cell.x + cell.width / 2, y = cell.y + cell.height / 2;
      gesture(frame, book, 0, x, y, x, y);
      // D10 is row 9, column 3 counting from 0.
      assertEquals(9, book.getRow());
      assertEquals(3, book.getCol());
    });
  }

  @Test
  public void ctrlClickSelectsDrawingObjectAndDragMovesIt() throws Exception {
    show((frame, book) -> {
      GRObject rect = book.addObject(GRObject.eRectangle, 1, 1, 3, 4);
      Rectangle cell = new Rectangle();
      book.rangeToPixels(1, 1, 1, 1, cell);
      // on its left edge: an unfilled shape is hit at its edges
      int x = cell.x + 1, y = cell.y + 20;
      gesture(frame, book, InputEvent.CTRL_DOWN_MASK, x, y, x, y);
      assertEquals(1, book.getSelectedObjectCount());
      gesture(frame, book, 0, x, y, x + 40, y + 30, x + 80, y + 60);
      // The rectangle started at column 1, row 1, so a drag of 80 by 60 pixels takes it past these
      // bounds.
      assertTrue(rect.getPos().getX1() > 1.5);
      assertTrue(rect.getPos().getY1() > 2.5);
      // a drag of the bottom right handle resizes it and leaves its top left corner
      double x1 = rect.getPos().getX1(), y1 = rect.getPos().getY1(), x2 = rect.getPos().getX2();
      Rectangle box = new Rectangle();
      book.objectPosToPixels(x1, y1, x2, rect.getPos().getY2(), box);
      int hx = box.x + box.width, hy = box.y + box.height;
      gesture(frame, book, 0, hx, hy, hx + 30, hy + 10, hx + 60, hy + 30);
      // Only the bottom right corner moves; X1 and Y1 stay exactly as before.
      assertEquals(x1, rect.getPos().getX1(), 0);
      assertEquals(y1, rect.getPos().getY1(), 0);
      assertTrue(rect.getPos().getX2() > x2);
    });
  }

  @Test
  public void clickingOutlineButtonsCollapsesAndShowsRows() throws Exception {
    show((frame, book) -> {
      // Rows 1 to 3 get level 1, leaving row 4 as their summary row.
      book.setRowOutlineLevel(1, 3, 1, false);
      book.setShowOutlines(true);
      Rectangle summary = new Rectangle(), top = new Rectangle();
      book.rangeToPixels(4, 0, 4, 0, summary);
      book.rangeToPixels(0, 0, 0, 0, top);
      // the level buttons stand 13 pixels apart in the band left of the row headings
      int y = summary.y + summary.height / 2;
      // x = 8 is the first level button; the second stands 13 pixels on, at 21.
      gesture(frame, book, 0, 8, y, 8, y);
      // Collapsing hides the grouped rows but leaves the summary row shown.
      assertTrue(book.isRowHidden(1) && book.isRowHidden(3));
      assertFalse(book.isRowHidden(4));
      gesture(frame, book, 0, 21, top.y - 6, 21, top.y - 6);
      assertFalse(book.isRowHidden(2));
    });
  }
}
