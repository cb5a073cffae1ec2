/*
 * Base for series views that keep one LineSeriesView per trend line of their series model and lay
 * those lines out as joined segments in pixel space. refresh makes the marker list match the
 * model's trend-line count, keeps the views it already has, creates only the extra ones, and binds
 * each view to its trend line. layoutMarkers then maps each trend line's points through the
 * series' two axes, and paintSelectedItems draws them. The axes come from the ChartTypeGroup
 * painter, so both calls depend on refresh having run first.
 */
package com.grid.chart;

import com.f1j.paint.Canvas;
import com.zenvarix.util.ObjArray;

abstract class AbstractSeries extends ChartContainer {

	/**
	 * Trend-line views, or null when the model has no trend lines; getMarkerCount treats null as
	 * zero.
	 */
	private ObjArray markers;

	AbstractSeries(ChartArea area) {
		super(area);
	}

	void hitTest(SelectionItem hit) {}

	public void paintOverlay(Canvas g) {}

	void paintSelected(Canvas g, SelectionItem hit) {}

	/**
	 * A hidden series or one with no trend lines returns early, so beginPaint and endPaint are
	 * called as a pair and only around at least one marker.
	 */
	void paintSelectedItems(Canvas g, SelectionItem hit) {
		if (isVisible()) {
			int markerCount = getMarkerCount();
			if (markerCount > 0) {
				beginPaint(g);
				for (int i = 0; i < markerCount; i++) {
					getMarker(i).paintSeries(g, hit);
				}
				endPaint(g);
			}
		}
	}

	ChartTypeGroup getChartModel() {
		return (ChartTypeGroup) getPainter();
	}

	/**
	 * Compares each point's own data point index with the id, not its position in the list;
	 * returns null when nothing matches.
	 */
	SeriesElement findPointById(int pointId) {
		for (int i = 0; i < count; i++) {
			SeriesElement pi = getPointAt(i);
			if (pi.dataPoint.getPointIndex() == pointId) {
				return pi;
			}
		}
		return null;
	}

	LineSeriesView getMarker(int i) {
		// Indices at or past the count give null; unlike getMarkerCount this reads markers
		// directly, so markers must not be null here.
		return (LineSeriesView) (i >= markers.count ? null : markers.items[i]);
	}

	int getMarkerCount() {
		return markers != null ? markers.count : 0;
	}

	AxisBase getXAxis() {
		return getChartModel().getSeriesFor(model);
	}

	AxisBase getYAxis() {
		return getChartModel().getSeriesEntry(model);
	}

	public void refresh(Series series) {
		super.refresh(series);

		int count = this.model.getTrendLineCount();

		if (count > 0) {
			if (markers == null) {
				markers = new ObjArray();
			}
			// After markers is first created this is zero, so every slot gets a new view; when the
			// count falls, the creation loop below runs no times.
			int oldCount = getMarkerCount();
			if (oldCount != count) {
				markers.setSize(count, true);
				for (int i = oldCount; i < count; i++) {
					markers.items[i] = new LineSeriesView(context);
				}
			}
			for (int i = 0; i < count; i++) {
				// Rebinding runs on every refresh, even when the count is unchanged, so each view
				// follows the trend line now at its index.
				getMarker(i).setAxis(this.model.getTrendLine(i));
			}
		} else if (markers != null) {
			markers.clear();
			markers = null;
		}
	}

	void layoutMarkers(Canvas g) {
		if (isVisible()) {
			int count = getMarkerCount();
			if (count > 0) {

				ChartTypeGroup group = getChartModel();
				AxisBase xAxis = group.getSeriesFor(model);
				AxisBase yAxis = group.getSeriesEntry(model);
				boolean active = group.active;

				// Clamped to the range 2 to 20, so 1 becomes 2 and 35 becomes 20; dirty trend-line
				// options use it as the level passed to getLabel, and all others use level 1.
				int tickCount = xAxis.leftLabelCount();
				if (tickCount < 2) {
					tickCount = 2;
				} else if (tickCount > 20) {
					tickCount = 20;
				}

				for (int i = 0; i < count; i++) {

					LineSeriesView marker = getMarker(i);
					TimeAxisOptions options = marker.axis;

					int level = options.isDirty() ? tickCount : 1;
					PieSliceList points = options.getLabel(level);

					if (points != null) {
						int labelCount = points.count;
						// n points give n - 1 segments.
						marker.setStepLayout(labelCount - 1, level);
						int x1 = 0, y1 = 0;
						for (int j = 0; j < labelCount; j++) {
							PieSlice cp = points.getSlice(j);
							int x2 = xAxis.valueToPixel(cp.getStart(), false);
							int y2 = yAxis.valueToPixel(cp.getValue(), false);
							// When the group is not active, the x and y pixel values trade places.
							if (!active) {
								int swap = x2;
								x2 = y2;
								y2 = swap;
							}
							// Segment j - 1 joins the previous point to this one; the first point
							// only seeds x1 and y1.
							if (j > 0) {
								marker.setPoint(j - 1, x1, y1, x2, y2);
							}
							x1 = x2;
							y1 = y2;
						}

					} else {
						// With no points, the view is set to zero segments.
						marker.setStepLayout(0, 0);
					}
				}
			}
		}
	}

}
