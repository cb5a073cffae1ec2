/*
 * Computes the population covariance: the sum of cross products, less sumY times sumX over count,
 * all divided by count. Pairs (1,2) and (3,6) give (20 - 16) / 2 = 2.
 */
package com.f1j.calc;

class CovarianceFunction extends PearsonFunction {

	void finish(CalcValue result) {
		if (result.type != 4) {
			if (this.count <= 0) {
				result.setError((short)2);
			} else {
				double covariance = (this.sumXY - this.sumY * this.sumX / (double)this.count) / (double)this.count;
				result.type = 1;
				result.number = covariance;
			}
		}
	}
}
