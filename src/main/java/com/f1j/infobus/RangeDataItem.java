package com.f1j.infobus;

import com.f1j.spreadsheet.BookListener;
import com.f1j.spreadsheet.Bounds;
import com.f1j.spreadsheet.NullBookListener;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.SheetImpl;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;

import java.util.ArrayList;

import javax.infobus.ArrayAccess;
import javax.infobus.DataItem;
import javax.infobus.DataItemChangeListener;
import javax.infobus.DataItemChangeManager;
import javax.infobus.DataItemValueChangedEvent;
import javax.infobus.ImmediateAccess;
import javax.infobus.InfoBusDataProducer;
import javax.swing.SwingUtilities;

/**
 * A range of an InfoBusBook published as a data item: an array of its cells, rows first, and
 * the value of its top-left cell. Values are read from the sheet when they are asked for; its
 * listeners are told when cells of the range change, by an edit or a recalc.
 */
class RangeDataItem implements DataItem, ImmediateAccess, ArrayAccess, DataItemChangeManager {
  private final String name;
  private final InfoBusBook producer;
  private final SheetImpl sheet;
  private final Bounds bounds;
  private final ArrayList listeners = new ArrayList();
  /**
   * True from the first change heard until the queued notice runs. Changes in between are covered
   * by that one notice.
   */
  private boolean pending;
  /** Hears the producer's book while the item has listeners. */
  private final BookListener follower = new NullBookListener() {
    // the book tells the sheets, rows and columns about to change as sheet1, row1, col1, sheet2, row2, col2
    public void modified(int kind, int detail, int sheet1, int row1, int col1, int sheet2, int row2, int col2) {
      // Skips changes whose sheets, rows or columns miss the range. For example, with range rows 5
      // to 9, a change to rows 10 to 12 is ignored.
      int n = sheet.getSheetNumber();
      if (pending || n < sheet1 || n > sheet2 || row2 < bounds.firstRow || row1 > bounds.lastRow
          || col2 < bounds.firstCol || col1 > bounds.lastCol)
        return;
      pending = true;
      // the listeners are told once the change is made, of all changes made until then
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // Cleared before the listeners are told, so changes they make themselves queue a new
          // notice.
          pending = false;
          // The listeners are copied first, so one may add or remove itself during the notice.
          Object[] told = listeners.toArray();
          for (int i = 0; i < told.length; i++)
            ((DataItemChangeListener) told[i]).dataItemValueChanged(new DataItemValueChangedEvent(RangeDataItem.this));
        }
      });
    }

    // a recalc tells only its end, not the cells it changed: the range's formula cells may be among them
    public void endRecalc(boolean completed) {
      int n = sheet.getSheetNumber();
      // Reports the whole range as changed.
      modified(0, 0, n, bounds.firstRow, bounds.firstCol, n, bounds.lastRow, bounds.lastCol);
    }
  };

  /**
   * @param index which range of the list the item covers.
   */
  RangeDataItem(String name, InfoBusBook producer, int index, RangeList range) {
    this.name = name;
    this.producer = producer;
    this.sheet = range.sheet;
    // The bounds are copied here, so the item keeps covering the same cells if the range list
    // changes later.
    this.bounds = new Bounds(range.get(index).firstRow, range.get(index).firstCol, range.get(index).lastRow, range.get(index).lastCol);
  }

  public InfoBusDataProducer getSource() {
    return producer;
  }

  /**
   * The item holds nothing that needs freeing.
   */
  public void release() {
  }

  public int[] getDimensions() {
    // Rows first. For example, rows 2 to 4 and columns 1 to 5 give {3, 5}.
    return new int[] { bounds.lastRow - bounds.firstRow + 1, bounds.lastCol - bounds.firstCol + 1 };
  }

  public Object getItemByCoordinates(int[] coordinates) {
    // The coordinates are offsets from the top-left cell, row first. They are not checked against
    // getDimensions.
    return new Cell(bounds.firstRow + coordinates[0], bounds.firstCol + coordinates[1]);
  }

  public Object getValueAsObject() {
    return new Cell(bounds.firstRow, bounds.firstCol).getValueAsObject();
  }

  public String getValueAsString() {
    return new Cell(bounds.firstRow, bounds.firstCol).getValueAsString();
  }

  public void addDataItemChangeListener(DataItemChangeListener listener) {
    // The book is only heard while the item has listeners: the follower is added with the first
    // listener and removed with the last.
    if (listeners.isEmpty())
      sheet.m_book.addBookListener(follower);
    // A listener added twice is held once, so one removal detaches it.
    if (!listeners.contains(listener))
      listeners.add(listener);
  }

  public void removeDataItemChangeListener(DataItemChangeListener listener) {
    if (listeners.remove(listener) && listeners.isEmpty())
      sheet.m_book.removeBookListener(follower);
  }

  public String toString() {
    return name;
  }

  /**
   * One cell of the range.
   */
  private class Cell implements ImmediateAccess {
    private final int row;
    private final int col;

    Cell(int row, int col) {
      this.row = row;
      this.col = col;
    }

    public Object getValueAsObject() {
      CellValue value = new CellValue();
      sheet.m_book.recalcIfNeeded(true); // the values of the last edit, as getDisplayText's refresh
      sheet.getCellValue(row, col, value);
      return value;
    }

    public String getValueAsString() {
      BaseFormat text = new BaseFormat();
      // The cell's formatted text as the sheet displays it, not its raw value.
      sheet.getDisplayText(row, col, true, text);
      return text.toString();
    }
  }
}
