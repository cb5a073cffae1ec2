package com.f1j.data.source;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataQueryCollectionImpl;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.data.adapter.CellRefreshContext;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.handler.Handler;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.BaseDataQuery;
import com.f1j.spreadsheet.BookImpl;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.SourceBaseObj;

import java.util.Properties;

/**
 * A default <code>Source</code> class. All custom <code>Source</code> classes should
 * extend this class.
 *
 * @see Source
 */
public abstract class SourceImpl extends SourceBaseObj implements Source {
   /**
    * Kept in -1 to 128 by setRefreshIndex.
    */
   protected int refreshIndex = -1;

   protected String name;

   /**
    * Created lazily by getDataQueryCollection; code that reads the field directly may see null.
    */
   protected DataQueryCollection dataQueryCollection;

   protected BookImpl book;
   
   protected boolean enableSourceRemovalBeforeSave = false;
   
   /**
    * Reset to 0 but not read here; code page reads and writes go through the handler.
    */
   protected short codePage;
   
   protected boolean enableBackgroundRefresh = true;

   private boolean listenersEnabled = true;

   /**
    * Creates a new <code>SourceImpl</code> with the specified name as a source of
    * the specified book.
    *
    * @param name the unique name of this <code>SourceImpl</code> for the specified book.
    * @param book the specified book from which to get this <code>SourceImpl</code>. 
    */
   public SourceImpl(String name, BookImpl book) {
      this.name = name;
      this.book = book;
   }

   /**
    * Validates the name against the book's <code>DataSourceCollection</code>.
    *
	  * @param name the name to validate.
    * 
    * @exception com.zenvarix.util.F1Exception if the name is rejected.
    * 
    * @see DataSourceCollectionImpl#validateName
    * @see BookImpl#getDataSourceCollection
    */
   private void registerName(String name)
      throws F1Exception {
      ((DataSourceCollectionImpl) book.getDataSourceCollection()).validateName(name);
   }

   /**
    * Retrieves the book of this source.
    * 
    * @return the book of this source.
    */
   public BookImpl getBook() {
      return book;
   }
   
   /**
    * Retrieves the code page of the data handler, or 0 if there is no handler.
    *
    * @return the code page that translates between char and byte.
    */
   public short getCodePage() {
      Handler handler = getDataHandler();
      
      // With no handler the code page reads as 0.
      return handler != null ? (short) handler.getCodePage() : 0;
   }
   
   /**
    * Retrieves the data handler for this <code>Source</code>.
    *
    * @return the <code>com.f1j.data.handler.Handler</code> interface for this data type.
    * If the data type is not specified, it returns null.
    *
    * @see com.f1j.data.handler.Handler
    */
   public Handler getDataHandler() {
      // Creates a data query if none exists, so merely reading the handler can add a query.
      return ((BaseDataQuery) getDataQuery(true)).getDataHandler();
   }

   /**
    * Returns the data type of the <code>Source</code>.
    *
    * @return the data type of the <code>Source</code>, or -1 if it has no data query.
    */
   public int getDataHandlerType() {
      // Passes false so asking for the type never creates a query; -1 means no query.
      DataQuery query = getDataQuery(false);

      return (query != null ? query.getDataHandlerType() : -1);
   }

   /**
    * Retrieves the <code>DataQueryCollection</code> of this <code>Source</code>,
    * creating it on first use.
    *
    * @return the <code>DataQueryCollection</code> interface.
    *
    * @see DataQueryCollection
    */
   public DataQueryCollection getDataQueryCollection() {
      if (dataQueryCollection == null) {
         // The collection is created once and reused on later calls.
         dataQueryCollection = new DataQueryCollectionImpl(this, book);
      }
      return dataQueryCollection;
   }

