/*
 * Declares the workbook contract: listeners, inserting and deleting sheets, and defined names. It
 * also covers recalculation and iteration settings, format queries, and reading or writing content
 * through streams, paths, byte arrays and blobs. The interface also inherits the members of Model,
 * Constants and ParseConstants.
 */
package com.f1j.spreadsheet;

import com.f1j.data.DataSourceCollection;
import com.grid.mvc.Model;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Palette;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ParseConstants;
import com.zenvarix.util.RemoteReportClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Book extends Model, Constants, ParseConstants {
   /**
    * Pairs with removeBookListener.
    */
   void addBookListener(BookListener listener);

   void checkRecalc();

   void copyAll(Book source) throws F1Exception;

   void deleteDefinedName(String name) throws F1Exception;

   /**
    * Here and in insertSheets, sheets are addressed by a start index and a count, while
    * setNumSheets takes a total.
    */
   void deleteSheets(int index, int count) throws F1Exception;

   Book findBook(String name);

   void forceRecalc();

   /**
    * Each flag marks its own part of the reference, row or column, as relative.
    */
   String formatRCNr(int row, int col, boolean rowRelative, boolean colRelative);

   void gc(boolean force, boolean immediate);

   AutoFiller getAutoFiller();

   BookViewInfo getBookViewInfo();

   /**
    * The range is given by two corner cells plus a first and last sheet, so one call may cover
    * several sheets.
    */
   CellFormat getCellFormat(int row1, int col1, int row2, int col2, int sheet1, int sheet2) throws F1Exception;

   short getColWidthUnits();

   DataSourceCollection getDataSourceCollection();

   FontSpec getDefaultFont();

   CellStyle getDefaultFormat();

   String getDefinedName(String name, int row, int col) throws F1Exception;

   int getDefinedNameCount();

   String getGroupName();

   String getHyperlinkBase();

   int getIterationMax();

   double getIterationMaxChange();

   long getModifiedCount();

   String getName();

   Palette getPalette();

   ReadResults getReadResults();

   /**
    * Parses text into a RangeList, using a sheet, a cell position and a locale as context.
    */
   RangeList getRegion(String text, int sheet, int row, int col, BasicLocaleInfo locale) throws F1Exception;

   RemoteReportClient getReportInfo();

   Sheet getSheet(int index);

   int getSheetCount();

   String[] getValueFormats(int type, BasicLocaleInfo locale);

   int getVersion();

   String getVersionString();

   BookViewInfo getViewInfo();

   void initBook();

   void insertSheets(int index, int count) throws F1Exception;

   boolean isAutoRecalc();

   boolean isColWidthInTwips();

   boolean isIterationEnabled();

   boolean isPrecisionAsDisplayed();

   boolean isReportInfo();

   /**
    * Overloads without ReadParams return a short, and those with ReadParams return a ReadResults.
    */
   short read(InputStream in) throws IOException, F1Exception;

   ReadResults read(InputStream in, ReadParams params) throws IOException, F1Exception;

   short read(InputStream in, short type) throws IOException, F1Exception;

   short read(String path) throws IOException, F1Exception;

   ReadResults read(String path, ReadParams params) throws IOException, F1Exception;

   /**
    * The byte-array variants declare only F1Exception, not IOException.
    */
   short read(byte[] data) throws F1Exception;

   ReadResults read(byte[] data, ReadParams params) throws F1Exception;

   short readFromBlob(byte[] blob) throws IOException, F1Exception;

   ReadResults readFromBlob(byte[] blob, ReadParams params) throws IOException, F1Exception;

   void recalc() throws F1Exception;

   void removeBookListener(BookListener listener);

   void setAutoRecalc(boolean autoRecalc);

   /**
    * The overloads differ in whether a Sheet is named and whether the hidden, function and
    * category attributes are passed.
    */
   void setDefinedName(String name, String formula, int row, int col) throws F1Exception;

   void setDefinedName(String name, String formula, int row, int col, boolean hidden, boolean function, short category) throws F1Exception;

   void setDefinedName(String name, String formula, Sheet sheet, int row, int col) throws F1Exception;

   void setDefinedName(String name, String formula, Sheet sheet, int row, int col, boolean hidden, boolean function, short category) throws F1Exception;

   void setGroupName(String name) throws F1Exception;

   void setHyperlinkBase(String base);

   void setIgnoreRefresh(boolean ignore);

   void setIterationEnabled(boolean enabled);

   void setIterationMax(int max);

   void setIterationMaxChange(double maxChange);

   void setName(String name);

   void setNumSheets(int count) throws F1Exception;

   void setPrecisionAsDisplayed(boolean enabled);

   void setReportInfo(RemoteReportClient info);

   void setViewInfo(BookViewInfo info);

   /**
    * Overloads that write to an OutputStream or a path return a boolean, and the others return the
    * output as a byte array.
    */
   byte[] write(Sheet sheet, WriteParams params) throws F1Exception;

   boolean write(Sheet sheet, OutputStream out, WriteParams params) throws IOException, F1Exception;

   boolean write(Sheet sheet, OutputStream out, short type) throws IOException, F1Exception;

   boolean write(Sheet sheet, OutputStream out, short type, short flags) throws IOException, F1Exception;

   boolean write(Sheet sheet, String path, WriteParams params) throws IOException, F1Exception;

   boolean write(Sheet sheet, String path, short type) throws IOException, F1Exception;

   byte[] write(Sheet sheet, short type) throws F1Exception;

   /**
    * The only write variant that takes no sheet.
    */
   byte[] writeToBlob() throws F1Exception;

   byte[] writeToBlob(Sheet sheet, WriteParams params) throws F1Exception;
}
