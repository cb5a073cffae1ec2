package com.f1j.paint;

import com.zenvarix.util.Obj;

/**
 * The fonts of a rich text: a list of runs, each a start index and the font used from there up to
 * the start of the next run. The first run starts at 0.
 */
public class FontRuns extends Obj {
  /** The font of text that has no font of its own. */
  public static final FontSpec DEFAULT_FONT = new FontSpec("Arial", 200, false, false);

  private int[] starts = new int[4];
  private FontSpec[] fonts = new FontSpec[4];
  private int count;
  /** The length of the text the runs cover. */
  private int length;

  public FontRuns() {
  }

  /** Takes the runs in order; a run without a font uses the default font. */
  public FontRuns(RangeSegment[] runs) {
    for (int i = 0; i < runs.length; i++)
      addRun(runs[i].font == null ? DEFAULT_FONT : runs[i].font, runs[i].start);
  }

  public int getCount() {
    return count;
  }

  public boolean isEmpty() {
    return count == 0;
  }

  public int getLength() {
    return length;
  }

  public FontSpec getFont(int run) {
    // Out of range gives the default font rather than throwing; getStart gives 0.
    return run >= 0 && run < count ? fonts[run] : DEFAULT_FONT;
  }

  public int getStart(int run) {
    return run >= 0 && run < count ? starts[run] : 0;
  }

  /** The index of the run that holds the character at the given index. */
  public int runAt(int index) {
    int run = 0;
    // Assumes starts in ascending order. With no runs, or an index before the second run's start,
    // it gives 0.
    while (run + 1 < count && starts[run + 1] <= index)
      run++;
    return run;
  }

  /** The font of the given run, as RichText.getFontAt(fontnum) and its callers ask for it. */
  public FontSpec getFontAt(int run) {
    return getFont(run);
  }

  public void clear() {
    count = 0;
    length = 0;
  }

  /** Appends a run starting at the given index. */
  public void addRun(FontSpec font, int start) {
    if (count == starts.length) {
      starts = Obj.realloc(starts, count * 2);
      FontSpec[] grown = new FontSpec[count * 2];
      System.arraycopy(fonts, 0, grown, 0, count);
      fonts = grown;
    }
    starts[count] = start;
    fonts[count] = font;
    count++;
    // Here length only grows to the last start; setRangeFont, insert and remove keep it to the
    // text length.
    if (start > length)
      length = start;
  }

  /**
   * Replaces all runs by one run of the given font, or by none for no font (the text then takes
   * the default font); true when that changes anything.
   */
  public boolean setFont(FontSpec font) {
    // Nothing changes when the runs already are that one font, or already empty for null.
    if (font == null ? count == 0 : count == 1 && sameFont(fonts[0], font))
      return false;
    count = 0;
    if (font != null)
      addRun(font, 0);
    return true;
  }

  /** The first run gets the font, for text that has no runs yet. */
  public void setBaseFont(FontSpec font) {
    if (count == 0)
      addRun(font, 0);
    else
      fonts[0] = font;
  }

  public void setFont(int run, FontSpec font) {
    if (run >= 0 && run < count)
      fonts[run] = font;
  }

  /** Replaces the runs by the given fonts and starts; true when that changes anything. */
  public boolean setFonts(FontSpec[] fontList, int[] startList) {
    FontRuns before = new FontRuns();
    // Copied first because the runs are rewritten in place. startList needs at least as many
    // entries as fontList.
    before.copyFrom(this);
    count = 0;
    for (int i = 0; i < fontList.length; i++)
      addRun(fontList[i], startList[i]);
    return !sameAs(before);
  }

  /**
   * Gives the characters from start, count characters, the font, in a text of the given length;
   * true when that changes anything.
   */
  public boolean setRangeFont(FontSpec font, int start, int n, int textLength) {
    length = textLength;
    if (n <= 0)
      return false;
    // An empty list gets a default-font run at 0 so there is a run to split.
    if (count == 0)
      addRun(DEFAULT_FONT, 0);
    int end = start + n;
    boolean changed = false;
    // Splitting at both ends makes the range a whole number of runs. One run at 0 in a text of 10,
    // range 3 to 5, gives runs at 0, 3 and 5, and only the run at 3 takes the font. A range
    // reaching the end needs no split there. normalize then merges runs that came out the same.
    splitAt(start);
    if (end < textLength)
      splitAt(end);
    for (int run = 0; run < count; run++) {
      if (starts[run] >= start && starts[run] < end && !sameFont(fonts[run], font)) {
        fonts[run] = font;
        changed = true;
      }
    }
    normalize();
    return changed;
  }

  private void splitAt(int index) {
    // Run 0 always starts at 0, so there is nothing to split.
    if (index <= 0)
      return;
    int run = runAt(index);
    if (starts[run] == index)
      return;
    // Appends a spare slot, growing the arrays if needed, then shifts the later runs up one. The
    // new run copies the font of the run it splits.
    addRun(fonts[count - 1], 0);
    for (int i = count - 1; i > run + 1; i--) {
      starts[i] = starts[i - 1];
      fonts[i] = fonts[i - 1];
    }
    starts[run + 1] = index;
    fonts[run + 1] = fonts[run];
  }

  /** Text of n characters was inserted at offset: it takes the font of the character before. */
  public void insert(int offset, int n) {
    // A run starting at offset moves when offset > 0, so the inserted text takes the font before
    // it: runs at 0 and 5, with 2 inserted at 5, give runs at 0 and 7.
    for (int run = 1; run < count; run++)
      if (starts[run] >= offset && offset > 0 || starts[run] > offset)
        starts[run] += n;
    length += n;
  }

  /** n characters were removed at offset. */
  public void remove(int offset, int n) {
    for (int run = 1; run < count; run++) {
      // Starts after the removed range move back by n; starts inside it collapse to offset, and
      // normalize keeps the last of them.
      if (starts[run] > offset + n)
        starts[run] -= n;
      else if (starts[run] > offset)
        starts[run] = offset;
    }
    length = Math.max(0, length - n);
    normalize();
  }

  /** Merges runs of the same font and drops empty runs. */
  public void normalize() {
    int out = 0;
    for (int run = 0; run < count; run++) {
      // Of several runs at one start, the last one holds.
      if (out > 0 && starts[run] == starts[out - 1]) {
        fonts[out - 1] = fonts[run];
      } else {
        starts[out] = starts[run];
        fonts[out] = fonts[run];
        out++;
      }
    }
    count = out;
    out = 0;
    // The second pass merges neighbouring runs of equal fonts; after it the first run is set to
    // start at 0.
    for (int run = 0; run < count; run++) {
      if (out > 0 && sameFont(fonts[out - 1], fonts[run]))
        continue;
      starts[out] = starts[run];
      fonts[out] = fonts[run];
      out++;
    }
    if (out > 0)
      starts[0] = 0;
    count = out;
  }

  public void copyFrom(FontRuns other) {
    count = 0;
    for (int run = 0; run < other.count; run++)
      addRun(other.fonts[run], other.starts[run]);
    length = other.length;
  }

  public boolean sameAs(FontRuns other) {
    // Compares starts and fonts only, not length.
    if (other == null || other.count != count)
      return false;
    for (int run = 0; run < count; run++)
      if (starts[run] != other.starts[run] || !sameFont(fonts[run], other.fonts[run]))
        return false;
    return true;
  }

  private static boolean sameFont(FontSpec a, FontSpec b) {
    // Equal by compare; null only equals null.
    return a == b || a != null && b != null && a.compare(b) == 0;
  }
}
