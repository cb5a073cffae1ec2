/*
 * Holds the print settings of one sheet on top of PageSetup: header and footer text, row and
 * column page breaks, page-numbering flags, and the locked, hidden and enabled flags. Most setters
 * store a value and call refresh, which calls the book's markChanged. Page-break edits call
 * onChange(true) instead, which also notifies the sheet. copyFrom and initDefaults both clear the
 * breaks first, so both also send notifications as a side effect.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.PageSetup;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.RscBase;

public class SheetSettings2 extends PageSetup implements SettingsView {
    boolean locked;
    boolean hidden;
    boolean enabled;
    String header;
    String footer;
    PageBreaks rowBreaks;
    PageBreaks colBreaks;
    /** Setup record fields kept as read, so that a save writes them back. */
    boolean autoFirstPage = true;
    boolean acrossThenDown;

    Sheet sheet;
    /**
     * Both indexes start at -1; this class only copies them and resets them.
     */
    private int startIndex = -1;
    private int endIndex = -1;

    SheetSettings2(Sheet sheet) {
        this.sheet = sheet;
        this.rowBreaks = new PageBreaks(this);
        this.colBreaks = new PageBreaks(this);
    }

    public void clear() {
        this.footer = null;
        this.header = null;
        this.rowBreaks.clear();
        this.colBreaks.clear();
    }

    /**
     * super runs first, then clear, so the breaks are emptied before copyFrom fills them again.
     * Header and footer are set through their setters, each of which calls refresh.
     */
    public void copyFrom(SheetSettings2 src) {
        super.copyFrom(src);
        clear();
        this.locked = src.locked;
        this.hidden = src.hidden;
        this.enabled = src.enabled;
        this.autoFirstPage = src.autoFirstPage;
        this.acrossThenDown = src.acrossThenDown;
        setHeader(src.header);
        setFooter(src.footer);
        this.startIndex = src.startIndex;
        this.endIndex = src.endIndex;
        this.rowBreaks.copyFrom(src.rowBreaks);
        this.colBreaks.copyFrom(src.colBreaks);
    }

    public PageBreaks getColBreaks() {
        return this.colBreaks;
    }

    public String getFooter() {
        return this.footer;
    }

    public String getHeader() {
        return this.header;
    }

    public PageBreaks getRowBreaks() {
        return this.rowBreaks;
    }

    /**
     * The defaults are not enabled, not hidden and locked. Header and footer come from resource
     * strings 35 and 36 for the UI locale's lcid.
     */
    public void initDefaults(BasicLocaleInfo sd) {
        super.initDefaults(sd);
        clear();
        this.enabled = false;
        this.hidden = false;
        this.locked = true;
        RscBase rb = Resources.getResources(this.sheet.getBook().getGroup(), sd.m_lcidUI);
        setHeader(rb.getString(35));
        setFooter(rb.getString(36));
        this.endIndex = -1;
        this.startIndex = -1;
    }

    public boolean isGridShown() {
        return this.printGridlines;
    }

    /**
     * Row and column headings share printHeaders, so both methods always report the same value.
     */
    public boolean isRowHeadingsShown() {
        return this.printHeaders;
    }

    public boolean isColHeadingsShown() {
        return this.printHeaders;
    }

    public void refresh() {
        onChange(false);
    }

    /**
     * When pending is true, markChanged gets false and the sheet is notified with three false
     * flags. When pending is false, as from refresh, markChanged only gets true. With no sheet
     * nothing happens; sheet is cast to SheetImpl.
     */
    void onChange(boolean pending) {
        if (this.sheet != null) {
            SheetImpl s = (SheetImpl) this.sheet;
            s.m_book.markChanged(!pending);
            if (pending) {
                s.notifySheetChanged(false, false, false);
            }
        }
    }

    /** The number of the first page, when page numbers do not start at 1 by themselves. */
    public int getStartPageNumber() {
        return this.startPageNumber;
    }

    /**
     * The number is narrowed to a short, so values above 32767 wrap around: 40000 is stored as
     * -25536.
     */
    public void setStartPageNumber(int number) {
        this.startPageNumber = (short) number;
        refresh();
    }

    /** True when page numbers start at 1; false when they start at getStartPageNumber. */
    public boolean isAutoPageNumbering() {
        return this.autoFirstPage;
    }

    public void setAutoPageNumbering(boolean auto) {
        this.autoFirstPage = auto;
        refresh();
    }

    /** True when pages are numbered across the sheet first, then down. */
    public boolean isLeftToRight() {
        return this.acrossThenDown;
    }

    public void setLeftToRight(boolean across) {
        this.acrossThenDown = across;
        refresh();
    }

    public void setFooter(String footer) {
        this.footer = footer;
        refresh();
    }

    public void setHeader(String header) {
        this.header = header;
        refresh();
    }

    public void setGridLines(boolean showGridlines) {
        this.printGridlines = showGridlines;
        refresh();
    }

    /**
     * Unlike the other setters, this and setColHeading do not call refresh, so the book is not
     * marked changed.
     */
    public void setRowHeading(boolean shown) {
        this.printHeaders = shown;
    }

    public void setColHeading(boolean shown) {
        this.printHeaders = shown;
    }
}
