/*
 * A text-area view that draws an image onto a Canvas, reports its width and height, loads the
 * image from bytes or a URL string, and has a settable map mode.
 */
package com.f1j.ui;

import com.f1j.paint.Canvas;

public interface ImageControl extends TextAreaView {
  public void drawImage(Canvas canvas, int i, int i_50_, int i_51_, int i_52_,
      Object object);

  public int getHeight(Object object);

  public int getMapMode();

  public int getWidth(Object object);

  public boolean setImage(short i, byte[] is);

  public boolean setImageURL(String string);

  public void setMapMode(int i);
}
