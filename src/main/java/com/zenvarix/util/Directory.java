/*
 * Maps a locale id or code page to a Directory instance that can locate localized variants of
 * classes by name. getDirectory turns id 0 into the default. Under a lock on the shared cache it
 * either returns a cached instance or loads the most specific subclass it can find. It tries names
 * built from the language, then the code page, then the code-page family, and finally uses
 * Directory itself. Subclasses such as Directory__1252 override findLocalizedClass through the
 * list-based helper to substitute suffixed class names.
 */
package com.zenvarix.util;

public class Directory extends LocaleObj {
   /**
    * Class-name lists matched by exact string against the name passed to the list-based
    * findLocalizedClass.
    */
   protected static final String[] s_listTextConverter = new String[]{"com.zenvarix.util.TextConverter"};
   protected static final String[] s_listSortTable = new String[]{"com.zenvarix.util.WeightTable"};
   protected static final String[] s_listEnabled = new String[]{"com.f1j.calc.Resources", "com.f1j.spreadsheet.pvt.Resources", "com.f1j.stdgui.pvt.Resources", "com.zenvarix.util.pvt.Resources"};
   protected static final String[] s_listTranslated = new String[]{"com.grid.chart.Resources", "com.grid.mvc.Resources", "com.f1j.spreadsheet.Resources", "com.f1j.stdgui.Resources", "com.zenvarix.util.Resources"};
   private static int s_nObjType = LocaleObj.getNextObjType();
   /**
    * Directories created so far; getDirectory does every lookup and insertion while synchronized
    * on this object, so two threads missing on one id cannot both add an instance.
    */
   private static LocaleObjCache s_cache = new LocaleObjCache(4);
   /**
    * Resolved lazily on first use in getDirectory and reused as the base of every candidate class
    * name.
    */
   static Class directoryClass;

   /**
    * Both ids start at 0; getDirectory overwrites them with the requested id before caching.
    */
   public Directory() {
      super(s_nObjType, 0, 0);
   }

   public final Class findLocalizedClass(Class cls) {
      return this.findLocalizedClass(cls.getName());
   }

   /**
    * Default lookup ignores localization: it returns the named class itself, or null when loading
    * throws any exception.
    */
   public Class findLocalizedClass(String className) {
      try {
         return Class.forName(className);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * The primary list wins: a listed name gets primarySuffix appended, e.g.
    * "com.zenvarix.util.TextConverter" plus "__1252". A failed load is swallowed and the secondary
    * list is tried next. Null means neither list produced a class.
    */
   protected static final Class findLocalizedClass(String className, String[] primaryList, String primarySuffix, String[] secondaryList, String secondarySuffix) {
      try {
         if (isInList(className, primaryList)) {
            return Class.forName(className + primarySuffix);
         }
      } catch (Exception e) {
      }

      try {
         if (secondaryList != null && isInList(className, secondaryList)) {
            return Class.forName(className + secondarySuffix);
         }
      } catch (Exception e) {
      }

      return null;
   }

   public static Directory getDirectory(int lcid) {
      if (lcid == 0) {
         lcid = Locale.s_localeInfoFactory.getDefault();
      }

      Class directoryImpl = null;
      LocaleObj cached;
      Directory directory;
      synchronized(s_cache) {
         // The id is used as both lookup keys, matching the two ids set on a new instance before
         // it is added.
         cached = s_cache.get(lcid, lcid);
         // The first name that loads wins, in order: "_oem_" plus language, "_" plus language,
         // "__" plus code page, then the family suffix. Each later step runs only while nothing
         // has loaded yet.
         if (cached == null) {
            // language-specific classes are only tried for ids without flag bits in the top nibble
            try {
               if ((lcid & 0xf0000000) == 0) {
                  directoryImpl = Class.forName((directoryClass != null ? directoryClass : (directoryClass = classForName("com.zenvarix.util.Directory"))).getName() + "_oem_" + Locale.getLanguage(lcid));
               }
            } catch (Exception e) {
               directoryImpl = null;
            }

            try {
               if (directoryImpl == null && (lcid & 0xf0000000) == 0) {
                  directoryImpl = Class.forName((directoryClass != null ? directoryClass : (directoryClass = classForName("com.zenvarix.util.Directory"))).getName() + "_" + Locale.getLanguage(lcid));
               }
            } catch (Exception e) {
               directoryImpl = null;
            }

            try {
               if (directoryImpl == null) {
                  directoryImpl = Class.forName((directoryClass != null ? directoryClass : (directoryClass = classForName("com.zenvarix.util.Directory"))).getName() + "__" + Integer.toString(Locale.getCodePage(lcid)).trim());
               }
            } catch (Exception e) {
               directoryImpl = null;
            }

            try {
               if (directoryImpl == null) {
                  // getFamilyExtension returns null for an unknown family, so the name ends in
                  // "null", loading fails and the fallback below is used.
                  directoryImpl = Class.forName((directoryClass != null ? directoryClass : (directoryClass = classForName("com.zenvarix.util.Directory"))).getName() + getFamilyExtension(Locale.getFamily(Locale.getCodePage(lcid))));
               }
            } catch (Exception e) {
               directoryImpl = null;
            }

            if (directoryImpl == null) {
               directoryImpl = directoryClass != null ? directoryClass : (directoryClass = classForName("com.zenvarix.util.Directory"));
            }

            try {
               // Any instantiation failure falls back to a plain Directory, so this path never
               // yields null.
               directory = (Directory)directoryImpl.newInstance();
            } catch (Exception e) {
               directory = new Directory();
            }

            directory.m_lcidUI = lcid;
            directory.m_lcidFormat = lcid;
            s_cache.add(directory);
         } else {
            directory = (Directory)cached;
         }
      }

      return directory;
   }

   /**
    * Flag 0x10000000 gives the id a nonzero top nibble, which skips the language-based classes.
    * The mask keeps the code page as an unsigned 16-bit value.
    */
   public static Directory getDirectory(short codePage) {
      if (codePage == 0) {
         codePage = Locale.getCodePage(Locale.s_localeInfoFactory.getDefault());
      }

      if (codePage == 0) {
         codePage = Locale.getCodePage(Locale.s_localeInfoFactory.getDefault());
      }

      return getDirectory(0x10000000 | codePage & 0xffff);
   }

   /**
    * Family numbers 1 to 7 map to suffixes beginning with three underscores; any other value
    * returns null.
    */
   protected static String getFamilyExtension(short family) {
      switch(family) {
      case 1:
         return "___we";
      case 2:
         return "___pe";
      case 3:
         return "___fe";
      case 4:
         return "___me";
      case 5:
         return "___in";
      case 6:
         return "___th";
      case 7:
         return "___utf";
      default:
         return null;
      }
   }

   /**
    * Scans from the end and compares with equals, so matching is exact and case-sensitive; an
    * empty list returns false.
    */
   protected static final boolean isInList(String name, String[] list) {
      for(int index = list.length; index-- > 0; ) {
         if (list[index].equals(name)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Turns a missing class into the unchecked NoClassDefFoundError, so the lazy directoryClass
    * initialisers need no checked exception handling.
    */
   static Class classForName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
