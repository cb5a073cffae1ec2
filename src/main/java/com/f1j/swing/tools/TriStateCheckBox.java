package com.f1j.swing.tools;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

/**
  *  TriStateCheckBox is a subclass of JCheckBox that supports a
  *  state value in addition to the boolean selected property.
  *  This allows the user to have an empty checkbox, a checked
  *  checkbox and a halftoned/filled checkbox representing the values
  *  of 0, 1 and 2, respectively.
  *
  */

public class TriStateCheckBox extends JCheckBox implements ActionListener {
	/**
	 * States: 0 empty, 1 checked, 2 indeterminate; 2 is drawn only while the tri-state mode is on.
	 */
	private boolean triStateEnabled = false;
	private int state = 0;
	private ImageIcon indeterminateIcon;
	private int iconX, iconY;

	/**
	 * Constructor: TriStatecheckBox()
	 * This constructor gets called by default with no parameters.
	 * Call with a String argument to create a instance of TriStateCheckBox
	 * with a String passed as a reference.  An icon and a boolean can be passed
	 * in addition to the String; the boolean sets the initial state to
	 * checked (1) or empty (0).
	 */
	public TriStateCheckBox() {
		this(null, null, false);
	}

	public TriStateCheckBox(String text) {
		this(text, null, false);
	}

	public TriStateCheckBox(String text, Icon icon, boolean isSelected) {
		super(text, icon, isSelected);
		setTriStateEnabled(false);
		// setState syncs the stored state from the selected flag, so the box starts at
		// checked (1) or empty (0).
		setState(isSelected ? 1 : 0);
	}

	public void actionPerformed(ActionEvent e) {
		if (triStateEnabled) {
			// Cycles 0 to 1 to 2 and back to 0 on each click.
			int state = this.state + 1;
			if (state > 2)
				state = 0;
			setState(state);
		}
	}

