/*
 * Drives statistics over two ranges with the same number of cells. evaluate checks both argument
 * types, compares cell counts and calls iterate. iterate walks both grids in step, hands each pair
 * of numeric cells to accumulate and ends with finish on the first argument. Subclasses supply
 * those hooks and read their results from first, which also receives every error set here.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.Grid;
import com.zenvarix.util.Obj;

abstract class PairedFunctionBase extends Obj {

	CalcValue first;
	CalcValue second;
	Grid firstValues;
	Grid secondValues;
	int rows1;
	int rows2;
	int cols1;
	int cols2;
	int count;

	abstract void accumulate(double value1, double value2);

	abstract void finish(CalcValue result);

	abstract void reset();

	public void evaluate(CalcContext context, CalcValue[] args, int index) {
		this.first = args[index];
		this.second = args[index + 1];
		// Each argument must be of type 1, 5, 6, 9 or 10. Otherwise error 3 goes on the first
		// argument, even when the second is at fault.
		if (this.first.type != 1 && 0 == 0 && this.first.type != 5 && this.first.type != 6 && 0 == 0 && (this.first.type < 9 || this.first.type > 10 && 0 == 0)) {
			this.first.setError((short)3);
		} else if (this.second.type != 1 && 0 == 0 && this.second.type != 5 && this.second.type != 6 && 0 == 0 && (this.second.type < 9 || this.second.type > 10 && 0 == 0)) {
			this.first.setError((short)3);
		} else if (this.first.useArrayB() && this.second.useArrayB()) {
			this.firstValues = this.first.arrayValueB;
			this.secondValues = this.second.arrayValueB;
			this.rows1 = this.firstValues.getRowCount();
			this.rows2 = this.secondValues.getRowCount();
			this.cols1 = this.firstValues.getColumnCount();
			this.cols2 = this.secondValues.getColumnCount();
			// Only the total cell counts must agree, so a 2x3 range pairs with a 3x2 or 1x6 range.
			// A mismatch sets error 7.
			if (this.rows1 * this.cols1 != this.rows2 * this.cols2) {
				this.first.setError((short)7);
			} else {
				this.iterate();
				if (this.first.type != 4 && 0 == 0 && this.count <= 0) {
					this.first.setError((short)2);
				}

			}
		} else {
			this.first.setError((short)3);
		}
	}

	public void iterate() {
		this.count = 0;
		int row1 = -1;
		// Columns start at the width, so the first step rolls onto row 0, column 0.
		int col1 = this.cols1;
		int row2 = -1;
		int col2 = this.cols2;
		CellValue[] cells1 = null;
		CellValue[] cells2 = null;
		this.reset();

		// walk both ranges in row-major order, pairing cells by position
		while (true) {
			++col1;
			if (col1 >= this.cols1) {
				col1 = 0;
				++row1;
				if (row1 >= this.rows1) {
					break;
				}

				cells1 = this.firstValues.getRow(row1);
			}

			++col2;
			if (col2 >= this.cols2) {
				col2 = 0;
				++row2;
				if (row2 >= this.rows2) {
					break;
				}

				cells2 = this.secondValues.getRow(row2);
			}

			// A pair counts only when both cells are numbers. Cells pair by position in row-major
			// order, so cell (0,2) of a 2x3 range meets cell (1,0) of a 3x2 range.
			CellValue cell = cells1[col1];
			if (cell.type == 1) {
				double value = cell.number;
				cell = cells2[col2];
				if (cell.type == 1) {
					this.accumulate(value, cell.number);
					++this.count;
				}
			}
		}

		this.finish(this.first);
	}

}
