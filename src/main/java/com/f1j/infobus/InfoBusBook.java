/*
 * Puts a spreadsheet applet on an InfoBus as a consumer and as a producer. As a consumer it pulls
 * named data items into sheet cells; as a producer it hands sheet ranges out as data items.
 * start() joins a bus, builds two name-to-formula tables from applet parameters, then binds each
 * input name and announces each output name; stop() revokes, releases and leaves in reverse.
 * Incoming items are bound by type: rowsets go through a RowItems object, and other items are
 * treated as arrays and copied cell by cell. Only one incoming item, dataItem, is held at a time,
 * and formatBuffer is one scratch buffer that several methods share.
 */
package com.f1j.infobus;

import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Bounds;
import com.f1j.spreadsheet.CalcEngine;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.swing.JBookApplet;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.Grid;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;

import java.applet.Applet;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.sql.SQLException;

import javax.infobus.ArrayAccess;
import javax.infobus.ColumnNotFoundException;
import javax.infobus.DataItem;
import javax.infobus.DataItemAddedEvent;
import javax.infobus.DataItemChangeListener;
import javax.infobus.DataItemChangeManager;
import javax.infobus.DataItemDeletedEvent;
import javax.infobus.DataItemRevokedEvent;
import javax.infobus.DataItemValueChangedEvent;
import javax.infobus.DuplicateColumnException;
import javax.infobus.ImmediateAccess;
import javax.infobus.InfoBus;
import javax.infobus.InfoBusDataConsumer;
import javax.infobus.InfoBusDataProducer;
import javax.infobus.InfoBusItemAvailableEvent;
import javax.infobus.InfoBusItemRequestedEvent;
import javax.infobus.InfoBusItemRevokedEvent;
import javax.infobus.InfoBusMember;
import javax.infobus.InfoBusMemberSupport;
import javax.infobus.InfoBusMembershipException;
import javax.infobus.RowsetAccess;
import javax.infobus.RowsetCursorMovedEvent;
import javax.infobus.RowsetValidationException;
import javax.infobus.ScrollableRowsetAccess;

/**
 * Acts as its own change listener for bound items and, through the constructor, as its own
 * listener for InfoBus property changes.
 */
public class InfoBusBook extends JBookApplet implements InfoBusMember, InfoBusDataProducer, InfoBusDataConsumer, DataItemChangeListener {

  /**
   * Commit modes handed to each RowItems; the CommitDatabaseChanges parameter is parsed into this
   * same int.
   */
  public static final int kCommitNever = 0;
  public static final int kCommitAfterChanges = 1;
  /**
   * Holds bus membership; setInfoBus, joinInfoBus and leaveInfoBus all go through it, and its
   * InfoBus property changes reach propertyChange.
   */
  private InfoBusMemberSupport infoBusSupport;
  /**
   * The single incoming item currently bound, or null; bindDataItem releases it before binding
   * another, so with several input names only the last one bound stays held.
   */
  private Object dataItem;
  private String infoBusName;
  private String dataItemName;
  /**
   * Set when the matching parameter table has a first entry, or when bindDataItem or publishItem
   * first registers with the bus; these flags decide what stop(), setInfoBusName and
   * propertyChange add or remove.
   */
  private boolean producer = false;
  private boolean consumer = false;
  /**
   * Row increment for the item tables: they start with this many rows and grow by it, e.g. 5, then
   * 10, then 15.
   */
  private int growStep = 5;
  /**
   * Two-column tables: column 0 holds an item name, column 1 its formula or an empty cell;
   * registerItems stops at the first row with an empty name.
   */
  private Grid outputItems = new Grid();
  private Grid inputItems = new Grid();
  private InfoBusScratch scratch = new InfoBusScratch();
  private BookImpl book;
  /**
   * Built by bindRowset for a rowset item and dropped by releaseDataItem.
   */
  private RowItems rowItems;
  private int commitMode = kCommitNever;
  /**
   * Scratch text buffer used by findFormula, loadParameterTable, registerItems and writeCell;
   * findFormula returns this buffer itself, so its text lasts only until the next clear.
   */
  private FormatBuffer formatBuffer = new FormatBuffer();

