package com.f1j.data.source;

/**
 * A {@link Query} whose text holds {@code ?} markers that take parameters.
 */
public interface ParameterizedQuery extends Query {

   /**
    * The index counts the query's ? markers.
    */
   public void setParameter(int index, int type, String value);
}
