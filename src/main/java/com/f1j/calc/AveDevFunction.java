package com.f1j.calc;

/**
 * Mean of the absolute deviations from the mean: the first pass finds the mean, the second sums
 * the deviations.
 */
class AveDevFunction extends Accumulator {

	double sum;
	double deviations;
	int count;
	boolean ready;
	double mean;

	void accumulate(double value) {
		// Before ready, values build the sum and count; afterwards they add their distance from
		// the mean found by the first pass.
		if (this.ready) {
			this.deviations += Math.abs(value - this.mean);
		} else {
			this.sum += value;
			++this.count;
		}
	}

	void emit(CalcValue result) {
		// No values gives error 6 in either pass.
		if (this.count <= 0) {
			result.setError((short) 6);
		} else if (!this.ready) {
			this.mean = this.sum / (double) this.count;
			this.ready = true;
		} else {
			result.type = 1;
			result.number = this.deviations / (double) this.count;
		}
	}

	void reset() {
		// The first-pass sums survive the second pass so that the mean stays valid.
		if (!this.ready) {
			this.count = 0;
			this.sum = 0.0D;
		}
		this.deviations = 0.0D;
	}

	public void evaluate(CalcContext context, CalcValue[] args, int index, int mode) {
		// ready is cleared so the first pass sums the values and reset clears the sums before it.
		this.ready = false;
		context.collectNumbers(this, mode, index);
		// The second pass runs only when the first pass left no error (type 4) in the result slot.
		if (args[index].type != 4) {
			context.collectNumbers(this, mode, index);
		}
	}
}
