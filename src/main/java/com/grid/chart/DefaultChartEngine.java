/*
 * Chart engine that owns the title, legend, data labels, plot model and print settings, and keeps
 * them in step with a DataSource. Mutators set recalcNeeded and call invalidate or invalidateData,
 * which fire typed ChartEvents to the registered ChartListeners. Readers such as getPlot,
 * getLegendUpdated and getTitleUpdated call ensureUpdated first, and that rebuilds plot, title and
 * legend only when the data's series and point counts fit the limits. A data source must be set
 * before getGroup, ensureUpdated or applyChartType run, because each of them dereferences it.
 * Lazily created scratch objects are reused across calls, so their contents last only until the
 * next call.
 */
package com.grid.chart;

import com.grid.mvc.Command;
import com.grid.mvc.ChartModelBase;
import com.f1j.paint.Rect;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.RscBase;
import com.zenvarix.util.Grid;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.BaseFormat;

import java.util.Vector;

public class DefaultChartEngine extends ChartModelBase implements ChartEngine, Constants {
    public DataLabels titles;
    public TextLabel title;
    public ItemList legend;
    public ChartModel2 plotData;
    public ChartStyle2 printSettings;
    /**
     * Set by every edit that changes data or type, and cleared by ensureUpdated on its next pass,
     * even when that pass finds the data unusable.
     */
    public boolean recalcNeeded;
    /**
     * Result of the last ensureUpdated pass. It stays false when the series count or point counts
     * fall outside the limits.
     */
    private boolean valid;
    private short chartType;
    private DataSource dataSource;
    /**
     * Null whenever no listener is registered. removeChartListener sets it back to null when the
     * last listener leaves.
     */
    private Vector listeners;
    /**
     * One ChartEvent reused for every notification. canFire creates it and sets its type, so all
     * listeners in one dispatch see the same instance.
     */
    private ChartEvent event;
    private ChartCopyInfo dirtyHandler;
    private Rect pageBounds;
    private CellValue scratchValue;
    private FormatBuffer formatBuffer;
    private FormatOptions percentFormat;
    private ObjArray objectCache;
    private PieSliceList cacheBuffer;
    private PointDataList pointData;
    /**
     * Cache of CellValues numbered from 1, grown on demand by getIndexValue.
     */
    private ObjArray seriesList = new ObjArray();
    /**
     * Cache of localized default names, grown on demand by getDefaultName.
     */
    private ObjArray axisList = new ObjArray();
    /**
     * Either null or exactly six Grids, created together by getAuxBuffers and cleared together by
     * releaseBuffers.
     */
    private Grid[] tempBuffers;
    private PieSliceList auxBuffer;

    public DefaultChartEngine() {
        super();
        titles = new DataLabels(this);
        title = new TextLabel(this);
        legend = new ItemList(this);
        plotData = new ChartModel2(this);
        printSettings = new ChartStyle2();
        dirtyHandler = new ChartCopyInfo(this);
        // Default page size, which toPoints uses as the target area after insetting it by 72 on
        // each side.
        pageBounds = new Rect(0, 0, 13600, 9300);
    }

    public void addChartListener(ChartListener listener) {
        if (listeners == null) {
            listeners = new Vector();
        }
        listeners.addElement(listener);
    }

