package com.f1j.spreadsheet;

import com.f1j.paint.BorderSet;
import com.f1j.paint.Palette;
import com.f1j.paint.FontRuns;
import com.f1j.paint.FontSpec;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.AbstractCellFormat;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.CellValue;

/**
 * A <code>CellFormat</code> object provides access to formatting elements of
 * a range of spreadsheet cells, such as fonts, shading, number formatting, etc.
 * Properties that are not shared by the selected cells are considered
 * "not defined."
 *
 * @see AbstractCellFormat
 */

public class CellFormat extends AbstractCellFormat {
    /**
     * Border styles; every border style setter accepts exactly eBorderNone to eBorderLast.
     */
    public static final short eBorderNone = 0;
    public static final short eBorderThin = 1;
    public static final short eBorderMedium = 2;
    public static final short eBorderDashed = 3;
    public static final short eBorderDotted = 4;
    public static final short eBorderThick = 5;
    public static final short eBorderDouble = 6;
    public static final short eBorderHair = 7;
    public static final short eBorderMediumDash = 8;
    public static final short eBorderDashDot = 9;
    public static final short eBorderMediumDashDot = 10;
    public static final short eBorderDashDotDot = 11;
    public static final short eBorderMediumDashDotDot = 12;
    public static final short eBorderSlantedDashDot = 13;
    public static final short eBorderLast = 13;
    /**
     * Attribute ids accepted by isUndefined and setUndefined.
     */
    public static final short eMergeCells = 34;
    public static final short eValidationRule = 18;
    public static final short eValidationText = 19;
    public static final short eTopBorder = 20;
    public static final short eLeftBorder = 21;
    public static final short eBottomBorder = 22;
    public static final short eRightBorder = 23;
    public static final short eVerticalInsideBorder = 24;
    public static final short eHorizontalInsideBorder = 25;
    public static final short eDiagonalUpBorder = 35;
    public static final short eDiagonalDownBorder = 36;
    public static final short eTopBorderColor = 26;
    public static final short eLeftBorderColor = 27;
    public static final short eBottomBorderColor = 28;
    public static final short eRightBorderColor = 29;
    public static final short eVerticalInsideBorderColor = 30;
    public static final short eHorizontalInsideBorderColor = 31;
    public static final short eDiagonalUpBorderColor = 37;
    public static final short eDiagonalDownBorderColor = 38;
    public static final short eHidden = 32;
    public static final short eLocked = 33;
    /**
     * Each property has a defined flag. False means the compared cells disagree, or that the
     * property is not to be written.
     */
    boolean mergeCells;
    Formula validationRule;
    String validationText;
    short topBorder;
    short leftBorder;
    short bottomBorder;
    short rightBorder;
    short verticalInsideBorder;
    short horizontalInsideBorder;
    short diagonalBorder;
    int topBorderColor;
    int leftBorderColor;
    int bottomBorderColor;
    int rightBorderColor;
    int verticalInsideBorderColor;
    int horizontalInsideBorderColor;
    int diagonalBorderColor;
    boolean diagonalUpBorder;
    boolean diagonalDownBorder;
    boolean hidden;
    boolean locked;
    boolean mergeCellsDefined;
    boolean validationRuleDefined;
    boolean validationTextDefined;
    boolean topBorderDefined;
    boolean leftBorderDefined;
    boolean bottomBorderDefined;
    boolean rightBorderDefined;
    boolean verticalInsideBorderDefined;
    boolean horizontalInsideBorderDefined;
    boolean diagonalBorderDefined;
    boolean topBorderColorDefined;
    boolean leftBorderColorDefined;
    boolean bottomBorderColorDefined;
    boolean rightBorderColorDefined;
    boolean verticalInsideBorderColorDefined;
    boolean horizontalInsideBorderColorDefined;
    boolean diagonalBorderColorDefined;
    boolean hiddenDefined;
    boolean lockedDefined;
    BookImpl book;
    SheetImpl sheet;
    /**
     * anchorCol holds the cursor row and anchorRow the cursor column; they are handed to
     * applyRange in that order as its cursor position.
     */
    int anchorCol;
    int anchorRow;
    /**
     * These four hold the range being compared or written: leftColumn is its first row, topRow its
     * first column, rightColumn its last row and bottomRow its last column. refreshUndefinedFlags,
     * processRow, moveToNextCell and loadLeadingBorders all read them in that sense.
     */
    int leftColumn;
    int topRow;
    int rightColumn;
    int bottomRow;
    int currentRow;
    int currentCol;
    CellRow rowSpans;
    Cell currentEntry;
    CellStyle cellInfo;
    /**
     * Scratch objects for applyFont and the validation code, kept between cells until one is taken
     * into a book list.
     */
    FontSpec tempStyle;
    CellFormula tempValidation;
    int validationRow;
    int validationCol;
    /**
     * Palette indexes of the border colors. Comparisons and writes use these, and indexes2Values
     * and values2Indexes convert between them and the color fields.
     */
    int topBorderColorIndex;
    int leftBorderColorIndex;
    int bottomBorderColorIndex;
    int rightBorderColorIndex;
    int verticalInsideBorderColorIndex;
    int horizontalInsideBorderColorIndex;
    int diagonalBorderColorIndex;
    /**
     * Set by the setters and useAllFormats and cleared by init. adjustFormula writes validation,
     * borders and protection only when the matching mark is set.
     */
    boolean validationChanged;
    boolean bordersChanged;
    boolean protectionChanged;
    boolean needsMergeCheck;
    /**
     * Bit mask of borders to clear on the cells just outside the range: 1 top, 2 left, 4 bottom, 8
     * right. While it is nonzero, adjustFormula only clears those borders and writes nothing else.
     * applyFormats sets it for each neighbor pass and resets it to 0 in its finally block.
     */
    int clearMask;

