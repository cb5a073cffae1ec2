/*
 * Directory chosen by the "__1252" name. It loads TextConverter's "__1252" variant when one
 * exists, and otherwise falls back to Directory's plain class lookup.
 */
package com.zenvarix.util;

public class Directory__1252 extends Directory {
   public Class findLocalizedClass(String className) {
      Class result = findLocalizedClass(className, s_listTextConverter, "__1252", null, null);
      if (result == null) {
         result = super.findLocalizedClass(className);
      }

      return result;
   }
}
