/*
 * Holds a data label that belongs either to a whole series (owningSeries) or to a single point
 * (owningPoint); the package constructors each set one of them. labelType chooses what formatText
 * writes: 2 the series value, 3 the point's value from slot 1 or the primary series' entry when
 * that series is textual, 4 slot 1 and the series value on two lines, 5 the point's slot 2, and
 * any other type slot 0. customText, when set, replaces all of that. applyTo writes the label into
 * a SeriesFormat and marks type and position undefined when the points differ. applyTextFrom and
 * setFormat read them back, and setText and setFormat fire change events on the engine.
 */
package com.grid.chart;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

public class DataLabelImpl extends DataLabels implements DataLabel {
    /**
     * 0 means no label is shown; resolveAutoType may rewrite 5, 2 or 4 to 1.
     */
    public short labelType;
    /**
     * Takes effect only once textFormat is custom; until then getDisplayType reports 10.
     */
    public short labelPosition;
    /**
     * Null means the text is built automatically by formatText.
     */
    String customText;
    ChartSeries owningSeries;
    SeriesPoint owningPoint;

    /**
     * Leaves both owners unset.
     */
    public DataLabelImpl(DefaultChartEngine chart) {
        super(chart);
    }

    DataLabelImpl(SeriesPoint point) {
        this(point.getModel());
        owningPoint = point;
    }

    DataLabelImpl(ChartSeries series) {
        this(series.getChart());
        owningSeries = series;
    }

    public void copyFrom(DataLabelImpl src) {
        super.copyFrom(src);
        labelType = src.labelType;
        labelPosition = src.labelPosition;
        customText = src.customText;
    }

    public boolean isEqualTo(DataLabelImpl chartFormat) {
        return super.equalsFormat(chartFormat) &&
                labelType == chartFormat.labelType &&
                labelPosition == chartFormat.labelPosition;
    }

    short getDisplayType() {
        if (super.textFormat.isCustom()) return labelPosition;
        return 10;
    }

    /**
     * Worked out from the owner's kind, not from the stored labelType. Kind 0 or 4 gives 3 on a
     * stacked or percent plot and 1 otherwise. Kinds 2, 3 and 7 give 3, kind 6 gives 1, and any
     * other kind gives 8.
     */
    public short getLabelType() {
        switch (getSeriesType()) {
            case 0:
            case 4:
                if (((ChartElement) this).chart.plotData.isStacked() || ((ChartElement) this).chart.plotData.isPercent()) {
                    return 3;
                }
                return 1;
            case 2:
            case 3:
            case 7:
                return 3;
            case 6:
                return 1;
        }
        return 8;
    }

    /**
     * Picks the number-format source for the current labelType. Type 0 and unknown types give
     * null, and types 1, 3 and 5 read from owningPoint.
     */
    FormatOptions getValueBuffer() {
        FormatOptions fBuf = null;
        switch (labelType) {
            case 1:
                fBuf = owningPoint.getPrimaryLabel();
                break;
            case 2:
            case 4:
                fBuf = getResolver().getNumberFormat();
                break;
            case 3:
                AbstractChartSeries chart = ((ChartElement) this).chart.plotData.getPrimarySeries();
                if (!chart.isTextual()) {
                    fBuf = owningPoint.getLabel1();
                } else {
                    fBuf = chart.getFormatAt(owningPoint.getPointIndex());
                }
                break;
            case 5:
                fBuf = owningPoint.getLabel2();
                break;
        }
        return fBuf;
    }

    public short getLabelPosition() {
        return labelPosition;
    }

    /**
     * Sample value for the format dialog: slot 1 for types 3 and 4 when the primary series is not
     * textual, slot 2 for type 5, and slot 0 otherwise.
     */
    private CellValue getFormatIndex() {
        switch (labelType) {
            case 3:
            case 4:
                AbstractChartSeries chart = ((ChartElement) this).chart.plotData.getPrimarySeries();
                if (!chart.isTextual()) {
                    return owningPoint.getPoint(1);
                }
                break;
            case 5:
                return owningPoint.getPoint(2);
        }
        return owningPoint.getPoint(0);
    }

    public short getSeriesType() {
        if (owningPoint == null) {
            return owningSeries.getSeriesType();
        }
        return owningPoint.getSeriesType();
    }

    void applyTo(SeriesFormat format) {
        super.applyTo(format);
        format.storeDataLabelType(labelType);
        format.storeDataLabelPosition(labelPosition);

        // A series label borrows its first point's label for the sample and the number format, and
        // getPointAt creates that point if the series is empty.
        DataLabelImpl p = owningSeries != null ? owningSeries.getPointAt(0).markerFormat : this;
        format.setValueFormatSampleValue(p.getFormatIndex());
        format.applyFormat(p.getValueBuffer());

        try {
            boolean labelTypeVaries;
            boolean labelPositionVaries;

            // For a point label, the position counts as undefined until its text format is custom.
            // For a series label, both flags come from comparing its points.
            if (owningSeries == null) {
                labelTypeVaries = false;
                labelPositionVaries = !super.textFormat.isCustom();
            } else {
                labelTypeVaries = owningSeries.hasVaryingLabels((short) 500);
                labelPositionVaries = owningSeries.hasVaryingLabels((short) 501);
            }
            format.setUndefined((short) 500, labelTypeVaries);
            format.setUndefined((short) 501, labelPositionVaries);
        } catch (Throwable t) {
        }
    }

