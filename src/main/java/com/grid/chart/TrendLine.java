package com.grid.chart;

import com.f1j.math.DecimalMath;
import com.f1j.paint.AlignUtil;
import com.f1j.paint.Brush;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Grid;
import com.zenvarix.util.Obj;

public class TrendLine extends FormattableBase implements TimeAxisOptions, ChartSeriesModel2
{
	/**
	 * NaN means an automatic intercept. getIntercept then reports 0, and applyIntercept fits with
	 * an intercept column instead of shifting the data.
	 */
	public double				interceptValue;
	/**
	 * Forecast amounts, which the setters keep non-negative. fillForecastX uses them only when
	 * hasCurve is true, capped by the primary series' default max and min.
	 */
	public double				forwardExtension;
	public double				backwardExtension;
	public boolean				displayEquation;
	public boolean				displayRSquared;
	public short				period;
	public short				order;
	/**
	 * Values -1 to 3 select a regression in getLabel and 4 a moving average. Types 2 and 3 take
	 * logarithms of x, and types 1 and 3 fit the logarithm of y.
	 */
	public short				type;
	private ChartSeries			series;
	private BaseFormat			labelText;
	private boolean				autoName;

	TrendLine(final ChartSeries series)
	{
		this.series = series;
		this.labelText = new BaseFormat();
	}

	@Override
	public Obj clone(final CopyInfo ci) throws F1Exception
	{
		final TrendLine tl = new TrendLine(((ChartCopyInfo) ci).dataSeries);
		tl.copy(this, ci);
		return tl;
	}

	/**
	 * Takes the line format from the given series.
	 */
	public void bindSeries(final ChartSeries series)
	{
		// Reads the line format of the series passed in, not of the series field. The format must
		// be a ChartElement, or the cast fails.
		super.fill.copyFrom(series.seriesFormat.lineFormat);
	}

	public void copyFrom(final TrendLine other)
	{
		super.copyFrom(other);
		this.labelText.copyFrom(other.labelText);
		this.autoName = other.autoName;
		this.displayEquation = other.displayEquation;
		this.displayRSquared = other.displayRSquared;
		this.interceptValue = other.interceptValue;
		this.forwardExtension = other.forwardExtension;
		this.backwardExtension = other.backwardExtension;
		this.period = other.period;
		this.order = other.order;
		this.type = other.type;
	}

	@Override
	public void copy(final Obj other, final CopyInfo ci) throws F1Exception
	{
		copyFrom((TrendLine) other);
	}

	/**
	 * Builds one row per point holding x, x², and so on up to order columns when the type is 0, or
	 * a single column otherwise. x is the point's raw base value on special-type charts, else its
	 * 1-based position; with order 3 the second point gives 2, 4, 8.
	 */
	private void fillXPowers(final Grid auxGrid)
	{
		final int count = this.series.getDataPointCount();
		final short order = isLinear() ? this.order : 1;
		auxGrid.setSize(count, order);
		CellValue cell;
		final boolean pub = getChartModel().isSpecialType();
		for (int i = 0; i < count; i++)
		{
			double x = pub ? this.series.getPointAt(i).getRawBaseValue() : i + 1;
			for (int j = 0; j < order; j++)
			{
				cell = auxGrid.getCell(i, j);
				double v = Math.pow(x, j + 1);
				cell.type = 1;
				cell.number = v;
			}
		}
	}

	/**
	 * Fills count rows of evenly spaced x from sv to ev, raised to powers as in fillXPowers, with
	 * b − 1 extra samples between neighbouring points. For example, 5 points with no extension and
	 * b = 2 give count (5 − 1) × 2 + 1 = 9 and d = 0.5, so x runs 1, 1.5, …, 5.
	 */
	private void fillForecastX(final Grid auxGrid, final int b,
		final boolean pub)
	{
		int pointCount = this.series.getDataPointCount();
		int count = pointCount;
		final short order = isLinear() ? this.order : 1;
		double sv = pub ? this.series.computeExtreme(true) : 1;
		double ev = pub ? this.series.computeExtreme(false) : pointCount;
		if (hasCurve())
		{
			final AbstractChartSeries dataSeries = getSheetModel().getPrimarySeries();
			if (this.backwardExtension != 0)
			{
				double extension = Math.min(dataSeries.getDefaultMin(),
					this.backwardExtension);
				count += extension;
				sv -= extension;
			}
			if (this.forwardExtension != 0)
			{
				double extension = Math.min(dataSeries.getDefaultMax(),
					this.forwardExtension);
				count += extension;
				ev += extension;
			}
		}
		count = (count - 1) * b + 1;
		auxGrid.setSize(count, order);
		// getLabel requires at least two points, so with b of 1 or more count is at least 2 and
		// the divisor is non-zero.
		double d = (ev - sv) / (count - 1);
		CellValue cell;
		for (int i = 0; i < count; i++)
		{
			double x = sv + i * d;
			for (int j = 0; j < order; j++)
			{
				cell = auxGrid.getCell(i, j);
				double v = Math.pow(x, j + 1);
				cell.type = 1;
				cell.number = v;
			}
		}
	}

