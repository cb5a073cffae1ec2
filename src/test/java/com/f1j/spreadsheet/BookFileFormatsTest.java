/*
 * Round-trips a sample book through writeToBlob and readFromBlob for each file type number and
 * checks what comes back: values, formulas, names, formats, links, objects, charts, validation
 * rules and data sources. sampleBook builds the shared content. reopen reads a blob into a fresh
 * model, checks the reported type and wraps the read book in a new model. assertSample checks the
 * sample's cells and name. Other tests cover the HTML and XML writers, open and save passwords,
 * reading through a file URL, transient names, references to other sheets and long text.
 */
package com.f1j.spreadsheet;

import static org.junit.Assert.*;

import com.f1j.data.query.JdbcQuery;
import com.f1j.data.source.JDBC;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.TrialState;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import org.junit.Test;

public class BookFileFormatsTest {
  static { TrialState.trial = false; }

  /**
   * Builds the content every round trip checks: A1 is 12.5, B1 is "alpha", A2 is 7, A3 holds
   * A1*2+A2 (12.5*2+7 = 32), and the name Total points at $A$3.
   */
  private static BookModelImpl sampleBook() throws Exception {
    BookModelImpl b = new BookModelImpl();
    b.setNumber(0, 0, 12.5);
    b.setText(0, 1, "alpha");
    b.setNumber(1, 0, 7);
    b.setFormula(2, 0, "A1*2+A2");
    b.setDefinedName("Total", "$A$3");
    return b;
  }

  // a read replaces the book's sheets: a new model shows the book as read
  private static BookModelImpl reopen(byte[] blob, ReadParams params, short type) throws Exception {
    BookModelImpl b = new BookModelImpl();
    // The type check runs before wrapping, so a blob that reads back as another format fails here
    // and not in a later value check.
    assertEquals(type, b.readFromBlob(blob, params).getFileType());
    return new BookModelImpl(b.getBook());
  }

  private static void assertSample(BookModelImpl b) throws Exception {
    assertEquals(12.5, b.getNumber(0, 0), 0);
    assertEquals("alpha", b.getText(0, 1));
    assertEquals("A1*2+A2", b.getFormula(2, 0));
    // 32 is 12.5*2+7, so after the read the formula must still have its value, either kept from
    // the file or recalculated.
    assertEquals(32, b.getNumber(2, 0), 0);
    // The expected text of Total comes from a fresh sample book, not a literal, so the check holds
    // however getDefinedName renders the reference.
    assertEquals(sampleBook().getDefinedName("Total"), b.getDefinedName("Total"));
  }

  @Test
  public void binaryWorkbookKeepsContents() throws Exception {
    // Each pass builds a new sample, then adds a custom number format on A1, a merge over row 4
    // columns 0 to 2, a conditional format, a hyperlink, a rectangle and a chart before writing.
    for (short type : new short[] {4, 11, 14}) {
      BookModelImpl b = sampleBook();
      CellFormat f = b.getCellFormat(0, 0, 0, 0);
      f.setValueFormat("0.000%"); // not built in
      b.setCellFormat(f, 0, 0, 0, 0);
      f = b.getCellFormat(4, 0, 4, 2);
      f.setMergeCells(true);
      b.setCellFormat(f, 4, 0, 4, 2);
      ConditionalFormat[] cf = {new ConditionalFormat(b.getBook().getSheet(0))};
      cf[0].setType((short) 1);
      cf[0].setOperator((short) 5);
      cf[0].setFormula1("5", 0, 0);
      b.setConditionalFormats(cf); // on the selection, A1
      b.addHyperlink(0, 6, 0, 6, 0, "http://example.com/", 0, "tip");
      // The object id is kept so the same object can be looked up by id in the read book.
      int id = b.addObject(GRObject.eRectangle, 1, 1, 2, 2).objectId;
      int chart = addChart(b);

      BookModelImpl r = reopen(b.writeToBlob(new WriteParams(type)), new ReadParams(), type);
      assertSample(r);
      assertEquals("0.000%", r.getCellFormat(0, 0, 0, 0).getValueFormat());
      // opened, saved again and opened: the formats read are the book's own
      r = reopen(r.writeToBlob(new WriteParams(type)), new ReadParams(), type);
      assertEquals("0.000%", r.getCellFormat(0, 0, 0, 0).getValueFormat());
      assertEquals(GRObject.eRectangle, r.getObject(id).getType());
      assertChart(r, chart);
      if (type == 4)
        continue; // the older type 4 has no merged cells, conditional formats or hyperlinks
      // The merged area made above is checked through the sheet's getRecalcRange(0), which must
      // equal row 4, columns 0 to 2.
      assertEquals(new Bounds(4, 0, 4, 2), ((SheetImpl) r.getBook().getSheet(0)).getRecalcRange(0));
      ConditionalFormat[] rc = r.getConditionalFormats();
      assertEquals(1, rc.length);
      // The first formula is read relative to row 0, column 0 and must still be the constant 5.
      assertEquals("5", rc[0].getFormula1(0, 0));
      Hyperlink[] links = r.getHyperlinks(0);
      assertEquals(1, links.length);
      assertEquals("http://example.com/", links[0].getAddress());
    }
  }

