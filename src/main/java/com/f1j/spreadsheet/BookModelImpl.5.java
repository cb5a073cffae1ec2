package com.f1j.spreadsheet;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Obj;

/**
 * Facade over a View and a Controller. Almost every accessor takes the model lock, releases it in
 * a finally block, and passes any Throwable through rethrow.
 */
public class BookModelImpl extends Obj implements BookModel {
    transient View view;
    transient Controller controller;
    transient String fileName;
    transient FormatBuffer formatBuffer = new FormatBuffer();
    transient Bounds rangeBuffer = new Bounds();

    public boolean isAllowTabs() {
        try {
            // getLock stays outside the inner try, so a failed acquire never reaches releaseLock
            // for a lock that was not taken.
            getLock ();
            try {
                return view.getSheetViewInfo().isAllowTabs();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            // rethrow's result is thrown, so the compiler sees every path end without a return.
            // Because this method declares no checked exceptions, rethrow must yield an unchecked
            // type.
            throw rethrow (thrown);
        }
    }

    public boolean isDefaultRowHeightAutomatic() {
        try {
            getLock ();
            try {
                return ((SheetImpl)view.getSheet ()).isRowOutlineDirty ();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isEnableProtection() {
        try {
            getLock ();
            try {
                return view.getSheet ().isEnableProtection ();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isEnableProtection(final int i) throws F1Exception {
        try {
            getLock ();
            try {
                return checkSheet (i).isEnableProtection ();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public short getShowHScrollBar() {
        try {
            getLock ();
            try {
                return view.getSheetViewInfo().getShowHScrollBar();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public short getShowSelections() {
        try {
            getLock ();
            try {
                return view.getSheetViewInfo().getShowSelections();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public short getShowTabs() {
        try {
            getLock ();
            try {
                return view.getBookViewInfo().getShowTabs();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public short getShowVScrollBar() {
        try {
            getLock ();
            try {
                return view.getSheetViewInfo().getShowVScrollBar();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public String getTabbedText(final int startRow, final int startCol,
            final int endRow, final int endCol, final boolean formatted)
    throws F1Exception {
        try {
            getLock ();
            try {
                // Only startRow and endRow are bounded at each end. With startRow <= endRow also
                // required, both fall in 0..1073741823 (2^30 - 1). The same holds for columns in
                // 0..32767 (2^15 - 1). For example, rows 5 to 3 are rejected even though both are
                // in range.
                if (startRow < 0 || endRow > 1073741823 ||
                    startCol < 0 || endCol > 32767 ||
                    startRow > endRow ||
                    startCol > endCol) {
                    throw new F1Exception ((short)7);
                }
                // Recalculates before reading, so formula cells give current values rather than
                // stale ones.
                this.view.getBook ().checkRecalc ();
                return ((SheetImpl)this.view.getSheet ()).getCellText (
                    startRow, startCol, endRow, endCol, formatted);
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public String getText(final int row, final int col) throws F1Exception {
        try {
            // Coordinates are checked before locking. Unlike getTabbedText, a single cell has no
            // ordering rule, only the 0..1073741823 row and 0..32767 column limits.
            if (row < 0 || row > 1073741823 ||
                col < 0 || col > 32767) {
                throw new F1Exception ((short)7);
            }
            else {
                getLock ();
                try {
                    // formatBuffer is one shared buffer per model. It must be cleared and read
                    // only while the lock is held, or concurrent calls would mix their text.
                    formatBuffer.clear ();
                    // This local is the same object as the field. It only narrows the type to
                    // BaseFormat for getDisplayText.
                    final BaseFormat formatBuffer = this.formatBuffer;
                    ((SheetImpl)this.view.getSheet ()).getDisplayText (
                        row, col, true, formatBuffer);
                    // The string is taken before the finally block releases the lock and lets
                    // other callers reuse the buffer.
                    return this.formatBuffer.toString ();
                }
                finally {
                    releaseLock ();
                }
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public String getText(final int sheetIndex, final int row,
            final int col) throws F1Exception {
        try {
            if (row < 0 || row > 1073741823 ||
                col < 0 || col > 32767) {
                throw new F1Exception ((short)7);
            }
            else {
                getLock ();
                try {
                    this.formatBuffer.clear ();
                    final BaseFormat formatBuffer = this.formatBuffer;
                    ((SheetImpl)this.checkSheet (sheetIndex)).getDisplayText (
                        row, col, true, formatBuffer);
                    return this.formatBuffer.toString ();
                }
                finally {
                    releaseLock ();
                }
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public int[] getTextFormatPositions() throws F1Exception {
        try {
            getLock ();
            try {
                // The position list is bounded by the length of the current cell text, measured
                // under the same lock as the action it reads.
                return CellFormat.getTextFormatPositions (
                    this.controller.getAction (), getCellText ().length ());
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public CellFormat[] getTextFormats() throws F1Exception {
        try {
            getLock ();
            try {
                // Uses the same action and text length as getTextFormatPositions, so two calls
                // made with no edit in between should describe matching runs.
                return CellFormat.getTextFormats (
                    this.controller.getAction (), getCellText ().length ());
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public int getTextSelectionEnd() throws F1Exception {
        try {
            getLock ();
            try {
                return this.view.getTextSelectionEnd ();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public int getTextSelectionStart() throws F1Exception {
        try {
            getLock ();
            try {
                return this.view.getTextSelectionStart ();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public String getTopLeftText() {
        return this.view.getSheet ().getTopLeftText ();
    }

    public int getTopRow() throws F1Exception {
        try {
            getLock ();
            try {
                return this.view.getTopRow ();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public short getType() throws F1Exception {
        try {
            getLock ();
            try {
                // The active row and column are read only after assertSelection, so a missing
                // selection fails before any sheet access.
                assertSelection ();
                return this.view.getSheet ().getType (
                    getActiveRow (), getActiveCol ());
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public short getType(final int row, final int col) throws F1Exception {
        try {
            getLock ();
            try {
                // Unlike getText, row and col are not range-checked here. Any limit comes from the
                // sheet.
                return this.view.getSheet ().getType (row, col);
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public short getType(final int sheetIndex, final int row,
            final int col) throws F1Exception {
        try {
            getLock ();
            try {
                // checkSheet resolves the index before the read. It is used in place of the
                // current view sheet, so the current sheet is left unchanged.
                return this.checkSheet (sheetIndex).getType (row, col);
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public int getViewScale() {
        try {
            getLock ();
            try {
                return view.getSheetViewInfo().getViewScale();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public String getWorkbookName() {
        try {
            getLock ();
            try {
                return view.getBook().getName ();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    /**
     * Replaces both scratch buffers instead of clearing them. The fields are transient, so they
     * are skipped by default serialization and must be restored here when the model is attached.
     */
    protected void attach(final View view, final Controller controller) {
        this.view = view;
        this.controller = controller;
        this.formatBuffer = new FormatBuffer();
        this.rangeBuffer = new Bounds();
    }

    /**
     * This method has no rethrow wrapper. F1Exception and OutOfMemoryError from initBook reach the
     * caller unchanged after the lock is released.
     */
    public void initWorkbook() throws F1Exception, OutOfMemoryError {
        getLock ();
        try {
            this.view.getBook ().initBook ();
        }
        finally {
            releaseLock ();
        }
    }

    public void insertRange(final int startRow, final int startCol,
            final int endRow, final int endCol, final short flags)
    throws F1Exception {
        // Arguments are checked before the lock is taken, so invalid input throws without locking.
        // This method has no rethrow wrapper, so the F1Exception reaches the caller directly.
        if (startRow < 0 || endRow > 1073741823 ||
            startCol < 0 || endCol > 32767 ||
            startRow > endRow ||
            startCol > endCol) {
            throw new F1Exception ((short)7);
        }
        // insert mode, with the 0x30 bits masked out, must be 1 to 4
        final short n = (short)(flags & 0xFFFFFFCF);
        // Example: flags 0x12 masks to 2, which is accepted. Flags 0x30 masks to 0, which is
        // rejected with code 2 rather than the range code 7.
        if (n < 1 || n > 4) {
            throw new F1Exception ((short)2);
        }
        getLock ();
        try {
            // Passes the unmasked flags, so the 0x30 bits still reach the action. The mask applies
            // only to the mode check.
            this.controller.getAction ().insertRange (
                startRow, startCol, endRow, endCol, flags,
                null);
        }
        finally {
            releaseLock ();
        }
    }

    public void insertSheets(final int n, final int n2) throws F1Exception {
        getLock ();
        try {
            this.view.getBook ().insertSheets (n, n2);
            // Sheet n is made current inside the same lock as the insert, so no other caller sees
            // the book between the two steps.
            setSheet (n);
        }
        finally {
            releaseLock ();
        }
    }

    public boolean isAllowArrows() {
        try {
            getLock ();
            try {
                return view.getSheetViewInfo().isAllowArrows();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isAllowAutoFill() {
        try {
            getLock ();
            try {
                return view.getSheetViewInfo().isAllowAutoFill();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isAllowCellTextDlg() {
        try {
            getLock ();
            try {
                return view.getSheetViewInfo().isAllowCellTextDlg();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isAllowDelete() {
        try {
            getLock ();
            try {
                return view.getSheetViewInfo().isAllowDelete();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isAllowDesigner() {
        try {
            getLock ();
            try {
                return view.getBookViewInfo().isAllowDesigner();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isAllowEditHeaders() {
        try {
            getLock ();
            try {
                return view.getSheetViewInfo().isAllowEditHeaders();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isAllowFillRange() {
        try {
            getLock ();
            try {
                return view.getSheetViewInfo().isAllowFillRange();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isAllowFormulas() {
        try {
            getLock ();
            try {
                return view.getSheetViewInfo().isAllowFormulas();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isAllowInCellEditing() {
        try {
            getLock ();
            try {
                return view.getSheetViewInfo().isAllowInCellEditing();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isAllowLockedCellsErrMsg() {
        try {
            getLock ();
            try {
                return view.getSheetViewInfo().isAllowLockedCellsErrMsg();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isAllowMoveRange() {
        try {
            getLock ();
            try {
                return view.getSheetViewInfo().isAllowMoveRange();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isAllowObjSelections() {
        try {
            getLock ();
            try {
                return view.getSheetViewInfo().isAllowObjSelections();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isAllowResize() {
        try {
            getLock ();
            try {
                return view.getSheetViewInfo().isAllowResize();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isAllowSelections() {
        try {
            getLock ();
            try {
                return view.getSheetViewInfo().isAllowSelections();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isAllowShortcutMenus() {
        try {
            getLock ();
            try {
                return view.getBookViewInfo().isAllowShortcutMenus();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isAutoRecalc() {
        try {
            getLock ();
            try {
                return view.getBook ().isAutoRecalc ();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isBorder() {
        try {
            getLock ();
            try {
                return view.getBookViewInfo().isBorder();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isColHeaderSelected() {
        try {
            getLock ();
            try {
                return view.getSelection().isColHeaderSelected();
            }
            finally {
                releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isColHidden(int n) throws F1Exception {
        try {
            // The column check is inside the outer try, so the F1Exception also passes through
            // rethrow, as lock-time failures do.
            if (n < 0 || n > 32767) {
                throw new F1Exception ((short) 7);
            }
            this.getLock ();
            try {
                return ((SheetImpl)this.view.getSheet ()).isColumnHidden (n);
            }
            finally {
                this.releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

    public boolean isColSummaryBeforeDetail() {
        try {
            this.getLock ();
            try {
                // Reads the colInfo field directly. It is read under the lock, like the
                // accessor-based getters.
                return ((SheetImpl)this.view.getSheet ()).colInfo.summaryBeforeDetail;
            }
            finally {
                this.releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }
}
