/*
 * Declares the chart operations as overload families: a short form that works on the current
 * selection, and a longer form that names the axis (a short and an int) or the series and point
 * (two ints) explicitly. The selection-based and indexed forms declare F1Exception, while the
 * chart-wide getters, the capability queries and many flag setters declare none. Reads usually
 * pair with a write of the same property, listeners are registered and dropped through
 * ChartListener, and locking, auto-update and data-source updates each come as an explicit on/off
 * pair.
 */
package com.grid.chart;

import com.grid.mvc.Command;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.F1Exception;

/**
 * The public chart API that the beans, the sheet chart and the chart dialogs use; ChartModelImpl
 * implements it over a ChartEngine. Operations without axis, series or point arguments act on the
 * current selection.
 */
public interface ChartModel {
    /**
     * The listener receives the ChartListener callbacks for data, series, point, plot, axis,
     * chart, title and legend changes; removeChartListener undoes the registration.
     */
    void addChartListener(ChartListener chartListener);

    /**
     * The no-argument form adds a trend line for the selection; the int form takes the place of
     * the selection. Both return an int.
     */
    int addTrendLine() throws F1Exception;

    int addTrendLine(int i) throws F1Exception;

    /**
     * Returns a Format, the record type that each setter ending in Format takes.
     */
    Format createFormat();

    /**
     * Builds a com.grid.mvc.Command from a string; failure is reported through F1Exception rather
     * than a null result.
     */
    Command createCommand(String str) throws F1Exception;

    /**
     * Takes the data range as two strings and may fail with F1Exception; setDataOrientation below
     * takes the orientation as an int.
     */
    void setDataRange(String str, String str2) throws F1Exception;

    void setDataOrientation(int i) throws F1Exception;

    /**
     * Paired with disableAutoUpdate; neither declares an exception, unlike enableDataSourceUpdates
     * and disableDataSourceUpdates.
     */
    void enableAutoUpdate();

    void disableAutoUpdate();

    /**
     * The array has the shape that setSeriesOrder accepts, so an order read here can be changed
     * and written back.
     */
    int[] getSeriesOrder();

    /**
     * From here on, axis properties come in pairs: the form with (short, int) addresses an axis
     * directly, and the form without them uses the selected axis.
     */
    Format getAxisFormat(short s, int i) throws F1Exception;

    int getAxisLengthRatio() throws F1Exception;

    int getAxisLengthRatio(short s, int i) throws F1Exception;

    /**
     * The matching setter takes the value together with a boolean, and
     * isAxisScaleAutomaticIntersection is the matching boolean read.
     */
    double getAxisScaleIntersection() throws F1Exception;

    double getAxisScaleIntersection(short s, int i) throws F1Exception;

    int getAxisScaleMajorDivisions() throws F1Exception;

    int getAxisScaleMajorDivisions(short s, int i) throws F1Exception;

    double getAxisScaleMajorUnit() throws F1Exception;

    double getAxisScaleMajorUnit(short s, int i) throws F1Exception;

    double getAxisScaleMaximum() throws F1Exception;

    double getAxisScaleMaximum(short s, int i) throws F1Exception;

    double getAxisScaleMinimum() throws F1Exception;

    double getAxisScaleMinimum(short s, int i) throws F1Exception;

    int getAxisScaleMinorDivisions() throws F1Exception;

    int getAxisScaleMinorDivisions(short s, int i) throws F1Exception;

    double getAxisScaleMinorUnit() throws F1Exception;

    double getAxisScaleMinorUnit(short s, int i) throws F1Exception;

    int getAxisScaleTickFrequency() throws F1Exception;

    int getAxisScaleTickFrequency(short s, int i) throws F1Exception;

    int getAxisScaleTickLabelFrequency() throws F1Exception;

    int getAxisScaleTickLabelFrequency(short s, int i) throws F1Exception;

    /**
     * Axis scale type, unit, tick style and tick label position are returned as short codes, and
     * their setters take the same short codes.
     */
    short getAxisScaleType() throws F1Exception;

