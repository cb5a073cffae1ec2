/*
 * Opens report books in Designer frames and drives Designer commands by number against them:
 * loading a template's formats or whole contents, adding parameters through their dialog, and
 * saving or writing to a local server. A shared helper builds each report and waits for its frame;
 * parameter dialogs are filled on the event thread and their OK is followed by a wait on the
 * shared running signal. The server tests always stop the server in a finally block.
 */
package com.f1j.swing.designer;

import static com.f1j.swing.designer.DesignerFormatDialogsTest.field;
import static com.f1j.swing.designer.DesignerTest.choose;
import static com.f1j.swing.designer.DesignerTest.command;
import static com.f1j.swing.designer.DesignerTest.designer;
import static com.f1j.swing.designer.DesignerTest.run;
import static com.f1j.swing.designer.DesignerTest.running;
import static com.f1j.swing.designer.DesignerTest.selectedBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.Constants;
import com.f1j.swing.JBook;
import com.zenvarix.util.RemoteReportClient;
import com.zenvarix.util.TrialState;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import standin.ReportServer;

/** Report frames in the Designer: templates loaded into them, and their parameters. */
public class DesignerReportTest {
  static { TrialState.trial = false; }

  @ClassRule
  public static ExternalResource designerSession = DesignerTest.session();

  /** Opens a report book of two sheets, A1 = 5, in a new frame, as a program handing a report does. */
  private static JBook openReport(String url) throws Exception {
    JBook report = new JBook();
    report.setNumSheets(2);
    report.setNumber(0, 0, 5);
    report.getBook().setReportInfo(new RemoteReportClient(url + "/reports", "ann", "pw", "ws", "sales"));
    int count = designer.getFrameCount();
    Designer.newDesignerChildWindow(report);
    // Polls up to 100 times at 50 ms, about five seconds, for the frame count to rise; if no frame
    // appears or another book is selected, the assertSame below fails.
    for (int i = 0; i < 100 && designer.getFrameCount() == count; i++) Thread.sleep(50);
    assertSame(report, selectedBook());
    return report;
  }

  @Test
  public void templateFormatsApplyToTheReport() throws Exception {
    File template = File.createTempFile("template", ".xls");
    JBook t = new JBook();
    t.setNumber(0, 0, 7);
    CellFormat percent = t.getCellFormat(0, 0, 0, 0);
    percent.setValueFormat("0.00%");
    t.setCellFormat(percent, 0, 0, 0, 0);
    t.write(template.getPath(), Constants.eFileExcel97);

    // Port 1 is passed because these tests do not reach the server.
    JBook report = openReport("http://localhost:1");
    // A1 holds 5 and the template's format is 0.00%, so the shown text is 5 × 100 = 500.00%; the
    // report's two sheets, not the template's one, remain.
    choose(command(369, 0), template); // the template's formats: the report keeps its data and sheets
    assertEquals("500.00%", report.getFormattedText(0, 0));
    assertEquals(2, report.getNumSheets());
    template.delete();
  }

  @Test
  public void templateLoadsIntoTheReport() throws Exception {
    File template = File.createTempFile("template", ".xls");
    JBook t = new JBook();
    t.setNumSheets(3);
    t.setText(0, 0, "TEMPLATE");
    t.write(template.getPath(), Constants.eFileExcel97);

    JBook report = openReport("http://localhost:1");
    choose(command(369, 0), template); // formats imported from another book first
    // Loading the template itself replaces the report's contents, so the text and the three sheets
    // come from the template.
    choose(command(368, 0), template);
    assertEquals("TEMPLATE", report.getText(0, 0));
    assertEquals(3, report.getNumSheets());
    template.delete();
  }

