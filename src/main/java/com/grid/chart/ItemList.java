/*
 * Keeps the chart's legend entries: series, trend lines or points, rebuilt lazily from the chart
 * model, together with placement, visibility and active flags. rebuildItems returns at once while
 * itemsValid is set. resetToDefaults and invalidateItems clear that flag, so the next call
 * recomputes both the list and hasLabels. Changes to placement and visibility call notifyChanged,
 * which fires a legend change on the chart.
 */
package com.grid.chart;

import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

public class ItemList
  extends DataLabels
  implements ItemCollection
{
  public boolean selected;
  public boolean active;
  private short type;
  private boolean hasLabels;
  private boolean itemsValid;
  private ObjArray items = new ObjArray();
  
  ItemList(DefaultChartEngine chart)
  {
    super(chart);
  }
  
  void updateActive()
  {
    // Active unless the placement is 0 or 2; for example, the default placement 3 is active.
    this.active = (this.type != 2) && (this.type != 0);
  }
  
  public void copyFrom(ItemList other)
  {
    super.copyFrom(other);
    this.selected = other.selected;
    this.active = other.active;
    // The item list, hasLabels and itemsValid are not copied, so the copy keeps its own list
    // state.
    this.type = other.type;
  }
  
  public ChartSeriesModel2 getItem(int index)
  {
    ObjArray list = this.items;
    // An index past the end gives null.
    return (ChartSeriesModel2)(index >= list.count ? null : list.items[index]);
  }
  
  public int getItemCount()
  {
    return this.items.count;
  }
  
  public String[] getNames()
  {
    int count = getItemCount();
    String[] strings = new String[count];
    FormatBuffer buffer = this.chart.getFormatBuffer();
    for (int i = 0; i < count; i++) {
      // All names share the chart's single format buffer. Each is turned into a String before the
      // next item is formatted.
      strings[i] = getItem(i).formatText(buffer).toString();
    }
    return strings;
  }
  
  public short getPlacement()
  {
    return this.type;
  }
  
  void resetToDefaults()
  {
    super.reset(false, false);
    super.fillFormat.setBounds(3000, 2000, 1000, 1000);
    // Placement 3 with active true agrees with updateActive. Setting itemsValid to false forces
    // the next rebuild.
    this.type = 3;
    this.active = true;
    this.selected = false;
    this.itemsValid = false;
  }
  
  void notifyChanged()
  {
    this.chart.fireLegendChanged(1536);
  }
  
  void invalidateItems()
  {
    this.itemsValid = false;
  }
  
  public boolean hasLabels()
  {
    return this.hasLabels;
  }
  
  public boolean isActive()
  {
    return this.active;
  }
  
  public boolean isVisible()
  {
    return this.selected;
  }
  
  public void setItem(int index, Obj item)
  {
    this.items.items[index] = item;
  }
  
  public void resizeItems(int size)
  {
    this.items.setSize(size, true);
  }
  
  public void setActive(boolean active)
  {
    this.active = active;
  }
  
  public void setVisible(boolean selected)
  {
    if (this.selected != selected)
    {
      this.selected = selected;
      // Showing the list also resets the placement to 3 but leaves active as it was.
      if (selected) {
        this.type = 3;
      }
      notifyChanged();
    }
  }
  
  public void setPlacement(short type)
  {
    // Out-of-range types are coerced rather than rejected, e.g. setPlacement(7) stores 3.
    if ((type < 0) || (type > 4)) {
      type = 3;
    }
    if (this.type != type)
    {
      this.type = type;
      updateActive();
      notifyChanged();
    }
  }
  
  public void setBorderAuto(boolean auto)
  {
    // Sets both frame auto flags, then recomputes active from the placement.
    super.fillFormat.setAutoFlags(auto);
    updateActive();
  }
  
  public void rebuildItems()
  {
    if (this.itemsValid) {
      return;
    }
    ChartModel2 model = getChart();
    int seriesTotal = model.getSeriesTotal();
    int extraCount = model.getCountedPoints();
    // decide whether the items are the series or the points of the first series
    boolean bySeries = true;
    // For a standard type, items are points only when there is exactly one item in total (one
    // series, no counted points) and either the series colours vary or some point does not inherit
    // from its series. For other types, one series or varying colours is enough. For example, one
    // standard series whose points all inherit, with no varying colours, stays by series.
    if (this.chart.isStandardType())
    {
      if (seriesTotal + extraCount == 1) {
        if (!model.isVarySeriesColors())
        {
          ChartSeries series = model.getSeriesAt2(0);
          int pointCount = series.getDataPointCount();
          for (int i = 0; i < pointCount; i++)
          {
            if (!series.getPointAt(i).isInherited())
            {
              bySeries = false;
              break;
            }
          }
        }
        else
        {
          bySeries = false;
        }
      }
    }
    else if ((seriesTotal == 1) || (model.isVarySeriesColors())) {
      bySeries = false;
    }
    if (bySeries)
    {
      // Order is only reversed with more than one series. Horizontal charts reverse when a refresh
      // is needed; the others reverse when the primary series is not reversed and no refresh is
      // needed.
      boolean reverseOrder = false;
      if (seriesTotal > 1)
      {
        boolean needsRefresh = model.needsRefresh();
        if (model.isHorizontal()) {
          reverseOrder = needsRefresh;
        } else {
          reverseOrder = (!model.getPrimarySeries().isReversed()) && (!needsRefresh);
        }
      }
      // Sized for the series followed by extra entries. For example, 3 series and 2 counted points
      // give 5 slots, with the series in slots 0 to 2.
      resizeItems(seriesTotal + extraCount);
      int n = 0;
      ObjArray orderedSeries = model.getSeriesList(reverseOrder);
      for (int i = 0; i < seriesTotal; i++)
      {
        setItem(n++, i >= orderedSeries.count ? null : orderedSeries.items[i]);
      }
      if (extraCount > 0) {
        // Trend lines follow all the series, grouped by series in the same order. Each series adds
        // its first getVisibleCount trend lines.
        for (int i = 0; i < seriesTotal; i++)
        {
          ChartSeries series = (ChartSeries)(i >= orderedSeries.count ? null : orderedSeries.items[i]);
          int visibleCount = series.getVisibleCount();
          for (int j = 0; j < visibleCount; j++) {
            setItem(n++, series.getTrendLineAt(j));
          }
        }
      }
    }
    else
    {
      // In point mode, each data point of the first series becomes one item, in order.
      ChartSeries series = model.getSeriesAt2(0);
      int pointCount = series.getDataPointCount();
      resizeItems(pointCount);
      for (int i = 0; i < pointCount; i++)
      {
        setItem(i, series.getPointAt(i));
      }
    }
    // Set true if any item is drawn as a line; computed after the list is rebuilt.
    this.hasLabels = false;
    int itemCount = getItemCount();
    for (int i = 0; i < itemCount; i++)
    {
      ChartSeriesModel2 item = getItem(i);
      if (item.isLineStyle())
      {
        this.hasLabels = true;
        break;
      }
    }
    // Marked valid only after both the items and hasLabels have been set.
    this.itemsValid = true;
  }
}
