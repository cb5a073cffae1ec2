package com.f1j.calc;

import com.zenvarix.util.Group;
import com.zenvarix.util.LocaleObj;
import com.zenvarix.util.LocaleObjCache;
import com.zenvarix.util.RscBase;

/**
 * The localized texts of the formula engine (function names in other languages).
 * Their data is hidden: the table holds no entries, so every lookup finds an absent entry and
 * RscBase gives the empty value.
 */
public class Resources extends RscBase {
  private static final String[] resourceStrings = new String[0];
  /**
   * One object type for this class, passed with the cache to every lookup.
   */
  private static int objectType = LocaleObj.getNextObjType();
  private static LocaleObjCache instanceCache = new LocaleObjCache(4);

  public Resources() {
    super(objectType);
  }

  public String getResourceData(int index) {
    return resourceEntry(resourceStrings, index);
  }

  public static Resources getResources(Group group, int lcid) {
    // Instances are kept in instanceCache; the cast holds because Resources.class is the class
    // passed for creating one.
    return (Resources) getResources(group, lcid, objectType, instanceCache, Resources.class);
  }
}
