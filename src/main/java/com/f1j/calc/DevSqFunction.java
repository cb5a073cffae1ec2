/*
 * Sums the squared difference of each numeric pair, so pairs (5,3) and (1,2) give 4 + 1 = 5.
 */
package com.f1j.calc;

class DevSqFunction extends PairedFunctionBase {

	double sumSq;

	void accumulate(double value1, double value2) {
		this.sumSq += (value1 - value2) * (value1 - value2);
	}

	void finish(CalcValue result) {
		if (result.type != 4) {
			double total = this.sumSq;
			result.type = 1;
			result.number = total;
		}
	}

	void reset() {
		this.sumSq = 0.0D;
	}
}
