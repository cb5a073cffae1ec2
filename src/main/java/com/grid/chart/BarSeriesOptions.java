/*
 * Extends ChartPlot with two settings, autoWidth and gapWidth. Both are copied with the plot,
 * reset by setRed, and changed through setters that mark the plot dirty only on a real change. The
 * axis type is fixed at 1, and the axis index is this plot's position in the owner's seriesGroups.
 * isVisible uses that index to hide the second group when the owner has no series of that kind.
 */
package com.grid.chart;

import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

public class BarSeriesOptions extends ChartPlot
{
    public boolean autoWidth;
    public int gapWidth;

    BarSeriesOptions(ChartModel2 parentModel)
    {
        super(parentModel);
    }

    public Obj clone(CopyInfo copyInfo)
        throws F1Exception
    {
        // The clone is parented on the plotData of the target chart named in copyInfo, which must
        // therefore be a ChartCopyInfo.
        BarSeriesOptions clonedPlot = new BarSeriesOptions(((ChartCopyInfo)copyInfo).chart.plotData);
        clonedPlot.copy(this, copyInfo);
        return clonedPlot;
    }

    public void copy(Obj obj, CopyInfo copyInfo)
        throws F1Exception
    {
        super.copy(obj, copyInfo);
        BarSeriesOptions sourceBarDef = (BarSeriesOptions)obj;
        autoWidth = sourceBarDef.autoWidth;
        gapWidth = sourceBarDef.gapWidth;
    }

    /**
     * Length ratio and gap width read the same field.
     */
    public int getLengthRatio()
        throws F1Exception
    {
        return gapWidth;
    }

    public int getGapWidthValue()
    {
        return gapWidth;
    }

    public boolean isAdjacentVisible()
        throws F1Exception
    {
        return autoWidth;
    }

    /**
     * Defaults after the parent's reset: automatic width on and a gap of 1.
     */
    void setRed()
    {
        super.setRed();
        autoWidth = true;
        gapWidth = 1;
    }

    /**
     * A new AxisScale is created only when there is none or isTypeOne is false; otherwise the
     * existing one is kept.
     */
    public void resetChartType()
    {
        if(typeState == null || !isTypeOne())
            typeState = new AxisScale(this);
    }

    public int getAxisIndex()
    {
        return owner.seriesGroups.indexOf(this);
    }

    public short getAxisType()
    {
        return 1;
    }

    public boolean isVaryColors()
    {
        return autoWidth;
    }

    public boolean isUpdatable()
    {
        return owner.isLocked();
    }

    /**
     * Accepts 1 to 100 inclusive; 0 or 101 throws code 2 and leaves gapWidth as it was.
     */
    public void setLengthRatio(int newWidth)
        throws F1Exception
    {
        if(newWidth < 1 || newWidth > 100)
            throw new F1Exception((short)2);
        if(gapWidth != newWidth)
        {
            gapWidth = newWidth;
            markDirty(false);
        }
    }

    public void setAdjacentVisible(boolean autoFlag)
        throws F1Exception
    {
        if(autoWidth != autoFlag)
        {
            autoWidth = autoFlag;
            // A width-mode change passes true to markDirty, while a gap change passes false.
            markDirty(true);
        }
    }

    public boolean isVisible()
    {
        boolean visible = super.isVisible();
        if(visible)
        {
            int seriesIndex = getAxisIndex();
            // Only the group at index 1 has this extra check; the group at index 0 follows the
            // parent's visibility alone.
            if(seriesIndex == 1)
                visible = owner.hasSeriesOfType(seriesIndex);
        }
        return visible;
    }
}