  @Test
  public void aLinkToACellOfAnotherBookSurvivesASave() throws Exception {
    for (short type : new short[] {11, 14}) {
      BookModelImpl b = sampleBook();
      b.addHyperlink(0, 1, 4, 2, 6, "[other.xls]Sheet1!B2", 0, null);
      BookModelImpl r = reopen(b.writeToBlob(new WriteParams(type)), new ReadParams(), type);
      Hyperlink[] links = r.getHyperlinks(0);
      assertEquals(1, links.length);
      // Only the ending Sheet1!B2 is checked, so any form of the book part before it passes.
      assertTrue(links[0].getLinkString(), links[0].getLinkString().endsWith("Sheet1!B2"));
      com.f1j.paint.Insets2 area = links[0].getArea(0); // rows 1-2, columns 4-6
      assertEquals(1, area.top);
      assertEquals(4, area.left);
      // The area's bottom and right are one past the last row and column: rows 1 to 2 give top 1
      // and bottom 3, and columns 4 to 6 give left 4 and right 7.
      assertEquals(3, area.bottom);
      assertEquals(7, area.right);
    }
  }

  // a line chart of A1:A2
  private static int addChart(BookModelImpl b) throws Exception {
    // The chart is linked to A1:A2 of the current sheet, and its type 2 is what assertChart
    // expects back.
    GRChart chart = (GRChart) b.addObject(GRObject.eChart, 3, 1, 6, 5);
    chart.setLinkRange("A1:A2", false);
    chart.setChartType((short) 2);
    return chart.objectId;
  }

  private static void assertChart(BookModelImpl r, int id) throws Exception {
    GRChart chart = (GRChart) r.getObject(id);
    assertEquals(2, chart.getChartType());
    // A1:A2 is a single column, so one series is expected.
    assertEquals(1, chart.getSeriesCount());
  }

  @Test
  public void nativeFormatKeepsContents() throws Exception {
    // Each native type gets a validation rule on B2:B3. Only type 13 also gets a chart; the others
    // keep -1 and check no chart.
    for (short type : new short[] {5, 12, 13}) {
      BookModelImpl b = sampleBook();
      // validation rules live in the native format only (the binary workbook notes them as lost)
      CellFormat f = b.getCellFormat(1, 1, 2, 1);
      // The rule is given relative to row 1, column 1 (B2), so each cell of the range gets it
      // shifted to its own position.
      f.setValidationRule(b.getBook(), "B2>0", 1, 1);
      f.setValidationText("positive");
      b.setCellFormat(f, 1, 1, 2, 1);
      // types 5 and 12 keep no charts; 13 keeps the chart's records in full-header layout
      int chart = type == 13 ? addChart(b) : -1;

      BookModelImpl r = reopen(b.writeToBlob(new WriteParams(type)), new ReadParams(), type);
      assertSample(r);
      // B3 is one row below B2, so its copy of B2>0 reads as B3>0.
      assertEquals("B3>0", r.getCellFormat(2, 1, 2, 1).getValidationRule());
      assertEquals("positive", r.getCellFormat(2, 1, 2, 1).getValidationText());
      // A1 lies outside the validated range and must have no rule.
      assertNull(r.getCellFormat(0, 0, 0, 0).getValidationRule());
      if (type == 13)
        assertChart(r, chart);
    }
  }

  @Test
  public void nativeFormatKeepsDataSources() throws Exception {
    BookModelImpl b = sampleBook();
    // The source is made by name and cast to JDBC. After the read, both the source and its query
    // are looked up again by name.
    JDBC source = (JDBC) b.getDataSourceCollection().factory("shop", 0);
    source.setDatabase("jdbc:h2:mem:shop");
    JdbcQuery q = (JdbcQuery) source.getDataQueryCollection().factory("q");
    q.setQuery("SELECT 1", false);
    q.setDataHandlerType(0);
    q.setFetchSize((short) 7);
    // an option of the defaults given another value: all the names, defaults too, are written
    q.setIntermediateXmlOption("IncludeColumnLabel", "false");

    // Only type 13 is written here, since data sources are checked in the native format.
    BookModelImpl r = reopen(b.writeToBlob(new WriteParams((short) 13)), new ReadParams(), (short) 13);
    q = (JdbcQuery) r.getDataSourceCollection().find("shop").getDataQueryCollection().find("q");
    assertEquals("SELECT 1", q.getQuery());
    assertEquals(7, q.getFetchSize());
    assertEquals("false", q.getIntermediateXmlOption("IncludeColumnLabel"));
  }

