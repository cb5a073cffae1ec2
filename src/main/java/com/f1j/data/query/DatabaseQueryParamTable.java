package com.f1j.data.query;

import com.zenvarix.util.F1Exception;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An implementation of <code>DatabaseQueryParamCollection</code> that uses a hash table
 * keyed by parameter index.
 *
 * @see DatabaseQueryParamCollection
 */
public class DatabaseQueryParamTable implements DatabaseQueryParamCollection {
   /**
    * Maps an Integer index to a DatabaseQueryParamImpl; at most one parameter per index.
    */
   protected Hashtable parameters;

   /**
    * Constructor for this class.
    */
   DatabaseQueryParamTable() {
      parameters = new Hashtable();
   }

   /**
    * Adds an input parameter to the list of parameters that will be supplied to the query.
    * A parameter with the same index is replaced.
    *
    * @param index The index of the parameter.
    *
    * @param type The parameter type, corresponding to one of the java.sql.Types values.
    *
    * @param value The parameter value.
    *
    * @see java.sql.Types
    */
   public void addInputParameter(int index, int type, String value) {
      addInputParameter(index, type, value, null);
   }

   /**
    * Adds an input parameter to the list of parameters that will be supplied to the query.
    * A parameter with the same index is replaced.
    *
    * @param index The index of the parameter.
    *
    * @param type The parameter type, corresponding to one of the java.sql.Types values.
    *
    * @param value The parameter value.
    *
    * @param name The name of the parameter.
    *
    * @see java.sql.Types
    */
   public void addInputParameter(int index, int type, String value, String name) {
      putParameter(index, type, 1, value, name);
   }

   /**
    * A helper method that adds a parameter to the table. A negative index is
    * ignored; a name that is empty after trimming is stored as <code>null</code>.
    *
    * @param index Index of the parameter.
    *
    * @param type The parameter type, corresponding to one of the java.sql.Types values.
    *
    * @param flags The flags describing the parameter (1 for input, 2 for output).
    *
    * @param value An optional value for the parameter.
    *
    * @param name An optional name of the parameter.
    *
    * @see java.sql.Types
    */
   protected void putParameter(int index, int type, int flags, String value, String name) {
      // A negative index is silently dropped, with no exception.
      if (index < 0)
         return;

      // Whitespace-only names become null, so "  " and no name behave the same.
      if (name != null) {
         name = name.trim();
         if (name.length() == 0)
            name = null;
      }

      Integer i = new Integer(index);
      DatabaseQueryParamImpl param = new DatabaseQueryParamImpl(i, type, flags, value, name);
      // The remove before put replaces any parameter at this index, input or output.
      if (parameters.containsKey(i))
         parameters.remove(i);
      parameters.put(i, param);
   }

   /**
    * Clears the output parameter information.
    */
   public void clearOutputParameterInfo() {
      // Removes only the first output parameter found; setOutputParameterInfo keeps at most one.
      Enumeration e = parameters.keys();
      while (e.hasMoreElements()) {
         Object key = e.nextElement();
         if (((DatabaseQueryParameter) parameters.get(key)).isOutputParameter()) {
            parameters.remove(key);
            // Stop here: removing from the Hashtable while enumerating further is not relied on.
            break;
         }
      }
   }

   /**
    * Retrieves an array of query parameters ordered by index.
    *
    * @return The array of query parameters, or <code>null</code> if there are none.
    *
    * @exception com.zenvarix.util.F1Exception if a parameter index is not smaller than
    * the number of parameters, that is, if a gap exists between the indexes.
    */
   public DatabaseQueryParameter[] get()
      throws F1Exception {
      DatabaseQueryParameter temp;
      // Indexes must be dense from 0 to size-1. For indexes {0, 1, 3} the array has length 3 and
      // index 3 throws; an index below size that is never filled stays null.
      DatabaseQueryParameter[] result = new DatabaseQueryParameter[parameters.size()];

      Enumeration e = parameters.elements();
      while (e.hasMoreElements()) {
         temp = (DatabaseQueryParameter) e.nextElement();
         int index = temp.getIndex();
         if (index >= result.length)
            throw new F1Exception((short) 46);

         result[temp.getIndex()] = temp;
      }

      // An empty table returns null rather than a zero-length array.
      return result.length > 0 ? result : null;
   }

   /**
    * Retrieves the number of input parameters in the table.
    *
    * @return The number of input parameters.
    */
   public int getInputParameterCount() {
      int count = 0;
      Enumeration e = parameters.keys();
      while (e.hasMoreElements()) {
         Object key = e.nextElement();
         DatabaseQueryParameter param = (DatabaseQueryParameter) parameters.get(key);
         if (param.isInputParameter())
            count++;
      }

      return count;
   }

   /**
    * Retrieves the output parameter.
    *
    * @return The output parameter, or <code>null</code> if there is none.
    */
   public DatabaseQueryParameter getOutputParameter() {
      DatabaseQueryParameter oparam = null;
      Enumeration e = parameters.keys();
      while (e.hasMoreElements()) {
         Object key = e.nextElement();
         DatabaseQueryParameter param = (DatabaseQueryParameter) parameters.get(key);
         if (param.isOutputParameter()) {
            oparam = param;
            break;
         }
      }

      return oparam;
   }

   /**
    * Retrieves a parameter by index.
    *
    * @return The parameter, or <code>null</code> if there is none with that index.
    */
   public DatabaseQueryParameter getParameter(int index) {
      return (DatabaseQueryParameter) parameters.get(new Integer(index));
   }

   /**
    * Checks for the presence of any input parameters.
    *
    * @return <code>true</code> if an input parameter exists;
    * <code>false</code>, otherwise.
    */
   public boolean isContainsInputParameters() {
      Enumeration e = parameters.keys();
      while (e.hasMoreElements()) {
         Object key = e.nextElement();
         DatabaseQueryParameter param = (DatabaseQueryParameter) parameters.get(key);
         if (param.isInputParameter())
            return true;
      }

      return false;
   }

   /**
    * Checks for the presence of the output parameter.
    *
    * @return <code>true</code> if the output parameter exists;
    * <code>false</code>, otherwise.
    */
   public boolean isContainsOutputParameter() {
      if (getOutputParameter() == null)
         return false;

      return true;
   }

   /**
    * Removes a parameter.
    *
    * @param index The index of the parameter.
    */
   public void removeParameter(int index) {
      parameters.remove(new Integer(index));
   }

   /**
    * Sets the output parameter information, replacing any existing output parameter.
    *
    * @param index The index of the parameter.
    *
    * @param type The type of the output parameter.
    */
   public void setOutputParameterInfo(int index, int type) {
      setOutputParameterInfo(index, type, null);
   }

   /**
    * Sets the output parameter information, replacing any existing output parameter.
    *
    * @param index The index of the parameter.
    *
    * @param type The type of the output parameter.
    *
    * @param name The name of the parameter.
    */
   public void setOutputParameterInfo(int index, int type, String name) {
      // Clearing first ensures only one output parameter exists, even when the index changes.
      clearOutputParameterInfo();
      // Flag 2 marks an output parameter; its value is always null.
      putParameter(index, type, 2, null, name);
   }
}