	/**
	 * The alpha is dropped before comparing, so a pixel matches the foreground on RGB alone; the
	 * result is always opaque.
	 */
	private int shadeColor(int rgb) {
		Color fromColor =
			new Color((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
		Color toColor;

		if (fromColor.equals(getForeground()))
			toColor = getBackground().darker();
		else
			toColor = brighten(fromColor);

		// Forces alpha to 0xff so the rebuilt pixel is fully opaque.
		return 0xff000000
			| ((toColor.getRed() << 16)
				| (toColor.getGreen() << 8)
				| toColor.getBlue());
	}

	private Color brighten(Color fromColor) {
		if (fromColor.equals(Color.darkGray))
			return Color.gray;
		else if (fromColor.equals(Color.gray))
			return Color.lightGray;
		else if (fromColor.equals(Color.lightGray))
			return Color.white;
		else if (fromColor.equals(Color.white))
			// Silver effect (kinda)
			return Color.lightGray;

		return fromColor.brighter();
	}

	private void buildIndeterminateIcon() {
		try {
			// Paints an off-screen plain checkbox to find where the check box square lies, by
			// looking for pixels that differ from the bottom-right corner colour.
			JCheckBox cb = new JCheckBox(" ", false);
			int width = cb.getPreferredSize().width;
			int height = cb.getPreferredSize().height;
			// createImage returns null while this component is not displayable, so the icon can
			// only be built once it is shown.
			Image image = createImage(width, height);
			Graphics g = image.getGraphics();
			cb.setBounds(0, 0, width, height);
			cb.paint(g);

			PixelGrabber pg =
				new PixelGrabber(
					image,
					0,
					0,
					 -1,
					 -1,
					true);
			if (!pg.grabPixels())
				return;

			int pgWidth = pg.getWidth();
			int pgHeight = pg.getHeight();
			int pixels[] = (int[])(pg.getPixels());
			// The bottom-right pixel is taken as background; every other colour counts as part of
			// the box.
			int neutral = pixels[(pgHeight -1) * pgWidth + (pgWidth -1)];
			int mark = -1;
			int markXMin = -1, markXMax = -1;
			int markYMin = -1, markYMax = -1;

			for (int y = 0; y < pgHeight; y++) {
				for (int x = 0; x < pgWidth; x++) {
					if (pixels[y * pgWidth + x] == neutral)
						continue;

					// 'x' is part of the check mark. Look for bounds.
					if ((markXMin == -1) || (x < markXMin))
						markXMin = x;
					if ((markXMax == -1) || (x > markXMax))
						markXMax = x;
					if ((markYMin == -1) || (y < markYMin))
						markYMin = y;
					if ((markYMax == -1) || (y > markYMax))
						markYMax = y;
				}
			}

			// Now, the bounds are found. Find cross center and find
			// the actual bounds of cross.
			int cCenX = (markXMax + markXMin) / 2;
			int cCenY = (markYMax + markYMin) / 2;
			mark = pixels[cCenY * pgWidth + cCenX];

			// From the centre it walks outward while the colour equals the centre colour,
			// narrowing the bounds to the inner area of the box. No bounds check is made, so the
			// walk relies on a differing colour before the image edge.
			int x = cCenX;
			while (pixels[cCenY * pgWidth + (--x)] == mark);
			markXMin = x + 1;
			x = cCenX;
			while (pixels[cCenY * pgWidth + (++x)] == mark);
			markXMax = x - 1;

			int y = cCenY;
			while (pixels[(--y) * pgWidth + cCenX] == mark);
			markYMin = y + 1;
			y = cCenY;
			while (pixels[(++y) * pgWidth + cCenX] == mark);
			markYMax = y - 1;

			// Now, all bounds have been found.
			iconX = markXMin;
			iconY = markYMin;

			// The same image is repainted checked, so the checkmark pixels inside the bounds found
			// above can be shaded.
			cb.setSelected(true);
			cb.paint(g);

			pg =
				new PixelGrabber(
					image,
					0,
					0,
					 -1,
					 -1,
					true);
			if (!pg.grabPixels())
				return;

			pixels = (int[])(pg.getPixels());
			int checkedNeutral = shadeColor(mark);
			int w = (markXMax - markXMin) + 1;
			int h = (markYMax - markYMin) + 1;
			// Holds w*h pixels plus one extra row of w, which MemoryImageSource ignores.
			int iconPixels[] = new int[(w * (h)) + w];

			boolean shade = true;

			// This loop takes every pixel in the image obtained, and shades it for 
			// use with the halftone icon. The graphic will be an interlace between the
			// the starting color (mark) and a mixed color (checkedNeutral) to make 
			// a halftone effect representing the tri-state checkbox.
			for (int currentRow = markYMin; currentRow <= markYMax;
											 currentRow++) {

				// Flipping per column and per row gives a checkerboard; for example, pixel (0,0)
				// takes checkedNeutral and (0,1) takes mark.
				boolean colShade = true;
				for (int currentCol = markXMin;
						currentCol <= markXMax; currentCol++) {
					int c = pixels[currentRow * pgWidth + currentCol];
					if (c != mark)
						iconPixels[
							(currentRow - markYMin) * w + (currentCol -
							markXMin)] = shadeColor(c);
					else
						iconPixels[(currentRow - markYMin) * w + (currentCol - markXMin)] =
							(colShade == shade ? checkedNeutral : mark);
					colShade = !colShade;
				}
				shade = !shade;
			}

			Image iconImage =
				createImage(
					new MemoryImageSource(w, (h), iconPixels, 0, w));
			indeterminateIcon = new ImageIcon(iconImage);
		}
		catch (InterruptedException e1) {
		}
		return;
	}

	public boolean isStateSelectable() {
		if (!triStateEnabled)
			return true;
		if (state != 2)
			return true;
		return false;
	}

	public boolean isSelected() {
		if (!triStateEnabled)
			return super.isSelected();
		if (state != 1)
			return false;
		return true;
	}

	public void paint(Graphics g) {
		super.paint(g);
		// The icon is built lazily on first paint of state 2 and cached; if grabbing was
		// interrupted or failed it stays null and paintIcon throws NullPointerException.
		if (triStateEnabled && (state == 2)) {
			if (indeterminateIcon == null)
				buildIndeterminateIcon();
			indeterminateIcon.paintIcon(this, g, iconX, iconY);
		}
	}

	public void setTriStateEnabled(boolean enable) {
		if (enable != triStateEnabled) {
			if (enable) {
				addActionListener(this);
				// The selected flag is read from the superclass, not the overridden isSelected,
				// because the mode is still off at this point.
				state = super.isSelected() ? 1 : 0;
			} else {
				removeActionListener(this);
			}
			triStateEnabled = enable;
		}
	}

	public void setState(int state) {
		if (!triStateEnabled)
			this.state = super.isSelected() ? 1 : 0;
		if (this.state != state) {
			this.state = state;
			switch (state) {
				case 0 :
					setSelected(false);
					break;
				case 1 :
					setSelected(true);
					break;
				case 2 :
					// setSelected may fire the listener and change state, so state 2 is set again
					// afterwards.
					setTriStateEnabled(true);
					setSelected(true);
					this.state = 2;
					break;
			}
			repaint();
		}
	}
}
