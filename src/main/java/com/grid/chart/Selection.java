/*
 * Describes a chart selection as a type code plus up to four indexes, and converts it to and from
 * a SelectionItem's pair of coordinates. The type decides what the two coordinates mean. Types 5
 * to 8 use axis type and index, 9 and 10 use only the index, 11 and 12 use data-point series and
 * index, and 19 uses trend-line series and index. Other types carry no coordinates. copyFrom and
 * copyTo share this mapping.
 */
package com.grid.chart;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

public class Selection extends Obj {
    private short type;
    private int axisType;
    private int dataPointSeriesIndex;
    private int trendLineSeriesIndex;
    private int index;

    /**
     * Starts with type 0 and every index set to -1, which marks it unset.
     */
    public Selection() {
        this.reset();
    }

    public Selection(short type) {
        this.reset();
        this.setType(type);
    }

    public Selection(short type, int index) {
        this.reset();
        this.setType(type);
        this.setIndex(index);
    }

    /**
     * Narrows the stored int back to short; the unset value -1 comes back as -1.
     */
    public short getAxisType() {
        return (short)this.axisType;
    }

    public int getDataPointSeriesIndex() {
        return this.dataPointSeriesIndex;
    }

    public int getIndex() {
        return this.index;
    }

    public int getTrendLineSeriesIndex() {
        return this.trendLineSeriesIndex;
    }

    public short getType() {
        return this.type;
    }

    void copyFrom(SelectionItem item) {
        // Resetting first clears fields the new type does not use, so indexes from an earlier
        // selection cannot carry over.
        this.reset();
        int[] coords = item.getCoords();
        // Needs at least two coordinates; for example, type 11 with coords {2, 7} gives data-point
        // series 2 and index 7.
        int first = coords[0];
        int second = coords[1];
        this.type = item.getType();
        switch(this.type) {
            case 5:
            case 6:
            case 7:
            case 8:
                this.axisType = first;
                this.index = second;
                break;
            case 9:
            case 10:
                this.index = first;
                break;
            case 11:
            case 12:
                this.dataPointSeriesIndex = first;
                this.index = second;
                break;
            case 19:
                this.trendLineSeriesIndex = first;
                this.index = second;
        }

    }

    /**
     * -1 marks an unused index, and type 0 is the starting type.
     */
    private void reset() {
        this.type = 0;
        this.index = -1;
        this.trendLineSeriesIndex = -1;
        this.dataPointSeriesIndex = -1;
        this.axisType = -1;
    }

    void copyTo(SelectionItem item) throws F1Exception {
        // Only types -1 through 19 pass; any other type throws F1Exception with code 2 before the
        // item is touched.
        if (this.type >= -1 && this.type <= 19) {
            // Coordinates the type does not use stay -1, so type 9 with index 4 sends (4, -1).
            int first = -1;
            int second = -1;
            switch(this.type) {
                case 5:
                case 6:
                case 7:
                case 8:
                    first = this.axisType;
                    second = this.index;
                    break;
                case 9:
                case 10:
                    first = this.index;
                    break;
                case 11:
                case 12:
                    first = this.dataPointSeriesIndex;
                    second = this.index;
                    break;
                case 19:
                    first = this.trendLineSeriesIndex;
                    second = this.index;
            }

            item.apply(this.type, first, second, false);
        } else {
            throw new F1Exception((short)2);
        }
    }

    public void setAxisType(short axisType) {
        this.axisType = axisType;
    }

    public void setDataPointSeriesIndex(int dataPointSeriesIndex) {
        this.dataPointSeriesIndex = dataPointSeriesIndex;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTrendLineSeriesIndex(int trendLineSeriesIndex) {
        this.trendLineSeriesIndex = trendLineSeriesIndex;
    }

    public void setType(short type) {
        this.type = type;
    }
}
