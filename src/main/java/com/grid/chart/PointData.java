package com.grid.chart;

/**
 * One plotted point of a series in the render buffer: x (the category position when the series
 * has no x values), y, and the base the point stands on (stacked and pie charts).
 */
class PointData {
    private double x;
    private double y;
    private double base;

    double getX() {
        return x;
    }

    double getY() {
        return y;
    }

    double getBase() {
        return base;
    }

    void setX(double x) {
        this.x = x;
    }

    void setY(double y) {
        this.y = y;
    }

    void setBase(double base) {
        this.base = base;
    }

    /**
     * Exact comparison: a NaN coordinate never matches, so reduce keeps such points, while 0.0 and
     * -0.0 match.
     */
    boolean sameAs(PointData other) {
        return x == other.x && y == other.y && base == other.base;
    }
}