    short getAxisScaleType(short s, int i) throws F1Exception;

    short getAxisScaleUnit() throws F1Exception;

    short getAxisScaleUnit(short s, int i) throws F1Exception;

    /**
     * Unit and interval are read separately here and in getAxisScaleUnit, but
     * setAxisScaleUnitAndInterval writes both in one call.
     */
    int getAxisScaleUnitInterval() throws F1Exception;

    int getAxisScaleUnitInterval(short s, int i) throws F1Exception;

    Format getAxisTitleFormat(short s, int i) throws F1Exception;

    short getAxisType() throws F1Exception;

    /**
     * Chart-wide plot settings such as gap ratios, bubble size, doughnut percent, explosion and
     * start angle are read without arguments and without F1Exception; their setters do declare
     * F1Exception.
     */
    int getBarGapRatio();

    int getBarGapRatioBetweenCategories();

    int getBubbleSize();

    Format getChartFormat();

    Format getChartTitleFormat();

    short getChartType();

    /**
     * getSelectionState, getSelection, getSelectedIndex and the selection setters below drive
     * which element the argument-free overloads act on.
     */
    SelectionState getSelectionState();

    /**
     * Parallels getCount, getName and getLabel further down, with the same shapes: a count plus
     * name and label by index.
     */
    int getVisibleCount();

    String getVisibleName(int i) throws F1Exception;

    String getVisibleLabel(int i) throws F1Exception;

    /**
     * The one-int form takes a series index and the two-int form a series and a point; other point
     * members follow the same (series, point) order.
     */
    Format getDataLabelFormat(int i) throws F1Exception;

    Format getDataLabelFormat(int i, int i2) throws F1Exception;

    Format getDataLabelLinesFormat();

    String getDataLabelText() throws F1Exception;

    String getDataLabelText(int i, int i2) throws F1Exception;

    int getDataPointCount() throws F1Exception;

    int getDataPointCount(int i) throws F1Exception;

    int getDataPointExplosion() throws F1Exception;

    int getDataPointExplosion(int i, int i2) throws F1Exception;

    Format getDataPointFormat(int i, int i2) throws F1Exception;

    /**
     * Returns an array of names for the string argument, and may fail with F1Exception.
     */
    String[] getDataPointNames(String str) throws F1Exception;

    DataSource getDataSource();

    int getDoughnutPercent();

    Format getDownBarsFormat();

    Format getDropLinesFormat();

    int getExplosion();

    Format getHighLowLinesFormat();

    Format getLegendFormat();

    /**
     * getLegendNames and getSeriesNames return whole arrays and declare no exception, unlike
     * getSeriesName(int), which takes one index and may fail.
     */
    String[] getLegendNames();

    short getLegendPlacement();

    /**
     * Paired with releaseLock; both return void and declare no exception, so the caller is
     * responsible for calling them in matching pairs.
     */
    void getLock();

    Format getMajorGridFormat(short s, int i) throws F1Exception;

    int getMajorTickLength() throws F1Exception;

    int getMajorTickLength(short s, int i) throws F1Exception;

    short getMajorTickStyle() throws F1Exception;

    short getMajorTickStyle(short s, int i) throws F1Exception;

    Format getMinorGridFormat(short s, int i) throws F1Exception;

    int getMinorTickLength() throws F1Exception;

    int getMinorTickLength(short s, int i) throws F1Exception;

    short getMinorTickStyle() throws F1Exception;

    short getMinorTickStyle(short s, int i) throws F1Exception;

    short getPlotEmptyValuesType();

    Format getPlotFormat();

    /**
     * The print getters declare no exception. Of the print setters, the margin and flag setters
     * declare none, while paper size, scale and size may fail with F1Exception.
     */
    double getPrintBottomMargin();

    double getPrintLeftMargin();

    short getPrintPaperSize();

    double getPrintRightMargin();

    int getPrintScale();

    short getPrintSize();

    double getPrintTopMargin();

