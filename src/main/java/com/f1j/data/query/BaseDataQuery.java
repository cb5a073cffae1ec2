package com.f1j.data.query;

import com.f1j.data.Constants;
import com.f1j.data.DataQueryCollectionImpl;
import com.f1j.data.DataRange;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.Handler;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.handler.ResultSet;
import com.f1j.data.handler.XML;
import com.f1j.data.source.Source;
import com.f1j.data.source.SourceImpl;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * An internal base class for <code>DataQuery</code> implementations
 *
 * @see DataQuery
 */
public abstract class BaseDataQuery extends Obj implements DataQuery, Constants {
   /**
    * Shared fallback for every query's option set: each instance wraps it as defaults, so a put on
    * an instance never alters these values and removing an instance key falls back to them.
    */
   private static Properties defaultOptions = new Properties();

   private boolean enabled = true;

   protected Source source;

   private ObjArray rangeList;

   /**
    * Index into handlers, or -1 when no data type is chosen; getDataHandler relies on -1 meaning
    * "none".
    */
   private int handlerType;

   /**
    * Indexed by data type 0 to 4; slot 1 is never filled here, so type 1 yields a null handler.
    */
   private Handler[] handlers;

   private String name;

   /**
    * Kept in -1 to 128 by setRefreshIndex; -1 is the value after construction and reset.
    */
   private int refreshIndex;

   private boolean enableRefreshOnFileOpen;

   /**
    * Created with defaultOptions as its defaults, so getProperty sees the static values unless
    * overridden.
    */
   protected Properties intermediateXmlOptions;

   static {
      defaultOptions.put("SchemaVersion", "900");
      defaultOptions.put("IncludeColumnLabel", "true");
      defaultOptions.put("IncludeTableName", "true");
      defaultOptions.put("EnableGrouping", "true");
   }

   /**
    * Creates a new <code>BaseDataQuery</code> with the specified <code>Source</code>.
    *
    * @param name the name of this <code>BaseDataQuery</code>; it is validated
    * against the data query collection of <code>source</code>.
    * @param source the <code>Source</code> to be associated with this
    * <code>BaseDataQuery</code>.
    *
    * @exception com.zenvarix.util.F1Exception if <code>source</code> is <code>null</code>
    * or the name is rejected by the data query collection.
    */
   public BaseDataQuery(String name, Source source)
      throws F1Exception {
      // The null check must come before validateName, which dereferences source.
      if (source == null)
         throw new F1Exception((short) 2);

      ((DataQueryCollectionImpl) source.getDataQueryCollection()).validateName(name);

      this.name = name;
      this.source = source;
      this.handlerType = -1;
      this.enableRefreshOnFileOpen = false;
      // A fresh Properties per instance keeps option changes from leaking between queries.
      this.intermediateXmlOptions = new Properties(defaultOptions);
      this.refreshIndex = -1;
      rangeList = new ObjArray(256);

      // Five slots match the 0 to 4 range checked in setDataHandlerType.
      handlers = new Handler[5]; 
      for (int i = 0 ; i < handlers.length ; i++)
         handlers[i] = null;

      handlers[0] = new ResultSet();
      handlers[2] = new DelimitedText();
      handlers[4] = new PositionalText();
      handlers[3] = new XML();
   }

   /**
    * Checks to see if a given name is unused in the <code>DataRange</code>'s
    * associated with this <code>BaseDataQuery</code> object.
    *
    * @param name the name to check for usage.
    *
    * @exception com.zenvarix.util.F1Exception if the name is already used.
    */
   private void checkNameUnused(String name)
      throws F1Exception {
      // Reads the backing array and size directly; only the first size entries are live.
      Obj[] elements = rangeList.items;
      int size = rangeList.count;

      for (int i = 0; i < size; i++) {
         // Case-insensitive, so "Range1" and "RANGE1" count as the same name.
         if (((DataRange) elements[i]).getName().equalsIgnoreCase(name))
            throw new F1Exception((short) 57);
      }
   }

