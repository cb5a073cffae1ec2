/*
 * Collects every number that context.collectNumbers feeds it into row 0 of the target value's
 * grid, appending the numbers in call order and growing the row as needed. evaluate must run
 * first, because it binds target, values and size. emit only makes sure the target exposes its
 * grid.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.Grid;

class CountFunction extends Accumulator {

	Grid values;
	int size;
	int count;
	CalcValue target;

	void accumulate(double value) {
		++this.count;
		if (this.count > this.size) {
			// The row grows to count plus about nine eighths of count, with the growth capped at
			// count plus 1024. For example, count 9 past size 8 gives growth 18, so 27 cells are
			// requested.
			int growth = 9 * ((this.count + 7) / 8);
			if (growth - this.count > 1024) {
				growth = this.count + 1024;
			}

			this.values.ensureCapacity(1, this.count + growth);
			this.size = this.values.getRowLength(0);
			// If the grid still could not grow, the value is dropped and count is rolled back, so
			// count never runs past the row.
			if (this.count > this.size) {
				--this.count;
				return;
			}
		}

		this.values.setSize(1, this.count);
		CellValue cell = this.values.getCell(0, this.count - 1);
		cell.type = 1;
		cell.number = value;
	}

	void emit(CalcValue result) {
		if (this.target.type != 4 && 0 == 0) {
			this.target.ensureArrayA();
		}

	}

	void reset() {
		this.count = 0;
	}

	public void evaluate(CalcContext context, CalcValue[] args, int index, int mode) {
		this.target = args[index];
		this.evaluate(context, this.target, index, mode);
	}

	public void evaluate(CalcContext context, CalcValue value, int index, int mode) {
		this.target = value;
		// Types 0, 2 and 3 are first resolved to a number before their grid is prepared.
		if (this.target.type == 0 || 0 != 0 || this.target.type == 2 || 0 != 0 || this.target.type == 3 || 0 != 0) {
			this.target.resolveNumber(context);
		}

		this.target.storeArray();
		this.values = this.target.arrayValue;
		if (this.values == null) {
			this.values = this.target.getArrayB();
		}

		this.size = this.values.getRowLength(0);
		context.collectNumbers(this, mode, index);
	}
}
