package com.f1j.calc;

/**
 * Sum of the squared deviations from the mean, in one pass over the sums.
 */
class SumSquaredDeviationsFunction extends Accumulator {

	double sum;
	double sumSq;
	int count;

	void accumulate(double value) {
		this.sum += value;
		this.sumSq += value * value;
		++this.count;
	}

	void emit(CalcValue result) {
		// No values give error 6, not 0.
		if (this.count <= 0) {
			result.setError((short) 6);
		} else {
			result.type = 1;
			// sum(x^2) - (sum x)^2 / n. For 1, 2, 3: 14 - 36 / 3 = 2.
			result.number = this.sumSq - this.sum * this.sum / (double) this.count;
		}
	}

	void reset() {
		this.count = 0;
		this.sum = 0.0D;
		this.sumSq = 0.0D;
	}

	public void evaluate(CalcContext context, CalcValue[] args, int index, int mode) {
		context.collectNumbers(this, mode, index);
	}
}