   /**
    * Retrieves the <code>com.f1j.data.handler.Handler</code> interface for this data type.
    * If the data type is not specified, it returns <code>null</code>.
    *
    * @see com.f1j.data.handler.Handler
    */
   public Handler getDataHandler() {
      // With -1 this returns null instead of indexing the array out of bounds.
      if (handlerType == -1)
         return null;
      else
         return handlers[handlerType];
   }

   /**
    * Returns the data type of the <code>DataQuery</code>.
    */
   public int getDataHandlerType() {
      return handlerType;
   }

   /**
    * Retrieves an array of <code>DataRange</code>s from this <code>BaseDataQuery</code> object.
    *
    * @return array of <code>DataRange</code>s from this <code>DataQuery</code>.
    */
   public DataRange[] getDataRanges() {
      // Builds a new array each call, so callers can change it without touching rangeList.
      DataRange[] cp = new DataRange[rangeList.count];
      
      for (int i = 0; i < cp.length; i++) {
         cp[i] = (DataRange) rangeList.items[i];
      }

      return cp;
   }

   /**
    * Retrieves the <code>Source</code> attached to this <code>BaseDataQuery</code> object.
    *
    * @return the <code>Source</code> object attached to this <code>BaseDataQuery</code>.
    */
   public Source getDataSource() {
      return source;
   }

   /**
    * Retrieves the grouping columns. This base class always returns <code>null</code>.
    *
    * @return <code>null</code>.
    */
   public int[] getGroupingColumns() {
      return null;
   }

   /**
    * Retrieves the value of an XML option.
    * 
    * @param name the option for which to retrieve the value.
    * @return the value of the option.
    */
   public String getIntermediateXmlOption(String name) {
      return intermediateXmlOptions.getProperty(name);
   }

   /**
    * Retrieves a copy of the intermediate XML options.
    *
    * @return a <code>Properties</code> object representing the intermediate XML options.
    */
   public Properties getIntermediateXmlOptions() {
      // Returns a clone so callers cannot change this query's options; values held only in
      // defaultOptions stay reachable through the clone's defaults.
      return (Properties) intermediateXmlOptions.clone();
   }

   /**
    * Retrieves the name of this <code>BaseDataQuery</code> object.
    *
    * @return <code>String</code> name of this <code>BaseDataQuery</code>.
    */
   public String getName() {
      return name;
   }

   /**
    * Retrieves the index of the auto-refresh thread.
    *
    * @return <code>int</code> index of the auto-refresh thread
    * for this <code>BaseDataQuery</code> object.
    */
   public int getRefreshIndex() {
      return refreshIndex;
   }

   /**
    * Retrieves whether the <code>DataQuery</code> is refreshed when the <code>Book</code>
    * containing the <code>Source</code> is opened. The default value is <code>false</code>.
    *
    * @return <code>true</code> if this <code>DataQuery</code> is refreshed when the book 
    * containing the <code>Source</code> is opened; <code>false</code>, otherwise.
    */
   public boolean isEnableRefreshOnFileOpen() {
      return enableRefreshOnFileOpen;
   }

   /**
    * Checks to see if this <code>BaseDataQuery</code> object is listening for the
    * specified <code>DataRange</code>.
    *
    * @param range the specified <code>DataRange</code> object to check against
    * 
    * @return <code>true</code> if this <code>BaseDataQuery</code> object is listening for the specified <code>DataRange</code>.
    */
   public boolean isListening(DataRange range) {
      Obj[] elements = rangeList.items;
      int size = rangeList.count;

      for (int i = 0; i < size; i++) {
         // Identity comparison: an equal-named but distinct DataRange does not match.
         if ((DataRange) elements[i] == range)
            return true;
      }

      return false;
   }

   /**
    * Checks to see if this <code>BaseDataQuery</code> object is listening 
    * for a <code>DataRange</code> with the specified name.
    * The name is compared case-insensitively with the value returned by
    * the <code>DataRange.getName</code> method.
    *
    * @param name to check against.
    *
    * @return <code>true</code> if this <code>BaseDataQuery</code> object is listening 
    * for the specified name.
    */
   public boolean isListening(String name) {
      Obj[] elements = rangeList.items;
      int size = rangeList.count;

      for (int i = 0; i < size; i++) {
         if (((DataRange) elements[i]).getName().equalsIgnoreCase(name))
            return true;
      }

      return false;
   }

