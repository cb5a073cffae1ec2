package com.f1j.math;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.Grid;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Decimal arithmetic on doubles as the spreadsheet sees them (fifteen significant digits), the
 * binary form of a double in workbook records, a least-squares solver for the regression
 * functions and trend lines, and hit tests against line segments.
 */
public class DecimalMath {
  public static final double LN10 = Math.log(10.0);
  /**
   * 10^0 to 10^31 built by multiplying. Entries up to 10^22 are exact doubles.
   */
  public static final double[] POWERS_OF_TEN = new double[32];

  static {
    double p = 1.0;
    for (int i = 0; i < POWERS_OF_TEN.length; i++) {
      POWERS_OF_TEN[i] = p;
      p *= 10.0;
    }
  }

  /**
   * Cuts binary noise before the decimal rounding. 2.675 is stored as 2.67499999999999982...,
   * becomes 2.675, and round(2.675, 2) gives 2.68.
   */
  private static final MathContext FIFTEEN_DIGITS = new MathContext(15, RoundingMode.HALF_EVEN);

  /**
   * The integer nearest x when x lies within rounding noise of it, else NaN.
   */
  private static double nearInteger(double x) {
    double r = Math.rint(x);
    // The tolerance is relative to the integer, so 0 matches only an exact zero.
    return Math.abs(x - r) <= Math.abs(r) * 1e-15 ? r : Double.NaN;
  }

  /**
   * Math.floor, but a value within rounding noise below an integer gives that integer.
   */
  public static double floor(double x) {
    // Example: 2.9999999999999996 gives 3, not 2.
    double r = nearInteger(x);
    return Double.isNaN(r) ? Math.floor(x) : r;
  }

  public static double ceil(double x) {
    double r = nearInteger(x);
    return Double.isNaN(r) ? Math.ceil(x) : r;
  }

  private static BigDecimal toDecimal(double d) {
    return new BigDecimal(d).round(FIFTEEN_DIGITS);
  }

  /**
   * Rounds to digits decimals (negative digits round left of the point), halves away from zero.
   */
  public static double round(double d, int digits) {
    // new BigDecimal throws on NaN and infinities, so they pass through unchanged.
    if (Double.isNaN(d) || Double.isInfinite(d)) {
      return d;
    }
    // Example: round(1250, -2) gives 1300.
    return toDecimal(d).setScale(digits, RoundingMode.HALF_UP).doubleValue();
  }

  /**
   * Rounds to digits decimals away from zero (up) or toward zero.
   */
  public static double roundDirected(double d, int digits, boolean up) {
    if (Double.isNaN(d) || Double.isInfinite(d)) {
      return d;
    }
    return toDecimal(d).setScale(digits, up ? RoundingMode.UP : RoundingMode.DOWN).doubleValue();
  }

  /**
   * The nearest integer, halves up.
   */
  public static double round(double d) {
    // Halves go toward positive infinity: -2.5 gives -2.
    return Math.floor(d + 0.5);
  }

  /**
   * The nearest integer, halves away from zero.
   */
  public static double roundAway(double d) {
    // Example: -2.5 gives -3 and 2.5 gives 3.
    return d < 0 ? -Math.floor(-d + 0.5) : Math.floor(d + 0.5);
  }

  /**
   * d times ten to the power n.
   */
  public static double scaleByPowerOfTen(double d, int n) {
    if (n >= 0) {
      return n < POWERS_OF_TEN.length ? d * POWERS_OF_TEN[n] : d * Math.pow(10.0, n);
    }
    if (-n < POWERS_OF_TEN.length) {
      // Dividing by an exact power rounds once. Multiplying by 10^-n would use a value that is not
      // exact.
      return d / POWERS_OF_TEN[-n];
    }
    if (-n <= 308) {
      return d / Math.pow(10.0, -n);
    }
    // 10^n is infinite past 308, which would turn every finite d into 0. Dividing in two steps
    // keeps subnormal results.
    return d / 1e308 / Math.pow(10.0, -n - 308);
  }

