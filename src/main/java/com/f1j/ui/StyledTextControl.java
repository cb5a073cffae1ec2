/*
 * A TextControl that also carries styled text: font runs, an input font, setters for single font
 * attributes, horizontal alignment, a top margin, a scale and a Canvas for measuring.
 * MultiFontTextArea wraps one and forwards most calls to it.
 */
package com.f1j.ui;

import com.f1j.paint.Canvas;
import com.f1j.paint.FontRuns;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Insets2;

public interface StyledTextControl extends TextControl {
	public Insets2 getBorderMargin();

	public Canvas getDC();

	public int getHorzAlign();

	public FontSpec getInputFont();

	public FontRuns getRuns();

	public String getTxt();

	/**
	 * MultiFontTextArea passes a start offset and a character count, and treats the result as
	 * whether anything changed.
	 */
	public boolean setFnt(FontSpec fontspec, int i, int i_0_);

	public void setFontBold(boolean bool);

	public void setFontColor(int i);

	public void setFontItalic(boolean bool);

	public void setFontName(String string);

	public void setFontSize(int i);

	public void setFontUnderline(boolean bool);

	public boolean setHorzAlign(int i);

	public void setInputFont(FontSpec fontspec);

	public void setScale(int i);

	public boolean setTopMargin(int i);

	public boolean setTxt(String string, FontSpec fontspec);
}
