/*
 * Packs a cell or chart text format into one int of bit fields, plus an optional FontRuns that
 * holds font runs over the text. Each setter compares the new value with the bits already stored
 * and returns whether it changed anything, so callers can react only to real changes. Static
 * converters map outside alignment, rotation and indent numbers to the codes kept here, and
 * toLayoutFlags turns the stored fields into a flag word for drawing. getAttributes creates the
 * FontRuns lazily, so getters that go through it create an empty one, while isEmpty and
 * getTextLength do not.
 */
package com.f1j.paint;

import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.Obj;

/**
 * Packs all settings into flags. Bit 0 is locked, bit 1 wrapped, bit 5 border top, bit 6
 * underline and bit 7 a custom chart label position. Bits 8-11 hold horizontal align, bits 12-15
 * indent, bits 16-23 rotation plus 90, bits 24-25 vertical align, bits 26-27 the reading order,
 * bit 28 automatic rotation and bit 29 visible chart text.
 */
public class AlignUtil
        extends Obj
{
    /**
     * Null until first needed; copyFrom and clear may set it back to null, and setAttributes may
     * set it to a caller's object.
     */
    private FontRuns attributes;
    /**
     * Starts at 0; the constructor then writes the default fields into it.
     */
    private int flags;

    /**
     * Fresh flags are 0, which getRotation reads as -90, so setRotationCode(0) really stores 90 in
     * bits 16-23 to mean rotation 0. setHAlign(1) puts 1 in bits 8-11, while setIndent(0) and
     * setVAlign(0) find their fields already 0 and change nothing.
     */
    public AlignUtil() {
        this.setHAlign(1);
        this.setIndent(0);
        this.setRotationCode(0);
        this.setVAlign(0);
    }

    /**
     * Releases the font runs only; the flags keep their values.
     */
    public void clear() {
        if (this.attributes != null) {
            this.attributes.clear();
            this.attributes = null;
        }
    }
    
    /**
     * Source runs are copied into this object's own FontRuns, which is created if needed. When the
     * source has none, this object's runs are cleared and dropped, leaving both null. The flags
     * are copied whole.
     */
    public void copyFrom(AlignUtil align) {
        if (align.attributes != null) {
            this.getAttributes().copyFrom(align.attributes);
        }
        else {
            if (this.attributes != null) {
                this.attributes.clear();
            }
            this.attributes = null;
        }
        
        this.flags = align.flags;
    }

    /**
     * The flags must match first. Then the same FontRuns reference, or both null, counts as equal,
     * while one null and one non-null FontRuns are unequal even if the non-null one is empty.
     */
    public boolean sameAs(AlignUtil alignutil) {
        if (this.flags != alignutil.flags) {
            return false;
        } else if (this.attributes == alignutil.attributes) {
            return true;
        } else {
            return this.attributes != null && alignutil.attributes != null ? this.attributes.sameAs(alignutil.attributes) : false;
        }
    }    

    /**
     * A null argument fails with a NullPointerException in sameAs, and a non-AlignUtil fails with
     * a ClassCastException.
     */
    public boolean equals(Obj obj) {
        return this.sameAs((AlignUtil) obj);
    }

    public boolean equals(Obj obj, CopyInfo copyinfo) {
        return this.sameAs((AlignUtil) obj);
    }

    /**
     * Goes through getAttributes, so it creates an empty FontRuns when none exists.
     */
    int attrOf(int i) {
        return this.getAttributes().runAt(i);
    }

    /**
     * Codes 1 to 3 pass through, 4 becomes 5, and anything else, including 0, falls back to 1;
     * toHorizontalAlignment maps back.
     */
    public static int toAlignCode(int excelAlign) {
        switch (excelAlign) {
            case 1:
                return 1;

            case 2:
                return 2;

            case 3:
                return 3;

            case 4:
                return 5;

            default:
                return 1;
        }
    }

    /** The inverse of toAlignCode: 5 gives 4, and unknown codes give 1. */
    public static int toHorizontalAlignment(int alignCode) {
        switch (alignCode) {
            case 2:
                return 2;

            case 3:
                return 3;

            case 5:
                return 4;

            default:
                return 1;
        }
    }

    /** The inverse of toVAlignCode: 4 gives 5, and unknown codes give 1. */
    public static int toVerticalAlignment(int vAlignCode) {
        switch (vAlignCode) {
            case 2:
                return 2;

            case 3:
                return 3;

            case 4:
                return 5;

            default:
                return 1;
        }
    }

    /**
     * Maps 1 to 4 onto the rotation codes 0 to 3 that setRotationCode accepts; other values give
     * 0.
     */
    public static int toRotationCode(int excelRot) {
        switch (excelRot) {
            case 1:
                return 0;

            case 2:
                return 1;

            case 3:
                return 2;

            case 4:
                return 3;

            default:
                return 0;
        }
    }

    public FontSpec getFontAt(int i) {
        return this.getAttributes().getFontAt(i);
    }

    public int getAttrIndex(int i) {
        return this.getAttributes().runAt(i);
    }

    /**
     * Reads bits 8-11 (mask 0xF00), giving a value from 0 to 15.
     */
    public int getHAlignBits() {
        return (this.flags & 3840) >>> 8;
    }

    /**
     * Unlike getAttributes, this does not create the font runs; it returns 0 when there are none.
     */
    public int getTextLength() {
        return this.attributes == null ? 0 : this.attributes.getLength();
    }

    /**
     * Turns the stored angle back into the code setRotationCode takes: 0 gives 0, 91 gives 1, 90
     * gives 2 and -90 gives 3. Any other angle, such as 45 set through setRotation, gives 4.
     */
    public int getAngle() {
        switch (this.getRotation()) {
            case -90:
                return 3;

            case 0:
                return 0;

            case 90:
                return 2;

            case 91:
                return 1;

            default:
                return 4;
        }
    }


    /**
     * Subtracts the 90 offset: a stored byte of 0 gives -90, 90 gives 0 and 181 gives 91.
     */
    public int getRotation() {
        return ((this.flags & 0xFF0000) >>> 16) - 90;
    }


    /**
     * Reads bits 24-25 (mask 0x3000000), so the result is only 0 to 3.
     */
    public int getVAlignBits() {
        return (this.flags & 50331648) >>> 24;
    }


    /**
     * Creates the FontRuns on first use; every font getter and setter goes through here.
     */
    public FontRuns getAttributes() {
        if (this.attributes == null) {
            this.attributes = new FontRuns();
        }
        return this.attributes;
    }


    public int getIndentBits() {
        return (this.flags & 61440) >>> 12;
    }


    public boolean isWrapped() {
        return (this.flags & 2) != 0;
    }


    /**
     * Only the font runs count; the flags are ignored.
     */
    public boolean isEmpty() {
        return this.attributes == null || this.attributes.isEmpty();
    }


    /** Text is made smaller to fit its cell; bit 16 of the flags. */
    public boolean isShrinkToFit() {
        return (this.flags & 16) != 0;
    }


    public boolean isBorderTop() {
        return (this.flags & 32) != 0;
    }


    public boolean isUnderline() {
        return (this.flags & 64) != 0;
    }


    public boolean isLocked() {
        return (this.flags & 1) != 0;
    }


    /** The rotation is chosen by the layout to fit the text (chart axis labels); bit 28. */
    public boolean isAutoRotation() {
        return (this.flags & 0x10000000) != 0;
    }


    /**
     * Returns false without touching the flags when the bit already has the wanted value.
     */
    public boolean setAutoRotation(boolean flagged) {
        if (this.isAutoRotation() == flagged) {
            return false;
        }
        if (flagged) {
            this.flags |= 0x10000000;
        } else {
            this.flags &= ~0x10000000;
        }
        return true;
    }


    /** A chart data label's position was set by the user rather than left automatic; bit 7. */
    public boolean isCustom() {
        return (this.flags & 0x80) != 0;
    }


    /**
     * Unlike most setters, this one and setVisible write the bit unconditionally and report
     * nothing.
     */
    public void setCustom(boolean flagged) {
        if (flagged) {
            this.flags |= 0x80;
        } else {
            this.flags &= ~0x80;
        }
    }


    /** Chart text shown (axis tick labels); bit 29. */
    public void setVisible(boolean flagged) {
        if (flagged) {
            this.flags |= 0x20000000;
        } else {
            this.flags &= ~0x20000000;
        }
    }


    /** Reading order of chart text, 0 by context, 1 left to right, 2 right to left; bits 26-27. */
    public void setReadingOrder(int order) {
        // Clears both bits before or-ing in the new order. The mask of 3 keeps any argument within
        // the field, so 5 is stored as 1.
        this.flags &= ~0xC000000;
        this.flags |= (order & 3) << 26;
    }


    public boolean setWrapped(boolean flagged) {
        if (this.isWrapped() == flagged) {
            return false;
        } else {
            if (flagged) {
                this.flags |= 2;
            } else {
                // -3 is ~2, which clears only the wrap bit; the other negative masks below clear
                // their fields the same way.
                this.flags &= -3;
            }
            return true;
        }
    }


    /**
     * The font setters delegate to the FontRuns, creating it if needed, and pass its change result
     * back.
     */
    public boolean setFont(FontSpec font) {
        return this.getAttributes().setFont(font);
    }


    public boolean setFont(FontSpec font, int first, int last, int len) {
        return this.getAttributes().setRangeFont(font, first, last, len);
    }


    public boolean setFonts(FontSpec[] fonts, int[] positions) {
        return this.getAttributes().setFonts(fonts, positions);
    }

    /**
     * The value is shifted in unmasked, so align must lie in 0 to 15 to stay inside bits 8-11.
     */
    public boolean setHAlign(int align) {
        if (this.getHAlignBits() != align) {
            this.flags &= -3841;
            this.flags |= align << 8;
            return true;
        } else {
            return false;
        }
    }

    public boolean setBorderTop(boolean flagged) {
        if (flagged == this.isBorderTop()) {
            return false;
        } else {
            if (flagged) {
                this.flags |= 32;
            } else {
                this.flags &= -33;
            }

            return true;
        }
    }


    /**
     * Codes 0 to 3 become 0, 91, 90 and -90 degrees, and toLayoutFlags keeps 91 out of its -90 to
     * 90 clamp. Any other code is ignored and returns false.
     */
    public boolean setRotationCode(int rot) {
        switch (rot) {
            case 0:
                return this.setRotation(0);

            case 1:
                return this.setRotation(91);

            case 2:
                return this.setRotation(90);

            case 3:
                return this.setRotation(-90);

            default:
                return false;
        }
    }

    /**
     * The angle must lie in -90 to 165 so that angle plus 90 fits the 8 bits of the field;
     * -16711681 is ~0xFF0000.
     */
    public boolean setRotation(int angle) {
        if (angle != this.getRotation()) {
            // stored with an offset of 90 so that negative angles fit the bit field
            angle += 90;
            this.flags &= -16711681;
            this.flags |= angle << 16;
            return true;
        } else {
            return false;
        }
    }

    /**
     * align must be 0 to 3 to stay in bits 24-25; -50331649 is ~0x3000000.
     */
    public boolean setVAlign(int align) {
        if (this.getVAlignBits() != align) {
            this.flags &= -50331649;
            this.flags |= align << 24;
            return true;
        } else {
            return false;
        }
    }


    /**
     * Keeps the caller's object itself, so later changes through either side, and a later clear(),
     * affect both.
     */
    public void setAttributes(FontRuns attrs) {
        this.attributes = attrs;
    }    

    public boolean setUnderline(boolean flagged) {
        if (flagged == this.isUnderline()) {
            return false;
        } else {
            if (flagged) {
                this.flags |= 64;
            } else {
                this.flags &= -65;
            }
            return true;
        }
    }


    /**
     * indent must be 0 to 15 to stay in bits 12-15.
     */
    public boolean setIndent(int indent) {
        if (this.getIndentBits() != indent) {
            this.flags &= -61441;
            this.flags |= indent << 12;
            return true;
        } else {
            return false;
        }
    }

    public boolean setLocked(boolean flagged) {
        if (this.isLocked() == flagged) {
            return false;
        } else {
            if (flagged) {
                this.flags |= 1;
            } else {
                this.flags &= -2;
            }
            return true;
        }
    }


    public String toString() {
        return super.toString();
    }  

    /**
     * The layout flags of Canvas.drawText for this alignment: horizontal 1 left, 2 centre, 4 right,
     * 8 justify; vertical 0x10 top, 0x20 centre, 0x40 bottom; 0x100 wrap; the rotation plus 91
     * above bit 16, as the sheet painter passes it.
     */
    public int toLayoutFlags() {
        // Worked example: horizontal 3, vertical 2, wrapped and rotation 0 give 4 | 0x40 | 0x100 =
        // 0x144.
        int result;
        // Field values 2 and 6 both map to centre, 3 to right and 5 to justify; every other value,
        // such as 0, 1 or 4, falls to left.
        switch (this.getHAlignBits()) {
            case 2:
            case 6:
                result = 2;
                break;
            case 3:
                result = 4;
                break;
            case 5:
                result = 8;
                break;
            default:
                result = 1;
                break;
        }
        // Field value 1 gives centre and 2 gives bottom, while 0 or 3 give top.
        switch (this.getVAlignBits()) {
            case 1:
                result |= 0x20;
                break;
            case 2:
                result |= 0x40;
                break;
            default:
                result |= 0x10;
                break;
        }
        if (this.isWrapped()) {
            result |= 0x100;
        }
        int rotation = this.getRotation();
        // Rotation 0 adds nothing, so empty upper bits mean unrotated. 91 is passed as 182, while
        // other angles are first clamped to -90 to 90: 45 gives 136 and -90 gives 1.
        if (rotation != 0) {
            if (rotation != 91) {
                rotation = Math.max(-90, Math.min(90, rotation));
            }
            result |= (rotation + 91) << 16;
        }
        return result;
    }

    /**
     * Several outside values share a code: 0, 1 and 4 give 1, 2 and 6 give 2, 3 gives 3 and 5
     * gives 4. toVerticalAlignment maps back.
     */
    public static int toVAlignCode(int excelVAlign) {
        switch (excelVAlign) {
            case 0:
            case 1:
            case 4:
                return 1;

            case 2:
            case 6:
                return 2;

            case 3:
                return 3;

            case 5:
                return 4;

            default:
                return 1;
        }
    }

    /**
     * Shifts 0 to 3 up by one; any other indent, including a negative one, gives 1.
     */
    public static int toIndentCode(int indent) {
        switch (indent) {
            case 0:
                return 1;

            case 1:
                return 2;

            case 2:
                return 3;

            case 3:
                return 4;

            default:
                return 1;
        }
    }


}