  /** Adds a parameter through 725: its name, its value and the index of its type in the list. */
  private static void addParameter(String name, String value, int type) throws Exception {
    final Window w = command(725, 0);
    final JComboBox types = field(w, "sheetCombo");
    // The fields are set on the event thread and finished before OK is queued, so the dialog reads
    // the new name, value and type.
    SwingUtilities.invokeAndWait(() -> {
      try {
        ((javax.swing.text.JTextComponent) field(w, "nameField")).setText(name);
        ((com.f1j.swing.tools.RulerScrollPane) field(w, "refersToField")).setText(value);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      types.setSelectedItem(types.getItemAt(type));
    });
    // The click is queued rather than awaited, so this thread goes straight on to wait, with a ten
    // second limit, for the command to finish.
    SwingUtilities.invokeLater(() -> ((com.f1j.swing.tools.FormPanel) w).okButton.doClick());
    assertTrue("OK refused the parameter", running.await(10, TimeUnit.SECONDS));
  }

  @Test
  public void parametersAreWrittenWithTheirValues() throws Exception {
    openReport("http://localhost:1");
    addParameter("NAME", "ABC", 0); // text
    addParameter("RATE", "12.5", 2); // a number
    // The assertion below expects the value written as a serial number, 45306.0, not as the typed
    // text.
    addParameter("DAY", "2024-01-15", 3); // a date, kept as its serial number
    File rop = File.createTempFile("params", ".rop");
    choose(command(724, 0), rop);
    // The file is read into a string and deleted at once, before the assertions look for each
    // parameter's lines.
    String written = new String(java.nio.file.Files.readAllBytes(rop.toPath()));
    rop.delete();
    assertTrue(written.contains("\n1\n3\n5\n\"\\\"ABC\\\"\"")); // what the name refers to: a quoted text
    assertTrue(written.contains("\n3\n3\n12.5\n"));
    assertTrue(written.contains("\n4\n3\n45306.0\n"));
  }

  @Test
  public void typedParameterIsMadeAndSaved() throws Exception {
    // Port 0 is passed, so the report's address is taken from getUrl rather than fixed.
    ReportServer server = new ReportServer(0);
    try {
      JBook report = openReport(server.getUrl());
      addParameter("RATE", "12", 2); // the list's third choice: type 3, a number
      run(246);
      JBook stored = new JBook();
      // The book is read back from ws/sales, the same workspace and name the report was given in
      // openReport, so it holds what 246 saved.
      stored.getBook().read(server.get("ws/sales"));
      // Index 1 is expected to hold the parameter just added.
      assertEquals("RATE", stored.getDefinedName(1));
      assertTrue(stored.isParameter(1));
      assertEquals(3, stored.getParameterType(1));
    } finally {
      server.stop();
    }
  }

  /** 725 shows a picked parameter's check box as kept (not transient), so OK with no change keeps it. */
  @Test
  public void aKeptParameterConfirmedAgainIn725StaysKept() throws Exception {
    JBook report = openReport("http://localhost:1");
    final Window w = command(725, 0);
    SwingUtilities.invokeAndWait(() -> {
      try {
        ((javax.swing.text.JTextComponent) field(w, "nameField")).setText("KEPT");
        ((com.f1j.swing.tools.RulerScrollPane) field(w, "refersToField")).setText("7");
        ((javax.swing.JCheckBox) field(w, "scopeCheckBox")).setSelected(true); // not transient
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      ((com.f1j.swing.tools.FormPanel) w).okButton.doClick();
    });
    // The wait must succeed before isParameterStripped is checked, or the flag would be read
    // before OK's work is done.
    assertTrue(running.await(10, TimeUnit.SECONDS));
    assertFalse(report.isParameterStripped(1));
    final Window again = command(725, 0);
    SwingUtilities.invokeAndWait(() -> {
      try {
        ((com.f1j.swing.tools.ListPane) field(again, "nameList")).getList().setSelectedIndex(0);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      ((com.f1j.swing.tools.FormPanel) again).okButton.doClick();
    });
    assertTrue(running.await(10, TimeUnit.SECONDS));
    assertEquals("KEPT", report.getDefinedName(1));
    // The parameter must still be kept after being confirmed again unchanged.
    assertFalse(report.isParameterStripped(1));
  }

  /** A range written to a URL (the write servlet on the URL's host) goes to the URL's port. */
  @Test
  public void aRangeWrittenToAUrlReachesTheServersPort() throws Exception {
    ReportServer server = new ReportServer(0);
    try {
      run(230);
      JBook book = selectedBook();
      book.setNumber(0, 0, 42);
      // Only A1 of the first sheet is written, as tabbed text, to a path on the server's own URL
      // and port.
      book.writeURL(server.getUrl() + "/books/r.txt", 0, 0, 0, 0, 0, 0, Constants.eFileTabbedText);
      // The stored bytes are trimmed so a trailing line end does not spoil the comparison with 42.
      assertEquals("42", new String(server.get("/books/r.txt")).trim());
    } finally {
      server.stop();
    }
  }
}