    /**
     * adjustFormula rewrites one cell style with the defined properties; the load methods fill
     * this object from cells, and the store methods write it back.
     */
    FormulaFiller filler = new FormulaFiller() {

        void adjustFormula(CellStyle cellstyle)
                throws F1Exception {
            // Neighbor pass. Setting the top border of rows 5 to 9 runs this with mask 4 on row 4,
            // so the shared edge is held only by the border written into row 5. The border loaders
            // read a neighbor's facing border only when the cell's own border is 0.
            if (clearMask != 0) {
                if ((clearMask & 1) != 0)
                    cellstyle.borders.top = 0;
                if ((clearMask & 2) != 0)
                    cellstyle.borders.left = 0;
                if ((clearMask & 4) != 0)
                    cellstyle.borders.bottom = 0;
                if ((clearMask & 8) != 0)
                    cellstyle.borders.right = 0;
                return;
            }
            if (hasFont()) {
                // The style's font is replaced by the shared font from book.fonts.
                cellstyle.setFont(applyFont(cellstyle.font));
                cellstyle.fontChanged = true;
                if (cell != null) {
                    FontRuns fontruns = cell.getArrayValue();
                    if (fontruns != null) {
                        FontRuns updatedRuns = null;
                        // Each run's font goes through applyFont. The run list is copied only at
                        // the first run that changes, so a cell whose runs all stay the same keeps
                        // its FontRuns and is not rewritten.
                        for (int run = fontruns.getCount(); run-- > 0;) {
                            FontSpec oldFont = fontruns.getFont(run);
                            FontSpec newFont = applyFont(oldFont);
                            if (newFont != oldFont) {
                                if (updatedRuns == null) {
                                    updatedRuns = new FontRuns();
                                    updatedRuns.copyFrom(fontruns);
                                }
                                updatedRuns.setFont(run, newFont);
                            }
                        }

                        if (updatedRuns != null) {
                            updatedRuns.normalize();
                            cell.setRuns(updatedRuns);
                        }
                    }
                }
            }
            if (hasAlignment()) {
                if (isDefined((short) 9))
                    cellstyle.hAlign = getHorizontalAlignment();
                if (isDefined((short) 10))
                    cellstyle.vAlign = getVerticalAlignment();
                if (isDefined((short) 11))
                    cellstyle.wordWrap = isWordWrap();
                if (isDefined((short) 12))
                    cellstyle.rotation = getOrientation();
                if (isDefined((short) 39))
                    cellstyle.orientation = getReadingOrder();
                // Merging is written as part of the alignment group; setMergeCells marks alignment
                // used so that this block runs.
                if (mergeCellsDefined)
                    cellstyle.merged = mergeCells;
                cellstyle.alignmentChanged = true;
            }
            if (hasPattern()) {
                if (isDefined((short) 13))
                    cellstyle.pattern = (byte) getPattern();
                if (isDefined((short) 14))
                    cellstyle.patternFG = (byte) getPatternFGIndex();
                if (isDefined((short) 15))
                    cellstyle.patternBG = (byte) getPatternBGIndex();
                cellstyle.patternChanged = true;
            }
            if (hasValueFormat()) {
                if (isDefined((short) 16))
                    cellstyle.numberFormat = getValueFormatObject();
                cellstyle.valueFormatChanged = true;
            }
            // Validation is kept as a shared entry in book.styles. A rule or text that is not
            // defined here is kept from the cell's current entry, and the combination is added to
            // or found in the list. The style then points at the list's entry. When addOrFind
            // returns an index at or past the earlier count (for example 5 when there were 5
            // entries), the scratch object has become that new entry, so it is dropped and not
            // reused.
            if (validationChanged) {
                CellFormula cellformula = cellstyle.validation;
                if (cellformula.isShared()) {
                    if (tempValidation == null)
                        tempValidation = new CellFormula();
                    tempValidation.formula = validationRuleDefined ? validationRule
                            : cellformula.formula;
                    tempValidation.text = validationTextDefined ? validationText
                            : cellformula.text;
                    int styleCount = book.getStyleCount();
                    int index = book.styles.addOrFind(tempValidation);
                    cellformula.setIndex(index);
                    if (index >= styleCount)
                        tempValidation = null;
                }
                cellstyle.validation = book.getStyleAt(cellformula.getIndex());
            }
            if (bordersChanged) {
                // Border placement depends on where the cell sits in the range, and only defined
                // parts are written. For rows 2 to 4, row 2 gets topBorder at its top and
                // horizontalInsideBorder at its bottom. Row 3 gets 0 at its top and the inside
                // border at its bottom. Row 4 gets 0 at its top and bottomBorder at its bottom.
                // Each inside line is therefore held once, as the bottom of the upper cell.
                if (row == range.firstRow) {
                    if (topBorderDefined)
                        cellstyle.borders.top = (byte) topBorder;
                    if (topBorderColorDefined)
                        cellstyle.borders.topColor = (byte) topBorderColorIndex;
                } else {
                    if (horizontalInsideBorderDefined)
                        cellstyle.borders.top = 0;
                }
                if (row < range.lastRow) {
                    if (horizontalInsideBorderDefined)
                        cellstyle.borders.bottom = (byte) horizontalInsideBorder;
                    if (horizontalInsideBorderColorDefined)
                        cellstyle.borders.bottomColor = (byte) horizontalInsideBorderColorIndex;
                } else {
                    if (bottomBorderDefined)
                        cellstyle.borders.bottom = (byte) bottomBorder;
                    if (bottomBorderColorDefined)
                        cellstyle.borders.bottomColor = (byte) bottomBorderColorIndex;
                }
                // Columns follow the same rule. The first column takes leftBorder, and the others
                // have their left edge cleared when the vertical inside border is defined. Every
                // column but the last carries the inside border as its right edge, and the last
                // takes rightBorder.
                if (col == range.firstCol) {
                    if (leftBorderDefined)
                        cellstyle.borders.left = (byte) leftBorder;
                    if (leftBorderColorDefined)
                        cellstyle.borders.leftColor = (byte) leftBorderColorIndex;
                } else {
                    if (verticalInsideBorderDefined)
                        cellstyle.borders.left = 0;
                }
                if (col < range.lastCol) {
                    if (verticalInsideBorderDefined)
                        cellstyle.borders.right = (byte) verticalInsideBorder;
                    if (verticalInsideBorderColorDefined)
                        cellstyle.borders.rightColor = (byte) verticalInsideBorderColorIndex;
                } else {
                    if (rightBorderDefined)
                        cellstyle.borders.right = (byte) rightBorder;
                    if (rightBorderColorDefined)
                        cellstyle.borders.rightColor = (byte) rightBorderColorIndex;
                }
                if (diagonalBorderDefined) {
                    cellstyle.borders.diagStyle = (byte) diagonalBorder;
                    cellstyle.borders.diagDown = diagonalDownBorder;
                    cellstyle.borders.diagUp = diagonalUpBorder;
                }
                if (diagonalBorderColorDefined)
                    cellstyle.borders.diagColor = (byte) diagonalBorderColorIndex;
                cellstyle.bordersChanged = true;
            }
            if (protectionChanged) {
                if (hiddenDefined)
                    cellstyle.hidden = hidden;
                if (lockedDefined)
                    cellstyle.locked = locked;
                cellstyle.protectionChanged = true;
            }
        }

        // Compares the cells of one range with the properties held here, clearing the defined flag
        // of each property that differs. With first true, the properties are first loaded from the
        // cursor cell, the top and left borders from the top-left cell, and the bottom and right
        // borders from the bottom-right cell. Later ranges and sheets only narrow the flags.
        void applyRange(int firstRow, int firstCol, int lastRow, int lastCol, int cursorRow, int cursorCol,
                            boolean first) {
            book.unlockRecords();
            // The range goes into the fields the comparison code reads: rows into leftColumn and
            // rightColumn, columns into topRow and bottomRow. They must be set before
            // loadLeadingBorders, which decides from them whether inside borders exist.
            leftColumn = firstRow;
            topRow = firstCol;
            rightColumn = lastRow;
            bottomRow = lastCol;
            anchorCol = cursorRow;
            anchorRow = cursorCol;
            if (first) {
                // Order matters. Each load reads the style chosen by the setCurrentRow and
                // setCurrentCol calls just before it, and setCurrentCol needs its row set first.
                setCurrentRow(cursorRow);
                setCurrentCol(cursorCol);
                loadAllFromCellInfo();
                setCurrentRow(firstRow);
                setCurrentCol(firstCol);
                loadLeadingBorders();
                setCurrentRow(lastRow);
                setCurrentCol(lastCol);
                loadAdjacentBorders();
            }
            // The first row is compared column by column because only its cells are checked
            // against topBorder.
            processRow(firstRow);
            // Middle rows. When lastRow equals firstRow, the increment leaves currentRow past
            // lastRow, so neither this block nor the final processRow runs. With rows 3 to 4, row
            // 3 is done above and row 4 by the call below.
            if (++currentRow < lastRow) {
                setCurrentRow(currentRow);
                if (lastCol > firstCol) {
                    do {
                        currentCol = firstCol;
                        {
                            // Stored cells past lastCol are not compared; a row without stored
                            // cells goes straight to the column blocks.
                            int lastSpanCol = rowSpans != null ? rowSpans.count - 1 : -1;
                            if (lastSpanCol > lastCol)
                                lastSpanCol = lastCol;
                            while (true) {
                                // Past the row's stored cells, the styles come from column info.
                                // One comparison then covers a whole column block, and the jump
                                // goes to the column after the block, capped at lastCol.
                                if (currentCol > lastSpanCol) {
                                    // past the stored cells, step through the column blocks
                                    while (true) {
                                        setCurrentCol(currentCol);
                                        // The last column is compared whether or not its style was
                                        // visited, because only it is checked against the right
                                        // border rather than the vertical inside border.
                                        if (currentCol == lastCol) {
                                            refreshUndefinedFlags();
                                            break;
                                        }
                                        // Each style is compared at most once at a column other
                                        // than the last; the visited mark records that.
                                        if (!cellInfo.visited) {
                                            refreshUndefinedFlags();
                                            cellInfo.markVisited();
                                        }
                                        ColumnBlock columnblock = sheet.getColInfo(currentCol);
                                        currentCol = columnblock.last + 1;
                                        if (currentCol > lastCol)
                                            currentCol = lastCol;
                                    }
                                    break;
                                }
                                setCurrentCol(currentCol);
                                if (currentCol == lastCol) {
                                    refreshUndefinedFlags();
                                    break;
                                }
                                if (!cellInfo.visited) {
                                    refreshUndefinedFlags();
                                    cellInfo.markVisited();
                                }
                                currentCol++;
                            }
                        }
                    } while (moveToNextCell());
                } else {
                    // A one-column range compares one cell per row.
                    do {
                        setCurrentCol(firstCol);
                        refreshUndefinedFlags();
                    } while (moveToNextCell());
                }
            }
            // The last row is compared in full because only its cells are checked against
            // bottomBorder.
            if (currentRow == lastRow)
                processRow(lastRow);
            // A merge reported as set stays defined only when the first range exactly matches a
            // merged range already on the sheet. Any further range or sheet makes it undefined.
            if (mergeCellsDefined && mergeCells) {
                if (first) {
                    Bounds merged = sheet.findRangeContaining(firstRow, firstCol);
                    if (merged == null || merged.firstRow != firstRow || merged.firstCol != firstCol
                            || merged.lastRow != lastRow || merged.lastCol != lastCol)
                        mergeCellsDefined = false;
                    return;
                }
                mergeCellsDefined = false;
            }
        }

        // Loads the common properties of the writer's selection. When the selection position is
        // valid on the viewed sheet, only the font of characters selStart to selEnd of the cursor
        // cell is loaded, and every other property stays undefined. Otherwise every range on every
        // selected sheet is compared, followed by the sheet, column and row default formats that
        // are selected. first stays true until the first style has been loaded.
        void loadCellFormats(SelectionWriter writer) {
            writer.beginIteration();
            book = (BookImpl) writer.book;

            init();
            book.lockRecords();
            MergeList mergelist = writer.selection;

            anchorCol = mergelist.getCursorRow();
            anchorRow = mergelist.getCursorCol();
            Sheet viewSheet;
            if (!mergelist.isPositionValid(viewSheet = mergelist.sheetView.sheet)) {
                boolean first = true;

                while (writer.advanceSheet()) {
                    setSheet(writer.sheet);
                    for (int index = 0; index < mergelist.size(); index++) {
                        Bounds selected = mergelist.get(index);
                        applyRange(selected.firstRow, selected.firstCol, selected.lastRow, selected.lastCol,
                                anchorCol, anchorRow, first);
                        first = false;
                    }

                    // The default formats are compared as a one-cell range at row 0, column 0 with
                    // no stored cell, so no text runs take part.
                    currentRow = 0;
                    leftColumn = 0;
                    rightColumn = 0;
                    currentCol = 0;
                    topRow = 0;
                    bottomRow = 0;
                    currentEntry = null;
                    // Each selected default format is compared as one more style, and it loads all
                    // values when nothing was loaded before it.
                    if (mergelist.isWholeSheet()) {
                        setCellInfo(
                                sheet.m_defaultFormat, first);
                        first = false;
                    }
                    if (mergelist.isWholeCols()) {
                        setCellInfo(sheet.m_colFormat,
                                first);
                        first = false;
                    }
                    if (mergelist.isWholeRows()) {
                        setCellInfo(
                                sheet.m_rowFormat, first);
                        first = false;
                    }
                }
            } else {
                setSheet((SheetImpl) viewSheet);
                book.unlockRecords();
                rightColumn = leftColumn = anchorCol;
                bottomRow = topRow = anchorRow;
                setCurrentRow(anchorCol);
                setCurrentCol(anchorRow);
                setFontRange2(mergelist.selStart,
                        mergelist.selEnd);
            }

            // Colors are compared as palette indexes and turned into color values only after all
            // comparisons are done.
            indexes2Values();
        }

        void loadBookFormats(Book targetBook, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow,
                int lastCol) throws F1Exception {
            BookImpl bookimpl = (BookImpl) targetBook;

            // Rows must lie in 0 to 0x3fffffff and columns in 0 to 32767, with first not after
            // last.
            if (firstRow < 0 || lastRow > 0x3fffffff || firstCol < 0 || lastCol > 32767 || firstRow > lastRow
                    || firstCol > lastCol) {
                throw new F1Exception((short) 7);
            }

            bookimpl.checkSheetRange(firstSheet, lastSheet);
            setSheet(bookimpl.sheets[firstSheet]);
            init();
            bookimpl.lockRecords();
            for (int sheetIndex = firstSheet; sheetIndex <= lastSheet; sheetIndex++) {
                setSheet(bookimpl.sheets[sheetIndex]);
                // Only the first sheet loads the starting values, using the top-left cell as the
                // cursor; the other sheets narrow the defined flags.
                applyRange(firstRow, firstCol, lastRow, lastCol, firstRow, firstCol, sheetIndex == firstSheet);
            }

            indexes2Values();
        }

        void loadSheetFormats(SheetImpl targetSheet, int firstRow, int firstCol, int lastRow, int lastCol)
                throws F1Exception {
            setSheet(targetSheet);
            if (firstRow < 0 || lastRow > 0x3fffffff || firstCol < 0 || lastCol > 32767 || firstRow > lastRow
                    || firstCol > lastCol) {
                throw new F1Exception((short) 7);
            }
            init();
            book.lockRecords();
            applyRange(firstRow, firstCol, lastRow, lastCol, firstRow, firstCol, true);
            indexes2Values();
        }

        // Returns the book's shared font after the defined font properties are applied. A shared
        // font is copied into the scratch tempStyle, changed, and added to or found in book.fonts.
        // An index at or past the previous count means the scratch became a list entry, so it
        // keeps that index and a new scratch is made next time. A font that is not shared is
        // looked up by its current index as it is.
        FontSpec applyFont(FontSpec fontspec) {
            if (fontspec.isShared()) {
                if (tempStyle == null)
                    tempStyle = new FontSpec();
                tempStyle.copyFrom(fontspec);
                copyToFont(tempStyle);
                int fontCount = book.getFontCount();
                int index = book.fonts.addOrFind(tempStyle);
                fontspec.setIndex(index);
                if (index >= fontCount) {
                    tempStyle.setIndex(index);
                    tempStyle = null;
                }
            }
            return book.getFontAt(fontspec.getIndex());
        }

        // Writes the properties to one range in three stages. Merge conflicts are checked before
        // anything changes. The formats are then written and the facing borders of neighbor cells
        // cleared. The merged range list is updated last.
        void applyFormats(int firstRow, int firstCol, int lastRow, int lastCol) throws F1Exception {
            try {
                // An existing merged range that only partly overlaps the range makes the call fail
                // before anything is written.
                if (hasAlignment() && mergeCellsDefined) {
                    for (int index = 0; index < sheet.getRecalcRangeCount(); index++) {
                        Bounds merged = sheet.getRecalcRange(index);
                        if (merged.intersects(firstRow, firstCol, lastRow, lastCol)
                                && !merged.isWithin(firstRow, firstCol, lastRow, lastCol)) {
                            throw new F1Exception((short) 53);
                        }
                    }

                    if (mergeCells) {
                        RangeScan rangescan = new RangeScan(sheet, firstRow, firstCol, lastRow, lastCol);
                        if (rangescan.first()) {
                            do {
                                Formula formula = rangescan.cell.getFormula();
                                // Merging is refused when an array formula reaches into the range
                                // but extends past it, or when it begins at the range's top-left
                                // cell.
                                if (formula != null && formula.isArray()) {
                                    int formulaFirstRow = formula.getRow();
                                    int formulaFirstCol = formula.getCol();
                                    int formulaLastRow = formula.getLastRow();
                                    int formulaLastCol = formula.getLastCol();
                                    if (formulaLastRow >= firstRow && formulaFirstRow <= lastRow
                                            && formulaLastCol >= firstCol && formulaFirstCol <= lastCol
                                            && (formulaFirstRow < firstRow || formulaLastRow > lastRow
                                                    || formulaFirstCol < firstCol || formulaLastCol > lastCol
                                                    || formulaFirstRow == firstRow && formulaFirstCol == firstCol)) {
                                        throw new F1Exception((short) 49);
                                    }
                                }
                            } while (rangescan.next());
                        }
                    }
                }
                // reuseFormulas is true only for the main pass and only when borders change; it is
                // reset before the neighbor passes.
                reuseFormulas = bordersChanged;
                leftColumn = firstRow;
                topRow = firstCol;
                rightColumn = lastRow;
                bottomRow = lastCol;
                applyToRange(sheet, firstRow, firstCol, lastRow, lastCol, needsMergeCheck);
                reuseFormulas = false;
                // Neighbor passes run once per defined outer border and are skipped at the sheet's
                // edge. For a top border on rows 5 to 9 and columns 2 to 4, row 4 columns 2 to 4
                // have their bottom cleared with mask 4. Left uses mask 8 on the column before,
                // bottom uses mask 1 on the row after, and right uses mask 2 on the column after.
                if (bordersChanged) {
                    if (firstRow > 0 && topBorderDefined) {
                        clearMask = 4;
                        applyToRange(sheet, firstRow - 1, firstCol, firstRow - 1, lastCol, false);
                    }
                    if (firstCol > 0 && leftBorderDefined) {
                        clearMask = 8;
                        applyToRange(sheet, firstRow, firstCol - 1, lastRow, firstCol - 1, false);
                    }
                    if (lastRow < 0x3fffffff && bottomBorderDefined) {
                        clearMask = 1;
                        applyToRange(sheet, lastRow + 1, firstCol, lastRow + 1, lastCol, false);
                    }
                    if (lastCol < 32767 && rightBorderDefined) {
                        clearMask = 2;
                        applyToRange(sheet, firstRow, lastCol + 1, lastRow, lastCol + 1, false);
                    }
                }

                // Merged ranges lying wholly inside the range are removed. The index-- keeps the
                // loop on the entry that moved into the removed slot.
                if (hasAlignment() && mergeCellsDefined) {
                    for (int index = 0; index < sheet.getRecalcRangeCount(); index++) {
                        if (sheet.getRecalcRange(index).isWithin(firstRow, firstCol, lastRow,
                                lastCol))
                            sheet.m_recalcRanges.remove(index--, 1);
                    }

                    // The new merged range keeps only its top-left cell. The first clear covers
                    // every column after the first on all rows, and the second every row after the
                    // first on all columns. For rows 0 to 2 and columns 0 to 2 that is columns 1
                    // to 2 of rows 0 to 2, then rows 1 to 2 of columns 0 to 2, leaving only cell
                    // 0,0.
                    if (mergeCells) {
                        sheet.m_recalcRanges.add(new Bounds(firstRow, firstCol, lastRow, lastCol));
                        if (lastCol > firstCol) {
                            sheet.clearRange(firstRow, firstCol + 1, lastRow, lastCol,
                                    (short) 2);
                        }
                        if (lastRow > firstRow) {
                            sheet.clearRange(firstRow + 1, firstCol, lastRow, lastCol,
                                    (short) 2);
                        }
                    }
                }
            } finally {
                // Reset even when a pass throws, so later writes do not run adjustFormula in
                // clearing mode.
                clearMask = 0;
            }
        }

        // Writes the properties to the writer's selection. With a valid selection position, only
        // the font of the selected characters in the cursor cell changes. Otherwise the merge
        // rules are checked for all ranges before any sheet is written.
        void storeCellFormats(SelectionWriter writer) throws F1Exception {
            writer.beginIteration();
            MergeList mergelist = writer.selection;
            SheetImpl sheetimpl;
            if (mergelist.isPositionValid(sheetimpl = (SheetImpl) mergelist.sheetView.sheet)) {
                values2Indexes();
                int cursorRow = mergelist.getCursorRow();
                int cursorCol = mergelist.getCursorCol();
                // Builds the font runs for the selected characters. A cell without runs starts
                // from its style font. With runs, the font of the run at selStart is the one
                // changed. The count passed includes both ends, so selStart 2 and selEnd 4 give 3.
                Cell cell = sheetimpl.getCell(cursorRow, cursorCol);
                int length = sheetimpl.getEntry(cursorRow, cursorCol).length();
                FontSpec fontspec = cellInfo.font;
                FontRuns fontruns = cell.getArrayValue();
                FontRuns updatedRuns = new FontRuns();
                if (fontruns != null) {
                    updatedRuns.copyFrom(fontruns);
                    fontspec = updatedRuns.getFont(updatedRuns
                            .runAt(mergelist.selStart));
                } else {
                    updatedRuns.setBaseFont(fontspec);
                }
                updatedRuns.setRangeFont(applyFont(fontspec),
                        mergelist.selStart,
                        (mergelist.selEnd - mergelist.selStart)
                                + 1, length);
                updatedRuns.normalize();
                cell.setRuns(updatedRuns);
                // Only the cursor row is reported as changed.
                sheetimpl.notifyRowRange(cursorRow, cursorRow, false, true);
                return;
            }

            // Merging needs bounded, separate ranges. Whole-sheet, whole-column or whole-row
            // selections, ranges spanning all rows or columns, and overlapping ranges all fail
            // before any sheet is written.
            if (hasAlignment() && mergeCellsDefined && mergeCells) {
                if (mergelist.isWholeSheet() || mergelist.isWholeCols() || mergelist.isWholeRows()) {
                    throw new F1Exception((short) 35);
                }

                for (int i = 0; i < mergelist.size(); i++) {
                    Bounds selected = mergelist.get(i);
                    if (selected.spansAllRows() || selected.spansAllCols()) {
                        throw new F1Exception((short) 35);
                    }
                    for (int other = i + 1; other < mergelist.size(); other++) {
                        Bounds copy = new Bounds();
                        copy.set(selected);
                        if (copy.intersects(mergelist.get(other))) {
                            throw new F1Exception((short) 35);
                        }
                    }

                }
            }

            writer.beginIteration();

            while (writer.advanceSheet()) {
                boolean first = true;
                setSheet(writer.sheet);
                if (first)
                    values2Indexes();
                for (int index = 0; index < mergelist.size(); index++) {
                    Bounds selected = mergelist.get(index);
                    applyFormats(selected.firstRow, selected.firstCol, selected.lastRow, selected.lastCol);
                }

                currentRow = 0;
                leftColumn = 0;
                rightColumn = 0;
                currentCol = 0;
                topRow = 0;
                bottomRow = 0;
                // Selected default formats are rewritten through applyFormula, and the sheet is
                // notified once if any of them changed.
                boolean changed = false;
                if (mergelist.isWholeSheet()) {
                    sheet.m_defaultFormat = applyFormula(sheet,
                            sheet.m_defaultFormat, needsMergeCheck);
                    changed = true;
                }
                if (mergelist.isWholeCols()) {
                    sheet.m_colFormat = applyFormula(sheet,
                            sheet.m_colFormat, needsMergeCheck);
                    changed = true;
                }
                if (mergelist.isWholeRows()) {
                    sheet.m_rowFormat = applyFormula(sheet,
                            sheet.m_rowFormat, needsMergeCheck);
                    changed = true;
                }
                if (changed)
                    sheet.notifySheetChanged(false, false);
            }

        }

        // values2Indexes runs once, before the first sheet, because it converts the colors and
        // prepares the book's lists for all the later writes.
        void storeBookFormats(Book targetBook, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow,
                int lastCol) throws F1Exception {
            if (firstRow < 0 || lastRow > 0x3fffffff || firstCol < 0 || lastCol > 32767 || firstRow > lastRow
                    || firstCol > lastCol) {
                throw new F1Exception((short) 7);
            }

            for (int sheetIndex = firstSheet; sheetIndex <= lastSheet; sheetIndex++) {
                setSheet((SheetImpl) targetBook
                        .getSheet(sheetIndex));
                if (sheetIndex == firstSheet)
                    values2Indexes();
                applyFormats(firstRow, firstCol, lastRow, lastCol);
            }
        }

        // setSheet comes first because values2Indexes uses the sheet's book.
        void storeSheetFormats(SheetImpl targetSheet, int firstRow, int firstCol, int lastRow, int lastCol)
                throws F1Exception {
            setSheet(targetSheet);
            if (firstRow < 0 || lastRow > 0x3fffffff || firstCol < 0 || lastCol > 32767 || firstRow > lastRow
                    || firstCol > lastCol) {
                throw new F1Exception((short) 7);
            }
            values2Indexes();
            applyFormats(firstRow, firstCol, lastRow, lastCol);
        }
    };