   /**
    * Retrieves whether this <code>DataQuery</code> is enabled. The 
    * default value is <code>true</code>.
    *
    * @return <code>true</code> if this <code>DataQuery</code> is enabled.
    */
   public boolean isEnabled() {
      return enabled;
   }

   /**
    * Saves the grouping columns for this <code>DataQuery</code> as a
    * colon-separated intermediate XML option.
    *
    * @param columns <code>int[]</code> that specifies the columns on which 
    * the <code>DataQuery</code> is grouped.
    * 
    * @exception com.zenvarix.util.F1Exception if a column is less than 1.
    */
   protected void saveGroupingColumns(int[] columns)
      throws F1Exception {
      // Null or empty clears the option so parseGroupingColumns later returns null.
      if (columns == null || columns.length == 0) {
         intermediateXmlOptions.remove("GroupingColumns");
         return;
      }

      // Validation runs before anything is written, so a bad column leaves the old option intact.
      validateColumns(columns);

      // Joins with ':'; for {2, 5, 7} the stored value is "2:5:7".
      String buf = "";

      for (int i = 0; i < columns.length; i++) {
         if (i > 0)
            buf += (":");
         buf += (columns[i]);
      }

      setIntermediateXmlOption("GroupingColumns", buf);
   }

   /**
    * Refreshes this <code>DataQuery</code> object.
    *
    * @param sink the interface that is called to commit changes to the <code>Book</code>
    */
   public abstract void refresh(DataRangeSink sink) throws Exception;

   /**
    * Attaches a <code>DataRange</code> to this <code>BaseDataQuery</code>.
    *
    * @param range the <code>DataRange</code> to be attached to this <code>BaseDataQuery</code>.
    *
    * @exception com.zenvarix.util.F1Exception if the name of the <code>DataRange</code>
    * is already used within this <code>BaseDataQuery</code>.
    */
   public void addListener(DataRange range)
      throws F1Exception {
      // Rejects a duplicate name, compared case-insensitively, before the range is added.
      checkNameUnused(range.getName());
      rangeList.add((Obj) range);
   }

   /**
    * Reinitializes this <code>BaseDataQuery</code> object.
    */
   protected void reset() {
      // Code pages go back to 0 on every existing handler; the handlers themselves are kept.
      for (int i = 0 ; i < handlers.length ; i++) {
         Handler handler = handlers[i];

         if (handler != null)
            handler.setCodePage(0);
      }

      handlerType = -1;
      refreshIndex = -1;
      enableRefreshOnFileOpen = false;
      // A new Properties drops all per-instance options, including GroupingColumns; the range list
      // and the name are not reset.
      intermediateXmlOptions = new Properties(defaultOptions);
   }

   /**
    * Parses the grouping columns for this <code>DataQuery</code>.
    *
    * @return <code>int[]</code> that specifies the columns on which 
    * the <code>DataQuery</code> is grouped, or <code>null</code> if none are set.
    * 
    * @exception java.lang.NumberFormatException
    */
   protected int[] parseGroupingColumns()
      throws NumberFormatException {
      String buf = getIntermediateXmlOption("GroupingColumns");
      if (buf == null || buf.length() == 0)
         return null;

      // Reverses saveGroupingColumns: "2:5:7" gives {2, 5, 7}. A non-numeric token throws
      // NumberFormatException; empty tokens such as "2::5" are skipped by StringTokenizer.
      StringTokenizer st = new StringTokenizer(buf, ":");
      int i = 0;
      // countTokens sizes the array exactly, so the loop fills every slot.
      int count = st.countTokens();
      int[] columns = new int[count];
      while (st.hasMoreTokens()) {
         int n = Integer.parseInt(st.nextToken());
         columns[i++] = n;
      }
      return columns;
   }

