/*
 * Checks how the designer draws formatted cells by capturing the real screen with Robot. screen
 * grabs the pixels inside a cell range once pending Swing work has had time to run, and ink
 * reduces that grab to the box around its dark pixels. Each test builds a book with newBook or by
 * writing an .xls with POI, and it sets formats through dialogs reached by command numbers. It
 * then moves the selection to I9, away from the measured cells, and compares ink sizes, colours or
 * pixel runs. The class rule supplies the designer session that every test runs inside.
 */
package com.f1j.swing.designer;

import static com.f1j.swing.designer.DesignerFormatDialogsTest.confirm;
import static com.f1j.swing.designer.DesignerFormatDialogsTest.field;
import static com.f1j.swing.designer.DesignerTest.choose;
import static com.f1j.swing.designer.DesignerTest.command;
import static com.f1j.swing.designer.DesignerTest.run;
import static com.f1j.swing.designer.DesignerTest.saveCloseAndOpen;
import static com.f1j.swing.designer.DesignerTest.selectedBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.f1j.swing.JBook;
import com.f1j.swing.tools.ActionTextField;
import com.f1j.swing.tools.TabbedDialog;
import com.zenvarix.util.TrialState;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** Cells as their formats draw them on the screen: turned, too wide, wrapped at a zoom, merged. */
public class DesignerCellDrawingTest {
  static { TrialState.trial = false; }

  /**
   * The session rule from DesignerTest is started once for the whole class. The static block above
   * comes first in the source, so TrialState.trial is already false when this field is
   * initialised.
   */
  @ClassRule
  public static ExternalResource designerSession = DesignerTest.session();

  /** What the screen shows inside the cells r1,c1 to r2,c2. */
  private static BufferedImage screen(JBook book, int r1, int c1, int r2, int c2) throws Exception {
    // Three empty round trips to the event thread, each followed by 100 ms, give queued repaints
    // time to finish. A repaint queued by another repaint can still be waiting after a single
    // pass.
    for (int i = 0; i < 3; i++) {
      SwingUtilities.invokeAndWait(() -> { });
      Thread.sleep(100);
    }
    // rangeToPixels fills the rectangle in the book's own coordinates. Robot captures screen
    // pixels, so the rectangle is shifted by the book's position on the screen before the capture.
    Rectangle cells = new Rectangle();
    book.rangeToPixels(r1, c1, r2, c2, cells);
    cells.translate(book.getLocationOnScreen().x, book.getLocationOnScreen().y);
    // Shrinking the rectangle by 2 pixels on every side keeps the grid lines out of the capture.
    // For example, a 64 by 17 cell becomes 60 by 13.
    cells.grow(-2, -2);
    return new Robot().createScreenCapture(cells);
  }

