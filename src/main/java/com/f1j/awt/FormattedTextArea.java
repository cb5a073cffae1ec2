/*
 * A text area component that keeps per-character font runs (FontRuns) next to its plain text and
 * shows everything with one AWT font built from the current input font. toFont turns a FontSpec
 * size in twips into a pixel size using the screen resolution and the zoom scale. applyFont and
 * setFnt push a font onto both the component and the runs. insert and remove change the text and
 * then shift the runs by the same offset and length, so runs and characters stay aligned. The
 * setFont* methods restyle the current selection one character at a time, keeping each character's
 * other attributes.
 */
package com.f1j.awt;

import com.f1j.paint.Canvas;
import com.f1j.paint.FontRuns;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Insets2;
import com.f1j.ui.StyledTextControl;
import com.zenvarix.util.Locale;

import java.awt.Dimension;
import java.awt.Font;

public class FormattedTextArea extends TextArea implements StyledTextControl {

    public static final long serialVersionUID = 1L;

    /**
     * Supplies colors by index and drawing contexts; fontSpec.weight is used as a color index into
     * it.
     */
    private transient Adapter adapter;
    /**
     * Cached scaled size from getPreferredSize; setScale puts it back to null so the next call
     * recomputes it.
     */
    private transient Dimension preferredSize;
    private transient FontRuns runs = new FontRuns();
    private transient int horzAlign = -79;
    /**
     * Zoom percentage; at 100, toFont skips the zoom factor.
     */
    private transient int scale = 100;
    private transient int topMargin = -79;
    private transient Insets2 borderMargin = new Insets2(0, 0, 0, 0);
    private transient FontSpec inputFont = FontRuns.DEFAULT_FONT;
    /**
     * -1 until toFont first reads the toolkit's screen resolution; after that the stored value is
     * reused.
     */
    private transient int screenResolution;

    public FormattedTextArea(com.grid.mvc.Adapter adapter, int backgroundColorIndex) {

    	// Set explicitly because an int field starts at 0, which toFont would treat as a real
    	// resolution and turn into 0-pixel fonts.
    	this.screenResolution = -1;

    	this.adapter = (Adapter) adapter;
    	// Colors must be initialized before applyFont and the setForeground/setBackground calls
    	// below read them.
    	this.adapter.initColors();

    	int locale = adapter.getUILocale();
    	String s = Locale.s_localeInfoFactory.getDocFontSansSerif(locale);
        // Size is in twips; at 96 dpi and scale 100, toFont gives (int)(200*96/1440+0.5) = 13
        // pixels. Weight 0 makes applyFont pick foreground color index 0, the same as the explicit
        // foreground below.
        FontSpec font = new FontSpec(s, 200, false, false);
        font.weight = 0;

        this.setFont(this.toFont(font));
        this.applyFont(font);
        // horzAlign starts at -79, so this call always stores 1.
        this.setHorzAlign(1);
        this.setForeground(this.adapter.getColor(0));
        this.setBackground(this.adapter.getColor(backgroundColorIndex));
    }

    // Font sizes are in twips; convert to pixels at the screen resolution and scale.
    private Font toFont(FontSpec fontSpec) {
        // A null spec falls back to the default font instead of failing.
        if (fontSpec == null) {
            fontSpec = FontRuns.DEFAULT_FONT;
        }
        // Bold and italic map onto Font.BOLD (1) and Font.ITALIC (2), which combine with OR.
        int fontStyle = 0;
        if (fontSpec.isBold()) {
            fontStyle |= 0x1;
        }
        if (fontSpec.isItalic()) {
            fontStyle |= 0x2;
        }
        int size;
        if (scale == 100) {
            double fontSize = fontSpec.getSize();
            if (screenResolution == -1) {
                screenResolution = getToolkit().getScreenResolution();
            }
            // 1440 twips per inch; e.g. size 240 at 96 dpi gives 240*96/1440 = 16 pixels.
            size = (int) (fontSize * screenResolution / 1440.0 + 0.5);
        } else {
            double fontSize = fontSpec.getSize();
            if (screenResolution == -1) {
                screenResolution = getToolkit().getScreenResolution();
            }
            // Same conversion with the zoom folded in, 144000 being 1440 times 100; e.g. size 200,
            // 96 dpi, scale 150 gives 200*96*150/144000 = 20 pixels.
            size = (int) (fontSize * screenResolution * scale / 144000.0 + 0.5);
        }
        return new Font(fontSpec.getName(), fontStyle, size);
    }

