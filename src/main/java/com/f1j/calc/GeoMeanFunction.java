/*
 * Computes the geometric mean of the numbers the context supplies. reset sets the product to 1,
 * accumulate multiplies each value in, and emit takes the count-th root, so 2 and 8 give sqrt(16)
 * = 4.
 */
package com.f1j.calc;

class GeoMeanFunction extends Accumulator {

	double product;
	int count;
	short error;

	void accumulate(double value) {
		if (this.error == 0) {
			// The first zero or negative value records error 6 and stops all later accumulation.
			if (value <= 0.0D) {
				this.error = 6;
			} else {
				this.product *= value;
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
			mean = Math.pow(this.product, 1.0D / (double) this.count);
			result.type = 1;
			result.number = mean;
		}
	}

	void reset() {
		this.product = 1.0D;
		this.count = 0;
		this.error = 0;
	}

	public void evaluate(CalcContext context, CalcValue[] args, int index, int mode) {
		context.collectNumbers(this, mode, index);
	}
}