    /**
     * getSelection returns a Selection object, which setSelection accepts back; getSelectionFormat
     * reads the Format of that selection.
     */
    Selection getSelection();

    Format getSelectionFormat() throws F1Exception;

    int getSeriesCount();

    /**
     * The one-int forms of series display order, type, y-axis index and draw-bars-as-lines name
     * the series explicitly in place of the selection.
     */
    int getSeriesDisplayOrder() throws F1Exception;

    int getSeriesDisplayOrder(int i) throws F1Exception;

    Format getSeriesFormat(int i) throws F1Exception;

    int getSelectedIndex() throws F1Exception;

    Format getSeriesLinesFormat();

    String getSeriesName(int i) throws F1Exception;

    String[] getSeriesNames();

    short getSeriesType() throws F1Exception;

    short getSeriesType(int i) throws F1Exception;

    int getSeriesYAxisIndex() throws F1Exception;

    int getSeriesYAxisIndex(int i) throws F1Exception;

    int getStartAngle();

    short getTickLabelPosition() throws F1Exception;

    short getTickLabelPosition(short s, int i) throws F1Exception;

    /**
     * Trend line members follow the same scheme: the one-int count form names a series, and the
     * (int, int) forms name a series and a trend line.
     */
    int getTrendLineCount() throws F1Exception;

    int getTrendLineCount(int i) throws F1Exception;

    double getTrendLineForecastBackward() throws F1Exception;

    double getTrendLineForecastBackward(int i, int i2) throws F1Exception;

    double getTrendLineForecastForward() throws F1Exception;

    double getTrendLineForecastForward(int i, int i2) throws F1Exception;

    Format getTrendLineFormat(int i, int i2) throws F1Exception;

    double getTrendLineIntercept() throws F1Exception;

    double getTrendLineIntercept(int i, int i2) throws F1Exception;

    int getTrendLineOrder() throws F1Exception;

    int getTrendLineOrder(int i, int i2) throws F1Exception;

    int getTrendLinePeriod() throws F1Exception;

    int getTrendLinePeriod(int i, int i2) throws F1Exception;

    /**
     * Text settings pair a string read with an automatic-text flag read, and the text setters take
     * both the string and a boolean in one call.
     */
    String getTrendLineText() throws F1Exception;

    String getTrendLineText(int i, int i2) throws F1Exception;

    short getTrendLineType() throws F1Exception;

    short getTrendLineType(int i, int i2) throws F1Exception;

    Format getUpBarsFormat();

    int getCount();

    String getName(int i) throws F1Exception;

    String getLabel(int i) throws F1Exception;

    /**
     * Unlike getLabel, this returns an array for the index, built for the given locale
     * information, and declares no exception.
     */
    String[] getLocalizedLabels(int i, BasicLocaleInfo basicLocaleInfo);

    /**
     * setYAxisCount writes this count back and may fail with F1Exception.
     */
    int getYAxisCount();

    /**
     * recalculate and invalidateData take no arguments and declare no exception.
     */
    void recalculate();

    void invalidateData();

    /**
     * True for pie and doughnut charts, whose points can be exploded.
     */
    boolean supportsExplosion();

    /**
     * True when the plot or any of its points is exploded.
     */
    boolean isExploded();

    /**
     * The capability queries from here to isSeriesSelected take no arguments and declare no
     * exception, so they can be called before any other call on the model.
     */
    boolean isReadOnly();

    boolean isStackable();

    boolean canVarySeriesColors();

    boolean hasSeriesLines();

    boolean isBubbleType();

    boolean hasCategoryGap();

    boolean canCrossBetween();

    boolean supportsTrendLine();

    boolean isLineType();

    boolean supportsLogScale();

    boolean canSelectYAxis();

    boolean isSeriesSelected();

    /**
     * Puts the chart back to the plain defaults, as when no chart style is chosen.
     */
    void clearNote();

    /**
     * Read and written without arguments and without an exception through setAutomaticLayout.
     */
    boolean isAutomaticLayout();

