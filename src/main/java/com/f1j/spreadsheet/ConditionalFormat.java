package com.f1j.spreadsheet;

import com.f1j.paint.BorderSet;
import com.f1j.paint.Palette;
import com.f1j.paint.FontSpec;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;

/**
 * <p>Represents a Conditional Formatting object.</p>
 *
 * <p>There are two types of Conditional formatting: <code>eTypeCell</code> and <code>eTypeFormula</code>.
 * Below is the list of each type and their respective rules:</p>
 *
 * <ul><li><code>eTypeCell</code>
 * <ol><li><code>eOperatorNone</code></li>
 *     <li><code>eOperatorBetween</code></li>
 *     <li><code>eOperatorNotBetween</code></li>
 *     <li><code>eOperatorEqual</code></li>
 *     <li><code>eOperatorNotEqual</code></li>
 *     <li><code>eOperatorGreaterThan</code></li>
 *     <li><code>eOperatorLessThan</code></li>
 *     <li><code>eOperatorGreaterThanOrEqual</code></li>
 *     <li><code>eOperatorLessThanOrEqual</code></li></ol></li>
 *
 * <li><code>eTypeFormula</code><br>
 * A boolean formula, set as formula 1, whose result decides whether the conditional format applies.</li></ul>
 */
public class ConditionalFormat extends Obj {
    /**
     * constant; Conditional format type -> represents no rule.
     */
    public static final short eTypeNone = 0;
    /**
     * constant; Conditional format type -> represents a cell format rule with comparison options.
     */
    public static final short eTypeCell = 1;
    /**
     * constant; Conditional format type -> represents a formula which is boolean and result will determine
     * whether the format is applied to the cell.
     */
    public static final short eTypeFormula = 2;
    /**
     * constant; Conditional format comparison operator -> represents no comparison operator.
     */
    public static final short eOperatorNone = 0;
    /**
     * constant; Conditional format comparison operator -> Represents a comparison operator for
     * eTypeCell formats -> "Between <formula1> and <formula2>"
     */
    public static final short eOperatorBetween = 1;

    /**
     * constant; Conditional format comparison operator -> Represents a comparison operator
     * eTypeCell formats -> "Not between <formula1> and <formula2>"
     */
    public static final short eOperatorNotBetween = 2;

    /**
     * constant; Conditional format comparison operator -> Represents a comparison operator
     * eTypeCell formats -> "Equal to <formula1>"
     */
    public static final short eOperatorEqual = 3;

    /**
     * constant; Conditional format comparison operator -> Represents a comparison operator
     * eTypeCell formats -> "Not Equal to <formula1>"
     */
    public static final short eOperatorNotEqual = 4;

    /**
     * constant; Conditional format comparison operator -> Represents a comparison operator
     * eTypeCell formats -> "Greater than <formula1>"
     */
    public static final short eOperatorGreaterThan = 5;

    /**
     * constant; Conditional format comparison operator -> Represents a comparison operator
     * eTypeCell formats -> "Less than <formula1>"
     */
    public static final short eOperatorLessThan = 6;

    /**
     * constant; Conditional format comparison operator -> Represents a comparison operator
     * eTypeCell formats -> "Greater than or equal to <formula1>"
     */
    public static final short eOperatorGreaterThanOrEqual = 7;

    /**
     * constant; Conditional format comparison operator -> Represents a comparison operator
     * eTypeCell formats -> "Less than or equal to <formula1>"
     */
    public static final short eOperatorLessThanOrEqual = 8;
    /**
     * Scratch value for the second bound. evaluate creates it the first time a between or
     * not-between test runs and reuses it afterwards. Being transient, it is not serialized.
     */
    transient CellValue secondValue;
    /**
     * Holds one of the eType constants. For any other value, evaluate returns false.
     */
    short type;
    /**
     * Holds one of the eOperator constants. It is read only when type is eTypeCell, and an
     * unlisted value makes evaluate return false.
     */
    short operator;
    /**
     * The formula1 object for conditional format.
     * eTypeCell formats:
     * A formula that defines one bound for
     * {@link ConditionalFormat#eOperatorBetween} and {@link ConditionalFormat#eOperatorNotBetween},
     * otherwise defines the only value for the other operators.
     * eTypeFormula formats: A formula expression that evaluates to a boolean
     */
    public Formula m_formula1;
    /**
     * The formula2 object for conditional format.
     * eTypeCell formats: A formula that defines the other bound for
     * {@link ConditionalFormat#eOperatorBetween} and {@link ConditionalFormat#eOperatorNotBetween},
     * otherwise unused.
     * eTypeFormula formats: unused.
     */
    public Formula m_formula2;

