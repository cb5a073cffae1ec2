/*
 * Models one axis view of a chart. It holds an axis line in bounds, its label rectangles as its
 * own ObjArray items, and four SeriesCollection lists for major and minor tick marks and grid
 * lines. setAxis binds the view to an Axis, and update then refreshes its flags. setLabelCounts
 * sizes the four lists. layout fills their geometry through the abstract anchor methods and then
 * places the labels. The draw methods either paint on a canvas or, when the canvas is null,
 * hit-test against a SelectionItem. Subclasses supply the painters, orientation, direction and
 * per-index anchor points.
 */
package com.grid.chart;

import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Canvas;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;
import com.f1j.paint.AlignUtil;
import com.f1j.paint.Insets2;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.ObjArray;

public abstract class SeriesBase extends ObjArray implements ChartElement2 {

	/**
	 * Axis this view draws, set only by setAxis; update, layout and drawing all read it, so
	 * setAxis must come first.
	 */
	public Axis source;

	/**
	 * Scale taken from source in setAxis; it supplies label text, the label step and the
	 * visibility check used for isStacked.
	 */
	public ChartPointSource categories;
	public ChartArea chartContext;

	public AxisElement labelPainter;
	public AxisTitle itemPainter;

	/**
	 * Holds the two ends of the axis line as left/top and right/bottom rather than a box, which is
	 * why drawTicks draws a line between them and getLength subtracts one pair.
	 */
	public Insets2 bounds;

	/**
	 * All seven flags are recomputed by update; visible together with hasValues gates label
	 * measuring, placing, drawing and hit-testing.
	 */
	public boolean visible;
	public boolean isHighlighted;
	public boolean isReversed;
	public boolean hasValues;
	public boolean isVertical;
	public boolean isHorizontal;
	public boolean isStacked;

	/**
	 * leftLabels and rightLabels hold major and minor tick marks, topLabels and bottomLabels hold
	 * major and minor grid lines, as sized in setLabelCounts and grouped in setAxis.
	 */
	private SeriesCollection leftLabels;
	private SeriesCollection rightLabels;
	private SeriesCollection topLabels;
	private SeriesCollection bottomLabels;

	/**
	 * The create* factories are called while this constructor runs, before any subclass
	 * constructor body, so subclass overrides must not rely on subclass fields.
	 */
	public SeriesBase(ChartArea ctx) {
		this.chartContext = ctx;
		this.bounds = createBounds();
		this.labelPainter = createLabelPainter();
		this.itemPainter = createItemRenderer();

		this.leftLabels =
			new SeriesCollection(this.chartContext);
		this.leftLabels.setSourceLink(this, false);
		this.rightLabels =
			new SeriesCollection(this.chartContext);
		this.rightLabels.setSourceLink(this, false);
		// The grid-line lists use the longer constructor and are linked with true, while the tick
		// lists use the short one and are linked with false.
		this.topLabels =
			new SeriesCollection(
				this.chartContext,
				15,
				(short) 7,
				false,
				true
			);
		this.topLabels.setSourceLink(
			this,
			true
		);
		this.bottomLabels =
			new SeriesCollection(
				this.chartContext,
				16,
				(short) 8,
				false,
				true
			);
		this.bottomLabels.setSourceLink(
			this,
			true
		);
	}

	/**
	 * Grows the rectangle by each label only when labels are shown, but itemPainter always adds
	 * its own size.
	 */
	public void addLabelBounds(Rect initSeriesExtremes) {
		// union of all label rectangles, when labels are shown
		if (this.visible && this.hasValues) {
			for (int i = super.count; i-- > 0;) {
				initSeriesExtremes.union(getItem(i));
			}
		}
		this.itemPainter.accumulateSize(initSeriesExtremes);
	}

	abstract public AxisElement createLabelPainter();

	abstract public Insets2 createBounds();

	public Draggable createDragHandler(ChartInputHandler handler) {
		return null;
	}

	abstract public AxisTitle createItemRenderer();