    // The low byte selects the chart type; the higher bits select presets.
    public void applyChartType(int request) throws F1Exception {
        short type = (short) (request & 0xff);
        // Requests that are negative, wider than 24 bits, or whose low byte exceeds 9 fail with
        // error 2 before any state changes.
        if (request < 0 || request > 0xffffff || (type < 0) || (type > 9)) {
            throw new F1Exception((short) 2);
        }
        int v = dataSource.getSeriesCount();
        // Four exact request values demand a fixed number of series from the data source: 3, 4, 4
        // or 5. A mismatch fails with error 1, and every other request skips this check.
        switch (request) {
            case 2953217:
                if (v != 3) {
                    throw new F1Exception((short) 1);
                }
                break;
            case 11341825:
            case 7147521:
                if (v != 4) {
                    throw new F1Exception((short) 1);
                }
                break;
            case 15536129:
                if (v != 5) {
                    throw new F1Exception((short) 1);
                }
                break;
        }
        boolean radial = (type == 5);
        boolean labels = (request & 0x400) != 0;
        boolean percent = (request & 0x1000) != 0;
        boolean gap = (request & 0x8000) != 0;
        boolean lined = (request & 0x10000) != 0;
        boolean defaults = (request & 0x80000) != 0;
        boolean legendV = (request & 0x20000) != 0;
        boolean legendH = (request & 0x40000) != 0;
        boolean legendOff = (request & 0x100000) != 0;
        boolean yScale = (request & 0x100) != 0;
        boolean xScale = (request & 0x200) != 0;
        boolean axisOff = (request & 0x800) != 0;
        boolean axisVisible = (request & 0x2000) != 0;
        boolean trendLine = (request & 0x400000) != 0;
        boolean average = (request & 0x200000) != 0;
        boolean spread = (request & 0x800000) != 0;
        // reset sets chartType to 0, so the type has to be assigned after it. ensureUpdated then
        // rebuilds the plot, which exists before the axes and series groups below are touched.
        reset(false);
        chartType = type;
        plotData.normalize();
        ensureUpdated();
        legend.selected = true;
        plotData.primaryAxis.majorTicks.mode = 2;
        plotData.getSeriesGroup(0).majorTicks.mode = 2;
        // These three plot flags take bits 0x100, 0x200 and 0x100000 of the request.
        plotData.smooth = yScale;
        plotData.hasLegend = xScale;
        plotData.hasTitle = legendOff;
        if (defaults) {
            plotData.applyDefaultFormat();
        }
        if (legendV) {
            ((FormattableBase) plotData.primaryAxis.majorGridlines).setVisible(true);
        }
        if (legendH) {
            ((FormattableBase) plotData.getSeriesGroup(0).majorGridlines).setVisible(true);
        }
        if (axisOff) {
            plotData.primaryAxis.getChartType().autoSize = false;
        }
        if (axisVisible) {
            ChartPlot plot = plotData.getSeriesGroup(0);
            plot.selected = true;
            plot.minorTicks.mode = 2;
            ((FormattableBase) plot.minorGridlines).setVisible(true);
            // For types 8 and 9, the primary axis also gets minor ticks and gridlines.
            if (isSpecialType()) {
                plot = plotData.primaryAxis;
                plot.selected = true;
                plot.minorTicks.mode = 2;
                ((FormattableBase) plot.minorGridlines).setVisible(true);
            }
        }
        // Bit 0x4000 is read only when the low byte is 5.
        if (radial) {
            plotData.setAltStyle((request & 0x4000) != 0);
        }
        // Either of bits 0x100 and 0x200 sets the same value, so setting both gives the same
        // result as setting one.
        if (yScale) {
            plotData.seriesCount = -100;
        }
        if (xScale) {
            plotData.seriesCount = -100;
        }
        if (labels) {
            SeriesFormat f = new SeriesFormat(this);
            f.setDataLabelType((short) 1);
            f.setDataLabelPosition((short) 0);
            f.values2Indexes();
            plotData.applyAll(f);
        }
        if (percent) {
            SeriesFormat f = new SeriesFormat(this);
            f.setMarkerAuto(false);
            f.setMarkerStyle((short) 0);
            f.values2Indexes();
            plotData.setFormat(f);
        }
        if (gap) {
            plotData.setExplosion(20);
        }
        if (lined) {
            SeriesFormat f = new SeriesFormat(this);
            f.setLineStyle((short) 255);
            f.values2Indexes();
            plotData.applyFormat(f);
        }
        // f collects marker and line settings in one object. When no trend line is requested, the
        // marker style goes onto series v - 1, the last data-source series, and storeIfSet then
        // receives the marker settings along with the line settings.
        if (average) {
            SeriesFormat f = new SeriesFormat(this);
            if (!trendLine) {
                f.setMarkerAuto(false);
                f.setMarkerStyle((short) 6);
                f.setMarkerForegroundIndex(0);
                f.setMarkerBackgroundIndex(0);
                f.values2Indexes();
                plotData.getSeries(v - 1).applyLabels(f);
            }
            f.setLineStyle((short) 1);
            f.setLineColorIndex(0);
            f.values2Indexes();
            plotData.seriesFormat.storeIfSet(f);
        }
        if (trendLine) {
            plotData.categoryCount = 150;
            plotData.visible = true;
        }
        // The spread preset forces type 5 whatever the low byte was. It makes series 0 a type-0
        // series on axis group 2 and creates three y axes before group 2 is configured.
        if (spread) {
            chartType = 5;
            ChartSeries series = plotData.getSeries(0);
            SeriesFormat f = new SeriesFormat(this);
            f.setLineStyle((short) 1);
            f.values2Indexes();
            series.applyFormat(f);
            series.chartType = 0;
            plotData.setYAxisCount(3, false);
            series.axisGroup = 2;
            plotData.getSeriesGroup(0).autoWidth = false;
            plotData.getSeriesGroup(0).gapWidth = 4;
            plotData.getSeriesGroup(1).selected = false;
            plotData.getSeriesGroup(2).gapWidth = 3;
        }
        // Marking the chart for recalculation and firing with the labels bit makes listeners
        // redraw labels too.
        recalcNeeded = true;
        invalidate(true);
    }

