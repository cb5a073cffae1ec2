/*
 * Wraps a parsed Formula and an optional text as a copyable cell object. copy resolves the formula
 * through a SheetCopier. compare returns 0 only when both the formulas and the texts are equal or
 * both null, and 1 otherwise. formatText turns the formula back into text through the book's calc
 * engine.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ParseConstants;
import com.zenvarix.util.SourceBaseObj;

public class CellFormula extends SourceBaseObj
  implements Change, ParseConstants
{
  public Formula formula;
  String text;

  public Obj clone(CopyInfo info) throws F1Exception
  {
    CellFormula cf = new CellFormula();
    //copy over
    cf.copy(this, info);
    return cf;
  }

  public int compare(Obj obj)
  {
    int i = 0;
    CellFormula f1 = (CellFormula)obj;
    if (formula != null && f1.formula != null)
    {
      if (!formula.equals(f1.formula))
        i = 1;
    } else
    if (formula != null || f1.formula != null)
      i = 1;
    if (text != null && f1.text != null)
    {
      if (!text.equals(f1.text))
        i = 1;
    } else
    if (text != null || f1.text != null)
      i = 1;
    return i;
  }

  public void copy(Obj obj, CopyInfo info) throws F1Exception
  {
    CellFormula cf = (CellFormula)obj;
    SheetCopier sc = (SheetCopier)info;
    // info must be a SheetCopier, or the cast fails. A non-null formula goes through resolve with
    // that copier, while text is assigned as the same reference.
    formula = cf.formula != null ? cf.formula.resolve((SheetCopier)info) : null;
    text = cf.text;
  }

  public Formula getFormula()
  {
    return formula;
  }

  String formatText(BookImpl book, int r, int c, BasicLocaleInfo localeInfo)
  {
    String s;
    // Returns null when there is no formula; the text field plays no part here.
    if (formula != null)
      s = book.cache.getCalcEngine().unparse(formula, book, null, r, c, localeInfo).toString();
    else
      s = null;
    return s;
  }

  public SheetImpl getSheet()
  {
    return null;
  }

  /**
   * Returns the formula that was replaced, which may be null.
   */
  public Formula swapFormula(Formula newFormula)
  {
    Formula ctx = formula;
    formula = newFormula;
    return ctx;
  }

}
