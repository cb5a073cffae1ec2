package com.f1j.spreadsheet;

import static org.junit.Assert.*;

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

  private static BookModelImpl sampleBook() throws Exception {
    BookModelImpl b = new BookModelImpl();
    b.setNumber(0, 0, 12.5);
    b.setText(0, 1, "alpha");
    b.setNumber(1, 0, 7);
    b.setFormula(2, 0, "A1*2+A2");
    b.setDefinedName("Total", "Sheet1!$A$3");
    return b;
  }

  private static BookModelImpl reopen(byte[] blob, ReadParams params) throws Exception {
    BookModelImpl b = new BookModelImpl();
    b.readFromBlob(blob, params);
    return b;
  }

  private static void assertSample(BookModelImpl b) throws Exception {
    assertEquals(12.5, b.getNumber(0, 0), 0);
    assertEquals("alpha", b.getText(0, 1));
    assertEquals("A1*2+A2", b.getFormula(2, 0));
    assertEquals(32, b.getNumber(2, 0), 0);
    assertEquals("Sheet1!$A$3", b.getDefinedName("Total"));
  }

  @Test
  public void binaryWorkbookKeepsContents() throws Exception {
    for (short type : new short[] {4, 11, 14}) {
      BookModelImpl b = sampleBook();
      b.setSelection(0, 0, 0, 0);
      CellFormat f = b.getCellFormat();
      f.setValueFormat("0.00%");
      b.setCellFormat(f);
      b.setSelection(4, 0, 4, 2);
      f = b.getCellFormat();
      f.setMergeCells(true);
      f.setValidationRule(b.getBook(), "A5>0", 4, 0);
      f.setValidationText("positive");
      b.setCellFormat(f);
      b.setSelection(1, 0, 1, 0);
      ConditionalFormat[] cf = b.getConditionalFormats();
      cf = new ConditionalFormat[] {new ConditionalFormat(b.getBook().getSheet(0))};
      cf[0].setType((short) 1);
      cf[0].setOperator((short) 5);
      cf[0].setFormula1("5", 1, 0);
      b.setConditionalFormats(cf);
      b.addHyperlink(0, 6, 0, 6, 0, "http://example.com/", 0, "tip");
      b.addObject(GRObject.eRectangle, 1, 1, 2, 2);
      b.addObject(GRObject.eChart, 3, 1, 6, 5);

      BookModelImpl r = reopen(b.writeToBlob(new WriteParams(type)), new ReadParams());
      assertSample(r);
      assertEquals("12.50%", r.getFormattedText(0, 0));
      r.setSelection(4, 0, 4, 2);
      CellFormat g = r.getCellFormat();
      assertTrue(g.isMergeCells());
      assertEquals("A5>0", g.getValidationRule());
      assertEquals("positive", g.getValidationText());
      r.setSelection(1, 0, 1, 0);
      ConditionalFormat[] rc = r.getConditionalFormats();
      assertEquals(1, rc.length);
      assertEquals("5", rc[0].getFormula1(1, 0));
      Hyperlink[] links = r.getHyperlinks(0);
      assertEquals(1, links.length);
      assertEquals("http://example.com/", links[0].getAddress());
      assertEquals(GRObject.eRectangle, r.getObject(0).getType());
      assertEquals(GRObject.eChart, r.getObject(1).getType());
    }
  }

  @Test
  public void nativeFormatKeepsContents() throws Exception {
    for (short type : new short[] {5, 12, 13}) {
      byte[] blob = sampleBook().writeToBlob(new WriteParams(type));
      BookModelImpl r = new BookModelImpl();
      assertEquals(type, r.readFromBlob(blob, new ReadParams()).getFileType());
      assertSample(r);
    }
  }

  @Test
  public void textTypesWriteAndOpen() throws Exception {
    for (short type : new short[] {3, 6, 15, 16}) {
      byte[] blob = sampleBook().writeToBlob(new WriteParams(type));
      BookModelImpl r = new BookModelImpl();
      short read = r.readFromBlob(blob, new ReadParams()).getFileType();
      assertEquals(type >= 15 ? 15 : 3, read);
      assertEquals(12.5, r.getNumber(0, 0), 0);
      assertEquals("alpha", r.getText(0, 1));
      assertEquals(32, r.getNumber(2, 0), 0);
      // only the in-file types (6, 16) keep the formula
      assertEquals(type == 6 || type == 16 ? "A1*2+A2" : "32", r.getFormula(2, 0));
    }
  }

  @Test
  public void htmlAndXmlWriters() throws Exception {
    BookModelImpl b = sampleBook();
    b.setSelection(0, 0, 0, 0);
    CellFormat f = b.getCellFormat();
    f.setValueFormat("0.00");
    b.setCellFormat(f);
    HTMLWriter html = new HTMLWriter();
    StringWriter out = new StringWriter();
    html.write(b.getBook(), out);
    assertTrue(out.toString(), out.toString().contains(">12.50<"));
    assertTrue(out.toString().contains(">alpha<"));
    html.setFlags(0);
    out = new StringWriter();
    html.write(b.getBook(), out);
    assertTrue(out.toString(), out.toString().contains(">12.5<"));
    assertFalse(out.toString().contains("<font"));

    b.setDefinedName("Data", "Sheet1!$A$1:$B$2");
    XMLWriter xml = new XMLWriter(b.getBook());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    xml.write("Data", bytes);
    String s = bytes.toString("UTF-8");
    assertTrue(s, s.contains("alpha") && s.contains("12.5"));
    String xslt = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/><xsl:template match='/'>n=<xsl:value-of select='count(//*)'/>"
        + "</xsl:template></xsl:stylesheet>";
    bytes = new ByteArrayOutputStream();
    xml.write("Data", new ByteArrayInputStream(xslt.getBytes("UTF-8")), bytes);
    assertTrue(bytes.toString("UTF-8"), bytes.toString("UTF-8").startsWith("n="));
  }

  @Test
  public void passwordsAndEncryption() throws Exception {
    for (short type : new short[] {11, 13}) {
      for (short enc : new short[] {1, 2}) {
        WriteParams wp = new WriteParams(type);
        wp.setOpenPassword("secret");
        wp.setEncryption(enc);
        wp.setSavePassword("keeper");
        byte[] blob = sampleBook().writeToBlob(wp);
        BookModelImpl r = new BookModelImpl();
        ReadResults rr = r.readFromBlob(blob, new ReadParams("secret"));
        assertSample(r);
        assertTrue(rr.isSavePasswordProtected());
        assertTrue(rr.testSavePassword("keeper"));
        assertFalse(rr.testSavePassword("other"));
        try {
          new BookModelImpl().readFromBlob(blob, new ReadParams("wrong"));
          fail("opened with a wrong password, type " + type + " encryption " + enc);
        } catch (F1Exception e) {
          assertEquals(64, e.getError());
        }
      }
    }
  }

  @Test
  public void readUrlAndBlob() throws Exception {
    File file = File.createTempFile("book", ".xls");
    try {
      Files.write(file.toPath(), sampleBook().writeToBlob(new WriteParams((short) 11)));
      BookModelImpl r = new BookModelImpl();
      assertEquals(11, r.readURL(file.toURI().toString()));
      assertSample(r);
      assertSample(reopen(r.writeToBlob(), new ReadParams()));
    } finally {
      file.delete();
    }
  }
}
