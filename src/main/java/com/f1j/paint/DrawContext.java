package com.f1j.paint;

import java.awt.Color;
import java.awt.Graphics;

/**
 * What an image writer needs from the adapter of a view: its colours and a canvas on a Graphics.
 */
public interface DrawContext {
  public void initColors();

  public Color getColor(int index);

  /**
   * The canvas returned goes back through release.
   */
  public Canvas getDC(Graphics g);

  public void release(Canvas dc);
}