	private Grid fillXValues(final Grid auxGrid)
	{
		final int count = this.series.getDataPointCount();
		auxGrid.setSize(count, 1);
		CellValue cell;
		double v;
		for (int i = 0; i < count; i++)
		{
			cell = auxGrid.getCell(i, 0);
			v = this.series.getPointAt(i).getRawPrimaryValue();
			cell.type = 1;
			cell.number = v;
		}
		return auxGrid;
	}

	@Override
	public int getPrecision()
	{
		return 30;
	}

	@Override
	public int getCount()
	{
		return -1;
	}

	@Override
	public int getLabelCount()
	{
		return 0;
	}

	public Brush getBrush()
	{
		return null;
	}

	DefaultChartEngine getChartModel()
	{
		return this.series.getChart();
	}

	public double getForecastForward()
	{
		return this.forwardExtension;
	}

	public double getForecastBackward()
	{
		return this.backwardExtension;
	}

	public int getIndex()
	{
		return this.series.points.indexOf(this);
	}

	public double getIntercept()
	{
		return isAutomaticIntercept() ? 0 : this.interceptValue;
	}

	ItemList getChartModel2()
	{
		return this.series.getChart().legend;
	}

	/**
	 * Copies the label characters into the caller's buffer and allocates a new array only when the
	 * existing one is too short. The length is always set, so an empty label leaves the buffer
	 * logically empty.
	 */
	public FormatBuffer formatText(final FormatBuffer text)
	{
		// Format.
		final BaseFormat format = this.labelText;
		final char[] arr = format.chars;
		final int len = format.length;
		// Write.
		text.length = len;
		if (len > text.chars.length)
		{
			text.chars = new char[len];
		}
		if (len != 0)
		{
			Obj.arraycopy(arr, 0, text.chars, 0, len);
		}
		return text;
	}

	public AlignUtil getTextFormat()
	{
		return getChartModel2().getAlignment();
	}

	public MarkerProperties getMarker()
	{
		return null;
	}

	public String getText()
	{
		return this.labelText.toString();
	}

	public int getOrder()
	{
		return this.order;
	}

	public int getPeriod()
	{
		return this.period;
	}

	ChartModel2 getSheetModel()
	{
		return this.series.chart;
	}

