package com.f1j.calc;

// Accumulates values each divided by a running factor that grows by base per value
class HarmonicMeanAccumulator extends Accumulator
{
    int count;
    double base;
    double product;
    double sum;

    void accumulate(double value)
    {
        // reset sets product to 1, so values are divided by 1, base, base squared, and so on.
        sum += value / product;
        product *= base;
        ++count;
    }

    void emit(CalcValue result)
    {
        // Emits nothing
    }

    void reset()
    {
        count = 0;
        product = 1;
        sum = 0;
    }

    /**
     * Sets base from threshold before collecting. Returns true only when more than one number was
     * collected.
     */
    boolean exceedsThreshold(CalcContext engine, double threshold, int n)
    {
        base = 1 + threshold;
        engine.collectNumbers(this, 1, n);
        return count > 1;
    }
}
