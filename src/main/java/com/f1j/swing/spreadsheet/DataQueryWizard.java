/*
 * Drives a ten-page data-link wizard over a book. Every page shares one DataLinkController, which
 * holds the source, query and data range being edited. The wizard type given at construction
 * decides which page opens first and whether Next starts enabled. Callers seed the controller
 * through setDataRange, setQuery or setSource. On Finish, onApply commits the shown page, and for
 * the query-editing type applyQueries moves newly filled ranges and refreshes; applyDataRanges
 * does the same for a source's ranges. createBook and configureBook build a small preview book for
 * the pages.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.Sheet;
import com.f1j.stdgui.Resources;
import com.f1j.swing.Dialog;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.WizardController;
import com.f1j.swing.tools.WizardDialog;
import com.zenvarix.util.F1Exception;

import java.awt.Dimension;

import javax.swing.JTabbedPane;

public class DataQueryWizard extends WizardDialog implements DialogContext {
   private JBook book;
   private boolean autoApply = true;
   private int wizardType;
   private JTabbedPane tables;

   public DataQueryWizard(JBook book, int wizardType) {
      super(book, book.getAdapter(), Resources.getResources(book.getBook().getGroup()), 643);
      this.book = book;
      this.setTitle(((Dialog)this).resources.getString(498));
      this.wizardType = wizardType;
      ((DataLinkController)this.controller).setBook(this.book);
      // Finish starts enabled here even though createCenterPanel switches it off.
      this.controller.setFinishEnabled(true);
      // Types 1, 2, 9 and 10 open on the range page (8), 3 and 4 on query editing (6), 5 and 8 on
      // the source page (5), and 6 and 7 on source editing (0); types 3 and 5 also disable Next,
      // and any other type leaves initialPage as it was.
      switch(wizardType) {
      case 1:
         this.initialPage = 8;
         break;
      case 2:
         this.initialPage = 8;
         break;
      case 3:
         this.controller.setNextEnabled(false);
         this.initialPage = 6;
         break;
      case 4:
         this.initialPage = 6;
         break;
      case 5:
         this.controller.setNextEnabled(false);
         this.initialPage = 5;
         break;
      case 6:
         this.initialPage = 0;
         break;
      case 7:
         this.initialPage = 0;
         break;
      case 8:
         this.initialPage = 5;
         break;
      case 9:
         this.initialPage = 8;
         break;
      case 10:
         this.initialPage = 8;
      }

   }

   protected void applyQueries() throws Throwable {
      // With autoApply off, this method and applyDataRanges do nothing.
      if (this.autoApply) {
         // Captured once, before any sheet is inserted below, and used as the source sheet of
         // every move.
         Sheet sheet = this.getBook2().getBook().getSheet(this.getBook2().getSheet());
         DataLinkController linkController = (DataLinkController)this.controller;
         DataQuery[] queries = linkController.getQueryCollection().get();
         if (queries == null) {
            return;
         }

         for(int i = 0; i < queries.length; ++i) {
            DataRange[] dataRanges = queries[i].getDataRanges();
            if (dataRanges != null) {
               for(int j = 0; j < dataRanges.length; ++j) {
                  // Status 2 marks a range to relocate: insertSheets(0, 1) runs first, then the
                  // range moves to the same row and column on the sheet moveRange finds current
                  // after that insert.
                  if (((DataRangeImpl)dataRanges[j]).getStatus() == 2) {
                     this.book.insertSheets(0, 1);
                     this.moveRange(sheet, dataRanges[j].getRowNumber(), dataRanges[j].getColumnNumber(), dataRanges[j]);
                  }

                  ((DataRangeImpl)dataRanges[j]).setStatus((short)0);
               }

               // The whole query collection is refreshed once per query that has ranges, after
               // each of its ranges has been reset to status 0, whether moved or not.
               linkController.getQueryCollection().refresh();
            }
         }
      }

   }

   /**
    * The same pass as applyQueries, over the ranges of the controller's source, with a single
    * refresh of the book's data source collection after the loop; a source with no ranges leaves
    * everything untouched.
    */
   protected void applyDataRanges() throws Throwable {
      if (this.autoApply) {
         Sheet sheet = this.getBook2().getBook().getSheet(this.getBook2().getSheet());
         DataLinkController linkController = (DataLinkController)this.controller;
         Source source = linkController.getSource();
         DataRange[] dataRanges = source.getDataRanges();
         if (dataRanges != null) {
            for(int i = 0; i < dataRanges.length; ++i) {
               if (((DataRangeImpl)dataRanges[i]).getStatus() == 2) {
                  this.book.insertSheets(0, 1);
                  this.moveRange(sheet, dataRanges[i].getRowNumber(), dataRanges[i].getColumnNumber(), dataRanges[i]);
               }

               ((DataRangeImpl)dataRanges[i]).setStatus((short)0);
            }

            this.book.getDataSourceCollection().refresh();
         }
      }

   }

   /**
    * Finish commits the page shown, as its Next does; when that goes on to the range options (9),
    * they are committed as shown too, which binds the range.
    */
   protected void onApply() throws Throwable {
      // Read before super.onApply, which may move the position.
      boolean options = this.controller.getPosition() == 9;
      super.onApply();
      // The options are committed here only when this Finish itself reached page 9; if they were
      // already shown, super.onApply committed them.
      if (!options && this.controller.getPosition() == 9) {
         this.controller.getCurrentPage().next();
      }
      if (this.wizardType == 3) {
         this.applyQueries(); // the edited query fills its ranges again
      }
   }

   public JBook createBook() {
      JBook newBook = new JBook();
      this.configureBook(newBook);
      return newBook;
   }

   protected WizardController createCenterPanel() {
      // Pages 0 to 9 are the indexes the constructor's switch and onApply refer to, and each page
      // gets this wizard as its DialogContext.
      this.controller = new DataLinkController(((Dialog)this).resources);
      this.controller.setBackEnabled(false);
      this.controller.setNextEnabled(true);
      this.controller.setFinishEnabled(false);
      this.controller.setCancelEnabled(true);
      this.controller.setPageCount(10);
      this.controller.setPage(0, new DataSourceEditDialog(this));
      this.controller.setPage(1, new TextSourceOptionsDialog(this));
      this.controller.setPage(2, new DelimitedTextPanel(this));
      this.controller.setPage(3, new PositionalTextPanel(this));
      this.controller.setPage(4, new ColumnNamePanel(this));
      this.controller.setPage(5, new DataSourcePanel(this));
      this.controller.setPage(6, new QueryEditPanel(this));
      this.controller.setPage(7, new QueryParamsPanel(this));
      this.controller.setPage(8, new DataRangeDialog(this));
      this.controller.setPage(9, new DataRangeOptionsDialog(this));
      return this.controller;
   }

   public void configureBook(JBook target) {
      // The lock is released in finally, and an F1Exception from any setter is swallowed, so setup
      // simply stops at the failing call.
      target.getLock();

      try {
         target.setGroup("wizard");
         target.setShowEditBar(false);
         target.setShowEditBarCellRef(false);
         target.setShowTabs((short)0);
         target.setShowTypeMarkers(false);
         target.setShowRowHeading(false);
         target.setAllowEditHeaders(false);
         target.setAllowShortcutMenus(false);
         target.setAllowLockedCellsErrMsg(false);
         target.setMaxRow(50);
         target.setMaxCol(100);

         int value;
         for(value = 0; value < 100; ++value) {
            target.setColText(value, "");
         }

         value = this.getToolkit().getScreenResolution();
         // Sizes the preview at 3 by 1.5 inches of screen: at 96 dots per inch that is 96*300/100
         // = 288 by 96*150/100 = 144 pixels, with integer division.
         target.setPreferredSize(new Dimension(value * 300 / 100, value * 150 / 100));
         target.getBook().getGroup().getUILocale();
         target.setDefaultFont("Monospaced", 200);
         target.setColWidthAuto(0, 0, 100, 50, true);
         target.getBook().getSheet(0).setEnableProtection(true);
         target.setShowHScrollBar((short)0);
         target.setShowVScrollBar((short)1);
         target.setVisible(true);
      } catch (F1Exception e) {
      } finally {
         target.releaseLock();
      }

   }

   public DataQuery getQuery() {
      return ((DataLinkController)this.controller).getDataQuery();
   }

   public DataRange getDataRange() {
      return ((DataLinkController)this.controller).getDataRange();
   }

   public Source getSource() {
      return ((DataLinkController)this.controller).getSource();
   }

   public JBook getBook2() {
      return this.book;
   }

   public DataLinkController getCurrentSource() {
      return (DataLinkController)this.controller;
   }

   /**
    * Accept maps to the wizard's Finish button, and complete (below) to Next.
    */
   public void setAcceptEnabled(boolean enabled) {
      this.controller.setFinishEnabled(enabled);
   }

   public void setCompleteEnabled(boolean enabled) {
      this.controller.setNextEnabled(enabled);
   }

   public void setTabbedPane(JTabbedPane tabs) {
      this.tables = tabs;
   }

   public int getWizardType() {
      return this.wizardType;
   }

   /**
    * The target is the book's current sheet as looked up at call time, so after insertSheets it is
    * whatever sheet the book then reports as current.
    */
   private void moveRange(Sheet sourceSheet, int row, int col, DataRange range) throws Throwable {
      DataLinkController linkController = (DataLinkController)this.controller;
      Sheet targetSheet = this.book.getBook().getSheet(this.book.getSheet());
      sourceSheet.getDataRangeCollection().move(linkController.getSource(), range, targetSheet, row, col);
   }

   public void setAutoApply(boolean autoApply) {
      this.autoApply = autoApply;
   }

   public void setQuery(DataQuery query) {
      ((DataLinkController)this.controller).setDataQuery(query);
      // Also points the controller at the query's own source, unless that is null.
      Source source = query.getDataSource();
      this.setSource(source);
   }

   public void setDataRange(DataRange range) {
      DataLinkController linkController = (DataLinkController)this.controller;
      linkController.setDataRange(range);
      // A range with a query takes both query and source from it; otherwise the source is found by
      // searching the book's data source collection for the range.
      DataQuery query = range.getQuery();
      if (query != null) {
         this.setQuery(query);
      } else {
         this.setSource(this.book.getBook().getDataSourceCollection().find(range));
      }

   }

   public void setSource(Source source) {
      DataLinkController linkController = (DataLinkController)this.controller;
      // A null source is ignored, so the controller keeps the source it had.
      if (source != null) {
         linkController.setSource(source);
      }

   }
}
