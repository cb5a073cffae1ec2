/*
 * Provides a DataSource that works without any worksheet. It reports itself disabled and ignores
 * calls that set a range, orientation, update mode or selection. It keeps one ValueTable per
 * series in its own array slots. getSeriesAt grows that array through ensureLength, so asking for
 * a series index creates its table and any missing tables before it. The constructor builds the
 * group, palette, default font and number format while it holds the group's lock. Static helpers
 * give the automatic marker shape and palette colours for each series index.
 */
package com.grid.chart;

import com.f1j.paint.Brush;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Palette;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.ObjArray;

/**
 * Stand-alone data source. Each element is a ValueTable for one series, created on demand. Also
 * the automatic formats of a series by its index: the marker shapes 1 to 9 in turn, and the
 * colours of the workbook palette's chart ranges (fills from index 24, lines from index 32, eight
 * each).
 */
public class ChartDefaults extends ObjArray implements DataSource {
  public static short defaultMarkerStyle(int index) {
    // Cycles through shapes 1 to 9: index 0 gives 1, index 8 gives 9, and index 9 wraps back to 1.
    return (short) (index % 9 + 1);
  }

  /**
   * The marker's fill colour; fill true asks for the series' area colour instead of its line
   * colour.
   */
  public static int defaultColor(int index, boolean fill) {
    // Each range repeats every eight series: index 10 gives 24 + 2 = 26 with fill, and 32 + 2 = 34
    // without.
    return (fill ? 24 : 32) + index % 8;
  }

  public static int defaultMarkerBorder(int index) {
    // Uses the same range as defaultColor without fill; for example, index 3 gives 35.
    return 32 + index % 8;
  }

  /**
   * The automatic fill of the up bars (white) or the down bars (black).
   */
  public static Brush defaultPen(boolean up) {
    // Up and down bars differ only in the second argument.
    return new Brush(1, up ? 1 : 0, 0, true);
  }


  private Group group;
  
  private Palette drawState;
  
  private FontSpec defaultFont;
  
  private FormatOptions numberFormat;
  
  private CellValue defaultValue;
  
  private CellValue currentValue;
  
  private ObjArray valueList;
  
  private ObjArray categoryList;
  
  private ObjArray seriesList;
  
  ChartDefaults() {
    this.group = new Group();
    // The lock is released in the finally block, so an exception while building the palette, font
    // or format still frees the group.
    this.group.getLock();
    try {
      this.drawState = new Palette();
      this.drawState.init();
      this.categoryList = new ObjArray();
      this.seriesList = new ObjArray();
      this.valueList = new ObjArray();
      // The family of the default font follows the group's UI locale.
      int uiLocale = this.group.getUILocale();
      this.defaultFont = new FontSpec(Locale.s_localeInfoFactory.getDocFontSansSerif(uiLocale), 200, false, false);
      this.numberFormat = DefaultChartEngine.createPercentFormat("General", this.group);
    } finally {
      this.group.releaseLock();
    } 
  }
  
  public boolean isEnabled() {
    return false;
  }
  
  public void setDataRange(String name, String value) throws F1Exception {}
  
  public void setDataOrientation(int level) throws F1Exception {}
  
  public void setAutoUpdate(boolean flag) {}
  
  public CellValue getTitle(short kind, int index) {
    switch (kind) {
      case 1:
        // Kind 1 returns the value title at the index, or null past the end. Kind 0 returns the
        // currentValue field. Every other kind gives null.
        return (index >= this.valueList.count) ? null : (CellValue)this.valueList.items[index];
      case 0:
        return this.currentValue;
      case 2:
        return null;
    } 
    return null;
  }
  
  public int getExtraCount() {
    // Returns the largest point count over all series, scanning from the last index down. With no
    // series the result is 0. These indexes are all below count, so the scan never grows the
    // array.
    int max = 0;
    int i = getLength();
    while (i-- > 0)
      max = Math.max(max, getPointCount(i)); 
    return max;
  }
  
