/*
 * Serves as the abstract base for an axis-like series that a ChartPlot owner holds. It is an
 * ObjArray of CellValue points and keeps four state fields (value, active, selected, flagged).
 * Those fields back the intersection, automatic-intersection, cross-max and reversed getters and
 * setters. Chart model, data source and plot area are all reached through the owner. Most scale,
 * unit and tick accessors throw F1Exception in this class, so a subclass that supports them has to
 * override them. The setters compare before writing and, on a change, mark the owner dirty through
 * updateLayout or updateStyle.
 */
package com.grid.chart;

import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.DoubleList;

public abstract class AbstractChartSeries extends ObjArray implements ChartPointSource
{
    /**
     * Read by isAutomaticIntersection and written together with value by setIntersection; reset2
     * turns it back on.
     */
    public boolean active;
    /**
     * Read by isReversed; setReversed changes it and then repaints the plot area and marks the
     * axis dirty.
     */
    public boolean flagged;
    /**
     * Read by isCrossMax; setCrossMax changes it and then marks the axis dirty.
     */
    public boolean selected;
    /**
     * Intersection value returned by getIntersection; setIntersection only stores a value that
     * isValidValue accepts.
     */
    public double value;
    /**
     * Plot that holds this series; every context lookup, enabled check and dirty mark goes through
     * it, so it must be set before those calls.
     */
    ChartPlot owner;

    AbstractChartSeries(ChartPlot owner)
    {
        this.owner = owner;
    }

    /**
     * Formats item i with no explicit FormatOptions, so the chart engine chooses the format; an
     * index at or past count passes a null CellValue instead of reading the array.
     */
    FormatBuffer formatValue(int i, FormatBuffer fmtBuffer)
    {
        CellValue cellVal = i >= count ? null : (CellValue)items[i];
        DefaultChartEngine chartEngine = getContext();
        return chartEngine.formatValue(cellVal, null, fmtBuffer);
    }

    /**
     * Accepts every value in this class, so setIntersection only rejects a value when a subclass
     * narrows this check.
     */
    boolean isValidValue(double d)
    {
        return true;
    }

    /**
     * Copies only the four state fields; the CellValue items held by the ObjArray are left as they
     * are.
     */
    public void copyFrom(AbstractChartSeries abstractChartSeries)
    {
        selected = abstractChartSeries.selected;
        flagged = abstractChartSeries.flagged;
        value = abstractChartSeries.value;
        active = abstractChartSeries.active;
    }

    /**
     * The cast requires obj to be an AbstractChartSeries, and copyInfo is not used here.
     */
    public void copy(Obj obj, CopyInfo copyInfo)
        throws F1Exception
    {
        copyFrom((AbstractChartSeries)obj);
    }

    public abstract boolean isValid();

    /**
     * Identity mapping from a point index to a series index in this base class.
     */
    int toSeriesIndex(int i)
    {
        return i;
    }

    /**
     * Reports data exactly when the owning plot is enabled, however many points are held.
     */
    public boolean hasData()
    {
        return owner.isEnabled();
    }

    /**
     * This throwing form, F1Exception with code 37, is shared by the unit, interval, tick,
     * division, minimum, maximum and auto-flag accessors below, so callers must expect it unless a
     * subclass overrides them.
     */
    public short getUnit()
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public int getUnitInterval()
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    DefaultChartEngine getContext()
    {
        return owner.getChartModel();
    }

    DataSource getLayoutInfo()
    {
        return owner.getDataSource();
    }

    Group getGroup3()
    {
        return getContext().getGroup();
    }

    /**
     * Returns the stored value whatever active holds.
     */
    public double getIntersection()
    {
        return value;
    }

    public double getMaxValue()
    {
        return 0.0D;
    }

    public int getTickLabelFrequency()
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    /**
     * Always one in this class, independent of count; getRowCount is the method that returns the
     * number of held items.
     */
    public int getPointCount()
    {
        return 1;
    }

    public abstract short getScaleType();

    /**
     * Reads the item array directly and so bypasses any override of getPoint, whereas getFormatOf
     * below goes through getPoint.
     */
    FormatOptions getFormatAt(int i)
    {
        CellValue cellVal = i >= count ? null : (CellValue)items[i];
        if(cellVal != null)
            return cellVal.getFormat();
        else
            return null;
    }

    FormatOptions getFormatOf(int i)
    {
        CellValue cellVal = getPoint(i);
        if(cellVal != null)
            return cellVal.getFormat();
        else
            return null;
    }

    public int getMajorDivisions()
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public abstract int getLastIndex();

    public double getMajorUnit()
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    /**
     * Both defaults are the largest finite double.
     */
    double getDefaultMin()
    {
        return 1.7976931348623157E+308D;
    }

    double getDefaultMax()
    {
        return 1.7976931348623157E+308D;
    }

    public double getMaximum()
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public double getMinimum()
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public double getMinorUnit()
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public DoubleList getLabelFormat()
    {
        return null;
    }

    /**
     * Returns zero for every input in this class.
     */
    public double scaleValue(double d, boolean flag)
    {
        return 0.0D;
    }

