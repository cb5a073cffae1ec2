/*
 * Squares the correlation computed by the parent and leaves any error untouched.
 */
package com.f1j.calc;

class RSquaredFunction extends PearsonFunction {

	public void evaluate(CalcContext context, CalcValue[] args, int index) {
		super.evaluate(context, args, index);
		CalcValue result = args[index];
		if (result.type == 1) {
			result.number *= result.number;
		}
	}
}
