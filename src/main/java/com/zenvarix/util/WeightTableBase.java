/*
 * Maps each char to packed sort and search weights used to compare and parse text under a locale
 * id. Weights live in 64 pages of 1024 ints per table; init allocates the pages, runs the
 * initAllWeightData hook, then copies chars below 256 and one locale range into flat caches that
 * getCompareWeight and getParseWeight read before the pages. The protected loaders addWeightData,
 * initWeightData, setSortSequences and localeAdjustments write the pages, the sequences and the
 * m_compressions chain. isLetter, isSameCase, isSymbol and needsQuotes test bits of those lookups.
 */
package com.zenvarix.util;

public class WeightTableBase extends LocaleObj implements SortKeyComparable {
    /**
     * Pages are indexed by c >>> 10 and slots by c & 0x3ff; a null page stands for default
     * weights.
     */
    public int m_sortTable[][];
    public int m_searchTable[][];
    public int m_compressions[];
    /**
     * Flat copies of page entries for m_chLocalTableMin..m_chLocalTableMax, and in the Latin-1
     * tables for chars below 256, filled once by init.
     */
    public int m_localSortTable[];
    public int m_localSearchTable[];
    public int m_latin1SortTable[];
    public int m_latin1SearchTable[];
    /**
     * Filled by setSortSequences and read by getCompareWeight at an offset and count packed into a
     * weight.
     */
    public int m_sortSequences[];
    private static int s_nObjType;
    public boolean m_bFrenchRules;
    public char m_chLocalTableMin;
    public char m_chLocalTableMax;

    protected WeightTableBase() {
        this(0);
    }

    protected WeightTableBase(int i) {
        this(s_nObjType, i);
    }

    /**
     * The Latin-1 caches are allocated here, while the pages are allocated by _init.
     */
    protected WeightTableBase(int i, int j) {
        super(i, j, j);
        m_latin1SortTable = new int[256];
        m_latin1SearchTable = new int[256];
    }

    private void _init(int i) {
        m_lcidUI = i;
        m_lcidFormat = i;
        if((i & 0x7ff) == 210)
            m_bFrenchRules = true;
        else
            m_bFrenchRules = false;
        // All 64 pages start null, which the lookups treat as default weights until data is added.
        m_sortTable = new int[64][];
        m_searchTable = new int[64][];
    }

    protected void addWeightData(char c, char c1, String s) {
        // Blank weight data leaves the range's pages absent, so its chars take the defaults of an
        // absent page.
        if(s.length() == 0)
            return;
        // Pages are created first so slots outside c..c1 get defaults; s then gives four chars per
        // code, the low and high halves of the sort weight and then of the search weight, so it
        // needs 4 * (c1 - c + 1) chars.
        initWeightData(c, c1, false);
        int i = 0;
        for(int j = c; j <= c1; j++) {
            m_sortTable[j >>> 10][j & 0x3ff] = s.charAt(i++) | s.charAt(i++) << 16;
            m_searchTable[j >>> 10][j & 0x3ff] = s.charAt(i++) | s.charAt(i++) << 16;
        }

    }

    public static final int getCompareMask(boolean flag, boolean flag1) {
        // -1073741825 is ~0x40000000, so the mask always clears bit 30; flag also clears 0x10000
        // and flag1 clears 0x20000.
        int i = -1073741825;
        if(flag)
            i &= 0xbffeffff;
        if(flag1)
            i &= 0xbffdffff;
        return i;
    }

    public final int getCompareWeight(char c) {
        int i;
        if(c < 256)
            i = m_latin1SearchTable[c];
        else
        if(c <= m_chLocalTableMax && c >= m_chLocalTableMin)
            i = m_localSearchTable[c - m_chLocalTableMin];
        else {
            // A missing page yields the char with 0x40000000 set.
            int ai[] = m_searchTable[c >>> 10];
            if(ai == null)
                return c | 0x40000000;
            i = ai[c & 0x3ff];
        }
        // A negative entry is never returned as is: it becomes 0x40000000, and if 0x40000000 was
        // also set, the case bits of a sort sequence are combined, found at the offset in the low
        // 16 bits with a count from bits 16 to 20.
        if((i & 0x80000000) != 0) {
            // combine the case bits of the character's sort sequence
            int weight = 0x40000000;
            if((i & 0x40000000) != 0) {
                weight |= 0x20000;
                int k = i & 0xffff;
                int j = k + ((i & 0x1f0000) >>> 16);
                int seq;
                // Walking backwards, 0x40000000 and 0x20000 stay only if every entry has them,
                // while 0x10000 is set once any entry has it; the walk stops early when nothing is
                // left.
                for(; j-- > k && weight != 0; weight = weight & (seq | 0x10000) | seq & 0x10000)
                    seq = m_sortSequences[j];

            }
            return weight;
        }
        return i;
    }