	/**
	 * Returns null with fewer than two points or when the fit fails, otherwise the engine's aux
	 * cache list filled with trend points. Type -1 ignores b and samples with 1.
	 */
	public PieSliceList getLabel(final int b)
	{
		if (this.series.getDataPointCount() > 1)
		{
			final DefaultChartEngine box = getChartModel();
			final Grid[] auxBuffers = box.getAuxBuffers();
			final boolean pub = box.isSpecialType();
			boolean wipePoints = false;
			CellValue cell;
			switch (this.type)
			{
				// Types -1, 0 and 1 subtract a fixed intercept from y before fitting and add it
				// back to the fitted values. After forecast, slot 1 is refilled with forecast x
				// spanning the series' computeExtreme range.
				case -1 :
					fillXValues(auxBuffers[0]);
					applyIntercept(auxBuffers, true);
					fillXPowers(auxBuffers[1]);
					fillForecastX(auxBuffers[2], 1, pub);
					if (!forecast(auxBuffers, 4, false)) return null;
					applyIntercept(auxBuffers, false);
					fillForecastX(auxBuffers[1], 1, true);
					break;
				case 0 :
					fillXValues(auxBuffers[0]);
					applyIntercept(auxBuffers, true);
					fillXPowers(auxBuffers[1]);
					fillForecastX(auxBuffers[2], b, pub);
					if (!forecast(auxBuffers, 4, false)) return null;
					applyIntercept(auxBuffers, false);
					fillForecastX(auxBuffers[1], b, true);
					break;
				case 1 :
					fillXValues(auxBuffers[0]);
					applyIntercept(auxBuffers, true);
					fillXPowers(auxBuffers[1]);
					fillForecastX(auxBuffers[2], b, pub);
					if (!forecast(auxBuffers, 4, true)) return null;
					applyIntercept(auxBuffers, false);
					fillForecastX(auxBuffers[1], b, true);
					break;
				case 2 :
					fillXValues(auxBuffers[0]);
					fillXPowers(auxBuffers[1]);
					// Types 2 and 3 take logarithms of both the fitting x and the forecast x. They
					// never call applyIntercept, so a fixed intercept has no effect, and forecast
					// always fits them with an intercept.
					takeLogs(auxBuffers[1]);
					fillForecastX(auxBuffers[2], b, pub);
					takeLogs(auxBuffers[2]);
					if (!forecast(auxBuffers, 3, false)) return null;
					fillForecastX(auxBuffers[1], b, true);
					break;
				case 3 :
					fillXValues(auxBuffers[0]);
					fillXPowers(auxBuffers[1]);
					takeLogs(auxBuffers[1]);
					fillForecastX(auxBuffers[2], b, pub);
					takeLogs(auxBuffers[2]);
					if (!forecast(auxBuffers, 3, true)) return null;
					fillForecastX(auxBuffers[1], b, true);
					break;
				case 4 :
					// the same array -> write and read
					final Grid grid1 = fillXValues(auxBuffers[0]);
					int count = grid1.getRowCount();
					double w;
					double sum = 0;
					// Keeps a sliding sum over period values. Once i reaches period, the average
					// of the window ending at row i − 1 is written into row i − period after that
					// row's old value has been subtracted. With period 3, the values 2, 4, 6, 8
					// become 4, 6.
					for (int i = 1; i <= count; i++)
					{
						sum += grid1.getCell(i - 1, 0).number;
						if (i >= this.period)
						{
							w = sum / this.period;
							final CellValue transCell = grid1.getCell(i - this.period, 0);
							sum -= transCell.number;
							transCell.type = 1;
							transCell.number = w;
						}
					}
					// Keeps only the count − period + 1 averages; each one's x is the index or
					// base value of the last point in its window.
					final int iStart = this.period - 1;
					count = count - iStart;
					grid1.setSize(count, 1);
					auxBuffers[1].setSize(count, 1);
					final Grid targetGrid = auxBuffers[1];
					for (int i = 0; i < count; i++)
					{
						cell = targetGrid
							.getCell(i, 0);
						w = pub ? this.series.getPointAt(i + iStart).getRawBaseValue()
							: i + iStart;
						cell.type = 1;
						cell.number = w;
					}
					wipePoints = !pub;
					break;
				default :
					break;
			}
		
			// After forecast swaps the slots, slot 0 holds the y values to plot and slot 1 the
			// matching x positions; type 4 fills the same slots directly.
			Grid trendline = auxBuffers[0];
			final Grid forecastX = auxBuffers[1];
			int count;
			final PieSliceList points = getChartModel().getAuxCache();
			count = trendline.getRowCount();
			if (wipePoints)
			{
				points.setSize(0, false);
				for (int i = 0; i < count; i++)
				{
					final SeriesPoint point = this.series
						.getPointAt((int) forecastX.getCell(i, 0).number);
					if (point.isHighlighted())
						points.addSlice(point.getSeriesOrder(),
							trendline.getCell(i, 0).number);
				}
			}
			else
			{
				points.setSize(count, true);
				for (int i = 0; i < count; i++)
				{
					final PieSlice point = points.getSlice(i);
					point.setStart(forecastX
						.getCell(i, 0).number);
					point.setValue(trendline.getCell(i, 0).number);
				}
			}
			return points;
		}
		return null;
	}

	public int getSeriesIndex()
	{
		return this.series.getSeriesIndex();
	}

	public short getType()
	{
		return this.type;
	}

