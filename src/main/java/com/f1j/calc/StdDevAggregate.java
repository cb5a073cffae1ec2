/*
 * Computes variance, or its square root as standard deviation, from Welford's running mean and m2,
 * the sum of squared deviations from the mean.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;

// Standard deviation / variance aggregate
final class StdDevAggregate extends Accumulator
{
    int degreesFreedomAdjust;
    boolean varianceOnly;
    int count;
    double sum;
    double sumSq;
    double mean;
    double m2;

    StdDevAggregate(boolean isStdDev, boolean isVarianceOnly)
    {
        degreesFreedomAdjust = isStdDev ? 1 : 0;	// 1 divides by N-1, 0 divides by N
        varianceOnly = isVarianceOnly;
    }

    void accumulate(double value)
    {
        sum += value;
        sumSq += value * value;
        ++count;
        // delta uses the old mean and the second factor the new one; values 2 and 4 give mean 3
        // and m2 2.
        double delta = value - mean;
        mean += delta / count;
        m2 += delta * (value - mean);
    }

    void emit(CalcValue result)
    {
        // At least 2 values are needed with the N-1 divisor and 1 with N, else error code 2; for 2
        // and 4 the variance is 2 or 1.
        if (count > degreesFreedomAdjust)
        {
            // Use inline single-pass variance formula
            double var = m2 / (count - degreesFreedomAdjust);

            ((CellValue)result).type = 1;
            ((CellValue)result).number = var;

            if (!varianceOnly)
            {
                ((CellValue)result).number = Math.sqrt(((CellValue)result).number);
            }
        }
        else
        {
            result.setError((short) 2);
        }
    }

    void reset()
    {
        count = 0;
        sum = sumSq = 0;
        mean = m2 = 0;
    }
}
