package com.f1j.spreadsheet;

import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.io.OutputStreamSink;
import com.f1j.paint.Insets2;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.Group;
import com.zenvarix.util.HttpConnection;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.RscBase;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A BookModel backed by a View and its Controller. Most operations take the model lock and release
 * it in a finally block. Coordinate arguments are usually range-checked before the lock is taken.
 */
public class BookModelImpl extends Obj implements BookModel {

  transient FormatBuffer formatBuffer = new FormatBuffer();

  transient Bounds rangeBuffer = new Bounds();

  transient String fileName;

  transient View view;
  transient Controller controller;

  /**
   * Transient, so default Java serialization skips it; after deserialization it holds null rather
   * than the initializer's value.
   */
  transient BookModelState modelState = new BookModelState();

  /**
   * Constructs a book model with a new empty book.
   */
  public BookModelImpl() {
    // Delegates with a null book, which creates a new book in a null group.
    this(null);
  }

  /**
   * Constructs a BookModelImpl for the given book.
   */
  public BookModelImpl(Book book) {
      this(book, null);
  }

  /**
   * Sets up a BookModelImpl with Book and Group objects.
   * A new book is created in the group if book is null.
   */
  public BookModelImpl(Book book, Group group) {
      // With a null book, a new BookImpl is built in the given group, and the group may itself be
      // null. The book's lock covers the construction of the view and controller and is released
      // even if either constructor throws.
      if(book == null)
          book = new BookImpl(group);
      book.getLock();
      try {
          View v = new View(book, null);
          Controller c = new Controller(v);
          // The view has to exist before the Controller that is built from it. The controller is
          // then set back on the view, so the two refer to each other before attach.
          v.setController(c);
          attach(v, c);
      } finally {
          book.releaseLock();
      }
  }

  /**
   * Creates a BookModelImpl with a View and Controller object
   */
  public BookModelImpl(View view, Controller controller) {
      // This constructor takes no lock and uses the given view and controller as they are.
      attach(view, controller);
  }

  public final SelectionWriter getAction() {
      return controller.getAction();
  }

  /**
   * Adds column page break at the specified column in the active sheet
   * @param pageBreakCol the column to add page break to
   */
  public void addColPageBreak(int pageBreakCol) throws F1Exception {
    // Valid columns are 0..32767. The range is checked before the lock is taken, so a bad column
    // throws code 7 without locking.
    if(pageBreakCol < 0 || pageBreakCol > 32767)
      throw new F1Exception((short) 7);
    getLock();
    try {
        this.view.getSheet().addColPageBreak(pageBreakCol);
    } finally {
        releaseLock();
    }
  }

  /**
   * Assigns a hyper link to a range of cells in a sheet
   * @param sheetnum the number of the sheet to add range to
   * @param row1 the starting row reference
   * @param col1 the starting column reference
   * @param row2 the ending row reference
   * @param col2 the ending column reference
   * @param linkTarget the link destination
   * @param linkType the type of the link
   * @param tooltip this string will appear on a mouse hover over event
   */
  public void addHyperlink(int sheetnum, int row1, int col1, int row2, int col2,String linkTarget,int linkType,String tooltip) throws F1Exception {
      getLock();
      try {
          Sheet sheet = checkSheet(sheetnum);
          sheet.addHyperlink(row1,col1,row2,col2,linkTarget,linkType,tooltip);
      } finally {
          releaseLock();
      }
  }

  /**
   * Adds a GRObject to the active sheet.
   * Polygons (type 9) and pictures (type 8) are rejected here.
   */
  public GRObject addObject(short objType, double x, double y, double width, double height) throws F1Exception {
      getLock();
      try {
          // Types 8 and 9 need an image or a point list, so they are only created through
          // addPicture and addPolygon, which set that data. Any other invalid type also throws
          // code 37.
          if(!GRObject.isValidObjectType(objType) || objType == 9 || objType == 8)
              throw new F1Exception((short) 37);
          Sheet sheet = view.getSheet();

          return sheet.addGRObject(objType, x, y, width, height);
      } finally {
          releaseLock();
      }
  }

  /**
   * Adds page breaks at the active row and column.
   */
  public void addPageBreak() throws F1Exception {
    getLock();
    try {
        assertSelection();
        // A row or column of 0 gets no break, so with the active cell in the first row and column
        // nothing is added. The nested add calls take the lock again while it is held, so getLock
        // must allow re-entry by the same thread.
        if(getActiveRow() > 0) {
          this.addRowPageBreak(getActiveRow());
        }
        if(getActiveCol() > 0) {
          this.addColPageBreak(getActiveCol());
        }
    } finally {
        releaseLock();
    }
  }

  /**
   * Adds a picture to the active sheet.
   * @param url the URL which points to the location of the image to load
   */
  public GRObject addPicture(double x, double y, double width, double height, URL url) throws F1Exception {
      getLock();
      try {
          Sheet sheet = view.getSheet();
          GRObject obj = sheet.addGRObject((short) 8,x,y,width,height);
          // url must be non-null, because toString is called on it after the object has been added
          // to the sheet.
          obj.setImageURL(url.toString());
          return obj;
      } finally {
          releaseLock();
      }
  }

  /**
   * Adds a picture to the active sheet.
   * @param image the picture in the form of a byte array
   */
  public GRObject addPicture(double x, double y,double width,double height,byte[] image) throws F1Exception {
      getLock();
      try {
          Sheet sheet = view.getSheet();
          GRObject obj = sheet.addGRObject((short) 8,x,y,width,height);
          obj.setImage(image);
          return obj;
      } finally {
          releaseLock();
      }
  }

    /**
     * Adds a polygon shape to the active sheet.
     */
    public GRObject addPolygon(double x, double y, double width, double height, Point[] points, boolean isFilled) throws F1Exception {
        getLock();
        try {
            GRObject obj = view.getSheet().addGRObject((short) 9, x, y, width, height);
            // The flag stays true until setPoints returns normally. If it throws, the finally
            // block removes the half-built polygon, so the sheet never keeps one without points,
            // and the exception still propagates.
            boolean failed = true;
            try {
                obj.setPoints(points, isFilled);
                failed = false;
            } finally {
                if(failed)
                    view.getSheet().removeGRObject(obj); // setPoints threw
            }
            return obj;
        } finally {
            releaseLock();
        }
    }

  /**
   * Adds row page break at the specified row in the active sheet
   * @param pageBreakRow the row to add page break to
   */
  public void addRowPageBreak(int pageBreakRow) throws F1Exception {
    // Valid rows are 0..1073741823, checked before locking just like columns.
    if(pageBreakRow < 0 || pageBreakRow > 1073741823)
      throw new F1Exception((short) 7);
    getLock();
    try {
        this.view.getSheet().addRowPageBreak(pageBreakRow);
    } finally {
        releaseLock();
    }
  }

  /**
   * Add a selection
   * @param row1 the starting row reference
   * @param col1 the starting column reference
   * @param row2 the ending row reference
   * @param col2 the ending column reference
   */
  public void addSelection(int row1, int col1, int row2, int col2) throws F1Exception {
    if(row1 < 0 || row1 > 1073741823)
      throw new F1Exception((short) 7);
    if(row2 < 0 || row2 > 1073741823)
      throw new F1Exception((short) 7);
    if(col1 < 0 || col1 > 32767)
      throw new F1Exception((short) 7);
    if(col2 < 0 || col2 > 32767)
      throw new F1Exception((short) 7);
    // Corners are never swapped. A reversed range such as row1 = 5 with row2 = 2 is rejected with
    // code 7 rather than normalised.
    if(row1 > row2 || col1 > col2)
      throw new F1Exception((short) 7);
    getLock();
  try {
    view.getSelection().addRange(row1, col1, row2, col2);
  } finally {
    releaseLock();
  }
  }

  /**
   * Add a selection of a graphical object
   * @see #addSelection
   */
  public void addSelection(GRObject grObj) {
      getLock();
      try {
          view.getSelection().addObject(grObj);
      } finally {
          releaseLock();
      }
  }

    /**
     * Attach this object to the specified <code>Book</code>,
     * detaching from any previous book.
     */
    public void attach(Book book) {
        getLock();
        try {
            // View info is saved before switching books, so it is recorded against the book being
            // left. The same order is used in every attach overload.
            view.saveViewInfo();
            view.attach(book);
        } finally {
            releaseLock();
        }
    }

    /**
     * Attach to the book accessed by the given BookModel object detaching from
     * any previous book.
     */
    public void attach(BookModel bookModel) {
        getLock();
        try {
            view.saveViewInfo();
            Book book = bookModel.getBook();
            view.attach(book);
        } finally {
            releaseLock();
        }
    }

  /**
   * Attaches the view to the book with the specified file name.
   * @param fileName the file name of the book to attach to.
   */
  public void attach(String fileName) throws F1Exception {
    getLock();
    try {
      this.view.attach(fileName);
    } finally {
        releaseLock();
    }
  }

