package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.paint.Canvas;

import java.awt.Graphics;

/**
 * The drop-down list of fill patterns: swatch i is pattern 2 + i, up to the last pattern 18, drawn
 * in the chosen foreground and background colours.
 */
public class PatternStyleList extends DropDownToggle {
  public static final long serialVersionUID = 1L;

  /**
   * The palette of the patterns.
   */
  static class StylePalette extends IndexedValue {
    public static final long serialVersionUID = 1L;
    private final transient Adapter adapter;

    StylePalette(Adapter adapter) {
      super(6, 3, 24, 4);
      this.adapter = adapter;
    }

    protected int indexAt(int x, int y) {
      int index = super.indexAt(x, y);
      // Cells past pattern 18 hit nothing: index 16 is pattern 18, and index 17 gives -1.
      return index + 2 <= 18 ? index : -1;
    }

    public void paintSwatch(Graphics g, int index, int x, int y, int width, int height) {
      if (index + 2 > 18) {
        return;
      }
      // Locked before the canvas is fetched; the lock is released in finally even when painting
      // throws.
      adapter.getLock();
      try {
        Canvas c = adapter.getDC(this, g, false);
        c.reset();
        c.setFillPattern(2 + index, foregroundIndex, backgroundIndex);
        c.fillRect(x, y, width, height);
        adapter.release(c);
      } finally {
        adapter.releaseLock();
      }
    }
  }

  /**
   * The second argument is the pattern panel's option bit 256; the list offers the same patterns
   * either way.
   */
  public PatternStyleList(Adapter adapter, boolean option) {
    setChooser(new StylePalette(adapter));
  }
}
