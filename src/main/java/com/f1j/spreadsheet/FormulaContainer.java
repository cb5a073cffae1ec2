package com.f1j.spreadsheet;

/**
 * An object that holds a formula of its own, such as a drawing object's cell link, and takes the
 * adjusted formula when cells move.
 */
public interface FormulaContainer {
  void setFormula(Formula formula);
}
