package com.f1j.calc;

/**
 * Largest value, counting text and logical values as AverageAFunction does.
 */
class MaxAFunction extends AverageAFunction {

	void emit(CalcValue result) {
		if (this.error != 0) {
			result.setError(this.error);
		} else {
			result.type = 1;
			// With no values counted the result is 0, not an error.
			result.number = this.count > 0 ? this.max : 0.0D;
		}
	}
}
