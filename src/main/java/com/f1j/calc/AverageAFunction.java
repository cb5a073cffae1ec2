package com.f1j.calc;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.Group;

/**
 * Statistics that count text and logical values: a logical counts as 1 or 0 and text in a
 * referenced cell as 0; empty cells are skipped. A text argument must read as a number. Emits the
 * average; MAXA, MINA and the deviations extend it.
 */
class AverageAFunction extends RangeAggregate {

	int count;
	double sum;
	double sumSq;
	double max;
	double min;
	short error;

	void add(double value) {
		// Because of the count == 0 test, the first value sets both max and min, whatever its
		// sign.
		if (this.count == 0 || value > this.max) {
			this.max = value;
		}
		if (this.count == 0 || value < this.min) {
			this.min = value;
		}
		++this.count;
		this.sum += value;
		this.sumSq += value * value;
	}

	void accumulateRef(CalcContext context, CalcValue value) {
		switch (value.type) {
			case 0:
				break;
			case 1:
			case 3:
				this.add(value.number);
				break;
			default:
				// Other types must read as numbers; the first failure sets error 3, and later
				// failures keep it.
				if (value.resolveNumber(context)) {
					this.add(value.number);
				} else if (this.error == 0) {
					this.error = 3;
				}
		}
	}

	void accumulateCell(Group group, CellValue cell) {
		switch (cell.type) {
			case 1:
			case 3:
				this.add(cell.number);
				break;
			// Text in a cell counts as 0 and still raises the count; empty cells and other types
			// are skipped.
			case 2:
				this.add(0.0D);
				break;
			default:
				break;
		}
	}

	void emit(CalcValue result) {
		if (this.error != 0) {
			result.setError(this.error);
		} else if (this.count <= 0) {
			result.setError((short) 2);
		} else {
			result.type = 1;
			result.number = this.sum / (double) this.count;
		}
	}

	/**
	 * The variance with n - adjust as divisor, or error 2 when there are too few values.
	 */
	void emitVariance(CalcValue result, int adjust, boolean root) {
		if (this.error != 0) {
			result.setError(this.error);
		} else if (this.count <= adjust) {
			result.setError((short) 2);
		} else {
			// For 1, 2 and 3: sum 6, sumSq 14, so (3 × 14 − 36) / (3 × 2) = 1 with adjust 1, and 6
			// / 9 with adjust 0.
			double variance = ((double) this.count * this.sumSq - this.sum * this.sum) / ((double) this.count * (this.count - adjust));
			result.type = 1;
			result.number = root ? Math.sqrt(variance) : variance;
		}
	}

	void reset() {
		this.count = 0;
		this.sum = 0.0D;
		this.sumSq = 0.0D;
		this.max = 0.0D;
		this.min = 0.0D;
		this.error = 0;
	}

	public void evaluate(CalcContext context, CalcValue[] args, int index, int mode) {
		// false makes an error stop the collection, where COUNT passes true.
		context.collectValues(this, mode, index, false);
	}
}
