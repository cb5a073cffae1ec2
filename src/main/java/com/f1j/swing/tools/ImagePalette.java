package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.paint.Canvas;

import java.awt.Graphics;

/**
 * The palette of picture fills: swatch i is fill pattern 65 + i, drawn in the chosen colours.
 */
public class ImagePalette extends IndexedValue {
  public static final long serialVersionUID = 1L;
  private final transient Adapter adapter;

  public ImagePalette(Adapter adapter) {
    // 4 by 3 swatches of 30 pixels with 4-pixel gaps: 12 swatches (patterns 65 to 76) in 140 by
    // 106 pixels.
    super(4, 3, 30, 4);
    this.adapter = adapter;
  }

  public void paintSwatch(Graphics g, int index, int x, int y, int width, int height) {
    // The lock is released even if drawing throws.
    adapter.getLock();
    try {
      Canvas c = adapter.getDC(this, g, false);
      c.reset();
      c.setFillPattern(65 + index, foregroundIndex, backgroundIndex);
      c.fillRect(x, y, width, height);
      adapter.release(c);
    } finally {
      adapter.releaseLock();
    }
  }
}
