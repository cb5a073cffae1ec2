/*
 * Holds one data point of a chart series: an ObjArray of CellValue slots sized by series type,
 * plus the point's own line/area format, data label and marker, which can override the series
 * defaults. Numeric reads go through getAdjustedValue, which turns hidden points, invalid slots
 * and non-numeric values into 0. getGroupedValue builds stacked or total-relative values on top of
 * it, and formatValue/formatLabel turn the values into label text. Setters report changes to the
 * chart model through invalidate with a change code, and reset restores the series defaults.
 */
package com.grid.chart;

import com.f1j.paint.AlignUtil;
import com.f1j.paint.Brush;
import com.f1j.paint.Pen;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

public class SeriesPoint extends ObjArray implements DataPoint, ChartSeriesModel2 {
    public ChartElement textFormat;
    public DataLabelImpl markerFormat;
    /**
     * Per-point index read by getRowIndex and getExplosion; -1 means it follows the group, and the
     * setters store -1 when given the group's own explosion value.
     */
    public int index;
    public MarkerProperties fillFormat;
    /**
     * Invert-if-negative flag; reset sets it to the series' hidden flag.
     */
    public boolean selected;
    ChartSeries series;
    /**
     * Position of this point in its series, used to fetch cells and to check visibility in the
     * primary series.
     */
    private int pointIndex;

    /**
     * series is assigned first because getModel reads it when the text format is created.
     */
    SeriesPoint(ChartSeries series, int i) {
        this.series = series;
        this.pointIndex = i;
        this.textFormat = new ChartElement(this.getModel());
        this.markerFormat = new DataLabelImpl(this);
        this.fillFormat = new MarkerProperties();
    }

    public Obj clone(CopyInfo copyinfo) throws F1Exception {
        // Built with point index 0; copy then overwrites it with the source's index.
        SeriesPoint seriespoint = new SeriesPoint(((ChartCopyInfo) copyinfo).dataSeries, 0);
        seriespoint.copy(this, copyinfo);
        return seriespoint;
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        SeriesPoint source = (SeriesPoint) obj;
        this.textFormat.copyFrom(source.textFormat);
        this.fillFormat.copyFrom(source.fillFormat);
        this.markerFormat.copyFrom(source.markerFormat);
        this.pointIndex = source.pointIndex;
        this.selected = source.selected;
        this.index = source.index;
        // Sizes this point to the source's slot count.
        super.setSize(source.count, true);
    }

    public boolean isActive() {
        return this.series.isActive();
    }

    public boolean isInverted() {
        return this.selected && this.isVisible() && this.getGroupedValue(false) < 0.0D;
    }

    public boolean isInherited() {
        // True when the point carries no overrides: its formats match the series defaults, its
        // invert flag matches the series, and its index is -1 or equals the group's seriesOffset,
        // a condition a standard-type model skips.
        return this.matchesFormat() && this.selected == this.series.hidden && (this.getModel().isStandardType() || this.index == -1 || this.index == this.getChartGroup().seriesOffset);
    }

    public boolean matchesFormat() {
        return this.textFormat.equalsBase(this.series.seriesFormat) && this.fillFormat.isSameAs(this.series.trendLine) && this.markerFormat.labelType == this.series.dataLabel.labelType;
    }

    public int getIndexValue() {
        // Indexes by point when the group's label is active, otherwise by series; getCount and
        // getLabelCount both build on this.
        return this.getChartGroup().isLabelActive() ? this.getPointIndex() : this.getSeriesIndex();
    }

    public int getPrecision() {
        return 0;
    }

    public int getCount() {
        return this.getIndexValue();
    }

    public int getLabelCount() {
        return ChartDefaults.defaultColor(this.getIndexValue(), this.series.isDisplayable());
    }

    public ChartFormatHolder getBorder() {
        return this.textFormat;
    }

    public Pen getPen() {
        return this.textFormat.lineFormat;
    }

    public int getSeriesOrder() {
        return this.getChartGroup().getPrimarySeries().toSeriesIndex(this.pointIndex);
    }

    DefaultChartEngine getModel() {
        return this.series.getChart();
    }

    public DataLabel getDataLabel() {
        return this.markerFormat;
    }

    DataSource getDataset() {
        return this.series.getFormatRef();
    }

