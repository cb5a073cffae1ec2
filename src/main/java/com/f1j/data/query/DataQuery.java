package com.f1j.data.query;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.handler.Handler;
import com.f1j.data.source.Source;
import com.zenvarix.util.F1Exception;

import java.util.Properties;

/**
 * Contract shared by all query types: refresh reads from the data source and passes the data
 * through the data handler into the writer.
 */
public interface DataQuery {

  /**
   * Confirms if this query is listening to <code>filePath</code>.
   * @param filePath URL
   * @return boolean
   */
  boolean isListening(String filePath);
  /**
   * Confirms if this query is listening to <code>range</code>.
   * @param range range
   * @return boolean
   */
  boolean isListening(DataRange range);

  /**
   * Gets dataHandler type for this source.
   * @return dataHandler type
   * @see com.f1j.data.handler.Handler
   */
  int getDataHandlerType();

  /**
   * Sets dataHandler type for this source.
   * @param type type
   * @throws F1Exception on failure.
   */
  void setDataHandlerType(int type) throws F1Exception;

  /**
   * Gets dataHandler for this source.
   * @return Handler dataHandler
   * @see com.f1j.data.handler.Handler
   */
  Handler getDataHandler();

  /**
   * Gets dataSource for this source.
   * @return Source dataSource
   * @see com.f1j.data.source.Source
   */
  Source getDataSource();

  /**
   * Sets the grouping columns.
   * @param groupingColumns Grouping columns.
   * @throws F1Exception on failure.
   */
  void setGroupingColumns(int[] groupingColumns) throws F1Exception;

  /**
   * Get the grouping columns.
   * @return int[] The grouping columns.
   */
  int[] getGroupingColumns();

  /**
   * Refreshes this range.
   */
  void refresh(DataRangeSink writer) throws Exception;
  String getName();
  void setName(String name) throws F1Exception;
  /**
   * Gets data ranges for this source.
   * @return DataRanges
   * @see com.f1j.data.DataRange
   */
  DataRange[] getDataRanges();

  /**
   * Options are name/value strings. getIntermediateXmlOptions returns the whole set as Properties.
   */
  void setIntermediateXmlOption(String optName, String optVal) throws F1Exception;
  public String getIntermediateXmlOption(String optName);
  public Properties getIntermediateXmlOptions();
  
  public boolean isEnableRefreshOnFileOpen();
  public void setEnableRefreshOnFileOpen(boolean value);
  
  int getRefreshIndex();
  void setRefreshIndex(int index);
}
