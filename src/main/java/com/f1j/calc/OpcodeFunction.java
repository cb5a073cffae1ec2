package com.f1j.calc;

import com.f1j.math.DecimalMath;
import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.Grid;

/**
 * Evaluates built-in functions that work directly on the value stack, selected by opcode.
 */
public class OpcodeFunction extends NameRefToken {
	public short opcode;

	public OpcodeFunction(BaseFunction func, short type, int classBits) {
		super(func, type, classBits);
		opcode = func.functionId;
	}

	public Token copy(SheetCopier c) {
		return new OpcodeFunction(super.target, (short) type, classBits);
	}

	public void apply(CalcContext eval) {
		eval.currentOp = next;
		switch (opcode) {
		case 119: {
			CalcValue newText = eval.stackTop;
			CalcValue count = eval.stackTop = eval.stackTop.peer;
			CalcValue start = eval.stackTop = eval.stackTop.peer;
			CalcValue oldText = eval.stackTop = eval.stackTop.peer;
			if (oldText.resolveText(eval) && start.checkUnsignedShort(eval) && count.checkUnsignedShort(eval)
					&& newText.resolveText(eval)) {
				int startPos = (int) start.number;
				int length = (int) count.number;
				if (startPos == 0)
					oldText.setError((short) 3);
				else
					oldText.text.replaceText(startPos - 1, length, newText.text);
			} else
				eval.unwindValues(4);
			return;
		}
		case 71: {
			CellValue value;
			if ((value = eval.topValueOrNull()) == null)
				return;
			if (eval.dateValue.numberToTime(value.number, 0))
				value.setNumber(eval.dateValue.m_nHour);
			else
				value.setError((short) 6);
			return;
		}
		case 63:
			eval.nextRandom();
			return;
		case 74: {
			CalcValue result = eval.stackTop = eval.stackTop.link;
			double now = eval.getDateNumber();
			result.type = 1;
			result.number = now;
			return;
		}
		case 221: {
			CalcValue result = eval.stackTop = eval.stackTop.link;
			double today = eval.getDateSerial();
			result.type = 1;
			result.number = today;
			return;
		}
		case 61:
			power(eval);
			return;
		case 24: {
			CellValue value;
			if ((value = eval.topValueOrNull()) != null && value.number < 0)
				value.number = -value.number;
			return;
		}
		case 30: {
			CalcValue count = eval.stackTop;
			CalcValue source = eval.stackTop = eval.stackTop.peer;
			if (!source.resolveText(eval) || !count.checkUnsignedShort(eval))
				eval.unwindValues(2);
			else {
				int times = (int) count.number;
				BaseFormat text = source.text;
				if (times == 0) {
					text.clear();
					return;
				}
				int length = text.length;
				int total = times * length;
				if (total > 32767) {
					source.setError((short) 3);
					return;
				}
				if (length == 1) {
					text.fill(text.chars[0], 1, total - 1);
					return;
				}
				text.ensureCapacity(total - length);
				do {
					int chunk;
					if ((chunk = total - length < length ? total - length : length) == 0)
						break;
					text.replicate(0, chunk);
					length = text.length;
				} while (true);
			}
			return;
		}
		case 121: {
			CellValue value;
			if ((value = eval.topReferenceOrNull()) == null)
				return;
			BaseFormat text = value.text;
			char firstChar = '\u0000';
			if (text.length > 0)
				firstChar = text.chars[0];
			if (firstChar != 0)
				value.setNumber(firstChar);
			else
				value.setError((short) 3);
			return;
		}
		case 114: {
			CellValue value;
			if ((value = eval.topReferenceOrNull()) == null)
				return;
			value.text.capitalize();
			return;
		}
		case 113: {
			CellValue value;
			if ((value = eval.topReferenceOrNull()) == null)
				return;
			value.text.upper();
			return;
		}
		case 112: {
			CellValue value;
			if ((value = eval.topReferenceOrNull()) == null)
				return;
			value.text.lower();
			return;
		}
		case 162: {
			CellValue value;
			if ((value = eval.topReferenceOrNull()) == null)
				return;
			value.text.clean();
			return;
		}
		case 118: {
			CellValue value;
			if ((value = eval.topReferenceOrNull()) == null)
				return;
			value.text.trim();
			return;
		}
		case 117: {
			CalcValue first;
			if ((first = eval.popReference()) == null)
				return;
			boolean same = first.text.sameAs(first.link.text);
			first.type = 3;
			first.number = same ? 1 : 0;
			return;
		}
		case 111: {
			CellValue value;
			if ((value = eval.topValueOrNull()) == null)
				return;
			int code = (int) value.number;
			if (code < 1 || code > 65535)
				value.setError((short) 3);
			else
				value.setChar((char) code);
			return;
		}
		case 32: {
			CellValue value;
			if ((value = eval.topReferenceOrNull()) == null)
				return;
			value.setNumber(value.text.length);
			return;
		}
		case 48: {
			CalcValue format = eval.stackTop;
			CalcValue value = eval.stackTop = eval.stackTop.peer;
			if (value.type == 2) {
				if (!value.resolveNumber(eval)) {
					value.type = 2;
					value.resolveValue(eval);
				}
			} else
				value.resolveValue(eval);
			if (value.type == 4 || !format.resolveText(eval))
				eval.unwindValues(2);
			else if (!eval.bufferPool.parse(eval.engine.group, format.text, null,
					eval.engine.group.getBasicLocaleInfo())
					|| !eval.bufferPool.format(eval.engine.group, value, eval.formatBuffer)
					|| eval.formatBuffer.length > 32767)
				value.setError((short) 3);
			else
				value.setText(eval.formatBuffer);
			return;
		}
		case 31: {
			CalcValue count = eval.stackTop;
			CalcValue start = eval.stackTop = eval.stackTop.peer;
			CalcValue source = eval.stackTop = eval.stackTop.peer;
			if (source.resolveText(eval) && start.checkUnsignedShort(eval) && count.checkUnsignedShort(eval)) {
				int startPos = (int) start.number - 1;
				int length = (int) count.number;
				if (startPos < 0)
					source.setError((short) 3);
				else
					source.text.setCodeAt(startPos, length);
			} else
				eval.unwindValues(3);
			return;
		}
		case 261: {
			CalcValue value = eval.stackTop;
			value.resolveValue(eval);
			if (value.type == 4)
				value.setNumber(value.shortValue());
			else
				value.setError((short) 7);
			return;
		}
		case 15: {
			CellValue value;
			if ((value = eval.topValueOrNull()) != null)
				value.number = Math.sin(value.number);
			return;
		}
		case 16: {
			CellValue value;
			if ((value = eval.topValueOrNull()) != null)
				value.number = Math.cos(value.number);
			return;
		}
		case 17: {
			CellValue value;
			if ((value = eval.topValueOrNull()) != null)
				value.number = Math.tan(value.number);
			return;
		}
		case 18: {
			CellValue value;
			if ((value = eval.topValueOrNull()) != null)
				value.number = Math.atan(value.number);
			return;
		}
		case 19: {
			CalcValue pi = eval.stackTop = eval.stackTop.link;
			pi.type = 1;
			pi.number = 3.141592653589793;
			return;
		}
		case 67: {
			CellValue value;
			if ((value = eval.topValueOrNull()) == null)
				return;
			if (eval.dateValue.numberToDate(value.number, 0))
				value.setNumber(eval.dateValue.m_nDay);
			else
				value.setError((short) 6);
			return;
		}
		case 68: {
			CellValue value;
			if ((value = eval.topValueOrNull()) == null)
				return;
			if (eval.dateValue.numberToDate(value.number, 0))
				value.setNumber(eval.dateValue.m_nMonth);
			else
				value.setError((short) 6);
			return;
		}
		case 69: {
			CellValue value;
			if ((value = eval.topValueOrNull()) == null)
				return;
			if (eval.dateValue.numberToDate(value.number, 0))
				value.setNumber(eval.dateValue.m_nYear);
			else
				value.setError((short) 6);
			return;
		}
		case 73: {
			CellValue value;
			if ((value = eval.topValueOrNull()) == null)
				return;
			if (eval.dateValue.numberToTime(value.number, 0))
				value.setNumber(eval.dateValue.m_nSecond);
			else
				value.setError((short) 6);
			return;
		}
		case 72: {
			CellValue value;
			if ((value = eval.topValueOrNull()) == null)
				return;
			if (eval.dateValue.numberToTime(value.number, 0))
				value.setNumber(eval.dateValue.m_nMinute);
			else
				value.setError((short) 6);
			return;
		}
		case 20:
			eval.sqrt();
			return;
		case 21:
			eval.exp();
			return;
		case 22:
			eval.log();
			return;
		case 98: {
			CellValue value;
			if ((value = eval.topValueOrNull()) == null)
				return;
			if (value.number < -1 || value.number > 1)
				value.setError((short) 6);
			else
				value.number = Math.asin(value.number);
			return;
		}
		case 99: {
			CellValue value;
			if ((value = eval.topValueOrNull()) == null)
				return;
			if (value.number < -1 || value.number > 1)
				value.setError((short) 6);
			else
				value.number = Math.acos(value.number);
			return;
		}
		case 97: {
			CalcValue x;
			if ((x = eval.popValue()) == null)
				return;
			CalcValue y = x.link;
			if (x.number == 0 && y.number == 0)
				x.setError((short) 2);
			else
				x.number = Math.atan2(y.number, x.number);
			return;
		}
		case 25: {
			CellValue value;
			if ((value = eval.topValueOrNull()) != null)
				value.number = DecimalMath.floor(value.number);
			return;
		}
		case 26:
			eval.sign();
			return;
		case 65: {
			CalcValue day = eval.stackTop;
			CalcValue month = eval.stackTop = eval.stackTop.peer;
			CalcValue year = eval.stackTop = eval.stackTop.peer;
			if (year.checkShort(eval) && month.checkShort(eval) && day.checkShort(eval)) {
				if (year.number >= 0 && year.number < 1900)
					year.number += 1900;
				eval.dateValue.setDate((int) month.number, (int) day.number, (int) year.number);
				if (eval.dateValue.dateToNumber()) {
					double serial = eval.dateValue.m_nNumber;
					year.type = 1;
					year.number = serial;
				} else
					year.setError((short) 6);
			} else
				eval.unwindValues(3);
			return;
		}
		case 66: {
			CalcValue second = eval.stackTop;
			CalcValue minute = eval.stackTop = eval.stackTop.peer;
			CalcValue hour = eval.stackTop = eval.stackTop.peer;
			if (!eval.checkArgs(3))
				return;
			if (hour.number >= 0 && minute.number >= 0 && second.number >= 0) {
				hour.number = ((hour.number * 60 + minute.number) * 60 + second.number) / 86400;
				if (hour.number >= 0 && hour.number < 2958466) {
					if (hour.number >= 1)
						hour.number -= Math.floor(hour.number);
					return;
				}
			}
			hour.setError((short) 6);
			return;
		}
		case 198: {
			CalcValue value = eval.stackTop;
			value.resolveValue(eval);
			boolean isBoolean = value.type == 3;
			value.type = 3;
			value.number = isBoolean ? 1 : 0;
			return;
		}
		case 128: {
			CalcValue value = eval.stackTop;
			value.resolveValue(eval);
			boolean isNumber = value.type == 1;
			value.type = 3;
			value.number = isNumber ? 1 : 0;
			return;
		}
		case 126: {
			CalcValue value = eval.stackTop;
			value.resolveValue(eval);
			boolean isErr = value.type == 4 && value.shortValue() != 7;
			value.type = 3;
			value.number = isErr ? 1 : 0;
			return;
		}
		case 127: {
			CalcValue value = eval.stackTop;
			value.resolveValue(eval);
			boolean isText = value.type == 2;
			value.type = 3;
			value.number = isText ? 1 : 0;
			return;
		}
		case 129: {
			CalcValue value = eval.stackTop;
			value.resolveValue(eval);
			boolean isBlank = value.type == 0;
			value.type = 3;
			value.number = isBlank ? 1 : 0;
			return;
		}
		case 190: {
			CalcValue value = eval.stackTop;
			value.resolveValue(eval);
			boolean isNonText = value.type != 2;
			value.type = 3;
			value.number = isNonText ? 1 : 0;
			return;
		}
		case 2: {
			CalcValue value = eval.stackTop;
			value.resolveValue(eval);
			boolean isNa = value.type == 4 && (short) value.number == 7;
			value.type = 3;
			value.number = isNa ? 1 : 0;
			return;
		}
		case 3: {
			CalcValue value = eval.stackTop;
			value.resolveValue(eval);
			boolean isError = value.type == 4;
			value.type = 3;
			value.number = isError ? 1 : 0;
			return;
		}
		case 131: {
			CalcValue value;
			if ((value = eval.stackTop).type == 6 && value.sheet != null)
				value.setCell(value.sheet, value.row1, value.col1);
			value.resolveValue(eval);
			if (value.type != 1)
				if (value.type == 3)
					value.resolveNumber(eval);
				else if (value.type != 4)
					value.setZero();
			return;
		}
		case 130: {
			CalcValue value;
			if ((value = eval.stackTop).type == 6 && value.sheet != null)
				value.setCell(value.sheet, value.row1, value.col1);
			value.resolveValue(eval);
			if (value.type != 2 && value.type != 4)
				value.setText("");
			return;
		}
		case 38: {
			CalcValue value = eval.stackTop;
			if (value.checkBoolean(eval, false)) {
				boolean isFalse = value.number == 0;
				value.type = 3;
				value.number = isFalse ? 1 : 0;
			}
			return;
		}
		case 105: {
			CalcValue value = eval.stackTop;
			boolean isReference = value.type == 5 || value.type == 6;
			value.type = 3;
			value.number = isReference ? 1 : 0;
			return;
		}
		case 10:
			(eval.stackTop = eval.stackTop.link).setError((short) 7);
			return;
		case 33: {
			CalcValue value = eval.stackTop;
			if (value.type != 3) {
				if (value.type == 2 && eval.currentSheet.lotusEvaluation) {
					eval.formatCache.load(value.text);
					// the text only counts as a number when the parser consumed all of it
					if (eval.formatCache.readNumber((short) 48,
							eval.engine.group.m_ctDecimalSeparator.weight)
							&& eval.formatCache.pos >= eval.formatCache.length) {
						double number = eval.formatCache.value;
						value.type = 1;
						value.number = number;
						return;
					}
					value.setError((short) 3);
					return;
				}
				value.resolveNumber(eval);
				return;
			}
			value.setError((short) 3);
			return;
		}
		case 34: {
			CalcValue result = eval.stackTop = eval.stackTop.link;
			result.type = 3;
			result.number = 1.0;
			return;
		}
		case 35: {
			CalcValue result = eval.stackTop = eval.stackTop.link;
			result.type = 3;
			result.number = 0.0;
			return;
		}
		case 39: {
			CalcValue dividend;
			if ((dividend = eval.popValue()) == null)
				return;
			CalcValue divisor = dividend.link;
			if (divisor.number == 0)
				dividend.setError((short) 2);
			else if (eval.currentSheet.lotusEvaluation)
				dividend.number %= divisor.number;
			else
				dividend.number -= divisor.number * DecimalMath.floor(dividend.number / divisor.number);
			return;
		}
		case 76: {
			CalcValue value;
			if ((value = eval.stackTop).type == 5)
				value.setNumber(1);
			else if (value.type == 6)
				value.setNumber(1 + value.row2 - value.row1);
			else if (value.type < 9 || value.type > 10) {
				if (value.type == 2)
					value.setError((short) 3);
				else {
					value.resolveValue(eval);
					if (value.type != 4)
						value.setNumber(1);
				}
			} else
				value.setNumber((value.type == 9 ? value.arrayValueB : value.arrayValue).getRowCount());
			return;
		}
		case 77: {
			CalcValue value;
			if ((value = eval.stackTop).type == 5)
				value.setNumber(1);
			else if (value.type == 6)
				value.setNumber(1 + value.col2 - value.col1);
			else if (value.type < 9 || value.type > 10) {
				if (value.type == 2)
					value.setError((short) 3);
				else {
					value.resolveValue(eval);
					if (value.type != 4)
						value.setNumber(1);
				}
			} else
				value.setNumber((value.type == 9 ? value.arrayValueB : value.arrayValue).getColumnCount());
			return;
		}
		case 184: {
			CellValue value;
			if ((value = eval.topValueOrNull()) == null)
				return;
			int n = (int) value.number;
			if (n < 0 || n > 170)
				value.setError((short) 6);
			else if (n < 101)
				value.number = DistributionFuncs.factorials[n];
			else {
				double product = 1;
				while (n >= 101)
					product *= n--;
				value.number = product * DistributionFuncs.factorials[n];
			}
			return;
		}
		case 86: {
			int typeCode = 16;
			CalcValue value;
			if ((value = eval.stackTop).type >= 9 && value.type <= 10 || value.type == 6)
				typeCode = 64;
			else if (value.type == 7 || value.type == 8)
				typeCode = 16;
			else if (value.type == 11)
				typeCode = 8;
			else {
				value.resolveValue(eval);
				if (value.type == 1 || value.type == 0)
					typeCode = 1;
				else if (value.type == 2)
					typeCode = 2;
				else if (value.type == 3)
					typeCode = 4;
			}
			value.setNumber(typeCode);
			return;
		}
		case 141: {
			CalcValue value = eval.stackTop;
			value.resolveValue(eval);
			if (eval.currentSheet.lotusEvaluation && (value.type == 1 || value.type == 3)) {
				if (value.type == 3) {
					double number = value.number;
					value.type = 1;
					value.number = number;
				}
			} else {
				CellValue textValue;
				if ((textValue = eval.topReferenceOrNull()) == null)
					return;
				eval.formatCache.load(textValue.text);
				if (eval.dateValue.stringToDateTime(eval.engine.group, eval.formatCache, null)) {
					eval.dateValue.timeToNumber(true);
					double serial = eval.dateValue.m_nNumber;
					textValue.type = 1;
					textValue.number = serial;
				} else {
					textValue.setError((short) 3);
				}
			}
			return;
		}
		case 140: {
			CalcValue value = eval.stackTop;
			value.resolveValue(eval);
			if (eval.currentSheet.lotusEvaluation && (value.type == 1 || value.type == 3)) {
				if (value.type == 3) {
					double number = value.number;
					value.type = 1;
					value.number = number;
				}
			} else {
				CellValue textValue;
				if ((textValue = eval.topReferenceOrNull()) == null)
					return;
				eval.formatCache.load(textValue.text);
				if (eval.dateValue.stringToDateTime(eval.engine.group, eval.formatCache, null)) {
					eval.dateValue.dateToNumber();
					double serial = eval.dateValue.m_nNumber;
					textValue.type = 1;
					textValue.number = serial;
				} else {
					textValue.setError((short) 3);
				}
			}
			return;
		}
		case 27: {
			CalcValue digits = eval.stackTop;
			CalcValue value = eval.stackTop = eval.stackTop.peer;
			if (value.resolveNumber(eval) && digits.checkInteger(eval))
				value.number = DecimalMath.round(value.number, (int) digits.number);
			else
				eval.unwindValues(2);
			return;
		}
		case 288: {
			CalcValue value;
			if ((value = eval.popValue()) == null)
				return;
			double number = value.number;
			double significance = value.link.number;
			if (number * significance < 0)
				value.setError((short) 6);
			else if (significance == 0)
				value.setZero();
			else
				value.number = DecimalMath.ceil(number / significance) * significance;
			return;
		}
		case 285: {
			CalcValue value;
			if ((value = eval.popValue()) == null)
				return;
			CalcValue significance = value.link;
			if (value.number * significance.number < 0)
				value.setError((short) 6);
			else if (significance.number == 0) {
				if (value.number != 0)
					value.setError((short) 2);
			} else
				value.number = DecimalMath.floor(value.number / significance.number) * significance.number;
			return;
		}
		case 279: {
			CellValue value;
			if ((value = eval.topValueOrNull()) != null) {
				double half = value.number * 0.5;
				double rounded = half < 0 ? DecimalMath.floor(half) : DecimalMath.ceil(half);
				value.number = rounded * 2;
			}
			return;
		}
		case 298: {
			CellValue value;
			if ((value = eval.topValueOrNull()) != null) {
				double half = value.number < 0 ? -0.5 : 0.5;
				value.number = (DecimalMath.ceil(value.number * half - 0.5) + 0.5) / half;
			}
			return;
		}
		case 229: {
			CellValue value;
			if ((value = eval.topValueOrNull()) == null)
				return;
			try {
				double expPos = Math.exp(value.number);
				double expNeg = Math.exp(-value.number);
				value.number = (expPos - expNeg) * 0.5;
			} catch (ArithmeticException e) {
				value.setError((short) 6);
			}
			return;
		}
		case 230: {
			CellValue value;
			if ((value = eval.topValueOrNull()) == null)
				return;
			try {
				double expPos = Math.exp(value.number);
				double expNeg = Math.exp(-value.number);
				value.number = (expPos + expNeg) * 0.5;
			} catch (ArithmeticException e) {
				value.setError((short) 6);
			}
			return;
		}
		case 231: {
			CellValue value;
			if ((value = eval.topValueOrNull()) == null || value.number == 0)
				return;
			if (value.number < -100)
				value.number = -1;
			else if (value.number > 100)
				value.number = 1;
			else
				try {
					double expPos = Math.exp(value.number);
					double expNeg = Math.exp(-value.number);
					value.number = (expPos - expNeg) * 0.5 / ((expPos + expNeg) * 0.5);
				} catch (ArithmeticException e) {
					value.setError((short) 6);
				}
			return;
		}
		case 232: {
			CellValue value;
			if ((value = eval.topValueOrNull()) == null)
				return;
			try {
				value.number = Math.log(value.number + Math.sqrt(value.number * value.number + 1));
			} catch (ArithmeticException e) {
				value.setError((short) 6);
			}
			return;
		}
		case 233: {
			CellValue value;
			if ((value = eval.topValueOrNull()) == null)
				return;
			try {
				value.number = Math.log(value.number + Math.sqrt(value.number * value.number - 1));
			} catch (ArithmeticException e) {
				value.setError((short) 6);
			}
			return;
		}
		case 234: {
			CellValue value;
			if ((value = eval.topValueOrNull()) == null)
				return;
			if (value.number > -1 && value.number < 1) {
				try {
					value.number = 0.5 * Math.log((1 + value.number) / (1 - value.number));
					return;
				} catch (ArithmeticException e) {
					// reported as an error below
				}
			}
			value.setError((short) 6);
			return;
		}
		case 212:
		case 213: {
			CalcValue digits = eval.stackTop;
			CalcValue value = eval.stackTop = eval.stackTop.peer;
			if (value.resolveNumber(eval) && digits.checkInteger(eval))
				value.number = DecimalMath.roundDirected(value.number, (int) digits.number, opcode == 212);
			else
				eval.unwindValues(2);
			return;
		}
		case 23: {
			CellValue value;
			if ((value = eval.topValueOrNull()) == null)
				return;
			if (value.number > 0)
				value.number = Math.log(value.number) / DecimalMath.LN10;
			else
				value.setError((short) 6);
			return;
		}
		case 346: {
			CalcValue criteria = eval.stackTop;
			CalcValue range = eval.stackTop = eval.stackTop.peer;
			boolean isArray = criteria.type >= 9 && criteria.type <= 10;
			if (isArray && criteria.type == 9) {
				if (criteria.arrayValueB == criteria.arrayValue || criteria.arrayValue == null)
					criteria.arrayValue = new Grid();
				criteria.arrayValue.copyFrom(criteria.arrayValueB);
			}
			if (!range.toRange()) {
				eval.setErrorAt(2, (short) 3);
				return;
			}
			int count = 0;
			for (int row = 0; row < (isArray ? criteria.arrayValue.getRowCount() : 1); ++row)
				for (int col = 0; col < (isArray ? criteria.arrayValue.getColumnCount() : 1); ++col) {
					CellValue target;
					if (isArray)
						criteria.assign(target = criteria.arrayValue.getCell(row, col));
					else
						target = range;
					criteria.resolveValue(eval);
					if (criteria.type == 1 || criteria.type == 2) {
						eval.resultStore.start(range.sheet, range.row1, range.col1, range.row2, range.col2);
						count = 0;
						if (eval.resultStore.first()) {
							eval.dependencyTracker.load(criteria);
							do {
								if (eval.dependencyTracker.matches(eval.resultStore.cell,
										eval.currentSheet.lotusEvaluation))
									++count;
							} while (eval.resultStore.next());
						}
						if (isArray)
							target.setNumber(count);
					} else if (isArray)
						if (criteria.type == 4)
							target.setError((short) 3);
						else
							target.setError((short) 3);
				}
			if (!isArray && criteria.type != 4)
				range.setNumber(count);
			if (isArray) {
				range.setArrayCell(criteria.arrayValue.getRowCount(), criteria.arrayValue.getColumnCount());
				range.arrayValue.copyFrom(criteria.arrayValue);
			}
			return;
		}
		case 142: {
			CalcValue life = eval.stackTop;
			CalcValue salvage = eval.stackTop = eval.stackTop.peer;
			CalcValue cost = eval.stackTop = eval.stackTop.peer;
			if (eval.checkArgs(3)) {
				if (life.number == 0)
					cost.setError((short) 2);
				else
					cost.number = (cost.number - salvage.number) / life.number;
			}
			return;
		}
		case 143: {
			CalcValue period = eval.stackTop;
			CalcValue life = eval.stackTop = eval.stackTop.peer;
			CalcValue salvage = eval.stackTop = eval.stackTop.peer;
			CalcValue cost = eval.stackTop = eval.stackTop.peer;
			if (eval.checkArgs(4))
				if (period.number <= 0 || life.number <= 0 || period.number > life.number
						|| salvage.number < 0)
					cost.setError((short) 6);
				else
					cost.number = (cost.number - salvage.number) * (life.number - period.number + 1)
							/ (life.number * (life.number + 1) / 2);
			else
				eval.unwindValues(4);
			return;
		}
		default:
			return;
		}
	}

	public void power(CalcContext eval) {
		CalcValue secondRate = eval.stackTop;
		CalcValue firstRate = eval.stackTop = eval.stackTop.peer;
		CalcValue values = eval.stackTop = eval.stackTop.peer;
		if (values.type != 4 && firstRate.resolveNumber(eval) && secondRate.resolveNumber(eval)) {
			eval.engine.cellPool.growthRate = 1. + firstRate.number;
			eval.engine.cellPool.decayRate = 1. + secondRate.number;
			eval.collectNumbers(eval.engine.cellPool, 1, values.tag);
			if (values.type != 4)
				if (eval.engine.cellPool.negativeSum == 0 || eval.engine.cellPool.positiveSum == 0)
					values.setError((short) 2);
				else
					try {
						double result = Math.pow(eval.engine.cellPool.positiveSum
								* Math.pow(eval.engine.cellPool.decayRate, eval.engine.cellPool.count)
								/ (eval.engine.cellPool.negativeSum * eval.engine.cellPool.growthRate),
								1. / (eval.engine.cellPool.count - 1L)) - 1;
						values.type = 1;
						values.number = result;
					} catch (ArithmeticException e) {
						values.setError((short) 3);
					}
			else
				return;
		} else
			eval.unwindValues(3);
	}
}
