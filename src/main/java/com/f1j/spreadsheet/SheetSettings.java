/*
 * Holds a sheet's display, editing, scrolling and split settings as public fields, with getters
 * and setters over them. Most setters store the value and then call notifier.modified(8, 0) when a
 * listener is attached. The split and min/max setters first pass through updateRows or
 * updateColumns, which clamp the split and the top row or left column into the allowed range. The
 * Fixed* setters and setTopRow/setLeftCol store raw values with no clamping. resetDefaults empties
 * the MergeList and installs defaults, and copyFrom copies every value field and hands the
 * MergeList contents to MergeList.copyFrom.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.Obj;

import java.io.Serializable;

/**
 * Display and editing settings of a sheet.
 */
public class SheetSettings extends Obj implements SettingsView, Serializable {
	public boolean showGridlines;
	public boolean showRowHeaders;
	public boolean showColumnHeaders;
	public boolean showSheetTabs;
	public boolean showHScrollBar;
	public boolean showVScrollBar;
	public boolean showZeroValues;
	public boolean showOutlineSymbols;
	public boolean showComments;
	public boolean showObjects;
	public boolean showFormulas;
	public boolean autoCalculate;
	public boolean allowRecalc;
	public boolean allowEditing;
	public boolean printGridlines;
	public boolean printHeaders;
	public boolean trackChanges;
	public boolean autoFit;
	public boolean readOnly;
	public boolean snapToGrid;
	/** View options: what the user may do, and how the view moves and reads. */
	public boolean allowArrows;
	public boolean allowAutoFill;
	public boolean allowCellTextDlg;
	public boolean allowDelete;
	public boolean allowEditHeaders;
	public boolean allowFillRange;
	public boolean allowFormulas;
	public boolean allowInCellEditing;
	public boolean allowLockedCellsErrMsg;
	public boolean allowMoveRange;
	public boolean allowObjSelections;
	public boolean allowResize;
	public boolean allowSelections;
	public boolean allowTabs;
	public boolean enterMovesDown;
	public boolean rowMode;
	public boolean rightToLeft;
	/**
	 * First scrollable row in view. updateRows keeps it within [minRow, maxRow] and below any row
	 * split, but setTopRow writes it unchecked.
	 */
	public int topRow;
	public int leftCol;
	/**
	 * Start row of the row split; together with frozenRowCount it covers frozenRow to frozenRow +
	 * frozenRowCount - 1.
	 */
	public int frozenRow;
	public int frozenCol;
	public int frozenRowCount;
	public int frozenColCount;
	/** How selections are shown: 0 never, 1 always, 2 only while the view has the focus. */
	public short showSelections;
	public boolean showPageBreaks;
	public boolean showNotes;
	public boolean showRulers;
	public boolean showGridlinesAux;
	/**
	 * Scroll steps; resetDefaults sets all three to 2.
	 */
	public short horizontalScrollStep;
	public short verticalScrollStep;
	public short wheelScrollStep;
	/**
	 * Also returned by getBackgroundColor, so setRowIncrement changes both; resetDefaults sets it
	 * to 1.
	 */
	public int rowIncrement;
	/**
	 * Also returned by getOutsideColor; resetDefaults sets it to 2.
	 */
	public int columnIncrement;
	/**
	 * Bounds of the row and column range used by updateRows, updateColumns and the getEffectiveMin
	 * methods; the max is always raised to at least the min there.
	 */
	public int maxRow;
	public int maxCol;
	public int minRow;
	public int minCol;
	/**
	 * Narrowed from int by setZoom; resetDefaults sets 100.
	 */
	public short zoom;
	/**
	 * Created once per object with this object as owner and never replaced: copyFrom copies into
	 * it, clear and resetDefaults empty it, and getCache and getSelection both return it.
	 */
	public MergeList cache;
	/** Kept as the workbook file has them, so that a save writes them back. */
	public int activeRow;
	public int activeColumn;
	/**
	 * These two start true, while every other field starts at the Java zero default until
	 * resetDefaults or copyFrom runs.
	 */
	public boolean defaultGridColor = true;
	public boolean showTypeMarkers;
	public boolean showEditBar;
	public boolean allowEnterKey = true;
	/**
	 * Transient, so neither reference is written by serialization; after deserialization both are
	 * null and the setters then change values without notifying.
	 */
	transient Sheet sheet;
	transient BookListener notifier;

