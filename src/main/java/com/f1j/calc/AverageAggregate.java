/*
 * Sums and counts the values fed to accumulate and emits their arithmetic mean as a number.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;

// Average aggregate (sum / count)
class AverageAggregate extends Accumulator
{
    int count;
    double sum;

    void accumulate(double value)
    {
        sum += value;
        ++count;
    }

    void emit(CalcValue result)
    {
        // An empty accumulation sets error code 2 rather than dividing zero by zero.
        if (count != 0)
        {
            double avg = sum / count;
            ((CellValue)result).type = 1;
            ((CellValue)result).number = avg;
        }
        else
        {
            result.setError((short) 2);
        }
    }

    void reset()
    {
        count = 0;
        sum = 0;
    }
}
