package com.f1j.calc;

/**
 * Two passes over the same data: the first gathers sums, the second third powers of standardized
 * deviations.
 */
class SkewFunction extends Accumulator {

	double sum;
	double sumSq;
	double sumCube;
	int count;
	boolean ready;
	double mean;
	double stdDev;

	void accumulate(double value) {
		double deviation;
		// In the second pass only sumCube changes.
		if (this.ready && this.stdDev != 0.0D) {
			// Standardized deviation z = (x - mean) / stdDev, from the first pass's mean and
			// stdDev.
			deviation = (value - this.mean) / this.stdDev;
			this.sumCube += deviation * deviation * deviation;
		} else {
			this.sum += value;
			this.sumSq += value * value;
			++this.count;
		}
	}

	void emit(CalcValue result) {
		// the first pass yields mean and standard deviation, the second the skewness
		if (!this.ready && this.count > 2) {
			this.mean = this.sum / (double) this.count;
			// Sample standard deviation, using the n-1 divisor.
			this.stdDev = Math.sqrt(((double) this.count * this.sumSq - this.sum * this.sum) / ((double) this.count * (this.count - 1)));
			this.ready = true;
		} else if (this.count > 2 && this.stdDev != 0.0D) {
			result.type = 1;
			// n * sum(z^3) / ((n - 1)(n - 2)). For 1, 2, 6: mean 3, stdDev sqrt(7), sum(z^3) = 18
			// / 7^1.5 = 0.972, giving 3 * 0.972 / 2 = 1.458.
			result.number = (double) this.count * this.sumCube / (((double) this.count - 1.0D) * ((double) this.count - 2.0D));
		} else {
			// Fewer than three values, or all equal (zero stdDev), give error 2.
			result.setError((short) 2);
		}
	}

	void reset() {
		// The first-pass sums survive the second pass so that mean and stdDev stay valid.
		if (!this.ready) {
			this.count = 0;
			this.sum = 0.0D;
			this.sumSq = 0.0D;
			this.sumCube = 0.0D;
		}
	}

	public void evaluate(CalcContext context, CalcValue[] args, int index, int mode) {
		// Cleared on every call, so a reused instance starts again in the first pass.
		this.ready = false;
		context.collectNumbers(this, mode, index);
		// The second pass runs only when the first emit set no error.
		if (args[index].type != 4) {
			context.collectNumbers(this, mode, index);
		}
	}
}
