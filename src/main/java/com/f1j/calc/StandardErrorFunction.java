/*
 * Computes the standard error of the first values predicted from the second. It takes n*sumYY -
 * sumX^2, removes the part the fit explains, divides by n(n-2) and takes the square root. It needs
 * more than two pairs, or error 2 is set.
 */
package com.f1j.calc;

class StandardErrorFunction extends PearsonFunction {

	void finish(CalcValue result) {
		if (result.type != 4) {
			if (this.count <= 2) {
				result.setError((short)2);
			} else {
				double value = (double)this.count * this.sumXY - this.sumY * this.sumX;
				double explained = value * value / ((double)this.count * this.sumXX - this.sumY * this.sumY);
				value = (double)this.count * this.sumYY - this.sumX * this.sumX;
				value -= explained;
				value *= 1.0D / (this.count * (this.count - 2));
				value = Math.sqrt(value);
				result.type = 1;
				result.number = value;
			}
		}
	}
}
