package com.f1j.swing.tools;

import com.f1j.stdgui.Resources;
import com.grid.mvc.Adapter;

import java.awt.Component;

/**
 * A tabbed dialog that works on a tool, such as a book or a chart, and whose form is its caption id.
 */
public class ToolDialog extends TabbedDialog {
  public static final long serialVersionUID = 1L;

  public ToolDialog(Component parent, Adapter adapter, Resources resources, boolean modal, int id) {
    super(parent, adapter, resources, modal, id);
  }
}
