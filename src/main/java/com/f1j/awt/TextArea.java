/*
 * Single-line AWT text field that works as a TextControl for the editing code: it inserts, removes
 * and replaces text and moves text to and from a Clipboard. FieldUpdateListeners are kept in a
 * lazily created vector, and the field registers itself as its own TextListener only while that
 * vector exists, so each text change reaches every listener. Focus is tracked through its own
 * FocusListener. replaceSelection takes its selection bounds from findFocusTarget, which may ask
 * the listeners for another focused control.
 */
package com.f1j.awt;

import com.f1j.paint.Rect;
import com.f1j.ui.FieldUpdateListener;
import com.f1j.ui.TextControl;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Enumeration;
import java.util.Vector;

public class TextArea
extends TextField
implements TextControl, TextListener, FocusListener {

	private transient Object viewData;
	private transient boolean focused;
	private transient boolean wantsMouseEvents = true;
	private transient Vector listeners;		// of FieldUpdateListener objects
	public static final long serialVersionUID = 1L;

	public TextArea() {

		addFocusListener(this);
	}

  /**
   * Duplicates, checked by identity, are ignored. The first listener creates the vector and
   * registers this field as a TextListener.
   */
  public void addListener(FieldUpdateListener listener) {

		if (indexOfListener(listener) < 0) {
			if (listeners == null) {
				addTextListener(this);
				listeners =		new Vector();

			}
			listeners.addElement(listener);
		}
  }

	private void notifyListeners(int type, int index1, int index2) {

		if (listeners != null) {
			for (int i = 0; i < listeners.size(); ++i) {
				((FieldUpdateListener) listeners.elementAt(i)).update(this, type, index1, index2);
			}
		}
	}

  /**
   * Returns char 0 instead of throwing for an out-of-range index; null text counts as empty.
   */
  public char charAt(int i) {

		char ch = 0;
		String s = safeText();

		try {
			ch = s.charAt(i);
		} catch (Throwable t) {
		}
		return ch;
	}

  /**
   * The argument must be a Clipboard, and nothing is placed on it when the selection is empty; the
   * selection object is also passed as its own owner.
   */
  public void copy(Object o) {

		String s = getSelectedText();

		if (!s.equals("")) {
			Clipboard clipboard = (Clipboard) o;
			StringSelection contents = new StringSelection(s);
			clipboard.setContents(contents, contents);
		}
	}

  /**
   * The removal goes through replaceSelection, so its range comes from findFocusTarget.
   */
  public void cut(Object o) {

		copy(o);
		replaceSelection("");
	}

  public void destroy() {

		removeAllListeners();
	}

	/**
	 * Prefers this field when it has focus. Next it takes the first non-null findFocus result from
	 * the listeners, in order, and otherwise falls back to this field.
	 */
	private TextControl findFocusTarget() {

		if (focused) {
			return this;
		}
		else if (listeners != null) {
			TextControl control;
			Enumeration e = listeners.elements();

			while (e.hasMoreElements()) {

				FieldUpdateListener l = (FieldUpdateListener) e.nextElement();

				if ((control = l.findFocus()) != null) {
					return control;
				}
			}
		}
		return this;
	}

	private int indexOfListener(FieldUpdateListener listener) {

		if (listeners != null) {
			for (int i = 0; i < listeners.size(); ++i) {
				if (listener == listeners.elementAt(i)) {
					return i;
				}
			}
		}
		return -1;
	}

  public void focusGained(FocusEvent focusevent) {

		focused = true;
	}

  public void focusLost(FocusEvent focusevent) {

		focused = false;
	}

  public void getBounds(Rect rect) {

		java.awt.Rectangle rectangle2 = getBounds();
		rect.setBounds(rectangle2.x, rectangle2.y, rectangle2.width, rectangle2.height);
	}

	public Dimension getPreferredSize() {

		return super.getPreferredSize();
	}

  private String safeText() {

		String s = getText();
		return s == null ? "" : s;
	}

  public Object getViewData() {

		return viewData;
	}

  public int indexOf(char c) {

		return safeText().indexOf(c);
	}

  /**
   * Clamps the index: at or below 0 the string goes in front, and at or past the length it is
   * appended. For example, text "abc" with insert(1, "X") gives "aXbc".
   */
  public void insert(int i, String s) {

		String s0 = getText();
		String s1;

		if (i <= 0)
			s1 = new StringBuffer().append(s).append(s0).toString();
		else if (i >= s0.length()) {
			s1 = new StringBuffer().append(s0).append(s).toString();
		}
		else {
			s1 = new StringBuffer().append(s0.substring(0, i)).append(s).append(s0.substring(i)).toString();
		}
		setText(s1);
	}

  public boolean isFocus() {

		return focused;
	}

	/**
	 * Any failure, such as a non-Clipboard argument or contents with no string flavor, is
	 * swallowed and the text stays unchanged.
	 */
	public void paste(Object o) {

		try {
			Clipboard clipboard = (Clipboard) o;
			Transferable trans = clipboard.getContents(this);

			if (trans != null) {
				String contents = (String) trans.getTransferData(DataFlavor.stringFlavor);

				replaceSelection(contents);
			}
		} catch (Exception e) {
		}
	}

  /**
   * Deletes j characters starting at i and does nothing when j is 0 or less. For example, "hello"
   * with remove(1, 2) gives "hlo"; a range past the end makes substring throw.
   */
  public void remove(int i, int j) {

		if (j > 0) {

			String s = getText();
			String s1;

			if (i <= 0) {
				s1 = s.substring(i + j);
			}
			else {
				s1 = new StringBuffer().append(s.substring(0, i)).append(s.substring(i + j)).toString();
			}
			setText(s1);
		}
	}

  /**
   * Empties and drops the vector and unregisters the TextListener, which restores the state that
   * addListener expects for its first listener.
   */
  public void removeAllListeners() {

		if (listeners != null) {
			while (listeners.size() > 0) {
				listeners.removeElementAt(0);
			}
			removeTextListener(this);
			listeners = null;
		}
	}

  /**
   * Removing the last listener also unregisters the TextListener and nulls the vector.
   */
  public void removeListener(FieldUpdateListener listener) {

		if (indexOfListener(listener) >= 0) {
			listeners.removeElement(listener);
			if (listeners.size() < 1) {
				removeTextListener(this);
				listeners = null;
			}
		}
	}

  public void replaceSelection(String s) {

		// The bounds may belong to another control, but the replacement edits this field's text.
		TextControl textControl =		findFocusTarget();
		int startIndex =						textControl.getSelectionStart();
		int endIndex =							textControl.getSelectionEnd();

		replaceRange(s, startIndex, endIndex);
		// The selection start read before the replace is used, and the caret goes just past the
		// inserted text.
		textControl.setCaretPosition(startIndex + s.length());

	}

	/**
	 * start and end must lie within the text with start no greater than end, or substring throws.
	 * For example, "abcd" with "X", 1 and 3 gives "aXd".
	 */
	void replaceRange(String s, int start, int end) {

		String s1 =		safeText();
		String s2 =		new StringBuffer().append(s1.substring(0, start)).append(s).append(s1.substring(end)).toString();

		setCheckedText(s2);
	}

	public void setBoundsWithClip(int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8) {

		// Only the first four values are used, as x, y, width and height.
		super.setBounds(p1, p2, p3, p4);
	}

	/**
	 * Skips setText when the text is unchanged, so no needless update reaches the text listener
	 * path.
	 */
	public void setCheckedText(String s) {

		if (!safeText().equals(s))
			setText(s);
	}

	public void setViewData(Object viewData) {

		this.viewData = viewData;
	}

	public void setWantsMouseEvents(boolean wantsMouseEvents) {

		this.wantsMouseEvents = wantsMouseEvents;
	}

	/**
	 * Every change is reported with type 1 and both indexes 0, so listeners learn that the text
	 * changed but not where.
	 */
	public void textValueChanged(TextEvent textevent) {

		notifyListeners(1, 0, 0);
	}

	public boolean wantsMouseEvents() {

		return wantsMouseEvents;
	}
}