	double getExtension(final boolean forward)
	{
		if (hasCurve())
		{
			// forward = true yields forwardExtension, the amount added past the end value in
			// fillForecastX.
			return forward ? this.forwardExtension : this.backwardExtension;
		}
		else
		{
			return 0;
		}
	}

	void setRed()
	{
		super.fill.setDefaults(true);
		this.displayRSquared = false;
		this.displayEquation = false;
		this.interceptValue = Double.NaN;
		this.forwardExtension = this.backwardExtension = 0;
		this.period = this.order = 2;
		this.type = -1;
		this.autoName = true;
		updateLabel();
	}

	void onChanged()
	{
		update(false, false, false);
	}

	void update(final boolean cleanupData, final boolean invalidateAllScales,
		final boolean autoName)
	{
		if (invalidateAllScales)
		{
			this.series.invalidateScales();
		}
		if (autoName)
		{
			updateLabel();
		}
		this.series.markDirty(cleanupData);
	}

	public boolean isAutomaticIntercept()
	{
		return Double
			.isNaN(this.interceptValue);
	}

	public boolean isAutomaticText()
	{
		return this.autoName;
	}

	public boolean isDefault()
	{
		return super.fill.isDefault();
	}

	public boolean isAutomaticPeriod()
	{
		return this.displayEquation;
	}

	public boolean isAutomaticOrder()
	{
		return this.displayRSquared;
	}

	public boolean isLineStyle()
	{
		return true;
	}

	public boolean isActive()
	{
		return true;
	}

	/**
	 * Solves the least-squares fit in place with DecimalMath. Observed values in slot 0 are laid
	 * out as rows, and slot 1 (the x powers) gains a column of ones when useIntercept is set. With
	 * isNonlinear the observations are replaced by their logarithms. The coefficients end in row 0
	 * of slot 0 with the intercept last; the method returns false when decompose reports failure.
	 */
	private boolean fitRegression(final Grid[] auxGrids,
		final boolean useIntercept, final boolean isNonlinear)
	{
		CellValue tmpCell;
		final Grid xValues = auxGrids[0];
		final Grid yValues = auxGrids[1];
		final int m = xValues.getRowCount();
		final int n = xValues.getColumnCount();
		xValues.setSize(3, n * m);
		CellValue[] sourceRow = xValues.getRow(0);
		for (int r = 0; r < m; r++)
		{
			sourceRow[r * n].assign(xValues.getCell(r, 0));
		}
		// copy row 0 into row 2
		sourceRow = xValues.cells[0];
		CellValue[] targetRow = xValues.cells[2];
		for (int i = n * m; i-- > 0;)
		{
			targetRow[i].assign(sourceRow[i]);
		}
		int cols = yValues.getColumnCount();
		yValues.getRowCount();
		final int size = m * n;
		if (useIntercept)
		{
			// extra column of ones for the intercept
			yValues.setSize(size, cols + 1);
			for (int k = 0; k < size; k++)
			{
				tmpCell = yValues.getCell(k, cols);
				tmpCell.type = 1;
				tmpCell.number = 1;
			}
			cols++;
		}
		final int offset = size + cols + 2;
		yValues.setSize(offset + size, cols);
		yValues.setSize(size, cols);
		for (int k = 0; k < size; k++)
		{
			tmpCell = xValues.getCell(2, k);
			if (isNonlinear)
			{
				if (tmpCell.number <= 0) return false;
				tmpCell.number = Math.log(tmpCell.number);
			}
			sourceRow = yValues.getRow(k);
			targetRow = yValues.getRow(k + offset);
			for (int l = 0; l < cols; l++)
			{
				targetRow[l].assign(sourceRow[l]);
			}
		}
		if (DecimalMath.decompose(yValues) != 0) return false;
		// values below 1e-12 of the largest one count as zero
		double mx = 0.0, v;
		sourceRow = yValues.getRow(size);
		for (int l = 0; l < cols; l++)
		{
			v = Math.abs(sourceRow[l].number);
			if (v > mx) mx = v;
		}
		mx = mx * 1e-12;
		for (int l = 0; l < cols; l++)
		{
			if (Math.abs(sourceRow[l].number) < mx)
				sourceRow[l].number = 0.0;
		}
		DecimalMath.solve(yValues, xValues);
		if (!useIntercept) cols++;
		xValues.setSize(1, cols);

		// Without an intercept a zero is stored in the extra last column, so forecast always finds
		// an intercept at index cols − 1.
		if (!useIntercept)
		{
			tmpCell = xValues.getCell(0, cols - 1);
			tmpCell.type = 1;
			tmpCell.number = 0.0;
		}

		// reverse the order of all but the last coefficient
		sourceRow = xValues.getRow(0);
		// forecast reads the coefficient for column j at k − (j + 1). With order 3, the solved row
		// a1, a2, a3, c becomes a3, a2, a1, c, so column 0 (x) meets a1 at index 2.
		for (int hi = cols - 2, lo = 0; lo < hi; hi--, lo++)
		{
			tmpCell = sourceRow[hi];
			sourceRow[hi] = sourceRow[lo];
			sourceRow[lo] = tmpCell;
		}
		if (isNonlinear)
		{
			for (int l = 0; l < cols; l++)
			{
				tmpCell = xValues.getCell(0, l);
				tmpCell.number = Math.exp(tmpCell.number);
			}
		}
		return true;
	}