    /**
     * The axis flag reads from here on come in the same selection/explicit-axis pairs as the axis
     * value reads, and each declares F1Exception.
     */
    boolean isAxisAdjacentVisible() throws F1Exception;

    boolean isAxisAdjacentVisible(short s, int i) throws F1Exception;

    boolean isAxisScaleAutoMajorUnit() throws F1Exception;

    boolean isAxisScaleAutoMajorUnit(short s, int i) throws F1Exception;

    boolean isAxisScaleAutoMaximum() throws F1Exception;

    boolean isAxisScaleAutoMaximum(short s, int i) throws F1Exception;

    boolean isAxisScaleAutoMinimum() throws F1Exception;

    boolean isAxisScaleAutoMinimum(short s, int i) throws F1Exception;

    boolean isAxisScaleAutoMinorUnit() throws F1Exception;

    boolean isAxisScaleAutoMinorUnit(short s, int i) throws F1Exception;

    boolean isAxisScaleAutomatic() throws F1Exception;

    boolean isAxisScaleAutomatic(short s, int i) throws F1Exception;

    boolean isAxisScaleAutomaticIntersection() throws F1Exception;

    boolean isAxisScaleAutomaticIntersection(short s, int i) throws F1Exception;

    boolean isAxisScaleCrossBetween() throws F1Exception;

    boolean isAxisScaleCrossBetween(short s, int i) throws F1Exception;

    boolean isAxisScaleCrossMax() throws F1Exception;

    boolean isAxisScaleCrossMax(short s, int i) throws F1Exception;

    boolean isAxisScaleLogarithmic() throws F1Exception;

    boolean isAxisScaleLogarithmic(short s, int i) throws F1Exception;

    boolean isAxisScaleReversed() throws F1Exception;

    boolean isAxisScaleReversed(short s, int i) throws F1Exception;

    boolean isAxisVisible() throws F1Exception;

    boolean isAxisVisible(short s, int i) throws F1Exception;

    /**
     * The (int, int) form addresses a series and a point, as with the data label formats.
     */
    boolean isDataLabelAutomaticText() throws F1Exception;

    boolean isDataLabelAutomaticText(int i, int i2) throws F1Exception;

    boolean isDataLabelLinesVisible();

    boolean isDropLinesVisible();

    boolean isHighLowLinesVisible();

    /**
     * Three forms: the selection, a series (one int), or a series and a point (two ints);
     * setInvertNegative has the same three shapes.
     */
    boolean isInvertNegative() throws F1Exception;

    boolean isInvertNegative(int i) throws F1Exception;

    boolean isInvertNegative(int i, int i2) throws F1Exception;

    boolean isLegendVisible();

    boolean isMajorGridVisible() throws F1Exception;

    boolean isMajorGridVisible(short s, int i) throws F1Exception;

    boolean isMinorGridVisible() throws F1Exception;

    boolean isMinorGridVisible(short s, int i) throws F1Exception;

    boolean isOpenCloseBarsVisible();

    boolean isPiesWeighted();

    boolean isPlotPercent();

    boolean isPlotStacked();

    boolean isPrintHCenter();

    boolean isPrintLandscape();

    boolean isPrintNoColor();

    boolean isPrintVCenter();

    boolean isSeriesDrawBarsAsLines() throws F1Exception;

    boolean isSeriesDrawBarsAsLines(int i) throws F1Exception;

    boolean isSeriesLinesVisible();

    boolean isTrendLineAutomaticIntercept() throws F1Exception;

    boolean isTrendLineAutomaticIntercept(int i, int i2) throws F1Exception;

    boolean isTrendLineAutomaticText() throws F1Exception;

    boolean isTrendLineAutomaticText(int i, int i2) throws F1Exception;

    /**
     * isTrendLineAutomaticPeriod and isTrendLineAutomaticOrder have only the selection form, with
     * no (int, int) overload; their setters are selection-only too.
     */
    boolean isTrendLineAutomaticPeriod() throws F1Exception;

    boolean isTrendLineAutomaticOrder() throws F1Exception;

    boolean isDataSourceEnabled();

