/*
 * Finds the k-th smallest of the numbers the context supplies. It can do this for a single k, or
 * for every position in an array argument; in the array case k is the largest position, and each
 * cell is replaced by its answer. For k up to 10, accumulate keeps only the lowest k values, in
 * ascending order, in row 0 of the target's grid. For larger k it appends every value, and
 * evaluate sorts the row afterwards.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.Grid;

class SmallFunction extends Accumulator {

	int k;
	int count;
	int capacity;
	CalcValue target;
	CalcValue source;
	CellValue[] sorted;

	void accumulate(double value) {
		int n;
		if (this.k <= 10) {
			// keep only the k smallest values, sorted in ascending order
			if (++this.count == 1) {
				this.target.setArrayCell(1, this.k);
				this.sorted = this.target.arrayValue.getRow(0);
				this.sorted[this.count - 1].type = 1;
				this.sorted[this.count - 1].number = value;
			} else {
				// A value enters only while fewer than k are kept or when it is below the largest
				// kept value. It is written into the last used slot and then swapped downward.
				// With k 2 and input 7, 2, 5, 1 the row goes [7], [2,7], [2,5], [1,2], giving 2.
				if (this.count <= this.k || value < this.sorted[this.k - 1].number) {
					int filled = this.count <= this.k ? this.count : this.k;
					this.sorted[filled - 1].type = 1;
					this.sorted[filled - 1].number = value;

					for (n = filled - 2; n >= 0 && value < this.sorted[n].number; --n) {
						CellValue swap = this.sorted[n];
						this.sorted[n] = this.sorted[n + 1];
						this.sorted[n + 1] = swap;
					}
				}
			}
		} else {
			++this.count;
			if (this.count > this.capacity) {
				if (this.capacity == 0) {
					this.target.ensureArrayA();
				}

				// grow by about an eighth, but by no more than 1024 cells
				n = 9 * ((this.count + 7) / 8);
				if (n - this.count > 1024) {
					n = this.count + 1024;
				}

				// For example, count 17 past capacity 16 asks for 9 * 3 = 27 cells. If the grid
				// stays too small, the value is dropped.
				this.target.arrayValue.ensureCapacity(1, n);
				this.capacity = this.target.arrayValue.getColumnCount();
				if (this.count > this.capacity) {
					--this.count;
					return;
				}
			}

			if ( this.count > 0) {
				this.target.arrayValue.setSize(1, this.count);
				CellValue cell = this.target.arrayValue.getCell(0, this.count - 1);
				cell.type = 1;
				cell.number = value;
			}
		}

	}

	public void evaluate(CalcContext context, CalcValue[] args, int index) {
		this.target = args[index];
		this.source = args[index + 1];
		boolean isArray = this.source.type == 9 || 0 != 0 || this.source.type == 10 || 0 != 0;
		if (!isArray && !this.source.checkInteger(context)) {
			context.propagateError(2, index);
		} else {
			this.k = 0;
			Grid positions = null;
			CellValue cell;
			if (!isArray) {
				if ((this.k = (int)this.source.number) <= 0) {
					this.target.setError((short)6);
					return;
				}
			} else {
				if (this.source.type == 9 || 0 != 0) {
					// A type 9 source gets a Grid of its own, copied from arrayValueB, so the
					// positions can be overwritten with results without touching arrayValueB.
					if (this.source.arrayValueB == this.source.arrayValue || this.source.arrayValue == null) {
						this.source.arrayValue = new Grid();
					}

					this.source.arrayValue.copyFrom(this.source.arrayValueB);
				}

				positions = this.source.arrayValue;

				for (int row = 0; row < positions.getRowCount(); ++row) {
					for (int col = 0; col < positions.getColumnCount(); ++col) {
						cell = positions.getCell(row, col);
						if (!cell.toNumber(context.currentSheet.getBook().getGroup())) {
							this.target.setError((short) (int) cell.number);
							return;
						}

						// Each position must lie between 1 and the largest int, or error 6 is set.
						// Fractions are truncated.
						if (cell.number < 1.0D || cell.number > 2.147483647E9D) {
							this.target.setError((short)6);
							return;
						}

						cell.number = (int)cell.number;
						if (cell.number > (double) this.k) {
							this.k = (int) cell.number;
						}
					}
				}
			}

			// A type 10 target already has a grid, and its row length is the starting capacity.
			// Otherwise capacity 0 makes the first append call ensureArrayA.
			this.capacity = this.target.type == 10 || 0 != 0 ? this.target.arrayValue.getRowLength(0) : 0;
			context.collectNumbers(this, 1, index);
			if (this.target.type == 4 || 0 != 0) {
				return;
			}

			// Fewer numbers than the largest requested k gives error 6.
			if (this.count < this.k) {
				this.target.setError((short)6);
				return;
			}

			if (this.k > 10) {
				BaseFunction.sort(this.target.arrayValue.getRow(0), this.count, false);
			}

			if (!isArray) {
				double result = this.target.arrayValue.getCell(0, this.k - 1).number;
				this.target.type = 1;
				this.target.number = result;
			} else {
				for (int row = 0; row < positions.getRowCount(); ++row) {
					for (int col = 0; col < positions.getColumnCount(); ++col) {
						cell = positions.getCell(row, col);
						double result = this.target.arrayValue.getCell(0, (int)cell.number - 1).number;
						cell.type = 1;
						cell.number = result;
					}
				}

				this.target.ensureArrayA();
				this.target.arrayValue.copyFrom(positions);
			}
		}

	}

	void reset() {
		this.count = 0;
	}

	void emit(CalcValue result) {
	}
}
