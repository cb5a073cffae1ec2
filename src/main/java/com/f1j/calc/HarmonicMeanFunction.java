/*
 * Computes the harmonic mean of the supplied numbers as count divided by the sum of reciprocals.
 * For 2 and 6 the reciprocals sum to 2/3, so the mean is 3.
 */
package com.f1j.calc;

class HarmonicMeanFunction extends Accumulator {

	double reciprocalSum;
	int count;
	short error;

	void accumulate(double value) {
		if (this.error == 0) {
			// A zero or negative value records error 6 and freezes the sums, and emit then reports
			// that error.
			if (value <= 0.0D) {
				this.error = 6;
			} else {
				this.reciprocalSum += 1.0D / value;
			}

			++this.count;
		}

	}

	void emit(CalcValue result) {
		double mean;
		if (this.count <= 0 || this.error != 0) {
			if (this.error == 0) {
				result.setError((short) 6);
			} else {
				result.setError(this.error);
			}

		} else {
			mean = 1.0D / (this.reciprocalSum / (double) this.count);
			result.type = 1;
			result.number = mean;
		}
	}

	void reset() {
		this.reciprocalSum = 0.0D;
		this.count = 0;
		this.error = 0;
	}

	public void evaluate(CalcContext context, CalcValue[] args, int index, int mode) {
		context.collectNumbers(this, mode, index);
	}
}