    /**
     * Called from reset, so a type change drops the six scratch grids and the aux slice list. The
     * getters recreate them on the next use.
     */
    void releaseBuffers() {
        if (tempBuffers != null) {
            for (int i = 0; i < 6; i++) {
                tempBuffers[i].clear();
                tempBuffers[i] = null;
            }
            tempBuffers = null;
        }
        if (auxBuffer != null) {
            auxBuffer.clear();
            auxBuffer = null;
        }
    }

    public void copyFrom(ChartEngine source) throws F1Exception {
        // The downcast throws ClassCastException for any other ChartEngine implementation.
        copyFrom((DefaultChartEngine) source);
    }

    public void copyFrom(DefaultChartEngine source) throws F1Exception {
        // dirtyHandler goes to the base and plot copies. recalcNeeded is set afterwards, so the
        // next read rebuilds from this engine's own data source.
        super.copy(source, dirtyHandler);
        plotData.copy(source.plotData, dirtyHandler);
        titles.copyFrom(source.titles);
        title.copyFrom(source.title);
        legend.copyFrom(source.legend);
        printSettings.copyFrom(source.printSettings);
        pageBounds.copyFrom(source.pageBounds);
        recalcNeeded = true;
        chartType = source.chartType;
        invalidate(true);
    }

    public Format createFormat() {
        SeriesFormat fmt = new SeriesFormat(this);
        fmt.setUndefinedAlwaysAllowed(true);
        return fmt;
    }

    public Command createElement(String name) throws F1Exception {
        return new WorkbookSnapshot(this, name);
    }

    public boolean hasData() {
        return plotData.isAccelerationEnabled();
    }

    public boolean hasMarkers() {
        return plotData.isStackedActive();
    }

    /**
     * Each fire method sets the shared event's type through canFire, calls one listener callback
     * per listener and then calls notifyModified. Nothing is allocated when no listener is
     * registered.
     */
    void fireAxisChanged(int mask) {
        if (canFire(mask)) {
            int size = getListenerCount();
            ChartEvent evt = event;
            for (int i = 0; i < size; i++) {
                getListener(i).axisChanged(evt);
            }
            notifyModified();
        }
    }

    void fireChartChanged(int mask) {
        if (canFire(mask)) {
            int size = getListenerCount();
            ChartEvent evt = event;
            for (int i = 0; i < size; i++) {
                getListener(i).chartChanged(evt);
            }
            notifyModified();
        }
    }

