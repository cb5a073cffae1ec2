package com.grid.chart;

/**
 * Legend painter slot of the sheet chart's paint state; no drawing goes through it.
 */
public class LegendPainter {
    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
