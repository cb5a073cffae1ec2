package com.f1j.swing.designer;

import static com.f1j.swing.designer.DesignerTest.close;
import static com.f1j.swing.designer.DesignerTest.command;
import static com.f1j.swing.designer.DesignerTest.designer;
import static com.f1j.swing.designer.DesignerTest.find;
import static com.f1j.swing.designer.DesignerTest.newWindow;
import static com.f1j.swing.designer.DesignerTest.run;
import static com.f1j.swing.designer.DesignerTest.running;
import static com.f1j.swing.designer.DesignerTest.saveCloseAndOpen;
import static com.f1j.swing.designer.DesignerTest.selectedBook;
import static com.f1j.swing.designer.DesignerTest.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.f1j.paint.Pen;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.ConditionalFormat;
import com.f1j.spreadsheet.GRChart;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.SheetSettings;
import com.f1j.swing.JChart;
import com.f1j.swing.Dialog;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.ActionButtonGroup;
import com.f1j.swing.tools.ActionMenu;
import com.f1j.swing.tools.ActionSpinner;
import com.f1j.swing.tools.ActionTextField;
import com.f1j.swing.tools.FormPanel;
import com.f1j.swing.tools.ListPane;
import com.f1j.swing.tools.MenuHandler;
import com.f1j.swing.tools.TabbedDialog;
import com.grid.chart.ChartModel;
import com.grid.chart.Selection;
import com.zenvarix.util.TrialState;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * The Designer's format and setup dialogs, opened by their commands, changed in their own fields
 * (labels are hidden, so fields are reached by the dialog's names) and confirmed with OK.
 */
public class DesignerFormatDialogsTest {
  static { TrialState.trial = false; }

  @ClassRule
  public static ExternalResource designerSession = DesignerTest.session();

  interface Edit {
    void run(Dialog d) throws Exception;
  }

  static void confirm(int id, final Edit edit) throws Exception {
    confirm(designer, id, edit);
  }

  /** Opens the dialog of a command, makes the edits on the event thread and presses OK. */
  private static void confirm(MenuHandler handler, int id, final Edit edit) throws Exception {
    final Dialog d = (Dialog) command(handler, id, 0, null);
    SwingUtilities.invokeAndWait(() -> {
      try {
        edit.run(d);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    Set<Window> before = showing();
    SwingUtilities.invokeLater(() -> d.okButton.doClick());
    for (int i = 0; i < 200 && !running.await(50, TimeUnit.MILLISECONDS); i++) {
      Window w = newWindow(before);
      if (w != null) {
        JOptionPane pane = find(w, JOptionPane.class);
        close(w, "command " + id);
        fail("OK of " + id + " opened " + (pane != null ? pane.getMessage() : w));
      }
    }
    assertFalse("command " + id + " still open", d.isShowing());
  }

  /** A field of a dialog or page, by its name in the dialog's source. */
  @SuppressWarnings("unchecked")
  static <T> T field(Object owner, String name) throws Exception {
    for (Class<?> c = owner.getClass();; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
      } catch (NoSuchFieldException e) {
        if (c.getSuperclass() == null) throw e;
      }
    }
  }

  private static Object page(Dialog d, int i) {
    return ((TabbedDialog) d).getPage(i);
  }

  /** Chooses the item a user clicks in a list: the list must offer it. */
  private static void pick(JComboBox list, int index) {
    assertTrue("the list offers no " + index, index < list.getItemCount());
    list.setSelectedItem(list.getItemAt(index));
  }

  private static JBook newBook() throws Exception {
    run(230);
    return selectedBook();
  }

  @Test
  public void formatCellsSetsNumberFormatAndAlignment() throws Exception {
    JBook book = newBook();
    book.setNumber(0, 0, 0.5);
    book.setSelection(0, 0, 0, 0);
    confirm(310, d -> {
      JTextField format = field(field(page(d, 0), "numberFormatPanel"), "formatField");
      format.setText("0.00%");
      Object alignment = field(page(d, 1), "formatPanel");
      ((AbstractButton) field(alignment, "wrapCheck")).setSelected(true);
      assertEquals(7, ((JComboBox) field(alignment, "horizontalAlignCombo")).getItemCount()); // codes 0-6
      assertEquals(3, ((JComboBox) field(alignment, "verticalAlignCombo")).getItemCount()); // 0-2
      assertEquals(3, ((JComboBox) field(alignment, "readingOrderCombo")).getItemCount());
      pick(field(alignment, "horizontalAlignCombo"), 2); // the code itself
    });
    assertEquals("50.00%", book.getFormattedText(0, 0));
    assertTrue(book.getCellFormat(0, 0, 0, 0).isWordWrap());
    assertEquals(2, book.getCellFormat(0, 0, 0, 0).getHorizontalAlignment()); // centre
  }

  @Test
  public void alignmentOfCellsAlignedOtherwise() throws Exception {
    JBook book = newBook();
    book.setSelection(1, 1, 1, 1);
    confirm(310, d -> pick(field(field(page(d, 1), "formatPanel"), "horizontalAlignCombo"), 2));
    book.setSelection(1, 1, 2, 1); // B2 and B3 differ: the list leads with the (blank) undefined entry
    confirm(310, d -> {
      Object alignment = field(page(d, 1), "formatPanel");
      assertEquals(8, ((JComboBox) field(alignment, "horizontalAlignCombo")).getItemCount());
      assertEquals(3, ((JComboBox) field(alignment, "verticalAlignCombo")).getItemCount());
      pick(field(alignment, "verticalAlignCombo"), 0);
    });
    assertEquals(2, book.getCellFormat(1, 1, 1, 1).getHorizontalAlignment()); // kept
    assertEquals(0, book.getCellFormat(2, 1, 2, 1).getHorizontalAlignment());
    assertEquals(0, book.getCellFormat(1, 1, 1, 1).getVerticalAlignment()); // top
    assertEquals(0, book.getCellFormat(2, 1, 2, 1).getVerticalAlignment());
  }

  /** An angle of 120 in 310's dial, with wrap ticked, is refused at OK: an error, the dialog kept (it closed, wrap unwritten). */
  @Test
  public void alignmentWithAnAngleOutOfRangeIsRefused() throws Exception {
    newBook().setSelection(0, 0, 0, 0);
    final Dialog d = (Dialog) command(310, 0);
    SwingUtilities.invokeAndWait(() -> {
      try {
        Object alignment = field(page(d, 1), "formatPanel");
        ((AbstractButton) field(alignment, "wrapCheck")).setSelected(true);
        ((AbstractButton) field(alignment, "customRotationRadio")).setSelected(true);
        ((ActionTextField) field(alignment, "rotationDial")).setValue(120);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    Set<Window> before = showing();
    SwingUtilities.invokeLater(() -> d.okButton.doClick());
    Window error = null;
    for (int i = 0; i < 100 && d.isShowing() && (error = newWindow(before)) == null; i++) Thread.sleep(50);
    assertTrue("no error shown", error != null && find(error, JOptionPane.class) != null);
    assertTrue(d.isShowing());
    close(error, "310");
  }

  @Test
  public void hiddenListsOfferTheChoicesTheirCodeReads() throws Exception {
    JBook book = newBook();
    Window find = command(276, 0);
    assertEquals(2, ((JComboBox) field(find, "lookInCombo")).getItemCount());
    assertEquals(2, ((JComboBox) field(find, "searchOrderCombo")).getItemCount());
    close(find, "find");
    confirm(324, d -> {
      assertEquals(3, ((JComboBox) field(page(d, 1), "hScrollCombo")).getItemCount()); // modes 0-2
      assertEquals(3, ((JComboBox) field(page(d, 1), "vScrollCombo")).getItemCount());
      pick(field(page(d, 2), "modeCombo"), 1);
    });
    assertEquals(1, book.getSheetViewInfo().getVerticalScrollStep());
    confirm(339, d -> pick(field(page(d, 1), "viewModeCombo"), 2));
    assertEquals(2, book.getBookViewInfo().getWindowState());
    // the security level, in the dialog that the change button opens
    final PasswordDialog security = (PasswordDialog) command(337, 0);
    Set<Window> before = showing();
    SwingUtilities.invokeLater(() -> security.changeButton.doClick());
    Window levels = null;
    for (int i = 0; i < 100 && (levels = newWindow(before)) == null; i++) Thread.sleep(50);
    final ListPane level = field(levels, "choice");
    assertEquals(2, level.getItemCount());
    final Dialog editing = (Dialog) levels;
    SwingUtilities.invokeAndWait(() -> level.setSelectedIndex(0));
    SwingUtilities.invokeLater(() -> editing.okButton.doClick());
    assertTrue(running.await(10, TimeUnit.SECONDS));
    assertEquals(1, designer.getSelectedFrame().writeParams.getEncryption());
    // a combination chart's series, then its time axis
    for (int r = 0; r < 4; r++) {
      book.setNumber(r, 0, 45306 + r);
      book.setNumber(r, 1, r);
    }
    ((GRChart) book.addObject(GRObject.eChart, 1, 4, 14, 10)).setLinkRange("$A$1:$B$4", false);
    JChart view = null;
    for (int i = 0; i < 100 && (view = find(book, JChart.class)) == null; i++) Thread.sleep(50);
    MenuHandler handler = field(view, "m_uiFactory");
    ChartModel chart = view.getChartModel();
    chart.setChartType((short) 5);
    chart.setSelection(new Selection((short) 9, 0));
    confirm(handler, 371, d -> {
      assertEquals(12, ((JComboBox) field(page(d, 2), "styleCombo")).getItemCount()); // markers 0-11
      pick(field(page(d, 4), "typeCombo"), 2);
    });
    assertEquals(2, chart.getSeriesType());
    Selection axis = new Selection((short) 5, 0);
    axis.setAxisType((short) 0);
    chart.setSelection(axis);
    chart.setAxisScaleType((short) 2);
    confirm(handler, 371, d -> {
      ((AbstractButton) field(page(d, 0), "automaticBox")).setSelected(false);
      pick(field(page(d, 0), "unitCombo"), 1);
    });
    assertEquals(1, chart.getAxisScaleUnit());
    assertEquals(1440, chart.getAxisScaleUnitInterval()); // the unit's default, as the page sets it
  }

  @Test
  public void numberFormatChosenInItsGroupList() throws Exception {
    JBook book = newBook();
    book.setNumber(0, 0, 0.5);
    book.setSelection(0, 0, 0, 0);
    confirm(310, d -> {
      Object selector = field(page(d, 0), "numberFormatPanel");
      ((ListPane) field(selector, "formatList")).setSelectedIndex(4); // the time group, by index
      ((ListPane) field(selector, "localeList")).setSelectedIndex(2); // its formats listed
    });
    assertEquals("h:mm", book.getCellFormat(0, 0, 0, 0).getValueFormat());
    assertEquals("12:00", book.getFormattedText(0, 0));
  }

  @Test
  public void rowHeightAndColumnWidthWithTheirDefaults() throws Exception {
    JBook book = newBook();
    book.setSelection(1, 1, 1, 1);
    int row0 = book.getRowHeight(0);
    confirm(312, d -> {
      ((JComboBox) field(d, "unitsCombo")).setSelectedIndex(1); // inches
      ((AbstractButton) field(d, "fixedRadio")).setSelected(true);
      ((JTextField) field(d, "heightField")).setText("0.5");
    });
    assertEquals(720, book.getRowHeight(1)); // twips
    assertEquals(row0, book.getRowHeight(0));
    confirm(315, d -> {
      ((JComboBox) field(d, "unitsCombo")).setSelectedIndex(1);
      ((AbstractButton) field(d, "fixedRadio")).setSelected(true);
      ((JTextField) field(d, "heightField")).setText("0.25");
    });
    assertEquals(360, book.getDefaultRowHeight());
    int col0 = book.getColWidth(0);
    confirm(317, d -> ((JTextField) field(d, "widthField")).setText("20"));
    assertEquals(20 * 256, book.getColWidth(1));
    assertEquals(col0, book.getColWidth(0));
    confirm(321, d -> ((JTextField) field(d, "widthField")).setText("12"));
    assertEquals(12 * 256, book.getDefaultColWidth());
  }

  /** A column given width 0 (317, as dragging its edge onto its left one does) is shown again by 320, at the default width: it stayed hidden. */
  @Test
  public void unhideShowsAColumnOfWidthZero() throws Exception {
    JBook book = newBook();
    book.setSelection(0, 2, 0, 2);
    confirm(317, d -> ((JTextField) field(d, "widthField")).setText("0"));
    assertTrue(book.isColHidden(2));
    book.setSelection(0, 1, 0, 3);
    run(320);
    assertFalse(book.isColHidden(2));
    assertEquals(book.getDefaultColWidth(), book.getColWidth(2));
  }

  @Test
  public void formatCellsAndRowHeightAreUndoneAndRedone() throws Exception {
    JBook book = newBook();
    book.setNumber(0, 0, 0.5);
    book.setSelection(0, 0, 0, 0);
    int height = book.getRowHeight(0);
    confirm(310, d -> ((JTextField) field(field(page(d, 0), "numberFormatPanel"), "formatField")).setText("0.00%"));
    confirm(312, d -> {
      ((JComboBox) field(d, "unitsCombo")).setSelectedIndex(1); // inches
      ((AbstractButton) field(d, "fixedRadio")).setSelected(true);
      ((JTextField) field(d, "heightField")).setText("0.5");
    });
    run(258);
    assertEquals(height, book.getRowHeight(0));
    assertEquals("50.00%", book.getFormattedText(0, 0));
    run(258);
    assertEquals("0.5", book.getFormattedText(0, 0));
    run(259);
    assertEquals("50.00%", book.getFormattedText(0, 0));
    run(259);
    assertEquals(720, book.getRowHeight(0));
  }

  @Test
  public void formatObjectPageSetupAndOptionsAreUndoneAndRedone() throws Exception {
    JBook book = newBook();
    GRObject rect = book.addObject(GRObject.eRectangle, 1, 1, 3, 3);
    run(266); // select all objects
    Pen pen = rect.getPen();
    int weight = pen.getWeight(), other = weight == 2 ? 1 : 2;
    confirm(326, d -> ((ActionMenu) field(page(d, 0), "penPanel")).loadValue(new Pen(pen.getStyle(), pen.getColor(), other, false)));
    assertEquals(other, rect.getPen().getWeight());
    confirm(248, d -> ((AbstractButton) field(page(d, 0), "landscapeRadio")).setSelected(true));
    assertTrue(book.isPrintLandscape());
    confirm(339, d -> ((AbstractButton) field(page(d, 0), "iterationCheck")).setSelected(true));
    run(258);
    assertFalse(book.isIterationEnabled());
    run(258);
    assertFalse(book.isPrintLandscape());
    run(258);
    assertEquals(weight, book.getFirstObject().getPen().getWeight()); // the book's undo copied it
    run(259);
    assertEquals(other, book.getFirstObject().getPen().getWeight());
    run(259);
    assertTrue(book.isPrintLandscape());
    run(259);
    assertTrue(book.isIterationEnabled());
  }

  @Test
  public void sheetNameAndVisibility() throws Exception {
    JBook book = newBook();
    run(290);
    book.setSheet(0);
    book.setSheetName(1, "DATA"); // sheets' own names are blank (hidden resources), so all alike
    book.setShowFormulas(true);
    book.setShowRowHeading(false);
    confirm(324, d -> ((JTextField) field(page(d, 0), "sheetNameField")).setText("SALES"));
    assertEquals("SALES", book.getSheetName(0));
    assertTrue(book.isShowFormulas()); // the other pages keep what they show
    assertFalse(book.isShowRowHeading());
    book.getBook().getSheet(1).setHiddenState((short) 1);
    confirm(323, d -> {
      ListPane sheets = field(d, "sheetList");
      Container states = (Container) ((FormPanel) d).factory.getControl(2); // the state group
      sheets.setSelectedIndex(1);
      ((AbstractButton) states.getComponent(0)).doClick(); // visible
      sheets.setSelectedIndex(0);
      ((AbstractButton) states.getComponent(1)).doClick(); // hidden
    });
    assertEquals(0, book.getBook().getSheet(1).getHiddenState());
    assertEquals(1, book.getBook().getSheet(0).getHiddenState());
  }

  @Test
  public void sheetColorsReachThePainterAndKeepTheirDefaults() throws Exception {
    JBook book = newBook();
    SheetSettings view = book.getSSView().getSheetViewInfo();
    confirm(324, d -> { });
    assertEquals(1, view.getBackgroundColor()); // the defaults, which have no swatch, kept
    assertEquals(2, view.getOutsideColor());
    confirm(324, d -> ((ActionButtonGroup) field(page(d, 3), "gridColorPicker")).setColor(21));
    assertEquals(21, view.getBackgroundColor()); // what the painter fills the cells with
    assertEquals(2, view.getOutsideColor());
  }

  @Test
  public void conditionalFormatReachesTheCell() throws Exception {
    JBook book = newBook();
    book.setSelection(0, 0, 0, 0);
    confirm(331, d -> {
      ((JComboBox[]) field(d, "typeCombos"))[0].setSelectedIndex(ConditionalFormat.eTypeCell);
      ((JComboBox[]) field(d, "operatorCombos"))[0].setSelectedIndex(3);
      ((JTextField[]) field(d, "formula1Fields"))[0].setText("5");
    });
    ConditionalFormat[] formats = book.getConditionalFormats();
    assertEquals(1, formats.length);
    assertEquals(ConditionalFormat.eTypeCell, formats[0].getType());
    assertEquals(3, formats[0].getOperator());
    assertEquals("5", formats[0].getFormula1Local(0, 0));
  }

  @Test
  public void conditionalFormatChangedAgainIsSavedAndRead() throws Exception {
    JBook book = newBook();
    book.setSelection(0, 0, 0, 0);
    for (String limit : new String[] {"5", "6"}) {
      confirm(331, d -> {
        ((JComboBox[]) field(d, "typeCombos"))[0].setSelectedIndex(ConditionalFormat.eTypeCell);
        ((JTextField[]) field(d, "formula1Fields"))[0].setText(limit);
      });
    }
    JBook read = saveCloseAndOpen((short) 13, "conditions.xls"); // the first group, left empty, made it unreadable
    ConditionalFormat[] formats = read.getConditionalFormats();
    assertEquals(1, formats.length);
    assertEquals("6", formats[0].getFormula1Local(0, 0));
  }

  @Test
  public void sheetReadFromType12KeepsItsRowsAndColumns() throws Exception {
    JBook book = newBook();
    int rows = book.getMaxRow(), cols = book.getMaxCol();
    JBook read = saveCloseAndOpen((short) 12, "limits.vts"); // came back as the type's 65536 rows and 256 columns
    assertEquals(rows, read.getMaxRow());
    assertEquals(cols, read.getMaxCol());
  }

  @Test
  public void valueFormatColourIsDrawn() throws Exception {
    JBook book = newBook();
    book.setNumber(0, 0, 888);
    book.setSelection(0, 0, 0, 0);
    confirm(310, d -> ((JTextField) field(field(page(d, 0), "numberFormatPanel"), "formatField")).setText("[Red]0"));
    book.setSelection(2, 2, 2, 2);
    for (int i = 0; i < 3; i++) {
      SwingUtilities.invokeAndWait(() -> { });
      Thread.sleep(100);
    }
    Rectangle cell = new Rectangle();
    book.rangeToPixels(0, 0, 0, 0, cell);
    cell.translate(book.getLocationOnScreen().x, book.getLocationOnScreen().y);
    BufferedImage image = new Robot().createScreenCapture(cell);
    boolean red = false;
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        Color c = new Color(image.getRGB(x, y));
        red |= c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80; // was drawn magenta
      }
    }
    assertTrue(red);
  }

  /** A border of style 13 (slanted dash-dot) is drawn broken, as the other dash-dot styles are. */
  @Test
  public void slantedDashDotBorderIsDrawnBroken() throws Exception {
    JBook book = newBook();
    CellFormat f = book.getCellFormat(1, 1, 1, 1);
    f.setBottomBorder((short) 13);
    book.setCellFormat(f, 1, 1, 1, 1);
    book.setSelection(5, 5, 5, 5);
    for (int i = 0; i < 3; i++) {
      SwingUtilities.invokeAndWait(() -> { });
      Thread.sleep(100);
    }
    Rectangle cell = new Rectangle();
    book.rangeToPixels(1, 1, 1, 1, cell);
    cell.translate(book.getLocationOnScreen().x, book.getLocationOnScreen().y + cell.height - 3);
    cell.height = 6;
    BufferedImage image = new Robot().createScreenCapture(cell);
    int line = 0;
    for (int y = 0; y < image.getHeight(); y++) {
      int dark = 0;
      for (int x = 0; x < image.getWidth(); x++)
        dark += (image.getRGB(x, y) & 0x808080) == 0 ? 1 : 0;
      line = Math.max(line, dark);
    }
    assertTrue("dark " + line + " of " + cell.width, line > cell.width / 3 && line < cell.width * 9 / 10);
  }

  /** Stacked and wrapped (310) text in a row of automatic height: the row is measured, the program goes on. */
  @Test(timeout = 30000)
  public void stackedWrappedTextKeepsTheProgramRunning() throws Exception {
    JBook book = newBook();
    book.setText(0, 0, "ab");
    book.setSelection(0, 0, 0, 0);
    confirm(310, d -> {
      Object alignment = field(page(d, 1), "formatPanel");
      ((AbstractButton) field(alignment, "rotate90Radio")).setSelected(true);
      ((AbstractButton) field(alignment, "wrapCheck")).setSelected(true);
    });
    assertEquals(91, book.getCellFormat(0, 0, 0, 0).getOrientation());
    assertTrue(book.getRowHeight(0) > book.getRowHeight(1)); // was endless
  }

  /** A reading order chosen in 310 stays when 310 is used again for the number format. */
  @Test
  public void readingOrderStaysThroughAnotherFormatCells() throws Exception {
    JBook book = newBook();
    book.setNumber(0, 0, 0.5);
    book.setSelection(0, 0, 0, 0);
    confirm(310, d -> pick(field(field(page(d, 1), "formatPanel"), "readingOrderCombo"), 2));
    assertEquals(2, book.getCellFormat(0, 0, 0, 0).getReadingOrder());
    confirm(310, d -> ((JTextField) field(field(page(d, 0), "numberFormatPanel"), "formatField")).setText("0.00%"));
    assertEquals("50.00%", book.getFormattedText(0, 0));
    assertEquals(2, book.getCellFormat(0, 0, 0, 0).getReadingOrder()); // was set back to 0
  }

  @Test
  public void defaultFontPageSetupAndOptions() throws Exception {
    JBook book = newBook();
    confirm(333, d -> {
      Object chooser = field(d, "fontChooser");
      ((JTextField) field(chooser, "fontNameField")).setText("Serif");
      ((JTextField) field(chooser, "fontSizeField")).setText("14");
    });
    assertEquals("Serif", book.getDefaultFontName());
    assertEquals(14 * 20, book.getDefaultFontSize()); // twips
    confirm(248, d -> {
      ((AbstractButton) field(page(d, 0), "landscapeRadio")).setSelected(true);
      ((JComboBox) field(page(d, 0), "paperSizeCombo")).setSelectedIndex(8);
      ((JComboBox) field(page(d, 1), "unitsCombo")).setSelectedIndex(1); // inches
      ((JTextField) field(page(d, 1), "topMarginField")).setText("2");
    });
    assertTrue(book.isPrintLandscape());
    assertEquals(9, book.getPrintPaperSize());
    assertEquals(2, book.getPrintTopMargin(), 0.001);
    confirm(339, d -> ((AbstractButton) field(page(d, 0), "iterationCheck")).setSelected(true));
    assertTrue(book.isIterationEnabled());
  }

  @Test
  public void aTextBoxIsDrawnInItsFontColour() throws Exception {
    JBook book = newBook();
    GRObject box = book.addObject(GRObject.eText, 1, 1, 4, 4);
    box.setText("HELLO");
    box.setFontColor(0xff0000);
    for (int i = 0; i < 3; i++) {
      SwingUtilities.invokeAndWait(() -> { });
      Thread.sleep(100);
    }
    Rectangle r = new Rectangle();
    book.rangeToPixels(1, 1, 4, 4, r);
    r.translate(book.getLocationOnScreen().x, book.getLocationOnScreen().y);
    BufferedImage image = new Robot().createScreenCapture(r);
    int red = 0;
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        Color c = new Color(image.getRGB(x, y));
        if (c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80) red++;
      }
    }
    assertTrue("the text was drawn black", red > 10);
  }

  @Test
  public void aTextBoxTakesTheFillChosenIn326() throws Exception {
    JBook book = newBook();
    GRObject box = book.addObject(GRObject.eText, 1, 1, 4, 4);
    run(266); // select all objects
    confirm(326, d -> {
      Object fill = field(page(d, 1), "brushPanel");
      ((AbstractButton) field(fill, "foregroundButton")).doClick();
      ((ActionButtonGroup) field(fill, "foregroundIndex")).setColor(12);
    });
    assertEquals(1, box.getPattern()); // was 0, no fill: the page wrote the fill as the line style
    assertEquals(0x0000ff, box.getPatternFG());
    run(258);
    assertEquals(0xffffff, book.getFirstObject().getPatternFG());
  }

  @Test
  public void anUnderlinedTextBoxIsDrawnUnderlined() throws Exception {
    JBook book = newBook();
    GRObject box = book.addObject(GRObject.eText, 1, 1, 4, 4);
    box.setText("HELLO");
    Rectangle r = new Rectangle();
    book.rangeToPixels(1, 1, 4, 4, r);
    r.translate(book.getLocationOnScreen().x, book.getLocationOnScreen().y);
    BufferedImage[] shots = new BufferedImage[2];
    for (int k = 0; k < 2; k++) {
      box.setFontUnderline(k == 1);
      for (int i = 0; i < 3; i++) {
        SwingUtilities.invokeAndWait(() -> { });
        Thread.sleep(100);
      }
      shots[k] = new Robot().createScreenCapture(r);
    }
    int changed = 0;
    for (int y = 0; y < r.height; y++) {
      for (int x = 0; x < r.width; x++) {
        if (shots[0].getRGB(x, y) != shots[1].getRGB(x, y)) changed++;
      }
    }
    assertTrue("drawn as before", changed > 10); // the underline went to the outline flag
  }

  @Test
  public void conditionalUnderlineIsSavedAndRead() throws Exception {
    JBook book = newBook();
    book.setSelection(0, 0, 0, 0);
    confirm(331, d -> {
      ((JComboBox[]) field(d, "typeCombos"))[0].setSelectedIndex(ConditionalFormat.eTypeCell);
      ((JTextField[]) field(d, "formula1Fields"))[0].setText("5");
      ((CellFormat[]) field(d, "cellFormats"))[0].setFontUnderline(true);
    });
    JBook read = saveCloseAndOpen((short) 11, "underline.xls");
    assertTrue(read.getConditionalFormats()[0].getCellFormat().isFontUnderline()); // was read as not underlined
  }

  /** A colour chosen in a condition's font chooser (331's format button) keeps its bold: the box was drawn checked but read as not. */
  @Test
  public void conditionKeepsItsBoldWhenItsColourIsChosen() throws Exception {
    JBook book = newBook();
    book.setSelection(0, 0, 0, 0);
    confirm(331, d -> {
      ((JComboBox[]) field(d, "typeCombos"))[0].setSelectedIndex(ConditionalFormat.eTypeCell);
      ((JTextField[]) field(d, "formula1Fields"))[0].setText("5");
      ((CellFormat[]) field(d, "cellFormats"))[0].setFontBold(true);
    });
    final Dialog d = (Dialog) command(331, 0);
    Set<Window> before = showing();
    SwingUtilities.invokeLater(((AbstractButton[]) field(d, "formatButtons"))[0]::doClick);
    Window chooser = null;
    for (int i = 0; i < 100 && (chooser = newWindow(before)) == null; i++) Thread.sleep(50);
    ActionButtonGroup color = field(find(chooser, ActionSpinner.class), "colorCombo");
    JOptionPane pane = find(chooser, JOptionPane.class);
    SwingUtilities.invokeAndWait(() -> {
      color.setColor(12);
      pane.setValue(JOptionPane.OK_OPTION);
    });
    SwingUtilities.invokeLater(() -> d.okButton.doClick());
    assertTrue(running.await(10, TimeUnit.SECONDS));
    assertTrue(book.getConditionalFormats()[0].getCellFormat().isFontBold());
    assertEquals(0x0000ff, book.getConditionalFormats()[0].getCellFormat().getFontColor());
  }

  @Test
  public void undoOfARowInsertedAboveAConditionGivesItBack() throws Exception {
    JBook book = newBook();
    book.setSelection(1, 0, 1, 0);
    confirm(331, d -> {
      ((JComboBox[]) field(d, "typeCombos"))[0].setSelectedIndex(ConditionalFormat.eTypeCell);
      ((JTextField[]) field(d, "formula1Fields"))[0].setText("5");
    });
    book.setSelection(0, 0, 0, 0);
    run(288);
    run(258);
    book.setSelection(1, 0, 1, 0);
    assertEquals(1, book.getConditionalFormats().length); // stayed on A3: the undo record shared the group
  }

  /** The lines of text drawn in A(row + 1): bands of rows with dark pixels. */
  private static int drawnLines(JBook book, int row) throws Exception {
    for (int i = 0; i < 3; i++) {
      SwingUtilities.invokeAndWait(() -> { });
      Thread.sleep(50);
    }
    Rectangle cell = new Rectangle();
    book.rangeToPixels(row, 0, row, 0, cell);
    cell.translate(book.getLocationOnScreen().x + 1, book.getLocationOnScreen().y + 1);
    cell.width -= 2;
    cell.height -= 2;
    BufferedImage image = new Robot().createScreenCapture(cell);
    int lines = 0;
    boolean before = false;
    for (int y = 0; y < image.getHeight(); y++) {
      boolean dark = false;
      for (int x = 0; x < image.getWidth(); x++)
        dark |= (image.getRGB(x, y) & 0x808080) == 0;
      lines += dark && !before ? 1 : 0;
      before = dark;
    }
    return lines;
  }

  /** A row of automatic height takes as many lines as its wrapped (310) cell draws. */
  @Test
  public void aRowFitsTheLinesItsWrappedTextIsDrawnIn() throws Exception {
    JBook book = newBook();
    String text = "JUSTIFY THIS TEXT IN THE CELL PLEASE NOW";
    book.setText(0, 0, text);
    book.setText(2, 0, text);
    book.setRowHeight(2, 3000); // room for every line
    book.setSelection(0, 0, 2, 0);
    confirm(310, d -> {
      Object alignment = field(page(d, 1), "formatPanel");
      ((AbstractButton) field(alignment, "wrapCheck")).setSelected(true);
      pick(field(alignment, "verticalAlignCombo"), 0); // top
    });
    book.setSelection(5, 5, 5, 5);
    int line = book.getRowHeight(1);
    for (int px = 90; px > 40; px--) {
      book.setColWidthTwips(0, px * 15);
      assertEquals(px + " pixels", drawnLines(book, 2), book.getRowHeight(0) / line); // was a line short
    }
  }

  /** A row of automatic height takes every line of its justified (310) cell, as of a wrapped one: it kept one, the last. */
  @Test
  public void aRowFitsItsJustifiedText() throws Exception {
    JBook book = newBook();
    String text = "JUSTIFY THESE WORDS IN THE CELL PLEASE NOW";
    book.setText(0, 0, text);
    book.setText(2, 0, text);
    book.setSelection(0, 0, 0, 0);
    confirm(310, d -> pick(field(field(page(d, 1), "formatPanel"), "horizontalAlignCombo"), 5)); // justify
    book.setSelection(2, 0, 2, 0);
    confirm(310, d -> ((AbstractButton) field(field(page(d, 1), "formatPanel"), "wrapCheck")).setSelected(true));
    book.setSelection(5, 5, 5, 5);
    assertEquals(drawnLines(book, 2), drawnLines(book, 0));
  }

  /** The default font (333) is taken back by undo. */
  @Test
  public void defaultFontIsUndone() throws Exception {
    JBook book = newBook();
    int size = book.getDefaultFontSize();
    confirm(333, d -> ((JTextField) field(field(d, "fontChooser"), "fontSizeField")).setText("20"));
    assertEquals(400, book.getDefaultFontSize());
    run(258);
    assertEquals(size, book.getDefaultFontSize()); // was kept: 333 recorded no undo
  }

  /** A larger default font (333) widens the columns and makes the rows that follow their contents hold their text; undone and redone with it. */
  @Test
  public void rowsHoldTheirTextInALargerDefaultFont() throws Exception {
    JBook book = newBook();
    book.setText(0, 0, "ONE TWO THREE FOUR");
    book.setSelection(0, 0, 0, 0);
    confirm(310, d -> ((AbstractButton) field(field(page(d, 1), "formatPanel"), "wrapCheck")).setSelected(true));
    book.setRowHeight(2, 600); // by hand
    int height = book.getRowHeight(1);
    confirm(333, d -> ((JTextField) field(field(d, "fontChooser"), "fontSizeField")).setText("20"));
    int lines = drawnLines(book, 0);
    assertEquals(lines, book.getRowHeight(0) / book.getRowHeight(1)); // cut: rows kept the 10-pt height
    assertEquals(600, book.getRowHeight(2));
    run(258);
    assertEquals(height, book.getRowHeight(1));
    run(259);
    assertEquals(height * 2, book.getRowHeight(1));
    assertEquals(lines, drawnLines(book, 0)); // were more: columns kept the 10-pt width until the view was built again
  }
}
