package com.f1j.data.query;

/**
 * An implementation of the <code>DatabaseQueryParameter</code> interface.
 *
 * This class describes an input or output parameter for a database query.
 *
 * @see DatabaseQueryParameter
 */
public class DatabaseQueryParamImpl implements DatabaseQueryParameter {
   protected int index;
   protected int type;
   protected String name;
   protected String value;
   /**
    * Bit 1 is input and bit 2 is output; a value of 3 would count as both.
    */
   protected int flags;

   /**
    * Specifies a parameter for the data query.
    *
    * @param index The parameter's index.
    *
    * @param type The parameter's type, corresponding to one of the JDBC <code>Types</code> values.
    *
    * @param flags 1 for an input parameter, 2 for an output parameter.
    *
    * @param value The value for the parameter.
    *
    * @param name The optional name of the parameter.
    *
    * @see java.sql.Types
    */
   public DatabaseQueryParamImpl(int index, int type, int flags, String value, String name) {
      this.index = index;
      this.type = type;
      this.name = name;
      this.value = value;
      this.flags = flags;
   }

   /**
    * Returns the index of the parameter.
    *
    * @return The index.
    */
   public int getIndex() {
      return index;
   }

   /**
    * Returns the optional name of the parameter.
    *
    * @return The name.
    */
   public String getName() {
      return name;
   }

   /**
    * Returns the parameter type, corresponding to one of the JDBC Type values.
    *
    * @return The parameter type.
    *
    * @see java.sql.Types
    */
   public int getType() {
      return type;
   }

   /**
    * Returns the parameter value.
    *
    * @return The value.
    */
   public String getValue() {
      return value;
   }

   /**
    * Returns whether the parameter is an input parameter.
    *
    * @return <code>true</code> if the parameter is an input parameter;
    * <code>false</code>, otherwise.
    */
   public boolean isInputParameter() {
      // Tests bit 1 only, so other bits do not affect the result.
      return (flags & 1) == 0 ? false : true;
   }

   /**
    * Returns whether the parameter is an output parameter.
    *
    * @return <code>true</code> if the parameter is an output parameter;
    * <code>false</code>, otherwise.
    */
   public boolean isOutputParameter() {
      return (flags & 2) == 0 ? false : true;
   }
}
