package com.f1j.infobus;

import com.f1j.spreadsheet.Bounds;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.SheetImpl;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;

import javax.infobus.ArrayAccess;
import javax.infobus.DataItem;
import javax.infobus.ImmediateAccess;
import javax.infobus.InfoBusDataProducer;

/**
 * A range of an InfoBusBook published as a data item: an array of its cells, rows first, and
 * the value of its top-left cell. Values are read from the sheet when they are asked for.
 */
class RangeDataItem implements DataItem, ImmediateAccess, ArrayAccess {
  private final String name;
  private final InfoBusBook producer;
  private final SheetImpl sheet;
  private final Bounds bounds;

  /**
   * @param index which range of the list the item covers.
   */
  RangeDataItem(String name, InfoBusBook producer, int index, RangeList range) {
    this.name = name;
    this.producer = producer;
    this.sheet = range.sheet;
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
    return new int[] { bounds.lastRow - bounds.firstRow + 1, bounds.lastCol - bounds.firstCol + 1 };
  }

  public Object getItemByCoordinates(int[] coordinates) {
    return new Cell(bounds.firstRow + coordinates[0], bounds.firstCol + coordinates[1]);
  }

  public Object getValueAsObject() {
    return new Cell(bounds.firstRow, bounds.firstCol).getValueAsObject();
  }

  public String getValueAsString() {
    return new Cell(bounds.firstRow, bounds.firstCol).getValueAsString();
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
      sheet.getCellValue(row, col, value);
      return value;
    }

    public String getValueAsString() {
      BaseFormat text = new BaseFormat();
      sheet.getDisplayText(row, col, false, text);
      return text.toString();
    }
  }
}