    /**
     * Constructs a <code>CellFormat</code> object.
     */
    public CellFormat() {
    }

    /**
     * Constructs a <code>CellFormat</code> object for the cells in the
     * given selection.
     *
     * @param selectionwriter a SelectionWriter object containing the Book
     * and MergeList objects for the selection.
     *
     * @see #getCellFormats(SelectionWriter)
     * @see #setCellFormats(SelectionWriter)
     */
    public CellFormat(SelectionWriter selectionwriter) {
        getCellFormats(selectionwriter);
    }

    /**
     * Constructs a <code>CellFormat</code> object for the specified Book.
     */
    public CellFormat(BookImpl bookimpl) {
        book = bookimpl;
    }

    /**
     * Constructs a <code>CellFormat</code> object for the given range
     * of cells in the spreadsheet book.
     *
     * @param bookimpl the spreadsheet book.
     * @param firstSheet the number of the first sheet of the range.
     * @param firstColumn the first row of the range.
     * @param firstRow the first column of the range.
     * @param lastSheet the number of the last sheet of the range.
     * @param lastColumn the last row of the range.
     * @param lastRow the last column of the range.
     *
     * @exception F1Exception if the range is invalid.
     *
     * @see #getCellFormats(Book, int, int, int, int, int, int)
     * @see #setCellFormats(Book, int, int, int, int, int, int)
     */
    public CellFormat(BookImpl bookimpl, int firstSheet, int firstColumn, int firstRow, int lastSheet, int lastColumn, int lastRow)
        throws F1Exception {
        getCellFormats(bookimpl, firstSheet, firstColumn, firstRow, lastSheet, lastColumn, lastRow);
    }

