/*
 * Draws an area series as steps: each point covers a flat span from its category position to the
 * next one, so it uses four polygon vertices instead of two. layout writes the two top corners of
 * each step forward and the two base corners backward into the inherited polygon, so the outline
 * runs along the tops and returns along the bases.
 */
package com.grid.chart;

import com.f1j.paint.Canvas;
import com.f1j.paint.Rect;
import com.f1j.paint.Region;

class StepAreaSeries extends AreaSeries {

	StepAreaSeries(ChartArea area) {
		super(area);
	}

	public boolean supportsType(short seriesType) {
		switch (seriesType) {
		case 3:
			return true;
		}
		return false;
	}

	public Region getPathAt(int i) {
		Rect result = context.getClipBounds();
		// The top edge of step i is vertices 2i and 2i + 1; the region is a zero-height strip
		// across that edge, grown vertically by scrollY.
		int x1 = polygon.xs[i * 2], x2 = polygon.xs[i * 2 + 1];
		int y = polygon.ys[i * 2];
		result.setBounds(Math.min(x1, x2), y, Math.abs(x2 - x1), 0);
		result.inflate(0, context.scrollY);
		return result.toRegion();
	}

	short getPointsPerItem() {
		return 4;
	}

	public void layout(Canvas g) {

		ChartTypeGroup group = getChartModel();
		VerticalAxis xAxis = group.getTypedItem(model);
		AxisBase yAxis = group.getSeriesEntry(model);
		PointDataList points = ((ChartSeries) model).buildChartData();

		// With count 2, k takes 0 and 2 while j takes 7 and 5: step 0 fills top vertices 0 and 1
		// and base vertices 7 and 6, and step 1 fills 2, 3 and 5, 4.
		for (int j = count * 2 * 2 - 1, i = 0, k = 0; k < count * 2; i++, k += 2, j -= 2) {

			PointData item = points.getPoint(i);

			double position = item.getX();
			int x1 = xAxis.scaleToPixel(position);
			// One category unit further along gives the step's right edge.
			int x2 = xAxis.scaleToPixel(position + 1.0);
			int tp = (x1 + x2) * 50 / 100;

			int ty = yAxis.valueToPixel(item.getY(), false);
			int by = yAxis.valueToPixel(item.getBase(), false);

			polygon.xs[k] = x1;
			polygon.xs[k + 1] = x2;
			polygon.xs[j] = x1;
			polygon.xs[j - 1] = x2;

			polygon.ys[k] = ty;
			polygon.ys[k + 1] = ty;
			polygon.ys[j] = by;
			polygon.ys[j - 1] = by;

			// The label sits at the middle of the step, halfway across and halfway between top and
			// base.
			getLabelAt(i).layoutFixed(g, tp, (ty + by) * 50 / 100);
		}
	}

}