    //the formatting applied when the condition holds
    boolean hasFontFormat, hasFontStyle, fontItalic, fontBold, hasFontStrikeout,
            fontStrikeout, hasFontUnderline, hasFontColor;
    /**
     * setCellFormat writes 0 or 1 here. Any non-zero value is read as underlined.
     */
    short fontUnderline;
    /**
     * Palette index of the font colour. It means something only while hasFontColor is set.
     */
    int fontColorIndex;

    /**
     * Each side flag controls the matching side of borders. In applyTo, hasBorders must also be
     * set before any side is applied.
     */
    boolean hasBorders, hasTopBorder, hasLeftBorder, hasBottomBorder, hasRightBorder;
    /**
     * This set belongs to this instance. copy fills it through copyFrom instead of pointing at the
     * source's set.
     */
    BorderSet borders = new BorderSet();

    /**
     * In applyTo, hasPattern must be set before any of the three item flags counts. Each byte
     * field holds a value only while its own flag is set.
     */
    boolean hasPattern, hasPatternType, hasPatternFGIndex, hasPatternBGIndex;
    byte patternType, patternFGIndex, patternBGIndex;
    /**
     * Every method here takes the lock, palette, calc engine and group from this sheet's book.
     */
    transient SheetImpl sheet;
    /**
     * Scratch value for formula 1's result. It is created on the first evaluate and overwritten on
     * later calls.
     */
    transient CellValue firstValue;

    /**
     * Only SheetImpl sheets are accepted here; any other Sheet implementation fails the cast with
     * a ClassCastException.
     */
    public ConditionalFormat(Sheet sheet) {
        this((SheetImpl) sheet);
    }

    ConditionalFormat(SheetImpl sheet2) {
        sheet = sheet2;
        // A new format starts as a cell-value rule using the between operator and has no formulas,
        // so isEmpty reports true until a formula and some formatting are set.
        type = eTypeCell;
        operator = eOperatorBetween;
    }

    /**
     * Applies the stored font, border and pattern attributes to the given style.
     */
    void applyTo(CellStyle style) {
        // Changes are made on a clone of the font, so the FontSpec the style pointed to before is
        // not edited.
        if (hasFontFormat) {
            style.font = (FontSpec) style.font.clone(BookImpl.sharedContext);

            if (hasFontStyle) {
                style.font.bold = fontBold;
                style.font.italic = fontItalic;
            }
            if (hasFontStrikeout) {
                style.font.wrapped = fontStrikeout;
            }

            if (hasFontUnderline) {
                style.font.rotated = fontUnderline != 0;
            }

            if (hasFontColor) {
                style.font.weight = fontColorIndex;
            }
            // The font is marked changed whenever font formatting is on, even if no single font
            // flag changed anything.
            style.fontChanged = true;

        }

        if (hasBorders) {
            if (hasTopBorder) {
                // A side's style and colour are copied together. A side flagged only for its
                // colour therefore also takes the stored style.
                style.borders.top = borders.top;
                style.borders.topColor = borders.topColor;
            }
            if (hasLeftBorder) {
                style.borders.left = borders.left;
                style.borders.leftColor = borders.leftColor;
            }

            if (hasBottomBorder) {
                style.borders.bottom = borders.bottom;
                style.borders.bottomColor = borders.bottomColor;
            }
            if (hasRightBorder) {
                style.borders.right = borders.right;
                style.borders.rightColor = borders.rightColor;
            }
            style.bordersChanged = true;
        }
        if (hasPattern) {
            if (hasPatternType) {
                style.pattern = patternType;
            }

            if (hasPatternFGIndex) {
                style.patternFG = patternFGIndex;
            }
            if (hasPatternBGIndex) {
                style.patternBG = patternBGIndex;
            }
            style.patternChanged = true;
        }
    }

