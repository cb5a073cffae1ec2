package com.grid.chart;

import com.f1j.math.DecimalMath;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.DoubleList;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.Obj;

/**
 * This class implements the properties of a numeric scale.
 */
public class AxisScale extends AbstractChartSeries {
	/**
	 * The minimum axis value.
	 */
	public double min;
	/**
	 * The maximum axis value.
	 */
	public double max;
	/**
	 * The step between primary axis divisions.
	 */
	public double majorStep;
	/**
	 * The step between secondary axis divisions.
	 */
	public double minorStep;
	/**
	 * True, if the minimum axis value should be automatically calculated.
	 */
	public boolean autoMin;
	/**
	 * True, if the maximum axis value should be automatically calculated.
	 */
	public boolean autoMax;
	/**
	 * True, if the step between primary divisions should be automatically calculated.
	 */
	public boolean autoMajor;
	/**
	 * True, if the step between secondary divisions should be automatically calculated.
	 */
	public boolean autoMinor;
	/**
	 * True, if the scale is logarithmic.
	 */
	public boolean logarithmic;

	private double dataMin;
	private double dataMax;
	private boolean valuesCached, rangeValid;
	private TickCursor tickCursor = new TickCursor();
	private DoubleList tickList = new DoubleList();

	/**
	 * Predefined steps.
	 */
	private final static double[] DOUBLE_STEPS = {1, 2, 5, 10};
	/**
	 * Geometric midpoints between neighbouring DOUBLE_STEPS (sqrt(1*2), sqrt(2*5), sqrt(5*10)). A
	 * mantissa below TRIPLE_STEPS[i] picks DOUBLE_STEPS[i], so DOUBLE_STEPS needs one entry more.
	 */
	private final static double[] TRIPLE_STEPS = {1.414214, 3.162278, 7.071068};

	AxisScale(ChartPlot axis) {
		super(axis);
	}

	/**
	 * Checks a user value and, on a logarithmic scale, turns it into a base-10 exponent rounded
	 * down or up. There a major step below 10, or any other value at or below zero, raises error
	 * 2. On a linear scale only a major step at or below zero does.
	 */
	private double convertValue(double x, boolean isMajor, boolean roundDown) throws F1Exception {
		if (logarithmic) {
			if (isMajor) {
				if (x < 10) {
					throw new F1Exception((short) 2);
				}
			} else if (x <= 0) {
				throw new F1Exception((short) 2);
			}
			if (logarithmic) {
				x = x > 0 ? Math.log(x) / DecimalMath.LN10 : 0;
			}
			return roundDown ? DecimalMath.floor(x) : DecimalMath.ceil(x);
		} else if (isMajor && x <= 0) {
			throw new F1Exception((short) 2);
		}
		if (logarithmic) {
			x = x > 0 ? Math.log(x) / DecimalMath.LN10 : 0;
		}
		return x;
	}

	/**
	 * Distance of d from org rounded up to a whole number of steps n, never negative; e.g. d=100,
	 * org=-20, n=25 gives 125.
	 */
	private double snapDown(double d, double org, double n) {
		d -= org;
		if (d < 0) {
			d = -d;
		}
		return n * (int) DecimalMath.ceil(d / n);
	}
	/**
	 * Rounds a number away from zero to a multiple of n.
	 */
	private double snapToStep(double d, double n, boolean isLarger) {
		// Zero stays zero. An exact multiple stays put when isLarger is false and moves one step
		// further out when it is true; e.g. d=6, n=2 gives 6 or 8, while d=7 gives 8 either way.
		double dn = 0;
		if (d != 0) {
			double s = 1;
			if (d < 0) {
				d = -d;
				s = -1;
			}
			d /= n;
			dn = (int) (d + 1);
			// A quotient just above a whole number, such as 3.00001, counts as exact.
			if (!isLarger && d + 1 - dn < 0.00002) {
				dn--;
			}
			dn *= n;
			if (s < 0) {
				dn = -dn;
			}
		}
		return dn;
	}

	/**
	 * Widens the step so the range holds at most 500 divisions; e.g. range 0..1000 with step 1
	 * becomes step 2.
	 */
	private double clampStep(double d, double min, double max) {
		double delta = max - min;
		if (delta / d > 500) {
			d = delta / 500;
		}
		return d;
	}