    public static int getObjType() {
        return s_nObjType;
    }

    public final int getUnprocessedSearchWeight(char c) {
        // These missing-page defaults match what initForCompile writes: the code itself for
        // search, and the code with 0x10000, 0x400000 and 0x8000000 for sort.
        return m_searchTable[c >>> 10] != null ? m_searchTable[c >>> 10][c & 0x3ff] : c;
    }

    public final int getUnprocessedSortWeight(char c) {
        return m_sortTable[c >>> 10] != null ? m_sortTable[c >>> 10][c & 0x3ff] : c | 0x10000 | 0x400000 | 0x8000000;
    }

    public final short getParseWeight(char c) {
        // Chars below 'a', chars on a missing page and chars with a negative entry are their own
        // parse weight; others keep the low 16 bits of the search weight.
        if(c < 'a')
            return (short)c;
        int i = 0;
        if(c < 256)
            i = m_latin1SearchTable[c];
        else
        if(c <= m_chLocalTableMax && c >= m_chLocalTableMin)
            i = m_localSearchTable[c - m_chLocalTableMin];
        else {
            int ai[] = m_searchTable[c >>> 10];
            if(ai == null)
                return (short)c;
            i = ai[c & 0x3ff];
        }
        if(i < 0)
            return (short)c;
        return (short)i;
    }

    public final short[] getParseWeights(char ac[]) {
        short aword0[] = new short[ac.length];
        for(int i = ac.length; i-- > 0;)
            aword0[i] = getParseWeight(ac[i]);

        return aword0;
    }

    /**
     * Order matters: the caches are copied from the pages only after initAllWeightData, so later
     * page writes are not seen for cached chars.
     */
    public void init(int i) {
        _init(i);
        initAllWeightData();
        for(int j = 0; j < 256; j++) {
            m_latin1SortTable[j] = getUnprocessedSortWeight((char)j);
            m_latin1SearchTable[j] = getUnprocessedSearchWeight((char)j);
        }

        // The range arrives packed, minimum in the high 16 bits and maximum in the low 16; a
        // maximum of 0 leaves the local tables null, and the lookups never reach them because char
        // 0 takes the Latin-1 path.
        int k = Locale.getCodePageOptimizationRange(i);
        m_chLocalTableMin = (char)(k >>> 16);
        m_chLocalTableMax = (char)k;
        if(m_chLocalTableMax > 0) {
            m_localSortTable = new int[(m_chLocalTableMax - m_chLocalTableMin) + 1];
            m_localSearchTable = new int[(m_chLocalTableMax - m_chLocalTableMin) + 1];
            for(int l = m_chLocalTableMin; l <= m_chLocalTableMax; l++) {
                m_localSortTable[l - m_chLocalTableMin] = getUnprocessedSortWeight((char)l);
                m_localSearchTable[l - m_chLocalTableMin] = getUnprocessedSearchWeight((char)l);
            }

        }
    }

    protected void initAllWeightData() {
    }

    protected void initForCompile() {
        _init(0);
        // Every page is allocated with default weights, so no page is null afterwards.
        for(int i = 0; i < 64; i++) {
            m_sortTable[i] = new int[1024];
            m_searchTable[i] = new int[1024];
            for(int j = 0; j < 1024; j++) {
                m_sortTable[i][j] = (i << 10 | j) | 0x10000 | 0x400000 | 0x8000000;
                m_searchTable[i][j] = (i << 10 | j) & 0xffff;
            }

        }

    }

    protected void initWeightData(char c, char c1) {
        initWeightData(c, c1, true);
    }

