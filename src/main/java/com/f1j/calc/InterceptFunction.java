/*
 * Runs the parent linear fit but puts the intercept, not the slope, into the first argument.
 */
package com.f1j.calc;

class InterceptFunction extends LinearFitBase {

	public void evaluate(CalcContext context, CalcValue[] args, int index) {
		super.evaluate(context, args, index);
		if (this.first.type != 4 && 0 == 0) {
			double result = this.intercept;
			this.first.type = 1;
			this.first.number = result;
		}
	}
}
