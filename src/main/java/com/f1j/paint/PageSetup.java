/*
 * Keeps a sheet's print settings (margins, orientation, paper size, zoom, page grid, print flags)
 * and resolves the paper's dimensions from a 41-entry table or from custom values. Each setter
 * stores its value and then calls the abstract refresh that subclasses implement; the setters for
 * orientation, zoom, zoom percent and paper size also clear layoutValid first. initDefaults fills
 * a fresh instance, and getWidth and getHeight need paperSize in 1..41 whenever the custom
 * dimension they read is -1. copyFrom transfers settings between instances without calling
 * refresh.
 */
package com.f1j.paint;

import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

public abstract class PageSetup extends Obj {
    /** True when the pages print in black and white; kept as read, so that a save writes it back. */
    public boolean blackAndWhite;

    public boolean isNoColor() {
        return this.blackAndWhite;
    }

    public void setNoColor(boolean noColor) {
        this.blackAndWhite = noColor;
        refresh();
    }

    /**
     * setPaperSize accepts only the range from paperSize1 to paperSize41, matching the 41 entries
     * of PAPER_SIZES, which are read at index paperSize - 1.
     */
    public static short paperSize1 = 1;
    public static short paperSize2 = 2;
    public static short paperSize3 = 3;
    public static short paperSize4 = 4;
    public static short paperSize5 = 5;
    public static short paperSize6 = 6;
    public static short paperSize7 = 7;
    public static short paperSize8 = 8;
    public static short paperSize9 = 9;
    public static short paperSize10 = 10;
    public static short paperSize11 = 11;
    public static short paperSize12 = 12;
    public static short paperSize13 = 13;
    public static short paperSize14 = 14;
    public static short paperSize15 = 15;
    public static short paperSize16 = 16;
    public static short paperSize17 = 17;
    public static short paperSize18 = 18;
    public static short paperSize19 = 19;
    public static short paperSize20 = 20;
    public static short paperSize21 = 21;
    public static short paperSize22 = 22;
    public static short paperSize23 = 23;
    public static short paperSize24 = 24;
    public static short paperSize25 = 25;
    public static short paperSize26 = 26;
    public static short paperSize27 = 27;
    public static short paperSize28 = 28;
    public static short paperSize29 = 29;
    public static short paperSize30 = 30;
    public static short paperSize31 = 31;
    public static short paperSize32 = 32;
    public static short paperSize33 = 33;
    public static short paperSize34 = 34;
    public static short paperSize35 = 35;
    public static short paperSize36 = 36;
    public static short paperSize37 = 37;
    public static short paperSize38 = 38;
    public static short paperSize39 = 39;
    public static short paperSize40 = 40;
    public static short paperSize41 = 41;
    public boolean landscape;
    /** True while the page is set up for a preview rather than for printing. */
    public boolean preview;
    public boolean centerVertically;
    public boolean centerHorizontally;
    public boolean fitToPage;
    public boolean printHeaders;
    public boolean printComments;
    public boolean printGridlines;
    /**
     * Cleared by setLandscape, setZoom, setZoomPercent and setPaperSize; in this class only
     * initDefaults and copyFrom otherwise write it.
     */
    public boolean layoutValid;
    /** The setup record's printer fields: when set, the printer's own defaults are used. */
    public boolean usePrinterDefaults;
    public short horizontalDpi;
    public short verticalDpi;
    public double marginLeft;
    public double marginRight;
    public double marginTop;
    public double marginBottom;
    public double headerMargin;
    public double footerMargin;
    public short zoomPercent;
    public short paperSize;
    public short printQuality;
    public short startPageNumber;
    /**
     * A separate value from zoomPercent: initDefaults sets zoom to 1 and zoomPercent to 100, and
     * each has its own setter.
     */
    public int zoom;
    public int pagesTall;
    public int pagesWide;
    public int copies;
    /**
     * -1 in customWidth or customHeight means that dimension comes from PAPER_SIZES; setCustomSize
     * stores both and also picks the nearest table entry.
     */
    public int customWidth;
    public int customHeight;
    /**
     * Indexed by paperSize - 1; getWidth and getHeight read an entry's width or height field
     * depending on orientation.
     */
    private static PaperSize[] PAPER_SIZES = {new PaperSize(12240, 15840), new PaperSize(12240, 15840), new PaperSize(15840, 24480), new PaperSize(24480, 15840), new PaperSize(12240, 20160), new PaperSize(7920, 12240), new PaperSize(10440, 15120), new PaperSize(16838, 23811), new PaperSize(11906, 16838), new PaperSize(11906, 16838), new PaperSize(8391, 11906), new PaperSize(14173, 20069), new PaperSize(10318, 14570), new PaperSize(12240, 18720), new PaperSize(12189, 15591), new PaperSize(14400, 20160), new PaperSize(15840, 24480), new PaperSize(12240, 15840), new PaperSize(5580, 12780), new PaperSize(5940, 13680), new PaperSize(6480, 14940), new PaperSize(6840, 15840), new PaperSize(7200, 16560), new PaperSize(24480, 31680), new PaperSize(31680, 48960), new PaperSize(48960, 63360), new PaperSize(6236, 12472), new PaperSize(9184, 12983), new PaperSize(18369, 25965), new PaperSize(12983, 18369), new PaperSize(6463, 9184), new PaperSize(6463, 12983), new PaperSize(14173, 20013), new PaperSize(9978, 14173), new PaperSize(9978, 7087), new PaperSize(6236, 13039), new PaperSize(5580, 10800), new PaperSize(5220, 9360), new PaperSize(21420, 15840), new PaperSize(12240, 17280), new PaperSize(12240, 18720)};