    /**
     * Reads slot i as a number. It returns 0 when flag is set and the primary series hides this
     * point, when hasValidPoints fails, when the slot is missing, empty or type 4 with code 7, or
     * when its type is neither 1 nor 3.
     */
    private double getAdjustedValue(int i, boolean flag) {
        if (flag && !this.getChartGroup().getPrimarySeries().isPointVisible(this.pointIndex)) {
            return 0.0D;
        } else if (!this.hasValidPoints()) {
            return 0.0D;
        } else {
            CellValue value = this.getPoint(i);
            if (value != null && value.type != 0 && (value.type != 4 || (short) (int) value.number != 7)) {
                return value.type != 1 && value.type != 3 ? 0.0D : value.asNumber(this.getModel().getGroup());
            } else {
                return 0.0D;
            }
        }
    }

    public int getRowIndex() {
        return this.index;
    }

    public int getExplosion() {
        // Clamps the stored index into -1..32767; for example, 40000 gives 32767 and -5 gives -1.
        return this.index < -1 ? -1 : (this.index > 32767 ? 32767 : this.index);
    }

    public Format getFormat() {
        SeriesFormat seriesformat = new SeriesFormat(this.getModel());
        this.textFormat.applyTo(seriesformat);
        this.fillFormat.applyTo(seriesformat);
        this.markerFormat.applyTo(seriesformat);
        seriesformat.indexes2Values();
        return seriesformat;
    }

    public int getPointIndex() {
        return this.pointIndex;
    }

    ItemList getSeriesLayout() {
        return this.series.getChart().legend;
    }

    public FormatBuffer formatText(FormatBuffer formatbuffer) {
        return this.formatLabel(formatbuffer);
    }

    public AlignUtil getTextFormat() {
        return this.getSeriesLayout().getAlignment();
    }

    public MarkerProperties getMarker() {
        return this.fillFormat;
    }

    public String getText() {
        return this.formatLabel(this.getModel().getFormatBuffer()).toString();
    }

    public Brush getBrush() {
        return this.textFormat.areaFormat;
    }

    ChartModel2 getChartGroup() {
        return this.series.chart;
    }

    public int getSeriesIndex() {
        return this.series.getSeriesIndex();
    }

    public short getSeriesType() {
        return this.series.getSeriesType();
    }

    double getValue2() {
        return this.getAdjustedValue(2, true);
    }

    FormatOptions getLabel2() {
        return this.getLabel(2);
    }

    CellValue getPoint(int i) {
        // Slots at or past count read as null, so callers treat them like empty values.
        return (CellValue) (i >= this.count ? null : this.items[i]);
    }

    private FormatBuffer formatValue(int index) {
        DefaultChartEngine chart = this.getModel();
        return chart.formatValue(chart.makeValue(this.getAdjustedValue(index, true)), null, chart.getFormatBuffer());
    }

    FormatOptions getLabel(int j) {
        CellValue value = this.getPoint(j);
        return value != null ? value.getFormat() : null;
    }

    double getBaseValue() {
        // With only one slot the point has no base value of its own, so its order in the primary
        // series is used instead.
        return this.count > 1 ? this.getAdjustedValue(1, true) : (double) this.getSeriesOrder();
    }

    FormatOptions getLabel1() {
        return this.getLabel(1);
    }

    double getRawBaseValue() {
        // Like getBaseValue, but ignores whether the primary series shows this point.
        return this.count > 1 ? this.getAdjustedValue(1, false) : (double) this.getSeriesOrder();
    }

    /**
     * Without stacking, or when the group needs no refresh, this is just slot 0. Otherwise,
     * earlier series in display order on the same axis group are added: only same-sign values for
     * a visible point, every value when isVisible is false. Example: an own value of 5 with
     * earlier values 3 and -2 gives 8, or 6 when summing all. With a legend the sum is divided by
     * totalForPoint, so 8 over 20 gives 0.4, and a zero total returns 0.
     */
    double getGroupedValue(boolean stacked) {
        double value = this.getAdjustedValue(0, true);
        if (stacked) {
            ChartModel2 group = this.getChartGroup();
            if (group.needsRefresh()) {
                int i = this.series.getDisplayOrder();
                boolean sumAll = !this.isVisible();

                // add the values of the earlier series on the same axis group
                for (int j = 0; j < i; ++j) {
                    ChartSeries series = group.getSeriesAt2(j);
                    if (series.axisGroup == this.series.axisGroup) {
                        double other = series.getPointAt(this.pointIndex).getAdjustedValue(0, true);
                        if (sumAll || value >= 0.0D && other >= 0.0D || value < 0.0D && other < 0.0D) {
                            value += other;
                        }
                    }
                }

                if (group.hasLegend) {
                    double total = this.series.totalForPoint(this.pointIndex);
                    if (total == 0.0D) {
                        return 0.0D;
                    }

                    value /= total;
                }
            }
        }

        return value;
    }

