package com.f1j.spreadsheet;

/**
 * A drawing object's position in cell units: x1..x2 in columns and y1..y2 in rows, each a cell
 * index plus the fraction of that cell. All four zero is the empty position.
 */
public class GRObjectPos {
  double x1;
  double y1;
  double x2;
  double y2;

  public GRObjectPos(double x1, double y1, double x2, double y2) {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

  public double getX1() {
    return x1;
  }

  public double getY1() {
    return y1;
  }

  public double getX2() {
    return x2;
  }

  public double getY2() {
    return y2;
  }

  public void set(GRObjectPos other) {
    x1 = other.x1;
    y1 = other.y1;
    x2 = other.x2;
    y2 = other.y2;
  }

  public boolean isEmpty() {
    // Compared exactly, so any nonzero fraction makes the position non-empty.
    return x1 == 0.0 && y1 == 0.0 && x2 == 0.0 && y2 == 0.0;
  }

  /** Grows this position to hold other as well. */
  public void union(GRObjectPos other) {
    // Both ends of each position go into min and max, so a flipped position (x1 > x2) unions
    // correctly. The result always has x1 <= x2; x (3..1) with x (0..2) gives x 0..3.
    double nx1 = Math.min(Math.min(x1, x2), Math.min(other.x1, other.x2));
    double ny1 = Math.min(Math.min(y1, y2), Math.min(other.y1, other.y2));
    // The new minimums wait in locals because x1 and y1 are still read here.
    x2 = Math.max(Math.max(this.x2, this.x1), Math.max(other.x1, other.x2));
    y2 = Math.max(Math.max(this.y2, this.y1), Math.max(other.y1, other.y2));
    x1 = nx1;
    y1 = ny1;
  }

  /** Swaps the left and right ends. */
  public void flipHorizontal() {
    double t = x1;
    x1 = x2;
    x2 = t;
  }

  /** Swaps the top and bottom ends. */
  public void flipVertical() {
    double t = y1;
    y1 = y2;
    y2 = t;
  }
}
