package com.f1j.spreadsheet;

import com.f1j.paint.BorderSet;
import com.f1j.paint.Canvas;
import com.f1j.paint.Palette;

/**
 * The lines between the visible cells of a block: for every cell edge the border style and colour
 * to draw, a negative style standing for a gridline. vertStyles[row][col] is the line left of
 * column col in row row, horzStyles[row][col] the line above row row in column col.
 */
class BorderGrid {
  short[][] vertStyles = new short[0][0];
  short[][] horzStyles = new short[0][0];
  int[][] vertColors = new int[0][0];
  int[][] horzColors = new int[0][0];
  /** The pixel of each vertical line and of each horizontal line. */
  private int[] vertPos = new int[0];
  private int[] horzPos = new int[0];

  /** Makes room for the given numbers of vertical and horizontal lines. */
  void ensureSize(int cols, int rows) {
    // Returns early only when the grid is big enough. A grid with no rows is always rebuilt.
    if (vertStyles.length >= rows && vertStyles.length > 0 && vertStyles[0].length >= cols)
      return;
    // The grid never shrinks; each dimension keeps the larger of old and asked. For example, 10
    // rows by 5 columns, then a request for 8 columns and 4 rows, gives 10 by 8.
    rows = Math.max(rows, vertStyles.length);
    cols = Math.max(cols, vertStyles.length > 0 ? vertStyles[0].length : 0);
    // The new arrays start at zero, so every line is style 0 (nothing drawn) and all earlier lines
    // are lost. Set the lines again after growing. Ask for one more line than cells on each axis,
    // since right and bottom borders are written at col + 1 and row + 1.
    vertStyles = new short[rows][cols];
    horzStyles = new short[rows][cols];
    vertColors = new int[rows][cols];
    horzColors = new int[rows][cols];
    vertPos = new int[cols];
    horzPos = new int[rows];
  }

  /** Sets the line left of a column, at pixel x, for the given rows. */
  void initVerticalLine(int col, int firstRow, int lastRow, int x, short style, int color) {
    vertPos[col] = x;
    for (int row = firstRow; row <= lastRow; row++) {
      vertStyles[row][col] = style;
      vertColors[row][col] = color;
    }
  }

  /** Sets the line above a row, at pixel y, for the given columns. */
  void initHorizontalLine(int row, int firstCol, int lastCol, int y, short style, int color) {
    horzPos[row] = y;
    for (int col = firstCol; col <= lastCol; col++) {
      horzStyles[row][col] = style;
      horzColors[row][col] = color;
    }
  }

  /** Puts the borders of the cell at a column and row over the lines around it. */
  void applyBorders(int col, int row, BorderSet borders) {
    // With no borders, the cell keeps the gridlines around it.
    if (borders == null)
      return;
    // An UNSET side leaves the line as it was. A later call overwrites an earlier one, so a cell's
    // left border replaces its left neighbour's right border.
    if (borders.left != BorderSet.UNSET) {
      vertStyles[row][col] = borders.left;
      vertColors[row][col] = borders.leftColor;
    }
    if (borders.right != BorderSet.UNSET) {
      vertStyles[row][col + 1] = borders.right;
      vertColors[row][col + 1] = borders.rightColor;
    }
    if (borders.top != BorderSet.UNSET) {
      horzStyles[row][col] = borders.top;
      horzColors[row][col] = borders.topColor;
    }
    if (borders.bottom != BorderSet.UNSET) {
      horzStyles[row + 1][col] = borders.bottom;
      horzColors[row + 1][col] = borders.bottomColor;
    }
  }

  /**
   * Draws the lines of the block from firstCol and firstRow up to, not including, lastCol and
   * lastRow cells; gridlines first, then the borders over them.
   */
  void paint(Canvas canvas, Palette palette, int firstCol, int firstRow, int lastCol,
      int lastRow) {
    // Pass 0 draws the negative styles (gridlines) and pass 1 the positive ones (borders), so
    // borders land on top. Style 0 is never drawn.
    for (int pass = 0; pass < 2; pass++) {
      for (int col = firstCol; col <= lastCol; col++) {
        // Each vertical segment runs from horzPos[row] to horzPos[row + 1], so rows stop before
        // lastRow. Columns include lastCol so that the rightmost line is drawn.
        for (int row = firstRow; row < lastRow; row++) {
          short style = vertStyles[row][col];
          if (style != 0 && (style < 0) == (pass == 0))
            BorderSet.drawLine(canvas, style, vertColors[row][col], vertPos[col], horzPos[row],
                vertPos[col], horzPos[row + 1]);
        }
      }
      for (int row = firstRow; row <= lastRow; row++) {
        // Columns stop before lastCol because each segment ends at vertPos[col + 1]. Rows include
        // lastRow for the bottom line.
        for (int col = firstCol; col < lastCol; col++) {
          short style = horzStyles[row][col];
          if (style != 0 && (style < 0) == (pass == 0))
            BorderSet.drawLine(canvas, style, horzColors[row][col], vertPos[col], horzPos[row],
                vertPos[col + 1], horzPos[row]);
        }
      }
    }
  }
}