    /**
     * Return a copy of this object.
     *
     * @param info A reference to an internal copy info object.
     * @return A clone of this object.
     */
    public Obj clone(CopyInfo info) {
        // The copy info is assumed to be a SheetCopier; any other CopyInfo fails the cast.
        SheetCopier sc = (SheetCopier) info;
        // The clone belongs to the copier's target sheet if it has one, otherwise to this format's
        // sheet.
        ConditionalFormat other = new ConditionalFormat((sc.hasTargetSheet()) ? sc.targetSheet : sheet);
        other.copy(this, info);
        return other;
    }

    /**
     * Copies the given object into this one.
     *
     * @param in The object to copy.
     * @param info A reference to an internal copy info object.
     */
    public void copy(Obj in, CopyInfo info) {
        ConditionalFormat from = (ConditionalFormat) in;
        SheetCopier sc = (SheetCopier) info;
        type = from.type;
        operator = from.operator;
        // Each formula is copied through the copier, not shared with the source. A null formula
        // stays null.
        m_formula1 = (from.m_formula1 != null) ? from.m_formula1.resolve(sc) : null;
        m_formula2 = (from.m_formula2 != null) ? from.m_formula2.resolve(sc) : null;

        hasFontFormat = from.hasFontFormat;
        hasFontStyle = from.hasFontStyle;
        fontItalic = from.fontItalic;
        fontBold = from.fontBold;
        hasFontStrikeout = from.hasFontStrikeout;
        fontStrikeout = from.fontStrikeout;
        hasFontUnderline = from.hasFontUnderline;
        fontUnderline = from.fontUnderline;
        hasFontColor = from.hasFontColor;
        fontColorIndex = from.fontColorIndex;

        hasBorders = from.hasBorders;
        hasTopBorder = from.hasTopBorder;
        hasLeftBorder = from.hasLeftBorder;
        hasBottomBorder = from.hasBottomBorder;
        hasRightBorder = from.hasRightBorder;
        // Border values are copied into this instance's own set.
        borders.copyFrom(from.borders);

        hasPattern = from.hasPattern;
        hasPatternType = from.hasPatternType;
        hasPatternFGIndex = from.hasPatternFGIndex;
        hasPatternBGIndex = from.hasPatternBGIndex;
        patternType = from.patternType;
        patternFGIndex = from.patternFGIndex;
        patternBGIndex = from.patternBGIndex;
    }

    /**
     * Formulas are compared by reference. Two formats whose Formula objects are separate but equal
     * therefore count as different.
     */
    boolean isSameAs(ConditionalFormat oc) {
        return (((type == oc.type)
                && (operator == oc.operator)
                && (m_formula1 == oc.m_formula1)
                && (m_formula2 == oc.m_formula2)
                && (hasFontFormat == oc.hasFontFormat)
                && (hasFontStyle == oc.hasFontStyle)
                && (fontItalic == oc.fontItalic)
                && (fontBold == oc.fontBold)
                && (hasFontStrikeout == oc.hasFontStrikeout)
                && (fontStrikeout == oc.fontStrikeout)
                && (hasFontUnderline == oc.hasFontUnderline)
                && (fontUnderline == oc.fontUnderline)
                && (hasFontColor == oc.hasFontColor)
                && (fontColorIndex == oc.fontColorIndex)
                && (hasBorders == oc.hasBorders)
                && (hasTopBorder == oc.hasTopBorder)
                && (hasLeftBorder == oc.hasLeftBorder)
                && (hasBottomBorder == oc.hasBottomBorder)
                && (hasRightBorder == oc.hasRightBorder)
                && borders.isSameAs(oc.borders)
                && (hasPattern == oc.hasPattern)
                && (hasPatternType == oc.hasPatternType)
                && (hasPatternFGIndex == oc.hasPatternFGIndex)
                && (hasPatternBGIndex == oc.hasPatternBGIndex)
                && (patternType == oc.patternType)
                && (patternFGIndex == oc.patternFGIndex)
                && (patternBGIndex == oc.patternBGIndex))
                ? true : false);
    }

