package com.grid.chart;

import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

public class CountScale extends AbstractChartSeries {
	/**
	 * Count in use; follows primaryCount unless set otherwise.
	 */
	private int resolvedCount;
	public int primaryCount;
	public int secondaryCount;
	public boolean countAuto;

	CountScale(ChartPlot countScale) {
		super(countScale);
	}

	public Obj clone(CopyInfo info) throws F1Exception {
		CountScale series = new CountScale(( (ChartCopyInfo) info).axis);
		series.copyFrom(this);
		return series;
	}

	public void copyFrom(CountScale source) {
		super.copyFrom(source);
		this.resolvedCount = source.resolvedCount;
		this.primaryCount = source.primaryCount;
		this.secondaryCount = source.secondaryCount;
		this.countAuto = source.countAuto;
	}

	public void copy(Obj source, CopyInfo info) throws F1Exception {
		copyFrom( (CountScale) source);
	}

	public boolean isValid() {
		return true;
	}
	/**
	 * @return the resolved count when counting is automatic, otherwise the primary count.
	 */
	public int getTickLabelFrequency() throws F1Exception {
		if (countAuto) {
			return this.resolvedCount;
		}
		return primaryCount;
	}
	/**
	 * Gets the resolved count: the points each label stands for.
	 * @return resolved count.
	 */
	public int getPointCount() {
		return resolvedCount;
	}

	public int getLastIndex() {
		// Never below 1, even with no rows.
		return Math.max(getRowCount(), 1);
	}
	/**
	 * Gets the secondary count.
	 * @return secondary count.
	 */
	public int getTickFrequency() {
		return secondaryCount;
	}

	public int getColumnCount() {
		return secondaryCount;
	}

	public int getStep() {
		// A count not yet set reads as every point.
		return Math.max(secondaryCount, 1);
	}

	public short getScaleType() {
		return 3;
	}

	/**
	 * Every count starts at 1, and counting starts automatic.
	 */
	void reset2() { // axis initializer
		super.reset2();
		secondaryCount = 1;
		primaryCount = 1;
		resolvedCount = 1;
		countAuto = true;
	}

	public boolean isTextual() {
		return countAuto;
	}

	/**
	 * Accepts 1..31999. A new value turns automatic counting off and updates the layout.
	 */
	public void setTickLabelFrequency(int value) throws F1Exception {
		if (value < 1 || value > 31999) {
			throw new F1Exception((short) 2);
		}
		if (primaryCount != value) {
			countAuto = false;
			primaryCount = value;
			updateLayout(false);
		}
	}

	/**
	 * -1 makes the resolved count follow primaryCount; any other value is used as given.
	 */
	public void setStart(int value) {
		resolvedCount = value == -1 ? primaryCount : value;
	}

	/**
	 * Accepts 1..31999 and updates the layout only on change.
	 */
	public void setTickFrequency(int value) throws F1Exception {
		if (value < 1 || value > 31999) {
			throw new F1Exception((short) 2);
		}
		if (secondaryCount != value) {
			secondaryCount = value;
			updateLayout(false);
		}
	}

	void updateBounds() {
		DataSource source = getLayoutInfo();
		// Resized to the source's value count and refilled from it.
		setSize(source.getSeriesCount(), true);
		int tmp_count = count;
		while (tmp_count-- > 0) {
			items[tmp_count] = source.getValueAt(tmp_count);
		}
	}
}