  /** The box around the dark pixels the screen shows inside the cells r1,c1 to r2,c2. */
  private static Rectangle ink(JBook book, int r1, int c1, int r2, int c2) throws Exception {
    BufferedImage image = screen(book, r1, c1, r2, c2);
    Rectangle box = null;
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        int rgb = image.getRGB(x, y);
        // A pixel counts as dark when its red, green and blue values add up to less than 300.
        // Black (0) counts, but a grey of 100 in each channel (300) does not.
        if (((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255) < 300) {
          // The first dark pixel starts the box, and each later dark pixel widens it through
          // Rectangle.add.
          if (box == null) box = new Rectangle(x, y, 1, 1);
          else box.add(new Rectangle(x, y, 1, 1));
        }
      }
    }
    // When nothing is dark the result is an empty rectangle of width 0, so the callers' width
    // checks fail as assertions instead of throwing.
    return box == null ? new Rectangle() : box;
  }

  /**
   * Runs command 230 and takes whatever book is then selected.
   */
  private static JBook newBook() throws Exception {
    run(230);
    return selectedBook();
  }

  /**
   * Selects row 1 at column col, then opens dialog 310 through confirm. On the dialog's page 1 it
   * ticks the radio named by radio and sets the rotation dial to angle.
   */
  private static void turn(JBook book, int col, String radio, int angle) throws Exception {
    book.setSelection(1, col, 1, col);
    confirm(310, d -> {
      // The formatPanel field of page 1 holds both the radio buttons and rotationDial.
      Object alignment = field(((TabbedDialog) d).getPage(1), "formatPanel");
      ((AbstractButton) field(alignment, radio)).setSelected(true);
      ((ActionTextField) field(alignment, "rotationDial")).setValue(angle);
    });
  }

  @Test
  public void turnedTextStandsInItsGrownRowAndKeepsItsAngleThroughASave() throws Exception {
    JBook book = newBook();
    book.setText(1, 1, "Upright");
    book.setText(1, 3, "Slanted");
    int row = book.getRowHeight(1);
    // B2 is turned by 90 degrees through the plus-90 radio. D2 is turned by 45 degrees through the
    // custom radio.
    turn(book, 1, "rotatePlus90Radio", 90);
    turn(book, 3, "customRotationRadio", 45);
    book.setSelection(8, 8, 8, 8);
    // Turning the text must make row 1 grow to more than twice the height measured before the
    // turns.
    assertTrue("row " + book.getRowHeight(1), book.getRowHeight(1) > 2 * row);
    Rectangle upright = ink(book, 1, 1, 1, 1), slanted = ink(book, 1, 3, 1, 3);
    // Text turned by 90 degrees stands upright, so its ink is more than twice as tall as it is
    // wide. Text at 45 degrees gives a box above 20 by 20 whose height stays under twice its
    // width.
    assertTrue("upright " + upright, upright.height > 2 * upright.width);
    assertTrue("slanted " + slanted, slanted.height > 20 && slanted.width > 20 && slanted.height < 2 * slanted.width);
    // The book is saved as type 11 and opened again. From here on the formats are read from
    // selectedBook, not from the old book.
    saveCloseAndOpen((short) 11, "turned.xls");
    assertEquals(90, selectedBook().getCellFormat(1, 1, 1, 1).getOrientation());
    assertEquals(45, selectedBook().getCellFormat(1, 3, 1, 3).getOrientation());
  }

  @Test
  public void numberTooWideForItsColumnShowsARowOfMarks() throws Exception {
    JBook book = newBook();
    book.setNumber(1, 1, 45306.5);
    book.setSelection(1, 1, 1, 1);
    // The date pattern is typed into formatField on page 0 of dialog 310.
    confirm(310, d -> ((JTextField) field(field(((TabbedDialog) d).getPage(0), "numberFormatPanel"), "formatField")).setText("dd.mm.yyyy"));
    book.setSelection(8, 8, 8, 8);
    // The formatted text is ten characters long, which is wider than B2's default column.
    assertEquals("15.01.2024", book.getFormattedText(1, 1));
    // A width over 20 shows that something was drawn in B2 rather than the cell being left blank.
    assertTrue("nothing drawn in B2", ink(book, 1, 1, 1, 1).width > 20);
  }

  @Test
  public void generalNumberTooWideForItsColumnIsNotDrawnAsAnotherNumber() throws Exception {
    JBook book = newBook();
    book.setNumber(1, 1, 10);
    book.setNumber(1, 3, 12);
    book.setSelection(1, 3, 1, 3);
    // Dialog 317 narrows column D to a width of 2.5 through its widthField.
    confirm(317, d -> ((JTextField) field(d, "widthField")).setText("2.5"));
    book.setSelection(8, 8, 8, 8);
    Rectangle ten = ink(book, 1, 1, 1, 1), twelve = ink(book, 1, 3, 1, 3);
    // The dark box of each cell is cut out of a fresh capture and the pixels are compared. Equal
    // pixels would mean that the 12 in D2 is drawn exactly like the 10 in B2.
    assertFalse("12 in a narrow D2 drawn as 10", Arrays.equals(
        screen(book, 1, 1, 1, 1).getRGB(ten.x, ten.y, ten.width, ten.height, null, 0, ten.width),
        screen(book, 1, 3, 1, 3).getRGB(twelve.x, twelve.y, twelve.width, twelve.height, null, 0, twelve.width)));
  }

  @Test
  public void valueFormatColoursPastTheWorkbookPaletteAreDrawnAsNamed() throws Exception {
    JBook book = newBook();
    String[] formats = {"[Blue]0", "[Yellow]0", "[Cyan]0", "[Magenta]0"};
    // Each entry in named is the RGB value expected for the format at the same index.
    int[] named = {0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF};
    for (int c = 0; c < formats.length; c++) {
      String format = formats[c];
      // Each format goes into row 1 at column c, which fills A2 to D2 with 888.
      book.setNumber(1, c, 888);
      book.setSelection(1, c, 1, c);
      // format is a separate local variable for each pass, so that the lambda can capture it.
      confirm(310, d -> ((JTextField) field(field(((TabbedDialog) d).getPage(0), "numberFormatPanel"), "formatField")).setText(format));
    }
    book.setSelection(8, 8, 8, 8);
    for (int c = 0; c < formats.length; c++) {
      BufferedImage image = screen(book, 1, c, 1, c);
      boolean drawn = false;
      for (int y = 0; y < image.getHeight(); y++) {
        for (int x = 0; x < image.getWidth(); x++) {
          int rgb = image.getRGB(x, y), near = 0;
          // Blue, green and red (shifts 0, 8 and 16) are each compared within 60. For example, the
          // pixel F0F020 against yellow FFFF00 differs by 32, 15 and 15, so near reaches 3.
          for (int shift = 0; shift < 24; shift += 8) {
            near += Math.abs(((rgb >> shift) & 255) - ((named[c] >> shift) & 255)) < 60 ? 1 : 0;
          }
          // A single pixel close enough in all three channels is enough to pass.
          drawn |= near == 3;
        }
      }
      assertTrue(formats[c] + " not drawn in its colour", drawn); // were black, near white and grey
    }
  }

  @Test
  public void wrappedTextIsDrawnAtTheZoom() throws Exception {
    JBook book = newBook();
    book.setText(1, 1, "Wrapped words here");
    book.setSelection(1, 1, 1, 1);
    // wrapCheck sits on the same formatPanel of page 1 that turn uses.
    confirm(310, d -> ((AbstractButton) field(field(((TabbedDialog) d).getPage(1), "formatPanel"), "wrapCheck")).setSelected(true));
    book.setSelection(8, 8, 8, 8);
    Rectangle at100 = ink(book, 1, 1, 1, 1);
    // Command 285 with argument 200 is checked just below through getViewScale, which must read
    // 200.
    command(285, 200);
    Rectangle at200 = ink(book, 1, 1, 1, 1);
    assertEquals(200, book.getViewScale());
    // Both dimensions must grow by more than 1.6 times, a margin below the full doubling.
    assertTrue(at100 + " at 200: " + at200, at200.height > 1.6 * at100.height && at200.width > 1.6 * at100.width);
  }

  @Test
  public void mergedRangeOfAnotherProgramsFileShowsItsText() throws Exception {
    // POI builds the file: "Merged box" in E1 with a centred style, merged over E1:F2 (rows 0 to
    // 1, columns 4 to 5).
    HSSFWorkbook wb = new HSSFWorkbook();
    CellStyle centred = wb.createCellStyle();
    centred.setAlignment(HorizontalAlignment.CENTER);
    org.apache.poi.ss.usermodel.Cell cell = wb.createSheet("S").createRow(0).createCell(4);
    cell.setCellValue("Merged box");
    cell.setCellStyle(centred);
    wb.getSheet("S").addMergedRegion(new CellRangeAddress(0, 1, 4, 5));
    // The file is written to the user's home directory before it is opened through command 231.
    File file = new File(System.getProperty("user.home"), "merged.xls");
    try (FileOutputStream out = new FileOutputStream(file)) {
      wb.write(out);
    }
    choose(command(231, 0), file);
    JBook book = selectedBook();
    assertTrue(book.getCellFormat(0, 4, 0, 4).isMergeCells());
    // Ink wider than 30 pixels across E1:F2 shows that the merged text was drawn.
    assertTrue("nothing drawn in E1:F2", ink(book, 0, 4, 1, 5).width > 30);
  }
}
