/*
 * Sums, over each numeric pair, the square of the first value minus the square of the second.
 * Pairs (3,1) and (2,2) give 8 + 0 = 8.
 */
package com.f1j.calc;

class SumX2MinusY2Function extends PairedFunctionBase {

	double sum;

	void accumulate(double value1, double value2) {
		this.sum += value1 * value1 - value2 * value2;
	}

	void finish(CalcValue result) {
		if (result.type != 4) {
			double total = this.sum;
			result.type = 1;
			result.number = total;
		}
	}

	void reset() {
		this.sum = 0.0D;
	}
}