    boolean isVarySeriesColors();

    void releaseLock();

    void removeChartListener(ChartListener chartListener);

    /**
     * Three forms: the selection, one int, or two ints, following the trend line index scheme
     * above.
     */
    void removeTrendLine() throws F1Exception;

    void removeTrendLine(int i) throws F1Exception;

    void removeTrendLine(int i, int i2) throws F1Exception;

    /**
     * Declares F1Exception, unlike setDataSource, which takes a DataSource and declares none.
     */
    void resetDataSource() throws F1Exception;

    /**
     * Takes an int array shaped like the result of getSeriesOrder.
     */
    void setSeriesOrder(int[] iArr) throws F1Exception;

    void setAutomaticLayout(boolean z);

    void setAxisAdjacentVisible(short s, int i, boolean z) throws F1Exception;

    void setAxisAdjacentVisible(boolean z) throws F1Exception;

    void setAxisFormat(short s, int i, Format format) throws F1Exception;

    void setAxisLengthRatio(int i) throws F1Exception;

    void setAxisLengthRatio(short s, int i, int i2) throws F1Exception;

    void setAxisScaleAutoMajorUnit(short s, int i, boolean z) throws F1Exception;

    void setAxisScaleAutoMajorUnit(boolean z) throws F1Exception;

    void setAxisScaleAutoMaximum(short s, int i, boolean z) throws F1Exception;

    void setAxisScaleAutoMaximum(boolean z) throws F1Exception;

    void setAxisScaleAutoMinimum(short s, int i, boolean z) throws F1Exception;

    void setAxisScaleAutoMinimum(boolean z) throws F1Exception;

    void setAxisScaleAutoMinorUnit(short s, int i, boolean z) throws F1Exception;

    void setAxisScaleAutoMinorUnit(boolean z) throws F1Exception;

    void setAxisScaleAutomatic(short s, int i, boolean z) throws F1Exception;

    void setAxisScaleAutomatic(boolean z) throws F1Exception;

    void setAxisScaleCrossBetween(short s, int i, boolean z) throws F1Exception;

    void setAxisScaleCrossBetween(boolean z) throws F1Exception;

    void setAxisScaleCrossMax(short s, int i, boolean z) throws F1Exception;

    void setAxisScaleCrossMax(boolean z) throws F1Exception;

    /**
     * Value and boolean are written together here and in the explicit-axis form, while reading
     * them takes two separate calls.
     */
    void setAxisScaleIntersection(double d, boolean z) throws F1Exception;

    void setAxisScaleIntersection(short s, int i, double d, boolean z) throws F1Exception;

    void setAxisScaleLogarithmic(short s, int i, boolean z) throws F1Exception;

    void setAxisScaleLogarithmic(boolean z) throws F1Exception;

    void setAxisScaleMajorDivisions(int i) throws F1Exception;

    void setAxisScaleMajorDivisions(short s, int i, int i2) throws F1Exception;

    void setAxisScaleMajorUnit(double d) throws F1Exception;

    void setAxisScaleMajorUnit(short s, int i, double d) throws F1Exception;

    void setAxisScaleMinorDivisions(int i) throws F1Exception;

    void setAxisScaleMinorDivisions(short s, int i, int i2) throws F1Exception;

    void setAxisScaleMinorUnit(double d) throws F1Exception;

    void setAxisScaleMinorUnit(short s, int i, double d) throws F1Exception;

    void setAxisScaleReversed(short s, int i, boolean z) throws F1Exception;

    void setAxisScaleReversed(boolean z) throws F1Exception;

    void setAxisScaleTickFrequency(int i) throws F1Exception;

    void setAxisScaleTickFrequency(short s, int i, int i2) throws F1Exception;

    void setAxisScaleTickLabelFrequency(int i) throws F1Exception;

    void setAxisScaleTickLabelFrequency(short s, int i, int i2) throws F1Exception;

    void setAxisScaleType(short s) throws F1Exception;

    void setAxisScaleType(short s, int i, short s2) throws F1Exception;

