package com.f1j.data.source;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataRange;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.handler.Handler;
import com.zenvarix.util.F1Exception;

import java.util.Properties;

/**
 * The <code>Source</code> interface specifies the required behavior for a source.
 *
 * <p>A <code>Source</code> object can be attached to a <code>DataRange</code>. The
 * <code>Source</code> is used to refresh the <code>DataRange</code>.
 *
 *@see BookImpl#getDataSourceCollection
 *@see DataQuery
 *@see Handler
 */
public interface Source {

   /**
    * Retrieves the code page that translates between <code>char</code> and <code>byte</code>.
    *
    * @return the code page that translates between <code>char</code> and <code>byte</code>.
    */
   public abstract short getCodePage();

   /**
    * Retrieves the data handler for this <code>Source</code>.
    *
    * @return the <code>com.f1j.data.handler.Handler</code> interface for this
    * data type. If the data type is not specified, it returns <code>null</code>.
    *
    *@see com.f1j.data.handler.Handler
    */
   public abstract Handler getDataHandler();

   /**
    * Returns the data type of the <code>Source</code>.
    */
   public abstract int getDataHandlerType();

   /**
    * Retrieves the <code>DataQueryCollection</code> of this <code>Source</code>.
    *
    * @return the <code>DataQueryCollection</code> interface.
    *
    *@see DataQueryCollection
    */
   public abstract DataQueryCollection getDataQueryCollection();

   /**
    * Retrieves an array of <code>DataRange</code>s in which this <code>Source</code>
    * participates. If no <code>DataRange</code> participates, a blank array is returned.
    *
    * @return the array of <code>DataRange</code>s in which this <code>Source</code> participates.
    */
   public abstract DataRange[] getDataRanges();

   /**
    * Retrieves the option currently set on the intermediate XML used to refresh
    * the <code>DataRange</code>.
    *
    * @param name the name of the option.
    *
    * @return the option currently set on the intermediate XML used to refresh
    *         the <code>DataRange</code>.
    */
   public abstract String getIntermediateXmlOption(String name);

   /**
    * Retrieves a copy of the options set on the intermediate XML used to refresh
    * the <code>DataRange</code>.
    *
    * @return a <code>Properties</code> object representing the intermediate
    *         XML options.
    */
   public abstract Properties getIntermediateXmlOptions();

   /**
    * Retrieves the name of this <code>Source</code> object.
    *
    * <p>The string returned by this method is case&nbsp;insensitive.
    *
    * @return the name of this <code>Source</code> object.
    */
   public abstract String getName();

   /**
    * Retrieves the index of the auto-refresh thread.
    *
    * @return the index of the auto-refresh thread for this <code>Source</code> object.
    */
   public abstract int getRefreshIndex();

   /**
    * Retrieves whether the <code>DataQuery</code> objects are refreshed in
    * the background.
    *
    * @return <code>true</code> if background refresh is enabled.
    */
   public abstract boolean isEnableBackgroundRefresh();

   /**
    * Retrieves whether the <code>DataQuery</code> is refreshed when the
    * book containing the Source is opened.
    *
    * @return <code>true</code> if the <code>DataQuery</code> is refreshed
    *         when the <code>Book</code> containing <code>Source</code> is opened,
    *         or <code>false</code> if it is not refreshed.
    */
   public abstract boolean isEnableRefreshOnFileOpen();

   /**
    * Retrieves whether the <code>Source</code> is removed before the
    * <code>Book</code> is saved.
    *
    * @return <code>true</code> if the <code>Source</code> is removed
    * before the <code>Book</code> is saved.
    */
   public abstract boolean isEnableSourceRemovalBeforeSave();

   /**
    * Checks to see if the specified <code>DataRange</code> is participating 
    * in this <code>Source</code> object.
    *
    * @param range the specified <code>DataRange</code> object to check against.
    *
    * @return <code>true</code> if the specified <code>DataRange</code> is 
    * participating in this <code>Source</code> object.
    */
   public abstract boolean isListening(DataRange range);

   /**
    * Refreshes this <code>Source</code> object.
    *
    * @param sink the interface that is called to commit changes to the <code>Book</code>.
    */
   public abstract void refresh(DataRangeSink sink)
      throws Exception;

   /**
    * Attaches a <code>DataRange</code> to this <code>Source</code>.
    *
    * @param range the <code>DataRange</code> to be attached to
    * this <code>Source</code>.
    */
   public abstract void registerDataRangeListener(DataRange range);

   /**
    * Sets the code page that translates between <code>char</code> and <code>byte</code>.
    * 
    * @param codePage the code page that translates between <code>char</code> and <code>byte</code>.
    */
   public abstract void setCodePage(short codePage);

   /**
    * Sets the data type for this <code>Source</code> object.
    *
    * @param type the desired data type.
    *
    * @exception com.zenvarix.util.F1Exception if the data type is not valid.
    */
   public abstract void setDataHandler(int type)
      throws F1Exception;

   /**
    * Sets whether the <code>DataQuery</code> should be refreshed in the background.
    *
    * @param enable <code>true</code> to enable background refresh.
    */
   public abstract void setEnableBackgroundRefresh(boolean enable);

   /**
    * Sets whether the <code>DataQuery</code> is refreshed when the <code>Book</code>
    * containing the <code>Source</code> is opened.
    *
    * @param enable <code>true</code> to refresh when the <code>Book</code>
    * is opened.
    */
   public abstract void setEnableRefreshOnFileOpen(boolean enable);

   /**
    * Sets whether the <code>Source</code> is removed before the
    * <code>Book</code> is saved.
    *
    * @param enable <code>true</code> to remove the <code>Source</code>
    * before the <code>Book</code> is saved.
    */
   public abstract void setEnableSourceRemovalBeforeSave(boolean enable);

   /**
    * Sets the specified option on the intermediate XML used to refresh
    * the <code>DataRange</code>.
    * 
    * @param name the name of the option.
    * @param value the value of the option.
    */
   public abstract void setIntermediateXmlOption(String name, String value)
      throws F1Exception;

   /**
    * Sets the name of this <code>Source</code> object. Note that
    * the <code>name</code> parameter is case insensitive.
    *
    * @param name new name for this <code>Source</code> object.
    *
    * @exception com.zenvarix.util.F1Exception if the name is rejected.
    */
   public abstract void setName(String name)
      throws F1Exception;

   /**
    * Sets the index of the auto-refresh thread.
    *
    * @param refreshIndex the index of the auto-refresh thread.
    */
   public abstract void setRefreshIndex(int refreshIndex)
      throws F1Exception;


   /**
    * Detaches a <code>DataRange</code> from this <code>Source</code>.
    *
    * @param range the <code>DataRange</code> to be detached from
    * this <code>Source</code>.
    */
   public abstract void unregisterDataRangeListener(DataRange range);
}