  /**
   * If another book in the book's cache has a BookModel with the same file name
   * as this model, this model is attached to it and true is returned.
   * @return true if this model was attached to the Book of an open BookModel
   */
  public boolean attachOpenFile(String file) throws F1Exception {
    BookImpl book = (BookImpl) view.getBook();
    // The cache is searched in order, skipping this model's own book. The first listening model
    // whose non-null file name equals this model's fileName field is attached, and the search
    // stops.
    for(int i = 0; i < ((ObjArray) book.cache).count; ++i) {
      BookImpl cachedBook = book.cache.getBook(i);
      if(cachedBook == book)
        continue;
      for(int k = 0; k < cachedBook.getBookListenerCount(); ++k) {
        BookModel cachedModel = (BookModel) cachedBook.getBookListener(k).getBookModel();
        if(cachedModel != null && cachedModel.getFileName() != null && cachedModel.getFileName().equals(fileName)) {
          attach(cachedModel);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * @return the Book owned by this BookModel.
   */
  public final Book getBookFromView() {
      return view.getBook();
  }

  /**
   * Cancels all changes that have been made in the cell currently being edited.
   * The cell modification mode is terminated.
   */
  public void cancelEdit() {
    getLock();
    try {
        controller.cancelEdit();
    } finally {
        releaseLock();
    }
  }

  /**
   * Converts width in "character width" units to twips of default font
   * @param charWidth the width of column in "character" units
   * @return the width of column in twips
   */
  public int charWidthToTwips(int charWidth) throws F1Exception {
      getLock();
      try {
          return ((BookImpl) this.view.getBook()).toPixels(charWidth, true);
      } finally {
          releaseLock();
      }
  }

  /**
   * Throws an exception if there are no selected cells
   */
  void assertSelection() throws F1Exception {
    // A selection with no ranges throws code 35. assertHasSelection applies the same rule.
    if(view.getSelection().size() == 0)
      throw new F1Exception((short) 35);
  }

  /**
   * Throws t again unchanged, checked or not, so that an F1Exception raised under the lock reaches
   * the caller as it is. The return type only lets callers write "throw rethrow(t)"; nothing is
   * ever returned.
   */
  static RuntimeException rethrow(Throwable t) {
    BookModelImpl.<RuntimeException>throwAs(t);
    return null;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void throwAs(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Throws an exception if there are no selected cells
   */
  void assertHasSelection() throws F1Exception {
    if(view.getSelection().size() == 0)
      throw new F1Exception((short) 35);
  }

  void checkAutoFillIndex(int fillIndex) throws F1Exception {
    // Valid list indexes run from 0 to getAutoFillItemsCount() - 1. Anything else throws code 2.
    if(fillIndex < 0 || fillIndex >= getAutoFillItemsCount())
      throw new F1Exception((short) 2);
  }

  void checkFillType(short fillType) throws F1Exception {
    // Only these ten fill-type values are accepted. Any other value throws code 2.
    if(fillType != 5
      && fillType != 12
      && fillType != 13
      && fillType != 4
      && fillType != 11
      && fillType != 14
      && fillType != 3
      && fillType != 6
      && fillType != 15
      && fillType != 16)
      throw new F1Exception((short) 2);
  }

    /**
     * Recalculates the book if needed
     */
    public void checkRecalc() {
        getLock();
        try {
            Book book = view.getBook();
            book.checkRecalc();
        } finally {
            releaseLock();
        }
    }

  /**
   * checks to see if sheet exists in book
   * @param sheetnum the sheet to check for existance
   *
   * @return Sheet
   *
   * @throws F1Exception
   *           if the sheet does not exist
   */
  public Sheet checkSheet(int sheetnum) throws F1Exception {
    // Valid sheet numbers run from 0 to getSheetCount() - 1. No lock is taken here, so callers
    // that need consistency call it while holding the lock.
    if(sheetnum < 0 || sheetnum >= view.getBook().getSheetCount())
      throw new F1Exception((short) 2);
    return view.getBook().getSheet(sheetnum);
  }

  /**
   * Check the given sheet number, row and column for ranges and validity.
   * The exception is thrown to indicate any invalid parameters
   * @param sheetnum
   * @param endrow
   * @param endcol
   * @throws F1Exception
   * @return a Sheet object
   */
  Sheet getCheckedSheet(int sheetnum, int endrow, int endcol) throws F1Exception
  {
     if(sheetnum < 0 || sheetnum >= view.getBook().getSheetCount())
        throw new F1Exception((short) 2);
     // Only the end row and column are checked: 0x3FFFFFFF is 1073741823 rows and 0x7FFF is 32767
     // columns, the same limits used elsewhere in this class. A bad sheet number throws code 2
     // before any coordinate is looked at.
     if(endrow < 0 || endrow > 0x3FFFFFFF || endcol < 0 || endcol > 0x7FFF)
        throw new F1Exception((short) 7);
     return view.getBook().getSheet(sheetnum);
  }

  /**
   * Check the range of sheets
   * @param firstSheet the number of the first sheet in the range to check
   * @param lastSheet the number of the last sheet in the range to check
   *
   * @throws F1Exception
   *           if arguments are out of range or invalid
   */
  public void checkSheetRange(int firstSheet, int lastSheet) throws F1Exception {
    // Both ends are inclusive, and a reversed range where firstSheet > lastSheet is rejected just
    // like an out-of-range one.
    if(firstSheet < 0 || lastSheet >= view.getBook().getSheetCount() || firstSheet > lastSheet)
      throw new F1Exception((short) 2);
  }

  /**
   * Clears the given range of cells
   * @param row1 the starting row reference
   * @param col1 the starting column reference
   * @param row2 the ending row reference
   * @param col2 the ending column reference
   * @param mode field specifying what data to clear, from 1 to 3.
   */
  public void clearRange(int row1, int col1, int row2, int col2, short mode) throws F1Exception {
    if(row1 < 0 || row1 > 1073741823)
      throw new F1Exception((short) 7);
    if(row2 < 0 || row2 > 1073741823)
      throw new F1Exception((short) 7);
    if(col1 < 0 || col1 > 32767)
      throw new F1Exception((short) 7);
    if(col2 < 0 || col2 > 32767)
      throw new F1Exception((short) 7);
    if(row1 > row2 || col1 > col2)
      throw new F1Exception((short) 7);
    getLock();
    try {
      // The mode is checked under the lock, after the coordinate checks, and only 1..3 is
      // accepted.
      if(mode < 1 || mode > 3) {
        throw new F1Exception((short) 2);
      }
      SelectionWriter ctl = controller.getAction();
      ctl.applyRangeFormat(row1, col1, row2, col2, false,
        (short) 6,
        mode, true);
    } finally {
        releaseLock();
    }
  }

  /**
   * Copy all the book information from this object to another
   * BookModelImpl obj.
   * @param dest a BookModelImpl object to copy to
   * */
  public void copyAll(BookModel dest) throws F1Exception {
      getLock();
      try {
        view.copyAll(((BookModelImpl)dest.getBookModel()).view);
      } finally {
          releaseLock();
      }
  }

  /**
   * Copy book's data and view information into a destination book.
   * @param destBook the book to copy to
   */
  public void copyAllToBook(Book destBook) throws F1Exception {
    getLock();
    try {
        destBook.copyAll(view.getBook());
        // The order matters: the data is copied first, then the book view info, then this model's
        // active sheet view info. That last step goes to the sheet with the same index in
        // destBook, so destBook must have that index once copyAll has run.
        destBook.getBookViewInfo().copyFrom(getBookViewInfo());
        destBook.getSheet(getSheet()).setViewInfo(getSheetViewInfo());
    } finally {
      releaseLock();
    }
    }

  /**
   * Copies real data from an array into a rectangular area of cells
   */
  public void copyDataFromArray(int sheetnum, int row1, int col1, int row2, int col2, double[][] arrData) throws F1Exception{

      // All coordinate checks happen before locking. The sheet number is checked afterwards,
      // inside the lock.
      if(row1 < 0 || row1 > 1073741823
              || row2 < 0 || row2 > 1073741823
              || col1 < 0 || col1 > 32767
              || col2 < 0 || col2 > 32767
              || row1 > row2 || col1 > col2)
          throw new F1Exception((short) 7);
      getLock();
      try {
          Sheet sheet = checkSheet(sheetnum);
          sheet.copyDataFromArray(row1, col1, row2, col2, arrData);
      } finally {
          releaseLock();
      }
  }

  /**
   * Copies real data in a rectangular area of cells into an array
   * @param sheetnum the sheet number to get data from
   * @param row1 the starting row reference
   * @param col1 the starting column reference
   * @param row2 the ending row reference
   * @param col2 the ending column reference
   * @param arrData the 2-d array to store real data into
   * @see #copyDataFromArray
   * @see #copyAll
   * @see #copyRange
   */
  public void copyDataToArray(int sheetnum, int row1, int col1, int row2, int col2, double arrData[][]) throws F1Exception{
     if(row1 < 0 || row1 > 1073741823)
        throw new F1Exception((short) 7);
     if(row2 < 0 || row2 > 1073741823)
        throw new F1Exception((short) 7);
     if(col1 < 0 || col1 > 32767)
        throw new F1Exception((short) 7);
     if(col2 < 0 || col2 > 32767)
        throw new F1Exception((short) 7);
     if(row1 > row2 || col1 > col2)
        throw new F1Exception((short) 7);

     getLock();
     try {
        Sheet sheet = checkSheet(sheetnum);
        sheet.copyDataToArray(row1, col1, row2, col2, arrData);
     } finally {
        releaseLock();
     }
  }

  /**
   * Copy a range of cells to a range specified by the dest arguments.
   * @param scrSheetnum the sheet number to copy from
   * @param destBook the book to copy the range to
   * @param destSheetnum the sheet number in the destination book where the copied range is pasted.
   * @see #copyRange(int, int, int, int, BookModel, int, int, int, int)
   * @see #copyDataToArray
   * @see #copyAll
   */
  public void copyRange(int scrSheetnum, int srcRow1, int srcCol1, int srcRow2, int srcCol2,
                        BookModel destBook, int destSheetnum, int destRow1, int destCol1, int destRow2, int destCol2)
      throws F1Exception {
      copyRange(scrSheetnum, srcRow1, srcCol1, srcRow2, srcCol2,
              destBook, destSheetnum, destRow1, destCol1, destRow2, destCol2, (short) 7);
  }

  /**
   * Copy a range of cells to a range specified by the dest arguments.
   * @param scrSheetnum the sheet number to copy from
   * @param destBookModel the book to copy the range to
   * @param destSheetnum the sheet number in the destination book where the copied range is pasted.
   * @param copyMode one of the copymodes to specify the attributes to be copied
   * @see #copyDataToArray
   * @see #copyAll
   */
  public void copyRange(int scrSheetnum, int srcRow1, int srcCol1, int srcRow2, int srcCol2,
                        BookModel destBookModel, int destSheetnum, int destRow1, int destCol1, int destRow2, int destCol2,
                        short copyMode)
     throws F1Exception
  {
     // Locks are taken on this model first and the destination model second. They are released in
     // reverse order through the nested finally blocks.
     getLock();
     try {
        destBookModel.getLock();
        try {
           Sheet destSheet = destBookModel.checkSheet(destSheetnum);
           Sheet srcSheet = this.checkSheet(scrSheetnum);

           // Checking srcRow1 only from below and srcRow2 only from above is enough because
           // srcRow1 <= srcRow2 is also required. Together these force both rows into
           // 0..1073741823, and the columns work the same way.
           if(srcRow1 < 0 || srcRow2 > 1073741823 ||
                 srcCol1 < 0 || srcCol2 > 32767 ||
                 srcRow1 > srcRow2 || srcCol1 > srcCol2)
              throw new F1Exception((short) 7);
           if(destRow1 < 0 || destRow2 > 1073741823 ||
                 destCol1 < 0 || destCol2 > 32767 ||
                 destRow1 > destRow2 || destCol1 > destCol2)
              throw new F1Exception((short) 7);

           Bounds srcRange = new Bounds(srcRow1, srcCol1, srcRow2, srcCol2);
           Bounds destRange = new Bounds(destRow1, destCol1, destRow2, destCol2);

           // for copy mode 2 the source book is recalculated first if it recalcs automatically
           if((copyMode & 3) == 2)
           {
              Book sourceBook = srcSheet.getBook();
              if(sourceBook.isAutoRecalc())
                 sourceBook.checkRecalc();
           }
           destSheet.copyRangeTo(destRange, srcSheet, srcRange, null, (short) 6, false, copyMode);
        } finally {
           destBookModel.releaseLock();
        }
     } finally {
        releaseLock();
     }
  }

  /**
   * Copies a rectangular range of cells into another range or sheet
   * @param srcRow1 the starting row reference
   * @param srcCol1 the starting column reference
   * @param srcRow2 the ending row reference
   * @param srcCol2 the ending column reference
   * @param destBook the book to copy the data to
   * @param destRow1 the destination starting row reference
   * @param destCol1 the destination starting column reference
   * @param destRow2 the destination ending row reference
   * @param destCol2 the destination ending column reference
   */
   public void copyRange(int srcRow1, int srcCol1, int srcRow2, int srcCol2,
                         BookModel destBook, int destRow1, int destCol1, int destRow2, int destCol2)
         throws F1Exception {
        copyRange(srcRow1, srcCol1, srcRow2, srcCol2,
                destBook, destRow1, destCol1, destRow2, destCol2, (short) 7);
   }

    /**
     * Copies a rectangular range of cells into another range or sheet
     * @param srcRow1 the starting row reference
     * @param srcCol1 the starting column reference
     * @param srcRow2 the ending row reference
     * @param srcCol2 the ending column reference
     * @param destBookModel the book to copy the data to
     * @param destRow1 the destination starting row reference
     * @param destCol1 the destination starting column reference
     * @param destRow2 the destination ending row reference
     * @param destCol2 the destination ending column reference
     * @param copyMode the attributes to be copied
     */
    public void copyRange(int srcRow1, int srcCol1, int srcRow2, int srcCol2,
            BookModel destBookModel, int destRow1, int destCol1, int destRow2, int destCol2, short copyMode) throws F1Exception {
        getLock();
        try {
            // The same one-sided bounds plus the ordering test keep every corner in range. All
            // checks run under the lock and before any Bounds object is built.
            if(srcRow1 < 0 || srcRow2 > 1073741823
                    || srcCol1 < 0 || srcCol2 > 32767
                    || srcRow1 > srcRow2 || srcCol1 > srcCol2)
                throw new F1Exception((short) 7);
            if(destRow1 < 0 || destRow2 > 1073741823
                    || destCol1 < 0 || destCol2 > 32767
                    || destRow1 > destRow2 || destCol1 > destCol2)
                throw new F1Exception((short) 7);

            Bounds srcRange = new Bounds(srcRow1, srcCol1, srcRow2, srcCol2);
            Bounds destRange = new Bounds(destRow1, destCol1, destRow2, destCol2);
            // A copy within the same model goes through this model's Action and takes no second
            // lock. Any other destination is locked separately and written to its active sheet.
            if (this == destBookModel) {
                controller.getAction().copyCellRange(destRange, srcRange, (short) 6, false, copyMode);
            } else {
                destBookModel.getLock();
                try {
                    Book destBook = destBookModel.getBook();
                    // The destination is the destination model's active sheet, not a sheet chosen
                    // by number.
                    Sheet destSheet = destBook.getSheet(destBookModel.getSheet());
                    // for copy mode 2 the source book is recalculated first if it recalcs automatically
                    if ((copyMode & 3) == 2) {
                        Book sourceBook = view.getBook();
                        if (sourceBook.isAutoRecalc()) {
                            sourceBook.checkRecalc();
                        }
                    }
                    destSheet.copyRangeTo(destRange, view.getSheet(), srcRange, null, (short) 6, false, copyMode);
                } finally {
                    destBookModel.releaseLock();
                }
            }
        } finally {
            releaseLock();
        }
    }

  /**
   * Deletes the specified autofill list
   * @param listNum the list number to delete
   */
  public void deleteAutoFillItems(int listNum) throws F1Exception {
      getLock();
      try
      {
        checkAutoFillIndex(listNum);
        view.getBook().getAutoFiller().removeEntry(listNum);
      } finally {
          releaseLock();
      }
  }

  /**
   * Delete a defined name from the book
   * @param name the defined name you wish to delete.
   */
  public void deleteDefinedName(String name) throws F1Exception
  {
      getLock();
      try {
          Book book = view.getBook();
          book.deleteDefinedName(name);
      } finally {
          releaseLock();
      }
  }

    /**
     * Delete a rectangular range of cells and
     * move surrounding cells to fill in the resulting void.
     * @param row1 the starting row reference
     * @param col1 the starting column reference
     * @param row2 the ending row reference
     * @param col2 the ending column reference
     * @param direction the shift direction, from 1 to 4
     */
  public void deleteRange(int row1, int col1, int row2, int col2, short direction) throws F1Exception
  {
    if(row1 < 0 || row1 > 1073741823)
      throw new F1Exception((short) 7);
    if(row2 < 0 || row2 > 1073741823)
      throw new F1Exception((short) 7);
    if(col1 < 0 || col1 > 32767)
      throw new F1Exception((short) 7);
    if(col2 < 0 || col2 > 32767)
      throw new F1Exception((short) 7);
    if(row1 > row2 || col1 > col2)
      throw new F1Exception((short) 7);
    // Direction must be 1..4. It is checked after the coordinates and before the lock.
    if(direction < 1 || direction > 4)
      throw new F1Exception((short) 2);

    getLock();
    try {
      SelectionWriter ctl = controller.getAction();
      ctl.deleteRange(row1, col1, row2, col2, direction, null);
    } finally {
        releaseLock();
    }
  }

  /**
   * Delete sheets from the book
   * @param sheet the number of the first sheet to delete
   * @param num number of sheets to delete
   */
  public void deleteSheets(int sheet, int num) throws F1Exception {
      getLock();
      try {
          // The sheet range is inclusive. For example, deleteSheets(2, 3) checks sheets 2..4. A
          // num of 0 gives lastSheet = sheet - 1, which is below firstSheet and so throws code 2.
          checkSheetRange(sheet, sheet + num - 1);
          Book book = view.getBook();
          book.deleteSheets(sheet, num);
      } finally {
          releaseLock();
      }
  }

  /**
   * Destroys the view of this BookModel.
   * The lock is released through the book's group.
   */
  public void destroy() {
      getLock();
      // The group is fetched before the view is destroyed, and the lock is released on that group
      // rather than through releaseLock.
      Group g = getBook().getGroup();
      try {
          view.destroy();
      } finally {
          g.releaseLock();
      }
  }

  /**
   * Edit menu command: copy down
   */
  public void editCopyDown() throws F1Exception {
    getLock();
    try {
        SelectionWriter ctl = controller.getAction();
        ctl.fillSeries();
    } finally {
        releaseLock();
    }
  }

  /**
   * Edit menu command: copy right
   */
  public void editCopyRight() throws F1Exception {
    getLock();
    try {
        SelectionWriter ctl = controller.getAction();
        ctl.fillSeriesColumns();
    } finally {
        releaseLock();
    }
  }

  /**
   * Deletes the selected cells with the given shift direction
   * @param direction the shift direction, from 1 to 4
   */
  public void editDelete(short direction) throws F1Exception {
      if(direction < 1 || direction > 4)
          throw new F1Exception((short) 2);
      getLock();
      try {
          if(controller.isSelectedSheetProtected())
              throw new F1Exception((short) 30);
          // Protection is checked before the selection. Exactly one selected range is required; an
          // empty selection or one with several ranges throws code 14.
          if(view.getSelection().size() != 1)
              throw new F1Exception((short) 14);
          Bounds bnds = view.getSelection().get(0);
          SelectionWriter ctl = controller.getAction();
          ctl.deleteRange(bnds.firstRow, bnds.firstCol, bnds.lastRow, bnds.lastCol, direction, null);
      } finally {
          releaseLock();
      }
  }

  /**
   * Edit menu function -- Deletes selected sheets
   * @see #deleteSheets
   */
  public void editDeleteSheets() throws F1Exception {
    getLock();
    try {
      int[] args = new int[2];
      controller.getSingleSheetSelection(args);
      // args holds the first and last selected sheet, and the count is last - first + 1. For
      // example, a selection of sheets 1..3 calls deleteSheets(1, 3).
      this.deleteSheets(args[0], (args[1] - args[0] + 1));
    } finally {
        releaseLock();
    }
  }

    /**
     * Inserts cells at the selected range
     * @param shiftFlags the shift direction, from 1 to 4, optionally combined with the flags 0x30
     */
  public void editInsert(short shiftFlags) throws F1Exception {
      // Bits 0x30 are cleared only for the range check; the full shiftFlags value is passed on to
      // insertRange. For example, 0x21 gives direction 1 and forwards 0x21, while 0x41 gives 65
      // and is rejected.
      short direction = (short) (shiftFlags & ~0x30);
      if(direction < 1 || direction > 4)
          throw new F1Exception((short) 2);
      getLock();
      try {
          if(controller.isSelectedSheetProtected())
              throw new F1Exception((short) 30);
          if(view.getSelection().size() != 1)
              throw new F1Exception((short) 14);
          Bounds bnds = view.getSelection().get(0);
          SelectionWriter ctl = controller.getAction();
          ctl.insertRange(bnds.firstRow, bnds.firstCol, bnds.lastRow, bnds.lastCol, shiftFlags, null);
      } finally {
          releaseLock();
      }
  }

  /**
   * Edit menu function -- Inserts sheets at the selected sheets
   */
  public void editInsertSheets() throws F1Exception {
    getLock();
    try {
      int[] args = new int[2];
      controller.getSingleSheetSelection(args);
      view.getBook().insertSheets(args[0], (args[1] - args[0] + 1));
      // After inserting, the active sheet becomes the first of the newly inserted sheets.
      this.setSheet(args[0]);
    } finally {
        releaseLock();
    }
  }

  /**
   * Terminates the cell edit mode by accepting the current data and formatting in the edit cell.
   */
  public void endEdit() throws F1Exception {
      getLock();
      try {
          controller.endEdit(true, false);
      } finally {
          releaseLock();
      }
  }

  /**
   * Converts an error number to its text form,
   * using the user interface locale of the book's group.
   * @param errorNum the error number to convert to text
   */
  public String errorNumberToText(short errorNum) throws F1Exception {
    // The text uses the UI locale of the book's group, not a caller-supplied one.
    return getErrorMessage(errorNum, getBook().getGroup().getUILocale());
  }

    /**
     * returns the error message for the specified error number in the
     * language associated with the given locale identifier.
     * @param errorNum the error number
     * @param localeID the locale identifier
     */
    public String getErrorMessage(short errorNum, int localeID) throws F1Exception
    {
      // Only error numbers 0..77 are accepted; anything else throws code 2 before any message
      // lookup.
      if(errorNum < 0 || errorNum > 77)
          throw new F1Exception((short) 2);

      return F1Exception.getMessage(errorNum, getBook().getGroup(), localeID);
    }

  /**
   * Prints the currently selected sheet
   * @param promptUser determines if the dialog is shown or not
   */
  public void filePrint(boolean promptUser) throws F1Exception {
    filePrint(promptUser, null);
  }

  /**
   * Prints the currently selected sheet
   * @param promptUser determines if the dialog is shown or not
   * @param pageFormat the page format to use for printing, may be null
   */
  public void filePrint(boolean promptUser, Object pageFormat) throws F1Exception {
    SheetImpl sheet = (SheetImpl) view.getSheet();
    // A chart sheet prints its first graphic object and throws code 21 if it has none. Other
    // sheets go through PagePrinter.
    if(sheet.isChartSheet()){
       GRObject obj = sheet.getFirstGRObject();
       if(obj != null){
          printObject(obj, promptUser, pageFormat);
       }else
          throw new F1Exception((short) 21);
    }else{
       PagePrinter pp = new PagePrinter(view, false, pageFormat);
       pp.print(promptUser);
    }
  }

  /**
   *  Display the print preview screen for the current spreadsheet.
   */
  public void filePrintPreview() throws F1Exception {
    PagePrinter pp = new PagePrinter(view, true, null);
    pp.print(false);
  }

  /**
   * Finds a string in selected cell ranges
   * @param str the string to search for
   * @param flags a combination of search parameters
   * @return find replace info
   */
  public FindReplaceInfo find(String str, int flags) throws F1Exception{
      getLock();
      try {
          this.assertHasSelection();
          FindReplaceInfo frInfo = new FindReplaceInfo(view.getSelection());
          return frInfo.find(str, flags, false, false);
      } finally {
          releaseLock();
      }
  }

  /**
   * Finds first occurrence of a string in the specified range using the given flags.
   * @param sheetBegin first sheet to search
   * @param row1 starting row reference
   * @param col1 starting col reference
   * @param sheetEnd last sheet to search
   * @param row2 ending row reference
   * @param col2 ending col reference
   * @param str what to look for
   * @param searchMode search parameters to control the find operation.
   */
  public FindReplaceInfo findFirst(int sheetBegin, int row1, int col1, int sheetEnd, int row2, int col2, String str, int searchMode) throws F1Exception {
    if(row1 < 0 || row1 > 1073741823)
      throw new F1Exception((short) 7);
    if(row2 < 0 || row2 > 1073741823)
      throw new F1Exception((short) 7);
    if(col1 < 0 || col1 > 32767)
      throw new F1Exception((short) 7);
    if(col2 < 0 || col2 > 32767)
      throw new F1Exception((short) 7);
    if(row1 > row2 || col1 > col2)
      throw new F1Exception((short) 7);
    getLock();
    try {
      checkSheetRange(sheetBegin, sheetEnd);
      BookImpl book = (BookImpl) view.getBook();
      FindReplaceInfo frInfo = new FindReplaceInfo(book, sheetBegin, row1, col1, sheetEnd, row2, col2);
      return frInfo.find(str, searchMode, true, false);
    } finally {
        releaseLock();
    }
  }

  /**
   * Finds first occurrence of a string in the specified range of the active sheet
   * @param row1 starting row reference
   * @param col1 starting col reference
   * @param row2 ending row reference
   * @param col2 ending col reference
   * @param str what to look for
   * @param searchMode search parameters
   *
   * @return Find Replace Info
   */
  public FindReplaceInfo findFirst(int row1, int col1, int row2, int col2, String str, int searchMode) throws F1Exception {
    getLock();
    try {
      // Passing getSheet() as both the first and last sheet limits the search to the active sheet.
      // The lock is re-entered inside the nested call.
      return this.findFirst(getSheet(), row1, col1, getSheet(), row2, col2, str, searchMode);
    } finally {
        releaseLock();
    }
  }

  /**
   * Find first occurrence of a string in the selection
   */
  public FindReplaceInfo findFirst(String str, int searchMode) throws F1Exception{
      getLock();
      try {
          assertHasSelection();
          FindReplaceInfo findrepinfo = new FindReplaceInfo(view.getSelection());
          return findrepinfo.find(str, searchMode, true, false);
      } finally {
          releaseLock();
      }
  }

  /**
   * Find next occurrence of a string in the selection
   */
  public FindReplaceInfo findNext(String str, int searchMode) throws F1Exception{
      getLock();
      try {
          assertHasSelection();
          FindReplaceInfo findrepinfo = new FindReplaceInfo(view.getSelection());
          return findrepinfo.find(str, searchMode, false, true);
      } finally {
          releaseLock();
      }
  }

  /**
   * finds a string in a cell given initial conditions
   * @param searchString the string to find
   * @param searchMode search parameters
   * @param findReplaceInfo find replace info
   * @return a FindReplaceInfo object reference or null if the text wasn't found
   */
  public FindReplaceInfo findNext(String searchString, int searchMode,
                                  FindReplaceInfo findReplaceInfo) {
      getLock();
      try {
          // A failed search returns null instead of the passed object. findReplaceInfo must be
          // non-null, because it is dereferenced straight away.
          if(findReplaceInfo.find(searchString, searchMode, false, true) == null)
              findReplaceInfo = null;
          return findReplaceInfo;
      } finally {
          releaseLock();
      }
  }

  /**
   * Flush and fire cached events
   */
  public void flushModifiedEvents() {
      getLock();
      try {
          view.flushModifiedEvents();
      } finally {
          releaseLock();
      }
  }

    /** Creates a string with a row and column number.
     * Examples for result of this method are A1 or $B$3.
     * @param row row index
     * @param col column index
     * @param absolute set to <b>true</b> if an absolute format (dollar sign) should be used.
     * @return the row and column number.
     * @exception F1Exception Wrong row or column index.
     */
    public String formatRCNr(int row, int col, boolean absolute) throws F1Exception {
        // Row must lie in 0..1073741823 and column in 0..32767. Anything outside fails with error
        // 7 before the lock is taken, so the shared buffer is never touched.
        if (row < 0 || row > 1073741823 || col < 0 || col > 32767) {
            throw new F1Exception((short) 7);
        }
        String stra;

        // The lock guards formatBuffer, which every caller shares. Clearing, appending and
        // building the string must all happen under one hold.
        getLock();
        try {
            formatBuffer.clear();
            if (absolute) {
                // The character is written straight into the backing array, so room for one more
                // char has to be reserved first.
                formatBuffer.ensureCapacity(1);
                formatBuffer.chars[formatBuffer.length++] = '$';
            }
            RefFormatter.append(col, formatBuffer);
            if (absolute) {
                formatBuffer.ensureCapacity(1);
                formatBuffer.chars[formatBuffer.length++] = '$';
            }
            // The row index is zero-based but the text shows one-based rows. For example, row 2
            // and column 1 with absolute set give $B$3.
            formatBuffer.appendInt(row + 1);
            // The string is built before the lock is released, so a later call cannot overwrite
            // the buffer while it is being read.
            stra = formatBuffer.toString();
        } finally {
            releaseLock();
        }
        // The result is held in a local so that it is returned only after the finally block has
        // released the lock.
        return stra;
    }

    /**
     * Converts a formula or range into a <code>RangeRef</code> instance
     * @param strFormula string with the formula or range.
     * @return <code>RangeRef</code> instance describing the range in the formula.
     * @exception F1Exception Any error when parsing the formula.
     * @see #formulaToRangeRefLocal
     */
    public RangeRef formulaToRangeRef(String strFormula) throws F1Exception {
        RangeRef refa = null;
        getLock();
        try {
            BookImpl booka = (BookImpl) view.getBook();
            CalcEngine calcenginea = booka.cache.getCalcEngine();
            SheetImpl sheeta = (SheetImpl) view.getSheet();
            // getActiveRow and getActiveCol take the lock again while it is already held here. The
            // lock must therefore allow the same thread to acquire it more than once.
            int row = getActiveRow();
            int col = getActiveCol();
            Group group = booka.getGroup();
            // This evaluates relative to the active sheet and active cell. The locale comes from
            // the locale info factory for the book's group, not from group.getBasicLocaleInfo() as
            // in formulaToRangeRefLocal.
            refa = calcenginea.evaluate(strFormula, sheeta, row, col, false,
                    Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912)).getRangeRef();
            // A formula that evaluates but does not yield a range is rejected with error 7, the
            // same code used for out-of-range indexes.
            if (refa == null) {
                throw new F1Exception((short) 7);
            }
        } finally {
            releaseLock();
        }
        return refa;
    }

    /**
     * Converts a formula or range into a <code>RangeRef</code> instance
     * using the system locale (as opposed to the locale
     * which was used when saving the file).
     *
     * @param strFormula string with the formula or range.

     * @return <code>RangeRef</code> instance describing the range in the formula.
     * @exception F1Exception Any error when parsing the formula.
     * @see #formulaToRangeRef
     */
    public RangeRef formulaToRangeRefLocal(String strFormula) throws F1Exception {
        RangeRef refa = null;
        getLock();
        try {
            BookImpl booka = (BookImpl) view.getBook();
            CalcEngine calcenginea = booka.cache.getCalcEngine();
            SheetImpl sheeta = (SheetImpl) view.getSheet();
            int row = getActiveRow();
            int col = getActiveCol();
            Group group = booka.getGroup();
            // This differs from formulaToRangeRef only in using the group's basic locale info.
            // Keep the two methods otherwise identical.
            refa = calcenginea.evaluate(strFormula, sheeta, row, col, false,
                    group.getBasicLocaleInfo()).getRangeRef();
            // Any input that is not a range fails with error 7.
            if (refa == null) {
                throw new F1Exception((short) 7);
            }
        } finally {
            releaseLock();
        }
        return refa;
    }

    /**
    * Reads the active cell.
    * This is the cell where the thick cursor is located.
    */
    public CellPosition getActiveCell() throws F1Exception {
        CellPosition cellRef;
        getLock();
        try {
            // This fails when there is no selection, before a CellPosition is built.
            assertSelection();
            cellRef = new CellPosition(getActiveRow(), getActiveCol());
        } finally {
            releaseLock();
        }
        return cellRef;
    }

    /**
     * Returns the active column.
     */
    public int getActiveCol() {
        int targetCol;
        getLock();
        try {
            targetCol = view.getActiveCol();
        } finally {
            releaseLock();
        }
        return targetCol;
    }

    /**
     * Returns the active row.
     */
    public int getActiveRow() {
        int targetRow;
        getLock();
        try {
            targetRow = view.getActiveRow();
        } finally {
            releaseLock();
        }
        return targetRow;
    }

    /**
     * Returns the name of this application.
     */
    public String getApplicationName() {
        String appName;
        getLock();
        try {
            appName = view.getGroup().getApplicationName();
        } finally {
            releaseLock();
        }
        return appName;
    }

    /**
     * Returns a list of autofill items for a given index.
     * @param ndx the index of the Autofill item.
     * @return list of autofill items, separated by TAB characters.
     * This method throws an exception if the index is out of the range [0, getAutoFillItemsCount() - 1].
     * @see #getAutoFillItemsCount
     */
    public String getAutoFillItems(int ndx) throws F1Exception {
        String str;
        getLock();
        try {
            // The index is checked before the items are fetched, so out-of-range indexes fail here
            // and not inside the autofiller.
            checkAutoFillIndex(ndx);
            str = view.getBook().getAutoFiller().getEntry(ndx);
        } finally {
            releaseLock();
        }
        return str;
    }

    /**
     * Returns number of items pre-defined for the AutoFill command.
     */
    public int getAutoFillItemsCount() {
        int count;
        getLock();
        try {
            // The count is read as the size field of the autofiller viewed as an ObjArray. The
            // cast fails if the autofiller is not one.
            count = ((ObjArray) view.getBook().getAutoFiller()).count;
        } finally {
            releaseLock();
        }
        return count;
    }

    /**
     * Returns this book object.
     */
    public Book getBook() {
        // This is returned without taking the lock, unlike the other accessors.
        return view.getBook();
    }

    public BookModel getBookModel() {
        return this;
    }

    public BookViewInfo getBookViewInfo() {
        BookViewInfo bvi;
        getLock();
        try {
            bvi = view.getBookViewInfo();
        } finally {
            releaseLock();
        }
        return bvi;
    }

    /**
     * Gets the formats of the selected range.
     * Reads the formatting details of the range.
     */
    public CellFormat getCellFormat() {
        CellFormat fmt;
        getLock();
        try {
            // This builds a CellFormat from the controller's current action, which reflects the
            // current selection, not a given range.
            fmt = new CellFormat(controller.getAction());
        } finally {
            releaseLock();
        }
        return fmt;
    }

    /**
     * Gets the formats of the \nnp{range}{.}
     * @param fromrow first row in range
     * @param fromcol first column in range
     * @param torow last row in range
     * @param tocol last column in range
     */
    public CellFormat getCellFormat(int fromrow, int fromcol, int torow, int tocol)
            throws F1Exception
    {
        CellFormat fmt;
        getLock();
        try {
            // This method covers the active sheet only. Both the first and last sheet are set to
            // the active sheet's number.
            int n = view.getSheet().getSheetNumber();
            Book book = view.getBook();
            fmt = book.getCellFormat(n, fromrow, fromcol, n, torow, tocol);
        } finally {
            releaseLock();
        }
        return fmt;
    }

    /**
     * Gets the formats of the \nnp{range}, which contains more than one sheet.
     * @param fromsheet first sheet in range
     * @param fromrow first row in range
     * @param fromcol first column in range
     * @param tosheet last sheet in range
     * @param torow last row in range
     * @param tocol last column in range
     */
    public CellFormat getCellFormat(
            int fromsheet, int fromrow, int fromcol,
            int tosheet, int torow, int tocol)
            throws F1Exception
    {
        CellFormat fmt;
        getLock();
        try {
            Book book = view.getBook();
            fmt = book.getCellFormat(fromsheet, fromrow, fromcol, tosheet, torow, tocol);
        } finally {
            releaseLock();
        }
        return fmt;
    }

    /**
    * Gets the formats of the entire selection
    * @param fmt CellFormat object.
    */
    public void getCellFormat(CellFormat fmt) {
        getLock();
        try {
            // The caller's object is filled in place. Nothing new is allocated.
            fmt.getCellFormats(controller.getAction());
        } finally {
            releaseLock();
        }
    }

    /**
    * Gets the formats of the range
    * @param fmt CellFormat object.
    * @param fromrow first row in range
    * @param fromcol first column in range
    * @param torow last row in range
    * @param tocol last column in range
    */
    public void getCellFormat(CellFormat fmt, int fromrow, int fromcol, int torow, int tocol)
            throws F1Exception
    {
        getLock();
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            // Rows and columns are passed on without a bounds check here.
            fmt.getCellFormats(sheet, fromrow, fromcol, torow, tocol);
        } finally {
            releaseLock();
        }
    }

    /**
    * Gets the formats of the range.
    * Contains more than one sheet.
    * @param fmt CellFormat object.
    * @param fromsheet first sheet in range
    * @param fromrow first row in range
    * @param fromcol first column in range
    * @param tosheet last sheet in range
    * @param torow last row in range
    * @param tocol last column in range
    */
    public void getCellFormat(CellFormat fmt,
              int fromsheet, int fromrow, int fromcol,
              int tosheet, int torow, int tocol)
              throws F1Exception
    {
        getLock();
        try {
            fmt.getCellFormats(view.getBook(), fromsheet, fromrow, fromcol, tosheet, torow, tocol);
        } finally {
            releaseLock();
        }
    }

    /**
     * Finds text contents in the cell where the cell cursor is. Formulas,
     * numbers, and text contents are converted to string and returned.
     * @exception F1Exception Thrown if the active sheet contains no
     * active sheet or cursor.
     */
    public String getCellText() throws F1Exception {
        String s;
        getLock();
        try {
            // This fails when there is no selection, before the active cell is read.
            assertHasSelection();
            s = view.getSheet().getText(getActiveRow(), getActiveCol());
        } finally {
            releaseLock();
        }
        return s;
    }

    /**
     * Returns text contents of the selection of cells.
     * @exception F1Exception Thrown if the active sheet contains no
     *  active sheet or cursor.
     */
    public String getClip() throws F1Exception {
        return getSelectionText(false);
    }

    /*
     * Returns text contents of the selection. Optionally, formula cells
     * can be replaced by value cells before their text contents is returned.
     * @exception F1Exception Thrown if the active sheet contains no
     *  active sheet or cursor.
     */
    String getSelectionText(boolean flag) throws F1Exception {
        String text;
        getLock();
        try {
            // The selection check must come before getSelection().getRange(0) is indexed.
            assertHasSelection();

            // Only the first range of the selection is read. Any further ranges in a multi-range
            // selection are ignored.
            Bounds bounds = view.getSelection().get(0);
            // The flag chooses between formula text (false, used by getClip) and values replacing
            // formula cells (true, used by getClipValues).
            text = getTabbedText(bounds.firstRow, bounds.firstCol, bounds.lastRow, bounds.lastCol, flag);
        } finally {
            releaseLock();
        }
        return text;
    }

    /**
     * Returns text contents of the selection of cells.
     * Formula cells are replaced by value cells.
     * @exception F1Exception Thrown if the active sheet contains no
     *  active sheet or cursor.
     */
    public String getClipValues() throws F1Exception {
        return getSelectionText(true);
    }

    /**
     * Returns the active column in the active sheet. If no selections exist,
     * an error can occur because no sheet or cursor exists. To avoid this
     * error, get the active column using the getActiveCol method.
     * <br><strong>Example</strong>
     * <br>Set col = MyBook.getCol()
     * @exception F1Exception Thrown if the active sheet contains no
     * active sheet or cursor.
     * @see #getActiveCol
     */
    public int getCol() throws F1Exception {
        int a;
        getLock();
        try {
            // Unlike getActiveCol, this throws when there is no selection instead of returning
            // whatever column the view reports.
            assertSelection();
            a = getActiveCol();
        } finally {
            releaseLock();
        }
        return a;
    }

    public int getColOutlineLevel(int icol) throws F1Exception {
        int level;
        // Columns are limited to 0..32767, the same bound used in formatRCNr. The check runs
        // before the lock is taken.
        if(icol < 0 || icol > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            level = view.getSheet().getColOutlineLevel(icol);
        } finally {
            releaseLock();
        }
        return level;
    }

    /**
     * Gets the text of the column.
     * Returns the text in a column.
     * @param colnr column index
     */
    public String getColText(int colnr) throws F1Exception {
        String s;
        // Columns are limited to 0..32767. Anything else fails with error 7.
        if(colnr < 0 || colnr > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            s = view.getSheet().getColText(colnr);
        } finally {
            releaseLock();
        }
        return s;
    }

    /**
     * Returns the width of a column in default character widths.
     * For instance: If the column width is 12, the column can hold
     * 12 default characters in a cell.
     */
    public int getColWidth(int col) throws F1Exception {
        int width;
        // Columns are limited to 0..32767. Anything else fails with error 7.
        if (col < 0 || col > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            width = view.getSheet().getColWidth(col);
        } finally {
            releaseLock();
        }
        return width;
    }

    /**
     * Gets the width of a column in twips.
     * Returns the width of a column in twips.
     * The sheet's column width is converted to twips unless the book
     * already stores column widths in twips.
     * A twip equals 1/1440 of an inch.
     */
    public int getColWidthTwips(int col) throws F1Exception {
        int twips;
        // Columns are limited to 0..32767. Anything else fails with error 7.
        if (col < 0 || col > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            // The sheet's width is in character units unless the book already stores column widths
            // in twips. Only in the first case is it converted.
            twips = view.getSheet().getColWidth(col);
            // Without this check, widths already held in twips would be converted a second time.
            if (!view.getBook().isColWidthInTwips()) {
                twips = charWidthToTwips(twips);
            }
        } finally {
            releaseLock();
        }
        return twips;
    }

    /**
     * Returns the format of the \nnp{columnwidth}{.}
     */
    public short getColWidthUnits() {
        short units;
        getLock();
        try {
            units = view.getBook().getColWidthUnits();
        } finally {
            releaseLock();
        }
        return units;
    }

    public ConditionalFormat[] getConditionalFormats() throws F1Exception {
        ConditionalFormat[] cformats;

        getLock();
        try {
            assertHasSelection();
            Sheet sheet = view.getSheet();
            // The selection is cast to RangeList so that all its ranges are passed, not just the
            // first.
            RangeList rangelist = (RangeList)view.getSelection();
            cformats = sheet.getConditionalFormats(rangelist.ranges);
        } finally {
            releaseLock();
        }
        return cformats;
    }

    /**
     * Gets a data range collection based on the sheet index.
     *
     * @param sheetidx sheet index (zero-based).
     */
    public DataRangeCollection getDataRangeCollection(int sheetidx) throws F1Exception {
        DataRangeCollection drangecollection;
        getLock();
        try {
            // The sheet index is validated by checkSheet before the collection is read.
            Sheet sheet = checkSheet(sheetidx);
            drangecollection = sheet.getDataRangeCollection();
        } finally {
            releaseLock();
        }
        return drangecollection;
    }

    /**
     * Returns a data source collection of a book.
     *
     */
    public DataSourceCollection getDataSourceCollection() {
        DataSourceCollection dsc;
        getLock();
        try {
            Book book = view.getBook();
            dsc = book.getDataSourceCollection();
        } finally {
            releaseLock();
        }
        return dsc;
    }

    /**
     * Gets the default column width in characters.
     * Returns the default column width in characters.
     */
    public int getDefaultColWidth() {
        int result;

        getLock();
        try {
            Sheet sheet = view.getSheet();
            result = sheet.getDefaultColWidth();
        } finally {
            releaseLock();
        }
        return result;
    }

    public int getDefaultFontStyle() {
        int i;

        getLock();
        try {
            Book book = view.getBook();
            // Style, name and size are read from the book's default font, so they are the same for
            // every sheet.
            i = book.getDefaultFont().extra;
        } finally {
            releaseLock();
        }
        return i;
    }

    public String getDefaultFontName() {
        String font;

        getLock();
        try {
            Book book = view.getBook();
            font = book.getDefaultFont().name;
        } finally {
            releaseLock();
        }
        return font;
    }

    public int getDefaultFontSize() {
        int fontsize;

        getLock();
        try {
            Book book = view.getBook();
            fontsize = book.getDefaultFont().size;
        } finally {
            releaseLock();
        }
        return fontsize;
    }

    /**
     * Gets the default row height in twips.
     * Returns the default row height in twips.
     */
    public int getDefaultRowHeight() {
        int result;

        getLock();
        try {
            Sheet sheet = view.getSheet();
            // The value comes from the active sheet, not the book, so it can change when the
            // active sheet changes.
            result = sheet.getDefaultRowHeight();
        } finally {
            releaseLock();
        }
        return result;
    }

    /**
     * Gets a user-defined name with reference to \nnp{idefinednr}.
     * @param ndx (index) of the user defined name in a book
     * @return user-defined name, prefixed with its sheet name and "!"
     * if the name is sheet-specific.
     */
    public String getDefinedName(int ndx) throws F1Exception {

        String name;
        getLock();
        try {
            // The index is one-based. Valid values are 1..getDefinedNameCount(), and 0 or negative
            // values fail with error 2.
            if (ndx <= 0 || ndx > view.getBook().getDefinedNameCount()) {
                throw new F1Exception((short) 2);
            }
            BookImpl bookimpl = (BookImpl) view.getBook();
            // This converts the one-based index to the zero-based position the book uses.
            DefinedName definedname = bookimpl.getDefinedNameAt(ndx - 1);
            name = definedname.getNameText();

            // Add sheet name if defined name is sheet-specific.
            SheetImpl sheetimpl = definedname.sheet;
            // Only sheet-specific names get the "SheetName!" prefix. Book-level names are returned
            // bare.
            if (sheetimpl != null)
                name = sheetimpl.getName() + "!" + name;

        } finally {
            releaseLock();
        }
        return name;

    }

    /**
     * Returns the value (result) of a \nnp{userdefinedname}{.}
     * @param name user-defined name, as entered in "Insert|Name" menu.
     * @return result of name evaluation
     */
    public String getDefinedName(String name) throws F1Exception {
        String dname;
        getLock();
        try {
            int i = getActiveRow();
            int j = getActiveCol();
            // The name is evaluated relative to the active cell, using the locale stored with the
            // file.
            dname = view.getBook().getDefinedName(name, i, j);
        } finally {
            releaseLock();
        }
        return dname;
    }

    /**
     * Counts user-defined names in the \nnp{workbook}.
     */
    public int getDefinedNameCount() {
        int count;
        getLock();
        try {
            count = view.getBook().getDefinedNameCount();
        } finally {
            releaseLock();
        }
        return count;
    }

    /**
     * Gets the value (result) of a \nnp{userdefinedname} using locale
     * of the system the calculation is done on (as opposed to the
     * locale used when saving the file).
     * @param name user-defined name, as entered in "Insert|Name" menu.
     * @return the formula the name refers to, as text
     */
    public String getDefinedNameLocal(String name) throws F1Exception {
        String s;
        getLock();
        try {
            BookImpl bookimpl = (BookImpl) view.getBook();
            DefinedName definedname = bookimpl.getDefinedNameObject(name);
            // An unknown name fails with error 6 rather than returning null.
            if (definedname == null) {
                throw new F1Exception((short) 6);
            }
            BookImpl bookimpl1 = (BookImpl) view.getBook();
            int i = getActiveRow();
            int j = getActiveCol();
            BookImpl bookimpl2 = (BookImpl) view.getBook();
            Group group = bookimpl2.getGroup();
            // The name's formula is written as seen from the active cell, so the text of a
            // relative name depends on where the cursor is.
            s = definedname.getText(bookimpl1, i, j, group.getBasicLocaleInfo());
        } finally {
            releaseLock();
        }
        return s;
    }

    /**
     * Returns contents in the active cell. The entry is the formula or
     * the value of the cell. Numeric entries are given as a string.
     * Formulas begin with an equal sign (=).
     * @exception F1Exception Thrown if the active sheet contains no
     * active sheet or cursor.
     */
    public String getEntry() throws F1Exception {
        String s;
        getLock();
        try {
            assertHasSelection();
            int i = getActiveRow();
            int j = getActiveCol();
            // This reads the entry at the active cell of the active sheet. The selection must
            // exist first.
            s = getEntryAt(view.getSheet(), i, j);
        } finally {
            releaseLock();
        }
        return s;
    }

    /**
      * Gets the entry at a specified cell in the active sheet.
      * @param i row index
      * @param j column index
     */
    public String getEntry(int i, int j) throws F1Exception {
        String s;
        getLock();
        try {
            // Unlike the column accessors, no range check is done here. Row and column go straight
            // to getEntryAt.
            s = getEntryAt(view.getSheet(), i, j);
        } finally {
            releaseLock();
        }
        return s;
    }

    /** Gets the contents in a specified cell.
      * @param sheetidx sheet index
      * @param r row index
      * @param c column index
      * @exception F1Exception  thrown if range is an invalid reference, or  if sheet index was not found.
      */
    public String getEntry(int sheetidx, int r, int c) throws F1Exception {
        String s;
        getLock();
        try {
            // The sheet index is validated by checkSheet before the cell is read.
            Sheet sheet = checkSheet(sheetidx);
            s = getEntryAt(sheet, r, c);
        } finally {
            releaseLock();
        }
        return s;
    }

   /**
    * Get the entry from the specified sheet at the specified row and column.
    * Throws if the row or column is out of range.
    */
   String getEntryAt(Sheet sheet, int row, int col) throws F1Exception {
      // Rows run from 0 to 1073741823 (2^30 - 1) and columns from 0 to 32767 (2^15 - 1), so a
      // negative or larger index is rejected before the sheet is touched.
      if (row < 0 || row > 1073741823 || col < 0 || col > 32767)
         throw new F1Exception((short) 7);
      return sheet.getEntry(row, col);
   }

   /**
    * Get the entry for the given reference on the active sheet.
    */
   public String getEntry(String name) throws F1Exception {
      // The lock is held while the name is resolved on the active sheet, so the sheet cannot
      // change between reading it and resolving the name.
      getLock();
      try {
         return view.getSheet().getEntry(name);
      } finally {
         releaseLock();
      }
   }

   /**
    * return the file name of the Book.
    * 
    * @return String the file name
    */
   public String getFileName() {
      // The file name is read without taking the lock, unlike the other getters.
      return fileName;
   }

   /**
    * Get format information of the first number format.
    */
   public NumberFormat getFirstNumberFormat() throws F1Exception {
      // Unlike the other accessors, this does not take the lock itself; holding the group's lock
      // is the caller's job for the whole walk.
      if (!view.getBook().getGroup().hasLock()) {
         // the caller must hold the group's lock
         throw new F1Exception((short) 47);
      }

      // The start position depends on what the NumberFormat constructor sets, because
      // getNextNumberFormat increments the index before reading it.
      NumberFormat nf = new NumberFormat(view);
      return getNextNumberFormat(nf);
   }

   /**
    * Get the first GRObject on the view.
    */
   public GRObject getFirstObject() {
      getLock();
      try {
         return view.getSheet().getFirstGRObject();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the active fixed column.
    * 
    * @return int number of the fixed column
    */
   public int getFixedCol() {
      getLock();
      try {
         return view.getSheetViewInfo().getFixedCol();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the number of fixed columns in the current view.
    * 
    * @return int number of the fixed columns
    */
   public int getFixedCols() {
      getLock();
      try {
         return view.getSheetViewInfo().getFixedCols();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the active fixed row.
    * 
    * @return int number of the fixed row
    */
   public int getFixedRow() {
      getLock();
      try {
         return view.getSheetViewInfo().getFixedRow();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the number of fixed rows in the current view.
    * 
    * @return int number of the fixed rows
    */
   public int getFixedRows() {
      getLock();
      try {
         return view.getSheetViewInfo().getFixedRows();
      } finally {
         releaseLock();
      }
   }

   /**
    * Get a formatted string holding the contents of the active cell.
    * 
    * @see #getFormattedText(int, int)
    */
   public String getFormattedText() throws F1Exception {
      getLock();
      try {
         assertSelection();
         return getFormattedTextAt(view.getSheet(), getActiveRow(),
            getActiveCol());
      } finally {
         releaseLock();
      }
   }

   /**
    * No range check is made before the lock; getFormattedTextAt rejects bad indexes once the lock
    * is held.
    */
   public String getFormattedText(int row, int col) throws F1Exception {
      getLock();
      try {
         return getFormattedTextAt(view.getSheet(), row, col);
      } finally {
         releaseLock();
      }
   }

   /**
    * checkSheet runs before the range check in getFormattedTextAt, so an invalid sheetNum is
    * reported first.
    */
   public String getFormattedText(int sheetNum, int row, int col)
      throws F1Exception {
      getLock();
      try {
         return getFormattedTextAt(checkSheet(sheetNum), row, col);
      } finally {
         releaseLock();
      }
   }

   /**
    * Get a formatted string from the specified sheet at the specified row and
    * column. Throws if the row or column is out of range.
    */
   String getFormattedTextAt(Sheet sheet, int row, int col) throws F1Exception {
      // Uses the same row and column limits as getEntryAt; the callers run this check while
      // already holding the lock.
      if (row < 0 || row > 1073741823 || col < 0 || col > 32767)
         throw new F1Exception((short) 7);
      return sheet.getFormattedText(row, col);
   }

   /**
    * Get the formula or the entry of the active cell, using the locale info
    * supplied by the locale info factory for the book's group.
    */
   public String getFormula() throws F1Exception {
      // This reads the active cell directly instead of calling getFormulaAt, so no range check is
      // made; assertSelection is the only guard.
      getLock();
      try {
         assertSelection();

         SheetImpl sheet = (SheetImpl) view.getSheet();
         int row = getActiveRow();
         int col = getActiveCol();
         Group group = getBook().getGroup();
         // The formula text uses locale info from the shared factory, not the group's own locale
         // info, which is what getFormulaLocal uses.
         BasicLocaleInfo linfo = Locale.s_localeInfoFactory
            .getBasicLocaleInfo(group, 536870912, 536870912);

         return sheet.getFormulaText(row, col, linfo);
      } finally {
         releaseLock();
      }
   }

   /**
    * This method and the sheet-number overload pass the same factory arguments as getFormula(), so
    * all three produce the same text for a given cell.
    */
   public String getFormula(int row, int col) throws F1Exception {
      getLock();
      try {
         Sheet sheet = view.getSheet();
         Group group = getBook().getGroup();
         BasicLocaleInfo linfo = Locale.s_localeInfoFactory
            .getBasicLocaleInfo(group, 536870912, 536870912);
         return getFormulaAt(sheet, row, col, linfo);
      } finally {
         releaseLock();
      }
   }

   public String getFormula(int sheetNum, int row, int col) throws F1Exception {
      getLock();
      try {
         Sheet sheet = checkSheet(sheetNum);
         Group group = getBook().getGroup();
         BasicLocaleInfo linfo = Locale.s_localeInfoFactory
            .getBasicLocaleInfo(group, 536870912, 536870912);
         return getFormulaAt(sheet, row, col, linfo);
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the formula text from the specified sheet at the specified row and
    * column. Throws if the row or column is out of range.
    */
   String getFormulaAt(Sheet sheet, int row, int col, BasicLocaleInfo info)
      throws F1Exception {
      // The cast means a Sheet that is not a SheetImpl fails with ClassCastException, after the
      // range check has passed.
      if (row < 0 || row > 1073741823 || col < 0 || col > 32767)
         throw new F1Exception((short) 7);
      return ((SheetImpl) sheet).getFormulaText(row, col, info);
   }

   /**
    * The group's own BasicLocaleInfo is used here, so the result can differ from getFormula for
    * the same cell.
    */
   public String getFormulaLocal() throws F1Exception {
      getLock();
      try {
         assertSelection();
         return ((SheetImpl) view.getSheet()).getFormulaText(getActiveRow(),
            getActiveCol(), getBook().getGroup().getBasicLocaleInfo());
      } finally {
         releaseLock();
      }
   }

   public String getFormulaLocal(int row, int col) throws F1Exception {
      getLock();
      try {
         return getFormulaAt(view.getSheet(), row, col, getBook().getGroup()
            .getBasicLocaleInfo());
      } finally {
         releaseLock();
      }
   }

   public String getFormulaLocal(int sheetNum, int row, int col)
      throws F1Exception {
      getLock();
      try {
         return getFormulaAt(checkSheet(sheetNum), row, col, getBook()
            .getGroup().getBasicLocaleInfo());
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the name of the group of the book.
    * 
    * @return String the group name
    */
   public String getGroup() {
      getLock();
      try {
         return view.getBook().getGroupName();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the height of the column header.
    */
   public int getHeaderHeight() {
      getLock();
      try {
         return view.getSheet().getHeaderHeight();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the width of the row header.
    */
   public int getHeaderWidth() {
      getLock();
      try {
         return view.getSheet().getHeaderWidth();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the hyperlink base of the book.
    * 
    * @return String with the hyperlink base
    */
   public String getHyperlinkBase() {
      getLock();
      try {
         return getBook().getHyperlinkBase();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return an array of hyperlinks.
    * 
    * @param sheetNum
    *           index of the sheet to get the hyperlinks from.
    * @return array with the hyperlinks of the sheet.
    */

   public Hyperlink[] getHyperlinks(int sheetNum) throws F1Exception {
      getLock();
      try {
         Sheet sheet = checkSheet(sheetNum);
         return sheet.getHyperlinks();
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the maximum number of iterations.
    */
   public int getIterationMax() {
      getLock();
      try {
         return view.getBook().getIterationMax();
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the maximum change between two iterations.
    */
   public double getIterationMaxChange() {
      getLock();
      try {
         return view.getBook().getIterationMaxChange();
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the last column of the active sheet.
    */
   public int getLastCol() {
      getLock();
      try {
         return view.getSheet().getLastCol();
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the last column for the given row of the active sheet.
    */
   public int getLastColForRow(int row) throws F1Exception {
      // Only the row is checked here; the column limit does not apply.
      if (row < 0 || row > 1073741823)
         throw new F1Exception((short) 7);
      getLock();
      try {
         return view.getSheet().getLastColForRow(row);
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the last row of the active sheet.
    */
   public int getLastRow() {
      getLock();
      try {
         return view.getSheet().getLastRow();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the leftmost column of the view.
    */
   public int getLeftCol() throws F1Exception {
      getLock();
      try {
         return view.getLeftCol();
      } finally {
         releaseLock();
      }
   }

   /**
    * Get a lock on the view.
    */
   public void getLock() {
      // Every accessor here calls this before its try block, so if acquiring fails, releaseLock is
      // not called for a lock that was never taken.
      view.getLock();
   }

   /**
    * Return the maximum column of the sheet view.
    * 
    * @return The maximum column index
    * @see #getMaxRow()
    */
   public int getMaxCol() {
      getLock();
      try {
         return view.getSheetViewInfo().getMaxCol();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the maximum row of the sheet view.
    * 
    * @return The maximum row index
    * @see #getMaxCol()
    */
   public int getMaxRow() {
      getLock();
      try {
         return view.getSheetViewInfo().getMaxRow();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the minimum column of the sheet view.
    * 
    * @return The minimum column index
    * @see #getMinRow()
    */
   public int getMinCol() {
      getLock();
      try {
         return view.getSheetViewInfo().getMinCol();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the minimum row of the sheet view.
    * 
    * @return The minimum row index
    * @see #getMinCol()
    */
   public int getMinRow() {
      getLock();
      try {
         return view.getSheetViewInfo().getMinRow();
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the current mode of the controller.
    * 
    * @return short current mode
    */
   public short getMode() {
      getLock();
      try {
         return controller.getMode();
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the next column page break starting from <code>col</code>.
    */
   public int getNextColPageBreak(int col) throws F1Exception {
      // Only the column is checked, against the same 0 to 32767 limit used for cells.
      if (col < 0 || col > 32767)
         throw new F1Exception((short) 7);
      getLock();
      try {
         return ((SheetImpl) view.getSheet()).getPageBreaks().getColBreaks()
            .findAtOrAfter(col);
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the next number format after the given one, skipping formats for
    * which isBuiltIn() holds. Returns null when the end of the formats is
    * reached. The caller must hold the group's lock.
    */
   public NumberFormat getNextNumberFormat(NumberFormat nf) throws F1Exception {
      // This check runs on every step of the walk, not just at its start, so each call needs the
      // group's lock held.
      if (!view.getBook().getGroup().hasLock()) {
         // the caller must hold the group's lock
         throw new F1Exception((short) 47);
      }

      // The index is advanced before it is read, so the value nf arrives with is never itself
      // returned. The loop ends either at the first format that is not built in or when the index
      // reaches getValueFormatCount().
      for (;;) {
         nf.formatIndex++;
         if (nf.formatIndex >= ((BookImpl) view.getBook())
            .getValueFormatCount()) {
            // nf is left with formatIndex equal to the format count, so passing it in again also
            // returns null.
            return null;// end of formats reached
         }
         FormatOptions f = ((BookImpl) view.getBook()).getValueFormatAt(nf
            .formatIndex);

         // The built-in test decides whether a format is returned; built-in formats are skipped
         // and the loop moves to the next index.
         if (!((BookImpl) view.getBook()).getValueFormatAt(nf.formatIndex)
            .isBuiltIn()) {
            nf.numberFormat = f.getFormatString();
            break;
         }
      }
      // The same nf object is returned, updated in place, so callers can keep passing it back to
      // walk the formats.
      return nf;
   }

   /**
    * Get the next row page break starting from <code>row</code>.
    */
   public int getNextRowPageBreak(int row) throws F1Exception {
      if (row < 0 || row > 1073741823)
         throw new F1Exception((short) 7);
      getLock();
      try {
         return ((SheetImpl) view.getSheet()).getPageBreaks().getRowBreaks()
            .findAtOrAfter(row);
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the number of sheets in the workbook.
    */
   public int getNumSheets() {
      getLock();
      try {
         return view.getBook().getSheetCount();
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the number from the active cell.
    * 
    * @see #getNumber(int, int)
    */
   public double getNumber() throws F1Exception {
      getLock();
      try {
         assertSelection();
         return ((SheetImpl) view.getSheet()).getNumberValue(getActiveRow(),
            getActiveCol(), true);
      } finally {
         releaseLock();
      }
   }

   /**
    * Get a number from the specified row and column of the active sheet.
    * 
    * @see #getNumber(int, int, int)
    */
   public double getNumber(int row, int col) throws F1Exception {
      // The range check runs before the lock is taken, so a bad row or column throws without
      // locking.
      if (row < 0 || row > 1073741823 || col < 0 || col > 32767)
         throw new F1Exception((short) 7);
      getLock();
      try {
         return ((SheetImpl) view.getSheet()).getNumberValue(row, col, true);
      } finally {
         releaseLock();
      }
   }

   /**
    * Get a number from the specified row and column of the specified sheet.
    * 
    * @see #getNumber(int, int)
    */
   public double getNumber(int sheetNum, int row, int col) throws F1Exception {
      // Row and column are checked before checkSheet, so an out-of-range cell is reported even
      // when sheetNum is also invalid.
      if (row < 0 || row > 1073741823 || col < 0 || col > 32767)
         throw new F1Exception((short) 7);
      getLock();
      try {
         return ((SheetImpl) checkSheet(sheetNum)).getNumberValue(row, col,
            true);
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the object with the specified index on the active sheet.
    */
   public GRObject getObject(int index) {
      getLock();
      try {
         return view.getSheet().getGRObject(index);
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the object with the specified name on the active sheet.
    * 
    * @param name
    *           of the GRObject to return.
    */
   public GRObject getObject(String name) {
      getLock();
      try {
         return view.getSheet().getGRObject(name);
      } finally {
         releaseLock();
      }
   }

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
            return ((BookImpl)view.getBook()).getDefinedNameAt(paramIndex - 1).getValueType();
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
            
            return sheet.getPageBreaks().getMarginBottom();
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
            return sheet.getPageBreaks().getMarginLeft();
        } finally {
            releaseLock();
        }
    }

    public int getPrintNumberOfCopies() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getCopies();
        } finally {
            releaseLock();
        }
    }

    public int getPrintPaperHeight() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getHeight();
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
            
            return sheet.getPageBreaks().getWidth();
        } finally {
            releaseLock();
        }
    }

    public double getPrintRightMargin() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getMarginRight();
        } finally {
            releaseLock();
        }
    }

    public int getPrintScale() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getZoomPercent();
        } finally {
            releaseLock();
        }
    }

    public int getPrintScaleFitHPages() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getPagesWide();
        } finally {
            releaseLock();
        }
    }

    public int getPrintScaleFitVPages() {
        getLock();
        
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            
            return sheet.getPageBreaks().getPagesTall();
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
            return sheet.getPageBreaks().getMarginTop();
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
            if(row >= sheet.m_dirtyRowMin && row <= sheet.m_dirtyRowMax){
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
            
            return view.getSelection().get(0).lastCol;
        } finally {
            releaseLock();
        }
    }

    public int getSelEndRow() throws F1Exception {
        getLock();
        
        try {
            assertHasSelection();
            
            return view.getSelection().get(0).lastRow;
        } finally {
            releaseLock();
        }
    }

    public int getSelStartCol() throws F1Exception {
        getLock();
        
        try {
            assertHasSelection();
            return view.getSelection().get(0).firstCol;
        } finally {
            releaseLock();
        }
    }

    public int getSelStartRow() throws F1Exception {
        getLock();
        
        try {
            assertHasSelection();
            return view.getSelection().get(0).firstRow;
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
            GRObject obj = view.getSelection().objectAt(index);
            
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
            return view.getSelection().countObjects();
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
                return ((SheetImpl)view.getSheet ()).m_rowInfo.autoSize;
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
                return (short) (view.getSheetViewInfo().getShowHScrollBar() ? 1 : 0);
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
                return (short) (view.getSheetViewInfo().getShowVScrollBar() ? 1 : 0);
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
                return view.getSheetViewInfo().getZoom();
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
        view.model = this;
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
                return view.getSelection().wholeCols;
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
                return ((SheetImpl)this.view.getSheet ()).m_colInfo.summaryFirst;
            }
            finally {
                this.releaseLock ();
            }
        }
        catch (Throwable thrown) {
            throw rethrow (thrown);
        }
    }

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
            throw rethrow(thrown);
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
            throw rethrow(thrown);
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
            throw rethrow(thrown);
        }
    }

    public boolean isLogical() throws F1Exception {
        try {
            this.getLock();
            try {
                // The active cell is validated before the active row and column are read, so a
                // missing or invalid active cell fails here instead of reaching the sheet.
                this.assertSelection();
                return ((SheetImpl) this.view.getSheet()).getLogicalValue(this.getActiveRow(), this.getActiveCol(), true);
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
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
                    return ((SheetImpl) this.view.getSheet()).getLogicalValue(row, col, true);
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
            throw rethrow(thrown);
        }
    }

    public boolean isLogical(final int sheet, final int row, final int col) throws F1Exception {
        try {
            this.getLock();
            try {
                // getCheckedSheet validates the sheet index and the coordinates together and returns the
                // sheet to read from, so no separate range check is needed here.
                return ((SheetImpl) this.getCheckedSheet(sheet, row, col)).getLogicalValue(row, col, true);
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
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
            throw rethrow(thrown);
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
                return ((BookImpl) this.view.getBook()).getDefinedNameAt(index - 1).isTyped();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isParameterStripped(final int index) throws F1Exception {
        try {
            this.getLock();
            try {
                if (index > this.view.getBook().getDefinedNameCount()) {
                    throw new F1Exception((short) 2);
                }
                return ((BookImpl) this.view.getBook()).getDefinedNameAt(index - 1).isTransient();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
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
            throw rethrow(thrown);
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
            throw rethrow(thrown);
        }
    }

    public boolean isPrintAutoPageNumbering() {
        try {
            this.getLock();
            try {
                // All print accessors read the current sheet's print settings and depend on the
                // view's sheet being a SheetImpl.
                return ((SheetImpl) this.view.getSheet()).getPageBreaks().isAutoPageNumbering();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isPrintColHeading() {
        try {
            this.getLock();
            try {
                return ((SheetImpl) this.view.getSheet()).getPageBreaks().isColHeadingsShown();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isPrintGridLines() {
        try {
            this.getLock();
            try {
                return ((SheetImpl) this.view.getSheet()).getPageBreaks().isGridShown();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isPrintHCenter() {
        try {
            this.getLock();
            try {
                return ((SheetImpl) this.view.getSheet()).getPageBreaks().isCenterHorizontally();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isPrintLandscape() {
        try {
            this.getLock();
            try {
                return ((SheetImpl) this.view.getSheet()).getPageBreaks().isLandscape();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isPrintLeftToRight() {
        try {
            this.getLock();
            try {
                return ((SheetImpl) this.view.getSheet()).getPageBreaks().isLeftToRight();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isPrintNoColor() {
        try {
            this.getLock();
            try {
                return ((SheetImpl) this.view.getSheet()).getPageBreaks().isNoColor();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isPrintRowHeading() {
        try {
            this.getLock();
            try {
                return ((SheetImpl) this.view.getSheet()).getPageBreaks().isRowHeadingsShown();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isPrintScaleFitToPage() {
        try {
            this.getLock();
            try {
                return ((SheetImpl) this.view.getSheet()).getPageBreaks().isFitToPage();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isPrintVCenter() {
        try {
            this.getLock();
            try {
                return ((SheetImpl) this.view.getSheet()).getPageBreaks().isCenterVertically();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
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
            throw rethrow(thrown);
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
            throw rethrow(thrown);
        }
    }

    public boolean isRowHeaderSelected() {
        try {
            this.getLock();
            try {
                return this.view.getSelection().wholeRows;
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isRowHeightAutomatic(final int row) throws F1Exception {
        try {
            if (row >= 0 && row <= 1073741823) {
                this.getLock();
                try {
                    return ((SheetImpl) this.view.getSheet()).getRowInfo(row).autoSize;
                }
                finally {
                    this.releaseLock();
                }
            }
            throw new F1Exception((short) 7);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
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
            throw rethrow(thrown);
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
            throw rethrow(thrown);
        }
    }

    public boolean isRowSummaryBeforeDetail() {
        try {
            this.getLock();
            try {
                // This reads the outline field directly rather than through an accessor, still
                // under the lock.
                return ((SheetImpl) this.view.getSheet()).m_rowInfo.summaryFirst;
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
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
            throw rethrow(thrown);
        }
    }

    public boolean isSheetSelected(final int sheet) throws F1Exception {
        try {
            this.getLock();
            try {
                // checkSheet is called only for its validation, and its return value is discarded.
                // An invalid index throws before the view is asked about selection.
                this.checkSheet(sheet);
                return this.view.getBookViewInfo().isSelected(sheet);
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isShowColHeading() {
        try {
            this.getLock();
            try {
                return this.view.getSheetViewInfo().getShowColumnHeaders();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isShowDefinedNameInDlg(final int index) throws F1Exception {
        try {
            this.getLock();
            try {
                if (index > this.view.getBook().getDefinedNameCount()) {
                    throw new F1Exception((short) 2);
                }
                return ((BookImpl) this.view.getBook()).getDefinedNameAt(index - 1).isShowInDlg();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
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
            throw rethrow(thrown);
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
            throw rethrow(thrown);
        }
    }

    public boolean isShowFormulas() {
        try {
            this.getLock();
            try {
                return this.view.getSheetViewInfo().getShowFormulas();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isShowGridLines() {
        try {
            this.getLock();
            try {
                return this.view.getSheetViewInfo().getShowGridlines();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isShowOutlines() {
        try {
            this.getLock();
            try {
                return this.view.getSheetViewInfo().getShowOutlineSymbols();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isShowRowHeading() {
        try {
            this.getLock();
            try {
                return this.view.getSheetViewInfo().getShowRowHeaders();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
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
            throw rethrow(thrown);
        }
    }

    public boolean isShowZeroValues() {
        try {
            this.getLock();
            try {
                return this.view.getSheetViewInfo().getShowZeroValues();
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean isTopLeftHeaderSelected() {
        try {
            this.getLock();
            try {
                return this.view.getSelection().wholeSheet;
            }
            finally {
                this.releaseLock();
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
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
        System.out.println(RscBase.formatMessage(BookMessages.VERSION_TEXT, com.zenvarix.util.Resources.getResources(null, Locale.s_localeInfoFactory.getDefault()).getString(166), null, null));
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

  public void objectBringToFront()
  {
    getLock();
    try
    {
      controller.getAction().visitObjectsForward();
    }
    finally
    {
      releaseLock();
    }
  }

  public short objectPosToPixels(double d, double d1, double d2, double d3, Rectangle rectangle) throws F1Exception
  {
    getLock();
    try
    {
      Insets2 insets = new Insets2();
      // The view's result is narrowed to short. The out rectangle gets the left, top, width and
      // height from insets.
      short nRval = (short)view.objectPosToPixels(d, d1, d2, d3, insets);
      rectangle.setBounds(insets.left, insets.top, insets.getWidth(), insets.getHeight());
      return nRval;
    }
    finally
    {
      releaseLock();
    }
  }

  public short objectPosToTwips(double d, double d1, double d2, double d3, Rectangle rectangle) throws F1Exception
  {
    getLock();
    try
    {
      Insets2 insets = new Insets2();
      short nRval = (short)view.objectPosToTwips(d, d1, d2, d3, insets);
      rectangle.setBounds(insets.left, insets.top, insets.getWidth(), insets.getHeight());
      return nRval;
    }
    finally
    {
      releaseLock();
    }
  }

  public void objectSendToBack()
  {
    getLock();
    try
    {
      controller.getAction().visitObjectsBackward();
    }
    finally
    {
      releaseLock();
    }
  }

  // Page break settings of the current sheet
  public final SheetSettings2 getSheetData()
  {
    return ((SheetImpl)view.getSheet()).getPageBreaks();
  }
	
  public void printObject(GRObject grobject, boolean flag) throws F1Exception
  {
    printObject(grobject, flag, null);
  }

  public void printObject(GRObject grobject, boolean flag, Object obj) throws F1Exception
  {
    ((BookImpl) view.getBook()).recalcIfNeeded(true); // the values of the last edit, as PagePrinter.print
    grobject.filePrint(view.getAdapter(), flag, obj);
  }

  public short rangeToPixels(int i, int j, int k, int l, Rectangle rectangle) throws F1Exception
  {
    getLock();
    try
    {
      Insets2 insets = new Insets2();
      short nRval = (short)view.rangeToPixels(i, j, k, l, insets);
      rectangle.setBounds(insets.left, insets.top, insets.getWidth(), insets.getHeight());
      return nRval;
    }
    finally
    {
      releaseLock();
    }
  }

  public short rangeToTwips(int i, int j, int k, int l, Rectangle rectangle) throws F1Exception
  {
    getLock();
    try
    {
      Insets2 insets = new Insets2();
      short nRval = (short)view.rangeToTwips(i, j, k, l, insets);
      rectangle.setBounds(insets.left, insets.top, insets.getWidth(), insets.getHeight());
      return nRval;
    }
    finally
    {
      releaseLock();
    }
  }

  public short read(InputStream inputstream) throws IOException, F1Exception
  {
    getLock();
    try
    {		
      return view.getBook().read(inputstream);
    }
    finally
    {
      releaseLock();
    }
  }

  public ReadResults read(InputStream inputstream, ReadParams readparams) throws IOException, F1Exception
  {
    getLock();
    try
    {		
      return view.getBook().read(inputstream, readparams);
    }
    finally
    {
      releaseLock();
    }
  }

  public short read(String s) throws IOException, F1Exception
  {
    getLock();
    try
    {		
      short nRval;
      // Only text starting with "http:", "https:" or "file:" is opened as a URL; anything else is
      // passed to the book as a file name. The test is case-sensitive, so "HTTP:" takes the file
      // path.
      if(!s.startsWith("http:") && !s.startsWith("https:") && !s.startsWith("file:"))
        nRval = view.getBook().read(s);
      else
        nRval = readURL(s);
      return nRval;
    }
    finally
    {
      releaseLock();
    }
  }

  public ReadResults read(String s, ReadParams readparams) throws IOException, F1Exception
  {
    getLock();
    try
    {		
      ReadResults nRval;
      if(!s.startsWith("http:") && !s.startsWith("https:") && !s.startsWith("file:"))
        nRval = view.getBook().read(s, readparams);
      else
        nRval = readURL(s, readparams);
      return nRval;
    }
    finally
    {
      releaseLock();
    }
  }

  public short readFromBlob(byte abyte0[]) throws F1Exception, IOException
  {
    getLock();
    try
    {		
      return view.getBook().readFromBlob(abyte0);
    }
    finally
    {
      releaseLock();
    }
  }

  public ReadResults readFromBlob(byte abyte0[], ReadParams readparams) throws F1Exception, IOException
  {
    getLock();
    try
    {		
      return view.getBook().readFromBlob(abyte0, readparams);
    }
    finally
    {
      releaseLock();
    }
  }

  public short readURL(String s) throws MalformedURLException, IOException, F1Exception
  {
    // Only the file type from the read results is returned, and default read parameters are used.
    ReadResults rr = readURL(new URL(s), new ReadParams());
    return rr.getFileType();
  }

  public short readURL(String s, int i, String s1) throws MalformedURLException, IOException, F1Exception
  {
    ReadResults rr = readURL(new URL("http", s, i, s1), new ReadParams());
    return rr.getFileType();
  }

  public ReadResults readURL(String s, int i, String s1, ReadParams readparams) throws MalformedURLException, IOException, F1Exception
  {
    return readURL(new URL("http", s, i, s1), readparams);
  }

  public ReadResults readURL(String s, ReadParams readparams) throws MalformedURLException, IOException, F1Exception
  {
    return readURL(new URL(s), readparams);
  }

  /**
   * The URL text must contain a '/'. Otherwise lastIndexOf gives -1, substring throws, and nothing
   * is read.
   */
  public ReadResults readURL(URL url, ReadParams readparams) throws IOException, F1Exception
  {
    getLock();
    try
    {		
      // The working path is the URL up to its last '/'
      ((BookImpl)view.getBook()).setWorkingPath(url.toString().substring(0, url.toString().lastIndexOf('/')));
      return getBook().read(url.openStream(), readparams);
    }
    finally
    {
      releaseLock();
    }
  }

  public void recalc() throws F1Exception
  {
    getLock();
    try
    {
      view.getBook().recalc();
    }
    finally
    {
      releaseLock();
    }
  }

  public void releaseLock()
  {
    view.releaseLock();
  }

  public void removeColPageBreak(int i) throws F1Exception
  {
    // Columns must lie in 0..32767. Every column and row range check in this class throws code 7.
    if(i < 0 || i > 32767)
    {
      throw new F1Exception((short)7);
    }
    getLock();
    try
    {
      SheetImpl sheet = (SheetImpl)view.getSheet();
      SheetSettings2 sheetinfo = sheet.getPageBreaks();
      sheetinfo.getColBreaks().remove(i);
    }
    finally
    {
      releaseLock();
    }
  }

  public void removeHyperlink(Hyperlink hyperlinkobject) throws F1Exception
  {
    getLock();
    try
    {
      ((AutoFilterWriter)hyperlinkobject).getSheet().removeHyperlink(hyperlinkobject);
    }
    finally
    {
      releaseLock();
    }
  }

  public void removeObject(GRObject grobject) throws F1Exception
  {
    getLock();
    try
    {
      view.getSheet().removeGRObject(grobject);
    }
    finally
    {
      releaseLock();
    }
  }

  public void removePageBreak() throws F1Exception
  {
    getLock();
    try
    {
      // The active cell must exist. Both the column break at its column and the row break at its
      // row are removed.
      assertSelection();
      SheetSettings2 sheetsettings = ((SheetImpl)view.getSheet()).getPageBreaks();
      sheetsettings.getColBreaks().remove(getActiveCol());
      sheetsettings.getRowBreaks().remove(getActiveRow());
    }
    finally
    {
      releaseLock();
    }
  }

  public void removeRowPageBreak(int i) throws F1Exception
  {
    // Rows must lie in 0..1073741823, a wider range than the one for columns.
    if(i < 0 || i > 1073741823)
    {
      throw new F1Exception((short)7);
    }
    getLock();
    try
    {
      SheetImpl sheet = (SheetImpl)view.getSheet();
      SheetSettings2 sheetsettings = sheet.getPageBreaks();
      sheetsettings.getRowBreaks().remove(i);
    }
    finally
    {
      releaseLock();
    }
  }

  public boolean replace(String s, String s1, int i, FindReplaceInfo findreplaceinfo) throws F1Exception
  {
    getLock();
    try
    {
      return findreplaceinfo.replace(s, s1, i);
    }
    finally
    {
      releaseLock();
    }
  }

  public void saveViewInfo()
  {
    getLock();
    try
    {
      view.saveViewInfo();
    }
    finally
    {
      releaseLock();
    }
  }

  public final MergeList getSelectionModel()
  {
    return view.getSelection();
  }

  public void setActiveCell(int row, int col) throws F1Exception
  {
    // Rows must lie in 0..1073741823 and columns in 0..32767, the same limits the page break
    // methods use.
    if(row < 0 || row > 1073741823 || col < 0 || col > 32767)
    {
      throw new F1Exception((short)7);
    }
    getLock();
    try
    {
      view.getSelection().setCell(row, col);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowArrows(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowArrows(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowAutoFill(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowAutoFill(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowCellTextDlg(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowCellTextDlg(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowDelete(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowDelete(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowDesigner(boolean flag)
  {
    getLock();
    try
    {
      view.getBookViewInfo().setAllowDesigner(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowEditHeaders(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowEditHeaders(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowFillRange(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowFillRange(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowFormulas(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowFormulas(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowInCellEditing(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowInCellEditing(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowLockedCellsErrMsg(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowLockedCellsErrMsg(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowMoveRange(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowMoveRange(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowObjectSelections(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowObjSelections(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowResize(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowResize(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowSelections(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowSelections(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowShortcutMenus(boolean flag)
  {
    getLock();
    try
    {
      view.getBookViewInfo().setAllowShortcutMenus(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAllowTabs(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setAllowTabs(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setApplicationName(String s)
  {
    getLock();
    try
    {
      view.getGroup().setApplicationName(s);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAutoFillItems(int i, String s) throws F1Exception
  {
    getLock();
    try
    {
      // An index equal to the current item count passes this check; only negative indexes or ones
      // above the count fail.
      if(i < 0 || i > getAutoFillItemsCount())
      {
        throw new F1Exception((short)2);
      }
      view.getBook().getAutoFiller().setEntry(i, s);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setAutoRecalc(boolean flag)
  {
    getLock();
    try
    {
      view.getBook().setAutoRecalc(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setBorder(boolean flag)
  {
    getLock();
    try
    {
      view.getBookViewInfo().setBorder(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setCellFormat(CellFormat cellformat) throws F1Exception
  {
    getLock();
    try
    {
      cellformat.setCellFormats(controller.getAction());
    }
    finally
    {
      releaseLock();
    }
  }

  public void setCellFormat(CellFormat cellformat, int i, int j, int k, int l) throws F1Exception
  {
    getLock();
    try
    {
      cellformat.setCellFormats((SheetImpl)view.getSheet(), i, j, k, l);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setCellFormat(CellFormat cellformat, int i, int j, int k, int l, int i1, int j1) throws F1Exception
  {
    getLock();
    try
    {
      cellformat.setCellFormats(view.getBook(), i, j, k, l, i1, j1);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setCellText(String s) throws F1Exception
  {
    getLock();
    try
    {
      assertHasSelection();
      controller.getAction().setCellText(getActiveRow(), getActiveCol(), s);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setClip(int i, int j, int k, int l)
  {
  }

  public void setClip(String s) throws F1Exception
  {
    pasteClip(s, false);
  }

  // Pastes tab-separated text at the active cell and selects the pasted range
  void pasteClip(String s, boolean flag) throws F1Exception
  {
     getLock();
    try
    {
      assertSelection();
      // setTabbedText returns the range it filled, and that range becomes the new selection. flag
      // is false for setClip and true for setClipValues.
      setSelection(setTabbedText(getActiveRow(), getActiveCol(), flag, s));
    }
    finally
    {
      releaseLock();
    }
  }

  public void setClipValues(String s) throws F1Exception
  {
    pasteClip(s, true);
  }

  public void setCol(int i) throws F1Exception
  {
    getLock();
    try
    {
      assertSelection();
      // -1 is the only negative value accepted here. It selects whole rows instead of moving the
      // active column.
      if(i == -1)
      {
        // Select whole rows spanning the first selected range
        Bounds bounds = view.getSelection().get(0);
        // If rows 4 to 9 are selected, this selects rows 4 to 9 across columns 0 to 32767 and puts
        // the active cell at row 4, column 0.
        applySelection(bounds.firstRow, 0, bounds.lastRow, 32767, bounds.firstRow, 0, true);
      } else
      if(i >= 0 && i <= 32767)
      {
        // setActiveCell checks the range again and takes the lock again while this call still
        // holds it.
        setActiveCell(getActiveRow(), i);
      } else
      {
        throw new F1Exception((short)7);
      }
    }
    finally
    {
      releaseLock();
    }
  }

  public void setColHeaderSelected(boolean flag)
  {
    getLock();
    try
    {
      view.getSelection().setWholeCols(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setColHidden(int i, int j, boolean flag) throws F1Exception
  {
    // Together these checks ensure 0 <= i <= j <= 32767. j cannot be negative because i >= 0 and i
    // <= j.
    if(i < 0 || j > 32767 || i > j)
    {
      throw new F1Exception((short)7);
    }
    getLock();
    try
    {
      controller.getAction().deleteRangeRows(i, j, flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setColHidden(int i, boolean flag) throws F1Exception
  {
    // Shorthand for a one-column range, so it goes through the same range check.
    setColHidden(i, i, flag);
  }

  public void setColOutlineLevel(int i, int j, int k, boolean flag) throws F1Exception
  {
    if(i < 0 || j > 32767 || i > j)
    {
      throw new F1Exception((short)7);
    }
    // Levels run from 0 to 7, or from -7 to 7 when flag is set. A bad column range is reported as
    // 7 before a bad level is reported as 2.
    if(k > 7 || k < (flag ? -7 : 0))
    {
      throw new F1Exception((short)2);
    }
    getLock();
    try
    {
      view.getSheet().setColOutlineLevel(i, j, k, flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setColSummaryBeforeDetail(boolean flag)
  {
    getLock();
    try
    {
      SheetImpl sheet = (SheetImpl)view.getSheet();
      sheet.setColOutlineFlag(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setColText(int i, String s) throws F1Exception
  {
    if(i < 0 || i > 32767)
    {
      throw new F1Exception((short)7);
    }
    // Null text passes. Text longer than 255 characters is refused with code 25.
    if(s != null && s.length() > 255)
    {
      throw new F1Exception((short)25);
    }
    getLock();
    try
    {
      controller.getAction().setColumnText(i, s);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setColWidth(int i, int j) throws F1Exception
  {
    // Sets width for the single column i, with flag false.
    setColWidth(i, i, j, false);
  }

  public void setColWidth(int i, int j, int k, boolean flag) throws F1Exception
  {
    if(i < 0 || j > 32767 || i > j)
    {
      throw new F1Exception((short)7);
    }
    getLock();
    try
    {
      controller.getAction().setRowHeight(i, j, k, flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setColWidthAuto(int i, int j, int k, int l, boolean flag) throws F1Exception
  {
    getLock();
    try
    {
      view.setColWidthAuto(i, j, k, l, flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setColWidthTwips(int i, int j) throws F1Exception
  {
    // Same as setColWidthTwips over the single column i, with flag false.
    setColWidthTwips(i, i, j, false);
  }

  public void setColWidthTwips(int i, int j, int k, boolean flag) throws F1Exception
  {
    if(i < 0 || j > 32767 || i > j)
    {
      throw new F1Exception((short)7);
    }
    getLock();
    try
    {
      // When the book does not keep widths in twips, the value is converted to character width
      // units. It then goes through the same action as setColWidth.
      if(!view.getBook().isColWidthInTwips())
      {
        k = twipsToCharWidth(k);
      }
      controller.getAction().setRowHeight(i, j, k, flag);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Only a value of 1 switches the book to twips. Every other value turns twips off.
   */
  public void setColWidthUnits(short word0) throws F1Exception
  {
    getLock();
    try
    {
      ((BookImpl)view.getBook()).setColWidthInTwips(word0 == 1);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setConditionalFormats(ConditionalFormat aconditionalformat[]) throws F1Exception
  {
    getLock();
    try
    {
      assertHasSelection();
      // The formats apply to every range in the current selection, not only to the first one.
      view.getSheet().setConditionalFormats(aconditionalformat, ((RangeList)view.getSelection()).ranges);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setDefaultColWidth(int i) throws F1Exception
  {
    getLock();
    try
    {
      controller.getAction().setDefaultColWidth(i);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setDefaultFont(String name, int pointSize)
  {
    // Style 0 is passed, so any existing default style is replaced, not kept.
    applyDefaultFont(name, pointSize, 0);
  }

  public void applyDefaultFont(String name, int pointSize, int style)
  {
    getLock();
    try
    {
      ((BookImpl)view.getBook()).setDefaultFontStyle(name, pointSize, style);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setDefaultFontName(String name)
  {
    getLock();
    try
    {
      // The current size and style are read and then passed back in the same locked section, so
      // only the name changes.
      applyDefaultFont(name, getDefaultFontSize(), getDefaultFontStyle());
    }
    finally
    {
      releaseLock();
    }
  }

  public void setDefaultFontSize(int pointSize)
  {
    getLock();
    try
    {
      // Same as setDefaultFontName, but only the point size changes.
      applyDefaultFont(getDefaultFontName(), pointSize, getDefaultFontStyle());
    }
    finally
    {
      releaseLock();
    }
  }

  public void setDefaultRowHeight(int twips) throws F1Exception
  {
    getLock();
    try
    {
      controller.getAction().setDefaultRowHeight(twips, false);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setDefaultRowHeightAutomatic(boolean flag) throws F1Exception
  {
    getLock();
    try
    {
      // -1 is passed in place of a height. Only the automatic flag is set here, while
      // setDefaultRowHeight always passes false.
      controller.getAction().setDefaultRowHeight(-1, flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setDefinedName(String s, String s1) throws F1Exception
  {
    getLock();
    try
    {
      // The name is defined relative to the active cell of the current sheet.
      view.getBook().setDefinedName(s, s1, view.getSheet(), getActiveRow(), getActiveCol());
    }
    finally
    {
      releaseLock();
    }
  }

  public void setDefinedName(String s, String s1, boolean flag, boolean flag1, short word0) throws F1Exception
  {
    getLock();
    try
    {
      view.getBook().setDefinedName(s, s1, view.getSheet(), getActiveRow(), getActiveCol(), flag, flag1, word0);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Unlike setDefinedName, this path passes the group's basic locale info and the active cell of
   * the current sheet to setDefinedNameValue.
   */
  public void setDefinedNameLocal(String s, String s1) throws F1Exception
  {
    getLock();
    try
    {
      ((BookImpl)view.getBook()).setDefinedNameValue(null, (SheetImpl)view.getSheet(), getActiveRow(), getActiveCol(), s, s1, getBook().getGroup().getBasicLocaleInfo());
    }
    finally
    {
      releaseLock();
    }
  }

  public void setDefinedNameLocal(String s, String s1, boolean flag, boolean flag1, short word0) throws F1Exception
  {
    getLock();
    try
    {
      ((BookImpl)view.getBook()).setDefinedNameValue(null, (SheetImpl)view.getSheet(), getActiveRow(), getActiveCol(), s, s1, getBook().getGroup().getBasicLocaleInfo(), flag, flag1, word0);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setEnableProtection(int i, boolean flag, String s) throws F1Exception
  {
    getLock();
    try
    {
      // The sheet comes from its index through checkSheet rather than from the view's current
      // sheet.
      Sheet sheet = checkSheet(i);
      sheet.setEnableProtection(flag, s);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setEnableProtection(boolean flag)
  {
    getLock();
    try
    {
      // Goes through the controller's action for the current sheet, unlike the indexed overload
      // above.
      controller.getAction().setProtectionEnabled(flag);
    }
    finally
    {
      releaseLock();
    }
  }

  public void setEnterMovesDown(boolean flag)
  {
    getLock();
    try
    {
      view.getSheetViewInfo().setEnterMovesDown(flag);
    }
    finally
    {
      releaseLock();
    }
  }

    /**
     * No explicit range check here. getCheckedSheet validates the sheet index, row and column, and
     * throws before anything is written. The shared formatBuffer is cleared before s is appended,
     * so text from a previous call cannot leak in.
     */
    public void setEntry(int pgno, int row, int col, String s)
            throws F1Exception {
        getLock();
        try {
            SheetImpl sheetI = (SheetImpl) getCheckedSheet(pgno, row, col);
            formatBuffer.clear();
            sheetI.setEntryParsed(view, getBook().
                     getGroup().getBasicLocaleInfo(),
                     row, col,
                     formatBuffer.append(s));
        }
        finally {
            releaseLock();
        }
    }

    public void setEntry(int row, int col, String s)
            throws F1Exception {
        // Rows run from 0 to 1073741823 and columns from 0 to 32767. Out-of-range input throws
        // before the lock is taken. The same limits are repeated in the other row and column
        // setters.
        if (row < 0 || row > 1073741823 || col < 0 || col > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            formatBuffer.clear();
            controller.getAction().setEntry(view, getBook().getGroup().getBasicLocaleInfo(),
                                     row, col,
                                     formatBuffer.append(s));
        }
        finally {
            releaseLock();
        }
    }

    public void setEntry(String s)
            throws F1Exception {
        getLock();
        try {
            // With no selection this throws, and nothing is written to the active cell.
            assertHasSelection();
            formatBuffer.clear();
            controller.getAction().setEntry(view, getBook().getGroup().getBasicLocaleInfo(),
                                     getActiveRow(),
                                     getActiveCol(),
                                     formatBuffer.append(s));
        }
        finally {
            releaseLock();
        }
    }

    /**
     * The reference text is handed to the current sheet unparsed, so the shared buffer and the
     * locale info are not used here.
     */
    public void setEntry(String sRef, String s)
            throws F1Exception {
        getLock();
        try {
            view.getSheet().setEntry(sRef, s);
        }
        finally {
            releaseLock();
        }
    }

    /**
     * The name is stored even if loading fails. An F1Exception from attaching or reading is
     * swallowed, so only an IOException reaches the caller. A null or empty name is recorded but
     * nothing is loaded.
     */
    public void setFileName(String name) throws IOException {
        getLock();
        try {
            fileName = name;
            // Attach the open file, if any
            if (name != null && name.length() > 0) {
                // An already open file is reused. The file is read from disk only when attaching
                // reports false.
                if (!attachOpenFile(name)) {
                    read(name); // Read the file if it's not open
                }
            }
        }
        catch (F1Exception ex) {
        }
        finally {
            releaseLock();
        }
    }

    /**
     * Keeps the current fixed-column count and changes only the start.
     */
    public void setFixedCol(int iCol) throws F1Exception {
        setFixedCols(iCol, getFixedCols());
    }

    /**
     * Keeps the current start and changes only the count.
     */
    public void setFixedCols(int iCols) throws F1Exception {
        setFixedCols(getFixedCol(), iCols);
    }

    public void setFixedCols(int iCol, int iCols) throws F1Exception {
        getLock();
        try {
            // The start plus the count may reach 32768, so the last frozen column is at most
            // 32767. For example, iCol = 32760 with iCols = 8 is accepted, but iCols = 9 is not.
            if ((iCol < 0)||(iCols < 0)||(iCols + iCol > 32768)) {
                throw new F1Exception((short) 7);
            }
            view.getSheetViewInfo().setFixedCol(iCol);
            view.getSheetViewInfo().setFixedCols(iCols);
        }
        finally {
            releaseLock();
        }
    }

    /**
     * Keeps the current fixed-row count and changes only the start.
     */
    public void setFixedRow(int iRow) throws F1Exception {
        setFixedRows(iRow, getFixedRows());
    }

    /**
     * Keeps the current start and changes only the count.
     */
    public void setFixedRows(int iRows) throws F1Exception {
        setFixedRows(getFixedRow(), iRows);
    }

    public void setFixedRows(int iRow, int iRows) throws F1Exception {
        getLock();
        try {
            // Same rule as for columns, with a row limit of 1073741824. The last frozen row index
            // is at most 1073741823.
            if ((iRow < 0)||(iRows < 0)||(iRows + iRow > 1073741824)) {
                throw new F1Exception((short) 7);
            }
            view.getSheetViewInfo().setFixedRow(iRow);
            view.getSheetViewInfo().setFixedRows(iRows);
        }
        finally {
            releaseLock();
        }
    }


    /**
     * true starts format painting and false cancels it. Both go through the controller while the
     * lock is held.
     */
    public void setFormatPaintMode(boolean b) throws F1Exception {
        getLock();
        try {
            if (b) {
                controller.startFormatPaint();
            } else {
                controller.cancelFormatPaint();
            }
        }
        finally {
            releaseLock();
        }
    }

    public void setFormula(int pgno, int iRow, int iCol, String f)
            throws F1Exception {
        // Check for valid range
        if (iRow < 0 || iRow > 1073741823 || iCol < 0 || iCol > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            // The plain setFormula variants pass locale info built by the factory with fixed
            // arguments. The Local variants use the group's basic locale info instead, and that
            // choice is the only difference between the two families.
            SheetImpl sheetI = (SheetImpl) checkSheet(pgno);
            sheetI.setFormulaWithInfo(iRow, iCol, f, Locale.s_localeInfoFactory.getBasicLocaleInfo(getBook().getGroup(),
                       536870912,
                       536870912));
        }
        finally {
            releaseLock();
        }
    }

    public void setFormula(int iRow, int iCol, String f)
            throws F1Exception {
        // Check for valid range
        if (iRow < 0 || iRow > 1073741823 || iCol < 0 || iCol > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            controller.getAction().setFormatByName(iRow, iCol, false, f,
                Locale.s_localeInfoFactory.getBasicLocaleInfo(getBook().getGroup(),
                           536870912,
                           536870912) );
        }
        finally {
            releaseLock();
        }
    }

    public void setFormula(String f)
            throws F1Exception {
        getLock();
        try {
            // This must precede reading the active cell, so that a missing selection throws before
            // anything is written.
            assertSelection();
            controller.getAction().setFormatByName(getActiveRow(),
                                                       getActiveCol(),
                                                       false,
                                                       f,
                                                       Locale.s_localeInfoFactory.getBasicLocaleInfo(getBook().getGroup(),
                                                                  536870912,
                                                                  536870912));
        }
        finally {
            releaseLock();
        }
    }

    public void setFormulaLocal(int pgno, int iRow, int iCol, String f)
            throws F1Exception {
        // Check for valid range
        if (iRow < 0 || iRow > 1073741823 || iCol < 0 || iCol > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            // Uses the group's basic locale info, unlike setFormula, which uses the factory-built
            // locale info.
            SheetImpl sheetI = (SheetImpl) checkSheet(pgno);
            sheetI.setFormulaWithInfo(
                iRow, iCol, f,
                getBook().getGroup().getBasicLocaleInfo());
        }
        finally {
            releaseLock();
        }
    }

    public void setFormulaLocal(int iRow, int iCol, String f)
            throws F1Exception {
        // Check for valid range
        if (iRow < 0 || iRow > 1073741823 || iCol < 0 || iCol > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            controller.getAction().setFormatByName(iRow, iCol,
                                                       false, f, getBook().getGroup().getBasicLocaleInfo());
        }
        finally {
            releaseLock();
        }
    }

    public void setFormulaLocal(String f)
            throws F1Exception {
        getLock();
        try {
            assertSelection();
            controller.getAction().setFormatByName(
                getActiveRow(), getActiveCol(),
                false, f, getBook().getGroup().getBasicLocaleInfo());
        }
        finally {
            releaseLock();
        }
    }

    public void setGroup(String group)
            throws F1Exception {
        getLock();
        try {
            view.getBook().setGroupName(group);
        }
        finally {
            releaseLock();
        }
    }

    public void setHeaderHeight(int row) throws F1Exception {
        getLock();
        try {
            controller.getAction().hideRows(row);
        }
        finally {
            releaseLock();
        }
    }

    /**
     * Sets the header selection flags of the current selection.
     */
    public void setHeaderSelection(boolean cornerSelected, boolean rowBoundary,
                                   boolean colBoundary) {
        getLock();
        try {
            // The different header selection modes are implemented in the
            // Selection object.
            view.getSelection().setWholeFlags(rowBoundary, colBoundary, cornerSelected);
        }
        finally {
            releaseLock();
        }
    }

    public void setHeaderWidth(int col) throws F1Exception {
        getLock();
        try {
            controller.getAction().showRows(col);
        }
        finally {
            releaseLock();
        }

    }

    public void setHyperlinkBase(String sBase) {
        getLock();
        try {
            getBook().setHyperlinkBase(sBase);
        }
        finally {
            releaseLock();
        }
    }

    public void setIterationEnabled(boolean on) {
        getLock();
        try {
            view.getBook().setIterationEnabled(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setIterationMax(int max) {
        getLock();
        try {
            view.getBook().setIterationMax(max);
        }
        finally {
            releaseLock();
        }
    }

    public void setIterationMaxChange(double maxChange) {
        getLock();
        try {
            view.getBook().setIterationMaxChange(maxChange);
        }
        finally {
            releaseLock();
        }
    }

    public void setLeftCol(int col) throws F1Exception {
        // The column must lie in 0..32767. It is checked before locking, so a bad value never
        // touches the view.
        if ((col < 0) || (col > 32767)) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            view.setLeftCol(col);
        }
        finally {
            releaseLock();
        }
    }

    /**
     * Bounds are checked by getCheckedSheet against the given sheet rather than here.
     */
    public void setLogical(int pgno, int iRow, int iCol, boolean b)
            throws F1Exception {
        getLock();
        try {
            getCheckedSheet(pgno, iRow, iCol).setLogical(
                iRow, iCol, b);
        }
        finally {
            releaseLock();
        }
    }

    public void setLogical(int iRow, int iCol, boolean b)
            throws F1Exception {
        // Check for valid range
        if (iRow < 0 || iRow > 1073741823 || iCol < 0 || iCol > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            controller.getAction().setLogicalValue(iRow, iCol, b);
        }
        finally {
            releaseLock();
        }
    }

    public void setLogical(boolean b)
            throws F1Exception {
        getLock();
        try {
            assertSelection();
            controller.getAction().setLogicalValue(getActiveRow(), getActiveCol(), b);
        }
        finally {
            releaseLock();
        }
    }

    public void setLotusEvaluation(boolean on) {
        getLock();
        try {
            view.getSheet().setLotusEvaluation(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setMaxCol(int col) throws F1Exception {
        // The new maximum may not be less than the current minimum column or above 32767. Either
        // case raises code 2 rather than the range code 7 used elsewhere.
        if ((col < getMinCol()) || (col > 32767)) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            view.getSheetViewInfo().setMaxCol(col);
        }
        finally {
            releaseLock();
        }

    }

    public void setMaxRow(int row) throws F1Exception {
        // The new maximum may not be less than the current minimum row or above 1073741823.
        if ((row < getMinRow()) || (row > 1073741823)) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            view.getSheetViewInfo().setMaxRow(row);
        }
        finally {
            releaseLock();
        }

    }

    public void setMinCol(int col) throws F1Exception {
        // Only the 0..32767 bounds are checked; the current maximum is not compared here.
        if ((col < 0) || (col > 32767)) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            view.getSheetViewInfo().setMinCol(col);
        }
        finally {
            releaseLock();
        }

    }

    public void setMinRow(int row) throws F1Exception {
        // Only the 0..1073741823 bounds are checked; the current maximum is not compared here.
        if ((row < 0) || (row > 1073741823)) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            view.getSheetViewInfo().setMinRow(row);
        }
        finally {
            releaseLock();
        }

    }

    public void setMode(short nMode) throws F1Exception {
        getLock();
        try {
            // The code is validated while the lock is held, so an unknown mode throws before the
            // controller changes state.
            if (!isKnownCode(nMode)) {
                throw new F1Exception((short) 2);
            }
            controller.setMode(nMode);
        }
        finally {
            releaseLock();
        }
    }

    /**
     * The count is passed to the book unchecked, so any limits are enforced there.
     */
    public void setNumSheets(int n) throws F1Exception {
        getLock();
        try {
            view.getBook().setNumSheets(n);
        }
        finally {
            releaseLock();
        }
    }

    public void setNumber(double d) throws F1Exception {
        getLock();
        try {
            // With no selection this throws, and no value is written.
            assertSelection();
            controller.getAction().setNumberValue(getActiveRow(),
                                                      getActiveCol(),
                                                      d);
        }
        finally {
            releaseLock();
        }
    }

    public void setNumber(int iRow, int iCol, double d)
            throws F1Exception {
        // Check for valid range
        if (iRow < 0 || iRow > 1073741823 || iCol < 0 || iCol > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            controller.getAction().setNumberValue(iRow, iCol, d);
        }
        finally {
            releaseLock();
        }
    }

    /**
     * Bounds are checked by getCheckedSheet against the given sheet rather than here.
     */
    public void setNumber(int pgno, int iRow, int iCol, double d)
            throws F1Exception {
        getLock();
        try {
            getCheckedSheet(pgno, iRow, iCol).setNumber(
                iRow, iCol, d);
        }
        finally {
            releaseLock();
        }
    }

    /**
     * The packed colour is read as 0xRRGGBB, and any bits above the low 24 are ignored. For
     * example, c = 0x336699 gives r = 0x33, g = 0x66 and b = 0x99. The caller's index is shifted
     * by 8, so i = 0 writes palette entry 8.
     */
    public void setPaletteRGB(int i, int c)
            throws F1Exception {
        getLock();
        try {
            ((BookImpl) view.getBook()).setPaletteEntry(8 + i,
                         (c >> 16) & 0xFF,
                         (c >> 8) & 0xFF,
                         c & 0xFF);
        }
        finally {
            releaseLock();
        }
    }

    public void setPaletteRGB(int i, int r, int g, int b)
            throws F1Exception {
        getLock();
        try {
            ((BookImpl) view.getBook()).setPaletteEntry(8 + i, r, g, b);
        }
        finally {
            releaseLock();
        }
    }

    public void setPolyEditMode(short n)
            throws F1Exception {
        // Only 0 and 1 are accepted.
        if (n != 0 && n != 1) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            controller.setPolyEditMode(n);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrecisionAsDisplayed(boolean on) {
        getLock();
        try {
            view.getBook().setPrecisionAsDisplayed(on);
        }
        finally {
            releaseLock();
        }
    }

    /**
     * Builds a comma-separated list of absolute references, one per selection range, such as
     * "$<col>$1:$<col>$5,...". Rows are stored zero-based, so 1 is added for the text form: top =
     * 0 and bottom = 4 become $1 and $5. If every range is enlarged, or there are none, an empty
     * string is passed on.
     */
    public void setPrintArea() throws F1Exception {
        getLock();
        try {
            // formatBuffer is one shared instance. It must be cleared before each use, and it must
            // only be touched while the lock is held.
            formatBuffer.clear();
            BaseFormat fmt = formatBuffer;

            // Build range string for each selection range
            for (int iRange = 0; iRange < view.getSelection().size();
                     iRange++) {
                Bounds range = view.getSelection().get(iRange);

                // Skip a range enlarged to the whole sheet
                if (!(range.isEntireRows() && range.isEntireCols())) {
                    // Add comma delimiter
                    if (fmt.length > 0) {
                        fmt.ensureCapacity(1);
                        fmt.chars[fmt.length++] = ',';
                    }
                    int lUpRow = range.firstRow;
                    int lUpCol = range.firstCol;
                    fmt.ensureCapacity(1);
                    fmt.chars[fmt.length++] = '$';
                    RefFormatter.append(lUpCol, fmt);
                    fmt.ensureCapacity(1);
                    fmt.chars[fmt.length++] = '$';
                    fmt.appendInt(lUpRow + 1);
                    fmt.ensureCapacity(1);
                    fmt.chars[fmt.length++] = ':';
                    int lDnRow = range.lastRow;
                    int lDnCol = range.lastCol;
                    fmt.ensureCapacity(1);
                    fmt.chars[fmt.length++] = '$';
                    RefFormatter.append(lDnCol, fmt);
                    fmt.ensureCapacity(1);
                    fmt.chars[fmt.length++] = '$';
                    fmt.appendInt(lDnRow + 1);
                }
            }
            // The buffer is turned into a String before the nested call takes the lock again. This
            // nesting only works if getLock lets the holding thread re-enter.
            setPrintArea(fmt.toString());
        }
        finally {
            releaseLock();
        }
    }

    /**
     * The print area text is parsed with the factory-built locale info, unlike setPrintAreaLocal,
     * which uses the group's basic locale info.
     */
    public void setPrintArea(String sPrintArea) throws F1Exception {
        getLock();
        try {
            ((BookImpl) view.getBook()).setPrintArea(((SheetImpl) view.getSheet()),
                                                     sPrintArea,
                                                     Locale.s_localeInfoFactory.getBasicLocaleInfo(
             (getBook().getGroup()), 536870912,
             536870912));
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintAreaLocal(String sPrintArea)
            throws F1Exception {
        getLock();
        try {
            ((BookImpl) view.getBook()).setPrintArea( ((SheetImpl) view.getSheet()),
                                                     sPrintArea, getBook().getGroup().getBasicLocaleInfo());
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintAutoPageNumbering(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setAutoPageNumbering(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintBottomMargin(double bottomMargin) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setMarginBottom(bottomMargin);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintColHeading(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setColHeading(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintFooter(String footer) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setFooter(footer);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintFooterMargin(double footerMargin) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setFooterMargin(footerMargin);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintGridLines(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setGridLines(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintHCenter(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setCenterHorizontally(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintHeader(String header) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setHeader(header);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintHeaderMargin(double headerMargin) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setHeaderMargin(headerMargin);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintLandscape(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setLandscape(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintLeftMargin(double leftMargin) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setMarginLeft(leftMargin);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintLeftToRight(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setLeftToRight(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintNoColor(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setNoColor(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintNumberOfCopies(int nCopies) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setCopies(nCopies);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintPaperSize(int iHeight, int iWidth)
            throws F1Exception {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setCustomSize(iWidth, iHeight);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintPaperSize(short iPaperSize)
            throws F1Exception {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setPaperSize(iPaperSize);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintRightMargin(double rightMargin) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setMarginRight(rightMargin);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintRowHeading(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setRowHeading(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintScale(int n) throws F1Exception {
        // The scale is accepted only in the inclusive range 10..400. For example, 10 and 400 pass,
        // while 9 and 401 throw.
        if (n < 10 || n > 400) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setZoomPercent(n);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintScale(int n,
                                 boolean fitToPage, int nFitToHiPages, int nFitToWiPages)
            throws F1Exception {
        // Page counts are checked only when fitting to page. With fitToPage false they are still
        // stored, whatever their value. The scale must lie in 10..400 inclusive in both cases.
        if ((n < 10 || n > 400) || (fitToPage && (nFitToHiPages < 1 || nFitToWiPages < 1))) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setZoomPercent(n);
            ((SheetImpl) view.getSheet()).getPageBreaks().setFitToPage(fitToPage);
            ((SheetImpl) view.getSheet()).getPageBreaks().setPagesTall(nFitToHiPages);
            ((SheetImpl) view.getSheet()).getPageBreaks().setPagesWide(nFitToWiPages);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintScaleFitHPages(int n) throws F1Exception {
        // At least one page across is required. Zero or a negative count throws before the lock is
        // taken.
        if (n < 1) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setPagesWide(n);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintScaleFitToPage(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setFitToPage(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintScaleFitVPages(int n) throws F1Exception {
        // At least one page down is required. Zero or a negative count throws before the lock is
        // taken.
        if (n < 1) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setPagesTall(n);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintStartPageNumber(int n) throws F1Exception {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setStartPageNumber(n);
        }
        finally {
            releaseLock();
        }
    }

    /**
     * Only ranges that are a top-row band or a left-column band, but not both, become titles. The
     * test is an exclusive or: a range that is both, or neither, is skipped. The reference text is
     * built the same way as in setPrintArea(), with rows shifted to one-based.
     */
    public void setPrintTitles() throws F1Exception {
        getLock();
        try {
            formatBuffer.clear();
            BaseFormat sb = formatBuffer;

            // Build range string for title row and column ranges
            for (int iRange = 0; iRange < view.getSelection().size();
                     iRange++) {
                Bounds range = view.getSelection().get(iRange);

                boolean bIsTopRow = range.isEntireRows();
                boolean bIsLeftCol = range.isEntireCols();
                if ((bIsTopRow || bIsLeftCol) && bIsTopRow != bIsLeftCol) {
                    if (sb.length > 0) {
                        // ',' delimited.
                        sb.ensureCapacity(1);
                        sb.chars[sb.length++] = ',';
                    }
                    int lUpRow = range.firstRow;
                    int lUpCol = range.firstCol;
                    sb.ensureCapacity(1);
                    sb.chars[sb.length++] = '$';
                    RefFormatter.append(lUpCol, sb);
                    sb.ensureCapacity(1);
                    sb.chars[sb.length++] = '$';
                    sb.appendInt(lUpRow + 1);
                    sb.ensureCapacity(1);
                    sb.chars[sb.length++] = ':';
                    int lDnRow = range.lastRow;
                    int lDnCol = range.lastCol;
                    sb.ensureCapacity(1);
                    sb.chars[sb.length++] = '$';
                    RefFormatter.append(lDnCol, sb);
                    sb.ensureCapacity(1);
                    sb.chars[sb.length++] = '$';
                    sb.appendInt(lDnRow + 1);
                }
            }

            // As in setPrintArea(), this converts the buffer while still locked and then re-enters
            // the lock through the String overload.
            setPrintTitles(sb.toString());
        }
        finally {
            releaseLock();
        }
    }

    /**
     * The titles text is parsed with the factory-built locale info, unlike setPrintTitlesLocal,
     * which uses the group's basic locale info.
     */
    public void setPrintTitles(String sPrintTitles) throws F1Exception {
        getLock();
        try {
            ((BookImpl) view.getBook()).setPrintTitles(((SheetImpl) view.getSheet()),
                                                       sPrintTitles, Locale.s_localeInfoFactory.getBasicLocaleInfo(
             (getBook().getGroup()), 536870912,
             536870912));
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintTitlesLocal(String sPrintTitles)
            throws F1Exception {
        getLock();
        try {
            ((BookImpl) view.getBook()).setPrintTitles( ((SheetImpl) view.getSheet()),
                                                       sPrintTitles, getBook().getGroup().getBasicLocaleInfo());
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintTopMargin(double topMargin) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setMarginTop(topMargin);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintVCenter(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setCenterVertically(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setRepaint(boolean on) {
        getLock();
        try {
            view.setRepaint(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setRightToLeft(boolean on) {
        getLock();
        try {
            view.getSheetViewInfo().setRightToLeft(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setRow(int iRow) throws F1Exception {
        getLock();
        try {
            // This runs first, so a call without a selection fails before range 0 is read.
            assertSelection();
            // -1 is a special value. Instead of moving the active cell, it rebuilds the selection
            // from the first range's left and right columns, using rows 0 to 1073741823. Any other
            // negative row is rejected below.
            if (iRow == -1) {
                Bounds range = view.getSelection().get(0);
                applySelection(0, range.firstCol,
                               1073741823,
                               range.lastCol,
                               0, range.firstCol, true);
            } else {
                // Only a plain row move is range-checked here. The column stays at the current
                // active column.
                if ((iRow < 0) || (iRow > 1073741823)) {
                    throw new F1Exception((short) 7);
                }
                // Just change the active cell
                setActiveCell(iRow, getActiveCol());
            }
        }
        finally {
            releaseLock();
        }
    }

    public void setRowHeaderSelected(boolean b) {
        getLock();
        try {
            // Selected and deselected row headers are implemented in the Selection object.
            view.getSelection().setWholeRows(b);
        }
        finally {
            releaseLock();
        }
    }

    public void setRowHeight(int iRow, int iHeight)
            throws F1Exception {
        // A single row, set to the given height, marked neither standard nor hidden.
        setRowHeight(iRow, iRow, iHeight, false, false);
    }

    public void setRowHeight(int iRowFrom, int iRowTo,
                             int iHeight, boolean bStandard, boolean bHidden)
            throws F1Exception {
        // The start must not be negative, the end must not exceed 1073741823, and the start may
        // not pass the end. Together these also make the end non-negative. The height value itself
        // is not checked here.
        if (iRowFrom < 0 || iRowTo > 1073741823 || iRowFrom > iRowTo) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            controller.getAction().setRangeStyle(iRowFrom, iRowTo, iHeight, bStandard, bHidden);
        }
        finally {
            releaseLock();
        }
    }

/**
 * Set the row height for a range of rows.
 * @param rowStart the first row in the range.
 * @param rowEnd the last row in the range.
 * @param colStart the first column in the range.
 * @param colEnd the last column in the range.
 * @param autoHeight If <code>true</code> then the row height will be automatic
 * rather than having a user specified height.
 * @see #setRowHeightAutomatic
 * @see BookModel#setRowText
 * @exception F1Exception
 */
public void setRowHeightAuto(int rowStart, int rowEnd, int colStart, int colEnd, boolean autoHeight) throws F1Exception
{
  getLock();
  try {
    ((BookImpl)view.getBook()).recalcIfNeeded(true);
    // Unlike the row-only variants, this passes both row and column bounds on without checking
    // them here.
    view.setRowHeightAuto(rowStart, colStart, rowEnd, colEnd, autoHeight, false);
  }
  finally {
    releaseLock();
  }
}


/**
 * Enable/disable automatic row height for a specific row.
 * @param row the row number.
 * @param autoHeight if <code>true</code> then the row height will be automatic
 * rather than having a user specified height.
 * @see BookModel#setRowHeightAuto
 * @see BookModel#setRowText
 * @exception F1Exception
 */
public void setRowHeightAutomatic(int row, boolean autoHeight) throws F1Exception
{
  // No range check is made here. Both ends of the range are the same row.
  setRowHeight(row, row, -1, false, autoHeight);
}


/**
 * Hide/show a range of rows.
 * @param rowStart the first row in the range.
 * @param rowEnd the last row in the range.
 * @param hidden If <code>true</code> then the specified rows will be hidden.
 * @exception F1Exception
 */
public void setRowHidden(int rowStart, int rowEnd, boolean hidden) throws F1Exception
{
  // Row bounds throughout are 0 to 1073741823 (2^30 - 1), and column bounds are 0 to 32767 (2^15 -
  // 1). Every coordinate failure raises code 7.
  if (rowStart < 0 || rowEnd > 1073741823 || rowStart > rowEnd)
    throw new F1Exception((short) 7);
  getLock();
  try {
    controller.getAction().setColumnsHidden(rowStart, rowEnd, hidden);
  }
  finally {
    releaseLock();
  }
}


/**
 * Hide/show a specific row.
 * @param row the row number.
 * @param hidden If <code>true</code> then the specified rows will be hidden.
 * @exception F1Exception
 */
public void setRowHidden(int row, boolean hidden) throws F1Exception
{
  setRowHidden(row, row, hidden);
}


/**
 * Set the row mode.
 * If rowmode is true then the user is selecting entire rows at a time,
 * otherwise they are working with cell ranges.
 * @param rowMode mode switch
 */
public void setRowMode(boolean rowMode)
{
  getLock();
  try {
    view.getSheetViewInfo().setRowMode(rowMode);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the row outline level for a range of rows.
 * @param rowStart the first row in the range.
 * @param rowEnd the last row in the range.
 * @param level the outline level for the rows.
 * @param group if <code>true</code>, levels from -7 to 7 are accepted;
 * otherwise levels from 0 to 7.
 * @exception F1Exception
 */
public void setRowOutlineLevel(int rowStart, int rowEnd, int level, boolean group) throws F1Exception
{
  if (rowStart < 0 || rowEnd > 1073741823 || rowStart > rowEnd)
    throw new F1Exception((short) 7);
  // With group true the level may be -7 to 7; otherwise it must be 0 to 7. A level outside that
  // range raises code 2, while a bad row range raises code 7.
  if (level > 7 || level < (group ? -7 : 0))
    throw new F1Exception((short) 2);
  getLock();
  try {
    view.getSheet().setRowOutlineLevel(rowStart, rowEnd, level, group);
  }
  finally {
    releaseLock();
  }
}


/**
 * Determine whether the summary rows of an outline come before the
 * detail rows.
 * @param summaryBeforeDetail if <code>true</code> then the summary rows
 * come before the detail rows.
 */
public void setRowSummaryBeforeDetail(boolean summaryBeforeDetail)
{
  getLock();
  try {
    ((SheetImpl)view.getSheet()).setRowOutlineSummary(summaryBeforeDetail);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the text to be displayed under the row header.
 * @param row the row number.
 * @param text The text to display, at most 255 characters.
 * The text may be set to <code>null</code>.
 * @exception F1Exception
 * @see BookModel#getRowText
 */
public void setRowText(int row, String text) throws F1Exception
{
  if (row < 0 || row > 1073741823)
    throw new F1Exception((short) 7);
  // A null text is allowed and skips the length limit. Text longer than 255 characters raises code
  // 25.
  if (text != null && text.length() > 255)
    throw new F1Exception((short) 25);
  getLock();
  try {
    controller.getAction().setRowText(row, text);
  }
  finally {
    releaseLock();
  }
}


/**
 * Specify whether to scroll the selected cell into view after a workbook is loaded.
 * @param scroll if <code>true</code> then the active cell will be scrolled into view
 * whenever a workbook is loaded.
 */
public void setScrollToLastRC(boolean scroll)
{
  getLock();
  try {
    view.getBookViewInfo().setScrollToLastRC(scroll);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the last column in the selection range.
 * If the last column is less than the first column then both the first
 * and last columns are set - this means that the last column cannot be less than
 * the first column for a multiple column range.
 * @param col the last column of the selection range (0 base),
 * limited to the range 0 to 32767.
 * @see BookModel#setSelStartCol
 * @see BookModel#setSelection
 * @exception F1Exception
 */
public void setSelEndCol(int col) throws F1Exception
{
  if (col < 0 || col > 32767)
    throw new F1Exception((short) 7);
  getLock();
  try {
    assertHasSelection();
    // Only the first range of the selection is read. The call below replaces the whole selection
    // with a single range.
    Bounds next = view.getSelection().get(0);
    int startCol = next.firstCol;
    // If the new end column lies left of the current start, the start is moved to the same column.
    // This keeps firstCol <= lastCol for setSelection's check. For example, columns 5..9 with
    // setSelEndCol(3) become 3..3.
    if (startCol > col)
      startCol = col;
    // setSelection takes the lock again while it is already held here.
    setSelection(next.firstRow, startCol, next.lastRow, col);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the last row in the selection range.
 * If the last row is less than the first row then both the first
 * and last rows are set - this means that the last row cannot be less than
 * the first row for a multiple row range.
 * @param row the last row of the selection range (0 base),
 * limited to the range 0 to 1073741823.
 * @see BookModel#setSelStartRow
 * @see BookModel#setSelection
 * @exception F1Exception
 */
public void setSelEndRow(int row) throws F1Exception
{
  if (row < 0 || row > 1073741823)
    throw new F1Exception((short) 7);
  getLock();
  try {
    assertHasSelection();
    Bounds next = view.getSelection().get(0);
    int startRow = next.firstRow;
    // If the new end row lies above the current start, the start is moved to the same row. For
    // example, rows 10..20 with setSelEndRow(4) become 4..4.
    if (startRow > row)
      startRow = row;
    setSelection(startRow, next.firstCol, row, next.lastCol);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the first column in the selection range.
 * If the first column is greater than the last column then both the first
 * and last columns are set - this means that the last column cannot be less than
 * the first column for a multiple column range.
 * @param col the first column of the selection range (0 base),
 * limited to the range 0 to 32767.
 * @see BookModel#setSelEndCol
 * @see BookModel#setSelection
 * @exception F1Exception
 */
public void setSelStartCol(int col) throws F1Exception
{
  if (col < 0 || col > 32767)
    throw new F1Exception((short) 7);
  getLock();
  try {
    assertHasSelection();
    Bounds next = view.getSelection().get(0);
    int endCol = next.lastCol;
    // If the new start column lies right of the current end, the end is moved to the same column.
    // For example, columns 2..6 with setSelStartCol(8) become 8..8.
    if (endCol < col)
      endCol = col;
    setSelection(next.firstRow, col, next.lastRow, endCol);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the first row in the selection range.
 * If the first row is greater than the last row then both the first
 * and last rows are set - this means that the last row cannot be less than
 * the first row for a multiple row range.
 * @param row the first row of the selection range (0 base),
 * limited to the range 0 to 1073741823.
 * @see BookModel#setSelEndRow
 * @see BookModel#setSelection
 * @exception F1Exception
 */
public void setSelStartRow(int row) throws F1Exception
{
  if (row < 0 || row > 1073741823)
    throw new F1Exception((short) 7);
  getLock();
  try {
    assertHasSelection();
    Bounds next = view.getSelection().get(0);
    int endRow = next.lastRow;
    // If the new start row lies below the current end, the end is moved to the same row, so the
    // range stays ordered.
    if (endRow < row)
      endRow = row;
    setSelection(row, next.firstCol, endRow, next.lastCol);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the selection range.
 * The maximum range is rows 0 to 1073741823, columns 0 to 32767.
 * @param firstRow the first row in the range.
 * @param firstCol the first column in the range.
 * @param lastRow the last row in the range.
 * @param lastCol the last column in the range.
 * <p>Note: After this method is called, the activeCell is set to the same
 *          cell as first row/col.
 * @exception F1Exception
 */
public void setSelection(int firstRow, int firstCol, int lastRow, int lastCol) throws F1Exception
{
  if (firstRow < 0 || lastRow > 1073741823 || firstCol < 0 || lastCol > 32767
				|| firstRow > lastRow || firstCol > lastCol)
    throw new F1Exception((short) 7);
  getLock();
  try {
    // The active cell becomes the top-left cell of the range, and noScroll is true, so the view is
    // not scrolled.
    applySelection(firstRow, firstCol, lastRow, lastCol, firstRow, firstCol, true);
  }
  finally {
    releaseLock();
  }
}


void applySelection(int firstRow, int firstCol, int lastRow, int lastCol,
	int aRow, int aCol, boolean noScroll)
{
  // aRow/aCol is passed twice, as two cell positions in the select call. When scrolling is
  // requested, the cell shown is whatever active cell the selection reports afterwards.
  view.getSelection().select(firstRow, firstCol, lastRow, lastCol, aRow, aCol, aRow, aCol);
  if (!noScroll)
    view.showCell(getActiveRow(), getActiveCol());
}


/**
 * Select a GRObject object.
 */
public void setSelection(GRObject object)
{
  getLock();
  try {
    view.getSelection().selectObject(object);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the selection range.
 * This calls setSelection(int, int, int, int).
 */
public void setSelection(RangeRef range) throws F1Exception
{
  getLock();
  try {
    // The range's bounds are validated by the four-int setSelection, which takes the lock again.
    setSelection(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the selection to a named range.
 * The string is parsed with a fixed basic locale.
 * @param rangeName the name of the range.
 * @see BookModel#setSelectionLocal
 */
public void setSelection(String rangeName) throws F1Exception
{
  getLock();
  try {
    View vw = view;
    Group group = (getBook()).getGroup();
    // Parsing uses a basic locale built from the book's group, so the result does not depend on
    // the group's own locale settings. setSelectionLocal uses the group's locale.
    vw.setSelection(rangeName, Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912));
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the selection to a named range.
 * <p><b>Note: This method uses the locale of the book's group to parse the string.</b>
 * @param rangeName the name of the range.
 * @see BookModel#setSelection for more generic method
 */
public void setSelectionLocal(String rangeName) throws F1Exception
{
  getLock();
  try {
    view.setSelection(rangeName, (getBook()).getGroup().getBasicLocaleInfo());
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the active sheet.
 * @param sheet the sheet to set  active.
 * sheet is a 0 based index.
 * @exception F1Exception
 */
public void setSheet(int sheet) throws F1Exception
{
  getLock();
  try {
    // checkSheet both validates the index and returns the sheet that becomes active.
    view.setSheet(checkSheet(sheet));
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the sheet's name.
 * The name is set to the sheet whose index is specified by sheet, a 0 based index.
 * @param sheet index of the sheet
 * @param name the new sheet name.
 * @exception F1Exception
 */
public void setSheetName(int sheet, String name) throws F1Exception
{
  getLock();
  try {
    // The name itself is passed on unchecked; only the index is validated here.
    checkSheet(sheet).setName(name);
  }
  finally {
    releaseLock();
  }
}


/**
 * Select or deselect a sheet.
 * @param sheet the sheet index.
 * @param Selected a boolean that indicates if the sheet is to be
 * selected or deselected
 * @exception F1Exception
 */
public void setSheetSelected(int sheet, boolean Selected) throws F1Exception
{
  getLock();
  try {
    // The index is passed straight to the view info without the checkSheet validation that
    // setSheet uses.
    view.getBookViewInfo().setSelected(sheet, Selected);
  }
  finally {
    releaseLock();
  }
}


/**
 * Show/hide the Column Headings.
 * @param show If <code>true</code> then the column headings will be shown.
 */
public void setShowColHeading(boolean show)
{
  getLock();
  try {
    view.getSheetViewInfo().setShowColumnHeaders(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Show/hide the EditBar.
 * @param show If <code>true</code> then the EditBar will be shown.
 */
public void setShowEditBar(boolean show)
{
  getLock();
  try {
    view.getBookViewInfo().setShowEditBar(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Show/hide the Cell Reference.
 * @param on if <code>true</code> then the Cell Reference be displayed in the EditBar.
 */
public void setShowEditBarCellRef(boolean on)
{
  getLock();
  try {
    view.getBookViewInfo().setShowEditBarCellRef(on);
  }
  finally {
    releaseLock();
  }
}


/**
 * Show/hide the Formulas.
 * @param show If <code>true</code> then the formulas will be shown.
 */
public void setShowFormulas(boolean show)
{
  getLock();
  try {
    view.getSheetViewInfo().setShowFormulas(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Show/hide the GridLines.
 * @param show If <code>true</code> then the grid lines will be shown.
 */
public void setShowGridLines(boolean show)
{
  getLock();
  try {
    view.getSheetViewInfo().setShowGridlines(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set how the Horizontal ScrollBar is shown.
 * @param show one of the values 0, 1 or 2.
 */
public void setShowHScrollBar(short show) throws F1Exception
{
  // Only 0, 1 and 2 are accepted. Any other value raises code 2.
  if (show < 0 || show > 2)
    throw new F1Exception((short) 2);
  getLock();
  try {
    view.getSheetViewInfo().setShowHScrollBar(show != 0);
  }
  finally {
    releaseLock();
  }
}


/**
 * Show/hide the Outlines.
 * @param show If <code>true</code> then the outlines will be shown.
 */
public void setShowOutlines(boolean show)
{
  getLock();
  try {
    view.getSheetViewInfo().setShowOutlineSymbols(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Show/hide the Row Headings.
 * @param show If <code>true</code> then the row headings will be shown.
 */
public void setShowRowHeading(boolean show)
{
  getLock();
  try {
    view.getSheetViewInfo().setShowRowHeaders(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set how the Selections are shown.
 * @param show one of the values 0, 1 or 2.
 */
public void setShowSelections(short show) throws F1Exception
{
  if (show < 0 || show > 2)
    throw new F1Exception((short) 2);
  getLock();
  try {
    view.getSheetViewInfo().setShowSelections(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set how the Tabs are shown.
 * @param show one of the values 0, 1 or 2.
 */
public void setShowTabs(short show) throws F1Exception
{
  if (show < 0 || show > 2)
    throw new F1Exception((short) 2);
  getLock();
  try {
    view.getBookViewInfo().setShowTabs(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Show/hide the TypeMarkers.
 * @param show If <code>true</code> then the TypeMarkers will be shown.
 */
public void setShowTypeMarkers(boolean show)
{
  getLock();
  try {
    view.getBookViewInfo().setShowTypeMarkers(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set how the Vertical ScrollBar is shown.
 * @param show one of the values 0, 1 or 2.
 */
public void setShowVScrollBar(short show) throws F1Exception
{
  if (show < 0 || show > 2)
    throw new F1Exception((short) 2);
  getLock();
  try {
    view.getSheetViewInfo().setShowVScrollBar(show != 0);
  }
  finally {
    releaseLock();
  }
}


/**
 * Show/hide the ZeroValues.
 * @param show If <code>true</code> then the ZeroValues will be shown.
 */
public void setShowZeroValues(boolean show)
{
  getLock();
  try {
    view.getSheetViewInfo().setShowZeroValues(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Copy Tab Delimited Text to cells.
 * @param startRow the row where the text starts.
 * @param startCol the column where the text starts.
 * @param matchThousandsSeparator flag passed on to the sheet's text parser.
 * @param tabbedText a string containing the text to copy to cells.
 * @return the range that received the text.
 * @exception F1Exception
 */
public RangeRef setTabbedText(int startRow, int startCol, boolean matchThousandsSeparator, String tabbedText) throws F1Exception
{
  // Only the start cell is validated. The extent of the text is left to the sheet.
  if (startRow < 0 || startRow > 1073741823 || startCol < 0 || startCol > 32767)
    throw new F1Exception((short) 7);
  getLock();
  try {
    SheetImpl impl = (SheetImpl)view.getSheet();
    // The range starts as the single start cell. This same object is handed to the sheet and then
    // returned.
    RangeRef range = new RangeRef(startRow, startCol, impl);
    impl.importText(tabbedText, range, matchThousandsSeparator);
    return range;
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the Text associated with a particular cell.
 * @param sheet the Sheet associated with the cell.
 * sheet is a 0 based index.
 * @param row the row where the text will be set.
 * @param col the column where the text will be set.
 * @param txt a string containing the text to set.
 * @exception F1Exception
 */
public void setText(int sheet, int row, int col, String txt) throws F1Exception
{
  getLock();
  try {
    // getCheckedSheet receives the row and column along with the sheet index, so no separate
    // bounds check is made here. The text goes straight to the sheet rather than through the
    // controller's action, which the two-coordinate overload uses.
    Sheet target = getCheckedSheet(sheet, row, col);
    target.setText(row, col, txt);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the Text associated with a cell.
 * @param row the row where the text will be set.
 * @param col the column where the text will be set.
 * @param txt a string containing the text to set.
 * @exception F1Exception
 */
public void setText(int row, int col, String txt) throws F1Exception
{
  if (row < 0 || row > 1073741823 || col < 0 || col > 32767)
    throw new F1Exception((short) 7);
  getLock();
  try {
    controller.getAction().setCellText(row, col, txt);
  }
  finally {
    releaseLock();
  }
}


/**
 * This method sets the text selection in the cell editor.
 * @param start start location of the text selection.
 * @param end end location of the text selection.
 * @exception F1Exception
 */
public void setTextSelection(int start, int end) throws F1Exception
{
  getLock();
  try {
    view.setTextSelection(start, end);
  }
  finally {
    releaseLock();
  }
}


/**
 * Marks the top-left header cell selected or deselected in the current selection.
 */
public void setTopLeftHeaderSelected(boolean selected)
{
  getLock();
  try {
    view.getSelection().setWholeSheet(selected);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the top left cell header text.
 * @param newText set the new text, at most 255 characters.
 * @exception F1Exception
 */
public void setTopLeftText(String newText) throws F1Exception
{
  // A null text is allowed. Text longer than 255 characters raises code 25.
  if (newText != null && newText.length() > 255)
    throw new F1Exception((short) 25);
  getLock();
  try {
    controller.getAction().setTopLeftText(newText);
  }
  finally {
    releaseLock();
  }
}


/**
 * Scrolls so that the given row is the first visible row. The row must be within 0 to 1073741823.
 */
public void setTopRow(int row) throws F1Exception
{
  if (row < 0 || row > 1073741823)
    throw new F1Exception((short) 7);
  getLock();
  try {
    view.setTopRow(row);
  }
  finally {
    releaseLock();
  }
}


public void setViewScale(int scale) throws F1Exception
{
  // The scale must be within 10 to 400 inclusive.
  if (scale < 10 || scale > 400)
    throw new F1Exception((short) 2);
  getLock();
  try {
    // The active sheet's scale is set through the view. The loop then skips that sheet and gives
    // every other sheet the same value.
    view.getSheetViewInfo().setZoom(scale);
    SelectionWriter action = controller.getAction();
    Sheet current = view.getSheet();
    // apply the same scale to every other sheet
    action.beginIteration();
    while (action.advanceSheet()) {
      if (action.sheet != current)
        action.sheet.viewSettings.setZoom(scale);
    }
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the name of a workbook.
 * @param name The name of workbook.
 */
public void setWorkbookName(String name)
{
  getLock();
  try {
    view.getBook().setName(name);
  }
  finally {
    releaseLock();
  }
}


/**
 * Scrolls the view so the current row and column are visible.
 */
public void showActiveCell() throws F1Exception
{
  getLock();
  try {
    view.showCell(getRow(), getCol());
  }
  finally {
    releaseLock();
  }
}


/**
 * Sort a range of Rows or Columns.
 * @param firstRow the first row in the range to sort.
 * @param firstCol the first column in the range to sort.
 * @param lastRow the last row in the range to sort.
 * @param lastCol the last column in the range to sort.
 * @param sortByRows if <code>true</code>, rows will be sorted, otherwise columns
 * will be sorted.
 * @param sortKeys An array of integers containing the keys that are used
 * for sorting.
 * @exception F1Exception
 */
public void sort(int firstRow, int firstCol, int lastRow, int lastCol,
		boolean sortByRows, int [] sortKeys) throws F1Exception
{
  if (firstRow < 0 || lastRow > 1073741823 || firstCol < 0 || lastCol > 32767
				|| firstRow > lastRow || firstCol > lastCol)
    throw new F1Exception((short) 7);
  getLock();
  try {
    view.getSheet().sort(firstRow, firstCol, lastRow, lastCol, sortByRows, sortKeys);
  }
  finally {
    releaseLock();
  }
}


/**
 * Sort a range of Rows or Columns.
 * @param firstRow the first row in the range to sort.
 * @param firstCol the first column in the range to sort.
 * @param lastRow the last row in the range to sort.
 * @param lastCol the last column in the range to sort.
 * @param sortByRows if <code>true</code>, rows will be sorted, otherwise columns
 * will be sorted.
 * @param sortKey1 The first sort key.
 * @param sortKey2 the second sort key, or zero to ignore.
 * @param sortKey3 The third sort key, or zero to ignore.
 * @exception F1Exception
 */
public void sort3(int firstRow, int firstCol, int lastRow, int lastCol,
	boolean sortByRows, int sortKey1, int sortKey2, int sortKey3) throws F1Exception
{
  if (firstRow < 0 || lastRow > 1073741823 || firstCol < 0 || lastCol > 32767
				|| firstRow > lastRow || firstCol > lastCol)
    throw new F1Exception((short) 7);

  getLock();
  try {
    // The array always has three slots. sortKeyCount tells sortRange how many of them are used.
    int [] sortKeys = new int[3];
    sortKeys[0] = sortKey1;
    sortKeys[1] = sortKey2;
    sortKeys[2] = sortKey3;

    // Counts the leading non-zero keys and stops at the first zero. A key after a zero is ignored.
    // For example, keys (2, 0, 5) give a count of 1.
    int sortKeyCount = 0;
    while (sortKeyCount < 3 && sortKeys[sortKeyCount] != 0)
      ++sortKeyCount;

    ((SheetImpl)view.getSheet()).sortRange(firstRow, firstCol, lastRow, lastCol,
					    sortByRows, sortKeys, sortKeyCount);
  }
  finally {
    releaseLock();
  }
}


/**
 * Runs a user defined callback.
 * Lets a user program run a method that they have implemented.
 * Note: this BookModelImpl instance is passed as the callback target.
 * @param className class name of callback routine.
 * @exception F1Exception
 */
public void startCallback(String className) throws F1Exception
{
  // No lock is taken. The callback receives this instance and may call locking methods itself.
  Exception except = null;
  try {
    // Any Throwable is reported as F1Exception 11. This covers a missing class, a class that
    // cannot be instantiated, a class that is not a BookModelCallback, and anything thrown by the
    // callback.
    Class callback = Class.forName(className);
    BookModelCallback temp = (BookModelCallback)callback.newInstance();
    temp.callback(this);
  }
  catch (Throwable ex) {
    throw new F1Exception((short) 11);
  }
}


/**
 * Switch the edit mode to "Edit" mode with the specified initial conditions.
 */
public void startEdit(boolean overwrite, boolean editIsAvailable, boolean copyContents)
{
  getLock();
  try {
    controller.startEdit(overwrite, editIsAvailable, copyContents, 0, null);
  }
  finally {
    releaseLock();
  }
}


/**
 * Swapping workbooks is not supported; this method does nothing.
 * @param otherBook other BookModel.
 */
public void swapWorkbooks(BookModel otherBook)
{}


/**
 * Commit the present transaction state
 *
 * @see BookModel#transactStart
 * @see BookModel#transactCommit
 * @see BookModel#transactRollback
 * @exception F1Exception
 */
public void transactCommit() throws F1Exception
{
  getLock();
  try {
    ((BookImpl)view.getBook()).popBook();
  }
  finally {
    releaseLock();
  }
}


/**
 * Roll the transaction back to the previous state.
 *
 * @see BookModel#transactStart
 * @see BookModel#transactCommit
 * @see BookModel#transactRollback
 * @exception F1Exception
 */
public void transactRollback() throws F1Exception
{
  getLock();
  try {
    ((BookImpl)view.getBook()).mergeNextBook();
  }
  finally {
    releaseLock();
  }
}


/**
 * Push the current book state onto a stack.
 * The view information is saved first.
 *
 * @see BookModel#transactStart
 * @see BookModel#transactCommit
 * @see BookModel#transactRollback
 * @exception F1Exception
 */
public void transactStart() throws F1Exception
{
  getLock();
  try {
    // View settings are saved before the book is pushed, so the saved state carries them.
    saveViewInfo();
    ((BookImpl)view.getBook()).pushBook();
  }
  finally {
    releaseLock();
  }
}


/**
 * Convert a horizontal coordinate (in twips) to a value as a character width.
 * @param twipsHorizontal horizontal position in twips.
 * @return the width in characters.
 * @exception F1Exception.
 */
public int twipsToCharWidth (int twipsHorizontal) throws F1Exception
{
  getLock();
  try {
    return ((BookImpl) view.getBook()).toPixels(twipsHorizontal, false);
  }
  finally {
    releaseLock();
  }
}


/** Convert a twips value to a row and column index.
 * @param twipsHorizontal horizontal position in twips.
 * @param twipsVertical vertical position in twips.
 * @return the row and column of the cell at that position.
 */
public CellPosition twipsToRC(int twipsHorizontal, int twipsVertical)
{
  getLock();
  try {
    // The view fills in this position, and a new CellPosition is built from its row and column.
    CellPosition cellPos = new CellPosition();
    view.twipsToRC(twipsHorizontal, twipsVertical, cellPos);
    return new CellPosition(cellPos.getRow(), cellPos.getCol());
  }
  finally {
    releaseLock();
  }
}


/**
 * Write a range of cells of one or more sheets to the
 * specified output stream.
 * @param outputStream Stream to write file to
 * @param firstSheet First sheet to output, a 0 base number.
 * @param startRow The first row in range of cells to store.
 * @param startCol The first column in range of cells to store.
 * @param lastSheet Last sheet to output, a 0 base number.
 * @param endRow The last row in the range of cells to store.
 * @param endCol The last column in the range of cells to store.
 * @param params the file type and encoding to write.
 * @exception F1Exception
 * @see Book
 */
public void write(  OutputStream outputStream,
			int firstSheet, int startRow, int startCol,
			int lastSheet, int endRow, int endCol,  WriteParams params)
  throws IOException, F1Exception
{
  // Range export accepts only file types 3, 6, 15 and 16. Whole-book writes go through
  // checkFillType instead.
  if (params.fileType != 3
      && params.fileType != 6
      && params.fileType != 15
      && params.fileType != 16)
    throw new F1Exception((short) 2);
  // Types 6 and 16 export with the in-file flag set; types 3 and 15 export without it. The flag is
  // the only difference inside each of those pairs.
  boolean bInfile = (params.fileType == 6
			|| params.fileType == 16);
  int es = params.codePage;
  // Only types 15 and 16 constrain the encoding. An encoding of 0 becomes 1200, and anything other
  // than 1200 or 1201 is rejected. For types 3 and 6 the caller's encoding passes through
  // unchecked.
  if (params.fileType == 15
		|| params.fileType == 16) {
    if (es == 0)
      es = 1200;
    else if (es != 1200
	      && es != 1201)
    throw new F1Exception((short) 2);
  }
  if (startRow < 0 || endRow > 1073741823 ||
      startCol < 0 || endCol > 32767 ||
				startRow > endRow || startCol > endCol)
    throw new F1Exception((short) 7);
  getLock();
  try {
    // The sheet range is checked under the lock and before the sink exists, so a bad sheet range
    // writes nothing to the stream.
    checkSheetRange(firstSheet, lastSheet);
    // One sink is shared across all sheets, so their exported ranges are written back to back, in
    // sheet order, into the same stream.
    OutputStreamSink sink = new OutputStreamSink(outputStream);
    // The loop runs from firstSheet to lastSheet inclusive. The same row/column rectangle is
    // exported from every sheet.
    for (int sheet = firstSheet; sheet <= lastSheet; ++sheet) {
      SheetImpl impl = (SheetImpl)(view.getBook().getSheet(sheet));
      // The encoding is narrowed to short. Both 1200 and 1201 fit without loss.
      impl.exportRange(startRow, startCol, endRow, endCol, bInfile, sink, null, (short)es);
    }
  }
  catch (IOException err_ex) {
    throw err_ex;
  }
  catch (F1Exception err_ex) {
    throw err_ex;
  }
  catch (Exception err_ex) {
    throw new IOException(err_ex.getMessage());
  }
  finally {
    releaseLock();
  }
}


/**
 * Write a range of cells of one or more sheets to the
 * specified output stream.
 * @param outputStream Stream to write file to
 * @param firstSheet First sheet to output, a 0 base number.
 * @param startRow The first row in range of cells to store.
 * @param startCol The first column in range of cells to store.
 * @param lastSheet Last sheet to output, a 0 base number.
 * @param endRow The last row in the range of cells to store.
 * @param endCol The last column in the range of cells to store.
 * @param fileType the file type to write.
 * @exception F1Exception
 * @see Book
 */
public void write(  OutputStream outputStream, int firstSheet, int startRow, int startCol,
			int lastSheet, int endRow, int endCol, short fileType)
  throws IOException, F1Exception
{
  write(outputStream, firstSheet, startRow, startCol,
	lastSheet, endRow, endCol, new WriteParams(fileType));
}


/**
 * Write the book to the specified output stream.
 * @param outputStream Stream to write file to
 * @param params the file type and encoding to write.
 * @exception F1Exception
 * @see Book
 */
public void write(  OutputStream outputStream, WriteParams params)
  throws IOException, F1Exception
{
  // The file type is checked before the lock is taken, so a rejected type never touches the book.
  checkFillType(params.fileType);
  getLock();
  try {
    (view.getBook()).write(view.getSheet(), outputStream, params);
  }
  finally {
    releaseLock();
  }
}


public void write(OutputStream outputStream, short fileType)
  throws IOException, F1Exception
{
  write(outputStream, new WriteParams(fileType));
}


/**
 * Write a range of cells of one or more sheets to the named file.
 * The file is deleted if writing fails.
 * @param fileName Name of file to write to.
 * @param firstSheet First sheet to output, a 0 base number.
 * @param startRow The first row in range of cells to store.
 * @param startCol The first column in range of cells to store.
 * @param lastSheet Last sheet to output, a 0 base number.
 * @param endRow The last row in the range of cells to store.
 * @param endCol The last column in the range of cells to store.
 * @param params the file type and encoding to write.
 * @exception F1Exception
 * @see Book
 */
public void write(  String fileName,
			int firstSheet, int startRow, int startCol,
			int lastSheet, int endRow, int endCol,  WriteParams params)
  throws IOException, F1Exception
{
  // The file is created before any argument is checked. On any failure, including rejected
  // arguments, the finally block closes and deletes it.
  FileOutputStream fos = new FileOutputStream(fileName);
  try {
    write(fos, firstSheet, startRow, startCol, lastSheet, endRow, endCol, params);
    // Closing happens inside the try, and fos is cleared only after the close succeeds. A close
    // that throws therefore still leads to the file being deleted.
    fos.close();
    fos = null;
  }
  finally {
    // A non-null fos here means the write or the close failed.
    if (fos != null) {
      fos.close();
      Obj.deleteFile(fileName);
    }
  }
}


/**
 * Write a range of cells of one or more sheets to the named file.
 * @param fileName Name of file to write to.
 * @param firstSheet First sheet to output, a 0 base number.
 * @param startRow The first row in range of cells to store.
 * @param startCol The first column in range of cells to store.
 * @param lastSheet Last sheet to output, a 0 base number.
 * @param endRow The last row in the range of cells to store.
 * @param endCol The last column in the range of cells to store.
 * @param fileType the file type to write.
 * @exception F1Exception
 * @see Book
 */
public void write(  String fileName, int firstSheet, int startRow, int startCol,
		    int lastSheet, int endRow, int endCol, short fileType)
  throws IOException, F1Exception
{
  write(fileName, firstSheet, startRow, startCol, lastSheet, endRow, endCol,
	new WriteParams(fileType));
}


/**
 * Write the book to the named file.
 * @param fileName Name of file to write to.
 * @param params the file type and encoding to write.
 * @exception F1Exception
 */
public void write(String fileName, WriteParams params)
  throws IOException, F1Exception
{
  checkFillType(params.fileType);
  getLock();
  try {
    (view.getBook()).write(view.getSheet(), fileName, params);
  }
  finally {
    releaseLock();
  }
}


public void write(String fileName, short fileType)
  throws IOException, F1Exception
{
  write(fileName, new WriteParams(fileType));
}


/**
 * Write the book to a byte array in memory.
 * @param params the file type and encoding to write.
 * @return a byte array containing the spreadsheet in the specified format
 * @exception IOException, F1Exception
 */
public byte [] writeToBlob(WriteParams params) throws IOException, F1Exception
{
  getLock();
  try {
    return (view.getBook()).writeToBlob(view.getSheet(), params);
  }
  finally {
    releaseLock();
  }
}


/**
 * Write the book to a byte array with default parameters.
 * @return a byte array containing the spreadsheet
 * @exception IOException, F1Exception
 */
public byte [] writeToBlob() throws IOException, F1Exception
{
  // Uses a WriteParams built with its no-argument constructor.
  return writeToBlob(new WriteParams());
}


/**
 * Write to a URL over an HTTP connection.
 *
 * @param fileName The target filename and URL
 * @param params specify the format to write
 * @exception   F1Exception
 */
public void writeURL( String fileName, WriteParams params) throws MalformedURLException, IOException, F1Exception
{
  // The file type is checked before the lock is taken.
  checkFillType(params.fileType);

  getLock();
  try {
    ((BookImpl)view.getBook()).writeURL(view.getSheet(), fileName, params);
  }
  finally {
    releaseLock();
  }
}


/**
 * Write to a URL over an HTTP connection.
 *
 * @param fileName The target filename and URL
 * @param fileType the target file type
 * @exception   F1Exception
 */
public void writeURL( String fileName, short fileType) throws MalformedURLException, IOException, F1Exception
{
  writeURL(fileName, new WriteParams(fileType));
}


/**
 * Write to a URL over an HTTP connection.
 *
 * @param url The host of the server
 * @param port The port of the server
 * @param service The service name
 * @param fileName The target filename
 * @param params specify the format to write
 * @exception   F1Exception
 */
public void writeURL( String url, int port, String service, String fileName, WriteParams params) throws MalformedURLException, IOException, F1Exception
{
  checkFillType(params.fileType);
  getLock();
  try {
    ((BookImpl)view.getBook()).writeURL(view.getSheet(), url, port, service, fileName, params);
  }
  finally {
    releaseLock();
  }
}


/**
 * Write to a URL over an HTTP connection.
 *
 * @param url The host of the server
 * @param port The port of the server
 * @param service The service name
 * @param fileName The target filename
 * @param fileType the target file type
 * @exception   F1Exception
 */
public void writeURL( String url, int port, String service, String fileName, short fileType) throws MalformedURLException, IOException, F1Exception
{
  writeURL(url, port, service, fileName, new WriteParams(fileType));
}


/**
 * Write a range of cells of one or more sheets to a service over an HTTP connection.
 *
 * @param url The host of the server
 * @param port The port of the server
 * @param service The service name
 * @param fileName The target filename
 * @param firstSheet First sheet to output.
 * @param startRow The first row in range of cells to store.
 * @param startCol The first column in range of cells to store.
 * @param lastSheet Last sheet to output.
 * @param endRow The last row in the range of cells to store.
 * @param endCol The last column in the range of cells to store.
 * @param params specify the format to write
 * @exception   F1Exception
 */
public void writeURL( String url, int port, String service, String fileName,
			int firstSheet, int startRow, int startCol,
			int lastSheet, int endRow, int endCol, WriteParams params)
  throws MalformedURLException, IOException, F1Exception
{
  // The file name is appended after "?file=" exactly as given, with no URL encoding.
  writeToStream(new HttpConnection(url, port, service, "?file=" + fileName), firstSheet, startRow, startCol,
			lastSheet, endRow, endCol, params);
}


/**
 * Write a range of cells of one or more sheets to a service over an HTTP connection.
 *
 * @param url The host of the server
 * @param port The port of the server
 * @param service The service name
 * @param fileName The target filename
 * @param firstSheet First sheet to output.
 * @param startRow The first row in range of cells to store.
 * @param startCol The first column in range of cells to store.
 * @param lastSheet Last sheet to output.
 * @param endRow The last row in the range of cells to store.
 * @param endCol The last column in the range of cells to store.
 * @param fileType the target file type
 * @exception   F1Exception
 */
public void writeURL( String url, int port, String service, String fileName,
			int firstSheet, int startRow, int startCol,
			int lastSheet, int endRow, int endCol, short fileType)
  throws MalformedURLException, IOException, F1Exception
{
  writeURL(url, port, service, fileName, firstSheet, startRow, startCol,
		lastSheet, endRow, endCol, new WriteParams(fileType));
}


/**
 * Write a range of cells of one or more sheets to the writeurl servlet
 * on the host of the given URL.
 * The working path of the book is then set to the directory of the target URL.
 *
 * @param url The target URL; its file part names the file to save.
 * @param firstSheet First sheet to output.
 * @param startRow The first row in range of cells to store.
 * @param startCol The first column in range of cells to store.
 * @param lastSheet Last sheet to output.
 * @param endRow The last row in the range of cells to store.
 * @param endCol The last column in the range of cells to store.
 * @param params specify the format to write
 * @exception   F1Exception
 */
public void writeURL( String url,int firstSheet, int startRow, int startCol,
			int lastSheet, int endRow, int endCol,  WriteParams params)
  throws MalformedURLException, IOException, F1Exception
{
  URL target = new URL(url);
  URL servlet = new URL(target.getProtocol(), target.getHost(), target.getPort(),
			"/servlet/f1j_writeurl?file=" + target.getFile());
  // The working path is set only after the write and the reply read complete without an exception.
  // It is the target URL up to its last '/', as for a whole book written to a URL.
  writeToStream(new HttpConnection(servlet), firstSheet, startRow,startCol,
			lastSheet, endRow, endCol, params);
  ((BookImpl)view.getBook()).setWorkingPath(target.toString().substring(0, target.toString().lastIndexOf('/')));
}


/**
 * Write a range of cells of one or more sheets to the writeurl servlet
 * on the host of the given URL.
 *
 * @param url The target URL; its file part names the file to save.
 * @param firstSheet First sheet to output.
 * @param startRow The first row in range of cells to store.
 * @param startCol The first column in range of cells to store.
 * @param lastSheet Last sheet to output.
 * @param endRow The last row in the range of cells to store.
 * @param endCol The last column in the range of cells to store.
 * @param fileType  the target file type
 * @exception   F1Exception
 */
public void writeURL( String url, int firstSheet, int startRow, int startCol,
				  int lastSheet, int endRow, int endCol, short fileType)
  throws MalformedURLException, IOException, F1Exception
{
  writeURL(url, firstSheet, startRow, startCol, lastSheet, endRow, endCol,
		new WriteParams(fileType));
}


/**
 * Write the book to a URL over an HTTP connection.
 *
 * @param url The target URL
 * @param params specify the format to write
 * @exception IOException
 * @exception F1Exception
 */
public void writeURL(URL url, WriteParams params) throws IOException, F1Exception
{
  checkFillType(params.fileType);
  getLock();
  try {
    ((BookImpl)view.getBook()).writeURL(view.getSheet(), url, params);
  }
  finally { releaseLock(); }
}


/**
 * Write the book to a URL over an HTTP connection.
 *
 * @param url The target URL
 * @param fileType the target file type
 * @exception IOException
 * @exception F1Exception
 */
public void writeURL( URL url, short fileType) throws IOException, F1Exception
{
  writeURL(url, new WriteParams(fileType));
}


/**
 * Write a range of cells to a URL over an HTTP connection.
 *
 * @param url The Target URL
 * @param firstSheet The first sheet
 * @param startRow The first row to write within the range
 * @param startCol The first column to write within the range
 * @param lastSheet The last sheet
 * @param endRow The last row to write within the range
 * @param endCol The last column to write within the range
 * @param params the target format to write
 * @exception IOException
 * @exception F1Exception
 */
public void writeURL(URL url, int firstSheet, int startRow, int startCol, int lastSheet, int endRow, int endCol, WriteParams params) throws IOException, F1Exception
{
  // Writes the range through a connection to the given URL and reads the server's reply before
  // closing.
  writeToStream(new HttpConnection(url), firstSheet, startRow,startCol, lastSheet,
							endRow, endCol, params);
}


/**
 * Write a range of cells to a URL over an HTTP connection.
 *
 * @param url The Target URL
 * @param firstSheet The first sheet
 * @param startRow The first row to write within the range
 * @param startCol The first column to write within the range
 * @param lastSheet The last sheet
 * @param endRow The last row to write within the range
 * @param endCol The last column to write within the range
 * @param fileType the target format to write
 * @exception IOException
 * @exception F1Exception
 */
public void writeURL(URL url, int firstSheet, int startRow, int startCol, int lastSheet, int endRow, int endCol, short fileType) throws IOException, F1Exception
{
  writeURL(url, firstSheet, startRow, startCol, lastSheet, endRow, endCol,
		new WriteParams(fileType));
}


/**
 * This takes no lock itself; the range write it calls acquires and releases the lock. The
 * connection is closed in every case, including when the write or the reply read fails.
 */
private void writeToStream(HttpConnection http, int firstSheet, int startRow,
			int startCol, int lastSheet, int endRow,
			int endCol, WriteParams params) throws IOException,
								F1Exception
{
  try {
    write(http.getOutputStream(), firstSheet, startRow, startCol, lastSheet, endRow, endCol, params);
    // The reply is read only after the whole range has been written to the connection's output
    // stream.
    http.readString(); // read the server's reply
  }
  finally {
    http.close();
  }
}
}