	/**
	 * Builds settings with no sheet and no listener, so setters notify nobody.
	 */
	public SheetSettings () {
		this (null);
	}

	public SheetSettings (Sheet sheet) {
		this(sheet, null);
	}

	/**
	 * Does not call resetDefaults, so callers that want the standard settings must call it after
	 * construction.
	 */
	public SheetSettings (Sheet sheet, BookListener notifier) {
		this.sheet = sheet;
		this.notifier = notifier;
		// Created after sheet and notifier are assigned, so the MergeList sees a fully wired
		// owner.
		cache = new MergeList (this);
	}

	/**
	 * Empties only the MergeList; every flag and number keeps its value.
	 */
	public void clear () {
		cache.clear ();
	}

	/**
	 * Copies all value fields in place but neither clamps through updateRows/updateColumns nor
	 * notifies the listener; sheet and notifier stay those of this object.
	 */
	public void copyFrom (SheetSettings c) {
		this.allowArrows = c.allowArrows;
		this.allowAutoFill = c.allowAutoFill;
		this.allowCellTextDlg = c.allowCellTextDlg;
		this.allowDelete = c.allowDelete;
		this.allowEditHeaders = c.allowEditHeaders;
		this.allowFillRange = c.allowFillRange;
		this.allowFormulas = c.allowFormulas;
		this.allowInCellEditing = c.allowInCellEditing;
		this.allowLockedCellsErrMsg = c.allowLockedCellsErrMsg;
		this.allowMoveRange = c.allowMoveRange;
		this.allowObjSelections = c.allowObjSelections;
		this.allowResize = c.allowResize;
		this.allowSelections = c.allowSelections;
		this.allowTabs = c.allowTabs;
		this.enterMovesDown = c.enterMovesDown;
		this.rowMode = c.rowMode;
		this.rightToLeft = c.rightToLeft;
		this.topRow = c.topRow;
		this.leftCol = c.leftCol;
		this.frozenRow = c.frozenRow;
		this.frozenCol = c.frozenCol;
		this.frozenRowCount = c.frozenRowCount;
		this.frozenColCount = c.frozenColCount;
		this.showSelections = c.showSelections;
		this.readOnly = c.readOnly;
		this.snapToGrid = c.snapToGrid;
		this.showNotes = c.showNotes;
		this.autoFit = c.autoFit;
		this.showRulers = c.showRulers;
		this.showGridlinesAux = c.showGridlinesAux;
		this.printGridlines = c.printGridlines;
		this.showPageBreaks = c.showPageBreaks;
		this.autoCalculate = c.autoCalculate;
		this.showVScrollBar = c.showVScrollBar;
		this.showObjects = c.showObjects;
		this.allowRecalc = c.allowRecalc;
		this.showZeroValues = c.showZeroValues;
		this.showOutlineSymbols = c.showOutlineSymbols;
		this.showComments = c.showComments;
		this.showGridlines = c.showGridlines;
		this.allowEditing = c.allowEditing;
		this.showColumnHeaders = c.showColumnHeaders;
		this.showSheetTabs = c.showSheetTabs;
		this.showHScrollBar = c.showHScrollBar;
		this.showFormulas = c.showFormulas;
		this.showRowHeaders = c.showRowHeaders;
		this.trackChanges  = c.trackChanges;
		this.printHeaders = c.printHeaders;
		this.verticalScrollStep = c.verticalScrollStep;
		this.horizontalScrollStep = c.horizontalScrollStep;
		this.wheelScrollStep = c.wheelScrollStep;
		this.minRow = c.minRow;
		this.minCol = c.minCol;
		this.maxRow = c.maxRow;
		this.maxCol = c.maxCol;
		this.zoom = c.zoom;
		this.rowIncrement = c.rowIncrement;
		this.columnIncrement = c.columnIncrement;
		this.activeRow = c.activeRow;
		this.activeColumn = c.activeColumn;
		this.defaultGridColor = c.defaultGridColor;
		this.showTypeMarkers = c.showTypeMarkers;
		this.showEditBar = c.showEditBar;
		this.allowEnterKey = c.allowEnterKey;
		// The contents are copied into this object's own MergeList, so the two settings never
		// share one list.
		cache.copyFrom(c.cache);
	}