	/**
	 * A null canvas means a hit-test pass. An idle selection tries this view directly. Otherwise a
	 * hit on the axis line claims it, and a miss falls through to the tick lists, minor before
	 * major, the same order used when painting.
	 */
	public void drawTicks(Canvas canvas, SelectionItem clicked) {
		if (canvas == null) {

			if (clicked.isIdle()) {
				clicked.tryHit(this);
			} else if (this.visible) {
				if (this.bounds.contains(clicked.hitX, clicked.hitY)) {
					clicked.setPendingTarget(this);
				} else {
					this.rightLabels.paintSeries(canvas, clicked);
					this.leftLabels.paintSeries(canvas, clicked);
				}
			}

		} else if (this.visible) {
			canvas.setPen(this.source.getPen());
			// The bounds hold the ends of the axis line.
			canvas.drawLine(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom);

			this.rightLabels.paintSeries(canvas, clicked);
			this.leftLabels.paintSeries(canvas, clicked);
		}
	}

	/**
	 * Runs regardless of visible; hidden grids have zero entries because setLabelCounts sized them
	 * so.
	 */
	public void drawGridLines(Canvas canvas, SelectionItem clicked) {
		this.bottomLabels.paintSeries(canvas, clicked);
		this.topLabels.paintSeries(canvas, clicked);
	}

	/**
	 * In a hit test, the first label containing the point claims the selection and returns at
	 * once, skipping itemPainter. When painting, label i shows category point i * step, so with
	 * step 3 the labels show points 0, 3, 6 and so on.
	 */
	public void drawLabels(Canvas canvas, SelectionItem clicked) {
		if (canvas == null) {

			if (!clicked.isIdle() && this.visible && this.hasValues) {
				for (int i = super.count; i-- > 0;) {
					if (getItem(i).contains(clicked.hitX, clicked.hitY)) {
						clicked.setPendingTarget(this);
						return;
					}
				}
			}

		} else if (this.visible && this.hasValues) {
			ChartFormatBufferHolder metrics = getFrameMetrics();
			this.chartContext.applyFont(canvas, metrics);
			FormatBuffer catBuf = this.chartContext.getTextBuffer();
			AlignUtil align = metrics.getAlignment();
			int step = this.labelPainter.measure();

			for (int i = 0; i < super.count; i++) {
				canvas.drawText(this.categories.formatPoint(i * step, catBuf), getItem(i), align);
			}
		}
		this.itemPainter.handleEvent(canvas, clicked);
	}

	/**
	 * Writes two entries, so points needs a length of at least 2.
	 */
	public void fillCoords(int[] points) {
		points[0] = this.source.getAxisType();
		points[1] = this.source.getAxisIndex();
	}

	public abstract void getGridLine(Point2 origin, Point2 size, int index, boolean na, boolean max);

	public void getOverhang(Canvas canvas, Point2 outset) {
		this.labelPainter.drawAxis(canvas, outset);
	}

	public abstract void getLabelAnchor(Point2 point, int index);

	/**
	 * Returns null for any index at or past count; negative indexes are not checked here.
	 */
	public Rect getItem(int index) {
		return (Rect) (index >= super.count ? null : super.items[index]);
	}

	ChartFormatBufferHolder getFrameMetrics() {
		return this.source.getAreaFormat();
	}

	/**
	 * Measures along one direction only; for example, a vertical line from top 10 to bottom 110
	 * gives 100.
	 */
	public int getLength() {
		if (this.isVertical) {
			return this.bounds.bottom - this.bounds.top;
		} else {
			return this.bounds.right - this.bounds.left;
		}
	}

	public int topLabelCount() {
		return ((ObjArray) (this.topLabels)).count;
	}

	public Insets2 getTopLabel(int index) {
		return this.topLabels.getPoint(index);
	}

	public int leftLabelCount() {
		return ((ObjArray) (this.leftLabels)).count;
	}

	public Insets2 getLeftLabel(int index) {
		return this.leftLabels.getPoint(index);
	}

	/**
	 * Width and height are maxima taken independently, so they may come from different labels;
	 * with no labels the result is 0 by 0.
	 */
	public void getMaxLabelSize(Point2 size) {
		int width = 0;
		int height = 0;

		for (int item = super.count; item-- > 0;) {
			Rect itemSize = getItem(item);
			width = Math.max(width, itemSize.width);
			height = Math.max(height, itemSize.height);
		}

		size.set(width, height);
	}

