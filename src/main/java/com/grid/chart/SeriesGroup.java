/*
 * Places and draws the plot's axis views: a first view chosen by the category axis type, a
 * horizontal second view that crosses it, and an optional third view. update rebinds the views to
 * axes and decides which drop lines, high-low lines and up/down bars apply. setPlotBounds sets the
 * spans and the clip rectangle, layoutAxes trims the spans so labels fit, and layout then
 * positions ticks, grids, labels and markers. The draw methods paint, or hit-test when the canvas
 * is null. Scratch points borrowed from chartContext are released in matching counts.
 */
package com.grid.chart;

import com.f1j.paint.Insets2;
import com.f1j.paint.Canvas;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;

class SeriesGroup extends Rect {

	/**
	 * firstSeries stays null until the first update, secondSeries is created in the constructor,
	 * and optionalSeries exists only while setOptionalSeries(true) is in effect.
	 */
	AxisBase firstSeries;
	AxisBase secondSeries;
	AxisBase optionalSeries;

	/**
	 * Plot area spanned by both views; setPlotBounds sets it, and drawAxes and drawMarkers clip to
	 * it.
	 */
	Rect clipBounds;

	ChartArea chartContext;

	/**
	 * The marker lists get entries only when update enables them; otherwise they are cleared.
	 */
	private SeriesCollection topMarkers;
	private SeriesCollection bottomMarkers;
	private DataLabelSet topLeaders;
	private DataLabelSet bottomLeaders;
	private boolean hasTopMarkers;
	private boolean hasBottomMarkers;
	private boolean hasLeaders;

	SeriesGroup(ChartArea context) {
		chartContext = context;

		secondSeries = new HorizontalAxis(this);

		topMarkers = new SeriesCollection(
			chartContext,
			12,
			(short) 16, true, false);

		bottomMarkers = new SeriesCollection(
			chartContext,
			14,
			(short) 14, true, false);

		topLeaders = new DataLabelSet(
			chartContext,
			(short) 17);

		bottomLeaders = new DataLabelSet(
			chartContext,
			(short) 18);

		clipBounds = new Rect();

	}

	void addLabelBounds(Rect series) {
		// grows the given rectangle to cover the labels of every series
		firstSeries.addLabelBounds(series);
		secondSeries.addLabelBounds(series);
		if (hasOptionalSeries()) {
			optionalSeries.addLabelBounds(series);
		}

	}

	/**
	 * An existing optional view is kept rather than replaced, so its bounds and flags survive
	 * repeated calls.
	 */
	void setOptionalSeries(boolean optionalSeriesActive) {
		if (optionalSeriesActive) {
			if (!hasOptionalSeries()) {
				optionalSeries = new HorizontalAxis(this);
			}
		} else {
			optionalSeries = null;
		}
	}

	void drawAxes(Canvas canvas, SelectionItem clicked) {

		if (canvas != null) {
			// Skipped when there is no canvas, since a null canvas means a hit-test pass. The plot's
			// frame is drawn over the area between the axes.
			getSeriesList().drawRegion(canvas, this.clipBounds);
		}

		// Grid lines of every view are drawn before any tick marks, so ticks appear over the grid.
		secondSeries.drawGridLines(canvas, clicked);
		firstSeries.drawGridLines(canvas, clicked);
		if (hasOptionalSeries()) {
			optionalSeries.drawGridLines(canvas, clicked);
		}

		secondSeries.drawTicks(canvas, clicked);
		firstSeries.drawTicks(canvas, clicked);
		if (hasOptionalSeries()) {
			optionalSeries.drawTicks(canvas, clicked);
		}

	}

	/**
	 * With nothing enabled there is nothing to paint or hit; the clip is saved and restored only
	 * when a real canvas exists.
	 */
	void drawMarkers(Canvas canvas, SelectionItem clicked) {
		if (!hasTopMarkers && !hasBottomMarkers && !hasLeaders) {
			return;
		}

		if (canvas != null) {
			canvas.save();
			canvas.clipTo(this.clipBounds);
		}

		if (hasTopMarkers) {
			topMarkers.paintSeries(canvas, clicked);
		}
		if (hasBottomMarkers) {
			bottomMarkers.paintSeries(canvas, clicked);
		}
		if (hasLeaders) {
			topLeaders.paintSelection(canvas, clicked);
			bottomLeaders.paintSelection(canvas, clicked);
		}

		if (canvas != null) {
			canvas.restore();
		}

	}

