/*
 * Defines the services a formula engine gives the spreadsheet: parsing and unparsing formulas,
 * evaluation, and recalculation. It also covers fixing references after moves and sheet changes,
 * cell readers and writers, and garbage collection. Cache implements it with defaults and forwards
 * calls to an instance loaded by class name.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.Group;
import com.zenvarix.util.ParseConstants;

public interface CalcEngine extends ParseConstants {
   void checkGC(boolean force) throws InterruptedException;

   void checkInvokeLater(BookImpl book);

   /**
    * Cache.update calls this with immediate set to true.
    */
   void checkRecalc(BookImpl book, boolean force, boolean immediate) throws InterruptedException;

   void checkSupBooks();

   CellRange evaluate(Formula formula, SheetImpl sheet, int row, int col, boolean arrayFormula);

   CellRange evaluate(String text, SheetImpl sheet, int row, int col, boolean arrayFormula, BasicLocaleInfo locale) throws F1Exception;

   /**
    * The source and the destination are each a block between two sheet, row and column corners.
    */
   void fixup(BookImpl srcBook, int srcSheet1, int srcRow1, int srcCol1, int srcSheet2, int srcRow2, int srcCol2, BookImpl dstBook, int dstSheet1, int dstRow1, int dstCol1, int dstSheet2, int dstRow2, int dstCol2, int flags, FixupContext context);

   void fixupRefsTo(DefinedName name);

   void fixupSheets(BookImpl book, int index, int count, int flags, FixupContext context);

   void gc();

   Cell getFormulaCell(SheetImpl sheet, CellStyle style, int row, int col, Formula formula);

   CellReader getReader(BookImpl book, short type);

   BookGroup getRelatedBooks(BookImpl book);

   CellRange getValue();

   CellWriter getWriter(BookImpl book, short type);

   /**
    * Cache calls this once, right after creating the engine, passing itself and its group.
    */
   void init(Cache cache, Group group);

   void invalidateOrder(BookImpl book);

   void invalidateRecalc(BookImpl book);

   void invalidateSupBooks();

   /**
    * Cache's own versions of this method and of parse throw F1Exception, so callers must handle
    * failure.
    */
   Formula numberToFormula(double number) throws F1Exception;

   Formula parse(BaseFormat text, BookImpl book, SheetImpl sheet, int row, int col, int flags, BasicLocaleInfo locale) throws F1Exception;

   Formula parse(FormatParser parser, BookImpl book, SheetImpl sheet, int row, int col, int flags, BasicLocaleInfo locale) throws F1Exception;

   Formula parse(String text, BookImpl book, SheetImpl sheet, int row, int col, int flags, BasicLocaleInfo locale) throws F1Exception;

   void recalc(BookImpl book, boolean force, boolean immediate) throws InterruptedException;

   void recalc(SheetImpl sheet, int row, int col);

   /**
    * Cache forwards this, checkSupBooks and invalidateSupBooks only to an engine that is not the
    * Cache itself.
    */
   void scheduleGC();

   BaseFormat unparse(Formula formula, BookImpl book, SheetImpl sheet, int row, int col, BasicLocaleInfo locale);
}