    /**
     * Writes a short unit code and an int interval at once, the values read back by
     * getAxisScaleUnit and getAxisScaleUnitInterval.
     */
    void setAxisScaleUnitAndInterval(short s, int i) throws F1Exception;

    void setAxisScaleUnitAndInterval(short s, int i, short s2, int i2) throws F1Exception;

    /**
     * Takes two doubles in one call, while getAxisScaleMinimum and getAxisScaleMaximum read the
     * scale limits separately.
     */
    void setAxisScaleValueRange(double d, double d2) throws F1Exception;

    void setAxisScaleValueRange(short s, int i, double d, double d2) throws F1Exception;

    void setAxisTitleFormat(short s, int i, Format format) throws F1Exception;

    void setAxisVisible(short s, int i, boolean z) throws F1Exception;

    void setAxisVisible(boolean z) throws F1Exception;

    void setBarGapRatio(int i) throws F1Exception;

    void setBarGapRatioBetweenCategories(int i) throws F1Exception;

    void setBubbleSize(int i) throws F1Exception;

    void setChartFormat(Format format) throws F1Exception;

    void setChartTitleFormat(Format format) throws F1Exception;

    void setChartType(short s) throws F1Exception;

    void setSelectedIndex(int i) throws F1Exception;

    void extendSelection(int i) throws F1Exception;

    void setDataLabelFormat(int i, int i2, Format format) throws F1Exception;

    void setDataLabelFormat(int i, Format format) throws F1Exception;

    void setDataLabelLinesFormat(Format format) throws F1Exception;

    /**
     * The chart-wide line and legend visibility setters declare no exception, while the matching
     * format setters and the axis and grid visibility setters do.
     */
    void setDataLabelLinesVisible(boolean z);

    /**
     * Text setters take the text and a boolean together, matching the text read and the
     * automatic-text read.
     */
    void setDataLabelText(int i, int i2, String str, boolean z) throws F1Exception;

    void setDataLabelText(String str, boolean z) throws F1Exception;

    void setDataPointExplosion(int i) throws F1Exception;

    void setDataPointExplosion(int i, int i2, int i3) throws F1Exception;

    void setDataPointFormat(int i, int i2, Format format) throws F1Exception;

    void setDataSource(DataSource dataSource);

    void setDoughnutPercent(int i) throws F1Exception;

    void setDownBarsFormat(Format format) throws F1Exception;

    void setDropLinesFormat(Format format) throws F1Exception;

    void setDropLinesVisible(boolean z);

    /**
     * Chart-wide explosion; setDataPointExplosion sets it for the selected point or a named
     * (series, point).
     */
    void setExplosion(int i) throws F1Exception;

    void setHighLowLinesFormat(Format format) throws F1Exception;

    void setHighLowLinesVisible(boolean z);

    void setInvertNegative(int i, int i2, boolean z) throws F1Exception;

    void setInvertNegative(int i, boolean z) throws F1Exception;

    void setInvertNegative(boolean z) throws F1Exception;

    void setLegendFormat(Format format) throws F1Exception;

    void setLegendPlacement(short s) throws F1Exception;

    void setLegendVisible(boolean z);

    void setMajorGridFormat(short s, int i, Format format) throws F1Exception;

    void setMajorGridVisible(short s, int i, boolean z) throws F1Exception;

    void setMajorGridVisible(boolean z) throws F1Exception;

    void setMajorTickLength(int i) throws F1Exception;

    void setMajorTickLength(short s, int i, int i2) throws F1Exception;

    void setMajorTickStyle(short s) throws F1Exception;

    void setMajorTickStyle(short s, int i, short s2) throws F1Exception;

    void setMinorGridFormat(short s, int i, Format format) throws F1Exception;

    void setMinorGridVisible(short s, int i, boolean z) throws F1Exception;

    void setMinorGridVisible(boolean z) throws F1Exception;

    void setMinorTickLength(int i) throws F1Exception;

    void setMinorTickLength(short s, int i, int i2) throws F1Exception;

    void setMinorTickStyle(short s) throws F1Exception;

