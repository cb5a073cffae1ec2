/*
 * Compares char ranges using collation weights from a locale-specific WeightTable, pass by pass:
 * primary weights first, then secondary weights (read backwards from the end when the table sets
 * French rules), then tertiary weights unless the caller skips them. _nextWeight and
 * _nextWeightBackwards turn characters into weights, following contractions and expansions through
 * the table. The nextSecondary, nextSecondaryFrench and nextTertiary helpers pull one field at a
 * time from that stream. All scan state sits in the instance's WeightInfo and PreparsedInfo
 * fields, so every compare call overwrites it. preparse must run before compareToPreparsed,
 * because that method reads the weights preparse stored.
 */
package com.zenvarix.util;

public class StringComparator
extends LocaleObj
implements SortKeyComparable
{

  /**
   * Cursor over a char range that keeps the weight just produced, so the pass helpers can look one
   * weight ahead.
   */
  public static class WeightInfo
  {

    /**
     * The third argument is a length, not an end index: setText(a, 3, 5) gives start 3 and end 8.
     */
    public void setText(char achar[], int i, int j)
    {
      text = achar;
      start = i;
      end = i + j;
    }

    public void reset()
    {
      seqPos = 0;
      seqEnd = 0;
      pos = start;
      weight = 0;
    }

    /**
     * Leaves seqPos equal to seqEnd, so _nextWeightBackwards reads a fresh character instead of an
     * expansion sequence.
     */
    public void resetBackwards()
    {
      seqPos = 0;
      seqEnd = 0;
      pos = end - 1;
      weight = 0;
    }

    public int start;
    public int end;
    public char text[];
    public int pos;
    /**
     * While seqPos differs from seqEnd, the cursor is inside an expansion in m_sortSequences, and
     * weights come from there before the next character is read.
     */
    public int seqPos;
    public int seqEnd;
    public int weight;

    public WeightInfo()
    {
    }
  }

  /**
   * Holds one text already converted to weights, so many compareToPreparsed calls reuse it without
   * running the table lookups again.
   */
  public static class PreparsedInfo
  {

    /**
     * Fills text with every weight that _nextWeight yields for m_info0, so preparse must have
     * called setText first. When flag is set, it stops and returns true at the first weight whose
     * low 26 bits match the weight of '?' or '*', leaving only a partial buffer.
     */
    public boolean collect(StringComparator stringcomparator, boolean flag)
    {
      // weights of '?' and '*'
      int j = stringcomparator.m_latin1Table[63] & 0x3ffffff;
      int k = stringcomparator.m_latin1Table[42] & 0x3ffffff;
      WeightInfo weightinfo = stringcomparator.m_info0;
      // Room for twice the character count, because an expansion can yield several weights per
      // character.
      if(text == null || text.length < weightinfo.end)
        text = new int[weightinfo.end * 2];
      limit = 0;
      for(weightinfo.reset(); stringcomparator._nextWeight(weightinfo);)
      {
        if(flag)
        {
          int i = weightinfo.weight & 0x3ffffff;
          if(i == j || i == k)
            return true;
        }
        // Grows by end slots at a time, for expansions longer than the first guess.
        if(limit >= text.length)
        {
          int ai[] = new int[limit + weightinfo.end];
          System.arraycopy(text, 0, ai, 0, limit);
          text = ai;
        }
        text[limit++] = weightinfo.weight;
      }

      return false;
    }

    public void reset()
    {
      pos = 0;
      weight = 0;
    }

    public void resetBackwards()
    {
      pos = limit - 1;
      weight = 0;
    }

    public int text[];
    public int pos;
    public int limit;
    public int weight;

    public PreparsedInfo()
    {
    }
  }


  protected StringComparator(Group group, int i, int j)
  {
    this(s_nObjType, group, i, j);
  }

  protected StringComparator()
  {
    this(s_nObjType, null, 0, 0);
  }

  /**
   * Every other constructor funnels here; init only loads tables when the format id is nonzero.
   */
  protected StringComparator(int i, Group group, int j, int k)
  {
    super(i, j, k);
    init(group, j, k);
  }

  public static int getObjType()
  {
    return s_nObjType;
  }

  /**
   * Asks Locale for a localized subclass and then calls init on it. If that throws anything, it
   * falls back to a plain StringComparator built with the same arguments.
   */
  public static StringComparator getStringComparator(Group group, int i, int j)
  {
    StringComparator stringcomparator;
    try
    {
      stringcomparator = (StringComparator)Locale.createLocalizedInstance(StringComparator.class, i);
      stringcomparator.init(group, i, j);
      return stringcomparator;
    }
    catch(Throwable throwable)
    {
      stringcomparator = new StringComparator(group, i, j);
    }
    return stringcomparator;
  }

  public void init(Group group, int i, int j)
  {
    m_lcidFormat = i;
    m_lcidUI = j;
    // With a zero format id, m_wt and the cursors stay unset.
    if(i != 0)
    {
      m_wt = WeightTable.forLocale(group, i);
      m_info0 = new WeightInfo();
      m_info1 = new WeightInfo();
      m_preparsedInfo = new PreparsedInfo();
      m_latin1Table = m_wt.m_latin1SortTable;
      m_localTable = m_wt.m_localSortTable;
      m_chLocalTableMin = m_wt.m_chLocalTableMin;
      m_chLocalTableMax = m_wt.m_chLocalTableMax;
    }
  }

  public final int multiPassCompare(int i, char ac[], int j, char ac1[], int k, boolean flag)
  {
    return multiPassCompare(i, ac, 0, j, ac1, 0, k, flag);
  }

  /**
   * Runs only the pass chosen by i: 0 for primary, 1 for secondary, 2 for tertiary. Pass 2 returns
   * 0 when flag is set, and any other i also returns 0.
   */
  public int multiPassCompare(int i, char ac[], int j, int k, char ac1[], int l, int i1, boolean flag)
  {
    m_info0.setText(ac, j, k);
    m_info1.setText(ac1, l, i1);
    switch(i)
    {
    case 0:
      m_info0.reset();
      // Weights whose low 17 bits are zero are skipped on both sides. The pass compares only those
      // bits, so "a" and "ab" differ only if b carries a nonzero primary field.
      for(m_info1.reset(); _nextWeight(m_info0);)
        if((m_info0.weight &= 0x1ffff) != 0)
        {
          do
            if(!_nextWeight(m_info1))
              return 1;
          while((m_info1.weight &= 0x1ffff) == 0);
          if(m_info0.weight != m_info1.weight)
            return m_info0.weight - m_info1.weight;
        }

      // Once text0 is used up, any leftover nonzero primary weight in text1 makes text0 sort
      // first.
      do
      {
        if(!_nextWeight(m_info1))
          return 0;
      } while((m_info1.weight & 0x1ffff) == 0);
      return -1;

    case 1:
      if(m_wt.m_bFrenchRules)
      {
        m_info0.resetBackwards();
        for(m_info1.resetBackwards(); true;)
        {
          int l1;
          if((l1 = nextSecondaryFrench(m_info0)) == 0)
          {
            if(nextSecondaryFrench(m_info1) != 0)
              return -1;
            return 0;
          }
          int k1;
          if((k1 = nextSecondaryFrench(m_info1)) != l1)
            return l1 - k1;
        }
      } else
      {
        m_info0.reset();
        for(m_info1.reset(); true;)
        {
          int j1;
          if((j1 = nextSecondary(m_info0)) == 0)
          {
            if(nextSecondary(m_info1) != 0)
              return -1;
            return 0;
          }
          int i2;
          if((i2 = nextSecondary(m_info1)) != j1)
            return j1 - i2;
        }
      }

    case 2:
      if(!flag)
      {
        m_info0.reset();
        for(m_info1.reset(); true;)
        {
          int k2;
          if((k2 = nextTertiary(m_info0)) == 0)
          {
            if(nextTertiary(m_info1) != 0)
              return -1;
            break;
          }
          int j2;
          if((j2 = nextTertiary(m_info1)) != k2)
            return k2 - j2;
        }
      }
      return 0;
    }
    return 0;
  }

  /**
   * Gives the pending expansion weight if there is one. Otherwise it maps the next character
   * through the Latin-1 table (below U+0100), the local table (inside its char range) or a
   * 1024-entry page of m_sortTable. It returns false with weight 0 at the end of the range.
   */
  public boolean _nextWeight(WeightInfo weightinfo)
  {
    if(weightinfo.seqPos < weightinfo.seqEnd)
    {
      weightinfo.weight = m_wt.m_sortSequences[weightinfo.seqPos++];
      return true;
    }
    if(weightinfo.pos >= weightinfo.end)
    {
      weightinfo.weight = 0;
      return false;
    }
    char c = weightinfo.text[weightinfo.pos++];
    if(c < '\u0100')
      weightinfo.weight = m_latin1Table[c];
    else
    if(c <= m_chLocalTableMax && c >= m_chLocalTableMin)
      weightinfo.weight = m_localTable[c - m_chLocalTableMin];
    else
    {
      int ai[] = m_wt.m_sortTable[c >>> 10];
      // A missing page builds a weight from the char itself: for U+4E00, the low 17 bits become
      // 0x14E00, the 0x3fe0000 field becomes 0x400000 and the 0x7c000000 field becomes 0x8000000.
      weightinfo.weight = ai != null ? ai[c & 0x3ff] : c | 0x10000 | 0x400000 | 0x8000000;
    }
    // Bit 31 marks a special entry. With bit 30 clear, it is a contraction chain; with bit 30 set,
    // it is an expansion.
    if((weightinfo.weight & 0x80000000) != 0)
      if((weightinfo.weight & 0x40000000) == 0)
      {
        // contraction: the weight depends on the following character
        int j = weightinfo.weight & 0xffff;
        char c1 = weightinfo.pos < weightinfo.end ? weightinfo.text[weightinfo.pos] : '\0';
        int i;
        // Each chain entry keeps the follower char in its low 16 bits and the next entry index in
        // its high 16 bits, and 0xffff0000 ends the chain. A match consumes the follower. The
        // weight always comes from the slot after the entry where the walk stopped, whether that
        // is the match or the terminator.
        for(; (i = m_wt.m_compressions[j]) != 0xffff0000; j = i >> 16)
          if((i & 0xffff) == c1)
          {
            weightinfo.pos++;
            break;
          }

        weightinfo.weight = m_wt.m_compressions[j + 1];
      } else
      {
        // expansion into a sequence of weights
        weightinfo.seqPos = weightinfo.weight & 0xffff;
        // Bits 16-20 give the count and the low 16 bits the start: start 100 and count 3 yield
        // entries 100, 101 and 102, leaving seqPos 101 and seqEnd 103 after the first.
        weightinfo.seqEnd = weightinfo.seqPos + ((weightinfo.weight & 0x1f0000) >>> 16);
        weightinfo.weight = m_wt.m_sortSequences[weightinfo.seqPos++];
      }
    return true;
  }

  public final int compare(char ac[], int i, char ac1[], int j, boolean flag)
  {
    return compare(ac, 0, i, ac1, 0, j, flag);
  }

  /**
   * Full comparison, with the same three passes as multiPassCompare run in order. A difference in
   * an earlier pass decides the result even when later passes differ the other way.
   */
  public int compare(char ac[], int i, int j, char ac1[], int k, int l, boolean flag)
  {
    m_info0.setText(ac, i, j);
    m_info1.setText(ac1, k, l);
    m_info0.reset();
    for(m_info1.reset(); _nextWeight(m_info0);)
      if((m_info0.weight &= 0x1ffff) != 0)
      {
        do
          if(!_nextWeight(m_info1))
            return 1;
        while((m_info1.weight &= 0x1ffff) == 0);
        if(m_info0.weight != m_info1.weight)
          return m_info0.weight - m_info1.weight;
      }

    do
    {
      if(!_nextWeight(m_info1))
        break;
      if((m_info1.weight & 0x1ffff) != 0)
        return -1;
    } while(true);
    // French rules compare secondary weights from the end of each text backwards, so the last
    // differing accent decides.
    if(m_wt.m_bFrenchRules)
    {
      m_info0.resetBackwards();
      for(m_info1.resetBackwards(); true;)
      {
        int l1;
        if((l1 = nextSecondaryFrench(m_info0)) == 0)
        {
          if(nextSecondaryFrench(m_info1) != 0)
            return -1;
          break;
        }
        int k1;
        if((k1 = nextSecondaryFrench(m_info1)) != l1)
          return l1 - k1;
      }
    } else
    {
      m_info0.reset();
      for(m_info1.reset(); true;)
      {
        int j1;
        if((j1 = nextSecondary(m_info0)) == 0)
        {
          if(nextSecondary(m_info1) != 0)
            return -1;
          break;
        }
        int i2;
        if((i2 = nextSecondary(m_info1)) != j1)
          return j1 - i2;
      }
    }
    // Each returned field is nonnegative and at most 0x7c000000, so the subtraction cannot
    // overflow and its sign is the order.
    if(!flag)
    {
      m_info0.reset();
      for(m_info1.reset(); true;)
      {
        int k2;
        if((k2 = nextTertiary(m_info0)) == 0)
        {
          if(nextTertiary(m_info1) != 0)
            return -1;
          break;
        }
        int j2;
        if((j2 = nextTertiary(m_info1)) != k2)
          return k2 - j2;
      }
    }
    return 0;
  }

  public final int compareToPreparsed(char ac[], int i, boolean flag)
  {
    return compareToPreparsed(ac, 0, i, flag);
  }

  /**
   * Like compare, but the second side is m_preparsedInfo, filled by an earlier preparse. Because
   * preparse used m_info0 only to collect weights, setting new text here does not disturb the
   * stored weights.
   */
  public int compareToPreparsed(char ac[], int i, int j, boolean flag)
  {
    m_info0.setText(ac, i, j);
    m_info0.reset();
    for(m_preparsedInfo.reset(); _nextWeight(m_info0);)
      if((m_info0.weight &= 0x1ffff) != 0)
      {
        do
          if(!_nextWeight(m_preparsedInfo))
            return 1;
        while((m_preparsedInfo.weight &= 0x1ffff) == 0);
        if(m_info0.weight != m_preparsedInfo.weight)
          return m_info0.weight - m_preparsedInfo.weight;
      }

    do
    {
      if(!_nextWeight(m_preparsedInfo))
        break;
      if((m_preparsedInfo.weight & 0x1ffff) != 0)
        return -1;
    } while(true);
    if(m_wt.m_bFrenchRules)
    {
      m_info0.resetBackwards();
      for(m_preparsedInfo.resetBackwards(); true;)
      {
        int l1;
        if((l1 = nextSecondaryFrench(m_info0)) == 0)
        {
          if(nextSecondaryFrench(m_preparsedInfo) != 0)
            return -1;
          break;
        }
        int k1;
        if((k1 = nextSecondaryFrench(m_preparsedInfo)) != l1)
          return l1 - k1;
      }
    } else
    {
      m_info0.reset();
      for(m_preparsedInfo.reset(); true;)
      {
        int j1;
        if((j1 = nextSecondary(m_info0)) == 0)
        {
          if(nextSecondary(m_preparsedInfo) != 0)
            return -1;
          break;
        }
        int i2;
        if((i2 = nextSecondary(m_preparsedInfo)) != j1)
          return j1 - i2;
      }
    }
    if(!flag)
    {
      m_info0.reset();
      for(m_preparsedInfo.reset(); true;)
      {
        int k2;
        if((k2 = nextTertiary(m_info0)) == 0)
        {
          if(nextTertiary(m_preparsedInfo) != 0)
            return -1;
          break;
        }
        int j2;
        if((j2 = nextTertiary(m_preparsedInfo)) != k2)
          return k2 - j2;
      }
    }
    return 0;
  }

  public final boolean preparse(char ac[], int i, boolean flag)
  {
    return preparse(ac, 0, i, flag);
  }

  /**
   * Returns true only when flag is set and a wildcard weight was found; the stored weights are
   * then incomplete.
   */
  public boolean preparse(char ac[], int i, int j, boolean flag)
  {
    m_info0.setText(ac, i, j);
    return m_preparsedInfo.collect(this, flag);
  }

  /**
   * weight holds the lookahead from the previous call, and 0 means nothing is pending, so the
   * first call after reset loads one. If the current weight's 0x3fe0000 field is exactly 0x400000,
   * and the next weight has zero primary bits and a nonzero secondary field, that next weight is
   * consumed with it. Weights with an empty 0x7c000000 field are passed over.
   */
  public int nextTertiary(WeightInfo weightinfo)
  {
    while(true)
      if(weightinfo.weight != 0)
      {
        int i = weightinfo.weight;
        if(_nextWeight(weightinfo) && (weightinfo.weight & 0x1ffff) == 0 && (i & 0x3fe0000) == 0x400000 && (weightinfo.weight & 0x3fe0000) != 0)
          _nextWeight(weightinfo);
        if((i &= 0x7c000000) != 0)
          return i;
      } else
      if(!_nextWeight(weightinfo))
        return 0;
  }

  public int nextTertiary(PreparsedInfo preparsedinfo)
  {
    while(true)
      if(preparsedinfo.weight != 0)
      {
        int i = preparsedinfo.weight;
        if(_nextWeight(preparsedinfo) && (preparsedinfo.weight & 0x1ffff) == 0 && (i & 0x3fe0000) == 0x400000 && (preparsedinfo.weight & 0x3fe0000) != 0)
          _nextWeight(preparsedinfo);
        if((i &= 0x7c000000) != 0)
          return i;
      } else
      if(!_nextWeight(preparsedinfo))
        return 0;
  }

  /**
   * Same lookahead as nextTertiary, but in the merge case it returns the follower's secondary
   * field in place of the base's 0x400000 value. It returns 0 only at the end of the stream.
   */
  public int nextSecondary(WeightInfo weightinfo)
  {
    while(true)
      if(weightinfo.weight != 0)
      {
        int i = weightinfo.weight & 0x3fe0000;
        if(_nextWeight(weightinfo) && (weightinfo.weight & 0x1ffff) == 0 && i == 0x400000 && (weightinfo.weight & 0x3fe0000) != 0)
        {
          i = weightinfo.weight & 0x3fe0000;
          _nextWeight(weightinfo);
        }
        if(i != 0)
          return i;
      } else
      if(!_nextWeight(weightinfo))
        return 0;
  }

  public int nextSecondary(PreparsedInfo preparsedinfo)
  {
    while(true)
      if(preparsedinfo.weight != 0)
      {
        int i = preparsedinfo.weight & 0x3fe0000;
        if(_nextWeight(preparsedinfo) && (preparsedinfo.weight & 0x1ffff) == 0 && i == 0x400000 && (preparsedinfo.weight & 0x3fe0000) != 0)
        {
          i = preparsedinfo.weight & 0x3fe0000;
          _nextWeight(preparsedinfo);
        }
        if(i != 0)
          return i;
      } else
      if(!_nextWeight(preparsedinfo))
        return 0;
  }

  /**
   * Mirror of _nextWeight walking from end-1 down to start. The contraction follower is the char
   * before the current one, and expansions are read from their last entry down.
   */
  public boolean _nextWeightBackwards(WeightInfo weightinfo)
  {
    if(weightinfo.seqPos > weightinfo.seqEnd)
    {
      weightinfo.weight = m_wt.m_sortSequences[weightinfo.seqPos--];
      return true;
    }
    if(weightinfo.pos < weightinfo.start)
    {
      weightinfo.weight = 0;
      return false;
    }
    char c = weightinfo.text[weightinfo.pos--];
    if(c < '\u0100')
      weightinfo.weight = m_latin1Table[c];
    else
    if(c <= m_chLocalTableMax && c >= m_chLocalTableMin)
      weightinfo.weight = m_localTable[c - m_chLocalTableMin];
    else
    {
      int ai[] = m_wt.m_sortTable[c >>> 10];
      weightinfo.weight = ai != null ? ai[c & 0x3ff] : c | 0x10000 | 0x400000 | 0x8000000;
    }
    if((weightinfo.weight & 0x80000000) != 0)
      if((weightinfo.weight & 0x40000000) == 0)
      {
        int j = weightinfo.weight & 0xffff;
        char c1 = weightinfo.pos >= weightinfo.start ? weightinfo.text[weightinfo.pos] : '\0';
        int i;
        for(; (i = m_wt.m_compressions[j]) != 0xffff0000; j = i >> 16)
          if((i & 0xffff) == c1)
          {
            weightinfo.pos--;
            break;
          }

        weightinfo.weight = m_wt.m_compressions[j + 1];
      } else
      {
        // Start 100 and count 3 give seqEnd 99 and seqPos 102. Entries 102, 101 and 100 are read
        // while seqPos stays above seqEnd.
        weightinfo.seqEnd = (weightinfo.weight & 0xffff) - 1;
        weightinfo.seqPos = weightinfo.seqEnd + ((weightinfo.weight & 0x1f0000) >>> 16);
        weightinfo.weight = m_wt.m_sortSequences[weightinfo.seqPos--];
      }
    return true;
  }

  /**
   * Walking backwards, the merge runs the other way round from nextSecondary. A weight with zero
   * primary bits and a nonzero secondary field absorbs the weight before it in the text when that
   * weight's secondary field is 0x400000, and its own secondary is returned.
   */
  public int nextSecondaryFrench(WeightInfo weightinfo)
  {
    while(true)
      if(weightinfo.weight != 0)
      {
        int i;
        if((i = weightinfo.weight) == 0 || _nextWeightBackwards(weightinfo) && (i & 0x1ffff) == 0 && (i &= 0x3fe0000) != 0 && (weightinfo.weight & 0x3fe0000) == 0x400000)
          _nextWeightBackwards(weightinfo);
        if((i &= 0x3fe0000) != 0)
          return i;
      } else
      if(!_nextWeightBackwards(weightinfo))
        return 0;
  }

  public int nextSecondaryFrench(PreparsedInfo preparsedinfo)
  {
    while(true)
      if(preparsedinfo.weight != 0)
      {
        int i;
        if((i = preparsedinfo.weight) == 0 || _nextWeightBackwards(preparsedinfo) && (i & 0x1ffff) == 0 && (i &= 0x3fe0000) != 0 && (preparsedinfo.weight & 0x3fe0000) == 0x400000)
          _nextWeightBackwards(preparsedinfo);
        if((i &= 0x3fe0000) != 0)
          return i;
      } else
      if(!_nextWeightBackwards(preparsedinfo))
        return 0;
  }

  /**
   * Replays stored weights. Contractions and expansions were already resolved by collect, so no
   * table lookup happens here.
   */
  public boolean _nextWeight(PreparsedInfo preparsedinfo)
  {
    if(preparsedinfo.pos >= preparsedinfo.limit)
    {
      preparsedinfo.weight = 0;
      return false;
    } else
    {
      preparsedinfo.weight = preparsedinfo.text[preparsedinfo.pos++];
      return true;
    }
  }

  /**
   * Starts from limit - 1 as set by resetBackwards and stops below index 0.
   */
  public boolean _nextWeightBackwards(PreparsedInfo preparsedinfo)
  {
    if(preparsedinfo.pos < 0)
    {
      preparsedinfo.weight = 0;
      return false;
    } else
    {
      preparsedinfo.weight = preparsedinfo.text[preparsedinfo.pos--];
      return true;
    }
  }

  /**
   * Type id taken from LocaleObj when the class loads and passed to the LocaleObj constructor.
   */
  private static int s_nObjType = LocaleObj.getNextObjType();
  public WeightTable m_wt;
  public WeightInfo m_info0;
  public WeightInfo m_info1;
  /**
   * Shared by preparse and compareToPreparsed, so a second preparse replaces the first text's
   * weights.
   */
  public PreparsedInfo m_preparsedInfo;
  public int m_latin1Table[];
  public int m_localTable[];
  public char m_chLocalTableMin;
  public char m_chLocalTableMax;

}
