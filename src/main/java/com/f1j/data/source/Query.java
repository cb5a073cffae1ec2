package com.f1j.data.source;

/**
 * A source that takes its query text and connection parameters directly, as the older
 * workbook records store them.
 */
public interface Query {

   /**
    * Used for the older workbook records, which store the query text and connection parameters
    * directly.
    */
   public void setQuery(String query);

   public void setConnectionParameters(String connectionParameters);
}
