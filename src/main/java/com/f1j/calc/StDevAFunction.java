package com.f1j.calc;

/**
 * Sample standard deviation, counting text and logical values as AverageAFunction does.
 */
class StDevAFunction extends AverageAFunction {

	void emit(CalcValue result) {
		// 1 gives the sample (n - 1) form, and true the square root.
		this.emitVariance(result, 1, true);
	}
}