	public Obj clone(CopyInfo info) throws F1Exception {
		AxisScale series = new AxisScale(((ChartCopyInfo)info).axis);
		series.copy(this, info);
		return series;
	}
	/**
	 * Copies values from a given axis.
	 * @param source Axis from which values should be copied
	 */
	public void copyFrom(AxisScale source) {
		super.copyFrom(source);
		this.majorStep = source.majorStep;
		this.minorStep = source.minorStep;
		this.min = source.min;
		this.max = source.max;
		this.dataMin = source.dataMin;
		this.dataMax = source.dataMax;
		this.autoMin = source.autoMin;
		this.autoMax = source.autoMax;
		this.autoMajor = source.autoMajor;
		this.autoMinor = source.autoMinor;
		this.logarithmic = source.logarithmic;
		this.valuesCached = false;
		this.rangeValid = source.rangeValid;
	}

	public void copy(Obj source, CopyInfo info) throws F1Exception {
		copyFrom( (AxisScale) source);
	}
	/**
	 * @return always false.
	 */
	public boolean isValid() {
		return false;
	}
	/**
	 * Same as getMaxValue().
	 */
	public double getIntersection() {
		return getMaxValue();
	}
	/**
	 * Gets the current value of the scale, converted back from the logarithmic form when the scale is logarithmic.
	 * @return current scale value.
	 */
	public double getMaxValue() {
		// When selected, min or max is picked by hasData(). When active, the value in [min, max]
		// nearest zero is used, e.g. min=-5, max=10 gives 0. Otherwise the stored value is used.
		double d;
		if (super.selected) {
			d = hasData() ? min : max;
		} else if (super.active) {
			d = min > 0 ? min : (max < 0 ? max : 0);
		} else {
			d = super.value;
		}
		if (logarithmic) {
			// Logarithmic values are stored as exponents, truncated toward zero here. Exponents
			// 0..31 come from DecimalMath.POWERS_OF_TEN; others, including negatives, go through
			// Math.pow.
			int k = (int) d;
			d = (k & ~ 0x1f) == 0 ? DecimalMath.POWERS_OF_TEN[k] : Math.pow(10, k);
		}
		return d;
	}

	FormatOptions getFormatOf(int axis) {
		ChartModel2 chart = getPlotArea();
		if (chart.isPercent()) {
			return getContext().getPercentFormat();
		} else if (chart.getSeriesTotal() > 0) {
			ChartSeries series = chart.getSeries(0);
			if (series.getDataPointCount() > 0) {
				SeriesPoint point = series.getPointAt(0);
				return hasNoSeries() ? point.getLabel1() : point.getPrimaryLabel();
			}
		}
		return null;
	}
	/**
	 * Same as getLastIndex().
	 */
	public int getMajorDivisions() throws F1Exception {
		return getLastIndex();
	}

	public int getLastIndex() {
		// Number of major ticks minus one, as counted by the last layout.
		return tickCursor.autoCount - 1;
	}
	/**
	 * Gets the major step.
	 * @return step between primary divisions.
	 */
	public double getMajorUnit() throws F1Exception {
		double d = majorStep;
		if (logarithmic) {
			int k = (int) d;
			d = (k & ~ 0x1f) == 0 ? DecimalMath.POWERS_OF_TEN[k] : Math.pow(10, k);
		}
		return d;
	}
	/**
	 * Gets the maximum scale value.
	 * @return maximum axis value.
	 */
	public double getMaximum() throws F1Exception {
		double d = max;
		if (logarithmic) {
			int k = (int) d;
			d = (k & ~0x1f) == 0 ? DecimalMath.POWERS_OF_TEN[k] : Math.pow(10, k);
		}
		return d;
	}
	/**
	 * @return axis minimum value.
	 */
	public double getMinimum() throws F1Exception {
		double d = min;
		if (logarithmic) {
			int k = (int) d;
			d = (k & ~0x1f) == 0 ? DecimalMath.POWERS_OF_TEN[k] : Math.pow(10, k);
		}
		return d;
	}
	/**
	 * @return number of secondary divisions.
	 */
	public int getMinorDivisions() throws F1Exception {
		// On a logarithmic scale fixedCount holds ten slots per decade, not one per division.
		return tickCursor.fixedCount - 1;
	}
	/**
	 * Gets the minor step.
	 * @return step between secondary divisions.
	 */
	public double getMinorUnit() throws F1Exception {
		double d = minorStep;
		if (logarithmic) {
			int k = (int) d;
			d = (k & ~ 0x1f) == 0 ? DecimalMath.POWERS_OF_TEN[k] : Math.pow(10, k);
		}
		return d;
	}

