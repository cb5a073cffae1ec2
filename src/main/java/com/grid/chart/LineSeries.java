/*
 * Lays out and paints a line series as one marker Rect per point, joined centre to centre by line
 * segments. layout places each Rect through the series' axes and marker settings, paint draws the
 * joining segments, and paintOverlay draws the markers that fall inside the layout bounds. Hit
 * testing checks the segments in onHitTest and the marker boxes in hitTest. When the format
 * settings' empty-values type is 0, rects are taken in order of highlighted data points only, and
 * a point that is not highlighted breaks the line.
 */
package com.grid.chart;

import com.f1j.math.DecimalMath;
import com.f1j.paint.Canvas;
import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Rect;
import com.f1j.paint.Region;
import com.zenvarix.util.ObjArray;

class LineSeries extends AbstractSeries {

	/**
	 * One marker Rect per point, kept in step with count by refresh.
	 */
	private ObjArray points = new ObjArray();

	LineSeries(ChartArea area) {
		super(area);
	}

	public void drawItems(Rect bounds) {
		super.drawItems(bounds);

		// Each visible marker is grown by the context margins before it joins the bounds and
		// shrunk back afterwards, so the stored Rect stays as laid out.
		int inflateX = context.marginLeft;
		int inflateY = context.marginTop;
		Rect clip = getLayoutBounds();

		for (int i = count; i-- > 0;) {
			Rect wup = getRect(i);
			if (clip.intersectsPoint(wup)) {
				wup.inflate(inflateX, inflateY);
				bounds.union(wup);
				wup.inflate(-inflateX, -inflateY);
			}
		}
	}

	void onHitTest(SelectionItem hit) {
		if (getFormatSettings().getEmptyValuesType() == 0) {
			Rect last = null;
			// cnt advances only on highlighted points, and a point that is not highlighted clears
			// last so that no segment crosses the gap.
			for (int i = 0, len = model.getDataPointCount(), cnt = 0; i < len; i++) {
				if (getDataPoint(i).isHighlighted()) {
					Rect wup = getRect(cnt++);
					if (last != null) {
						// Tests the segment between the two marker centres, passing 3 as the
						// nearness limit.
						if (DecimalMath.isNearSegment(last.left + last.getHalfWidth(), last.top + last.getHalfHeight(), wup.left + wup.getHalfWidth(), wup.top
								+ wup.getHalfHeight(), hit.hitX, hit.hitY, 3)) {
							// The segment is credited to its end point, the rect that was just
							// taken.
							hitTestPoint(hit, getPointAt(cnt - 1));
							return;
						}
					}
					last = wup;
				} else {
					last = null;
				}
			}
		} else {
			Rect last = null;
			for (int i = 0; i < count; i++) {
				Rect wup = getRect(i);
				if (last != null) {
					if (DecimalMath.isNearSegment(last.left + last.getHalfWidth(), last.top + last.getHalfHeight(), wup.left + wup.getHalfWidth(), wup.top
							+ wup.getHalfHeight(), hit.hitX, hit.hitY, 3)) {
						hitTestPoint(hit, getPointAt(i));
						return;
					}
				}
				last = wup;
			}
		}
	}

	/**
	 * Tests the marker boxes themselves, while onHitTest tests the segments between them.
	 */
	void hitTest(SelectionItem hit) {
		for (int i = 0; i < count; i++) {
			if (getRect(i).contains(hit.hitX, hit.hitY)) {
				hitTestPoint(hit, getPointAt(i));
				return;
			}
		}
	}

	public boolean supportsType(short seriesType) {
		switch (seriesType) {
		case 1:
		case 8:
			return true;
		}
		return false;
	}

