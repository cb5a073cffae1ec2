/*
 * Tests the drawing objects of a sheet. Shapes are added, selected, moved, reordered, grouped,
 * formatted and ungrouped through a BookModelImpl. Text box fonts, font colour, pattern
 * background, alignment and a chart title's vertical alignment are checked after writing the book
 * in a given type and reading it back through writtenAndRead. The static block runs once, before
 * any test builds a book.
 */
package com.f1j.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.f1j.paint.FontRuns;
import com.f1j.swing.JBook;
import com.zenvarix.util.AbstractCellFormat;
import com.zenvarix.util.Locale;
import com.zenvarix.util.TrialState;
import java.io.File;
import org.junit.Test;

/**
 * Drawing objects on a sheet: add, select, move, order, group and format them as the Designer
 * does.
 */
public class DrawingObjectsTest {
  static {
    TrialState.trial = false;
    Locale.setDefaultLocaleInfoFactory();
  }

  /**
   * JUnit makes a new instance for each test method, so each test starts from its own empty book
   * model.
   */
  private final BookModelImpl book = new BookModelImpl();

  @Test
  public void addSelectMoveOrderAndGroup() throws Exception {
    // The first argument is the object's type (2 and 3 read back below), then four coordinates.
    // Objects are chained in the order added, so rect comes first.
    GRObject rect = book.addObject((short) 2, 1, 1, 3, 4);
    GRObject oval = book.addObject((short) 3, 2, 2, 5, 6);
    assertEquals(2, rect.getType());
    assertEquals(3, oval.getType());
    assertSame(rect, book.getFirstObject());
    assertSame(oval, rect.getNextObject());

    book.setSelection(rect);
    assertEquals(1, book.getSelectedObjectCount());
    assertSame(rect, book.getSelectedObject(0));
    rect.setPos(4, 5, 6, 8);
    assertEquals(4.0, rect.getPos().getX1(), 0);
    assertEquals(8.0, rect.getPos().getY2(), 0);

    // Bringing the selected rect to the front moves it to the end of the chain. Sending it to the
    // back returns it to the head.
    book.objectBringToFront();
    assertSame(oval, book.getFirstObject());
    assertSame(rect, oval.getNextObject());
    assertNull(rect.getNextObject());
    book.objectSendToBack();
    assertSame(rect, book.getFirstObject());
    assertSame(oval, rect.getNextObject());

    book.addSelection(oval);
    assertEquals(2, book.getSelectedObjectCount());
    // Adding the two objects to a group takes them off the sheet's chain, leaving the group as the
    // only top-level object. Its position spans its members: X1 is min(4, 2) = 2 from the oval,
    // and Y2 is max(8, 6) = 8 from the moved rect.
    GRObject group = ((SheetImpl) book.getBook().getSheet(0)).addGRObject((short) 0, 0, 0, 0, 0);
    group.addObject(oval);
    group.addObject(rect);
    assertSame(group, book.getFirstObject());
    assertNull(group.getNextObject());
    assertEquals(2.0, group.getPos().getX1(), 0);
    assertEquals(8.0, group.getPos().getY2(), 0);
  }

  @Test
  public void formatThenUngroup() throws Exception {
    GRObject rect = book.addObject((short) 2, 1, 1, 3, 4);
    GRObject oval = book.addObject((short) 3, 2, 2, 5, 6);
    rect.setPattern((short) 1);
    rect.setPatternFG(0xff0000);
    rect.setLineColor(0x0000ff);
    rect.setLineStyle((short) 2);
    assertEquals(1, rect.getPattern());
    assertEquals(0xff0000, rect.getPatternFG());
    assertEquals(0x0000ff, rect.getLineColor());
    assertEquals(2, rect.getLineStyle());
    // Only rect is formatted, so oval keeps its pattern of 0.
    assertEquals(0, oval.getPattern());

    GRObject group = ((SheetImpl) book.getBook().getSheet(0)).addGRObject((short) 0, 0, 0, 0, 0);
    group.addObject(oval);
    group.addObject(rect);
    book.setSelection(group);
    // Ungrouping puts both members back at the top level and selects them. The chain then holds
    // exactly two objects, neither of them the group, and rect keeps its fill colour.
    group.removeAllObjects(book.getSelectionModel(), true);
    assertEquals(2, book.getSelectedObjectCount());
    assertNotSame(group, book.getSelectedObject(0));
    assertNotSame(group, book.getSelectedObject(1));
    GRObject first = book.getFirstObject();
    assertNotSame(group, first);
    assertNotSame(group, first.getNextObject());
    assertNull(first.getNextObject().getNextObject());
    assertEquals(0xff0000, rect.getPatternFG());
  }

