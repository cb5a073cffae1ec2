package com.f1j.swing;

import com.f1j.paint.Canvas;

import java.awt.Graphics;

/**
 * The same drawing can target either a library canvas or an AWT Graphics.
 */
public interface ImageDrawIF
{
	/**
	 * Draws onto the given canvas.
	 */
	public boolean encodeDraw(Canvas canvas);
	
	/**
	 * Draws onto the given graphics.
	 */
	public boolean encodeDraw(Graphics g);
}
