/*
 * Paints one sheet onto a Canvas and converts between pixels and cell positions: column and row
 * headings, outline brackets and level buttons, cell fills and text (with spill-over, merges and
 * '#' for numbers that don't fit), grid borders, and the sheet's drawn objects. bindSheet must run
 * first, since it sets the sheet, settings, view and axes; attachCanvas then supplies the canvas
 * and setBounds the pixel area. paintGrid applies pending work through flushFlags and rebuilds the
 * per-row slot cache. It then paints four frozen/scrolling quadrants through clipAndPaint and
 * paintCellRow, which record edge styles into borderGrid that is painted once per quadrant. The
 * scratch rectangles, formatBuffer and cellState are fields shared by all painting methods, and
 * redrawPending links resetLayout and markRedraw to repaintObjects, which rebuilds the
 * drawnObjects handle list.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.Adapter;
import com.f1j.paint.Insets2;
import com.f1j.paint.BorderSet;
import com.f1j.paint.FontRuns;
import com.f1j.paint.Canvas;
import com.f1j.paint.Point2;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Rect;
import com.f1j.paint.PaperSize;
import com.f1j.paint.Palette;
import com.f1j.ui.TextAreaView;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Obj;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.BaseFormat;

public class Painter extends Obj {

	/**
	 * Horizontal and vertical resolution of the canvas, read in recomputeScale.
	 */
	int pageWidth;
	int pageHeight;

	/**
	 * Resolution times zoom percent, rounded; bindSheet zeroes scaledWidth so that the next
	 * attachCanvas sees a mismatch with the canvas and recomputes.
	 */
	int scaledWidth;
	int scaledHeight;

	/**
	 * Pixel insets around cell text and borders: 1 on screen, grown with resolution by
	 * recomputeScale in print mode.
	 */
	int marginX;
	int marginY;
	int borderX;
	int borderY;

	Book book;
	Sheet sheet;
	SheetSettings printOptions;

	BookViewInfo listener;
	View view;

	Palette palette;

	/**
	 * Singly linked list of handles for the objects that reach into the scrolling area, newest
	 * first; rebuilt by repaintObjects and emptied by clearDrawn.
	 */
	ObjectHandle drawnObjects;

	/**
	 * While set, pattern fills and background fills are skipped and text is drawn in color index
	 * 4.
	 */
	boolean printing;
	boolean redrawPending;
	boolean gridlinesShown;
	boolean colHeadersShown;
	boolean rowHeadersShown;
	boolean fitToPage;

	/**
	 * Checked by the painting loops so that a long paint can stop between rows, cells and objects.
	 */
	boolean cancelled;

	boolean visible;
	/**
	 * Set by repaintObjects from isChartSheet; paintGrid then paints nothing, and each object
	 * takes the whole view rectangle.
	 */
	boolean frozenPane;

	int zoom;

	/**
	 * The view's pixel rectangle as given to setBounds, with exclusive right and bottom; the same
	 * values are kept in the axes' viewStart and viewEnd.
	 */
	Insets2 clipRect;

	/**
	 * Both are filled by recomputeScale, columnRuns with the column flag set and rowRuns without
	 * it.
	 */
	AxisMetrics columnRuns;
	AxisMetrics rowRuns;

	Axis rowAxis;
	Axis colAxis;

	Canvas cellPainter;
	FormatBuffer formatBuffer;

	/**
	 * Scratch result for getVisibleRange in invalidateChanged; cellLayout walks the sheet's
	 * objects in repaintObjects.
	 */
	VisibleRange mergeInfo;
	ObjectWriteCursor cellLayout;

	/**
	 * Edge styles and colors between shown cells, indexed [row span][column span], with one extra
	 * row and column for the far edges of the last span.
	 */
	BorderGrid borderGrid;

	/**
	 * Chain of cell values reused between invalidateChanged passes: pendingCursor is the next node
	 * to overwrite, pendingTail the last one written.
	 */
	ChainNode pendingHead;
	ChainNode pendingTail;
	ChainNode pendingCursor;

	private Adapter adapter;
	private Insets2 textRect;
	private Insets2 workRect;
	private Insets2 cellTextRect;
	private PaperSize textMeasure;
	private PaperSize textMeasure2;
	private Insets2 clipRect2;
	private Insets2 printRect;
	/**
	 * Scratch slot that stands in for a merged area's anchor cell while it is painted.
	 */
	CellSlot cellState;
	Insets2 rect1;
	Insets2 rect2;
	Insets2 rect3;
	/**
	 * One RowSlots per shown row, filled by buildRowCache from the current spans.
	 */
	BlockTable rowCache;

	/**
	 * Font for the outline level buttons; drawHeaders divides its size by the zoom.
	 */
	static FontSpec defaultFont;

	private Insets2 cellBounds;

	/**
	 * Every scratch rectangle, size and table is allocated here once and reused by the painting
	 * methods.
	 */
	Painter() {
		borderGrid = new BorderGrid();
		textRect = new Insets2();
		workRect = new Insets2();
		cellTextRect = new Insets2();
		textMeasure = new PaperSize();
		textMeasure2 = new PaperSize();
		clipRect2 = new Insets2();
		printRect = new Insets2();
		cellState = new CellSlot();
		rect1 = new Insets2();
		rect2 = new Insets2();
		rect3 = new Insets2();
		rowCache = new BlockTable();
		cellBounds = new Insets2();
		visible = true;
		columnRuns = new AxisMetrics();
		rowRuns = new AxisMetrics();
		rowAxis = new Axis();
		colAxis = new Axis();
		clipRect = new Insets2();
		formatBuffer = new FormatBuffer();
		mergeInfo = new VisibleRange();
		cellLayout = new ObjectWriteCursor();
	}

	/**
	 * Start of entry n on the axis plus the fraction scale/div of its pixel size, rounded to
	 * nearest, added to adjust. Example: an 80-pixel column with scale 512 and div 1024 gives (80
	 * * 512 + 512) / 1024 = 40 pixels.
	 */
	int scaledOffset(Axis axis, int n, short scale, int adjust, short div) {
		return adjust + (axis.getMetrics().sizeInPixels(n) * scale + div / 2) / div;
	}

	/**
	 * Bit 1 validates rows, bit 2 columns, bit 4 repaints objects; bits 1 and 8 first fit the rows
	 * of automatic height whose cells changed. The return value reports only axis validation.
	 */
	boolean flushFlags(int paramInt) {
		boolean bool = false;
		// Row heights are fitted first so that a height change, which calls resetLayout and
		// invalidates both axes, is validated below in the same call.
		if ((paramInt & 0x9) != 0 && fitRows()) {
			resetLayout();
			if (view != null)
				view.invalidate();
		}
		if (rowAxis.isInvalid() && (paramInt & 0x1) != 0) {
			rowAxis.validate();
			bool = true;
		}
		if (colAxis.isInvalid() && (paramInt & 0x2) != 0) {
			colAxis.validate();
			bool = true;
		}
		if ((paramInt & 0x4) != 0) {
			refreshIfDirty();
		}
		return bool;
	}

	/**
	 * The rows of automatic height whose cells changed take the height of their contents: the
	 * tallest line of their cells' fonts, a line being as tall for its font as the default row is
	 * for the default font, a wrapped cell as many lines as its text takes in its column and a
	 * turned one as tall as its turned text stands (a merged one a line). True when a height changed.
	 */
	boolean fitRows() {
		if (!(sheet instanceof SheetImpl) || cellPainter == null)
			return false;
		SheetImpl s = (SheetImpl) sheet;
		ColumnTable table = s.m_rowInfo;
		// The dirty range kept by the sheet bounds the scan, clamped to the rows the table knows.
		int last = Math.min(s.m_dirtyRowMax, table.max);
		boolean changed = false;
		FormatBuffer text = new FormatBuffer();
		Insets2 box = new Insets2();
		for (int r = Math.max(0, s.m_dirtyRowMin); r <= last; r++) {
			ColumnBlock block = table.getBlock(r);
			CellRow row = r < s.count ? s.rows[r] : null;
			// Rows of fixed height, hidden rows, and rows without cells already at the default
			// height keep their size.
			if (!block.autoSize || block.hidden || row == null && block.size == table.defaultSize) {
				if (r >= s.count)
					r = block.last; // no cells below the sheet's last row: on to the next block
				continue;
			}
			int height = table.defaultSize; // a row left without cells goes back to it
			for (int c = 0; row != null && c < row.count; c++) {
				Cell cell = row.cells[c];
				// Missing cells and cells of type 0 add nothing to the height.
				if (cell == null || ((CellValue) cell).type == 0)
					continue;
				FontSpec font = cell.format.font;
				int tall = 1, line = 1;
				int rotation = cell.format.rotation;
				boolean wrap = cell.format.wordWrap || cell.format.hAlign == 5; // justified text is drawn wrapped
				// Only wrapped or turned cells that aren't merged are measured; every other cell
				// counts as one line of its font.
				if ((wrap || rotation != 0) && !cell.format.merged) {
					s.getFormattedText(r, c, true, text);
					setFont(font);
					// The text is laid out in the column's width less one pixel and three margins,
					// and drawText leaves its height in box.
					box.setBounds(0, 0, colAxis.getMetrics().sizeInPixels(c) - 1 - 3 * marginX, 0);
					// 0x100, the bit drawCell sets for wrapped text, separates the two flag
					// values; a rotation goes in the upper 16 bits as rotation + 91, as
					// paintCellRow encodes it.
					cellPainter.drawText(text, box, (wrap ? 0x4100 : 0x4000)
							| (rotation != 0 ? rotation + 91 << 16 : 0));
					line = Math.max(1, cellPainter.getLineHeight());
					// Wrapped, unturned text is cut to whole lines: a 47-pixel box with 15-pixel
					// lines counts as 45.
					tall = wrap && rotation == 0 ? box.getHeight() / line * line : box.getHeight();
					tall = Math.max(line, tall);
				}
				// The height scales the default row by tall/line times font size over default font
				// size; long arithmetic keeps the product from overflowing. Example: one line at
				// size 280 with default size 140 and default row 17 gives 34.
				height = Math.max(height, (int) ((long) tall * font.size * table.defaultSize
						/ ((long) line * book.getDefaultFont().size)));
			}
			if (height != block.size) {
				table.setSize(r, r, height, false, true);
				changed = true;
			}
		}
		// The dirty range is cleared so the next call starts with no rows to fit.
		s.resetDirtyRange();
		return changed;
	}

	/**
	 * Repaints the objects only when resetLayout or markRedraw asked for it since the last
	 * repaint.
	 */
	void refreshIfDirty() {
		if (isRedrawPending()) {
			repaintObjects();
		}
	}

	void rebuildRanges() {
		// The show-formulas setting decides whether slots carry formula text.
		rowCache = buildRowCache(rowCache, printOptions.getShowFormulas());
	}

	/**
	 * Fills the row cache with a slot per shown row and column: the cell there, or its row and
	 * column format when empty, and the merge that covers it. For each row the nearest cells left
	 * and right of the shown columns are kept too, for text that spills into view.
	 */
	private BlockTable buildRowCache(BlockTable table, boolean showFormulas) {
		SheetImpl s = (SheetImpl) sheet;
		int rows = rowAxis.spanCount;
		int cols = colAxis.spanCount;
		// The row array only ever grows, and existing RowSlots are kept and refilled.
		if (table.rows.length < rows) {
			RowSlots[] grown = new RowSlots[rows];
			System.arraycopy(table.rows, 0, grown, 0, table.rows.length);
			table.rows = grown;
		}
		for (int i = 0; i < rows; i++) {
			RowSlots rs = table.rows[i];
			if (rs == null)
				rs = table.rows[i] = new RowSlots();
			// A slot array is replaced only when too short, so a longer one keeps unused slots
			// past cols.
			if (rs.slots == null || rs.slots.length < cols) {
				rs.slots = new CellSlot[cols];
				for (int j = 0; j < cols; j++)
					rs.slots[j] = new CellSlot();
			}
			if (rs.leftSlot == null) {
				rs.leftSlot = new CellSlot();
				rs.rightSlot = new CellSlot();
			}
			int row = rowAxis.spans[i].index;
			for (int j = 0; j < cols; j++)
				fillSlot(s, row, colAxis.spans[j].index, rs.slots[j], showFormulas);
			// An index stays -1 when no non-empty cell is found on that side.
			rs.leftIndex = -1;
			rs.rightIndex = -1;
			// Both side slots are emptied first, as they are refilled only when a search finds a
			// cell.
			fillSlot(s, row, -1, rs.leftSlot, false);
			fillSlot(s, row, -1, rs.rightSlot, false);
			if (cols > 0) {
				// Scans leftwards from the column just before the first shown one and keeps the
				// nearest non-empty cell.
				for (int col = colAxis.spans[0].index - 1; col >= 0; col--) {
					Cell c = s.getCell(row, col);
					if (c != null && c.type != 0) {
						fillSlot(s, row, col, rs.leftSlot, false);
						rs.leftIndex = col;
						break;
					}
				}
				// The rightward scan ends at the row's last used column.
				int last = s.getLastColForRow(row);
				for (int col = colAxis.spans[cols - 1].index + 1; col <= last; col++) {
					Cell c = s.getCell(row, col);
					if (c != null && c.type != 0) {
						fillSlot(s, row, col, rs.rightSlot, false);
						rs.rightIndex = col;
						break;
					}
				}
			}
		}
		return table;
	}

	/**
	 * Puts what the cell at row, col shows into slot, in the format of its conditional formats
	 * where one holds; a column of -1 gives an empty slot.
	 */
	private void fillSlot(SheetImpl s, int row, int col, CellSlot slot, boolean showFormulas) {
		Cell c = col < 0 ? null : s.getCell(row, col);
		// Slots are reused from earlier builds, so the per-draw flags are reset before filling.
		slot.hidden = false;
		slot.fontRuns = null;
		slot.showFormula = false;
		if (c != null) {
			slot.setCell(c);
			if (col >= 0 && s.getConditionalFormatCount() > 0) // the format of a condition that holds
				slot.style = s.formatForCell(c, row, col, slot.style);
			if (showFormulas && c.getFormula() != null) {
				if (slot.formulaText == null)
					slot.formulaText = new BaseFormat();
				s.getEntryText(row, col, true, slot.formulaText);
				// A leading '=' is dropped here; paintCellRow puts it back when it draws the
				// formula.
				if (slot.formulaText.length > 0 && slot.formulaText.chars[0] == '=') {
					Obj.arraycopy(slot.formulaText.chars, 1, slot.formulaText.chars, 0,
							slot.formulaText.length - 1);
					slot.formulaText.length--;
				}
				slot.showFormula = true;
			}
		} else {
			slot.clear();
			slot.style = col < 0 ? book.getDefaultFormat() : s.getFormatAt(row, col, 0);
		}
		// Every real column looks up its merge, not only cells whose format is merged.
		slot.mergeRange = col < 0 ? null : s.findRangeContaining(row, col);
	}

	/**
	 * Records or compares the values of the shown cells carrying flag 0x2000 and invalidates in
	 * the view the pixel strip of each row where one changed. With paramBoolean1 false each such
	 * cell's value is written into the pending chain; with it true each is compared with the entry
	 * at the same position, so both passes must meet the same flagged cells in the same order. The
	 * strip is widened for text that spills: changed text (type 2, which paintCellRow draws as
	 * text) or center-across cells leave the right edge open until a non-empty cell closes it.
	 * Example: a changed number in a column spanning pixels 100 to 163 invalidates x 100, width
	 * 65.
	 */
	void invalidateChanged(View paramView, boolean paramBoolean1,
			boolean paramBoolean2, boolean paramBoolean3) {
		// A view with no width or height has nothing to invalidate.
		if ((rowAxis.viewStart >= rowAxis.viewEnd) || (colAxis.viewStart >= colAxis.viewEnd)) {
			return;
		}
		ChainNode localChainNode1 = pendingCursor = pendingHead;
		pendingTail = null;
		// Fills mergeInfo with the first and last shown span indexes and their pixel edges on each
		// axis.
		rowAxis.getVisibleRange(mergeInfo, 0, 1073741823, paramBoolean2);
		int i11 = mergeInfo.firstIndex;
		int n = mergeInfo.lastIndex;
		int i9 = sheet.getLastRow();
		colAxis.getVisibleRange(mergeInfo, 0, 1073741823, paramBoolean3);
		int j = mergeInfo.startPixel;
		int i = mergeInfo.endPixel;
		int i13 = mergeInfo.firstIndex;
		int i12 = mergeInfo.lastIndex;

		// Rows past the sheet's last row end the scan, and rows with no cells are skipped.
		for (int i8 = i11; i8 <= n; i8++) {
			int i14 = rowAxis.spans[i8].index;
			if (i14 > i9) {
				return;
			}
			int i2 = sheet.getLastColForRow(i14);
			if (i2 < 0) {
				continue;
			}
			boolean bool1 = false;
			boolean bool2 = false;
			// i7 and i6 are the left and right pixel edges to invalidate in this row, bool1 tells
			// that something changed, and bool2 that changed text may still run on to the right.
			int i7 = j;
			int i6 = 0;
			for (int i4 = i13; i4 <= i12; i4++) {
				int i3 = colAxis.spans[i4].index;
				int i16 = i3;

				// getResolvedCell answers a merged cell with its anchor, so a whole merge compares
				// as one value.
				Cell localCell2 = getResolvedCell(i14, i3);
				// an empty first column may show text spilling in from the left
				if ((localCell2 == null
						|| (((CellValue) localCell2).type == 0
								&& (localCell2.flags & 0x2000) == 0 && !localCell2.format.merged))
						&& i4 == i13) {
					localCell2 = null;
					// The leftward search starts no further right than one past the row's last
					// used column.
					if (i16 > i2 + 1) {
						i16 = i2 + 1;
					}
					while (--i16 >= 0) {
						Cell localCell3 = getResolvedCell(i14, i16);
						if (localCell3 == null
								|| (((CellValue) localCell3).type == 0 && (localCell3.flags & 0x2000) == 0)
								|| rowRuns.sizeInPixels(i16) == 0) {
							continue;
						}
						// The nearest non-empty cell to the left counts only if its format lets
						// text overflow right; otherwise nothing spills in and the column stays
						// empty.
						if (localCell3.format.canOverflowRight()) {
							localCell2 = localCell3;
						}
						break;
					}
				}
				// an empty last column may show text spilling in from the right
				if ((localCell2 == null
						|| (((CellValue) localCell2).type == 0
								&& (localCell2.flags & 0x2000) == 0 && !localCell2.format.merged))
						&& i4 == i12) {
					localCell2 = null;
					i16 = i3;
					while (++i16 <= i2) {
						Cell localCell4 = getResolvedCell(i14, i16);
						if (localCell4 == null
								|| (((CellValue) localCell4).type == 0 && (localCell4.flags & 0x2000) == 0)
								|| rowRuns.sizeInPixels(i16) == 0) {
							continue;
						}
						// Likewise the nearest non-empty cell to the right counts only if its text
						// may overflow left.
						if (localCell4.format.canOverflowLeft()) {
							localCell2 = localCell4;
						}
						break;
					}
				}

				if (localCell2 != null) {
					Cell localObject = null;
					// Only cells with flag 0x2000 are recorded or compared; others only bound a
					// spill below.
					if ((localCell2.flags & 0x2000) != 0) {
						localObject = localCell2;
					}
					if (!paramBoolean1) {
						if (localObject != null)
							appendPending(localObject);
					} else {
						CellStyle localCellStyle1 = localCell2.format;
						boolean bool3 = false;
						if (localObject != null) {
							// The chain advances once per flagged cell in both modes, keeping
							// positions aligned with the recording pass.
							if (!localChainNode1.entries.equalsValue((CellValue) localObject)) {
								if ((localChainNode1.entries.type != 2)
										&& (((CellValue) localObject).type != 2)
										&& (localCellStyle1.hAlign != 6)) {
									// A changed non-text value marks its column only when it sits
									// in its own column (i16 == i3), not when it spilled in from
									// elsewhere.
									if (i16 == i3) {
										bool3 = true;
										bool2 = false;
									}
								} else {
									// Changed text or center-across may cover neighbouring
									// columns, so the right edge is left open.
									bool2 = true;
									bool3 = true;
								}
							}
							localChainNode1 = localChainNode1.next;
						}
						if (bool3) {
							if (bool2) {
								// The left edge is pinned to this column unless the text may also
								// run left, in which case i7 keeps the view's left edge j.
								if ((!bool1)
										&& (!localCellStyle1.canOverflowLeft())) {
									i7 = colAxis.spans[i4].start;
								}
								if (!localCellStyle1.canOverflowRight()) {
									i6 = colAxis.spans[i4].end + 1;
									bool2 = false;
								}
							} else {
								if (!bool1) {
									i7 = colAxis.spans[i4].start;
								}
								i6 = colAxis.spans[i4].end + 1;
							}
							bool1 = true;
						} else if (((CellValue) localCell2).type != 0) {
							if (bool2) {
								i6 = colAxis.spans[i4].start;
								bool2 = false;
							} else if (!bool1) {
								i7 = colAxis.spans[i4].end + 1;
							}
						}
					}
				}
				// Columns past the row's last used one hold nothing to compare.
				if (i3 >= i2)
					break;
			}
			// A spill still open at the row's end reaches the view's right edge.
			if (bool2) {
				i6 = i + 1;
			}
			if (bool1) {
				int i5 = rowAxis.spans[i8].start;
				// Width and height are inclusive spans plus one, and the height adds a further
				// pixel below the row.
				paramView.invalidate(i7, i5, i6 - i7 + 1,
						rowAxis.spans[i8].end - i5 + 2);
			}
		}
	}

	void clearDrawn() {
		disposeObjects(drawnObjects);
		drawnObjects = null;
	}

	/**
	 * next is read first, as each handle is disposed and unlinked from its object before the walk
	 * moves on.
	 */
	void disposeObjects(ObjectHandle paramObjectHandle) {
		while (paramObjectHandle != null) {
			ObjectHandle localObjectHandle = paramObjectHandle.next;
			paramObjectHandle.dispose();
			paramObjectHandle.object.removeLink(paramObjectHandle);
			paramObjectHandle = localObjectHandle;
		}
	}

	/**
	 * Fills a slot for a merge anchor without conditional formats; the merge is looked up only
	 * when the format is merged.
	 */
	private static void fillCellState(Cell cell, int row, int col,
			CellSlot state) {
		state.setCell(cell);
		state.mergeRange = cell.format.merged ? cell.sheet.findRangeContaining(row, col) : null;
	}

	boolean fitsShortRange() {
		// True while the axes stay within 65536 rows and 256 columns.
		if ((rowAxis.maxIndex > 65535) || (colAxis.maxIndex > 255)) {
			return false;
		}
		return true;
	}

	/**
	 * Draws a single cell. With drawCellBackground set and a fill pattern on screen, only the
	 * pattern is drawn; otherwise the heading-style bevel is drawn (or, when isPrintMode() is
	 * true, the margin strips), and the text rectangle is inset by those edges.
	 */
	void drawCell(CellStyle fmt, BaseFormat pStr, int left, int top, int right,
			int bottom, boolean edgesOnly, boolean drawBackground,
			boolean drawCellBackground) {
		// The pattern path draws no bevel or margin strips, so the text rectangle stays the full
		// cell.
		if ((drawCellBackground) && (fmt.pattern != 0) && (!printing)) {
			fillRect(left, top, right, bottom, fmt);
		} else if (!isPrintMode()) {
			// The upper edge line is drawn only with drawBackground and the left one only with
			// edgesOnly; the lower and right lines are always drawn, and the text area is inset
			// past whichever lines were drawn.
			if (drawBackground) {
				cellPainter.fillRect(left, top, right - left, 1, 67);
			}
			if (edgesOnly) {
				cellPainter.fillRect(left, top, 1, bottom - top, 67);
			}
			cellPainter.fillRect(left, bottom, right - left + 1, 1, 72);
			cellPainter.fillRect(right, top, 1, bottom - top, 72);
			if (edgesOnly) {
				left++;
			}
			if (drawBackground) {
				top++;
			}
			right--;
			bottom--;
			cellPainter.fillRect(left, top, right - left + 1, bottom - top + 1, 2);
		} else {
			// In print mode, strips of marginX and marginY width are filled along the right and
			// lower edges and the text rectangle loses them.
			int i = marginX;
			int j = marginY;

			cellPainter.fillRect(left, bottom - j + 1, right - left + 1, j, 4);
			cellPainter.fillRect(right - i + 1, top, i, bottom - top - j + 1, 4);
			right -= i;
			bottom -= j;
		}
		if (drawCellBackground) {
			fmt.borders.paint(cellPainter, left, top, right, bottom, true, true);
		}
		if (pStr.length > 0) {
			int i = 1;
			// Alignment becomes the flag bits that paintCellRow also positions by: 2 centers, 4
			// places at the right, 1 at the left; hAlign 0, 2, 4 and 6 all center here.
			switch (fmt.hAlign) {
			case 0:
			case 2:
			case 4:
			case 6:
				i = 2;
				break;
			case 3:
				i = 4;
				break;
			default:
				break;
			}
			int j;
			// Vertical alignment 1 gives 0x20 and 2 gives 0x40, matching the middle and lower
			// placement in paintCellRow; anything else gives 0x10.
			switch (fmt.vAlign) {
			case 1:
				j = i | 0x20;
				break;
			case 2:
				j = i | 0x40;
				break;
			default:
				j = i | 0x10;
				break;
			}
			// Text containing a zero char is laid out with the wrap bit too, as paintCellRow also
			// does.
			if ((fmt.wordWrap) || (pStr.indexOf(0) != -1)) {
				j |= 0x100;
			}
			cellBounds.setBounds(left, top, right, bottom);

			cellPainter.drawText(pStr, cellBounds, j);
		}
	}

	/**
	 * Draws an outline marker with its top-left at i, j: for a nonzero collapseState a 13-pixel
	 * button with a horizontal bar (state 1) or a cross (state 2), other states drawing the bare
	 * button; otherwise, for a span of level above 0, a small dot. k and m are the marker's
	 * center, five pixels in.
	 */
	void drawCommentMarker(int i, int j, SpanRange paramRange, CellStyle fmt) {
		int k = i + 6 - 1;
		int m = j + 6 - 1;
		if (paramRange.collapseState != 0) {
			formatBuffer.clear();
			drawCell(fmt, formatBuffer, i, j, i + 13 - 1, j + 13 - 1,
					true, true, false);
			switch (paramRange.collapseState) {
			case 1:
				break;
			case 2:
				cellPainter.fillRect(k, m - 2, 2, 6, 3);
				break;
			default:
				return;
			}
			cellPainter.fillRect(k - 2, m, 6, 2, 3);
			return;
		}
		if (paramRange.level > 0) {
			cellPainter.fillRect(k - 1, m - 1, 3, 3, 67);
			cellPainter.fillRect(k, m, 2, 2, 71);
		}
	}

	void fillCellBackground(int row, int col, int left, int top, int right,
			int bottom, CellStyle fmt) {
		if (fmt.pattern == 0) {
			return;
		}
		// For an unmerged cell with a pattern, its four edge slots that still hold a negative
		// style are set to UNSET before the fill is drawn.
		if (!fmt.merged) {
			if (borderGrid.vertStyles[row][col] < 0) {
				borderGrid.vertStyles[row][col] = ((byte) BorderSet.UNSET);
			}
			if (borderGrid.horzStyles[row][col] < 0) {
				borderGrid.horzStyles[row][col] = ((byte) BorderSet.UNSET);
			}
			if (borderGrid.vertStyles[row][(col + 1)] < 0) {
				borderGrid.vertStyles[row][(col + 1)] = ((byte) BorderSet.UNSET);
			}
			if (borderGrid.horzStyles[(row + 1)][col] < 0) {
				borderGrid.horzStyles[(row + 1)][col] = ((byte) BorderSet.UNSET);
			}
		}
		if (!printing) {
			cellPainter.setFillPattern(fmt.pattern, fmt.patternFG, fmt.patternBG);
			// The pattern is started borderX and borderY up and to the left, so it also covers the
			// line pixels before the cell.
			left -= borderX;
			top -= borderY;
			cellPainter.fillPatternRect(left, top, right + 1, bottom + 1);
		}
	}

	void fillRect(int left, int top, int right, int bottom, CellStyle paramCellStyle) {
		// When printing nothing is filled; otherwise a pattern wins over the sheet's background
		// color.
		if (!printing) {
			if (paramCellStyle.pattern != 0) {
				cellPainter.setFillPattern(paramCellStyle.pattern, paramCellStyle.patternFG,
						paramCellStyle.patternBG);
				cellPainter.fillPatternRect(left, top, right + 1, bottom + 1);
				return;
			}
			cellPainter.fillRect(left, top, right - left + 1, bottom - top + 1,
					printOptions.getBackgroundColor());
		}
	}

	ObjectHandle findNodeInList(ObjectHandle paramObjectHandle,
			GRObject paramcx) {
		// Matches by object identity and gives null when no handle in the list holds the object.
		while ((paramObjectHandle != null) && (paramObjectHandle.object != paramcx)) {
			paramObjectHandle = paramObjectHandle.next;
		}
		return paramObjectHandle;
	}

	ObjectHandle findObjectNode(GRObject paramcx) {
		return findNodeInList(drawnObjects, paramcx);
	}

	ObjectHandle findNodeAtPoint(TextAreaView paramCellLocation) {
		// Handles are asked in list order, newest first, and the first that answers wins.
		ObjectHandle localObjectHandle1 = drawnObjects;
		while (localObjectHandle1 != null) {
			ObjectHandle localObjectHandle2 = localObjectHandle1.findAt(paramCellLocation);
			if (localObjectHandle2 != null) {
				return localObjectHandle2;
			}
			localObjectHandle1 = localObjectHandle1.next;
		}
		return null;
	}

	/**
	 * Paints the object whose component is given, in the object's own coordinates at the view's
	 * zoom (the component stands out past the object by the margin of a heavy line, see
	 * ObjectHandle.setBounds); a component without a handle paints nothing.
	 */
	void paintObject(TextAreaView component) {
		ObjectHandle handle = findNodeAtPoint(component);
		if (handle != null) {
			Insets2 clip = new Insets2();
			// The clip is made relative to the handle's own origin, since the object paints in its
			// own coordinates.
			clip.copyFrom(handle.getClipBounds());
			clip.offset(-handle.bounds.left, -handle.bounds.top);
			Rect at = handle.getBounds();
			// dx and dy are how far the handle's bounds lie from its getBounds rectangle; the
			// canvas is shifted by them and the zoom restored afterwards.
			int dx = handle.bounds.left - at.left, dy = handle.bounds.top - at.top;
			int oldZoom = cellPainter.getZoom();
			cellPainter.setZoom(zoom);
			cellPainter.translate(dx, dy);
			handle.object.computeBounds(this, handle, handle.bounds.getWidth(), handle.bounds.getHeight(), clip);
			cellPainter.translate(-dx, -dy);
			cellPainter.setZoom(oldZoom);
		}
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Puts the cell at the pixel x, y into pos: its row when trackRows or when a row is shown at y,
	 * its column likewise.
	 */
	void setSelection(int x, int y, CellPosition pos, boolean trackRows, boolean trackCols) {
		rowAxis.select(y, pos, trackRows);
		colAxis.select(x, pos, trackCols);
	}

	boolean getVisibleBounds(Insets2 paramRect) {
		// The strip right of colAxis.headerEnd and between rowAxis.headerStart and headerEnd; true
		// when it has area.
		paramRect.left = colAxis.headerEnd;
		paramRect.right = colAxis.clientEnd;
		paramRect.top = rowAxis.headerStart;
		paramRect.bottom = rowAxis.headerEnd;

		return (paramRect.right > paramRect.left) && (paramRect.bottom > paramRect.top);
	}

	public AxisMetrics getRowRuns() {
		return rowRuns;
	}

	Cell getResolvedCell(int i, int j) {
		// On a SheetImpl a cell with a merged format is replaced by the anchor cell at the merge's
		// first row and column.
		Cell localCell = sheet.getCell(i, j);
		if ((localCell != null) && (localCell.format.merged)
				&& ((sheet instanceof SheetImpl))) {
			Bounds localBounds = ((SheetImpl) sheet).findRangeContaining(i, j);
			localCell = sheet.getCell(localBounds.firstRow, localBounds.firstCol);
		}
		return localCell;
	}

	int getColExtent() {
		return colAxis.fixedSize ? colAxis.fixedExtent : colAxis.extent;
	}

	boolean isRedrawPending() {
		return redrawPending;
	}

	CellStyle getCellLayout(int i, int j) {
		// A cell's own format, or for an empty position the format getFormatAt gives for it.
		Cell k = sheet.getCell(i, j);
		if (k != null) {
			return k.format;
		}
		return sheet.getFormatAt(i, j, 0);
	}

	boolean hitTestRange(int paramInt1, int paramInt2, int paramInt3, int paramInt4, Insets2 paramRect,
			boolean paramBoolean1, boolean paramBoolean2) {
		// On success rect receives the pixel span of both ranges as the axes computed it.
		if ((rowAxis.findRange(paramInt1, paramInt3, paramBoolean1))
				&& (colAxis.findRange(paramInt2, paramInt4, paramBoolean2))) {
			paramRect.setBounds(colAxis.rangeStart, rowAxis.rangeStart, colAxis.rangeEnd, rowAxis.rangeEnd);
			return true;
		}

		return false;
	}

	boolean getVisibleColRect(Insets2 paramRect) {
		// The strip below rowAxis.headerEnd and between colAxis.headerStart and headerEnd; true
		// when it has area.
		paramRect.left = colAxis.headerStart;
		paramRect.right = colAxis.headerEnd;
		paramRect.top = rowAxis.headerEnd;
		paramRect.bottom = rowAxis.clientEnd;
		return (paramRect.right > paramRect.left) && (paramRect.bottom > paramRect.top);
	}

	boolean isGridShown() {
		return gridlinesShown;
	}

	boolean getVisibleRowRect(Insets2 paramRect) {
		// The corner box where both heading strips meet; true when it has area.
		paramRect.left = colAxis.headerStart;
		paramRect.right = colAxis.headerEnd;
		paramRect.top = rowAxis.headerStart;
		paramRect.bottom = rowAxis.headerEnd;
		return (paramRect.right > paramRect.left) && (paramRect.bottom > paramRect.top);
	}

	int getRowExtent() {
		return rowAxis.fixedSize ? rowAxis.fixedExtent : rowAxis.extent;
	}

	void resetSelectionFlags() {
		rowAxis.needsLayout = colAxis.needsLayout = true;
	}

	void attachCanvas(Canvas canvas) {
		// Heading and gridline switches come from the page breaks when fitToPage, else from the
		// sheet settings, so bindSheet must have run.
		SettingsView settings = fitToPage ? sheet.getPageBreaks() : printOptions;
		gridlinesShown = settings.isGridShown();
		rowHeadersShown = settings.isRowHeadingsShown();
		colHeadersShown = settings.isColHeadingsShown();
		cellPainter = canvas;
		canvas.setZoom(zoom); // the text layout sizes its fonts by the canvas's zoom
		if (scaledWidth != canvas.getDpiX()) {
			recomputeScale();
		}
	}

	/**
	 * Binds the painter to a sheet and its settings and view, and must precede attachCanvas. The
	 * row axis is set up with a maximum of 1073741823 and the column axis with 32767, the same
	 * limits the border searches stop at. Margins and borders start at one pixel, scaledWidth is
	 * zeroed so the next attachCanvas recomputes the scale, and redrawPending asks for the objects
	 * to be laid out.
	 */
	void bindSheet(Sheet paramSheet, BookViewInfo paramView,
			SheetSettings paramSheetSettings, View paramView1,
			Adapter paramAdapter, boolean paramBoolean1, boolean paramBoolean2)

	{
		sheet = paramSheet;
		book = paramSheet.getBook();
		listener = paramView;
		printOptions = paramSheetSettings;
		view = paramView1;
		adapter = paramAdapter;
		palette = book.getPalette();
		rowAxis.init(this, true, paramBoolean1, 1073741823,
				paramBoolean2);
		colAxis.init(this, false, paramBoolean1, 32767, paramBoolean2);
		fitToPage = paramBoolean2;
		marginX = 1;
		marginY = 1;
		borderX = 1;
		borderY = 1;
		redrawPending = true;
		printing = false;
		colAxis.setFirstIndex(printOptions.leftCol);
		rowAxis.setFirstIndex(printOptions.topRow);
		colAxis.setFrozenCount(printOptions.frozenColCount);
		rowAxis.setFrozenCount(printOptions.frozenRowCount);
		colAxis.setLimits(printOptions.minCol, printOptions.maxCol);
		rowAxis.setLimits(printOptions.minRow, printOptions.maxRow);
		colAxis.setHeaderSize(sheet.getHeaderWidth());
		rowAxis.setHeaderSize(sheet.getHeaderHeight());
		zoom = printOptions.zoom;
		scaledWidth = 0;
	}

	/** Lays the axes out again, and with them the objects. */
	void resetLayout() {
		rowAxis.invalidateLayout();
		colAxis.invalidateLayout();
		redrawPending = true;
	}

	void markRedraw() {
		redrawPending = true;
	}

	boolean isPrintMode() {
		return rowAxis.isPrintMode();
	}

	boolean isColHeaderVisible() {
		return colHeadersShown;
	}

	boolean isRowHeaderVisible() {
		return rowHeadersShown;
	}

	boolean isValidCoord(int paramInt) {
		// Object rectangles outside this range are dropped by repaintObjects.
		return (paramInt >= -32000) && (paramInt <= 32000);
	}

	/**
	 * Rebuilds drawnObjects for the objects that reach into the scrolling area, past any frozen
	 * panes, reusing old handles where the order allows. The old list is held aside; a handle is
	 * reused only when it is the last node of what remains. As both lists are built by prepending
	 * in the same walk order, an unchanged set of visible objects reuses every handle, and the
	 * first mismatch disposes the rest of the old list. Also updates the view's last scroll row to
	 * cover the sheet plus 40 rows and the lowest object.
	 */
	void repaintObjects() {
		ObjectHandle handles = drawnObjects;
		drawnObjects = null;
		int maxRow = sheet.getRowCount();
		if ((view != null) && (maxRow < view.getFirstScrollRow()))
			maxRow = view.getFirstScrollRow();
		maxRow += 40;

		if ((sheet instanceof SheetImpl)) {
			SheetImpl sheetImpl = (SheetImpl) sheet;
			// On a chart sheet every object is placed over the whole view rather than at its
			// anchor.
			frozenPane = sheetImpl.isChartSheet();
			try {
				if (cellLayout.startRight(sheetImpl.grObjects)) {
					// The scrolling area past the frozen panes, with exclusive right and bottom.
					Insets2 dirtyRect = new Insets2(
							colAxis.frozenEnd + 1, rowAxis.frozenEnd + 1,
							colAxis.clientEnd + 1, rowAxis.clientEnd + 1);
					Insets2 objRect = new Insets2();
					Insets2 resultRect = new Insets2();
					do {
						if ((!cellLayout.current.visible)
								|| (cellLayout.current.isHidden())) {
							continue;
						}
						ObjectAnchor objPos = cellLayout.current.m_pos;
						if (frozenPane) {
							objRect.setBounds(colAxis.viewStart, rowAxis.viewStart,
									colAxis.viewEnd - 1, rowAxis.viewEnd - 1);
							dirtyRect.copyFrom(objRect);
						} else {
							// maxRow grows to the lowest row an object reaches, so scrolling can
							// reach it.
							if (objPos.lastRow > maxRow) {
								maxRow = objPos.lastRow;
							}
							setCellRect(objPos.firstRow, objPos.topOffset,
									objPos.firstCol, objPos.leftOffset,
									objPos.lastRow, objPos.bottomOffset,
									objPos.lastCol, objPos.rightOffset, objRect);
						}
						if ((!isValidCoord(objRect.left))
								|| (!isValidCoord(objRect.top))
								|| (!isValidCoord(objRect.right))
								|| (!isValidCoord(objRect.bottom))) {
							continue;
						}
						// Right and bottom become exclusive; a rectangle one pixel wide or tall is
						// kept only if the anchor still has extent on that axis.
						objRect.right += 1;
						objRect.bottom += 1;
						if (((objRect.getHeight() > 1)
								|| (rowAxis.hasExtent(objPos.firstRow,
										objPos.topOffset, objPos.lastRow,
										objPos.bottomOffset)))
								&& ((objRect.getWidth() > 1)
										|| (colAxis.hasExtent(objPos.firstCol,
												objPos.leftOffset, objPos.lastCol,
												objPos.rightOffset)))) {
							cellLayout.current.computeVisibleRect(this, objRect, resultRect);
							// Objects whose visible part misses the scrolling area get no handle.
							if (!resultRect.intersects(dirtyRect)) {
								continue;
							}
							// reuse the handle at the tail of the old list when it belongs to this object
							ObjectHandle prev = null;
							ObjectHandle cur = handles;
							while (cur != null) {
								if ((cur.object == cellLayout.current) && (cur.next == null)) {
									if (prev != null) {
										prev.next = null;
									} else {
										handles = null;
									}
									break;
								}
								prev = cur;
								cur = cur.next;
							}
							ObjectHandle localObjectHandle3;
							if (cur != null) {
								localObjectHandle3 = cur;
								cur.setBounds(objRect.left, objRect.top, objRect.right,
										objRect.bottom);
							} else {
								if (handles != null) {
									disposeObjects(handles);
									handles = null;
								}
								localObjectHandle3 = cellLayout.current.createHandle(
										this, objRect.left, objRect.top, objRect.right,
										objRect.bottom);
							}
							// Off chart sheets the handle also takes the view's zoom.
							if (!frozenPane) {
								localObjectHandle3.setZoom(zoom);
							}
							localObjectHandle3.setClip(resultRect);
							// Prepending leaves the newest handle first.
							localObjectHandle3.next = drawnObjects;
							drawnObjects = localObjectHandle3;
						}
					} while (cellLayout.advanceRight());
				}
			} catch (OutOfMemoryError localOutOfMemoryError) {
			}
			// Old handles not reused are disposed, also after an OutOfMemoryError ends the walk
			// early with the handles built so far.
			disposeObjects(handles);
		}

		if (view != null) {
			// The scroll row count is capped at the axis's last scroll index and the scroll
			// position refreshed only when it changes.
			if (maxRow > rowAxis.getLastScrollIndex()) {
				maxRow = rowAxis.getLastScrollIndex();
			}
			view.invalidateSelection();
			if (view.m_nLastScrollRow != maxRow) {
				view.m_nLastScrollRow = maxRow;
				view.invalidateScrollPos(false);
			}
		}
		redrawPending = false;
	}

	boolean hasPendingWork() {
		return (rowAxis.isInvalid()) || (
				colAxis.isInvalid()) || (isRedrawPending());
	}

	boolean hasPendingFlags(int paramInt) {
		// Bits as in flushFlags: 1 rows, 2 columns, 4 objects.
		return (
				(rowAxis.isInvalid())
				&& ((paramInt & 0x1) != 0))
				|| ((colAxis.isInvalid())
						&& ((paramInt & 0x2) != 0))
				|| ((isRedrawPending())
						&& ((paramInt & 0x4) != 0));
	}

	/**
	 * Paints the given pixel area: the outside fill, the outline and heading bands, and the four
	 * frozen/scrolling cell quadrants. When isPrintMode() is true it also paints the listed
	 * objects. Pending axis and object updates are applied first (flag 7 = rows, columns,
	 * objects).
	 */
	void paintGrid(int left, int top, int w, int h) {
		// On a chart sheet the objects cover the view and no grid is painted.
		if (frozenPane) {
			return;
		}
		flushFlags(7);
		// The row cache is rebuilt on every paint, after the axes are validated, so slots match
		// the current spans.
		rebuildRanges();
		SheetImpl sheetImpl = (SheetImpl) sheet;
		int right = left + w;
		int bottom = top + h;
		// On screen, the area right of and below the last cell is filled with the outside color.
		if ((!isPrintMode()) && (!frozenPane)) {
			if (colAxis.clientEnd + 1 < clipRect.right) {
				cellPainter.fillRect(colAxis.clientEnd + 1,
						clipRect.top, clipRect.right
								- colAxis.clientEnd, clipRect.bottom
								- clipRect.top + 1,
						printOptions.getOutsideColor());
			}
			if (rowAxis.clientEnd + 1 < clipRect.bottom) {
				cellPainter.fillRect(clipRect.left,
						rowAxis.clientEnd + 1, colAxis.clientEnd
								- clipRect.left + 3, clipRect.bottom
								- rowAxis.clientEnd, printOptions.getOutsideColor());
			}
		}
		// Which bands the paint area reaches: leftFreeze the left outline band, topFreeze the
		// upper one, rightFreeze the row headings, bottomFreeze the column headings.
		boolean leftFreeze = (colAxis.outlineLevels > 0) && (left < colAxis.outlineEnd);
		boolean topFreeze = (rowAxis.outlineLevels > 0) && (top < rowAxis.outlineEnd);
		boolean rightFreeze = (isRowHeaderVisible()) && (left <= colAxis.headerEnd);
		boolean bottomFreeze = (isColHeaderVisible()) && (top <= rowAxis.headerEnd);
		int rowStartIdx = 0;
		int colStartIdx = 0;
		int rowEndIdx = rowAxis.spanCount - 1;
		int colEndIdx = colAxis.spanCount - 1;
		// One more edge slot than spans on each axis, for the far edges.
		borderGrid.ensureSize(colEndIdx + 2, rowEndIdx + 2);
		// Narrows the span ranges to those that overlap the paint area; either range can end up
		// empty.
		while ((rowStartIdx <= rowEndIdx) && (top > rowAxis.spans[rowStartIdx].end)) {
			rowStartIdx++;
		}
		while ((rowEndIdx >= rowStartIdx)
				&& (bottom <= rowAxis.spans[rowEndIdx].start)) {
			rowEndIdx--;
		}
		while ((colStartIdx <= colEndIdx) && (left > colAxis.spans[colStartIdx].end)) {
			colStartIdx++;
		}
		while ((colEndIdx >= colStartIdx)
				&& (right <= colAxis.spans[colEndIdx].start)) {
			colEndIdx--;
		}
		int marginXv = marginX;
		int marginYv = marginY;
		int rowSelectionLimit = rowAxis.headerEnd;
		int colSelectionLimit = colAxis.headerEnd;
		if (!frozenPane) {
			if (leftFreeze) {
				cellPainter.fillRect(colAxis.outlineStart, rowAxis.outlineStart,
						colAxis.outlineEnd - colAxis.outlineStart - 1, rowAxis.viewEnd
								- rowAxis.outlineStart + 1, 2);
				cellPainter.fillRect(colAxis.outlineEnd - 1, rowAxis.outlineStart, 1,
						rowAxis.viewEnd - rowAxis.outlineStart + 1, 72);
				cellPainter.fillRect(colAxis.outlineStart, rowAxis.headerEnd, colAxis.outlineEnd
						- colAxis.outlineStart, 1, 72);
			}
			if (topFreeze) {
				cellPainter.fillRect(colAxis.outlineEnd, rowAxis.outlineStart, colAxis.viewEnd
						- colAxis.outlineEnd + 1, rowAxis.outlineEnd - rowAxis.outlineStart - 1, 2);
				cellPainter.fillRect(colAxis.outlineStart, rowAxis.outlineEnd - 1,
						colAxis.viewEnd - colAxis.outlineStart + 1, 1, 72);
				cellPainter.fillRect(colAxis.headerEnd, rowAxis.outlineStart, 1, rowAxis.outlineEnd
						- rowAxis.outlineStart, 72);
			}
			// The corner where both heading strips meet shows the sheet's top-left text, if any.
			if ((bottomFreeze) && (rightFreeze)) {
				formatBuffer.clear();
				CellStyle localObject = sheet.getDefaultFormat();
				String text = sheet.getTopLeftText();
				if (text != null) {
					formatBuffer.setText(text);
					FontSpec localFontSpec = localObject.font;
					setFont(localFontSpec);
					cellPainter.setTextColor(printing ? 4 : localFontSpec.weight);
				}
				drawCell(localObject, formatBuffer, colAxis.headerStart,
						rowAxis.headerStart, colSelectionLimit,
						rowSelectionLimit, true, true, true);
			}
			// Half the difference between margin and border; 0 on screen, where both are 1.
			int halfDiffX = (marginXv - borderX) / 2;
			int halfDiffY = (marginYv - borderY) / 2;
			if (topFreeze) {
				drawHeaders(false, rightFreeze, colStartIdx, colEndIdx);
			}
			if (leftFreeze) {
				drawHeaders(true, bottomFreeze, rowStartIdx, rowEndIdx);
			}
			if ((bottomFreeze) | (topFreeze)) {
				CellStyle fmt = ((SheetImpl) sheet).getDefaultColFormat();
				if (bottomFreeze) {
					FontSpec localObject = fmt.font;
					setFont(localObject);
					cellPainter.setTextColor(printing ? 4 : localObject.weight);
				}

				// Each shown column gets its heading text, or RefFormatter's reference for its
				// index, and in the outline band a marker at its level, 13 pixels per level.
				for (int i13 = colStartIdx; i13 <= colEndIdx; ++i13) {
					SpanRange range = colAxis.spans[i13];
					rect3.setBounds(range.start, rowAxis.headerStart, range.end,
							rowAxis.headerEnd);
					int textX = range.end + halfDiffX;
					if (i13 != 0) {
						rect3.left += halfDiffX;
					}
					if (bottomFreeze) {
						String text = sheet.getColText(range.index);
						if (text != null) {
							formatBuffer.setText(text);
						} else {
							formatBuffer.clear();
							RefFormatter.append(range.index, formatBuffer);
						}
						drawCell(fmt, formatBuffer, rect3.left,
								rect3.top, textX, rowSelectionLimit,
								true, false, true);
					}
					if (topFreeze) {
						drawCommentMarker(
								(rect3.left + rect3.right) / 2 - 6,
								rowAxis.outlineStart + 2 + range.level * 13, range, fmt);
					}
				}
			}
			if ((rightFreeze) | (leftFreeze)) {
				CellStyle cellStyle = sheet.getDefaultRowFormat();
				if (rightFreeze) {
					FontSpec rowFont = cellStyle.font;
					setFont(rowFont);
					cellPainter.setTextColor(printing ? 4 : rowFont.weight);
				}
				for (int rowIdx = rowStartIdx; rowIdx <= rowEndIdx; rowIdx++) {
					if (cancelled) {
						return;
					}
					SpanRange rowRange = rowAxis.spans[rowIdx];
					rect3.setBounds(colAxis.headerStart, rowRange.start,
							colAxis.headerEnd, rowRange.end);
					int cellTop = rowRange.end + halfDiffY;
					if (rowIdx != 0) {
						rect3.top += halfDiffY;
					}
					if (rightFreeze) {
						String rowText = sheet.getRowText(rowRange.index);
						if (rowText != null) {
							formatBuffer.setText(rowText);
						} else {
							formatBuffer.clear();
							int rowNumber = rowRange.index;
							// Row numbers are shown one-based: index 0 reads "1".
							formatBuffer.appendInt(rowNumber + 1);
						}
						drawCell(cellStyle, formatBuffer, rect3.left,
								rect3.top, colSelectionLimit,
								cellTop, false, true, true);
					}
					if (leftFreeze) {
						drawCommentMarker(colAxis.outlineStart + 2 + rowRange.level * 13,
								(rect3.top + rect3.bottom) / 2 - 6, rowRange,
								cellStyle);
					}
				}
			}
		}
		if (colStartIdx <= colEndIdx && rowStartIdx <= rowEndIdx) {
			int viewLeft = colAxis.spans[colStartIdx].start;
			int viewRight = colAxis.spans[colEndIdx].end;
			int viewTop = rowAxis.spans[rowStartIdx].start;
			int viewBottom = rowAxis.spans[rowEndIdx].end;
			if (!frozenPane) {
				// On screen the cell area is filled with the background; in print mode only when
				// not printing and the background isn't color 1.
				if ((!isPrintMode())
						|| ((!printing)
								&& (printOptions.getBackgroundColor() != 1))) {
					cellPainter.fillRect(viewLeft, viewTop, viewRight
							- viewLeft + 1, viewBottom - viewTop + 1,
							printOptions.getBackgroundColor());
				}
				boolean bool = isGridShown();
				// Edge slots are seeded with gridlines when shown, otherwise UNSET; after a span
				// with suppressLine the fill flag is 0 instead of 65 or 66.
				int fillFlag = isPrintMode() ? 65 : 66;
				short lineFlag = bool ? (short) -BorderSet.HIDDEN : BorderSet.UNSET;
				for (int colIdx = colStartIdx; colIdx <= colEndIdx + 1; colIdx++) {
					borderGrid.initVerticalLine(colIdx, rowStartIdx, rowEndIdx,
							colIdx == 0 ? colAxis.spans[0].start - 1 : colAxis.spans[colIdx - 1].end,
							lineFlag,
							((colIdx > 0) && (colAxis.spans[(colIdx - 1)].suppressLine)) ? 0
									: fillFlag);
				}
				for (int rowIdx = rowStartIdx; rowIdx <= rowEndIdx + 1; rowIdx++) {
					borderGrid.initHorizontalLine(rowIdx, colStartIdx, colEndIdx,
							rowIdx == 0 ? rowAxis.spans[0].start - 1 : rowAxis.spans[rowIdx - 1].end,
							lineFlag,
							(rowIdx > 0) && (rowAxis.spans[(rowIdx - 1)].suppressLine) ? 0
									: fillFlag);
				}

				// Frozen rows by frozen columns, frozen rows by scrolling columns, scrolling rows
				// by frozen columns, and scrolling by scrolling; the two booleans tell
				// clipAndPaint which part each axis is.
				clipAndPaint(colAxis.headerEnd + 1, rowAxis.headerEnd + 1,
						colAxis.frozenEnd, rowAxis.frozenEnd, rowStartIdx, rowEndIdx,
						colStartIdx, colEndIdx, false, false);
				clipAndPaint(colAxis.frozenEnd + 1, rowAxis.headerEnd + 1,
						colAxis.clientEnd, rowAxis.frozenEnd, rowStartIdx, rowEndIdx,
						colStartIdx, colEndIdx, false, true);
				clipAndPaint(colAxis.headerEnd + 1, rowAxis.frozenEnd + 1,
						colAxis.frozenEnd, rowAxis.clientEnd, rowStartIdx, rowEndIdx,
						colStartIdx, colEndIdx, true, false);
				clipAndPaint(colAxis.frozenEnd + 1, rowAxis.frozenEnd + 1,
						colAxis.clientEnd, rowAxis.clientEnd, rowStartIdx, rowEndIdx,
						colStartIdx, colEndIdx, true, true);
			} else if ((!isPrintMode())
					|| ((!printing)
							&& (printOptions.getBackgroundColor() != 1))) {
				cellPainter.fillRect(left, top, w, h,
						printOptions.getBackgroundColor());
			}
			// Objects are painted here only in print mode, clipped to the scrolling area, each in
			// its own coordinates at the view's zoom.
			if ((isPrintMode()) && (drawnObjects != null)) {
				cellPainter.save();
				// the objects set their own fill and line: the frame drawn after them keeps the page's
				com.f1j.paint.Brush fill = new com.f1j.paint.Brush();
				fill.copyFrom(cellPainter.getBrush());
				com.f1j.paint.Pen line = new com.f1j.paint.Pen();
				line.copyFrom(cellPainter.getPen());
				cellPainter.setClip(colAxis.frozenEnd + 1, rowAxis.frozenEnd + 1,
						colAxis.clientEnd + 1, rowAxis.clientEnd + 1);
				for (ObjectHandle localObjectHandle2 = drawnObjects; (localObjectHandle2 != null)
						&& (!cancelled); localObjectHandle2 = localObjectHandle2.next) {
					cellPainter.translate(localObjectHandle2.bounds.left,
							localObjectHandle2.bounds.top);
					rect2.copyFrom(localObjectHandle2.getClipBounds());
					rect2.offset(-localObjectHandle2.bounds.left,
							-localObjectHandle2.bounds.top);
					int i16 = cellPainter.getZoom();
					cellPainter.setZoom(zoom);
					localObjectHandle2.object.computeBounds(this,
							localObjectHandle2,
							localObjectHandle2.bounds.getWidth(), localObjectHandle2.bounds.getHeight(),
							rect2);
					cellPainter.setZoom(i16);
					cellPainter.translate(-localObjectHandle2.bounds.left,
							-localObjectHandle2.bounds.top);
				}
				cellPainter.setBrush(fill);
				cellPainter.setPen(line);
				cellPainter.restore();
			}
		}
	}

	/**
	 * Draws an outline bracket as two-pixel-thick lines in colors 67 and 71, of width k and height
	 * m from i, j. With fromTop, a shape wider than tall gets the horizontal line at its top and
	 * the vertical at its right, otherwise at its bottom and left; without fromTop they go at top
	 * and left. The horizontal line is drawn only when k exceeds 2, and the vertical is shortened
	 * by the one pixel it takes.
	 */
	void drawFrameLines(int i, int j, int k, int m, boolean fromTop) {
		if (fromTop) {
			if (k > m) {
				if (k > 2) {
					cellPainter.fillRect(i, j, k, 1, 67);
					cellPainter.fillRect(i, j + 1, k, 1, 71);
					j++;
					m--;
				}
				if (m > 0) {
					cellPainter.fillRect(i + k - 1, j, 1, m, 67);
					cellPainter.fillRect(i + k - 2, j, 1, m, 71);
				}
			} else {
				if (k > 2) {
					cellPainter.fillRect(i, j + m - 1, k, 1, 67);
					cellPainter.fillRect(i, j + m - 2, k, 1, 71);
					m--;
				}

				if (m <= 0) {
					return;
				}
				cellPainter.fillRect(i, j, 1, m, 67);
				cellPainter.fillRect(i + 1, j, 1, m, 71);
			}
			return;
		}
		if (k > 2) {
			cellPainter.fillRect(i, j, k, 1, 67);
			cellPainter.fillRect(i, j + 1, k, 1, 71);
			j++;
			m--;
		}
		if (m > 0) {
			cellPainter.fillRect(i, j, 1, m, 67);
			cellPainter.fillRect(i + 1, j, 1, m, 71);
		}
	}

	/**
	 * Seeds the upper edge slots of span row row, columns firstCol to lastCol, from the lower
	 * borders of the sheet row above. In the scrolling rows (paramBoolean) the span before the
	 * first one is a frozen row, not the sheet row above, so the row index is found by stepping
	 * up; reaching index 0 leaves the edges as they are.
	 */
	void setLeftBorders(int row, int firstCol, int lastCol, boolean paramBoolean) {
		int rowNum;
		if (row > (paramBoolean ? rowAxis.frozenCount : 0)) {
			rowNum = rowAxis.spans[(row - 1)].index;
		} else {
			// the row above is not shown: take the nearest non-empty sheet row
			rowNum = rowAxis.spans[row].index;
			do {
				if (rowNum == 0) {
					return;
				}
			} while (columnRuns.sizeInPixels(--rowNum) == 0);
		}
		for (; firstCol <= lastCol; firstCol++) {
			BorderSet localBorderSet = getCellLayout(rowNum, colAxis.spans[firstCol].index).borders;
			if (localBorderSet.bottom != BorderSet.UNSET) {
				borderGrid.horzStyles[row][firstCol] = localBorderSet.bottom;
				borderGrid.horzColors[row][firstCol] = localBorderSet.bottomColor;
			}
		}
	}

	/**
	 * Seeds the edge slots below span row row from the upper borders of the next sheet row, found
	 * the same way from the other side; reaching the row axis maximum 1073741823 leaves them as
	 * they are.
	 */
	void setRightBorders(int row, int firstCol, int lastCol,
			boolean paramBoolean) {
		int rowNum;
		if (row + 1 < (paramBoolean ? rowAxis.spanCount : rowAxis.frozenCount)) {
			rowNum = rowAxis.spans[(row + 1)].index;
		} else {
			rowNum = rowAxis.spans[row].index;
			do {
				if (rowNum == 1073741823) {
					return;
				}
				// a row not shown is passed with the rest of its block, whose rows are hidden together
			} while (columnRuns.sizeInPixels(++rowNum) == 0 && (rowNum = columnRuns.edgeIndex(rowNum, true) - 1) >= 0);
		}
		for (; firstCol <= lastCol; firstCol++) {
			BorderSet localBorderSet = getCellLayout(rowNum, colAxis.spans[firstCol].index).borders;
			if (localBorderSet.top != BorderSet.UNSET) {
				borderGrid.horzStyles[(row + 1)][firstCol] = localBorderSet.top;
				borderGrid.horzColors[(row + 1)][firstCol] = localBorderSet.topColor;
			}
		}
	}

	/**
	 * Seeds the left edge slot of span column colIdx in row rowNum from the right border of the
	 * sheet column to its left; reaching column 0 leaves it as it is.
	 */
	void setTopBorders(int row, int rowNum, int colIdx, boolean paramBoolean) {
		int colNum;
		if (colIdx > (paramBoolean ? rowAxis.frozenCount : 0)) {
			colNum = colAxis.spans[(colIdx - 1)].index;
		} else {
			colNum = colAxis.spans[colIdx].index;
			do {
				if (colNum == 0) {
					return;
				}
			} while (rowRuns.sizeInPixels(--colNum) == 0);
		}
		BorderSet localBorderSet = getCellLayout(rowNum, colNum).borders;
		if (localBorderSet.right != BorderSet.UNSET) {
			borderGrid.vertStyles[row][colIdx] = localBorderSet.right;
			borderGrid.vertColors[row][colIdx] = localBorderSet.rightColor;
		}
	}

	/**
	 * Seeds the right edge slot of span column colIdx from the left border of the next sheet
	 * column, stopping at the column maximum 32767.
	 */
	void setBottomBorders(int row, int rowNum, int colIdx,
			boolean paramBoolean) {
		int colNum;
		if (colIdx + 1 < (paramBoolean ? colAxis.spanCount : colAxis.frozenCount)) {
			colNum = colAxis.spans[(colIdx + 1)].index;
		} else {
			colNum = colAxis.spans[colIdx].index;
			do {
				if (colNum == 32767)
					return;
			} while (rowRuns.sizeInPixels(++colNum) == 0);
		}
		BorderSet localBorderSet = getCellLayout(rowNum, colNum).borders;
		if (localBorderSet.left != BorderSet.UNSET) {
			borderGrid.vertStyles[row][(colIdx + 1)] = localBorderSet.left;
			borderGrid.vertColors[row][(colIdx + 1)] = localBorderSet.leftColor;
		}
	}

	/**
	 * Draws the outline brackets and numbered level buttons for rows (rowHeader) or columns, one
	 * pass per level, deepest first. With summaryFirst a bracket opens at the middle of an entry
	 * of this level followed by a deeper one, and ends with an eight-pixel tick at the last deeper
	 * entry; otherwise it opens at the first deeper entry and closes at the middle of the entry of
	 * this level that follows. A bracket still open at the last shown span runs to its end;
	 * visibleOnly adds the level buttons.
	 */
	void drawHeaders(boolean rowHeader, boolean visibleOnly, int start, int end) {
		CellStyle style = rowHeader ? sheet.getDefaultRowFormat() : ((SheetImpl) sheet).getDefaultColFormat();
		Axis axis = rowHeader ? rowAxis : colAxis;
		ColumnTable table = rowHeader ? ((SheetImpl) sheet).m_rowInfo : ((SheetImpl) sheet).m_colInfo;
		FontSpec font = defaultFont;
		// setFont scales by the zoom, so the size is divided by it first to keep buttons constant:
		// size 140 at zoom 200 becomes (14000 + 100) / 200 = 70.
		if (zoom != 100) {
			font = new FontSpec(font.name,
					(font.size * 100 + zoom / 2) / zoom, font.bold,
					font.italic);
		}
		setFont(font);
		cellPainter.setTextColor(3);
		// Buttons are 13 pixels square, centered in the heading band across it and spaced 13
		// pixels along the outline band.
		int boxTop = (rowAxis.headerStart + rowAxis.headerEnd) / 2 - 6;
		int boxLeft = (colAxis.headerStart + colAxis.headerEnd) / 2 - 6;
		int levels = rowHeader ? colAxis.outlineLevels : rowAxis.outlineLevels;
		while (--levels >= 0) {
			if (rowHeader) {
				boxLeft = colAxis.outlineStart + 2 + levels * 13;
			} else {
				boxTop = rowAxis.outlineStart + 2 + levels * 13;
			}
			if (start <= end) {
				SpanRange span = axis.spans[start];
				if (table.summaryFirst) {
					boolean spanActive = false;
					int spanStart = span.start;
					// Finds whether the first shown span lies inside a group opened before it, by
					// walking back block by block to the first block at or above this level.
					if (span.level > levels) {
						// Walks back over the blocks before the first span shown.
						int cur = span.index;
						while (cur > 0) {
							ColumnBlock block = table.getBlock(cur - 1);
							if (block.level <= levels) {
								if (block.level == levels) {
									spanActive = true;
								}
								break;
							}
							cur = block.first;
						}
					}
					for (int i = start; i <= end; ++i) {
						SpanRange range = axis.spans[i];
						// The level of the entry after this one, when it is shown (a collapsed group has no bracket).
						int depth = range.level;
						if (range.index + 1 <= table.max && !table.getBlock(range.index + 1).hidden) {
							depth = table.getOutlineLevel(range.index + 1);
						}
						if ((spanActive == false) && (range.level == levels)
								&& (depth > levels)) {
							spanActive = true;
							spanStart = (range.start + range.end) / 2;
						}
						if ((depth <= levels) || (i == end)) {
							if (spanActive) {
								int drawLength = 0;
								int drawSize = 0;
								int lineOffset = boxLeft + 2;
								int pos = boxTop + 2;
								int end2;
								if (rowHeader) {
									pos = spanStart;
									end2 = range.end;
									if (depth <= levels) {
										drawLength = 8;
										end2 = range.end - 2;
									}
									drawSize = end2 - pos + 1;
								} else {
									lineOffset = spanStart;
									end2 = range.end;
									if (depth <= levels) {
										drawSize = 8;
										end2 = range.end - 2;
									}
									drawLength = end2 - lineOffset + 1;
								}
								drawFrameLines(lineOffset, pos, drawLength, drawSize, true);
								spanActive = false;
							}
						}
					}
				} else {
					// The first shown span may already be inside a group; boxed tells whether the
					// group's opening tick is drawn.
					boolean spanActive = span.level > levels;
					boolean boxed = (span.index > 0) && (table.getOutlineLevel(span.index - 1) <= levels);
					int spanStart = span.start;
					for (int i = start; i <= end; ++i) {
						SpanRange range = axis.spans[i];
						if ((spanActive == false) && (range.level > levels)) {
							spanActive = true;
							boxed = true;
							spanStart = range.start;
						}
						if ((range.level == levels) || (i == end)) {
							if (spanActive) {
								int drawLength = 0;
								int drawSize = 0;
								int lineOffset = boxLeft + 2;
								int pos = boxTop + 2;
								int actualDepth = range.level;
								int cur = range.index;
								// Walks forward past the deeper blocks to the level that ends the
								// group; the bracket is drawn only when that level equals this
								// one.
								while ((actualDepth > levels)
										&& (cur + 1 <= table.max)) {
									ColumnBlock block = table.getBlock(cur + 1);
									actualDepth = block.level;
									cur = block.last;
								}
								if (actualDepth == levels) {
									if (rowHeader) {
										pos = spanStart;
										if (boxed) {
											drawSize = 8;
										}
										drawLength = ((range.level == levels) ? (range.start + range.end) / 2 : range.end) - pos + 1;
									} else {
										lineOffset = spanStart;
										if (boxed) {
											drawLength = 8;
										}
										drawSize = ((range.level == levels) ? (range.start + range.end) / 2 : range.end) - lineOffset + 1;
									}

									drawFrameLines(lineOffset, pos, drawSize, drawLength, false);
								}
								spanActive = false;
							}
						}
					}
				}
			}
			if (visibleOnly) {
				formatBuffer.clear();
				formatBuffer.appendInt(levels + 1);
				drawCell(style, formatBuffer, boxLeft, boxTop, boxLeft + 13 - 2, boxTop + 13 - 2, true, true, false);
			}
		}
	}

	/**
	 * Paints one shown row from startCol to endCol: the fill, the text with its spill over empty
	 * neighbours, merged areas once at their last visible cell, and '#' for numbers too wide,
	 * recording every edge into borderGrid. lastRowFlag and colLimitFlag mark the scrolling rows
	 * and columns and are passed on to computeSpan. With the sheet's cell outlines on, each slot's
	 * outline is drawn afterwards.
	 */
	void paintCellRow(int row, int lastRow, int startCol,
			int endCol, boolean lastRowFlag, boolean colLimitFlag) {
		int marginXv = marginX;
		int borderXv = borderX;
		int borderYv = borderY;
		textRect.top = rowAxis.spans[row].start;
		textRect.bottom = rowAxis.spans[row].end;
		int rowNum = rowAxis.spans[row].index;
		RowSlots pc1 = rowCache.rows[row];
		// The last column that spilled text may run to: the axis's last scroll index in scrolling
		// columns, else the last column of the first scroll range.
		int lastScan = colLimitFlag ? colAxis.getLastScrollIndex() : colAxis.firstScrollIndex + colAxis.scrollCount - 1;
		int fsMode = 0;
		// isNormal holds the show-formulas setting: it draws each cell in the book's default
		// format and stops text from spilling.
		boolean isNormal = printOptions.getShowFormulas();
		CellSlot[] slots = pc1.slots;
		label24: for (int colIdx = startCol; colIdx <= endCol; colIdx++) {
			if (cancelled) {
				return;
			}
			workRect.setBounds(colAxis.spans[colIdx].start, textRect.top,
					colAxis.spans[colIdx].end, textRect.bottom);
			int colNum = colAxis.spans[colIdx].index;
			int textCol = colNum;
			CellSlot slot = slots[colIdx];
			cellTextRect.copyFrom(workRect);
			CellStyle slotStyle = slot.style;
			boolean bumpFlag = true;
			// The first painted column takes its left edge from the column before it.
			if (colIdx == startCol) {
				setTopBorders(row, rowNum, colIdx, colLimitFlag);
			}
			if (slot.mergeRange != null) {
				Bounds bounds = slot.mergeRange;
				Cell bcell = sheet.getCell(bounds.firstRow, bounds.firstCol);
				int c3;
				// c3 and d1 are the first and last visible rows of the merge, a2 and b its first
				// and last visible columns.
				for (c3 = bounds.firstRow; c3 < bounds.lastRow
						&& !rowAxis.isVisible(c3); c3++) {
				}
				int d1;
				for (d1 = bounds.lastRow; d1 > c3
						&& !rowAxis.isVisible(d1); d1--) {
				}
				int a2;
				for (a2 = bounds.firstCol; a2 < bounds.lastCol
						&& !colAxis.isVisible(a2); a2++) {
				}
				int b;
				for (b = bounds.lastCol; b > a2
						&& !colAxis.isVisible(b); b--) {
				}
				boolean hasPattern = bcell.format.pattern != 0;
				// Edges inside the merge are cleared to 0; outer edges take the slot's borders
				// when set or when the anchor has a pattern.
				if (colNum > a2) {
					borderGrid.vertStyles[row][colIdx] = 0;
				} else if ((slotStyle.borders.left != 0) || hasPattern) {
					borderGrid.vertStyles[row][colIdx] = slotStyle.borders.left;
					borderGrid.vertColors[row][colIdx] = slotStyle.borders.leftColor;
				}
				if (rowNum > c3) {
					borderGrid.horzStyles[row][colIdx] = 0;
				} else if ((slotStyle.borders.top != 0) || hasPattern) {
					borderGrid.horzStyles[row][colIdx] = slotStyle.borders.top;
					borderGrid.horzColors[row][colIdx] = slotStyle.borders.topColor;
				}
				if (colNum < b) {
					borderGrid.vertStyles[row][(colIdx + 1)] = 0;
				} else if ((slotStyle.borders.right != 0) || hasPattern) {
					borderGrid.vertStyles[row][(colIdx + 1)] = slotStyle.borders.right;
					borderGrid.vertColors[row][(colIdx + 1)] = slotStyle.borders.rightColor;
				}
				if (rowNum < d1) {
					borderGrid.horzStyles[(row + 1)][colIdx] = 0;
				} else if ((slotStyle.borders.bottom != 0) || hasPattern) {
					borderGrid.horzStyles[(row + 1)][colIdx] = slotStyle.borders.bottom;
					borderGrid.horzColors[(row + 1)][colIdx] = slotStyle.borders.bottomColor;
				}
				// the merged area is painted once, at its last visible cell
				if (((d1 != rowNum) && (row != lastRow))
						|| ((b != colNum) && (colIdx != endCol))) {
					continue;
				}
				// The anchor's content is drawn across the whole merge rectangle, and bumpFlag
				// stays false as its edges are already recorded.
				colNum = textCol = bounds.firstCol;
				int c4 = bounds.firstRow;
				computeCellBounds(bounds.firstRow, bounds.firstCol, bounds.lastRow,
						bounds.lastCol, workRect, lastRowFlag,
						colLimitFlag);
				CellSlot au = cellState;
				slot = au;
				fillCellState(bcell, c4, colNum, au);
				slotStyle = slot.style;
				cellTextRect.copyFrom(workRect);
				workRect.left += borderXv;
				workRect.top += borderYv;
				bumpFlag = false;
			} else {
				// Searched once per row, at the first painted column, and only if it is empty.
				if (colIdx == startCol) {
					if ((slot == null) || (((CellValue) slot).type == 0)) {
						slot = null;
						if ((fsMode == 0) && (!isNormal)) {
							// look left for text spilling into the first painted cell
							int scanIdx = colIdx;
							while (true) {
								CellSlot nextSlot;
								int nextCol;
								// Shown slots to the left of startCol are tried first, then the
								// row's leftSlot at index -1; past that the search gives up.
								if (scanIdx-- > 0) {
									nextSlot = slots[scanIdx];
									nextCol = colAxis.spans[scanIdx].index;
								} else {
									if (scanIdx != -1) {
										break;
									}
									nextSlot = pc1.leftSlot;
									nextCol = pc1.leftIndex;
								}
								CellStyle nextStyle = nextSlot.style;
								boolean boolLeftCell = nextStyle != null ? nextStyle.merged : false;
								if ((!boolLeftCell)
										&& (((CellValue) nextSlot).type == 0)) {
									continue;
								}
								if (!boolLeftCell) {
									boolean booleanFirst2;
									// Text spills right when its format allows; other values spill
									// only with hAlign 6 (center across).
									if (((CellValue) nextSlot).type == 2) {
										booleanFirst2 = nextStyle.canOverflowRight();
									} else {
										booleanFirst2 = nextStyle.hAlign == 6;
									}
									if (!booleanFirst2) {
										break;
									}
									colAxis.computeSpan(nextCol, nextCol, colLimitFlag);
									// A span start below -30000 is treated as too far off to draw
									// from.
									if (colAxis.getSpanStart() >= -30000) {
										cellTextRect.left = colAxis.getSpanStart();
										cellTextRect.right = colAxis.getSpanEnd();
										slot = nextSlot;
										textCol = nextCol;
										fsMode = 1;
									}
								}
								break;
							}
						}
					}
				}
				// An empty cell looks right for the nearest non-empty slot whose text runs left
				// into it.
				if (((slot == null) || (((CellValue) slot).type == 0)) && !isNormal) {
					slot = null;
					// look right for text spilling leftwards into this cell
					int scanIdx = colIdx;
					CellSlot nextSlot;
					CellStyle nextStyle;
					boolean boolRightCellBool;
					do {
						scanIdx++;
						if (scanIdx < colAxis.spanCount) {
							nextSlot = slots[scanIdx];
							textCol = colAxis.spans[scanIdx].index;
						} else {
							if (scanIdx != colAxis.spanCount) {
								// nothing to the right: paint the rest of the row as empty cells
								while (true) {
									CellStyle restStyle = slots[colIdx].style;
									fillCellBackground(row, colIdx, workRect.left, workRect.top,
											workRect.right, workRect.bottom, restStyle);
									borderGrid.applyBorders(colIdx, row, restStyle.borders);
									if (colIdx == endCol) {
										break label24;
									}
									colIdx++;
									workRect.left = colAxis.spans[colIdx].start;
									workRect.right = colAxis.spans[colIdx].end;
								}
							}
							nextSlot = pc1.rightSlot;
							textCol = pc1.rightIndex;
						}
						nextStyle = nextSlot.style;
						boolRightCellBool = nextStyle != null ? nextStyle.merged : false;
					} while ((!boolRightCellBool)
							&& (((CellValue) nextSlot).type == 0));
					// Text spills left when its format allows; other values only with hAlign 6.
					if (!boolRightCellBool) {
						boolean booleanFirst2;
						if (((CellValue) nextSlot).type == 2) {
							booleanFirst2 = nextStyle.canOverflowLeft();
						} else {
							booleanFirst2 = nextStyle.hAlign == 6;
						}
						if (booleanFirst2) {
							colAxis.computeSpan(textCol, textCol, colLimitFlag);
							if (colAxis.getSpanEnd() <= 30000) {
								cellTextRect.left = colAxis.getSpanStart();
								cellTextRect.right = colAxis.getSpanEnd();
								slot = nextSlot;
							}
						}
					}
					// Columns before the spilled text's own column are painted empty; a merged
					// slot hands back to the outer loop, which steps back and comes to it again.
					while (slot == null) {
						fillCellBackground(row, colIdx, workRect.left,
								workRect.top, workRect.right, workRect.bottom,
								slotStyle);
						borderGrid.applyBorders(colIdx, row, slotStyle.borders);

						if (colIdx == endCol) {
							break label24;
						}
						colIdx++;

						workRect.left = colAxis.spans[colIdx].start;
						workRect.right = colAxis.spans[colIdx].end;
						colNum = colAxis.spans[colIdx].index;
						CellSlot slot4 = slots[colIdx];
						slotStyle = slot4.style;
						if (slotStyle.merged) {
							colIdx--;
							continue label24;
						}
						if (colNum == textCol) {
							cellTextRect.left = workRect.left;
							cellTextRect.right = workRect.right;
							slot = slot4;
						}
					}
				}
			}

			boolean textFormat = false;
			CellStyle cellStyle;
			boolean hasValue;
			boolean isText;
			boolean isNumeric;
			if (slot != null) {
				// In show-formulas mode a formula is drawn as '=' and its text, anything else
				// through the default format's number format.
				if (isNormal) {
					cellStyle = book.getDefaultFormat();
					hasValue = false;
					isText = true;
					isNumeric = false;
					if (slot.showFormula) {
						formatBuffer.clear();
						BaseFormat af = formatBuffer;
						af.ensureCapacity(1);
						af.chars[(af.length++)] = '=';
						BaseFormat af1 = formatBuffer;
						BaseFormat af2 = slot.formulaText;
						char[] srcArray = af2.chars;
						int srcLen = af2.length;
						af1.ensureCapacity(srcLen);
						Obj.arraycopy(srcArray, 0, af1.chars, af1.length, srcLen);
						af1.length += srcLen;
					} else {
						FormatOptions opts = cellStyle.numberFormat;
						// Number formats of type 8 are aligned like text under general alignment.
						textFormat = opts.getType() == 8;
						opts.format(book.getGroup(), slot, formatBuffer);
					}
				} else {
					cellStyle = slot.style;
					hasValue = true;
					isText = ((CellValue) slot).type == 2;
					// Numbers are type 1 values, or type 3 under Lotus evaluation.
					isNumeric = (((CellValue) slot).type == 1)
							|| ((((CellValue) slot).type == 3) && (sheet.isLotusEvaluation()));
					// Zero is drawn as empty text when zero values are hidden.
					if (isNumeric && (!printOptions.getShowZeroValues()) && (((CellValue) slot).number == 0.0D)) {
						isText = true;
						isNumeric = false;
						formatBuffer.clear();
					} else {
						FormatOptions opts = cellStyle.numberFormat;
						textFormat = opts.getType() == 8;
						opts.format(book.getGroup(), slot, formatBuffer);
					}
				}
			} else {
				cellStyle = slotStyle;
				hasValue = false;
				isText = true;
				isNumeric = false;
				formatBuffer.clear();
			}
			// Nothing is drawn unless there is text or a fill char to repeat.
			if ((((BaseFormat) formatBuffer).length != 0) || (formatBuffer.m_cFillChar != '\0')) {
				FontSpec cellFont = cellStyle.font;
				setFont(cellFont);
				int b5 = 0;
				int left = cellTextRect.left;
				int right = cellTextRect.right;
				short rotation = cellStyle.rotation;
				FontRuns autoFontRuns = slot != null ? slot.fontRuns : null;
				// General alignment puts text and type-8 formats left (1), numbers right (4) and
				// other values centered (2).
				switch (cellStyle.hAlign) {
				case 0:
					if (!isText && !textFormat) {
						if (isNumeric) {
							b5 |= 4;
							break;
						}
						b5 |= 2;
						break;
					}
					b5 |= 1;
					break;
				case 1:
					b5 |= 1;
					break;
				case 2:
					b5 |= 2;
					break;
				case 3:
					b5 |= 4;
					break;
				case 4:
					b5 |= 2;
					break;
				case 5:
					b5 |= 8;
					break;
				case 6: {
					// center across the following empty cells of the same alignment
					int i16;
					// The span ends at the first following column that has a value or isn't
					// centered across.
					for (i16 = textCol; i16 < 32767; i16++) {
						Cell t1 = sheet.getCell(rowNum, i16 + 1);
						if (((t1 != null) && (((CellValue) t1).type != 0))
								|| (t1 != null ? t1.format : sheet.getFormatAt(rowNum, i16 + 1, 1)).hAlign != 6) {
							break;
						}
					}
					if (i16 > textCol) {
						colAxis.computeSpan(textCol, i16, colLimitFlag);
						left = colAxis.getSpanStart();
						right = colAxis.getSpanEnd();
					}
					b5 |= 2;
					break;
				}
				default:
					break;
				}
				// Angles are held to -90..90 except 91, which is kept; adding 91 puts them in
				// 1..182, stored from bit 16: -45 becomes 46 << 16.
				if (rotation != 0) {
					int i17 = rotation;
					if (i17 != 91) {
						if (i17 < -90) {
							i17 = -90;
						} else if (i17 > 90) {
							i17 = 90;
						}
					}
					i17 += 91;
					b5 = b5 | i17 << 16;
				}
				// Example: a cell spanning 63 pixels (64 inclusive) with margin 1 and a 3-pixel
				// space leaves 64 - 4 - 3 = 57 pixels.
				int availWidth = (right - left > 30000 ? 30000 : right - left) + 1
						- marginXv * 4 - cellPainter.charWidth(' ');
				int b1 = ((BaseFormat) formatBuffer).length;
				int spaceCount = formatBuffer.m_nSpaceChars;
				int i17 = -1;
				boolean generalFlag = formatBuffer.m_bIsGeneral;
				// Measures the text and retries after shrinking a general number, inserting fill
				// chars, or repeating text for fill alignment; it ends when none of these applies.
				while (true) {
					int i18 = 0;
					PaperSize aq = textMeasure;
					textMeasure.height = 0;
					aq.width = 0;
					if (rotation == 0 && autoFontRuns == null) {
						// Runs between the special space chars are measured apart, and each one's
						// offset and width are stored for the drawing calls.
						for (int i19 = 0; i19 < formatBuffer.m_nSpaceChars; i19++) {
							int c4 = formatBuffer.m_spaceChars[i19].position;
							if (c4 > i18) {
								cellPainter.measureChars(formatBuffer, i18, c4 - i18, textMeasure2);
								formatBuffer.m_spaceChars[i19].offset = textMeasure2.width;
								textMeasure.width += textMeasure2.width;
								textMeasure.height = textMeasure2.height;
							} else {
								formatBuffer.m_spaceChars[i19].offset = 0;
							}
							textMeasure.width += (formatBuffer.m_spaceChars[i19].width = cellPainter
									.charWidth(formatBuffer.m_spaceChars[i19].character));
							i18 = formatBuffer.m_spaceChars[i19].position;
						}
						if (((BaseFormat) formatBuffer).length > i18) {
							cellPainter.measureChars(formatBuffer, i18, ((BaseFormat) formatBuffer).length - i18,
									textMeasure2);
							textMeasure.height = textMeasure2.height;
							textMeasure.width += textMeasure2.width;
						}
						if (textMeasure.width > availWidth) {
							if (generalFlag && formatBuffer.shrinkGeneralFormattedString()) {
								continue;
							}
						} else {
							generalFlag = false;
							if (autoFontRuns == null) {
								int i19;
								// As many fill chars as fit in the rest of the width are inserted,
								// below a length of 255, and the text is measured again.
								if ((formatBuffer.m_cFillChar != '\0')
										&& (((BaseFormat) formatBuffer).length < 255)
										&& ((i19 = (availWidth - textMeasure.width)
												/ cellPainter.charWidth(formatBuffer.m_cFillChar)) > 0)) {
									formatBuffer.insertFillChar(i19);
									continue;
								}
								// fill alignment repeats the text while it still fits
								if ((cellStyle.hAlign == 4) && (((BaseFormat) formatBuffer).length != 0)
										&& (((BaseFormat) formatBuffer).length + b1 <= 255)) {
									if (i17 == -1) {
										i17 = textMeasure.width;
									}
									if (textMeasure.width + i17 <= availWidth) {
										formatBuffer.replicate(0, b1);
										for (int i20 = 0; i20 < spaceCount; i20++) {
											formatBuffer.addSpaceChar(formatBuffer.m_spaceChars[i20].character,
													formatBuffer.m_spaceChars[i20].position
															+ (((BaseFormat) formatBuffer).length - b1));
										}
										continue;
									}
								}
							}
						}
					} else {
						// Turned or rich text is sized through drawFormattedText into printRect,
						// whose size is read back.
						cellPainter.drawFormattedText(formatBuffer, printRect, b5 | 0x200 | 0x800, autoFontRuns);
						textMeasure.width = printRect.getWidth();
						textMeasure.height = printRect.getHeight();
						if ((textMeasure.height >= workRect.getHeight() || textMeasure.width > availWidth)
								&& generalFlag && formatBuffer.shrinkGeneralFormattedString()) {
							continue;
						}
					}
					break;
				}

				switch (cellStyle.vAlign) {
				case 1:
					// Middle alignment falls through so the bottom is also set from the measured
					// height.
					cellTextRect.top = (workRect.top + workRect.bottom) / 2 - textMeasure.height / 2;
				default:
					cellTextRect.bottom = cellTextRect.top + textMeasure.height;
					break;
				case 2:
					cellTextRect.top = cellTextRect.bottom - textMeasure.height;
					break;
				}

				int i18;
				int i19;
				// i18 and i19 become the leftmost and rightmost pixels the text covers;
				// center-across centers in the span left to right, fill alignment covers the whole
				// cell, right alignment keeps two margins from the right.
				switch (b5 & 0x7) {
				case 2:
					if (cellStyle.hAlign == 6) {
						i18 = left;
						i19 = right;
						int i20 = left + ((right - left + 1) / 2 - textMeasure.width / 2);
						cellTextRect.left = i20;
						cellTextRect.right = i20 + textMeasure.width;
						if (cellTextRect.left < i18)
							i18 = cellTextRect.left;
						if (cellTextRect.right - 1 > i19)
							i19 = cellTextRect.right - 1;
						break;
					}
					i18 = cellTextRect.left = cellTextRect.left
							+ (cellTextRect.right - cellTextRect.left + 1) / 2 - textMeasure.width / 2;
					i19 = cellTextRect.right = cellTextRect.left + textMeasure.width;
					if (cellStyle.hAlign == 4) {
						i18 = workRect.left;
						i19 = workRect.right - 1;
					}
					break;
				case 4:
					i18 = cellTextRect.left = cellTextRect.right - textMeasure.width - marginXv * 2;
					i19 = (cellTextRect.right = cellTextRect.left + textMeasure.width) - 1;
					break;
				default:
					i18 = cellTextRect.left += marginXv * 2;
					i19 = (cellTextRect.right = cellTextRect.left + textMeasure.width) - 1;
					break;
				}

				// Color 4 when printing, else the color index the number format set, else
				// cellFont.weight.
				int i21 = printing ? 4 : formatBuffer.m_bIsColorIndex ? formatBuffer.m_iColor : cellFont.weight;
				// Cells before the one where the text starts are painted empty until it is
				// reached.
				while (i18 > workRect.right) {
					fillCellBackground(row, colIdx, workRect.left, workRect.top, workRect.right,
							workRect.bottom, slotStyle);
					borderGrid.applyBorders(colIdx, row, slotStyle.borders);
					if (colIdx == endCol) {
						break label24;
					}
					colIdx++;
					workRect.left = colAxis.spans[colIdx].start;
					workRect.right = colAxis.spans[colIdx].end;
					colNum = colAxis.spans[colIdx].index;
					slotStyle = slots[colIdx].style;
				}
				// Text with a zero char is drawn only at its own column, never spilled.
				boolean booleanLast = isText && (formatBuffer.indexOf(0) >= 0);
				if ((i19 >= workRect.left) && (!booleanLast || textCol == colNum)) {
					// Text that fits the cell, or that belongs to no value, is drawn clipped to
					// the cell.
					if (((i18 >= workRect.left && i19 <= workRect.right) || !hasValue) && !booleanLast
							&& rotation == 0 && autoFontRuns == null) {
						fillCellBackground(row, colIdx, workRect.left, workRect.top, workRect.right,
								workRect.bottom, slotStyle);
						cellPainter.setTextColor(i21);
						printRect.setBounds(workRect.left, workRect.top, workRect.right - borderXv + 1,
								workRect.bottom - borderYv + 1);
						cellPainter.drawClippedText(formatBuffer, cellTextRect, printRect);
					} else if (!isText && (i18 < left || i19 > right) && rotation == 0 && autoFontRuns == null) {
						// a number that does not fit is shown as a row of '#'
						formatBuffer.clear();
						// '#' chars are added until the width plus 4 reaches the cell's width, and
						// the last dropped if it overshoots by 4 or more. Example: 40 pixels with
						// 7-pixel chars: six give 42, 42 + 4 stops, 42 - 4 < 40 keeps six.
						while (true) {
							BaseFormat af = formatBuffer;
							af.ensureCapacity(1);
							af.chars[af.length++] = '#';
							if (((BaseFormat) formatBuffer).length == 255) {
								break;
							}
							int i12 = cellPainter.textWidth(formatBuffer);
							if (i12 + 4 < workRect.right - workRect.left) {
								continue;
							}
							if (i12 - 4 >= workRect.right - workRect.left) {
								formatBuffer.deleteLast();
							}
							break;
						}
						fillCellBackground(row, colIdx, workRect.left, workRect.top, workRect.right,
								workRect.bottom, slotStyle);
						cellPainter.setTextColor(i21);
						Canvas canvas = cellPainter;
						int i22 = (workRect.left + workRect.right) / 2 - cellPainter.textWidth(formatBuffer) / 2;
						int d = cellTextRect.top + cellPainter.getAscent();
						Insets2 ao1 = workRect;
						BaseFormat af = formatBuffer;
						canvas.drawChars(i22, d, true, ao1, af, 0, af.length, null);
					} else {
						// Wrapped and justified text, and text with a zero char, are laid out
						// within the cell.
						boolean a6 = cellStyle.wordWrap || booleanLast || cellStyle.hAlign == 5;
						if (!a6 && rotation == 0) {
							// let the text run on over the following empty cells
							clipRect2.setBounds(workRect.left, workRect.top, workRect.right - borderXv + 1,
									workRect.bottom - borderYv + 1);
							int i23 = colNum;
							SpanRange f = null;
							int i24 = colIdx + 1;
							while (true) {
								fillCellBackground(row, i24 - 1, workRect.left, workRect.top, workRect.right,
										workRect.bottom, slotStyle);
								CellSlot er3 = null;
								// Spilling stops when the text ends inside this cell, at the last
								// column text may reach, in a merge, or at an occupied neighbour.
								boolean stop = !(i19 > workRect.right && i23 != lastScan && !cellStyle.merged);
								if (!stop) {
									if (i24 < colAxis.spanCount) {
										f = colAxis.spans[i24];
										er3 = slots[i24];
									} else {
										er3 = pc1.rightSlot;
									}
									if (er3 != null && er3 != slot
											&& (er3.mergeRange != null || ((CellValue) er3).type != 0)) {
										stop = true;
									}
								}
								if (bumpFlag) {
									borderGrid.applyBorders(i24 - 1, row, slotStyle.borders);
								}
								// Dividers under spilled text are erased: the left one if the text
								// began further left, the next one if it continues.
								if (i18 < workRect.left) {
									borderGrid.vertStyles[row][i24 - 1] = (byte) BorderSet.UNSET;
								}
								if (!stop) {
									clipRect2.right += borderXv;
									borderGrid.vertStyles[row][i24] = (byte) BorderSet.UNSET;
								}
								if (stop || i24 > endCol) {
									break;
								}
								workRect.left = f.start;
								clipRect2.right = (workRect.right = f.end) - borderXv + 1;
								slotStyle = er3 != null ? er3.style : sheet.getFormatAt(rowNum, f.index, 0);
								i23 = f.index;
								i24++;
							}
							cellPainter.setTextColor(i21);
							cellPainter.drawClippedTextRuns(formatBuffer, cellTextRect, clipRect2, autoFontRuns);
							// colIdx is left on the last cell the text covered, so the outer loop
							// continues after it.
							colIdx = i24 - 1;
							if (i24 > endCol) {
								if (i19 > workRect.right) {
									return;
								}
								break;
							}
							continue;
						}
						fillCellBackground(row, colIdx, workRect.left, workRect.top, workRect.right,
								workRect.bottom, slotStyle);
						int i22;
						switch (cellStyle.vAlign) {
						case 1:
							i22 = b5 | 0x20;
							break;
						case 2:
							i22 = b5 | 0x40;
							break;
						default:
							i22 = b5 | 0x10;
							break;
						}
						cellPainter.setTextColor(i21);
						// Wrapped or turned text is laid out in the cell with two margins on the
						// left and one on the right.
						cellTextRect.copyFrom(workRect);
						cellTextRect.left += marginXv * 2;
						cellTextRect.right -= marginXv;
						if (a6) {
							i22 |= 0x100;
						}
						cellPainter.drawFormattedText(formatBuffer, cellTextRect, i22, autoFontRuns);
					}
				} else {
					// Text that spilled in from the left ended before this cell, so the cell is
					// visited again without it.
					if (textCol < colNum) {
						colIdx--;
						continue;
					}
					fillCellBackground(row, colIdx, workRect.left, workRect.top, workRect.right,
							workRect.bottom, slotStyle);
				}
			} else {
				fillCellBackground(row, colIdx, workRect.left, workRect.top, workRect.right,
						workRect.bottom, slotStyle);
			}

			if (bumpFlag) {
				borderGrid.applyBorders(colIdx, row, slotStyle.borders);
			}
		}

		// The right edge of the last painted column comes from the column after it.
		setBottomBorders(row, rowNum, endCol, colLimitFlag);
		if (listener.showCellOutlines) {
			textRect.top += 1;
			textRect.bottom -= 1;

			// Merges are outlined once, at their last visible cell; pen color 6 for shown
			// formulas, 7 for cells with a value, 64 for empty ones.
			for (int colIdx = startCol; colIdx <= endCol; colIdx++) {
				workRect.setBounds(colAxis.spans[colIdx].start + 1, textRect.top,
						colAxis.spans[colIdx].end - 1, textRect.bottom);

				int colNum = colAxis.spans[colIdx].index;
				CellSlot slot = slots[colIdx];
				if (!slot.hidden) {
					if (slot.mergeRange != null) {
						Bounds mergeRect = slot.mergeRange;
						if ((mergeRect.lastRow != rowNum) && (row != lastRow)
								|| ((mergeRect.lastCol != colNum) && (colIdx != endCol))) {
							continue;
						}
						computeCellBounds(mergeRect.firstRow, mergeRect.firstCol, mergeRect.lastRow,
								mergeRect.lastCol, workRect, lastRowFlag, colLimitFlag);
						workRect.left += borderXv;
						workRect.top += borderYv;
					}

					int i8 = 64;
					if (slot.showFormula) {
						i8 = 6;
					} else if (((CellValue) slot).type != 0) {
						i8 = 7;
					}
					cellPainter.setPen(1, i8);
					cellPainter.moveTo(workRect.left, workRect.top);
					cellPainter.lineTo(workRect.right, workRect.top);
					cellPainter.lineTo(workRect.right, workRect.bottom);
					cellPainter.lineTo(workRect.left, workRect.bottom);
					cellPainter.lineTo(workRect.left, workRect.top);
				}
			}
		}
	}

	/**
	 * Paints one quadrant: rows and columns are narrowed to the frozen part (flag false) or the
	 * scrolling part (flag true), and an empty result paints nothing. Edges are seeded above, rows
	 * painted in order, edges seeded below, and borderGrid paints all borders once so they lie
	 * over every row's fill. The canvas state is saved and restored around it, and nothing is
	 * painted when clipTo returns 2.
	 */
	void clipAndPaint(int left, int top, int right, int bottom,
			int firstRow, int lastRow, int firstCol, int lastCol,
			boolean paramBoolean1, boolean paramBoolean2) {
		if (paramBoolean1) {
			if (firstRow < rowAxis.frozenCount) {
				firstRow = rowAxis.frozenCount;
			}
		} else if (lastRow > rowAxis.frozenCount - 1) {
			lastRow = rowAxis.frozenCount - 1;
		}
		if (paramBoolean2) {
			if (firstCol < colAxis.frozenCount) {
				firstCol = colAxis.frozenCount;
			}
		} else if (lastCol > colAxis.frozenCount - 1) {
			lastCol = colAxis.frozenCount - 1;
		}
		if ((firstRow > lastRow) || (firstCol > lastCol)) {
			return;
		}
		rect1.setBounds(left, top, right + 1, bottom + 1);

		// In print mode the clip is widened by the margin strips. Example: marginX 2 and borderX 1
		// move the right edge from right + 1 to right + 3, and the left, for column 0 without row
		// headings, 4 pixels left.
		if (isPrintMode()) {
			int mx = marginX;
			int my = marginY;
			if (firstCol == 0 && !isRowHeaderVisible())
				rect1.left = rect1.left - mx + (mx - borderX) / 2 - mx;

			if (firstRow == 0 && !isColHeaderVisible())
				rect1.top = rect1.top - my + (my - borderY) / 2 - my;

			rect1.right = rect1.right - mx + (mx - borderX) / 2 + 2 * mx;
			rect1.bottom = rect1.bottom - my + (my - borderY) / 2 + 2 * my;
		}
		cellPainter.save();
		if (cellPainter.clipTo(rect1) != 2) {
			setLeftBorders(firstRow, firstCol, lastCol, paramBoolean1);
			int rowIdx = firstRow;
			do {
				paintCellRow(rowIdx, lastRow, firstCol, lastCol, paramBoolean1, paramBoolean2);
			} while (!cancelled && ++rowIdx <= lastRow);
			setRightBorders(lastRow, firstCol, lastCol, paramBoolean1);
			borderGrid.paint(cellPainter, palette, firstCol, firstRow, lastCol + 1, lastRow + 1);
		}
		cellPainter.restore();
	}

	void convertPoint(Point2 paramPoint2) {
		// Rows use 1/256 and columns 1/1024 of a cell, the same units as object anchor offsets.
		paramPoint2.y = rowAxis.convertPosition(paramPoint2.y, (short) 256);

		paramPoint2.x = colAxis.convertPosition(paramPoint2.x, (short) 1024);
	}

	/** Moves a point onto the nearest cell corner, for objects that snap to the grid. */
	void clampRect(Point2 point) {
		point.x = snapToGrid(colAxis, point.x, (short) 1024);
		point.y = snapToGrid(rowAxis, point.y, (short) 256);
	}

	/**
	 * Rounds to the nearer grid line: an offset of half the cell or more moves to the next index;
	 * the result is the pixel just before that span's start.
	 */
	private static int snapToGrid(Axis axis, int pos, short div) {
		axis.locate(pos, div);
		int index = axis.getLocatedIndex();
		if (axis.getLocatedOffset() >= div / 2)
			index++;
		axis.computeSpan(index, index, true);
		return axis.getSpanStart() - 1;
	}

	/**
	 * Turns a pixel rectangle into an anchor of row and column indexes with offsets in 1/256 of a
	 * row and 1/1024 of a column.
	 */
	void setCellPosition(ObjectAnchor paramRect, int left,
			int top, int right, int bottom) {
		rowAxis.locate(top, (short) 256);
		paramRect.firstRow = rowAxis.getLocatedIndex();
		paramRect.topOffset = rowAxis.getLocatedOffset();

		rowAxis.locate(bottom, (short) 256);
		paramRect.lastRow = rowAxis.getLocatedIndex();
		paramRect.bottomOffset = rowAxis.getLocatedOffset();

		colAxis.locate(left, (short) 1024);
		paramRect.firstCol = colAxis.getLocatedIndex();
		paramRect.leftOffset = colAxis.getLocatedOffset();

		colAxis.locate(right, (short) 1024);
		paramRect.lastCol = colAxis.getLocatedIndex();
		paramRect.rightOffset = colAxis.getLocatedOffset();
	}

	void setCellRectFrom(ObjectAnchor paramRect, Insets2 paramRect1) {
		// Takes a rectangle with exclusive right and bottom.
		setCellPosition(paramRect, paramRect1.left, paramRect1.top, paramRect1.right - 1, paramRect1.bottom - 1);
	}

	/**
	 * Gives 1 when the rectangle lies within the scrolling area, 2 when part of it reaches past
	 * the frozen panes, the client area or the view, and 0 when it lies wholly in the frozen panes
	 * or past the client area; the 0 test comes last and wins. Top and left move up one pixel to
	 * include the line before the first cell.
	 */
	int computeCellBounds(int firstRow, int firstCol, int lastRow,
			int lastCol, Insets2 paramRect, boolean paramBoolean1, boolean paramBoolean2) {
		rowAxis.computeSpan(firstRow, lastRow, paramBoolean1);
		paramRect.top = rowAxis.getSpanStart();
		paramRect.bottom = rowAxis.getSpanEnd();

		colAxis.computeSpan(firstCol, lastCol, paramBoolean2);
		paramRect.left = colAxis.getSpanStart();
		paramRect.right = colAxis.getSpanEnd();

		int i = 1;
		if ((paramRect.left < colAxis.frozenEnd)
				|| (paramRect.right > colAxis.clientEnd)
				|| (paramRect.right >= colAxis.viewEnd)
				|| (paramRect.top < rowAxis.frozenEnd)
				|| (paramRect.bottom > rowAxis.clientEnd)
				|| (paramRect.bottom >= rowAxis.viewEnd)) {
			i = 2;
		}
		if ((paramRect.right <= colAxis.frozenEnd)
				|| (paramRect.left > colAxis.clientEnd)
				|| (paramRect.bottom <= rowAxis.frozenEnd)
				|| (paramRect.top > rowAxis.clientEnd)) {
			i = 0;
		}
		paramRect.top -= 1;
		paramRect.left -= 1;
		return i;
	}

	/**
	 * Top and left are offsets from the start of the first row and column; bottom and right come
	 * from unscaledOffset, measured from the start of the last row and column. Example: a last
	 * column of 80 pixels ending at 279 with offset 256 gives 279 - 80 + 20 = 219.
	 */
	int setCellRect(int firstRow, short topOffset, int firstCol,
			short leftOffset, int lastRow, short bottomOffset, int lastCol, short rightOffset, Insets2 paramRect) {
		int i = computeCellBounds(firstRow, firstCol, lastRow, lastCol, paramRect, true, true);

		paramRect.top = scaledOffset(rowAxis, firstRow, topOffset, paramRect.top, (short) 256);

		paramRect.bottom = unscaledOffset(rowAxis, lastRow, bottomOffset, paramRect.bottom, (short) 256);

		paramRect.left = scaledOffset(colAxis, firstCol, leftOffset, paramRect.left, (short) 1024);
		paramRect.right = unscaledOffset(colAxis, lastCol, rightOffset, paramRect.right, (short) 1024);
		return i;
	}

	int computeObjectBounds(ObjectAnchor paramPoint2, Insets2 paramRect) {
		return setCellRect(paramPoint2.firstRow, paramPoint2.topOffset, paramPoint2.firstCol,
				paramPoint2.leftOffset, paramPoint2.lastRow, paramPoint2.bottomOffset, paramPoint2.lastCol,
				paramPoint2.rightOffset, paramRect);
	}

	void appendPending(Cell cell) {
		// Overwrites the next node of the old chain when there is one and appends a new node
		// otherwise, so the chain is reused between passes.
		if (pendingCursor == null) {
			pendingCursor = new ChainNode();
			if (pendingTail != null) {
				pendingTail.next = pendingCursor;
			} else {
				pendingHead = pendingCursor;
			}
		}
		pendingCursor.entries.assign(cell);
		pendingTail = pendingCursor;
		pendingCursor = pendingCursor.next;
	}

	void setFont(FontSpec font) {
		cellPainter.setFont(font, zoom, scaledHeight);
	}

	void setBounds(Rect paramCRect) {
		int i = paramCRect.left + paramCRect.width;
		int j = paramCRect.top + paramCRect.height;
		// The axes are laid out again only when the rectangle changes.
		if ((clipRect.left != paramCRect.left) || (clipRect.right != i)
				|| (clipRect.top != paramCRect.top)
				|| (clipRect.bottom != j)) {
			this.colAxis.viewStart = (clipRect.left = paramCRect.left);
			Axis colRef = colAxis;
			clipRect.right = i;
			colRef.viewEnd = i;

			this.rowAxis.viewStart = (clipRect.top = paramCRect.top);
			Axis rowRef = rowAxis;
			clipRect.bottom = j;
			rowRef.viewEnd = j;
			resetLayout();
		}
	}

	void setVisible(boolean flag) {
		visible = flag;
		// Passed on to every handle now drawn.
		for (ObjectHandle handle = drawnObjects; handle != null; handle = handle.next)
		{
			handle.setVisible(flag);
		}
	}

	/**
	 * Scaled values round to nearest. Example: 96 dpi at zoom 75 gives (7200 + 50) / 100 = 72.
	 * With isPrintMode() true, margins become about 1/72 inch and borders about 1/144 inch,
	 * never less than 1.
	 */
	void recomputeScale() {
		pageWidth = cellPainter.getDpiX();
		pageHeight = cellPainter.getDpiY();
		this.scaledWidth = ((pageWidth * zoom + 50) / 100);
		this.scaledHeight = ((pageHeight * zoom + 50) / 100);
		borderY = 1;
		borderX = 1;
		marginY = 1;
		marginX = 1;
		if (isPrintMode()) {
			if ((marginX = (this.scaledWidth + 36) / 72) == 0) {
				marginX += 1;
			}
			if ((marginY = (this.scaledHeight + 36) / 72) == 0) {
				marginY += 1;
			}
			if ((borderX = (this.scaledWidth + 72) / 144) == 0) {
				borderX += 1;
			}
			if ((borderY = (this.scaledHeight + 72) / 144) == 0) {
				borderY += 1;
			}
		}
		setFont(book.getDefaultFont());
		// The width of '0' in the default font is passed to both axis metrics, and with it the
		// scaled resolution. Example: 300 dpi at zoom 100 in print mode gives margins (300 + 36) /
		// 72 = 4 and borders (300 + 72) / 144 = 2.
		int i = this.cellPainter.charWidth('0');
		SettingsView localSettingsView = isPrintMode() ? sheet
				.getPageBreaks() : printOptions;

		columnRuns.initialize(sheet, printOptions, localSettingsView,
				this.scaledWidth, this.scaledHeight, i, true);

		rowRuns.initialize(sheet, printOptions, localSettingsView,
				this.scaledWidth, this.scaledHeight, i, false);
	}

	int unscaledOffset(Axis axis, int i, short paramShort1, int paramInt3,
			short paramShort2) {
		// Start of entry i, found by stepping back its size from paramInt3, plus the rounded
		// fraction paramShort1/paramShort2 of that size.
		int j = axis.getMetrics().sizeInPixels(i);
		return paramInt3 - j + (j * paramShort1 + paramShort2 / 2)
				/ paramShort2;
	}

	void release() {
		// The canvas is dropped; attachCanvas has to supply one before the next paint.
		cellPainter.setFont((FontSpec) null);
		cellPainter = null;
	}

	static {
		defaultFont = new FontSpec("SansSerif", 140, false, false);
	}
}