  @Test
  public void textTypesWriteAndOpen() throws Exception {
    // Each text type is written and read back. 15 and 16 report type 15 on read and 3 and 6 report
    // 3, so the reader reports one type per pair.
    for (short type : new short[] {3, 6, 15, 16}) {
      byte[] blob = sampleBook().writeToBlob(new WriteParams(type));
      BookModelImpl r = reopen(blob, new ReadParams(), type >= 15 ? (short) 15 : 3);
      assertEquals(12.5, r.getNumber(0, 0), 0);
      assertEquals("alpha", r.getText(0, 1));
      // the values-only types (6, 16) write the formula's value; text import reads no formulas
      assertEquals(type == 6 || type == 16 ? "32" : "=A1*2+A2", r.getText(2, 0));
    }
  }

  @Test
  public void htmlAndXmlWriters() throws Exception {
    BookModelImpl b = sampleBook();
    // A1 is selected so the rangeless getCellFormat and setCellFormat act on it, giving 12.5 the
    // format 0.00.
    b.setSelection(0, 0, 0, 0);
    CellFormat f = b.getCellFormat();
    f.setValueFormat("0.00");
    b.setCellFormat(f);
    HTMLWriter html = new HTMLWriter();
    StringWriter out = new StringWriter();
    html.write(b.getBook(), out);
    // With the writer's default flags the cell's number format is applied, so 12.5 appears as
    // 12.50.
    assertTrue(out.toString(), out.toString().contains(">12.50<"));
    assertTrue(out.toString().contains(">alpha<"));
    // With flags 0 the raw value 12.5 is written and no font tags appear.
    html.setFlags(0);
    out = new StringWriter();
    html.write(b.getBook(), out);
    assertTrue(out.toString(), out.toString().contains(">12.5<"));
    assertFalse(out.toString().contains("<font"));

    // XMLWriter writes the range named Data, A1:B2, which holds both "alpha" and 12.5.
    b.setDefinedName("Data", "$A$1:$B$2");
    XMLWriter xml = new XMLWriter(b.getBook());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    xml.write("Data", bytes);
    String s = bytes.toString("UTF-8");
    assertTrue(s, s.contains("alpha") && s.contains("12.5"));
    // The stylesheet outputs text beginning n= followed by an element count, so checking that
    // prefix shows the transform ran on the written XML.
    String xslt = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/><xsl:template match='/'>n=<xsl:value-of select='count(//*)'/>"
        + "</xsl:template></xsl:stylesheet>";
    bytes = new ByteArrayOutputStream();
    xml.write("Data", new ByteArrayInputStream(xslt.getBytes("UTF-8")), bytes);
    assertTrue(bytes.toString("UTF-8"), bytes.toString("UTF-8").startsWith("n="));
  }

  @Test
  public void htmlOfABookClosesTheTableOfEachSheet() throws Exception {
    BookModelImpl b = sampleBook();
    // A second sheet with one text cell makes the writer produce two tables.
    b.setNumSheets(2);
    b.setSheet(1);
    b.setText(0, 0, "beta");
    StringWriter out = new StringWriter();
    new HTMLWriter().write(b.getBook(), out);
    String html = out.toString();
    // Finds the second "<table". A "</table>" must come before it and another after it, so the
    // first sheet's table is closed before the next begins and the last is closed too.
    int second = html.indexOf("<table", html.indexOf("<table") + 1);
    assertTrue(html, second > 0 && html.lastIndexOf("</table>", second) > 0);
    assertTrue(html, html.indexOf("</table>", second) > second);
  }

  @Test
  public void passwordsAndEncryption() throws Exception {
    // Each pairing of the two types with encryption values 1 and 2 is written with open and save
    // passwords, then read with the open password.
    for (short type : new short[] {11, 13}) {
      for (short enc : new short[] {1, 2}) {
        WriteParams wp = new WriteParams(type);
        wp.setOpenPassword("secret");
        wp.setEncryption(enc);
        wp.setSavePassword("keeper");
        byte[] blob = sampleBook().writeToBlob(wp);
        BookModelImpl r = new BookModelImpl();
        ReadResults rr = r.readFromBlob(blob, new ReadParams("secret"));
        assertSample(r); // the model's view follows the book it read
        // ReadResults reports the save password and tests the right and a wrong string against it.
        assertTrue(rr.isSavePasswordProtected());
        assertTrue(rr.testSavePassword("keeper"));
        assertFalse(rr.testSavePassword("other"));
        try {
          new BookModelImpl().readFromBlob(blob, new ReadParams("wrong"));
          fail("opened with a wrong password, type " + type + " encryption " + enc);
        } catch (F1Exception e) {
          // A wrong open password must throw F1Exception with error 64.
          assertEquals(64, e.getError());
        }
      }
    }
  }