  public CellValue getCategoryAt(int index) {
    return (index >= this.categoryList.count) ? null : (CellValue)this.categoryList.items[index];
  }
  
  public int getPointCount(int series) {
    // Goes through getSeriesAt, so an index at or past the current length first grows the array
    // with empty tables.
    return getSeriesAt(series).size();
  }
  
  public CellValue getCell(int series, int row, int column) {
    return getSeriesAt(series).getValue(row, column);
  }
  
  public FontSpec getDefaultFont() {
    return this.defaultFont;
  }
  
  public FormatOptions getNumberFormat() {
    return this.numberFormat;
  }
  
  public FontSpec resolveFont(FontSpec font) throws F1Exception {
    return font;
  }
  
  public Group getGroup() {
    return this.group;
  }
  
  public Palette getPalette() {
    return this.drawState;
  }
  
  public int getLength() {
    return super.count;
  }
  
  private ValueTable getSeriesAt(int index) {
    // Growing to index + 1 gives every new slot a fresh ValueTable. The check that follows yields
    // null only if the array did not reach that length.
    if (index >= super.count)
      ensureLength(index + 1); 
    return (index >= super.count) ? null : (ValueTable)super.items[index];
  }
  
  public CellValue getSeriesValue(int series) {
    return getSeriesAt(series).getSummary();
  }
  
  public CellValue getValueAt(int index) {
    return null;
  }
  
  public CellValue getDefaultValueItem() {
    return this.defaultValue;
  }
  
  public int getCount(boolean flag) {
    return 0;
  }
  
  public String getName(int index, boolean flag) throws F1Exception {
    return null;
  }
  
  public String getLabel(int index, boolean flag) throws F1Exception {
    return null;
  }
  
  public FormatOptions resolveNumberFormat(FormatOptions format) throws F1Exception {
    return format;
  }
  
  public FormatOptions getSharedFormat(FormatOptions format) {
    return format;
  }
  
  public FontSpec getSharedFont(FontSpec font) {
    return font;
  }
  
  public int getSeriesCount() {
    // Reports a single series, so getLocaleNames builds at most one label.
    return 1;
  }
  
  public String[] getLocaleNames(int category, BasicLocaleInfo info) {
    ObjArray labels = new ObjArray();
    int seriesCount = getSeriesCount();
    // Each pass reads the same numberFormat. A label is added only when the format is not empty
    // and the category is 0, which matches any type, or equals the format's type.
    for (int i = 0; i < seriesCount; i++) {
      FormatOptions format = this.numberFormat;
      if ((!format.isEmpty()) && ((category == 0) || (category == format.getType()))) {
        BaseFormat text = new BaseFormat();
        format.formatTo(getGroup(), info, text);
        labels.add(text);
      } 
    } 
    // Copies the formatted texts into a String array in list order.
    int labelCount = labels.count;
    String[] result = new String[labelCount];
    for (int i = 0; i < labelCount; i++)
      result[i] = ((BaseFormat)((i >= labels.count) ? null : labels.items[i])).toString(); 
    return result;
  }
  
  public void validate() {}

  public void reset() throws F1Exception {}
  
  public void clear() {}
  
  public void setUpdatesEnabled(boolean ready) throws F1Exception {}
  
  public void select(ChartEngine engine, int index, boolean flag) throws F1Exception {}
  
  public void ensureLength(int length) {
    // Resizes to length. Only the slots from oldLength up to length get new ValueTables, and
    // existing tables are kept. For example, growing from 2 to 5 creates tables at 2, 3 and 4.
    // Shrinking creates none.
    int oldLength = super.count;
    if (oldLength != length) {
      setSize(length, true);
      for (int i = oldLength; i < length; i++) {
        ValueTable table = new ValueTable();
        super.items[i] = table;
      } 
    } 
  }
}
