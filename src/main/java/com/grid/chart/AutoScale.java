/*
 * Count scale with an autoSize flag exposed as cross-between. isValid is false only when autoSize
 * is off and the context allows series editing; then getLastIndex uses one below the row count (at
 * least 1) and getDefaultMin returns 0.0 instead of 0.5.
 */
package com.grid.chart;

import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

public class AutoScale extends CountScale {
	public boolean autoSize;

	AutoScale(ChartPlot scaleData) {
		super(scaleData);
	}

	boolean isValidValue(double value) {
		// Truncation toward zero decides validity, so 0.9 becomes 0 and is rejected while 31999.5
		// passes.
		int k = (int) value;
		return k >= 1 && k <= 31999;
	}

	public Obj clone(CopyInfo info) throws F1Exception {
		AutoScale series = new AutoScale(( (ChartCopyInfo) info).axis);
		series.copyFrom(this);
		return series;
	}

	public void copyFrom(AutoScale source) {
		super.copyFrom(source);
		this.autoSize = source.autoSize;
	}

	public void copy(Obj source, CopyInfo info) throws F1Exception {
		copyFrom( (AutoScale) source);
	}

	public boolean isValid() {
		if (!autoSize && getContext().canEditSeries()) {
			return false;
		}
		return true;
	}

	public double getMaxValue() {
		double d = super.value;
		int last = getLastIndex() + 1;
		// Example: value 5 with last index 3 gives last 4, which 5 exceeds, so the result is 3.
		if ( (super.selected || super.value > last)) {
			d = last;
		}
		return d - 1;
	}

	public int getLastIndex()  {
		if (isValid()) {
			return super.getLastIndex();
		}
		return Math.max(getRowCount() - 1, 1);
	}

	double getDefaultMin()  {
		return isValid() ? 0.5 : 0.0;
	}

	public short getScaleType() {
		return 0;
	}

	void reset2() { // axis initializer
		super.reset2();
		super.value = 1.0;
		autoSize = true;
	}

	public boolean isCrossBetween() throws F1Exception {
		return autoSize;
	}

	public void setCrossBetween(boolean value) throws F1Exception {
		if (autoSize != value) {
			autoSize = value;
			updateLayout(true);
		}
	}

	void updateBounds() {
		DataSource source = getLayoutInfo();
		// Item count is the rounded plot extent plus the source's extra categories.
		setSize(DefaultChartEngine.round(getPlotArea().getMaxExtent(true)) + source.getExtraCount(), true);
		int count = this.count;
		while (count-- > 0) {
			items[count] = source.getCategoryAt(count);
		}
	}
}
