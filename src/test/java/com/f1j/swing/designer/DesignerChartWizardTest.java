package com.f1j.swing.designer;

import static com.f1j.swing.designer.DesignerFormatDialogsTest.field;
import static com.f1j.swing.designer.DesignerTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.f1j.spreadsheet.GRChart;
import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.Dialog;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.ListPane;
import com.zenvarix.util.TrialState;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** A chart inserted by dragging in chart mode, its type and range set through the chart wizard. */
public class DesignerChartWizardTest {
  static { TrialState.trial = false; }

  @ClassRule
  public static ExternalResource designerSession = DesignerTest.session();

  @Test
  public void wizardMakesChartOfChosenTypeFromTheSelection() throws Exception {
    run(230);
    final JBook book = selectedBook();
    book.setSheetName(0, "DATA");
    for (int r = 0; r < 4; r++) {
      book.setNumber(r, 0, r + 1);
      book.setNumber(r, 1, 10 * (r + 1));
    }
    book.setSelection(0, 0, 3, 1);
    run(293);
    final Rectangle a = new Rectangle(), b = new Rectangle();
    book.rangeToPixels(1, 3, 1, 3, a);
    book.rangeToPixels(6, 6, 6, 6, b);
    Set<Window> before = showing();
    SwingUtilities.invokeAndWait(() -> {
      int[] xy = {a.x + 2, a.y + 2, a.x + 20, a.y + 10, b.x + 2, b.y + 2};
      for (int i = 0; i < xy.length; i += 2) {
        int id = i == 0 ? MouseEvent.MOUSE_PRESSED : i == 4 ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_DRAGGED;
        int mods = i == 4 ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        book.dispatchEvent(new MouseEvent(book, id, 0, mods, xy[i], xy[i + 1], 1, false, MouseEvent.BUTTON1));
      }
    });
    Window w = null;
    for (int i = 0; i < 100 && (w = newWindow(before)) == null; i++) Thread.sleep(50);
    assertNotNull("no wizard", w);
    final Dialog d = (Dialog) w;
    assertEquals("com.f1j.swing.chart.wizard.ChartWizard", d.getClass().getName());
    SwingUtilities.invokeAndWait(() -> {
      try {
        java.util.List<?> pages = field(d, "pages");
        ListPane list = field(pages.get(0), "pageList");
        list.setSelectedIndex(2);
        JButton next = field(d, "nextButton");
        JButton back = field(d, "backButton");
        for (int i = 1; i < pages.size(); i++) next.doClick();
        for (int i = 1; i < pages.size(); i++) back.doClick(); // only the shown page's choice is applied
        d.okButton.doClick();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    for (int i = 0; i < 100 && d.isShowing(); i++) Thread.sleep(50);
    assertFalse("wizard still open", d.isShowing());
    GRObject last = book.getFirstObject();
    while (last.getNextObject() != null) last = last.getNextObject();
    assertEquals(GRObject.eChart, last.getType());
    GRChart chart = (GRChart) last;
    assertEquals(2, chart.getChartType());
    assertEquals(2, chart.getChartModel().getSeriesCount());
    assertEquals("DATA!$A$1:$B$4", chart.getLinkRange());
  }
}