   /**
    * Retrieves the ranges of the first data query of this source.
    *
    * @return the ranges, or an empty array if there is no data query.
    *
    * @see DataQueryCollection
    * @see DataRange
    */
   public DataRange[] getDataRanges() {
      DataRange[] range = null;
      DataQuery query = getDataQuery(false);
      
      if (query != null) {
         DataRange[] dquery = query.getDataRanges();
         // Copied into a new array, so changes to the result do not affect the query.
         range = new DataRange[dquery.length];
         
         for(int i = 0 ; i < dquery.length ; i++) {
            range[i] = dquery[i];
         }
      }
      return range == null ? new DataRange[0] : range;
   }
   
   /**
    * Returns the first data query associated with this source.
    *
    * @param create Whether to create a new data query if the data query associated
    * with this source does not exist. 
    *
    * @return <code>null</code> (if create is set to <code>false</code> and the data query does not 
    * exist, or creation fails) or an instance of DataQuery interface.
    */
   public DataQuery getDataQuery(boolean create) {
      DataQuery query = null;
      DataQueryCollection collection = getDataQueryCollection();
      boolean empty = collection.isEmpty();
      
      // A query is created only when the collection is empty and create is true; a factory failure
      // is swallowed and null is returned.
      if (empty && create) {
         try {
            query = collection.factory(getName());
         }
         catch (F1Exception e) {
         }
      }
      else {
         if (!empty) {
            // Only the first query is used; the other Source methods act on this one.
            query = collection.get()[0];
         }
      }
      return query;
   }

   /**
    * Retrieves the option currently set on the intermediate XML used to refresh the <code>DataRange</code>.
    *
    * @param name the name of the option.
    *
    * @return the option currently set on the intermediate XML used to refresh the <code>DataRange</code>.
    */
   public String getIntermediateXmlOption(String name) {
      // Creates a query on demand, so the call returns the defaults even on a new source.
      return getDataQuery(true).getIntermediateXmlOption(name);
   }

   /**
    * Retrieves a copy of the options set on the intermediate XML used to refresh the <code>DataRange</code>.
    *
    * @return a <code>Properties</code> object representing the intermediate XML options.
    */   
   public Properties getIntermediateXmlOptions() {
      return getDataQuery(true).getIntermediateXmlOptions();
   }

   /**
    * Retrieves the name of this <code>Source</code> object.
    *
    * @return the name of this <code>Source</code> object.
    */
   public String getName() {
      return name;
   }

   /**
    * Retrieves the index of the auto-refresh thread.
    *
    * @return the index of the auto-refresh thread.
    */
    public int getRefreshIndex() {
      return refreshIndex;
    }

   /**
    * Refreshes all the data ranges of all data queries of this source.
    */
   public void refreshDataRanges()
      throws F1Exception {
      DataQueryCollection dqc = getDataQueryCollection();
      // Returns early without creating a query.
      if (dqc.isEmpty()) {
         return;
      }
      DataQuery []dqs = dqc.get();

      DataRange []dra;
      // Unlike getDataQuery, this refreshes the ranges of every query, not just the first.
      for (int i = 0; i < dqs.length; ++i) {
         dra = dqs[i].getDataRanges();
         for (int j = 0; j < dra.length; ++j) {
            ((DataRangeImpl) dra[j]).refreshRange();
         }
      }
   }

   /**
   * Retrieves whether the <code>DataQuery</code> objects are refreshed in
   * the background. The default value is <code>true</code>.
   *
   * @return <code>true</code> if background refresh is enabled.
   */
   public boolean isEnableBackgroundRefresh() {
      return enableBackgroundRefresh;
   }

   /**
    * Retrieves whether the <code>DataQuery</code> is refreshed when the 
    * book containing <code>Source</code> is opened.
    *
    * @return <code>true</code> if the <code>DataQuery</code> is refreshed when
    * the <code>Book</code> containing <code>Source</code> is opened; 
    * <code>false</code> if it is not refreshed.
    */
   public boolean isEnableRefreshOnFileOpen() {
      // Reading this flag may create a data query.
      return (getDataQuery(true)).isEnableRefreshOnFileOpen();
   }