    /**
     * Ensures pages for c..c1 exist; a new page gets defaults with 0x10000 outside the range and,
     * only when flag is set, defaults without 0x10000 inside it, otherwise leaving those slots 0
     * for the caller. On an existing page flag only clears 0x10000 across the range.
     */
    private void initWeightData(char c, char c1, boolean flag) {
        int i = c1 >>> 10;
        for(int j = c >> 10; j <= i; j++) {
            if(m_sortTable[j] == null) {
                m_sortTable[j] = new int[1024];
                m_searchTable[j] = new int[1024];
                int k = 0;
                if(j == c >>> 10) {
                    initWeightData(j, k, c & 0x3ff, true);
                    k = c & 0x3ff;
                }
                if(j == c1 >> 10) {
                    int l = (c1 & 0x3ff) + 1;
                    if(flag)
                        initWeightData(j, k, l, false);
                    initWeightData(j, l, 1024, true);
                } else
                if(flag)
                    initWeightData(j, k, 1024, false);
            } else
            if(flag) {
                int i1 = j != c >> 10 ? 0 : c & 0x3ff;
                for(int j1 = j != c1 >> 10 ? 1024 : (c1 & 0x3ff) + 1; i1 < j1;)
                    m_sortTable[j][i1++] &= ~0x10000;

            }
        }

    }

    private void initWeightData(int i, int j, int k, boolean flag) {
        // 0x8400000 is 0x8000000 | 0x400000, so with flag true these equal the missing-page sort
        // default.
        int l = 0x8400000 | (flag ? 0x10000 : 0);
        int ai[] = m_sortTable[i];
        int ai1[] = m_searchTable[i];
        for(int i1 = j; i1 < k; i1++) {
            ai[i1] = l | i << 10 | i1;
            ai1[i1] = (i << 10 | i1) & 0xffff;
        }

    }

    public final boolean isDigit(short word0) {
        if(word0 <= 57 && word0 >= 48)
            return true;
        return false;
    }

    public final boolean isLetter(short word0) {
        // Letters are A-Z, 192-255 except 247, and any char whose compare weight has 0x40000000.
        if(word0 <= 90 && word0 >= 65 || word0 <= 255 && word0 >= 192 && word0 != 247 || (getCompareWeight((char)word0) & 0x40000000) != 0)
            return true;
        return false;
    }

    public final boolean isLetterOrDigit(short word0) {
        if(word0 <= 57 && word0 >= 48 || word0 <= 90 && word0 >= 65 || word0 <= 255 && word0 >= 192 && word0 != 247 || (getCompareWeight((char)word0) & 0x40000000) != 0)
            return true;
        return false;
    }

    public final boolean isSameCase(short word0, short word1) {
        // Two chars match when equal or when their compare weights agree on 0x10000.
        if(word0 == word1 || (getCompareWeight((char)word0) & 0x10000) == (getCompareWeight((char)word1) & 0x10000))
            return true;
        return false;
    }

    public final boolean isSymbol(short word0) {
        if(word0 <= 57 && word0 >= 48 || word0 <= 90 && word0 >= 65 || word0 <= 255 && word0 >= 192 && word0 != 247 || word0 == 95 || (getCompareWeight((char)word0) & 0x40000000) != 0 || word0 == -4 || word0 == -3)
            return true;
        return false;
    }

