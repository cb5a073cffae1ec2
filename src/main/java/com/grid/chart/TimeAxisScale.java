/*
 * Turns a chart axis into ticks along serial date numbers. In auto mode computeAutoScale picks a
 * unit, from seconds up to years, and a step from the spread of the source points, then pads the
 * bounds; otherwise the set bounds are only snapped to the unit. rebuildTicks walks from min by
 * advanceDate steps up to max and fills the points list that getPoint and findTickIndex read.
 * Rounding and stepping share scratchDate, so each result is read before the next call.
 * setUnitAndInterval, setValueRange and the tick-frequency setters act only while auto is off.
 */
package com.grid.chart;

import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.DateTime;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.CellValue;

public class TimeAxisScale extends AutoScale
{
	/**
	 * Axis bounds as serial date numbers; rebuildTicks snaps them to the unit before building
	 * ticks.
	 */
	public double min;
	public double max;
	/**
	 * Step unit, 0 to 7 from seconds to years, as the switches in advanceDate and roundToUnit read
	 * it.
	 */
	public short unit;
	/**
	 * Number of units in one tick step, 1 to 31999 when set by setUnitAndInterval.
	 */
	public int unitCount;
	public boolean auto;
	/** Option bits of the time-axis record, kept as read. */
	public int flags;
	/**
	 * Reused cursor: holds the value of the current tick and also serves as scratch for loadPoint.
	 */
	private TickCursor ticks = new TickCursor();
	/**
	 * Generated ticks as date CellValues, reused and trimmed on each rebuild.
	 */
	private ObjArray points = new ObjArray();

	//preallocated objects for date calculations
	private DateTime scratchDate = new DateTime();
	private DateTime endDate = new DateTime();
	//FormatOptions for points
	private FormatOptions emptyPoints = new FormatOptions(0,false);

	//constructor
	TimeAxisScale(ChartPlot co)
	{
		super(co);
	}

	private void computeAutoScale()
	{
		// vals becomes unitCount and mts the minor count; both stay 1 unless a range sets them.
		int vals = 0x00000001;
		int mts = 0x0000001;
		// extremeValue(true) gives the smallest date, so last holds the minimum and first the
		// maximum.
		double last = extremeValue (true);
		double first = extremeValue (false);
		//check last>first
		if (last > first) last = first;
		double timeDiff = first - last;

		// time only (days less then 1)
		if (timeDiff == 0) unit = 0x0003;  //setting one point only to days
		else if (timeDiff < 1.0) // time;
		{
			//from second to day
			if (timeDiff <= (1.0/(24*60))) {unit = 0;  //seconds
				// Aims at about 8 major steps and 40 minor ones: a 30-second span gives vals =
				// (int)(30/8+0.5) = 4 and mts = (int)(30/40+0.5) = 1.
				mts = (int)((timeDiff * 24 * 60 * 60) / 40 + 0.5);
				vals = (int)((timeDiff * 24 * 60 * 60) /  8 + 0.5);
			}
			else if (timeDiff <= (1.0/24)) {unit = 1;  //minutes
				mts = (int)(timeDiff * 24 * 60 / 40 + 0.5);
				vals = (int)(timeDiff * 24 * 60 /  8 + 0.5);
			}
			else { unit = 2;  //hours
				mts = (int)(timeDiff * 24 / 40 + 0.5);
				vals = (int)(timeDiff * 24 /  8 + 0.5);
			}
		}
		else // day
		{
			// Each bound goes through the date-only conversion, so nDays counts whole calendar
			// days, both ends included.
			scratchDate.numberToDate(last, 0);
			scratchDate.dateToNumber();
			endDate.numberToDate(first, 0);
			endDate.dateToNumber();
			double nDays = (endDate.m_nNumber - scratchDate.m_nNumber) + 1;
			short iDaysInMonth = scratchDate.getDaysInMonth();
			// Each test measures against a period that starts at the minimum date, so month and
			// year lengths follow the calendar.
			if (nDays <= iDaysInMonth) unit = 3;  //days
			else
			{
				short iDaysInQuarter = scratchDate.getDaysInQuarter();
				if (nDays <= iDaysInQuarter) unit = 4;  //weeks
				else
				{
					short iDaysInYear = scratchDate.getDaysInYear();
					if (nDays <= iDaysInYear) unit = 5;  //months
					else
					{
						short iDaysIn3Years = (short) scratchDate.getDaysInYears(3);
						if (nDays <= iDaysIn3Years) unit = 6;  //quarters
						else
						{
							short iDaysIn5Years = (short) scratchDate.getDaysInYears(5);
							if (nDays <= iDaysIn5Years) unit = 7;  //years
							else
							{
								unit = 7;  //years
								// Above five years the step grows to keep about 8 ticks: 20 years
								// gives vals = (int)(20/8+0.5) = 3.
								int iVal = (int)((nDays / 365)  /  8 + 0.5);
								int iMT = (int)((nDays / 365)  / 40 + 0.5);
								vals = iVal;
								mts = iMT;
							}
						}
					}
				}
			}
		}
		//at least one unit per step
		if ( vals <= 0 ) vals = 1;

		if ( mts > 0 )
		{
			int i;
			int nTicks = vals;
			// Chooses the largest divisor i from 6 to 2 that splits vals evenly and leaves at
			// least mts per minor step. For vals = 10 and mts = 3, i = 6, 5, 4 and 3 fail, and i =
			// 2 gives mts = 5.
			for ( i = 6; i >= 2; i-- )
			{
				if ( mts <= nTicks / i && nTicks % i == 0 )
				{
					mts = nTicks / i;
					break;
				}
			}
			if ( i < 2 ) mts = 1;
		}
		else mts = 1;
		primaryCount = 1;
		secondaryCount = mts; //set minor count
		unitCount = vals;
		min = roundToUnit(last);
		max = roundToUnit(first);

		double left = owner.getPadding(false);
		if (left != 0)
		{
			// advanceDate(0) gives the length of one step measured from serial zero, so the
			// padding factor is a count of steps.
			min -= DefaultChartEngine.paddingFactor(left) * advanceDate(0);
			// The result is clamped to the same date range that isValidDate accepts.
			min = min < 0 ? 0 : (min > 2958465 ? 2958465 : min);
		}
		double right = owner.getPadding(true);
		if(right != 0)
		{
			max += DefaultChartEngine.paddingFactor(right) * advanceDate(0);
			max = max < 0 ? 0 : (max > 2958465 ? 2958465 : max);
		}
	}


