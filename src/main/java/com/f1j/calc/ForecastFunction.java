/*
 * Resolves the point argument to a number and fits a line through the two ranges after it. The
 * point then becomes intercept plus slope times itself, or it takes the fit's error code.
 */
package com.f1j.calc;

class ForecastFunction extends LinearFitBase {

	public void evaluate(CalcContext context, CalcValue[] args, int index) {
		CalcValue point = args[index];
		if (point.resolveNumber(context)) {
			super.evaluate(context, args, index + 1);
			if (this.first.type != 4 && 0 == 0) {
				double forecast = this.intercept + this.slope * point.number;
				point.type = 1;
				point.number = forecast;
			} else {
				point.setError((short) (int) this.first.number);
			}

		}
	}
}