    /**
    * Retrieves whether <code>Source</code> is removed before the
    * <code>Book</code> is saved. The default value is <code>false</code>.
    *
    * @return <code>true</code> if <code>Source</code> is removed 
    * before the <code>Book</code> is saved. 
    */
   public boolean isEnableSourceRemovalBeforeSave() {
      return enableSourceRemovalBeforeSave;
   }

    /**
    * Checks to see if any data query of this source is listening for the specified 
    * <code>DataRange</code>.
    *
    * @param range the specified <code>DataRange</code> object to check against.
    * 
    * @return <code>true</code> if a data query of this source is listening 
    * for the specified <code>DataRange</code>.
    */
   public boolean isListening(DataRange range) {
      DataQuery[] queries = getDataQueryCollection().get();
      if (queries != null) {
         for (int i = 0; i < queries.length; i++) {
            if (queries[i].isListening(range)) {
               return true;
            }
         }
         return false;
      }
      return false;
   }

   /**
    * Inquires whether the listeners of this source are enabled.
    * 
    * @return <code>true</code> if listeners are enabled;<p><code>false</code>, otherwise.
    */
   public boolean isListenersEnabled() {
      return listenersEnabled;
   }

   /**
    * Refreshes this <code>Source</code> object.
    *
    * @param sink the interface that is called to commit changes to the <code>Book</code>
    *
    * @exception com.zenvarix.util.F1Exception if a range uses cell formatting mode 4
    * and <code>sink</code> is not a <code>CellRefreshContext</code>.
    */
   public void refresh(DataRangeSink sink)
      throws Exception {
      DataQuery[] queries = getDataQueryCollection().get();

      // Every range of every query is checked before anything is refreshed, so a mode-4 mismatch
      // fails with no partial refresh.
      for (int q = 0; q < queries.length; q++) {
         DataRange[] ranges = queries[q].getDataRanges();
         if (ranges != null) {
            for (int i = 0; i < ranges.length; i++) {
               if (ranges[i].getCellFormattingMode() == 4 &&
                  !(sink instanceof CellRefreshContext)) {
                  throw new F1Exception((short) 58);
               }
            }
         }
      }
      for (int q = 0; q < queries.length; q++) {
         queries[q].refresh(sink);
      }
   }

   /**
    * Attaches a <code>DataRange</code> to this <code>Source</code>.
    *
    * @param range the <code>DataRange</code> to be attached to this <code>Source</code>
    */
   public void registerDataRangeListener(DataRange range) {
      int sheetCount = book.getSheetCount();
      String name = range.getName();
      
      for (int i = 0; i < sheetCount; i++) {
         DataRangeCollection dataRangeCollection = book.getSheet(i).getDataRangeCollection();
         DataRange listener = dataRangeCollection.find(name);
         
         // Identity comparison: a range with the same name but on another sheet is skipped.
         if (range == listener) {
            try {
               // Creates a query if needed; a failure is swallowed and the range stays unattached.
               dataRangeCollection.setDataQuery(range, getDataQuery(true));
               return;
            }
            catch (F1Exception e) {
               return;
            }
         }
      }
   }
   
   /**
    * Reinitializes this <code>Source</code> object.
    */
   protected void reset() {
      // The query's own settings are not touched; subclasses reset those.
      refreshIndex = -1;
      enableSourceRemovalBeforeSave = false;
      codePage = 0;
      enableBackgroundRefresh = true;
   }
   
   /**
    * Sets the code page of the data handler, if there is one.
    *
    * @param codePage the code page that translates between char and byte.
    */
   public void setCodePage(short codePage) {
      Handler handler = getDataHandler();
      
      // Without a handler the call does nothing and the book is not marked changed.
      if (handler != null) {
         handler.setCodePage(codePage);
         markBookChanged();
      }
   }   
   /**
    * Sets the data type for this <code>Source</code> object.
    *
    * @param type the desired data type.
    */
   public void setDataHandler(int type)
      throws F1Exception {
      (getDataQuery(true)).setDataHandlerType(type);
   }