   /**
    * Sets the data type of this <code>DataQuery</code> object.
    *
    * @param handlerType the desired data type, from 0 to 4.
    *
    * @exception com.zenvarix.util.F1Exception if the data handler type is not valid.
    */
   public void setDataHandlerType(int handlerType)
      throws F1Exception {
      // Only 0 to 4 are accepted; slot 1 passes this check but has no handler.
      if (handlerType < 0 || handlerType > 4)
         throw new F1Exception((short) 2);
      else
         if (handlerType == 3 && handlers[3] == null);

      this.handlerType = handlerType;
      // Any change of type marks the owning book as modified.
      notifySourceChanged();
   }

   /** 
    * Sets whether to refresh the <code>DataQuery</code> when the book containing
    * the <code>Source</code> is opened. The default value is <code>false</code>.
    *
    * @param refreshOnOpen <code>true</code> if <code>DataQuery</code> is refreshed
    * when book containing the <code>Source</code> is opened;
    * <code>false</code>, if <code>DataQuery</code> is not refreshed when
    * book containing the <code>Source</code> is opened.
    */
   public void setEnableRefreshOnFileOpen(boolean refreshOnOpen) {
      this.enableRefreshOnFileOpen = refreshOnOpen;
      notifySourceChanged();
   }

   /**
    * Grouping columns are not supported by this base class; this method always throws.
    *
    * @param columns <code>int[]</code> that specifies the columns on which 
    * the <code>DataQuery</code> is grouped.
    * 
    * @exception com.zenvarix.util.F1Exception always.
    */
   public void setGroupingColumns(int[] columns)
      throws F1Exception {
      throw new F1Exception((short) 45);
   }

   /**
    * Sets the value of an XML option.
    *
    * @param option the option for which to set the value.
    * @param value the value to assign.
    */
   public void setIntermediateXmlOption(String option, String value)
      throws F1Exception {
      intermediateXmlOptions.put(option, value);
   }

   /**
    * Called to notify the source that its data query has changed.
    */
   protected void notifySourceChanged() {
      ((SourceImpl) source).markBookChanged();
   }

   /**
    * Sets the name of this <code>BaseDataQuery</code> object.
    *
    * @param name new name for this <code>BaseDataQuery</code>.
    *
    * @exception com.zenvarix.util.F1Exception if the name is rejected by the
    * data query collection.
    */
   public void setName(String name)
      throws F1Exception {
      // Validation is skipped when only the case changes, so renaming to the same name in other
      // case does not collide with itself.
      if (!name.equalsIgnoreCase(this.name))
         ((DataQueryCollectionImpl) source.getDataQueryCollection()).validateName(name);

      this.name = name;
      notifySourceChanged();
   }

   /**
    * Sets the index of the auto-refresh thread. The value is clamped
    * to the range -1 to 128.
    *
    * @param refreshIndex the index of the auto-refresh thread.
    */
   public void setRefreshIndex(int refreshIndex) {
      // Clamps to -1 to 128: 500 becomes 128 and -7 becomes -1. Unlike the setters around it, this
      // does not mark the book changed.
      this.refreshIndex = Math.max(Math.min(refreshIndex, 128), -1);
   }

   /**
    * Enables or disables this <code>DataQuery</code>.
    *
    * @param enabled <code>true</code> enables the <code>DataQuery</code>;
    * <code>false</code> disables it.
    */
   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * Detaches a <code>DataRange</code> from this <code>BaseDataQuery</code>.
    *
    * @param range the DataRange to be detached from this <code>BaseDataQuery</code>.
    */
   public void removeListener(DataRange range) {
      // Checks membership first so an unknown range is a no-op.
      if (isListening(range))
         rangeList.remove((Obj) range);
   }

   /**
    * Checks for invalid grouping columns.
    *
    * @param columns The columns on which the data is grouped.
    * 
    * @exception com.zenvarix.util.F1Exception if a column is less than 1.
    */
   protected void validateColumns(int[] columns)
      throws F1Exception {
      for (int i = 0; i < columns.length; i++) {
         // Columns are 1-based; 0 or a negative value is rejected.
         if (columns[i] < 1)
            throw new F1Exception((short) 2);
      }
   }
}
