/*
 * Turns formula text into a token stream on the calc engine's stack, by recursive descent. parse
 * sets up locale separators, the function table and mode flags, reads the first token, then
 * parseArgs climbs precedence levels 9 down to 0. At level 0, emitToken pushes one operand and
 * reads the next token, and operators are pushed after their operands. parseToken is the lexer
 * step: it sets tokenType and leaves the token's payload in shared fields (numValue, ptgRef, ref,
 * nameRef, funcEntry, currentBlock), which emitToken and parseFunctionCall read before the next
 * call overwrites them. A syntax error records a code in errorCode and aborts with an exception.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Bounds;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.RangeRefParser;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.CharSymbol;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.Grid;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.LocalizedText;
import com.zenvarix.util.WeightTableBase;

/**
 * Default formula parser
 *
 */

class FormulaParser extends ParseContext
{

	boolean                          arrayMode;
	boolean                          autoCreateName;
	boolean                          isR1C1;
	/**
	 * Operand class expected by the enclosing function argument. parseFunctionCall sets it for
	 * each argument, and it starts at 32 in R1C1 mode or 64 otherwise; normalizeToken shifts
	 * tokens toward it.
	 */
	short                            prevKind;
	/**
	 * Copied from forcesArray for the current argument; in array or R1C1 mode it makes
	 * normalizeToken move non-function tokens up by 32.
	 */
	boolean                          prevSpaced;
	/**
	 * Kind of the last token read. 257–265 are punctuation, operators (260) and end of text (265);
	 * values 64–127 carry a class offset that emitToken strips.
	 */
	short                            tokenType;
	/**
	 * Function-call nesting level; a list separator counts as an argument separator (259) only
	 * while this is nonzero.
	 */
	int                              depth;
	Operator                         currentBlock;
	BaseFunction                     funcEntry;
	/**
	 * Sheet span set by parseBookRef, lower index first; both are -2 when the text named only a
	 * book.
	 */
	int                              sheetIndex1;
	int                              sheetIndex2;
	/**
	 * Code of the first syntax error in the current parse; parse resets it to 0.
	 */
	short                            errorCode;
	SheetSpan                        ref;
	DefinedName                      nameRef;
	ExternalNameEntry                nameRefLoc;
	/**
	 * Cell or area from the last parseCellRef, with relative parts stored as offsets from
	 * rowOffset and colOffset.
	 */
	Bounds                           ptgRef;
	/**
	 * Input cursor: weights are compared, while chars supply the original text when something is
	 * copied.
	 */
	FormatParser                     lexer;
	WeightTableBase                  weightTable;
	BaseFormat                       buffer;
	/**
	 * Payload of the last number, string, error or constant token, read by emitToken and by the
	 * array-constant loop.
	 */
	CellValue                        numValue;
	RangeRefParser                   refState;
	CalcEngine                       engine;
	BasicLocaleInfo                  localeInfo;
	// Setup when parsing a formula
	FunctionNameTable                parserTables;
	CharSymbol                       listSep;
	CharSymbol                       arrayColSep;
	CharSymbol                       arrayRowSep;

	/**
	 * Class of the last operand pushed: 64 for literals and non-range operators, 32 for
	 * references, names and range operators, 96 for array constants, or a function's result class.
	 * parseFunctionCall checks it against requiresReference.
	 */
	int                              lastHeight;

	/**
	 * Holds 0, 1 or 2: it is 1 inside an argument that accepts arrays, and 2 once nested below
	 * such an argument or within operator operands.
	 */
	int                              arrayDepth;
	boolean                          inArrayCtx;

	FormulaParser                    nextFree;

	FormulaParser(CalcEngine engine)
	{
		this.engine = engine;
		ptgRef = new Bounds();
		lexer = new FormatParser(this.engine.group);
		weightTable = lexer.weightTable;
		buffer = new BaseFormat();
		numValue = new CellValue();
		refState = new RangeRefParser();
	}

	/**
	 * Tries each sheet name at the cursor and accepts a match only at end of text or before ':',
	 * rewinding otherwise. This means "Data" does not stop the search when the text is "Data2".
	 * Null sheets are skipped, and null means no sheet fits.
	 */
	Sheet findSheet(BookImpl book, FormatParser lexerState)
	{
		int i;
		Sheet sheet;

		for (i = 0; i < book.getSheetCount(); i++)
		{
			sheet = book.getSheet(i);
			int startPos = lexerState.pos;

			if ((sheet != null) && lexerState.matchText(sheet.getName()))
			{
				switch (lexerState.pos < lexerState.length ? lexerState.chars[lexerState.pos] : '\0')
				{
					case '\0':
					case ':':
						return sheet;

					default:
						lexerState.pos = startPos;
						break;
				}
			}
		}
		return null;
	}

