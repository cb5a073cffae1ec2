package com.f1j.calc;

/**
 * Population variance, counting text and logical values as AverageAFunction does.
 */
class VarPAFunction extends AverageAFunction {

	void emit(CalcValue result) {
		// 0 gives the population (n) form, and false keeps the variance.
		this.emitVariance(result, 0, false);
	}
}