    /**
     * The plot area is the owner's own owner field; setReversed uses it to repaint.
     */
    ChartModel2 getPlotArea()
    {
        return owner.owner;
    }

    /**
     * Reads index count - 1, so with three points this returns item 2.
     */
    CellValue getLastPoint()
    {
        return getPoint(count - 1);
    }

    public int getMinorDivisions()
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public int getTickFrequency()
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public abstract int getColumnCount();

    public int getStep()
    {
        return 1;
    }

    /**
     * Only the upper end is checked: an index equal to or above count yields null.
     */
    public CellValue getPoint(int i)
    {
        return i >= count ? null : (CellValue)items[i];
    }

    public abstract boolean isTextual();

    /**
     * Equals the number of held items; for example, five added CellValues give 5.
     */
    public int getRowCount()
    {
        return count;
    }

    /**
     * Restores the defaults: not reversed, not crossing at the maximum, intersection 0 and
     * automatic intersection on.
     */
    void reset2()
    {
        flagged = false;
        selected = false;
        value = 0.0D;
        active = true;
    }

    /**
     * The caller's flag goes to the owner's markDirty; setIntersection passes false.
     */
    void updateLayout(boolean flag)
    {
        owner.markDirty(flag);
    }

    /**
     * Style changes mark the owner's axis dirty instead of its layout; setCrossMax and setReversed
     * both pass true.
     */
    void updateStyle(boolean flag)
    {
        owner.markAxisDirty(flag);
    }

    public boolean isAutomaticIntersection()
    {
        return active;
    }

    public boolean isAutoMajorUnit()
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public boolean isAutoMaximum()
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public boolean isAutoMinimum()
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public boolean isAutoMinorUnit()
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public boolean isAutomatic()
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public boolean isCrossBetween()
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public boolean isCrossMax()
    {
        return selected;
    }

    public boolean isLogarithmic()
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    boolean isPointVisible(int i)
    {
        return true;
    }

    public boolean isReversed()
    {
        return flagged;
    }

    /**
     * True only when the owner reports axis type 0; a BarSeriesOptions owner reports 1 and so
     * gives false.
     */
    boolean hasNoSeries()
    {
        if(owner.getAxisType() != 0)
            return false;
        else
            return true;
    }

    /**
     * Empty in this class, as is setStart below.
     */
    public void setIndex(int i)
    {
    }

    public void setAutoMajorUnit(boolean flag)
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public void setAutoMaximum(boolean flag)
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public void setAutoMinimum(boolean flag)
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public void setAutoMinorUnit(boolean flag)
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public void setAutomatic(boolean flag)
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public void setUnitAndInterval(short kind, int i)
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public void setCrossBetween(boolean flag)
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    /**
     * Writing the current value does nothing, so repeated calls add no extra dirty marks.
     */
    public void setCrossMax(boolean flag)
    {
        if(selected != flag)
        {
            selected = flag;
            updateStyle(true);
        }
    }

    /**
     * The value check runs before anything changes, so a rejected value leaves both fields as they
     * were. A change to either field alone is enough for an update: calling with (5.0, true) while
     * value is 5.0 and active is false still stores and marks layout.
     */
    public void setIntersection(double d, boolean flag)
        throws F1Exception
    {
        if(!isValidValue(d))
            throw new F1Exception((short)2);
        if(value != d || (active != flag))
        {
            value = d;
            active = flag;
            updateLayout(false);
        }
    }

    public void setTickLabelFrequency(int i)
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public void setStart(int i)
    {
    }

    public void setLogarithmic(boolean flag)
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public void setMajorDivisions(int i)
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public void setMajorUnit(double d)
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public void setValueRange(double d, double d1)
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public void setMinorDivisions(int i)
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    public void setMinorUnit(double d)
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    /**
     * Unlike setCrossMax, a change here also asks the plot area to repaint before the axis is
     * marked dirty.
     */
    public void setReversed(boolean flag)
    {
        if(flagged != flag)
        {
            flagged = flag;
            getPlotArea().repaintChart();
            updateStyle(true);
        }
    }

    public void setTickFrequency(int i)
        throws F1Exception
    {
        throw new F1Exception((short)37);
    }

    abstract void updateBounds();

    /**
     * Empty in this class, as is refresh below.
     */
    public void reset()
    {
    }

    public void refresh()
    {
    }

    /**
     * A format is only chosen when the point exists. If the owner's data labels link the value
     * format, the point's own format is used; otherwise the labels' numberFormat is used. For a
     * missing point, both the value and the format passed to the engine are null.
     */
    public FormatBuffer formatPoint(int i, FormatBuffer fmtBuffer)
    {
        CellValue cellVal = getPoint(i);
        FormatOptions formatOptions = null;
        if(cellVal != null)
        {
            DataLabels dataLabels = owner.areaFormat;
            if(dataLabels.valueFormatLinked)
                formatOptions = getFormatOf(i);
            else
                formatOptions = dataLabels.numberFormat;
        }
        DefaultChartEngine chartEngine = getContext();
        return chartEngine.formatValue(cellVal, formatOptions, fmtBuffer);
    }
}
