package com.f1j.swing.tools;

import com.zenvarix.util.Mapper;

import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * The look of a ColumnRuler. ColumnRuler names its UI class id by this class, and the delegate
 * registered for it under every look and feel is BasicRulerUI.
 */
public abstract class RulerUI extends ComponentUI {
  static {
    // Runs once when the class is initialised; calling the empty register() is enough to run it
    // before a ruler asks UIManager for its UI.
    UIManager.put(Mapper.m_strMap[57], Mapper.m_strMap[58]);
  }

  /**
   * Makes sure the delegate is registered before a ruler asks for its UI.
   */
  static void register() {
  }
}