	// Keeps the row split and the top row within the min/max row range.
	private void updateRows () {
		// Raising the max first means the split checks below compare against a range that is never
		// empty.
		if (maxRow < minRow) {
			maxRow = minRow;
		}
		// A zero count means no row split, and the start is then left untouched. Only the top row
		// is clamped below.
		if (frozenRowCount != 0) {
			// Cuts the part of the split that lies before minRow. Example: minRow 10, frozenRow 5,
			// count 8 gives count 3 and frozenRow 10.
			if (frozenRow < minRow) {
				frozenRowCount -= minRow - frozenRow ;
				frozenRow = minRow;
			}
			if (frozenRowCount < 0) {
				frozenRowCount = 0;
			} else if (frozenRowCount > 0) {
				// A start past maxRow moves to maxRow with count 0, so the later end check and the
				// topRow push do nothing.
				if (frozenRow > maxRow) {
					frozenRow = maxRow ;
					frozenRowCount = 0;
				}
				// The split may end at most at maxRow - 1, so at least row maxRow stays
				// scrollable. Example: maxRow 100, frozenRow 98, count 5: 98 + 5 - 1 = 102 >= 100,
				// so count becomes 2; with count 2, 99 >= 100 fails and it is kept.
				if (frozenRow + frozenRowCount - 1 >= maxRow) {
					frozenRowCount  = maxRow - frozenRow ;
				}
			}
			// The top row is pushed to the first row after the split, so it never points inside
			// the split area.
			if (frozenRowCount > 0) {
				if (topRow < frozenRow + frozenRowCount) {
					topRow = frozenRow + frozenRowCount;
				}
			}
		}
		// This clamp runs last, so it overrides the split adjustment above whenever that pushed
		// topRow past maxRow.
		if (topRow < minRow) {
			topRow = minRow;
		} else if (topRow > maxRow) {
			topRow = maxRow;
		}
	}

	// Keeps the column split and the left column within the min/max column range.
	private void updateColumns () {
		// This mirrors updateRows for columns: the max is raised to the min, the split is trimmed
		// to [minCol, maxCol), and leftCol is clamped last.
		if (maxCol < minCol) {
			maxCol = minCol;
		}
		// Same steps as updateRows. Example: minCol 0, maxCol 50, frozenCol 48, count 4 trims the
		// count to 2 and pushes leftCol to 50, which the last clamp accepts.
		if (frozenColCount != 0) {
			if (frozenCol < minCol) {
				frozenColCount -= minCol - frozenCol ;
				frozenCol = minCol;
			}
			if (frozenColCount < 0) {
				frozenColCount = 0;
			} else if (frozenColCount > 0) {
				if (frozenCol > maxCol) {
					frozenCol = maxCol ;
					frozenColCount = 0;
				}
				if (frozenCol + frozenColCount - 1 >= maxCol) {
					frozenColCount  = maxCol - frozenCol ;
				}
			}
			if (frozenColCount > 0) {
				if (leftCol < frozenCol + frozenColCount) {
					leftCol = frozenCol + frozenColCount;
				}
			}
		}
		if (leftCol < minCol) {
			leftCol = minCol;
		} else if (leftCol > maxCol) {
			leftCol = maxCol;
		}
	}

		public int getRowIncrement () {
		return rowIncrement;
	}

		public int getColumnIncrement () {
		return columnIncrement;
	}

		/**
		 * Reads the same field as getFixedRow; the split getters and the Fixed getters are two
		 * names for one state.
		 */
		public int getSplitRowStart () {
		return frozenRow;
	}

		public int getSplitRowCount () {
		return frozenRowCount;
	}

		public int getSplitColStart () {
		return frozenCol;
	}

		public int getSplitColCount () {
		return frozenColCount;
	}

