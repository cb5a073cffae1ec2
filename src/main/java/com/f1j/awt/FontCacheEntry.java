package com.f1j.awt;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * A font of the cache with its metrics.
 */
public class FontCacheEntry {
  /**
   * The metrics are those of this font, taken when the entry was made.
   */
  public Font font;
  public FontMetrics metrics;

  FontCacheEntry(Font font, FontMetrics metrics) {
    this.font = font;
    this.metrics = metrics;
  }
}
