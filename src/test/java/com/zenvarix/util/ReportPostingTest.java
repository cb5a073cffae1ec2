/*
 * Each test gets a new ReportServer and stops it afterwards, so no server state passes between
 * tests. Books made by book() hold a value in A1 and the formula A1*2 in A2. The tests write such
 * books to server URLs and read them back, upload and fetch a report through RemoteReportClient,
 * and resolve a data file relative to the URL a book was written to.
 */
package com.zenvarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.f1j.data.DataRange;
import com.f1j.data.source.File;
import com.f1j.swing.JBook;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ReportServer;

/**
 * A workbook posted to a URL and a report uploaded and fetched, against the stand-in server.
 */
public class ReportPostingTest {
  static { TrialState.trial = false; }

  private ReportServer server;

  @Before
  public void start() throws IOException {
    server = new ReportServer(0);
  }

  @After
  public void stop() {
    server.stop();
  }

  private static JBook book(double value) throws Exception {
    JBook book = new JBook();
    book.setNumber(0, 0, value);
    // Reading back A2 checks that the formula survived and was recalculated, for example 3 in A1
    // gives 6.
    book.setFormula(1, 0, "A1*2");
    return book;
  }

  @Test
  public void aWorkbookWrittenToAUrlReadsBackTheSame() throws Exception {
    book(3).writeURL(server.getUrl() + "/books/a.xls", (short) 11);
    JBook read = new JBook();
    // The bytes the server stored under that path are read into a fresh book, so the test checks a
    // real round trip.
    read.getBook().read(server.get("/books/a.xls"));
    assertEquals(3, read.getNumber(0, 0), 0);
    assertEquals("A1*2", read.getFormula(1, 0));
    assertEquals(6, read.getNumber(1, 0), 0);
  }

  @Test
  public void aReportUploadedIsFetchedBack() throws Exception {
    // The last argument selects the report; "none" below is a report the server does not know.
    RemoteReportClient client = new RemoteReportClient(server.getUrl() + "/reports", "ann", "pw", "ws", "sales");
    client.uploadReport(book(4).getBook().writeToBlob());
    JBook read = new JBook();
    // The blob sent holds 0, yet the book read back holds 4, so the result is the uploaded report
    // rather than an echo of the request.
    read.getBook().read(client.fetchReport(book(0).getBook().writeToBlob()));
    assertEquals(4, read.getNumber(0, 0), 0);
    try {
      // Fetching an unknown report must throw IOException; the empty catch is the passing path.
      new RemoteReportClient(server.getUrl() + "/reports", "ann", "pw", "ws", "none").fetchReport(new byte[0]);
      fail("an unknown report was fetched");
    } catch (IOException e) {
    }
  }

  /** After a range is written to a URL, a data file named relative to the book is read from the URL's folder. */
  @Test
  public void aRangeWrittenToAUrlPointsRelativeDataFilesAtItsFolder() throws Exception {
    book(7).writeURL(server.getUrl() + "/e/data.txt", 0, 0, 0, 0, 0, 0, (short) 3);
    JBook book = book(1);
    // Writing r.txt into the same /e/ folder makes that folder the book's location, so the
    // relative path "data.txt" below resolves to the file written above.
    book.writeURL(server.getUrl() + "/e/r.txt", 0, 0, 0, 0, 0, 0, (short) 3);
    File source = (File) book.getDataSourceCollection().factory("t", 2);
    source.setFilePath("data.txt");
    source.setDataHandler(2);
    DataRange range = book.getDataRangeCollection(0).factory("r", 2, 0);
    range.setIncludeFieldNames(false);
    book.getDataRangeCollection(0).setDataQuery(range, source.getDataQuery(true));
    book.getDataSourceCollection().refresh(source);
    // The refreshed range places the 7 from data.txt at row 2, column 0, rather than the book's
    // own value of 1.
    assertEquals(7, book.getNumber(2, 0), 0);
  }
}