	BookImpl parseBookRef(FormatParser lexerState)
	{
		BookImpl book = super.book;
		int k = lexerState.pos;
		// An optional [book] prefix selects a cached book by the text between the brackets;
		// without it the current book is used.
		short c = lexerState.pos < lexerState.length ? lexerState.weights[lexerState.pos] : ((short) 0);
		if (c == '[')
		{
			lexerState.pos++;
			int j = lexerState.indexOf((short) ']');
			if (j < 0)
			{
				return null;
			}
			FormatParser p = engine.group.getStringParser(lexerState.chars, lexerState.pos, j);
			book = engine.bookCache.findBook(p);
			engine.group.release(p);
			if (book == null)
			{
				return null;
			}
			lexerState.pos = j + 1;
		}
		Sheet s1;
		if ((s1 = findSheet(book, lexerState)) == null)
		{
			BookImpl book2;
			// Only when nothing was consumed is the whole text tried as a book name; that gives a
			// book-level reference marked by -2 for both sheet indexes.
			if (lexerState.pos == k)
			{
				if ((book2 = engine.bookCache.findBook(lexerState)) != null)
				{
					sheetIndex1 = sheetIndex2 = -2;
					return book2;
				}
			}
			return null;
		}
		Sheet s2 = s1;

		// findSheet returns only at end or before ':', so any remaining character is that colon
		// and the second sheet name follows it.
		if (lexerState.pos < lexerState.length)
		{
			lexerState.pos++;
			if ((s2 = findSheet(book, lexerState)) == null)
			{
				return null;
			}
		}

		sheetIndex1 = s1.getSheetNumber();
		sheetIndex2 = s2.getSheetNumber();

		// A span written last-to-first is stored first-to-last.
		if (sheetIndex1 > sheetIndex2)
		{
			int temp = sheetIndex1;
			sheetIndex1 = sheetIndex2;
			sheetIndex2 = temp;
		}
		return book;

	}

	// Adjusts the operand class of a token from the current argument context
	short normalizeToken(BaseFunction entry, short type)
	{
		boolean flag = false;

		// Only 64–95 is adjusted: +32 moves a token into 96–127 and -32 into 32–63, and emitToken
		// folds all three ranges onto one case. For example, cell token 68 in an argument of class
		// 96 becomes 100 in A1 mode, and emitToken maps 100 back to 36, as it does 68.
		if ((type >= 64) && (type < 96))
		{
			// Tokens 65 and 66 are function calls, and they shift only when the current function's
			// return class agrees.
			flag = (type == 65) || (type == 66);

			if (!arrayMode && !isR1C1)
			{
				if ((prevKind == 96) && (!flag || (funcEntry.returnClass == 96)))
				{
					type += (96 - 64);
				}
				else if ((prevKind == 32) && (!flag || (funcEntry.returnClass == 32)))
				{
					type -= (64 - 32);

					// A plain 64 shifted down would give 32; instead it becomes 96 when arrayDepth
					// is nonzero and stays 64 otherwise.
					if (type == 32)
					{
						type = (short) ((arrayDepth != 0) ? 96 : 64);
					}
				}
				else if ((prevKind == 64) && !flag && (arrayDepth == 2))
				{
					type += (96 - 64);
				}
				else if ((type == 64) && !flag && (arrayDepth != 0))
				{
					type = 96;
				}
			}
			else
			{
				// In array or R1C1 mode, non-function tokens also move up at arrayDepth 2, for a
				// 64 token at depth 1, or when prevSpaced is set. A function token moves only when
				// its evalMode is not 2 and the context is an array one.
				if ((flag && (funcEntry.evalMode != 2) && (inArrayCtx || ((prevKind == 96) && ((funcEntry.returnClass == 96) || (funcEntry.returnClass == 79)))))
						|| !flag
						&& ((arrayDepth == 2) || (prevKind == 96) || ((type == 64) && (arrayDepth == 1)) || prevSpaced))
				{
					type += (96 - 64);
				}
				else if ((prevKind == 32) && (!flag || (flag && (funcEntry.evalMode == 2))) && ((arrayDepth == 0 && type != 64) || (arrayDepth == 1)))
				{
					type -= (64 - 32);
				}
			}
		}
		return type;
	}

	int getRefIndex()
	{
		return 0;
	}

