/*
 * Computes the Pearson correlation of the paired values from running sums, where sumY and sumXX
 * come from the second value and sumX and sumYY from the first. Pairs (1,2), (2,4), (3,6) give 12
 * / sqrt(24 * 6) = 1.
 */
package com.f1j.calc;

class PearsonFunction extends PairedFunctionBase {

	double sumY;
	double sumX;
	double sumXX;
	double sumYY;
	double sumXY;

	void accumulate(double value1, double value2) {
		this.sumY += value2;
		this.sumX += value1;
		this.sumXX += value2 * value2;
		this.sumYY += value1 * value1;
		this.sumXY += value1 * value2;
	}

	void finish(CalcValue result) {
		if (result.type != 4) {
			double correlation;
			// If either range has no spread, the product under the root is zero, which gives error
			// 2 instead of a division by zero.
			if (this.count <= 0 || ((double)this.count * this.sumXX - this.sumY * this.sumY) * ((double)this.count * this.sumYY - this.sumX * this.sumX) <= 0.0D) {
				result.setError((short)2);
			} else {
				correlation = ((double)this.count * this.sumXY - this.sumY * this.sumX) / Math.sqrt(((double)this.count * this.sumXX - this.sumY * this.sumY) * ((double)this.count * this.sumYY - this.sumX * this.sumX));
				result.type = 1;
				result.number = correlation;
			}

		}
	}

	void reset() {
		this.sumY = 0.0D;
		this.sumX = 0.0D;
		this.sumXX = 0.0D;
		this.sumYY = 0.0D;
		this.sumXY = 0.0D;
	}
}
