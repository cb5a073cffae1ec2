package com.f1j.spreadsheet;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

import java.awt.Point;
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

  public final Action getAction() {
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

          GRObject obj = sheet.addGRObject(objType, x, y, width, height);
          return obj;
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
          int w = this.view.getPainter(32).metrics.toTwips(charWidth, true);
          return w;
      } finally {
          releaseLock();
      }
  }

  /**
   * Throws an exception if there are no selected cells
   */
  void assertSelection() throws F1Exception {
    // A selection with no ranges throws code 35. assertHasSelection applies the same rule.
    if(view.getSelection().getRangeCount() == 0)
      throw new F1Exception((short) 35);
  }

  /**
   * Throws an exception if there are no selected cells
   */
  void assertHasSelection() throws F1Exception {
    if(view.getSelection().getRangeCount() == 0)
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
      Action ctl = controller.getAction();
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
        view.copyAll(((BookModelImpl)dest.getBookModelImpl()).view);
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
           Sheet destSheet = this.checkSheet(scrSheetnum);
           Sheet srcSheet = destBookModel.checkSheet(destSheetnum);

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

           // for copy mode 2 the destination model's book is recalculated first if it recalcs automatically
           if((copyMode & 3) == 2)
           {
              Book sourceBook = srcSheet.getBook();
              if(sourceBook.isAutoRecalc())
                 sourceBook.checkRecalc();
           }
           destSheet.copyCellRange(srcRange, srcSheet, destRange, null, (short) 6, false, copyMode);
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
                controller.getAction().copyCellRange(srcRange, destRange, (short) 6, false, copyMode);
            } else {
                destBookModel.getLock();
                try {
                    Book destBook = destBookModel.getBook();
                    // The destination is the destination model's active sheet, not a sheet chosen
                    // by number.
                    Sheet destSheet = destBook.getSheet(destBookModel.getSheet());
                    // for copy mode 2 the destination book is recalculated first if it recalcs automatically
                    if ((copyMode & 3) == 2) {
                        Book sourceBook = destSheet.getBook();
                        if (sourceBook.isAutoRecalc()) {
                            sourceBook.checkRecalc();
                        }
                    }
                    view.getSheet().copyCellRange(srcRange, destSheet, destRange, null, (short) 7, false, copyMode);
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
        view.getBook().getAutoFiller().removeList(listNum);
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
      Action ctl = controller.getAction();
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
        Action ctl = controller.getAction();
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
        Action ctl = controller.getAction();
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
          if(view.getSelection().getRangeCount() != 1)
              throw new F1Exception((short) 14);
          Bounds bnds = view.getSelection().getRange(0);
          Action ctl = controller.getAction();
          ctl.deleteRange(bnds.row1, bnds.col1, bnds.row2, bnds.col2, direction, null);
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
          if(view.getSelection().getRangeCount() != 1)
              throw new F1Exception((short) 14);
          Bounds bnds = view.getSelection().getRange(0);
          Action ctl = controller.getAction();
          ctl.insertRange(bnds.row1, bnds.col1, bnds.row2, bnds.col2, shiftFlags, null);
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
}