	/**
	 * Recognizes a book/sheet prefix ending in '!', then parses a cell reference or defined name
	 * after it against that book. On failure the cursor returns to its start and false lets
	 * parseToken try other readings.
	 */
	boolean parseExternalRef()
	{
		boolean parsedOk = false;
		int k = lexer.pos;

		boolean quotedRef;

		// There is no bounds check here; parseToken calls this only after end of text has been
		// ruled out.
		if (lexer.weights[lexer.pos] == '\'')
		{
			lexer.pos++;

			quotedRef = true;
		}
		else
		{
			quotedRef = false;
		}
		buffer.clear();

		while (true)
		{
			short ch = lexer.pos < lexer.length ? lexer.weights[lexer.pos++] : ((short) 0);
			// Inside quotes, '' stands for one quote, and a closing quote must be followed by '!',
			// as in 'It''s'!A1.
			if (quotedRef && (ch == '\''))
			{
				ch = lexer.pos < lexer.length ? lexer.weights[lexer.pos++] : ((short) 0);
				if (ch == '\'')
				{
					buffer.ensureCapacity(1);
					buffer.chars[buffer.length++] = '\'';
					continue;
				}
				if (ch != '!')
				{
					break;
				}

				// Clearing the flag lets the '!' just read be handled by the unquoted branch
				// below.
				quotedRef = false;
			}
			if (!quotedRef)
			{
				if (ch == '!')
				{
					FormatParser sp = engine.group.getStringParser(buffer);
					BookImpl book = parseBookRef(sp);
					engine.group.release(sp);
					if (book != null)
					{
						ref = engine.linkEntryFor(book, sheetIndex1, sheetIndex2, super.book);
						// A cell reference is tried first, then a defined name in the referenced
						// book.
						parsedOk = parseCellRef(true) || parseReference(book, ref.link);
					}
					break;
				}
				// An unquoted prefix ends at anything other than symbol characters, '.', ':', '['
				// or ']'.
				if (!weightTable.isSymbol(ch) && (ch != '.') && (ch != ':') && (ch != '[') && (ch != ']'))
				{
					break;
				}
			}
			if (ch == '\0')
			{
				break;
			}

			int prev = lexer.pos - 1;
			// The prefix is copied from chars rather than weights, so the book and sheet lookup
			// sees the written form.
			char c = prev >= 0 && prev < lexer.length ? lexer.chars[prev] : '\0';
			buffer.ensureCapacity(1);
			buffer.chars[buffer.length++] = c;
		}
		if (!parsedOk)
		{
			lexer.pos = k;
		}
		return parsedOk;
	}