    public String getText() {
        if (owningPoint == null) {
            return null;
        }
        return formatText(((ChartElement) this).chart.getFormatBuffer()).toString();
    }

    public void reset() {
        super.reset(true, true);
        labelPosition = 0;
        labelType = 0;
        customText = null;
    }

    /**
     * A series label fires code 48 with the series index, and a point label fires 192 with the
     * series and point indexes.
     */
    void applyCustomText() {
        DefaultChartEngine chart = ((ChartElement) this).chart;
        if (owningSeries != null) {
            chart.fireSeriesChanged(48, owningSeries.getSeriesIndex());
        } else {
            chart.fireDataPointChanged(192, owningPoint.getSeriesIndex(), owningPoint.getPointIndex());
        }
    }

    public boolean isAutomaticText() {
        return customText == null;
    }

    /**
     * True whenever no label is shown. Otherwise the base format must be default and the position
     * 0.
     */
    public boolean isDefault() {
        return labelType == 0 || super.isDefault() && labelPosition == 0;
    }

    public boolean isShown() {
        return labelType != 0;
    }

    /**
     * Uses the resolver's number format while the value format is linked, and the label's own
     * numberFormat otherwise.
     */
    private void writeAutoText(FormatBuffer fBuf) {
        CellValue cval = getResolver().getSeriesValue(owningPoint.getSeriesIndex());
        ((ChartElement) this).chart.formatValue(cval, super.valueFormatLinked ? getResolver().getNumberFormat() : super.numberFormat, fBuf);
    }

    /**
     * A series label also pushes the settings to every point label of its series before the single
     * change event.
     */
    public void setFormat(Format format) throws F1Exception {
        SeriesFormat f = (SeriesFormat) format;
        f.values2Indexes();
        applyTextFrom(f);
        if (owningSeries != null) {
            for (int i = ((ObjArray) owningSeries).count; i-- > 0;) {
                SeriesPoint p = owningSeries.getPointAt(i);
                p.markerFormat.applyTextFrom(f);
            }
        }
        applyCustomText();
    }

    /**
     * A changed position also marks the text format custom, so getDisplayType then reports the
     * stored position instead of 10.
     */
    void applyTextFrom(SeriesFormat format) {
        super.readFlags(format);
        if (format.hasDataLabel()) {
            if (format.isChanged((short) 500)) {
                labelType = format.getDataLabelType();
            }

            if (format.isChanged((short) 501)) {
                labelPosition = format.getDataLabelPosition();
                super.textFormat.setCustom(true);
            }
        }
    }

    /**
     * auto true discards any text passed in.
     */
    public void setText(String text, boolean auto) {
        customText = auto ? null : text;
        applyCustomText();
    }

    /**
     * resolveAutoType runs first and may change labelType for good.
     */
    public FormatBuffer formatText(FormatBuffer fBuf) {
        if (customText == null) {
            resolveAutoType();
            CellValue cval;
            switch (labelType) {
                case 2:
                    writeAutoText(fBuf);
                    break;
                case 3:
                    writeValue(fBuf);
                    break;
                // Writes the value, a CRLF, then the series text formatted in a second engine
                // buffer and copied character by character onto the end of fBuf.
                case 4:
                    writeValue(fBuf);
                    fBuf.append("\r\n");
                    FormatBuffer fut = ((ChartElement) this).chart.getFormatBuffer();
                    writeAutoText(fut);
                    BaseFormat source = fut;
                    char[] chars = source.chars;
                    int length = source.length;
                    fBuf.ensureCapacity(length);
                    Obj.arraycopy(chars, 0, fBuf.chars, fBuf.length, length);
                    fBuf.length += length;
                    break;
                case 5:
                    cval = owningPoint.getPoint(2);
                    ((ChartElement) this).chart.formatValue(cval, super.valueFormatLinked ? null : super.numberFormat, fBuf);
                    break;
                default:
                    cval = owningPoint.getPoint(0);
                    ((ChartElement) this).chart.formatValue(cval, super.valueFormatLinked ? null : super.numberFormat, fBuf);
                    break;
            }
        } else {
            fBuf.append(customText);
        }
        return fBuf;
    }

    /**
     * Type 5 on an engine of standard type, and types 2 or 4 on one of special type, fall back to
     * 1 with the value format linked; the change stays after this call.
     */
    private void resolveAutoType() {
        if (labelType == 5 && ((ChartElement) this).chart.isStandardType() ||
                (labelType == 2 || labelType == 4) && ((ChartElement) this).chart.isSpecialType()) {
            labelType = 1;
            super.valueFormatLinked = true;
        }
    }

    /**
     * Slot 1 of the point is used unless the primary series is textual, in which case that series
     * formats the entry at the point's index.
     */
    private void writeValue(FormatBuffer fBuf) {
        AbstractChartSeries chart = ((ChartElement) this).chart.plotData.getPrimarySeries();
        if (!chart.isTextual()) {
            CellValue cval = owningPoint.getPoint(1);
            ((ChartElement) this).chart.formatValue(cval, super.valueFormatLinked ? null : super.numberFormat, fBuf);
        } else {
            chart.formatValue(owningPoint.getPointIndex(), fBuf);
        }
    }
}
