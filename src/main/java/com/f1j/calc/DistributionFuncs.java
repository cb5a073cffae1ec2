package com.f1j.calc;

/**
 * Tables for the distribution and counting functions.
 */
final class DistributionFuncs {

    /** n! for n from 0 to 100. */
    static final double[] factorials = new double[101];

    static {
        // 0! is 1 and each entry is the one before times n, so factorials[5] is 120; 100! still
        // fits in a double.
        factorials[0] = 1.0;
        for (int n = 1; n < factorials.length; n++)
            factorials[n] = factorials[n - 1] * n;
    }

    private DistributionFuncs() {
    }
}
