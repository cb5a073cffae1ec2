package com.f1j.swing;

import com.grid.mvc.Adapter;
import com.f1j.stdgui.Resources;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
* <code>TextInputDialog</code> works as dialog to input text
* referred to an object which is recognized by the user by a text label.
*/
public class TextInputDialog extends Dialog
{
  /** Text field or text area holding the input. */
  private JTextComponent input;
  /**
  * Creates a new instance of <code>TextInputDialog</code> with the specified
  * parameters.
  * @param c  Parent <code>Component</code> for the dialog to be displayed relative to.
  * @param m  adapter
  * @param r  Resource container
  * @param n  text representation of the object being edited in the dialog.
  * @param v  original value of the object being edited. Can be <code>null</code>.
  * @param h  height of input field (number of lines to display).
  * If not 1 the text area is used instead of text field.
  * @param w  width of input field (number of columns to use to calculate the preferred width).
  * @param len  length of input; has no effect.
  * @param id  unused.
  */
  public TextInputDialog(Component c, Adapter m, Resources r, String n, String v, int h, int w, int len, int id)
  {
    super(c, m, r, n, true);
    // A null original value shows as an empty field.
    if (v == null)
    {
      v = "";
    }
    JComponent field = null;
    // Exactly 1 line gives a single-line JTextField. Any other height gives a wrapping JTextArea
    // inside a scroll pane.
    if (h == 1)
    {
      input = new JTextField(v, w);
      field = input;
    }
    else
    {
      input = new JTextArea(h, w);
      ((JTextArea)input).setLineWrap(true);
      input.setText(v);
      // Registered here by hand because the layout helper receives the scroll pane, and it does
      // not treat that as a button or a text field. The JTextField branch is wired by addToCell
      // instead.
      input.addFocusListener(this);
      input.getDocument().addDocumentListener(this);
      field = new JScrollPane(input);
    }
    if (len == -1)
    {
      int limit = 0;
      v.length();
    }
    Container content = getContentPane();
    ComponentLayout helper = createHelper();
    // The label is the object name plus a colon, e.g. "Width" becomes "Width:". Column 0 holds the
    // label above the field; column 1 holds OK beside the label and Cancel beside the field.
    helper.addToCell(this, content, new JLabel(new StringBuffer(String.valueOf(n)).append(":").toString()), 0, 0);
    helper.addToCell(this, content, field, 0, 1);
    helper.addToGrid(this, content, okButton, 1, 0, 1, 1, 0, 0, 0, 0, new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
    helper.addToGrid(this, content, cancelButton, 1, 1, 1, 1, 0, 0, 0, 0, new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
  }
  /**
  * Overridden to set up a focused input control.
  *
  * @return control to be focused
  */
  protected JComponent getInitialFocus()
  {
    // Returns the inner text component, not its scroll pane, so typing goes straight into the
    // input.
    return input;
  }
  /**
  * Returns 'Input' text.
  * @return current text of text field.
  */
  String getInputText()
  {
    return input.getText();
  }
}
