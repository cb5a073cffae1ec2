/*
 * Lays out and paints a bar series as one Rect per point, set side by side with the other visible
 * series on the same value axis inside each category slot. refresh sizes the rect list. When there
 * are at least two points, the data model's series lines are visible and the painter is ready, it
 * also keeps a SeriesCollection of connector lines between neighbouring bars. layout fills both
 * the rects and those connectors and records on each ReversibleOption point whether its bar rises.
 * paint then draws each bar as a one-pixel box, a diagonal line segment, or a filled and outlined
 * box, depending on the model settings.
 */
package com.grid.chart;

import com.f1j.math.DecimalMath;
import com.f1j.paint.Canvas;
import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Rect;
import com.f1j.paint.Region;
import com.zenvarix.util.ObjArray;

class BarSeries extends AbstractSeries {

	private ObjArray entries = new ObjArray();
	/**
	 * Connector lines between neighbouring bars; this stays null unless refresh found them needed,
	 * and a non-null value is also what turns connector layout on.
	 */
	private SeriesCollection highlight;

	BarSeries(ChartArea area) {
		super(area);
	}

	/**
	 * Only the first bar that contains the hit point is reported.
	 */
	void onHitTest(SelectionItem hit) {
		for (int i = 0; i < count; i++) {
			if (getRect(i).contains(hit.hitX, hit.hitY)) {
				hitTestPoint(hit, getPointAt(i));
				return;
			}
		}
	}

	public boolean supportsType(short seriesType) {
		switch (seriesType) {
		case 0:
		case 4:
			return true;
		}
		return false;
	}

	public SeriesElement createPoint() {
		return new ReversibleOption(this);
	}

	public ChartLabel createLabel(SeriesElement info) {
		return new LineLabel(context, info);
	}

	public void paint(Canvas g) {

		boolean lines = model.isDrawBarsAsLines();
		boolean horizontal = isHorizontal();
		// With a non-zero format type, each filled bar gets a diagonal line whose direction
		// follows the point's rising flag instead of a box outline.
		short drawMode = getChartModel().getDataModel().getFormatType();

		for (int i = 0; i < count; i++) {
			Rect bounds = getRect(i);
			DataPoint dp = getDataPoint(i);

			// Each bar gets its own pen, which is dropped again after the bar.
			g.save();
			context.paintItem(g, dp);
			// Bars drawn as lines are laid out one pixel thick, so the box drawn here spans exactly
			// that rectangle with no extra pixel.
			if (lines) {
				int wx = bounds.left, wy = bounds.top, width = bounds.width, height = bounds.height;
				g.translate(wx, wy);
				g.drawRectangle(0, 0, width, height);
				g.translate(-wx, -wy);

			} else {
				context.paintItemBack(g, dp);
				if (drawMode != 0) {
					// Set by layout, so paint relies on a layout having run since the last
					// refresh.
					boolean rising = ((ReversibleOption) getPointAt(i)).reversed;
					int x1, y1, x2, y2, z1, z2;

					// Horizontal bars get a line from the left edge to the right edge, going top
					// to bottom when rising and bottom to top otherwise; vertical bars get a line
					// from the top edge to the bottom edge, with the sides mirrored the same way.
					if (horizontal) {
						x1 = bounds.left;
						y1 = rising ? bounds.top : bounds.top + bounds.height;

						x2 = bounds.left + bounds.width;
						y2 = rising ? bounds.top + bounds.height : bounds.top;

						z1 = 1;
						z2 = 0;
					} else {
						x1 = rising ? bounds.left + bounds.width : bounds.left;
						y1 = bounds.top;

						x2 = rising ? bounds.left : bounds.left + bounds.width;
						y2 = bounds.top + bounds.height;

						z1 = 0;
						z2 = 1;
					}
					ChartArea.paintLineSegment(g, x1, y1, x2, y2, z1, z2, true);

				} else {
					int wx = bounds.left, wy = bounds.top, width = bounds.width, height = bounds.height;
					g.translate(wx, wy);
					// The extra pixel on each side takes the right and bottom edges of the bar
					// into the outline.
					g.drawRectangle(0, 0, width + 1, height + 1);
					g.translate(-wx, -wy);
				}
			}
			g.restore();
		}
	}

	void paintSelected(Canvas g, SelectionItem hit) {
		if (isVisible() && highlight != null) {
			beginPaint(g);
			highlight.paintSeries(g, hit);
			endPaint(g);
		}
	}

	/**
	 * Walks every series in the data model and counts the visible ones that share this series'
	 * y-axis index, this one included when visible; the result is the number of bar slots in each
	 * category.
	 */
	private int countVisibleBars() {

		int result = 0;
		ChartModel2 model = getChartModel().getDataModel();
		int i = model.getSeriesTotal();

		while (i-- > 0) {
			Series series = model.getSeriesAtIndex(i);
			if (series.getYAxisIndex() == this.model.getYAxisIndex() &&
				(series.isVisible() || false)) {
				result++;
			}
		}

		return result;
	}

	/**
	 * Counts visible series on the same axis that come before this series in display order, which
	 * sets this bar's slot offset within the category.
	 */
	private int countVisibleBarsBefore() {

		int result = 0;
		int index = this.model.getDisplayOrder();

		ChartModel2 model = getChartModel().getDataModel();
		// Checks the indices below this series' display order, from the nearest one down to zero.
		while (index-- > 0) {
			Series series = model.getSeriesAt(index);
			if (series.getYAxisIndex() == this.model.getYAxisIndex() &&
				(series.isVisible() || false)) {
				result++;
			}
		}
		return result;
	}