    /**
     * For each entry of ai equal to the low 11 bits of m_lcidFormat, the first non-null ac from
     * that index on is read as records led by an opcode; any opcode other than 1 or 2 returns from
     * the whole method.
     */
    protected void localeAdjustments(int ai[], char ac[][]) {
        for(int i = 0; i < ai.length; i++)
            if(ai[i] == (m_lcidFormat & 0x7ff)) {
                while(ac[i] == null)
                    i++;
                char ac1[] = ac[i];
                int j = 0;
                do {
                    if(j >= ac1.length)
                        break;
                    switch(ac1[j]) {
                    case 1: // '\001'
                        // Opcode 1 rebuilds c's sort weight from three chars' weights, taking
                        // 0x1ffff, 0x3fe0000 and 0x7c000000 from each plus an offset shifted by 0,
                        // 17 and 26; two more chars are skipped, so a record spans ten chars and
                        // c's page must exist.
                        char c = ac1[++j];
                        int k = getUnprocessedSortWeight(ac1[++j]) & 0x1ffff;
                        k += ac1[++j];
                        k |= getUnprocessedSortWeight(ac1[++j]) & 0x3fe0000;
                        k += ac1[++j] << 17;
                        k |= getUnprocessedSortWeight(ac1[++j]) & 0x7c000000;
                        k += ac1[++j] << 26;
                        m_sortTable[c >>> 10][c & 0x3ff] = k;
                        j += 2;
                        break;

                    case 2: // '\002'
                        char c1 = ac1[++j];
                        int l = c1 >> 10;
                        int i1 = c1 & 0x3ff;
                        int j1 = m_sortTable[l][i1];
                        int k1;
                        int index;
                        // Opcode 2, an eleven-char record, chains an entry for c1 in
                        // m_compressions: the first time a header pair of 0xffff0000 and the old
                        // weight is added with the entry two slots on, later entries append and
                        // link back through their high 16 bits.
                        if((j1 & 0xa0000000) != 0xa0000000) {
                            k1 = m_compressions != null ? m_compressions.length : 0;
                            index = k1 + 2;
                            if(k1 == 0) {
                                m_compressions = new int[4];
                            } else {
                                int ai1[] = new int[k1 + 4];
                                System.arraycopy(m_compressions, 0, ai1, 0, k1);
                                m_compressions = ai1;
                            }
                            m_compressions[k1] = -65536;
                            m_compressions[k1 + 1] = j1;
                        } else {
                            index = m_compressions.length;
                            k1 = j1 & 0xffff;
                            int ai2[] = new int[index + 2];
                            System.arraycopy(m_compressions, 0, ai2, 0, index);
                            m_compressions = ai2;
                        }
                        // From an empty array with c1 weighing W this gives [0xffff0000, W, (0 <<
                        // 16) | x, w1] and c1 becomes 0xa0000002; a second entry makes it
                        // 0xa0000004 with element 4 = (2 << 16) | y.
                        m_sortTable[l][i1] = 0xa0000000 | index;
                        m_compressions[index] = (k1 << 16) | ac1[++j];
                        int i2 = getUnprocessedSortWeight(ac1[++j]) & 0x1ffff;
                        i2 += ac1[++j];
                        i2 |= getUnprocessedSortWeight(ac1[++j]) & 0x3fe0000;
                        i2 += ac1[++j] << 17;
                        i2 |= getUnprocessedSortWeight(ac1[++j]) & 0x7c000000;
                        i2 += ac1[++j] << 26;
                        m_compressions[index + 1] = i2;
                        j += 2;
                        break;

                    default:
                        return;
                    }
                    j++;
                } while(true);
            }

    }

    public final boolean needsQuotes(BaseFormat strbuf) {
        if(strbuf != null) {
            for(int i = 0; i < strbuf.length; i++) {
                short word0 = getParseWeight(strbuf.chars[i]);
                // A char needs quotes when it is not a symbol and not '.', ':', '[' or ']'; null
                // or empty input needs none.
                if(!isSymbol(word0) && word0 != 46 && word0 != 58 && word0 != 91 && word0 != 93)
                    return true;
            }

            return false;
        } else {
            return false;
        }
    }

    public final boolean needsQuotes(String s) {
        if(s != null) {
            int i = s.length();
            do {
                if(i-- <= 0)
                    break;
                short word0 = getParseWeight(s.charAt(i));
                if(!isSymbol(word0) && word0 != 46 && word0 != 58 && word0 != 91 && word0 != 93)
                    return true;
            } while(true);
            return false;
        } else {
            return false;
        }
    }

    public final boolean needsQuotes(short word0) {
        if(!isSymbol(word0) && word0 != 46 && word0 != 58 && word0 != 91 && word0 != 93)
            return true;
        return false;
    }

    protected void setSortSequences(String s) {
        // Each int takes two chars, low half first; an odd last char is ignored.
        m_sortSequences = new int[s.length() / 2];
        int j = 0;
        for(int i = 0; i < m_sortSequences.length;) {
            m_sortSequences[i] = s.charAt(j++) | (s.charAt(j++) << 16);
            i++;
        }

    }

    static  {
        // The type is fetched once when the class loads and shared by all instances.
        s_nObjType = LocaleObj.getNextObjType();
    }
}
