package com.f1j.swing;

import com.f1j.awt.GuiPlatform;
import com.grid.mvc.Adapter;
import com.f1j.paint.Canvas;
import com.f1j.paint.FontRuns;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Insets2;
import com.f1j.paint.Rect;
import com.f1j.ui.FieldUpdateListener;
import com.f1j.ui.StyledTextControl;
import com.zenvarix.util.Locale;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JTextPane;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class MFTextArea extends JTextPane implements StyledTextControl, DocumentListener, CaretListener
{
	public static final long serialVersionUID = 1;

	private transient boolean focus;
	private transient Dimension preferredSize;
	private transient Rectangle clipBounds = new Rectangle();

	private transient SwingAdapter swingAdapter;
	private transient FontSpec currentFont;
	private transient int scale = 100;
	private transient int screenResolution = -1;
	private transient FontSpec baseFont;
	private static transient Insets2 borderMargin = null;

	private transient FontSpec inputFont;

	// -79 marks "not set"
	private transient int topMargin = -79;
	private transient int horzAlign = -79;

	private transient boolean wantsMouse = true;

	private transient Object viewData;
	private transient Vector listeners;

	public MFTextArea(Adapter adapt, int colPaper)
	{
		Border b = BorderFactory.createEtchedBorder();
		super.setBorder(b);
		swingAdapter = (SwingAdapter)adapt;
		swingAdapter.initColors();
		if(borderMargin == null)
		{
			borderMargin = new Insets2();
			Insets ins = b.getBorderInsets(this);
			borderMargin.setBounds(ins.left, ins.top, ins.right, ins.bottom);
		}
		baseFont = new FontSpec(Locale.s_localeInfoFactory.getDocFontSansSerif(adapt.getUILocale()),200,false,false);
		baseFont.weight = 0;
		setCharacterAttributes(toAttributeSet(baseFont), true);
		super.setFont(toFont(baseFont));
		super.setBackground(swingAdapter.getColor(colPaper));
	}

	public void addListener(FieldUpdateListener listener)
	{
		if(indexOfListener(listener) < 0)
		{
			if(listeners ==  null)
			{
				getDocument().addDocumentListener(this);
				addCaretListener(this);
				listeners = new Vector();
			}
			listeners.addElement(listener);
		}
	}

	public boolean addTxt(String s, FontSpec fontspec)
	{
		AttributeSet oFntAttrSet = toAttributeSet(fontspec);
		return appendStyledText(s, oFntAttrSet);
	}

	private boolean appendStyledText(String s, AttributeSet oFntAttrSet)
	{
		boolean flag = true;
		try
		{
			StyledDocument oStyledDoc = getStyledDocument();
			oStyledDoc.insertString(oStyledDoc.getLength(), s, oFntAttrSet);
		}
		catch(Exception _ex)
		{
			flag = false;
		}
		return flag;
	}

	private void notifyListeners(int flags, int off, int len)
	{
		if(listeners == null)
			return;
		swingAdapter.getLock();
		try
		{
			int n = 0;
			for (n = 0; n < listeners.size(); n++)
				((FieldUpdateListener)listeners.elementAt(n)).update(this, flags, off, len);
		}
		finally{ swingAdapter.releaseLock(); }
	}

	public void caretUpdate(CaretEvent caretevent)
	{
		if(isFocus())
			notifyListeners(4, caretevent.getDot(), caretevent.getMark() - caretevent.getDot());
	}

	public void changedUpdate(DocumentEvent documentevent)
	{
		notifyListeners(1, documentevent.getOffset(), documentevent.getLength());
	}

	public char charAt(int pos)
	{
		char ch = '\u0000';
		try
		{
			ch = super.getDocument().getText(pos, 1).charAt(0);
		}
		catch(BadLocationException _ex) { }
		return ch;
	}

	public void copy(Object clipboard) { super.copy(); }

	private AttributeSet toAttributeSet(FontSpec fontspec)
	{
		if(fontspec == null)
			fontspec = currentFont;
		if(fontspec == null)
			fontspec = baseFont;
		SimpleAttributeSet invokeconstructor = new SimpleAttributeSet();
		StyleConstants.setFontFamily(invokeconstructor, fontspec.getName());
		StyleConstants.setFontSize(invokeconstructor, toPixels(fontspec.getSize()));
		StyleConstants.setBold(invokeconstructor, fontspec.isBold());
		StyleConstants.setItalic(invokeconstructor, fontspec.isItalic());
		StyleConstants.setUnderline(invokeconstructor, fontspec.isRotated());
		StyleConstants.setStrikeThrough(invokeconstructor, fontspec.isWrapped());
		StyleConstants.setForeground(invokeconstructor, swingAdapter.getColor(fontspec.getWeight()));
		return invokeconstructor;
	}

	public void cut(Object clipboard) { super.cut(); }

	public void destroy() { removeAllListeners(); }

	private int indexOfListener(FieldUpdateListener oFldUpdateListener)
	{
		if(listeners != null)
		{
			for(int n = 0; n < listeners.size(); n++)
				if(oFldUpdateListener == listeners.elementAt(n))
					return n;
			return -1;
		}
		return -1;
	}

	private Font toFont(FontSpec fontspec)
	{
		if(fontspec == null)
			fontspec = baseFont;
		int style = 0;
		if(fontspec.isBold())
			style |= 1;
		if(fontspec.isItalic())
			style |= 2;
		return new Font(fontspec.getName(), style, toPixels(fontspec.getSize()));
	}

	private int toPixels(int size)
	{
		if(scale == 100)
		{
			if(screenResolution == -1)
				screenResolution = getToolkit().getScreenResolution();
			return(int)((double)size * (double)screenResolution / 1440D + 0.5D);
		}
		else
		{
			if(screenResolution == -1)
				screenResolution = getToolkit().getScreenResolution();
			return(int)((double)size * (double)screenResolution * (double)scale / 144000D + 0.5D);
		}
	}

	public Insets2 getBorderMargin() { return borderMargin; }

	public void getBounds(Rect rect)
	{
		Rectangle rectangle = super.getBounds();
		rect.setBounds(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
	}

	public Canvas getDC()
	{
		Canvas oDC = swingAdapter.getDC(this, super.getGraphics(), true);
		oDC.setZoom(scale);
		return oDC;
	}

	private FontSpec fromAttributeSet(AttributeSet oFntAttrSet)
	{
		FontSpec oFntSpec = new FontSpec();
		String fontfamily = StyleConstants.getFontFamily(oFntAttrSet);
		String s[] = GuiPlatform.getInstance().getFontList();
		for(int n = 0; n < s.length; n++)
			if(fontfamily.equalsIgnoreCase(s[n]))
			{
				fontfamily = s[n];
				break;
			}

		oFntSpec.setName(fontfamily);
		int size = StyleConstants.getFontSize(oFntAttrSet);
		double inch = (double)size * 72D;
		if(screenResolution == -1)
			screenResolution = getToolkit().getScreenResolution();
		size = (int)(inch / (double)screenResolution + 0.5D);
		size *= 20;
		if(scale != 100)
			size = (int)(((double)size * 100D) / (double)scale + 0.5D);
		oFntSpec.setSize((short)size);
		oFntSpec.bold = StyleConstants.isBold(oFntAttrSet);
		oFntSpec.italic = StyleConstants.isItalic(oFntAttrSet);
		oFntSpec.wrapped = StyleConstants.isStrikeThrough(oFntAttrSet);
		oFntSpec.rotated = StyleConstants.isUnderline(oFntAttrSet);
		oFntSpec.weight = swingAdapter.getPalette().findColor(StyleConstants.getForeground(oFntAttrSet).getRGB(), -1);
		return oFntSpec;
	}

	public int getHorzAlign()
	{
		return horzAlign >= 0 ? horzAlign : 1;
	}

	public FontSpec getInputFont()
	{
		return super.getInputAttributes().getAttribute(StyleConstants.FontFamily) != null
		? fromAttributeSet(super.getInputAttributes()) : inputFont;
	}

	public Dimension getPreferredSize()
	{
		if(preferredSize == null)
		{
			preferredSize = new Dimension(super.getPreferredSize());
			preferredSize.setSize((int)((double)preferredSize.width * (double)scale / 100D + 0.5D),
			(int)((double)preferredSize.height * (double)scale / 100D + 0.5D));
		}
		return preferredSize;
	}

	public FontRuns getRuns()
	{
		StyledDocument styleddocument = getStyledDocument();
		int len = styleddocument.getLength();
		FontRuns oFtnRuns = new FontRuns();
		if(len == 0)
		{
			oFtnRuns.setFont(currentFont != null ? currentFont : baseFont);
			return oFtnRuns;
		}
		String s = getTxt();
		int istart;
		for (istart = 0; istart < len && (s.charAt(istart) == '\n' || s.charAt(istart) == '\r') ; istart++);
		if(istart >= len)
		{
			oFtnRuns.setFont(currentFont);
			return oFtnRuns;
		}
		AttributeSet oPrvFntAttrSet = styleddocument.getCharacterElement(istart).getAttributes();
		FontSpec oPrvFntSpec = fromAttributeSet(oPrvFntAttrSet);
		oFtnRuns.setFont(oPrvFntSpec);
		for(int n = istart; n < len; n++)
		{
			char ch = s.charAt(n);
			if (ch == '\n' || ch == '\r')
			    continue;
			AttributeSet oCurrNewLneFntAttrSet = styleddocument.getCharacterElement(n).getAttributes();
			if (oCurrNewLneFntAttrSet == oPrvFntAttrSet || oCurrNewLneFntAttrSet.isEqual(oPrvFntAttrSet))
				continue;
			FontSpec oCurrFntSpec = fromAttributeSet(oCurrNewLneFntAttrSet);
			if (!oPrvFntSpec.equals(oCurrFntSpec))
			{
				oPrvFntAttrSet = oCurrNewLneFntAttrSet;
				oPrvFntSpec = oCurrFntSpec;
				oFtnRuns.addRun(oPrvFntSpec, n);
			}
		}
		return oFtnRuns;
	}

	public int getTopMargin() { return topMargin != -79 ? topMargin : getMargin().top; }

	public String getTxt()
	{
		try{ return getStyledDocument().getText(0, getStyledDocument().getLength()); }
		catch (Exception ex){ }
		return null;
	}

	public Object getViewData() { return viewData; }

	public int indexOf(char ch) { return getText().indexOf((int)ch); }

	public void insert(int position, String s)
	{
		if(s == null || s.length() <= 0)
			return;
		try
		{
			Document oDoc = getStyledDocument();
			oDoc.insertString(position, s, super.getInputAttributes());
		}
		catch (Exception ex){ }
	}

	public boolean insertTxt(String pszSrc, int iAtPos, FontSpec oFntSpec)
	{
		AttributeSet oFntAttrSet = toAttributeSet(oFntSpec);
		return insertStyledText(pszSrc, oFntAttrSet, iAtPos);
	}

	private boolean insertStyledText(String pszSrc, AttributeSet oFntAttrSet, int iAtPos)
	{
		if(pszSrc == null || pszSrc.length() < 1)
			return false;
		boolean flag = true;
		try
		{
			 getStyledDocument().insertString(iAtPos, pszSrc, oFntAttrSet);
		}
		catch (Exception ex){ flag = false; }
		return flag;
	}

	public void insertUpdate(DocumentEvent documentevent) {
		notifyListeners(2, documentevent.getOffset(), documentevent.getLength());
	}

	public boolean isFocus() { return focus; }

	public boolean isManagingFocus() { return true; }

	public void paint(Graphics graphics)
	{
		java.awt.Shape clipRegion = null;
		if(clipBounds.width != 0 && clipBounds.height != 0)
		{
			Rectangle rectangle = super.getBounds();
			if(rectangle.intersects(clipBounds) && !rectangle.intersection(clipBounds).equals(rectangle))
			{
				clipRegion = graphics.getClip();
				graphics.setClip(clipBounds.x - rectangle.x, clipBounds.y - rectangle.y, clipBounds.width, clipBounds.height);
			}
		}
		super.paint(graphics);
		if(clipRegion != null)
			graphics.setClip(clipRegion);
	}

	public void paste(Object clipboard){ super.paste(); }

	protected void processEvent(AWTEvent aWTEvent)
	{
		switch(aWTEvent.getID())
		{
			case 1004: focus = true; break;
			case 1005: focus = false; break;
		}
		super.processEvent(aWTEvent);
	}

	public void remove(int pos, int len)
	{
		try
		{
			getStyledDocument().remove(pos, len);
		}
		catch(Exception _ex) { }
	}

	public void removeAllListeners()
	{
		if(listeners != null)
		{
			while (listeners.size() > 0)
				listeners.removeElementAt(0);
			getDocument().removeDocumentListener(this);
			removeCaretListener(this);
			listeners = null;
		}
	}

	public void removeListener(FieldUpdateListener oFldUpdateListener)
	{
		if(indexOfListener(oFldUpdateListener) >= 0)
		{
			listeners.removeElement(oFldUpdateListener);
			if(listeners.size() < 1)
			{
				getDocument().removeDocumentListener(this);
				removeCaretListener(this);
				listeners = null;
			}
		}
	}

	public void removeUpdate(DocumentEvent documentevent)
	{
		notifyListeners(3, documentevent.getOffset(), documentevent.getLength());
		if(documentevent.getOffset() == 0)
		{
			String pszTxt = getTxt();
			if(pszTxt == null || pszTxt.length() == 0)
			{
				setCaretPosition(0);
				setCharacterAttributes(toAttributeSet((FontSpec)null), true);
			}
		}
	}

	public void replaceSelection(String content)
	{
		AttributeSet oCurrAttrSet = super.getInputAttributes();
		Object attribute = oCurrAttrSet.getAttribute(StyleConstants.FontFamily);
		if (attribute == null)
			setCharacterAttributes(toAttributeSet(inputFont), true);
		else
			inputFont = fromAttributeSet(super.getInputAttributes());
		super.replaceSelection(content);
		setCaretPosition(getSelectionEnd());
	}

	public void select(int iBegPos, int iEndPos)
	{
		if(iBegPos > iEndPos)
		{
			int n = iBegPos;
			iBegPos = iEndPos;
			iEndPos = n;
		}
		if(iBegPos > getStyledDocument().getLength())
			iBegPos = getStyledDocument().getLength();
		if (iEndPos > getStyledDocument().getLength())
			iEndPos = getStyledDocument().getLength();
		super.select(iBegPos, iEndPos);
	}

	public void setBoundsWithClip(int x, int y, int w, int h, int cx, int cy, int cw, int ch)
	{
		clipBounds.setBounds(cx, cy, cw, ch);
		setBounds(x, y, w, h);
	}

	public void setCheckedText(String s) { if(!s.equals((Object)getText())) setText(s); }

	public boolean setFnt(FontSpec fontspec, int start, int end)
	{
		boolean flag = true;
		try
		{
			if(start == 0)
			{
				currentFont = fontspec;
				setCharacterAttributes(toAttributeSet(fontspec), true);
				super.setFont(toFont(fontspec));
			}
			StyledDocument oStyledDoc = getStyledDocument();
			if(end == -1)
				end = oStyledDoc.getLength();
			oStyledDoc.setCharacterAttributes(start, end, toAttributeSet(fontspec), true);
		}
		catch(Exception _ex) { flag = false; }
		return flag;
	}

	public void setFontBold(boolean bold)
	{
		SimpleAttributeSet simpleattributeset = new SimpleAttributeSet();
		StyleConstants.setBold(simpleattributeset, bold);
		setCharacterAttributes(simpleattributeset, false);
	}

	public void setFontColor(int col)
	{
		SimpleAttributeSet oFntAttrSet = new SimpleAttributeSet();
		StyleConstants.setForeground(oFntAttrSet, swingAdapter.getColor(col));
		setCharacterAttributes(oFntAttrSet, false);
	}

	public void setFontItalic(boolean italic)
	{
		SimpleAttributeSet simpleattributeset = new SimpleAttributeSet();
		StyleConstants.setItalic(simpleattributeset, italic);
		setCharacterAttributes(simpleattributeset, false);
	}

	public void setFontName(String s)
	{
		if(s == null)
			s = baseFont.getName();
		SimpleAttributeSet simpleattributeset = new SimpleAttributeSet();
		StyleConstants.setFontFamily(simpleattributeset, s);
		setCharacterAttributes(simpleattributeset, false);
	}

	public void setFontSize(int size)
	{
		SimpleAttributeSet simpleattributeset = new SimpleAttributeSet();
		int pt;
		if(scale == 100)
		{
			if(screenResolution == -1)
				screenResolution = getToolkit().getScreenResolution();
			pt = (int)((double)size * (double)screenResolution / 1440D + 0.5D);
		}
		else
		{
			if(screenResolution == -1)
				screenResolution = getToolkit().getScreenResolution();
			pt = (int)((double)size * (double)screenResolution * (double)scale / 144000D + 0.5D);
		}
		StyleConstants.setFontSize(simpleattributeset, pt);
		setCharacterAttributes(simpleattributeset, false);
	}

	public void setFontStrikeout(boolean strikeout)
	{
		SimpleAttributeSet simpleattributeset = new SimpleAttributeSet();
		StyleConstants.setStrikeThrough(simpleattributeset, strikeout);
		setCharacterAttributes(simpleattributeset, false);
	}

	public void setFontUnderline(boolean underline) {
		SimpleAttributeSet simpleattributeset = new SimpleAttributeSet();
		StyleConstants.setUnderline(simpleattributeset, underline);
		setCharacterAttributes(simpleattributeset, false);
	}

	public boolean setHorzAlign(int value)
	{
		if(value != horzAlign)
		{
			horzAlign = value;
			return applyParagraphAttributes();
		}
		else
			return false;
	}

	public void setInputFont(FontSpec oNewFntSpec){ setCharacterAttributes(toAttributeSet(oNewFntSpec), true); }

	private boolean applyParagraphAttributes()
	{
		try
		{
			SimpleAttributeSet simpleattributeset = new SimpleAttributeSet();
			StyleConstants.setSpaceAbove(simpleattributeset, topMargin != -79 ? topMargin : 0);
			if(horzAlign == -79)
				StyleConstants.setAlignment(simpleattributeset, 0);
			else if(horzAlign == 1)
				StyleConstants.setAlignment(simpleattributeset, 0);
			else if(horzAlign == 2)
				StyleConstants.setAlignment(simpleattributeset, 1);
			else if(horzAlign == 3)
				StyleConstants.setAlignment(simpleattributeset, 2);
			else if(horzAlign == 5)
				StyleConstants.setAlignment(simpleattributeset, 3);
			else
				return false;
			StyledDocument styleddocument = getStyledDocument();
			styleddocument.setParagraphAttributes(0, styleddocument.getLength(), simpleattributeset, true);
			return true;
		}
		catch (Exception _ex) { return false; }
	}

	public void setScale(int val){ if(val != scale){ scale = val; preferredSize = null; } }

	public void setText(String s) { setTxt(s, currentFont); }

	public boolean setTopMargin(int margin)
	{
		if(topMargin != margin)
		{
			topMargin = margin;
			return applyParagraphAttributes();
		}
		else
			return false;
	}

	public boolean setTxt(String s, FontSpec fontspec)
	{
		boolean flag = true;
		try
		{
			AttributeSet oFntAttrSet = toAttributeSet(fontspec);
			Document oDoc = getStyledDocument();
			int len = oDoc.getLength();
			if(len > 0)
				oDoc.remove(0, len);
			oDoc.insertString(0, s, oFntAttrSet);
			setCharacterAttributes(oFntAttrSet, true);
			currentFont = fontspec;
			super.setFont(toFont(fontspec));
		}
		catch(Exception _ex) { flag = false; }
		return flag;
	}

	public void setViewData(Object viewdata) { viewData = viewdata; }

	public void setWantsMouseEvents(boolean wantsmouseevents) { wantsMouse = wantsmouseevents; }

	public boolean wantsMouseEvents() { return wantsMouse; }
}
