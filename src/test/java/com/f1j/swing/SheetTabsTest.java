package com.f1j.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.f1j.paint.Insets2;
import com.f1j.spreadsheet.View;
import com.zenvarix.util.TrialState;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The sheet tabs of a JBook, through mouse events on it: a click shows a sheet, Ctrl adds it to
 * the selected sheets, a double click renames it, the tab scroll bar scrolls the tabs and a drag
 * of the splitter moves the horizontal scroll bar.
 */
public class SheetTabsTest {
  static { TrialState.trial = false; }

  private JBook book;
  private BufferedImage shown;
  /**
   * A modifier mask added to every mouse event built; set back to 0 after use.
   */
  private int keys;

  /** Runs r on the event thread, then paints the book, which lays the tabs out. */
  private void onEdt(final Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      if (r != null)
        r.run();
      // Each call paints a new image, so shown always holds the latest paint for pixel checks.
      shown = new BufferedImage(book.getWidth(), book.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics g = shown.createGraphics();
      book.paint(g);
      g.dispose();
    });
  }

  private void mouse(int id, int x, int y, int clicks) {
    // Dispatched straight to the book, not queued, so it must run on the event thread, as onEdt
    // does.
    book.dispatchEvent(
        new MouseEvent(book, id, 0, InputEvent.BUTTON1_MASK | keys, x, y, clicks, false));
  }

  private int tabRow() {
    // Six pixels above the book's bottom edge, the row where the tabs are looked for.
    return book.getHeight() - 6;
  }

  /** The x of a point on the tab of a sheet, as the strip's own hit test finds it; -1 if none. */
  private int tabX(int sheet) {
    for (int x = 0; x < book.getWidth(); x++)
      if (book.getSSView().tabAt(x, tabRow()) == sheet)
        return x + 4;
    return -1;
  }

  /** The scroll bar of the book of that orientation, and at the left end (the tabs') or not. */
  private Scrollbar bar(int orientation, boolean atLeft) {
    for (Component c : book.getComponents())
      if (c instanceof Scrollbar && ((Scrollbar) c).getOrientation() == orientation
          && (c.getX() == 0) == atLeft)
        return (Scrollbar) c;
    return null;
  }

  /** A new book shown in a frame of 500 by 300. */
  private JFrame shown() throws Exception {
    JFrame frame = new JFrame();
    book = new JBook();
    frame.getContentPane().add(book);
    frame.setSize(500, 300);
    frame.setVisible(true);
    return frame;
  }

  @Test
  public void aClickOnTheStripPastTheTabsSelectsNoCell() throws Exception {
    JFrame frame = shown();
    try {
      book.setNumSheets(2);
      onEdt(null);
      com.f1j.paint.Rect client = new com.f1j.paint.Rect();
      book.getSSView().getClientRect(client);
      final int x = tabX(1) + 40, y = client.top + client.height; // the strip's top, over the last row's rest
      assertEquals(-1, book.getSSView().tabAt(x, y));
      onEdt(() -> {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, 1);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, 1);
      });
      assertEquals("A1", book.getSelection());
    } finally {
      frame.dispose();
    }
  }

  @Test
  public void selectRenameScrollAndSplit() throws Exception {
    JFrame frame = shown();
    try {
      book.setNumSheets(12);
      for (int i = 0; i < 12; i++)
        book.setSheetName(i, "S" + i);
      onEdt(null);
      View view = book.getSSView();

      final int x = tabX(2), y = tabRow();
      // Tabs run left to right, so sheet 0's tab lies left of sheet 2's.
      assertTrue("no tab for sheet 3", x > 0 && tabX(0) < x);
      onEdt(() -> {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, 1);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, 1);
      });
      assertEquals(2, book.getSheet());
      assertTrue(book.isSheetSelected(2));
      assertFalse(book.isSheetSelected(0));
      // the strip is painted grey, with the tab's name in dark text
      int grey = 0, dark = 0;
      // Scans from sheet 2's tab to sheet 3's, over rows y-5 to y+3.
      for (int i = x - 4; i < tabX(3) - 4; i++)
        for (int j = y - 5; j < y + 4; j++) {
          grey += (shown.getRGB(i, j) & 0xffffff) == 0xc0c0c0 ? 1 : 0;
          // Masking with 0xc0c0c0 counts a pixel as dark when every channel is below 0x40.
          dark += (shown.getRGB(i, j) & 0xc0c0c0) == 0 ? 1 : 0;
        }
      assertTrue("tab not painted", grey > 20 && dark > 5);
      // Ctrl adds a sheet to the selected ones and keeps the sheet shown
      keys = InputEvent.CTRL_MASK;
      final int x4 = tabX(4);
      onEdt(() -> mouse(MouseEvent.MOUSE_PRESSED, x4, y, 1));
      onEdt(() -> mouse(MouseEvent.MOUSE_RELEASED, x4, y, 1));
      keys = 0;
      assertTrue(book.isSheetSelected(4) && book.isSheetSelected(2));
      assertEquals(2, book.getSheet());

      // Tab 3's x before the rename; "PLAN" is wider than "S2", so tab 3 must move right.
      int next = tabX(3);
      // Posted with invokeLater so this thread can poll for the rename dialog while the double
      // click opens it.
      SwingUtilities.invokeLater(() -> mouse(MouseEvent.MOUSE_PRESSED, x, y, 2));
      TextInputDialog dialog = null;
      // Polls up to 100 times, 50 ms apart: about 5 seconds.
      for (int i = 0; i < 100 && dialog == null; i++) {
        Thread.sleep(50);
        for (Window w : Window.getWindows())
          if (w instanceof TextInputDialog && w.isShowing())
            dialog = (TextInputDialog) w;
      }
      assertEquals("S2", ((JTextField) dialog.getInitialFocus()).getText());
      final TextInputDialog renamed = dialog;
      onEdt(() -> {
        ((JTextField) renamed.getInitialFocus()).setText("PLAN");
        renamed.okButton.doClick();
      });
      // The release ends the double click only after the dialog has closed.
      onEdt(() -> mouse(MouseEvent.MOUSE_RELEASED, x, y, 2));
      assertEquals("PLAN", book.getSheetName(2));
      assertTrue("tab not measured again", tabX(3) > next);

      final Scrollbar tabBar = bar(Scrollbar.HORIZONTAL, true);
      // With the first tab shown set to 5, tab 4 scrolls out of the strip.
      onEdt(() -> tabBar.setValue(5));
      assertEquals(5, view.getFirstVisibleTab());
      assertEquals(-1, tabX(4));
      // the sheet's own scroll bars scroll the sheet, not the tabs
      final Scrollbar vBar = bar(Scrollbar.VERTICAL, false);
      onEdt(() -> vBar.setValue(10));
      assertEquals(10, book.getTopRow());
      // rangeToTwips returns 0 for a range in view and 1 for one out of view, as these checks use
      // it.
      assertEquals("row 1 still shown", 0, book.rangeToTwips(0, 0, 0, 0, new Rectangle()));
      assertEquals(5, view.getFirstVisibleTab());
      // with three rows frozen the bar starts below them, so one step down scrolls the sheet
      onEdt(() -> vBar.setValue(0));
      book.setFixedRows(0, 3);
      onEdt(null);
      // With rows 0 to 2 frozen, the scrolled part starts at row 3, so one step makes the top row
      // 4.
      onEdt(() -> vBar.setValue(vBar.getValue() + 1));
      assertEquals(4, book.getTopRow());
      assertEquals("row 4 still shown", 0, book.rangeToTwips(3, 0, 3, 0, new Rectangle()));
      assertEquals("row 5 not shown", 1, book.rangeToTwips(4, 0, 4, 0, new Rectangle()));
      // hidden row headings give their column to the cells
      Insets2 cell = new Insets2();
      book.setShowRowHeading(false);
      onEdt(() -> view.rangeToPixels(4, 0, 4, 0, cell));
      // The cell's left edge must fall within 3 pixels of the book's left.
      assertTrue("row numbers' column kept: " + cell.left, cell.left < 3);
      book.setShowRowHeading(true);
      // frozen rows begin at the row set: rows 6 and 7 take the top, the bar starts at row 8
      Insets2 top = new Insets2(), sixth = new Insets2();
      onEdt(() -> view.rangeToPixels(0, 0, 0, 0, top));
      // Rows 5 and 6 (rows 6 and 7) frozen at the top, so row 5 takes A1's old top and the bar's
      // minimum is 5 + 2 = 7.
      book.setFixedRows(5, 2);
      onEdt(() -> view.rangeToPixels(5, 0, 5, 0, sixth));
      assertEquals(top.top, sixth.top);
      assertEquals("row 5 shown", 0, book.rangeToTwips(4, 0, 4, 0, new Rectangle()));
      assertEquals(7, vBar.getMinimum());

      final Scrollbar hBar = bar(Scrollbar.HORIZONTAL, false);
      // The splitter lies 2 pixels left of the horizontal scroll bar.
      final int split = hBar.getX() - 2;
      onEdt(() -> {
        mouse(MouseEvent.MOUSE_PRESSED, split, y, 1);
        mouse(MouseEvent.MOUSE_DRAGGED, split - 100, y, 1);
        mouse(MouseEvent.MOUSE_RELEASED, split - 100, y, 1);
      });
      onEdt(null);
      // A 100-pixel drag moves the bar to about split - 98, within 2 pixels.
      assertEquals(split - 98, hBar.getX(), 2);

      // the first tab shown and the split survive a save and an open (binary workbook, type 11)
      int ratio = view.getTabRatio();
      assertTrue("split " + ratio, ratio > 0 && ratio < 500);
      File file = File.createTempFile("tabs", ".xls");
      file.deleteOnExit();
      // Saves the view state into the book so the write stores it.
      book.saveViewInfo();
      book.write(file.getPath(), (short) 11);
      JBook opened = new JBook();
      opened.read(file.getPath());
      assertEquals(5, opened.getSSView().getFirstVisibleTab());
      assertEquals(ratio, opened.getSSView().getTabRatio());

      book.setShowTabs((short) 0);
      onEdt(null);
      // With the tabs hidden, no tab is found.
      assertEquals(-1, tabX(5));
    } finally {
      frame.dispose();
    }
  }
}