	public DoubleList getLabelFormat() {
		return tickList;
	}

	/**
	 * Moves to the next tick and skips any whose value repeats the previous one; returns null once
	 * the count is used up.
	 */
	private TickCursor advanceTick() {
		if (++tickCursor.index < tickCursor.count()) {
			tickCursor = computeTick();
			return tickCursor.isDone() ? advanceTick() : tickCursor;
		}
		return null;
	}

	/**
	 * Maps d to its fraction of [min, max], e.g. min=0, max=10, d=2.5 gives 0.25. On a logarithmic
	 * scale d becomes an exponent first, with values at or below zero taken as 0. An empty or
	 * inverted range yields 0.
	 */
	public double scaleValue(double d, boolean clampValue) {
		double range = max - min;
		if (logarithmic) {
			d = d > 0 ? Math.log(d) / DecimalMath.LN10 : 0;
		}
		if (clampValue) {
			d = d < min ? min : (d > max ? max : d);
		}
		return range <= 0 ? 0 : (d - min) / range;
	}

	public int getColumnCount() {
		return 1;
	}

	public short getScaleType() {
		return 1;
	}

	/**
	 * Major ticks and linear minor ticks are min plus index steps. Logarithmic minor ticks split
	 * the index into decade (index / 10) and digit (index % 10). The decade's base power is cached
	 * in factor at digit 0, and the tick is (digit + 1)^minorStep times it. With minorStep 1,
	 * index 12 gives 3 × 10^(min + 1).
	 */
	private TickCursor computeTick() {
		TickCursor cursor = tickCursor;
		double val;
		if (!logarithmic || cursor.stepMode) {
			val = cursor.stepMode ? majorStep : minorStep;
			val = min + val * cursor.index;
			if (logarithmic) {
				int k = (int) val;
				val = (k & ~ 0x1f) == 0 ? DecimalMath.POWERS_OF_TEN[k] : Math.pow(10, k);
			}
			cursor.push(val);
		} else {
			int count = (int)(minorStep * (cursor.index / 10));
			int digit = cursor.index % 10;
			if (digit == 0) {
				val = min + count;
				if (logarithmic) {
					int k = (int) val;
					val = (k & ~ 0x1f) == 0 ? DecimalMath.POWERS_OF_TEN[k] : Math.pow(10, k);
				}
				cursor.factor = val;
			}
			// Digit 9 gives 10 × factor, the same value that digit 0 of the next decade yields;
			// advanceTick drops the repeat.
			val = Math.pow(digit + 1, minorStep);
			cursor.push(val * cursor.factor);
		}
		return cursor;
	}

	/**
	 * Defaults: range 0..1, major step 1, minor step 0.2 (five minor divisions per major),
	 * everything automatic.
	 */
	void reset2() {
		super.reset2();
		dataMin = 0;
		min = 0;
		dataMax = 1;
		max = 1;
		majorStep = 1;
		minorStep = 0.2;
		rangeValid = false;
		valuesCached = false;
		logarithmic = false;
		autoMinor = autoMajor = autoMax = autoMin = true;
	}

	void updateLayout(boolean force) {
		// Clearing the cache makes the next refresh() recompute the layout and tick values.
		valuesCached = false;
		super.updateLayout(force);
	}

	void refresh2() {
		updateRange();
		updateLayout(false);
	}

	boolean isAnyAuto() {
		return autoMin || autoMax || autoMajor || autoMinor;
	}

	/**
	 * Reports whether the major step is automatic, matching setStacked.
	 */
	public boolean isAutoMajorUnit() throws F1Exception {
		return autoMajor;
	}

