/*
 * Keeps a piece of styled text as a BaseFormat of characters, an AlignUtil of packed format bits
 * and font runs, and a list of CellTextLayout runs that lay it out. getText and getFormat create
 * text and format lazily, so most getters create them, while isEmpty does not. Each setter changes
 * the text or format and, only when that reports a change, calls addFlags to invalidate every
 * layout run with a code. Text changes pass 1, alignment 2, indent 4, rotation 8, wrap, lock and
 * word breaking 16, fonts 32 and underline 64.
 */
package com.f1j.paint;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

import java.util.Vector;

public class RichText
        extends Obj
{

    /**
     * Layout runs, created on the first newRun or addRun; these are separate from the font runs
     * held in the format.
     */
    private Vector runs;
    private BaseFormat text;
    private AlignUtil format;
    /** How the text is edited: 0 not, 1 in place in a cell. */
    private int editMode;
    /** True when the text may hold runs of several fonts. */
    private boolean multiFont;
    /** True when the text may be edited in place. */
    private boolean editable;

    public void setEditMode(int mode) {
        this.editMode = mode;
    }

    public void setMultiFont(boolean flag) {
        this.multiFont = flag;
    }

    public void setEditable(boolean flag) {
        this.editable = flag;
    }

    /**
     * A null argument creates a fresh run bound to this text. An existing run is found by identity
     * and keeps its index, so adding it twice does not duplicate it. For example, with runs a and
     * b, addRun(b) returns 1, and addRun(c) appends c and returns 2.
     */
    public int addRun(CellTextLayout newRun) {
        if (newRun == null) {
            this.newRun();
            return this.runs.size() - 1;
        }
        else {
            if (this.runs != null) {
                for (int i = 0; i < this.runs.size(); ++i) {
                    CellTextLayout curRun = this.getRun(i);
                    if (curRun == newRun) {
                        return i;
                    }
                }
            }
            else {
                this.runs = new Vector();
            }
            this.runs.addElement(newRun);
            return this.runs.size() - 1;
        }
    }


    /**
     * Drops text and format but keeps the layout runs and does not invalidate them; later getters
     * recreate an empty text and format.
     */
    public void clear() {
        if (this.text != null) {
            this.text.clear();
            this.text = null;
        }
        if (this.format != null) {
            this.format.clear();
            this.format = null;
        }
    }


    /**
     * The CopyInfo is not used; copy gets null for it.
     */
    public Obj clone(CopyInfo copyinfo)
            throws F1Exception {
        RichText richText1 = new RichText();
        richText1.copy(this, (CopyInfo)null);
        return richText1;
    }


    /**
     * Returns the result of BaseFormat.compare on the two texts; both getText calls create empty
     * texts if they are missing.
     */
    public int indexOf(RichText rt) {
        return this.indexOfText(rt.getText());
    }


    public int indexOfText(BaseFormat textobj) {
        return this.getText().compare(textobj);
    }


    public int compare(Obj obj) {
        return this.indexOf((RichText)obj);
    }


    public int compare(Obj obj, CopyInfo copyinfo) {
        return this.indexOf((RichText)obj);
    }


    /**
     * Text and format are rebuilt as new objects from the source's. A null part in the source
     * leaves this object's part untouched, and layout runs are not copied.
     */
    public void copy(Obj obj, CopyInfo copyinfo)
            throws F1Exception {
        super.copy(obj, copyinfo);
        RichText richText1 = (RichText)obj;
        if (richText1.text != null) {
            this.text = new BaseFormat(richText1.text);
        }
        if (richText1.format != null) {
            this.format = new AlignUtil();
            this.format.copyFrom(richText1.format);
        }
    }


    public CellTextLayout newRun() {
        CellTextLayout shapetextrun = new CellTextLayout(this, null);
        if (this.runs == null) {
            this.runs = new Vector();
        }
        this.runs.addElement(shapetextrun);
        return shapetextrun;
    }


    /**
     * Text and format must both match; a null part equals only another null part, not an empty
     * one.
     */
    public boolean sameAs(RichText richText) {
        return (this.sameText(richText.text) && this.sameFormat(richText.format));
    }


    public boolean sameFormat(AlignUtil format) {
        return (this.format == format || (this.format != null && format != null && this.format.sameAs(format)));
    }


    public boolean sameText(BaseFormat aBaseFormat) {
        return (this.text == aBaseFormat || (this.text != null && aBaseFormat != null && this.text.sameAs(aBaseFormat)));
    }


    public boolean equals(Obj obj) {
        return this.sameAs((RichText)obj);
    }


    public boolean equals(Obj obj, CopyInfo copyinfo) {
        return this.sameAs((RichText)obj);
    }


    /**
     * getFormat, and the font-run getters below, create the format and its FontRuns when they are
     * missing.
     */
    int attrOf(int i) {
        return this.getFormat().attrOf(i);
    }


    public BaseFormat getText() {
        if (this.text == null) {
            this.text = new BaseFormat();
        }
        return this.text;
    }


    public FontSpec getFontAt(int fontnum) {
        return this.getFormat().getFontAt(fontnum);
    }


    public int getAttrAt(int position) {
        return this.getFormat().getAttrIndex(position);
    }


    public int getAlign() {
        return this.getFormat().getHAlignBits();
    }


    /**
     * Returns the length held by the format's font runs, or 0 when there are none; setText tests
     * it against 1.
     */
    public int getIndent() {
        return this.getFormat().getTextLength();
    }


    /**
     * Returns the rotation code 0 to 4 from AlignUtil.getAngle.
     */
    public int getVAlign() {
        return this.getFormat().getAngle();
    }


    public int getRotation() {
        return this.getFormat().getRotation();
    }


    public FontRuns getAttrs() {
        return this.getFormat().getAttributes();
    }


    public AlignUtil getFormat() {
        if (this.format == null) {
            this.format = new AlignUtil();
        }
        return this.format;
    }


    public String getPlainText() {
        return this.getText().toString();
    }


    /**
     * A missing list or an out-of-range number gives null instead of throwing.
     */
    private CellTextLayout getRun(int runNum) {
        return ((this.runs == null || runNum < 0 || runNum >= this.runs.size()) ? null : (CellTextLayout)this.runs.elementAt(runNum));
    }


    public int getLevel() {
        return this.getFormat().getIndentBits();
    }


    public boolean isWrapped() {
        return this.getFormat().isWrapped();
    }


    public boolean isEmpty() {
        // Reads the fields directly so that the test does not create text or format; both must be
        // empty.
        return ((this.text == null || this.text.length < 1) && (this.format == null || this.format.isEmpty()));
    }


    public boolean isUnderline() {
        return this.getFormat().isUnderline();
    }


    public boolean isLocked() {
        return this.getFormat().isLocked();
    }


    public void setVisible(boolean visible) {
        // Visibility is kept in the wrap bit, so isWrapped reads the same value back. Layouts are
        // invalidated with 16 only when the bit changed.
        if (this.getFormat().setWrapped(visible)) {
            this.addFlags(16);
        }
    }


    public void addFlags(int flags) {
        // Does nothing before the first run is added.
        if (this.runs != null) {
            for (int i = 0; i < this.runs.size(); ++i) {
                this.getRun(i).invalidate(flags);
            }
        }
    }


    public boolean setFont(FontSpec font) {
        if (this.getFormat().setFont(font)) {
            this.addFlags(32);
            return true;
        }
        return false;
    }


    public boolean setFont(FontSpec font, int first, int last) {
        // The current plain-text length goes along with the range to the font runs.
        if (this.getFormat().setFont(font, first, last, this.getPlainText().length())) {
            this.addFlags(32);
            return true;
        }
        return false;
    }


    public boolean setFonts(FontSpec[] fonts, int[] positions) {
        if (this.getFormat().setFonts(fonts, positions)) {
            this.addFlags(32);
            return true;
        }
        return false;
    }


    public void setHAlign(int halign) {
        if (this.getFormat().setHAlign(halign)) {
            this.addFlags(2);
        }
    }


    public void setRotationCode(int rotation) {
        if (this.getFormat().setRotationCode(rotation)) {
            this.addFlags(8);
        }
    }


    public void setRotation(int angle) {
        if (this.getFormat().setRotation(angle)) {
            this.addFlags(8);
        }
    }


    public void setAttrs(FontRuns attrs) {
        this.getFormat().setAttributes(attrs);
    }


    public boolean setText(BaseFormat toText) {
        int i = (toText == null) ? 0 : toText.length;
        // The first font is kept only when the text is not empty and either the font runs span
        // exactly 1 or the new length equals the current one; otherwise a null font is passed. For
        // example, runs spanning 3 over "abc" with a new 5-character text take the null branch,
        // while a new 3-character text reuses getFontAt(0).
        if (this.isEmpty() || this.getIndent() != 1 && (this.getText() == null || i != (this.getText()).length)) {
            return this.setText(toText, null);
        }
        else {
            return this.setText(toText, this.getFontAt(0));
        }
    }


    public boolean setText(BaseFormat toText, FontSpec font) {
        // Both steps always run, so the font is applied even when the text was the same; the
        // result is true if either step changed something.
        boolean changedText = this.replaceText(toText);
        if (this.setFont(font)) {
            changedText = true;
        }
        return changedText;
    }


    public boolean setText(String toText) {
        int i = (toText == null) ? 0 : toText.length();
        // Makes the same choice as the BaseFormat version, with a null string counting as length
        // 0.
        if (this.isEmpty() || this.getIndent() != 1 && (this.getText() == null || i != (this.getText()).length)) {
            return this.setText(toText, null);
        }
        else {
            return this.setText(toText, this.getFontAt(0));
        }
    }


    public boolean setText(String toText, FontSpec font) {
        boolean changedText = this.replaceText(toText);
        if (this.setFont(font)) {
            changedText = true;
        }
        return changedText;
    }


    public boolean setText(String toText, FontSpec[] fonts, int[] positions) {
        boolean changedText = this.replaceText(toText);
        if (this.setFonts(fonts, positions)) {
            changedText = true;
        }
        return changedText;
    }


    private boolean replaceText(BaseFormat toText) {
        BaseFormat textobj = this.getText();
        if (toText == null) {
            // A null text empties the current one, and reports a change only when it held
            // characters.
            if (textobj.length != 0) {
                textobj.setText("");
                this.addFlags(1);
                return true;
            }
            else {
                return false;
            }
        }
        else if (!textobj.sameAs(toText)) {
            char[] text = toText.chars;
            int len = toText.length;
            // The length is set before copying, and the old buffer is reused when it is large
            // enough. With room for 8 chars, a 5-char text is copied in place and a 12-char one
            // gets a new array; characters past the length are left as they were.
            textobj.length = len;
            if (len > textobj.chars.length) {
                textobj.chars = new char[len];
            }
            if (len != 0) {
                Obj.arraycopy(text, 0, textobj.chars, 0, len);
            }
            this.addFlags(1);
            return true;
        }
        else {
            return false;
        }
    }


    private boolean replaceText(String toText) {
        // Null is treated as the empty string.
        String text = (toText == null) ? "" : toText;
        if (!this.getText().sameAs(text)) {
            this.getText().setText(text);
            this.addFlags(1);
            return true;
        }
        else {
            return false;
        }
    }


    public void setUnderline(boolean toUnderline) {
        if (this.getFormat().setUnderline(toUnderline)) {
            this.addFlags(64);
        }
    }


    public void setIndent(int indent) {
        if (this.getFormat().setIndent(indent)) {
            this.addFlags(4);
        }
    }


    public void setLocked(boolean toLocked) {
        if (this.getFormat().setLocked(toLocked)) {
            this.addFlags(16);
        }
    }


    public int getVerticalAlignment() {
        return this.getFormat().getVAlignBits();
    }


    public void setVerticalAlignment(int align) {
        if (this.getFormat().setVAlign(align)) {
            this.addFlags(2);
        }
    }


    public int getRunCount() {
        // Counts the font runs in the format, not the layout runs in runs.
        return this.getAttrs().getCount();
    }


    public int getRunStart(int run) {
        return this.getAttrs().getStart(run);
    }


    /**
     * Sets the text and the font runs together. The text goes in without setText's font step, which
     * would change the runs held so far: they may be the very runs given here.
     */
    public void setTextAndFonts(BaseFormat toText, FontRuns fonts) {
        this.replaceText(toText);
        this.setAttrs(fonts);
        // Fonts are invalidated whether or not anything changed, while replaceText adds 1 only
        // when the text differed. setAttrs keeps the given FontRuns itself, so it is shared with
        // the caller.
        this.addFlags(32);
    }


    /** Lines that would start before the rectangle are moved back to its start. */
    public boolean isClampToStart() {
        return this.getFormat().isBorderTop();
    }


    public boolean isBreakWithinWords() {
        // Shares the underline bit, so isUnderline gives the same value; setBreakWithinWords
        // invalidates with 16, where setUnderline uses 64.
        return this.getFormat().isUnderline();
    }


    public void setBreakWithinWords(boolean flag) {
        if (this.getFormat().setUnderline(flag)) {
            this.addFlags(16);
        }
    }


    /** Marks level text; rotated text clamps to the start of its rectangle. */
    public void setUnrotated(boolean flag) {
        // The border-top bit holds the negation, so setUnrotated(true) clears it and
        // isClampToStart then returns false.
        if (this.getFormat().setBorderTop(!flag)) {
            this.addFlags(8);
        }
    }

    public String toString() {
        return super.toString();
    }

}