	// Returns the smallest gap between neighbouring labels
	int getMinLabelGap() {
		// Compares the neighbouring pairs (count-2, count-1) down to (0, 1); with fewer than two
		// labels the loop never runs and Integer.MAX_VALUE is returned.
		int gap = Integer.MAX_VALUE;
		boolean matchHeight = this.isHorizontal;

		for (int item = super.count - 1; item-- > 0;) {
			Rect item1 = getItem(item);
			Rect item2 = getItem(item + 1);
			int compare;
			if (matchHeight) {
				compare = item1.verticalGap(item2);
			} else {
				compare = item1.horizontalGap(item2);
			}
			gap = Math.min(gap, compare);
		}

		return gap;
	}

	public int bottomLabelCount() {
		return ((ObjArray) (this.bottomLabels)).count;
	}

	public Insets2 getBottomLabel(int index) {
		return this.bottomLabels.getPoint(index);
	}

	public int rightLabelCount() {
		return ((ObjArray) (this.rightLabels)).count;
	}

	public Insets2 getRightLabel(int index) {
		return this.rightLabels.getPoint(index);
	}

	public abstract int getSeriesCount();

	public Format getFormat() {
		return this.source.getFormat();
	}

	public Object getValue() {
		return this.source;
	}

	public String getText() {
		return this.labelPainter.getLabelText();
	}

	public short getKind() {
		return (short) 5;
	}

	public void addToPath(CellBoundsList stream) {
		SelectionItem.addHandles(
			stream,
			this.bounds.left,
			this.bounds.top,
			this.bounds.right,
			this.bounds.bottom,
			true,
			true
		);
	}

	public abstract void getTickAnchor(Point2 size, int index, boolean position);

	/**
	 * Larger reach of the major and minor tick marks, used by placeLabels to keep labels clear of
	 * the ticks.
	 */
	public int getTickLength(Canvas canvas) {
		return Math.max(tickLengthFor(canvas, true), tickLengthFor(canvas, false));
	}

	/**
	 * Style 2 reaches the full converted length, style 3 reaches half of it because it is centred
	 * on the line, and any other style gives 0; for example, a length of 8 device pixels with
	 * style 3 gives 4.
	 */
	private int tickLengthFor(Canvas canvas, boolean tickTop) {
		int offset = 0;

		TickSettingsView style = tickTop ? source.getMajorTicks() : source.getMinorTicks();

		if (style.getStyle() != 0) {
			switch (style.getStyle()) {
			default:
				break;
			case 3:
				offset = canvas.toDeviceX(style.getLength()) / 2;
				break;
			case 2:
				offset = canvas.toDeviceX(style.getLength());
				break;
			}
		}

		return offset;
	}

	public abstract void layoutContent(Canvas canvas, Point2 point);

	/**
	 * Reads both source and categories, so it must run after setAxis; hasValues and isHighlighted
	 * come from the same query.
	 */
	public void update() {

		this.visible = this.source.isAvailable() && isShown();
		this.hasValues = this.source.isXAxisModeSet();
		this.isHighlighted = this.source.isXAxisModeSet();
		this.isVertical = this.source.isVertical();
		this.isHorizontal = computeHorizontal();
		this.isReversed = computeReversed();
		this.isStacked = this.categories.isValid();
	}

	/**
	 * Grid lists get count times getSeriesCount entries, since the layout adds a second line per
	 * index when there are two series; for example, left 5 with two series gives 10. Tick lists
	 * get entries only while the view is visible and the tick style is not 0.
	 */
	void setLabelCounts(int left, int right) {
		int seriesCount = getSeriesCount();
		this.topLabels.setPointCount(this.source.getMajorGrid().isVisible() ?
								 left * seriesCount :
								 0);
		this.leftLabels.setPointCount(this.visible && this.source.getMajorTicks().getStyle() != 0 ?
								  left :
								  0);
		this.bottomLabels.setPointCount(this.source.getMinorGrid().isVisible() ?
									right * seriesCount :
									0);
		this.rightLabels.setPointCount(this.visible && this.source.getMinorTicks().getStyle() != 0 ?
								   right :
								   0);
	}

