package com.zenvarix.util;

import com.f1j.paint.Palette;
import com.f1j.paint.AlignUtil;
import com.f1j.paint.Brush;
import com.f1j.paint.FontRuns;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Pen;

public abstract class AbstractCellFormat extends Obj implements Format {

    /**
     * indent level
     */
    private int indent;

    /**
     * index of font color
     */
    private int fontColorIndex;

    /**
     * color of the font, if not index
     */
    private int fontColor;

    /**
     * if true, use explicit color of the font, else index.
     */
    private boolean useFontColor;

    /**
     * name of font
     */
    private String fontName;

    /**
     * font size in TWIPS
     */
    private int fontSize;

    /**
     * if true, font is bold
     */
    private boolean fontBold;

    /**
     * if true, font is italic
     */
    private boolean fontItalic;

    /**
     * if true, font is outlined
     */
    private boolean fontOutline;

    /**
     * if true, font is shadowed
     */
    private boolean fontShadow;

    /**
     * if true, font is struck out
     */
    private boolean fontStrikeout;

    /**
     * if true, font is underlined
     */
    private boolean fontUnderline;

    private int patternFGIndex;

    /**
     * Foreground color of pattern fill (if not index)
     */
    private int patternFG;

    /**
     * if true use explicit foreground color, else index
     */
    private boolean useFGColor;

    /**
     * Background color of pattern fill (if not index)
     */
    private int patternBG;

    /**
     * if true use explicit background color, else index
     */
    private boolean useBGColor;
    private int patternBGIndex;

    private short pattern;

    private String patternURL;

    private boolean patternAuto;

    private int lineColor;

    private boolean useLineColor;

    private int lineColorIndex;

    private short lineStyle;

    private int lineWeight;

    private boolean lineAuto;

    private short horizontalAlignment;

    private short verticalAlignment;

    private short orientation;

    private boolean wordWrap;

    private short readingOrder;

    private FormatOptions valueFormat;

    private CellValue valueFormatSampleValue;

    /**
     * Bit set of attributes that take part in this format. A cleared used bit (setUsed false) also
     * clears the defined and changed bits.
     */
    private long usedMask;

    /**
     * Bit set of attributes whose value is known. A bit that is used but not defined marks a
     * conflict, for example after merging two different values.
     */
    private long definedMask;

    /**
     * Bit set of attributes whose value differs from the value before the setter ran. updateUsed
     * maintains it, and copyFontTo and the is*Used checks read it.
     */
    private long changedMask;

    private Object attachedObject;

    private boolean undefinedAlwaysAllowed;