    public Insets2 getBorderMargin() {
        return borderMargin;
    }

    public Canvas getDC() {
        // The context is given the same zoom as the component's fonts and preferred size.
        Canvas dc = adapter.getDC(this, getGraphics(), true);
        dc.setZoom(scale);
        return dc;
    }

    public int getHorzAlign() {
        return horzAlign;
    }

    public FontSpec getInputFont() {
        return inputFont;
    }

    public Dimension getPreferredSize() {
        // Computed once per scale: the parent's size is scaled and rounded, e.g. 200x40 at scale
        // 150 becomes 300x60.
        if (preferredSize == null) {
            preferredSize = new Dimension(super.getPreferredSize());
            preferredSize.setSize((int) ((double) preferredSize.width * scale / 100 + 0.5), (int) ((double) preferredSize.height * scale / 100 + 0.5));
        }
        return preferredSize;
    }

    public FontRuns getRuns() {
        return runs;
    }

    public String getTxt() {
        String txt = getText();
        return (txt == null) ? "" : txt;
    }

    /**
     * Offsets at or below 0 insert at the start and offsets past the end append; e.g. "abc" with
     * insert(1, "XY") gives "aXYbc". setTxt also reapplies inputFont to the component and runs,
     * and then the runs are shifted by str.length() at the offset as given.
     */
    public void insert(int offset, String str) {
        String s1 = getText();
        String s2;
        if (offset <= 0) {
            s2 = new StringBuffer(String.valueOf(str)).append(s1).toString();
        } else if (offset >= s1.length()) {
            s2 = new StringBuffer(String.valueOf(s1)).append(str).toString();
        } else {
            s2 = new StringBuffer(String.valueOf(s1.substring(0, offset))).append(str).append(s1.substring(offset)) .toString();
        }
        this.setTxt(s2, inputFont);
        runs.insert(offset, str.length());
    }


    /**
     * A zero or negative length does nothing. For example, "abcdef" with remove(2, 3) keeps "ab" +
     * "f" = "abf". The text is replaced only when it differs, and the runs then drop the same
     * span.
     */
    public void remove(int offset, int length) {
    	if (length > 0) {
	        String txt = this.getTxt();
	        String str2;
	        if (offset <= 0) {
	        	str2 = txt.substring(offset + length);
	        } else {
	        	str2 = new StringBuffer(String.valueOf(txt.substring(0, offset))).append(txt.substring(offset + length)) .toString();
	        }
	        String str3 = str2;
	        if (str3 == null) {
	        	str3 = "";
	        }
	        if (!this.getTxt().equals(str3)) {
	        	this.setText(str3);
	        }
	        runs.remove(offset, length);
    	}
    }

    /**
     * With a null spec the component keeps its font and color, but the runs still receive the null
     * and their result is returned.
     */
    private boolean applyFont(FontSpec fontSpec) {
        if (fontSpec != null) {
        	inputFont = fontSpec;
        	this.setFont(this.toFont(fontSpec));
        	this.setForeground(adapter.getColor(fontSpec.weight));
        }
        return runs.setFont(fontSpec);
    }


    /**
     * The component's font and color change only when the range starts at 0 and covers the whole
     * text, e.g. offset 0 and length 5 on a 5-character text. The runs receive the range in every
     * case.
     */
    public boolean setFnt(FontSpec fontSpec, int offset, int fontSpecLength) {
        if (fontSpec != null && offset == 0 && this.getTxt().length() <= fontSpecLength) {
        	inputFont = fontSpec;
        	this.setFont(this.toFont(fontSpec));
        	this.setForeground(adapter.getColor(fontSpec.weight));
        }
        return runs.setRangeFont(fontSpec, offset, fontSpecLength, this.getTxt().length());
    }

