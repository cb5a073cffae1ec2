package com.f1j.spreadsheet;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;

/**
 * Each public accessor takes the model lock before touching the view or controller and releases it
 * in a finally block, so a thrown F1Exception or cast failure still releases the lock.
 */
public class BookModelImpl extends Obj implements BookModel {
    /**
     * These fields are transient, so they are left out of any serialized form of this model.
     */
    transient View view;
    transient Controller controller;
    transient FormatBuffer formatBuffer = new FormatBuffer();
    transient Bounds rangeBuffer = new Bounds();
    transient String fileName;

    public int getPaletteRGB(int color_rid) throws F1Exception {
        getLock();
        
        try {
            // Palette slots are read at an offset of 8 from the requested id, e.g. color_rid 0
            // reads slot 8 and color_rid 5 reads slot 13.
            int color_num = 8 + color_rid;
            
            return ((BookImpl)view.getBook()).getPalette().getColor(color_num);
        } finally {
            releaseLock();
        }
    }

    /**
     * paramIndex is 1-based against the defined-name list.
     */
    public short getParameterType(int paramIndex) throws F1Exception {
        getLock();
        
        try {
            int dnNum = view.getBook().getDefinedNameCount();
            
            // Only the upper bound is checked here: paramIndex equal to the count is accepted and
            // reads the last entry, while anything above it raises error 2.
            if (paramIndex > dnNum)
                throw new F1Exception((short) 2);
            
            // Shift to the 0-based list index, e.g. paramIndex 3 reads entry 2.
            return ((BookImpl)view.getBook()).getDefinedNameAt(paramIndex - 1).getParameterType();
        } finally {
            releaseLock();
        }
    }

    public short getPolyEditMode() {
        getLock();
    
        try {
            return controller.getPolyEditMode();
        } finally {
            releaseLock();
        }
    }