	void drawLabels(Canvas canvas, SelectionItem clicked) {

		secondSeries.drawLabels(canvas, clicked);
		firstSeries.drawLabels(canvas, clicked);
		if (hasOptionalSeries()) {
			optionalSeries.drawLabels(canvas, clicked);
		}

	}

	/**
	 * Any requestor other than the first view, the optional view included, gets the first view.
	 */
	AxisBase getOtherSeries(AxisBase requestor) {
		if (requestor == firstSeries) {
			return secondSeries;
		} else {
			return firstSeries;
		}
	}

	ChartTypeGroup getSeriesList() {
		return (ChartTypeGroup) chartContext.getTypeRenderer();
	}

	VerticalAxis getValueView() {
		return (VerticalAxis) firstSeries;
	}

	/**
	 * Gives this group's position in the chart's type group list.
	 */
	int countSeries() {
		return getSeriesList().indexOf(this);
	}

	ChartModel2 getFormats() {
		return chartContext.getFormats();
	}

	void applyInsets(Canvas canvas, Insets2 maxY) {
		firstSeries.itemPainter.expandBounds(canvas, maxY);
		secondSeries.itemPainter.expandBounds(canvas, maxY);
		if (hasOptionalSeries()) {
			optionalSeries.itemPainter.expandBounds(canvas, maxY);
		}
	}

	/**
	 * Steps run in a fixed order: replace the first view if it no longer accepts the scale type,
	 * bind every view to its axis, refresh each view's flags, then work out which markers apply.
	 */
	void update(Axis crossingAxis) {
		ChartModel2 formats = getFormats();
		Axis category = formats.getDefaultItem();

		// Create the first series view, if it is missing or of the wrong kind.
		if (firstSeries == null || !firstSeries.acceptsAxisType(category.getScale().getScaleType())) {
			if (category.isTypeOne()) {
				firstSeries = new HorizontalAxis(this);
			} else {
				firstSeries = new VerticalAxis(this);
			}
		}

		// Attach the series views to their axes
		firstSeries.setAxis(category);
		secondSeries.setAxis(crossingAxis);
		if (hasOptionalSeries()) {
			// The optional view always binds to the model's item at index 1.
			optionalSeries.setAxis(formats.getItemAt(1));
		}

		firstSeries.update();
		secondSeries.update();
		if (hasOptionalSeries()) {
			optionalSeries.update();
		}

		// Label markers
		topMarkers.setGroup(formats.getDropLines());
		bottomMarkers.setGroup(formats.getHighLowLines());
		topLeaders.setFormatSpec(formats.getUpBars());
		bottomLeaders.setFormatSpec(formats.getDownBars());

		// The fields are reset here, and the locals below shadow them so they can be compared with
		// the requested visibility.
		this.hasTopMarkers = this.hasBottomMarkers = this.hasLeaders = false;

		boolean hasMarkers = formats.isVisible();
		boolean hasBottomMarkers = formats.getHighLowLines().isVisible();
		boolean hasTopMarkers = formats.getDropLines().isVisible();
		// Drop lines need at least one line series on the second or optional axis, while high-low
		// lines and bars need two; for example, one such series enables only drop lines.
		if (this.chartContext.getModel().hasSingleSeries() && (hasMarkers ||
															   hasBottomMarkers ||
															   hasTopMarkers)) {

			int seriesCount = formats.getSeriesTotal();

			int visibleSeriesCount = 0;
			for (int i = seriesCount; i-- > 0;) {
				if (isLineOnValueAxis(formats.getSeries(i))) {
					visibleSeriesCount += 1;
				}
			}

			if (visibleSeriesCount > 0) {
				if (hasTopMarkers) {
					this.topMarkers.setPointCount(firstSeries.categories.getRowCount());
					this.hasTopMarkers = true;
				}
			}
			if (visibleSeriesCount > 1) {
				if (hasBottomMarkers) {
					this.bottomMarkers.setPointCount(firstSeries.categories.getRowCount());
					this.hasBottomMarkers = true;
				}
				if (hasMarkers) {
					this.hasLeaders = true;
				}
			}

		}

		// Lists that stay disabled are cleared so stale points are neither drawn nor hit.
		if (!this.hasTopMarkers) {
			this.topMarkers.clear();
		}
		if (!this.hasBottomMarkers) {
			this.bottomMarkers.clear();
		}
		if (!this.hasLeaders) {
			this.topLeaders.clear();
			this.bottomLeaders.clear();
		}

	}

