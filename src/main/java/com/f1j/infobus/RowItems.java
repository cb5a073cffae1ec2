package com.f1j.infobus;

import com.f1j.spreadsheet.Bounds;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.SheetImpl;
import com.zenvarix.util.F1Exception;

import java.sql.SQLException;

import javax.infobus.ColumnNotFoundException;
import javax.infobus.DataItemAddedEvent;
import javax.infobus.DataItemChangeListener;
import javax.infobus.DataItemChangeManager;
import javax.infobus.DataItemDeletedEvent;
import javax.infobus.DataItemRevokedEvent;
import javax.infobus.DataItemValueChangedEvent;
import javax.infobus.DuplicateColumnException;
import javax.infobus.InfoBus;
import javax.infobus.RowsetCursorMovedEvent;
import javax.infobus.RowsetValidationException;
import javax.infobus.ScrollableRowsetAccess;

/**
 * Shows a rowset item in a range of an InfoBusBook. When the range's first row holds column
 * names, those columns are shown below it in that order; otherwise the names of all columns
 * are written in the first row and all columns below them. While attached, every change of
 * the rowset shows it again.
 */
class RowItems implements DataItemChangeListener {
  private final ScrollableRowsetAccess rowset;
  private final InfoBusBook owner;
  private RangeList range;
  private String colNames;
  /**
   * The number of data rows written last time, used to clear leftover rows when fewer arrive.
   */
  private int rowsShown;
  private boolean attached;

  RowItems(ScrollableRowsetAccess rowset, String dataItemName, String colNames, int commitMode, InfoBusBook owner, InfoBus bus) {
    this.rowset = rowset;
    this.colNames = colNames;
    this.owner = owner;
  }

  /**
   * Writes the rowset's rows into the first range of the list.
   */
  void displayData(RangeList range, String colNames)
      throws RowsetValidationException, SQLException, F1Exception, DuplicateColumnException, ColumnNotFoundException {
    this.range = range;
    this.colNames = colNames;
    SheetImpl sheet = range.sheet;
    Bounds target = range.get(0);
    int[] columns = mapColumns(sheet, target);
    int row = target.firstRow;
    // When no names are found, the first row is overwritten with the names of every rowset column.
    if (columns == null) {
      columns = new int[rowset.getColumnCount()];
      for (int i = 0; i < columns.length; i++) {
        // Rowset columns are numbered from 1.
        columns[i] = i + 1;
        sheet.setText(row, target.firstCol + i, rowset.getColumnName(i + 1));
      }
    }
    // In both cases the data starts on the row below the names. Rows are not limited by the
    // range's last row.
    row++;
    int count = 0;
    // An empty rowset writes no rows, and then all rows shown before are cleared.
    if (rowset.first()) {
      do {
        for (int i = 0; i < columns.length; i++) {
          owner.writeCell(rowset.getColumnItem(columns[i]), sheet, row, target.firstCol + i);
        }
        row++;
        count++;
      } while (rowset.next());
    }
    // Clears from the first unused row down to the last row written before. For example, if 5 rows
    // were shown and 3 come now, rows firstRow+4 and firstRow+5 are cleared.
    if (count < rowsShown && columns.length > 0) {
      sheet.clearRange(row, target.firstCol, target.firstRow + rowsShown, target.firstCol + columns.length - 1, (short) 2);
    }
    rowsShown = count;
  }

  /**
   * @return the rowset columns (from 1) that the names in the range's first row select, or
   * null when that row names none.
   */
  private int[] mapColumns(SheetImpl sheet, Bounds target) throws DuplicateColumnException, ColumnNotFoundException {
    int width = target.lastCol - target.firstCol + 1;
    int[] columns = new int[width];
    boolean named = false;
    for (int i = 0; i < width; i++) {
      String name = sheet.getText(target.firstRow, target.firstCol + i);
      // A blank first cell means the row names no columns. A blank cell after a name ends the
      // list, so names in 3 of 5 cells select 3 columns.
      if (name == null || name.length() == 0) {
        if (named) {
          width = i;
          break;
        }
        return null;
      }
      named = true;
      // Names are matched ignoring case. A name that matches no column throws
      // ColumnNotFoundException.
      columns[i] = findColumn(name);
      for (int j = 0; j < i; j++) {
        // Naming the same rowset column twice throws DuplicateColumnException, even if the
        // spellings differ in case.
        if (columns[j] == columns[i]) {
          throw new DuplicateColumnException(name);
        }
      }
    }
    int[] result = new int[width];
    System.arraycopy(columns, 0, result, 0, width);
    return result;
  }

  private int findColumn(String name) throws ColumnNotFoundException {
    for (int c = 1; c <= rowset.getColumnCount(); c++) {
      if (name.equalsIgnoreCase(rowset.getColumnName(c))) {
        return c;
      }
    }
    throw new ColumnNotFoundException(name);
  }

  /**
   * Follows the rowset's changes from now on.
   */
  void attach() {
    // Only a rowset that manages change listeners can be followed. The flag keeps this from
    // registering twice.
    if (!attached && rowset instanceof DataItemChangeManager) {
      ((DataItemChangeManager) rowset).addDataItemChangeListener(this);
      attached = true;
    }
  }

  void detach() {
    if (attached) {
      ((DataItemChangeManager) rowset).removeDataItemChangeListener(this);
      attached = false;
    }
  }

  private void redisplay() {
    // Nothing has been shown yet, so there is nothing to show again.
    if (range == null) {
      return;
    }
    // The book is locked while rows are written. The lock is released even when the write fails.
    owner.getBook().getLock();
    try {
      displayData(range, colNames);
    } catch (Exception e) {
      // the rows shown stay as they were
    } finally {
      owner.getBook().releaseLock();
    }
  }

  public void dataItemAdded(DataItemAddedEvent event) {
    redisplay();
  }

  public void dataItemDeleted(DataItemDeletedEvent event) {
    redisplay();
  }

  public void dataItemRevoked(DataItemRevokedEvent event) {
    // A revoked rowset is no longer followed; the rows already shown stay in the sheet.
    detach();
  }

  public void dataItemValueChanged(DataItemValueChangedEvent event) {
    redisplay();
  }

  /**
   * A cursor move does not change the rows shown, so nothing is redrawn.
   */
  public void rowsetCursorMoved(RowsetCursorMovedEvent event) {
  }
}
