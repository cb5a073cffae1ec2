/*
 * Paints one series as an abstract painter. It holds one SeriesElement per data point of its
 * Series model, each with a ChartLabel, and its ChartArea context supplies the type renderer,
 * formats and strings. refresh resizes the element array to the model's point count and rebinds
 * every element, so the elements only match the data after it runs. Painting wraps the series in a
 * recorded tracking group and a save, clip and restore pair. Hit testing decides whether a click
 * targets a label, a point or the series itself. Subclasses supply the geometry through getPathAt,
 * paintItem, addToPath and layout.
 */
package com.grid.chart;

import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Canvas;
import com.f1j.paint.Rect;
import com.f1j.paint.Region;
import com.f1j.paint.ImageMapArea;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ObjArray;

public abstract class ChartContainer extends ObjArray
    implements ChartElement2
{
    /**
     * Series being painted; refresh sets it, and the text, format and hit-test methods read it.
     */
    public Series model;
    /**
     * Chart area that supplies the renderer, format settings, strings and text buffer.
     */
    public ChartArea context;

    void paintGroup(Canvas canvas)
    {
        // Group type 105 marks the series; each point adds its own group of type 106 while this
        // one is pushed. The endRecord below must stay paired with addCommand.
        ImageMapArea trackingGroup = canvas.getRecorder().createCommand((short)105);
        // The group's index is this series' position in the renderer, and its region is the union
        // built by getCombinedBounds.
        trackingGroup.setIndex(getZOrder());
        trackingGroup.setTitle(model.getLabelText());
        trackingGroup.setRegion(getCombinedBounds());
        canvas.addCommand(trackingGroup);
        // Points are painted in index order, each with its own path from getPathAt.
        for(int pointIdx = 0; pointIdx < count; pointIdx++)
        {
            SeriesElement seriesElem = getPointAt(pointIdx);
            seriesElem.paintSeriesPoint(canvas, getPathAt(pointIdx));
        }

        canvas.endRecord();
    }

    public void drawItems(Rect renderBounds)
    {
        // Walks the points from last to first and lets each label enlarge renderBounds; no
        // isEnabled check is made here.
        for(int pointIdx = count; pointIdx-- > 0;)
        {
            ChartLabel chartLabel = getLabelAt(pointIdx);
            chartLabel.accumulateSize(renderBounds);
        }

    }

    public boolean isCombined()
    {
        return false;
    }

    public void applyFormat(Format format)
        throws F1Exception
    {
        model.setFormat(format);
    }

    void onHitTest(SelectionItem selectionItem)
    {
    }

    public abstract void paint(Canvas canvas);

    public abstract void layout(Canvas canvas);

    void hitTestItems(SelectionItem selectionItem)
    {
        // Only enabled labels whose rectangle contains the hit point are passed on, in index
        // order, so overlapping labels can each reach hitTestLabel.
        for(int i = 0; i < count; i++)
        {
            ChartLabel chartLabel = getLabelAt(i);
            if(chartLabel.isEnabled() && chartLabel.contains(selectionItem.hitX, selectionItem.hitY))
                hitTestLabel(selectionItem, chartLabel);
        }

    }

    public abstract boolean supportsType(short type);

    /**
     * The label becomes the pending target when the selection is active, or when it already holds
     * the series' data label or the data label of any point in this series. Otherwise the renderer
     * dispatches the selection to this series.
     */
    public void hitTestLabel(SelectionItem selectionItem, ChartLabel chartLabel)
    {
        boolean matched = false;
        Object itemValue = selectionItem.getObject();
        if(selectionItem.isActive() || itemValue == model.getDataLabel())
        {
            matched = true;
        } else
        {
            for(int i = 0; i < count; i++)
            {
                DataPoint seriesPoint = getDataPoint(i);
                if(itemValue != seriesPoint.getDataLabel())
                    continue;
                matched = true;
                break;
            }

        }
        if(matched)
            selectionItem.setPendingTarget(chartLabel);
        else
            getPainter().dispatchToItem(selectionItem, this);
    }

    /**
     * A non-null element becomes the pending target when the selection is active, holds the series
     * model, or holds one of this series' data points. In every other case, including a null
     * element, the series itself becomes the target.
     */
    public void hitTestPoint(SelectionItem selectionItem, SeriesElement element)
    {
        boolean matched = false;
        if(element != null)
        {
            Object itemValue = selectionItem.getObject();
            if(selectionItem.isActive() || itemValue == model)
            {
                matched = true;
            } else
            {
                for(int i = 0; i < count; i++)
                {
                    DataPoint seriesPoint = getDataPoint(i);
                    if(itemValue != seriesPoint)
                        continue;
                    matched = true;
                    break;
                }

            }
        }
        if(matched)
            selectionItem.setPendingTarget(element);
        else
            selectionItem.setPendingTarget(this);
    }

    public void paintOverlay(Canvas canvas)
    {
    }

    /**
     * Writes the series index into slot 0; SeriesElement.fillCoords writes the point index into
     * slot 1 before delegating here, so a point needs an array of at least two slots.
     */
    public void fillCoords(int indexes[])
    {
        indexes[0] = model.getIndex();
    }

    public ChartEngine getRenderContext()
    {
        return context.getModel();
    }

    public SeriesElement createPoint()
    {
        return new SeriesElement(this);
    }

    public abstract void addToPath(CellBoundsList cellBoundsList);

    /**
     * Counts the enabled labels; for example, four points with labels shown on two give 2.
     */
    int countActive()
    {
        int activeCount = 0;
        for(int i = count; i-- > 0;)
        {
            ChartLabel chartLabel = getLabelAt(i);
            if(chartLabel.isEnabled())
                activeCount++;
        }

        return activeCount;
    }

    public ChartLabel createLabel(SeriesElement seriesElem)
    {
        return new ChartLabel(context, seriesElem);
    }

    /**
     * The index must be below count, since getPointAt yields null past that.
     */
    public DataPoint getDataPoint(int i)
    {
        SeriesElement seriesElem = getPointAt(i);
        return seriesElem.dataPoint;
    }

    public abstract void paintItem(CellBoundsList cellBoundsList, int i);

    public double getValueAt(int i)
    {
        return 0.0D;
    }

    public Draggable createDragHandler(ChartInputHandler chartInputHandler)
    {
        return null;
    }

    public Draggable getTooltipFor(ChartInputHandler chartInputHandler, SeriesElement seriesElem)
    {
        return null;
    }

    public abstract Region getPathAt(int i);

    public Region getBoundsAt(int i)
    {
        return null;
    }

    /**
     * For each point, the outline starts on y = 0 at the path's first x, runs through the path,
     * returns to its first point and drops back to y = 0. The result is therefore a set of closed
     * outlines standing on the baseline. Each path needs at least one point.
     */
    public Region getCombinedBounds()
    {
        Region combinedRegion = new Region();
        for(int pointIdx = 0; pointIdx < count; pointIdx++)
        {
            Region seriesPath = getPathAt(pointIdx);
            combinedRegion.addPoint(seriesPath.xs[0], 0);
            combinedRegion.addPoints(seriesPath);
            combinedRegion.addPoint(seriesPath.xs[0], seriesPath.ys[0]);
            combinedRegion.addPoint(seriesPath.xs[0], 0);
        }

        return combinedRegion;
    }

    public int getZOrder()
    {
        // Position of this series among the renderer's items; paintGroup uses it as the group
        // index and isLastItem compares it with the item count.
        return getPainter().indexOf(this);
    }

    public boolean isVisible()
    {
        return true;
    }

    public Rect getClipRegion()
    {
        return null;
    }

    public boolean isDraggable()
    {
        return false;
    }

    public boolean isSelectable()
    {
        return true;
    }

    public ChartSeriesModel getFormatSettings()
    {
        return context.getFormats();
    }

    Rect getLayoutBounds()
    {
        return getPainter().resolveBounds(model);
    }

    public ChartGroup getPainter()
    {
        return context.getTypeRenderer();
    }

    public PieSliceList getStyle()
    {
        return model.getFontStyle();
    }

    public SeriesElement getPointAt(int i)
    {
        return i >= count ? null : (SeriesElement)items[i];
    }

    public ChartLabel getLabelAt(int i)
    {
        SeriesElement seriesElem = getPointAt(i);
        return seriesElem != null ? seriesElem.label : null;
    }

    public Format getFormat()
    {
        return model.getFormat();
    }

    public Object getValue()
    {
        return model;
    }

    /**
     * Uses context string 0 with the 1-based series number, so a series with index 2 gives "3".
     */
    public String getText()
    {
        return context.getString(0, String.valueOf(model.getIndex() + 1));
    }

    public short getKind()
    {
        return 9;
    }

    public void paintBackground(Canvas canvas)
    {
    }

    /**
     * When the point count changes, the array is resized and only the new slots get fresh
     * SeriesElements, so existing elements are reused. Every element is then rebound to its point,
     * together with whether the format settings need a refresh, which decides if its label keeps a
     * frame.
     */
    public void refresh(Series series)
    {
        model = series;
        ObjArray seriesData = model.getCollection();
        int oldCount = count;
        int newCount = seriesData.count;
        if(oldCount != newCount)
        {
            setSize(newCount, true);
            for(int pointIdx = oldCount; pointIdx < newCount; pointIdx++)
            {
                SeriesElement seriesElem = createPoint();
                items[pointIdx] = seriesElem;
            }

        }
        ChartSeriesModel chartSeriesModel = getFormatSettings();
        boolean formatInvalid = chartSeriesModel.needsRefresh();
        for(int pointIdx = 0; pointIdx < newCount; pointIdx++)
        {
            SeriesElement seriesElem = getPointAt(pointIdx);
            // newCount equals seriesData.count, so in this loop every element receives a point.
            DataPoint dataPoint = pointIdx >= seriesData.count ? null : (DataPoint)seriesData.items[pointIdx];
            seriesElem.bind(dataPoint, formatInvalid);
        }

    }

    public ChartContainer(ChartArea chartArea)
    {
        context = chartArea;
    }

    /**
     * A null canvas skips both the save and the clip; endPaint must get the same canvas so the
     * state saved here is restored.
     */
    void beginPaint(Canvas canvas)
    {
        if(canvas != null)
        {
            canvas.save();
            // The series paints inside the layout bounds; endPaint takes this clip away again.
            canvas.clipTo(getLayoutBounds());
        }
    }

    void endPaint(Canvas canvas)
    {
        if(canvas != null)
            canvas.restore();
    }

    /**
     * Resizes to count and fills only the newly added slots with empty Regions; existing entries
     * keep their contents, and a shrink creates nothing.
     */
    void fillPaths(ObjArray objArray, int count)
    {
        int oldCount = objArray.count;
        if(oldCount != count)
        {
            objArray.setSize(count, true);
            for(int i = oldCount; i < count; i++)
            {
                Region pathRegion = new Region();
                objArray.items[i] = pathRegion;
            }

        }
    }

    /**
     * Same resizing rule as fillPaths, but new slots get empty Rects.
     */
    void fillEntries(ObjArray objArray, int count)
    {
        int oldCount = objArray.count;
        if(oldCount != count)
        {
            objArray.setSize(count, true);
            for(int i = oldCount; i < count; i++)
            {
                Rect boundsRect = new Rect();
                objArray.items[i] = boundsRect;
            }

        }
    }

    /**
     * True when this series is the renderer's last item, for example position 4 of 5 items.
     */
    boolean isLastItem()
    {
        int lastIndex = getZOrder();
        ChartGroup chartGroup = getPainter();
        int totalItems = chartGroup.getItemCount();
        if(lastIndex != totalItems - 1)
            return false;
        return true;
    }
}
