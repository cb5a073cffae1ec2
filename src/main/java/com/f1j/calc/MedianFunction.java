/*
 * Gathers every numeric value from the arguments into row 0 of the target's grid and remembers the
 * first error it meets. context.collectValues drives it through accumulateRef and accumulateCell.
 * emit then either reports that error or calls ensureArrayA on the target.
 */
package com.f1j.calc;

import com.zenvarix.util.Group;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.Grid;

class MedianFunction extends RangeAggregate {

	Grid values;
	int capacity;
	CalcValue target;
	int count;
	short error;

	void add(double value) {
		++this.count;
		if (this.count > this.capacity) {
			// The request is count plus about an eighth, capped at count plus 1024; count 9 asks
			// for 18 cells.
			int growth = 9 * ((this.count + 7) / 8);
			if (growth - this.count > 1024) {
				growth = this.count + 1024;
			}

			this.values.ensureCapacity(1, growth);
		}

		this.values.setSize(1, this.count);
		CellValue cell = this.values.getCell(0, this.count - 1);
		cell.type = 1;
		cell.number = value;
	}

	void accumulateRef(CalcContext context, CalcValue value) {
		if (value.type == 1) {
			this.add(value.number);
		} else if (value.type == 4) {
			if (this.error == 0) {
				this.error = (short) value.number;
			}
		} else if (this.error == 0) {
			this.error = 3;
		}

	}

	void accumulateCell(Group group, CellValue cell) {
		if (cell.type == 1) {
			this.add(cell.number);
		} else if (cell.type == 4 && this.error == 0) {
			this.error = (short) cell.number;
		}

	}

	public void evaluate(CalcContext context, CalcValue[] args, int index, int mode) {
		this.target = args[index];
		this.target.storeArray();
		this.values = this.target.arrayValue;
		if (this.values == null) {
			this.values = this.target.getArrayB();
		}

		this.capacity = this.values.getRowLength(0);
		context.collectValues(this, mode, index, true);
	}

	void emit(CalcValue result) {
		if (this.error != 0) {
			result.setError(this.error);
		} else {
			this.target.ensureArrayA();
		}

	}

	void reset() {
		this.count = 0;
		this.error = 0;
	}
}
