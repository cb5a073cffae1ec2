/*
 * Fits a least-squares line through paired values, treating the second range as the independent
 * variable, since sumY and sumXX sum the second value. The slope is (n*sumXY - sumY*sumX) /
 * (n*sumXX - sumY^2). finish fills slope and intercept, and evaluate returns the slope in the
 * first argument. Pairs (3,1) and (5,2) give slope 2 and intercept 1.
 */
package com.f1j.calc;

class LinearFitBase extends PairedFunctionBase {

	double sumY;
	double sumX;
	double sumXX;
	double sumXY;
	double meanX;
	double meanY;
	double slope;
	double intercept;

	void accumulate(double value1, double value2) {
		this.sumY += value2;
		this.sumX += value1;
		this.sumXX += value2 * value2;
		this.sumXY += value1 * value2;
	}

	void finish(CalcValue result) {
		if (result.type != 4) {
			// The fit needs at least two pairs, and second values that are not all equal.
			// Otherwise the denominator is 0 and error 2 is set.
			if (this.count > 1 && (double)this.count * this.sumXX != this.sumY * this.sumY) {
				this.meanX = this.sumY / (double)this.count;
				this.meanY = this.sumX / (double)this.count;
				this.slope = ((double)this.count * this.sumXY - this.sumY * this.sumX) / ((double)this.count * this.sumXX - this.sumY * this.sumY);
				this.intercept = this.meanY - this.slope * this.meanX;
			} else {
				result.setError((short)2);
			}

		}
	}

	void reset() {
		this.sumY = 0.0D;
		this.sumX = 0.0D;
		this.sumXX = 0.0D;
		this.sumXY = 0.0D;
	}

	public void evaluate(CalcContext context, CalcValue[] args, int index) {
		super.evaluate(context, args, index);
		if (this.first.type != 4 && 0 == 0) {
			double result = this.slope;
			this.first.type = 1;
			this.first.number = result;
		}
	}
}