    void setMinorTickStyle(short s, int i, short s2) throws F1Exception;

    void setOpenCloseBarsVisible(boolean z);

    void setPiesWeighted(boolean z);

    void setPlotEmptyValuesType(short s) throws F1Exception;

    void setPlotFormat(Format format) throws F1Exception;

    void setPlotPercent(boolean z);

    void setPlotStacked(boolean z);

    void setPrintBottomMargin(double d);

    void setPrintHCenter(boolean z);

    void setPrintLandscape(boolean z);

    void setPrintLeftMargin(double d);

    void setPrintNoColor(boolean z);

    void setPrintPaperSize(short s) throws F1Exception;

    void setPrintRightMargin(double d);

    void setPrintScale(int i) throws F1Exception;

    void setPrintSize(short s) throws F1Exception;

    void setPrintTopMargin(double d);

    void setPrintVCenter(boolean z);

    /**
     * Replaces the current selection, which changes the target of every argument-free overload
     * after it.
     */
    void setSelection(Selection selection) throws F1Exception;

    void setSelectionFormat(Format format) throws F1Exception;

    void setSeriesDisplayOrder(int i) throws F1Exception;

    void setSeriesDisplayOrder(int i, int i2) throws F1Exception;

    void setSeriesDrawBarsAsLines(int i, boolean z) throws F1Exception;

    void setSeriesDrawBarsAsLines(boolean z) throws F1Exception;

    void setSeriesFormat(int i, Format format) throws F1Exception;

    void setSeriesLinesFormat(Format format) throws F1Exception;

    void setSeriesLinesVisible(boolean z);

    void setSeriesType(int i, short s) throws F1Exception;

    void setSeriesType(short s) throws F1Exception;

    void setSeriesYAxisIndex(int i) throws F1Exception;

    void setSeriesYAxisIndex(int i, int i2) throws F1Exception;

    void setStartAngle(int i) throws F1Exception;

    void setTickLabelPosition(short s) throws F1Exception;

    void setTickLabelPosition(short s, int i, short s2) throws F1Exception;

    void setTrendLineAutomaticPeriod(boolean z) throws F1Exception;

    void setTrendLineAutomaticOrder(boolean z) throws F1Exception;

    void setTrendLineForecastBackward(double d) throws F1Exception;

    void setTrendLineForecastBackward(int i, int i2, double d) throws F1Exception;

    void setTrendLineForecastForward(double d) throws F1Exception;

    void setTrendLineForecastForward(int i, int i2, double d) throws F1Exception;

    void setTrendLineFormat(int i, int i2, Format format) throws F1Exception;

    void setTrendLineIntercept(double d, boolean z) throws F1Exception;

    void setTrendLineIntercept(int i, int i2, double d, boolean z) throws F1Exception;

    void setTrendLineOrder(int i) throws F1Exception;

    void setTrendLineOrder(int i, int i2, int i3) throws F1Exception;

    void setTrendLinePeriod(int i) throws F1Exception;

    void setTrendLinePeriod(int i, int i2, int i3) throws F1Exception;

    void setTrendLineText(int i, int i2, String str, boolean z) throws F1Exception;

    void setTrendLineText(String str, boolean z) throws F1Exception;

    void setTrendLineType(int i, int i2, short s) throws F1Exception;

    void setTrendLineType(short s) throws F1Exception;

    void setUpBarsFormat(Format format) throws F1Exception;

    /**
     * One of three ways to move the selection by int, alongside setSelectedIndex and
     * extendSelection, each declaring F1Exception.
     */
    void replaceSelection(int i) throws F1Exception;

    void setVarySeriesColors(boolean z);

    void setYAxisCount(int i) throws F1Exception;

    /**
     * Paired with disableDataSourceUpdates; unlike enableAutoUpdate and disableAutoUpdate, both
     * may fail with F1Exception.
     */
    void enableDataSourceUpdates() throws F1Exception;

    void disableDataSourceUpdates() throws F1Exception;

    void unexplode();
}