    double getAbsoluteValue() {
        double value = this.getGroupedValue(false);
        return value < 0.0D ? -value : value;
    }

    FormatOptions getPrimaryLabel() {
        return this.getLabel(0);
    }

    double getRawPrimaryValue() {
        return this.getAdjustedValue(0, false);
    }

    double getPercentValue() {
        // A zero series total gives an infinite or NaN result from double division, not an
        // exception.
        return this.getAbsoluteValue() / this.series.total();
    }

    private FormatBuffer formatPercent() {
        DefaultChartEngine chart = this.getModel();
        return chart.formatValue(chart.makeValue(this.getPercentValue()), chart.getPercentFormat(), chart.getFormatBuffer());
    }

    void reset() {
        // Restores every override from the series defaults, then resizes the slots for the series
        // type.
        this.fillFormat.copyFrom(this.series.trendLine);
        this.textFormat.copyFrom(this.series.seriesFormat);
        this.markerFormat.copyFrom(this.series.dataLabel);
        this.selected = this.series.hidden;
        this.index = -1;
        this.updatePosition();
    }

    void notifyChanged() {
        this.invalidate(192);
    }

    void invalidate(int type) {
        // Every change notice goes through the model with this point's series index and point
        // index.
        this.getModel().fireDataPointChanged(type, this.series.getSeriesIndex(), this.pointIndex);
    }

    void notifyLayout() {
        this.invalidate(1536);
    }

    public boolean isVisible() {
        return this.series.isPlainKind();
    }

    public boolean isInvertNegative() {
        return this.selected;
    }

    public boolean isLineStyle() {
        return this.series.isLineStyle();
    }

    public boolean hasMarker() {
        return this.series.hasMarker();
    }

    public boolean isHighlighted() {
        // Makes the same two checks that getAdjustedValue makes before reading a value.
        return this.getChartGroup().getPrimarySeries().isPointVisible(this.pointIndex) && this.hasValidPoints();
    }

    /**
     * Series types for which isSeriesVisible is true skip the check; otherwise each slot is tested
     * from the last one down, and a point with no slots counts as valid.
     */
    private boolean hasValidPoints() {
        if (this.isSeriesVisible()) {
            return true;
        } else {
            int i = this.count;

            // invalid as soon as one value is missing, empty or of type 4 with code 7
            CellValue value;
            do {
                if (i-- <= 0) {
                    return true;
                }

                value = this.getPoint(i);
            } while (value != null && value.type != 0 && (value.type != 4 || (short) (int) value.number != 7));

            return false;
        }
    }

    void notifyFormat() {
        this.invalidate(64);
    }

    public void setExplosion(int newIndex) {
        // Storing -1 for the group's own value keeps a matching point from counting as an
        // override; the notice fires only on a real change.
        if (newIndex == this.getChartGroup().getExplosion()) {
            newIndex = -1;
        }

        if (this.index != newIndex) {
            this.index = newIndex;
            this.notifyChanged();
        }

    }

    public void setIndex(int newIndex) {
        // Same normalisation as setExplosion, but with no change notice.
        if (newIndex == this.getChartGroup().getExplosion()) {
            newIndex = -1;
        }

        this.index = newIndex;
    }

    public void setFormat(Format format) throws F1Exception {
        SeriesFormat seriesformat = (SeriesFormat) format;
        // Converts the format's values to indexes before the three parts read it.
        seriesformat.values2Indexes();
        this.textFormat.readFlags(seriesformat);
        this.fillFormat.readFrom(seriesformat);
        this.markerFormat.setFormat(seriesformat);
        this.series.notifyStructure();
        // A group with a single series gets the layout notice; any other group gets only the
        // change notice.
        if (this.getChartGroup().getSeriesTotal() == 1) {
            this.notifyLayout();
        } else {
            this.notifyChanged();
        }

    }

