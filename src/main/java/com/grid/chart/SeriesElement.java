/*
 * Links one DataPoint to its ChartContainer parent and its ChartLabel. It answers selection, text
 * and format requests by delegating to the point, and prepares the point's tracking group while
 * painting. bind or attach must set dataPoint before most methods run, since they read it without
 * a null check.
 */
package com.grid.chart;

import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Canvas;
import com.f1j.paint.Region;
import com.f1j.paint.ImageMapArea;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

public class SeriesElement extends Obj
    implements ChartElement2
{
    public DataPoint dataPoint;
    ChartContainer parent;
    ChartLabel label;

    public Draggable createDragHandler(ChartInputHandler chartInputHandler)
    {
        // Delegates to the parent's getTooltipFor, which returns null in ChartContainer.
        return parent.getTooltipFor(chartInputHandler, this);
    }

    public void fillCoords(int indexes[])
    {
        // Slot 1 gets the point index, and the parent then fills slot 0 with the series index.
        indexes[1] = dataPoint.getPointIndex();
        parent.fillCoords(indexes);
    }

    int getIndex()
    {
        ChartContainer parent = this.parent;
        return parent.indexOf(this);
    }

    public Format getFormat()
    {
        return dataPoint.getFormat();
    }

    public Object getValue()
    {
        return dataPoint;
    }

    public String getText()
    {
        return buildTitle(true);
    }

    /**
     * The title is context string 1 with the series text and the 1-based point number; with flag
     * true, string 2 adds the formatted value. ChartLabel.getText passes false.
     */
    String buildTitle(boolean flag)
    {
        ChartArea chartArea = parent.context;
        String s = chartArea.getString(1, parent.getText(), String.valueOf(dataPoint.getPointIndex() + 1));
        if(flag)
        {
            String dataPointValue = dataPoint.formatValue(chartArea.getTextBuffer()).toString();
            s = chartArea.getString(2, s, dataPointValue);
        }
        return s;
    }

    public short getKind()
    {
        return 11;
    }

    public boolean isDraggable()
    {
        // Depends on the parent, and ChartContainer.isCombined returns false.
        return parent.isCombined();
    }

    public boolean isSelectable()
    {
        return true;
    }

    public void applyFormat(Format format)
        throws F1Exception
    {
        dataPoint.setFormat(format);
    }

    /**
     * Creates a label without a chart area; parent stays null until attach sets it.
     */
    SeriesElement()
    {
        label = new ChartLabel();
    }

    void paintSeriesPoint(Canvas canvas, Region region)
    {
        // Fills a tracking group with the point index, its formatted label as title, its formatted
        // value and the given region.
        ImageMapArea trackingGroup = canvas.getRecorder().createCommand((short)106);
        trackingGroup.setIndex(dataPoint.getPointIndex());
        String pointLabel = dataPoint.formatLabel(parent.context.getTextBuffer()).toString();
        trackingGroup.setTitle(pointLabel);
        String pointVal = dataPoint.formatValue(parent.context.getTextBuffer()).toString();
        trackingGroup.setValueText(pointVal);
        trackingGroup.setRegion(region);
    }

    public SeriesElement(ChartContainer chartContainer)
    {
        parent = chartContainer;
        // The parent creates the label, so the parent's createLabel decides the label's type.
        label = parent.createLabel(this);
    }

    public void addToPath(CellBoundsList cellBoundsList)
    {
        int index = getIndex();
        // Does nothing when this element is not in its parent's array.
        if(index != -1)
        {
            ChartContainer parent = this.parent;
            parent.paintItem(cellBoundsList, index);
        }
    }

    void bind(DataPoint dataPoint, boolean formatInvalid)
    {
        this.dataPoint = dataPoint;
        // Points the label at this point's DataLabel; formatInvalid decides whether the label
        // keeps a frame.
        label.setSource(this.dataPoint.getDataLabel(), formatInvalid);
    }

    void attach(ChartContainer chartContainer, int index)
    {
        // Looks up the point by index in the parent's series and binds the label to it, leaving
        // the label's frame as it was.
        parent = chartContainer;
        ChartContainer parent = this.parent;
        Series series = parent.model;
        dataPoint = series.getDataPoint(index);
        DataLabel dataLabel = dataPoint.getDataLabel();
        label.bind(this, dataLabel);
    }
}