    /**
     * Constructs a <code>CellFormat</code> object for the given range
     * of cells in a spreadsheet.
     *
     * @param sheetimpl the sheet.
     * @param firstColumn the first row of the range.
     * @param firstRow the first column of the range.
     * @param lastColumn the last row of the range.
     * @param lastRow the last column of the range.
     *
     * @exception F1Exception if the range is invalid.
     *
     * @see #getCellFormats(Sheet, int, int, int, int)
     * @see #setCellFormats(Sheet, int, int, int, int)
     */
    public CellFormat(SheetImpl sheetimpl, int firstColumn, int firstRow, int lastColumn, int lastRow) throws F1Exception {
        getCellFormats(sheetimpl, firstColumn, firstRow, lastColumn, lastRow);
    }

    /**
     * Clears the defined flag of each property whose value in the current
     * cell differs from the value held in this object.
     * The cellInfo field must hold the style of the current cell.
     */
    void refreshUndefinedFlags() {
        applyFontRuns(cellInfo.font, currentEntry != null ? currentEntry
                .getArrayValue() : null);
        setAlignmentIfDefined(cellInfo.hAlign, cellInfo.vAlign,
                cellInfo.rotation, cellInfo.wordWrap, cellInfo.orientation);
        if (mergeCells != cellInfo.merged)
            mergeCellsDefined = false;
        applyPattern((short) cellInfo.pattern, cellInfo.patternFG,
                cellInfo.patternBG);
        applyValueFormat(cellInfo.numberFormat);
        CellFormula cellformula = cellInfo.validation;
        // Two rules match when both are null or they are equal; any other pairing makes the rule
        // undefined. The text is compared the same way.
        if (validationRuleDefined
                && ((validationRule == null) != (cellformula.formula == null) || (validationRule != null)
                        && !validationRule.equals(cellformula.formula))) {
            validationRuleDefined = false;
        }
        if (validationTextDefined
                && ((validationText == null) != (cellformula.text == null) || (validationText != null)
                        && !validationText.equals(cellformula.text))) {
            validationTextDefined = false;
        }
        if (hidden != cellInfo.hidden)
            hiddenDefined = false;
        if (locked != cellInfo.locked)
            lockedDefined = false;
        BorderSet borderset = cellInfo.borders;
        short style;
        short color;
        // currentRow equal to leftColumn means the first row of the range. Its top edge is
        // compared with topBorder, using the bottom of the cell above when this cell has none,
        // since either cell may hold the shared line. Inner rows compare only a nonzero top with
        // the horizontal inside border. Writing inside borders leaves inner tops at 0 and puts the
        // line on the bottom of the row above.
        if (currentRow == leftColumn) {
            style = borderset.top;
            color = (short) borderset.topColor;
            if (style == 0 && currentRow > 0) {
                CellStyle neighbor = findCellInfo(currentRow - 1, currentCol);
                style = neighbor.borders.bottom;
                color = (short) neighbor.borders.bottomColor;
            }
            if (topBorder != style)
                topBorderDefined = false;
            if (topBorderColorIndex != color)
                topBorderColorDefined = false;
        } else if (borderset.top != 0) {
            if (horizontalInsideBorder != borderset.top)
                horizontalInsideBorderDefined = false;
            if (horizontalInsideBorderColorIndex != borderset.topColor)
                horizontalInsideBorderColorDefined = false;
        }
        // Rows before the last compare their bottom with the inside border. The last row compares
        // its bottom, or the top of the cell below when it has none, with bottomBorder.
        if (currentRow < rightColumn) {
            if (horizontalInsideBorder != borderset.bottom)
                horizontalInsideBorderDefined = false;
            if (horizontalInsideBorderColorIndex != borderset.bottomColor)
                horizontalInsideBorderColorDefined = false;
        } else {
            style = borderset.bottom;
            color = (short) borderset.bottomColor;
            if (style == 0 && currentRow < 0x3fffffff) {
                CellStyle neighbor = findCellInfo(currentRow + 1, currentCol);
                style = neighbor.borders.top;
                color = (short) neighbor.borders.topColor;
            }
            if (bottomBorder != style)
                bottomBorderDefined = false;
            if (bottomBorderColorIndex != color)
                bottomBorderColorDefined = false;
        }
        // The same rules apply to columns, with topRow as the first column and bottomRow as the
        // last.
        if (currentCol == topRow) {
            style = borderset.left;
            color = (short) borderset.leftColor;
            if (style == 0 && currentCol > 0) {
                CellStyle neighbor = findCellInfo(currentRow, currentCol - 1);
                style = neighbor.borders.right;
                color = (short) neighbor.borders.rightColor;
            }
            if (leftBorder != style)
                leftBorderDefined = false;
            if (leftBorderColorIndex != color)
                leftBorderColorDefined = false;
        } else if (borderset.left != 0) {
            if (verticalInsideBorder != borderset.left)
                verticalInsideBorderDefined = false;
            if (verticalInsideBorderColorIndex != borderset.leftColor)
                verticalInsideBorderColorDefined = false;
        }
        if (currentCol < bottomRow) {
            if (verticalInsideBorder != borderset.right)
                verticalInsideBorderDefined = false;
            if (verticalInsideBorderColorIndex != borderset.rightColor)
                verticalInsideBorderColorDefined = false;
        } else {
            style = borderset.right;
            color = (short) borderset.rightColor;
            if (style == 0 && currentCol < 32767) {
                CellStyle neighbor = findCellInfo(currentRow, currentCol + 1);
                style = neighbor.borders.left;
                color = (short) neighbor.borders.leftColor;
            }
            if (rightBorder != style)
                rightBorderDefined = false;
            if (rightBorderColorIndex != color)
                rightBorderColorDefined = false;
        }
        if (diagonalBorder != borderset.diagStyle
                || diagonalUpBorder != borderset.diagUp
                || diagonalDownBorder != borderset.diagDown) {
            diagonalBorderDefined = false;
        }
        if (diagonalBorderColorIndex != borderset.diagColor)
            diagonalBorderColorDefined = false;
    }

    /**
     * Compares every column of one row of the range. Stored cells are compared one at a time up to
     * the last stored column. After that, columns are stepped through by column info blocks, since
     * a block shares one style.
     */
    void processRow(int row) {
        setCurrentRow(row);
        currentCol = topRow;
        if (rowSpans != null) {
            int lastSpanCol;
            if ((lastSpanCol = rowSpans.count - 1) > bottomRow)
                lastSpanCol = bottomRow;
            while (currentCol <= lastSpanCol) {
                setCurrentCol(currentCol);
                refreshUndefinedFlags();
                currentCol++;
            }
        }
        if (currentCol > bottomRow)
            return;
        do {
            setCurrentCol(currentCol);
            refreshUndefinedFlags();
            // Stops once the last column of the range has been compared.
            if (currentCol == bottomRow)
                return;
            if ((currentCol = sheet.getColInfo(currentCol).last + 1) > bottomRow)
                currentCol = bottomRow;
        } while (currentCol <= bottomRow);
    }