    /**
     * Maps an attribute index 0..25 to an attribute key. mergeFrom walks the attributes in this
     * order. Key 17 is not listed, so it is never merged or copied through mergeFrom.
     */
    private static short[] attrToBit = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 19, 13, 18,
            38, 14, 15, 37, 34, 35, 36, 16, 17, 9, 10, 11, 12, 39 };

    /**
     * One format will be merged into another. If an attribute is defined only
     * in one format, it will be used for the result. If other format not used
     * at all there will be nothing happen. If attribute is defined in both
     * formats it will be checked for equality.
     * 
     * @param f
     *            the format which will be merged into this format.
     */
    public void mergeFrom(AbstractCellFormat f) {

        int attributeCount = getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            mergeAttribute(f, getAttributeKey(i));
        }
    }

    /**
     * <i>Attribute</i> is the key of the given attribute.
     * 
     * @param f
     *            the format which will be merged into this format.
     * @param attribute
     */
    private void mergeAttribute(AbstractCellFormat f, short attribute) {

        // The other format does not take part in this attribute, so this format keeps its own
        // state.
        if (!f.isSet(attribute)) {
            return;
        }

        // Both formats take part. The attribute stays defined only if both define it with equal
        // values. Otherwise it becomes used but undefined, which marks a conflict.
        if (this.isSet(attribute)) {
            this.setDefinedAndUsed(attribute, this.isDefined(attribute)
                    && f.isDefined(attribute)
                    && isSameAttribute(f, attribute));
        } else {
            // Only the other format takes part. The attribute becomes used, and the value is
            // copied only if the other format defines it. An undefined attribute in the other
            // format stays undefined here.
            this.setUsed(attribute, true);
            if (f.isDefined(attribute)) {
                this.copyAttribute(f, attribute);
            }
        }
    }

    /**
     * Apply alignment attributes as a result of a merge. An attribute which is
     * already set stays defined only if it has the same value, otherwise the
     * given value is set.
     * 
     * @param align
     *            horizontal alignment
     * @param vAlign
     *            vertical alignment
     * @param orientation
     *            atribute
     * @param wordWrap
     *            flag
     * @param readOrder
     */
    public void setAlignmentIfDefined(short align, short vAlign,
            short orientation, boolean wordWrap, short readOrder) {
        // A setter that throws (an invalid code) ends the method quietly. The alignment steps
        // after the failing one are then skipped.
        try {
            if (this.isSet((short) 9)) {
                setDefinedAndUsed((short) 9, isDefined((short) 9)
                        && this.horizontalAlignment == align);
            } else {
                this.setHorizontalAlignment(align);
            }

            if (this.isSet((short) 10)) {
                setDefinedAndUsed((short) 10, isDefined((short) 10)
                        && this.verticalAlignment == vAlign);
            } else {
                this.setVerticalAlignment(vAlign);
            }

            if (this.isSet((short) 12)) {
                setDefinedAndUsed((short) 12, isDefined((short) 12)
                        && this.orientation == orientation);
            } else {
                this.setOrientation(orientation);
            }

            if (this.isSet((short) 11)) {
                setDefinedAndUsed((short) 11, isDefined((short) 11)
                        && this.wordWrap == wordWrap);
            } else {
                this.setWordWrap(wordWrap);
            }

            if (this.isSet((short) 39)) {
                setDefinedAndUsed((short) 39, isDefined((short) 39)
                        && this.readingOrder == readOrder);
            } else {
                this.setReadingOrder(readOrder);
            }
        } catch (Throwable e) {
        }
        ;

    }

    /**
     * Apply a font as a result of a merge
     * 
     * @param font
     *            to apply
     */
    public void applyFont(FontSpec font) {

        try {
            // Each font attribute follows the merge rule: if it is already set, it stays defined
            // only when the incoming value is equal; otherwise the incoming value is set. A null
            // font.name leaves an already-set name undefined.
            if (isSet((short) 0)) {
                setDefinedAndUsed((short) 0, isDefined((short) 0)
                        && font.name != null && fontName.equals(font.name));
            } else {
                this.setFontName(font.name);
            }

            if (isSet((short) 1)) {
                setDefinedAndUsed((short) 1, isDefined((short) 1)
                        && fontSize == font.size);
            } else {
                this.setFontSize(font.size);
            }

            // The font color index takes the value of font.weight here. copyFontTo writes it back
            // to the same field, so the pairing of fields must match in both directions.
            if (isSet((short) 6)) {
                setDefinedAndUsed((short) 6, isDefined((short) 6)
                        && fontColorIndex == font.weight);
            } else {
                this.setFontColorIndex(font.weight);
            }

            if (isSet((short) 2)) {
                setDefinedAndUsed((short) 2, isDefined((short) 2)
                        && fontBold == font.bold);
            } else {
                this.setFontBold(font.bold);
            }

            if (isSet((short) 3)) {
                setDefinedAndUsed((short) 3, isDefined((short) 3)
                        && fontItalic == font.italic);
            } else {
                this.setFontItalic(font.italic);
            }

            // The FontSpec fields are paired with differently named attributes: rotated to
            // underline, wrapped to strikeout, underline to outline, strikethrough to shadow,
            // extra to indent. These pairings must match copyFontTo and setFontFrom.
            if (isSet((short) 4)) {
                setDefinedAndUsed((short) 4, isDefined((short) 4)
                        && fontUnderline == font.rotated);
            } else {
                this.setFontUnderline(font.rotated);
            }

            if (isSet((short) 5)) {
                setDefinedAndUsed((short) 5, isDefined((short) 5)
                        && fontStrikeout == font.wrapped);
            } else {
                this.setFontStrikeout(font.wrapped);
            }

            if (isSet((short) 7)) {
                setDefinedAndUsed((short) 7, isDefined((short) 7)
                        && fontOutline == font.underline);
            } else {
                this.setFontOutline(font.underline);
            }

            if (isSet((short) 8)) {
                setDefinedAndUsed((short) 8,
                        isDefined((short) 8)
                                && fontShadow == font.strikethrough);
            } else {
                this.setFontShadow(font.strikethrough);
            }

            if (isSet((short) 19)) {
                setDefinedAndUsed((short) 19, isDefined((short) 19)
                        && indent == font.extra);
            } else {
                this.setIndent(font.extra);
            }
        } catch (Throwable e) {
        }
        ;

    }

    public void applyFontRuns(FontSpec spec, FontRuns frs) {
        // With no runs, fall back to the single spec; if that is null too, nothing changes.
        // Otherwise every run is merged in, so attributes that differ between runs end up
        // undefined.
        if (frs == null || frs.getCount() < 1) {
            if (spec != null) {
                applyFont(spec);
            }
            return;
        }
        for (int i = 0; i < frs.getCount(); i++) {
            applyFont(frs.getFont(i));
        }
    }

    /**
     * Apply a pattern as a result of a merge
     * 
     * @param pattern
     *            to apply
     * @param foregroundIndex
     *            foregroundIndex
     * @param backgroundIndex
     *            backgroundIndex
     */
    public void applyPattern(short pattern, int foregroundIndex,
            int backgroundIndex) {
        if (this.isSet((short) 13)) {
            setDefinedAndUsed((short) 13, isDefined((short) 13)
                    && this.pattern == pattern);
        } else {
            this.setPattern(pattern);
        }

        if (this.isSet((short) 14)) {
            setDefinedAndUsed((short) 14, isDefined((short) 14)
                    && this.patternFGIndex == foregroundIndex);
        } else {
            this.setPatternFGIndex(foregroundIndex);
        }

        if (this.isSet((short) 15)) {
            setDefinedAndUsed((short) 15, isDefined((short) 15)
                    && this.patternBGIndex == backgroundIndex);
        } else {
            this.setPatternBGIndex(backgroundIndex);
        }

    }

    /**
     * Apply a value format as a result of a merge
     * 
     * @param valueformat
     *            to apply
     */
    public void applyValueFormat(FormatOptions valueformat) {
        if (this.isSet((short) 16)) {
            setDefinedAndUsed((short) 16, isDefined((short) 16)
                    && this.valueFormat == valueformat);
        } else {
            this.setValueFormatObject(valueformat);
        }
    }

    /**
     * Find a color in the palette of this paint container and return its
     * index into the palette.
     * 
     * @param color
     *            the color to look up.
     * @param newColorAllowed
     *            passed on to the palette lookup.
     * @return the index of the color.
     */
    public int findColorIndex(int color, int newColorAllowed) {
        Palette paletteContainer = getPalette();
        return paletteContainer.findColor(color, newColorAllowed);
    }

    /**
     * Check whether two formats have equal attributes.
     * 
     * @param f
     *            the format which will be compared with this format
     * @param attribute
     *            the attribute which will be compared.
     * 
     * @return true if this format has the given attribute with that value in
     *         the other format.
     */
    protected boolean isSameAttribute(AbstractCellFormat f, short attribute) {

        switch (attribute) {
        case 0: {
            // Two null names, or one null name, count as different. That makes a name attribute
            // that both formats set to null undefined after a merge.
            if (this.fontName != null && f.fontName != null) {
                return this.fontName.equals(f.fontName);
            }
            return false;
        }
        case 1: {
            if (this.fontSize != f.fontSize) {
                return false;
            }
            return true;
        }
        case 2: {
            if (this.fontBold != f.fontBold) {
                return false;
            }
            return true;
        }
        case 3: {
            if (this.fontItalic != f.fontItalic) {
                return false;
            }
            return true;
        }
        case 4: {
            if (this.fontUnderline != f.fontUnderline) {
                return false;
            }
            return true;
        }
        case 5: {
            if (this.fontStrikeout != f.fontStrikeout) {
                return false;
            }
            return true;
        }
        case 6: {
            // Two colors match only when both use the same mode, explicit color or palette index.
            // Within that mode, only the active field is compared.
            if (this.useFontColor != f.useFontColor) {
                return false;
            }
            if (this.useFontColor) {
                if (this.fontColor != f.fontColor) {
                    return false;
                }
            } else {
                if (this.fontColorIndex != f.fontColorIndex) {
                    return false;
                }
            }
            return true;
        }
        case 7: {
            if (this.fontOutline != f.fontOutline) {
                return false;
            }
            return true;
        }
        case 8: {
            if (this.fontShadow != f.fontShadow) {
                return false;
            }
            return true;
        }
        case 9: {
            if (this.horizontalAlignment != f.horizontalAlignment) {
                return false;
            }
            return true;
        }
        case 10: {
            if (this.verticalAlignment != f.verticalAlignment) {
                return false;
            }
            return true;
        }
        case 11: {
            if (this.wordWrap != f.wordWrap) {
                return false;
            }
            return true;
        }
        case 12: {
            if (this.orientation != f.orientation) {
                return false;
            }
            return true;
        }
        case 13: {
            if (this.pattern != f.pattern) {
                return false;
            }
            return true;
        }
        case 14: {
            if (this.useFGColor != f.useFGColor) {
                return false;
            }
            if (this.useFGColor) {
                if (this.patternFG != f.patternFG) {
                    return false;
                }
            } else {
                if (this.patternFGIndex != f.patternFGIndex) {
                    return false;
                }
            }
            return true;
        }
        case 15: {
            if (this.useBGColor != f.useBGColor) {
                return false;
            }
            if (this.useBGColor) {
                if (this.patternBG != f.patternBG) {
                    return false;
                }
            } else {
                if (this.patternBGIndex != f.patternBGIndex) {
                    return false;
                }
            }
            return true;
        }
        case 16: {
            // The same object, or a compare result of 0, counts as equal. If this.valueFormat is
            // null and the other object differs, compare is called on null.
            if (this.valueFormat != f.valueFormat
                    && this.valueFormat.compare(f.valueFormat) != 0) {
                return false;
            }
            return true;
        }
        case 18: {
            if (this.patternURL != null && f.patternURL != null) {
                return this.patternURL.equals(f.patternURL);
            }
            return false;
        }
        case 19: {
            if (this.indent != f.indent) {
                return false;
            }
            return true;
        }
        case 34: {
            if (this.lineStyle != f.lineStyle) {
                return false;
            }
            return true;
        }
        case 35: {
            if (this.useLineColor != f.useLineColor) {
                return false;
            }
            if (this.useLineColor) {
                if (this.lineColor != f.lineColor) {
                    return false;
                }
            } else {
                if (this.lineColorIndex != f.lineColorIndex) {
                    return false;
                }
            }
            return true;
        }
        case 36: {
            if (this.lineWeight != f.lineWeight) {
                return false;
            }
            return true;
        }
        case 37: {
            if (this.lineAuto != f.lineAuto) {
                return false;
            }
            return true;
        }
        case 38: {
            if (this.patternAuto != f.patternAuto) {
                return false;
            }
            return true;
        }
        case 39: {
            if (this.readingOrder != f.readingOrder) {
                return false;
            }
            return true;
        }
        }
        // Unknown keys, including 17, never compare equal.
        return false;
    }

    public void writeFillRecord(Brush br) {
        // Only defined pattern attributes are written. Used but undefined ones, such as merge
        // conflicts, leave the record unchanged. What is written is no longer the defaults.
        if (this.hasPattern()) {
            br.setDefaults(false);
            if (this.isDefined((short) 13)) {
                br.setPattern(this.pattern);
            }
            if (this.isDefined((short) 14)) {
                br.setForeColor(this.patternFGIndex);
            }
            if (this.isDefined((short) 15)) {
                br.setBackColor(this.patternBGIndex);
            }
            if (this.isDefined((short) 38)) {
                br.setAuto(this.patternAuto);
            }

            if (this.isDefined((short) 18)) {
                br.setURL(this.patternURL);
            }
        }
    }

    public void copyToFont(FontSpec fs) {
        copyFontTo(fs, false);
    }

    /**
     * Copies the font to the given font specification object.
     * 
     * @param fs
     *            the font specification object to which the font will be copied
     * @param onlyChanged
     *            only changed values are copied
     */
    protected void copyFontTo(FontSpec fs, boolean onlyChanged) {
        // With onlyChanged true, the font is copied only if some font attribute changed, and only
        // the changed, defined fields are written. With false, every defined field is written.
        if (hasFont() && (!onlyChanged || isFontSet())) {
            if (isDefined((short) 0)
                    && (!onlyChanged || isChanged((short) 0))) {
                fs.name = this.fontName;
            }
            if (isDefined((short) 1)
                    && (!onlyChanged || isChanged((short) 1))) {
                fs.size = this.fontSize;
            }
            if (isDefined((short) 6)
                    && (!onlyChanged || isChanged((short) 6))) {
                fs.weight = this.fontColorIndex;
            }
            if (isDefined((short) 2)
                    && (!onlyChanged || isChanged((short) 2))) {
                fs.bold = this.fontBold;
            }
            if (isDefined((short) 3)
                    && (!onlyChanged || isChanged((short) 3))) {
                fs.italic = this.fontItalic;
            }
            if (isDefined((short) 4)
                    && (!onlyChanged || isChanged((short) 4))) {
                fs.rotated = this.fontUnderline;
            }
            if (isDefined((short) 5)
                    && (!onlyChanged || isChanged((short) 5))) {
                fs.wrapped = this.fontStrikeout;
            }
            if (isDefined((short) 7)
                    && (!onlyChanged || isChanged((short) 7))) {
                fs.underline = this.fontOutline;
            }
            if (isDefined((short) 8)
                    && (!onlyChanged || isChanged((short) 8))) {
                fs.strikethrough = this.fontShadow;
            }
            if (isDefined((short) 19) && (!onlyChanged || isChanged((short) 19))) {
                fs.extra = this.indent;
            }
        }
    }

    /**
     * Get the indent
     * 
     * @return the indent level
     */
    public int getIndent() {
        return indent;
    }

    /**
     * Return the current color of the font. This is week coupled to the palette
     * and the value will be recalculated if the paelette changed.
     * 
     * @return the color of the font.
     */
    public int getFontColor() {
        return fontColor;
    }

    /**
     * Return the Index into the palette which color is used for the current
     * color of the font.
     * 
     * @return the color of the font.
     */
    public int getFontColorIndex() {
        return fontColorIndex;
    }

    /**
     * Get the font name.
     * 
     * @return the name of the font.
     */
    public String getFontName() {
        return fontName;
    }

    /**
     * Get the size of the font.
     * 
     * @return the size of the font in twips.
     */
    public int getFontSize() {
        return fontSize;
    }

    /**
     * Get the size of the font.
     * 
     * @return the size of the font in points.
     */
    public double getFontSizeInPoints() {
        // The size is stored in twips, 20 per point: 240 twips gives 12.0 points.
        return this.fontSize / 20.0;
    }

    /**
     * Get the group / container of this format
     * 
     * @return the group where this format belong to.
     */
    abstract public Group getGroup();

    /**
     * Get the appropriate horizontal alignment.
     * 
     * @return the horizontal alignment code.
     * @see #setHorizontalAlignment
     */
    public short getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * Return the current color of lines. This is week coupled to the palette
     * and the value will be recalculated if the paelette changed.
     * 
     * @return the color
     */
    public int getLineColor() {
        return lineColor;
    }

    /**
     * Return the Index into the palette which color is used for the current
     * color of lines.
     * 
     * @return the color
     */
    public int getLineColorIndex() {
        return lineColorIndex;
    }

    /**
     * Get the brush used to draw lines.
     * 
     * @return the brush style.
     */
    public short getLineStyle() {
        return lineStyle;
    }

    /**
     * Get the line weight.
     * 
     * @return the weight in twips
     */
    public int getLineWeight() {
        return lineWeight;
    }

    /**
     * Returns a single-bit mask for the key, or 0 for an unknown key. Callers test for "< 1" to
     * reject unknown keys. The highest position is 25, so the shift stays well inside a long.
     */
    private long getAttributeMask(short attributeKey) {
        int attrIndex = getBitIndex(attributeKey);

        if (attrIndex == -1) {
            return 0L;
        }

        return 1L << attrIndex;
    }

    /**
     * return the total count of attributes
     * 
     * @return the number of attributes
     */
    protected int getAttributeCount() {
        return attrToBit.length;
    }

    /**
     * Get the orientation
     * 
     * @return the orientation (Angle).
     */
    public short getOrientation() {
        return orientation;
    }

    abstract public Palette getPalette();

    /**
     * get the pattern code
     * 
     * @return the pattern code
     */
    public short getPattern() {
        return pattern;
    }

    /**
     * Return the current color of background pattern. This is week coupled to
     * the palette and the value will be recalculated if the paelette changed.
     * 
     * @return the color
     */
    public int getPatternBG() {
        return patternBG;
    }

    /**
     * Return the Index into the palette which color is used for the current
     * background color of a pattern ( fill ).
     * 
     * @return the color
     */
    public int getPatternBGIndex() {
        return patternBGIndex;
    }

    /**
     * get foreground color
     * 
     * @return the foreground color
     */
    public int getPatternFG() {
        return patternFG;
    }

    /**
     * return the forground color index
     * 
     * @return the foreground color index
     */
    public int getPatternFGIndex() {
        return patternFGIndex;
    }

    /**
     * get the patternURL
     * 
     * @return the pattern url
     */
    public String getPatternURL() {
        return patternURL;
    }

    public void writeLineRecord(Pen pe) {
        if (this.hasLine()) {
            pe.setDefaults(false);
            if (this.isDefined((short) 34)) {
                pe.setStyle(this.lineStyle);
            }
            if (this.isDefined((short) 35)) {
                pe.setColor(this.lineColorIndex);
            }
            if (this.isDefined((short) 36)) {
                pe.setWeight(this.lineWeight);
            }
            if (this.isDefined((short) 37)) {
                pe.setAuto(this.lineAuto);
            }

        }

    }

    /**
     * Maps an attribute key to its bit position in the used, defined and changed masks. Keys with
     * no case return -1, and every flag query then treats them as nonexistent.
     */
    protected int getBitIndex(short attribute) {
        int bitPos = -1;
        // Determine the bit index of the attribute.
        switch (attribute) {
        case 0: {
            bitPos = 0;
            break;
        }
        case 1: {
            bitPos = 1;
            break;
        }
        case 2: {
            bitPos = 2;
            break;
        }
        case 3: {
            bitPos = 3;
            break;
        }
        case 4: {
            bitPos = 4;
            break;
        }
        case 5: {
            bitPos = 5;
            break;
        }
        case 6: {
            bitPos = 6;
            break;
        }
        case 7: {
            bitPos = 7;
            break;
        }
        case 8: {
            bitPos = 8;
            break;
        }
        case 9: {
            bitPos = 21;
            break;
        }
        case 10: {
            bitPos = 22;
            break;
        }
        case 11: {
            bitPos = 23;
            break;
        }
        case 12: {
            bitPos = 24;
            break;
        }
        case 13: {
            bitPos = 10;
            break;
        }
        case 14: {
            bitPos = 13;
            break;
        }
        case 15: {
            bitPos = 14;
            break;
        }
        case 16: {
            bitPos = 19;
            break;
        }
        case 17: {
            bitPos = 20;
            break;
        }
        case 18: {
            bitPos = 11;
            break;
        }
        case 19: {
            bitPos = 9;
            break;
        }
        case 34: {
            bitPos = 16;
            break;
        }
        case 35: {
            bitPos = 17;
            break;
        }
        case 36: {
            bitPos = 18;
            break;
        }
        case 37: {
            bitPos = 15;
            break;
        }
        case 38: {
            bitPos = 12;
            break;
        }
        case 39: {
            bitPos = 25;
            break;
        }
        }
        return bitPos;
    }

    protected short getAttributeKey(int index) {
        return AbstractCellFormat.attrToBit[index];
    }

    /**
     * @return the readingOrder.
     */
    public short getReadingOrder() {
        return readingOrder;
    }

    public void writeAlignRecord(AlignUtil align) {
        if (this.hasAlignment() && align != null) {
            if (this.isDefined((short) 12)) {
                // Orientation 92 (0x5c) is the special value that readAlignRecord derives from
                // align.isBorderTop(). It is written back as that flag instead of as an angle.
                if (orientation == 92) {
                    align.setBorderTop(true);
                } else {
                    align.setBorderTop(false);
                    align.setRotation(this.orientation);
                }
            }

            if (this.isDefined((short) 9)) {
                align.setHAlign(this.horizontalAlignment);
            }
            if (this.isDefined((short) 10)) {
                align.setVAlign(this.verticalAlignment);
            }
            if (this.isDefined((short) 11)) {
                align.setWrapped(this.wordWrap);
            }
            if (this.isDefined((short) 39)) {
                align.setIndent(this.readingOrder);
            }
        }
    }

    /**
     * Get the appropriate value format string.
     * 
     * @return the value format code.
     * @see #setValueFormat
     */
    public String getValueFormat() {

        // The lock is released also when buildValueFormat throws.
        Group root = this.getGroup();
        root.getLock();
        try {
            BasicLocaleInfo li = Locale.s_localeInfoFactory.getBasicLocaleInfo(root,
                    536870912, 536870912);
            return this.buildValueFormat(li);
        } finally {
            root.releaseLock();
        }
    }

    public String buildValueFormat(BasicLocaleInfo li) {
        BaseFormat bf = new BaseFormat();
        // Throws if no value format has been set, because valueFormat is then null.
        this.valueFormat.formatTo(this.getGroup(), li, bf);
        return bf.toString();
    }

    /**
     * {@inheritDoc}
     */
    public String getValueFormatLocal() {
        Group root = this.getGroup();
        root.getLock();
        try {
            BasicLocaleInfo li = root.getBasicLocaleInfo();
            return this.buildValueFormat(li);
        } finally {
            root.releaseLock();
        }
    }

    /**
     * @return the valueFormat.
     */
    public FormatOptions getValueFormatObject() {

        return valueFormat;
    }

    /**
     * Retrives the sample value specified through
     * {@link AbstractCellFormat#setValueFormatSampleValue}.
     * 
     * @return the sample value
     */
    public CellValue getValueFormatSampleValue() {
        return valueFormatSampleValue;
    }

    public short getValueFormatType() {
        return valueFormat.getType();
    }

    /**
     * Get the appropriate vertical alignment.
     * 
     * @return the vertical alignment code.
     * @see #setVerticalAlignment
     */
    public short getVerticalAlignment() {
        return verticalAlignment;
    }

    public int getPaletteColor(int index) {
        return getPalette().getColor(index);
    }

    /**
     * Calculate all color values from the current indexes. This must be done
     * after the indexes changed to update the informations which based on the
     * palette.
     */
    public void indexes2Values() {
        // Every color is looked up from its index, whether or not the explicit color mode is
        // active. Call this after the palette or the indexes change.
        fontColor = getPaletteColor(fontColorIndex);
        patternFG = getPaletteColor(patternFGIndex);
        patternBG = getPaletteColor(patternBGIndex);
        lineColor = getPaletteColor(lineColorIndex);
    }

    /**
     * Initialize the format object.
     */
    public void init() {
        // The used flags are cleared first, which also clears the defined flags. All three masks
        // end up at zero.
        setAllUsed(false);
        setAllChanged(false);
        setAllDefined(false);
    }

    /**
     * Are there any alignment attributes set.
     * 
     * @return true if any alignment attribute is set.
     */
    public boolean hasAlignment() {
        if (this.isSet((short) 9) || this.isSet((short) 10) || this.isSet((short) 12)
                || this.isSet((short) 11) || this.isSet((short) 39)) {
            return true;
        }

        return false;
    }

    /**
     * Check if any format field is changed.
     * 
     * @return true if any field is changed.
     */
    public boolean isAnythingChanged() {

        // True as soon as any changed bit is set, including bits for attributes that are not
        // defined.
        if (this.changedMask == 0l) {
            return false;
        }
        return true;
    }

    /**
     * Return true if the format would change the given object ( style or cell).
     * If the object is the attached object, the format changes it only if
     * anything is changed.
     * 
     * @param obj
     *            the cell or style object to compare the format object with.
     * @return true if the provided format would change the given object.
     */
    public boolean isChangedFrom(Object obj) {

        // A format with nothing used or nothing defined never changes anything. For its own
        // attached object, it changes something only if some attribute changed.
        if (!this.isAnyUsed() || !this.isAnyDefined()) {
            return false;
        }

        if (obj == this.attachedObject && !this.isAnythingChanged()) {
            return false;
        }
        return true;
    }

    /**
     * true if any fields are defined ( no matter if they are used)
     * 
     * @return true if anything is defined in the format, else false
     */
    public boolean isAnyDefined() {
        if (this.definedMask == 0l) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * true if any fields are used
     * 
     * @return true if anything is used in the format, else false
     */
    public boolean isAnyUsed() {
        if (this.usedMask == 0l) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isPatternUsed() {
        if (this.isChanged((short) 13) || this.isChanged((short) 18)
                || this.isChanged((short) 38) || this.isChanged((short) 14)
                || this.isChanged((short) 15)) {
            return true;
        }
        return false;
    }

    /**
     * is format a pattern
     * 
     * @return true if yes
     */
    public boolean hasPattern() {
        if (isSet((short) 13) || isSet((short) 18) || isSet((short) 38)
                || isSet((short) 14) || isSet((short) 15)) {
            return true;
        }
        return false;
    }

    /**
     * checks whether the changed flag of the specified field is set.
     * 
     * @param attribute
     *            the field identifier
     * @return true if the flag is set, false if not or if the field does not
     *         exist.
     */
    public boolean isChanged(short attribute) {
        long attributeMask = this.getAttributeMask(attribute);

        // An unknown key counts as not changed here. isAttributeChanged throws for the same case.
        if (attributeMask < 1l) {
            return false;
        }

        if ((this.changedMask & attributeMask) == 0l) {
            return false;
        }
        return true;
    }

    /**
     * checks whether the changed flag of the specified field is set.
     * 
     * @param attribute
     *            the field identifier
     * @return true if the flag is set to true
     * @throws F1Exception
     *             if the given attribute does not exist.
     */
    public boolean isAttributeChanged(short attribute) throws F1Exception {
        long attributeMask = getAttributeMask(attribute);

        if (attributeMask < 1l) {
            throw new F1Exception((short) 2);
        }

        if ((changedMask & attributeMask) == 0l) {
            return false;
        }
        return true;
    }

    /**
     * Check if the attribute is set and defined, and either the object is not
     * the attached object or the attribute is changed.
     * 
     * @param attribute
     * @param obj
     * @return true if the attribute applies to the object, else false
     */
    public boolean isSameValue(short attribute, Object obj) {

        // The attribute applies if it is used and defined, and either obj is another object or the
        // attribute changed relative to the attached object.
        if (this.isSet(attribute) && this.isDefined(attribute)
                && (obj != this.attachedObject || this.isChanged(attribute))) {
            return true;
        }
        return false;
    }

    /**
     * checks if the specified attribute is defined
     * 
     * @param attribute
     * @return true if the flag is set to true
     */
    public boolean isDefined(short attribute) {
        long attributeMask = this.getAttributeMask(attribute);
        if (attributeMask < 1l) {
            return false;
        }
        if ((this.definedMask & attributeMask) == 0l) {
            return false;
        }
        return true;
    }

    /**
     * checks if the specified attribute is defined
     * 
     * @param attribute
     * @return true if the flag is set to true
     * @throws F1Exception 
     */
    public boolean isDefinedChecked(short attribute) throws F1Exception {
        long attributeMask = this.getAttributeMask(attribute);
        if (attributeMask < 1l) {
            throw new F1Exception((short) 2);
        }
        if ((this.definedMask & attributeMask) == 0l) {
            return false;
        }
        return true;
    }

    /**
     * Get the bold state of the font.
     * 
     * @return true if bold, else false.
     */
    public boolean isFontBold() {
        return fontBold;
    }

    /**
     * Check if some font attributes are changed.
     * 
     * @return true if any font attribute is changed.
     */
    public boolean isFontSet() {
        if (this.isChanged((short) 0) || this.isChanged((short) 1)
                || this.isChanged((short) 2) || this.isChanged((short) 3)
                || this.isChanged((short) 4)
                || this.isChanged((short) 5)
                || this.isChanged((short) 6) || this.isChanged((short) 7)
                || this.isChanged((short) 8) || this.isChanged((short) 19)) {
            return true;
        }
        return false;
    }

    /**
     * checks if format got all defined attributes for font
     * 
     * @return true if a font attribute is set and every set font attribute is
     *         defined.
     */
    public boolean isFontComplete() {
        // True when some font attribute is used and no used font attribute is undefined, that is,
        // no merge conflict exists in the font.
        if (this.hasFont()
                && (!this.isSet((short) 0) || this.isDefined((short) 0))
                && (!this.isSet((short) 1) || this.isDefined((short) 1))
                && (!this.isSet((short) 2) || this.isDefined((short) 2))
                && (!this.isSet((short) 3) || this.isDefined((short) 3))
                && (!this.isSet((short) 4) || this
                        .isDefined((short) 4))
                && (!this.isSet((short) 5) || this
                        .isDefined((short) 5))
                && (!this.isSet((short) 6) || this.isDefined((short) 6))
                && (!this.isSet((short) 7) || this.isDefined((short) 7))
                && (!this.isSet((short) 8) || this
                        .isDefined((short) 8))
                && (!this.isSet((short) 19) || this.isDefined((short) 19))) {
            return true;
        }
        return false;
    }

    /**
     * Get the italic state of the font.
     * 
     * @return true if italic, else false.
     */
    public boolean isFontItalic() {
        return fontItalic;
    }

    /**
     * Get the outline state of the font.
     * 
     * @return true if outlined, else false.
     */
    public boolean isFontOutline() {
        return fontOutline;
    }

    /**
     * Get the shadow state of the font.
     * 
     * @return true if shadowed, else false.
     */
    public boolean isFontShadow() {
        return fontShadow;
    }

    /**
     * Get the strikeout state of the font.
     * 
     * @return true if struck out, else false.
     */
    public boolean isFontStrikeout() {
        return fontStrikeout;
    }

    /**
     * Get the underline state of the font.
     * 
     * @return true if underlined, else false.
     */
    public boolean isFontUnderline() {
        return fontUnderline;
    }

    /**
     * check if the format has any font attribute set ( not necessary all)
     * 
     * @return true for yes and else for no.
     */
    public boolean hasFont() {
        if (this.isSet((short) 0) || this.isSet((short) 1)
                || this.isSet((short) 2) || this.isSet((short) 3)
                || this.isSet((short) 4) || this.isSet((short) 5)
                || this.isSet((short) 6) || this.isSet((short) 7)
                || this.isSet((short) 8) || this.isSet((short) 19)) {
            return true;
        }
        return false;
    }

    /**
     * Get the line color is automatic flag.
     * 
     * @return if true, use automatic line color.
     */
    public boolean isLineAuto() {
        return lineAuto;
    }

    /**
     * Get the pattern is automatic flag.
     * 
     * @return if true, use automatic pattern.
     */
    public boolean isPatternAuto() {
        return patternAuto;
    }

    public boolean isLineUsed() {
        if (this.isChanged((short) 37) || this.isChanged((short) 34) ||
                this.isChanged((short) 35) || this.isChanged((short) 36)) {
            return true;
        }
        return false;

    }

    public boolean hasLine() {
        if (this.isSet((short) 37) || this.isSet((short) 34) ||
                this.isSet((short) 35) || this.isSet((short) 36)) {
            return true;
        }
        return false;

    }

    /**
     * checks if specified attribute is explicitely undefined
     * 
     * @param attribute
     *            the attribute to check.
     * @return true if it's undefined, false if it's defined.
     * @throws F1Exception
     *             if field does not exist.
     */
    public boolean isUndefined(short attribute) throws F1Exception {
        if (this.isDefinedChecked(attribute)) {
            return false;
        }
        return true;
    }

    /**
     * gets the value for the undefinedAlwaysAllowed flag
     * 
     * @return true if undefined attributes are always allowed, else false.
     */
    public boolean isUndefinedAlwaysAllowed() {
        return undefinedAlwaysAllowed;
    }

    /**
     * checks whether the used flag of the specified field is set
     * 
     * @param attribute
     *            the field identifier
     * @return true if the flag is set to true
     */
    public boolean isSet(short attribute) {
        long attributeMask = this.getAttributeMask(attribute);
        if (attributeMask < 1l) {
            return false;
        }
        if ((this.usedMask & attributeMask) == 0l) {
            return false;
        }
        return true;
    }

    /**
     * checks if the specified attribute is set
     * 
     * @param attribute
     * @return true if the flag is set to true
     * @throws F1Exception
     */
    public boolean isUsed(short attribute) throws F1Exception {
        long attributeMask = this.getAttributeMask(attribute);
        if (attributeMask < 1l) {
            throw new F1Exception((short) 2);
        }
        if ((this.usedMask & attributeMask) == 0l) {
            return false;
        }
        return true;
    }

    protected boolean isValidHorizontalAlignment(short horizontalAlignment) {
        if (horizontalAlignment >= 0 && horizontalAlignment <= 6) {
            return true;
        }
        return false;
    }

    protected boolean isValidOrientation(short orientation) {
        // Accepts the angles -90..90, 91, and 92, the value readAlignRecord produces for the
        // border-top flag.
        if (orientation >= -90 && orientation <= 92) {
            return true;
        }
        return false;
    }

    protected boolean isValidReadingOrder(short readingOrder) {
        if (readingOrder >= 0 && readingOrder <= 2) {
            return true;
        }
        return false;
    }

    protected boolean isValidVerticalAlignment(short verticalAlignment) {
        if (verticalAlignment >= 0 && verticalAlignment <= 3) {
            return true;
        }
        return false;
    }

    /**
     * check if the format has any valueformat set ( not necessary all)
     * 
     * @return true for yes and else for no.
     * @see #setValueFormat
     */
    public boolean hasValueFormat() {
        // Keys 16 and 17 are tracked together; setValueFormatObject updates both.
        if (this.isSet((short) 16) || this.isSet((short) 17)) {
            return true;
        }
        return false;
    }

    /**
     * Get the word wrap state.
     * 
     * @return true if text wrap is set, else false.
     */
    public boolean isWordWrap() {
        return wordWrap;
    }

    /**
     * Copy an attribute from another format into this format.
     * 
     * @param f
     *            the format which will be copied into this format
     * @param attribute
     *            the attribute which will be copied.
     */
    protected void copyAttribute(AbstractCellFormat f, short attribute) {

        switch (attribute) {
        case 0: {
            this.setFontName(f.fontName);
            break;
        }
        case 1: {
            // The source value already passed the same check when it was set, so this setter
            // cannot throw for it.
            try {
                this.setFontSize(f.fontSize);
            } catch (Throwable e) {
                // only if invalid, but logically impossible
            }
            ;
            break;
        }
        case 2: {
            this.setFontBold(f.fontBold);
            break;
        }
        case 3: {
            this.setFontItalic(f.fontItalic);
            break;
        }
        case 4: {
            this.setFontUnderline(f.fontUnderline);
            break;
        }
        case 5: {
            this.setFontStrikeout(f.fontStrikeout);
            break;
        }
        case 6: {
            // The source's color mode is kept: an explicit color is copied as a color, otherwise
            // the index is copied.
            if (f.useFontColor) {
                this.setFontColor(f.fontColor);
            } else {
                this.setFontColorIndex(f.fontColorIndex);
            }
            break;
        }
        case 7: {
            this.setFontOutline(f.fontOutline);
            break;
        }
        case 8: {
            this.setFontShadow(f.fontShadow);
            break;
        }
        case 9: {
            try {
                this.setHorizontalAlignment(f.horizontalAlignment);
            } catch (Throwable e) {
                // only if invalid, but logically impossible
            }
            ;
            break;
        }
        case 10: {
            try {
                this.setVerticalAlignment(f.verticalAlignment);
            } catch (Throwable e) {
                // only if invalid, but logically impossible
            }
            ;
            break;
        }
        case 11: {
            this.setWordWrap(f.wordWrap);
            break;
        }
        case 12: {
            try {
                this.setOrientation(f.orientation);
            } catch (Throwable e) {
                // only if invalid, but logically impossible
            }
            ;
            break;
        }
        case 13: {
            this.setPattern(f.pattern);
            break;
        }
        case 14: {
            if (f.useFGColor) {
                this.setPatternFG(f.patternFG);
            } else {
                this.setPatternFGIndex(f.patternFGIndex);
            }
            break;
        }
        case 15: {
            if (f.useBGColor) {
                this.setPatternBG(f.patternBG);
            } else {
                this.setPatternBGIndex(f.patternBGIndex);
            }
            break;
        }
        case 18: {
            this.setPatternURL(f.patternURL);
            break;
        }
        case 16: {
            this.setValueFormatObject(f.valueFormat);
            break;
        }
        case 19: {
            this.setIndent(f.indent);
            break;
        }
        case 34: {
            try {
                this.setLineStyle(f.lineStyle);
            } catch (Throwable e) {
                // only if invalid, but logically impossible
            }
            ;
            break;
        }
        case 35: {
            if (f.useLineColor) {
                this.setLineColor(f.lineColor);
            } else {
                this.setLineColorIndex(f.lineColorIndex);
            }
            break;
        }
        case 36: {
            try {
                this.setLineWeight(f.lineWeight);
            } catch (Throwable e) {
                // only if invalid, but logically impossible
            }
            ;
            break;
        }
        case 37: {
            this.setLineAuto(f.lineAuto);
            break;
        }
        case 38: {
            this.setPatternAuto(f.patternAuto);
            break;

        }
        case 39: {
            try {
                this.setReadingOrder(f.readingOrder);
            } catch (Throwable e) {
                // only if invalid, but logically impossible
            }
            ;
            break;
        }

        default:

        }

    }

    /**
     * set all alignment fields at once. Invalid values are ignored and stop
     * the remaining settings.
     * 
     * @param horizontal
     * @param vertical
     * @param orientation
     * @param wordWrap
     * @param readingOrder
     */
    public void setAlignment(short horizontal, short vertical,
            short orientation, boolean wordWrap, short readingOrder) {
        // Stops at the first invalid value. Earlier settings stay applied and later ones are
        // skipped.
        try {
            setHorizontalAlignment(horizontal);
            setVerticalAlignment(vertical);
            setOrientation(orientation);
            setWordWrap(wordWrap);
            setReadingOrder(readingOrder);
        } catch (Throwable e) {
        }

    }

    /**
     * activate or deactivate all alignment properties.
     * 
     * @param enabled
     *            if true the property is enabled.
     */
    public void setAlignmentUsed(boolean enabled) {
        this.setUsed((short) 9, enabled);
        this.setUsed((short) 10, enabled);
        this.setUsed((short) 12, enabled);
        this.setUsed((short) 11, enabled);
        this.setUsed((short) 39, enabled);
    }

    /**
     * Set or reset all changed attributes
     * 
     * @param all
     *            flag to set or not
     */
    public void setAllChanged(boolean all) {
        if (all) {
            // all bits are set
            this.changedMask = 0x7FFFFFFF;
        } else {
            this.changedMask = 0;
        }
    }

    /**
     * Set or reset all defined attributes; setting also marks them used.
     * 
     * @param all
     *            flag to set or not
     */
    public void setAllDefined(boolean all) {
        if (all) {
            // all bits are set
            this.usedMask = 0x7FFFFFFF;
            this.definedMask = 0x7FFFFFFF;
        } else {
            this.definedMask = 0;
        }
    }

    /**
     * Set or reset all used attributes; resetting also clears the defined
     * flags.
     * 
     * @param all
     *            flag to set or not
     */
    public void setAllUsed(boolean all) {
        if (all) {
            // all bits are set
            this.usedMask = 0x7FFFFFFF;
        } else {
            // Clearing used also clears defined, for the same subset rule. The changed bits are
            // kept.
            this.usedMask = 0;
            this.definedMask = 0;
        }
    }

    /**
     * Read the pattern, its colors and the automatic flag from a fill record.
     * 
     * @param br
     *            the fill record
     */
    public void readFillRecord(Brush br) {

        // A url pattern sets the pattern to 89 through setPatternURL. Otherwise the plain pattern
        // code is read. The colors and the automatic flag are read in both cases.
        if (br.hasURL()) {
            this.setPatternURL(br.getURL());
        } else {
            this.setPattern((short) br.getPattern());
        }
        this.setPatternFGIndex(br.getForeColor());
        this.setPatternBGIndex(br.getBackColor());
        this.setPatternAuto(br.isDefaultColored());
    }

    /**
     * sets the changed flag for the specified field
     * 
     * @param attributeKey
     * @param changed
     * @return true if the attributeKey exists, otherwise return false.
     */
    protected boolean setChangedFlag(short attributeKey, boolean changed) {

        long attributeMask = getAttributeMask(attributeKey);
        if (attributeMask < 1l) {
            return false;
        }

        if (changed) {
            this.changedMask |= attributeMask;
        } else {
            this.changedMask &= ~attributeMask;
        }
        return true;
    }

    /**
     * sets the changed flag for the specified field
     * 
     * @param attribute
     *            identifier for the attribute to set the flag for
     * @param changed
     *            flag to set (true = change)
     * @throws F1Exception
     *             if the given attribute does not exist.
     */
    public void setChangedStrict(short attribute, boolean changed)
            throws F1Exception {
        if (!this.setChangedFlag(attribute, changed)) {
            throw new F1Exception((short) 2);
        }
    }

    /**
     * Updates the changed flag for the specified field. If the field is used
     * and not yet changed, it becomes changed when it is undefined or diff is
     * true; if the field is not used, the changed flag is cleared.
     * 
     * @param attribute
     *            key identifier for the attribute to set the flag for
     * @param diff
     *            flag to set (true = change)
     */
    protected void updateUsed(short attribute, boolean diff) {
        // Each setter calls this before it writes the new value, so diff compares the old value
        // with the new one. Once the changed bit is set, later calls leave it set until it is
        // cleared explicitly. An attribute that is used but not yet defined counts as changed.
        if (isSet(attribute)) {
            if (!isChanged(attribute)) {
                setChangedFlag(attribute, (!isDefined(attribute) || diff));
            }
        } else {
            setChangedFlag(attribute, false);
        }
    }

    /**
     * Setting defined also marks the attribute used. Clearing defined leaves the used bit alone,
     * so the attribute becomes "used but undefined", the merge-conflict state.
     */
    public boolean setDefinedAndUsed(short attribute, boolean defined) {

        long attributeMask = getAttributeMask(attribute);
        if (attributeMask < 1l) {
            return false;
        }
        if (defined) {
            this.usedMask |= attributeMask;
            this.definedMask |= attributeMask;
        } else {
            this.definedMask &= ~attributeMask;
        }
        return true;
    }

    /**
     * sets the defined flag for the specified attribute
     * 
     * @param attribute
     * @param defined
     * @throws F1Exception
     */
    public void setDefinedStrict(short attribute, boolean defined)
            throws F1Exception {
        if (!setDefinedAndUsed(attribute, defined)) {
            throw new F1Exception((short) 2);
        }
    }

    /**
     * Initialize the font attributes.
     * 
     * @param fs
     *            the font specification object from which the font will be
     *            initialized
     */
    public void setFontFrom(FontSpec fs) {

        try {
            this.setFontName(fs.name);
            this.setFontSize(fs.size);
            this.setFontColorIndex(fs.weight);
            this.setFontBold(fs.bold);
            this.setFontItalic(fs.italic);
            this.setFontUnderline(fs.rotated);
            this.setFontStrikeout(fs.wrapped);
            this.setFontOutline(fs.underline);
            this.setFontShadow(fs.strikethrough);
            this.setIndent(fs.extra);
        } catch (Throwable e) {
            // only if invalid, but logically impossible
        }
        ;

    }

    /**
     * Initialize the font attributes.
     * 
     * @param spec
     *            the font specification object from which the font will be
     *            initialized
     * @param frs
     *            font runs
     */
    public void setFontFromRuns(FontSpec spec, FontRuns frs) {

        if (frs == null || frs.getCount() < 1) {
            if (spec != null) {
                setFontFrom(spec);
            }
            return;
        }
        // The first run initializes the font; the remaining runs are merged into it. Attributes
        // that differ between runs become undefined.
        setFontFrom(frs.getFont(0));
        for (int i = 1; i < frs.getCount(); i++) {
            applyFont(frs.getFont(i));
        }
    }

    public void setFontRange(FontSpec spec, FontRuns runs, int fromIndex,
            int toIndex) {
        if (runs == null || runs.getCount() < 1) {
            if (spec != null) {
                setFontFrom(spec);
            }
            return;
        }
        if (runs.getCount() == 1) {
            setFontFrom(runs.getFont(0));
        } else {
            // fromIndex..toIndex are positions that runs.a maps to run indexes. With only one run,
            // that run is used regardless of the range.
            setFontFrom(runs.getFont(runs.runAt(fromIndex)));
            for (int i = fromIndex + 1; i <= toIndex; i++) {
                applyFont(runs.getFont(runs.runAt(i)));
            }
        }
    }

    public void setFontBold(boolean bold) {

        updateUsed((short) 2, fontBold != bold);
        this.fontBold = bold;
        this.setDefinedAndUsed((short) 2, true);
    }

    /**
     * Set the indent level
     * 
     * @param ind
     *            indent level
     */
    public void setIndent(int ind) {
        updateUsed((short) 19, indent != ind);
        this.indent = ind;
        this.setDefinedAndUsed((short) 19, true);
    }

    /**
     * Set the explicit color of the font.
     * 
     * @param fontForeground
     *            the new color.
     */
    public void setFontColor(int fontForeground) {
        // Switches the color to explicit mode. The index is kept but ignored until values2Indexes
        // recomputes it.
        updateUsed((short) 6, fontColor != fontForeground);
        this.fontColor = fontForeground;
        useFontColor = true;
        this.setDefinedAndUsed((short) 6, true);
    }

    /**
     * Set the index within the Palette of the current color of the font.
     * Actually the format does not know what is referred by the index. It may
     * point to the internal or external palette.
     * 
     * @param fontForegroundIndex
     *            color index.
     */
    public void setFontColorIndex(int fontForegroundIndex) {
        // Switches the color to palette-index mode. isSameAttribute and copyAttribute then use the
        // index.
        updateUsed((short) 6, fontColorIndex != fontForegroundIndex);
        this.fontColorIndex = fontForegroundIndex;
        useFontColor = false;
        this.setDefinedAndUsed((short) 6, true);
    }

    /**
     * Set the italic state of the font.
     * 
     * @param italic
     *            true if italic, else false.
     */
    public void setFontItalic(boolean italic) {
        updateUsed((short) 3, fontItalic != italic);
        this.fontItalic = italic;
        this.setDefinedAndUsed((short) 3, true);
    }

    /**
     * Set the name of the font.
     * 
     * @param name
     *            the name of the font.
     */
    public void setFontName(String name) {
        // A null name counts as a change only when the old name was non-null. The attribute stays
        // used but becomes undefined for null.
        updateUsed((short) 0, (fontName == null && name != null)
                || ((fontName != null) && !fontName.equals(name)));
        this.fontName = name;
        this.setDefinedAndUsed((short) 0, name != null);
    }

    /**
     * Set the outline state of the font.
     * 
     * @param outline
     *            true if outlined, else false.
     */
    public void setFontOutline(boolean outline) {
        updateUsed((short) 7, fontOutline != outline);
        this.fontOutline = outline;
        this.setDefinedAndUsed((short) 7, true);
    }

    /**
     * Set the shadow state of the font.
     * 
     * @param shadow
     *            true if shadowed, else false.
     */
    public void setFontShadow(boolean shadow) {
        updateUsed((short) 8, this.fontShadow != shadow);
        this.fontShadow = shadow;
        this.setDefinedAndUsed((short) 8, true);
    }

    /**
     * Set the size of the font.
     * 
     * @param size
     *            the new size in twips.
     * @throws F1Exception
     *             if size is negative.
     */
    public void setFontSize(int size) throws F1Exception {

        if (size < 0) {
            throw new F1Exception((short) 2);
        }
        updateUsed((short) 1, this.fontSize != size);
        this.fontSize = size;
        this.setDefinedAndUsed((short) 1, true);
    }

    /**
     * Set the size of the font.
     * 
     * @param ptSize
     *            the new size in points.
     * @throws F1Exception
     *             if size is negative.
     */
    public void setFontSizeInPoints(double ptSize) throws F1Exception {
        // Converts to twips with rounding: 12.5 points gives 250.5, which becomes 250. A negative
        // result still throws in setFontSize.
        setFontSize((int) (ptSize * 20.0 + 0.5));
    }

    /**
     * Set the strikeout state of the font.
     * 
     * @param strikeout
     *            true if struck out, else false.
     */
    public void setFontStrikeout(boolean strikeout) {
        updateUsed((short) 5, fontStrikeout != strikeout);
        this.fontStrikeout = strikeout;
        this.setDefinedAndUsed((short) 5, true);
    }

    /**
     * Set the underline state of the font.
     * 
     * @param underline
     *            true if underlined, else false.
     */
    public void setFontUnderline(boolean underline) {
        updateUsed((short) 4, fontUnderline != underline);
        this.fontUnderline = underline;
        this.setDefinedAndUsed((short) 4, true);
    }

    /**
     * Set the horizontal alignment.
     * 
     * @param align
     *            the horizontal alignment code.
     */
    public void setHorizontalAlignment(short align) throws F1Exception {
        if (!isValidHorizontalAlignment(align)) {
            throw new F1Exception((short) 2);
        }

        updateUsed((short) 9, horizontalAlignment != align);
        this.horizontalAlignment = align;
        this.setDefinedAndUsed((short) 9, true);
    }

    public void setLineAuto(boolean auto) {
        updateUsed((short) 37, lineAuto != auto);
        this.lineAuto = auto;
        this.setDefinedAndUsed((short) 37, true);
    }

    /**
     * Set the explicit line color.
     * 
     * @param color
     *            the new color.
     */
    public void setLineColor(int color) {
        updateUsed((short) 35, lineColor != color);
        this.lineColor = color;
        useLineColor = true;
        this.setDefinedAndUsed((short) 35, true);
    }

    /**
     * Set the index within the Palette of the current color of lines. Actually
     * the format does not know what is referred by the index. It may point to
     * the internal or external palette.
     * 
     * @param color
     *            index.
     */
    public void setLineColorIndex(int color) {
        updateUsed((short) 35, lineColorIndex != color);
        this.lineColorIndex = color;
        useLineColor = false;
        this.setDefinedAndUsed((short) 35, true);
    }

    /**
     * Set the brush for lines.
     * 
     * @param style
     *            the brush style.
     * @throws F1Exception
     *             if brush is invalid.
     */
    public void setLineStyle(short style) throws F1Exception {

        // Style codes 0..9 and 0xff are accepted.
        if ((style < 0 || style > 9) && style != 0xff) {
            throw new F1Exception((short) 2);
        } else {
            updateUsed((short) 34, lineStyle != style);
            this.lineStyle = style;
            this.setDefinedAndUsed((short) 34, true);
        }
    }

    /**
     * Set the line weight.
     * 
     * @param weight
     *            the new weight.
     * @throws F1Exception
     *             if weight is negative.
     */
    public void setLineWeight(int weight) throws F1Exception {

        if (weight < 0) {
            throw new F1Exception((short) 2);
        }

        updateUsed((short) 36, lineWeight != weight);
        this.lineWeight = weight;
        this.setDefinedAndUsed((short) 36, true);
    }

    /**
     * Attach an object to this format which informs which object is formatted
     * by this format. This may be for example the cursor or style which object
     * was the source of this format.
     * 
     * @param obj
     *            the object which is formatted by / from this object
     */
    public void setAttachedObject(Object obj) {

        this.attachedObject = obj;
    }

    /**
     * Set the orientation of the text.
     * 
     * @param orientation
     *            the orientation (Angle).
     * @throws F1Exception
     *             if orientation is invalid.
     */
    public void setOrientation(short orientation) throws F1Exception {

        if (!isValidOrientation(orientation)) {
            throw new F1Exception((short) 2);
        }

        updateUsed((short) 12, this.orientation != orientation);
        this.orientation = orientation;
        this.setDefinedAndUsed((short) 12, true);
    }

    /**
     * Set the pattern. Any pattern other than the url pattern (89) clears the
     * pattern url attribute.
     * 
     * @param pat
     *            the mode for fills.
     */
    public void setPattern(short pat) {
        // Any pattern other than 89 drops the url attribute entirely, clearing its used, defined
        // and changed bits.
        updateUsed((short) 13, this.pattern != pat);
        this.pattern = pat;
        this.setDefinedAndUsed((short) 13, true);
        if (pat != 89) {
            setUsed((short) 18, false);
        }
    }

    /**
     * Set all three pattern values in a row.
     * 
     * @param pat
     *            the type of the pattern.
     * @param foreground
     *            the foreground color index of the pattern.
     * @param background
     *            the color index for fill.
     * @see #setPattern
     * @see #setPatternFGIndex
     * @see #setPatternBGIndex
     */
    public void setPatternAll(short pat, int foreground, int background) {
        setPattern(pat);
        setPatternFGIndex(foreground);
        setPatternBGIndex(background);
    }

    public void setPatternAuto(boolean auto) {
        updateUsed((short) 38, this.patternAuto != auto);
        this.patternAuto = auto;
        this.setDefinedAndUsed((short) 38, true);
    }

    /**
     * Set the color of pattern background.
     * 
     * @param color
     *            the color for drawing in the patterns color for fill.
     */
    public void setPatternBG(int color) {
        updateUsed((short) 15, this.patternBG != color);
        this.patternBG = color;
        useBGColor = true;
        this.setDefinedAndUsed((short) 15, true);
    }

    /**
     * Set the index within the Palette of the current color of pattern
     * background. Actually the format does not know what is referred by the
     * index. It may point to the internal or external palette.
     * 
     * @param color
     *            index for fill.
     */
    public void setPatternBGIndex(int color) {
        updateUsed((short) 15, this.patternBGIndex != color);
        this.patternBGIndex = color;
        useBGColor = false;
        this.setDefinedAndUsed((short) 15, true);
    }

    /**
     * Set the color of pattern foreground.
     * 
     * @param color
     *            the color for drawing in the patterns color for fill.
     */
    public void setPatternFG(int color) {
        updateUsed((short) 14, this.patternFG != color);
        this.patternFG = color;
        useFGColor = true;
        this.setDefinedAndUsed((short) 14, true);
    }

    /**
     * Set the index within the Palette of the current color of pattern
     * foreground. Actually the format does not know what is referred by the
     * index. It may point to the internal or external palette.
     * 
     * @param color
     *            index for fill.
     */
    public void setPatternFGIndex(int color) {
        updateUsed((short) 14, this.patternFGIndex != color);
        this.patternFGIndex = color;
        useFGColor = false;
        this.setDefinedAndUsed((short) 14, true);
    }

    /**
     * set the field for the reference text of a url based pattern. A non-null
     * url sets the url pattern (89); if url is null the pattern will be set to
     * blank.
     * 
     * @param url
     *            the reference text for url patterns.
     */
    public void setPatternURL(String url) {
        updateUsed((short) 18, ((patternURL == null) && url != null)
                || ((patternURL != null) && !patternURL.equals(url)));
        patternURL = url;
        // A null url resets the pattern to 0, which also clears the url attribute. A non-null url
        // sets pattern 89 before it marks the url defined, because setPattern(89) keeps the url
        // bits.
        if (patternURL == null) {
            this.setPattern((short) 0);
        } else {
            this.setPattern((short) 89);
            this.setDefinedAndUsed((short) 18, true);
        }
    }

    /**
     * Read style, color index, weight and automatic flag from a line record.
     * Invalid values stop reading.
     * 
     * @param pe
     *            the Pen object
     */

    public void readLineRecord(Pen pe) {
        // The first invalid value stops reading, and the remaining line attributes keep their old
        // values.
        try {
            this.setLineStyle((short) pe.getStyle());
            this.setLineColorIndex(pe.getColor());
            this.setLineWeight(pe.getWeight());
            this.setLineAuto(pe.isDefaultColored());
        } catch (Throwable e) {
        }
    }

    /**
     *
     * @param readingOrder
     */

    public void setReadingOrder(short readingOrder) throws F1Exception {
        if (!isValidReadingOrder(readingOrder)) {
            throw new F1Exception((short) 2);
        }
        updateUsed((short) 39, this.readingOrder != readingOrder);
        this.readingOrder = readingOrder;
        this.setDefinedAndUsed((short) 39, true);
    }

    /**
     * Read an alignment record. The alignment record is the only format
     * information which has all graphical alignment informations together. So
     * there are many alignment properties which will be set and used at one
     * time. Invalid values stop reading.
     * 
     * @param align
     *            the alignment record
     */
    public void readAlignRecord(AlignUtil align) {
        try {
            this.setHorizontalAlignment((short) align.getHAlignBits());
            this.setVerticalAlignment((short) align.getVAlignBits());
            // When align.isBorderTop() is true, orientation 0x5c (92) is used, which
            // writeAlignRecord writes back as that flag.
            this.setOrientation((short) (align.isBorderTop() ? 0x5c : align.getRotation()));
            this.setWordWrap(align.isWrapped());
            this.setReadingOrder((short) align.getIndentBits());
        } catch (Throwable e) {
        }
    }

    /**
     * sets a field undefined (when value is true, else sets it defined)
     * 
     * @param attribute
     * @param value
     * @throws F1Exception
     *             if attribute does not exist.
     */
    public void setUndefined(short attribute, boolean value) throws F1Exception {
        setDefinedStrict(attribute, !value);
    }

    /**
     * sets allwaysAllowUndefined flag, which will allow attributes to be
     * undefined, without any error.
     * 
     * @param allowed
     */
    public void setUndefinedAlwaysAllowed(boolean allowed) {
        this.undefinedAlwaysAllowed = allowed;
    }

    /**
     * sets the used flag for the specified attribute
     * 
     * @param attribute
     * @param used
     * @return true if the attribute was found, otherwise return false.
     */
    protected boolean setUsed(short attribute, boolean used) {

        long attributeMask = this.getAttributeMask(attribute);
        if (attributeMask < 1l) {
            return false;
        }

        if (used) {
            this.usedMask |= attributeMask;
        } else {
            this.usedMask &= ~attributeMask;
            this.definedMask &= ~attributeMask;
            this.changedMask &= ~attributeMask;
        }
        return true;
    }

    /**
     * sets the used flag for the specified attribute
     * 
     * @param attribute
     *            identifier for the attribute to set the flag for
     * @param used
     *            flag to set (true = used)
     * @throws F1Exception
     *             if the attribute is does not exist
     */
    public void setUsedStrict(short attribute, boolean used) throws F1Exception {
        if (!this.setUsed(attribute, used)) {
            throw new F1Exception((short) 2);
        }
    }

    /**
     * Set the value format. It is valid to use NULL to undefine a valueformat.
     * 
     * @param fopt
     *            the value format.
     */
    public void setValueFormatObject(FormatOptions fopt) {

        // If no format has been set yet or the new format differs, set also
        // the changed flag for the used formats.
        this
                .updateUsed((short) 16, valueFormat == null && fopt != null
                        || valueFormat != fopt && !valueFormat.equals(fopt));
        this
                .updateUsed((short) 17, valueFormat == null && fopt != null
                        || (valueFormat != fopt && !valueFormat.equals(fopt)));

        this.valueFormat = fopt;

        // Set this format as defined.
        this.setDefinedAndUsed((short) 16, fopt != null);
        this.setDefinedAndUsed((short) 17, valueFormat != null);
    }

    /**
     * Set the value format.
     * 
     * @param fs
     *            the value format code.
     * @throws F1Exception
     *             if the value format cannot be parsed.
     */
    public void setValueFormat(String fs) throws F1Exception {
        Group root = this.getGroup();
        root.getLock();
        try {
            BasicLocaleInfo li = Locale.s_localeInfoFactory.getBasicLocaleInfo(root,
                    536870912, 536870912);
            this.parseValueFormat(fs, li);
        } finally {
            root.releaseLock();
        }
    }

    public void parseValueFormat(String fs, BasicLocaleInfo li)
            throws F1Exception {
        FormatOptions format = new FormatOptions(0, false);
        Group root = this.getGroup();
        FormatParser fp = root.getStringParser(fs);
        try {
            if (!format.parse(root, fp, null, li)) {
                throw new F1Exception((short) 16);
            }
        } finally {
            root.release(fp);
        }
        this.setValueFormatObject(format);
    }

    public void setValueFormatLocal(String fs) throws F1Exception {
        Group root = this.getGroup();
        root.getLock();
        try {
            this.parseValueFormat(fs, root.getBasicLocaleInfo());
        } finally {
            root.releaseLock();
        }
    }

    /**
     * Sets the corresponding {@link #valueFormat} object field directly
     * without updating any flags. Otherwise use
     * {@link #setValueFormatObject(FormatOptions)}
     * 
     * @param format
     */
    public void setValueFormatRaw(FormatOptions format) {
        // Bypasses all masks, so the flags may no longer match the stored value.
        valueFormat = format;
    }

    /**
     * @param sampleValue
     *            A sample value for ValueFormatOptions.
     */
    public void setValueFormatSampleValue(CellValue sampleValue) {
        valueFormatSampleValue = sampleValue;
    }

    /**
     * Set the vertical alignment.
     * 
     * @param align
     *            the vertical alignment code.
     */
    public void setVerticalAlignment(short align) throws F1Exception {

        if (!isValidVerticalAlignment(align)) {
            throw new F1Exception((short) 2);
        }

        updateUsed((short) 10, this.verticalAlignment != align);
        this.verticalAlignment = align;
        this.setDefinedAndUsed((short) 10, true);
    }

    /**
     * activate or deactivate the word wrap mode.
     * 
     * @param wordWrap
     *            the new state of the wordwrap mode.
     */
    public void setWordWrap(boolean wordWrap) {
        updateUsed((short) 11, this.wordWrap != wordWrap);
        this.wordWrap = wordWrap;
        this.setDefinedAndUsed((short) 11, true);
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return super.toString();
    }

    /**
     * activate all formats
     */
    public void useAllFormats() {

        this.setAllUsed(true);
    }

    /**
     * Calculate all indexes from the <i>currently used</i> explicit colors.
     * This must be done after the color values changed.
     */
    public void values2Indexes() throws F1Exception {

        // Only the explicit-mode colors get their indexes recomputed. The pattern foreground
        // passes 1 for newColorAllowed, while the others pass 0.
        if (this.useFontColor) {
            this.fontColorIndex = this.findColorIndex(this.fontColor, 0);
        }
        if (this.useFGColor) {
            this.patternFGIndex = this.findColorIndex(this.patternFG, 1);
        }
        if (this.useBGColor) {
            this.patternBGIndex = this.findColorIndex(this.patternBG, 0);
        }
        if (this.useLineColor) {
            this.lineColorIndex = this.findColorIndex(this.lineColor, 0);
        }
    }
};
