/*
 * Renders spreadsheet cells as an HTML table and writes it to a Writer. Each public write goes
 * through writeBook, which checks the bounds, stores the book and opens the table; writeRange then
 * trims each sheet's range to its used area and calls writeRow for every row of nonzero height.
 * writeRow emits one td per visible column, and the flags bitmask decides which attributes and
 * tags appear. The private methods depend on book, range and hasMerges having been set for the
 * current sheet. They also reuse buffer and textBuffer from cell to cell, so text is re-formatted
 * before each use.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.FontSpec;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

import java.io.IOException;
import java.io.Writer;

public class HTMLWriter extends Obj {
	public static final int NONE = 0;
	public static final int VALUE_FORMATS = 1;
	public static final int BORDER_TAG = 2;
	public static final int HEIGHT_TAG = 4;
	public static final int WIDTH_TAG = 8;
	public static final int BGCOLOR_TAG = 16;
	public static final int FONT_TAG = 32;
	public static final int COLSPAN_TAG = 64;
	public static final int ALIGN_TAG = 128;
	public static final int VALIGN_TAG = 256;
	/**
	 * Every option bit set; DEFAULT (509) is this value with only BORDER_TAG (2) cleared.
	 */
	public static final int ALL = 511;
	public static final int DEFAULT = 509;
	private int flags;
	private Bounds range;
	private FormatBuffer buffer;
	private BaseFormat textBuffer;
	private CellStyle cellFormat;
	private FontSpec font;
	private BookImpl book;
	private String blankCell;
	private boolean hasMerges;

	public HTMLWriter() {
		// Written for cells with no value, so the td is never empty.
		this.blankCell = " ";
		this.hasMerges = false;
		this.flags = 509;
		this.range = new Bounds();
		this.buffer = new FormatBuffer();
		this.textBuffer = new BaseFormat();
	}

	public int getFlags() {
		return this.flags;
	}

	public void setFlags(int flagsIn) {
		this.flags = flagsIn;
	}

	/**
	 * Narrows the requested range before writing rows. With whole columns but not whole rows, the
	 * columns are reset and widened to the last cell index of any row in range: rows holding 3 and
	 * 7 cells give lastCol 6. With whole rows and whole columns, the sheet's used range is taken
	 * instead. With whole rows only, trailing rows with no cell in the column range are dropped,
	 * stopping at firstRow.
	 */
	private void writeRange(int theSheet, int startRow, int startCol,
			int endRow, int endCol, Writer out)
			throws IOException {
		SheetImpl sheet = this.book.sheets[theSheet];
		this.range.set(startRow, startCol, endRow, endCol);
		boolean fullCols = this.range.isEntireCols();
		boolean fullRows = this.range.isEntireRows();
		// writeRow only reads the per-cell merged flag when this count is positive.
		this.hasMerges = sheet.getRecalcRangeCount() > 0;

		if (fullCols) {
			if (!fullRows) {
				// Narrow the columns to the widest row in the range.
				this.range.setCols(0, -1);

				for (int row2 = this.range.firstRow; row2 <= this.range.lastRow; row2++) {
					CellRow row = row2 < sheet.count ? sheet.rows[row2] : null;
					if (row != null && row.count - 1 > this.range.lastCol) {
						this.range.setCol2(row.count - 1);
					}
				}
			} else {
				sheet.computeUsedRange(this.range, true);
			}
		} else if (fullRows) {
			// Drop trailing rows without cells in the column range.
			for (; this.range.lastRow > this.range.firstRow; this.range.lastRow--) {
				int row1 = this.range.lastRow;
				CellRow row = row1 < sheet.count ? sheet.rows[row1] : null;
				if (row != null) {
					Cell cell = null;

					// The loop has an empty body and stops at the first non-null cell, leaving it
					// in cell.
					for (int col = this.range.firstCol; col <= this.range.lastCol
							&& (cell = col < row.count ? row.cells[col] : null) == null; col++) {
						;
					}

					if (cell != null) {
						break;
					}
				}
			}
		}

		if (this.range.isEmpty()) {
			// An empty result becomes (0,0,-1,-1), so the row loop below runs zero times.
			this.range.set(0, 0, -1, -1);
		}

		for (int row3 = this.range.firstRow; row3 <= this.range.lastRow; row3++) {
			if (sheet.getRowHeight(row3) != 0) {
				this.writeRow(sheet, row3, this.range.firstCol, this.range.lastCol, out);
			}
		}

	}

	public void write(Book sourceBook, int startSheet, int startRow,
			int startCol, int endSheet, int endRow, int endCol, Writer out)
			throws F1Exception, IOException {
		this.writeBook(sourceBook, startSheet, startRow, startCol, endSheet,
				endRow, endCol, out);
		// writeBook opens the table, and this call closes it; all sheets in the range share that
		// one table.
		out.write("</table>\r\n");
		out.flush();
	}

	/**
	 * Writes one table per sheet that has used cells, each starting at row 0, column 0, and
	 * separated by a BR tag. Sheets with null rows or no cells are skipped.
	 */
	public void write(Book sourceBook, Writer out)
			throws F1Exception, IOException {
		int sheets = sourceBook.getSheetCount();
		Bounds range = new Bounds();

		for (int sheet = 0; sheet < sheets; sheet++) {
			SheetImpl dSheet = (SheetImpl) sourceBook.getSheet(sheet);
			if (dSheet.rows != null) {
				dSheet.computeUsedRange(range, true);
				if (range.lastRow < 0) // no cells
					continue;
				this.writeBook(sourceBook, sheet, 0, 0, sheet, range.lastRow,
						range.lastCol, out);
				out.write("</table>\r\n");
				out.write("<BR>");
			}
		}

		out.flush();
	}

	private void writeRow(SheetImpl datasheet, int row, int colmin, int colmax,
			Writer out)
			throws IOException {
		boolean mergedCell = false;
		out.write("<tr>");
		CellRow cellRow = row < datasheet.count ? datasheet.rows[row] : null;

		int col = this.range.firstCol;
		int fontSize = this.book.getFontAt(0).getSize();
		// Approximate pixel width of one character, rounded: a font size of 200 gives
		// 200*0.035+0.5 = 7.5, truncated to 7.
		int unitWidth = (int) ((double) fontSize * 0.035D + 0.5D);

		while (true) {
			// Skip hidden columns.
			if (col <= colmax && datasheet.getColWidth(col) == 0) {
				col++;
				continue;
			}

			if (col > colmax) {
				out.write("</tr>\r\n");
				return;
			}

			out.write("<td");
			// The cell's formatted text is copied into textBuffer, whose array grows when it is
			// too small, so that its length can estimate the text width.
			Cell cell = cellRow != null ? (col < cellRow.count ? cellRow.cells[col]
					: null) : null;
			if (cell != null) {
				if ((this.flags & 1) == 0) {
					cell.formatInto(this.buffer, this.book.getGroup());
				} else {
					cell.format.numberFormat.format(this.book.getGroup(), cell, this.buffer);
				}

				BaseFormat to = this.textBuffer;
				BaseFormat from = this.buffer;
				char[] chars = from.chars;
				int sourceLength = from.length;
				to.length = sourceLength;
				if (sourceLength > to.chars.length) {
					to.chars = new char[sourceLength];
				}

				if (sourceLength != 0) {
					arraycopy(chars, 0, to.chars, 0, sourceLength);
				}

				if (this.hasMerges) {
					mergedCell = cell.format.merged;
				}
			}

			// Ten characters at a unit of 7 give 10*7*20 = 1400, in the same scale as colwidth.
			int textWidth = this.textBuffer.length * unitWidth * 20;
			int cols = 1;
			int colwidth = datasheet.getColWidth(col);
			if (!this.book.colWidthInTwips
					&& colwidth >= 0
					&& colwidth <= 65280) {
				// Widths in 1/256 character units are converted here: 2560 gives 2560/256*7*20 =
				// 1400.
				colwidth = (int) ((double) colwidth / 256.0D
						* (double) unitWidth * 20.0D);
			}

			Cell nextCell = cellRow != null ? (col + 1 < cellRow.count ? cellRow.cells[col
					+ 1] : null)
					: null;
			// After this block, textBuffer holds the next cell's text, so the spill test below
			// looks at the neighbour and not at this cell.
			Cell nextCell2 = nextCell;
			if (nextCell != null) {
				if ((this.flags & 1) == 0) {
					nextCell.formatInto(this.buffer, this.book.getGroup());
				} else {
					nextCell.format.numberFormat.format(this.book.getGroup(), nextCell,
							this.buffer);
				}

				BaseFormat to2 = this.textBuffer;
				BaseFormat from2 = this.buffer;
				char[] chars2 = from2.chars;
				int len = from2.length;
				to2.length = len;
				if (len > to2.chars.length) {
					to2.chars = new char[len];
				}

				if (len != 0) {
					arraycopy(chars2, 0, to2.chars, 0, len);
				}
			}

			this.cellFormat = datasheet.getFormatFor(cell, row, col, 0);
			Bounds mergeArea = null;
			// In a merge's top-left cell, the widths of the other merged columns (each padded by 4
			// before scaling) are added and counted in cols, and col jumps to lastCol. Any other
			// cell inside a merge jumps col past the area.
			if (mergedCell) {
				mergeArea = datasheet.findRangeContaining(row, col);
				if (mergeArea != null) {
					if (mergeArea.contains(row, col, row, col)) {
						if (mergeArea.firstRow == row && mergeArea.firstCol == col) {
							int extraWidth = 0;

							int mergeCol;
							for (mergeCol = mergeArea.lastCol; mergeCol > col; mergeCol--) {
								if (!this.book.colWidthInTwips) {
									extraWidth = (int) (((double) datasheet.getColWidth(mergeCol) / 256.0D
											* (double) unitWidth + 4.0D) * 20.0D);
								} else {
									extraWidth = datasheet.getColWidth(mergeCol);
								}

								colwidth += extraWidth;
								++cols;
							}

							col = mergeArea.lastCol;
						} else {
							col = mergeArea.lastCol + 1;
							cell = cellRow != null ? (col < cellRow.count ? cellRow.cells[col]
									: null) : null;
							if (cell != null) {
								cell.formatInto(this.textBuffer,
										this.book.getGroup());
							}
						}
					}
				}
			} else {
				// Let long text spill over into the following columns.
				for (; (this.flags & 64) != 0
						&& textWidth > colwidth
						&& (this.textBuffer.length == 0 || nextCell2 == null
								|| datasheet.getColWidth(col + 1) == 0)
						&& !this.cellFormat.wordWrap && col < colmax; cols++) {
					col++;

					while (datasheet.getColWidth(col) == 0 && col < colmax) {
						++col;
					}

					int extraWidth = datasheet.getColWidth(col);

					nextCell2 = cellRow != null ? (col + 1 < cellRow.count ? cellRow.cells[col + 1]
							: null)
							: null;
					if (nextCell2 != null) {
						nextCell2.formatInto(this.textBuffer, this.book.getGroup());
					}

					if (!this.book.colWidthInTwips) {
						extraWidth = (int) (((double) extraWidth / 256.0D
								* (double) unitWidth + 4.0D) * 20.0D);
					}
					colwidth += extraWidth;
				}
			}

			// A merged cell always gets Colspan; otherwise it appears only with COLSPAN_TAG and
			// more than one column.
			if (cols > 1 && (this.flags & 64) != 0 || mergedCell) {
				out.write(new StringBuffer(" Colspan=").append(cols)
						.toString());
			}

			if (mergedCell && mergeArea != null && mergeArea.firstRow == row
					&& mergeArea.getRowCount() > 0) {
				out.write(new StringBuffer(" Rowspan=").append(mergeArea.getRowCount())
						.toString());
			}

			if ((this.flags & 8) != 0) {
				// A width of 1400 is written as 1400*6/100 = 84.
				out.write(new StringBuffer(" width=").append(colwidth * 6
						/ 100).toString());
			}

			if ((this.flags & 4) != 0) {
				out.write(new StringBuffer(" height=").append(
						datasheet.getRowHeight(row) * 6 / 100).toString());
			}

			// Fetched again because merge or spill handling may have moved col and cell.
			this.cellFormat = datasheet.getFormatFor(cell, row, col, 0);
			String align = null;
			if ((this.flags & 128) != 0 || mergedCell) {
				// Alignments 0, 4 and 5 depend on the cell: type 1 goes right, type 2 gets no
				// attribute, and other types go center.
				switch (this.cellFormat.hAlign) {
				case 0:
				case 4:
				case 5:
					if (cell != null && cell.type != 2) {
						align = cell.type == 1 ? "right" : "center";
					}
					break;
				case 2:
				case 6:
					align = "center";
					break;
				case 3:
					align = "right";
				}

				if (align != null) {
					out.write(" align=");
					out.write(align);
				}
			}

			if ((this.flags & 256) != 0) {
				String valign = null;
				switch (this.cellFormat.vAlign) {
				case 0:
					valign = "top";
					break;
				case 1:
					valign = "center";
					break;
				case 2:
					valign = "bottom";
				}

				if (valign != null) {
					out.write(" valign=");
					out.write(valign);
				}
			}

			if ((this.flags & 16) != 0) {
				out.write(" bgcolor=#");
				// Cells with pattern 0 take their colour from the sheet's view settings, not from
				// the format.
				if (this.cellFormat.pattern == 0) {
					this.writeColor(datasheet.viewSettings.rowIncrement,
							out);
				} else {
					this.writeColor(this.cellFormat.patternFG, out);
				}
			}

			out.write(">");
			if ((this.flags & 32) != 0) {
				this.font = this.cellFormat.font;
				out.write("<font color=#");
				this.writeColor(this.font.weight, out);
				out.write(" size=");
				int pointSize = this.font.getScaledSize(100);
				// Maps the point size to HTML sizes 1 to 7: 11 gives 2, 22 gives 5, and 29 or more
				// gives 7.
				if (pointSize <= 9) {
					out.write("1");
				} else if (pointSize <= 12) {
					out.write("2");
				} else if (pointSize <= 16) {
					out.write("3");
				} else if (pointSize <= 20) {
					out.write("4");
				} else if (pointSize <= 24) {
					out.write("5");
				} else if (pointSize <= 28) {
					out.write("6");
				} else if (pointSize >= 29) {
					out.write("7");
				}

				out.write(new StringBuffer(" point-size=").append(pointSize)
						.append(">").toString());
			}

			if (cell != null) {
				if ((this.flags & 32) != 0) {
					if (this.font.bold) {
						out.write("<b>");
					}

					if (this.font.italic) {
						out.write("<i>");
					}

					if (this.font.isUnderline()) {
						out.write("<u>");
					}
				}

				// buffer was overwritten by the neighbour's text, so this cell is formatted again
				// here.
				if ((this.flags & 1) == 0) {
					cell.formatInto(this.buffer, this.book.getGroup());
				} else {
					cell.format.numberFormat.format(this.book.getGroup(), cell,
							this.buffer);
				}

				if (this.buffer.length > 0) {
					// Escape markup characters in the cell text.
					for (int pos = 0; pos < this.buffer.length; pos++) {
						char c = this.buffer.chars[pos];
						if (c == '&') {
							insertText(this.buffer, "amp;", pos + 1);
						} else if (c == '<') {
							this.buffer.chars[pos] = '&';
							insertText(this.buffer, "lt;", pos + 1);
						} else if (c == '>') {
							this.buffer.chars[pos] = '&';
							insertText(this.buffer, "gt;", pos + 1);
						}
					}

					// A BR tag is inserted after each newline, and the newline itself stays. The
					// search resumes at the inserted tag.
					for (int pos = this.buffer.indexOf(0, '\n'); pos != -1; pos = this.buffer
							.indexOf(pos + 1, '\n')) {
						insertText(this.buffer, "<BR>", pos + 1);
					}

					// Keep leading spaces by turning them into non-breaking spaces.
					int leadingSpaces = 0;

					int bufferOffset;
					for (bufferOffset = 0; bufferOffset < this.buffer.length; ++bufferOffset) {
						char ch = this.buffer.chars[bufferOffset];
						if (ch != ' ') {
							break;
						}

						++leadingSpaces;
					}

					// Leading spaces become char 160 and are wrapped in a span. The closing tag
					// goes in first because inserting the opening tag at 0 would shift the
					// leadingSpaces offset.
					if (leadingSpaces > 0) {
						for (bufferOffset = 0; bufferOffset < leadingSpaces; ++bufferOffset) {
							this.buffer.chars[bufferOffset] = 160;
						}

						insertText(this.buffer, "</span>",
								leadingSpaces);
						insertText(this.buffer, "<span style=\"mso-spacerun: yes\">", 0);
					}

					out.write(this.buffer.chars, 0, this.buffer.length);
				} else {
					out.write(this.blankCell);
				}

				if ((this.flags & 32) != 0) {
					if (this.font.bold) {
						out.write("</b>");
					}

					if (this.font.italic) {
						out.write("</i>");
					}

					if (this.font.isUnderline()) {
						out.write("</u>");
					}

					out.write("</font>");
				}
			} else {
				out.write(this.blankCell);
			}

			out.write("</td>");
			// The row also ends at the top of the loop when a merge jump has taken col past
			// colmax.
			if (col == this.range.lastCol) {
				out.write("</tr>\r\n");
				return;
			}
			col++;
		}
	}

	private void writeColor(int colorInt, Writer out)
			throws IOException {
		// The palette gives a packed RGB value, written as six hex digits: red, green, blue.
		int color = this.book.getPalette().getColor(colorInt);
		this.writeHexByte(color >> 16 & 255, out);
		this.writeHexByte(color >> 8 & 255, out);
		this.writeHexByte(color & 255, out);
	}

	private void writeHexByte(int value, Writer out)
			throws IOException {
		// textBuffer is seeded with '0' before the hex digits are appended. A value below 16 stays
		// padded to two characters, as 5 gives "05". A longer result skips the seed, as 200 gives
		// "0c8" and writes "c8".
		this.textBuffer.length = 1;
		if (1 > this.textBuffer.chars.length) {
			this.textBuffer.chars = new char[1];
		}

		this.textBuffer.chars[0] = 48;
		this.textBuffer.appendHex(value);
		int offset = 0;
		if (this.textBuffer.length > 2) {
			offset = 1;
		}

		out.write(this.textBuffer.chars, offset, 2);
	}

	private void writeBook(Book b, int startSheet, int startRow, int startCol,
			int endSheet, int endRow, int endCol, Writer out)
			throws F1Exception, IOException {
		// Stored first because writeRange, writeRow and writeColor all read this.book.
		this.book = (BookImpl) b;
		// Rows must lie in 0..1073741823 and columns in 0..32767, with each start no greater than
		// its end; otherwise error code 7 is thrown before anything is written.
		if (startRow >= 0 && endRow <= 1073741823 && startCol >= 0
				&& endCol <= 32767 && startRow <= endRow
				&& startCol <= endCol) {
			this.book.checkSheetRange(startSheet, endSheet);
			this.book.recalcIfNeeded(false);
			if ((this.flags & 2) != 0) {
				out.write("<table border=1>\r\n");
			} else {
				out.write("<table>\r\n");
			}

			for (int sheet = startSheet; sheet <= endSheet; sheet++) {
				this.writeRange(sheet, startRow, startCol, endRow, endCol, out);
			}

		} else {
			throw new F1Exception((short) 7);
		}
	}

	/** Inserts text into buffer at pos. */
	private static void insertText(BaseFormat buffer, String text, int pos) {
		char[] chars = text.toCharArray();
		buffer.insert(chars, 0, pos, chars.length);
	}
}
