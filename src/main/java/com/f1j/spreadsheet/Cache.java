/*
 * Keeps a list of open books and implements CalcEngine with mostly empty or failing defaults,
 * handing real work to an engine loaded by class name. getCalcEngine picks the first of two named
 * engine classes that loads, creates one instance per Cache and calls init on it. If no class
 * loads or creation fails, the Cache serves as its own engine. The forwarding methods pass calls
 * on only when the engine is a different object.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Region;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.Group;
import com.zenvarix.util.Mapper;
import com.zenvarix.util.ObjArray;

public class Cache extends ObjArray implements CalcEngine {
   BookListener currentBookListener;
   Group group;
   CalcEngine m_calcEngine;
   /**
    * Static, so the engine class chosen by the first Cache is shared by every instance. It is
    * written under the class lock in getCalcEngine.
    */
   static Class m_calcEngineClass;
   Region tmpRgn = new Region();
   Region tmpRgn2 = new Region();
   /**
    * Candidate engine class names in order of preference, filled in by the static initializer.
    */
   static String[] m_calcEngines;

   public void checkGC(boolean force) {
   }

   public void checkInvokeLater(BookImpl book) {
   }

   public void checkRecalc(BookImpl book, boolean force, boolean immediate) throws InterruptedException {
   }

   public void checkSupBooks() {
      // Skips forwarding when the Cache is its own engine, since calling itself would recurse
      // forever.
      if (this.m_calcEngine != null && this.m_calcEngine != this) {
         this.m_calcEngine.checkSupBooks();
      }

   }

   public boolean contains(BookImpl book) {
      int index = this.count;

      // Scans from the last book back and matches by reference, not by equality.
      while(index-- > 0) {
         if (book == this.getBook(index)) {
            return true;
         }
      }

      return false;
   }

   public CellRange evaluate(Formula formula, SheetImpl sheet, int row, int col, boolean arrayFormula) {
      return null;
   }

   public CellRange evaluate(String text, SheetImpl sheet, int row, int col, boolean arrayFormula, BasicLocaleInfo locale) throws F1Exception {
      return null;
   }

   public BookImpl findBook(FormatParser parser) {
      int bookCount = this.count;
      boolean exactMatch = true;

      // first pass with exact matching, second pass without
      while(true) {
         for(int index = 0; index < bookCount; ++index) {
            BookImpl book = this.getBook(index);
            // Closed books are skipped in both passes, and within a pass the lowest index wins.
            if (!book.closed && book.parseName(parser, exactMatch)) {
               return book;
            }
         }

         // Example: with books A and B where only B matches loosely, pass one returns nothing and
         // pass two returns B.
         if (!exactMatch) {
            return null;
         }

         exactMatch = false;
      }
   }

   public BookImpl findBook(String name) {
      // The parser is borrowed from the group and handed back after the search.
      FormatParser parser = this.group.getStringParser(name);
      BookImpl book = this.findBook(parser);
      this.group.release(parser);
      return book;
   }

   public void fixup(BookImpl srcBook, int srcSheet1, int srcRow1, int srcCol1, int srcSheet2, int srcRow2, int srcCol2, BookImpl dstBook, int dstSheet1, int dstRow1, int dstCol1, int dstSheet2, int dstRow2, int dstCol2, int flags, FixupContext context) {
   }

   public void fixupRefsTo(DefinedName name) {
   }

   public void fixupSheets(BookImpl book, int index, int count, int flags, FixupContext context) {
   }

   public void gc() {
   }

   public BookImpl getBook(int index) {
      // Valid only for an index below count, and the cast assumes each stored item is a BookImpl.
      return (BookImpl)this.items[index];
   }

   final CalcEngine getCalcEngine() {
      if (this.m_calcEngine != null) {
         return this.m_calcEngine;
      } else {
         // Locks on the runtime class object, so instances of the same class take turns choosing
         // the engine.
         synchronized(this.getClass()) {
            if (m_calcEngineClass == null) {
               // use the first engine class that can be loaded
               for(int index = 0; index < m_calcEngines.length; ++index) {
                  try {
                     // Any Throwable, such as a missing class or a linkage error, moves on to the
                     // next name.
                     m_calcEngineClass = Class.forName(m_calcEngines[index]);
                     break;
                  } catch (Throwable e) {
                  }
               }

               if (m_calcEngineClass == null) {
                  // Falling back to this class means no separate engine exists, so the check below
                  // skips instantiation.
                  m_calcEngineClass = this.getClass();
               }
            }

            if (m_calcEngineClass != this.getClass()) {
               try {
                  // newInstance needs an accessible no-argument constructor. Any failure here or
                  // in init leaves m_calcEngine null, and the Cache is then used instead.
                  this.m_calcEngine = (CalcEngine)m_calcEngineClass.newInstance();
                  this.m_calcEngine.init(this, this.group);
               } catch (Throwable e) {
               }
            }

            if (this.m_calcEngine == null) {
               this.m_calcEngine = this;
            }
         }

         return this.m_calcEngine;
      }
   }

   public BookListener getCurrentBookListener() {
      return this.currentBookListener;
   }

   public Cell getFormulaCell(SheetImpl sheet, CellStyle style, int row, int col, Formula formula) {
      // Ignores row, col and formula and returns a plain Cell.
      return new Cell(sheet, style);
   }

   public CellReader getReader(BookImpl book, short type) {
      return null;
   }

   public BookGroup getRelatedBooks(BookImpl book) {
      // Returns a new group holding this book on each call.
      return new BookGroup(book);
   }

   public CellRange getValue() {
      return null;
   }

   public CellWriter getWriter(BookImpl book, short type) {
      return null;
   }

   public void init(Cache cache, Group group) {
   }

   public void invalidateOrder(BookImpl book) {
   }

   public void invalidateRecalc(BookImpl book) {
   }

   public void invalidateSupBooks() {
      if (this.m_calcEngine != null && this.m_calcEngine != this) {
         this.m_calcEngine.invalidateSupBooks();
      }

   }

   public boolean isNeedsRecalc(BookImpl book) {
      return false;
   }

   public Formula numberToFormula(double number) throws F1Exception {
      // Number conversion and every parse overload fail with code 4 here, so a Cache acting as its
      // own engine cannot build formulas.
      throw new F1Exception((short)4);
   }

   public Formula parse(BaseFormat text, BookImpl book, SheetImpl sheet, int row, int col, int flags, BasicLocaleInfo locale) throws F1Exception {
      throw new F1Exception((short)4);
   }

   public Formula parse(FormatParser parser, BookImpl book, SheetImpl sheet, int row, int col, int flags, BasicLocaleInfo locale) throws F1Exception {
      throw new F1Exception((short)4);
   }

   public Formula parse(String text, BookImpl book, SheetImpl sheet, int row, int col, int flags, BasicLocaleInfo locale) throws F1Exception {
      throw new F1Exception((short)4);
   }

   public void recalc(BookImpl book, boolean force, boolean immediate) throws InterruptedException {
   }

   public void recalc(SheetImpl sheet, int row, int col) {
   }

   public void release(CellReader reader) {
   }

   public void release(CellRange range) {
   }

   public void release(CellWriter writer) {
   }

   public void release(Cell cell) {
   }

   void remove(BookImpl book) {
      // Removes only the first reference match. The invalidation and GC scheduling below still run
      // when the book is not found.
      for(int index = 0; index < this.count; ++index) {
         if (book == this.getBook(index)) {
            this.remove(index, 1);
            break;
         }
      }

      this.invalidateSupBooks();
      this.scheduleGC();
   }

   public void scheduleGC() {
      if (this.m_calcEngine != null && this.m_calcEngine != this) {
         this.m_calcEngine.scheduleGC();
      }

   }

   public void setCurrentBookListener(BookListener currentBookListener) {
      this.currentBookListener = currentBookListener;
   }

   public BaseFormat unparse(Formula formula, BookImpl book, SheetImpl sheet, int row, int col, BasicLocaleInfo locale) {
      return null;
   }

   public void update(BookImpl book, boolean force) throws InterruptedException {
      if (this.m_calcEngine != null) {
         // Unlike the forwarding methods, this calls the engine even when it is the Cache itself,
         // where checkRecalc does nothing. immediate is always true here.
         this.m_calcEngine.checkRecalc(book, force, true);
      }

   }

   static {
      // Table entries 12 then 13 give the engine names that getCalcEngine tries, in that order.
      String[] engines = new String[]{Mapper.m_strMap[12], Mapper.m_strMap[13]};
      m_calcEngines = engines;
   }
}