    /**
     * Copies every setting field except preview, including layoutValid, and makes no refresh call
     * as part of the copy.
     */
    public void copyFrom(PageSetup source) {
        this.landscape = source.landscape;
        this.centerVertically = source.centerVertically;
        this.centerHorizontally = source.centerHorizontally;
        this.fitToPage = source.fitToPage;
        this.printGridlines = source.printGridlines;
        this.printHeaders = source.printHeaders;
        this.printComments = source.printComments;
        this.layoutValid = source.layoutValid;
        this.marginLeft = source.marginLeft;
        this.marginRight = source.marginRight;
        this.marginTop = source.marginTop;
        this.marginBottom = source.marginBottom;
        this.footerMargin = source.footerMargin;
        this.headerMargin = source.headerMargin;
        this.zoomPercent = source.zoomPercent;
        this.paperSize = source.paperSize;
        this.printQuality = source.printQuality;
        this.startPageNumber = source.startPageNumber;
        this.pagesTall = source.pagesTall;
        this.pagesWide = source.pagesWide;
        this.copies = source.copies;
        this.zoom = source.zoom;
        this.customWidth = source.customWidth;
        this.customHeight = source.customHeight;
        this.blackAndWhite = source.blackAndWhite;
        this.usePrinterDefaults = source.usePrinterDefaults;
        this.horizontalDpi = source.horizontalDpi;
        this.verticalDpi = source.verticalDpi;
    }

    public double getMarginBottom() {
        return this.marginBottom;
    }

    public int getCopies() {
        return this.copies;
    }

    public int getPagesWide() {
        return this.pagesWide;
    }

    public double getFooterMargin() {
        return this.footerMargin;
    }

    public double getHeaderMargin() {
        return this.headerMargin;
    }

    public double getMarginLeft() {
        return this.marginLeft;
    }

    public int getZoom() {
        return this.zoom;
    }

    /**
     * Landscape reads the table width or customWidth; portrait reads the table height or
     * customHeight, each custom value used unless it is -1. With customWidth -1, landscape on and
     * paperSize 1, the result is PAPER_SIZES[0].width, 12240.
     */
    public int getWidth() {
        if (isLandscape()) {
            if (this.customWidth == -1) {
                return PAPER_SIZES[this.paperSize - 1].width;
            }
            return this.customWidth;
        } else if (this.customHeight == -1) {
            return PAPER_SIZES[this.paperSize - 1].height;
        } else {
            return this.customHeight;
        }
    }

    public short getPaperSize() {
        return this.paperSize;
    }

    /**
     * Mirror of getWidth: landscape reads the table height or customHeight, portrait the table
     * width or customWidth.
     */
    public int getHeight() {
        if (isLandscape()) {
            if (this.customHeight == -1) {
                return PAPER_SIZES[this.paperSize - 1].height;
            }
            return this.customHeight;
        } else if (this.customWidth == -1) {
            return PAPER_SIZES[this.paperSize - 1].width;
        } else {
            return this.customWidth;
        }
    }

    public double getMarginRight() {
        return this.marginRight;
    }

    public int getZoomPercent() {
        return this.zoomPercent;
    }

    public int getPagesTall() {
        return this.pagesTall;
    }

    public double getMarginTop() {
        return this.marginTop;
    }