		public int getMaxRow () {
		return maxRow;
	}

		public int getMaxCol () {
		return maxCol;
	}

		public int getMinRow () {
		return minRow;
	}

		public int getMinCol () {
		return minCol;
	}

		/**
		 * Returns the first row a scroll may reach: minRow, pushed past a nonzero split, and
		 * capped at maxRow. Example: minRow 0, split at 0 with count 3, maxRow 100 gives 3; with
		 * maxRow 2 it gives 2.
		 */
		public int getEffectiveMinRow () {
		int minRow = this.minRow;
		if (this.frozenRowCount != 0 && minRow < this.frozenRow + this.frozenRowCount) {
			minRow = this.frozenRow + this.frozenRowCount;
		}
		if (minRow > this.maxRow) {
			minRow = this.maxRow;
		}
		return minRow;
	}

		/**
		 * Column form of getEffectiveMinRow. Example: minCol 0, split at 2 with count 3, maxCol 50
		 * gives 5.
		 */
		public int getEffectiveMinCol () {
		int minCol = this.minCol;
		if (this.frozenColCount != 0 && minCol < this.frozenCol + this.frozenColCount) {
			minCol = this.frozenCol + this.frozenColCount;
		}
		if (minCol > this.maxCol) {
			minCol = this.maxCol;
		}
		return minCol;
	}

		public int getZoom () {
		return zoom;
	}

		public MergeList getCache () {
		return cache;
	}

	public short getHorizontalScrollStep () {
		return horizontalScrollStep;
	}

	public short getVerticalScrollStep () {
		return verticalScrollStep;
	}

	public short getWheelScrollStep () {
		return wheelScrollStep;
	}

	/**
	 * Empties the MergeList first, then sets the defaults directly without notifying.
	 * defaultGridColor, showTypeMarkers, showEditBar, allowEnterKey, activeRow and activeColumn
	 * are left as they were.
	 */
	public void resetDefaults () {
		clear ();
		this.allowArrows = true;
		this.allowAutoFill = true;
		this.allowCellTextDlg = true;
		this.allowDelete = true;
		this.allowEditHeaders = true;
		this.allowFillRange = true;
		this.allowFormulas = true;
		this.allowInCellEditing = true;
		this.allowLockedCellsErrMsg = true;
		this.allowMoveRange = true;
		this.allowObjSelections = true;
		this.allowResize = true;
		this.allowSelections = true;
		this.allowTabs = true;
		this.enterMovesDown = true;
		this.rowMode = false;
		this.rightToLeft = false;
		this.topRow = 0;
		this.leftCol = 0;
		this.frozenRow = 0;
		this.frozenCol = 0;
		this.frozenRowCount = 0;
		this.frozenColCount = 0;
		// Value 2 of the coding described at the showSelections field.
		this.showSelections = 2;
		this.readOnly = false;
		this.snapToGrid = true;
		this.showNotes = true;
		this.autoFit = true;
		this.showRulers = true;
		this.showGridlinesAux = true;
		this.printGridlines = false;
		this.showPageBreaks = true;
		this.autoCalculate = true;
		this.showVScrollBar = this.showHScrollBar = true;
		this.allowRecalc = true;
		this.showZeroValues = true;
		this.showOutlineSymbols = true;
		this.showComments = true;
		this.showGridlines = true;
		this.allowEditing = true;
		showColumnHeaders = true;
		showSheetTabs = true;
		showRowHeaders = true;
		showFormulas = false;
		showObjects = true;
		trackChanges = false;
		printHeaders = true;
		// The chained assignment gives all three steps the same value, 2.
		this.verticalScrollStep = this.horizontalScrollStep = this.wheelScrollStep = 2;
		this.minRow = this.minCol = 0;
		// With min 0 and top 0, these defaults already satisfy the range rules in updateRows and
		// updateColumns.
		this.maxRow = 1073741823;
		this.maxCol = 32767;
		zoom = 100;
		this.rowIncrement = 1;
		// These two defaults are also what getBackgroundColor and getOutsideColor return until
		// changed.
		this.columnIncrement = 2;
	}

		public boolean getShowGridlines() {
		return showGridlines;
	}