	public void setAutomaticPeriod(final boolean reversed)
	{
		if (this.displayEquation != reversed)
		{
			this.displayEquation = reversed;
			update(false, false, false);
		}
	}

	public void setAutomaticOrder(final boolean show)
	{
		if (this.displayRSquared != show)
		{
			this.displayRSquared = show;
			update(false, false, false);
		}
	}

	public void setForecastForward(final double min) throws F1Exception
	{
		// Written as !(min >= 0) so that NaN is rejected along with negatives.
		if (!(min >= 0))
			throw new F1Exception((short) 2);
		if (this.forwardExtension != min)
		{
			this.forwardExtension = min;
			update(true, true, false);
		}
	}

	public void setForecastBackward(final double max) throws F1Exception
	{
		if (!(max >= 0))
			throw new F1Exception((short) 2);
		if (this.backwardExtension != max)
		{
			this.backwardExtension = max;
			update(true, true, false);
		}
	}

	/**
	 * fixed = true stores NaN, which selects the automatic intercept and ignores min; because NaN
	 * never equals NaN, that case always reaches update.
	 */
	public void setIntercept(double min, final boolean fixed)
		throws F1Exception
	{
		if (fixed)
		{
			min = Double.NaN;
		}
		if (this.interceptValue != min)
		{
			this.interceptValue = min;
			update(false, true, false);
		}
	}

	/**
	 * With isDynamic the stored text is left alone, and the update call rebuilds it through
	 * updateLabel; otherwise the given text is kept and updateLabel does nothing.
	 */
	public void setText(final String format, final boolean isDynamic)
	{
		this.autoName = isDynamic;
		if (!isDynamic)
		{
			this.labelText.setText(format);
		}
		update(false, false, true);
	}

	public void setOrder(final int precision) throws F1Exception
	{
		if (precision >= 2 && precision <= 6)
		{
			if (this.order != precision)
			{
				this.order = (short) precision;
				update(false, true, false);
			}
		}
		else
			throw new F1Exception((short) 2);
	}

	public void setPeriod(final int stepCount) throws F1Exception
	{
		if (stepCount >= 2 && stepCount < this.series.getDataPointCount())
		{
			if (this.period != stepCount)
			{
				this.period = (short) stepCount;
				update(false, false, true);
			}
		}
		else
			throw new F1Exception((short) 2);
	}

	public void setType(final short type) throws F1Exception
	{
		if (type >= -1 && type <= 4)
		{
			if (this.type != type)
			{
				this.type = type;
				update(false, true, true);
			}
		}
		else
			throw new F1Exception((short) 2);
	}

	/**
	 * With up = true, runs before fitting and stores in slot 3 a 1×1 flag, 1 for an automatic
	 * intercept and 0 for a fixed one, which forecast reads. A fixed non-zero intercept is
	 * subtracted from each y and later added back to the fitted values: with intercept 2, y = 5 is
	 * fitted as 3.
	 */
	private void applyIntercept(final Grid[] auxBuffers, final boolean up)
	{
		final boolean isFixed = isAutomaticIntercept();
		if (up)
		{
			auxBuffers[3].setSize(1, 1);
			final CellValue db = auxBuffers[3].getCell(0, 0);
			db.type = 3;
			db.number = isFixed ? 1 : 0;
		}
		if (!isFixed && this.interceptValue != 0)
		{
			final Grid sx = auxBuffers[0];
			final int count = sx.getRowCount();
			double v;
			CellValue val;
			for (int i = 0; i < count; i++)
			{
				val = sx.getCell(i, 0);
				v = val.number + (up ? -this.interceptValue : this.interceptValue);
				val.type = 1;
				val.number = v;
			}
		}
	}

