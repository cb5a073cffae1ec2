package com.grid.chart;

import com.f1j.paint.FontSpec;
import com.f1j.paint.Palette;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.Group;

/**
 * Supplies the chart with series values, category names, titles, fonts, formats and palette, and
 * with the chart styles of its style book; the engine reaches it through getDataSource. The sheet
 * chart (GRChart) and the sample data (ChartDefaults) implement it.
 */
public interface DataSource {
   void setDataRange(String first, String second) throws F1Exception;

   void setDataOrientation(int mode) throws F1Exception;

   void setAutoUpdate(boolean updating);

   /**
    * ChartPlotTitle passes the plot's axis type as kind and its axis index as index.
    */
   CellValue getTitle(short kind, int index);

   int getSeriesCount();

   CellValue getSeriesValue(int series);

   int getPointCount(int series);

   /**
    * series and point select the value; part picks a component of that point.
    */
   CellValue getCell(int series, int point, int part);

   FontSpec getDefaultFont();

   FormatOptions getNumberFormat();

   FontSpec resolveFont(FontSpec font) throws F1Exception;

   Group getGroup();

   Palette getPalette();

   int getExtraCount();

   CellValue getCategoryAt(int index);

   CellValue getValueAt(int index);

   CellValue getDefaultValueItem();

   int getCount(boolean flag);

   String getName(int index, boolean flag) throws F1Exception;

   String getLabel(int index, boolean flag) throws F1Exception;

   FormatOptions resolveNumberFormat(FormatOptions options) throws F1Exception;

   String[] getLocaleNames(int kind, BasicLocaleInfo locale);

   boolean isEnabled();

   FontSpec getSharedFont(FontSpec font);

   FormatOptions getSharedFormat(FormatOptions options);

   /**
    * Brings the values up to date; the engine calls it before it reads them.
    */
   void validate();

   void select(ChartEngine engine, int index, boolean flag) throws F1Exception;

   void setUpdatesEnabled(boolean enabled) throws F1Exception;

   void clear();

   void reset() throws F1Exception;
}
