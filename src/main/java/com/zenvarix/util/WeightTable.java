package com.zenvarix.util;

public class WeightTable extends WeightTableBase {

    //
    // locale adjustments passed to localeAdjustments()
    //
    private int adjustments[] = {
    };

    //
    // locale expansions passed to localeAdjustments()
    //
    private char expansions[][] = { null,
            null,
            "".toCharArray(),
            null,
            "".toCharArray(),
            "".toCharArray()
    };

    /**
     * Static factory for WeightTable
     *
     * @param group the group that caches locale objects, or null
     * @param lcid  the locale used for this object.
     */
    public static WeightTable forLocale(Group group, int lcid) {
        if (lcid == 0) {
            lcid = Locale.s_localeInfoFactory.getDefault();
        }
        // top bit clear but other high bits set: fall back to a fixed locale id
        if (((lcid & 0x80000000) == 0)
                && ((lcid & 0xF0000000) != 0)) {
            lcid = 0x1598AE;
        }
        WeightTable ob = null;
        LocaleObj localeObj = group == null ? null
                : group.getLocaleObj(WeightTableBase.getObjType(), lcid, lcid);
        if (localeObj == null) {
            try {
                ob = (WeightTable)Locale.createLocalizedInstance(
                         clazz != null ? clazz : (clazz =
                             classForName("")), lcid);
            } catch(Throwable ex) {
                ob = new WeightTable();
            }
            ob.init(lcid);
            if (group != null) {
                group.addLocaleObj(ob);
            }
        } else {
            ob = (WeightTable) localeObj;
        }
        return ob;
    }

    /**
     * Initialize the weight table values for the supported character ranges,
     * then the sort sequences and the locale adjustments.
     */
    protected void initAllWeightData() {

        //-----------------------------------------------------------------------
        addWeightData('\u0000', '\u017F',
                "");
        //-----------------------------------------------------------------------
        addWeightData('\u0300', '\u036F',
                "");
        //-----------------------------------------------------------------------
        addWeightData('\u2000', '\u218F',
                "");
        //-----------------------------------------------------------------------
        addWeightData('\u2400', '\u24FF',
                "");
        //-----------------------------------------------------------------------
        addWeightData('\uFF00', '\uFFEF',
                "");

        setSortSequences(""
                  );

        localeAdjustments(adjustments, expansions);
    }

static Class clazz;
static Class classForName(String className) {
    try {
        return Class.forName(className);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
}
}
