/*
 * Lays out and paints a filled area series as one closed polygon. layout walks the points forward
 * along the top edge at the data values and writes the base values into the same polygon
 * backwards, so the outline runs out along the tops and returns along the bases. refresh sizes the
 * polygon to count * getPointsPerItem() vertices before layout fills it, and hit testing, outlines
 * and selection markers all read that same polygon.
 */
package com.grid.chart;

import com.f1j.paint.Canvas;
import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Rect;
import com.f1j.paint.Region;

class AreaSeries extends AbstractSeries {

	/**
	 * Shared with StepAreaSeries, which overrides getPointsPerItem and the vertex layout.
	 */
	Region polygon = new Region();

	AreaSeries(ChartArea area) {
		super(area);
	}

	void onHitTest(SelectionItem hit) {
		if (polygon.contains(hit.hitX, hit.hitY)) {
			hit.setPendingTarget(this);
		}
	}

	/**
	 * Only series type 2 is accepted here.
	 */
	public boolean supportsType(short seriesType) {
		switch (seriesType) {
		case 2:
			return true;
		}
		return false;
	}

	public void paint(Canvas g) {

		// an automatic fill takes the series colour
		context.paintRegion(g, model.getLineStyle().getBrush(), model.getLabelCount(), 0);
		context.paintItem(g, model);
		ChartArea.paintPath(g, polygon);
	}

	public Region getOutline() {
		return polygon;
	}

	public Region getPathAt(int i) {
		Rect result = context.getClipBounds();
		// A zero-size rect at vertex i, grown by the context scroll amounts, becomes the selection
		// region around that vertex.
		result.setBounds(polygon.xs[i], polygon.ys[i], 0, 0);
		result.inflate(context.scrollX, context.scrollY);
		return result.toRegion();
	}

	public void addToPath(CellBoundsList g) {
		SelectionItem.addAllMarkers(g, polygon);
	}

	public void paintItem(CellBoundsList g, int i) {}

	short getPointsPerItem() {
		return 2;
	}

	public void refresh(Series series) {
		super.refresh(series);

		int size = count * getPointsPerItem();

		// The arrays are reallocated only when the vertex count changes; layout overwrites every
		// vertex afterwards.
		if (polygon.count != size) {
			polygon.xs = new int[size];
			polygon.ys = new int[size];
			polygon.count = size;
		}
	}

	public boolean hasPolygon() {
		// A fill needs more than two vertices, which means at least two points at two vertices
		// each.
		return polygon.count > 2;
	}

	public void layout(Canvas g) {

		AxisBase xAxis = getXAxis();
		AxisBase yAxis = getYAxis();
		PointDataList points = ((ChartSeries) model).buildChartData();

		// With count 3, i runs 0, 1, 2 while j runs 5, 4, 3; vertex i is the top of point i and
		// vertex j its base, so the polygon closes by walking the bases in reverse.
		for (int j = count * 2 - 1, i = 0; i < count; i++, j--) {
			PointData point = points.getPoint(i);

			int tx = xAxis.valueToPixel(point.getX(), false);
			int ty = yAxis.valueToPixel(point.getY(), false);
			int by = yAxis.valueToPixel(point.getBase(), false);
			// The label sits halfway between top and base, so ty 40 and by 100 give 70.
			int tp = (ty + by) * 50 / 100;

			polygon.xs[i] = tx;
			polygon.xs[j] = tx;

			polygon.ys[i] = ty;
			polygon.ys[j] = by;

			getLabelAt(i).layoutFixed(g, tx, tp);
		}
	}

}
