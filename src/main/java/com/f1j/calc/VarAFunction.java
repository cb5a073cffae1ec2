package com.f1j.calc;

/**
 * Sample variance, counting text and logical values as AverageAFunction does.
 */
class VarAFunction extends AverageAFunction {

	void emit(CalcValue result) {
		// 1 gives the sample (n - 1) form, and false keeps the variance.
		this.emitVariance(result, 1, false);
	}
}
