/*
 * Series element holding the reversed flag that labels read when placing themselves.
 */
package com.grid.chart;

public class ReversibleOption extends SeriesElement {

    public boolean reversed;

    public ReversibleOption(ChartContainer parent) {
        super(parent);
    }

}
