package com.f1j.stdgui.pvt;

import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.LocaleObj;
import com.zenvarix.util.LocaleObjCache;
import com.zenvarix.util.RscBase;
import com.zenvarix.util.StringDecoder;

/**
 * The private translated resources of the Swing user interface (such as the default book name).
 * Their data is hidden: the table holds no entries, so every lookup finds an absent entry and
 * RscBase gives the empty value.
 */
public class Resources extends RscBase {
  private static final String[] resourceStrings = new String[0];
  private static int objectType = LocaleObj.getNextObjType();
  private static LocaleObjCache instanceCache = new LocaleObjCache(4);

  public Resources() {
    super(objectType);
  }

  public String getResourceData(int index) {
    return index >= 0 && index < resourceStrings.length ? StringDecoder.decode(resourceStrings[index]) : null;
  }

  public static Resources getResources(Group group) {
    return getResources(group, group == null ? 0 : group.getUILocale());
  }

  public static Resources getResources(Group group, int lcid) {
    if (lcid == 0) {
      lcid = Locale.s_localeInfoFactory.getDefault();
    }
    LocaleObj localeObj = group == null ? null : group.getLocaleObj(objectType, 0, lcid);
    Resources resources;
    if (localeObj == null) {
      synchronized (instanceCache) {
        localeObj = instanceCache.get(0, lcid);
        if (localeObj == null) {
          try {
            resources = (Resources) Locale.createLocalizedInstance(Resources.class, lcid);
          } catch (Throwable e) {
            resources = new Resources();
          }
          resources.m_lcidUI = lcid;
          instanceCache.add(resources);
        } else {
          resources = (Resources) localeObj;
        }
      }
      if (group != null) {
        group.addLocaleObj(resources);
      }
    } else {
      resources = (Resources) localeObj;
    }
    return resources;
  }
}