    /**
     * Retrieves the cell formatting associated with the conditional format.
     *
     * @return CellFormat formatting of the cell or range
     */
    public CellFormat getCellFormat() {
        Palette palette;

        // The lock is held for the whole build, palette lookups included, and the finally block
        // releases it on every path.
        sheet.m_book.getLock();
        try {
            palette = sheet.m_book.getPalette();

            CellFormat cellFormat = new CellFormat(sheet.m_book);
            try {
                cellFormat.setUndefinedAlwaysAllowed(true);
                // These are the attribute numbers setCellFormat reads: 2 bold, 3 italic, 5
                // strikeout, 4 underline, 6 font colour, 13 pattern, 14 pattern foreground, 15
                // pattern background.
                cellFormat.setDefinedAndUsed((short) 2, true);
                cellFormat.setDefinedAndUsed((short) 3, true);
                cellFormat.setDefinedAndUsed((short) 5, true);
                cellFormat.setDefinedAndUsed((short) 4, true);
                cellFormat.setDefinedAndUsed((short) 6, true);
                cellFormat.setDefinedAndUsed((short) 13, true);
                cellFormat.setDefinedAndUsed((short) 14, true);
                cellFormat.setDefinedAndUsed((short) 15, true);

                // The item flags are read directly here. Unlike applyTo, this method does not
                // check hasFontFormat, hasBorders or hasPattern first.
                if (hasFontStyle) {
                    cellFormat.setFontItalic(fontItalic);
                    cellFormat.setFontBold(fontBold);
                }

                if (hasFontStrikeout) {
                    cellFormat.setFontStrikeout(fontStrikeout);
                }

                if (hasFontUnderline) {
                    cellFormat.setFontUnderline(fontUnderline != 0);
                }

                if (hasFontColor) {
                    cellFormat.setFontColorIndex(fontColorIndex);
                }

                if (hasTopBorder) {
                    cellFormat.setTopBorder(borders.top);
                    cellFormat.topBorderColorIndex = borders.topColor;
                    // The colour is looked up from the stored index in the book's palette as it
                    // stands at the time of this call.
                    cellFormat.setTopBorderColor(palette.getColor(cellFormat.topBorderColorIndex));

                }

                if (hasLeftBorder) {
                    cellFormat.setLeftBorder(borders.left);
                    cellFormat.leftBorderColorIndex = borders.leftColor;
                    cellFormat.setLeftBorderColor(palette.getColor(cellFormat.leftBorderColorIndex));
                }

                if (hasBottomBorder) {
                    cellFormat.setBottomBorder(borders.bottom);
                    cellFormat.bottomBorderColorIndex = borders.bottomColor;
                    cellFormat.setBottomBorderColor(palette.getColor(cellFormat.bottomBorderColorIndex));
                }

                if (hasRightBorder) {
                    cellFormat.setRightBorder(borders.right);
                    cellFormat.rightBorderColorIndex = borders.rightColor;
                    cellFormat.setRightBorderColor(palette.getColor(cellFormat.rightBorderColorIndex));
                }

                if (hasPatternType) {
                    cellFormat.setPattern(patternType);
                }

                if (hasPatternFGIndex) {
                    cellFormat.setPatternFGIndex(patternFGIndex);
                }

                if (hasPatternBGIndex) {
                    cellFormat.setPatternBGIndex(patternBGIndex);
                }

                cellFormat.indexes2Values();
            } catch (Throwable ignored) {
                // errors while filling in the format are ignored; the format built so far is returned
            }

            return cellFormat;
        } finally {
            sheet.m_book.releaseLock();
        }
    }