    public void setFontBold(boolean bold) {
        int length = this.getTxt().length();
        FontSpec fontSpec = new FontSpec();
        // The loop stops before selectionEnd, which is exclusive, so an empty selection changes
        // nothing. Each character starts from the font of the run it sits in, so
        // only boldness changes. The other setFont methods below follow the same pattern.
        for (int i = this.getSelectionStart(); i < this.getSelectionEnd(); i++) {
            FontSpec fontSpecRef = runs.getFont(runs.runAt(i));
            fontSpec.copyFrom(fontSpecRef);
            fontSpec.bold = bold;
            runs.setRangeFont(fontSpec, i, 1, length);
        }
    }

    public void setFontColor(int color) {
        int length = this.getTxt().length();
        FontSpec fontSpec = new FontSpec();
        for (int i = this.getSelectionStart(); i < this.getSelectionEnd(); i++) {
            FontSpec fontSpecRef = runs.getFont(runs.runAt(i));
            fontSpec.copyFrom(fontSpecRef);
            // weight is the field applyFont passes to getColor, so this changes each selected
            // character's color index.
            fontSpec.weight = color;
            runs.setRangeFont(fontSpec, i, 1, length);
        }
    }

    public void setFontItalic(boolean italic) {
        int length = this.getTxt().length();
        FontSpec fontspec = new FontSpec();
        for (int i = this.getSelectionStart(); i < this.getSelectionEnd(); i++) {
            FontSpec fontSpecRef = this.runs.getFont(this.runs.runAt(i));
            fontspec.copyFrom(fontSpecRef);
            fontspec.italic = italic;
            this.runs.setRangeFont(fontspec, i, 1, length);
        }
    }

    public void setFontName(String fontName) {
        int length = this.getTxt().length();
        FontSpec fontSpec = new FontSpec();
        for (int i = this.getSelectionStart(); i < this.getSelectionEnd(); i++) {
            FontSpec fontSpecRef = this.runs.getFont(this.runs.runAt(i));
            fontSpec.copyFrom(fontSpecRef);
            fontSpec.setName(fontName);
            this.runs.setRangeFont(fontSpec, i, 1, length);
        }
    }

    public void setFontSize(int size) {
        int length = this.getTxt().length();
        FontSpec fontSpec = new FontSpec();
        for (int i = this.getSelectionStart(); i < this.getSelectionEnd(); i++) {
            FontSpec fontSpecRef = this.runs.getFont(this.runs.runAt(i));
            fontSpec.copyFrom(fontSpecRef);
            fontSpec.setSize((short) size);
            this.runs.setRangeFont(fontSpec, i, 1, length);
        }
    }

    public void setFontUnderline(boolean underline) {
        int length = this.getTxt().length();
        FontSpec fontspec = new FontSpec();
        for (int i = this.getSelectionStart(); i < this.getSelectionEnd(); i++) {
            FontSpec fontSpecRef = this.runs.getFont(this.runs.runAt(i));
            fontspec.copyFrom(fontSpecRef);
            fontspec.underline = underline;
            this.runs.setRangeFont(fontspec, i, 1, length);
        }
    }

    /**
     * Only the field changes; the return value tells whether it did.
     */
    public boolean setHorzAlign(int horzAlign) {
        if (horzAlign != this.horzAlign) {
        	this.horzAlign = horzAlign;
        	return true;
        } else {
        	return false;
        }
    }

    public void setInputFont(FontSpec fontSpec) {
        inputFont = fontSpec;
    }

    /**
     * Dropping preferredSize forces a rescaled size on the next query; the current font keeps its
     * pixel size until a font is applied again.
     */
    public void setScale(int scale) {
        if (scale != this.scale) {
        	this.scale = scale;
            preferredSize = null;
        }
    }

    public boolean setTopMargin(int topMargin) {
        if (this.topMargin != topMargin) {
            this.topMargin = topMargin;
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null txt is treated as empty. applyFont is the left operand, so it runs even when the text
     * is unchanged; the result is true if either the text or the runs changed.
     */
    public boolean setTxt(String txt, FontSpec fontSpec) {
        boolean changed = false;
        String s5 = txt;
        if (s5 == null) {
        	s5 = "";
        }
        if (!this.getTxt().equals(s5)) {
            this.setText(s5);
            changed = true;
        }
        return (!this.applyFont(fontSpec) && !changed) ? false : true;
    }
}
