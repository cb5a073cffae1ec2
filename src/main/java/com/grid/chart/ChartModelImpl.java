/*
 * Adapts a ChartEngine to the ChartModel interface. Each public accessor takes the engine's lock,
 * forwards to the engine or one of its parts (plot, axes, series, data points, trend lines,
 * legend, title, data source, print settings), and releases the lock in a finally block. Most
 * properties come in two forms: one addressed by explicit indices, and one acting on the item the
 * SelectionState currently holds. The private getSelected helpers resolve that item and throw
 * F1Exception code 35 when its type code does not match. Setters with a fixed range check the
 * argument before locking and reject it with code 2.
 */
package com.grid.chart;

import com.grid.mvc.Command;
import com.f1j.ui.WizardHost;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;

public class ChartModelImpl extends Obj implements ChartModel {
    /**
     * Engine that every call is forwarded to. It is never null after construction, because a null
     * constructor argument is replaced with a DefaultChartEngine. getLock and releaseLock delegate
     * to it, so it must be assigned before either is called.
     */
    private ChartEngine model;
    /**
     * Holds the selected chart item. The two-argument constructor sets it; otherwise
     * getSelectionState creates it on first use with no WizardHost. Every selection-based read in
     * this class goes through getSelectionState, never through this field directly.
     */
    private SelectionState selectionState;

    /**
     * A non-null engine is used as given, with no data source installed and no reset; only a null
     * argument triggers the default setup below.
     */
    public ChartModelImpl(ChartEngine engine) {
        // The field is assigned inside the condition, before getLock runs, which matters because
        // getLock delegates to this.model and would otherwise have no engine to lock.
        if ((this.model = engine) == null) {
            this.model = engine = new DefaultChartEngine();
            // The sample data source comes first, since the reset takes the default font from it.
            engine.setDataSource(new ChartDefaults());
            // The reset runs under the new engine's lock, and the finally block releases that lock
            // even if reset throws.
            getLock();
            try {
                engine.reset(true);
            } finally {
                releaseLock();
            }
        }
    }

    /**
     * Runs the one-argument constructor first so that this.model is settled, possibly as a fresh
     * default engine, before the SelectionState is built on it with the given view.
     */
    public ChartModelImpl(ChartEngine engine, WizardHost chartView) {
        this(engine);
        this.selectionState = new SelectionState(this.model, chartView);
    }

    /**
     * Listener registration is forwarded to the engine while holding its lock, like every other
     * engine access here; removeChartListener is the matching call.
     */
    @Override
    public void addChartListener(ChartListener chartListener) {
        getLock();
        try {
            this.model.addChartListener(chartListener);
        } finally {
            releaseLock();
        }
    }

    /**
     * Adds a trend line to the selected series and returns whatever int the series' addTrendLine
     * yields. getSelectedSeries throws code 35 unless the selected item has type code 9.
     */
    @Override
    public int addTrendLine() throws F1Exception {
        getLock();
        try {
            return getSelectedSeries().addTrendLine();
        } finally {
            releaseLock();
        }
    }

    /**
     * Index-based variant that addresses series i through the engine rather than the selection, so
     * it does not depend on what is currently selected.
     */
    @Override
    public int addTrendLine(int i) throws F1Exception {
        getLock();
        try {
            return this.model.getSeries(i).addTrendLine();
        } finally {
            releaseLock();
        }
    }

    /**
     * Resolves the selection as an Axis: only an item with type code 5 is cast, and any other type
     * throws F1Exception code 35. This helper takes no lock, so every caller already holds it.
     */
    private Axis getSelectedAxis() throws F1Exception {
        SelectionItem item = getSelectionState().getSelectedItem();
        if (item.getType() != 5) {
            throw new F1Exception((short) 35);
        }
        return (Axis) item.getObject();
    }

    /**
     * Accepts two type codes, 12 and 10, and casts either to DataLabel. For example, a selected
     * item of type 11 falls through to the code 35 exception.
     */
    private DataLabel getSelectedDataLabel() throws F1Exception {
        SelectionItem item = getSelectionState().getSelectedItem();
        short type = item.getType();
        if (type == 12 || type == 10) {
            return (DataLabel) item.getObject();
        }
        throw new F1Exception((short) 35);
    }

    /**
     * Accepts type code 11 only. It is the second attempt in getSelectedIndex, getSeriesType and
     * both selection forms of the invert-negative accessors whenever the series attempt throws.
     */
    private DataPoint getSelectedDataPoint() throws F1Exception {
        SelectionItem item = getSelectionState().getSelectedItem();
        if (item.getType() != 11) {
            throw new F1Exception((short) 35);
        }
        return (DataPoint) item.getObject();
    }

    /**
     * Accepts type code 9 only. Every multi-type fallback in this class tries this helper first,
     * so a type-9 selection is always read as a series.
     */
    private Series getSelectedSeries() throws F1Exception {
        SelectionItem item = getSelectionState().getSelectedItem();
        if (item.getType() != 9) {
            throw new F1Exception((short) 35);
        }
        return (Series) item.getObject();
    }

    /**
     * Accepts type code 19 only and casts to TimeAxisOptions. The trend-line accessors without
     * indices, removeTrendLine() and the last fallback of getSelectedIndex all resolve the
     * selection through it.
     */
    private TimeAxisOptions getSelectedTrendLine() throws F1Exception {
        SelectionItem item = getSelectionState().getSelectedItem();
        if (item.getType() != 19) {
            throw new F1Exception((short) 35);
        }
        return (TimeAxisOptions) item.getObject();
    }

    @Override
    public Format createFormat() {
        Format format;
        getLock();
        try {
            format = this.model.createFormat();
            return format;
        } finally {
            releaseLock();
        }
    }

    /**
     * Forwards the string to the engine's createElement and returns the result as a Command. An
     * F1Exception from the engine reaches the caller after the finally block releases the lock.
     */
    @Override
    public Command createCommand(String str) throws F1Exception {
        getLock();
        try {
            return this.model.createElement(str);
        } finally {
            releaseLock();
        }
    }

    /**
     * Both strings go unchanged to the data source the engine holds at call time, so they reach
     * whichever source setDataSource last installed.
     */
    @Override
    public void setDataRange(String str, String str2) throws F1Exception {
        getLock();
        try {
            this.model.getDataSource().setDataRange(str, str2);
        } finally {
            releaseLock();
        }
    }

    /**
     * The orientation value is passed through with no range check here, unlike the plot setters
     * further down.
     */
    @Override
    public void setDataOrientation(int i) throws F1Exception {
        getLock();
        try {
            this.model.getDataSource().setDataOrientation(i);
        } finally {
            releaseLock();
        }
    }

    /**
     * enableAutoUpdate and disableAutoUpdate differ only in the flag passed to setAutoUpdate; both
     * act on the data source current at the time of the call.
     */
    @Override
    public void enableAutoUpdate() {
        getLock();
        try {
            this.model.getDataSource().setAutoUpdate(true);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void disableAutoUpdate() {
        getLock();
        try {
            this.model.getDataSource().setAutoUpdate(false);
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the array the plot gives back; setSeriesOrder is the matching setter.
     */
    @Override
    public int[] getSeriesOrder() {
        getLock();
        try {
            return this.model.getPlot().getSeriesOrder();
        } finally {
            releaseLock();
        }
    }

    /**
     * Axes are addressed by the pair (s, i) passed straight to model.getAxis. Every (short, int)
     * overload in this class uses the same addressing, so one pair names the same axis across
     * getters and setters.
     */
    @Override
    public Format getAxisFormat(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getFormat();
        } finally {
            releaseLock();
        }
    }

    /**
     * Selection variant that reads the ratio from the selected axis, so it throws code 35 unless
     * the selected item has type code 5.
     */
    @Override
    public int getAxisLengthRatio() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getLengthRatio();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getAxisLengthRatio(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getLengthRatio();
        } finally {
            releaseLock();
        }
    }

    /**
     * Reads through the axis' Scale object; the selection and indexed forms differ only in how the
     * Axis is found.
     */
    @Override
    public double getAxisScaleIntersection() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().getIntersection();
        } finally {
            releaseLock();
        }
    }

    @Override
    public double getAxisScaleIntersection(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().getIntersection();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getAxisScaleMajorDivisions() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().getMajorDivisions();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getAxisScaleMajorDivisions(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().getMajorDivisions();
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the Scale's major unit as a double; isAxisScaleAutoMajorUnit reads the related
     * automatic flag from the same Scale.
     */
    @Override
    public double getAxisScaleMajorUnit() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().getMajorUnit();
        } finally {
            releaseLock();
        }
    }