    /**
     * String representation of the formula 1 using locale info from the locale info factory.
     */
    public String getFormula1(int row, int col) {
        sheet.m_book.getLock();
        try {
            String tmpStr = null;
            if (m_formula1 != null) {
                CalcEngine calc = sheet.m_book.getCalcEngine();
                Group group = sheet.m_book.getGroup();
                // Uses the same factory locale arguments that setFormula1 parses with. Returns
                // null when formula 1 is not set.
                BaseFormat result = calc.unparse(m_formula1, sheet.m_book, null,
                        row, col,
                        Locale.s_localeInfoFactory.getBasicLocaleInfo(group,
                                536870912,
                                536870912));
                tmpStr = result.toString();
            }
            return tmpStr;
        } finally {
            sheet.m_book.releaseLock();
        }

    }

    /**
     * String representation of the formula 1 using the group's locale info.
     */
    public String getFormula1Local(int row, int col) {
        sheet.m_book.getLock();
        try {
            String tmpStr = null;
            if (m_formula1 != null) {
                // The local variant uses the group's own locale info, as setFormula1Local and
                // setEntry1 do.
                BaseFormat result = sheet.m_book.getCalcEngine().
                        unparse(m_formula1, sheet.m_book, null, row, col,
                                sheet.m_book.getGroup().getBasicLocaleInfo());
                tmpStr = result.toString();
            }
            return tmpStr;
        } finally {
            sheet.m_book.releaseLock();
        }
    }

    /**
     * String representation of the formula 2 using locale info from the locale info factory.
     */
    public String getFormula2(int row, int col) {
        sheet.m_book.getLock();
        try {
            String tmpStr = null;
            if (m_formula2 != null) {
                CalcEngine calc = sheet.m_book.getCalcEngine();
                Group group = sheet.m_book.getGroup();
                BaseFormat result = calc.unparse(m_formula2, sheet.m_book, null,
                        row, col,
                        Locale.s_localeInfoFactory.getBasicLocaleInfo(group,
                                536870912,
                                536870912));
                tmpStr = result.toString();
            }
            return tmpStr;
        } finally {
            sheet.m_book.releaseLock();
        }

    }

    /**
     * String representation of the formula 2 using the group's locale info.
     */
    public String getFormula2Local(int row, int col) {
        sheet.m_book.getLock();
        try {
            String tmpStr = null;
            if (m_formula2 != null) {
                BaseFormat result = sheet.m_book.getCalcEngine().
                        unparse(m_formula2, sheet.m_book, null, row, col,
                                sheet.m_book.getGroup().getBasicLocaleInfo());
                tmpStr = result.toString();
            }
            return tmpStr;
        } finally {
            sheet.m_book.releaseLock();
        }
    }

    public short getOperator() {
        return operator;
    }

    public short getType() {
        return type;
    }

