/*
 * Holds tick iteration state: restart picks major (autoCount) or minor (fixedCount) mode, push
 * records successive values, and isDone reports a repeated value.
 */
package com.grid.chart;

import com.zenvarix.util.Obj;

class TickCursor extends Obj {
	boolean stepMode;
	double prevValue, value, factor;
	int index, autoCount, fixedCount;

	int count() {
		return stepMode ? autoCount : fixedCount;
	}

	void restart(boolean autoMode) {
		stepMode = autoMode;
		prevValue = value = factor = 0;
		index = 0;
	}

	boolean isDone() {
		return prevValue != value ? false : true;
	}

	void push(double value) {
		prevValue = this.value;
		this.value = value;
	}
}
