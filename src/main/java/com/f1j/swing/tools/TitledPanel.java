package com.f1j.swing.tools;

import java.awt.Color;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
  *   TitledPanel is a subclass of JPanel. 
  *   By default this panel uses a border label as the indicator to
  *   signify the function of the panel. This allows for an obvious 
  *   distinction for grouped ui components.   
  *
  */

public class TitledPanel
	extends JPanel {

	/**
	 * The border is kept so setEnabled and setTitle can change it in place.
	 */
	private TitledBorder border;
	private Color enabledTitleColor;
	private Color disabledTitleColor;

	/**
	 * Constructor: TitledPanel
	 *  Creates an instance of the TitledPanel with a titled border
	 *  showing the given title.
	 *
	 *  @param title <  String>  indicator used for grouping functions
	 */ 
	public TitledPanel(String title) {
		super();

		border = new TitledBorder(title);
		enabledTitleColor = border.getTitleColor();
		disabledTitleColor = SystemColor.textInactiveText;
		setBorder(border);
	}

	/**
	 *  Returns fixed insets that leave room for the titled border.
	 */
	public Insets getInsets() {
		// Fixed insets: 20 on top leaves room for the title, whatever the font or border.
		return new Insets(20, 10, 10, 10);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The enabled colour is read from the border at construction, so a later look-and-feel
		// change is not picked up.
		border.setTitleColor(enabled ? enabledTitleColor : disabledTitleColor);
		repaint();
	}

	/**
	 * setTitle changes the title of the border
	 * and repaints the panel.
	 */
	public void setTitle(String title) {
		border.setTitle(title);
		repaint();
	}
}