    /**
     * True when the two formats agree on name, color, size and six style flags. getTextFormats and
     * getTextFormatPositions use it to find where the font changes. The first format's font name
     * must not be null.
     */
    private static boolean sameFontFormat(CellFormat cellformat,
            CellFormat cellformat1) {
        if (cellformat.getFontName().equals(cellformat1.getFontName())
                && cellformat.getFontColor() == cellformat1.getFontColor()
                && cellformat.getFontSize() == cellformat1.getFontSize()
                && cellformat.isFontBold() == cellformat1.isFontBold()
                && cellformat.isFontItalic() == cellformat1.isFontItalic()
                && cellformat.isFontOutline() == cellformat1.isFontOutline()
                && cellformat.isFontShadow() == cellformat1.isFontShadow()
                && cellformat.isFontStrikeout() == cellformat1
                        .isFontStrikeout()
                && cellformat.isFontUnderline() == cellformat1
                        .isFontUnderline()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the bottom cell border style.
     *
     * @return the bottom cell border style.
     *
     * @see #setBottomBorder(short)
     */
    public short getBottomBorder() {
        return bottomBorder;
    }

    /**
     * Returns the bottom cell border color.
     *
     * @return the bottom cell border color.
     *
     * @see #setBottomBorderColor(int)
     */
    public int getBottomBorderColor() {
        return bottomBorderColor;
    }

    /**
     * Loads the bottom and right borders from the bottom-right cell. A line between two cells may
     * be stored on either side, so when this cell has none, the top of the cell below or the left
     * of the cell to the right is used. No neighbor is read past row 0x3fffffff or column 32767.
     */
    void loadAdjacentBorders() {
        bottomBorder = cellInfo.borders.bottom;
        bottomBorderColorIndex = cellInfo.borders.bottomColor;
        rightBorder = cellInfo.borders.right;
        rightBorderColorIndex = cellInfo.borders.rightColor;
        if (bottomBorder == 0 && currentRow < 0x3fffffff) {
            CellStyle cellstyle = findCellInfo(currentRow + 1, currentCol);
            bottomBorder = cellstyle.borders.top;
            bottomBorderColorIndex = cellstyle.borders.topColor;
        }
        if (rightBorder == 0 && currentCol < 32767) {
            CellStyle cellstyle1 = findCellInfo(currentRow, currentCol + 1);
            rightBorder = cellstyle1.borders.left;
            rightBorderColorIndex = cellstyle1.borders.leftColor;
        }
    }

    /**
     * Starts a comparison: every property is marked defined and loaded from the current style. The
     * validation rule's position is kept so the rule can later be written out relative to the cell
     * it came from.
     */
    void loadAllFromCellInfo() {
        setAllDefined(true);
        setFontFromRuns(cellInfo.font, currentEntry != null ? currentEntry
                .getArrayValue() : null);
        setAlignment(cellInfo.hAlign, cellInfo.vAlign,
                cellInfo.rotation, cellInfo.wordWrap, cellInfo.orientation);
        mergeCells = cellInfo.merged;
        setPatternAll((short) cellInfo.pattern, cellInfo.patternFG,
                cellInfo.patternBG);
        setValueFormatObject(cellInfo.numberFormat);
        isChangedFrom(currentEntry);
        CellFormula cellformula = cellInfo.validation;
        validationRule = cellformula.formula;
        validationRow = currentRow;
        validationCol = currentCol;
        validationText = cellformula.text;
        hidden = cellInfo.hidden;
        locked = cellInfo.locked;
    }

    /**
     * Loads only the font of characters start to end of the current cell; every other property
     * stays unused and undefined.
     */
    void setFontRange2(int start, int end) {
        setAllUsed(false);
        setAllDefined(false);
        setFontRange(cellInfo.font, currentEntry != null ? currentEntry
                .getArrayValue() : null, start, end);
    }

    /**
     * Gets the cell formatting properties of the range of cells on the
     * current sheet. Properties that are not shared by the cells are
     * considered "not defined."
     *
     * @param firstColumn the first row of the range.
     * @param firstRow the first column of the range.
     * @param lastColumn the last row of the range.
     * @param lastRow the last column of the range.
     * @param selectionCol the row of the active cell.
     * @param selectionRow the column of the active cell.
     * @param anchorCell true to load all properties from the active cell
     * before comparing the range.
     *
     * @see #getCellFormats(SelectionWriter)
     * @see #getCellFormats(Book, int, int, int, int, int, int)
     * @see #getCellFormats(Sheet, int, int, int, int)
     */
    public void getCellFormats(int firstColumn, int firstRow, int lastColumn,
            int lastRow, int selectionCol, int selectionRow, boolean anchorCell) {
        filler.applyRange(firstColumn, firstRow, lastColumn, lastRow,
                selectionCol, selectionRow, anchorCell);
    }

    /**
     * Gets the cell formatting properties of the cells in the given
     * selection. Properties that are not shared by the selected cells are
     * considered "not defined."
     *
     * @param selectionwriter a SelectionWriter object containing the Book
     * and MergeList objects for the selection.
     *
     * @see #setCellFormats(SelectionWriter)
     */
    public void getCellFormats(SelectionWriter selectionwriter) {
        filler.loadCellFormats(selectionwriter);
    }

    /**
     * Gets the cell formatting properties for the range of cells
     * in the spreadsheet book. Properties that are not shared by the
     * cells are considered "not defined."
     *
     * @param book the spreadsheet book.
     * @param firstSheet the number of the first sheet of the range.
     * @param firstColumn the first row of the range.
     * @param firstRow the first column of the range.
     * @param lastSheet the number of the last sheet of the range.
     * @param lastColumn the last row of the range.
     * @param lastRow the last column of the range.
     *
     * @exception F1Exception if the range is invalid.
     *
     * @see #setCellFormats(Book, int, int, int, int, int, int)
     */
    public void getCellFormats(Book book, int firstSheet, int firstColumn,
            int firstRow, int lastSheet, int lastColumn, int lastRow)
        throws F1Exception {
        filler.loadBookFormats((BookImpl) book, firstSheet, firstColumn,
                firstRow, lastSheet, lastColumn, lastRow);
    }

    /**
     * Gets the cell formatting properties for the range of cells
     * in a spreadsheet. Properties that are not shared by the cells are
     * considered "not defined."
     *
     * @param a_sheet the sheet.
     * @param firstColumn the first row of the range.
     * @param firstRow the first column of the range.
     * @param lastColumn the last row of the range.
     * @param lastRow the last column of the range.
     *
     * @exception F1Exception if the range is invalid.
     *
     * @see #setCellFormats(Sheet, int, int, int, int)
     */
    public void getCellFormats(Sheet a_sheet, int firstColumn, int firstRow,
            int lastColumn, int lastRow) throws F1Exception {
        filler.loadSheetFormats((SheetImpl) a_sheet, firstColumn,
                firstRow, lastColumn, lastRow);
    }

    /**
     * Gets the cell diagonal border style.
     *
     * @return the cell diagonal border style.
     *
     * @see #setDiagonalBorder(short)
     */
    public short getDiagonalBorder() {
        return diagonalBorder;
    }

    /**
     * Gets the cell diagonal border color.
     *
     * @return the cell diagonal border color.
     *
     * @see #setDiagonalBorderColor(int)
     */
    public int getDiagonalBorderColor() {
        return diagonalBorderColor;
    }

    /**
     * The first style loads all values and its own borders, because it is the whole one-cell
     * range; later styles only clear flags.
     */
    void setCellInfo(CellStyle cellinfo, boolean first) {
        cellInfo = cellinfo;
        if (first) {
            loadAllFromCellInfo();
            loadLeadingBorders();
            loadAdjacentBorders();
        } else {
            refreshUndefinedFlags();
        }
    }

    /**
     * Gets the Group object of the book this <code>CellFormat</code>
     * object belongs to.
     *
     * @return the Group object of the book.
     *
     * @see #getPalette()
     */
    public Group getGroup() {
        return book.getGroup();
    }

    /**
     * Gets the horizontal inside cell border style.
     *
     * @return the horizontal inside cell border style.
     *
     * @see #setHorizontalInsideBorder(short)
     */
    public short getHorizontalInsideBorder() {
        return horizontalInsideBorder;
    }

    /**
     * Gets the horizontal inside cell border color.
     *
     * @return the horizontal inside cell border color.
     *
     * @see #setHorizontalInsideBorderColor(int)
     */
    public int getHorizontalInsideBorderColor() {
        return horizontalInsideBorderColor;
    }

    /**
     * Gets the left cell border style.
     *
     * @return the left cell border style.
     *
     * @see #setLeftBorder(short)
     */
    public short getLeftBorder() {
        return leftBorder;
    }

    /**
     * Gets the left cell border color.
     *
     * @return the left cell border color.
     *
     * @see #setLeftBorderColor(int)
     */
    public int getLeftBorderColor() {
        return leftBorderColor;
    }

    /**
     * Gets the color palette of the book.
     *
     * @return the color palette of the book.
     *
     * @see #getGroup()
     */
    public Palette getPalette() {
        return book.getPalette();
    }

    /**
     * Gets the right cell border style.
     *
     * @return the right cell border style.
     *
     * @see #setRightBorder(short)
     */
    public short getRightBorder() {
        return rightBorder;
    }

    /**
     * Gets the right cell border color.
     *
     * @return the right cell border color.
     *
     * @see #setRightBorderColor(int)
     */
    public int getRightBorderColor() {
        return rightBorderColor;
    }

    /**
     * Gets the character positions at which the font of the text changes.
     * The first position is always included.
     *
     * @param writer the selection holding the text.
     * @param cellCol the last character position used when no text
     * selection is active.
     *
     * @return the positions where the font changes, or null if
     * <code>cellCol</code> is negative or the selection is not valid.
     *
     * @see #getTextFormats(SelectionWriter, int)
     */
    public static int[] getTextFormatPositions(SelectionWriter writer,
            int cellCol) {
        // Narrows the selection to one character at a time and builds a CellFormat for each. It
        // records each position whose font differs from the last recorded one. For characters 0 to
        // 3 where 2 and 3 are bold, the result is {0, 2}. The selection is put back before
        // returning.
        if (cellCol < 0) {
            return null;
        }

        writer.beginIteration();
        MergeList mergelist = writer.selection;
        Sheet sheet = mergelist.sheetView.sheet;
        int i = -1;
        int j = -1;
        int savedStart = mergelist.selStart;
        int savedEnd = mergelist.selEnd;
        int what_col, what_row;

        // The characters examined are selStart to selEnd when the selection position is valid.
        // They are 0 to cellCol when only validateSelection returns 0, and none otherwise.
        if (mergelist.isPositionValid(sheet)) {
            what_col = mergelist.selStart;
            what_row = mergelist.selEnd;
        } else if (mergelist.validateSelection(sheet) == 0) {
            what_col = 0;
            what_row = cellCol;
        } else {
            return null;
        }

        int[] pos = new int[1];
        mergelist.selEnd = what_col;
        mergelist.selStart = what_col;

        // CellFormat(writer) reads selStart and selEnd, so both are set to the probed character
        // before each construction.
        CellFormat previous = new CellFormat(writer);
        pos[0] = what_col;
        for (int line = what_col + 1; line <= what_row; line++) {
            mergelist.selEnd = line;
            mergelist.selStart = line;
            CellFormat cellformat1 = new CellFormat(writer);
            if (!sameFontFormat(previous, cellformat1)) {
                int[] grown = new int[pos.length + 1];
                for (int index = 0; index < pos.length; index++) {
                    grown[index] = pos[index];
                }
                grown[pos.length] = line;
                previous = cellformat1;
                pos = grown;
            }
        }

        mergelist.selStart = savedStart;
        mergelist.selEnd = savedEnd;
        return pos;
    }

    /**
     * Gets the fonts of the text, one <code>CellFormat</code> for each
     * position at which the font changes.
     *
     * @param writer the selection holding the text.
     * @param cellCol the last character position used when no text
     * selection is active.
     *
     * @return the formats of the text, or null if <code>cellCol</code> is
     * negative or the selection is not valid.
     *
     * @see #getTextFormatPositions(SelectionWriter, int)
     */
    public static CellFormat[] getTextFormats(SelectionWriter writer,
            int cellCol) {
        if (cellCol < 0)
            return null;
        writer.beginIteration();
        MergeList mergelist = writer.selection;
        Sheet sheet = mergelist.sheetView.sheet;
        int i = -1;
        int j = -1;
        int savedStart = mergelist.selStart;
        int savedEnd = mergelist.selEnd;
        int what_col, what_row;

        if (mergelist.isPositionValid(sheet)) {
            what_col = mergelist.selStart;
            what_row = mergelist.selEnd;
        } else if (mergelist.validateSelection(sheet) == 0) {
            what_col = 0;
            what_row = cellCol;
        } else {
            return null;
        }

        CellFormat[] formatted = new CellFormat[1];
        mergelist.selEnd = what_col;
        mergelist.selStart = what_col;
        formatted[0] = new CellFormat(writer);
        for (int line = what_col + 1; line <= what_row; line++) {
            mergelist.selEnd = line;
            mergelist.selStart = line;
            CellFormat cellformat1 = new CellFormat(writer);
            // Uses the same probing as getTextFormatPositions but keeps the format at each change
            // instead of its position. Element 0 is always the format of the first character.
            if (!sameFontFormat(cellformat1, formatted[formatted.length - 1])) {
                CellFormat[] cellformat = new CellFormat[formatted.length + 1];
                for (int pos = 0; pos < formatted.length; pos++) {
                    cellformat[pos] = formatted[pos];
                }
                cellformat[formatted.length] = cellformat1;
                formatted = cellformat;
            }
        }

        mergelist.selStart = savedStart;
        mergelist.selEnd = savedEnd;
        return formatted;
    }

    /**
     * Uses a stored cell's own style, otherwise the sheet's format for that position.
     */
    CellStyle findCellInfo(int row, int col) {
        Cell cell = sheet.getCell(row, col);
        return cell != null ? cell.format : sheet.getFormatAt(row, col, 1);
    }

    /**
     * Gets the top cell border style.
     *
     * @return the top cell border style.
     *
     * @see #setTopBorder(short)
     */
    public short getTopBorder() {
        return topBorder;
    }

    /**
     * Gets the top cell border color.
     *
     * @return the top cell border color.
     *
     * @see #setTopBorderColor(int)
     */
    public int getTopBorderColor() {
        return topBorderColor;
    }

    /**
     * Loads the top and left borders and the diagonal from the top-left cell, using the neighbor
     * above or to the left when the cell has no top or left border. No neighbor is read above row 0 or left of column 0. Inside
     * borders are defined only when the range has more than one row or column. They are then read
     * from this cell's bottom and right; otherwise they stay 0.
     */
    void loadLeadingBorders() {
        topBorder = cellInfo.borders.top;
        topBorderColorIndex = cellInfo.borders.topColor;
        leftBorder = cellInfo.borders.left;
        leftBorderColorIndex = cellInfo.borders.leftColor;
        diagonalBorder = cellInfo.borders.diagStyle;
        diagonalUpBorder = cellInfo.borders.diagUp;
        diagonalDownBorder = cellInfo.borders.diagDown;
        diagonalBorderColorIndex = cellInfo.borders.diagColor;
        if (topBorder == 0 && currentRow > 0) {
            CellStyle cellstyle = findCellInfo(currentRow - 1, currentCol);

            topBorder = cellstyle.borders.bottom;
            topBorderColorIndex = cellstyle.borders.bottomColor;
        }
        if (leftBorder == 0 && currentCol > 0) {
            CellStyle cellstyle1 = findCellInfo(currentRow, currentCol - 1);

            leftBorder = cellstyle1.borders.right;
            leftBorderColorIndex = cellstyle1.borders.rightColor;
        }
        verticalInsideBorder = 0;
        horizontalInsideBorder = 0;
        verticalInsideBorderColorIndex = 0;
        horizontalInsideBorderColorIndex = 0;
        // rightColumn greater than leftColumn means more than one row. Rows 3 to 5 define the
        // horizontal inside border; rows 3 to 3 leave it undefined and 0.
        if (horizontalInsideBorderDefined = rightColumn > leftColumn) {
            horizontalInsideBorder = cellInfo.borders.bottom;
            horizontalInsideBorderColorIndex = cellInfo.borders.bottomColor;
        }
        if (verticalInsideBorderDefined = bottomRow > topRow) {
            verticalInsideBorder = cellInfo.borders.right;
            verticalInsideBorderColorIndex = cellInfo.borders.rightColor;
        }
    }

    /**
     * Gets the validation rule formula as text.
     *
     * @return the validation rule, or null if there is none.
     *
     * @see #getValidationRuleLocal()
     * @see #setValidationRule(Book, String, int, int)
     * @see #setValidationRuleLocal(Book, String, int, int)
     */
    public String getValidationRule() {
        // The rule is written out relative to validationRow and validationCol, the position it was
        // loaded or set at.
        if (validationRule == null) {
            return null;
        }
        BookImpl bookimpl = book;
        Formula formula = validationRule;
        int row = validationRow;
        int col = validationCol;
        Group group = getGroup();
        BasicLocaleInfo basiclocaleinfo = Locale.s_localeInfoFactory
                .getBasicLocaleInfo(group, 0x20000000, 0x20000000);
        if (formula != null) {
            return bookimpl.cache.getCalcEngine()
                    .unparse(formula, bookimpl, null, row, col, basiclocaleinfo)
                    .toString();
        }
        return null;
    }

    /**
     * Gets the validation rule formula as text in the local format of the
     * book's group.
     *
     * @return the validation rule, or null if there is none.
     *
     * @see #getValidationRule()
     * @see #setValidationRule(Book, String, int, int)
     * @see #setValidationRuleLocal(Book, String, int, int)
     */
    public String getValidationRuleLocal() {
        if (validationRule == null) {
            return null;
        }
        BookImpl bookimpl = book;
        Formula formula = validationRule;
        int row = validationRow;
        int col = validationCol;
        // Differs from getValidationRule only in using the group's own locale info.
        BasicLocaleInfo basiclocaleinfo = getGroup().getBasicLocaleInfo();
        if (formula != null) {
            return bookimpl.cache.getCalcEngine()
                    .unparse(formula, bookimpl, null, row, col, basiclocaleinfo)
                    .toString();
        }
        return null;
    }

    /**
     * Gets the text displayed for an invalid cell.
     *
     * @return the text displayed for an invalid cell.
     *
     * @see #setValidationText(String)
     */
    public String getValidationText() {
        return validationText;
    }

    /**
     * Gets the vertical inside cell border style.
     *
     * @return the vertical inside cell border style.
     *
     * @see #setVerticalInsideBorder(short)
     */
    public short getVerticalInsideBorder() {
        return verticalInsideBorder;
    }

    /**
     * Gets the vertical inside cell border color.
     *
     * @return the vertical inside cell border color.
     *
     * @see #setVerticalInsideBorderColor(int)
     */
    public int getVerticalInsideBorderColor() {
        return verticalInsideBorderColor;
    }

    /**
     * Converts the stored palette indexes into color values.
     *
     * @see #values2Indexes()
     */
    public void indexes2Values() {
        super.indexes2Values();
        topBorderColor = getPaletteColor(topBorderColorIndex);
        leftBorderColor = getPaletteColor(leftBorderColorIndex);
        bottomBorderColor = getPaletteColor(bottomBorderColorIndex);
        rightBorderColor = getPaletteColor(rightBorderColorIndex);
        verticalInsideBorderColor = getPaletteColor(verticalInsideBorderColorIndex);
        horizontalInsideBorderColor = getPaletteColor(horizontalInsideBorderColorIndex);
        diagonalBorderColor = getPaletteColor(diagonalBorderColorIndex);
    }

    /**
     * Initializes the object and clears the validation, border and
     * protection change marks.
     */
    public void init() {
        super.init();
        protectionChanged = false;
        bordersChanged = false;
        validationChanged = false;
    }

    /**
     * Gets whether upward diagonals are shown through a cell.
     *
     * @return true if upward diagonals are shown through a cell.
     *
     * @see #isDiagonalDownBorder()
     * @see #setDiagonalUpBorder(boolean)
     */
    public boolean isDiagaonalUpBorder() {
        return diagonalUpBorder;
    }

    /**
     * Gets whether downward diagonals are shown through a cell.
     *
     * @return true if downward diagonals are shown through a cell.
     *
     * @see #isDiagaonalUpBorder()
     * @see #setDiagonalDownBorder(boolean)
     */
    public boolean isDiagonalDownBorder() {
        return diagonalDownBorder;
    }

    /**
     * Gets whether cell information is hidden.
     *
     * @return true if cell information is hidden; false, otherwise.
     *
     * @see #setHidden(boolean)
     * @see #isLocked()
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Gets whether the cell is locked.
     *
     * @return true if the cell is locked; false, otherwise.
     *
     * @see #setLocked(boolean)
     * @see #isHidden()
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Gets whether the cells are merged.
     *
     * @return true if the cells are merged; false otherwise.
     *
     * @see #setMergeCells(boolean)
     */
    public boolean isMergeCells() {
        return mergeCells;
    }

    /**
     * Gets whether the setting for a certain property is undefined in
     * the object.
     *
     * @param attrId the id of the property.
     *
     * @return true if the property is not defined; false if it is defined.
     *
     * @exception F1Exception if the id is not known.
     *
     * @see #setUndefined(short, boolean)
     */
    public boolean isUndefined(short attrId) throws F1Exception {
        // Each defined flag answers for its own id. The diagonal style ids 35 and 36 share one
        // flag, and the diagonal color ids 37 and 38 share another. Unknown ids go to the
        // superclass.
        boolean flag = true;
        switch (attrId) {
        case 18:
            flag = validationRuleDefined;
            break;

        case 19:
            flag = validationTextDefined;
            break;

        case 20:
            flag = topBorderDefined;
            break;

        case 21:
            flag = leftBorderDefined;
            break;

        case 22:
            flag = bottomBorderDefined;
            break;

        case 23:
            flag = rightBorderDefined;
            break;

        case 24:
            flag = verticalInsideBorderDefined;
            break;

        case 25:
            flag = horizontalInsideBorderDefined;
            break;

        case 26:
            flag = topBorderColorDefined;
            break;

        case 27:
            flag = leftBorderColorDefined;
            break;

        case 28:
            flag = bottomBorderColorDefined;
            break;

        case 29:
            flag = rightBorderColorDefined;
            break;

        case 30:
            flag = verticalInsideBorderColorDefined;
            break;

        case 31:
            flag = horizontalInsideBorderColorDefined;
            break;

        case 32:
            flag = hiddenDefined;
            break;

        case 33:
            flag = lockedDefined;
            break;

        case 34:
            flag = mergeCellsDefined;
            break;

        case 35:
        case 36:
            flag = diagonalBorderDefined;
            break;

        case 37:
        case 38:
            flag = diagonalBorderColorDefined;
            break;

        default:
            return super.isUndefined(attrId);
        }
        if (flag) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Vertical alignment accepts only 0 to 2 here.
     */
    protected boolean isValidVerticalAlignment(short alignment) {
        if (alignment >= 0 && alignment <= 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Changes the defined status of all formatting properties.
     *
     * @param flag if true, marks all formatting properties defined; if false,
     * marks them undefined.
     *
     * @see #setAllUsed(boolean)
     */
    public void setAllDefined(boolean flag) {
        super.setAllDefined(flag);
        mergeCellsDefined = flag;
        rightBorderDefined = flag;
        bottomBorderDefined = flag;
        leftBorderDefined = flag;
        topBorderDefined = flag;
        validationTextDefined = flag;
        validationRuleDefined = flag;
        rightBorderColorDefined = flag;
        bottomBorderColorDefined = flag;
        leftBorderColorDefined = flag;
        topBorderColorDefined = flag;
        diagonalBorderDefined = flag;
        horizontalInsideBorderDefined = flag;
        verticalInsideBorderDefined = flag;
        lockedDefined = flag;
        hiddenDefined = flag;
        diagonalBorderColorDefined = flag;
        horizontalInsideBorderColorDefined = flag;
        verticalInsideBorderColorDefined = flag;
    }

    /**
     * Sets the bottom cell border style.
     *
     * @param border the border style, from eBorderNone to eBorderLast.
     *
     * @exception F1Exception if the border style is out of range.
     *
     * @see #getBottomBorder()
     */
    public void setBottomBorder(short border) throws F1Exception {
        // Nothing changes when the style is out of range; the value, change mark and defined flag
        // are set together.
        if (border >= 0 && border <= 13) {
            bottomBorder = border;
            bordersChanged = true;
            bottomBorderDefined = true;
        } else {
            throw new F1Exception((short) 2);
        }
    }

    /**
     * Sets the bottom cell border color.
     *
     * @param color the bottom cell border color.
     *
     * @see #getBottomBorderColor()
     */
    public void setBottomBorderColor(int color) throws F1Exception {
        // Colors are not checked here; they become palette indexes only in values2Indexes.
        bottomBorderColor = color;
        bordersChanged = true;
        bottomBorderColorDefined = true;
    }

    /**
     * Sets the cell formatting properties of the cells in the given
     * selection.
     *
     * @param writer a SelectionWriter object containing the Book and
     * MergeList objects for the selection.
     *
     * @exception F1Exception if the formats cannot be applied to the
     * selection.
     *
     * @see #getCellFormats(SelectionWriter)
     */
    public void setCellFormats(SelectionWriter writer) throws F1Exception {
        filler.storeCellFormats(writer);
    }

    /**
     * Sets the cell formatting properties of the range of cells in the
     * specified spreadsheet book.
     *
     * @see #getCellFormats(Book, int, int, int, int, int, int)
     *
     * @param book the spreadsheet book.
     * @param firstSheet the number of the first sheet of the range.
     * @param firstColumn the first row of the range.
     * @param firstRow the first column of the range.
     * @param lastSheet the number of the last sheet of the range.
     * @param lastColumn the last row of the range.
     * @param lastRow the last column of the range.
     *
     * @exception F1Exception if the range is invalid or the formats cannot
     * be applied.
     */
    public void setCellFormats(Book book, int firstSheet, int firstColumn,
            int firstRow, int lastSheet, int lastColumn, int lastRow)
        throws F1Exception {
        filler.storeBookFormats((BookImpl) book, firstSheet, firstColumn, firstRow,
                lastSheet, lastColumn, lastRow);
    }

    /**
     * Sets the cell formatting properties of the range of cells on the
     * specified sheet.
     *
     * @see #getCellFormats(Sheet, int, int, int, int)
     *
     * @param a_sheet the sheet.
     * @param firstColumn the first row of the range.
     * @param firstRow the first column of the range.
     * @param lastColumn the last row of the range.
     * @param lastRow the last column of the range.
     *
     * @exception F1Exception if the range is invalid or the formats cannot
     * be applied.
     */
    public void setCellFormats(Sheet a_sheet, int firstColumn, int firstRow,
            int lastColumn, int lastRow) throws F1Exception {
        filler.storeSheetFormats((SheetImpl) a_sheet, firstColumn,
                firstRow, lastColumn , lastRow);
    }

    /**
     * Needs setCurrentRow for the same row first, because it reads rowSpans and currentRow. A
     * stored cell's style takes precedence; otherwise currentEntry is null and the sheet's format
     * for the position is used.
     */
    void setCurrentCol(int col) {
        currentCol = col;
        if (rowSpans != null) {
            CellRow cellrow = rowSpans;

            currentEntry = col < cellrow.count ? cellrow.cells[col] : null;
            if (currentEntry != null) {
                cellInfo = currentEntry.format;
                return;
            }
        } else {
            currentEntry = null;
        }
        cellInfo = sheet.getFormatAt(currentRow, currentCol, 0);
    }

    /**
     * Sets the cell diagonal border style.
     *
     * @param border the border style, from eBorderNone to eBorderLast.
     *
     * @exception F1Exception if the border style is out of range.
     *
     * @see #getDiagonalBorder()
     * @see #setDiagonalBorderColor(int)
     * @see #setDiagonalDownBorder(boolean)
     * @see #setDiagonalUpBorder(boolean)
     */
    public void setDiagonalBorder(short border) throws F1Exception {
        if (border >= 0 && border <= 13) {
            diagonalBorder = border;
            bordersChanged = true;
            diagonalBorderDefined = true;
        } else {
            throw new F1Exception((short) 2);
        }
    }

    /**
     * Sets the cell diagonal border color.
     *
     * @param color the cell diagonal border color.
     *
     * @see #getDiagonalBorderColor()
     * @see #setDiagonalBorder(short)
     */
    public void setDiagonalBorderColor(int color) throws F1Exception {
        diagonalBorderColor = color;
        bordersChanged = true;
        diagonalBorderColorDefined = true;
    }

    /**
     * Sets whether downward diagonals are shown through a cell.
     *
     * @param diagonalDown if true, downward diagonals are
     * shown through a cell.
     *
     * @see #setDiagonalBorder(short)
     * @see #setDiagonalUpBorder(boolean)
     * @see #isDiagonalDownBorder()
     */
    public void setDiagonalDownBorder(boolean diagonalDown) {
        diagonalDownBorder = diagonalDown;
        bordersChanged = true;
        diagonalBorderDefined = true;
    }

    /**
     * Sets whether upward diagonals are shown through a cell.
     *
     * @param diagonalUp if true, upward diagonals are
     * shown through a cell.
     *
     * @see #setDiagonalBorder(short)
     * @see #setDiagonalDownBorder(boolean)
     * @see #isDiagaonalUpBorder()
     */
    public void setDiagonalUpBorder(boolean diagonalUp) {
        diagonalUpBorder = diagonalUp;
        bordersChanged = true;
        diagonalBorderDefined = true;
    }

    /**
     * Sets whether cell information is hidden.
     *
     * @param hidden if true, cell information is hidden.
     *
     * @see #isHidden()
     * @see #setLocked(boolean)
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        protectionChanged = true;
        hiddenDefined = true;
    }

    /**
     * Sets the horizontal inside cell border style.
     *
     * @param border the border style, from eBorderNone to eBorderLast.
     *
     * @exception F1Exception if the border style is out of range.
     *
     * @see #getHorizontalInsideBorder()
     * @see #setHorizontalInsideBorderColor(int)
     */
    public void setHorizontalInsideBorder(short border) throws F1Exception {
        if (border >= 0 && border <= 13) {
            horizontalInsideBorder = border;
            bordersChanged = true;
            horizontalInsideBorderDefined = true;
        } else {
            throw new F1Exception((short) 2);
        }
    }

    /**
     * Sets the horizontal inside cell border color.
     *
     * @param color the horizontal inside cell border color.
     *
     * @see #getHorizontalInsideBorderColor()
     * @see #setHorizontalInsideBorder(short)
     */
    public void setHorizontalInsideBorderColor(int color) {
        horizontalInsideBorderColor = color;
        bordersChanged = true;
        horizontalInsideBorderColorDefined = true;
    }

    /**
     * Sets the left cell border style.
     *
     * @param border the border style, from eBorderNone to eBorderLast.
     *
     * @exception F1Exception if the border style is out of range.
     *
     * @see #getLeftBorder()
     * @see #setLeftBorderColor(int)
     */
    public void setLeftBorder(short border) throws F1Exception {
        if (border >= 0 && border <= 13) {
            leftBorder = border;
            bordersChanged = true;
            leftBorderDefined = true;
        } else {
            throw new F1Exception((short) 2);
        }
    }

    /**
     * Sets the left cell border color.
     *
     * @param color the left cell border color.
     *
     * @see #getLeftBorderColor()
     * @see #setLeftBorder(short)
     */
    public void setLeftBorderColor(int color) {
        leftBorderColor = color;
        bordersChanged = true;
        leftBorderColorDefined = true;
    }

    /**
     * Sets whether the cell is locked.
     *
     * @param locked if true, the cell is locked.
     *
     * @see #isLocked()
     * @see #setHidden(boolean)
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
        protectionChanged = true;
        lockedDefined = true;
    }

    /**
     * Sets whether the cells are merged.
     *
     * @param mergeCells if true, the cells are merged.
     *
     * @see #isMergeCells()
     */
    public void setMergeCells(boolean mergeCells) {
        // Alignment is marked used because merging is written with the alignment group; without
        // that mark applyFormats and adjustFormula would skip it.
        this.mergeCells = mergeCells;
        mergeCellsDefined = true;
        setAlignmentUsed(true);
    }

    /**
     * Moves to the next row of the range that has to be compared, skipping
     * rows of an already visited row block that hold no cells in the range.
     */
    boolean moveToNextCell() {
        // Row blocks are marked visited when the current row holds no stored cells in the column
        // range, because such rows take their style from the row info alone. Later rows in a
        // visited block are skipped unless they hold stored cells in the column range. Returns
        // false once currentRow reaches rightColumn, the last row, which is left for processRow.
        if (rowSpans == null || !rowSpans.hasCellsIn(topRow, bottomRow)) {
            sheet.getRowInfo(currentRow - 1).format.markRowVisited();
        }
        nextRow:
        while (true) {
            if (++currentRow >= rightColumn) {
                return false;
            }
            setCurrentRow(currentRow);
            if (rowSpans != null && rowSpans.hasCellsIn(topRow, bottomRow)) {
                return true;
            }
            ColumnBlock rowBlock = sheet.getRowInfo(currentRow);
            if (!rowBlock.format.rowVisited) {
                return true;
            }
            int blockEnd = rowBlock.last;
            // The jump stops one row before the last row of the range, so the last row is still
            // reached and handled by processRow.
            if (blockEnd > rightColumn - 1) {
                blockEnd = rightColumn - 1;
            }
            int rowCount = ((ObjArray) sheet).count;
            do {
                if (currentRow >= blockEnd) {
                    continue nextRow;
                }
                // Past the sheet's stored rows no row has stored cells, so the scan jumps straight
                // to the end of the block.
                if (++currentRow >= rowCount) {
                    currentRow = blockEnd;
                    continue nextRow;
                }
                rowSpans = sheet.rows[currentRow];
            } while (rowSpans == null || !rowSpans.hasCellsIn(topRow, bottomRow));
            return true;
        }
    }

    /**
     * Sets the fill pattern. Pattern codes 51 to 89 are ignored.
     *
     * @param pattern the fill pattern.
     */
    public void setPattern(short pattern) {
        if ((pattern < 51 || pattern > 64) && (pattern < 65 || pattern > 88)
            && pattern != 89 && 0 == 0) {
            super.setPattern(pattern);
        }
    }

    /**
     * Sets the right cell border style.
     *
     * @param border the border style, from eBorderNone to eBorderLast.
     *
     * @exception F1Exception if the border style is out of range.
     *
     * @see #getRightBorder()
     * @see #setRightBorderColor(int)
     */
    public void setRightBorder(short border) throws F1Exception {
        if (border >= 0 && border <= 13) {
            rightBorder = border;
            bordersChanged = true;
            rightBorderDefined = true;
        } else {
            throw new F1Exception((short) 2);
        }
    }

    /**
     * Sets the right cell border color.
     *
     * @param color the right cell border color.
     *
     * @see #getRightBorderColor()
     * @see #setRightBorder(short)
     */
    public void setRightBorderColor(int color) throws F1Exception {
        rightBorderColor = color;
        bordersChanged = true;
        rightBorderColorDefined = true;
    }

    /**
     * Rows past the sheet's stored rows have no row spans.
     */
    void setCurrentRow(int row) {
        SheetImpl sheetimpl = sheet;
        currentRow = row;
        rowSpans = row < ((ObjArray) sheetimpl).count ? sheetimpl.rows[row]
                : null;
    }

    /**
     * Sets the sheet to work on; the book becomes the sheet's book.
     *
     * @param sheetimpl the sheet.
     */
    public void setSheet(SheetImpl sheetimpl) {
        // The book always follows the sheet, so fonts, styles and palette resolve against the
        // sheet's own book.
        sheet = sheetimpl;
        book = sheetimpl.m_book;
        // The filler's methods read its own sheet and book fields.
        filler.book = (filler.sheet = sheetimpl).m_book;
    }

    /**
     * Sets the top cell border style.
     *
     * @param border the border style, from eBorderNone to eBorderLast.
     *
     * @exception F1Exception if the border style is out of range.
     *
     * @see #getTopBorder()
     * @see #setTopBorderColor(int)
     */
    public void setTopBorder(short border) throws F1Exception {
        if (border >= 0 && border <= 13) {
            topBorder = border;
            bordersChanged = true;
            topBorderDefined = true;
        } else {
            throw new F1Exception((short) 2);
        }
    }

    /**
     * Sets the top cell border color.
     *
     * @param color the top cell border color.
     *
     * @see #getTopBorderColor()
     * @see #setTopBorder(short)
     */
    public void setTopBorderColor(int color) throws F1Exception {
        topBorderColor = color;
        bordersChanged = true;
        topBorderColorDefined = true;
    }

    /**
     * Sets the undefined status of a single property in the object.
     *
     * @param attrId the id of the property.
     * @param defined if true, marks the property undefined; if false,
     * marks it defined.
     *
     * @exception F1Exception if the id is not known.
     *
     * @see #isUndefined(short)
     */
    public void setUndefined(short attrId, boolean defined) throws F1Exception {
        boolean flag = !defined;
        switch (attrId) {
        case 32:
            hiddenDefined = flag;
            return;

        case 33:
            lockedDefined = flag;
            return;

        case 34:
            mergeCellsDefined = flag;
            return;

        case 18:
            validationRuleDefined = flag;
            return;

        case 19:
            validationTextDefined = flag;
            return;

        case 20:
            topBorderDefined = flag;
            return;

        case 21:
            leftBorderDefined = flag;
            return;

        case 22:
            bottomBorderDefined = flag;
            return;

        case 23:
            rightBorderDefined = flag;
            return;

        case 35:
        case 36:
            diagonalBorderDefined = flag;
            return;

        case 24:
            verticalInsideBorderDefined = flag;
            return;

        case 25:
            horizontalInsideBorderDefined = flag;
            return;

        case 37:
        case 38:
            diagonalBorderColorDefined = flag;
            return;

        case 26:
            topBorderColorDefined = flag;
            return;

        case 27:
            leftBorderColorDefined = flag;
            return;

        case 28:
            bottomBorderColorDefined = flag;
            return;

        case 29:
            rightBorderColorDefined = flag;
            return;

        case 30:
            verticalInsideBorderColorDefined = flag;
            return;

        case 31:
            horizontalInsideBorderColorDefined = flag;
            return;

        default:
            super.setUndefined(attrId, defined);
            return;
        }
    }

    /**
     * Sets the validation rule formula.
     *
     * @param book the spreadsheet book.
     * @param rule the validation rule formula, or null to remove it.
     * @param validationRow the row the formula is relative to.
     * @param validationCol the column the formula is relative to.
     *
     * @exception F1Exception if the formula cannot be parsed.
     *
     * @see #getValidationRule()
     * @see #setValidationRuleLocal(Book, String, int, int)
     */
    public void setValidationRule(Book book, String rule, int validationRow,
            int validationCol) throws F1Exception {
        BookImpl bookimpl = (BookImpl) book;
        Group group = book.getGroup();
        BasicLocaleInfo basiclocaleinfo = Locale.s_localeInfoFactory
                .getBasicLocaleInfo(group, 0x20000000, 0x20000000);
        // A null rule still marks the rule defined and changed, so writing stores validation
        // entries without a rule.
        validationRule = rule != null ? bookimpl.cache.getCalcEngine()
                .parse(rule, bookimpl, null, validationRow, validationCol, 1,
                        basiclocaleinfo) : null;
        // The position is kept so the rule's relative references are read back from the same cell.
        this.validationRow = validationRow;
        this.validationCol = validationCol;
        validationChanged = true;
        validationRuleDefined = true;
    }

    /**
     * Sets the validation rule formula given in the local format of the
     * book's group.
     *
     * @param book the spreadsheet book.
     * @param rule the validation rule formula, or null to remove it.
     * @param validationRow the row the formula is relative to.
     * @param validationCol the column the formula is relative to.
     *
     * @exception F1Exception if the formula cannot be parsed.
     *
     * @see #getValidationRuleLocal()
     * @see #setValidationRule(Book, String, int, int)
     */
    public void setValidationRuleLocal(Book book, String rule,
            int validationRow, int validationCol) throws F1Exception {
        BookImpl bookimpl = (BookImpl) book;
        BasicLocaleInfo basiclocaleinfo = book.getGroup()
                .getBasicLocaleInfo();
        validationRule = rule != null ? bookimpl.cache.getCalcEngine()
                .parse(rule, bookimpl, null, validationRow, validationCol, 1,
                        basiclocaleinfo) : null;
        this.validationRow = validationRow;
        this.validationCol = validationCol;
        validationChanged = true;
        validationRuleDefined = true;
    }

    /**
     * Sets the text displayed for an invalid cell.
     *
     * @param text the text displayed for an invalid cell.
     *
     * @see #getValidationText()
     */
    public void setValidationText(String text) {
        validationText = text;
        validationChanged = true;
        validationTextDefined = true;
    }

    /**
     * Sets the vertical inside cell border style.
     *
     * @param border the border style, from eBorderNone to eBorderLast.
     *
     * @exception F1Exception if the border style is out of range.
     *
     * @see #getVerticalInsideBorder()
     * @see #setVerticalInsideBorderColor(int)
     */
    public void setVerticalInsideBorder(short border) throws F1Exception {
        if (border >= 0 && border <= 13) {
            verticalInsideBorder = border;
            bordersChanged = true;
            verticalInsideBorderDefined = true;
        } else {
            throw new F1Exception((short) 2);
        }
    }

    /**
     * Sets the vertical inside cell border color.
     *
     * @param color the vertical inside cell border color.
     *
     * @see #getVerticalInsideBorderColor()
     * @see #setVerticalInsideBorder(short)
     */
    public void setVerticalInsideBorderColor(int color) throws F1Exception {
        verticalInsideBorderColor = color;
        bordersChanged = true;
        verticalInsideBorderColorDefined = true;
    }

    public String toString() {
        return super.toString();
    }

    /**
     * Marks that all formatting properties are to be changed.
     *
     * @see #setAllDefined(boolean)
     */
    public void useAllFormats() {
        super.useAllFormats();
        // Also marks the three groups held here as changed; which properties are written still
        // depends on their defined flags.
        protectionChanged = true;
        bordersChanged = true;
        validationChanged = true;
    }

    /**
     * Converts the color values into palette indexes and prepares the
     * book's lists before the formats are applied.
     *
     * @exception F1Exception if a formatting value is invalid.
     *
     * @see #indexes2Values()
     */
    public void values2Indexes() throws F1Exception {
        super.values2Indexes();
        // Font, alignment (which includes merging) and hidden changes turn on the merged-cell
        // check that is passed to applyToRange and applyFormula.
        needsMergeCheck = hasFont() || hasAlignment()
                || protectionChanged && hiddenDefined;
        // adjustFormula writes only palette indexes, so every border color is converted before
        // writing.
        topBorderColorIndex = findColorIndex(topBorderColor, 0);
        leftBorderColorIndex = findColorIndex(leftBorderColor, 0);
        bottomBorderColorIndex = findColorIndex(bottomBorderColor, 0);
        rightBorderColorIndex = findColorIndex(rightBorderColor, 0);
        verticalInsideBorderColorIndex = findColorIndex(
                verticalInsideBorderColor, 0);
        horizontalInsideBorderColorIndex = findColorIndex(
                horizontalInsideBorderColor, 0);
        diagonalBorderColorIndex = findColorIndex(diagonalBorderColor, 0);
        // The font and style lists are prepared here, before applyFont and the validation code add
        // entries during the writes.
        if (hasFont()) {
            book.fonts.detach();
        }
        if (validationChanged) {
            book.styles.detach();
        }
        if (isDefined((short) 16)) {
            setValueFormatRaw((FormatOptions) book.valueFormats
                    .intern(getValueFormatObject()));
        }
    }

    /**
     * Returns whether merging the selected ranges would discard non-empty
     * cells other than the top-left cell of a range.
     *
     * @param writer the selection.
     *
     * @return true if merging the cells would lose data.
     */
    public boolean wouldMergedCellsLoseData(SelectionWriter writer) {
        // Merging would lose data when a cell other than the top-left of a range holds a value;
        // cells with type 0 are ignored. All selected sheets and ranges are scanned.
        if (hasAlignment() && mergeCellsDefined && mergeCells) {
            writer.beginIteration();

            do {
                if (!writer.advanceSheet())
                    break;
                for (int i = 0; i < writer.selection.size(); i++) {
                    Bounds range = writer.selection.get(i);
                    RangeScan rangescan = new RangeScan(writer.sheet, range.firstRow,
                            range.firstCol, range.lastRow, range.lastCol);
                    if (rangescan.first()) {
                        do {
                            CellValue cellvalue = (CellValue) rangescan.cell;
                            if (cellvalue.type != 0 && 0 == 0
                                    && (rangescan.row != range.firstRow || rangescan.col != range.firstCol)) {
                                return true;
                            }
                        } while (rangescan.next());
                    }
                }
            } while (true);
        }
        return false;
    }
}
