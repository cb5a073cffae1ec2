package com.f1j.spreadsheet;

import com.f1j.data.DataConfigLoader;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.io.ByteSink;
import com.f1j.io.InputStreamSource;
import com.f1j.io.MemoryBuffer;
import com.f1j.io.OleStorage;
import com.f1j.io.OutputStreamSink;
import com.f1j.io.RandomAccessSource;
import com.f1j.io.SeekableFile;
import com.f1j.io.SeekableHandle;
import com.f1j.io.CodePageReader;
import com.grid.mvc.ChartModelBase;
import com.f1j.paint.FontSpec;
import com.f1j.paint.PaintContext;
import com.f1j.paint.Palette;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.BasicLocaleInfo;
import com.f1j.spreadsheet.Cell;
import com.zenvarix.util.CharSymbol;
import com.zenvarix.util.DateTime;
import com.zenvarix.util.ExtendedLocaleInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.Group;
import com.zenvarix.util.HttpConnection;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Mapper;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.RemoteReportClient;
import com.zenvarix.util.RscBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

/**
  * A workbook. It holds the sheets together with the shared tables of
  * fonts, value formats, styles, cell formats and defined names.
  */
public class BookImpl extends ChartModelBase
    implements Book, Constants, Runnable
{

    public static SheetCopier sharedContext;

    public BookGroup relatedBooks;

    AutoFiller autoFiller;
    public boolean recalcPending;
    boolean recalcSuspended;
    boolean autoRecalc;
    boolean ignoreRefresh;
    public boolean transientBook;
    boolean pendingInit;
    public boolean precisionAsDisplayed;
    boolean recalcOnLoad;
    public boolean iterationEnabled;
    boolean gcScheduled;
    boolean colWidthInTwips;
    int modifiedCount;
    short refCount;
    /** Set once the book is disposed: the engine's lookups and links pass it by. */
    public boolean closed;
    public int iterationMax;
    private String workingPath = "";
    public Cache cache;
    Group group;
    String name;
    private Palette palette;
    BookListener[] bookListeners = new BookListener[2];
    int bookListenerCount;
    public double iterationMaxChange;
    BookViewInfo bookViewInfo;
    public SheetImpl[] sheets;
    public static SheetImpl cutSheet;
    /** True for the book the clipboard keeps its copies in. */
    public boolean isClipboard;
    ObjArray fonts;
    FormulaArray cellFormats;
    ObjArray valueFormats;
    ObjArray styles;
    ObjArray definedNames;
    DataSourceCollection dataSources;
    ReadResults readResults;
    ObjectWriteCursor sharedFormulas = new ObjectWriteCursor();
    boolean dirtyFlag;
    boolean hasChanges;
    boolean calcFlagM;
    boolean calcFlagN;
    boolean calcFlagO;
    boolean calcFlagP;
    boolean calcFlagQ;
    boolean calcFlagR;
    boolean calcFlagS;
    /** What the workbook file says of its origin and options; SheetRecordReader sets them and BiffWriter writes them back. */
    boolean windowsFile;
    boolean macFile;
    boolean betaFile;
    boolean riscFile;
    boolean extFlag27;
    boolean extFlag28;
    boolean extFlag29;
    boolean extFlag30;
    boolean extFlag31;
    boolean hasFormulas;
    boolean recalcExceptTables;
    boolean recalcBeforeSave = true;
    static final short[] builtinFormatIds =
    {
        0, 1, 257, 513, 769, 1025, 1281, 1537, 1793, 2,
        258, 514, 770, 5, 261, 7, 6, 262, 3, 259,
        515, 771, 4, 260, 516, 772, 1028
    };
    static final byte[] defaultFontStyles = { 0, 2, 1, 3, 2 };

    BookImpl nextBook;
    Vector fileListeners;
    int defaultCharWidth = -1;
    private String hyperlinkBase;
    private RemoteReportClient reportInfo;

    /**
      * Creates a new empty workbook without a group.
      */
    public BookImpl()
    {
      this(null, false);
    }

    /**
      * Creates a new empty workbook.
      */
    public BookImpl(Group paramGroup)
    {
	this(paramGroup, false);
	// Under the group's lock: the defaults end in a sweep of every book of the group, which
	// the group's recalc thread may be sweeping too.
	getLock();
	try
	{
	    initBook();
	}
	finally
	{
	    releaseLock();
	}
    }

    public BookImpl(Group paramGroup, boolean paramBoolean)
    {
	Locale.setDefaultLocaleInfoFactory();
	transientBook = paramBoolean;
	// sharedContext is static and is created by the first book only.
	if (sharedContext == null)
	    sharedContext = new SheetCopier();	// only do this once
	name = "Workbook";
	bookViewInfo = new BookViewInfo(this, null);
	fonts = new ObjArray(255);
	cellFormats = new FormulaArray();
	valueFormats = new ObjArray(511);
	styles = new ObjArray(4094);
	definedNames = new ObjArray(16383);
	dataSources = new DataSourceCollectionImpl(this);
	recalcPending = true;
	readResults = new ReadResults(this);
	attachGroup(paramGroup);
	// getCalcEngine dereferences cache, so the group has to be attached first.
	relatedBooks = getCalcEngine().getRelatedBooks(this);
    }

    /**
      * Add a BookListener to this book.
      * @param <code>paramBookListener</code> is the BookListener.
      */
    public void addBookListener(BookListener paramBookListener)
    {
	// The array doubles when full: 2, 4, 8. Each entry holds one reference to the book, and the
	// same listener may be added more than once.
	if (bookListenerCount == bookListeners.length)
	{
	    BookListener[] arrayOfBookListener = new BookListener[bookListeners.length * 2];
	    System.arraycopy(bookListeners, 0, arrayOfBookListener, 0, bookListenerCount);
	    bookListeners = arrayOfBookListener;
	}
	bookListeners[(bookListenerCount++)] = paramBookListener;
	incrementRef();
    }

    void addSheet(boolean paramBoolean)
    {
	SheetImpl localSheet = newSheet(getSheetCount());
	localSheet.reset(paramBoolean);
	add(localSheet);
	invalidateSupBooks();
    }

    void addFileListener(BookListener2 paramBookListener2)
    {
	if (fileListeners == null)
	    fileListeners = new Vector();
	fileListeners.addElement(paramBookListener2);
    }

    public Group getGroup()
    {
	return group;
    }

    public void checkRecalc()
    {
	recalcIfNeeded(false);
    }

    /**
      * Recalculate the workbook if needed.
      * @param <code>paramBoolean</code> is true to recalc only when automatic recalculation is on.
      */
    public void recalcIfNeeded(boolean paramBoolean)
    {
	// With true, nothing happens unless autoRecalc is on. Every Throwable from the calc engine,
	// Errors included, is swallowed.
	if (paramBoolean && !autoRecalc)
	    return;
	if (cache.m_calcEngine == null)
	    return;
	try
	{
	    cache.m_calcEngine.checkRecalc(this, false, paramBoolean);
	}
	catch (Throwable localThrowable)
	{
	    // recalculation failures are ignored here
	}
    }

    public void checkSheetRange(int paramInt1, int paramInt2) throws F1Exception
    {
	// Both indices are inclusive and the first may not exceed the last. 0..count-1 is the widest
	// valid range.
	if ((paramInt1 < 0) || (paramInt2 >= getSheetCount()) || (paramInt1 > paramInt2))
	    throw new F1Exception((short)2);
    }

    void compact()
    {
        for (int i = 0; i < getSheetCount(); i++)
        {
            SheetImpl localSheet = sheets[i];

            localSheet.m_rowInfo.invalidate();
            localSheet.m_colInfo.invalidate();
        }
        shrink();
        gc(true, true);
    }

    public void clear()
    {
	scheduleGCIfNeeded();
	cellFormats.clear();
	valueFormats.clear();
	styles.clear();
	fonts.clear();
	definedNames.clear();
	if (palette != null)
	    palette.clear();
	bookViewInfo.clear();
	// Drops every pushed copy.
	while (nextBook != null)
	    removeNextBook();
	super.clear();
	// -1 sets every bit of the change mask.
	markModified(-1);
    }

    void unlockRecords()
    {
        int i = ((ObjArray)cellFormats).count;

        while (i-- > 0)	// Unlock formats
            cellFormats.formats[i].unlock();
    }

    void lockRecords()
    {
        int i = ((ObjArray)cellFormats).count;

        while (i-- > 0)	// Lock formats
            cellFormats.formats[i].lock();
    }

    // Marks every format, font and style still referenced and drops the rest
    void compactStorage()
    {
        // These start indices match what initDefaults creates: the first 21 cell formats and the
        // first 5 fonts are never removed. Every style is subject to removal.
        cellFormats.clearUsedFrom(21);
        fonts.clearUsedFrom(5);
        styles.clearUsedFrom(0);

        for (int k = 0; k < getSheetCount(); k++)
        {
            SheetImpl sheet = sheets[k];
            RangeScan localRangeScan = new RangeScan(sheet);

            // Marking covers every cell's format, then shared formula objects, row and column
            // formats, and the three sheet defaults.
            if (localRangeScan.first())
                do
                {
                    localRangeScan.cell.updateDependents();
                    continue;
                }
                while (localRangeScan.next());
            if (sharedFormulas.startRight(sheet.grObjects))
                do
                {
                    sharedFormulas.current.markResourcesUsed();
                }
                while (sharedFormulas.advanceRight());
            sheet.m_rowInfo.first();
            do
                sheet.m_rowInfo.current.format.markUsed();
            while (sheet.m_rowInfo.next());
            sheet.m_colInfo.first();
            do
                sheet.m_colInfo.current.format.markUsed();
            while (sheet.m_colInfo.next());
            sheet.m_defaultFormat.markUsed();
            sheet.m_colFormat.markUsed();
            sheet.m_rowFormat.markUsed();
        }
        // A used format keeps its chain of parents alive. The walk stops at the first parent
        // already marked, because that parent's own ancestors were marked when it was reached.
        for (int m = 0; m < ((ObjArray)cellFormats).count; m++)
        {
            CellStyle localCellStyle = cellFormats.formats[m];

            if (localCellStyle.isInUse())
                while (((localCellStyle = localCellStyle.parent) != null) && (localCellStyle.isUnused()))
                    localCellStyle.markUsed();
        }
        // Cell formats are pruned before fonts and styles are marked. A font or style used only by
        // a dropped cell format is therefore dropped too.
        if (cellFormats.hasUnusedFrom(21))
            cellFormats.removeUnusedFrom(21);
        for (int m = 0; m < ((ObjArray)cellFormats).count; m++)
        {
            CellStyle localCellStyle = cellFormats.formats[m];
            localCellStyle.font.markUsed();
            localCellStyle.validation.markUsed();
        }
        if (fonts.hasUnusedFrom(5))
            fonts.removeUnusedFrom(5);
        styles.removeUnusedFrom(0);
    }

    /**
     * Converts between a length scaled by Obj.SCREEN_XPI / 1440 and units of 1/256 of the default
     * character width; true and false are inverses up to rounding. Example with SCREEN_XPI 96 and
     * a character width of 7: false turns 1440 into 96/1440 / (7/256) * 1440 ≈ 3511, and true
     * turns 3511 back into about 1440.
     */
    int toPixels(int paramInt, boolean paramBoolean)
    {
        // The width is computed once and then kept for the book. It is the width of '0' in the
        // default font set with 100, or, with no text layout, size * 0.035 + 0.5 truncated: 200
        // gives 7 + 0.5, hence 7.
        if (defaultCharWidth == -1)
        {
            FontSpec localFontSpec = getDefaultFont();
            PaintContext localPaintContext = getTextLayout();
            if (localPaintContext != null)
            {
                localPaintContext.applyFont(localFontSpec, getGroup(), 100);
                defaultCharWidth = localPaintContext.width('0');
                localPaintContext.reset();
            }
            else
            {
                defaultCharWidth = (int)(localFontSpec.getSize() * 0.035D + 0.5D);
            }
        }
        if (paramBoolean)
            return (int)(defaultCharWidth / 256.0D / (Obj.SCREEN_XPI / 1440.0D) * paramInt + 0.5D);
        return (int)(Obj.SCREEN_XPI / 1440.0D / (defaultCharWidth / 256.0D) * paramInt + 0.5D);
    }

    /**
      * Copy the source book's contents, including the cell formats,
      * sheets, fonts, palette and defined names into this book.
      * @param <code>paramBook</code> is the source book to copy.
      */
    public void copyFrom(BookImpl paramBook)	throws F1Exception
    {
        paramBook.getCalcEngine().checkSupBooks();
        scheduleGCIfNeeded();
        name = paramBook.name;
        autoRecalc = paramBook.autoRecalc;
        precisionAsDisplayed = paramBook.precisionAsDisplayed;
        recalcOnLoad = paramBook.recalcOnLoad;
        iterationEnabled = paramBook.iterationEnabled;
        iterationMax = paramBook.iterationMax;
        iterationMaxChange = paramBook.iterationMaxChange;
        colWidthInTwips = paramBook.colWidthInTwips;
        palette = getPalette();
        palette.copyFrom(paramBook.getPalette());
        SheetCopier localSheetCopier2 = new SheetCopier(this, paramBook);

        localSheetCopier2.begin();
        // The source's tables are detached first when the copier needs a duplicate.
        paramBook.clearCaches(localSheetCopier2);
        definedNames = (ObjArray)paramBook.definedNames.clone(localSheetCopier2);
        paramBook.definedNames.clearFlags();
        styles = (ObjArray)paramBook.styles.clone(localSheetCopier2);
        paramBook.styles.clearFlags();
        valueFormats = (ObjArray)paramBook.valueFormats.clone(localSheetCopier2);
        paramBook.valueFormats.clearFlags();
        fonts = (ObjArray)paramBook.fonts.clone(localSheetCopier2);
        paramBook.fonts.clearFlags();
        // Font 4 is marked dirty, as initDefaults does.
        FontSpec localFontSpec = getFontAt(4);
        if (localFontSpec != null)
            localFontSpec.dirty = true;
        paramBook.cellFormats.clearFlags();
        cellFormats = (FormulaArray)paramBook.cellFormats.clone(localSheetCopier2);
        paramBook.cellFormats.clearFlags();
        // The clone's parent links still point into the source table. Each one is redirected to
        // the format at the same index in the new table.
        for (int i = ((ObjArray)cellFormats).count; i-- > 0;)
        {
            CellStyle localCellStyle2 = paramBook.cellFormats.formats[i];
            if (localCellStyle2.parent != null)
            {
                CellStyle localCellStyle1 = cellFormats.formats[i];
                int j = paramBook.cellFormats.indexOf(localCellStyle2.parent);
                localCellStyle1.parent = cellFormats.formats[j];
            }
        }
        int k = paramBook.getSheetCount();
        // Sheets are created and named in a first pass and filled in a second, so every sheet
        // already exists under its name while any sheet is copied.
        setSize(k, true);
        for (int m = 0; m < k; m++)
        {
            SheetImpl localSheet1 = sheets[m];
            SheetImpl localSheet2 = paramBook.sheets[m];
            if (localSheet1 == null)
            {
                localSheet1 = newSheet(m);
                ((ObjArray)this).items[m] = localSheet1;
            }
            localSheet1.name = localSheet2.name;
            // Sheets of a transient book suppress updates.
            localSheet1.m_bSuppressUpdates = transientBook;
        }
        bookViewInfo.copyFrom(paramBook.bookViewInfo);
        gcScheduled = paramBook.gcScheduled;
        for (int m = 0; m < k; m++)
        {
            SheetImpl localSheet1 = sheets[m];
            SheetImpl localSheet2 = paramBook.sheets[m];
            localSheetCopier2.setSheets(localSheet1, localSheet2);
            localSheet1.copy(localSheet2, localSheetCopier2);
        }
        refreshAll();
        invalidateSupBooks();
        forceRecalc(); // the copied cells replace those the recalc order names
    }

    public void copyAll(Book paramBook) throws F1Exception
    {
	copyFrom(((BookImpl)paramBook));
    }

    /**
     * destroy runs only when the count reaches exactly 0.
     */
    void releaseRef()
    {
	refCount -= 1;
	if (refCount == 0)
	    destroy();
    }

    /**
      * Closes the book: the engine's lookups and links pass it by from now on, its pushed copies
      * are dropped and it leaves its group.
      */
    public void destroy()
    {
	closed = true;
	while (nextBook != null)
	    removeNextBook();
	super.destroy();
    }

    /**
      * Delete the defined name object at the specified index.
      * @param <code>paramInt</code> is the index of the defined name object.
      */
    public void deleteDefinedNameAt(int paramInt) throws F1Exception
    {
	DefinedName localDefinedName = getDefinedNameAt(paramInt);
	// Precondition: the index is below the name count, since null is not checked. A name without a
	// context is left untouched, and only sheet-scoped names make the calc engine fix up
	// references.
	if (localDefinedName.formula != null)
	{
	    localDefinedName.clear();
	    invalidateSupBooks();
	    invalidateOrder();
	    markChanged(true);
	    if (localDefinedName.sheet != null)
	    {
		CalcEngine localCalcEngine = getCalcEngine();
		localCalcEngine.fixupRefsTo(localDefinedName);
	    }
	    scheduleGC();
	}
    }


    /**
      * Deletes the defined name from the defined name collection.
      * @param defName is the defined name to delete.
      *
    */
    public void deleteDefinedName(String defName)
      throws F1Exception
    {
	int i = indexOfDefinedName(defName);
	// Error 33 is raised when no name matches.
	if (i == -1)
	    throw new F1Exception((short)33);
	deleteDefinedNameAt(i);
	// deleteDefinedNameAt only clears the name; collecting now takes it out of the list unless
	// formulas still refer to it.
	gc(false, true);
    }

    /**
      * Delete one or more sheets starting at the specified sheet.
      * @param <code>paramInt1</code> is the index of the beginning sheet.
      * @param <code>paramInt2</code> is the number of sheets to delete.
      */
    public void deleteSheets(int paramInt1, int paramInt2) throws F1Exception
    {
	deleteSheetsWith(paramInt1, paramInt2, null);
    }

    public void deleteSheetsWith(int paramInt1, int paramInt2, FixupContext paramFixupContext) throws F1Exception
    {
	int i = paramInt1;
	// j is the last index deleted: deleting 2 sheets from index 1 gives j = 2. At least one sheet
	// must remain, so deleting every sheet fails with error 2.
	int j = paramInt1 + paramInt2 - 1;
	if ((paramInt1 < 0) || (j > 32767) || (paramInt2 < 1) || (getSheetCount() - paramInt2 < 1))
	    throw new F1Exception((short)2);
	// at least one visible sheet has to remain
	boolean bool = false;
	int k;
	// Looks for a sheet with hidden state 0 before the range; the while loop below looks after it.
	// Example: with three sheets and sheets 1..2 deleted, sheet 0 must be visible or error 55
	// follows.
	for (k = 0; (k < paramInt1) && (!(bool = sheets[k].getHiddenState() == 0)); k++);
	k = paramInt1 + paramInt2;
	while ((k < getSheetCount()) && (!bool))
	{
	    bool = sheets[k].getHiddenState() == 0;
	    k++;
	}
	if (!bool)
	    throw new F1Exception((short)55);

	// Delete any data ranges
	for (k = i; k <= j; k++)
	{
	    // Data ranges are removed while the sheets are still in the book.
	    DataRangeCollection localDataRangeCollection = sheets[k].getDataRangeCollection();
	    if (localDataRangeCollection != null)
	    {
		DataRange[] localObject = localDataRangeCollection.get();
		if ((localObject != null) && (localObject.length > 0))
		    for (int m = 0; m < localObject.length; m++)
			localDataRangeCollection.delete(localObject[m]);
	    }
	}

	CalcEngine localCalcEngine = getCalcEngine();
	localCalcEngine.checkSupBooks();
	super.remove(paramInt1, paramInt2);
	super.shrink();
	// A cut from a deleted sheet is pasted as a copy: its index now names another sheet.
	if ((cutSheet != null) && (cutSheet.m_book == this) && (indexOf(cutSheet) < 0))
	    cutSheet = null;
	// Walks backwards, so remove at k does not shift names still to be visited.
	for (k = getDefinedNameCount(); --k >= 0;)
	{
	    DefinedName localDefinedName1 = getDefinedNameAt(k);
	    SheetImpl localSheet = localDefinedName1.sheet;
	    // Only names scoped to a sheet that was just removed are handled.
	    if ((localSheet == null) || (indexOf(localSheet) >= 0))
		continue;
	    // When a book-level name with the same text exists, the scoped one is dropped and the calc
	    // engine fixes up references to it. Otherwise the name stays as a book-level name with its
	    // definition cleared.
	    DefinedName localDefinedName2 = findDefinedNameIn(localDefinedName1.getNameText(), null);
	    if (localDefinedName2 != null)
	    {
		definedNames.remove(k, 1);
		getCalcEngine().fixupRefsTo(localDefinedName1);
	    }
	    else
	    {
		localDefinedName1.clear();
		localDefinedName1.sheet = null;
	    }
	}
	bookViewInfo.validateSelection();
	// The negative count tells fixupSheets that sheets were removed; insertSheetsWith passes a
	// positive count.
	localCalcEngine.fixupSheets(this, i, j, -paramInt2, paramFixupContext);
	recalcPending = true;	// as forceRecalc: formulas that read the deleted sheets are not stamped
	refreshSheets(256);
	scheduleGC();
    }

    /**
      * Finds a defined name, preferring one scoped to the specified sheet.
      * @param paramString is the defined name.
      * @param paramSheet is the sheet scope, or null.
      * @return DefinedName
    */
    public DefinedName findDefinedName(String paramString, SheetImpl paramSheet)
    {
	// The book-level name is taken first. A sheet-scoped one replaces it when there is no
	// book-level name, or when the scoped one still has a context, so a cleared scoped name does
	// not hide a book-level one.
	DefinedName localDefinedName1 = null;
	int i = indexOfDefinedNameIn(paramString, null);
	if (i >= 0)
	    localDefinedName1 = getDefinedNameAt(i);
	if (paramSheet != null)
	{
	    int j = indexOfDefinedNameIn(paramString, paramSheet);
	    if (j >= 0)
	    {
		DefinedName localDefinedName2 = getDefinedNameAt(j);
		if ((localDefinedName1 == null) || (localDefinedName2.formula != null))
		    localDefinedName1 = localDefinedName2;
	    }
	}
	return localDefinedName1;
    }

    /**
      * Find a workbook in the cache by name.
      * @param <code>paramString</code> is the name of the workbook.
      */
    public Book findBook(String paramString)
    {
	return cache.findBook(paramString);
    }

    /**
      * Returns a defined name object from the book.
      * @param <code>name</code> is the defined name, optionally prefixed by a sheet name and '!'.
      * @see #findDefinedName
      *
    */
    public DefinedName getDefinedNameObject(String name)
    {
	int i = indexOfDefinedName(name);
	if (i != -1)
	    return getDefinedNameAt(i);
	return null;
    }

    /**
      * Find a defined name within the specified sheet.
      * @param <code>name</code> is the defined name.
      * @param <code>sheet</code> is the sheet to find the defined name.
      */
    public DefinedName findDefinedNameIn(String name, SheetImpl sheet)
    {
	int i = indexOfDefinedNameIn(name, sheet);
	if (i != -1)
	    return getDefinedNameAt(i);
	return null;
    }

    /**
      * Returns the defined name index. The name may be prefixed with a sheet
      * name, for example indexOfDefinedName("MySheet1!Bob") gets the index of
      * the defined name "Bob" on sheet "MySheet1".
      */
    public int indexOfDefinedName(String paramString)
    {
	// A prefix is stripped only when '!' sits past position 0 and the prefix names an existing
	// sheet. Otherwise the whole text, '!' included, is looked up at book level: "MySheet1!Bob"
	// with no sheet MySheet1 searches for "MySheet1!Bob".
	int i = paramString.indexOf('!');
	SheetImpl localSheet = null;
	if ((i > 0) && ((localSheet = findSheetByName(paramString.substring(0, i))) != null))
	    paramString = paramString.substring(i + 1);
	return indexOfDefinedNameIn(paramString, localSheet);
    }

    /**
      * Returns the index of the defined name with the given scope, or -1.
      */
    public int indexOfDefinedNameIn(String name, SheetImpl sheet)
    {
	Obj[] arrayOfObj = definedNames.items;
	int i = getDefinedNameCount();
	for (int j = 0; j < i; j++)
	{
	    DefinedName localDefinedName = (DefinedName)arrayOfObj[j];
	    if (localDefinedName.matches(name, sheet))
		return j;
	}
	return -1;
    }

    public SheetImpl findSheetByName(String paramString)
    {
	for (int i = 0; i < getSheetCount(); i++)
	{
	    SheetImpl localSheet = sheets[i];
	    if ((localSheet != null) && (localSheet.nameEquals(paramString)))
		return localSheet;
	}
	return null;
    }

    public void forceRecalc()
    {
	recalcPending = true;
	invalidateOrder();
    }

    /**
      * Returns a cell reference as column letters followed by the row number.
      * @param <code>paramInt1</code> is the reference row number.
      * @param <code>paramInt2</code> is the reference column number.
      */
    public String formatRCNr(int paramInt1, int paramInt2, boolean paramBoolean1, boolean paramBoolean2)
    {
	BaseFormat localBaseFormat = new BaseFormat(8);
	RefFormatter.append(paramInt2, localBaseFormat);
	// The row is 0-based: row 4 is written as 5 after the column name.
	localBaseFormat.appendInt(paramInt1 + 1);
	return localBaseFormat.toString();
    }

    /**
      * Performs garbage collection on the workbook.
      * @param <code>paramBoolean1</code> true compacts the book's format tables.
      * @param <code>paramBoolean2</code> true also runs the calc engine's garbage collection.
    */
    public void gc(boolean paramBoolean1, boolean paramBoolean2)
    {

	if (paramBoolean1)
	    compactStorage();
	if ((paramBoolean2) && (cache.m_calcEngine != null))
	    cache.m_calcEngine.gc();
    }

    /**
      * Returns the AutoFiller object for this book.
      */
    public AutoFiller getAutoFiller()
    {
	if (autoFiller == null)
	    try
	    {
		autoFiller = new AutoFiller(this);
	    }
	    catch (OutOfMemoryError localOutOfMemoryError)
	    {
		// OutOfMemoryError is passed on. Any other failure leaves autoFiller null, so the next
		// call tries again.
		throw localOutOfMemoryError;
	    }
	    catch (Throwable localThrowable)
	    {
		// no auto filler is available then
	    }
	return autoFiller;
    }

    /**
      * Returns a BookListener object from the book.
      * @param <code>paramInt</code> is the index of the BookListener object.
      */
    public BookListener getBookListener(int paramInt)
    {
	return bookListeners[paramInt];
    }

    /**
      * Returns the number of BookListener objects associated with the book.
      */
    public int getBookListenerCount()
    {
	return bookListenerCount;
    }

    /**
      * Returns the BookViewInfo object associated with the book.
      */
    public BookViewInfo getBookViewInfo()
    {
	return bookViewInfo;
    }

    private String getBuiltinNameText(SheetImpl paramSheet, short paramShort, BasicLocaleInfo paramBasicLocaleInfo)
	{
	   DefinedName localDefinedName = findDefinedName(DefinedName.builtinName(paramShort), paramSheet);
	   if (localDefinedName == null)
		return "";
	   return localDefinedName.getText(this, 0, 0, paramBasicLocaleInfo);
	}

    public CalcEngine getCalcEngine()
    {
	return cache.getCalcEngine();
    }

    /**
      * Returns a CellFormat object for the specified range.
      * @see CellFormat
    */
    public CellFormat getCellFormat(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
	throws F1Exception
    {
	getLock();
	try
	{
	    return new CellFormat(this, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6);
	}
	finally
	{
	    releaseLock();
	}
    }

    public short getColWidthUnits()
    {
	if (isColWidthInTwips())
	    return 1;
	return 0;
    }

    public DataSourceCollection getDataSourceCollection()
    {
	return dataSources;
    }

    /**
      * Returns the default font from the book.
      */
    public FontSpec getDefaultFont()
    {
	return getFontAt(0);
    }

    /**
      * Returns the book's default cell format.
      */
    public CellStyle getDefaultFormat()
    {
	return cellFormats.scratch;
    }

    /**
      * Returns the first style in the book's format cache.
      */
    public CellFormula getDefaultStyle()
    {
	return getStyleAt(0);
    }

    /**
      *  Returns the first value format in the workbook's format cache.
      */
    public FormatOptions getDefaultValueFormat()
    {
	return getValueFormatAt(0);
    }

    public DefinedName getDefinedNameAt(int paramInt)
    {
	ObjArray localObjArray = definedNames;
	// An index at or past the count gives null, and a negative one throws
	// ArrayIndexOutOfBoundsException. The other table getters behave the same way.
	return (paramInt >= localObjArray.count) ? null : (DefinedName)localObjArray.items[paramInt];
    }

    /**
      * Returns the text of a defined name.
      * @param <code>paramString</code> is the defined name.
      */
    public String getDefinedName(String paramString, int paramInt1, int paramInt2)
      throws F1Exception
    {
	Group localGroup = getGroup();
	return getDefinedNameText(paramString, paramInt1, paramInt2, Locale.s_localeInfoFactory.getBasicLocaleInfo(localGroup, 536870912, 536870912));
    }

    String getDefinedNameText(String paramString, int paramInt1, int paramInt2, BasicLocaleInfo paramBasicLocaleInfo)
	    throws F1Exception
    {
	DefinedName localDefinedName = getDefinedNameObject(paramString);
	if (localDefinedName == null)
	    throw new F1Exception((short)6);
	return localDefinedName.getText(this, paramInt1, paramInt2, paramBasicLocaleInfo);
    }

    /**
      * Returns the number of defined names in the book.
      */
    public int getDefinedNameCount()
    {
	return definedNames.count;
    }

    /**
      * Returns the font at the specified index in the book's format cache.
      * @param <code>paramInt</code> is the font index.
      */
    public FontSpec getFontAt(int paramInt)
    {
	ObjArray localObjArray = fonts;
	return (paramInt >= localObjArray.count) ? null : (FontSpec)localObjArray.items[paramInt];
    }

    /**
      * Returns the number of fonts in the book's format cache.
      */
    public int getFontCount()
    {
	return fonts.count;
    }

    /**
      * Returns the name of the book's group.
    */
    public String getGroupName()
    {
	return getGroup().getName();
    }

    /**
      * Returns the hyperlink base for the book.
      *
    */
    public String getHyperlinkBase()
    {
	return hyperlinkBase;
    }

    /**
      * Returns the iteration max for the book.
      */
    public int getIterationMax()
    {
	return iterationMax;
    }

    /**
      * Returns the iteration maximum change for the book.
      */
    public double getIterationMaxChange()
    {
	return iterationMaxChange;
    }

    /**
      * Returns the number of changes made to the book.
      * When a workbook object is first created, the number of modified changes is zero.
    */
    public long getModifiedCount()
    {
	return modifiedCount;
    }

    /**
      * Returns the name of the book.
      *
    */
    public String getName()
    {
	return name;
    }

    /**
      * Returns the color palette of the book. If none is set, the first
      * BookListener that supplies one is asked, otherwise a new palette is made.
    */
    public Palette getPalette()
    {
	if (palette == null)
	{
	    // The first listener that returns a palette supplies it, and that palette is reset like a
	    // new one.
	    for (int i = 0; i != bookListenerCount; i++)
		if ((palette = bookListeners[i].createPalette()) != null)
		    break;
	    if (palette == null)
		palette = new Palette();
	    palette.reset();
	}
	return palette;
    }

    public String getPrintAreaText(SheetImpl paramSheet, BasicLocaleInfo paramBasicLocaleInfo)
    {
	return getBuiltinNameText(paramSheet, (short)6, paramBasicLocaleInfo);
    }

    public String getPrintTitlesText(SheetImpl paramSheet, BasicLocaleInfo paramBasicLocaleInfo)
    {
	return getBuiltinNameText(paramSheet, (short)7, paramBasicLocaleInfo);
    }

    public ReadResults getReadResults()
    {
	return readResults;
    }

    /**
      * Returns the name of the book without any path.
      *
    */
    public String getNameString()
    {
	FormatParser localFormatParser = group.getStringParser(name);
	stripPath(localFormatParser);
	group.release(localFormatParser);
	return localFormatParser.toString();
    }

    /**
      * Evaluates a formula and returns the region it refers to in this book.
      * @param <code>formula</code> is the formula to evaluate.
      * @param sheetIndex is the index of the sheet the formula is evaluated on.
      * @param <code>firstRow</code> is the reference row number.
      * @param <code>firstCol</code> is the reference column number.
      *
    */
    public RangeList getRegion(String formula, int sheetIndex, int firstRow, int firstCol, BasicLocaleInfo bi)
    throws F1Exception
    {
	CalcEngine localCalcEngine = cache.getCalcEngine();
	CellRange localCellRange = localCalcEngine.evaluate(formula, sheets[sheetIndex], firstRow, firstCol, false, bi);
	RangeList localRangeList = new RangeList();
	// Error 7 is raised unless the formula yields a range on a sheet of this book.
	if ((!localCellRange.collectRanges(localRangeList)) || (localRangeList.sheet == null) || (localRangeList.sheet.getBook() != this))
	    throw new F1Exception((short)7);
	return localRangeList;
    }

    public RemoteReportClient getReportInfo()
    {
	return reportInfo;
    }

    /**
      * Returns the sheet at the specified index of the book.
      * The first sheet is index 0.
      * @param <code>sheetIndex</code> is the sheet index.
      *
      * @see Sheet
      * @see #getSheetCount
    */
    public Sheet getSheet(int sheetIndex)
    {
	// An index at or past the count gives null; a negative one throws.
	if (sheetIndex < super.count)
	    return sheets[sheetIndex];
	return null;
    }

    /**
      * Returns the number of sheets in the book.
      *
    */
    public int getSheetCount()
    {
	return super.count;
    }

    public PaintContext getTextLayout()
    {
	PaintContext localObject = null;
	// The first non-null context wins. The caller resets it after use, as toPixels does.
	for (int i = 0; i < bookListenerCount; i++)
	    if ((localObject = bookListeners[i].createTextLayout()) != null)
		break;
	return localObject;
    }

    /**
      * Returns the style at the specified index in the book's
      * format cache.  The first style index is 0.
      * @param <code>paramInt</code> is the style index.
      */
    public CellFormula getStyleAt(int paramInt)
    {
	ObjArray localObjArray = styles;
	return (paramInt >= localObjArray.count) ? null : (CellFormula)localObjArray.items[paramInt];
    }

    /**
      * Returns the number of styles in the book's format cache.
      */
    public int getStyleCount()
    {
	return styles.count;
    }

    /**
      * Returns the value format at the specified index in the book's format cache.
      * @param <code>paramInt</code> is the index in the format cache.
      */
    public FormatOptions getValueFormatAt(int paramInt)
    {
	ObjArray localObjArray = valueFormats;
	return (paramInt >= localObjArray.count) ? null : (FormatOptions)localObjArray.items[paramInt];
    }

    /**
      * Returns the number of value formats in the book's format cache.
    */
    public int getValueFormatCount()
    {
	return valueFormats.count;
    }

    /**
      * Returns the texts of the value formats of a category, or of all
      * categories when <code>category</code> is 0.
      */
    public String[] getValueFormats(int category, BasicLocaleInfo localeInfo)
    {

	ObjArray localObjArray = new ObjArray();
	int cnt = getValueFormatCount();
	for (int i = 0; i < cnt; i++)
	{
	    FormatOptions fmt = getValueFormatAt(i);
	    // Internal formats are never listed, and category 0 lists all the others.
	    if (fmt.isHidden())
		continue;
	    if ((category != 0) && (category != fmt.getType()))
		continue;
	    BaseFormat localBaseFormat = new BaseFormat();
	    fmt.formatTo(getGroup(), localeInfo, localBaseFormat);
	    localObjArray.add(localBaseFormat);
	}
        String[] arrayOfString = new String[localObjArray.count];
        for (int i = 0; i < arrayOfString.length; i++)
            arrayOfString[i] = localObjArray.items[i].toString();
      return arrayOfString;
    }

    public int getVersion()
    {
	return 150995245;
    }

    public String getVersionString()
    {
	String str = getGroup().getApplicationName();
	return RscBase.formatMessage(BookMessages.VERSION_TEXT, str, null, null);
    }

    /**
      * Returns a copy of the view information from the workbook.
      */
    public BookViewInfo getViewInfo()
    {
	BookViewInfo localBookViewInfo = new BookViewInfo(this, null);
	localBookViewInfo.copyFrom(bookViewInfo);
	return localBookViewInfo;
    }

    /**
      * Returns the working path of the book.
    */
    public String getWorkingPath()
    {
	return workingPath;
    }



    void incrementRef()
    {
	refCount = ((short)(refCount + 1));
    }

    /**
      * Reset members of the book to default values.
    */
    public void reset()
    {

	scheduleGCIfNeeded();
	readResults = new ReadResults(this);
	colWidthInTwips = false;
	recalcSuspended = false;
	autoRecalc = true;
	pendingInit = true;
	recalcOnLoad = true;
	iterationEnabled = false;
	dataSources = new DataSourceCollectionImpl(this);
	ignoreRefresh = false;
	// Defaults are 100 iterations and a maximum change of 0.001.
	iterationMax = 100;
	iterationMaxChange = 1.0E-3D;
	if (palette != null)
	    palette.reset();
	bookViewInfo.resetDefaults();
	// On a cleared book this appends sheet 0.
	addSheet(false);
	refreshAll();
    }

    /**
      * Reinitialize the book.
      * @param <code>paramBoolean</code> is true to also initialize the defaults, otherwise false.
      */
    public void reinitialize(boolean paramBoolean)
    {
	clear();
	reset();
	// With false, the tables stay as empty as clear() left them.
	if (paramBoolean)
	{
	    initDefaults();
	    refreshAll();
	}
    }

    /**
      * Reinitializes the book with defaults.
    */
    public void initBook()
    {
	reinitialize(true);
    }

    /**
      * Inserts one or more sheets starting at the specified index.
      * @param <code>paramInt1</code> is the index of the beginning sheet.
      * @param <code>paramInt2</code> is number of sheets to insert.
      */
    public void insertSheets(int paramInt1, int paramInt2) throws F1Exception
    {
	insertSheetsWith(paramInt1, paramInt2, null);
    }

    public void insertSheetsWith(int paramInt1, int paramInt2, FixupContext paramFixupContext) throws F1Exception
    {
	int i = paramInt1;
	int j = paramInt1 + paramInt2 - 1;
	// The index may equal the sheet count, which appends. At most 32768 sheets are allowed in
	// total, with the last new index at most 32767. Example: inserting 2 at index 3 of 3 sheets
	// gives j = 4.
	if ((paramInt1 < 0) || (paramInt1 > getSheetCount()) || (paramInt2 < 1) || (j > 32767) || (getSheetCount() + paramInt2 > 32768))
	    throw new F1Exception((short)2);
	CalcEngine localCalcEngine = getCalcEngine();
	localCalcEngine.checkSupBooks();
	super.insertSlots(paramInt1, paramInt2);
	for (int k = i; k <= j; k++)
	{
	    SheetImpl localSheet = newSheet(k);
	    ((ObjArray)this).items[k] = localSheet;
	    localSheet.reset(true);
	}
	localCalcEngine.fixupSheets(this, i, j, paramInt2, paramFixupContext);
	refreshSheets(512);
    }

    void markModified(int paramInt)
    {
	notifyChanged(paramInt, 63, 0, 0, 0, 32767, 1073741823, 32767);
    }

    void markDirty(int paramInt1, int paramInt2)
    {
	notifyChanged(paramInt1, paramInt2, 0, 0, 0, 32767, 1073741823, 32767);
    }

    void notifyChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
    {
	// Bit 0x80 resets every sheet's dirty range first. Bits 0x2 and 0x8 add 64 and 128 to the
	// second mask before listeners are told.
	if ((paramInt1 & 0x80) != 0)
	    clearSheetRanges();
	if ((paramInt1 & 0x2) != 0)
	    paramInt2 |= 64;
	if ((paramInt1 & 0x8) != 0)
	    paramInt2 |= 128;
	notifyModified(paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6, paramInt7, paramInt8);
    }

    void refreshAll()
    {
	markDirty(-1, 255);
    }

    void invalidateOrder()
    {
	// Transient books never reach the calc engine here.
	if ((!transientBook) && (cache.m_calcEngine != null))
	{
	    cache.m_calcEngine.invalidateOrder(this);
	}
    }

    /**
      * Marks the book objects for recalculation.
    */
    public void invalidateRecalc()
    {
	if ((!transientBook) && (cache.m_calcEngine != null))
	    cache.m_calcEngine.invalidateRecalc(this);
    }

    void clearSheetRanges()
    {
	for (int i = 0; i < getSheetCount(); i++)
	    sheets[i].updateDirtyRange(0, 1073741823);
    }

    void refreshSheets(int paramInt)
    {
	// Sheet numbers are renumbered to match positions after inserts and deletes.
	for (int i = 0; i < getSheetCount(); i++)
	    sheets[i].index = i;
	markDirty(4, paramInt);
	invalidateOrder();
	markChanged(false);
    }

    /**
      * Makes the cache rebuild its list of external book references.
      */
    public void invalidateSupBooks()
    {
	if (!transientBook)
	    cache.invalidateSupBooks();
    }

    public boolean isLoading()
    {
	return true;
    }

    /**
      * Returns whether the book's calculations are performed automatically.
      * @see #setAutoRecalc
      *
    */
    public boolean isAutoRecalc()
    {
	return autoRecalc;
    }

    public boolean isColWidthInTwips()
    {
	return colWidthInTwips;
    }

    public boolean isGCScheduled()
    {
	return gcScheduled;
    }

    /**
      * Whether changes to a range check that they take array formulas whole (error 49); the
      * transient copies kept for undo and transactions are filled from checked books.
      */
    boolean isArrayCheckEnabled()
    {
	return !transientBook;
    }

    /**
      * Returns true if iterative calculations are enabled, otherwise false.
      */
    public boolean isIterationEnabled()
    {
	return iterationEnabled;
    }

    /**
      * Returns whether calculations use values at their displayed precision.
      */
    public boolean isPrecisionAsDisplayed()
    {
	return precisionAsDisplayed;
    }

    public boolean isReportInfo()
    {
	if (reportInfo == null)
	    return false;
	return true;
    }

    public DefinedName getOrCreateDefinedName(int paramInt)
    {
	DefinedName localDefinedName = getDefinedNameAt(paramInt);
	if (localDefinedName == null)
	{
	    // a name read before the names below it (a formula's reference) stays in the list
	    definedNames.ensure(paramInt + 1, true);
	    ObjArray localObjArray = definedNames;
	    localDefinedName = new DefinedName(this);
	    localObjArray.items[paramInt] = localDefinedName;
	}
	return localDefinedName;
    }

    public FontSpec getOrCreateFont(int paramInt)
    {
	FontSpec localFontSpec = getFontAt(paramInt);
	if (localFontSpec == null)
	{
	    // makes index paramInt valid before the slot is filled; a list already longer (a file's
	    // fonts past the skipped index 4) keeps its fonts
	    fonts.ensure(paramInt + 1, true);
	    ObjArray localObjArray = fonts;
	    localFontSpec = new FontSpec();
	    localObjArray.items[paramInt] = localFontSpec;
	}
	return localFontSpec;
    }

    /**
     * Gets or creates the specified sheet.
    */
    protected SheetImpl getOrCreateSheet(int i)
    {
	// Appends default sheets until index i exists.
	while (getSheetCount() <= i)
	    addSheet(false);

	return sheets[i];
    }

    public CellFormula getOrCreateStyle(int paramInt)
    {
	CellFormula localCellFormula = getStyleAt(paramInt);
	if (localCellFormula == null)
	{
	    styles.setSize(paramInt + 1, true);
	    ObjArray localObjArray = styles;
	    localCellFormula = new CellFormula();
	    localObjArray.items[paramInt] = localCellFormula;
	}
	return localCellFormula;
    }

    public FormatOptions getOrCreateValueFormat(int paramInt1, int paramInt2, boolean paramBoolean)
    {
	FormatOptions localFormatOptions = getValueFormatAt(paramInt1);
	if (localFormatOptions == null)
	{
	    valueFormats.ensure(paramInt1 + 1, true);
	    ObjArray localObjArray = valueFormats;
	    localFormatOptions = new FormatOptions(paramInt2, paramBoolean);
	    localObjArray.items[paramInt1] = localFormatOptions;
	}
	else if (localFormatOptions.getType() == 9)
	{
	    // An existing category 9 entry adopts the requested id and hidden flag; other existing
	    // entries are returned unchanged.
	    localFormatOptions.id = paramInt2;
	    localFormatOptions.hidden = paramBoolean;
	}
	return localFormatOptions;
    }

    /** Compares the parser's text with the book name, ignoring path parts when asked to. */
    boolean parseName(FormatParser paramFormatParser,  boolean paramBoolean)
    {
	boolean bool = false;
	// An empty book name never matches.
	if (name.length() != 0)
	{
	    int i = paramFormatParser.pos;
	    FormatParser localFormatParser = group.getStringParser(name);
	    stripPath(paramFormatParser);
	    stripPath(localFormatParser);
	    // With paramBoolean, when both texts had a path, the full texts including the paths are
	    // compared instead.
	    if ((paramBoolean) && (paramFormatParser.pos > i) && (localFormatParser.pos > 0))
	    {
		paramFormatParser.pos = i;
		localFormatParser.pos = 0;
	    }
	    bool = paramFormatParser.sameContent(localFormatParser);
	    group.release(localFormatParser);
	    // The caller's parser position is always restored.
	    paramFormatParser.pos = i;
	}
	return bool;
    }

    public void markChanged(boolean paramBoolean)
    {
	// modifiedCount always counts the change, but only true notifies listeners.
	modifiedCount += 1;
	if (paramBoolean)
	    markModified(0);
    }

    CellStyle addFormat(CellStyle paramCellStyle) throws F1Exception
    {
	paramCellStyle = (CellStyle)cellFormats.intern(paramCellStyle);
	return paramCellStyle;
    }

    protected Obj[] newArray(int paramInt)
    {
	return new SheetImpl[paramInt];
    }

    protected SheetImpl newSheet(int paramInt)
    {
	return new SheetImpl(this, paramInt, transientBook);
    }

    public void endRecalc2(boolean paramBoolean)
    {
	if (isGCScheduled())
	{
	    // With false, array formulas are recalculated before the rows of conditional formats
	    // are repainted.
	    if (!paramBoolean)
		recalcArrayFormulas();
	    int i = getSheetCount();
	    while (i-- > 0)
	    {
		SheetImpl localSheet = sheets[i];
		int j = localSheet.getConditionalFormatCount();
		while (j-- > 0)
		    localSheet.repaintConditionalFormat(localSheet.getConditionalFormat(j));
	    }
	    for (i = 0; i < bookListenerCount; i++)
		bookListeners[i].endRecalc(paramBoolean);
	}
    }

    void invalidateObject2(GRObject paramGRObject, boolean paramBoolean1, boolean paramBoolean2)
    {
	if (isGCScheduled())
	    for (int i = 0; i < bookListenerCount; i++)
		bookListeners[i].invalidateObject(paramGRObject, paramBoolean1, paramBoolean2);
    }

    /** Sheet has invalidated some objects - update viewer */
    void invalidateSheetObjects(SheetImpl paramSheet, boolean paramBoolean1, boolean paramBoolean2)
    {
	if (isGCScheduled())
	    for (int i = 0; i < bookListenerCount; i++)
		bookListeners[i].invalidateObjects(paramSheet, paramBoolean1, paramBoolean2);
    }

    void notifyModified(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
    {
	// Listeners hear of changes only while isGCScheduled() is true.
	if (isGCScheduled())
	    for (int i = 0; i < bookListenerCount; i++)
		bookListeners[i].modified(paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6, paramInt7, paramInt8);
    }

    void objectChanged(GRObject paramGRObject)
    {
	if (isGCScheduled())
	    for (int i = 0; i < bookListenerCount; i++)
		bookListeners[i].objectValueChanged(paramGRObject);
    }

    public void startRecalc2()
    {
	if (isGCScheduled())
	    for (int i = 0; i < bookListenerCount; i++)
		bookListeners[i].startRecalc();
    }

    short validationFailed2(SheetImpl paramSheet, int paramInt1, int paramInt2, short paramShort, BaseFormat paramBaseFormat1, BaseFormat paramBaseFormat2)
    {
	if (isGCScheduled())
	    for (int i = 0; i < bookListenerCount; i++)
		paramShort = bookListeners[i].validationFailed(paramSheet, paramInt1, paramInt2, paramShort, paramBaseFormat1, paramBaseFormat2);
	return paramShort;
    }

    public void initDefaults()
    {
	ExtendedLocaleInfo localExtendedLocaleInfo = group.getExtendedLocaleInfo();
	scheduleGCIfNeeded();
	// Five fonts are kept, and only fonts without a name are initialized, at size 200 in the
	// locale's sans-serif document font. Bit 0x2 of defaultFontStyles feeds the first style flag
	// and bit 0x1 the second; font 4 is marked dirty.
	fonts.ensure(5, true);
	for (int i = 0; i < 5; i++)
	{
	    FontSpec localFontSpec = getOrCreateFont(i);
	    if (localFontSpec.getName() == null)
	    {
	        int k = getGroup().getUILocale();
		localFontSpec.set(200, Locale.s_localeInfoFactory.getDocFontSansSerif(k), (defaultFontStyles[i] & 0x2) != 0, (defaultFontStyles[i] & 0x1) != 0);
	    }
	    if (i == 4)
		localFontSpec.dirty = true;
	}
	int j = localExtendedLocaleInfo.m_valueFormats.length;
	valueFormats.ensure(j, true);

	BaseFormat localBaseFormat1 = new BaseFormat();
	for (int i = 0; i < j; i++)
	{
	    localBaseFormat1.setText(localExtendedLocaleInfo.m_valueFormats[i]);
	    FormatOptions localFormatOptions1 = getValueFormatAt(i);
	    // Only the first 27 value formats have ids in builtinFormatIds; later ones get id 0.
	    short s = i < builtinFormatIds.length ? builtinFormatIds[i] : 0;
	    boolean bool = localExtendedLocaleInfo.m_valueFormatHidden[i];
	    FormatOptions localFormatOptions2;
	    // An existing entry of category 9 is reused in place and takes the new id and hidden flag.
	    if ((localFormatOptions1 != null) && (localFormatOptions1.getType() == 9))
	    {
		localFormatOptions2 = localFormatOptions1;
		localFormatOptions1.id = s;
		localFormatOptions2.hidden = bool;
	    }
	    else
	    {
		localFormatOptions2 = new FormatOptions(s, bool);
	    }
	    localFormatOptions2.currency = localExtendedLocaleInfo.m_valueFormatIsCurrency[i];
	    localFormatOptions2.parse(group, localBaseFormat1, null, Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 1610612736, 1610612736));
	    // When a different format already sits at slot i, the new one takes the slot and the old
	    // one is appended at the end of the table, where it stays reachable.
	    if (localFormatOptions1 != localFormatOptions2)
		if (localFormatOptions1 != null)
		{
		    if (!localFormatOptions1.equals(localFormatOptions2))
		    {
			valueFormats.items[i] = localFormatOptions2;
			valueFormats.add((Obj)localFormatOptions1);
		    }
		}
		else
		{
		    valueFormats.items[i] = localFormatOptions2;
		}
	}
	if (getStyleCount() < 1)
	{
	    styles.setSize(1, true);
	    ObjArray localObjArray = styles;
	    CellFormula localCellFormula = new CellFormula();
	    localObjArray.items[0] = localCellFormula;
	}
	// 21 cell formats are kept, and only empty slots are filled. In init, formats 0..15 get true
	// for the first of the two index-based flags and 16..20 for the second.
	cellFormats.ensure(21, true);
	for (int i = 0; i < 21; i++)
	    if (cellFormats.formats[i] == null)
	    {
		CellStyle localCellStyle = new CellStyle();
		localCellStyle.init(getDefaultFont(), getDefaultValueFormat(), getDefaultStyle(), true, false, true, false, 4095, null, (short)0, false, (short)2, (short)0, false, (short)0, i <= 15, i >= 16, true, true, true, true, 0, 1, 0);
		switch (i)
		{
		// Case 15 falls through into case 0 on purpose: neither applies anything. Format 15 is
		// additionally no style record and has format 0 as parent.
		case 15:
		    localCellStyle.styleRecord = false;
		    localCellStyle.parent = cellFormats.formats[0];
		case 0:
		    localCellStyle.applyPattern = false;
		    localCellStyle.applyBorder = false;
		    localCellStyle.applyAlignment = false;
		    localCellStyle.applyFont = false;
		    localCellStyle.applyValueFormat = false;
		    break;
		case 1:
		case 2:
		    localCellStyle.setFont(getFontAt(1));
		    break;
		case 3:
		case 4:
		    localCellStyle.setFont(getFontAt(2));
		    break;
		// Formats 16..20 need value formats 43, 41, 44, 42 and 9. getValueFormatAt returns null
		// for any index past the locale's count.
		case 16:
		    localCellStyle.setValueFormat(getValueFormatAt(43));
		    break;
		case 17:
		    localCellStyle.setValueFormat(getValueFormatAt(41));
		    break;
		case 18:
		    localCellStyle.setValueFormat(getValueFormatAt(44));
		    break;
		case 19:
		    localCellStyle.setValueFormat(getValueFormatAt(42));
		    break;
		case 20:
		    localCellStyle.setValueFormat(getValueFormatAt(9));
		}
		cellFormats.setFormula(i, localCellStyle);
	    }
	if (getSheetCount() < 1)
	    addSheet(false);
	for (int i = 0; i < getSheetCount(); i++)
	{
	    sheets[i].initDefaultFormat();
	    sheets[i].m_rowInfo.invalidate();
	    sheets[i].m_colInfo.invalidate();
	}
	// Sets gcScheduled again after scheduleGCIfNeeded cleared it at the start.
	checkGC();
    }

    void clearCaches(SheetCopier paramSheetCopier)
    {
	if (paramSheetCopier.needsDuplicate())
	{
	    definedNames.detach();
	    fonts.detach();
	    valueFormats.detach();
	    styles.detach();
	    cellFormats.detach();
	}
    }

    SheetCopier createCopyContext(SheetImpl paramSheet1, SheetImpl paramSheet2)
    {
	SheetCopier localSheetCopier = new SheetCopier(paramSheet1, paramSheet2);
	clearCaches(localSheetCopier);
	return localSheetCopier;
    }

    /**
      * Reads a file or stream into this book. Compound documents, BIFF
      * streams and plain or Unicode text are recognized by their first bytes.
      * @param <code>paramRandomAccessSource</code> is the file or stream.
      * @param <code>paramReadParams</code> is how to read
    */
    public ReadResults readBook(RandomAccessSource paramRandomAccessSource, ReadParams paramReadParams)
	throws Exception
    {
	// The caller's results are kept so that any exception can put them back. The read itself fills
	// a fresh copy.
	ReadResults localReadResults1 = readResults;
	readResults = new ReadResults(localReadResults1, true);
	try
	{
	    // 20 bytes is the most the header checks use: 5 first bytes, then 7 more, then 8 more when
	    // longHeader is set (5 + 7 + 8 = 20).
	    byte[] arrayOfByte = new byte[20];
	    boolean invalid = false;
	    boolean bofComplete = false;
	    // Only five bytes are read up front. Fewer than five skips every workbook check and goes
	    // straight to the text path.
	    int i1 = paramRandomAccessSource.read(arrayOfByte, 0, 5);
	    boolean longHeader = false;
	    detect:
	    {
		if (i1 == 5)
		{
		    if (OleStorage.isOleFile(arrayOfByte, 5))
		    {
			// A source that cannot seek is wrapped in a MemoryBuffer together with the bytes
			// already read, because the workbook reader starts again at offset 0.
			if (!paramRandomAccessSource.isSeekable())
			    paramRandomAccessSource = new MemoryBuffer(arrayOfByte, 5, paramRandomAccessSource);
			paramRandomAccessSource.seek(0L);
			String configFile = paramReadParams.dataConfigFile;
			Properties config = paramReadParams.dataConfig;
			boolean hasConfig = (configFile != null) || (config != null);
			// When a data configuration is supplied, refreshes are suppressed while the reader
			// runs, and the earlier setting is restored afterwards.
			boolean savedIgnoreRefresh = ignoreRefresh;
			if (hasConfig)
			    setIgnoreRefresh(true);
			short fileType = new WorkbookReader(this, paramRandomAccessSource, paramReadParams).readWorkbook();
			if (hasConfig)
			{
			    setIgnoreRefresh(savedIgnoreRefresh);
			    if (configFile != null)
			    {
				// A configuration file takes the place of paramReadParams.dataConfig. If the file
				// cannot be loaded, config stays null and no configuration is applied at all.
				config = null;
				try
				{
				    config = DataConfigLoader.loadProperties(configFile);
				}
				catch (IOException localIOException)
				{
				    // an unreadable configuration file is skipped
				}
				if (config != null)
				{
				    File localFile = new File(configFile);
				    // The placeholder "mergefile.dir" is replaced by the absolute parent directory
				    // of the configuration file.
				    DataConfigLoader.replacePlaceholder(config, new File(localFile.getAbsolutePath()).getParent(), "mergefile.dir");
				}
			    }
			    if (config != null)
			    {
				DataConfigLoader.applyDataConfig(config, this, ignoreRefresh);
				readResults.modified = true;
			    }
			}
			readResults.fileType = fileType;
			refreshAll();
			return readResults;
		    }
		    boolean isVersion7 = false;
		    if (arrayOfByte[0] == 9)
		    {
			bof:
			{
			    if (arrayOfByte[1] == 0)
			    {
				boolean seven = arrayOfByte[2] == 7;
				longHeader = seven;
				isVersion7 = seven;
				// bofComplete means the first header was fully checked here. longHeader means four
				// more header bytes follow, so nine bytes in all must have been read.
				if ((seven || (longHeader = arrayOfByte[2] == 6) || arrayOfByte[2] == 5) && arrayOfByte[3] == 5 && arrayOfByte[4] == 0)
				{
				    bofComplete = true;
				    if (longHeader && (i1 += paramRandomAccessSource.read(arrayOfByte, 5, 4)) != 9)
				    {
					invalid = true;
					break detect;
				    }
				    break bof;
				}
			    }
			    if (arrayOfByte[1] != 8 || arrayOfByte[2] != 16 && arrayOfByte[2] != 8 || arrayOfByte[3] != 0 || arrayOfByte[4] != 0)
			    {
				// When the first five bytes match neither header form, five more are read. One
				// ten-byte pattern is rejected with error 12 and a resource message; anything else
				// goes on to the text path.
				if ((i1 += paramRandomAccessSource.read(arrayOfByte, 5, 5)) == 10 && arrayOfByte[0] == 9 && arrayOfByte[1] == 4 && arrayOfByte[2] == 6
					&& arrayOfByte[3] == 0 && arrayOfByte[6] == 16)
				{
				    Group localGroup = getGroup();
				    throw new F1Exception((short)12, Resources.getResources(localGroup, localGroup == null ? 0 : localGroup.getUILocale()).getString(5));
				}
				break detect;
			    }
			    // This form needs seven more bytes at offset i1, and their first three must match.
			    // With longHeader, eight further bytes are required as well.
			    if (paramRandomAccessSource.read(arrayOfByte, i1, 7) != 7)
			    {
				invalid = true;
				break detect;
			    }
			    if (arrayOfByte[i1] != (byte)(longHeader ? 6 : 5) || arrayOfByte[i1 + 1] != 5 || arrayOfByte[i1 + 2] != 0)
			    {
				invalid = true;
				break detect;
			    }
			    i1 += 7;
			    if (longHeader)
			    {
				if (paramRandomAccessSource.read(arrayOfByte, i1, 8) != 8)
				{
				    invalid = true;
				    break detect;
				}
				i1 += 8;
			    }
			}
			// failed stays true until the record reader returns. The finally then reinitializes
			// the book with defaults and keeps its new readResults, so the outer catch puts back
			// those rather than the ones from before the read.
			boolean failed = true;
			try
			{
			    // The book is emptied without defaults before the record reader fills it.
			    reinitialize(false);
			    // Only a partly checked header needs the bytes read so far put back in front of a
			    // source that cannot seek. After a complete check the source is passed on as it
			    // is, with bofComplete set.
			    if (!bofComplete && !paramRandomAccessSource.isSeekable())
				paramRandomAccessSource = new MemoryBuffer(arrayOfByte, i1, paramRandomAccessSource);
			    if (paramRandomAccessSource.isSeekable())
				paramRandomAccessSource.seek(0L);
			    String configFile = paramReadParams.dataConfigFile;
			    Properties config = paramReadParams.dataConfig;
			    boolean hasConfig = (configFile != null) || (config != null);
			    boolean savedIgnoreRefresh = ignoreRefresh;
			    // The data configuration is honoured on this path only when isVersion7 was set by
			    // the header check.
			    if (isVersion7 && hasConfig)
				setIgnoreRefresh(true);
			    short fileType = new SheetRecordReader(this, paramRandomAccessSource, bofComplete, longHeader, isVersion7, paramReadParams).readRecords();
			    if (isVersion7 && hasConfig)
			    {
				setIgnoreRefresh(savedIgnoreRefresh);
				if (configFile != null)
				{
				    config = null;
				    try
				    {
					config = DataConfigLoader.loadProperties(configFile);
				    }
				    catch (IOException localIOException)
				    {
					// an unreadable configuration file is skipped
				    }
				    if (config != null)
				    {
					File localFile = new File(configFile);
					DataConfigLoader.replacePlaceholder(config, new File(localFile.getAbsolutePath()).getParent(), "mergefile.dir");
				    }
				}
				if (config != null)
				{
				    DataConfigLoader.applyDataConfig(config, this, ignoreRefresh);
				    readResults.modified = true;
				}
			    }
			    readResults.fileType = fileType;
			    refreshAll();
			    failed = false;
			    return readResults;
			}
			finally
			{
			    if (failed)
			    {
				reinitialize(true);
				localReadResults1 = readResults;
			    }
			}
		    }
		}
	    }
	    // Not a workbook: read it as text
	    boolean unicode = true;
	    // FF FE is the little-endian UTF-16 byte order mark and FE FF the big-endian one. Either
	    // mark switches paramReadParams to the matching code page and skips the control character
	    // check.
	    if ((arrayOfByte[0] == -1) && (arrayOfByte[1] == -2))
	    {
		readResults.codePage = 1200;
		paramReadParams = new ReadParams(1200);
	    }
	    else if ((arrayOfByte[0] != -2) || (arrayOfByte[1] != -1))
	    {
		unicode = false;
		// Without a byte order mark, every byte read so far must be a tab, LF, CR, or at least a
		// space. Only those first i1 bytes are inspected.
		for (int i4 = 0; i4 < i1; i4++)
		{
		    char c1 = (char)(arrayOfByte[i4] & 0xFF);
		    if (c1 < ' ')
			switch (c1)
			{
			case '\t':
			case '\n':
			case '\r':
			    break;
			default:
			    invalid = true;
			    break;
			}
		}
	    }
	    else
	    {
		readResults.codePage = 1201;
		paramReadParams = new ReadParams(1201);
	    }
	    if (invalid)
		throw new F1Exception((short)12);
	    // When nothing was read, the book is left as it was and only the file type is reported.
	    if (i1 > 0)
	    {
		if (paramRandomAccessSource.isSeekable())
		{
		    paramRandomAccessSource.seek(0L);
		}
		else if (i1 >= 0)
		{
		    paramRandomAccessSource = new MemoryBuffer(arrayOfByte, i1, paramRandomAccessSource);
		}
		CodePageReader localTextReader = new CodePageReader();
		// The book is reinitialized with defaults before import. Imported text always lands on
		// sheet 0, starting at row 0, column 0.
		reinitialize(true);
		localTextReader.open(paramRandomAccessSource, (short)paramReadParams.codePage);
		sheets[0].importText(new RangeRef(0, 0), localTextReader, false);
	    }
	    readResults.fileType = unicode ? (short)15 : (short)3;
	    return readResults;
	}
	catch (Exception localException)
	{
	    readResults = localReadResults1;
	    throw localException;
	}
    }

    /**
      * Reads the contents of the stream into the book.
      * @param paramInputStream contains the contents being read in.
    */
    public short read(InputStream paramInputStream)
	throws IOException, F1Exception
    {
	return read(paramInputStream, new ReadParams()).getFileType();
    }

    /**
      * Reads the contents of the stream into the book using the specified parameters.
      * @param <code>paramInputStream</code> contains the contents being read in.
      * @param <code>paramReadParams</code> are the read parameters.
      *
    */
    public ReadResults read(InputStream paramInputStream, ReadParams paramReadParams)
	throws IOException, F1Exception
    {
	return readWithHandling(new InputStreamSource(paramInputStream), paramReadParams);
    }

    /**
      * Reads a stream into the book.
      */
    public short read(InputStream paramInputStream, short paramShort)
	throws IOException, F1Exception
    {
	// The code page is masked to 0..65535, so (short)-1 gives 65535.
	return readWithHandling(new InputStreamSource(paramInputStream), new ReadParams(paramShort & 0xFFFF)).getFileType();
    }

    /**
      * Read a file into this book.
      * @param <code>paramString</code> is name of the file.
      */
    public short read(String paramString)
	throws IOException, F1Exception
    {
	return read(paramString, new ReadParams()).getFileType();
    }

    /**
      * Read a file into the workbook, using the specified parameters.
      * @param <code>paramString</code> is name of the file.
      * @param paramReadParams are the read parameters.
    */
    public ReadResults read(String paramString, ReadParams paramReadParams)
	throws IOException, F1Exception
    {
	File localFile = new File(paramString);
	SeekableFile localSeekableFile = new SeekableFile(localFile, "r");
	ReadResults localReadResults1;
	try
	{
	    // workingPath is set before reading, so it changes even when the read fails.
	    workingPath = new File(localFile.getAbsolutePath()).getParent();
	    readWithHandling(localSeekableFile, paramReadParams);
	    // readOnly reflects whether the file can be written.
	    readResults.readOnly = (!localFile.canWrite());
	    localReadResults1 = readResults;
	}
	finally
	{
	    localSeekableFile.close();
	}

	return localReadResults1;
    }

    /**
      * Read contents from a byte array into a workbook.
      * @param <code>paramArrayOfByte</code> are the contents of a file in array form.
      */
    public short read(byte[] paramArrayOfByte)
	throws F1Exception
    {
	return read(paramArrayOfByte, new ReadParams()).getFileType();
    }

    /**
      * Read contents from a byte array into a workbook, using the specified parameters.
      * @param <code>paramArrayOfByte</code> are the contents of a file in array form.
      * @param <code>paramReadParams</code> are the read parameters.
      */
    public ReadResults read(byte[] paramArrayOfByte, ReadParams paramReadParams)
	throws F1Exception
    {
	try
	{
	    return readBook(new MemoryBuffer(paramArrayOfByte), paramReadParams);
	}
	catch (F1Exception localF1Exception)
	{
	    throw localF1Exception;
	}
	catch (Error localError)
	{
	    throw localError;
	}
	catch (Exception localException)
	{
	    // Exceptions other than F1Exception become error 12 carrying the original message; Errors
	    // pass unchanged.
	    throw new F1Exception((short)12, localException.getMessage());
	}
    }

    public short readFromBlob(byte[] paramArrayOfByte)
	throws IOException, F1Exception
    {
	return read(paramArrayOfByte);
    }

    public ReadResults readFromBlob(byte[] paramArrayOfByte, ReadParams paramReadParams)
	throws IOException, F1Exception
    {
	return read(paramArrayOfByte, paramReadParams);
    }

    public ReadResults readWithHandling(RandomAccessSource paramRandomAccessSource, ReadParams paramReadParams)
	throws IOException, F1Exception
    {
	try
	{
	    return readBook(paramRandomAccessSource, paramReadParams);
	}
	catch (IOException localIOException)
	{
	    throw localIOException;
	}
	catch (F1Exception localF1Exception)
	{
	    throw localF1Exception;
	}
	catch (Error localError)
	{
	    throw localError;
	}
	catch (RuntimeException localRuntimeException)
	{
	    throw localRuntimeException;
	}
	catch (Exception localException)
	{
	    // Checked exceptions other than IOException and F1Exception become an IOException carrying
	    // only the message.
	    throw new IOException(localException.getMessage());
	}
    }

    /**
      * Recalculates the book.
      */
    public void recalc()
	throws F1Exception
    {
	try
	{
	    invalidateRecalc();
	    if (cache.m_calcEngine == null)
		return;
	    cache.m_calcEngine.recalc(this, false, true);
	}
	catch (InterruptedException localInterruptedException)
	{
	    // an interrupted recalc is abandoned
	}
    }

    void recalcArrayFormulas()
    {
	try
	{
	    for (int i = getSheetCount(); i-- > 0; )
		if (sharedFormulas.startLeft(sheets[i].grObjects))
		    do
		    {
			sharedFormulas.current.prepareUpdate();
		    }
		    while (sharedFormulas.advanceLeft());
	}
	catch (F1Exception localF1Exception)
	{
	    // failures leave the remaining objects unchanged
	}
    }

    /**
      * Removes a BookListener object from the array of book listeners.
    */
    public void removeBookListener(BookListener paramBookListener)
    {
	// The listener is also forgotten as the cache's current listener.
	if (cache.currentBookListener == paramBookListener)
	    cache.currentBookListener = null;
	// Every entry equal to the listener is removed, and one reference is released per entry
	// removed.
	int i = 0;
	for (int j = 0; j < bookListenerCount; j++)
	    if (bookListeners[j] != paramBookListener)
		bookListeners[(i++)] = bookListeners[j];
	while (bookListenerCount > i)
	{
	    bookListenerCount -= 1;
	    releaseRef();
	}
    }

    void removeFileListener(BookListener2 paramBookListener2)
    {
	// Needs addFileListener to have run once, since fileListeners is null before that.
	fileListeners.removeElement(paramBookListener2);
    }

    void scheduleGCIfNeeded()
    {
	// The listener notifications below fire only while gcScheduled is true, so clearing it here
	// silences them until checkGC sets it again.
	if ((gcScheduled) && (cache.m_calcEngine != null))
	    cache.m_calcEngine.scheduleGC();
	gcScheduled = false;
    }

    public void run() {}

    void scheduleGC()
    {
	cache.scheduleGC();
    }

    public void setAutoRecalc(boolean paramBoolean)
    {
	markChanged(true);
	autoRecalc = paramBoolean;
	recalcIfNeeded(true);
    }

    public void setColWidthInTwips(boolean paramBoolean)
    {
	// Does nothing when the setting is unchanged. Otherwise each sheet's default, standard and
	// block column widths are converted with that sheet's AxisMetrics.
	if (paramBoolean != colWidthInTwips)
	{
	    colWidthInTwips = paramBoolean;
	    for (int i = 0; i < getSheetCount(); i++)
	    {
		SheetImpl localSheet1 = sheets[i];
		AxisMetrics localAxisMetrics = new AxisMetrics(localSheet1, localSheet1.viewSettings, localSheet1.viewSettings, false, getTextLayout());
		localSheet1.m_colInfo.defaultSize = ((short)localAxisMetrics.convertLength(localSheet1.m_colInfo.defaultSize, paramBoolean));
		localSheet1.m_colInfo.standardWidth = ((short)localAxisMetrics.convertLength(localSheet1.m_colInfo.standardWidth, paramBoolean));
		for (ColumnBlock localColumnBlock = localSheet1.m_colInfo.head; localColumnBlock != null; localColumnBlock = localColumnBlock.next)
		    localColumnBlock.size = localAxisMetrics.convertLength(localColumnBlock.size, paramBoolean);
	    }
	    markModified(128);
	}
    }

    public void setDefaultFont(String paramString, int paramInt)
    {
	setDefaultFontStyle(paramString, paramInt, 0);
    }

    public void setDefaultFontStyle(String paramString, int paramInt1, int paramInt2)
    {
	// Needs font 0 to exist, as it does after initDefaults; getFontAt returns null on an empty
	// table.
	FontSpec localFontSpec = getFontAt(0);
	// A default row height that follows its contents keeps its proportion to the default font.
	for (int i = 0; i < getSheetCount(); i++)
	    if (sheets[i].m_rowInfo.autoSize)
		sheets[i].m_rowInfo.setDefaultSize((sheets[i].m_rowInfo.defaultSize * paramInt1 + localFontSpec.getSize() / 2) / localFontSpec.getSize(), true);
	localFontSpec.setName(paramString);
	localFontSpec.setSize((short)paramInt1);
	localFontSpec.setExtra(paramInt2);
	recalcArrayFormulas();
	markModified(144);
    }

    public void setDefinedNameValue(SheetImpl paramSheet1, SheetImpl paramSheet2, int paramInt1, int paramInt2, String paramString1, String paramString2, BasicLocaleInfo paramBasicLocaleInfo)
	throws F1Exception
    {
	setDefinedNameValue(paramSheet1, paramSheet2, paramInt1, paramInt2, paramString1, paramString2, paramBasicLocaleInfo, false);
    }

    public void setDefinedNameValue(SheetImpl paramSheet1, SheetImpl paramSheet2, int paramInt1, int paramInt2, String paramString1, String paramString2, BasicLocaleInfo paramBasicLocaleInfo, boolean paramBoolean)
	throws F1Exception
    {
	    // An existing typed name keeps its transient flag and value type. Otherwise the name is
	    // written untyped, not transient, with type 0.
	    boolean bool1 = false;
	    boolean bool2 = false;
	    short s = 0;
	    DefinedName localDefinedName = findDefinedNameIn(paramString1, paramSheet1);
	    if (localDefinedName != null)
	    {
		bool1 = localDefinedName.isTyped();
		if (bool1)
		{
		    bool2 = localDefinedName.isTransient();
		    s = localDefinedName.getValueType();
		}
	    }
	    setDefinedNameValue(paramSheet1, paramSheet2, paramInt1, paramInt2, paramString1, paramString2, paramBasicLocaleInfo, bool1, bool2, s, paramBoolean);
    }

    public void setDefinedNameValue(SheetImpl paramSheet1, SheetImpl paramSheet2, int paramInt1, int paramInt2, String paramString1, String paramString2, BasicLocaleInfo paramBasicLocaleInfo, boolean paramBoolean1, boolean paramBoolean2, short paramShort)
	throws F1Exception
    {
	    setDefinedNameValue(paramSheet1, paramSheet2, paramInt1, paramInt2, paramString1, paramString2, paramBasicLocaleInfo, paramBoolean1, paramBoolean2, paramShort, false);
    }

    public void setDefinedNameValue(SheetImpl paramSheet1, SheetImpl paramSheet2, int paramInt1, int paramInt2, String paramString1, String paramString2, BasicLocaleInfo paramBasicLocaleInfo, boolean paramBoolean1, boolean paramBoolean2, short paramShort, boolean paramBoolean3)
	throws F1Exception
    {
	// bool marks a name created by this call. While it is true, the finally deletes the name
	// again, so a formula that fails leaves no half-made name behind.
	boolean bool = false;
	// typed names must hold a value of their type
	if (paramBoolean1)
	{
	    FormatParser localFormatParser = group.getStringParser(paramString2);
	    try
	    {
		// Types 3 and 5 need a number written with the locale's thousands and decimal separators,
		// with no text left over.
		if ((paramShort == 3) || (paramShort == 5))
		{
		    CharSymbol localCharSymbol1 = paramBasicLocaleInfo.m_ctThousandsSeparator;
		    CharSymbol localCharSymbol2 = paramBasicLocaleInfo.m_ctDecimalSeparator;
		    if ((!localFormatParser.readNumber(localCharSymbol1.weight, localCharSymbol2.weight)) || (localFormatParser.pos < localFormatParser.length))
			throw new F1Exception((short)73);
		}
		else
		{
		    if (paramShort == 2)
		    {
			// Type 2 must be a boolean with nothing after it.
			if ((!localFormatParser.readBoolean()) || (localFormatParser.pos < localFormatParser.length))
			    throw new F1Exception((short)73);
		    }
		    else if (paramShort == 4)
		    {
			DateTime localDateTime = new DateTime();
			// Type 4 accepts date text, which is replaced by its serial number written with the
			// locale decimal separator. It also accepts a plain number from 0 up to, but not
			// including, 2958466. The !(d >= 0) form also rejects NaN.
			if (!localDateTime.stringToDateTime(group, localFormatParser, null))
			{
			    FormatParser localNumberParser = group.getStringParser(paramString2);
			    try
			    {
				CharSymbol localCharSymbol3 = paramBasicLocaleInfo.m_ctThousandsSeparator;
				CharSymbol localCharSymbol4 = paramBasicLocaleInfo.m_ctDecimalSeparator;
				double d;
				if ((!localNumberParser.readNumber(localCharSymbol3.weight, localCharSymbol4.weight)) || (localNumberParser.pos < localNumberParser.length) || (!((d = localNumberParser.value) >= 0.0D)) || (!(d < 2958466.0D)))
				    throw new F1Exception((short)73);
			    }
			    finally
			    {
				group.release(localNumberParser);
			    }
			}
			else
			{
			    if (!localDateTime.dateTimeToNumber())
				throw new F1Exception((short)73);
			    BaseFormat localBaseFormat = new BaseFormat();
			    group.append(localDateTime.m_nNumber, localBaseFormat, paramBasicLocaleInfo.m_ctDecimalSeparator);
			    paramString2 = localBaseFormat.toString();
			}
		    }
		    else
		    {
			// Type 1 is text and is wrapped in double quotes unless it already starts and ends
			// with one. A lone " counts as both and stays unwrapped. Any other type fails with
			// error 72.
			if (paramShort != 1)
			    throw new F1Exception((short)72);
			if ((!paramString2.startsWith("\"")) || (!paramString2.endsWith("\"")))
			    paramString2 = new StringBuffer("\"").append(paramString2).append("\"").toString();
		    }
		}
	    }
	    finally
	    {
		group.release(localFormatParser);
	    }
	}
	// With no scope sheet, a prefix that names an existing sheet becomes the scope and is cut from
	// the name, as in indexOfDefinedName.
	if (paramSheet1 == null)
	{
	    FormatParser localFormatParser = group.getStringParser();
	    localFormatParser.setString(paramString1);
	    int i = localFormatParser.indexOf((short)33);
	    group.release(localFormatParser);
	    if ((i > 0) && ((paramSheet1 = findSheetByName(paramString1.substring(0, i))) != null))
		paramString1 = paramString1.substring(i + 1);
	}
	DefinedName localDefinedName = findDefinedNameIn(paramString1, paramSheet1);
	Formula localObject3 = null;
	if (localDefinedName == null)
	{
	    // paramBoolean3 set to true skips the name syntax check.
	    if ((!paramBoolean3) && (!DefinedName.isValidName(group, paramString1)))
		throw new F1Exception((short)31);
	    localDefinedName = new DefinedName(this);
	    localDefinedName.setName(paramString1, true);
	    localDefinedName.sheet = paramSheet1;
	    definedNames.add((Obj)localDefinedName);
	    bool = true;
	}
	else
	{
	    localObject3 = localDefinedName.formula;
	}
	try
	{
	    localDefinedName.setFormula(this, paramSheet2, paramInt1, paramInt2, paramString2, paramBasicLocaleInfo);
	    if (paramSheet1 != null)
	    {
		// A scoped name getting its first definition here shadows the book-level name of the same
		// text, so references to that book-level name are fixed up.
		int j = indexOfDefinedNameIn(localDefinedName.getNameText(), null);
		if ((j >= 0) && (localObject3 == null))
		{
		    CalcEngine localCalcEngine = getCalcEngine();
		    localCalcEngine.fixupRefsTo(getDefinedNameAt(j));
		}
	    }
	    localDefinedName.typed = paramBoolean1;
	    localDefinedName.transientName = paramBoolean2;
	    localDefinedName.valueType = paramShort;
	    bool = false;
	}
	finally
	{
	    if (bool)
		deleteDefinedName(paramString1);
	}
	invalidateSupBooks();
	invalidateOrder();
	// Garbage collection is scheduled once the old context has been replaced by a new one.
	if ((localObject3 != null) && (localObject3 != localDefinedName.formula))
	    scheduleGC();
	markChanged(true);
    }

    public void setDefinedName(String paramString1, String paramString2, int paramInt1, int paramInt2)
	throws F1Exception
    {
	Group localGroup = getGroup();
	setDefinedNameValue(null, null, paramInt1, paramInt2, paramString1, paramString2, Locale.s_localeInfoFactory.getBasicLocaleInfo(localGroup, 536870912, 536870912));
    }

    public void setDefinedName(String paramString1, String paramString2, int paramInt1, int paramInt2, boolean paramBoolean1, boolean paramBoolean2, short paramShort)
	throws F1Exception
    {
	Group localGroup = getGroup();
	setDefinedNameValue(null, null, paramInt1, paramInt2, paramString1, paramString2, Locale.s_localeInfoFactory.getBasicLocaleInfo(localGroup, 536870912, 536870912), paramBoolean1, paramBoolean2, paramShort);
    }

    public void setDefinedName(String paramString1, String paramString2, Sheet paramSheet, int paramInt1, int paramInt2)
	throws F1Exception
    {
	SheetImpl localSheet = (SheetImpl)paramSheet;
	Group localGroup = getGroup();
	setDefinedNameValue(null, localSheet, paramInt1, paramInt2, paramString1, paramString2, Locale.s_localeInfoFactory.getBasicLocaleInfo(localGroup, 536870912, 536870912));
    }

    public void setDefinedName(String paramString1, String paramString2, Sheet paramSheet, int paramInt1, int paramInt2, boolean paramBoolean1, boolean paramBoolean2, short paramShort)
	throws F1Exception
    {
	SheetImpl localSheet = (SheetImpl)paramSheet;
	Group localGroup = getGroup();
	setDefinedNameValue(null, localSheet, paramInt1, paramInt2, paramString1, paramString2, Locale.s_localeInfoFactory.getBasicLocaleInfo(localGroup, 536870912, 536870912), paramBoolean1, paramBoolean2, paramShort);
    }

    public void recalcSheets(SheetImpl paramSheet, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3)
	throws InterruptedException
    {
	if (paramBoolean1)
	{
	    // Full recalc: names with a context are recalculated and the rest have their value reset,
	    // then every sheet is recalculated, last sheet first.
	    for (int j = 0; j < getDefinedNameCount(); j++)
	    {
		DefinedName localDefinedName = getDefinedNameAt(j);
		if (localDefinedName.formula != null)
		    localDefinedName.recalc();
		else
		    localDefinedName.resetValue();
	    }
	    for (int j = getSheetCount(); j-- > 0; )
		sheets[j].recalcAll(paramBoolean3);
	}
	else if (paramSheet != null)
	{
	    paramSheet.recalcAll(paramBoolean3);
	}
	if ((paramBoolean2) && (fileListeners != null))
	    for (int j = fileListeners.size(); j-- > 0; )
		((BookListener2)fileListeners.elementAt(j)).recalc(paramBoolean3);
	// Without a single sheet, the contexts of names and styles are marked as used.
	if (paramSheet == null)
	{
	    for (int j = getDefinedNameCount(); j-- > 0; )
	    {
		DefinedName localDefinedName = getDefinedNameAt(j);
		Formula localObject = localDefinedName.formula;
		// A name that has a formula is kept; a cleared one stays only while formulas refer to it.
		if (localObject != null)
		{
		    localObject.addRef();
		    localDefinedName.markUsed();
		}
	    }
	    for (int j = getStyleCount(); j-- > 0; )
	    {
		Formula localObject = getStyleAt(j).formula;
		if (localObject != null)
		    localObject.addRef();
	    }
	}
	if (paramBoolean1)
	    definedNames.removeUnusedFrom(0);
	// Flags are cleared in every case, so the next pass starts unmarked.
	definedNames.clearFlags();
    }

    public void setGroup(Group paramGroup)
    {
	// The old cache is left only when the group really changes. The new cache comes from the
	// group's TLS entry and gets this book registered.
	if ((paramGroup != group) && (cache != null))
	    cache.remove(this);
	cache = null;
	group = paramGroup;
	super.setGroup(paramGroup);
	if (paramGroup != null)
	{
	    cache = ((Cache)paramGroup.getTLS(Mapper.m_strMap[2]));
	    cache.group = paramGroup;
	    cache.add(this);
	}
    }

    public void setGroupName(String paramString)
	throws F1Exception
    {
	getGroup().setName(paramString, this);
    }

    /**
      * Sets the hyperlink base for the book.
      * @param <code>base</code> is the hyperlink base.
      * @see #getHyperlinkBase
    */
    public void setHyperlinkBase(String base)
    {
	// An empty string is stored as null, so getHyperlinkBase never returns "".
	hyperlinkBase = ((base == null) || (base.length() <= 0) ? null : base);
    }

    public void setIgnoreRefresh(boolean paramBoolean)
    {
	ignoreRefresh = paramBoolean;
    }

    void checkGC()
    {
	// Setting gcScheduled also turns listener notifications back on.
	gcScheduled = true;
	if (cache.m_calcEngine != null)
	    try
	    {
		cache.m_calcEngine.checkGC(false);
	    }
	    catch (InterruptedException localInterruptedException)
	    {
		// the check is skipped when interrupted
	    }
    }

    /**
      * Enables or disables iterative calculations.
      */
    public void setIterationEnabled(boolean paramBoolean)
    {
	iterationEnabled = paramBoolean;
	invalidateRecalc();
    }

    /**
      * Sets the maximum number of iterations; negative values become 0.
      * @param <code>iterationMax</code> is the maximum number of iterations.
      */
    public void setIterationMax(int iterationMax)
    {
	this.iterationMax = (iterationMax > 0 ? iterationMax : 0);
	invalidateRecalc();
    }

    /**
      * Sets the maximum change between iterations; negative values become 0.
      * @param <code>iterationMaxChange</code> is the maximum change in value between iterations.
      */
    public void setIterationMaxChange(double iterationMaxChange)
    {
	this.iterationMaxChange = (iterationMaxChange > 0.0D ? iterationMaxChange : 0.0D);
	invalidateRecalc();
    }

    /**
      * Sets the name of the book.
      */
    public void setName(String paramString)
    {
	setNameInternal(paramString, true);
    }

    void setNameInternal(String paramString, boolean paramBoolean)
    {
	// True when exactly one side is null or the texts differ. Only a real change, and only with
	// paramBoolean, invalidates external book references.
	if ((name == null) != (paramString == null) || ((paramString != null) && (!paramString.equals(name))))
	{
	    if (paramBoolean)
		invalidateSupBooks();
	    name = paramString;
	}
    }

    /**
      * Sets the number of sheets in the <code>Book</code>
      * object.  Sheets are deleted from or appended to the end.
      *
      * @param <code>paramInt</code> the number of sheets to have in the book.
      */
    public void setNumSheets(int paramInt) throws F1Exception
    {
	// Asking for 0 sheets fails in deleteSheets, because one sheet has to stay.
	if (paramInt < getSheetCount())
	    deleteSheets(paramInt, getSheetCount() - paramInt);
	else if (paramInt > getSheetCount())
	    insertSheets(getSheetCount(), paramInt - getSheetCount());
    }

    protected void setStorage(Obj[] paramArrayOfObj)
    {
	((ObjArray)this).items = paramArrayOfObj;
	// items and sheets must remain the same array; sheets only gives typed access.
	sheets = ((SheetImpl[])paramArrayOfObj);
    }

    /**
      * Sets the book's color palette.
      *
    */
    public void setPalette(Palette palette)
    {
	this.palette = palette;
    }

    /**
      * Sets a color palette entry to a specified red-green-blue value.
      * @param <code>index</code> is the palette entry's index.
      * @param <code>red</code> is the red value for this palette entry.
      * @param <code>green</code> is the green value for this palette entry.
      * @param <code>blue</code> is the blue value for this palette entry.
      */
    public void setPaletteEntry(int index, int red, int green, int blue)
    {
	getPalette().setColor(index, red, green, blue);
	markModified(656);
    }

    /**
      * Sets whether calculations use values at their displayed precision.
    */
    public void setPrecisionAsDisplayed(boolean paramBoolean)
    {
	if (precisionAsDisplayed != paramBoolean)
	{
	    precisionAsDisplayed = paramBoolean;
	    if (paramBoolean)
	    {
		// Only switching it on rounds stored values; switching it off changes no stored value.
		// Cells with flag 0x2000 set or a type other than 1 are skipped.
		SheetIterator localCellScan = new SheetIterator(this);
		if (localCellScan.begin())
		    do
		    {
			if (((localCellScan.cell.flags & 0x2000) == 0) && (localCellScan.cell.type == 1))
			{
			    localCellScan.cell.format.numberFormat.round(getGroup(), localCellScan.cell);
			}
		    }
		    while (localCellScan.nextSheet());
	    }
	    forceRecalc(); // the rounded values reach the formulas that read them
	    markModified(128);
	}
    }

    public void setPrintArea(SheetImpl sheet, String str, BasicLocaleInfo bi)
    	throws F1Exception
    {
    	setDefinedNameValue(sheet, sheet, 0, 0, DefinedName.builtinName((short)6), str, bi);
    }

    public void setPrintTitles(SheetImpl sheet, String str, BasicLocaleInfo bi)
        throws F1Exception
    {
        setDefinedNameValue(sheet, sheet, 0, 0, DefinedName.builtinName((short)7), str, bi);
    }

    public void setReportInfo(RemoteReportClient paramRemoteReportClient)
    {
	reportInfo = paramRemoteReportClient;
    }

    public void setViewInfo(BookViewInfo paramBookViewInfo)
    {
	bookViewInfo.copyFrom(paramBookViewInfo);
	markChanged(false);
    }

    public void setWorkingPath(String paramString)
    {
	workingPath = paramString;
    }


    public void shrink()
    {
	for (int i = 0; i < getSheetCount(); i++)
	    sheets[i].shrink();
	definedNames.shrink();
	fonts.shrink();
	valueFormats.shrink();
	styles.shrink();
	cellFormats.shrink();
	super.shrink();
    }

    // Moves the parser's start past the last '/', '\' or ':'
    void stripPath(FormatParser paramFormatParser)
    {
	// Searches only between pos and limit. Example: "C:\dir\book.xls" leaves pos at "book.xls",
	// while a name without separators keeps pos where it was.
	int i = paramFormatParser.length;
	while (i > paramFormatParser.pos)
	{
	    int j;
	    char c1 = ((j = i - 1) < 0) || (j >= paramFormatParser.length) ? '\000' : paramFormatParser.chars[j];
	    if ((c1 == '/') || (c1 == '\\') || (c1 == ':'))
		break;
	    i--;
	}
	paramFormatParser.pos = i;
    }

    /**
      * Returns the name of this Book.
      */
    public String toString()
    {
	return getName();
    }

    /**
      * Drops the most recently pushed copy of the book.
      */
    public void popBook() throws F1Exception
    {
	if (nextBook != null)
	    removeNextBook();
	else
	    throw new F1Exception((short)20);
    }

    public void removeNextBook()
    {
	// Precondition: nextBook is not null.
	BookImpl localBookImpl = nextBook;
	nextBook = localBookImpl.nextBook;
	localBookImpl.nextBook = null;
	localBookImpl.releaseRef();
    }

    /**
      * Restores the most recently pushed copy of the book and drops it.
      */
    public void mergeNextBook() throws F1Exception
    {
	if (nextBook == null)
	{
	    throw new F1Exception((short)20);
	}
	// Copies the most recently pushed book back into this one, then drops it. Error 20 is raised
	// when nothing was pushed.
	copyFrom(nextBook);
	removeNextBook();
    }

    /**
      * Pushes a copy of the book.
      */
    public void pushBook() throws F1Exception
    {
	// The pushed copy is a transient book holding one reference, which removeNextBook releases.
	// Pushed copies form a list through nextBook, most recent first.
	BookImpl localBookImpl = new BookImpl(group, true);
	localBookImpl.reset();
	localBookImpl.copyFrom(this);
	localBookImpl.incrementRef();
	localBookImpl.nextBook = nextBook;
	nextBook = localBookImpl;
    }

    public boolean writeBook(Sheet paramSheet, ByteSink paramByteSink, WriteParams paramWriteParams) throws Exception
    {
	boolean bool = false;

	ObjArray localObjArray = null;
	Vector savedFormulas = new Vector();

	// A password is accepted only for file types 13, 4, 11 and 14; any other type fails with error
	// 65.
	if ((paramWriteParams.password != null) && (paramWriteParams.password.length() > 0) && (paramWriteParams.fileType != 13) && (paramWriteParams.fileType != 4) && (paramWriteParams.fileType != 11) && (paramWriteParams.fileType != 14))
	    throw new F1Exception((short)65);
	if ((paramWriteParams.encryptionPassword != null) && (paramWriteParams.encryptionPassword.length() > 0))
	{
	    if ((paramWriteParams.fileType != 13) && (paramWriteParams.fileType != 4) && (paramWriteParams.fileType != 11) && (paramWriteParams.fileType != 14))
		throw new F1Exception((short)45);
	    // Encryption type 2 is refused with error 45 for one format locale, which is picked out by
	    // its masked bits.
	    if ((paramWriteParams.encryptionType == 2) && ((getGroup().getFormatLocale() & 0x3FF800) == 430080))
		throw new F1Exception((short)45);
	}
	ReadResults localReadResults = readResults;
	// As in readBook, writing works on a copy of the results. The old one is put back only when an
	// F1Exception escapes.
	readResults = new ReadResults(localReadResults, true);
	try
	{
	    try
	    {
		readResults.fileType = paramWriteParams.fileType;
		SheetImpl localSheet = (SheetImpl)paramSheet;
		boolean str = false;
		// Values are brought up to date first when automatic recalculation or recalc-on-load is
		// set.
		if (isAutoRecalc() || recalcOnLoad)
		    recalcIfNeeded(false);
		boolean bool2 = false;
		boolean bool3 = false;
		// transient names are left out of these formats while writing
		if (paramWriteParams.fileType == 11 || paramWriteParams.fileType == 14 || paramWriteParams.fileType == 4
			|| paramWriteParams.fileType == 13 && paramWriteParams.stripTransientNames
			|| paramWriteParams.fileType == 12 && paramWriteParams.stripTransientNames
			|| paramWriteParams.fileType == 5 && paramWriteParams.stripTransientNames)
		{
		    localObjArray = new ObjArray();
		    // deleteDefinedNameAt only clears a name and never takes it out of the list, so this
		    // loop's indices stay valid. It clears only names whose context is set. Each cleared
		    // name's formula is kept so that it can be given back after the write.
		    for (int i = 0; i < getDefinedNameCount(); i++)
		    {
			DefinedName localDefinedName = getDefinedNameAt(i);
			if (localDefinedName.isTransient())
			{
			    bool = true;
			    localObjArray.add(localDefinedName);
			    savedFormulas.addElement(localDefinedName.formula);
			    deleteDefinedNameAt(i);
			}
		    }
		}
		switch (paramWriteParams.fileType)
		{
		case 3:
		case 6:
		    localSheet.exportRange(0, 0, kMaxRow, kMaxCol, paramWriteParams.fileType == 6, paramByteSink, null, (short)paramWriteParams.codePage);
		    break;
		case 4:
		case 11:
		case 14:
		{
		    // These writers need a SeekableHandle. Any other sink is wrapped in a MemoryBuffer.
		    if ((!paramByteSink.isSeekable()) || (!(paramByteSink instanceof SeekableHandle)))
			paramByteSink = new MemoryBuffer(paramByteSink);
		    BookWriter localBookWriter = new BookWriter(this, (SeekableHandle)paramByteSink, paramWriteParams);
		    str = localBookWriter.writeBook();
		    localBookWriter.close();
		    break;
		}
		// The fall-through is intended: 13 sets both flags, 12 sets only bool2, and 5 sets
		// neither.
		case 13:
		    bool3 = true;
		case 12:
		    bool2 = true;
		case 5:
		{
		    BiffWriter localBiffWriter = new BiffWriter(this, paramByteSink, true, bool2, bool3, false, paramWriteParams);
		    localBiffWriter.writeWorkbookGlobals(paramWriteParams.fileType);
		    str = !localBiffWriter.hasErrors();
		    break;
		}
		case 15:
		case 16:
		{
		    // A code page of 0 means 1200. Only 1200 and 1201 are accepted for these types.
		    int j = paramWriteParams.codePage == 0 ? 1200 : paramWriteParams.codePage;
		    if (j != 1200 && j != 1201)
			throw new F1Exception((short)2);
		    localSheet.exportRange(0, 0, kMaxRow, kMaxCol, paramWriteParams.fileType == 16, paramByteSink, null, (short)j);
		    break;
		}
		default:
		    break;
		}
		// finish runs for every file type, including types the switch writes nothing for; those
		// return false.
		paramByteSink.finish();
		return str;
	    }
	    catch (F1Exception localF1Exception)
	    {
		readResults = localReadResults;
		throw localF1Exception;
	    }
	}
	finally
	{
	    // The cleared names get their formulas back, in place, whether the write succeeded or
	    // failed.
	    if (bool && localObjArray != null)
	    {
		for (int m = 0; m < localObjArray.count; m++)
		{
		    DefinedName localDefinedName = (DefinedName)localObjArray.items[m];
		    localDefinedName.formula = (Formula)savedFormulas.elementAt(m);
		    // A cleared name is dropped as unused when the writer numbers the names.
		    if (definedNames.indexOf(localDefinedName) < 0)
			localDefinedName.setIndex(definedNames.add(localDefinedName));
		}
		invalidateSupBooks();
		invalidateOrder();
	    }
	}
    }

    /**
      * Writes out the book using the specified parameters and returns the bytes.
      * @param <code>paramSheet</code> is the sheet to write.
      * @param <code>paramWriteParams</code> are the parameters for the write.
    */
    public byte[] write(Sheet paramSheet, WriteParams paramWriteParams)
	throws F1Exception
    {
	recalcIfNeeded(false);
	try
	{
	    MemoryBuffer localMemoryBuffer = new MemoryBuffer();
	    writeBook(paramSheet, localMemoryBuffer, paramWriteParams);
	    return localMemoryBuffer.toByteArray();
	}
	catch (F1Exception localF1Exception)
	{
	    throw localF1Exception;
	}
	catch (Error localError)
	{
	    throw localError;
	}
	catch (Exception localException)
	{
	    // Other exceptions become error 19, and their message is dropped.
	    throw new F1Exception((short)19);
	}
    }

    public boolean write(Sheet paramSheet, OutputStream paramOutputStream, WriteParams paramWriteParams)
	throws IOException, F1Exception
    {
	return writeBookIo(paramSheet, new OutputStreamSink(paramOutputStream), paramWriteParams);
    }

    /**
      * Writes the book to the output stream using the given format.
      * @param <code>paramSheet</code> is the sheet to write.
      * @param <code>paramOutputStream</code> is the output stream.
      * @param <code>format</code> is the file format.
      */
    public boolean write(Sheet paramSheet, OutputStream paramOutputStream, short format)
	throws IOException, F1Exception
    {
	return write(paramSheet, paramOutputStream, new WriteParams(format));
    }

    /**
      * Write the work book to the specified output stream.
      *
    */
    public boolean write(Sheet paramSheet, OutputStream paramOutputStream, short format, short paramShort2)
	    throws IOException, F1Exception
    {
	OutputStreamSink localOutputStreamSink = new OutputStreamSink(paramOutputStream);
	WriteParams localWriteParams = new WriteParams(format);
	// Masked to 0..65535, so (short)-1 gives 65535.
	localWriteParams.codePage = (paramShort2 & 0xFFFF);
	return writeBookIo(paramSheet, localOutputStreamSink, localWriteParams);
    }

    /**
      * Write the workbook to a file of a specified format. The file is
      * deleted again when writing fails.
      * @param <code>sheet</code> is the sheet to write.
      * @param <code>filename</code> is name of the file to be written.
      * @param <code>params</code> are the parameters for the write.
      */
    public boolean write(Sheet sheet, String filename, WriteParams params)
	    throws IOException, F1Exception
    {
	boolean bool = false;
	File localFile = new File(filename);
	// An existing file must be writable and is deleted before writing. If it cannot be deleted, an
	// IOException with resource message 4 is thrown.
	if ((localFile.exists()) && ((!localFile.canWrite()) || (!localFile.delete())))
	{
	    Group localGroup = getGroup();
	    throw new IOException(Resources.getResources(localGroup, localGroup == null ? 0 : localGroup.getUILocale()).format(4, localFile.toString()));
	}
	// i becomes 1 only after the write has returned. Otherwise the finally deletes the partly
	// written file.
	int i = 0;
	try
	{
	    // Types 4, 11 and 14 go to a file opened "rw" for seeking; other types go through a
	    // stream. Only the stream branch updates workingPath.
	    if ((params.fileType == 4) || (params.fileType == 11) || (params.fileType == 14))
	    {
		SeekableFile localSeekableFile = new SeekableFile(localFile, "rw");
		try
		{
		    bool = writeBookIo(sheet, localSeekableFile, params);
		    i = 1;
		}
		finally
		{
		    localSeekableFile.close();
		}
	    }
	    else
	    {
		FileOutputStream localFileOutputStream = new FileOutputStream(localFile);
		try
		{
		    bool = write(sheet, localFileOutputStream, params);
		    i = 1;
		    workingPath = new File(localFile.getAbsolutePath()).getParent();
		}
		finally
		{
		    localFileOutputStream.close();
		}
	    }
	}
	finally
	{
	    if (i == 0)
		Obj.deleteFile(filename);
	}
	return (bool);
    }

    /**
      * Writes the book to a file with the specified format.
      *
      * @param <code>paramSheet</code> is the sheet to write
      * @param <code>paramFileName</code> is the file name to write
      * @param <code>format</code> is the format of the file
      */
    public boolean write(Sheet paramSheet, String paramFileName, short format)
	throws IOException, F1Exception
    {
	return write(paramSheet, paramFileName, new WriteParams(format));
    }

    /**
      * Writes out the book using the specified format and returns the bytes.
      * @param <code>paramSheet</code> is the sheet to write.
      * @param <code>formatCode</code> is the file format.
      */
    public byte[] write(Sheet paramSheet, short formatCode)
	    throws F1Exception
    {
	return write(paramSheet, new WriteParams(formatCode));
    }

    /**
      * Writes out the book with default parameters and returns the bytes.
      */
    public byte[] writeToBlob()
	    throws F1Exception
    {
	return write(null, new WriteParams());
    }

    /**
      * Writes out the book using the specified parameters and returns the bytes.
      * @param <code>paramSheet</code> is the sheet to write.
      * @param <code>paramWriteParams</code> are the parameters for the write.
      */
    public byte[] writeToBlob(Sheet paramSheet, WriteParams paramWriteParams)
	    throws F1Exception
    {
	return write(paramSheet, paramWriteParams);
    }

    /**
      * Sends the book to a servlet.
      * @param <code>paramString1</code> is the host name.
      * @param <code>paramInt</code> is the port number.
      * @param <code>paramString2</code> is the servlet path.
      * @param <code>paramString3</code> is the file name passed to the servlet.
      */
    public boolean writeURL(Sheet paramSheet, String paramString1, int paramInt, String paramString2, String paramString3, WriteParams paramWriteParams)
	    throws MalformedURLException, IOException, F1Exception
    {
	return writeUrl(paramSheet, new HttpConnection(paramString1, paramInt, paramString2, new StringBuffer("?file=").append(paramString3).toString()), paramWriteParams);
    }

    /**
      * Sends the book to a servlet in the specified format.
      * @param <code>paramShort</code> is the format of the file.
    */
    public boolean writeURL(Sheet paramSheet, String paramString1, int paramInt, String paramString2, String paramString3, short paramShort)
	    throws MalformedURLException, IOException, F1Exception
    {
	return writeURL(paramSheet, paramString1, paramInt, paramString2, paramString3, new WriteParams(paramShort));
    }

    /**
      * Sends the book to the write servlet of the URL's host, passing the
      * URL's file as the file name. On success the working path becomes the
      * URL up to its last '/'.
      */
    public boolean writeURL(Sheet paramSheet, String paramString1, WriteParams paramWriteParams) throws MalformedURLException, IOException, F1Exception
    {
	URL localURL2 = new URL(paramString1);
	int i = localURL2.getPort();
	URL localURL1 = null;
	// getPort() is -1 when the URL names no port, and the new URL then omits it too. The request
	// goes to /servlet/f1j_writeurl on the same host, with the URL's file as the file parameter.
	if (i == -1)
	    localURL1 = new URL(localURL2.getProtocol(), localURL2.getHost(), new StringBuffer("/servlet/f1j_writeurl?file=").append(localURL2.getFile()).toString());
	else
	    localURL1 = new URL(localURL2.getProtocol(), localURL2.getHost(), i, new StringBuffer("/servlet/f1j_writeurl?file=").append(localURL2.getFile()).toString());
	if (writeUrl(paramSheet, new HttpConnection(localURL1), paramWriteParams))
	{
	    workingPath = localURL2.toString().substring(0, localURL2.toString().lastIndexOf('/'));
	    return (true);
	}
	return (false);
    }

    public boolean writeURL(Sheet paramSheet, String paramString, short paramShort)
	throws MalformedURLException, IOException, F1Exception
    {
	return writeURL(paramSheet, paramString, new WriteParams(paramShort));
    }

    /**
      * Sends the book to the specified URL.
      * @param <code>paramSheet</code> is the sheet to write.
      * @param <code>paramURL</code> is the target URL.
      * @param <code>paramWriteParams</code> are the parameters for the write.
      */
    public boolean writeURL(Sheet paramSheet, URL paramURL, WriteParams paramWriteParams) throws IOException, F1Exception
    {
	return writeUrl(paramSheet, new HttpConnection(paramURL), paramWriteParams);
    }

    /**
      * Sends the book to the specified URL in the specified format.
      * @param <code>paramSheet</code> is the sheet to write.
      * @param <code>paramURL</code> is the target URL.
      * @param <code>paramShort</code> is the file format.
      */
    public boolean writeURL(Sheet paramSheet, URL paramURL, short paramShort)
	throws IOException, F1Exception
    {
	return writeURL(paramSheet, paramURL, new WriteParams(paramShort));
    }

    private boolean writeUrl(Sheet paramSheet, HttpConnection paramHttpConnection, WriteParams paramWriteParams)
	throws MalformedURLException, IOException, F1Exception
    {
	boolean bool = false;
	try
	{
	    bool = write(paramSheet, paramHttpConnection.getOutputStream(), paramWriteParams);
	    // The server response is read after writing, and the connection is closed in every case.
	    paramHttpConnection.readString();
	}
	finally
	{
	    paramHttpConnection.close();
	}
	return bool;
    }

    public boolean writeBookIo(Sheet paramSheet, ByteSink paramByteSink, WriteParams paramWriteParams)
	throws IOException, F1Exception
    {
	try
	{
	    return writeBook(paramSheet, paramByteSink, paramWriteParams);
	}
	catch (IOException localIOException)
	{
	    throw localIOException;
	}
	catch (F1Exception localF1Exception)
	{
	    throw localF1Exception;
	}
	catch (Error localError)
	{
	    throw localError;
	}
	catch (RuntimeException localRuntimeException)
	{
	    throw localRuntimeException;
	}
	catch (Exception localException)
	{
	    throw new IOException(localException.getMessage());
	}
    }
}