	private boolean loadPoint(int index)
	{
		// Reads the source data through the base class; this class's getPoint returns generated
		// ticks instead.
		CellValue point = super.getPoint(index);
		if (point == null || point.type != 1) return false; //not date
		ticks.value = point.number;
		return true;
	}

	boolean isValidDate(double val)
	{
		if (!(val >= 0 && val < 2958466))
			return false;
		return true;
	}

	public Obj clone(CopyInfo info) throws F1Exception
	{
		// The copy is bound to the axis carried in the ChartCopyInfo, not to this object's owner.
		TimeAxisScale o = new TimeAxisScale(((ChartCopyInfo)info).axis);
		o.copy(this, info);
		return o;
	}

	public void copyFields(TimeAxisScale co)
	{
		super.copyFrom(co);
		min = co.min;
		max = co.max;
		unitCount = co.unitCount;
		unit = co.unit;
		auto = co.auto;
	}

	public void copy(Obj co, CopyInfo info) throws F1Exception
	{
		copyFields((TimeAxisScale)co);
	}

	int valueIndex(int val)
	{
		loadPoint(val);
		return findTickIndex(ticks.value);
	}

	public short getUnit() throws F1Exception { return unit; }
	public int getUnitInterval() throws F1Exception {return unitCount; }
	/**
	 * Selected wins over active: max, then min, then the stored value.
	 */
	public double getIntersection()	{ return selected ? max : active ? min : value; }
	public double getMaxValue()	{return selected ? getLastIndex() : active ? 0 : findTickIndex(value); }

	private double extremeValue(boolean min)
	{
		// Points that are not dates are skipped; the result is clamped to 0 through 2958465.
		double minMax = min ? Double.MAX_VALUE : Double.MIN_VALUE;
		for (int i = 0; i < count; i++)
		{
			if (loadPoint(i) )
			{
				minMax = min ? Math.min(ticks.value, minMax) : Math.max(ticks.value, minMax);
			}
		}
		if (minMax < 0)
			return 0;
		else if (minMax > 2958465)
			return 2958465;
		else
			return minMax;
	}

	FormatOptions getEmptyPoints(int pos)
	{
		// Every position shares the single format that updateFormat sets up.
		return emptyPoints;
	}