    /**
     * checks to see whether this Conditioned format is empty.
     * @return true if the object is empty, false otherwise.
     */
    public boolean isEmpty() {
        // The format is empty when neither formula is set, or when no font, border or pattern
        // formatting is flagged. Either condition alone is enough.
        if ((m_formula1 == null) &&
                (m_formula2 == null)) {
            return true;
        }
        if (!(hasFontFormat | hasBorders | hasPattern)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when the book has no calc engine. Otherwise firstValue is refreshed from
     * formula 1 before the type is looked at.
     */
    boolean evaluate(Cell cell, int row, int col) {
        boolean result = false;
        CalcEngine calcEngine = sheet.m_book.cache.getCalcEngine();

        if (calcEngine != null) {


            // One value object is allocated on the first call and reused after that.
            if (firstValue == null) {
                firstValue = (CellValue) calcEngine.getValue();
            }
            // If formula 1 is null, firstValue keeps whatever result it held from an earlier call.
            if (m_formula1 != null) {
                ((CellRange) firstValue).copyFromAny(calcEngine.evaluate(m_formula1, sheet, row, col, true));
            }

            int cmp;
            switch (type) {
                case eTypeCell:
                    // A null cell never matches a cell-value rule.
                    if (cell != null) {
                        cmp = cell.compare(firstValue);
                        switch (operator) {
                            case eOperatorBetween:
                            case eOperatorNotBetween:
                                if (secondValue == null) {
                                    secondValue = (CellValue) calcEngine.getValue();
                                }
                                if (m_formula2 != null) {
                                    ((CellRange) secondValue).copyFromAny(
                                            calcEngine.evaluate(m_formula2, sheet, row, col, true));
                                }
                                int cmp2 = cell.compare(secondValue);

                                // The test accepts the cell on either side of the two bounds, so
                                // formula 1 and formula 2 may come in either order. For example,
                                // bounds 10 and 5 match cell 7 just as bounds 5 and 10 do. A value
                                // equal to either bound counts as between.
                                if (((cmp >= 0) && (cmp2 <= 0)) || ((cmp2 >= 0) && (cmp <= 0))) {
                                    result = true;
                                }

                                // Not-between is the exact negation of between, so a value equal
                                // to a bound does not match.
                                if (operator == eOperatorNotBetween) {
                                    result = !result;
                                }
                                break;
                            case eOperatorEqual:
                                if (cmp == 0) {
                                    result = true;
                                }
                                break;
                            case eOperatorNotEqual:
                                if (cmp != 0) {
                                    result = true;
                                }
                                break;
                            case eOperatorGreaterThan:
                                if (cmp > 0) {
                                    result = true;
                                }
                                break;
                            case eOperatorLessThan:
                                if (cmp < 0) {
                                    result = true;
                                }
                                break;
                            case eOperatorGreaterThanOrEqual:
                                if (cmp >= 0) {
                                    result = true;
                                }
                                break;
                            case eOperatorLessThanOrEqual:
                                if (cmp <= 0) {
                                    result = true;
                                }
                                break;
                        }
                    }
                    break;
                case eTypeFormula:
                    // The result is formula 1's value judged as true or false by the group. With
                    // no formula 1, the previous value is judged.
                    result = firstValue.isTruthy(sheet.m_book.getGroup());
                    break;
            }
        }
        return result;
    }

    /**
     * <p>Parses an entry as typed into a cell. A leading '=' marks a formula; otherwise a date or
     * time becomes a number, and an entry that does not parse is taken as a quoted string.</p>
     *
     * @param input the entry text
     * @param row the int row value location
     * @param column the int column value location
     * @return <code>Formula</code> the parsed value of <code>input</code>, or null for null input
     * @throws F1Exception if a formula entry cannot be parsed
     * @see Formula
     */
    protected Formula parseFormula(String input, int row, int column) throws F1Exception {
        Formula formula = null;

        sheet.m_book.getLock();
        try {
            if (input != null) {
                Group group = sheet.m_book.getGroup();
                BasicLocaleInfo localeInfo = group.getBasicLocaleInfo();
                FormatParser tmpParser = group.getStringParser(input);
                boolean flag = false;

                // 61 is the leading '=' named in the method comment. It is skipped so that parsing
                // starts after it.
                if (tmpParser.weights[tmpParser.pos] == 61) {
                    flag = true;
                    ++tmpParser.pos;

                }

                try {
                    // A date or time is tried only when there is no leading '='.
                    if (!flag && group.tmpDateTime.stringToDateTime(group, tmpParser, null)) {
                        if (group.tmpDateTime.dateTimeToNumber()) {
                            formula = sheet.m_book.cache.getCalcEngine().numberToFormula(group.tmpDateTime.m_nNumber);
                        } else {
                            // After a date/time read that cannot be converted, the parser is
                            // rewound so the general parse sees the whole entry from the start.
                            tmpParser.pos = 0;
                            tmpParser.reset();
                        }
                    }

                    if (formula == null) {
                        formula = sheet.m_book.cache.getCalcEngine().parse(tmpParser, sheet.m_book, null, row, column, 16, localeInfo);
                    }
                } catch (F1Exception e) {
                    // With a leading '=', parse errors go to the caller unchanged.
                    if (flag) {
                        throw e;
                    }

                    // Without '=', the entry is retried as a quoted string: abc is parsed as
                    // "abc". An error from this second parse propagates.
                    tmpParser.setString("\"" + input + '"');
                    formula = sheet.m_book.cache.getCalcEngine().parse(tmpParser, sheet.m_book, null, row, column, 16, localeInfo);
                } finally {
                    // The parser is handed back to the group on every path, including exceptions.
                    group.release(tmpParser);
                }

                return formula;
            }
        } finally {
            sheet.m_book.releaseLock();
        }

        // Reached only when input is null, so this returns null.
        return formula;
    }

    /**
     * <p>Parses the string representation of a formula using the given locale info.</p>
     *
     * @param value the string representation of a formula
     * @param row the int value that represents the formula's row
     * @param column the int value that represents the formula's column
     * @param localeInfo the locale info used for parsing
     * @return the parsed Formula, or null if <code>value</code> is null
     * @throws F1Exception if the formula cannot be parsed
     * @see Formula
     */
    protected Formula parseFormula(String value, int row, int column, BasicLocaleInfo localeInfo) throws F1Exception {
        sheet.m_book.getLock();
        try {
            return value != null
                    ? sheet.m_book.cache.getCalcEngine().
                    parse(value, sheet.m_book, null, row, column,
                            17, localeInfo)
                    : null;
        } finally {
            sheet.m_book.releaseLock();
        }
    }

    /**
     * <p>Defines a setCellFormat method; the CellFormat specifies the attributes for conditional formatting
     * that is used when the conditional formatting is active.</p>
     *
     * @param cellFormat the format whose defined font, border and pattern attributes are stored
     */
    public void setCellFormat(CellFormat cellFormat) throws F1Exception {
        sheet.m_book.getLock();
        try {
            // Values are turned into indexes before the index getters below are read.
            cellFormat.values2Indexes();

            // The group flags are cleared first, so a group with no changes in cellFormat stops
            // applying. The item flags of a skipped group keep their old values.
            hasPattern = hasBorders = hasFontFormat = false;

            if (cellFormat.hasFont()) {
                hasFontStyle = cellFormat.isDefined((short) 2) | cellFormat.isDefined((short) 3);
                if (hasFontStyle) {

                    // Italic is stored as true only if it is both set and defined. If only bold is
                    // defined, italic is stored as false and, because hasFontStyle covers both,
                    // applyTo still applies it as false.
                    fontItalic = cellFormat.isFontItalic() && cellFormat.isDefined((short) 3);
                    fontBold = cellFormat.isFontBold() && cellFormat.isDefined((short) 2);
                }
                hasFontStrikeout = cellFormat.isDefined((short) 5);
                if (hasFontStrikeout) {
                    fontStrikeout = cellFormat.isFontStrikeout();
                }
                hasFontUnderline = cellFormat.isDefined((short) 4);
                if (hasFontUnderline) {
                    fontUnderline = (short) (cellFormat.isFontUnderline() ? 1 : 0);
                }


                hasFontColor = cellFormat.isDefined((short) 6);
                if (hasFontColor) {
                    fontColorIndex = cellFormat.getFontColorIndex();
                }
                hasFontFormat = hasFontStyle | hasFontStrikeout | hasFontUnderline | hasFontColor;

            }
            if (cellFormat.bordersChanged) {
                // A side counts as set when either its style or its colour is defined.
                hasTopBorder = cellFormat.topBorderDefined || cellFormat.topBorderColorDefined;
                hasLeftBorder = cellFormat.leftBorderDefined || cellFormat.leftBorderColorDefined;
                hasBottomBorder = cellFormat.bottomBorderDefined || cellFormat.bottomBorderColorDefined;
                hasRightBorder = cellFormat.rightBorderDefined || cellFormat.rightBorderColorDefined;
                hasBorders = hasTopBorder || hasLeftBorder || hasBottomBorder || hasRightBorder;
                // All sides and the diagonal are stored whether flagged or not; the side flags
                // decide which ones are applied.
                borders.set(cellFormat.leftBorder, cellFormat.topBorder, cellFormat.rightBorder,
                        cellFormat.bottomBorder, cellFormat.diagonalBorder, cellFormat.leftBorderColorIndex,
                        cellFormat.topBorderColorIndex, cellFormat.rightBorderColorIndex, cellFormat.bottomBorderColorIndex,
                        cellFormat.diagonalBorderColorIndex, cellFormat.diagonalUpBorder, cellFormat.diagonalDownBorder);
            }
            if (cellFormat.hasPattern()) {

                hasPatternType = cellFormat.isDefined((short) 13);
                if (hasPatternType) {
                    // The pattern value is narrowed to a byte, so a value outside the byte range
                    // wraps.
                    patternType = (byte) cellFormat.getPattern();
                }
                hasPatternFGIndex = cellFormat.isDefined((short) 14);
                if (hasPatternFGIndex) {
                    patternFGIndex = (byte) cellFormat.getPatternFGIndex();
                }
                hasPatternBGIndex = cellFormat.isDefined((short) 15);
                if (hasPatternBGIndex) {
                    patternBGIndex = (byte) cellFormat.getPatternBGIndex();
                }
                hasPattern = hasPatternType || hasPatternFGIndex || hasPatternBGIndex;
            }
        } finally {
            sheet.m_book.releaseLock();
        }
    }

    /**
     * Sets formula 1 from an entry as typed into a cell, using the group's locale info.
     */
    public void setEntry1(String input, int row, int column) throws F1Exception {
        sheet.m_book.getLock();
        try {
            // parseFormula takes the book lock again, so the lock is entered twice here. If
            // parsing throws, the assignment is skipped and the old formula stays.
            m_formula1 = parseFormula(input, row, column);
        } finally {
            sheet.m_book.releaseLock();
        }

    }

    /**
     * Sets formula 2 from an entry as typed into a cell, using the group's locale info.
     */
    public void setEntry2(String input, int row, int column) throws F1Exception {
        sheet.m_book.getLock();
        try {
            // Same locking and failure behaviour as setEntry1, but for formula 2.
            m_formula2 = parseFormula(input, row, column);
        } finally {
            sheet.m_book.releaseLock();
        }

    }

    /**
     * Sets formula 1, parsed using locale info from the locale info factory.
     */
    public void setFormula1(String value, int row, int column) throws F1Exception {
        sheet.m_book.getLock();
        try {
            Group group = sheet.m_book.getGroup();
            // Same factory arguments that getFormula1 uses to turn formula 1 back into text.
            BasicLocaleInfo localeInfo = Locale.s_localeInfoFactory.getBasicLocaleInfo(group,
                    536870912,
                    536870912);
            m_formula1 = parseFormula(value, row, column, localeInfo);
        } finally {
            sheet.m_book.releaseLock();
        }
    }

    /**
     * Sets formula 1, parsed using the group's locale info.
     */
    public void setFormula1Local(String value, int row, int column) throws F1Exception {
        sheet.m_book.getLock();
        try {
            m_formula1 = parseFormula(value, row, column,
                    sheet.m_book.getGroup().getBasicLocaleInfo());
        } finally {
            sheet.m_book.releaseLock();
        }
    }

    /**
     * Sets formula 2, parsed using locale info from the locale info factory.
     */
    public void setFormula2(String value, int row, int column) throws F1Exception {
        sheet.m_book.getLock();
        try {
            Group group = sheet.m_book.getGroup();
            BasicLocaleInfo localeInfo = Locale.s_localeInfoFactory.getBasicLocaleInfo(group,
                    536870912,
                    536870912);
            // If parsing throws, formula 2 keeps its old value.
            m_formula2 = parseFormula(value, row, column, localeInfo);
        } finally {
            sheet.m_book.releaseLock();
        }
    }

    /**
     * Sets formula 2, parsed using the group's locale info.
     */
    public void setFormula2Local(String value, int row, int column) throws F1Exception {
        sheet.m_book.getLock();
        try {
            m_formula2 = parseFormula(value, row, column,
                    sheet.m_book.getGroup().getBasicLocaleInfo());
        } finally {
            sheet.m_book.releaseLock();
        }
    }

    /**
     * Marks the formulas of this conditional format, where set, as used.
     */
    public void setFormulasAsUsed() {
        // Formulas that are not set are skipped.
        if (m_formula1 != null) {
            m_formula1.addRef();
        }
        if (m_formula2 != null) {
            m_formula2.addRef();
        }
    }

    public void setOperator(short operator) {
        this.operator = operator;
    }

    public void setType(short type) {
        this.type = type;
    }

    public String toString() {
        // Adds no text of its own for conditional formats.
        return super.toString();
    }
}
