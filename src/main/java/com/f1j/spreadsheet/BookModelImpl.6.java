package com.f1j.spreadsheet;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;
import com.zenvarix.util.RscBase;

/**
 * Every public accessor here takes the model lock, reads through the view, book, sheet or
 * controller, and releases the lock in a finally block, so callers on other threads see a
 * consistent book.
 */
public class BookModelImpl extends Obj implements BookModel {
    transient View view;
    transient Controller controller;
    transient String fileName;
    /**
     * These fields are transient, so default Java serialization skips them; after deserialization
     * they hold null rather than the initializer's value.
     */
    transient BookModelState modelState = new BookModelState();

    public boolean isEnterMovesDown() {
        try {
            // The lock is taken outside the inner try, so the finally block releases it only once
            // it has actually been acquired; a failing getLock leaves nothing to release.
            this.getLock();
            try {
                return this.view.getSheetViewInfo().isEnterMovesDown();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            // This catch also covers failures from getLock itself. The throw keyword makes the
            // compiler treat this path as ending, so the method needs no dummy return.
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isFormatPaintMode() {
        try {
            this.getLock();
            try {
                return this.controller.isFormatPaintMode();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isIterationEnabled() {
        try {
            this.getLock();
            try {
                return this.view.getBook().isIterationEnabled();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isLogical() throws F1Exception {
        try {
            this.getLock();
            try {
                // The active cell is validated before the active row and column are read, so a
                // missing or invalid active cell fails here instead of reaching the sheet.
                this.checkActiveCell();
                return ((SheetImpl) this.view.getSheet()).isLogical(this.getActiveRow(), this.getActiveCol(), true);
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isLogical(final int row, final int col) throws F1Exception {
        try {
            // rows run from 0 to 1073741823, columns from 0 to 32767
            if (row >= 0 && row <= 1073741823 && col >= 0 && col <= 32767) {
                // The range check runs before the lock is taken, so out-of-range coordinates fail
                // without ever locking the model.
                this.getLock();
                try {
                    return ((SheetImpl) this.view.getSheet()).isLogical(row, col, true);
                }
                finally {
                    this.releaseLock();
                }
            }
            // Reached only when the row or column is out of range. Code 7 is the same code
            // moveRange uses for a bad source range.
            throw new F1Exception((short) 7);
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isLogical(final int sheet, final int row, final int col) throws F1Exception {
        try {
            this.getLock();
            try {
                // checkCell validates the sheet index and the coordinates together and returns the
                // sheet to read from, so no separate range check is needed here.
                return ((SheetImpl) this.checkCell(sheet, row, col)).isLogical(row, col, true);
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isLotusEvaluation() {
        try {
            this.getLock();
            try {
                return this.view.getSheet().isLotusEvaluation();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isParameter(final int index) throws F1Exception {
        try {
            this.getLock();
            try {
                // Defined-name indexes here are 1-based. With 3 names, index 3 reads entry 2 and
                // index 4 throws code 2. Only the upper bound is checked at this point.
                if (index > this.view.getBook().getDefinedNameCount()) {
                    throw new F1Exception((short) 2);
                }
                // The cast to BookImpl is needed because getDefinedName is called on BookImpl
                // here; a book of another type would fail with ClassCastException.
                return ((BookImpl) this.view.getBook()).getDefinedName(index - 1).isParameter();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isParameterStripped(final int index) throws F1Exception {
        try {
            this.getLock();
            try {
                if (index > this.view.getBook().getDefinedNameCount()) {
                    throw new F1Exception((short) 2);
                }
                return ((BookImpl) this.view.getBook()).getDefinedName(index - 1).isParameterStripped();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isPasswordProtected(final int sheet) throws F1Exception {
        try {
            this.getLock();
            try {
                return this.checkSheet(sheet).isPasswordProtected();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isPrecisionAsDisplayed() {
        try {
            this.getLock();
            try {
                return this.view.getBook().isPrecisionAsDisplayed();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isPrintAutoPageNumbering() {
        try {
            this.getLock();
            try {
                // All print accessors read the current sheet's print settings and depend on the
                // view's sheet being a SheetImpl.
                return ((SheetImpl) this.view.getSheet()).getPrintSettings().isAutoPageNumbering();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isPrintColHeading() {
        try {
            this.getLock();
            try {
                return ((SheetImpl) this.view.getSheet()).getPrintSettings().isColHeading();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isPrintGridLines() {
        try {
            this.getLock();
            try {
                return ((SheetImpl) this.view.getSheet()).getPrintSettings().isGridLines();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isPrintHCenter() {
        try {
            this.getLock();
            try {
                return ((SheetImpl) this.view.getSheet()).getPrintSettings().isHCenter();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isPrintLandscape() {
        try {
            this.getLock();
            try {
                return ((SheetImpl) this.view.getSheet()).getPrintSettings().isLandscape();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isPrintLeftToRight() {
        try {
            this.getLock();
            try {
                return ((SheetImpl) this.view.getSheet()).getPrintSettings().isLeftToRight();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isPrintNoColor() {
        try {
            this.getLock();
            try {
                return ((SheetImpl) this.view.getSheet()).getPrintSettings().isNoColor();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isPrintRowHeading() {
        try {
            this.getLock();
            try {
                return ((SheetImpl) this.view.getSheet()).getPrintSettings().isRowHeading();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isPrintScaleFitToPage() {
        try {
            this.getLock();
            try {
                return ((SheetImpl) this.view.getSheet()).getPrintSettings().isScaleFitToPage();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isPrintVCenter() {
        try {
            this.getLock();
            try {
                return ((SheetImpl) this.view.getSheet()).getPrintSettings().isVCenter();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isRepaint() {
        try {
            this.getLock();
            try {
                return this.view.isRepaint();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isRightToLeft() {
        try {
            this.getLock();
            try {
                return this.view.getSheetViewInfo().isRightToLeft();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isRowHeaderSelected() {
        try {
            this.getLock();
            try {
                return this.view.getSelection().isRowHeaderSelected();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isRowHeightAutomatic(final int row) throws F1Exception {
        try {
            if (row >= 0 && row <= 1073741823) {
                this.getLock();
                try {
                    return ((SheetImpl) this.view.getSheet()).isRowHeightAutomatic(row);
                }
                finally {
                    this.releaseLock();
                }
            }
            throw new F1Exception((short) 7);
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isRowHidden(final int row) throws F1Exception {
        try {
            // Only the row is validated. The read applies to the sheet currently shown in the
            // view, not to a sheet passed in.
            if (row >= 0 && row <= 1073741823) {
                this.getLock();
                try {
                    return ((SheetImpl) this.view.getSheet()).isRowHidden(row);
                }
                finally {
                    this.releaseLock();
                }
            }
            throw new F1Exception((short) 7);
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isRowMode() {
        try {
            this.getLock();
            try {
                return this.view.getSheetViewInfo().isRowMode();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isRowSummaryBeforeDetail() {
        try {
            this.getLock();
            try {
                // This reads the outline field directly rather than through an accessor, still
                // under the lock.
                return ((SheetImpl) this.view.getSheet()).outlineInfo.rowSummaryBeforeDetail;
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isScrollToLastRC() {
        try {
            this.getLock();
            try {
                return this.view.getBookViewInfo().isScrollToLastRC();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isSheetSelected(final int sheet) throws F1Exception {
        try {
            this.getLock();
            try {
                // checkSheet is called only for its validation, and its return value is discarded.
                // An invalid index throws before the view is asked about selection.
                this.checkSheet(sheet);
                return this.view.getBookViewInfo().isSheetSelected(sheet);
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isShowColHeading() {
        try {
            this.getLock();
            try {
                return this.view.getSheetViewInfo().isShowColHeading();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isShowDefinedNameInDlg(final int index) throws F1Exception {
        try {
            this.getLock();
            try {
                if (index > this.view.getBook().getDefinedNameCount()) {
                    throw new F1Exception((short) 2);
                }
                return ((BookImpl) this.view.getBook()).getDefinedName(index - 1).isShowInDlg();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isShowEditBar() {
        try {
            this.getLock();
            try {
                return this.view.getBookViewInfo().isShowEditBar();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isShowEditBarCellRef() {
        try {
            this.getLock();
            try {
                return this.view.getBookViewInfo().isShowEditBarCellRef();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isShowFormulas() {
        try {
            this.getLock();
            try {
                return this.view.getSheetViewInfo().isShowFormulas();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isShowGridLines() {
        try {
            this.getLock();
            try {
                return this.view.getSheetViewInfo().isShowGridLines();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isShowOutlines() {
        try {
            this.getLock();
            try {
                return this.view.getSheetViewInfo().isShowOutlines();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isShowRowHeading() {
        try {
            this.getLock();
            try {
                return this.view.getSheetViewInfo().isShowRowHeading();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isShowTypeMarkers() {
        try {
            this.getLock();
            try {
                return this.view.getBookViewInfo().isShowTypeMarkers();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isShowZeroValues() {
        try {
            this.getLock();
            try {
                return this.view.getSheetViewInfo().isShowZeroValues();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean isTopLeftHeaderSelected() {
        try {
            this.getLock();
            try {
                return this.view.getSelection().isTopLeftHeaderSelected();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Accepts 0 through 9 plus 12, 101, 102 and 104. Any other value, including every negative
     * value, returns false.
     */
    boolean isKnownCode(final short n) {
        return (n >= 0 && n <= 9) || n == 102 || n == 101 || n == 104 || n == 12;
    }

    public static void main(final String[] array) {
        // The default locale factory must be installed first, because the very next statement
        // reads its default locale to load the resources.
        Locale.setDefaultLocaleInfoFactory();
        // prints resource message 166 filled in with the product info
        System.out.println(RscBase.formatResource(ProductInfo.info, com.zenvarix.util.Resources.getResources(null, Locale.s_localeInfoFactory.getDefault()).getStringResource(166), null, null));
        // Exits explicitly with status 0 once the message is printed.
        System.exit(0);
    }

    /**
     * n and n3 are the first and last source rows, n2 and n4 the first and last source columns,
     * and n5 and n6 the row and column offsets to move by.
     */
    public void moveRange(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) throws F1Exception {
        // The source must be a non-empty, ordered rectangle inside the sheet limits. Together, n
        // >= 0 and n <= n3 also keep n3 non-negative. Failing this gives code 7.
        if (n < 0 || n3 > 1073741823 || n2 < 0 || n4 > 32767 || n > n3 || n2 > n4) {
            throw new F1Exception((short) 7);
        }
        // The shifted rectangle must also stay inside the limits, and failing this gives code 2
        // instead. For example, rows 2 to 5 moved by -3 would start at row -1 and are rejected.
        if (n + n5 < 0 || n3 + n5 > 1073741823 || n2 + n6 < 0 || n4 + n6 > 32767) {
            throw new F1Exception((short) 2);
        }
        // Both checks run before the lock is taken, so invalid arguments never lock the model.
        this.getLock();
        try {
            // The move is delegated to the controller's action as a range shift. The trailing
            // false, false, 0 and null arguments are passed as fixed values.
            this.controller.getAction().shiftRange(n, n2, n3, n4, n5, n6, false, false, 0, null);
        }
        finally {
            this.releaseLock();
        }
    }
}
