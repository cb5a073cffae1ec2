/*
 * Holds the list of fill series used to continue a run of text cells. Each entry is a
 * WeightedString split into tokens; the constructor loads the entries from locale resources, and
 * addEntry, setEntry and removeEntry edit them. findMatch looks at a start cell and the cells
 * before it to pick the entry and token position that best continue the run. autoFill then writes
 * the following tokens into successive cells, wrapping around the entry.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.RscBase;
import com.zenvarix.util.WeightTable;
import com.zenvarix.util.WeightedString;

public class AutoFiller extends ObjArray
{
  Book book;

  AutoFiller(Book book) throws F1Exception
  {
    int i;
    int[] ai;

    this.book = book;
    Group group;

    group = book.getGroup();
    // With no group, locale 0 is used to pick the resource set.
    RscBase resourcebase = Resources.getResources(group, group != null ? group.getUILocale() : 0);
    // resource ids of the built-in fill lists
    ai = new int[] { 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
    for (i = 0; i < ai.length; i++)
    {
      String s = resourcebase.getString(ai[i]);
      // A resource string of just ";" is skipped rather than added as an empty entry.
      if (!s.equals(";"))
        addEntry(s);
    }
  }

  public void addEntry(String s) throws F1Exception
  {
    // Appends by inserting at index count, one past the last entry.
    setEntry(count, s);
  }

  public void removeEntry(int i)
  {
    remove(i, 1);
    shrink();
  }

  public String getEntry(int i)
  {
    // Builds a fresh String from the entry's char array, so the caller gets its own copy of the
    // text.
    return new String(((WeightedString)super.items[i]).chars);
  }

  /**
   * Returns true when some entry matches the cell at (r, c). ws[0] gets that entry, pos[0] the
   * index of the token after the matched one, and matchLen[0], when matchLen is not null, the run
   * length. With no match they get null, 0 and 0.
   */
  boolean findMatch(Sheet sheet, int r, int c, WeightedString[] ws, int[] pos, int[] matchLen, int rowDelta, int colDelta)
    throws F1Exception
  {
    CellValue cv;
    int bestMatch = 0;
    int bestMatchStartIdx = 0;

    cv = sheet.getCell(r, c);
    WeightedString wsMatch = null;
    // only text cells (type 2) can start a series
    if (cv != null && cv.type == 2)
    {
      // Entries are scanned in order, and a later entry replaces the best only with a strictly
      // longer run, so ties go to the earlier entry.
      for (int i = 0; i < count; i++)
      {
        WeightedString wsLoop = (WeightedString)super.items[i];

        int tc = wsLoop.tokenCount();
        for (int tI = 0; tI < tc; tI++)
        {
          if (!wsLoop.matchesAt(cv.text, tI))
            continue;
          // found a match
          int run;

          run = 1; // count matches made

          // At most the larger of the two deltas worth of preceding cells is examined, and run
          // never exceeds the entry's token count.
          int pending = rowDelta > colDelta ? rowDelta : colDelta;
          int x = tI;
          // walk back over the preceding cells to see how far the series goes
          for (int r2 = r, c2 = c; run < tc && pending-- > 0;)
          {
            // The walk goes up the column when rowDelta is non-zero, and left along the row
            // otherwise.
            if (rowDelta != 0)
              r2--;
            else
              c2--;
            CellValue cv2 = sheet.getCell(r2, c2);
            if (cv2 == null || cv2.type != 2)
              break;
            // Tokens are stepped backwards cyclically, so from index 0 the token expected next is
            // tc - 1.
            if (x == 0)
              x = tc;
            x--;
            if (!wsLoop.matchesAt(cv2.text, x))
              break;
            run++;
          }
          // Example: the entry has tokens A, B, C, D (tc 4), the cell matches C at tI 2, and the
          // two cells before it hold B and A. Then run is 3 and the next index is 3, which is D.
          // Had the cell matched D, the next index would wrap to 0.
          if (run > bestMatch)
          {
            bestMatch = run;
            bestMatchStartIdx = tI;
            bestMatchStartIdx++;
            bestMatchStartIdx %= tc;
            wsMatch = wsLoop;
          }
          // Only the first token of an entry that matches the cell is tried.
          break;
        }
      }
    }
    if (matchLen != null)
      matchLen[0] = bestMatch;
    ws[0] = wsMatch;
    pos[0] = bestMatchStartIdx;
    if (bestMatch == 0)
      return false;
    return true;
  }

  /**
   * Inserts a new entry at i and shifts the later entries up, rather than replacing the one
   * already there. The weight table and token separator come from the group's UI locale and the
   * basic locale info.
   */
  public void setEntry(int i, String s) throws F1Exception
  {
    Group group;
    // stick in the array
    group = book.getGroup();
    WeightedString ws = new WeightedString(WeightTable.forLocale(group, group != null ? group.getUILocale() : 0), Locale.s_localeInfoFactory.getBasicLocaleInfo(null, 0, 0).m_ctAutoFillSeparator);
    ws.setText(s);
    ensureCapacity(i + 1);
    insertSlots(i, 1);
    super.items[i] = ws;
  }

  /**
   * Throws F1Exception code 1 when no entry matches the start cell or when the run is shorter than
   * minStreak.
   */
  void autoFill(Sheet sheet, int r0, int c0, int r1, int c1, int rowDelta, int colDelta, int minStreak) throws F1Exception
  {
    int bestXPos[] = new int[1];
    int bestMatchLen[] = new int[1];
    WeightedString bestMatchWS[] = new WeightedString[1];

    // find the series the start cell belongs to
    if (!findMatch(sheet, r0, c0, bestMatchWS, bestXPos, bestMatchLen, rowDelta, colDelta))
      throw new F1Exception((short)1);
    if (bestMatchLen[0] < minStreak)
      throw new F1Exception((short)1);

    int tc = bestMatchWS[0].tokenCount();
    // Each step moves one row down while r1 is positive, and one column right otherwise, then
    // writes the next token, wrapping at tc. With bestXPos 3 over tokens A to D and r1 3, the
    // three cells below get D, A and B.
    do
    {
      // increment
      if (r1 > 0)
      {
        r0++;
        r1--;
      } else
      {
        c0++;
        c1--;
      }
      sheet.setText(r0, c0, bestMatchWS[0].textAt(bestXPos[0]));
      bestXPos[0]++;
      bestXPos[0] %= tc;
    } while ((r1 | c1) != 0);
  }
}