	/**
	 * Reports whether the maximum is automatic, matching setReversed.
	 */
	public boolean isAutoMaximum() throws F1Exception {
		return autoMax;
	}

	/**
	 * Reports whether the minimum is automatic, matching setLogScale.
	 */
	public boolean isAutoMinimum() throws F1Exception {
		return autoMin;
	}

	/**
	 * Reports whether the minor step is automatic, matching setHidden.
	 */
	public boolean isAutoMinorUnit() throws F1Exception {
		return autoMinor;
	}

	public boolean isAutomatic() throws F1Exception {
		return autoMin && autoMax && autoMajor && autoMinor;
	}

	/**
	 * Reports whether the scale is logarithmic, matching setAutoScale.
	 */
	public boolean isLogarithmic() throws F1Exception {
		return logarithmic;
	}

	public boolean isTextual() {
		return autoMajor && !logarithmic;
	}
	/**
	 * Sets automatically the scale values based on the data range.
	 * @param div0 maximum amount of primary divisions on the scale.
	 */
	public void setIndex( int div0) {
		// Only automatic parts are recomputed. Fixed min, max or steps are kept, and the automatic
		// ends are snapped around them. Tick counts are refreshed either way.
		if (isAnyAuto()) {
			double div1 = min;
			double div2 = max;
			double steppri = majorStep;
			double stepsec = minorStep;
			double drmin = dataMin;
			double drmax = dataMax;
			boolean discreteAxis = autoMin && autoMax;
			boolean paddMin = !getPlotArea().isPercent();
			boolean splitAxis = paddMin && !hasData();
			boolean b4 = false;
			boolean b5 = false;
			if ( (splitAxis || paddMin) && discreteAxis && drmin != drmax) { //increase data range.
				if (drmin > 0 && drmax > 0) {
					// When data of one sign has extremes within 20% of each other, e.g. 100..110,
					// the axis starts near the data rather than at zero. The near end moves two
					// thirds of the spread away (100 becomes about 93.33). When hasData() is
					// false, the far end also gains 5% of the spread.
					if (drmin * 1.2000000000000002 >= drmax) { //if a little variation on the values happen.
						double val = drmax - drmin;
						if (splitAxis) {
							drmax += val * 0.049999999999997005;
							b4 = true;
						}
						if (paddMin) {
							drmin -= val * 0.666666666666667;
							b5 = true;
						}
					}
				} else if (drmin < 0 && drmax < 0) {
					double distmin = drmin < 0 ? -drmin : drmin;
					double distmax = drmax < 0 ? -drmax : drmax;
					if (distmax * 1.2000000000000002 >= distmin) {
						double val = drmax - drmin;
						if (splitAxis) {
							drmin -= val * 0.049999999999997005;
							b5 = true;
						}
						if (paddMin) {
							drmax += val * 0.666666666666667;
							b4 = true;
						}
					}
				}
			}
			// Otherwise each end is stretched to include zero. With splitAxis, an end already
			// beyond zero is widened by 5%.
			if (!b5) {
				if (drmin > 0) {
					drmin = 0;
				} else {
					if (splitAxis) {
						drmin *= 1.049999999999997;
					}
				}
			}
			if (!b4) {
				if (drmax < 0) {
					drmax = 0;
				} else {
					if (splitAxis) {
						drmax *= 1.049999999999997;
					}
				}
			}
			// A zero span would give a zero step and a log of zero below.
			if (drmin == drmax) {
				drmax += 1;
			}
			int i1;
			// Tries div0 divisions first, then fewer on each pass, until the snapped range fits in
			// div0 steps.
			for (i1 = div0; i1 > 0; i1--) {
				if (autoMajor) {
					double d2 = autoMax ? drmax : max;
					double d3 = autoMin ? drmin : min;
					double x1 = d2 - d3;
					if (x1 < 0) {
						x1 = -x1;
					}
					x1 /= i1;
					int k = (int) (Math.log(x1) / DecimalMath.LN10); //decimal exponent of the step
					if (x1 < 1) { //truncation rounds toward zero for values below 1.
						k--;
					}
					// Negative exponents fail the 0..31 mask and go through Math.pow. E.g. span
					// 110 over 10 divisions gives a raw step of 11 = 1.1 × 10^1; 1.1 is below
					// 1.414, so the step is 10. A raw step of 0.3 gives k = -1 and mantissa 3,
					// below 3.162, so the step is 0.2.
					double val = (k & ~ 0x1f) == 0 ? DecimalMath.POWERS_OF_TEN[k] : Math.pow(10, k);
					double x0 = x1 / val;
					int i2;
					for (i2 = 0; i2 < TRIPLE_STEPS.length && x0 >= TRIPLE_STEPS[i2]; i2++) {
					}
					val *= DOUBLE_STEPS[i2];
					steppri = val;
					if (!autoMinor) {
// major step must be >= minor step
						steppri = Math.max(steppri, stepsec);
					}
				}
				if (autoMin) {
					// With splitAxis, an end already on a step boundary is pushed one step further
					// out.
					div1 = snapToStep(drmin, steppri, splitAxis);
					if (!autoMax) { //if the user setup the division and is not automatic.
						// The fixed max keeps its place and the min moves down so the span is a
						// whole number of steps; e.g. max 100, snapped min -20, step 25 gives min
						// -25.
						div1 = div2 - snapDown(div2, div1, steppri);
					}
				}
				if (autoMax) {
					div2 = snapToStep(drmax, steppri, splitAxis);
					if (!autoMin) { //if the user have setup the division and it is not automatic.
						div2 = div1 + snapDown(div2, div1, steppri);
					}
				}
// MIN >= MAX?
				if (div1 >= div2) {
					div1 = div2 - steppri; // MIN = MAX - STEP PRI
				}
				// A fixed major step cannot change, so one pass is enough.
				if (!autoMajor || (div2 - div1) / steppri <= div0) {
					break;
				}
			}
// fix step if max value was hit
			if (i1 <= 1) {
				// Ending at one division or none makes the whole span a single major step.
				steppri = div2 - div1;
			}
			if (autoMinor) {
				stepsec = steppri / 5; // standard length of secondary division = primary division / 5
			} else {
				// A fixed minor step may not exceed the major step.
				stepsec = Math.min(steppri, stepsec);
			}
// clamp step to max div
			steppri = clampStep(steppri, div1, div2);
			stepsec = clampStep(stepsec, div1, div2);
			min = div1;
			max = div2;
			majorStep = steppri;
			minorStep = stepsec;
		}
		// The 0.00002 tolerance keeps a quotient like 4.99999 from losing a tick; e.g. range 0..10
		// with step 2 gives 6 major ticks.
		tickCursor.autoCount = (int) ( (max - min) / majorStep + 0.00002) + 1;
		tickCursor.fixedCount = (int) ( (max - min) / minorStep + 0.00002) + 1;
	}