    /**
     * Unlike the other fire methods, this one doesn't follow the dispatch with notifyModified.
     */
    void fireDataChanged(int mask) {
        if (canFire(mask)) {
            int size = getListenerCount();
            ChartEvent evt = event;
            for (int i = 0; i < size; i++) {
                getListener(i).dataChanged(evt);
            }
        }
    }

    void fireDataPointChanged(int mask, int series, int point) {
        if (canFire(mask)) {
            // Series and point are stored on the shared event before dispatch, and they remain
            // there for later events until overwritten.
            event.setDataPoint(series, point);
            int size = getListenerCount();
            ChartEvent evt = event;
            for (int i = 0; i < size; i++) {
                getListener(i).dataPointChanged(evt);
            }
            notifyModified();
        }
    }

    void fireLegendChanged(int mask) {
        if (canFire(mask)) {
            int size = getListenerCount();
            ChartEvent evt = event;
            for (int i = 0; i < size; i++) {
                getListener(i).legendChanged(evt);
            }
            notifyModified();
        }
    }

    public void notifyModified() {
        int size = getListenerCount();
        for (int i = 0; i < size; i++) {
            getListener(i).modified();
        }
    }

    void firePlotChanged(int mask) {
        if (canFire(mask)) {
            int size = getListenerCount();
            ChartEvent evt = event;
            for (int i = 0; i < size; i++) {
                getListener(i).plotChanged(evt);
            }
            notifyModified();
        }
    }

    void fireSeriesChanged(int mask, int index) {
        if (canFire(mask)) {
            event.setSeries(index);
            int size = getListenerCount();
            ChartEvent evt = event;
            for (int i = 0; i < size; i++) {
                getListener(i).seriesChanged(evt);
            }
            notifyModified();
        }
    }

    void fireTitleChanged(int mask) {
        if (canFire(mask)) {
            int size = getListenerCount();
            ChartEvent evt = event;
            for (int i = 0; i < size; i++) {
                getListener(i).titleChanged(evt);
            }
            notifyModified();
        }
    }

    String getLocalizedString(int expression, int res, String replace) {
        Group g = getGroup();
        // A null group selects locale 0 for the resource lookup.
        RscBase srcBase = Resources.getResources(g, g == null ? 0 : g.getUILocale());
        String res2 = srcBase.getString(res);
        return srcBase.format(expression, res2, replace);
    }

    String getLocalizedString(int expression, String res, String replace) {
        Group g = getGroup();
        RscBase srcBase = Resources.getResources(g, g == null ? 0 : g.getUILocale());
        return srcBase.format(expression, res, replace);
    }

    public Axis getAxis(short type, int index) throws F1Exception {
        ChartSeriesModel model = getPlot();
        boolean r = false;
        // Type 0 and type 2 accept only index 0, and type 1 accepts 0 up to getYAxisCount minus 1.
        // Any other type, or an index outside these ranges, fails with error 2.
        switch (type) {
            case 0:
                if (index == 0) {
                    r = true;
                }
                break;
            case 1:
                if (index >= 0 && index < model.getYAxisCount()) {
                    r = true;
                }
                break;
            case 2:
                if (index == 0) {
                    r = true;
                }
                break;
        }
        if (!r) {
            throw new F1Exception((short) 2);
        }
        if (type == 0) {
            return model.getDefaultItem();
        }
        if (type == 1) {
            return model.getItemAt(index);
        }
        return model.getLastItem();
    }

    Grid[] getAuxBuffers() {
        if (tempBuffers == null) {
            tempBuffers = new Grid[6];
            for (int i = 0; i < 6; ++i) {
                tempBuffers[i] = new Grid();
            }
        }
        return tempBuffers;
    }

    public ChartListener getListener(int index) {
        // The index must be below getListenerCount. listeners is null when none are registered.
        return (ChartListener) listeners.elementAt(index);
    }

    public int getListenerCount() {
        return (listeners == null) ? 0 : listeners.size();
    }

