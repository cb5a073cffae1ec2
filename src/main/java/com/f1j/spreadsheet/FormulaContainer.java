package com.f1j.spreadsheet;

/**
 * An object that holds a formula of its own, such as a chart's series or title, and takes the
 * adjusted formula when cells move; an undo swaps the saved one back in as for any Change.
 */
public interface FormulaContainer extends Change {
  /**
   * Takes the adjusted formula in place of the one held.
   */
  void setFormula(Formula formula);
}
