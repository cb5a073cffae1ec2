package com.grid.chart;

import com.f1j.paint.FontSpec;
import com.f1j.paint.Palette;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.Group;

/**
 * Supplies the chart with series values, category names, titles, fonts, formats and palette; the
 * engine reaches it through getDataSource.
 */
public interface DataSource {
   void setRange(String first, String second) throws F1Exception;

   void setMode(int mode) throws F1Exception;

   void setUpdating(boolean updating);

   /**
    * ChartPlotTitle passes the plot's display mode as kind and its axis index as index.
    */
   CellValue getTitle(short kind, int index);

   int getSeriesCount();

   CellValue getSeriesName(int series);

   int getPointCount(int series);

   /**
    * series and point select the value; part picks a component of that point.
    */
   CellValue getValue(int series, int point, int part);

   FontSpec getFont();

   FormatOptions getFormatOptions();

   FontSpec applyFont(FontSpec font) throws F1Exception;

   Group getGroup();

   Palette getPalette();

   int getCategoryCount();

   CellValue getCategoryName(int index);

   CellValue getCategoryValue(int index);

   CellValue getChartTitle();

   int getCount(boolean flag);

   String getSeriesFormula(int series, boolean flag) throws F1Exception;

   String getCategoryFormula(int series, boolean flag) throws F1Exception;

   FormatOptions applyFormatOptions(FormatOptions options) throws F1Exception;

   String[] getLocaleNames(int kind, BasicLocaleInfo locale);

   boolean isByRows();

   FontSpec mergeFont(FontSpec font);

   FormatOptions mergeFormatOptions(FormatOptions options);

   void refresh() throws F1Exception;

   /**
    * Binds this source to an engine; may throw F1Exception if the binding is refused.
    */
   void attach(ChartEngine engine, int index, boolean flag) throws F1Exception;

   void setByRows(boolean byRows) throws F1Exception;

   void clear();
}
