package com.f1j.spreadsheet;

import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Insets2;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

/**
 * A set of conditional formats and the cells they apply to: ranges holds the areas (left and right
 * columns, top and bottom rows, right and bottom exclusive) and bounds the rectangle around them.
 */
public class ConditionalFormatGroup extends Obj {
  ConditionalFormat[] formats = new ConditionalFormat[0];
  public CellBoundsList ranges = new CellBoundsList();
  public Insets2 bounds = new Insets2();
  /** The formats are evaluated again on every recalc. */
  boolean toughRecalc;

  public int getFormatCount() {
    return formats.length;
  }

  public ConditionalFormat getFormat(int index) {
    return formats[index];
  }

  /** Takes copies of fmts, made through copier. */
  void setFormats(ConditionalFormat[] fmts, SheetCopier copier) {
    formats = new ConditionalFormat[fmts.length];
    for (int i = 0; i < fmts.length; i++)
      formats[i] = (ConditionalFormat) fmts[i].clone(copier);
  }

  /** True when fmts are the same formats as this group's, in the same order. */
  boolean matches(ConditionalFormat[] fmts) {
    if (fmts.length != formats.length)
      return false;
    for (int i = 0; i < fmts.length; i++)
      if (!formats[i].isSameAs(fmts[i]))
        return false;
    return true;
  }

  /** Evaluates the formats' formulas again. */
  void recalc() {
    for (int i = 0; i < formats.length; i++) {
      // Either formula may be null, as for a condition with one operand.
      if (formats[i].m_formula1 != null)
        formats[i].m_formula1.recalc();
      if (formats[i].m_formula2 != null)
        formats[i].m_formula2.recalc();
    }
  }

  public Obj clone(CopyInfo info) throws F1Exception {
    ConditionalFormatGroup copy = new ConditionalFormatGroup();
    copy.setFormats(formats, (SheetCopier) info);
    copy.ranges.set(ranges);
    copy.bounds.copyFrom(bounds);
    copy.toughRecalc = toughRecalc;
    return copy;
  }
}
