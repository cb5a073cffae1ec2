/*
 * ControlHost whose implementers also expose superPaint for drawing with a Graphics.
 */
package com.f1j.swing;

import com.f1j.awt.ControlHost;

import java.awt.Graphics;

public interface SuperPaintable extends ControlHost
{
  void superPaint(Graphics g);
}