	/**
	 * Logarithmic layout in base-10 exponents. The range always includes exponent 0, automatic
	 * ends fall on whole decades, and an automatic major step is one decade.
	 */
	private void layoutSimple() {
		if (isAnyAuto()) {
			double mn = min;
			double mx = max;
			double major = majorStep;
			double minor = minorStep;
			double drmin = dataMin;
			if (logarithmic) {
				drmin = drmin > 0 ? Math.log(drmin) / DecimalMath.LN10 : 0;
			}
			double drmax = dataMax;
			if (logarithmic) {
				drmax = drmax > 0 ? Math.log(drmax) / DecimalMath.LN10 : 0;
			}
			if (drmin > drmax) {
				double x1 = drmin;
				drmin = drmax;
				drmax = x1;
			}
			if (drmin > 0) {
				drmin = 0;
			}
			if (drmax < 0) {
				drmax = 0;
			}
			if (drmin == drmax) {
				drmax += 1;
			}

			if (autoMajor) {
				major = 1;
			}
			if (autoMin) {
				mn = DecimalMath.floor(drmin);
				if (!autoMax) {
					mn = mx - major * DecimalMath.ceil( (mx - mn) / major);
				}
			}
			if (autoMax) {
				mx = DecimalMath.ceil(drmax);
				if (!autoMin) {
					mx = mn + major * DecimalMath.ceil( (mx - mn) / major);
				}
			}
			// With both ends automatic, the span is made a whole number of major steps.
			if (autoMin && autoMax) {
				mx = mn + major * DecimalMath.ceil( (mx - mn) / major);
			}
			if (autoMinor) {
				minor = major;
			}
			min = mn;
			max = mx;
			majorStep = major;
			minorStep = minor;
		}
		tickCursor.autoCount = (int) ( (max - min) / majorStep + 0.00002) + 1;
		// Ten minor slots per minor step, matching the index / 10 and index % 10 split in
		// computeTick.
		tickCursor.fixedCount = (int) ( (max - min) / minorStep) * 10;
	}
	/**
	 * Sets whether the major step is calculated automatically.
	 * @param value - true to calculate the major step automatically.
	 */
	public void setAutoMajorUnit(boolean value) throws F1Exception {
		if (autoMajor != value) {
			autoMajor = value;
			// Switching off keeps the last computed major step; only switching on recomputes.
			if (value) {
				refresh2();
			}
		}
	}
	/**
	 * Sets whether the maximum value is calculated automatically.
	 * @param value - true to calculate the maximum value automatically.
	 */
	public void setAutoMaximum(boolean value) throws F1Exception {
		if (autoMax != value) {
			autoMax = value;
			if (value) {
				refresh2();
			}
		}
	}
	/**
	 * Sets whether the minimum value is calculated automatically.
	 * @param value - true to calculate the minimum value automatically.
	 */
	public void setAutoMinimum(boolean value) throws F1Exception {
		if (autoMin != value) {
			autoMin = value;
			if (value) {
				refresh2();
			}
		}
	}
	/**
	 * Sets whether the minor step is calculated automatically.
	 * @param value - true to calculate the minor step automatically.
	 */
	public void setAutoMinorUnit(boolean value) throws F1Exception {
		if (autoMinor != value) {
			autoMinor = value;
			if (value) {
				refresh2();
			}
		}
	}
	/**
	 * Sets whether the minimum, maximum, major step and minor step are all calculated automatically.
	 * @param value - true to calculate all of them automatically.
	 */
	public void setAutomatic(boolean value) throws F1Exception {
		if (isAutomatic() != value) {
			autoMax = autoMin = autoMajor = autoMinor = value;
			// Switching off leaves the last computed values as fixed settings.
			if (value) {
				refresh2();
			}
		}
	}
	/**
	 * Sets whether the scale is logarithmic.
	 * @param value  - true for a logarithmic scale.
	 */
	public void setLogarithmic(boolean value) throws F1Exception {
		if (logarithmic != value) {
			logarithmic = value;
			// The new mode takes effect at the next refresh().
			updateLayout(false);
		}
	}
	/**
	 * Sets the number of primary divisions on the scale.
	 * @param value - the number of primary divisions on the scale.
	 */
	public void setMajorDivisions(int value) throws F1Exception {
		// Turns 1..500 divisions into a major step, e.g. range 0..100 with 4 gives 25. Ignored
		// when everything is automatic, and setMinimum also ignores it while the major step is
		// automatic.
		if (value < 1 || value > 500) {
			throw new F1Exception((short) 2);
		}
		if (!isAutomatic()) {
			if (logarithmic) {
				// min and max are already exponents, so the step is one too, rounded down.
				if (!autoMajor) {
					double d = DecimalMath.floor( (max - min) / value);
					if (d < 1) {
						throw new F1Exception((short) 2);
					}
					if (majorStep != d) {
						majorStep = d;
						updateLayout(false);
					}
				}
			} else {
				setMajorUnit( (max - min) / value);
			}
		}
	}