	double getLeftSpace()
	{
		if (auto)
		{
			// Auto mode: the lower bound in steps, plus half a step when autoSize is set.
			double rv = autoSize ? 0.5 : 0;
			double nv = extremeValue(true);
			nv = roundToUnit(nv);
			return nv/advanceDate(0) + rv;
		}
		double p = owner.getPadding(false);
		p = DefaultChartEngine.paddingFactor(p);
		double vals = p * advanceDate(0);

		double min;
		min = extremeValue(true);
		min = roundToUnit(min);
		min -= vals;

		double rv = autoSize ? 0.5 : 0;
		// Padding minus how far min lies above the padded, rounded data minimum, plus rv, and
		// never below rv.
		return Math.max(rv, vals - (this.min - min) + rv);
	}

	double getRightSpace()
	{
		// In auto mode the right side is left unbounded.
		if (auto) return Double.MAX_VALUE;
		double p = owner.getPadding(true);
		p = DefaultChartEngine.paddingFactor(p);
		double vals = p * advanceDate(0);

		double max = extremeValue(false);
		max = roundToUnit(max);
		max += vals;

		double rv = autoSize ? 0.5 : 0;
		return Math.max(rv, vals - (max - this.max) + rv);
	}

	public double getMaximum()	throws F1Exception 	{ return max; }
	public double getMinimum()	throws F1Exception	{ return min; }

	private double advanceDate(double date)
	{
		// The time units keep the fractional part of the day; the others step whole dates.
		if (unit == 0 || unit == 1 || unit == 2)
		{
			scratchDate.numberToDateTime(date, 0);
			switch (unit)
			{
				case 0:
					scratchDate.m_nSecond += unitCount;
					break;
				case 1:
					scratchDate.m_nMinute += unitCount;
					break;
				case 2:
					scratchDate.m_nHour += unitCount;
					break;
			}
			scratchDate.dateTimeToNumber();
		}
		else
		{
			scratchDate.numberToDate(date, 0);
			switch (unit)
			{
				case 3:
					scratchDate.m_nDay += unitCount;
					break;
				case 4:
					scratchDate.m_nDay += 7 * unitCount;
					break;
				case 5:
					scratchDate.m_nMonth += unitCount;
					break;
				case 6:
					scratchDate.m_nMonth += 3 * unitCount;
					break;
				case 7:
					scratchDate.m_nYear += unitCount;
					break;
			}
			scratchDate.dateToNumber();
		}
		// The value is read from scratchDate, so the next call to advanceDate or roundToUnit
		// overwrites it.
		return scratchDate.m_nNumber;
	}

	private TickCursor nextTick()
	{
		ticks.value = advanceDate(ticks.value);
		// The negated test also stops on NaN; returning null ends the loop in rebuildTicks.
		if (!(ticks.value <= max))
			return null;
		return ticks;
	}

	public short getScaleType()
	{
		return 2;
	}

	public CellValue getPoint(int pos)
	{
		return pos >= points.count ? null : (CellValue)points.items[pos];
	}

	public int getPointCount()
	{
		return points.count;
	}

	void reset2()
	{
		super.reset2();
		// Defaults: one-day steps in auto mode, with the label format set to match.
		min = max = 1;
		unitCount = 1;
		unit = 3;
		auto = true;
		updateFormat();
	}

	void refreshAfterChange()
	{
		// Ticks must exist before style and layout are refreshed, since both work from the new
		// points.
		rebuildTicks();
		updateStyle(false);
		updateLayout(true);
	}

	public boolean isAutomatic() throws F1Exception { return auto; }

	boolean isValidIndex(int index)
	{
		if ( !loadPoint(index) ) return false;
		double time= roundToUnit(ticks.value);
		// The rounded source date must fall between the first and last generated ticks.
		if ( !(time >= getPoint(0).number && time <= getPoint(getPointCount() - 1).number) ) return false;
		return true;
	}


	private void roundBounds()
	{
		min = roundToUnit(min);
		max = roundToUnit(max);
	}

	private double roundToUnit(double date)
	{
		if (unit == 0 || unit == 1 || unit == 2)
		{
			scratchDate.numberToDateTime(date, 0);
			switch (unit)
			{
				case 0:
					scratchDate.m_nMilliSecond = 0;
					break;
				case 1:
					scratchDate.m_nMilliSecond = scratchDate.m_nSecond = 0;
					break;
				case 2:
					scratchDate.m_nMilliSecond = scratchDate.m_nSecond = scratchDate.m_nMinute = 0;
					break;
			}
			scratchDate.dateTimeToNumber();
		}
		else
		{
			scratchDate.numberToDate(date, 0);
			switch (unit)
			{
				case 3:
					break;
				case 4:
					// Moves back to the first day of the week, taking m_nWeekday as 1 for that
					// day.
					scratchDate.m_nDay -= scratchDate.m_nWeekday - 1;
					break;
				case 5:
					scratchDate.m_nDay = 1;
					break;
				case 6:
					scratchDate.m_nMonth = scratchDate.getFirstMonthOfQuarter();
					scratchDate.m_nDay = 1;
					break;
				case 7:
					scratchDate.m_nDay = scratchDate.m_nMonth = 1;
					break;
			}
			scratchDate.dateToNumber();
		}
		return scratchDate.m_nNumber;

	}