  /**
   * The number of digits before the decimal point of a positive value: 1 for 1.25, 3 for 125, -1
   * for 0.025.
   */
  public static int decimalExponent(double d) {
    if (d <= 0.0 || Double.isNaN(d) || Double.isInfinite(d)) {
      return 0;
    }
    // log10 can be off by one next to exact powers of ten, so the guess is checked against 10^e
    // and 10^(e-1). Values from 0.1 to below 1 also give 0.
    int e = (int) Math.floor(Math.log10(d)) + 1;
    if (d >= scaleByPowerOfTen(1.0, e)) {
      e++;
    } else if (d < scaleByPowerOfTen(1.0, e - 1)) {
      e--;
    }
    return e;
  }

  /**
   * mantissa times ten to the power exponent, correctly rounded.
   */
  public static double toDouble(long mantissa, int exponent) {
    // Example: (125, -2) gives 1.25, rounded once instead of twice as with mantissa times a power
    // of ten.
    return new BigDecimal(BigInteger.valueOf(mantissa), -exponent).doubleValue();
  }

  /**
   * Reads a double stored in 8 bytes, low byte first.
   */
  public static double toDouble(byte[] data, int offset) {
    long bits = 0;
    for (int i = 7; i >= 0; i--) {
      // Runs from byte 7 down so that byte 0 ends in the low bits. The mask stops sign extension.
      bits = (bits << 8) | (data[offset + i] & 0xFFL);
    }
    return Double.longBitsToDouble(bits);
  }

  /**
   * Stores a double in 8 bytes, low byte first.
   */
  public static void putDouble(double d, byte[] data, int offset) {
    // doubleToLongBits stores every NaN as one canonical NaN.
    long bits = Double.doubleToLongBits(d);
    for (int i = 0; i < 8; i++) {
      data[offset + i] = (byte) bits;
      bits >>>= 8;
    }
  }

  /**
   * Householder QR decomposition, in place, of the m x n matrix a (its row and column counts,
   * m >= n), for a least-squares fit. Afterwards rows 0 to m-1 hold the reflections and R above
   * the diagonal, row m the diagonal of R, rows m+1 to m+n the inverse of R with its rows scaled to
   * a unit diagonal, and row m+n+1 the reflection factors; a must have room for these rows.
   * Returns 0, or 1 when there are fewer rows than columns.
   */
  public static int decompose(Grid a) {
    int m = a.getRowCount();
    int n = a.getColumnCount();
    if (m < n) {
      return 1;
    }
    CellValue[][] c = a.cells;
    CellValue[] diag = c[m];
    CellValue[] beta = c[m + n + 1];
    // For column k, alpha takes the sign opposite to akk, so akk - alpha adds magnitudes and never
    // cancels.
    for (int k = 0; k < n; k++) {
      double norm = 0.0;
      for (int i = k; i < m; i++) {
        norm += c[i][k].number * c[i][k].number;
      }
      norm = Math.sqrt(norm);
      setNumber(beta[k], 0.0);
      // A zero column gets no reflection (beta 0) and a zero diagonal. solve turns that into a
      // zero coefficient.
      if (norm == 0.0) {
        setNumber(diag[k], 0.0);
        continue;
      }
      double akk = c[k][k].number;
      double alpha = akk > 0 ? -norm : norm;
      c[k][k].number = akk - alpha;
      // b is 2/|v|^2: |v|^2 = 2 norm (norm + |akk|) for v the column with akk - alpha on the
      // diagonal.
      double b = 1.0 / (norm * (norm + Math.abs(akk)));
      setNumber(beta[k], b);
      // Reflects each later column. Column k keeps v, which solve reuses.
      for (int j = k + 1; j < n; j++) {
        double s = 0.0;
        for (int i = k; i < m; i++) {
          s += c[i][k].number * c[i][j].number;
        }
        s *= b;
        for (int i = k; i < m; i++) {
          c[i][j].number -= s * c[i][k].number;
        }
      }
      setNumber(diag[k], alpha);
    }
    // inverse of the unit upper triangle U, where R = diag * U
    for (int j = 0; j < n; j++) {
      for (int i = n - 1; i >= 0; i--) {
        double w;
        // i runs downward, so rows i+1 to j of this column of the inverse are already filled.
        if (i > j) {
          w = 0.0;
        } else if (i == j) {
          w = 1.0;
        } else {
          w = 0.0;
          double d = diag[i].number;
          // A zero diagonal leaves the entry 0 rather than dividing by zero.
          if (d != 0.0) {
            for (int k = i + 1; k <= j; k++) {
              w -= c[i][k].number / d * c[m + 1 + k][j].number;
            }
          }
        }
        setNumber(c[m + 1 + i][j], w);
      }
    }
    return 0;
  }