	/**
	 * Sets the major step only while it is not automatic; a logarithmic step is stored as its
	 * exponent rounded down.
	 */
	public void setMajorUnit(double d) throws F1Exception {
		if (!autoMajor) {
			d = convertValue(d, true, true);
			if (majorStep != d) {
				majorStep = d;
				updateLayout(false);
			}
		}
	}

	/**
	 * Returns whether max changed and leaves the layout update to the caller. A logarithmic max
	 * rounds up to a whole exponent, while setMinValue rounds down.
	 */
	public boolean setMaxValue(double d) throws F1Exception {
		d = convertValue(d, false, false);
		if (max != d) {
			max = d;
			return true;
		}
		return false;
	}

	/**
	 * Rejects min >= max before any conversion and sets only the ends that are not automatic. The
	 * layout is updated once if either end changed.
	 */
	public void setValueRange(double min, double max) throws F1Exception {
		if (min >= max) {
			throw new F1Exception((short) 2);
		}
		boolean result = false;
		if (!autoMin) {
			result |= setMinValue(min);
		}
		if (!autoMax) {
			result |= setMaxValue(max);
		}
		if (result) {
			updateLayout(false);
		}
	}

	public boolean setMinValue(double d) throws F1Exception {
		d = convertValue(d, false, true);
		if (min != d) {
			min = d;
			return true;
		}
		return false;
	}
	/**
	 * Sets the number of secondary divisions on the scale.
	 * @param value - the number of secondary divisions on the scale.
	 */
	public void setMinorDivisions(int value) throws F1Exception {
		// Same as setEnd, but for the minor step, via setMaximum.
		if (value < 1 || value > 500) {
			throw new F1Exception((short) 2);
		}
		if (!isAutomatic()) {
			setMinorUnit( (max - min) / value);
		}
	}