    public void setInvertNegative(boolean newValue) {
        if (this.selected != newValue) {
            this.selected = newValue;
            this.notifyFormat();
        }

    }

    void updatePosition() {
        // Slot count by series type: 8 holds two values, 9 holds three, all others hold one;
        // formatValue and getBaseValue rely on this.
        switch (this.getSeriesType()) {
            case 8:
                this.setSize(2, true);
                break;
            case 9:
                this.setSize(3, true);
                break;
            default:
                this.setSize(1, true);
        }

    }

    /**
     * Refills each slot, from last to first, with the data source cell for this series, point and
     * slot; the slot count must already be set, for example by updatePosition.
     */
    void refreshPoints() {
        int seriesindex = this.series.getSeriesIndex();
        DataSource data = this.getDataset();

        for (int i = this.count; i-- > 0; this.items[i] = data.getCell(seriesindex, this.pointIndex, i)) {
            ;
        }

    }

    private boolean isSeriesVisible() {
        switch (this.getSeriesType()) {
            case 0:
            case 1:
            case 4:
            case 8:
            case 9:
                // These types skip the check only when empty values are plotted as zero (type 1).
                return this.getChartGroup().dataType == 1;
            case 2:
            case 3:
                return true;
            case 6:
            case 7:
                return false;
            default:
                return false;
        }
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * Appends to the caller's buffer. Most types write slot 0, followed by the percentage in
     * parentheses when the model is not a standard type. Types 8 and 9 write slot 1 and then slot
     * 0, and type 9 adds slot 2, with commas between them. Each piece is copied out of the buffer
     * returned by formatValue(int) before the next piece is formatted.
     */
    public FormatBuffer formatValue(FormatBuffer formatbuffer) {
        switch (this.getSeriesType()) {
            default:
                BaseFormat buffer = this.formatValue(0);
                char[] chars = buffer.chars;
                int length = buffer.length;
                formatbuffer.ensureCapacity(length);
                Obj.arraycopy(chars, 0, formatbuffer.chars, formatbuffer.length, length);
                formatbuffer.length += length;
                if (!this.getModel().isStandardType()) {
                    formatbuffer.append(" (");
                    buffer = this.formatPercent();
                    chars = buffer.chars;
                    length = buffer.length;
                    formatbuffer.ensureCapacity(length);
                    Obj.arraycopy(chars, 0, formatbuffer.chars, formatbuffer.length, length);
                    formatbuffer.length += length;
                    formatbuffer.append(")");
                }
                break;
            case 8:
            case 9:
                buffer = this.formatValue(1);
                chars = buffer.chars;
                length = buffer.length;
                formatbuffer.ensureCapacity(length);
                Obj.arraycopy(chars, 0, formatbuffer.chars, formatbuffer.length, length);
                formatbuffer.length += length;
                formatbuffer.append(", ");
                buffer = this.formatValue(0);
                chars = buffer.chars;
                length = buffer.length;
                formatbuffer.ensureCapacity(length);
                Obj.arraycopy(chars, 0, formatbuffer.chars, formatbuffer.length, length);
                formatbuffer.length += length;
                if (this.getSeriesType() == 9) {
                    formatbuffer.append(", ");
                    buffer = this.formatValue(2);
                    chars = buffer.chars;
                    length = buffer.length;
                    formatbuffer.ensureCapacity(length);
                    Obj.arraycopy(chars, 0, formatbuffer.chars, formatbuffer.length, length);
                    formatbuffer.length += length;
                }
        }

        return formatbuffer;
    }

    /**
     * When the primary axis is type one, the label is slot 1's text, returned in the buffer from
     * formatValue(1) rather than the one passed in, so callers must use the return value as
     * getText does. An invalid slot 1 returns the argument buffer cleared. Otherwise the axis
     * formats the label by point index.
     */
    public FormatBuffer formatLabel(FormatBuffer formatbuffer) {
        ChartPlot box = this.getChartGroup().primaryAxis;
        if (box.isTypeOne()) {
            CellValue value = this.getPoint(1);
            if (value != null && value.type != 0 && (value.type != 4 || (short) (int) value.number != 7)) {
                return this.formatValue(1);
            } else {
                formatbuffer.clear();
                return formatbuffer;
            }
        } else {
            return box.typeState.formatPoint(this.pointIndex, formatbuffer);
        }
    }
}
