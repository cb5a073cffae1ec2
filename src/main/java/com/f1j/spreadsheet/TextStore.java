package com.f1j.spreadsheet;

import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.Obj;

/**
 * The header texts of a sheet's rows or columns, by index; an index with no text reads null.
 */
public class TextStore extends Obj {
  /**
   * Starts empty, so a store with no texts holds no array room.
   */
  private String[] texts = new String[0];

  /** One past the last index that may hold a text. */
  public int size() {
    return texts.length;
  }

  public String getText(int index) {
    return index >= 0 && index < texts.length ? texts[index] : null;
  }

  public void setText(int index, String text) {
    if (index >= texts.length) {
      // A null past the end needs no room, so clearing an index never grows the array.
      if (text == null)
        return;
      // Grows to double or just enough for index, whichever is more; length 4 and index 5 gives 8,
      // index 10 gives 11.
      String[] grown = new String[Math.max(index + 1, texts.length * 2)];
      System.arraycopy(texts, 0, grown, 0, texts.length);
      texts = grown;
    }
    texts[index] = text;
  }

  /** Moves the texts of n indexes from src to dest; the indexes left behind lose theirs. */
  public void move(int dest, int src, int n) {
    // Only indexes that may hold a text are moved; a src at or past the end gives n = 0.
    n = Math.max(0, Math.min(n, texts.length - src));
    // All texts are taken out before any is written, so overlapping ranges do not read texts
    // already moved.
    String[] moved = new String[n];
    for (int i = 0; i < n; i++) {
      moved[i] = getText(src + i);
      setText(src + i, null);
    }
    for (int i = 0; i < n; i++)
      setText(dest + i, moved[i]);
  }

  /**
   * Gives the indexes first..last the texts of srcCount indexes of src from srcFirst on, the
   * source repeated when the target is longer.
   */
  public void copyFrom(int first, int last, TextStore src, int srcFirst, int srcCount) {
    if (srcCount <= 0)
      return;
    // Only the indexes up to the last text of the source count, so whole rows take no room.
    int n = Math.min(srcCount, src.size() - srcFirst);
    while (n > 0 && src.getText(srcFirst + n - 1) == null)
      n--;
    String[] copied = new String[Math.max(n, 0)];
    for (int i = 0; i < copied.length; i++)
      copied[i] = src.getText(srcFirst + i);
    // The whole target is cleared first, so indexes the source leaves null keep no old text.
    for (int i = first; i <= last && i < texts.length; i++)
      texts[i] = null;
    // Each repeat starts a whole srcCount apart even when trailing nulls were dropped; srcCount 3
    // over 0..7 starts at 0, 3 and 6.
    for (int start = first; copied.length > 0 && start <= last; start += srcCount)
      for (int i = 0; i < copied.length && start + i <= last; i++)
        setText(start + i, copied[i]);
  }

  public void clear() {
    texts = new String[0];
  }

  /** Drops the room past the last text. */
  public void shrink() {
    int n = texts.length;
    while (n > 0 && texts[n - 1] == null)
      n--;
    if (n < texts.length) {
      String[] shrunk = new String[n];
      System.arraycopy(texts, 0, shrunk, 0, n);
      texts = shrunk;
    }
  }

  public Obj clone(CopyInfo info) {
    TextStore copy = new TextStore();
    // The array is copied so the two stores set texts apart.
    copy.texts = texts.clone();
    return copy;
  }
}