	public void setMinorUnit(double d) throws F1Exception {
		if (!autoMinor) {
			d = convertValue(d, true, true);
			if (minorStep != d) {
				minorStep = d;
				updateLayout(false);
			}
		}
	}

	/**
	 * With selected false, d is stored as the fixed value. With selected true, only active is
	 * flagged, and getMaxValue then uses the value in range nearest zero.
	 */
	public void setIntersection(double d, boolean selected) throws F1Exception {
		boolean result = false;
		if (!selected) {
			double dd = convertValue(d, false, true);
			if (super.value != dd) {
				super.value = dd;
				result = true;
			}
		}
		if (super.active != selected) {
			super.active = selected;
			result = true;
		}
		if (result) {
			updateLayout(false);
		}
	}

	void updateBounds() {
		rangeValid = valuesCached = false;
		updateRange();
		refresh();
	}

	/**
	 * Fetches data limits only when an end is automatic and the cached range is stale. Limits are
	 * chart-wide when there are no series, otherwise taken for the owner's axis index.
	 */
	private void updateRange() {
		if (!rangeValid && (autoMin || autoMax)) {
			ChartModel2 chart = getPlotArea();
			if (hasNoSeries()) {
				dataMin = chart.getXExtreme(true);
				dataMax = chart.getXExtreme(false);
			} else {
				int index = super.owner.getAxisIndex();
				dataMin = chart.getYExtreme(index, true);
				dataMax = chart.getYExtreme(index, false);
			}
			rangeValid = true;
			valuesCached = false;
			refresh();
		}
	}

	/**
	 * Fills the cells with major tick values, reusing cells and trimming extras. Minor ticks go
	 * into tickList only when minor gridlines or ticks show.
	 */
	public void reset() { // axis points
		TickCursor cursor = tickCursor;
		int index = 0;
		cursor.restart(true);
		cursor = cursor.count() > 0 ? computeTick() : null;
		while (cursor != null) {
			// Grows by one cell once the existing ones are used up.
			if (index == count) {
				add(new CellValue());
			}
			CellValue value = getPoint(index++);
			value.type = 1;
			value.number = cursor.value;
			cursor = advanceTick();
		}
		setSize(index, false);
		if (super.owner.minorGridlines.isVisible() || super.owner.minorTicks.isCustom()) {
			tickList.ensureCapacity(0, false);
			tickCursor.restart(false);
			cursor = tickCursor.count() > 0 ? computeTick() : null;
			while (cursor != null) {
				tickList.add(cursor.value);
				cursor = advanceTick();
			}
		} else {
			tickList.clear();
		}
	}

	/**
	 * Linear scales aim for at most 10 major divisions.
	 */
	public void refresh() { // axis scale
		if (!valuesCached) {
			if (logarithmic) {
				layoutSimple();
			} else {
				setIndex( 10);
			}
			reset();
			valuesCached = true;
		}
	}

}
