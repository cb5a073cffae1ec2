/*
 * Supplies a Resources object per locale, looked up first in a group's locale objects and then in
 * a shared cache of four entries. getResources turns a zero locale id into the default locale. On
 * a miss it creates a localized instance, or a plain one if creation throws anything, tags it with
 * the locale id and adds it to the shared cache. It then registers the result with the group when
 * one is given. getResourceData decodes a stored string by its index.
 */
package com.grid.chart;

import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.LocaleObj;
import com.zenvarix.util.LocaleObjCache;
import com.zenvarix.util.RscBase;
import com.zenvarix.util.StringDecoder;

public class Resources extends RscBase {
    private static final String[] resourceStrings = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * Type id taken once when the class loads; it keys the lookups in a group's locale objects.
     */
    private static int objectType = LocaleObj.getNextObjType();
    private static LocaleObjCache instanceCache = new LocaleObjCache(4);
    // Class literal, resolved lazily through class$
    static Class resourcesClass;

    public Resources() {
        super(objectType);
    }

    public String getResourceData(int index) {
        // A null entry returns null instead of being decoded; an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        String encoded = resourceStrings[index];
        return encoded == null ? null : StringDecoder.decode(encoded).toString();
    }

    public static Resources getResources(Group group) {
        // A null group passes locale id 0, which the other overload replaces with the default
        // locale.
        return getResources(group, group == null ? 0 : group.getUILocale());
    }

    public static Resources getResources(Group group, int lcid) {
        if (lcid == 0) {
            lcid = Locale.s_localeInfoFactory.getDefault();
        }

        Object found = null;
        LocaleObj localeObj = group == null ? null : group.getLocaleObj(objectType, 0, lcid);
        Resources resources;
        if (localeObj == null) {
            // Locking the shared cache makes the check and the add one step, so two threads cannot
            // both create an instance for the same locale.
            synchronized(instanceCache) {
                localeObj = instanceCache.get(0, lcid);
                if (localeObj == null) {
                    try {
                        resources = (Resources)Locale.createLocalizedInstance(resourcesClass == null ? (resourcesClass = class$("")) : resourcesClass, lcid);
                    } catch (Throwable e) {
                        resources = new Resources();
                    }

                    resources.m_lcidUI = lcid;
                    instanceCache.add(resources);
                } else {
                    resources = (Resources)localeObj;
                }
            }

            if (group != null) {
                group.addLocaleObj(resources);
            }
        } else {
            resources = (Resources)localeObj;
        }

        return resources;
    }

    /**
     * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError.
     */
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