		public boolean getShowRowHeaders() {
		return showRowHeaders;
	}

		public boolean getShowColumnHeaders() {
		return showColumnHeaders;
	}

		public boolean getShowSheetTabs() {
		return showSheetTabs;
	}

		public boolean getShowHScrollBar() {
		return showHScrollBar;
	}

		public boolean getShowVScrollBar() {
		return showVScrollBar;
	}

		public boolean getShowZeroValues() {
		return showZeroValues;
	}

		public boolean getShowOutlineSymbols() {
		return showOutlineSymbols;
	}

		public boolean getShowComments() {
		return showComments;
	}

		public boolean getShowObjects() {
		return showObjects;
	}

		public boolean getShowFormulas() {
		return showFormulas;
	}

		public boolean getAutoCalculate() {
		return autoCalculate;
	}

		public boolean getAllowRecalc() {
		return allowRecalc;
	}

		public boolean getAllowEditing() {
		return allowEditing;
	}

		public boolean getPrintHeaders() {
		return printHeaders;
	}

		public boolean getPrintGridlines() {
		return printGridlines;
	}

		public boolean getTrackChanges() {
		return trackChanges;
	}

		public boolean getReadOnly() {
		return readOnly;
	}

		public boolean getShowPageBreaks() {
		return showPageBreaks;
	}

		public boolean getShowRulers() {
		return showRulers;
	}

		public boolean getAutoFit() {
		return autoFit;
	}

		public boolean getSnapToGrid() {
		return snapToGrid;
	}

		public boolean getShowNotes() {
		return showNotes;
	}

