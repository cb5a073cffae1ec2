/*
 * Holds the book, sheet, target expression and row/column origin that formula parsing reads;
 * setContext fills them together.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;

/**
 * Represents the context for parsing
 */

class ParseContext extends Base
{

	BookImpl				book;

	SheetImpl		sheet;
	Expression formulaData;
	Token							context;
	int								rowOffset;
	int								colOffset;

	ParseContext()
	{
	}

	void setContext(BookImpl bk, SheetImpl tab, Expression ptd, int h, int v)
	{
		book = bk;
		sheet = tab;
		formulaData = ptd;
		// context is null when no expression is given.
		context = ptd != null ? ptd.terms : null;
		rowOffset = h;
		colOffset = v;
	}

}
