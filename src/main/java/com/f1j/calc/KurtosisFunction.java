/*
 * Computes the kurtosis of the supplied numbers in two passes over the same arguments. The first
 * pass sums values and squares, so emit can set the mean and the sample standard deviation and
 * mark the accumulator ready. The second pass adds the fourth power of each standardized value.
 * emit then applies the bias-corrected formula with n-1, n-2 and n-3.
 */
package com.f1j.calc;

class KurtosisFunction extends Accumulator {

	double sum;
	double sumSq;
	double sumFourth;
	int count;
	boolean ready;
	double mean;
	double stdDev;

	void accumulate(double value) {
		double deviation;
		if (this.ready && this.stdDev != 0.0D) {
			deviation = (value - this.mean) / this.stdDev;
			this.sumFourth += deviation * deviation * deviation * deviation;
		} else {
			this.sum += value;
			this.sumSq += value * value;
			++this.count;
		}

	}

	void emit(CalcValue result) {
		double n1;
		double n2;
		double n3;
		// the first pass yields mean and standard deviation, the second the kurtosis
		if (!this.ready && this.count > 3) {
			this.mean = this.sum / (double)this.count;
			this.stdDev = Math.sqrt(((double)this.count * this.sumSq - this.sum * this.sum) / ((double)this.count * (this.count - 1)));
			this.ready = true;
		} else if (this.count > 3 && this.stdDev != 0.0D) {
			n1 = (double)this.count - 1.0D;
			n2 = (double)this.count - 2.0D;
			n3 = (double)this.count - 3.0D;
			n1 = (double)this.count * ((double)this.count + 1.0D) * this.sumFourth / (n1 * n2 * n3) - 3.0D * n1 * n1 / (n2 * n3);
			result.type = 1;
			result.number = n1;
		} else {
			result.setError((short)2);
		}
	}

	void reset() {
		// Once ready is set, reset keeps the first-pass sums, so the second pass still sees count
		// and stdDev.
		if (!this.ready) {
			this.count = 0;
			this.sum = 0.0D;
			this.sumSq = 0.0D;
			this.sumFourth = 0.0D;
		}

	}

	public void evaluate(CalcContext context, CalcValue[] args, int index, int mode) {
		this.ready = false;
		context.collectNumbers(this, mode, index);
		CalcValue result = args[index];
		// With three or fewer values the first emit has already set error 2, so the second pass is
		// skipped.
		if (result.type != 4) {
			context.collectNumbers(this, mode, index);
		}

	}

}
