/*
 * A scrolling, line-wrapping text area with an optional ruler in the column header, where
 * listener, text, caret, focus and enable calls are forwarded to the inner StopTextArea. That text
 * area draws a vertical line at every column stop it is given, measuring columns in the pixel
 * width of the letter a in its current font.
 */
package com.f1j.swing.tools;

import java.awt.Graphics;
import java.awt.event.KeyListener;
import java.util.EventListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentListener;

/**
  *   RulerScrollPane is a simple word processing
  *   scroll pane component with column ruler.
  *
  */
  
public class RulerScrollPane
	extends JScrollPane {

	private StopTextArea textArea;
	/**
	 * Stays null until setColumnRuler is called.
	 */
	private ColumnRuler columnRuler;

	
	public RulerScrollPane(int rows, int columns) {
		// Instantiate a JTextArea.
		textArea = new StopTextArea(rows, columns);

		textArea.setLineWrap(true);
		setViewportView(textArea);
  	}
  	
	public void addDocumentListener(EventListener listener) {	
		textArea.getDocument().addDocumentListener((DocumentListener)listener);
	}
	
	/**
	 * Overrides the pane's own method, so key listeners receive the text area's key events instead
	 * of the pane's.
	 */
	public void addKeyListener(KeyListener listener) {	
		textArea.addKeyListener(listener);
	}

	public int getCaretPosition() {
		return textArea.getCaretPosition();
	}

	/**
	 * Only measures the width; nothing is stored here.
	 */
	public int updateCharWidth() {
		return textArea.getFontMetrics(textArea.getFont()).stringWidth("a");
	}
	
	public ColumnRuler getColumnRuler() {
		return columnRuler;
	}

	public StopTextArea getEditor() {
		return textArea;
	}
	
	public String getText() {
		return textArea.getText();
	}
	
	public JTextArea getTextComponent() {
		return textArea;
	}
	
	public void removeDocumentListener(EventListener listener) {	
		textArea.getDocument().removeDocumentListener((DocumentListener)listener);
	}

	public void removeKeyListener(KeyListener listener) {
		textArea.removeKeyListener(listener);
	}

	public void requestFocus() {
		textArea.requestFocus();
	}
	
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		textArea.setEnabled(enabled);
	}

	public void setColumnRuler(ColumnRuler columnRuler) {
		setColumnHeaderView(columnRuler);
		this.columnRuler = columnRuler;
	}

	public void setText(String t) {
		textArea.setText(t);
	}

	/**
	 * The text area of the pane; it draws a line at each column stop.
	 */
	public static class StopTextArea extends JTextArea {
		public static final long serialVersionUID = 1L;
		protected int charWidth;
		private int[] tabStops;

		StopTextArea(int rows, int columns) {
			super(rows, columns);
		}

		public void paint(Graphics g) {
			super.paint(g);

			// Recomputed on every paint so a font change moves the lines; with a width of 7 pixels
			// a stop at column 10 is drawn at x 70, from y 0 down to 2000.
			charWidth = getFontMetrics(getFont()).stringWidth("a");

			if (tabStops != null)
				for (int i = 0; i < tabStops.length; ++i)
					g.drawLine(
						tabStops[i] * charWidth,
						0,
						tabStops[i] * charWidth,
						2000);
		}

		public void setColumnPositions(int[] tabStops) {
			// The array is kept by reference, so later changes to it show up at the next paint.
			this.tabStops = tabStops;
			invalidate();
			repaint();
		}
	}
}