   /**
    * Sets whether the <code>DataQuery</code> should be refreshed in the background.
    * The default value is <code>true</code>.
    *
    * @param enable <code>true</code> to enable background refresh.
    */
   public void setEnableBackgroundRefresh(boolean enable) {
      enableBackgroundRefresh = enable;
   }

   /**
    * Sets whether the <code>DataQuery</code> is refreshed when the <code>Book</code> 
    * containing the <code>Source</code> is opened.
    *
    * @param refreshOnOpen <code>true</code> if the <code>DataQuery</code> is refreshed 
    * when the <code>Book</code> containing the <code>Source</code> is opened; 
    * <code>false</code> otherwise.
    */
   public void setEnableRefreshOnFileOpen(boolean refreshOnOpen) {
           (getDataQuery(true)).setEnableRefreshOnFileOpen(refreshOnOpen);
   }

    /**
    * Sets whether <code>Source</code> is removed before the
    * <code>Book</code> is saved. The default value is <code>false</code>.
    *
    * @param enableSourceRemoval <code>true</code> if <code>Source</code> is removed 
    * before the <code>Book</code> is saved; 
    * <code>false</code> otherwise.
    */
   public void setEnableSourceRemovalBeforeSave(boolean enableSourceRemoval) {
      enableSourceRemovalBeforeSave = enableSourceRemoval;
      markBookChanged();
   }

   /**
    * Sets the specified option on the intermediate XML used to refresh
    * the <code>DataRange</code>.
    *
    * @param name the name of the option.
    * @param value the value of the option.
    */
   public void setIntermediateXmlOption(String name, String value)
      throws F1Exception {
      getDataQuery(true).setIntermediateXmlOption(name, value);
   }

   /**
    * Marks the book as changed while holding the book's lock.
    */
   public void markBookChanged() {
      // The release in finally means an exception from markChanged still frees the lock.
      book.getLock();

      try {
         book.markChanged(true);
      }
      finally {
         book.releaseLock();
      }
   }

   /**
    * Sets the name of this <code>Source</code> object. Note that the <code>name</code>
    * parameter is case insensitive.
    *
    * @param name the new name for this <code>Source</code>.
    *
    * @exception com.zenvarix.util.F1Exception if the name is rejected.
    */
   public void setName(String name)
      throws F1Exception {
      // Only a real rename is validated, so a change of case alone does not collide with this
      // source's own name.
      if (!name.equalsIgnoreCase(this.name))
         registerName(name);
      this.name = name;
      markBookChanged();
   }

   /**
    * Sets the index of the auto-refresh thread. The value is clamped
    * to the range -1 to 128.
    *
    * @param refreshIndex the index of the auto-refresh thread.
    */
   public void setRefreshIndex(int refreshIndex) {
      // Clamps to -1 to 128: 200 becomes 128 and -5 becomes -1.
      this.refreshIndex = Math.max(Math.min(refreshIndex, 128), -1);
      markBookChanged();
   }

   /**
    * Enables or disables the listeners of this source. Listeners are enabled by default.
    * 
    * @param enable If the parameter is <code>true</code>, it enables the listeners of this source.
    * If it is <code>false</code>, it disables them.
    */
   public void setListenersEnabled(boolean enable) {
      listenersEnabled = enable;
   }

   /**
    * Detaches a <code>DataRange</code> from this <code>Source</code>.
    * 
    * @param range The DataRange to detach.
    */   
   public void unregisterDataRangeListener(DataRange range) {
      int sheetCount = book.getSheetCount();
      String name = range.getName();
      
      for (int i = 0; i < sheetCount; i++) {
         DataRangeCollection dataRangeCollection = book.getSheet(i).getDataRangeCollection();
         DataRange listener = dataRangeCollection.find(name);
         
         if (range == listener) {
            try {
               // Passing null detaches the range from its query; errors are swallowed.
               dataRangeCollection.setDataQuery(range, null);
               return;
            }
            catch (F1Exception e) {
               return;
            }
         }
      }
   }
}
