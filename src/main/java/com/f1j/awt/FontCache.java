package com.f1j.awt;

import com.zenvarix.util.Obj;

import java.awt.Font;
import java.awt.Toolkit;
import java.util.Hashtable;

/**
 * The fonts made so far, by name, pixel size and style, each with its metrics; one cache serves
 * all canvases of a group.
 */
public class FontCache extends Obj {
  private final Hashtable entries = new Hashtable();

  public FontCache() {
  }

  /** The font of the given name, size in pixels and style. */
  public synchronized FontCacheEntry getFont(String name, int size, boolean bold,
      boolean italic) {
    int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
    // The NUL separators keep name, size and style apart in the key, so a name ending in a digit
    // can't run into the size.
    String key = name + '\0' + size + '\0' + style;
    FontCacheEntry entry = (FontCacheEntry) entries.get(key);
    if (entry == null) {
      // Sizes below 1 are raised to 1, but the key keeps the size asked for: sizes 0 and 1 give
      // two entries holding the same 1-pixel font.
      Font font = new Font(name, style, Math.max(size, 1));
      entry = new FontCacheEntry(font, Toolkit.getDefaultToolkit().getFontMetrics(font));
      entries.put(key, entry);
    }
    return entry;
  }
}