	/**
	 * Relies on the localized keys being sorted by first weight. Keys before the current character
	 * are skipped, then each key sharing its first weight is tried in order, and the first
	 * differing key ends the search.
	 */
	boolean matchFunctionName()
	{
		short ch = lexer.pos < lexer.length ? lexer.weights[lexer.pos] : ((short) 0);
		LocalizedText[] tokens = parserTables.defaultKeys;
		BaseFunction[] entries = parserTables.defaultFuncs;
		for (int idx = 0; idx < tokens.length; idx++)
		{
			if (ch <= tokens[idx].weights[0])
			{
				while (idx < tokens.length)
				{
					if (ch != tokens[idx].weights[0])
					{
						return false;
					}
					if (tryParseFunctionName(entries[idx], tokens[idx]))
					{
						return true;
					}
					idx++;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Compares from the second weight, because matchFunctionName already matched the first. After
	 * the full name, spaces may precede '('. The call token (65 for fixed arguments, 66 for
	 * variable ones) consumes the name and spaces but leaves '(' for parseFunctionCall.
	 */
	boolean tryParseFunctionName(BaseFunction entry, LocalizedText token)
	{
		int i = 1;
		while (true)
		{
			int k = i + lexer.pos;
			short c = k >= 0 && k < lexer.length ? lexer.weights[k] : ((short) 0);

			if (i == token.weights.length)
			{
				boolean letterOrDigit = weightTable.isLetterOrDigit(c);

				while (lexer.isSpaceAt(i))
				{
					i++;
				}
				int m = i + lexer.pos;
				if (((m >= 0 && m < lexer.length ? lexer.weights[m] : ((short) 0)) == '('))
				{
					funcEntry = entry;
					tokenType = (short) (entry.isVarArgs ? 66 : 65);
					lexer.pos += i;
					return true;
				}
				else if (letterOrDigit)
				{
					// A letter or digit right after the name means a longer identifier, so this is
					// no match.
					return false;
				}
				else if (entry.functionId == 34)
				{
					CellValue value = numValue;
					value.type = 3;
					value.number = 1.0D;
					tokenType = 29;
					lexer.pos += i;
					return true;
				}
				else if (entry.functionId == 35)
				{
					CellValue value = numValue;
					value.type = 3;
					value.number = 0.0D;
					tokenType = 29;
					lexer.pos += i;
					return true;
				}
				return false;
			}

			if (token.weights[i] != c)
			{
				return false;
			}
			i++;
		}

	}

	/**
	 * Reads an identifier of at most 255 characters that starts with '_', '\' or a letter, and
	 * looks it up as a defined name. The lookup is scoped to the current sheet, or, for another
	 * book, to its sheet only when the span is one sheet. A found name becomes token 67, or 89
	 * when external.
	 */
	boolean parseReference(BookImpl book, ExternalBookLink pd1)
	{
		boolean validRef = false;
		int i = 0;

		short c = lexer.pos < lexer.length ? lexer.weights[lexer.pos] : ((short) 0);
		if ((c == '_') || (c == '\\') || weightTable.isLetter(c))
		{
			do
			{
				int k = ++i + lexer.pos;
				c = k >= 0 && k < lexer.length ? lexer.weights[k] : ((short) 0);
			}
			while ((weightTable.isLetterOrDigit(c) || (c == '_') || (c == '.') || (c == '\\') || (c == '?')) && (i < 255));
		}

		if (i != 0)
		{
			String name = new String(lexer.chars, lexer.pos, i);

			SheetImpl sheet = this.sheet;
			if (pd1 != null)
			{
				sheet = ((sheetIndex1 >= 0) && (sheetIndex1 == sheetIndex2) ? pd1.book.sheets[sheetIndex1] : null);
			}
			nameRef = book.findDefinedName(name, sheet);
			// With autoCreateName, an unknown name is created in the book and looked up again; if
			// creation fails, nameRef stays null.
			if ((nameRef == null) && autoCreateName)
			{
				try
				{
					Group gx = book.getGroup();
					book.setDefinedNameValue(null, null, 0, 0, name, null, Locale.s_localeInfoFactory.getBasicLocaleInfo(gx, 536870912, 536870912));
					nameRef = book.findDefinedName(name, sheet);
				}
				catch (F1Exception ex)
				{
				}
			}

			if (nameRef != null)
			{
				lexer.pos += i;
				if (pd1 != null)
				{
					DefinedName definedName = nameRef;
					// A name in the current book needs no link entry. For another book the name is
					// registered on the link, and nameRef is cleared so that only the entry is
					// kept.
					if (pd1.book == super.book)
					{
						nameRefLoc = null;
					}
					else
					{
						nameRefLoc = pd1.findOrAddName(book.getGroup(), name, sheet == null ? -1 : sheet.getSheetNumber());
						nameRef = null;
					}
					// A book-level name is re-linked with -2 sheet indexes when the reference
					// carried sheets.
					if ((definedName.sheet == null) && ((ref.firstSheet != -2) || (ref.lastSheet != -2)))
					{
						ref = engine.linkEntryFor(pd1.book, -2, -2, super.book);
					}
					tokenType = 89;
				}
				else
				{
					tokenType = 67;
				}
				validRef = true;

				while (lexer.pos < lexer.length)
				{
					char ws = lexer.chars[lexer.pos];
					if ((ws != ' ') && (ws != '\t') && (ws != '\r') && (ws != '\n') && (ws != 12288))
					{
						break;
					}

					lexer.pos++;
				}
				// A local name followed by '(' heads a call: the name token is emitted here, and
				// tokenType becomes 34 so that emitToken continues into parseFunctionCall. An
				// external name followed by '(' is rejected, and parseExternalRef restores the
				// cursor.
				if ((lexer.pos < lexer.length ? lexer.weights[lexer.pos] : ((short) 0)) == '(')
				{
					if (pd1 != null)
					{
						validRef = false;
					}
					else
					{
						// Unknown names use entry 255, which parseFunctionCall treats as named and
						// exempts from argument-count checks; known names go through a link entry
						// for an empty book name.
						if ((funcEntry = BaseFunction.lookup(parserTables, name, engine.group)) == null)
						{
							funcEntry = BaseFunction.functions[255];
							emitName(false);
						}
						else
						{
							tokenType = 57;
							ExternalBookLink code = engine.linkBook(null, true, "", super.book);
							ref = engine.getLinkEntry(code, -2, -2);
							nameRefLoc = ref.link.findOrAddName(book.getGroup(), name, -1);
							nameRef = null;
							emitName(true);
						}
					}
					tokenType = 34;
				}
			}
		}
		return validRef;
	}

	/**
	 * Takes the first operator in list order whose symbol weights match at the cursor, so a longer
	 * symbol must precede any symbol it starts with. With c 0, where an operand is expected, only
	 * prefix operators are accepted; otherwise only non-prefix ones are. currentBlock is null when
	 * nothing matches.
	 */
	boolean matchKeyword(short c)
	{
		for (currentBlock = Operator.head; currentBlock != null; currentBlock = currentBlock.next)
		{
			char[] tokenChars = currentBlock.symbol;
			int i = 0;
			do
			{
				if (i == tokenChars.length)
				{
					boolean accept;
					if (c == 0)
					{
						accept = currentBlock.isPrefix;
					}
					else
					{
						accept = !currentBlock.isPrefix;
					}
					if (!accept)
					{
						break;
					}
					lexer.pos += i;
					tokenType = 260;
					return true;
				}
				short tw = weightTable.getParseWeight(tokenChars[i]);
				int k = i + lexer.pos;
				short sw = k >= 0 && k < lexer.length ? lexer.weights[k] : ((short) 0);
				if (tw != sw)
				{
					break;
				}
				i++;
			}
			while (true);
		}

		return false;
	}

	/**
	 * Reads the token that must start an operand; a ')' or argument separator there, as in "1+)",
	 * is error 1.
	 */
	void parseTop()
			throws F1Exception
	{
		parseToken((short) 0);
		if ((tokenType == 258) || (tokenType == 259))
		{
			syntaxError((short) 1);
		}
	}

	/**
	 * Reads one token: param 0 means an operand is expected, and 1 means an operator or closer is.
	 */
	boolean parseToken(short param)
			throws F1Exception
	{
		boolean parsedOk;
		int k;
		boolean leadingSpace = false;
		BaseFunction prevEntry = funcEntry;
		k = lexer.pos;

		// In operator position, a single leading space is remembered. A '(' or an otherwise
		// unreadable token after it becomes operator 15, with the cursor left just past that
		// space.
		if ((param == 1) && (lexer.weights[lexer.pos] == 32))
		{
			lexer.pos++;
			leadingSpace = true;
		}

		while (lexer.pos < lexer.length)
		{
			char c = lexer.chars[lexer.pos];
			if ((c != ' ') && (c != '\t') && (c != '\r') && (c != '\n') && (c != 12288))
			{
				break;
			}

			lexer.pos++;
		}
		parsedOk = true;
		short ch = lexer.pos < lexer.length ? lexer.weights[lexer.pos] : ((short) 0);
		// Numbers are read only where an operand is expected, using the locale decimal separator.
		if ((param == 0) && lexer.readNumber((short) 48, localeInfo.m_ctDecimalSeparator.weight))
		{
			CellValue value1 = numValue;
			double value = lexer.value;

			value1.type = 1;
			value1.number = value;

			tokenType = 31;
		}
		else if ((ch == listSep.weight) && (depth != 0))
		{
			tokenType = 259;
			lexer.pos++;
		}
		else if (ch == '{')
		{
			tokenType = 264;
			lexer.pos++;
		}
		else if (ch == '(')
		{
			if (leadingSpace)
			{
				tokenType = 260;
				currentBlock = Operator.findByTokenId((short) 15);
				lexer.pos = k + 1;
			}
			else
			{
				tokenType = 257;
				lexer.pos++;
			}
		}
		else if (ch == ')')
		{
			tokenType = 258;
			lexer.pos++;
		}
		else if (ch == '"')
		{
			// In a string literal a doubled quote adds one quote. End of text is error 5, and
			// another non-quote character once 256 are collected is error 6; both rewind to the
			// literal's start.
			lexer.pos++;
			BaseFormat stringparser = numValue.allocateText(0);
			do
			{
				ch = lexer.pos < lexer.length ? lexer.weights[lexer.pos++] : ((short) 0);
				if (ch == 0)
				{
					lexer.pos = k;
					syntaxError((short) 5);
				}
				else
				{
					if (ch == '"')
					{
						ch = lexer.pos < lexer.length ? lexer.weights[lexer.pos] : ((short) 0);
						if (ch != '"')
						{
							break;
						}
						lexer.pos++;
					}
					else if (stringparser.length > 255)
					{
						lexer.pos = k;
						syntaxError((short) 6);
					}
					int prev = lexer.pos - 1;
					char c1 = prev >= 0 && prev < lexer.length ? lexer.chars[prev] : '\0';

					stringparser.ensureCapacity(1);
					stringparser.chars[stringparser.length++] = c1;
				}
			}
			while (true);
			tokenType = 23;
		}
		else if (ch == 0)
		{
			tokenType = 265;
			parsedOk = false;
		}
		else if (!weightTable.isLetter(ch) && matchKeyword(param))
		{
			// operator token already set by matchKeyword
		}
		else if (param == 0)
		{
			// Operand readings are tried in order (known function name, external reference, cell
			// reference, defined name), so a known function name wins over the other readings;
			// error literals come last.
			if (matchFunctionName() || parseExternalRef() || parseCellRef(false) || parseReference(super.book, null))
			{
				// token already set by the matching parser
			}
			else if (numValue.matchErrorText(lexer))
			{
				tokenType = 28;
			}
			else
			{
				lexer.pos = k;
				syntaxError((short) 1);
				tokenType = 265;
				parsedOk = false;
			}
		}
		else if (leadingSpace)
		{
			tokenType = 260;
			currentBlock = Operator.findByTokenId((short) 15);
			lexer.pos = k + 1;
		}
		else
		{
			lexer.pos = k;
			syntaxError((short) 1);
			tokenType = 265;
			parsedOk = false;
		}
		tokenType = normalizeToken(prevEntry, tokenType);
		return parsedOk;
	}

	private Expression createResult()
	{
		return engine.acquireFormula();
	}

	/**
	 * Parses a cell or area into ptgRef, giving 68/69 locally or 90/91 when external; in R1C1 mode
	 * a local reference on a sheet becomes external to the current sheet.
	 */
	boolean parseCellRef(boolean fExternalRef)
	{
		if (refState.parseInto(lexer, ptgRef, true))
		{
			if (!fExternalRef && isR1C1 && (sheet != null))
			{

				int sheetNumber = sheet.getSheetNumber();

				ref = engine.linkEntryFor(super.book, sheetNumber, sheetNumber, super.book);

				fExternalRef = true;
			}
			tokenType = (short) (fExternalRef ? 90 : 68);
			if (refState.isFirstRowRelative())
			{
				// Relative parts are masked to 30 bits for rows and 15 bits for columns, so
				// negative offsets wrap: row 3 with rowOffset 5 gives (3-5)&0x3fffffff =
				// 0x3ffffffe.
				ptgRef.firstRow = (ptgRef.firstRow - rowOffset) & 0x3fffffff;
			}
			if (refState.isFirstColRelative())
			{
				ptgRef.firstCol = (ptgRef.firstCol - colOffset) & 0x7fff;
			}
			if (refState.isRange())
			{
				tokenType = (short) (fExternalRef ? 91 : 69);
				if (refState.isSecondRowRelative())
				{
					ptgRef.lastRow = (ptgRef.lastRow - rowOffset) & 0x3fffffff;
				}
				if (refState.isSecondColRelative())
				{
					ptgRef.lastCol = (ptgRef.lastCol - colOffset) & 0x7fff;
				}
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Resets the engine stack and parser state, picks separators and the function table for the
	 * locale, and parses a whole expression. The result is returned only if parsing stops at end
	 * of text (265); otherwise error 4 is raised. R1C1 mode starts at class 32 with array context
	 * at depth 1, and other modes start at 64, depth 0.
	 */
	Expression parse(FormatParser lp, boolean fR1C1, boolean fArrayMode, boolean allowRelRef, BasicLocaleInfo pLocInfo)
			throws F1Exception
	{
		engine.resetStack(fArrayMode);

		errorCode = 0;
		lexer.setSource(lp);
		isR1C1 = fR1C1;
		prevKind = (short) (fR1C1 ? 32 : 64);
		prevSpaced = false;
		arrayMode = fArrayMode;
		inArrayCtx = fR1C1;
		arrayDepth = (fR1C1 ? 1 : 0);
		localeInfo = pLocInfo;

		int iLCID = localeInfo.m_lcidFormat;

		// These format locale groups use fixed ',' and ';' separators
		if (((iLCID & 0xF0000000) == 536870912) || ((iLCID & 0xF0000000) == 1073741824) || ((iLCID & 0xF0000000) == 1610612736))
		{
			listSep = arrayColSep = new CharSymbol(engine.group, pLocInfo.m_lcidUI, ',');
			arrayRowSep = new CharSymbol(engine.group, pLocInfo.m_lcidUI, ';');
		}
		else
		{
			listSep = localeInfo.m_ctListSeparator;
			arrayColSep = localeInfo.m_ctArrayColSeparator;
			arrayRowSep = localeInfo.m_ctArrayRowSeparator;
		}

		parserTables = FunctionNameTable.getFunctionTable(engine.group, pLocInfo.m_lcidUI);

		depth = 0;
		if (parseToken((short) 0))
		{
			parseArgs(9);

			if (tokenType == 265)
			{
				if (allowRelRef)
				{
					engine.wrapRefTokens();
				}

				return createResult();
			}
		}
		throw new F1Exception((short) 4);
	}

	void emitToken()
			throws F1Exception
	{
		boolean variableRef = false;

		short lookupKey;

		// Values 64–95 and 96–127 fold to 32–63 so that each operand kind has one case; 69 and 101
		// both become 37.
		if (tokenType < 257)
		{
			short w1 = tokenType;

			if (w1 >= 64)
			{
				if (w1 <= 95)
				{
					w1 -= 32;
				}
				else if (w1 <= 127)
				{
					w1 -= 64;
				}
			}
			lookupKey = w1;
		}
		else
		{
			lookupKey = tokenType;
		}

		label0:
		switch (lookupKey)
		{
			case 23:
			case 28:
			case 29:
			case 31:
				engine.pushNumberToken(numValue, getRefIndex());
				lastHeight = 64;

				break;

			case 33:
			case 34:
				parseFunctionCall();

				break;

			case 35:
				emitName(false);

				lastHeight = 32;

				break;

			case 36:
				engine.pushIntToken(ptgRef.firstRow, ptgRef.firstCol, refState.isFirstRowRelative(), refState.isFirstColRelative(), tokenType, getRefIndex());
				lastHeight = 32;

				break;

			case 37:
				engine.pushRefToken(ptgRef.firstRow, ptgRef.firstCol, ptgRef.lastRow, ptgRef.lastCol, refState.isFirstRowRelative(), refState.isFirstColRelative(), refState.isSecondRowRelative(), refState.isSecondColRelative(),
						tokenType, getRefIndex());
				lastHeight = 32;
				break;

			case 57:
				emitName(true);

				lastHeight = 32;

				break;

			case 58:
				engine.pushLinkIntToken(ref, ptgRef.firstRow, ptgRef.firstCol, refState.isFirstRowRelative(), refState.isFirstColRelative(), tokenType, getRefIndex());
				lastHeight = 32;

				break;

			case 59:
				engine.pushLinkRefToken(ref, ptgRef.firstRow, ptgRef.firstCol, ptgRef.lastRow, ptgRef.lastCol, refState.isFirstRowRelative(), refState.isFirstColRelative(), refState.isSecondRowRelative(),
						refState.isSecondColRelative(), tokenType, getRefIndex());
				lastHeight = 32;
				break;

			// In a parenthesized subexpression, depth is cleared so the list separator inside is
			// not an argument separator, and it is restored afterwards. "()" is error 1, and a
			// missing ')' is error 2.
			case 257:
				int oldDepth = depth;
				depth = 0;

				parseToken((short) 0);

				if (tokenType == 258)
				{
					syntaxError((short) 1);

				}
				parseArgs(9);

				if (tokenType != 258)
				{
					syntaxError((short) 2);

				}
				engine.bumpArgCount();

				depth = oldDepth;

				break;

			// A ')' or separator stays the current token for the enclosing parseFunctionCall or
			// parse, so no next token is read.
			case 258:
			case 259:
				variableRef = true;
				break;

			// Array constant: every element must be a literal. numRows counts elements in the
			// current row and totalRows the rows read, and each row must match the first row's
			// width: {1,2;3} fails with error 1 at '}'. The grid grows on demand.
			case 264:
				int numRows = 0;
				int numCols = 0;
				int totalRows = 0;
				Grid arrayData = new Grid();

				do
				{
					parseToken((short) 0);

					switch (tokenType)
					{
						case 23:
						case 28:
						case 29:
						case 31:
							if ((totalRows >= arrayData.getRowCount()) || (numRows >= arrayData.getColumnCount()))
							{
								arrayData.setSize(Math.max(totalRows + 1, arrayData.getRowCount()), Math.max(numRows + 1, arrayData.getColumnCount()));
							}

							arrayData.getCell(totalRows, numRows).setValue(numValue);
							numRows++;

							while (lexer.pos < lexer.length)
							{
								char c = lexer.chars[lexer.pos];
								if ((c != ' ') && (c != '\t') && (c != '\r') && (c != '\n') && (c != 12288))
								{
									break;
								}

								lexer.pos++;
							}
							short delimiter = lexer.pos < lexer.length ? lexer.weights[lexer.pos++] : ((short) 0);
							if (delimiter == arrayColSep.weight)
							{
								continue;
							}
							if ((delimiter == arrayRowSep.weight) || (delimiter == '}'))
							{
								if (totalRows++ == 0)
								{
									numCols = numRows;
								}
								else if (numRows != numCols)
								{
									syntaxError((short) 1);
								}
								if (delimiter != '}')
								{
									numRows = 0;
								}
								else
								{
									engine.pushArrayToken(arrayData, true, normalizeToken(funcEntry, (short) 64), getRefIndex());
									lastHeight = 96;

									break label0;
								}
								continue;
							}
							// fall through

						default:
							syntaxError((short) 1);
							return;
					}
				}
				while (true);

			default:
				syntaxError((short) 1);
				break;
		}
		// After an operand, the next token is read in operator position.
		if (!variableRef)
		{
			parseToken((short) 1);
		}
	}

	/**
	 * Parses funcEntry's argument list, pushing each argument, and then the call. depth is raised
	 * so separators read as 259, and each argument's expected class, array flags and arrayDepth
	 * come from the entry and are restored after it. Too many arguments is error 2, too few is
	 * error 7, and a missing '(' is error 3.
	 */
	void parseFunctionCall()
			throws F1Exception
	{
		BaseFunction codeentry = funcEntry;
		boolean isNamed = codeentry.functionId == 255;
		int numArgs = 0;
		short r = codeentry.functionId;
		short saveKey = tokenType;
		depth++;

		short prevKindSave = prevKind;
		if (!parseToken((short) 0) || (tokenType != 257))
		{
			syntaxError((short) 3);
		}

		do
		{
			prevKind = codeentry.getArgClass(numArgs + 1);
			prevSpaced = codeentry.forcesArray(numArgs + 1);

			int arrayDepthSave = arrayDepth;

			if (codeentry.acceptsArray(numArgs + 1))
			{
				arrayDepth = 1;
			}
			else if (arrayDepth == 1)
			{
				arrayDepth = 2;
			}
			boolean inArrayCtxSave = inArrayCtx;

			inArrayCtx = isR1C1 || (arrayMode && (inArrayCtx || codeentry.acceptsArray(numArgs + 1)));

			// Functions with evalMode 2 parse their arguments outside array context.
			if (codeentry.evalMode == 2)
			{
				arrayDepth = 0;
				inArrayCtx = false;
			}

			// End of text ends the loop and is then reported as error 7 or 2.
			if (!parseToken((short) 0))
			{
				break;
			}

			if (tokenType != 258)
			{
				if (!isNamed && (numArgs == codeentry.maxArgs))
				{
					syntaxError((short) 2);

					break;
				}
				// An empty argument pushes token 22; in F(1,), the ')' after the separator adds a
				// second, empty argument the same way.
				if ((tokenType == 259) && (isNamed || (numArgs + 1 < codeentry.maxArgs)))
				{
					engine.pushSimpleToken((short) 22, getRefIndex(), 1);

				}
				else
				{
					parseArgs(9);
				}
				numArgs++;

				// An argument that requires a reference must end with a reference-class operand
				// (lastHeight 32).
				if (codeentry.requiresReference(numArgs) && (lastHeight != 32))
				{
					syntaxError((short) 1);

				}
			}
			else
			{
				if (numArgs != 0)
				{
					numArgs++;

					engine.pushSimpleToken((short) 22, getRefIndex(), 1);
				}
				if (!isNamed && (numArgs < codeentry.minArgs))
				{
					break;
				}

			}
			inArrayCtx = inArrayCtxSave;
			arrayDepth = arrayDepthSave;

			// Function ids 1 and 100 get an extra node after each argument: an array node when
			// numArgs is not 1, otherwise a stop node for 1 or a separator for 100.
			if ((r == 1) || (r == 100))
			{
				if (numArgs != 1)
				{
					engine.pushArrayNode();
				}
				else if (r == 1)
				{
					engine.pushStopNode();
				}
				else
				{
					engine.pushSeparator();
				}
			}
			if (tokenType != 259)
			{
				break;
			}

			if (!isNamed && (numArgs == codeentry.maxArgs))
			{
				syntaxError((short) 2);
			}
		}
		while (true);

		if (!isNamed)
		{
			if (numArgs < codeentry.minArgs)
			{
				syntaxError((short) 7);
			}
			else if (numArgs > codeentry.maxArgs)
			{
				syntaxError((short) 2);
			}
		}

		if (tokenType != 258)
		{
			syntaxError((short) 2);
		}

		// Fixed-arity functions push without a count; the others push the full form, and for named
		// calls the count includes the name.
		if (!isNamed && (codeentry.minArgs == codeentry.maxArgs))
		{
			engine.pushFunctionCall(r, saveKey, getRefIndex());
			lastHeight = codeentry.getResultClass();

		}
		else
		{
			if (isNamed)
			{
				numArgs++;

			}
			engine.pushFunctionCallFull(r, numArgs, saveKey, getRefIndex());
			lastHeight = codeentry.getResultClass();
		}

		prevKind = prevKindSave;

		prevSpaced = false;
		depth--;
		// funcEntry is restored because nested calls in the arguments overwrite it.
		funcEntry = codeentry;
	}

	/**
	 * Precedence climbing: level 0 emits one operand, and each level loops over operators of its
	 * own precedence. Lower values therefore bind tighter, and binary operators of equal level
	 * associate left, so x op y op z emits x y op z op. A prefix operator parses its operand at
	 * the same level, which allows chains, and is emitted after it; postfix operators are emitted
	 * at once.
	 */
	void parseArgs(int precedence)
			throws F1Exception
	{
		if ((tokenType == 260) && (precedence == currentBlock.precedence) && currentBlock.isPrefix)
		{

			Operator opblock = currentBlock;

			parseTop();

			parseArgs(precedence);
			emitOp(opblock);

			lastHeight = opblock.isRangeOp ? 32 : 64;

			return;
		}
		if (precedence > 0)
		{
			parseArgs(precedence - 1);

		}
		else
		{
			int ss = arrayDepth;
			// Within an array-accepting argument, operator operands are parsed at arrayDepth 2,
			// and the depth is restored afterwards.
			arrayDepth = (arrayDepth == 0 ? 0 : 2);
			emitToken();
			arrayDepth = ss;
		}
		while ((tokenType == 260) && (precedence == currentBlock.precedence))
		{
			Operator opblock = currentBlock;

			if (opblock.isPostfix)
			{
				emitOp(opblock);

				lastHeight = opblock.isRangeOp ? 32 : 64;

				parseToken((short) 1);
			}
			else
			{
				int ssave = arrayDepth;
				arrayDepth = (arrayDepth == 0 ? 0 : 2);
				parseTop();

				if (precedence > 0)
				{
					parseArgs(precedence - 1);

				}
				else
				{
					emitToken();

				}
				arrayDepth = ssave;
				emitOp(opblock);

				lastHeight = opblock.isRangeOp ? 32 : 64;

			}
		}
	}

	/**
	 * Inserts a local name token, or a link-qualified one built from ref, nameRef and nameRefLoc.
	 */
	void emitName(boolean fExternal)
	{
		if (!fExternal)
		{
			engine.insertToken(new NameRef(nameRef, tokenType, getRefIndex()), 1);

		}
		else
		{
			engine.insertToken(new SheetNameRef(ref, nameRef, nameRefLoc, tokenType, getRefIndex()), 1);

		}
	}

	void emitOp(Operator opblock)
			throws F1Exception
	{
		engine.pushOperandRecord(opblock, getRefIndex());
	}

	/**
	 * Always throws error 4; the specific code goes to errorCode, which keeps only the first code
	 * since parse reset it.
	 */
	void syntaxError(short param_)
			throws F1Exception
	{
		if (errorCode == 0)
		{
			errorCode = param_;
		}
		throw new F1Exception((short) 4);
	}

}