    public TimeAxisOptions getTrendLine(int series, int index) throws F1Exception {
        // getSeries checks the series index first, so a bad series index or a bad trend line index
        // both yield error 2.
        Series group = getSeries(series);
        if (index < 0 || index >= group.getTrendLineCount()) {
            throw new F1Exception((short) 2);
        }
        return group.getTrendLine(index);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * The list grows up to index + 1, and each new slot i gets a localized name built from i + 1.
     * For example, asking for index 2 on an empty list creates names for 1, 2 and 3.
     */
    public BaseFormat getDefaultName(int index) {
        int count = axisList.count;
        if (index >= count) {
            int size = index + 1;
            axisList.setSize(size, true);
            for (int i = count; i < size; i++) {
                Group g = getGroup();
                String name = Resources.getResources(g, g == null ? 0 : g.getUILocale())
                        .format(0, String.valueOf(i + 1));
                BaseFormat value = new BaseFormat(name);
                axisList.items[i] = value;
            }
        }
        ObjArray list = axisList;
        return (BaseFormat) (index >= list.count ? null : list.items[index]);
    }

    /**
     * Same growth pattern as getDefaultName, holding numeric cells. Index 0 yields a cell holding
     * 1, and index 4 on an empty list fills cells 1 through 5.
     */
    public CellValue getIndexValue(int index) {
        int count = seriesList.count;
        if (index >= count) {
            int size = index + 1;
            seriesList.setSize(size, true);
            for (int i = count; i < size; i++) {
                CellValue value = new CellValue();
                value.setNumber(i + 1);
                seriesList.items[i] = value;
            }
        }
        ObjArray list = seriesList;
        return (CellValue) (index >= list.count ? null : list.items[index]);
    }

    public Format getFormat() {
        return titles.getFormat();
    }

    ObjArray getTempList() {
        if (objectCache == null) {
            objectCache = new ObjArray();
        }
        return objectCache;
    }

    /**
     * The buffer is shared and cleared on every call, so its earlier contents are lost.
     */
    FormatBuffer getFormatBuffer() {
        if (formatBuffer == null) {
            formatBuffer = new FormatBuffer();
        }
        formatBuffer.clear();
        return formatBuffer;
    }

    /**
     * The "0%" pattern is parsed once, with the group current at first use, and then reused.
     */
    FormatOptions getPercentFormat() {
        if (percentFormat == null) {
            percentFormat = createPercentFormat("0%", getGroup());
        }
        return percentFormat;
    }

    PointDataList getPointDataList() {
        if (pointData == null) {
            pointData = new PointDataList();
        }
        return pointData;
    }

    PieSliceList getCacheBuffer() {
        if (cacheBuffer == null) {
            cacheBuffer = new PieSliceList();
        }
        return cacheBuffer;
    }

    /**
     * Returns the same CellValue each time and overwrites its type and number, so a caller must
     * use it before calling again.
     */
    CellValue makeValue(double val) {
        if (scratchValue == null) {
            scratchValue = new CellValue();
        }
        scratchValue.type = 1;
        scratchValue.number = val;
        return scratchValue;
    }

    public Group getGroup() {
        return dataSource.getGroup();
    }

    public ChartFormatBufferHolder getTitles() {
        return titles;
    }

    public ItemCollection getLegend() {
        return legend;
    }

    public ItemCollection getLegendUpdated() {
        ensureUpdated();
        return legend;
    }

    public int getMaxPoints() {
        // These are per-series limits that ensureUpdated compares against the longest series.
        return hasData() ? 4000 : 32000;
    }

    public ChartModel2 getPlotData() {
        return plotData;
    }

    public ChartSeriesModel getPlot() {
        ensureUpdated();
        return plotData;
    }

    public ChartStyle2 getPrintSettings() {
        return printSettings;
    }

    public String getResourceString(int resId) {
        Group g = getGroup();
        RscBase rsc = Resources.getResources(g, g == null ? 0 : g.getUILocale());
        return rsc.getString(resId);
    }

    public Series getSeries(int index) throws F1Exception {
        ChartSeriesModel model = getPlot();
        // The plot is brought up to date first, so the bound is the rebuilt series total. Indexes
        // outside it fail with error 2.
        if (index < 0 || index >= model.getSeriesTotal()) {
            throw new F1Exception((short) 2);
        }
        return model.getSeriesAtIndex(index);
    }

    public Series getSeriesByName(String name) throws F1Exception {
        Series ret = getPlot().findSeries(name);
        if (ret == null) {
            throw new F1Exception((short) 2);
        }
        return ret;
    }

    public TextLabelSource getTitle() {
        return title;
    }

    public TextLabelSource getTitleUpdated() {
        ensureUpdated();
        return title;
    }

    public DataPoint getDataPoint(int series, int point) throws F1Exception {
        Series group = getSeries(series);
        if (point < 0 || point >= group.getDataPointCount()) {
            throw new F1Exception((short) 2);
        }
        return group.getDataPoint(point);
    }

    PieSliceList getAuxCache() {
        if (auxBuffer == null) {
            auxBuffer = new PieSliceList();
            // Unlike getCacheBuffer's list, this one is created with spacing 2.
            auxBuffer.setSpacing(2);
        }
        return auxBuffer;
    }

    public Rect getBounds() {
        return pageBounds;
    }

    public short getChartType() {
        return chartType;
    }

    public String[] getLocalizedLabels(int expression, BasicLocaleInfo localeInfo) {
        return dataSource.getLocaleNames(expression, localeInfo);
    }

    public void reset(boolean fontOnly) {
        recalcNeeded = true;
        chartType = 0;
        plotData.resetDefaults();
        legend.resetToDefaults();
        title.reset(true, true);
        titles.reset(true, false);
        // Print settings are reinitialized from the group's locale only when the argument is true,
        // and that path requires a data source with a group.
        if (fontOnly) {
            printSettings.initDefaults(getGroup().getBasicLocaleInfo());
        }
        resetTitles();
        releaseBuffers();
    }

    /**
     * Returns false without any listener, which lets the fire methods skip building the event.
     */
    private boolean canFire(int id) {
        int count = getListenerCount();
        if (count > 0) {
            if (event == null) {
                event = new ChartEvent(this);
            }
            event.setType(id);
            return true;
        }
        return false;
    }

    static FormatOptions createPercentFormat(String pattern, Group g) {
        FormatOptions format = new FormatOptions(0, false);
        initFormat(format, g, pattern);
        return format;
    }

    static void initFormat(FormatOptions format, Group g, String picture) {
        // The parser is borrowed from the group and handed back through release after parsing.
        FormatParser formatParser = g.getStringParser(picture);
        BasicLocaleInfo info = Locale.s_localeInfoFactory.getBasicLocaleInfo(g, 0x60000000, 0x60000000);
        format.parse(g, formatParser, null, info);
        g.release(formatParser);
    }

    public void invalidate(boolean labels) {
        // Bits 9 and 10 are always set, and bit 11 only when labels is true. For example, true
        // gives 0xE00 and false gives 0x600.
        fireChartChanged(((1 << 9) | (1 << 10)) | (labels ? (1 << 11) : 0));
    }

    public void invalidateData() {
        // Sets all three bits, and it also forces the next ensureUpdated to revalidate the data
        // source.
        recalcNeeded = true;
        fireDataChanged((1 << 9) | (1 << 10) | (1 << 11));
    }

    public boolean isAutomaticLayout() {
        boolean titlesReady =
                ((DataLabels) legend).fillFormat.isAuto() &&
                        ((DataLabels) title).fillFormat.isAuto();
        return titlesReady && plotData.isTransparent();
    }

    public boolean isValidState() {
        // True only for types 0 and 4.
        return !(chartType != 0 && chartType != 4);
    }

    public void toPoints15(Rect src, Rect dst) {
        // Converts from toPoints' units by integer division. For example, a left of 1500 becomes
        // 100.
        toPoints(src, dst);
        dst.left = dst.left / 15;
        dst.top = dst.top / 15;
        dst.width = dst.width / 15;
        dst.height = dst.height / 15;
    }

    public void toPoints20(Rect src, Rect dst) {
        toPoints(src, dst);
        dst.left = dst.left / 20;
        dst.top = dst.top / 20;
        dst.width = dst.width / 20;
        dst.height = dst.height / 20;
    }

    // Maps a rectangle on the 0..4000 chart scale into the page bounds inset by 72.
    public void toPoints(Rect src, Rect dst) {
        // The shared page bounds are shrunk only for the span of the arithmetic and restored by
        // the matching inflate. Adding 2000 before dividing by 4000 rounds to nearest, so a
        // src.left of 2000 lands at 72 plus about half the inset width.
        pageBounds.inflate(-72, -72);
        int offsetX = pageBounds.width;
        int offsetY = pageBounds.height;
        dst.left = 72 + (src.left * offsetX + 2000) / 4000;
        dst.top = 72 + (src.top * offsetY + 2000) / 4000;
        dst.width = (src.width * offsetX + 2000) / 4000;
        dst.height = (src.height * offsetY + 2000) / 4000;
        pageBounds.inflate(72, 72);
    }

    public void removeChartListener(ChartListener listener) {
        if (listeners != null) {
            listeners.removeElement(listener);
            // Dropping the last listener also drops the event, and canFire recreates it later.
            if (listeners.size() < 1) {
                listeners = null;
                event = null;
            }
        }
    }

    /**
     * Rounds up only when the fraction is strictly above 0.5, so 2.5 gives 2 and 2.6 gives 3.
     * Negatives truncate toward zero, so -2.6 gives -2.
     */
    static int round(double a) {
        int round = (int) a;
        if (((a - (double) round) > 0.5)) {
            round++;
        }
        return round;
    }

    /**
     * An axis padding is a percentage of one scale step: 50 gives half a step.
     */
    static double paddingFactor(double percent) {
        return percent / 100;
    }

    public void setAutomaticLayout(boolean enabled) {
        // Only a real change touches the plot, legend and title flags and fires.
        if (isAutomaticLayout() != enabled) {
            plotData.setOutside(enabled);
            legend.fillFormat.setAutoFlags(enabled);
            ((DataLabels) title).fillFormat.setAutoFlags(enabled);
            invalidate(false);
        }
    }

    public void setDataSource(DataSource dataSource) {
        // Setting the same source again fires nothing. A new source forces recalculation.
        if (this.dataSource != dataSource) {
            this.dataSource = dataSource;
            invalidateData();
        }
    }

    public void resetTitles() {
        titles.reset(false, false);
        ((ChartElement) titles).areaFormat.setWeight(20);
    }

    public void resetAll() {
        titles.getFont().markUsed();
        title.getFont().markUsed();
        legend.getFont().markUsed();
        plotData.resetLabels();
    }

    public void setFormat(Format format) throws F1Exception {
        SeriesFormat fmt = (SeriesFormat) format;
        titles.setFormat((Format) fmt);
        // Legend, title and plot formats refresh only when the new format carries a font and
        // reports a change.
        if (fmt.hasFont() && fmt.isAnythingChanged()) {
            legend.updateFromParent();
            title.updateFromParent();
            plotData.resetFormats();
        }
        invalidate(false);
    }

    public void setType(short type, boolean useDefaults) {
        if (chartType != type) {
            // The default-format check is made on the old type, before chartType changes.
            boolean defaults = plotData.hasDefaultFormat();
            chartType = type;
            if (useDefaults) {
                if (defaults) {
                    plotData.applyDefaultFormat();
                }
                // Varied colors are switched on for types 6 and 7. For a standard type with
                // exactly one series they are switched off.
                if (isMultiSeries()) {
                    plotData.setVarySeriesColors(!isStandardType());
                }
            }
            plotData.normalize();
            recalcNeeded = true;
            invalidate(true);
        }
    }

    public boolean isFrozen() {
        return false;
    }

    public boolean isStandardType() {
        return !(chartType == 6 || chartType == 7);
    }

    public boolean isDrawable() {
        // Types 0, 4 and 1 are always drawable. Type 5 is drawable when any series is of series
        // type 0, 4 or 1.
        if (isValidState() || chartType == 1) {
            return true;
        }
        if (chartType == 5) {
            int index = ((ObjArray) plotData).count;
            while (index-- > 0) {
                short type = plotData.getSeries(index).getSeriesType();
                if (type == 0 || type == 4 || type == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isNotSpecial() {
        return !isSpecialType();
    }

    public boolean canEditSeries() {
        // Only types 1 and 2 allow editing, and not when data is absent and the plot is reversed.
        if (!(chartType != 2 && chartType != 1)) {
            return !(!hasData() && plotData.isReversed());
        }
        return false;
    }

    public boolean isNotEmptyChart() {
        return !(hasData() && isStandardType());
    }

    public boolean hasOptionsBoth() {
        if ((plotData.smooth || plotData.hasLegend) && isValidState()) {
            return !hasData();
        }
        return false;
    }

    public boolean isSpecialState() {
        return !(chartType != 9);
    }

    public boolean isLabelType() {
        // With data, true for types 0, 4, 2 and 3. Without data, type 1 also qualifies.
        return hasData() ? (isValidState() || chartType == 2 || chartType == 3) :
                !(!isValidState() && chartType != 2 && chartType != 1 && chartType != 3);
    }

    public boolean hasSingleSeries() {
        // Holds only without data: type 1, or type 5 with at least one series of series type 1.
        if (!hasData()) {
            if (chartType == 1) {
                return true;
            } else if (chartType == 5) {
                int index = ((ObjArray) plotData).count;
                while (index-- > 0) {
                    if (plotData.getSeries(index).getSeriesType() == 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isEditableState() {
        return isStandardType() && isNotSpecial();
    }

    public boolean isFinalState() {
        return !hasData() && isStandardType() && !hasMarkers();
    }

    public boolean isMultiSeries() {
        // True for types 6 and 7, or for any standard type whose plot holds exactly one series.
        return !(isStandardType() && ((ObjArray) plotData).count != 1);
    }

    public boolean isSpecialType() {
        return (chartType == 8 | chartType == 9);
    }

    public boolean ensureUpdated() {
        if (recalcNeeded) {
            dataSource.validate();
            valid = false;
            recalcNeeded = false;
            // Only 1 to 255 series are rebuilt. With acceleration enabled, 3 series of 5000 points
            // fail because 5000 is above 4000. Without it, the total of 15000 and the maximum of
            // 5000 pass. A total above 256000, or every series being empty, also leaves valid
            // false.
            int groups = dataSource.getSeriesCount();
            if (groups > 0 && groups <= 255) {
                int total = 0;
                int maxPoints = 0;
                int i = groups;
                while (i-- > 0) {
                    int points = dataSource.getPointCount(i);
                    maxPoints = Math.max(maxPoints, points);
                    total += points;
                }
                // recalcNeeded is already cleared, so later calls return this false until another
                // edit sets it again.
                if (total > 256000 || maxPoints <= 0 || maxPoints > getMaxPoints()) {
                    return valid;
                }
                valid = true;
                plotData.refresh();
                title.initText();
                legend.invalidateItems();
                legend.rebuildItems();
            }
        }
        return valid;
    }

    FormatBuffer formatValue(CellValue value, FormatOptions format, FormatBuffer buffer) {
        boolean ret;
        // A null value or a failed format leaves an empty buffer. The result is always capped at
        // 255 characters.
        if (value == null) {
            ret = false;
        } else {
            Group g = getGroup();
            if (format == null) {
                ret = value.formatWith(buffer, g);
            } else {
                ret = format.format(g, value, buffer);
            }
        }
        if (!ret) {
            buffer.clear();
        }
        buffer.length = Math.min(buffer.length, 0xff);
        return buffer;
    }

}