    /**
     * Formats the print area with locale info built by the shared factory; getPrintAreaLocal uses
     * the group's own locale info instead, so the two texts may differ.
     */
    public String getPrintArea() throws F1Exception {
        getLock();
    
        try {
            BookImpl book = (BookImpl)view.getBook();
            
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            Group group = getBook().getGroup();
            
            return book.getPrintAreaText(sheet, Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912));
        } finally {
            releaseLock();
        }
    }

    /**
     * Same lookup as getPrintArea but formatted with the group's basic locale info.
     */
    public String getPrintAreaLocal() throws F1Exception {
        getLock();
    
        try {
            BookImpl book = (BookImpl)view.getBook();
            
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            Group group = getBook().getGroup();
            
            return book.getPrintAreaText(sheet, group.getBasicLocaleInfo());
        } finally {
            releaseLock();
        }
    }

    /**
     * The print settings getters below all read from the active sheet's page breaks, so they
     * reflect whichever sheet the view currently shows.
     */
    public double getPrintBottomMargin() {
        getLock();
    
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getBottomMargin();
        } finally {
            releaseLock();
        }
    }

    public String getPrintFooter() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getFooter();
        } finally {
            releaseLock();
        }
    }

    public double getPrintFooterMargin() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getFooterMargin();
        } finally {
            releaseLock();
        }
    }

    public String getPrintHeader() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getHeader();
        } finally {
            releaseLock();
        }
    }

    public double getPrintHeaderMargin() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            return sheet.getPageBreaks().getHeaderMargin();
        } finally {
            releaseLock();
        }
    }

    public double getPrintLeftMargin() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            return sheet.getPageBreaks().getLeftMargin();
        } finally {
            releaseLock();
        }
    }

    public int getPrintNumberOfCopies() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getNumberOfCopies();
        } finally {
            releaseLock();
        }
    }

    public int getPrintPaperHeight() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getPaperHeight();
        } finally {
            releaseLock();
        }
    }

    public short getPrintPaperSize() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getPaperSize();
        } finally {
            releaseLock();
        }
    }

    public int getPrintPaperWidth() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getPaperWidth();
        } finally {
            releaseLock();
        }
    }

    public double getPrintRightMargin() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getRightMargin();
        } finally {
            releaseLock();
        }
    }

    public int getPrintScale() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getScale();
        } finally {
            releaseLock();
        }
    }

    public int getPrintScaleFitHPages() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getScaleFitHPages();
        } finally {
            releaseLock();
        }
    }

    public int getPrintScaleFitVPages() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getScaleFitVPages();
        } finally {
            releaseLock();
        }
    }

    public int getPrintStartPageNumber() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getStartPageNumber();
        } finally {
            releaseLock();
        }
    }

    /**
     * Formats print titles with the factory locale info; getPrintTitlesLocal uses the group's own
     * locale info.
     */
    public String getPrintTitles() throws F1Exception {
        getLock();
        
        try {
            BookImpl book = (BookImpl)view.getBook();
    
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            Group group = getBook().getGroup();
            
            return book.getPrintTitlesText(sheet, Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912));
        } finally {
            releaseLock();
        }
    }

    public String getPrintTitlesLocal() throws F1Exception {
        getLock();
        
        try {
            BookImpl book = (BookImpl)view.getBook();
            
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            Group group = getBook().getGroup();
            
            return book.getPrintTitlesText(sheet, group.getBasicLocaleInfo());
        } finally {
            releaseLock();
        }
    }

    public double getPrintTopMargin() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            return sheet.getPageBreaks().getTopMargin();
        } finally {
            releaseLock();
        }
    }

    public ReadResults getReadResults() {
        getLock();
        
        try {
            return ((BookImpl)view.getBook()).getReadResults();
        } finally {
            releaseLock();
        }
    }

    /**
     * Fails through assertSelection before reading the active row.
     */
    public int getRow() throws F1Exception {
        getLock();
        
        try {
            assertSelection();
            
            return getActiveRow();
        } finally {
            releaseLock();
        }
    }

    public int getRowHeight(int row) throws F1Exception {
        // Rows run from 0 to 1073741823; out-of-range rows raise error 7 before the lock is taken,
        // so the caller never waits on the lock for a rejected row.
        if (row < 0 || row > 1073741823)
            throw new F1Exception((short) 7);
        
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            // rows in this span need the painter set up before their height is read
            if(row >= sheet.firstRow && row <= sheet.lastRow){
                view.getPainter(40);
            }
            
            return view.getSheet().getRowHeight(row);
        } finally {
            releaseLock();
        }
    }

    public int getRowOutlineLevel(int row) throws F1Exception {
        // Same row range check as getRowHeight, done before locking.
        if (row < 0 || row > 1073741823)
            throw new F1Exception((short) 7);
        
        getLock();
        
        try {
            return view.getSheet().getRowOutlineLevel(row);
        } finally {
            releaseLock();
        }
    }

    public String getRowText(int row) throws F1Exception {
        if (row < 0 || row > 1073741823)
            throw new F1Exception((short) 7);
        getLock();
        
        try {
            return view.getSheet().getRowText(row);
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the field directly without taking the lock.
     */
    public Controller getSSController() {
        return controller;
    }

     /**
      * Returns the field directly without taking the lock.
      */
     public View getSSView() {
        return view;
    }

    /**
     * The four selection bound getters read only the first range of the selection;
     * assertHasSelection runs first so an empty selection raises an error instead of reaching
     * get(0).
     */
    public int getSelEndCol() throws F1Exception {
        getLock();
        
        try {
            assertHasSelection();
            
            return ((Bounds)view.getSelection().get(0)).endCol;
        } finally {
            releaseLock();
        }
    }

    public int getSelEndRow() throws F1Exception {
        getLock();
        
        try {
            assertHasSelection();
            
            return ((Bounds)view.getSelection().get(0)).endRow;
        } finally {
            releaseLock();
        }
    }

    public int getSelStartCol() throws F1Exception {
        getLock();
        
        try {
            assertHasSelection();
            return ((Bounds)view.getSelection().get(0)).startCol;
        } finally {
            releaseLock();
        }
    }

    public int getSelStartRow() throws F1Exception {
        getLock();
        
        try {
            assertHasSelection();
            return ((Bounds)view.getSelection().get(0)).startRow;
        } finally {
            releaseLock();
        }
    }

    /**
     * A null result from the selection, whatever the reason, is reported as error 38 rather than
     * returned.
     */
    public GRObject getSelectedObject(int index) throws F1Exception {
        getLock();
        
        try {
            GRObject obj = view.getSelection().getObject(index);
            
            if (obj == null)
                throw new F1Exception((short) 38);
            
            return obj;
        } finally {
            releaseLock();
        }
    }

    public int getSelectedObjectCount() {
        getLock();
        
        try {
            return view.getSelection().getObjectCount();
        } finally {
            releaseLock();
        }
    }

    /**
     * Formats every range in the selection with the factory locale info; getSelectionLocal uses
     * the group's own locale info.
     */
    public String getSelection() {
        getLock();
        
        try {
            RangeList rl = view.getSelection();
            
            Group group = ((BookImpl)view.getBook()).getGroup();
            
            return rl.format(Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912)).toString();
        } finally {
            releaseLock();
        }
    }

    /**
     * select is 0-based and must be below the selection size; otherwise error 2 is raised.
     */
    public RangeRef getSelection(int select) throws F1Exception {
        getLock();
        
        try {
            RangeList rl = view.getSelection();
            
            if (select < 0 || select >= rl.size())
                throw new F1Exception((short) 2);
            
            // The returned reference pairs the chosen range with the selection's sheet.
            return new RangeRef(rl.get(select), rl.sheet);
        } finally {
            releaseLock();
        }
    }

    /**
     * Counts ranges in the selection, not selected objects; getSelectedObjectCount gives those.
     */
    public int getSelectionCount() {
        getLock();
        
        try {
            return view.getSelection().size();
        } finally {
            releaseLock();
        }
    }

    public String getSelectionLocal() {
        getLock();
        
        try {
            RangeList rl = view.getSelection();
            
            Group group = ((BookImpl)view.getBook()).getGroup();
            
            return rl.format(group.getBasicLocaleInfo()).toString();
        } finally {
            releaseLock();
        }
    }

    public int getSheet() {
        getLock();
        
        try {
            return view.getSheet().getSheetNumber();
        } finally {
            releaseLock();
        }
    }

    public String getSheetName(int sheetIndex) throws F1Exception {
        getLock();
        
        try {
            // checkSheet resolves the index to a sheet before the name is read.
            Sheet sheet = checkSheet(sheetIndex);
            
            return sheet.getName();
        } finally {
            releaseLock();
        }
    }

    public SheetSettings getSheetViewInfo () {
        getLock();
        
        try {
            return view.getSheetViewInfo();
        } finally {
            releaseLock();
        }
    }
}
