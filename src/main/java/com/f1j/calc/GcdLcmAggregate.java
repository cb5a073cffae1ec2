/*
 * Folds numbers, fed in one at a time, into their greatest common divisor or least common
 * multiple, then writes the result or an error into a CalcValue. reset must run first, because it
 * seeds result with 0 for gcd and 1 for lcm. accumulateRef and accumulateCell fold in each value,
 * and emit reports status, the first error met, in place of the result.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.Group;

final class GcdLcmAggregate extends RangeAggregate {
    double result;
    boolean isGcd;
    short status;
    // largest integer a double holds exactly (2^53 - 1)
    static final double maxExactValue = Double.longBitsToDouble(4845873199050653695L);

    GcdLcmAggregate(boolean gcd) {
	this.isGcd = gcd;
    }

    static long gcd(long a, long b) {
	long remainder;
	while ((remainder = a > b ? a % b : b % a) != 0L) {
	    if (remainder == 1L)
		return 1L;
	    if (a > b)
		a = remainder;
	    else
		b = remainder;
	}
	return (a > b) ? b : a;
    }

    void accumulateRef(CalcContext context, CalcValue calcvalue) {
	accumulateCell(context.engine.group, calcvalue);
    }

    /**
     * Values are floored, e.g. 7.9 counts as 7. For lcm, 4 then 6 gives 4*(6/gcd(4,6)) = 12, and a
     * zero makes the result 0. Values above maxExactValue set status 7.
     */
    void accumulateCell(Group grp, CellValue cellvalue) {
	if (status != 0)
	    return;
	if (cellvalue == null || !cellvalue.toNumber(grp)) {
	    status = 3;
	    return;
	}
	double d;
	if ((d = cellvalue.number) < 0.0D) {
	    status = 6;
	    return;
	}
	d = Math.floor(d);
	if (d != 0.0D) {
	    if (result == 0.0D)
		result = !isGcd ? 0.0D : d;
	    else if (result <= maxExactValue && d <= maxExactValue) {
		if (isGcd)
		    result = gcd((long) result, (long) d);
		else
		    result = (long) result * ((long) d / gcd((long) result, (long) d));
	    } else
		status = 7;
	} else if (!isGcd)
	    result = 0.0D;
    }

    void emit(CalcValue calcvalue) {
	if (calcvalue.type == 4)
	    return;
	if (status != 0) {
	    calcvalue.setError(status);
	    return;
	}
	// A blank cell among the arguments forces an lcm result of 0 whatever was accumulated.
	if (calcvalue.context.sawBlank && !isGcd) {
	    calcvalue.type = 1;
	    calcvalue.number = 0.0D;
	} else {
	    double accum = result;
	    calcvalue.type = 1;
	    calcvalue.number = accum;
	}
    }

    void reset() {
	status = 0;
	result = !isGcd ? 1.0D : 0.0D;
    }
}
