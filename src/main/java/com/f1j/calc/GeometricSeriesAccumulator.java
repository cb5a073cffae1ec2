/*
 * Keeps two discounted sums split by sign: a negative value divided by growthFactor is subtracted
 * into negativeSum, keeping it non-negative, and other values divided by decayFactor add to
 * positiveSum.
 */
package com.f1j.calc;

// Accumulator for geometric series sums
final class GeometricSeriesAccumulator extends com.f1j.calc.Accumulator
{
    double  growthRate;
    double  growthFactor;
    double  negativeSum;
    double  decayRate;
    double  decayFactor;
    double  positiveSum;
    int     count;

    // Running sum
    void accumulate(double value)
    {
        if (value < 0)
        {
            negativeSum -= (value / growthFactor);
        }
        else
        {
            positiveSum += (value / decayFactor);
        }
        // Both factors advance on every value, whichever sum took it.
        growthFactor *= growthRate;
        decayFactor *= decayRate;
        ++count;
    }

    void emit(CalcValue result)
    {
        // Emits nothing
    }

    void reset()
    {
        growthFactor = growthRate;
        decayFactor = decayRate;
        positiveSum = negativeSum = 0;
        count = 0;
    }
}
