/*
 * Builds per-locale lists of registered functions paired with sortable keys, cached in the Group
 * by object type and locale. getFunctionTable returns the cached table, building it on first use
 * and reloading it when registryVersion has moved past loadState. load holds the registry lock and
 * walks the primary function list into defaultKeys and defaultFuncs and the secondary list into
 * sortKeys and sortedFuncs. Each pair of arrays is sorted by the first weight of its keys.
 */
package com.f1j.calc;

import com.zenvarix.util.Group;
import com.zenvarix.util.LocaleObj;
import com.zenvarix.util.LocalizedText;
import com.zenvarix.util.RscBase;
import com.zenvarix.util.WeightTable;

public class FunctionNameTable extends LocaleObj {

    public LocalizedText[] sortKeys;
    public BaseFunction[] sortedFuncs;
    public LocalizedText[] defaultKeys;
    public BaseFunction[] defaultFuncs;
    /**
     * Registry version at the last load, or -1 before any load.
     */
    protected int loadState = -1;
    /**
     * One object type id shared by all tables, used together with the lcid as the cache key in the
     * Group.
     */
    private static int objType = getNextObjType();

    protected FunctionNameTable(Group grp, int lcid) {
        super(objType, 0, lcid);
        this.load(grp, true, true);
        grp.addLocaleObj(this);
    }

    public static FunctionNameTable getFunctionTable(Group grp, int lcid) {
        FunctionNameTable result = (FunctionNameTable)grp.getLocaleObj(objType, 0, lcid);
        if(result == null) {
            result = new FunctionNameTable(grp, lcid);
        }
        else if(result.loadState < BaseFunction.registryVersion) {
            result.load(grp, true, true);
        }

        return result;
    }

    public void load(Group grp, boolean cache, boolean sorted) {
        synchronized(BaseFunction.registry) {
            // A null group uses locale 0 for the weight table.
            WeightTable weightTable = WeightTable.forLocale(grp, grp == null?0:grp.getUILocale());
            int lcid = this.m_lcidUI;
            // When the top four bits of the UI lcid are 2, 4 or 6, no resource bundle is fetched
            // and each function's own name becomes its key.
            boolean useDefaults = (lcid & 0xf0000000) == 536870912 || (lcid & 0xf0000000) == 1073741824 || (lcid & 0xf0000000) == 1610612736;
            RscBase resBundle = useDefaults?null:Resources.getResources(grp, this.m_lcidUI);
            int funCount = 0;
            LocalizedText[] keys = null;
            BaseFunction[] funcs = null;
            BaseFunction f = BaseFunction.registry.primaryHead;

            while(f != null) {
                ++funCount;
                f = f.next;
            }
            // Pass 0 fills the default arrays from the primary list, and pass 1 fills the sorted
            // arrays from the secondary list that the end of pass 0 sets up.
            if(cache) {
                this.defaultKeys = keys = new LocalizedText[funCount];
                this.defaultFuncs = funcs = new BaseFunction[funCount];
                f = BaseFunction.registry.primaryHead;
            }

            for(int srtMode = 0; srtMode < 2; ++srtMode) {
                if(srtMode == 0?cache:sorted) {
                    for(int n = 0; n < funCount; ++n) {
                        LocalizedText key = null;
                        // Resource text is used only when resources are in use and the function
                        // has a resource id of 0 or more. The function's own name stands in for a
                        // resource text that is absent.
                        if(!useDefaults && f.resourceId >= 0) {
                            key = resBundle.getWeightedString(weightTable, f.resourceId);
                        }
                        if(key == null || key.weights.length == 0) {
                            key = new LocalizedText(weightTable, f.name);
                        }

                        keys[n] = key;
                        funcs[n] = f;
                        f = f.next;
                    }

                    // Shell sort both arrays by the first weight of each key
                    if(funCount > 1) {
                        // The gap starts at half the count and halves each round down to 1, so the
                        // last round is a plain insertion sort; for example, 10 items use gaps 5,
                        // 2 and 1. Shell sort is not stable.
                        int gap = funCount;

                        do {
                            gap /= 2;

                            for(int j = gap; j < funCount; ++j) {
                                LocalizedText key = keys[j];
                                BaseFunction f1 = funcs[j];

                                int i = j;
                                while(keys[i - gap].weights[0] > key.weights[0]) {
                                    keys[i] = keys[i - gap];
                                    funcs[i] = funcs[i - gap];
                                    i -= gap;
                                    // Stopping once i drops below gap keeps keys[i - gap] from
                                    // reaching a negative index.
                                    if(i < gap) {
                                        break;
                                    }
                                }

                                keys[i] = key;
                                funcs[i] = f1;
                            }
                        } while(gap > 1);
                    }
                }

                // When sorted is true, the arrays are replaced after pass 0 by new ones sized to
                // the secondary list, and f restarts at that list's head. When sorted is false,
                // pass 1 does nothing.
                if(srtMode == 0 && sorted) {
                    funCount = 0;
                    for(BaseFunction counted = BaseFunction.registry.secondaryHead; counted != null; counted = counted.next) {
                        ++funCount;
                    }
                    this.sortKeys = keys = new LocalizedText[funCount];
                    this.sortedFuncs = funcs = new BaseFunction[funCount];
                    f = BaseFunction.registry.secondaryHead;
                }
            }
            // Recording the version lets getFunctionTable skip reloads until the registry changes.
            this.loadState = BaseFunction.registryVersion;
        }
    }
}