	public void paint(Canvas g) {
		if (getFormatSettings().getEmptyValuesType() == 0) {
			Rect last = null;
			for (int i = 0, len = model.getDataPointCount(), cnt = 0; i < len; i++) {
				DataPoint dp = getDataPoint(i);
				if (dp.isHighlighted()) {
					Rect wup = getRect(cnt++);
					if (last != null) {
						// Each segment is drawn with the pen of its end point.
						context.paintItem(g, dp);
						g.drawLine(last.left + last.getHalfWidth(), last.top + last.getHalfHeight(), wup.left + wup.getHalfWidth(), wup.top
								+ wup.getHalfHeight());
					}
					last = wup;
				} else {
					last = null;
				}
			}
		} else {
			Rect last = null;
			for (int i = 0; i < count; i++) {
				Rect wup = getRect(i);
				if (last != null) {
					context.paintItem(g, getDataPoint(i));
					g.drawLine(last.left + last.getHalfWidth(), last.top + last.getHalfHeight(), wup.left + wup.getHalfWidth(), wup.top + wup.getHalfHeight());
				}
				last = wup;
			}
		}
	}

	public void layout(Canvas g) {

		AxisBase xAxis = getXAxis();
		AxisBase yAxis = getYAxis();
		PointDataList cs = ((ChartSeries) model).buildChartData();

		for (int i = 0; i < count; i++) {

			PointData cp = cs.getPoint(i);
			int x = xAxis.valueToPixel(cp.getX(), false);
			int y = yAxis.valueToPixel(cp.getY(), false);

			Rect bounds = getRect(i);
			DataPoint dp = getDataPoint(i);
			// The marker bounds are written into the existing Rect for this point.
			ChartArea.layoutMarker(g, x, y, -1, dp.getMarker(), bounds, dp.getCount());

			getLabelAt(i).layoutFixed(g, x, y);
		}
	}

	public void paintOverlay(Canvas g) {
		Rect clip = getLayoutBounds();
		for (int i = 0; i < count; i++) {
			Rect bounds = getRect(i);
			if (clip.intersectsPoint(bounds)) {
				DataPoint dp = getDataPoint(i);
				MarkerProperties style = dp.getMarker();
				context.paintMarker(g, style, bounds, dp.getCount());
			}
		}
	}

	public Region getOutline() {

		// A band around the line built like the area polygon: vertex i lies scrollY above marker
		// centre i and vertex 2 * count - 1 - i lies the same distance below, so count 2 gives the
		// order top0, top1, bottom1, bottom0.
		Region result = new Region(count * 2);

		for (int i = 0, j = count * 2 - 1; i < count; i++, j--) {
			Rect p = getRect(i);
			int px = p.left + p.getHalfWidth();
			int dy = p.top + p.getHalfHeight() - context.scrollY;
			int uy = p.top + p.getHalfHeight() + context.scrollY;
			result.xs[i] = px;
			result.xs[j] = px;
			result.ys[i] = dy;
			result.ys[j] = uy;
		}

		return result;
	}

	public Region getPathAt(int i) {
		Rect result = context.setScratchBounds(getRect(i));
		// A marker smaller than the context border is grown by half the difference, so width 4
		// with border 10 inflates by 3; a larger marker gives a negative difference and is not
		// grown.
		int borderX = context.borderLeft - result.width;
		int borderY = context.borderTop - result.height;
		result.inflate(Math.max(borderX / 2, 0), Math.max(borderY / 2, 0));
		return result.toRegion();
	}

	Rect getRect(int i) {
		return (Rect) (i >= points.count ? null : points.items[i]);
	}

	public void addToPath(CellBoundsList g) {
		SelectionItem.addRegionMarkers(g, points);
	}

	public void paintItem(CellBoundsList g, int i) {
		Rect rect = getRect(i);
		// A single selection marker at the centre of the rect.
		SelectionItem.addMarker(g, rect.left + rect.getHalfWidth(), rect.top + rect.getHalfHeight());
	}

	public void refresh(Series series) {
		super.refresh(series);

		int size = count;
		// Resizes the rect list to one entry per point.
		fillEntries(points, size);
	}

}