    /**
     * Resets layout, margin, zoom, page-grid and paper fields but leaves blackAndWhite,
     * usePrinterDefaults, preview and both DPI values as they were, and does not call refresh. The
     * paper is entry 9 when the locale's A4 flag is set, otherwise entry 1, and both custom
     * dimensions become -1 so sizes come from the table.
     */
    public void initDefaults(BasicLocaleInfo bli) {
        this.printGridlines = false;
        this.centerHorizontally = false;
        this.centerVertically = false;
        this.landscape = false;
        this.printComments = false;
        this.printHeaders = false;
        this.layoutValid = true;
        this.fitToPage = true;
        this.marginRight = 0.75d;
        this.marginLeft = 0.75d;
        this.marginBottom = 1.0d;
        this.marginTop = 1.0d;
        this.footerMargin = 0.5d;
        this.headerMargin = 0.5d;
        this.zoomPercent = 100;
        this.startPageNumber = 0;
        this.printQuality = 0;
        this.paperSize = bli.m_bA4Paper ? paperSize9 : paperSize1;
        this.zoom = 1;
        this.copies = 1;
        this.pagesWide = 1;
        this.pagesTall = 1;
        this.customHeight = -1;
        this.customWidth = -1;
    }

    public boolean isFitToPage() {
        return this.fitToPage;
    }

    public boolean isPrintGridlines() {
        return this.printGridlines;
    }

    public boolean isPrintHeaders() {
        return this.printHeaders;
    }

    public boolean isLandscape() {
        return this.landscape;
    }

    public boolean isCenterHorizontally() {
        return this.centerHorizontally;
    }

    public boolean isCenterVertically() {
        return this.centerVertically;
    }

    public boolean isPrintComments() {
        return this.printComments;
    }

    public abstract void refresh();

    /**
     * Like the margin, copies, page-grid, centering and print-flag setters, this only refreshes
     * and leaves layoutValid as it is.
     */
    public void setFitToPage(boolean z) {
        this.fitToPage = z;
        refresh();
    }

    public void setMarginBottom(double d) {
        this.marginBottom = d;
        refresh();
    }

    public void setCopies(int i) {
        this.copies = i;
        refresh();
    }

    public void setPrintGridlines(boolean z) {
        this.printGridlines = z;
        refresh();
    }

    public void setPagesWide(int i) {
        this.pagesWide = i;
        refresh();
    }

    public void setFooterMargin(double d) {
        this.footerMargin = d;
        refresh();
    }

    public void setPrintHeaders(boolean z) {
        this.printHeaders = z;
        refresh();
    }

    public void setHeaderMargin(double d) {
        this.headerMargin = d;
        refresh();
    }

    public void setLandscape(boolean z) {
        this.landscape = z;
        // Orientation swaps which table fields getWidth and getHeight read, so the layout is
        // marked invalid before refresh.
        this.layoutValid = false;
        refresh();
    }

    public void setMarginLeft(double d) {
        this.marginLeft = d;
        refresh();
    }

    public void setCenterHorizontally(boolean z) {
        this.centerHorizontally = z;
        refresh();
    }

    public void setCenterVertically(boolean z) {
        this.centerVertically = z;
        refresh();
    }

    public void setZoom(int i) {
        this.zoom = i;
        this.layoutValid = false;
        refresh();
    }

    public void setCustomSize(int width, int height) {
        this.customWidth = width;
        this.customHeight = height;
        // Finds the table entry nearest the requested size by the sum of absolute width and height
        // differences; the strict < keeps the earliest entry on ties. For 12300 by 15800, entry 0
        // scores 60 + 40 = 100 and entries 1 and 17 score the same, so index 0 wins and paper size
        // 1 is set.
        int distance = Math.abs(PAPER_SIZES[0].width - width) + Math.abs(PAPER_SIZES[0].height - height);
        int index = 0;
        for (int i = 1; i < PAPER_SIZES.length; i++) {
            int distance2 = Math.abs(PAPER_SIZES[i].width - width) + Math.abs(PAPER_SIZES[i].height - height);
            if (distance2 < distance) {
                index = i;
                distance = distance2;
            }
        }
        try {
            // The custom dimensions stay stored, so getWidth and getHeight keep returning them;
            // paperSize only records the nearest table entry, and setPaperSize clears layoutValid
            // and refreshes.
            setPaperSize((short) (index + 1));
        } catch (F1Exception e) {
            // the closest table entry is always a valid paper size
        }
    }

    public void setPaperSize(short i) throws F1Exception {
        // An out-of-range size throws F1Exception with code 2 before any field changes.
        if (i < paperSize1 || i > paperSize41) {
            throw new F1Exception((short) 2);
        }
        this.paperSize = i;
        this.layoutValid = false;
        refresh();
    }

    public void setMarginRight(double d) {
        this.marginRight = d;
        refresh();
    }

    public void setZoomPercent(int i) {
        // The cast keeps only the low 16 bits: 70000 is stored as 4464.
        this.zoomPercent = (short) i;
        this.layoutValid = false;
        refresh();
    }

    public void setPagesTall(int i) {
        this.pagesTall = i;
        refresh();
    }

    public void setMarginTop(double d) {
        this.marginTop = d;
        refresh();
    }

    public void setPrintComments(boolean z) {
        this.printComments = z;
        refresh();
    }
}
