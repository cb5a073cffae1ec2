/*
 * Counts how many data values fall into each bin and returns the counts as a column, with one
 * extra row for values above the highest bin. evaluate gathers the bin limits through a
 * CountFunction into row 0 of the bin argument's grid and reuses rows 0 to 3 of that grid as
 * working arrays. It then sorts the limits and has the context feed each data value to accumulate.
 * emit puts the counts back in the order the bins were given.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;

class FrequencyFunction extends Accumulator {

	int binCount;
	int observations;
	CalcValue dataRef;
	CalcValue binRef;
	CountFunction counter = new CountFunction();
	CellValue[] frequencies;
	CellValue[] upperBounds;
	CellValue[] labels;
	CellValue[] pending;

	void accumulate(double value) {
		++this.observations;

		int bin;
		for (bin = 0; bin < this.binCount; ++bin) {
			// Bounds are sorted ascending, so a value belongs to the first bound not below it.
			// With bounds 1, 3, 5 the value 4 lands in bin 2, and 6 goes to the overflow slot at
			// binCount.
			if (value <= this.upperBounds[bin].number) {
				this.frequencies[bin].number += 1.0D;
				break;
			}
		}

		if (bin == this.binCount) {
			this.frequencies[bin].number += 1.0D;
		}

	}

	void emit(CalcValue result) {
		if (result.type != 4) {
			int label;
			if (this.observations <= 0) {
				result.setError((short) 6);
			} else {
				int bin;
				// map the counts of the sorted bins back to the original bin order
				for (bin = 0; bin < this.binCount; ++bin) {
					if (this.frequencies[bin].number > 0.0D) {
						double bound = this.upperBounds[bin].number;

						for (label = 0; label < this.binCount; ++label) {
							// When bounds repeat, only the first label equal to the bound receives
							// the count.
							if (this.labels[label].number == bound) {
								this.pending[label].number = this.frequencies[bin].number;
								break;
							}
						}
					}
				}

				this.pending[this.binCount].number = this.frequencies[this.binCount].number;
				result.setArrayCell(this.binCount + 1, 1);

				for (bin = 0; bin <= this.binCount; ++bin) {
					CellValue cell = result.arrayValue.getCell(bin, 0);
					double frequency = this.pending[bin].number;
					cell.type = 1;
					cell.number = frequency;
				}

			}
		}
	}

	void reset() {
		this.observations = 0;
	}

	public void evaluate(CalcContext context, CalcValue[] args, int index) {
		this.dataRef = args[index];
		this.binRef = args[index + 1];
		this.binRef.storeArray();
		this.counter.evaluate(context, args, index + 1, 1);
		this.binCount = this.binRef.arrayValue.getColumnCount();
		if (this.binCount > 0) {
			this.binRef.arrayValue.ensureCapacity(4, this.binCount + 1);
			this.binRef.arrayValue.ensureCapacity(2, this.binCount + 1);
			this.frequencies = this.binRef.arrayValue.getRow(0);
			this.upperBounds = this.binRef.arrayValue.getRow(1);
			this.labels = this.binRef.arrayValue.getRow(2);
			this.pending = this.binRef.arrayValue.getRow(3);

			for (int bin = 0; bin < this.binCount; ++bin) {
				// Row 0 still holds the bin values the counter collected, so they must be copied
				// into rows 1 and 2 before row 0 is zeroed for counting.
				this.upperBounds[bin].number = this.frequencies[bin].number;
				this.labels[bin].number = this.frequencies[bin].number;
				this.frequencies[bin].number = 0.0D;
				this.pending[bin].number = 0.0D;
			}

			this.frequencies[this.binCount].number = 0.0D;
			this.pending[this.binCount].number = 0.0D;
			// Only row 1 is sorted. Row 2 keeps the bins in their given order for emit.
			BaseFunction.sort(this.binRef.arrayValue.getRow(1), this.binCount, false);
			context.collectNumbers(this, 1, index);
		}
	}
}