    @Override
    public double getAxisScaleMajorUnit(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().getMajorUnit();
        } finally {
            releaseLock();
        }
    }

    /**
     * Maximum and minimum are read by separate getters but written together in one call by
     * setAxisScaleValueRange.
     */
    @Override
    public double getAxisScaleMaximum() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().getMaximum();
        } finally {
            releaseLock();
        }
    }

    @Override
    public double getAxisScaleMaximum(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().getMaximum();
        } finally {
            releaseLock();
        }
    }

    @Override
    public double getAxisScaleMinimum() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().getMinimum();
        } finally {
            releaseLock();
        }
    }

    @Override
    public double getAxisScaleMinimum(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().getMinimum();
        } finally {
            releaseLock();
        }
    }

    /**
     * Divisions are ints while units are doubles; both live on the same Scale object and each is
     * read independently.
     */
    @Override
    public int getAxisScaleMinorDivisions() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().getMinorDivisions();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getAxisScaleMinorDivisions(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().getMinorDivisions();
        } finally {
            releaseLock();
        }
    }

    @Override
    public double getAxisScaleMinorUnit() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().getMinorUnit();
        } finally {
            releaseLock();
        }
    }

    @Override
    public double getAxisScaleMinorUnit(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().getMinorUnit();
        } finally {
            releaseLock();
        }
    }

    /**
     * Tick frequency and tick label frequency are separate Scale properties, each with its own
     * getter and setter pair.
     */
    @Override
    public int getAxisScaleTickFrequency() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().getTickFrequency();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getAxisScaleTickFrequency(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().getTickFrequency();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getAxisScaleTickLabelFrequency() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().getTickLabelFrequency();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getAxisScaleTickLabelFrequency(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().getTickLabelFrequency();
        } finally {
            releaseLock();
        }
    }

    /**
     * Read from the selected axis' Scale, whereas setAxisScaleType writes through the Axis itself
     * rather than its Scale.
     */
    @Override
    public short getAxisScaleType() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().getScaleType();
        } finally {
            releaseLock();
        }
    }

    @Override
    public short getAxisScaleType(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().getScaleType();
        } finally {
            releaseLock();
        }
    }

    /**
     * Unit and interval are read by separate getters but written together through
     * setAxisScaleUnitAndInterval.
     */
    @Override
    public short getAxisScaleUnit() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().getUnit();
        } finally {
            releaseLock();
        }
    }

    @Override
    public short getAxisScaleUnit(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().getUnit();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getAxisScaleUnitInterval() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().getUnitInterval();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getAxisScaleUnitInterval(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().getUnitInterval();
        } finally {
            releaseLock();
        }
    }

    /**
     * Axis titles only come in the indexed form here, reached through the axis' Title part;
     * setAxisTitleFormat writes the same part.
     */
    @Override
    public Format getAxisTitleFormat(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getTitle().getFormat();
        } finally {
            releaseLock();
        }
    }

    /**
     * Comes from Axis.getAxisType on the selected axis, a different call from the Scale's
     * getScaleType that getAxisScaleType returns.
     */
    @Override
    public short getAxisType() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getAxisType();
        } finally {
            releaseLock();
        }
    }

    /**
     * Returned as stored; setBarGapRatio only accepts -100 to 100 before writing it.
     */
    @Override
    public int getBarGapRatio() {
        getLock();
        try {
            return this.model.getPlot().getBarGapRatio();
        } finally {
            releaseLock();
        }
    }

    /**
     * setBarGapRatioBetweenCategories limits this value to 0 through 500.
     */
    @Override
    public int getBarGapRatioBetweenCategories() {
        getLock();
        try {
            return this.model.getPlot().getBarGapRatioBetweenCategories();
        } finally {
            releaseLock();
        }
    }

    /**
     * setBubbleSize limits this value to 0 through 300.
     */
    @Override
    public int getBubbleSize() {
        getLock();
        try {
            return this.model.getPlot().getBubbleSize();
        } finally {
            releaseLock();
        }
    }

    /**
     * Format of the whole chart, taken from the engine itself rather than from the plot, whose
     * format getPlotFormat returns.
     */
    @Override
    public Format getChartFormat() {
        getLock();
        try {
            return this.model.getFormat();
        } finally {
            releaseLock();
        }
    }

    /**
     * Goes through getTitleUpdated, as setChartTitleFormat does, so reads and writes address the
     * same title part.
     */
    @Override
    public Format getChartTitleFormat() {
        getLock();
        try {
            return this.model.getTitleUpdated().getFormat();
        } finally {
            releaseLock();
        }
    }

    /**
     * setChartType only accepts codes 0 through 9.
     */
    @Override
    public short getChartType() {
        getLock();
        try {
            return this.model.getChartType();
        } finally {
            releaseLock();
        }
    }

    /**
     * Builds a SelectionState on the engine with a null WizardHost when the two-argument
     * constructor was not used. Unlike the other accessors it takes no lock, so the getSelected
     * helpers can call it while their caller holds the lock.
     */
    @Override
    public SelectionState getSelectionState() {
        if (this.selectionState == null) {
            this.selectionState = new SelectionState(this.model, null);
        }
        return this.selectionState;
    }

    /**
     * Passes true to the data source's getCount, while getCount passes false; getVisibleName and
     * getVisibleLabel pair with getName and getLabel in the same way.
     */
    @Override
    public int getVisibleCount() {
        getLock();
        try {
            return this.model.getDataSource().getCount(true);
        } finally {
            releaseLock();
        }
    }

    @Override
    public String getVisibleName(int i) throws F1Exception {
        getLock();
        try {
            return this.model.getDataSource().getName(i, true);
        } finally {
            releaseLock();
        }
    }

    @Override
    public String getVisibleLabel(int i) throws F1Exception {
        getLock();
        try {
            return this.model.getDataSource().getLabel(i, true);
        } finally {
            releaseLock();
        }
    }

    /**
     * One index reads the data label of series i; the two-index overload reads the label of a
     * single data point from model.getDataPoint.
     */
    @Override
    public Format getDataLabelFormat(int i) throws F1Exception {
        getLock();
        try {
            return this.model.getSeries(i).getDataLabel().getFormat();
        } finally {
            releaseLock();
        }
    }

    @Override
    public Format getDataLabelFormat(int i, int i2) throws F1Exception {
        getLock();
        try {
            return this.model.getDataPoint(i, i2).getDataLabel().getFormat();
        } finally {
            releaseLock();
        }
    }

    /**
     * Plot-level lines for data labels, separate from any series or point label; visibility is
     * read by isDataLabelLinesVisible.
     */
    @Override
    public Format getDataLabelLinesFormat() {
        getLock();
        try {
            return this.model.getPlot().getDataLabelLines().getFormat();
        } finally {
            releaseLock();
        }
    }

    /**
     * Uses the selected data label, which may be an item of type code 12 or 10.
     */
    @Override
    public String getDataLabelText() throws F1Exception {
        getLock();
        try {
            return getSelectedDataLabel().getText();
        } finally {
            releaseLock();
        }
    }

    @Override
    public String getDataLabelText(int i, int i2) throws F1Exception {
        getLock();
        try {
            return this.model.getDataPoint(i, i2).getDataLabel().getText();
        } finally {
            releaseLock();
        }
    }

    /**
     * Calls ensureUpdated before resolving the selection, so the engine is brought up to date even
     * if getSelectedSeries then throws code 35. The indexed overload reads the count without that
     * call.
     */
    @Override
    public int getDataPointCount() throws F1Exception {
        getLock();
        try {
            this.model.ensureUpdated();
            return getSelectedSeries().getDataPointCount();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getDataPointCount(int i) throws F1Exception {
        getLock();
        try {
            return this.model.getSeries(i).getDataPointCount();
        } finally {
            releaseLock();
        }
    }

    /**
     * Reads the selected point's explosion; setDataPointExplosion accepts -1 through
     * Short.MAX_VALUE (32767).
     */
    @Override
    public int getDataPointExplosion() throws F1Exception {
        getLock();
        try {
            return getSelectedDataPoint().getExplosion();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getDataPointExplosion(int i, int i2) throws F1Exception {
        getLock();
        try {
            return this.model.getDataPoint(i, i2).getExplosion();
        } finally {
            releaseLock();
        }
    }

    @Override
    public Format getDataPointFormat(int i, int i2) throws F1Exception {
        getLock();
        try {
            return this.model.getDataPoint(i, i2).getFormat();
        } finally {
            releaseLock();
        }
    }

    /**
     * Looks the series up by name instead of index; the string goes straight to getSeriesByName.
     */
    @Override
    public String[] getDataPointNames(String str) throws F1Exception {
        getLock();
        try {
            return this.model.getSeriesByName(str).getPointNames();
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the data source object itself. The lock covers only fetching the reference, not the
     * caller's later use of it.
     */
    @Override
    public DataSource getDataSource() {
        getLock();
        try {
            return this.model.getDataSource();
        } finally {
            releaseLock();
        }
    }

    /**
     * setDoughnutPercent limits this value to 10 through 90.
     */
    @Override
    public int getDoughnutPercent() {
        getLock();
        try {
            return this.model.getPlot().getDoughnutPercent();
        } finally {
            releaseLock();
        }
    }

    /**
     * Up bars and down bars are separate plot parts, each with its own format (see
     * getUpBarsFormat).
     */
    @Override
    public Format getDownBarsFormat() {
        getLock();
        try {
            return this.model.getPlot().getDownBars().getFormat();
        } finally {
            releaseLock();
        }
    }

    @Override
    public Format getDropLinesFormat() {
        getLock();
        try {
            return this.model.getPlot().getDropLines().getFormat();
        } finally {
            releaseLock();
        }
    }

    /**
     * Plot-wide explosion, distinct from the per-point value of getDataPointExplosion;
     * setExplosion limits it to 0 through 1000.
     */
    @Override
    public int getExplosion() {
        getLock();
        try {
            return this.model.getPlot().getExplosion();
        } finally {
            releaseLock();
        }
    }

    @Override
    public Format getHighLowLinesFormat() {
        getLock();
        try {
            return this.model.getPlot().getHighLowLines().getFormat();
        } finally {
            releaseLock();
        }
    }

    /**
     * Every legend accessor goes through getLegendUpdated rather than a plain legend getter, for
     * reads and writes alike.
     */
    @Override
    public Format getLegendFormat() {
        getLock();
        try {
            return this.model.getLegendUpdated().getFormat();
        } finally {
            releaseLock();
        }
    }

    @Override
    public String[] getLegendNames() {
        getLock();
        try {
            return this.model.getLegendUpdated().getNames();
        } finally {
            releaseLock();
        }
    }

    /**
     * setLegendPlacement only accepts codes 0 through 4.
     */
    @Override
    public short getLegendPlacement() {
        getLock();
        try {
            return this.model.getLegendUpdated().getPlacement();
        } finally {
            releaseLock();
        }
    }

    /**
     * Delegates to the engine, so this model and the engine share one lock. Every locked method
     * pairs this call with releaseLock in a finally block.
     */
    @Override
    public void getLock() {
        this.model.getLock();
    }

    @Override
    public Format getMajorGridFormat(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getMajorGrid().getFormat();
        } finally {
            releaseLock();
        }
    }

    /**
     * Tick length and style come from the axis' MajorTicks part, as does getTickLabelPosition;
     * minor ticks have their own part read by the Minor methods.
     */
    @Override
    public int getMajorTickLength() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getMajorTicks().getLength();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getMajorTickLength(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getMajorTicks().getLength();
        } finally {
            releaseLock();
        }
    }

    @Override
    public short getMajorTickStyle() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getMajorTicks().getStyle();
        } finally {
            releaseLock();
        }
    }

    @Override
    public short getMajorTickStyle(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getMajorTicks().getStyle();
        } finally {
            releaseLock();
        }
    }

    @Override
    public Format getMinorGridFormat(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getMinorGrid().getFormat();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getMinorTickLength() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getMinorTicks().getLength();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getMinorTickLength(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getMinorTicks().getLength();
        } finally {
            releaseLock();
        }
    }

    @Override
    public short getMinorTickStyle() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getMinorTicks().getStyle();
        } finally {
            releaseLock();
        }
    }

    @Override
    public short getMinorTickStyle(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getMinorTicks().getStyle();
        } finally {
            releaseLock();
        }
    }

    /**
     * setPlotEmptyValuesType only accepts codes 0 through 2.
     */
    @Override
    public short getPlotEmptyValuesType() {
        getLock();
        try {
            return this.model.getPlot().getEmptyValuesType();
        } finally {
            releaseLock();
        }
    }

    @Override
    public Format getPlotFormat() {
        getLock();
        try {
            return this.model.getPlot().getFormat();
        } finally {
            releaseLock();
        }
    }

    /**
     * All print getters read the engine's PrintSettings; margins are doubles with no range check
     * in either direction.
     */
    @Override
    public double getPrintBottomMargin() {
        getLock();
        try {
            return this.model.getPrintSettings().getMarginBottom();
        } finally {
            releaseLock();
        }
    }

    @Override
    public double getPrintLeftMargin() {
        getLock();
        try {
            return this.model.getPrintSettings().getMarginLeft();
        } finally {
            releaseLock();
        }
    }

    /**
     * setPrintPaperSize has no range check, unlike setPrintSize and setPrintScale.
     */
    @Override
    public short getPrintPaperSize() {
        getLock();
        try {
            return this.model.getPrintSettings().getPaperSize();
        } finally {
            releaseLock();
        }
    }

    @Override
    public double getPrintRightMargin() {
        getLock();
        try {
            return this.model.getPrintSettings().getMarginRight();
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the zoom percent; setPrintScale only accepts 10 through 400.
     */
    @Override
    public int getPrintScale() {
        getLock();
        try {
            return this.model.getPrintSettings().getZoomPercent();
        } finally {
            releaseLock();
        }
    }

    /**
     * setPrintSize only accepts 1 through 3.
     */
    @Override
    public short getPrintSize() {
        getLock();
        try {
            return this.model.getPrintSettings().getSize();
        } finally {
            releaseLock();
        }
    }

    @Override
    public double getPrintTopMargin() {
        getLock();
        try {
            return this.model.getPrintSettings().getMarginTop();
        } finally {
            releaseLock();
        }
    }

    /**
     * Fills a newly created Selection through copyFrom, so callers receive their own Selection
     * instance rather than the internal SelectionItem; setSelection writes one back with copyTo.
     */
    @Override
    public Selection getSelection() {
        getLock();
        try {
            Selection selection = new Selection();
            selection.copyFrom(getSelectionState().getSelectedItem());
            return selection;
        } finally {
            releaseLock();
        }
    }

    /**
     * Works for any selected type except code 0, which is rejected with code 35. The format comes
     * from the SelectionItem itself, so no type-specific helper is needed.
     */
    @Override
    public Format getSelectionFormat() throws F1Exception {
        getLock();
        try {
            SelectionItem item = getSelectionState().getSelectedItem();
            if (item.getType() == 0) {
                throw new F1Exception((short) 35);
            }
            return item.getFormat();
        } finally {
            releaseLock();
        }
    }

    /**
     * Counts through the plot's getSeriesTotal, not the data source's getCount.
     */
    @Override
    public int getSeriesCount() {
        getLock();
        try {
            return this.model.getPlot().getSeriesTotal();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getSeriesDisplayOrder() throws F1Exception {
        getLock();
        try {
            return getSelectedSeries().getDisplayOrder();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getSeriesDisplayOrder(int i) throws F1Exception {
        getLock();
        try {
            return this.model.getSeries(i).getDisplayOrder();
        } finally {
            releaseLock();
        }
    }

    @Override
    public Format getSeriesFormat(int i) throws F1Exception {
        getLock();
        try {
            return this.model.getSeries(i).getFormat();
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns a series index for three kinds of selection. For example, with a data point of
     * series 2 selected, getSelectedSeries throws, getSelectedDataPoint succeeds, and 2 is
     * returned. If none of the three matches, the exception from getSelectedTrendLine reaches the
     * caller.
     */
    @Override
    public int getSelectedIndex() throws F1Exception {
        int index;
        getLock();
        try {
            // Tries the selection as a series, then as a data point, then as a trend line.
            try {
                index = getSelectedSeries().getIndex();
                return index;
            } catch (F1Exception e) {
                try {
                    index = getSelectedDataPoint().getSeriesIndex();
                    return index;
                } catch (F1Exception e2) {
                    return getSelectedTrendLine().getSeriesIndex();
                }
            }
        } finally {
            releaseLock();
        }
    }

    @Override
    public Format getSeriesLinesFormat() {
        getLock();
        try {
            return this.model.getPlot().getSeriesLines().getFormat();
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the series' label text; getSeriesNames asks the plot for all names at once.
     */
    @Override
    public String getSeriesName(int i) throws F1Exception {
        getLock();
        try {
            return this.model.getSeries(i).getLabelText();
        } finally {
            releaseLock();
        }
    }

    @Override
    public String[] getSeriesNames() {
        getLock();
        try {
            return this.model.getPlot().getSeriesNames();
        } finally {
            releaseLock();
        }
    }

    /**
     * The outer catch also covers a failure of the data-point attempt, so a selected data label of
     * type code 12 or 10 reaches the third attempt. Only the data label helper's exception can
     * escape.
     */
    @Override
    public short getSeriesType() throws F1Exception {
        getLock();
        try {
            // Tries the selection as a series, then as a data point, then as a data label.
            try {
                try {
                    return getSelectedSeries().getSeriesType();
                } catch (F1Exception e) {
                    return getSelectedDataPoint().getSeriesType();
                }
            } catch (F1Exception e2) {
                return getSelectedDataLabel().getSeriesType();
            }
        } finally {
            releaseLock();
        }
    }

    @Override
    public short getSeriesType(int i) throws F1Exception {
        getLock();
        try {
            return this.model.getSeries(i).getSeriesType();
        } finally {
            releaseLock();
        }
    }

    /**
     * Reads the Y axis index of the selected series; setYAxisCount bounds the number of Y axes to
     * 1 through 100, but the index itself is not checked here.
     */
    @Override
    public int getSeriesYAxisIndex() throws F1Exception {
        getLock();
        try {
            return getSelectedSeries().getYAxisIndex();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getSeriesYAxisIndex(int i) throws F1Exception {
        getLock();
        try {
            return this.model.getSeries(i).getYAxisIndex();
        } finally {
            releaseLock();
        }
    }

    /**
     * setStartAngle accepts 0 through 360 inclusive.
     */
    @Override
    public int getStartAngle() {
        getLock();
        try {
            return this.model.getPlot().getStartAngle();
        } finally {
            releaseLock();
        }
    }

    /**
     * The tick label position is read from the MajorTicks part, not from a separate label object.
     */
    @Override
    public short getTickLabelPosition() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getMajorTicks().getLabelPosition();
        } finally {
            releaseLock();
        }
    }

    @Override
    public short getTickLabelPosition(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getMajorTicks().getLabelPosition();
        } finally {
            releaseLock();
        }
    }

    /**
     * Counts trend lines on the selected series, while the indexed overload counts them on series
     * i.
     */
    @Override
    public int getTrendLineCount() throws F1Exception {
        getLock();
        try {
            return getSelectedSeries().getTrendLineCount();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getTrendLineCount(int i) throws F1Exception {
        getLock();
        try {
            return this.model.getSeries(i).getTrendLineCount();
        } finally {
            releaseLock();
        }
    }

    /**
     * The selection form needs a type-19 item; the indexed forms pass (i, i2) unchanged to
     * model.getTrendLine.
     */
    @Override
    public double getTrendLineForecastBackward() throws F1Exception {
        getLock();
        try {
            return getSelectedTrendLine().getForecastBackward();
        } finally {
            releaseLock();
        }
    }

    @Override
    public double getTrendLineForecastBackward(int i, int i2) throws F1Exception {
        getLock();
        try {
            return this.model.getTrendLine(i, i2).getForecastBackward();
        } finally {
            releaseLock();
        }
    }

    @Override
    public double getTrendLineForecastForward() throws F1Exception {
        getLock();
        try {
            return getSelectedTrendLine().getForecastForward();
        } finally {
            releaseLock();
        }
    }

    @Override
    public double getTrendLineForecastForward(int i, int i2) throws F1Exception {
        getLock();
        try {
            return this.model.getTrendLine(i, i2).getForecastForward();
        } finally {
            releaseLock();
        }
    }

    @Override
    public Format getTrendLineFormat(int i, int i2) throws F1Exception {
        getLock();
        try {
            return this.model.getTrendLine(i, i2).getFormat();
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns only the double; setTrendLineIntercept takes a value together with a boolean.
     */
    @Override
    public double getTrendLineIntercept() throws F1Exception {
        getLock();
        try {
            return getSelectedTrendLine().getIntercept();
        } finally {
            releaseLock();
        }
    }

    @Override
    public double getTrendLineIntercept(int i, int i2) throws F1Exception {
        getLock();
        try {
            return this.model.getTrendLine(i, i2).getIntercept();
        } finally {
            releaseLock();
        }
    }

    /**
     * Order and period each have an automatic flag that is readable only through the selected
     * trend line (isTrendLineAutomaticOrder, isTrendLineAutomaticPeriod).
     */
    @Override
    public int getTrendLineOrder() throws F1Exception {
        getLock();
        try {
            return getSelectedTrendLine().getOrder();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getTrendLineOrder(int i, int i2) throws F1Exception {
        getLock();
        try {
            return this.model.getTrendLine(i, i2).getOrder();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getTrendLinePeriod() throws F1Exception {
        getLock();
        try {
            return getSelectedTrendLine().getPeriod();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getTrendLinePeriod(int i, int i2) throws F1Exception {
        getLock();
        try {
            return this.model.getTrendLine(i, i2).getPeriod();
        } finally {
            releaseLock();
        }
    }

    @Override
    public String getTrendLineText() throws F1Exception {
        getLock();
        try {
            return getSelectedTrendLine().getText();
        } finally {
            releaseLock();
        }
    }

    @Override
    public String getTrendLineText(int i, int i2) throws F1Exception {
        getLock();
        try {
            return this.model.getTrendLine(i, i2).getText();
        } finally {
            releaseLock();
        }
    }

    @Override
    public short getTrendLineType() throws F1Exception {
        getLock();
        try {
            return getSelectedTrendLine().getType();
        } finally {
            releaseLock();
        }
    }

    @Override
    public short getTrendLineType(int i, int i2) throws F1Exception {
        getLock();
        try {
            return this.model.getTrendLine(i, i2).getType();
        } finally {
            releaseLock();
        }
    }

    @Override
    public Format getUpBarsFormat() {
        getLock();
        try {
            return this.model.getPlot().getUpBars().getFormat();
        } finally {
            releaseLock();
        }
    }

    /**
     * Passes false to getCount, against getVisibleCount's true; getName and getLabel likewise pass
     * false.
     */
    @Override
    public int getCount() {
        getLock();
        try {
            return this.model.getDataSource().getCount(false);
        } finally {
            releaseLock();
        }
    }

    @Override
    public String getName(int i) throws F1Exception {
        getLock();
        try {
            return this.model.getDataSource().getName(i, false);
        } finally {
            releaseLock();
        }
    }

    @Override
    public String getLabel(int i) throws F1Exception {
        getLock();
        try {
            return this.model.getDataSource().getLabel(i, false);
        } finally {
            releaseLock();
        }
    }

    /**
     * Forwards the index and locale info unchanged to the engine.
     */
    @Override
    public String[] getLocalizedLabels(int i, BasicLocaleInfo basicLocaleInfo) {
        getLock();
        try {
            return this.model.getLocalizedLabels(i, basicLocaleInfo);
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getYAxisCount() {
        getLock();
        try {
            return this.model.getPlot().getYAxisCount();
        } finally {
            releaseLock();
        }
    }

    /**
     * Invalidates the engine with true and then its data; invalidateData alone performs only the
     * second step.
     */
    @Override
    public void recalculate() {
        getLock();
        try {
            this.model.invalidate(true);
            this.model.invalidateData();
        } finally {
            releaseLock();
        }
    }

    @Override
    public void invalidateData() {
        getLock();
        try {
            this.model.invalidateData();
        } finally {
            releaseLock();
        }
    }

    /**
     * Negates isStandardType, the same predicate supportsLogScale returns directly, so for a given
     * chart state exactly one of the two is true.
     */
    @Override
    public boolean supportsExplosion() {
        getLock();
        try {
            return !this.model.isStandardType();
        } finally {
            releaseLock();
        }
    }

    /**
     * Answers from getPlotData().hasOffsets() rather than from the plot's explosion value.
     */
    @Override
    public boolean isExploded() {
        getLock();
        try {
            return this.model.getPlotData().hasOffsets();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAutomaticLayout() {
        getLock();
        try {
            return this.model.isAutomaticLayout();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisAdjacentVisible() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().isAdjacentVisible();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisAdjacentVisible(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).isAdjacentVisible();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleAutoMajorUnit() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().isAutoMajorUnit();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleAutoMajorUnit(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().isAutoMajorUnit();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleAutoMaximum() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().isAutoMaximum();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleAutoMaximum(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().isAutoMaximum();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleAutoMinimum() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().isAutoMinimum();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleAutoMinimum(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().isAutoMinimum();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleAutoMinorUnit() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().isAutoMinorUnit();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleAutoMinorUnit(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().isAutoMinorUnit();
        } finally {
            releaseLock();
        }
    }

    /**
     * A separate flag from the auto maximum, minimum and unit flags above; each is read from the
     * Scale with its own call.
     */
    @Override
    public boolean isAxisScaleAutomatic() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().isAutomatic();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleAutomatic(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().isAutomatic();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleAutomaticIntersection() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().isAutomaticIntersection();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleAutomaticIntersection(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().isAutomaticIntersection();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleCrossBetween() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().isCrossBetween();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleCrossBetween(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().isCrossBetween();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleCrossMax() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().isCrossMax();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleCrossMax(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().isCrossMax();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleLogarithmic() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().isLogarithmic();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleLogarithmic(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().isLogarithmic();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleReversed() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getScale().isReversed();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisScaleReversed(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getScale().isReversed();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisVisible() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().isVisible();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isAxisVisible(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).isVisible();
        } finally {
            releaseLock();
        }
    }

    /**
     * The selection form accepts label types 12 or 10; the indexed form reads the label of data
     * point (i, i2).
     */
    @Override
    public boolean isDataLabelAutomaticText() throws F1Exception {
        getLock();
        try {
            return getSelectedDataLabel().isAutomaticText();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isDataLabelAutomaticText(int i, int i2) throws F1Exception {
        getLock();
        try {
            return this.model.getDataPoint(i, i2).getDataLabel().isAutomaticText();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isDataLabelLinesVisible() {
        getLock();
        try {
            return this.model.getPlot().getDataLabelLines().isVisible();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isDropLinesVisible() {
        getLock();
        try {
            return this.model.getPlot().getDropLines().isVisible();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isHighLowLinesVisible() {
        getLock();
        try {
            return this.model.getPlot().getHighLowLines().isVisible();
        } finally {
            releaseLock();
        }
    }

    /**
     * Falls back from the selected series to the selected data point. If neither matches, the data
     * point helper's code 35 exception reaches the caller.
     */
    @Override
    public boolean isInvertNegative() throws F1Exception {
        getLock();
        try {
            try {
                return getSelectedSeries().isInvertNegative();
            } catch (F1Exception e) {
                return getSelectedDataPoint().isInvertNegative();
            }
        } finally {
            releaseLock();
        }
    }

    /**
     * One index reads the series flag; the two-index overload reads a single data point's flag.
     */
    @Override
    public boolean isInvertNegative(int i) throws F1Exception {
        getLock();
        try {
            return this.model.getSeries(i).isInvertNegative();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isInvertNegative(int i, int i2) throws F1Exception {
        getLock();
        try {
            return this.model.getDataPoint(i, i2).isInvertNegative();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isLegendVisible() {
        getLock();
        try {
            return this.model.getLegendUpdated().isVisible();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isMajorGridVisible() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getMajorGrid().isVisible();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isMajorGridVisible(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getMajorGrid().isVisible();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isMinorGridVisible() throws F1Exception {
        getLock();
        try {
            return getSelectedAxis().getMinorGrid().isVisible();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isMinorGridVisible(short s, int i) throws F1Exception {
        getLock();
        try {
            return this.model.getAxis(s, i).getMinorGrid().isVisible();
        } finally {
            releaseLock();
        }
    }

    /**
     * Reads the plot's own isVisible flag, which setOpenCloseBarsVisible writes through
     * setVisible.
     */
    @Override
    public boolean isOpenCloseBarsVisible() {
        getLock();
        try {
            return this.model.getPlot().isVisible();
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the plot's isReversed value; setPiesWeighted writes the same flag through
     * setReversed.
     */
    @Override
    public boolean isPiesWeighted() {
        getLock();
        try {
            return this.model.getPlot().isReversed();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isPlotPercent() {
        getLock();
        try {
            return this.model.getPlot().isPercent();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isPlotStacked() {
        getLock();
        try {
            return this.model.getPlot().isStacked();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isPrintHCenter() {
        getLock();
        try {
            return this.model.getPrintSettings().isCenterHorizontally();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isPrintLandscape() {
        getLock();
        try {
            return this.model.getPrintSettings().isLandscape();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isPrintNoColor() {
        getLock();
        try {
            return this.model.getPrintSettings().isNoColor();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isPrintVCenter() {
        getLock();
        try {
            return this.model.getPrintSettings().isCenterVertically();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isSeriesDrawBarsAsLines() throws F1Exception {
        getLock();
        try {
            return getSelectedSeries().isDrawBarsAsLines();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isSeriesDrawBarsAsLines(int i) throws F1Exception {
        getLock();
        try {
            return this.model.getSeries(i).isDrawBarsAsLines();
        } finally {
            releaseLock();
        }
    }

    /**
     * True exactly when the selected item has type code 9, the same test getSelectedSeries makes.
     * A true result means the series-only selection overloads pass that type check at the time of
     * the call.
     */
    @Override
    public boolean isSeriesSelected() {
        getLock();
        try {
            return getSelectionState().getSelectedItem().getType() == 9;
        } finally {
            releaseLock();
        }
    }

    /**
     * Resets the engine with false, unlike the constructor's reset(true), then invalidates it with
     * true, the same flag recalculate uses.
     */
    @Override
    public void clearNote() {
        getLock();
        try {
            this.model.reset(false);
            this.model.invalidate(true);
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isSeriesLinesVisible() {
        getLock();
        try {
            return this.model.getPlot().getSeriesLines().isVisible();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isTrendLineAutomaticIntercept() throws F1Exception {
        getLock();
        try {
            return getSelectedTrendLine().isAutomaticIntercept();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isTrendLineAutomaticIntercept(int i, int i2) throws F1Exception {
        getLock();
        try {
            return this.model.getTrendLine(i, i2).isAutomaticIntercept();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isTrendLineAutomaticText() throws F1Exception {
        getLock();
        try {
            return getSelectedTrendLine().isAutomaticText();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isTrendLineAutomaticText(int i, int i2) throws F1Exception {
        getLock();
        try {
            return this.model.getTrendLine(i, i2).isAutomaticText();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isTrendLineAutomaticPeriod() throws F1Exception {
        getLock();
        try {
            return getSelectedTrendLine().isAutomaticPeriod();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isTrendLineAutomaticOrder() throws F1Exception {
        getLock();
        try {
            return getSelectedTrendLine().isAutomaticOrder();
        } finally {
            releaseLock();
        }
    }

    /**
     * Reports the data source's isEnabled flag; enableDataSourceUpdates and
     * disableDataSourceUpdates call setUpdatesEnabled instead.
     */
    @Override
    public boolean isDataSourceEnabled() {
        getLock();
        try {
            return this.model.getDataSource().isEnabled();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isVarySeriesColors() {
        getLock();
        try {
            return this.model.getPlot().isVarySeriesColors();
        } finally {
            releaseLock();
        }
    }

    /**
     * Must balance each getLock. Every method here calls it from a finally block, so an exception
     * in the body still releases the lock that method took.
     */
    @Override
    public void releaseLock() {
        this.model.releaseLock();
    }

    @Override
    public void removeChartListener(ChartListener chartListener) {
        getLock();
        try {
            this.model.removeChartListener(chartListener);
        } finally {
            releaseLock();
        }
    }

    /**
     * Both indices come from the selected trend line: its series index picks the Series and its
     * own index picks the line within it. For example, a selected line with series index 1 and
     * index 0 leads to getSeries(1).removeTrendLine(0).
     */
    @Override
    public void removeTrendLine() throws F1Exception {
        getLock();
        try {
            TimeAxisOptions selectedTrendLine = getSelectedTrendLine();
            int seriesIndex = selectedTrendLine.getSeriesIndex();
            this.model.getSeries(seriesIndex).removeTrendLine(selectedTrendLine.getIndex());
        } finally {
            releaseLock();
        }
    }

    /**
     * Here i indexes a trend line of the selected series, not a series; in removeTrendLine(i, i2),
     * i picks the series instead.
     */
    @Override
    public void removeTrendLine(int i) throws F1Exception {
        getLock();
        try {
            getSelectedSeries().removeTrendLine(i);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void removeTrendLine(int i, int i2) throws F1Exception {
        getLock();
        try {
            this.model.getSeries(i).removeTrendLine(i2);
        } finally {
            releaseLock();
        }
    }

    /**
     * Calls reset on the data source only, which is a separate call from the engine reset used by
     * the constructor and clearNote.
     */
    @Override
    public void resetDataSource() throws F1Exception {
        getLock();
        try {
            this.model.getDataSource().reset();
        } finally {
            releaseLock();
        }
    }

    /**
     * Any Throwable from the plot, checked or not, reaches the caller as F1Exception code 2, the
     * same code the range checks use. The finally block still releases the lock.
     */
    @Override
    public void setSeriesOrder(int[] iArr) throws F1Exception {
        getLock();
        try {
            this.model.getPlot().setSeriesOrder(iArr);
        } catch (Throwable e) {
            throw new F1Exception((short) 2);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAutomaticLayout(boolean z) {
        getLock();
        try {
            this.model.setAutomaticLayout(z);
        } finally {
            releaseLock();
        }
    }

    /**
     * Setters come in the same two forms as the getters: (s, i, value) for an explicit axis, and
     * value alone for the selected axis.
     */
    @Override
    public void setAxisAdjacentVisible(short s, int i, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).setAdjacentVisible(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisAdjacentVisible(boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().setAdjacentVisible(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisFormat(short s, int i, Format format) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).setFormat(format);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisLengthRatio(int i) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().setLengthRatio(i);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisLengthRatio(short s, int i, int i2) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).setLengthRatio(i2);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleAutoMajorUnit(short s, int i, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getScale().setAutoMajorUnit(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleAutoMajorUnit(boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getScale().setAutoMajorUnit(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleAutoMaximum(short s, int i, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getScale().setAutoMaximum(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleAutoMaximum(boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getScale().setAutoMaximum(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleAutoMinimum(short s, int i, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getScale().setAutoMinimum(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleAutoMinimum(boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getScale().setAutoMinimum(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleAutoMinorUnit(short s, int i, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getScale().setAutoMinorUnit(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleAutoMinorUnit(boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getScale().setAutoMinorUnit(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleAutomatic(short s, int i, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getScale().setAutomatic(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleAutomatic(boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getScale().setAutomatic(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleCrossBetween(short s, int i, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getScale().setCrossBetween(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleCrossBetween(boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getScale().setCrossBetween(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleCrossMax(short s, int i, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getScale().setCrossMax(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleCrossMax(boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getScale().setCrossMax(z);
        } finally {
            releaseLock();
        }
    }

    /**
     * The value and the flag are handed to the Scale together in one call.
     */
    @Override
    public void setAxisScaleIntersection(double d, boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getScale().setIntersection(d, z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleIntersection(short s, int i, double d, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getScale().setIntersection(d, z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleLogarithmic(short s, int i, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getScale().setLogarithmic(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleLogarithmic(boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getScale().setLogarithmic(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleMajorDivisions(int i) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getScale().setMajorDivisions(i);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleMajorDivisions(short s, int i, int i2) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getScale().setMajorDivisions(i2);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleMajorUnit(double d) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getScale().setMajorUnit(d);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleMajorUnit(short s, int i, double d) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getScale().setMajorUnit(d);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleMinorDivisions(int i) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getScale().setMinorDivisions(i);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleMinorDivisions(short s, int i, int i2) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getScale().setMinorDivisions(i2);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleMinorUnit(double d) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getScale().setMinorUnit(d);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleMinorUnit(short s, int i, double d) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getScale().setMinorUnit(d);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleReversed(short s, int i, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getScale().setReversed(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleReversed(boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getScale().setReversed(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleTickFrequency(int i) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getScale().setTickFrequency(i);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleTickFrequency(short s, int i, int i2) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getScale().setTickFrequency(i2);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleTickLabelFrequency(int i) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getScale().setTickLabelFrequency(i);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleTickLabelFrequency(short s, int i, int i2) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getScale().setTickLabelFrequency(i2);
        } finally {
            releaseLock();
        }
    }

    /**
     * Written on the Axis, not its Scale, while getAxisScaleType reads from the Scale; the indexed
     * overload does the same.
     */
    @Override
    public void setAxisScaleType(short s) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().setScaleType(s);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleType(short s, int i, short s2) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).setScaleType(s2);
        } finally {
            releaseLock();
        }
    }

    /**
     * Sets unit and interval in one call; the getters read them separately (getAxisScaleUnit,
     * getAxisScaleUnitInterval).
     */
    @Override
    public void setAxisScaleUnitAndInterval(short s, int i) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getScale().setUnitAndInterval(s, i);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleUnitAndInterval(short s, int i, short s2, int i2) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getScale().setUnitAndInterval(s2, i2);
        } finally {
            releaseLock();
        }
    }

    /**
     * Minimum and maximum are set together in one Scale call, d first and then d2.
     */
    @Override
    public void setAxisScaleValueRange(double d, double d2) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getScale().setValueRange(d, d2);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisScaleValueRange(short s, int i, double d, double d2) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getScale().setValueRange(d, d2);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisTitleFormat(short s, int i, Format format) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getTitle().setFormat(format);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisVisible(short s, int i, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).setVisible(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setAxisVisible(boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().setVisible(z);
        } finally {
            releaseLock();
        }
    }

    /**
     * The range check runs before the lock is taken, so a rejected value neither locks nor touches
     * the plot. For example, 100 passes, 101 throws code 2, and -100 is the lowest value accepted.
     */
    @Override
    public void setBarGapRatio(int i) throws F1Exception {
        if (i < -100 || i > 100) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            this.model.getPlot().setBarGapRatio(i);
        } finally {
            releaseLock();
        }
    }

    /**
     * Accepts 0 through 500 inclusive; for example, 500 passes and -1 throws code 2 before
     * locking.
     */
    @Override
    public void setBarGapRatioBetweenCategories(int i) throws F1Exception {
        if (i < 0 || i > 500) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            this.model.getPlot().setBarGapRatioBetweenCategories(i);
        } finally {
            releaseLock();
        }
    }

    /**
     * Accepts 0 through 300 inclusive; 301 throws code 2 without locking.
     */
    @Override
    public void setBubbleSize(int i) throws F1Exception {
        if (i < 0 || i > 300) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            this.model.getPlot().setBubbleSize(i);
        } finally {
            releaseLock();
        }
    }

    /**
     * Replaces the whole chart's format on the engine, separate from setPlotFormat.
     */
    @Override
    public void setChartFormat(Format format) throws F1Exception {
        getLock();
        try {
            this.model.setFormat(format);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setChartTitleFormat(Format format) throws F1Exception {
        getLock();
        try {
            this.model.getTitleUpdated().setFormat(format);
        } finally {
            releaseLock();
        }
    }

    /**
     * Accepts codes 0 through 9 inclusive, then passes the code to setType with true. A value of
     * 10, or any negative value, throws code 2 before locking.
     */
    @Override
    public void setChartType(short s) throws F1Exception {
        if (s < 0 || s > 9) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            this.model.setType(s, true);
        } finally {
            releaseLock();
        }
    }

    /**
     * Forwards the index to the engine's applyChartType, with no range check here.
     */
    @Override
    public void setSelectedIndex(int i) throws F1Exception {
        getLock();
        try {
            this.model.applyChartType(i);
        } finally {
            releaseLock();
        }
    }

    /**
     * Passes this model's engine and the index to the data source's select with true;
     * replaceSelection makes the same call with false.
     */
    @Override
    public void extendSelection(int i) throws F1Exception {
        getLock();
        try {
            this.model.getDataSource().select(this.model, i, true);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setDataLabelFormat(int i, int i2, Format format) throws F1Exception {
        getLock();
        try {
            this.model.getDataPoint(i, i2).getDataLabel().setFormat(format);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setDataLabelFormat(int i, Format format) throws F1Exception {
        getLock();
        try {
            this.model.getSeries(i).getDataLabel().setFormat(format);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setDataLabelLinesFormat(Format format) throws F1Exception {
        getLock();
        try {
            this.model.getPlot().getDataLabelLines().setFormat(format);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setDataLabelLinesVisible(boolean z) {
        getLock();
        try {
            this.model.getPlot().getDataLabelLines().setVisible(z);
        } finally {
            releaseLock();
        }
    }

    /**
     * The text and the boolean are forwarded together to the data label's setText; the selection
     * overload does the same on the selected label.
     */
    @Override
    public void setDataLabelText(int i, int i2, String str, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getDataPoint(i, i2).getDataLabel().setText(str, z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setDataLabelText(String str, boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedDataLabel().setText(str, z);
        } finally {
            releaseLock();
        }
    }

    /**
     * The lower bound is -1, not 0, and the upper bound is Short.MAX_VALUE (32767). For example,
     * -1 and 32767 pass, while 32768 throws code 2.
     */
    @Override
    public void setDataPointExplosion(int i) throws F1Exception {
        if (i < -1 || i > Short.MAX_VALUE) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            getSelectedDataPoint().setExplosion(i);
        } finally {
            releaseLock();
        }
    }

    /**
     * The same -1 to 32767 check applies only to the explosion value i3; the point indices go
     * unchecked to model.getDataPoint.
     */
    @Override
    public void setDataPointExplosion(int i, int i2, int i3) throws F1Exception {
        if (i3 < -1 || i3 > Short.MAX_VALUE) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            this.model.getDataPoint(i, i2).setExplosion(i3);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setDataPointFormat(int i, int i2, Format format) throws F1Exception {
        getLock();
        try {
            this.model.getDataPoint(i, i2).setFormat(format);
        } finally {
            releaseLock();
        }
    }

    /**
     * Unlike the other engine accessors, this method does not take the engine's own lock. The
     * group is fetched first, and its lock wraps only the swap.
     */
    @Override
    public void setDataSource(DataSource dataSource) {
        // Locks the whole group, not only this chart.
        Group group = this.model.getGroup();
        group.getLock();
        try {
            this.model.setDataSource(dataSource);
        } finally {
            group.releaseLock();
        }
    }

    /**
     * Accepts 10 through 90 inclusive; for example, 90 passes and 95 throws code 2.
     */
    @Override
    public void setDoughnutPercent(int i) throws F1Exception {
        if (i < 10 || i > 90) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            this.model.getPlot().setDoughnutPercent(i);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setDownBarsFormat(Format format) throws F1Exception {
        getLock();
        try {
            this.model.getPlot().getDownBars().setFormat(format);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setDropLinesFormat(Format format) throws F1Exception {
        getLock();
        try {
            this.model.getPlot().getDropLines().setFormat(format);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setDropLinesVisible(boolean z) {
        getLock();
        try {
            this.model.getPlot().getDropLines().setVisible(z);
        } finally {
            releaseLock();
        }
    }

    /**
     * Accepts 0 through 1000 inclusive for the plot-wide explosion.
     */
    @Override
    public void setExplosion(int i) throws F1Exception {
        if (i < 0 || i > 1000) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            this.model.getPlot().setExplosion(i);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setHighLowLinesFormat(Format format) throws F1Exception {
        getLock();
        try {
            this.model.getPlot().getHighLowLines().setFormat(format);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setHighLowLinesVisible(boolean z) {
        getLock();
        try {
            this.model.getPlot().getHighLowLines().setVisible(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setInvertNegative(int i, int i2, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getDataPoint(i, i2).setInvertNegative(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setInvertNegative(int i, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getSeries(i).setInvertNegative(z);
        } finally {
            releaseLock();
        }
    }

    /**
     * Tries the selected series first and the selected data point only when that throws; nothing
     * is written if both fail.
     */
    @Override
    public void setInvertNegative(boolean z) throws F1Exception {
        getLock();
        try {
            try {
                getSelectedSeries().setInvertNegative(z);
            } catch (F1Exception e) {
                getSelectedDataPoint().setInvertNegative(z);
            }
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setLegendFormat(Format format) throws F1Exception {
        getLock();
        try {
            this.model.getLegendUpdated().setFormat(format);
        } finally {
            releaseLock();
        }
    }

    /**
     * Accepts codes 0 through 4 inclusive, checked before locking; the placement then goes to
     * getLegendUpdated.
     */
    @Override
    public void setLegendPlacement(short s) throws F1Exception {
        if (s < 0 || s > 4) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            this.model.getLegendUpdated().setPlacement(s);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setLegendVisible(boolean z) {
        getLock();
        try {
            this.model.getLegendUpdated().setVisible(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setMajorGridFormat(short s, int i, Format format) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getMajorGrid().setFormat(format);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setMajorGridVisible(short s, int i, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getMajorGrid().setVisible(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setMajorGridVisible(boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getMajorGrid().setVisible(z);
        } finally {
            releaseLock();
        }
    }

    /**
     * Tick length has no range check here; it is written to the selected axis' MajorTicks part.
     */
    @Override
    public void setMajorTickLength(int i) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getMajorTicks().setLength(i);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setMajorTickLength(short s, int i, int i2) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getMajorTicks().setLength(i2);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setMajorTickStyle(short s) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getMajorTicks().setStyle(s);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setMajorTickStyle(short s, int i, short s2) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getMajorTicks().setStyle(s2);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setMinorGridFormat(short s, int i, Format format) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getMinorGrid().setFormat(format);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setMinorGridVisible(short s, int i, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getMinorGrid().setVisible(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setMinorGridVisible(boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getMinorGrid().setVisible(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setMinorTickLength(int i) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getMinorTicks().setLength(i);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setMinorTickLength(short s, int i, int i2) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getMinorTicks().setLength(i2);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setMinorTickStyle(short s) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getMinorTicks().setStyle(s);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setMinorTickStyle(short s, int i, short s2) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getMinorTicks().setStyle(s2);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setOpenCloseBarsVisible(boolean z) {
        getLock();
        try {
            this.model.getPlot().setVisible(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPiesWeighted(boolean z) {
        getLock();
        try {
            this.model.getPlot().setReversed(z);
        } finally {
            releaseLock();
        }
    }

    /**
     * Accepts codes 0 through 2 inclusive; 3 throws code 2 before locking.
     */
    @Override
    public void setPlotEmptyValuesType(short s) throws F1Exception {
        if (s < 0 || s > 2) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            this.model.getPlot().setEmptyValuesType(s);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPlotFormat(Format format) throws F1Exception {
        getLock();
        try {
            this.model.getPlot().setFormat(format);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPlotPercent(boolean z) {
        getLock();
        try {
            this.model.getPlot().setPercent(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPlotStacked(boolean z) {
        getLock();
        try {
            this.model.getPlot().setStacked(z);
        } finally {
            releaseLock();
        }
    }

    /**
     * Margins go to PrintSettings without any range check, as do the other margin setters.
     */
    @Override
    public void setPrintBottomMargin(double d) {
        getLock();
        try {
            this.model.getPrintSettings().setMarginBottom(d);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintHCenter(boolean z) {
        getLock();
        try {
            this.model.getPrintSettings().setCenterHorizontally(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintLandscape(boolean z) {
        getLock();
        try {
            this.model.getPrintSettings().setLandscape(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintLeftMargin(double d) {
        getLock();
        try {
            this.model.getPrintSettings().setMarginLeft(d);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintNoColor(boolean z) {
        getLock();
        try {
            this.model.getPrintSettings().setNoColor(z);
        } finally {
            releaseLock();
        }
    }

    /**
     * No range check here, unlike setPrintSize and setPrintScale; the value goes straight to
     * PrintSettings.
     */
    @Override
    public void setPrintPaperSize(short s) throws F1Exception {
        getLock();
        try {
            this.model.getPrintSettings().setPaperSize(s);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintRightMargin(double d) {
        getLock();
        try {
            this.model.getPrintSettings().setMarginRight(d);
        } finally {
            releaseLock();
        }
    }

    /**
     * Accepts 10 through 400 inclusive; for example, 400 passes and 401 throws code 2.
     */
    @Override
    public void setPrintScale(int i) throws F1Exception {
        if (i < 10 || i > 400) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            this.model.getPrintSettings().setZoomPercent(i);
        } finally {
            releaseLock();
        }
    }

    /**
     * Accepts 1 through 3 inclusive; 0 throws code 2 without locking.
     */
    @Override
    public void setPrintSize(short s) throws F1Exception {
        if (s < 1 || s > 3) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            this.model.getPrintSettings().setSize(s);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintTopMargin(double d) {
        getLock();
        try {
            this.model.getPrintSettings().setMarginTop(d);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintVCenter(boolean z) {
        getLock();
        try {
            this.model.getPrintSettings().setCenterVertically(z);
        } finally {
            releaseLock();
        }
    }

    /**
     * Writes the given Selection into the live selected item through copyTo. A null argument
     * throws NullPointerException inside the try, and the lock is still released.
     */
    @Override
    public void setSelection(Selection selection) throws F1Exception {
        getLock();
        try {
            selection.copyTo(getSelectionState().getSelectedItem());
        } finally {
            releaseLock();
        }
    }

    /**
     * Follows the same rule as getSelectionFormat: type code 0 is rejected with code 35, and any
     * other type takes the format directly.
     */
    @Override
    public void setSelectionFormat(Format format) throws F1Exception {
        getLock();
        try {
            SelectionItem item = getSelectionState().getSelectedItem();
            if (item.getType() == 0) {
                throw new F1Exception((short) 35);
            }
            item.setFormat(format);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSeriesDisplayOrder(int i) throws F1Exception {
        getLock();
        try {
            getSelectedSeries().setDisplayOrder(i);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSeriesDisplayOrder(int i, int i2) throws F1Exception {
        getLock();
        try {
            this.model.getSeries(i).setDisplayOrder(i2);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSeriesDrawBarsAsLines(int i, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getSeries(i).setDrawBarsAsLines(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSeriesDrawBarsAsLines(boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedSeries().setDrawBarsAsLines(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSeriesFormat(int i, Format format) throws F1Exception {
        getLock();
        try {
            this.model.getSeries(i).setFormat(format);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSeriesLinesFormat(Format format) throws F1Exception {
        getLock();
        try {
            this.model.getPlot().getSeriesLines().setFormat(format);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSeriesLinesVisible(boolean z) {
        getLock();
        try {
            this.model.getPlot().getSeriesLines().setVisible(z);
        } finally {
            releaseLock();
        }
    }

    /**
     * Checks supportsSeriesType first. An unsupported type throws code 2 without calling
     * setSeriesType, so the series keeps its old type. This check runs under the lock because it
     * needs the series.
     */
    @Override
    public void setSeriesType(int i, short s) throws F1Exception {
        getLock();
        try {
            Series series = this.model.getSeries(i);
            if (!series.supportsSeriesType(s)) {
                throw new F1Exception((short) 2);
            }
            series.setSeriesType(s);
        } finally {
            releaseLock();
        }
    }

    /**
     * The selection must be a series of type code 9; a data point or data label does not qualify
     * here, unlike in getSeriesType().
     */
    @Override
    public void setSeriesType(short s) throws F1Exception {
        getLock();
        try {
            Series selectedSeries = getSelectedSeries();
            if (!selectedSeries.supportsSeriesType(s)) {
                throw new F1Exception((short) 2);
            }
            selectedSeries.setSeriesType(s);
        } finally {
            releaseLock();
        }
    }

    /**
     * Sets the Y axis index of the selected series without range checking; the indexed overload
     * sets it on series i.
     */
    @Override
    public void setSeriesYAxisIndex(int i) throws F1Exception {
        getLock();
        try {
            getSelectedSeries().setYAxisIndex(i);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSeriesYAxisIndex(int i, int i2) throws F1Exception {
        getLock();
        try {
            this.model.getSeries(i).setYAxisIndex(i2);
        } finally {
            releaseLock();
        }
    }

    /**
     * Accepts 0 through 360 inclusive, so both 0 and 360 are valid start angles.
     */
    @Override
    public void setStartAngle(int i) throws F1Exception {
        if (i < 0 || i > 360) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            this.model.getPlot().setStartAngle(i);
        } finally {
            releaseLock();
        }
    }

    /**
     * The label position is written to the axis' MajorTicks part, where getTickLabelPosition reads
     * it.
     */
    @Override
    public void setTickLabelPosition(short s) throws F1Exception {
        getLock();
        try {
            getSelectedAxis().getMajorTicks().setLabelPosition(s);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTickLabelPosition(short s, int i, short s2) throws F1Exception {
        getLock();
        try {
            this.model.getAxis(s, i).getMajorTicks().setLabelPosition(s2);
        } finally {
            releaseLock();
        }
    }

    /**
     * Only a selection form exists for the automatic period and order flags; both need a type-19
     * item.
     */
    @Override
    public void setTrendLineAutomaticPeriod(boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedTrendLine().setAutomaticPeriod(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTrendLineAutomaticOrder(boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedTrendLine().setAutomaticOrder(z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTrendLineForecastBackward(double d) throws F1Exception {
        getLock();
        try {
            getSelectedTrendLine().setForecastBackward(d);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTrendLineForecastBackward(int i, int i2, double d) throws F1Exception {
        getLock();
        try {
            this.model.getTrendLine(i, i2).setForecastBackward(d);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTrendLineForecastForward(double d) throws F1Exception {
        getLock();
        try {
            getSelectedTrendLine().setForecastForward(d);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTrendLineForecastForward(int i, int i2, double d) throws F1Exception {
        getLock();
        try {
            this.model.getTrendLine(i, i2).setForecastForward(d);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTrendLineFormat(int i, int i2, Format format) throws F1Exception {
        getLock();
        try {
            this.model.getTrendLine(i, i2).setFormat(format);
        } finally {
            releaseLock();
        }
    }

    /**
     * The value and the flag go to the trend line in one setIntercept call.
     */
    @Override
    public void setTrendLineIntercept(double d, boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedTrendLine().setIntercept(d, z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTrendLineIntercept(int i, int i2, double d, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getTrendLine(i, i2).setIntercept(d, z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTrendLineOrder(int i) throws F1Exception {
        getLock();
        try {
            getSelectedTrendLine().setOrder(i);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTrendLineOrder(int i, int i2, int i3) throws F1Exception {
        getLock();
        try {
            this.model.getTrendLine(i, i2).setOrder(i3);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTrendLinePeriod(int i) throws F1Exception {
        getLock();
        try {
            getSelectedTrendLine().setPeriod(i);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTrendLinePeriod(int i, int i2, int i3) throws F1Exception {
        getLock();
        try {
            this.model.getTrendLine(i, i2).setPeriod(i3);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTrendLineText(int i, int i2, String str, boolean z) throws F1Exception {
        getLock();
        try {
            this.model.getTrendLine(i, i2).setText(str, z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTrendLineText(String str, boolean z) throws F1Exception {
        getLock();
        try {
            getSelectedTrendLine().setText(str, z);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTrendLineType(int i, int i2, short s) throws F1Exception {
        getLock();
        try {
            this.model.getTrendLine(i, i2).setType(s);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTrendLineType(short s) throws F1Exception {
        getLock();
        try {
            getSelectedTrendLine().setType(s);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setUpBarsFormat(Format format) throws F1Exception {
        getLock();
        try {
            this.model.getPlot().getUpBars().setFormat(format);
        } finally {
            releaseLock();
        }
    }

    /**
     * Same call as extendSelection but with false as the last argument.
     */
    @Override
    public void replaceSelection(int i) throws F1Exception {
        getLock();
        try {
            this.model.getDataSource().select(this.model, i, false);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setVarySeriesColors(boolean z) {
        getLock();
        try {
            this.model.getPlot().setVarySeriesColors(z);
        } finally {
            releaseLock();
        }
    }

    /**
     * Accepts 1 through 100 inclusive and passes true as the second argument to the plot's
     * setYAxisCount. For example, 0 throws code 2 and 1 is accepted.
     */
    @Override
    public void setYAxisCount(int i) throws F1Exception {
        if (i < 1 || i > 100) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            this.model.getPlot().setYAxisCount(i, true);
        } finally {
            releaseLock();
        }
    }

    /**
     * Toggles setUpdatesEnabled on the current data source; disableDataSourceUpdates passes false.
     */
    @Override
    public void enableDataSourceUpdates() throws F1Exception {
        getLock();
        try {
            this.model.getDataSource().setUpdatesEnabled(true);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void disableDataSourceUpdates() throws F1Exception {
        getLock();
        try {
            this.model.getDataSource().setUpdatesEnabled(false);
        } finally {
            releaseLock();
        }
    }

    /**
     * Delegates to the plot's unexplode under the lock.
     */
    @Override
    public void unexplode() {
        getLock();
        try {
            this.model.getPlot().unexplode();
        } finally {
            releaseLock();
        }
    }

    /**
     * Answers from the engine's isFrozen.
     */
    @Override
    public boolean isReadOnly() {
        getLock();
        try {
            return this.model.isFrozen();
        } finally {
            releaseLock();
        }
    }

    /**
     * This and the following capability queries each forward to one engine predicate under the
     * lock, with no logic of their own; here isStackable returns isLabelType.
     */
    @Override
    public boolean isStackable() {
        getLock();
        try {
            return this.model.isLabelType();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean canVarySeriesColors() {
        getLock();
        try {
            return this.model.isMultiSeries();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean hasSeriesLines() {
        getLock();
        try {
            return this.model.hasOptionsBoth();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isBubbleType() {
        getLock();
        try {
            return this.model.isSpecialState();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean hasCategoryGap() {
        getLock();
        try {
            return this.model.isDrawable();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean canCrossBetween() {
        getLock();
        try {
            return this.model.isEditableState();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean supportsTrendLine() {
        getLock();
        try {
            return this.model.isFinalState();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isLineType() {
        getLock();
        try {
            return this.model.hasSingleSeries();
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns isStandardType directly, the complement of supportsExplosion.
     */
    @Override
    public boolean supportsLogScale() {
        getLock();
        try {
            return this.model.isStandardType();
        } finally {
            releaseLock();
        }
    }

    /**
     * Answers from the engine's canEditSeries.
     */
    @Override
    public boolean canSelectYAxis() {
        getLock();
        try {
            return this.model.canEditSeries();
        } finally {
            releaseLock();
        }
    }
}