  @Test
  public void passwordsOnlyForWorkbookTypes() throws Exception {
    // A save password on type 3 must throw error 65, and an open password on type 6 must throw
    // error 45, before any blob is returned.
    WriteParams wp = new WriteParams((short) 3);
    wp.setSavePassword("keeper");
    try {
      sampleBook().writeToBlob(wp);
      fail();
    } catch (F1Exception e) {
      assertEquals(65, e.getError());
    }
    wp = new WriteParams((short) 6);
    wp.setOpenPassword("secret");
    try {
      sampleBook().writeToBlob(wp);
      fail();
    } catch (F1Exception e) {
      assertEquals(45, e.getError());
    }
  }

  @Test
  public void aChartSheetKeepsItsSeriesThroughType4() throws Exception {
    BookModelImpl b = sampleBook();
    // A second sheet holds the chart and is then made a chart sheet. Its link range names sheet
    // '1' with absolute references.
    b.insertSheets(1, 1);
    b.setSheet(1);
    GRChart chart = (GRChart) b.addObject(GRObject.eChart, 0, 0, 8, 20);
    b.getBook().getSheet(1).setSheetType(Constants.eSheetTypeChart);
    chart.setLinkRange("'1'!$A$1:$A$2", false);
    BookModelImpl r = reopen(b.writeToBlob(new WriteParams((short) 4)), new ReadParams(), (short) 4);
    // The chart is the first object on sheet 1, so that sheet is selected before getFirstObject.
    r.setSheet(1);
    assertEquals("1!$A$1:$A$2", ((GRChart) r.getFirstObject()).getLinkRange()); // was null: no sheet reference
  }

  @Test
  public void transientNamesStayInTheBookOnly() throws Exception {
    BookModelImpl b = sampleBook();
    // Temp is set with extra arguments that, per the test's name, keep it in the book only: b has
    // two names, and each read copy has just Total.
    b.setDefinedName("Temp", "$B$1", false, true, (short) 0);
    String temp = b.getDefinedName("Temp");
    // Two saves in a row check that writing neither drops Temp from b nor changes its reference.
    for (int i = 0; i < 2; i++) {
      BookModelImpl r = reopen(b.writeToBlob(new WriteParams((short) 11)), new ReadParams(), (short) 11);
      assertEquals(1, r.getDefinedNameCount());
      assertEquals(2, b.getDefinedNameCount());
      assertEquals(temp, b.getDefinedName("Temp"));
    }
  }

  @Test
  public void readUrlAndBlob() throws Exception {
    // readURL reads by URL, so a real file is written. The finally block deletes it whether or not
    // the checks pass.
    File file = File.createTempFile("book", ".xls");
    try {
      Files.write(file.toPath(), sampleBook().writeToBlob(new WriteParams((short) 11)));
      BookModelImpl r = new BookModelImpl();
      // readURL returns the type it read, 11 here.
      assertEquals(11, r.readURL(file.toURI().toString()));
      r = new BookModelImpl(r.getBook());
      assertSample(r);
      // writeToBlob with no parameters must produce type 13, as reopen checks.
      assertSample(reopen(r.writeToBlob(), new ReadParams(), (short) 13));
    } finally {
      file.delete();
    }
  }

  @Test
  public void aRangeOnAnotherSheetKeepsBothCornersThroughABinaryWorkbook() throws Exception {
    BookModelImpl b = new BookModelImpl();
    b.insertSheets(1, 1);
    b.setSheetName(1, "TWO");
    // Each corner of the range mixes absolute and relative parts, so both corners' flags and the
    // sheet name must survive each binary type.
    b.setFormula(0, 0, 0, "SUM(TWO!A$1:$B2)");
    for (short type : new short[] {4, 11}) {
      BookModelImpl r = reopen(b.writeToBlob(new WriteParams(type)), new ReadParams(), type);
      assertEquals("SUM(TWO!A$1:$B2)", r.getFormula(0, 0, 0));
    }
  }

  @Test
  public void longWideTextReadsBackFromABinaryWorkbook() throws Exception {
    // 5000 characters of two bytes each run past one record into continuations
    String text = new String(new char[5000]).replace('\0', '\u4e2d');
    BookModelImpl b = new BookModelImpl();
    b.setText(0, 0, text);
    BookModelImpl r = reopen(b.writeToBlob(new WriteParams((short) 11)), new ReadParams(), (short) 11);
    assertEquals(text, r.getText(0, 0));
  }
}
