/*
 * Holds one fill pen for a chart element and exposes it as a format, a pen and a visibility flag.
 * getFormat copies the pen into a new SeriesFormat built on the subclass's chart model and then
 * converts its indexes to values. setFormat does the reverse conversion, writes the line record
 * back only when the format has one, and then calls onChanged, which subclasses override to react
 * to the change.
 */
package com.grid.chart;

import com.f1j.paint.Pen;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

public abstract class FormattableBase extends Obj implements Formattable {
    public Pen fill = new Pen();

    FormattableBase() {
    }

    public void copyFrom(FormattableBase other) {
        this.fill.copyFrom(other.fill);
    }

    abstract DefaultChartEngine getChartModel();

    public Format getFormat() {
        SeriesFormat format = new SeriesFormat(this.getChartModel());
        this.writeTo(format);
        format.indexes2Values();
        return format;
    }

    void writeTo(SeriesFormat format) {
        format.readLineRecord(this.fill);
    }

    public Pen getPen() {
        return this.fill;
    }

    void setRed() {
        this.fill.set(255, 0, 0, false);
    }

    /**
     * Does nothing here; setFormat and setVisible call it after a change, so subclasses override
     * it to pass updates on.
     */
    void onChanged() {
    }

    /**
     * Default means the pen has no style and both its fore and back colors are zero.
     */
    public boolean isDefault() {
        return this.fill.isNone() && this.fill.getForeColor() == 0 && this.fill.getBackColor() == 0;
    }

    public boolean isVisible() {
        return !this.fill.isNone();
    }

    public void setFormat(Format format) throws F1Exception {
        // Any Format that is not a SeriesFormat makes this cast throw ClassCastException.
        SeriesFormat seriesFormat = (SeriesFormat)format;
        seriesFormat.values2Indexes();
        this.storeIfSet(seriesFormat);
        this.onChanged();
    }

    void storeIfSet(SeriesFormat format) {
        if (format.hasLine()) {
            format.writeLineRecord(this.fill);
        }

    }

    public void setVisible(boolean visible) {
        // onChanged fires only when the requested visibility differs from the current one, so
        // repeating the same value does nothing.
        if (this.isVisible() != visible) {
            this.fill.setStyle(visible ? 1 : 255);
            this.onChanged();
        }

    }
}