	/**
	 * Sets the same font and auto-size flag that drawLabels and arrangeLabels use, so the measured
	 * sizes match the drawn text.
	 */
	public void measureLabels(Canvas context) {
		// Labels are measured in the font drawLabels paints them in.
		this.chartContext.applyFont(context, getFrameMetrics());
		context.setFlag(getFrameMetrics().isAutoSize());
		this.labelPainter.paint(context);
	}

	public abstract boolean isShown();

	public boolean isSelectable() {
		return false;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public abstract boolean computeReversed();

	public abstract boolean computeHorizontal();

	/**
	 * Grid and tick geometry is laid out first, then the labels are placed, then itemPainter is
	 * positioned.
	 */
	public void layout(Canvas canvas) {
		layoutTopAndLeft(canvas);
		layoutBottomAndRight(canvas);
		arrangeLabels(canvas, false);
		this.itemPainter.position(canvas);
	}

	/**
	 * Each label sits tickOverLap away from its anchor on the side away from the plot, swapped
	 * when reversed, and centred on the other axis. For example, a horizontal view with anchor x
	 * 100, overlap 6 and width 40 gets left 54. The borrowed scratch point is popped at the end to
	 * keep chartContext balanced.
	 */
	public void placeLabels(Canvas canvas, AlignUtil align, boolean dynamic) {

		int tickOverLap = getTickLength(canvas) +
						  this.chartContext.scrollX;

		Point2 point = this.chartContext.nextPoint();
		int step = this.labelPainter.measure();

		for (int i = 0; i < super.count; i++) {
			int pointIndex = i * step;
			Rect item = getItem(i);

			if (dynamic) {
				this.labelPainter.drawLabel(canvas, align, item, pointIndex);
			}

			getLabelAnchor(point, pointIndex);
			int xPos = point.x;
			int yPos = point.y;

			int itemLeft, itemTop;
			if (this.isHorizontal) {
				itemLeft =
					this.isReversed ?
					xPos + tickOverLap :
					xPos - tickOverLap - item.width;

				itemTop = yPos - item.getHalfHeight();
			} else {
				itemLeft = xPos - item.getHalfWidth();
				itemTop =
					this.isReversed ?
					yPos - tickOverLap - item.height :
					yPos + tickOverLap;
			}

			item.setOrigin(itemLeft, itemTop);
		}

		this.chartContext.popPoint();
	}

	/**
	 * The alignment's auto-rotation choice routes to the subclass placement; otherwise the fixed
	 * placement in placeLabels is used.
	 */
	public void arrangeLabels(Canvas canvas, boolean dynamic) {

		if (this.visible && this.hasValues) {
			canvas.setFlag(getFrameMetrics().isAutoSize());
			AlignUtil align = getFrameMetrics().getAlignment();
			if (align.isAutoRotation()) {
				placeAlignedLabels(canvas, align, dynamic);
			} else {
				placeLabels(canvas, align, dynamic);
			}
		}
	}

	public abstract void placeAlignedLabels(Canvas canvas, AlignUtil align, boolean dynamic);

	private void layoutTopAndLeft(Canvas canvas) {
		int seriesCount = getSeriesCount();
		// Dividing by the series count gives the lines per series; a count of 0 would throw
		// ArithmeticException.
		int totalTopLabels = topLabelCount() / seriesCount;
		int totalLeftLabels = leftLabelCount();

		boolean hasTopLabels = totalTopLabels > 0;
		boolean hasLeftLabels = totalLeftLabels > 0;
		boolean doTopLabels = seriesCount == 2;

		if (hasTopLabels || hasLeftLabels) {
			TickSettingsView leftTick = this.source.getMajorTicks();

			Point2 tick = this.chartContext.nextPoint();
			Point2 labelCount = this.chartContext.nextPoint();
			int offset = canvas.toDeviceX(leftTick.getLength());
			short mode = leftTick.getStyle();
			int step = this.categories.getStep();

			for (int i = 0, count = Math.max(totalTopLabels, totalLeftLabels); i < count; i++) {
				// Major marks use i * step as the category index, while layoutBottomAndRight
				// passes i unchanged.
				int point = i * step;
				if (hasTopLabels) {
					getGridLine(tick, labelCount, point, true, true);
					getTopLabel(i).setCorners(tick, labelCount);
					// With two series, the second set of grid lines is stored after the first
					// block, at totalTopLabels + i.
					if (doTopLabels) {
						getGridLine(tick, labelCount, point, false, true);
						getTopLabel(totalTopLabels + i).setCorners(tick, labelCount);
					}
				}

				if (hasLeftLabels) {
					getTickAnchor(tick, point, true);
					setTickBounds(getLeftLabel(i), tick, offset, mode);
				}
			}

			// Releases the two points borrowed above.
			this.chartContext.popPoints(2);
		}
	}

	private void layoutBottomAndRight(Canvas canvas) {
		int seriesCount = getSeriesCount();
		// Minor grid lines and minor tick marks are laid out the same way as the major ones, using
		// the minor tick settings.
		int totalBottomLabels = bottomLabelCount() / seriesCount;
		int totalRightLabels = rightLabelCount();

		boolean hasBottomLabels = totalBottomLabels > 0;
		boolean hasRightLabels = totalRightLabels > 0;
		boolean doBottomLabels = seriesCount == 2;

		if (hasRightLabels || hasBottomLabels) {
			TickSettingsView rightTick = this.source.getMinorTicks();

			Point2 tick = this.chartContext.nextPoint();
			Point2 labelCount = this.chartContext.nextPoint();
			int offset = canvas.toDeviceX(rightTick.getLength());
			short mode = rightTick.getStyle();

			for (int i = 0, count = Math.max(totalBottomLabels, totalRightLabels); i < count; i++) {
				if (hasBottomLabels) {
					getGridLine(tick, labelCount, i, true, false);
					getBottomLabel(i).setCorners(tick, labelCount);

					if (doBottomLabels) {
						getGridLine(tick, labelCount, i, false, false);
						getBottomLabel(totalBottomLabels + i).setCorners(tick, labelCount);
					}
				}

				if (hasRightLabels) {
					getTickAnchor(tick, i, false);
					setTickBounds(getRightLabel(i), tick, offset, mode);
				}
			}

			this.chartContext.popPoints(2);
		}
	}

	/**
	 * Rebinds the view and its four lists; update must follow before the new axis state is used.
	 */
	public void setAxis(Axis where) {
		this.source = where;
		this.categories = this.source.getScale();
		this.topLabels.setGroup(this.source.getMajorGrid());
		this.leftLabels.setGroup(this.source);
		this.bottomLabels.setGroup(this.source.getMinorGrid());
		this.rightLabels.setGroup(this.source);
	}

	public void applyFormat(Format cf) throws F1Exception {

		this.source.setFormat(cf);
	}

	/**
	 * Styles 1 and 2 extend the mark to opposite sides of the anchor, swapped when reversed, and
	 * style 3 centres it. For example, a horizontal view with anchor x 50, offset 6 and style 3
	 * spans x 47 to 53.
	 */
	private void setTickBounds(Insets2 bounds, Point2 anchor, int offset, int style) {

		int x1 = anchor.x;
		int x2 = x1;
		int y2 = anchor.y;
		int y1 = y2;

		if (this.isHorizontal) {
			switch (style) {
			case 1:
				if (this.isReversed) {
					x1 -= offset;
				} else {
					x2 += offset;
				}
				break;
			case 2:
				if (this.isReversed) {
					x2 += offset;
				} else {
					x1 -= offset;
				}
				break;
			case 3:
				int halfOffset = offset / 2;
				x1 -= halfOffset;
				x2 += halfOffset;
				break;
			default:
				break;
			}
		} else {
			switch (style) {
			case 1:
				if (this.isReversed) {
					y1 += offset;
				} else {
					y2 -= offset;
				}
				break;
			case 2:
				if (this.isReversed) {
					y2 -= offset;
				} else {
					y1 += offset;
				}
				break;
			case 3:
				int halfOffset = offset / 2;
				y2 -= halfOffset;
				y1 += halfOffset;
				break;
			default:
				break;
			}
		}

		// Arguments are passed as x1, y2, x2, y1 because the shifts above keep y2 as the smaller
		// y.
		bounds.setBounds(x1, y2, x2, y1);
	}
}