	/**
	 * Like most setters here, this stores the value and notifies with (8, 0) even when the value
	 * did not change.
	 */
	public void setShowGridlines(boolean showGridlines) {
		this.showGridlines = showGridlines;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setShowRowHeaders(boolean showRowHeaders) {
		this.showRowHeaders = showRowHeaders;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setShowColumnHeaders(boolean showColumnHeaders) {
		this.showColumnHeaders = showColumnHeaders;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setShowSheetTabs(boolean showSheetTabs) {
		this.showSheetTabs = showSheetTabs;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setShowHScrollBar(boolean showHScrollBar) {
		this.showHScrollBar = showHScrollBar;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setShowVScrollBar(boolean showVScrollBar) {
		this.showVScrollBar = showVScrollBar;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setShowZeroValues(boolean showZeroValues) {
		this.showZeroValues = showZeroValues;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setShowOutlineSymbols(boolean showOutlineSymbols) {
		this.showOutlineSymbols = showOutlineSymbols;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setShowComments(boolean showComments) {
		this.showComments = showComments;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setShowObjects(boolean showObjects) {
		this.showObjects = showObjects;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setShowFormulas(boolean showFormulas) {
		this.showFormulas = showFormulas;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setAutoCalculate(boolean autoCalculate) {
		this.autoCalculate = autoCalculate;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setAllowRecalc(boolean allowRecalc) {
		this.allowRecalc = allowRecalc;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setAllowEditing(boolean allowEditing) {
		this.allowEditing = allowEditing;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setRowIncrement(int rowIncrement) {
		this.rowIncrement = rowIncrement;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setPrintHeaders(boolean printHeaders) {
		this.printHeaders = printHeaders;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setColumnIncrement(int columnIncrement) {
		this.columnIncrement = columnIncrement;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	/**
	 * updateRows runs before the listener is told, so the stored values may differ from the
	 * argument. Example: maxRow 100 and count 4, setSplitRowStart(150) leaves frozenRow 100 and
	 * count 0.
	 */
	public void setSplitRowStart(int frozenRow) {
		this.frozenRow = frozenRow;
		updateRows();
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	/**
	 * A zero or negative count makes updateRows drop the split, and then only topRow is clamped.
	 */
	public void setSplitRowCount(int frozenRowCount) {
		this.frozenRowCount = frozenRowCount;
		updateRows();
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	/**
	 * Column form of setSplitRowStart, clamped by updateColumns before notifying.
	 */
	public void setSplitColStart(int frozenCol) {
		this.frozenCol = frozenCol;
		updateColumns();
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setSplitColCount(int frozenColCount) {
		this.frozenColCount = frozenColCount;
		updateColumns();
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	/**
	 * Lowering the max can shrink or remove an existing split and pull topRow down.
	 */
	public void setMaxRow(int maxRow) {
		// A value below minRow is raised back to minRow by updateRows.
		this.maxRow = maxRow;
		updateRows();
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	/**
	 * Lowering the max can trim the column split and pull leftCol down to the new max; a value
	 * below minCol is raised to minCol.
	 */
	public void setMaxCol(int maxCol) {
		this.maxCol = maxCol;
		updateColumns();
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	/**
	 * Raising the min can cut the front off a split and lift maxRow and topRow with it.
	 */
	public void setMinRow(int minRow) {
		this.minRow = minRow;
		updateRows();
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	/**
	 * Raising the min can cut the front off the column split and lift maxCol and leftCol with it.
	 */
	public void setMinCol(int minCol) {
		this.minCol = minCol;
		updateColumns();
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setPrintGridlines(boolean printGridlines) {
		this.printGridlines = printGridlines;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setTrackChanges(boolean trackChanges) {
		// Acts only on a real change, so repeating the current value sends no notification;
		// turning tracking on also refreshes the whole MergeList before the listener is told.
		if (this.trackChanges != trackChanges) {
			this.trackChanges = trackChanges;
			if (trackChanges) {
				cache.refreshAll();
			}
			if (notifier != null) {
				notifier.modified(8, 0);
			}
		}
	}

	public void setZoom(int zoom) {
		// The cast keeps only the low 16 bits, so 40000 is stored as -25536.
		this.zoom = (short) zoom;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setAutoFit(boolean autoFit) {
		this.autoFit = autoFit;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setSnapToGrid(boolean snapToGrid) {
		this.snapToGrid = snapToGrid;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setHorizontalScrollStep(short horizontalScrollStep) {
		this.horizontalScrollStep = horizontalScrollStep;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setShowPageBreaks(boolean b) {
		this.showPageBreaks = b;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setShowNotes(boolean b) {
		this.showNotes = b;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setVerticalScrollStep(short verticalScrollStep) {
		this.verticalScrollStep = verticalScrollStep;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setWheelScrollStep(short wheelScrollStep) {
		this.wheelScrollStep = wheelScrollStep;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public void setShowRulers(boolean b) {
		this.showRulers = b;
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	public boolean isAllowArrows() {
		return allowArrows;
	}

	/**
	 * The view-option setters notify through changed(), which sends the same (8, 0) as the setters
	 * above.
	 */
	public void setAllowArrows(boolean value) {
		allowArrows = value;
		changed();
	}

	public boolean isAllowAutoFill() {
		return allowAutoFill;
	}

	public void setAllowAutoFill(boolean value) {
		allowAutoFill = value;
		changed();
	}

	public boolean isAllowCellTextDlg() {
		return allowCellTextDlg;
	}

	public void setAllowCellTextDlg(boolean value) {
		allowCellTextDlg = value;
		changed();
	}

	public boolean isAllowDelete() {
		return allowDelete;
	}

	public void setAllowDelete(boolean value) {
		allowDelete = value;
		changed();
	}

	public boolean isAllowEditHeaders() {
		return allowEditHeaders;
	}

	public void setAllowEditHeaders(boolean value) {
		allowEditHeaders = value;
		changed();
	}

	public boolean isAllowFillRange() {
		return allowFillRange;
	}

	public void setAllowFillRange(boolean value) {
		allowFillRange = value;
		changed();
	}

	public boolean isAllowFormulas() {
		return allowFormulas;
	}

	public void setAllowFormulas(boolean value) {
		allowFormulas = value;
		changed();
	}

	public boolean isAllowInCellEditing() {
		return allowInCellEditing;
	}

	public void setAllowInCellEditing(boolean value) {
		allowInCellEditing = value;
		changed();
	}

	public boolean isAllowLockedCellsErrMsg() {
		return allowLockedCellsErrMsg;
	}

	public void setAllowLockedCellsErrMsg(boolean value) {
		allowLockedCellsErrMsg = value;
		changed();
	}

	public boolean isAllowMoveRange() {
		return allowMoveRange;
	}

	public void setAllowMoveRange(boolean value) {
		allowMoveRange = value;
		changed();
	}

	public boolean isAllowObjSelections() {
		return allowObjSelections;
	}

	public void setAllowObjSelections(boolean value) {
		allowObjSelections = value;
		changed();
	}

	public boolean isAllowResize() {
		return allowResize;
	}

	public void setAllowResize(boolean value) {
		allowResize = value;
		changed();
	}

	public boolean isAllowSelections() {
		return allowSelections;
	}

	public void setAllowSelections(boolean value) {
		allowSelections = value;
		changed();
	}

	public boolean isAllowTabs() {
		return allowTabs;
	}

	public void setAllowTabs(boolean value) {
		allowTabs = value;
		changed();
	}

	public boolean isEnterMovesDown() {
		return enterMovesDown;
	}

	public void setEnterMovesDown(boolean value) {
		enterMovesDown = value;
		changed();
	}

	public boolean isRowMode() {
		return rowMode;
	}

	public void setRowMode(boolean value) {
		rowMode = value;
		changed();
	}

	public boolean isRightToLeft() {
		return rightToLeft;
	}

	public void setRightToLeft(boolean value) {
		rightToLeft = value;
		changed();
	}

	public int getTopRow() {
		return topRow;
	}

	/**
	 * Stored without updateRows, so the top row may lie inside the split or outside [minRow,
	 * maxRow] until a split or range setter clamps it.
	 */
	public void setTopRow(int value) {
		topRow = value;
		changed();
	}

	public int getLeftCol() {
		return leftCol;
	}

	public void setLeftCol(int value) {
		leftCol = value;
		changed();
	}

	public int getFixedRow() {
		return frozenRow;
	}

	/**
	 * Writes the same field as setSplitRowStart but without clamping.
	 */
	public void setFixedRow(int value) {
		frozenRow = value;
		changed();
	}

	public int getFixedCol() {
		return frozenCol;
	}

	public void setFixedCol(int value) {
		frozenCol = value;
		changed();
	}

	public int getFixedRows() {
		return frozenRowCount;
	}

	/**
	 * Writes the same field as setSplitRowCount without clamping; a negative value stays until
	 * updateRows runs.
	 */
	public void setFixedRows(int value) {
		frozenRowCount = value;
		changed();
	}

	public int getFixedCols() {
		return frozenColCount;
	}

	/**
	 * Writes the same field as setSplitColCount without updateColumns, so leftCol is not pushed
	 * past the split.
	 */
	public void setFixedCols(int value) {
		frozenColCount = value;
		changed();
	}

	public short getShowSelections() {
		return showSelections;
	}

	/**
	 * The value is stored as given; no check keeps it within the 0 to 2 coding.
	 */
	public void setShowSelections(short value) {
		showSelections = value;
		changed();
	}

	/** Tells the listener that the view settings changed. */
	private void changed() {
		// A null listener makes every change silent, as after deserialization.
		if (notifier != null) {
			notifier.modified(8, 0);
		}
	}

	/**
	 * Same field as getShowGridlines.
	 */
	public boolean isGridShown() {
		return showGridlines;
	}

	/** The selection shown on the sheet. */
	public MergeList getSelection() {
		// The same MergeList as getCache, so clear and resetDefaults empty it too.
		return cache;
	}

	/** The palette entry cells are filled with when they have no pattern. */
	public int getBackgroundColor() {
		// Reads the rowIncrement field, so setRowIncrement changes this value as well.
		return rowIncrement;
	}

	/** The palette entry of the area past the last row and column. */
	public int getOutsideColor() {
		// Reads the columnIncrement field, so setColumnIncrement changes this value as well.
		return columnIncrement;
	}

	/**
	 * Same field as getShowRowHeaders.
	 */
	public boolean isRowHeadingsShown() {
		return showRowHeaders;
	}

	/**
	 * Same field as getShowColumnHeaders.
	 */
	public boolean isColHeadingsShown() {
		return showColumnHeaders;
	}
}