	public Region getPathAt(int i) {
		return getRect(i).toRegion();
	}

	Rect getRect(int i) {
		// Null past the end of the list; refresh fills the list to count through fillEntries.
		return (Rect) (i >= entries.count ? null : entries.items[i]);
	}

	public void addToPath(CellBoundsList g) {
		SelectionItem.addRegionMarkers(g, entries);
	}

	public void paintItem(CellBoundsList g, int i) {
		Rect rect = getRect(i);
		SelectionItem.addCornerMarkers(g, rect);
		SelectionItem.addRightMarkers(g, rect);
		SelectionItem.addBottomMarkers(g, rect);
	}

	public void refresh(Series series) {
		super.refresh(series);

		fillEntries(entries, count);

		ChartModel2 model = getChartModel().getDataModel();
		Formattable settings = model.getSeriesLines();

		// Connectors join pairs of bars, so a single bar gets none, and two or more bars reserve
		// count - 1 connector points.
		if (count > 1 && settings.isVisible() && getPainter().isReady()) {
			if (highlight == null) {
				highlight = new SeriesCollection(context, 13, (short) 15, true, false);
			}
			highlight.setGroup(settings);
			highlight.setPointCount(count - 1);
		} else if (highlight != null) {
			highlight.clear();
			highlight = null;
		}
	}

	public boolean isHorizontal() {
		// The painter's active flag serves as the horizontal flag for both layout and paint.
		return getPainter().active;
	}

	public void layout(Canvas g) {

		ChartTypeGroup chart = getChartModel();
		VerticalAxis categoryAxis = chart.getTypedItem(model);
		AxisBase valueAxis = chart.getSeriesEntry(model);

		PointDataList points = ((ChartSeries) model).buildChartData();
		ChartModel2 model = getChartModel().getDataModel();

		boolean lines = this.model.isDrawBarsAsLines();
		boolean horizontal = isHorizontal();

		boolean reversed = categoryAxis.isReversedAxis();
		boolean connecting = highlight != null;

		int count = countVisibleBars();
		int offset = countVisibleBarsBefore();
		// Both ratios are percentages in the data model and are turned into fractions here.
		double gap = model.getBarGapRatioBetweenCategories() / 100d;
		double overlap = model.getBarGapRatio() / 100d;
		// The extra width that the overlap ratio adds across the count - 1 gaps between bars in a
		// slot.
		double overdeal = (count - 1) * overlap;
		int lastx = 0;

		for (int i = 0; i < this.count; i++) {

			PointData cp = points.getPoint(i);

			double position = cp.getX();
			int lastValid = valueAxis.valueToPixel(cp.getBase(), false);
			int thisValid = valueAxis.valueToPixel(cp.getY(), false);

			int x = categoryAxis.scaleToPixel(position);
			int pixels = categoryAxis.valueToCoord(position);
			int size = 0;

			// Example: a 120-pixel slot with 2 bars, overlap 0 and gap 1.0 gives scope 120 / 3 =
			// 40 and start (120 - 80) / 2 + offset * 40, so the first bar starts 20 pixels in, the
			// second at 60, and each is 40 wide.
			double scope = pixels / (count + overdeal + gap);
			int start = (int) ((pixels - (scope * (count + overdeal))) / 2 + (offset * (scope + (scope * overlap))));
			size = (int) (scope < 0 ? DecimalMath.roundAway(scope) : DecimalMath.round(scope));
			Rect bounds = getRect(i);
			boolean rising = false;

			if (horizontal) {
				// A reversed category axis puts the bar before the category pixel instead of after
				// it.
				bounds.left = reversed ? x - start - size : x + start;
				// The bar spans from the smaller to the larger of the base and value pixels, so
				// values on either side of the base give a non-negative height.
				bounds.top = Math.min(lastValid, thisValid);
				bounds.width = size;
				bounds.height = Math.abs(thisValid - lastValid);
				if (lines) {
					// A bar drawn as a line collapses to one pixel through the middle of its slot.
					bounds.left += bounds.getHalfWidth();
					bounds.width = 1;
				}
				// Stored on the point for paint's diagonal line; the vertical case below uses the
				// opposite comparison.
				rising = thisValid > lastValid;
				// Connector i - 1 runs from the previous bar's far edge at lastx, the previous
				// value pixel, to this bar's near edge at this value pixel.
				if (connecting && i > 0) {
					Rect last = getRect(i - 1);
					int lastx2 = reversed ? last.left : last.left + last.width;
					int thisx = reversed ? bounds.left + bounds.width : bounds.left;
					highlight.setPoint(i - 1, lastx2, lastx, thisx, thisValid);
				}
			} else {
				bounds.left = Math.min(lastValid, thisValid);
				bounds.top = reversed ? x + start : x - start - size;
				bounds.width = Math.abs(thisValid - lastValid);
				bounds.height = size;
				if (lines) {
					bounds.top += bounds.getHalfHeight();
					bounds.height = 1;
				}
				rising = thisValid < lastValid;
				if (connecting && i > 0) {
					Rect last = getRect(i - 1);
					int lasty2 = reversed ? last.top + last.height : last.top;
					int thisy = reversed ? bounds.top : bounds.top + bounds.height;
					highlight.setPoint(i - 1, lastx, lasty2, thisValid, thisy);
				}
			}

			((ReversibleOption) getPointAt(i)).reversed = rising;
			((LineLabel) getLabelAt(i)).layoutBeside(g, bounds, horizontal);

			// Carries this bar's value pixel forward to the next connector.
			lastx = thisValid;
		}
	}

}