	public void setAutomatic(boolean pval) throws F1Exception
	{
		if (auto == pval) return;
		// Turning auto off keeps the current bounds and unit; turning it on recomputes them.
		if ((auto = pval) == true)
			refreshAfterChange();
	}

	public void setUnitAndInterval(short time, int count) throws F1Exception
	{
		// Bad input throws error code 2 even in auto mode, where valid input is then ignored.
		if ((time < 0 || time > 7) || (count < 1 || count > 31999))
			throw new F1Exception((short) 2);

		// Unchanged settings skip the rebuild.
		if (!auto && (unit != time || unitCount != count))
		{
			unit = time;
			unitCount = count;
			refreshAfterChange();
		}
	}

	public void setTickLabelFrequency(int value) throws F1Exception
	{
			if (!auto)
				super.setTickLabelFrequency(value);
	}

	public boolean setMaxValue(double value)
	{
		if (max != value)
		{
			 max = value;
			 return true;
		}
		return false;

	}

	public void setValueRange(double min, double max) throws F1Exception
	{
		// throw if min > max or either bound is out of the date range
		if ((min > max) || !(min >= 0) || (min >= 2958466) || !(max >= 0) || max >= 2958466)
			throw new F1Exception((short) 2);
		if (!auto)
		{
			boolean refresh = false;
			// Both setters run, so neither bound is skipped, and one refresh covers both changes.
			if (setMinValue(min)) refresh = true;
			if (setMaxValue(max)) refresh = true;
			if (refresh) refreshAfterChange();
		}
	}

	public boolean setMinValue(double val)
	{
		if (min != val)
		{
			 min = val;
			 return true;
		}
		return false;
	}

	public void setTickFrequency(int value) throws F1Exception
	{
		if (!auto)
			super.setTickFrequency(value);
	}

	void updateBounds()
	{
		super.updateBounds();
		rebuildTicks();
	}

	private void updateFormat()
	{
		int newLabelDefId = -1;
		Group group = getGroup3();
		// Weeks share the day format and quarters share the month format.
		switch (unit)
		{
			case 0:
				newLabelDefId = 5; //seconds
				break;
			case 1:
				newLabelDefId = 4; //minutes
				break;
			case 2:
				newLabelDefId = 3; //hours
				break;
			case 3:
			case 4:
				newLabelDefId = 2; //days (&weeks)
				break;
			case 5:
			case 6:
				newLabelDefId = 1; //months (& quarters)
				break;
			case 7:
				newLabelDefId = 0; // year
				break;
		}
		DefaultChartEngine.initFormat(emptyPoints, group, group.getExtendedLocaleInfo().getTimeScaleFormat((short)newLabelDefId));
	}

	private void rebuildTicks()
	{
		if (auto)
			computeAutoScale();
		else
			roundBounds();

		updateFormat();
		int i = 0;
		// The loop body runs for min before nextTick is first called, so there is always at least
		// one tick.
		ticks.restart(true);
		ticks.value = min;
		for (TickCursor p = ticks; p != null; p = nextTick())
		{
			if (i == getPointCount())
				points.add(new CellValue()); //add
			CellValue point = getPoint(i++);
			double pb = p.value;
			point.number = pb;
			point.type = 1;  //date
		}
		// Drops ticks left over from an earlier, longer rebuild.
		points.setSize(i, false);
	}

	private int findTickIndex(double date)
	{
		if (date < min) return 0;
		int count = getPointCount();
		if (count > 1)
		{
			// Starts the scan near the date's proportional place: ticks 0..10 with date 5.5 give
			// beg = (int)(0.55*11-1) = 5, and 5 <= 5.5 < 6 returns 5.
			int ind, beg = (int)Math.max((date - min) / (max - min) * count - 1, 0);
			for (ind = beg; ind < count - 1; ind++)
				if (date >= getPoint(ind).number && date < getPoint(ind + 1).number)
					return ind;
			// Dates at or beyond the last tick map to the last index.
			return count - 1;
		}
		else return 0;
	}
}