  /**
   * Solves the least-squares problem decomposed in a for the m values in row 2 of x, and puts the
   * n coefficients in row 0 of x. A zero on the diagonal of R gives a zero coefficient. Row 2 of x
   * stays as it is.
   */
  public static void solve(Grid a, Grid x) {
    int m = a.getRowCount();
    int n = a.getColumnCount();
    CellValue[][] c = a.cells;
    CellValue[] diag = c[m];
    CellValue[] beta = c[m + n + 1];
    // y is a copy, so row 2 of x is not changed by the reflections.
    CellValue[] yRow = x.cells[2];
    double[] y = new double[m];
    for (int i = 0; i < m; i++) {
      y[i] = yRow[i].number;
    }
    // The same reflections in the same order turn y into Q transposed times y.
    for (int k = 0; k < n; k++) {
      double b = beta[k].number;
      if (b == 0.0) {
        continue;
      }
      double s = 0.0;
      for (int i = k; i < m; i++) {
        s += c[i][k].number * y[i];
      }
      s *= b;
      for (int i = k; i < m; i++) {
        y[i] -= s * c[i][k].number;
      }
    }
    double[] coef = new double[n];
    // Back substitution from the last coefficient, since each uses the ones after it.
    for (int k = n - 1; k >= 0; k--) {
      double d = diag[k].number;
      if (d == 0.0) {
        coef[k] = 0.0;
        continue;
      }
      double s = y[k];
      for (int j = k + 1; j < n; j++) {
        s -= c[k][j].number * coef[j];
      }
      coef[k] = s / d;
    }
    x.ensureCapacity(1, n);
    CellValue[] out = x.cells[0];
    for (int k = 0; k < n; k++) {
      setNumber(out[k], coef[k]);
    }
  }

  private static void setNumber(CellValue cell, double value) {
    cell.type = 1;
    cell.number = value;
  }

  /**
   * True when the point (x, y) lies within tolerance of the segment from (x1, y1) to (x2, y2).
   */
  public static boolean isNearSegment(double x1, double y1, double x2, double y2, double x, double y,
      double tolerance) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    double len2 = dx * dx + dy * dy;
    // t is the point's projection onto the line, clamped below to the nearest point of the
    // segment. A zero-length segment uses its single point.
    double t = len2 == 0.0 ? 0.0 : ((x - x1) * dx + (y - y1) * dy) / len2;
    if (t < 0.0) {
      t = 0.0;
    } else if (t > 1.0) {
      t = 1.0;
    }
    double ex = x1 + t * dx - x;
    double ey = y1 + t * dy - y;
    // Compares squares, which needs no square root.
    return ex * ex + ey * ey <= tolerance * tolerance;
  }

  /**
   * Where the ray from (x, y) toward greater x meets the edge from (x1, y1) to (x2, y2): 2 when it
   * crosses it, 1 when the point lies on it, 0 when it misses. The edge's start row never counts
   * and its end row counts only with countEnd, so a vertex where the outline goes on in the same
   * direction counts once and a turning vertex not at all.
   */
  public static int crossing(int x1, int x2, int y1, int y2, int x, int y, boolean countEnd) {
    if (y == y1 || (y == y2 && !countEnd)) {
      return 0;
    }
    if ((y < y1 && y < y2) || (y > y1 && y > y2)) {
      return 0;
    }
    // y1 differs from y2 here: y == y1 has returned, and a level edge puts every other y out of
    // range.
    double xi = x1 + (double) (y - y1) * (x2 - x1) / (y2 - y1);
    if (xi > x) {
      return 2;
    }
    return xi == x ? 1 : 0;
  }
}