	private void takeLogs(final Grid grid)
	{
		final int count = grid.getRowCount();
		double v;
		CellValue c;
		for (int l = 0; l < count; l++)
		{
			c = grid.getCell(l, 0);
			v = Math.log(c.number);
			c.type = 1;
			c.number = v;
		}
	}

	/**
	 * Fits, then evaluates the coefficients at each row of slot 2. Slot 0 ends up holding the
	 * fitted y values in the former slot 1 grid, and slot 1 holds the coefficient row. In the
	 * linear case y = Σ aⱼxⱼ + c, so a = 2 and c = 1 at x = 3 give 7. With polynomial true y = c·Π
	 * aⱼ^xⱼ, so a = 2 and c = 3 at x = 3 give 24.
	 */
	private boolean forecast(final Grid[] auxBuffers, final int logScale,
		final boolean polynomial)
	{
		final Grid values = auxBuffers[0];
		final Grid temp = auxBuffers[1];
		final Grid grid = auxBuffers[2];
		final Grid u = auxBuffers[3];
		final boolean withIntercept = logScale == 4 ? (u.getCell(0, 0).number != 0)
			: true;
		if (!fitRegression(auxBuffers, withIntercept, polynomial)) return false;
		final Grid trendline = temp;
		final Grid forecastX = grid;
		Grid switchGrid = new Grid();
		switchGrid = values;
		auxBuffers[0] = trendline;
		auxBuffers[1] = switchGrid;
		final int count = forecastX.getRowCount();
		CellValue val;
		double y;
		trendline.setSize(count, 1);
		val = null;
		CellValue[] row = switchGrid.getRow(0);
		int k = switchGrid.getColumnCount() - 1;
		for (int i = 0; i < count; i++)
		{
			if (polynomial)
			{
				y = 1;
				for (int j = 0; j < k; j++)
				{
					y *= Math.pow((val = row[k - (j + 1)]).number,
						(val = forecastX.getCell(i, j)).number);
				}
				y *= (val = row[k]).number; // intercept
			}
			else
			{
				y = 0;
				for (int j = 0; j < k; j++)
				{
					y += (val = row[k - (j + 1)]).number
						* (val = forecastX.getCell(i, j)).number;
				}
				y += (val = row[k]).number; // intercept
			}
			val = trendline.getCell(i, 0);
			val.type = 1;
			val.number = y;
		}
		return true;
	}

	void refreshLabel()
	{
		updateLabel();
	}

	boolean hasCurve()
	{
		return this.type != 4;
	}

	public boolean hasMarker()
	{
		return false;
	}

	public boolean isDirty()
	{
		switch (this.type)
		{
			case 0 :
			case 1 :
			case 2 :
			case 3 :
				return true;
			default :
				return false;
		}
	}

	boolean isLinear()
	{
		return this.type == 0;
	}

	/**
	 * Rebuilds the label only in automatic mode. Type 4 uses string 31 with the period and the
	 * series label; other types use string 6 with a key chosen per type, and an unknown type keeps
	 * key 0.
	 */
	void updateLabel()
	{
		if (this.autoName)
		{
			final DefaultChartEngine box = getChartModel();
			int key = 0;
			final String trendlineLabel = this.series.getLabelText();
			String label;
			if (this.type == 4)
			{
				label = box.getLocalizedString(31,
					String.valueOf(this.period), trendlineLabel);
			}
			else
			{
				switch (this.type)
				{
					case -1 : {
						key = 0x1A;
						break;
					}
					case 0 : {
						key = 0x1B;
						break;
					}
					case 1 : {
						key = 0x1C;
						break;
					}
					case 2 : {
						key = 0x1D;
						break;
					}
					case 3 : {
						key = 0x1E;
						break;
					}
					default :
						break;
				}
				label = box.getLocalizedString(6, key, trendlineLabel);
			}
			this.labelText.setText(label);
		}
	}
}
