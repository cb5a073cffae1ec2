package com.f1j.swing.designer;

import static com.f1j.swing.designer.DesignerTest.command;
import static com.f1j.swing.designer.DesignerTest.designer;
import static com.f1j.swing.designer.DesignerTest.find;
import static com.f1j.swing.designer.DesignerTest.run;
import static com.f1j.swing.designer.DesignerTest.running;
import static com.f1j.swing.designer.DesignerTest.selectedBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.f1j.swing.JBook;
import com.f1j.swing.tools.MenuItemState;
import com.zenvarix.util.TrialState;

import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * Undo after a sheet is deleted (275), with an edit of another frame earlier in the history; undo
 * with nothing left to undo.
 */
public class DesignerSheetUndoTest {
  static { TrialState.trial = false; }

  @ClassRule
  public static ExternalResource designerSession = DesignerTest.session();

  @Test
  public void undoAfterDeleteSheetRestoresIt() throws Exception {
    JBook other = selectedBook();
    other.setText(0, 0, "0");
    run(273); // an edit of another frame: cleared
    run(230);
    JBook book = selectedBook();
    book.setNumSheets(2);
    book.setText(0, 0, 0, "s0");
    book.setText(1, 0, 0, "s1");
    book.setSheet(1);
    final JOptionPane confirm = find(command(275, 0), JOptionPane.class);
    SwingUtilities.invokeAndWait(() -> confirm.setValue(JOptionPane.YES_OPTION));
    assertTrue(running.await(10, TimeUnit.SECONDS));
    assertEquals(1, book.getNumSheets());

    run(258);
    assertSame(book, selectedBook());
    assertEquals(2, book.getNumSheets());
    assertEquals("s0", book.getText(0, 0, 0));
    assertEquals("s1", book.getText(1, 0, 0));
    assertEquals("", other.getText(0, 0));
  }

  private static boolean undoable() {
    MenuItemState state = new MenuItemState();
    state.id = 258;
    designer.updateItem(state, null);
    return state.enabled;
  }

  @Test
  public void undoWithNothingLeftToUndoDoesNothing() throws Exception {
    for (int i = 0; i < 10 && undoable(); i++) run(258);
    assertFalse(undoable());
    // on the event thread, as a menu runs it; invokeAndWait throws what the command throws
    SwingUtilities.invokeAndWait(() -> designer.executeCommand(258, 0, null));
  }
}