  @Test
  public void textBoxGivenItsTextByTheApiSavesAndReadsBack() throws Exception {
    // Each file type is passed to write, and the same checks run on the book read back.
    for (short type : new short[] {11, 13}) {
      JBook host = new JBook();
      host.addObject(GRObject.eText, 1, 1, 3, 4).setText("Hello there");
      GRObject box = writtenAndRead(host, type).getFirstObject();
      assertEquals("Hello there", box.getText());
      // No font was set, so the name read back is the default font's.
      assertEquals(FontRuns.DEFAULT_FONT.name, box.getFontName());
    }
  }

  @Test
  public void partOfATextBoxMadeBoldReadsBackFromTypes11And13() throws Exception {
    for (short type : new short[] {11, 13}) {
      JBook host = new JBook();
      host.addObject(GRObject.eText, 1, 1, 3, 4).setText("Hello there");
      // Characters 6 to 10 are "there". The check at 0 to 5 shows that "Hello " stays plain.
      host.getFirstObject().setFontBold(true, 6, 10);
      GRObject box = writtenAndRead(host, type).getFirstObject();
      assertEquals(0, box.getFontBold(0, 5));
      assertEquals(1, box.getFontBold(6, 10));
    }
  }

  @Test
  public void aFontNameForTheWholeTextKeepsAPartBold() throws Exception {
    GRObject box = new JBook().addObject(GRObject.eText, 1, 1, 3, 4);
    box.setText("Hello there");
    box.setFontBold(true, 6, 10);
    // A font name set for the whole text must leave the bold run in place.
    box.setFontName("Serif");
    assertEquals("Serif", box.getFontName());
    assertEquals(0, box.getFontBold(0, 5));
    assertEquals(1, box.getFontBold(6, 10));
  }

  @Test
  public void aTextBoxKeepsItsFontColourThroughType11() throws Exception {
    JBook host = new JBook();
    GRObject box = host.addObject(GRObject.eText, 1, 1, 3, 4);
    box.setText("Hello");
    box.setFontColor(0xff0000);
    assertEquals(0xff0000, box.getFontColor()); // was 0: the colour never reached the font
    assertEquals(0xff0000, writtenAndRead(host, (short) 11).getFirstObject().getFontColor());
  }

  @Test
  public void aPatternOverTheDefaultBackgroundKeepsItWhiteThroughEachType() throws Exception {
    for (short type : new short[] {4, 5, 11, 12, 13, 14}) {
      JBook host = new JBook();
      GRObject rect = host.addObject(GRObject.eRectangle, 1, 1, 3, 4);
      rect.setPattern((short) 3);
      rect.setPatternFG(0xff0000);
      // Only the foreground was set, so the background read back must be white in every type.
      assertEquals(0xffffff, writtenAndRead(host, type).getFirstObject().getPatternBG()); // was black
    }
  }

  @Test
  public void aTextBoxTakesBackTheAlignmentOfItsFormat() throws Exception {
    GRObject box = new JBook().addObject(GRObject.eText, 1, 1, 3, 4);
    box.setText("Hello");
    // The format is taken while the alignment still has its starting value. Setting it back undoes
    // the later alignment of 3, so 1 reads back.
    ObjectWriter format = box.getObjectFormat();
    box.setHorizontalAlignment(3);
    box.setObjectFormat(format);
    assertEquals(1, box.getHorizontalAlignment()); // stayed 3: the format held no alignment
  }

  @Test
  public void aChartTitleAtTheTopStaysThereThroughType11() throws Exception {
    JBook host = new JBook();
    // This is the two-series column chart built by the chart helper over A1:B4.
    GRChart chart = ChartPartsTest.chart(host, "A1:B4", new double[] {2, 4, 6, 8}, new double[] {5, 1, 4, 2});
    chart.setTitle("SALES");
    AbstractCellFormat format = (AbstractCellFormat) chart.getChartModel().getChartTitleFormat();
    format.setVerticalAlignment((short) 0); // top
    // The changed format only reaches the chart when it is passed back through the model before
    // the write.
    chart.getChartModel().setChartTitleFormat((com.grid.chart.Format) format);
    GRChart read = (GRChart) writtenAndRead(host, (short) 11).getFirstObject();
    assertEquals(0, ((AbstractCellFormat) read.getChartModel().getChartTitleFormat()).getVerticalAlignment()); // was 1, centred
  }

  /** The book as a host reads it back after writing it in the type. */
  private static JBook writtenAndRead(JBook host, short type) throws Exception {
    // The type becomes the file's extension. The finally block deletes the file even when write or
    // read throws, and the returned book has already been read by then.
    File file = File.createTempFile("objects", "." + type);
    try {
      host.write(file.getPath(), type);
      JBook back = new JBook();
      // read is given only the path, not the type used to write.
      back.read(file.getPath());
      return back;
    } finally {
      file.delete();
    }
  }
}
