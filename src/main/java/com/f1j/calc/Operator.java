package com.f1j.calc;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;

/**
* Internal class represent an operator within formula (e.g. '+', '-', '*' and so on).
* Each operator is a single shared instance kept in a linked list.
*/
public class Operator extends Base
{
	char[] symbol;
	public short tokenId;	// BIFF token code
	byte precedence;		// operation precedence
	boolean isPrefix;		// unary prefix operator
	boolean isPostfix;	// unary postfix operator
	boolean isRangeOp;	// reference operator (range, intersection, union)

	Operator next;
	static Operator head;
	
	/**
	 * Each new operator is pushed onto the front of the shared list, so the last one built in the
	 * static block becomes the head.
	 */
	private Operator(String symbol, short tokenId, int precedence)
	{
		this.symbol = symbol.toCharArray();
		this.tokenId = tokenId;
		this.precedence = (byte)precedence;
		this.next = head;
		head = this;
	}

	// returns null if no operator has the token
	public static Operator findByTokenId(short tokenId)
	{
		Operator op;
		// Stops at the first operator carrying the token, or falls off the end and returns null.
		// It assumes the list is never empty, which the static block guarantees.
		for (op = head; op.tokenId != tokenId && (op = op.next) != null;)
			continue;
		return op;
	}

	// number of operands for this operator
	public int getOperandCount()
	{
 		return(isPrefix || isPostfix ? 1 : 2);
 	}

	/**
	 * Works on the formatter stack in place: a postfix symbol is appended to the top entry, any
	 * other symbol is prepended to it, and for a binary operator the result is then merged into
	 * the entry below and the stack shrinks by one.
	 */
	public static void render(short tokenId, FormulaTextBuilder ctx)
	{
		// An unknown token gives a null operator and fails on the first field access.
		Operator op = findByTokenId(tokenId);
		BaseFormat f = ctx.outputs[ctx.row];
		if (op.isPostfix)
		{
			char[] chars = op.symbol;
			int len = op.symbol.length;
			f.ensureCapacity(len);
			Obj.arraycopy(chars, 0, f.chars, f.length, len);
			f.length += len;
		}
		else
		{
			f.insert(op.symbol, 0, 0, op.symbol.length);
			if (!op.isPrefix)
			{
				// binary operator: append the right operand to the left one
				BaseFormat left = ctx.outputs[--ctx.row];
				char[] chars = f.chars;
				int len = f.length;
				left.ensureCapacity(len);
				Obj.arraycopy(chars, 0, left.chars, left.length, len);
				left.length += len;            		
			}
		}
	}


	static
	{
		new Operator(":", (short) 17, 0).isRangeOp = true;
		new Operator(" ", (short) 15, 1).isRangeOp = true;
		// The union symbol is the list separator of the default locale, read once when the class
		// loads.
		new Operator(String.valueOf(Locale.getDefaultBasicLocaleInfo().m_ctListSeparator.ch), (short) 16, 2).isRangeOp = true;
		new Operator("%", (short) 20, 4).isPostfix = true;
		// Unary minus and plus share their symbols with binary minus and plus but have their own
		// tokens. Because the binary ones are built later, they sit nearer the head of the list.
		new Operator("-", (short) 19, 3).isPrefix = true;
		new Operator("+", (short) 18, 3).isPrefix = true;
		new Operator(">", (short) 13, 9);
		new Operator("<", (short) 9, 9);
		new Operator("<>", (short) 14, 9);
		new Operator(">=", (short) 12, 9);
		new Operator("=", (short) 11, 9);
		new Operator("<=", (short) 10, 9);
		new Operator("&", (short) 8, 8);
		new Operator("^", (short) 7, 5);
		new Operator("/", (short) 6, 6);
		new Operator("*", (short) 5, 6);
		new Operator("-", (short) 4, 7);
		new Operator("+", (short) 3, 7);
	}
}
