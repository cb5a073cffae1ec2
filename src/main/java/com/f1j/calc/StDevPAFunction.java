package com.f1j.calc;

/**
 * Population standard deviation, counting text and logical values as AverageAFunction does.
 */
class StDevPAFunction extends AverageAFunction {

	void emit(CalcValue result) {
		// 0 gives the population (n) form, and true the square root.
		this.emitVariance(result, 0, true);
	}
}