	// Returns whether both the first and the second series have a positive length.
	boolean hasExtent() {
		if (firstSeries.getLength() <= 0 || secondSeries.getLength() <= 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True only for series type 1 whose entry in the type group is the second or optional view.
	 */
	private boolean isLineOnValueAxis(Series series) {
		if (series.getSeriesType() == 1) {
			AxisBase eligibleAxis = getSeriesList().getSeriesEntry(series);
			if (eligibleAxis == secondSeries || eligibleAxis == optionalSeries) {
				return true;
			}
		}
		return false;
	}

	// Returns whether the given series runs backwards, judged by the other axis.
	boolean isReversed(AxisBase series) {

		boolean reversed;

		if (series == firstSeries) {
			reversed = secondSeries.isReversedAxis();
		} else {
			reversed = firstSeries.isReversedAxis();
			if (series != secondSeries) {
				reversed = !reversed;
			}
		}

		return reversed;
	}

	boolean isFirst(AxisBase axis) {
		return axis == firstSeries ? true : false;
	}

	boolean hasOptionalSeries() {
		return optionalSeries == null ? false : true;
	}

	boolean isOptional(AxisBase axis) {
		return axis == optionalSeries ? true : false;
	}

	void layout(Canvas canvas) {

		firstSeries.layout(canvas);
		secondSeries.layout(canvas);
		if (hasOptionalSeries()) {
			optionalSeries.layout(canvas);
		}

		layoutMarkers(canvas);
	}

	/**
	 * Axis lines are first put on the rectangle edges. The overhang of the second and optional
	 * views' labels then trims the spans, and the first view is measured only after that, so its
	 * labels see the trimmed length. The remaining overhang then pushes the second view's ends
	 * inward.
	 */
	void layoutAxes(Canvas canvas) {

		// Place each axis line along the edges of this rectangle
		placeAxis(firstSeries);
		placeAxis(secondSeries);
		if (hasOptionalSeries()) {
			placeAxis(optionalSeries);
		}

		// Scratch points and insets borrowed from the chart area
		Point2 axisOrigin = chartContext.nextPoint();
		Point2 firstMeasurement = chartContext.nextPoint();
		Point2 secondMeasurement = chartContext.nextPoint();
		Insets2 labelInsets = chartContext.getScratchRegion();

		secondSeries.measureLabels(canvas); // update total label size
		secondSeries.getOverhang(canvas, firstMeasurement); // how far the labels overhang
		if (hasOptionalSeries()) {
			optionalSeries.measureLabels(canvas); // update total label size
			optionalSeries.getOverhang(canvas, secondMeasurement); // how far the labels overhang
		} else {
			secondMeasurement.set(0, 0);
		}

		// Shrink the series bounds so that the overhanging labels fit
		if (secondSeries.isVertical) {

			// For example, with a vertical second view that is not reversed, a second-view
			// overhang of x 12 and no optional view, the left inset is 12 and the right is 0; top
			// and bottom both use the larger y overhang.
			if (secondSeries.isReversed) {
				labelInsets.left = secondMeasurement.x;
				labelInsets.right =	firstMeasurement.x;
			} else {
				labelInsets.left = firstMeasurement.x;
				labelInsets.right =	secondMeasurement.x;
			}
			labelInsets.bottom = labelInsets.top = Math.max(
				firstMeasurement.y,
				secondMeasurement.y
			);

			firstSeries.bounds.left += labelInsets.left;
			firstSeries.bounds.right -=	labelInsets.right;
			secondSeries.bounds.top += labelInsets.top;
			secondSeries.bounds.bottom -= labelInsets.bottom;

		} else {

			if (secondSeries.isReversed) {
				labelInsets.top = firstMeasurement.y;
				labelInsets.bottom = secondMeasurement.y;
			} else {
				labelInsets.top = secondMeasurement.y;
				labelInsets.bottom = firstMeasurement.y;
			}
			labelInsets.left = labelInsets.right = Math.max(
				firstMeasurement.x,
				secondMeasurement.x
			);

			secondSeries.bounds.left += labelInsets.left;
			secondSeries.bounds.right -= labelInsets.right;
			firstSeries.bounds.top += labelInsets.top;
			firstSeries.bounds.bottom -= labelInsets.bottom;

		}

		firstSeries.measureLabels(canvas); // update total label size
		firstSeries.getOverhang(canvas, axisOrigin); // how far the labels overhang

		// Make room for the first series' overhanging labels
		if (firstSeries.isVertical) {

			if (firstSeries.isReversed) {
				// The second view's end moves only by the part of the first view's overhang that
				// the existing inset does not already cover.
				if (axisOrigin.x > labelInsets.right) {
					secondSeries.bounds.right -= axisOrigin.x -
										   labelInsets.right;
				}
			} else {
				if (axisOrigin.x > labelInsets.left) {
					secondSeries.bounds.left += axisOrigin.x -
										  labelInsets.left;
				}
			}

		} else {

			// Compares the first view's overhang with each side inset; for example, overhang x 20
			// with left inset 12 and right inset 0 moves left in by 8 and right in by 20.
			int
				firstOutsetLeft	= axisOrigin.x -
								   labelInsets.left,
				lastOutsetRight	= axisOrigin.x -
								   labelInsets.right;
			boolean
				realignFirst	= firstOutsetLeft > 0,
				realignLast		= lastOutsetRight > 0;

			// in other words, is there anything to do ?
			if (realignFirst || realignLast) {

				// keep the previous overhang
				Point2 originalOrigin = chartContext.nextPoint();
				originalOrigin.copyFrom(axisOrigin);

				if (realignFirst) {
					firstSeries.bounds.left += firstOutsetLeft;
				}
				if (realignLast) {
					firstSeries.bounds.right -= lastOutsetRight;
				}

				// re-measure labels according to the new dimensions
				firstSeries.measureLabels(canvas);
				firstSeries.getOverhang(canvas, axisOrigin);

				// If re-measuring after the shift gives a smaller overhang, each moved end moves
				// back out by the smaller of its shift and the drop; for example, a shift of 8
				// with the overhang falling from 20 to 15 moves left back by 5.
				int subsequentOffset = axisOrigin.x - originalOrigin.x;
				if (subsequentOffset < 0) {
					if (realignFirst) {
						firstSeries.bounds.left += -Math.min(
							firstOutsetLeft,
							Math.abs(subsequentOffset)
						);
					}
					if (realignLast) {
						firstSeries.bounds.right -= -Math.min(
							lastOutsetRight,
							Math.abs(subsequentOffset)
						);
					}
				}

				// release the scratch point
				chartContext.popPoint();

			}

			if (firstSeries.isReversed) {
				if (axisOrigin.y > labelInsets.top) {
					secondSeries.bounds.top += axisOrigin.y -
										 labelInsets.top;
				}
			} else {
				if (axisOrigin.y > labelInsets.bottom) {
					secondSeries.bounds.bottom -= axisOrigin.y -
											labelInsets.bottom;
				}
			}

		}

		// release the three scratch points
		chartContext.popPoints(3);

		getSeriesList().updateExtent(firstSeries);

	}

	/*
	 * Lays out the series bounds along the given range and sets the clip rectangle.
	 */
	void setPlotBounds(int left, int right) {

		// left and right are an x range when the second view is vertical and a y range otherwise;
		// each crossing view sits at the other view's start. secondPrim is whichever view gives
		// the clip's top and height, and secondSec gives its left and width.
		AxisBase secondPrim, secondSec;

		if (secondSeries.isVertical) {
			secondPrim = secondSeries;
			secondSec = firstSeries;

			firstSeries.bounds.left = left;
			firstSeries.bounds.right = right;
			firstSeries.bounds.top =
				firstSeries.bounds.bottom =
					secondSeries.getStart();

			secondSeries.bounds.left =
				secondSeries.bounds.right =
					firstSeries.getStart();

			if (hasOptionalSeries()) {
				// The optional view sits at the right end when reversed and at the left otherwise,
				// and spans the second view's height.
				optionalSeries.bounds.left =
					optionalSeries.bounds.right =
						optionalSeries.isReversed ?
						right :
						left;

				optionalSeries.bounds.top = secondSeries.bounds.top;
				optionalSeries.bounds.bottom = secondSeries.bounds.bottom;
			}
		} else {
			secondPrim =
				firstSeries;

			secondSec =
				secondSeries;

			firstSeries.bounds.top = left;
			firstSeries.bounds.bottom = right;
			firstSeries.bounds.left =
				firstSeries.bounds.right =
					secondSeries.getStart();

			secondSeries.bounds.top =
				secondSeries.bounds.bottom =
					firstSeries.getStart();

			if (hasOptionalSeries()) {
				optionalSeries.bounds.top =
					optionalSeries.bounds.bottom =
						optionalSeries.isReversed ?
						left :
						right;

				optionalSeries.bounds.left =
					secondSeries.bounds.left;

				optionalSeries.bounds.right =
					secondSeries.bounds.right;
			}
		}

		// clip to the area spanned by both series
		clipBounds.setBounds(
			secondSec.bounds.left,
			secondPrim.bounds.top,
			secondSec.getLength() + 1,
			secondPrim.getLength() + 1
		);
	}

	// Layout of the markers and leader lines.
	// For each point on the value view this finds the lowest and highest pixel
	// position of the line series on the second or optional axis, and adds the
	// marker ranges and leader lines for it.
	private void layoutMarkers(Canvas canvas) {
		if (!hasTopMarkers && !hasBottomMarkers && !hasLeaders) {
			return;
		}

		ChartModel2 formats = getFormats();
		if (hasLeaders) {
			topLeaders.reset();
			bottomLeaders.reset();
		}
		ChartTypeGroup seriesList = getSeriesList();
		VerticalAxis primaryAxis = getValueView();
		// For each category, the range starts at the axis position, but the first matching series
		// value replaces it; with no match, both markers collapse to that position.
		int 	primaryPointTotal = primaryAxis.categories.getRowCount(),
			 	primaryPoint,
				valuePosition = secondSeries.getStart(),
				thisValue, topValue, leaderValue, bottomValue, pixelPosition, points,
				series;
		boolean first;
		AbstractSeries currentSeries;
		for (primaryPoint = 0; primaryPoint < primaryPointTotal; primaryPoint++) {
			// Initially, the range is just the axis position.
			topValue = valuePosition;
			bottomValue = valuePosition;
			// leaderValue keeps the first series' value and thisValue the last one found, so a bar
			// spans from the first series to the last.
			leaderValue = thisValue = -1;
			first = true;
			points = seriesList.getItemCount();
			for (series = 0; series < points; series++) {
				currentSeries = seriesList.getSeries(series);
				if (isLineOnValueAxis(currentSeries.model)) {
					SeriesElement ref = currentSeries.findPointById(primaryPoint);
					if (ref != null) {
						LineSeries lseries = (LineSeries) currentSeries;
						Rect point = lseries.getRect(lseries.indexOf(ref));
						thisValue = point.top + point.getHalfHeight();
						if (first) {
							leaderValue = topValue = bottomValue = thisValue;
							first = false;
						} else {
							topValue = Math.min(topValue, thisValue);
							bottomValue = Math.max(bottomValue, thisValue);
						}
					}
				}
			}
			// Set up a new range for the current point
			pixelPosition = primaryAxis.valueToPixel((double) primaryPoint);
			if (hasTopMarkers) {
				// Drop-line ends are also bounded by the axis position, so the line always reaches
				// the axis.
				topMarkers.setPoint(
					primaryPoint,
					pixelPosition,
					Math.min(topValue, Math.min(bottomValue, valuePosition)),
					pixelPosition,
					Math.max(topValue, Math.max(bottomValue, valuePosition))
				);
			}
			if (hasBottomMarkers) {
				bottomMarkers.setPoint(primaryPoint, pixelPosition, topValue, pixelPosition, bottomValue);
			}
			// Work out the leader line, if we need to.
			if (hasLeaders && leaderValue != -1 && thisValue != -1) {
				// The bar width is the category width shrunk by the gap ratio; for example, 60
				// with a ratio of 50 gives 40, starting 20 left of the centre.
				double pixelWidth = primaryAxis.valueToCoord((double) primaryPoint) / (1.0 + formats.getBarGapRatio()/100.0);
				int leaderStartX = (int) (pixelPosition - pixelWidth / 2.0);
				int leaderHeight = Math.abs(thisValue - leaderValue);
				// A first value lower on screen than the last one goes to topLeaders, and anything
				// else goes to bottomLeaders.
				if (leaderValue > thisValue) {
					topLeaders.setBounds(leaderStartX, thisValue, (int) pixelWidth, leaderHeight);
				} else {
					bottomLeaders.setBounds(leaderStartX, leaderValue, (int) pixelWidth, leaderHeight);
				}
			}
		}
	}


	////////////////////////////////////////////////////////////////////////////
	// Utility methods

	// Places the axis line along the matching edge of this rectangle,
	// according to its orientation and direction
	private void placeAxis(AxisBase op_axis) {
		int x1, x2, y1, y2;
		// A vertical line goes on the right edge when reversed and the left edge otherwise; a
		// horizontal line goes on the top edge when reversed and the bottom edge otherwise. Far
		// edges are inclusive, so left 10 with width 100 gives x 109.
		if (op_axis.isVertical) {
			x1 = x2 = op_axis.isReversed ?
					super.left + super.width - 1 :
					super.left;
			y1 = super.top;
			y2 = super.top + super.height - 1;
		} else {
			x1 = super.left;
			x2 = super.left + super.width - 1;
			y1 = y2 = op_axis.isReversed ?
					super.top :
					super.top + super.height - 1;
		}
		op_axis.bounds.setBounds(x1, y1, x2, y2);
	}
}