  public InfoBusBook() {
    super();
    // The support object must exist before the listener call below, which registers this instance
    // so InfoBus changes reach propertyChange.
    infoBusSupport = new InfoBusMemberSupport(this);
    infoBusSupport.addInfoBusPropertyListener(this);
    // Cached once; every sheet lookup and lock in this class goes through it.
    book = (BookImpl) getJBook().getBook();
  }

  @Override
  public void addInfoBusPropertyListener(PropertyChangeListener listener) {
    infoBusSupport.addInfoBusPropertyListener(listener);
  }

  @Override
  public void addInfoBusVetoableListener(VetoableChangeListener listener) {
    infoBusSupport.addInfoBusVetoableListener(listener);
  }

  /**
   * Resolves dataItemName to a sheet region and, if no RowItems is held, builds one over the
   * rowset and fills that region; the book lock is freed in finally, also on the early returns.
   */
  private void bindRowset() throws RowsetValidationException, SQLException, F1Exception, DuplicateColumnException, ColumnNotFoundException {
    RangeList range = new RangeList();
    String colNames;

    book.getLock();
    Group group = book.getGroup();
    BasicLocaleInfo localeInfo = Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912);
    try {
      // try as a range reference
      try {
        // Resolution order: the name as a range reference first; only when that throws is the
        // input table's formula for the name tried.
        range = ((SheetImpl) book.getSheet(0)).m_book.getRegion(dataItemName, 0, 0, 0, localeInfo);
        colNames = dataItemName;
      } catch (F1Exception eRange) {
        // a range reference failed; try as a formula
        try {
          BaseFormat formula = findFormula(dataItemName, inputItems);
          // findFormula returns null when the name is not in the table: nothing is bound.
          if (formula == null) {
            return;
          }
          // An empty formula leaves range as the empty RangeList made above, while colNames still
          // takes the formula text.
          if (formula.length > 0) {
            range = ((SheetImpl) book.getSheet(0)).m_book.getRegion(formula.toString(), 0, 0, 0, localeInfo);
          }
          colNames = formula.toString();
        } catch (F1Exception eForm) {
          return;
        }

      }
      // create the RowItems() object
      ScrollableRowsetAccess scrollRs = (ScrollableRowsetAccess) dataItem;

      // The RowItems object is created and filled whenever none is held; releasing an item
      // discards the one bound to it.
      if (rowItems == null) {
        rowItems = new RowItems(scrollRs, dataItemName, colNames, commitMode, this, getInfoBus());
        rowItems.displayData(range, colNames);
      }

      // Change events are wired up only when the item can send them, and attach() on RowItems runs
      // only in that case; releaseDataItem removes the listener again.
      if (dataItem instanceof DataItemChangeManager) {
        ((DataItemChangeManager) dataItem).addDataItemChangeListener(this);
        rowItems.attach();
      }
    } finally {
      book.releaseLock();
    }
  }

  /**
   * Writes an array item to the sheet under the book lock, then listens for its changes so
   * dataItemValueChanged can rewrite it.
   */
  private void bindArray() {
    book.getLock();

    try {
      if (dataItem != null) {
        writeArrayToSheet();
        if (dataItem instanceof DataItemChangeManager) {
          ((DataItemChangeManager) dataItem).addDataItemChangeListener(this);
        }
      }
    } finally {
      book.releaseLock();
    }
  }

  /**
   * Builds the table in two passes and sets consumer or producer when it has a first entry. Pass
   * one reads inputDataItemNameN (or outputDataItemNameN) for N = 1, 2, ... until one is missing.
   * Pass two adds each further formula parameter as an entry named by itself.
   */
  private Grid loadParameterTable(boolean input) {

    int index = 1;
    boolean done = false;
    int lastDimsUsed = growStep;
    String parameter;
    Grid retData = new Grid();
    CellValue addr;

    retData.setSize(growStep, 2);
    addr = new CellValue();

    book.getLock();
    try {
      // The monitor on this, which findFormula also takes, keeps another thread's findFormula from
      // clearing the shared formatBuffer during pass two.
      synchronized (this) {
      do {
        if (input) {
          parameter = ((Applet) this).getParameter(new StringBuffer("inputDataItemName").append(String.valueOf(index)).toString());
        } else {
          parameter = ((Applet) this).getParameter(new StringBuffer("outputDataItemName").append(String.valueOf(index)).toString());
        }

        // blank line, no more entries?
        if (parameter != null) {
          // A name that is itself a valid formula has no formula parameter read for it; its
          // formula cell is left empty.
          if (isValidFormula((SheetImpl) book.getSheet(0), parameter)) {
            addr.clear();
            addr.setText(parameter);
            retData.cells[index - 1][0].assign(addr);

            // here we insert an empty formula to align the next dataItemFormula
            // parameter
            addr.type = 0;
            // addr still holds the name text; type 0 makes the assigned cell read as empty, as the
            // type checks elsewhere expect.
            addr.number = 0;

            retData.cells[index - 1][1].assign(addr);
          } else {
            addr.clear();
            addr.setText(parameter);
            retData.cells[index - 1][0].assign(addr);
            if (input) {
              // Name N is paired with the formula parameter of the same number N; when that is
              // missing, the formula cell is empty.
              parameter = ((Applet) this).getParameter(new StringBuffer("inputDataFormula").append(String.valueOf(index)).toString());
            } else {
              parameter = ((Applet) this).getParameter(new StringBuffer("outputDataFormula").append(String.valueOf(index)).toString());
            }
            if (parameter != null) {
              addr.clear();
              addr.setText(parameter);
              retData.cells[index - 1][1].assign(addr);
            } else {
              addr.type = 0;
              addr.number = 0;
              retData.cells[index - 1][1].assign(addr);
            }
          }

          // check if we need to expand
          if (index >= lastDimsUsed) {
            retData.setSize(index + growStep, 2);
            lastDimsUsed = index + growStep;
          }
          ++index;
        } else {
          done = true;
        }
      } while (!done);



      // iterate down the formulas
      int formulaIndex = 1;
      done = false;
      formatBuffer.clear();
      BaseFormat formula = formatBuffer;

      do {
        boolean namesConflict = false;
        formula.clear();
        if (input) {
          parameter = ((Applet) this).getParameter(new StringBuffer("inputDataFormula").append(String.valueOf(formulaIndex++)).toString());
        } else {
          parameter = ((Applet) this).getParameter(new StringBuffer("outputDataFormula").append(String.valueOf(formulaIndex++)).toString());
        }

        formula.setText(parameter);

        // is this parameter blank (end of list), or invalid
        if (!(formula.length > 0 && isValidFormula((SheetImpl) book.getSheet(0), formula.toString()))) {
          done = true;
        } else {
          // it is a valid formula, for now
          // check for potential conflicts
          // against the formulas already in the table

          for (int i = 0; i < index; ++i) {
            addr.clear();
            addr.assign(retData.getCell(i, 1));

            if (formula.sameAs(addr.toTextBuffer(book.getGroup()))) {
              namesConflict = true;
              break;
            }
          }

          if (namesConflict == false) {
            addr.clear();
            // A standalone formula is stored as both its name and its formula, so findFormula maps
            // it to itself.
            addr.setText(formula);
            retData.cells[index - 1][0].assign(addr);
            retData.cells[index - 1][1].assign(addr);
          }

          // check if we need to expand
          if (index >= lastDimsUsed) {
            retData.setSize(index + growStep, 2);
            lastDimsUsed = index + growStep;
          }
          if (!namesConflict) {
            ++index;
          }
        }
      } while (!done);

      // Only row 0's name cell is checked; the flag is set here but never cleared.
      if (retData.cells[0][0].type != 0) {
        if (input) {
          consumer = true;
        } else {
          producer = true;
        }
      }
      return retData;
      }

    } finally {
      book.releaseLock();
    }
  }

  @Override
  public void dataItemAdded(DataItemAddedEvent event) {
  }

  @Override
  public void dataItemAvailable(InfoBusItemAvailableEvent event) {
    // Reacts only to the name currently bound. The old item is released before the new one is
    // requested. An F1Exception from binding is dropped, so the item is simply left unwritten.
    if (dataItemName != null && dataItemName.equals(event.getDataItemName())) {
      releaseDataItem();


      dataItem = event.requestDataItem(this, null);


      try {

        if (dataItem == null) {
          return;
        }
        dataItemName = event.getDataItemName();

        if (dataItem instanceof RowsetAccess) {
          bindRowset();
        } else {
          bindArray();
        }

      } catch (com.zenvarix.util.F1Exception eAvail) {
      } catch (RowsetValidationException eVal) {
        eVal.printStackTrace();
      } catch (SQLException eSQL) {
        eSQL.printStackTrace();
      } catch (ColumnNotFoundException eCol) {
        System.out.println("Column specified not found ");
      } catch (DuplicateColumnException eDup) {
        System.out.println("Duplicate column names specified ");
      }
    }
  }

  @Override
  public void dataItemDeleted(DataItemDeletedEvent event) {
  }

  @Override
  public void dataItemRequested(InfoBusItemRequestedEvent event) {

    // Answers with a RangeDataItem when the name is a range reference, or else a name in the
    // output table with a non-empty formula; otherwise no item is set. The book lock covers both
    // lookups.
    String itemName = event.getDataItemName();
    book.getLock();
    Group group = book.getGroup();
    BasicLocaleInfo localeInfo = Locale.s_localeInfoFactory.getBasicLocaleInfo(group,
            536870912, 536870912);

    try {
      RangeList range = ((SheetImpl) book.getSheet(0)).m_book.getRegion(itemName, 0, 0, 0, localeInfo);
      event.setDataItem(new RangeDataItem(itemName, this, 0, range));
    } catch (F1Exception eRange) {
      // a range reference failed; try as a formula
      try {
        BaseFormat formula = findFormula(itemName, outputItems);
        if (formula != null && formula.length > 0) {
          RangeList range = ((SheetImpl) book.getSheet(0)).m_book.getRegion(formula.toString(), 0, 0, 0, localeInfo);
          // The item is named by the formula text, not by the requested name.
          event.setDataItem(new RangeDataItem(formula.toString(), this, 0, range));
        }
      } catch (F1Exception eForm) {
        System.out.println("Not a valid name/formula combination ");
      }

    } finally {
      book.releaseLock();
    }
  }

  @Override
  public void dataItemRevoked(DataItemRevokedEvent event) {
  }

  @Override
  public void dataItemRevoked(InfoBusItemRevokedEvent event) {

    // Both the name and the source must match, so an item of the same name from another producer
    // does not release the held one.
    if (dataItem != null && dataItemName != null && dataItemName.equals(event.getDataItemName())
            && event.getSource() == ((DataItem) dataItem).getSource()) {
      releaseDataItem();
    }
  }

  @Override
  public void dataItemValueChanged(DataItemValueChangedEvent event) {
    try {
      // Any value change rebinds the whole item: release, find again, then rewrite the sheet or
      // build a fresh RowItems.
      bindDataItem(dataItemName);
    } catch (com.zenvarix.util.F1Exception eChanged) {
    } catch (RowsetValidationException eVal) {
    } catch (SQLException eSQL) {
    } catch (ColumnNotFoundException eCol) {
      System.out.println("Column specified not found ");
    } catch (DuplicateColumnException eDup) {
      System.out.println("Duplicate column names specified ");
    }
  }

  public Book getBook() {
    return book;
  }

  /**
   * Linear search of column 0 for name. On a match it returns formatBuffer holding column 1's
   * text; otherwise it returns null. Callers must use the result before the next call that clears
   * formatBuffer.
   */
  private synchronized BaseFormat findFormula(String name, Grid searchTab) {
    formatBuffer.clear();
    BaseFormat formula = formatBuffer;
    boolean found = false;
    int i;

    for (i = 0; i < searchTab.getRowCount(); ++i) {
      formula.clear();
      searchTab.getCell(i, 0).formatInto(formula, book.getGroup());
      if (formula.sameAs(name)) {
        found = true;
        break;
      }
    }

    if (found) {
      formula.clear();
      searchTab.getCell(i, 1).formatInto(formula, book.getGroup());
      return formula;
    } else {
      return null;
    }
  }

  @Override
  public InfoBus getInfoBus() {
    return infoBusSupport.getInfoBus();
  }

  @Override
  public void init() {

    super.init();

    // A name set earlier through setInfoBusName wins over the infoBusName parameter.
    if (infoBusName == null) {
      infoBusName = ((Applet) this).getParameter("infoBusName");
    }
  }

  /**
   * Copies a one- or two-dimensional array item into the sheet, starting at the top-left corner of the
   * first range of the target; only elements offering ImmediateAccess are written.
   */
  private void writeArrayToSheet() {
    int startRow, startCol;
    int col, x, y;
    int maxRows;
    int maxCols;

    // Items that are not ArrayAccess, or whose name resolves to nothing, leave the sheet
    // untouched.
    if (!(dataItem instanceof ArrayAccess)) {
      return;
    } else {
      ArrayAccess arr = (ArrayAccess) dataItem;
      int[] arrayDims = arr.getDimensions();


      {
        // Rows come first and columns second; a one-dimensional array is written as one column.
        maxRows = arrayDims[0];
        maxCols = arrayDims.length > 1 ? arrayDims[1] : 1;
      }

      RangeList range;

      // try as a range reference
      range = new RangeList();
      Group group = book.getGroup();
      BasicLocaleInfo localeInfo = Locale.s_localeInfoFactory.getBasicLocaleInfo(group,
              536870912, 536870912);
      try {
        // Same resolution order as bindRowset, range reference then input-table formula; here the
        // caller holds the book lock.
        range = ((SheetImpl) book.getSheet(0)).m_book.getRegion(dataItemName, 0, 0, 0, localeInfo);
      } catch (F1Exception eRange) {
        // a range reference failed; try as a formula
        try {
          BaseFormat formula = findFormula(dataItemName, inputItems);
          if (formula == null) {
            return;
          }
          if (formula.length > 0) {
            range = ((SheetImpl) book.getSheet(0)).m_book.getRegion(formula.toString(), 0, 0, 0,
                    localeInfo);
          }
        } catch (F1Exception eForm) {
          return;
        }
      }

      // An F1Exception from any cell stops the copy; cells already written stay.
      try {
        SheetImpl sheet = range.sheet;

        // Only the first range's top-left corner is used, whatever the range size; e.g. a 3 by 2
        // array with corner row 4, column 1 fills rows 4 to 6 and columns 1 to 2.
        startRow = range.get(0).firstRow;
        startCol = range.get(0).firstCol;

        col = startCol;

        for (y = 0; y < maxRows; ++y) {
          for (x = 0; x < maxCols; ++x) {
            int[] coords = arrayDims.length > 1 ? new int[]{y, x} : new int[]{y};
            Object obj = arr.getItemByCoordinates(coords);

            // Elements without ImmediateAccess are skipped but still use up their cell, so the
            // layout keeps its shape.
            if (obj instanceof ImmediateAccess) {
              writeCell(obj, sheet, startRow, col);
            }
            ++col;
          }
          ++startRow;
          col = startCol;
        }
      } catch (F1Exception eWriteCell1) {
      }
    }

    return;
  }

  public void propertyChange(PropertyChangeEvent event) {
    String propertyName = event.getPropertyName();

    // Only the InfoBus property matters; on a change, the producer and consumer registrations move
    // from the old bus to the new one, each only if its flag is set.
    if (!propertyName.equals("InfoBus")) {
      return;
    }

    Object oldBus = event.getOldValue();
    Object newBus = event.getNewValue();

    if (oldBus == newBus) {
      return;
    }

    if (oldBus != null) {
      if (oldBus instanceof InfoBus) {
        if (producer) {
          ((InfoBus) oldBus).removeDataProducer(this);
        }

        if (consumer) {
          ((InfoBus) oldBus).removeDataConsumer(this);
        }
      }
    }

    if (newBus != null) {
      if (newBus instanceof InfoBus) {
        if (producer) {
          ((InfoBus) newBus).addDataProducer(this);
        }

        if (consumer) {
          ((InfoBus) newBus).addDataConsumer(this);
        }
      }
    }
  }

  private void releaseDataItem() {
    // The change listener is removed first so the item sends no events here while being released;
    // rowItems is detached and dropped so the next bindRowset builds a new one.
    if (dataItem != null) {
      if (dataItem instanceof DataItemChangeManager) {
        ((DataItemChangeManager) dataItem).removeDataItemChangeListener(this);
      }

      if (dataItem instanceof DataItem) {
        ((DataItem) dataItem).release();
      }

      if (dataItem instanceof RowsetAccess && rowItems != null) {
        rowItems.detach();
        rowItems = null;
      }

      dataItem = null;
    }
  }

  @Override
  public void removeInfoBusPropertyListener(PropertyChangeListener listener) {
    infoBusSupport.removeInfoBusPropertyListener(listener);
  }

  @Override
  public void removeInfoBusVetoableListener(VetoableChangeListener listener) {
    infoBusSupport.removeInfoBusVetoableListener(listener);
  }

  @Override
  public void rowsetCursorMoved(RowsetCursorMovedEvent event) {
  }

  public void setCommitMode(int commitMode) {
    // Read when bindRowset builds a RowItems.
    this.commitMode = commitMode;
  }

  @Override
  public void setInfoBus(InfoBus newInfoBus) throws PropertyVetoException {
    infoBusSupport.setInfoBus(newInfoBus);
  }

  public void setInfoBusName(String newInfo) {

    try {
      // Without a bus this only joins. With one, it revokes every output name, drops the held
      // item, leaves, joins the named bus and registers both tables again from their current
      // contents.
      if (getInfoBus() == null) {
        infoBusName = newInfo;
        infoBusSupport.joinInfoBus(newInfo);
      } else {
        if (producer) {
          for (int I = 0; I < outputItems.getRowCount(); ++I) {
            getInfoBus().fireItemRevoked(outputItems.getCell(I, 0).toTextBuffer(book.getGroup()).toString(), this);
          }
        }

        releaseDataItem();


        infoBusSupport.leaveInfoBus();
        infoBusName = newInfo;
        infoBusSupport.joinInfoBus(newInfo);


        if (consumer) {
          getInfoBus().addDataConsumer(this);
          registerItems(true);
        }


        if (producer) {
          getInfoBus().addDataProducer(this);
          registerItems(false);
        }
      }
    } catch (java.beans.PropertyVetoException eVeto) {
      eVeto.printStackTrace();
    } catch (javax.infobus.InfoBusMembershipException eMemb) {
      eMemb.printStackTrace();
    } catch (RowsetValidationException eVal) {
      eVal.printStackTrace();
    } catch (SQLException eSQL) {
      eSQL.printStackTrace();
    } catch (com.zenvarix.util.F1Exception eAvail) {
      eAvail.printStackTrace();
    } catch (ColumnNotFoundException eCol) {
      System.out.println("Column specified not found + eCol");
    } catch (DuplicateColumnException eDup) {
      System.out.println("Duplicate column names specified + eDup");
    }
  }

  public void setInputDataItem(String itName, String itForm)
          throws F1Exception, RowsetValidationException, SQLException, DuplicateColumnException, ColumnNotFoundException {
    int row, rowCount;

    // Adds a name/formula pair and binds it at once. The free slot is searched only in the last
    // growStep rows: with 10 rows, rows 5 to 9 are scanned, and if all are used the table grows to
    // 15 and the pair goes in row 10.
    rowCount = inputItems.getRowCount();
    if (rowCount == 0) {
      inputItems.setSize(growStep, 2);
      rowCount = growStep;
    }

    // find the first empty slot in the last block of rows
    for (row = rowCount - growStep; row < rowCount && inputItems.cells[row][0].type != 0; ++row) {
    }

    if (row >= rowCount) {
      inputItems.setSize(rowCount + growStep, 2);
    }

    CellValue entry = new CellValue();
    entry.setText(itName);
    inputItems.cells[row][0].assign(entry);

    // entry is reused for the formula, so its type and number are reset before the text is set.
    entry.type = 0;
    entry.number = 0;

    entry.setText(itForm);
    inputItems.cells[row][1].assign(entry);

    // Binding releases any item bound before, so this name becomes the one held.
    bindDataItem(itName);
  }

  public void setOutputDataItem(String itName, String itForm) {
    int row, rowCount;

    // Same slot search as setInputDataItem on the output table, then the name is announced on the
    // bus.
    rowCount = outputItems.getRowCount();
    if (rowCount == 0) {
      outputItems.setSize(growStep, 2);
      rowCount = growStep;
    }

    // find the first empty slot in the last block of rows
    for (row = rowCount - growStep; row < rowCount && outputItems.cells[row][0].type != 0; ++row) {
    }

    if (row >= rowCount) {
      outputItems.setSize(rowCount + growStep, 2);
    }

    CellValue entry = new CellValue();
    entry.setText(itName);
    outputItems.cells[row][0].assign(entry);

    entry.type = 0;
    entry.number = 0;

    entry.setText(itForm);
    outputItems.cells[row][1].assign(entry);

    publishItem(itName);
  }

  void writeCell(Object item, SheetImpl sheet, int row, int col) throws F1Exception {
    // Chooses the sheet setter by value type: CellValue types 3 and 1, Boolean and Double keep
    // their logical or number form; anything else goes in as text through setEntry.
    Object obj = ((ImmediateAccess) item).getValueAsObject();

    if (obj instanceof CellValue) {
      CellValue cell = (CellValue) obj;
      switch ((short) cell.type) {
        case 3: // logical
          sheet.setLogical(row, col, cell.number != 0);
          break;
        case 1: // number
          sheet.setNumber(row, col, cell.number);
          break;
        default:
          formatBuffer.clear();
          BaseFormat f = formatBuffer;
          cell.formatInto(f, book.getGroup());
          sheet.setEntry(row, col, f.toString());
      }
    } else if (obj instanceof Boolean) {
      sheet.setLogical(row, col, ((Boolean) obj).booleanValue());
    } else if (obj instanceof Double) {
      sheet.setNumber(row, col, ((Double) obj).doubleValue());
    } else {
      formatBuffer.clear();
      BaseFormat f = formatBuffer;
      f.setText(((ImmediateAccess) item).getValueAsString());
      sheet.setEntry(row, col, f.toString());
    }
    return;
  }

  @Override
  public void start() {

    super.start();

    try {
      // Both tables are rebuilt from parameters on each start, so items added with
      // setInputDataItem or setOutputDataItem do not survive a stop and start.
      outputItems.clear();
      inputItems.clear();

      if (infoBusName == null) {
        // Without a name the support joins using this applet; with one it joins the bus of that
        // name.
        infoBusSupport.joinInfoBus(this);
      } else {
        infoBusSupport.joinInfoBus(infoBusName);
      }

      // Inputs are loaded and bound before outputs are loaded, so the consumer is registered
      // first.
      inputItems = loadParameterTable(true);
      if (consumer) {
        {
          getInfoBus().addDataConsumer(this);
          registerItems(true);
        }
      }

      outputItems = loadParameterTable(false);
      if (producer) {
        {
          getInfoBus().addDataProducer(this);
          registerItems(false);
        }
      }

      // Read after the items are bound, so any RowItems built during this start gets the mode held
      // before this line.
      String s = ((Applet) this).getParameter("CommitDatabaseChanges");
      if (s == null) {
        return;
      }
      commitMode = Integer.parseInt(s);
    } catch (java.beans.PropertyVetoException eVeto) {
      System.out.println(eVeto.getLocalizedMessage());
    } catch (InfoBusMembershipException e) {
    } catch (RowsetValidationException eVal) {
      eVal.printStackTrace();
    } catch (SQLException eSQL) {
      eSQL.printStackTrace();
    } catch (F1Exception eAvail) {
      eAvail.printStackTrace();
    } catch (ColumnNotFoundException eCol) {
      System.out.println("Column specified not found ");
    } catch (DuplicateColumnException eDup) {
      System.out.println("Duplicate column names specified ");
    }
  }

  private void bindDataItem(String itemName)
          throws RowsetValidationException, SQLException, F1Exception, DuplicateColumnException, ColumnNotFoundException {
    // Registers as consumer on first use, releases the held item, then asks the bus for itemName.
    // A null answer leaves nothing bound, but dataItemName still takes the new name, so a later
    // dataItemAvailable for it is picked up.
    if (!consumer) {
      getInfoBus().addDataConsumer(this);
      consumer = true;
    }

    releaseDataItem();

    dataItem = getInfoBus().findDataItem(itemName, null, this);
    dataItemName = itemName;

    if (dataItem != null) {
      if (dataItem instanceof RowsetAccess) {
        bindRowset();
      } else {
        bindArray();
      }
    }
  }

  private void registerItems(boolean isInput) throws RowsetValidationException, SQLException, F1Exception, DuplicateColumnException, ColumnNotFoundException {
    // Walks a copy of the table down column 0, binding or publishing each name, and returns at the
    // first empty name cell.
    CellValue entry = new CellValue();
    formatBuffer.clear();
    // item is the shared formatBuffer, which bindDataItem can clear through findFormula, so its
    // text is taken as a String before each call.
    BaseFormat item = formatBuffer;
    Grid tabulation = new Grid();

    if (isInput) {
      tabulation.copyFrom(inputItems);
    } else {
      tabulation.copyFrom(outputItems);
    }

    for (int row = 0; row < tabulation.getRowCount(); ++row) {

      // Only column 0, the name, is visited.
      for (int col = 0; col <= 0; ++col) {

        entry.clear();
        item.clear();
        entry = tabulation.getCell(row, col);

        if (entry.type == 0) {
          return;
        }

        entry.formatInto(item, book.getGroup());

        if (isInput) {
          bindDataItem(item.toString());
        } else {
          publishItem(item.toString());
        }
      }
    }
  }

  private void publishItem(String item) {
    // Registers as producer on first use, then announces the name; requests for it come back
    // through dataItemRequested.
    if (!producer) {
      getInfoBus().addDataProducer(this);
      producer = true;
    }

    getInfoBus().fireItemAvailable(item, null, this);
  }

  @Override
  public void stop() {
    // Undoes start in reverse: revoke outputs, release the input, unregister, leave; any Throwable
    // is swallowed so super.stop() always runs.
    try {
      if (producer) {
        for (int I = 0; I < outputItems.getRowCount(); ++I) {
          getInfoBus().fireItemRevoked(outputItems.getCell(I, 0).toTextBuffer(book.getGroup()).toString(), this);
        }
      }

      releaseDataItem();

      if (producer) {
        getInfoBus().removeDataProducer(this);
      }

      if (consumer) {
        getInfoBus().removeDataConsumer(this);
      }

      infoBusSupport.leaveInfoBus(); // the bus listener the constructor added stays for a later start()
    } catch (Throwable e) {
    } finally {
      super.stop();
    }
  }

  private boolean isValidFormula(SheetImpl sheet, String formula) {
    CalcEngine ce;

    // Text counts as valid when the calc engine evaluates it on the sheet at row 0, column 0
    // without an F1Exception.
    try {
      ce = book.getCalcEngine();
      Group group = book.getGroup();
      ce.evaluate(formula, sheet, 0, 0, true, Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912));
    } catch (F1Exception ex) {
      return (false);
    }
    return (true);
  }
}
