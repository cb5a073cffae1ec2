package com.f1j.calc;

import com.f1j.spreadsheet.BaseWriter;
import com.f1j.spreadsheet.BiffWriter;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellReader;
import com.f1j.spreadsheet.CellWriter;
import com.f1j.spreadsheet.Formula;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.ExternalSheetRef;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetRecordReader;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.Grid;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.SourceBaseObj;

// Formula codec: parses and writes formula token streams and the external book, sheet and name references they use.
class FormulaCodec extends RecordWriter implements CellReader, CellWriter
{
	public Expression[] formulas;
	CalcEngine engine;
	FunctionNameTable localeInfo;
	int endOffset;
	CellValue tokens2;
	ExternalBookLink currentBook;
	ExternalBookLink externalBook;
	ObjArray supBooks;
	ObjArray nameRefs;
	ObjArray sheetRefs;
	SheetImpl sheet;
	SheetSpan lastRef;
	ExternalSheetRef currentRef;
	int nameCount;
	int maxCol;
	int lastOffset;
	int minIndex;
	byte[] scratch;
	Token defaultFormula;
	static CellValue defaultTokens;

	FormulaCodec(CalcEngine calc, BookImpl book, short bookType)
	{
		engine = calc;
		int locale = engine.group.getUILocale();
		switch (bookType)
		{
			case 1:
				locale = 1073745120;
				break;
			case 2:
				locale = 1073748256;
				break;
			case 3:
				locale = 1073749280;
				break;
			default:
				break;
		}
		this.localeInfo = FunctionNameTable.getFunctionTable(this.engine.group, locale);
		this.book = book;
		this.formatId = bookType;
		this.unicodeMode = bookType == 2 | bookType == 5 | (this.compactMode = bookType == 3);
		this.tokens2 = new CellValue();
		this.rowMask = 1073741823;
		this.colMask = 32767;
		this.rowSignBit = 0;
		this.colSignBit = 0;
		switch (bookType)
		{
			case 1:
			case 4:
				this.rowMask = 16383;
				this.colMask = 255;
				this.rowSignBit = -8192;
				this.colSignBit = -128;
				break;
			case 2:
			case 5:
				this.rowMask = 65535;
				this.colMask = 255;
				this.rowSignBit = -32768;
				this.colSignBit = -128;
				break;
			default:
				break;
		}
		defaultTokens = new CellValue();
		defaultTokens.setErrorCode((short) 7);
		defaultFormula = new Literal(defaultTokens, 0);
	}

	SheetSpan findRange(int refId, int firstSheet, int lastSheet)
	{
		ExternalBookLink ref = null;
		if (refId < 0)
		{
			ref = this.engine.linkBook(this.book, false, null, this.book);
		}
		else
		{
			ExternalSheetRef record = this.getRef(refId);
			CalcEngine targetEngine = this.engine;
			int bookIndex = record.rangeStart;
			ObjArray links = targetEngine.bookLinks;
			ref = (ExternalBookLink) (bookIndex >= links.count ? null : links.items[bookIndex]);
			firstSheet = record.rangeEnd;
			record = this.getRef(lastSheet);
			lastSheet = record.rangeEnd;
		}
		if (firstSheet > lastSheet)
		{
			int swap = firstSheet;
			firstSheet = lastSheet;
			lastSheet = swap;
		}
		return this.engine.getLinkEntry(ref, firstSheet, lastSheet);
	}

	int parseArray(int pos, Grid target)
	{
		int savePos = this.pos;
		this.pos = pos;
		int columns = (this.data[this.pos++] & 255) + 1;
		int rows = this.readUShort() + 1;
		if (!this.unicodeMode)
		{
			if (--columns == 0)
			{
				columns = 256;
			}
			--rows;
		}
		if (rows <= 0 || columns <= 0 || this.pos + rows * columns > this.maxCol)
		{
			throw new Error();
		}
		target.setSize(rows, columns);
		for (int ir = 0; ir < rows; ++ir)
		{
			CellValue[] rowArray = target.getRow(ir);
			for (int col = 0; col < columns; ++col)
			{
				CellValue elem = rowArray[col];
				switch ((short) (this.data[this.pos++] & 255))
				{
					case 1:
						double dval = this.readDouble();
						elem.type = 1;
						elem.number = dval;
						break;
					case 2:
						BaseFormat charArray = elem.allocateText(0);
						this.readString(charArray, true);
						break;
					case 4:
						boolean flag = (this.data[this.pos++] & 255) == 0 ? false : true;
						elem.type = 3;
						elem.number = flag ? 1.0 : 0.0;
						this.pos += 7;
						break;
					case 16:
						int errCode = this.data[this.pos++] & 255;
						elem.setErrorFromCode(errCode);
						this.pos += 7;
						break;
					default:
						throw new Error();
				}
			}
		}
		int endr = this.pos;
		if (endr > this.maxCol)
		{
			throw new Error();
		}
		this.pos = savePos;
		return endr;
	}

	public int getSize(SheetImpl sheet)
	{
		int sheetNumber = sheet.getSheetNumber();
		ExternalBookLink link = this.engine.findBookLink(sheet.m_book);
		return link.getSheetEntry(sheetNumber).getIndex() + 1;
	}

	public Formula getFormulaAt(int id, int options)
	{
		Expression formula = this.formulas[id];
		if ((options & 8) != 0)
		{
			formula = this.engine.fixupFormulaRefs(formula);
		}
		return formula;
	}

	ExternalSheetRef getRef(int id)
	{
		ObjArray refs = this.sheetRefs;
		int index = id - 1;
		return (ExternalSheetRef) (index >= refs.count ? null : refs.items[index]);
	}

	public byte[] getBytes()
	{
		return this.data;
	}

	public int getRecordType()
	{
		return this.endOffset;
	}

	public SheetImpl getSheet(int id)
	{
		ExternalSheetRef ref = this.getRef(id);
		return this.book.findSheetByName(ref.sheetName);
	}

	public int getDataLength()
	{
		return this.lastOffset;
	}

	public int writeRecord(Formula formula, int rowOff, int colOff, int options, int cacheMark)
	{
		int result = 0;
		this.rowOffset = rowOff;
		this.colOffset = colOff;
		this.options = options;
		if (this.data == null)
		{
			this.data = new byte[1024];
		}
		if (this.chained != null)
		{
			this.chained.pos = 0;
		}
		Expression expr = (Expression) formula;
		this.pos = 0;
		if ((expr.flags & 1) != 0 && !this.compactMode)
		{
			this.writeInt(281);
		}
		Token token = expr.terms;
		do
		{
			if ((cacheMark & token.getColOffset()) != 0)
			{
				if ((cacheMark & token.getRowOffset()) != 0)
				{
					// replace the whole formula by the default error literal
					token = this.defaultFormula;
					this.pos = 0;
					if (this.chained != null)
					{
						this.chained.pos = 0;
					}
					result = 2;
				}
				else
				{
					result = 1;
				}
			}
			this.ensureCapacity(256);
			token.writeBinary(this);
			this.removeToken(token.next);
			int classCount = token.classBits & 31;
			while (classCount > 0)
			{
				this.writeByte(21);
				--classCount;
			}
			token = token.next;
		}
		while (token != null);
		this.lastOffset = this.endOffset = this.pos;
		if (this.chained != null && this.chained.pos > 0)
		{
			int count = this.chained.pos;
			this.ensureCapacity(count);
			this.writeBytes(this.chained.data, count);
			this.lastOffset += count;
		}
		return result;
	}

	public void defineName(String name, boolean hidden, int sheetIndex)
	{
		ExternalNameEntry record = new ExternalNameEntry();
		record.hidden = hidden;
		String nameStr = name;
		if (this.currentBook.isExternal)
		{
			BaseFunction function = BaseFunction.lookup(this.localeInfo, name, this.engine.group);
			record.function = function;
			Group group = this.engine.group;
			nameStr = function != null && function.resourceId >= 0 ? Resources.getResources(group, group == null ? 0 : group.getUILocale()).getString(function.resourceId) : name;
			// A localized name that is absent leaves the name as the file gives it.
			if (nameStr == null || nameStr.length() == 0)
				nameStr = name;
		}
		record.name = nameStr;
		record.sheetIndex = sheetIndex;
		if (this.unicodeMode)
		{
			this.currentBook.externalNames.add((Obj) record);
			record.setIndex(this.externalBook.externalNames.addOrFind(record));
		}
		else
		{
			this.currentBook.externalNames.add((Obj) record);
			this.currentRef.addSlot();
			this.currentRef.slots[this.currentRef.count - 1] = (short) this.currentBook.externalNames.indexOf(record);
		}
	}

	public void shiftRange(int index, int sheetCount, int bookLink, int firstSheet, int lastSheet)
	{
		if (this.nameRefs == null)
		{
			this.nameRefs = new ObjArray();
		}
		this.nameRefs.ensure(index, true);
		ObjArray books = this.supBooks;
		ExternalBookLink book = (ExternalBookLink) (bookLink >= books.count ? null : books.items[bookLink]);
		if (book.sheetNames.count > 0)
		{
			if (firstSheet >= 0)
			{
				firstSheet = book.getSheetEntry(firstSheet).getIndex();
			}
			if (lastSheet >= 0)
			{
				lastSheet = book.getSheetEntry(lastSheet).getIndex();
			}
		}
		SheetSpan range = new SheetSpan(book, firstSheet, lastSheet);
		this.nameRefs.items[sheetCount] = range;
		CalcEngine calc = this.engine;
		int linkIndex = book.getIndex();
		ObjArray links = this.engine.bookLinks;
		ExternalBookLink refBook = (ExternalBookLink) (linkIndex >= links.count ? null : links.items[linkIndex]);
		SheetSpan range2 = calc.getLinkEntry(refBook, firstSheet, lastSheet);
		int result = range2.getIndex();
		range.setIndex(result);
	}

	public void bindSheet(SheetImpl sheet, int sheetIndex, ExternalSheetRef ref)
	{
		if (this.sheetRefs == null)
		{
			this.sheetRefs = new ObjArray();
		}
		if (this.sheet != sheet)
		{
			this.sheetRefs.clear();
		}
		this.sheet = sheet;
		this.currentRef = ref;
		if (sheetIndex < 0)
		{
			sheetIndex = -2;
		}
		if (ref.type == 4 || ref.type == 2)
		{
			this.currentBook = this.engine.linkBook(this.book, false, null, this.book);
			ref.rangeStart = this.currentBook.getIndex();
			ref.rangeEnd = sheetIndex;
		}
		else if (ref.type == 58)
		{
			this.currentBook = this.engine.linkBook(null, true, null, this.book);
			ref.rangeStart = this.currentBook.getIndex();
			ref.rangeEnd = sheetIndex;
		}
		else
		{
			BookImpl book = this.book;
			if (ref.bookName.length() == 0 || (book = this.engine.bookCache.findBook(ref.bookName)) != null)
			{
				book.findSheetByName(ref.sheetName);
			}
			this.currentBook = this.engine.linkBook(book, false, ref.bookName, this.book);
			ref.rangeStart = this.currentBook.getIndex();
			ref.rangeEnd = book == this.book ? sheetIndex : this.currentBook.findOrAddSheet(ref.sheetName);
		}
		this.sheetRefs.add((Obj) ref);
	}

	public Formula parseFormula(byte[] data, int pos, int length, int recordLen, SheetImpl sheet, int rowOff, int colOff, int options)
	{
		CalcEngine calc = this.engine;
		try
		{
			this.data = data;
			this.pos = pos;
			this.endOffset = pos + length;
			this.maxCol = pos + recordLen;
			this.rowOffset = rowOff;
			this.colOffset = colOff;
			this.options = options;
			// array constants are stored after the token stream
			int savePos = this.endOffset;
			boolean shared = (options & 4) != 0;
			int r1 = 0;
			int c1 = 0;
			int r2 = 0;
			int c2 = 0;
			if ((this.data[this.pos] & 255) == 1)
			{
				++this.pos;
				shared = true;
				int rl = this.readRef(0, true, false);
				this.pos += rl;
				r1 = this.rowFrom;
				c1 = this.colFrom;
				r2 = this.rowTo;
				c2 = this.colTo;
			}
			calc.resetStack(shared);
			this.currentRef = null;
			block17: while (this.pos < this.endOffset)
			{
				short tokenClass = (short) (this.data[this.pos++] & 255);
				short base = tokenClass;
				if (base >= 64)
				{
					if (base <= 95)
					{
						base = (short) (base - 32);
					}
					else if (base <= 127)
					{
						base = (short) (base - 64);
					}
				}
				switch (base)
				{
					case 21:
						calc.bumpArgCount();
						continue;
					case 22:
						calc.pushSimpleToken((short) 22, 0, 1);
						continue;
					case 23:
					{
						BaseFormat str = this.tokens2.allocateText(16);
						this.readString(str, false);
						calc.pushNumberToken(this.tokens2, 0);
						continue;
					}
					case 25:
					{
						int vopt1 = this.data[this.pos++] & 255;
						int vopt2 = this.readUShort();
						if ((vopt1 & 16) != 0)
						{
							calc.pushReference(1, 0);
						}
						else if (vopt1 == 0 || (vopt1 & 8) != 0)
						{
							calc.pushArrayNode();
						}
						else if ((vopt1 & 2) != 0)
						{
							calc.pushStopNode();
						}
						else if ((vopt1 & 4) != 0)
						{
							calc.pushSeparator();
							this.pos += (vopt2 + 1) * 2;
						}
						continue;
					}
					case 26:
					{
						int refIdx = this.readShortAt(6);
						this.currentRef = this.getRef(refIdx);
						this.lastRef = this.findRange(refIdx, refIdx, refIdx);
						this.pos += 10;
						continue;
					}
					case 27:
						this.currentRef = null;
						this.pos += 4;
						continue;
					case 28:
					{
						int errCode = this.data[this.pos++] & 255;
						this.tokens2.setErrorFromCode(errCode);
						calc.pushNumberToken(this.tokens2, 0);
						continue;
					}
					case 29:
					{
						int bval = (this.data[this.pos++] & 255) == 0 ? 0 : 1;
						this.tokens2.type = 3;
						this.tokens2.number = bval != 0 ? 1.0 : 0.0;
						calc.pushNumberToken(this.tokens2, 0);
						continue;
					}
					case 30:
					{
						int int16val = this.readUShort();
						this.tokens2.setNumber(int16val);
						calc.pushNumberToken(this.tokens2, 0);
						continue;
					}
					case 31:
					{
						double dval = this.readDouble();
						this.tokens2.type = 1;
						this.tokens2.number = dval;
						calc.pushNumberToken(this.tokens2, 0);
						continue;
					}
					case 32:
					{
						this.pos += 7;
						Grid grid = new Grid();
						savePos = this.parseArray(savePos, grid);
						calc.pushArrayToken(grid, false, tokenClass, 0);
						continue;
					}
					case 33:
					{
						int fnId = (int) this.readShort();
						calc.pushFunctionCall(fnId, tokenClass, 0);
						continue;
					}
					case 34:
					{
						int argc = this.data[this.pos++] & 255;
						int funcCode = this.readUShort();
						if (BaseFunction.lookup(funcCode) == null)
						{
							new BaseFunction("#FUNC!", -1, true, funcCode, 0, 30);
						}
						calc.pushFunctionCallFull(funcCode, argc, tokenClass, 0);
						continue;
					}
					case 35:
					{
						Token localToken = null;
						int localIdx = this.readUShortAt(0) - 1;
						if (!this.unicodeMode)
						{
							this.pos += 14;
							if (this.lastRef != null)
							{
								localToken = new SheetNameRef(this.lastRef, null, this.lastRef.link.getExternalName(this.currentRef.slots[localIdx]), (short) 57, 0);
								localToken.setType((short) (tokenClass & 96));
							}
						}
						else
						{
							this.pos += 4;
						}
						if (localToken == null)
						{
							localToken = new NameRef(this.book.getOrCreateDefinedName(localIdx), tokenClass, 0);
						}
						calc.insertToken(localToken, 1);
						continue;
					}
					case 36:
						break;
					case 45:
						tokenClass -= 8;
					case 37:
					{
						int reference = this.readRef(0, true, base == 45);
						this.pos += reference;
						calc.pushRefToken(this.rowFrom, this.colFrom, this.rowTo, this.colTo, this.rowRelFrom, this.colRelFrom, this.rowRelTo, this.colRelTo, tokenClass, 0);
						continue;
					}
					case 38:
					case 39:
					case 40:
					case 41:
					case 46:
					case 47:
					{
						int skip = this.sizeOfRecord(base);
						this.pos += skip;
						continue;
					}
					case 42:
					case 43:
					case 60:
					case 61:
					{
						int skip = this.unicodeMode ? this.sizeOfRecord(base) : base == 42 ? 3 : base == 43 ? 6 : base == 60 ? 17 : 20;
						this.pos += skip;
						this.tokens2.setErrorCode((short) 4);
						calc.pushNumberToken(this.tokens2, 0);
						continue;
					}
					case 44:
						tokenClass -= 8;
						break;
					case 57:
					{
						int refIdx = this.readShortAt(0);
						int nameIdx;
						SheetSpan span;
						if (!this.unicodeMode)
						{
							nameIdx = this.readUShortAt(10) - 1;
							this.pos += 24;
							if (refIdx > 0)
							{
								ExternalSheetRef record = this.getRef(refIdx);
								int bookIndex = record.rangeStart;
								ObjArray links = calc.bookLinks;
								ExternalBookLink link = (ExternalBookLink) (bookIndex >= links.count ? null : links.items[bookIndex]);
								nameIdx = record.slots[nameIdx];
								span = calc.getLinkEntry(link, -2, -2);
							}
							else
							{
								span = this.findRange(-1, -2, -2);
							}
						}
						else
						{
							nameIdx = this.readUShortAt(2) - 1;
							this.pos += 6;
							ObjArray refs = this.nameRefs;
							SheetSpan localRef = (SheetSpan) (refIdx >= refs.count ? null : refs.items[refIdx]);
							if (localRef.link.book != this.book)
							{
								nameIdx = localRef.link.getExternalName(nameIdx).getIndex();
							}
							int linkId = localRef.getIndex();
							ObjArray refLinks = calc.refLinks;
							span = (SheetSpan) (linkId >= refLinks.count ? null : refLinks.items[linkId]);
						}
						DefinedName definedName = null;
						ExternalNameEntry nameEntry = null;
						if (span.link.book == this.book)
						{
							definedName = this.book.getOrCreateDefinedName(nameIdx);
						}
						else
						{
							nameEntry = span.link.getExternalName(nameIdx);
						}
						calc.insertToken(new SheetNameRef(span, definedName, nameEntry, tokenClass, 0), 1);
						continue;
					}
					case 58:
					case 59:
					{
						boolean area = base == 59;
						int refIdx = this.readShortAt(0);
						int localBase = 2;
						int refOffset = 2;
						SheetSpan span;
						if (!this.unicodeMode)
						{
							span = this.findRange((short) refIdx, this.readShortAt(10), this.readShortAt(12));
							refOffset = 14;
							localBase = 14;
						}
						else if (this.nameRefs != null)
						{
							ObjArray refs = this.nameRefs;
							SourceBaseObj localRef;
							if ((localRef = (SheetSpan) (refIdx >= refs.count ? null : refs.items[refIdx])) != null)
							{
								int linkId = localRef.getIndex();
								ObjArray refLinks = calc.refLinks;
								span = (SheetSpan) (linkId >= refLinks.count ? null : refLinks.items[linkId]);
							}
							else
							{
								span = calc.getLinkEntry(calc.linkBook(this.book, false, null, this.book), 0, 0);
							}
						}
						else
						{
							span = calc.getLinkEntry(calc.linkBook(this.book, false, null, this.book), 0, 0);
						}
						int reference = localBase + this.readRef(refOffset, area, (options & 2) == 0);
						this.pos += reference;
						if (area)
						{
							calc.pushLinkRefToken(span, this.rowFrom, this.colFrom, this.rowTo, this.colTo, this.rowRelFrom, this.colRelFrom, this.rowRelTo, this.colRelTo, tokenClass, 0);
							continue;
						}
						calc.pushLinkIntToken(span, this.rowFrom, this.colFrom, this.rowRelFrom, this.colRelFrom, tokenClass, 0);
						continue;
					}
					default:
						for (Operator op = Operator.head; op != null; op = op.next)
						{
							if (op.tokenId == tokenClass)
							{
								try
								{
									calc.pushOperandRecord(op, 0);
									continue block17;
								}
								catch (Throwable ignored)
								{
								}
							}
						}
						calc.resetStack(shared);
						this.tokens2.setErrorCode((short) 8);
						calc.pushNumberToken(this.tokens2, 0);
						break block17;
				}
				// single cell reference (tokens 36 and 44)
				int reference = this.readRef(0, false, base == 44);
				this.pos += reference;
				calc.pushIntToken(this.rowFrom, this.colFrom, this.rowRelFrom, this.colRelFrom, tokenClass, 0);
			}
			if ((options & 8) != 0)
			{
				calc.wrapRefTokens();
			}
			Expression formula = calc.acquireFormula();
			if (shared)
			{
				formula.setArrayRange(calc, r1, c1, r2, c2);
			}
			if ((formula.flags & 1) != 0)
			{
				calc.invalidateRecalc(this.book);
			}
			return formula;
		}
		catch (Throwable td)
		{
			calc.resetStack(false);
			this.tokens2.setErrorCode((short) 8);
			calc.pushNumberToken(this.tokens2, 0);
			return calc.acquireFormula();
		}
	}

	public void readFrom(SheetRecordReader rdr) throws Exception
	{
		int items;
		if ((items = rdr.readInt()) <= 0)
		{
			return;
		}
		this.scratch = new byte[384];
		this.formulas = new Expression[items];
		for (int index = 0; index < items; ++index)
		{
			int length = rdr.readUShort();
			int recordLen = rdr.readUShort();
			if (recordLen > this.scratch.length)
			{
				this.scratch = new byte[recordLen];
			}
			rdr.readBytes(this.scratch, recordLen);
			this.formulas[index] = (Expression) this.parseFormula(this.scratch, 0, length, recordLen, null, 0, 0, 0);
		}
	}

	public void showDialog(boolean include, boolean download, String captionFmt, String[] params)
	{
		if (this.supBooks == null)
		{
			this.supBooks = new ObjArray();
		}
		ExternalBookLink bookLink = new ExternalBookLink(this.engine);
		bookLink.isExternal = download;
		bookLink.setBookName(captionFmt);
		if (!download)
		{
			bookLink.book = include ? this.book : this.engine.bookCache.findBook(captionFmt);
		}
		int sheetCount = params != null ? params.length : 0;
		for (int idx = 0; idx < sheetCount; ++idx)
		{
			SourceBaseObj link = new SheetNameEntry(params[idx]);
			bookLink.sheetNames.add((Obj) link);
			link.setIndex(idx);
		}
		int linkIndex = this.engine.bookLinks.addOrFind(bookLink);
		bookLink.setIndex(linkIndex);
		ObjArray links = this.engine.bookLinks;
		this.externalBook = (ExternalBookLink) (linkIndex >= links.count ? null : links.items[linkIndex]);
		this.externalBook.registerBook(this.book);
		if (this.externalBook != bookLink)
		{
			for (int si = 0; si < sheetCount; ++si)
			{
				SheetNameEntry sheetRef = bookLink.getSheetEntry(si);
				sheetRef.setIndex(this.externalBook.findSheetIndex(sheetRef.sheetName));
			}
		}
		this.supBooks.add(this.currentBook = bookLink);
		this.engine.invalidateSupBooks();
	}

	public void resolveRefs(SheetImpl sheet, boolean fixup)
	{
		CalcEngine calc = this.engine;
		boolean flag = false;
		if (!fixup && sheet == null)
		{
			int ii = this.book.getDefinedNameCount();
			while (ii-- > 0)
			{
				if (this.book.getDefinedNameAt(ii).formula != null)
				{
					flag = true;
					for (int jj = 0; jj < this.book.getSheetCount(); ++jj)
					{
						calc.linkEntryFor(this.book, jj, jj, this.book);
					}
				}
			}
		}
		calc.checkSupBooks();
		calc.fixupFlag = false;
		calc.formulaPool.startSweep();
		calc.bookLinks.resetStates();
		calc.refLinks.resetStates();
		try
		{
			this.book.recalcSheets(sheet, fixup, false, false);
		}
		catch (InterruptedException ex) {}
		if (flag)
		{
			for (int ii = 0; ii < this.book.getSheetCount(); ++ii)
			{
				calc.findLinkEntry(calc.findBookLink(this.book), ii, ii).addRef();
			}
		}
		if (fixup)
		{
			int idx = calc.refLinks.count;
			while (idx-- > 0)
			{
				ObjArray refLinks = calc.refLinks;
				SheetSpan span = (SheetSpan) (idx >= refLinks.count ? null : refLinks.items[idx]);
				if (span.isPending())
				{
					span.link.addRef();
				}
			}
			idx = calc.bookLinks.count;
			while (idx-- > 0)
			{
				ObjArray links = calc.bookLinks;
				ExternalBookLink link = (ExternalBookLink) (idx >= links.count ? null : links.items[idx]);
				if (link.isPending())
				{
					renumber(link.externalNames, 0);
					renumber(link.sheetNames, link.sheetNames.count);
				}
			}
			this.nameCount = calc.formulaPool.renumber();
			renumber(calc.bookLinks, 0);
			renumber(calc.refLinks, 0);
			return;
		}
		// number every written book and sheet entry in order
		this.minIndex = calc.fixupFlag ? 1 : 0;
		for (int idx = 0; idx < this.engine.bookLinks.count; ++idx)
		{
			ObjArray links = this.engine.bookLinks;
			ExternalBookLink link = (ExternalBookLink) (idx >= links.count ? null : links.items[idx]);
			if (link.isPending())
			{
				link.setIndex(this.minIndex++);
			}
			for (int jdx = 0; jdx < link.getSheetCount(); ++jdx)
			{
				SourceBaseObj sheetRef = link.getSheetEntry(jdx);
				if (sheetRef.isPending())
				{
					sheetRef.setIndex(this.minIndex++);
				}
			}
			renumber(link.externalNames, 0);
		}
	}

	/**
	 * Gives the items that are written consecutive numbers in list order and marks them used: the
	 * first {@code kept} items, which are written all, and after them those referred to.
	 */
	private static void renumber(ObjArray list, int kept)
	{
		int index = 0;
		for (int i = 0; i < list.count; ++i)
		{
			SourceBaseObj item = (SourceBaseObj) list.items[i];
			if (i < kept || item.isPending())
			{
				item.mark(index++);
			}
		}
	}

	public void readRecord(SheetImpl sheet, BiffWriter out) throws Exception
	{
		this.resolveRefs(sheet, false);
		if (this.minIndex <= 0)
		{
			return;
		}
		BaseFormat name = new BaseFormat();
		FormatParser p = this.book.getGroup().getStringParser();
		out.startRecord((short) 22);
		out.writeShort((short) this.minIndex);
		out.flushRecord();
		if (this.engine.fixupFlag)
		{
			out.startRecord((short) 23);
			out.writeByte((byte) 1);
			out.writeByte((byte) 4);
			out.flushRecord();
		}
		for (int idx = 0; idx < this.engine.bookLinks.count; ++idx)
		{
			name.clear();
			ObjArray links = this.engine.bookLinks;
			ExternalBookLink elem = (ExternalBookLink) (idx >= links.count ? null : links.items[idx]);
			boolean otherBook = elem.book == this.book ? false : true;
			boolean writable = elem.isWritable();
			if (writable)
			{
				out.startRecord((short) 23);
			}
			if (elem.isExternal)
			{
				if (writable)
				{
					out.writeByte((byte) 1);
					out.writeByte((byte) 58);
					out.flushRecord();
				}
			}
			else if (otherBook)
			{
				// encode the book path: drive, root, parent and directory separators become control characters
				p.setString(elem.getBookName());
				int base = 0;
				char ch = p.pos < p.length ? p.chars[p.pos] : '\u0000';
				pathPrefix:
				{
					if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z')
					{
						int t = p.pos + 1;
						if ((t >= 0 && t < p.length ? p.chars[t] : '\u0000') == ':')
						{
							name.ensureCapacity(1);
							name.chars[name.length++] = '\u0001';
							char upper = Character.toUpperCase(ch);
							name.ensureCapacity(1);
							name.chars[name.length++] = upper;
							p.pos += 2;
							if ((p.pos < p.length ? p.chars[p.pos] : '\u0000') == '\\')
							{
								++p.pos;
							}
							base = name.length;
							break pathPrefix;
						}
					}
					if (ch == '/' || ch == '\\' || ch == ':')
					{
						int t = p.pos + 1;
						char next = t >= 0 && t < p.length ? p.chars[t] : '\u0000';
						if (next != '/' && next != '\\' && next != ':')
						{
							name.ensureCapacity(1);
							name.chars[name.length++] = '\u0002';
							++p.pos;
						}
						else
						{
							name.ensureCapacity(1);
							name.chars[name.length++] = '\u0001';
							name.ensureCapacity(1);
							name.chars[name.length++] = '@';
							p.pos += 2;
						}
						base = name.length;
					}
				}
				while ((ch = p.pos < p.length ? p.chars[p.pos++] : '\u0000') != '\u0000')
				{
					if (ch != '/' && ch != '\\' && ch != ':')
					{
						if (ch == '.' && (p.pos < p.length ? p.chars[p.pos] : '\u0000') == '.')
						{
							int t = p.pos + 1;
							char after = t >= 0 && t < p.length ? p.chars[t] : '\u0000';
							if (after == '/' || after == '\\' || after == ':')
							{
								name.ensureCapacity(1);
								name.chars[name.length++] = '\u0004';
								p.pos += 2;
								base = name.length;
								continue;
							}
						}
						if (ch == '.')
						{
							char after = p.pos < p.length ? p.chars[p.pos] : '\u0000';
							if (after == '/' || after == '\\' || after == ':')
							{
								++p.pos;
								continue;
							}
						}
						name.ensureCapacity(1);
						name.chars[name.length++] = ch;
						continue;
					}
					name.ensureCapacity(1);
					name.chars[name.length++] = '\u0003';
					base = name.length;
				}
				name.insert('[', base);
				name.ensureCapacity(1);
				name.chars[name.length++] = ']';
				if (writable)
				{
					out.writeByte((byte) (out.encodeText(name, 254) + 1));
					out.writeByte((byte) 1);
					out.writeStringBody();
					out.flushRecord();
				}
			}
			else if (writable)
			{
				out.writeByte((byte) 1);
				out.writeByte((byte) 4);
				out.flushRecord();
			}
			int bookEnd = name.length;
			for (int jdx = 0; jdx < elem.getSheetCount(); ++jdx)
			{
				SheetNameEntry sheetRef = elem.getSheetEntry(jdx);
				if (sheetRef.isWritable())
				{
					out.startRecord((short) 23);
					if (!otherBook && sheet != null && jdx == sheet.getSheetNumber())
					{
						out.writeShort((short) 513);
					}
					else
					{
						name.append(sheetRef.sheetName);
						out.writeByte((byte) (out.encodeText(name, 254) + (otherBook ? 1 : 0)));
						out.writeByte((byte) (otherBook ? 1 : 3));
						out.writeStringBody();
						name.length = bookEnd;
					}
					out.flushRecord();
				}
			}
			for (int ii = 0; ii < elem.getExternalNameCount(); ++ii)
			{
				ExternalNameEntry rec = elem.getExternalName(ii);
				if (rec.isWritable())
				{
					out.startRecord((short) 35);
					out.writeShort((short) (rec.hidden ? 1 : 0));
					out.writeShort((short) (rec.sheetIndex + 1));
					out.writeShort((short) 0);
					out.writeByte((byte) out.encodeString(rec.name, 255));
					out.writeStringBody();
					int rc = out.writeFormula(rec.token, 0, 0, 0);
					if (rc > 0)
					{
						out.writeShort((short) rc);
						out.writeMaxIndex();
					}
					else
					{
						out.writeShort((short) 2);
						out.writeByte((byte) 28);
						out.writeByte((byte) 23);
					}
					out.flushRecord();
				}
			}
		}
		this.book.getGroup().release(p);
	}

	public void save(BiffWriter out) throws Exception
	{
		int count;
		if ((count = this.nameCount) <= 0)
		{
			return;
		}
		out.startRecord((short) 32505);
		out.writeInt(count);
		int itemCount = this.engine.formulaPool.capacity;
		Expression[] list = this.engine.formulaPool.buckets;
		for (int index = 0; index < itemCount; ++index)
		{
			Expression elem = list[index];
			while (elem != null)
			{
				if (!elem.isUnused())
				{
					out.writeShort((short) out.writeFormula(elem, 0, 0, 0));
					out.writeShort((short) out.pendingSize);
					out.writeMaxIndex();
				}
				elem = elem.nextInBucket;
			}
		}
		out.flushRecord();
	}

	public void load(BiffWriter out) throws Exception
	{
		this.resolveRefs((SheetImpl) null, true);
		FormatParser p = this.book.getGroup().getStringParser();
		CalcEngine calc = this.engine;
		for (int idx = 0; idx < calc.bookLinks.count; ++idx)
		{
			ObjArray links = calc.bookLinks;
			ExternalBookLink elem = (ExternalBookLink) (idx >= links.count ? null : links.items[idx]);
			if (!elem.isUnused())
			{
				this.endOffset = 0;
				out.startRecord((short) 430);
				if (elem.book == this.book)
				{
					out.writeShort((short) this.book.getSheetCount());
					out.writeByte((byte) 1);
					out.writeByte((byte) 4);
				}
				else if (!elem.isExternal)
				{
					// encode the book path: drive, root, parent and directory separators become control characters
					BaseFormat name = ((BaseWriter) out).richText;
					p.setString(elem.getBookName());
					name.length = 1;
					if (1 > name.chars.length)
					{
						name.chars = new char[1];
					}
					name.chars[0] = '\u0001';
					while (p.pos < p.length)
					{
						char ch = p.pos < p.length ? p.chars[p.pos] : '\u0000';
						if (ch != '/' && ch != '\\' && ch != ':')
						{
							parentDir:
							{
								if (ch == '.')
								{
									if (p.pos != 0)
									{
										int t = p.pos - 1;
										char prev = t >= 0 && t < p.length ? p.chars[t] : '\u0000';
										if (prev != '/' && prev != '\\' && prev != ':')
										{
											break parentDir;
										}
									}
									int t = p.pos + 1;
									if ((t >= 0 && t < p.length ? p.chars[t] : '\u0000') == '.')
									{
										int t2 = p.pos + 2;
										char after = t2 >= 0 && t2 < p.length ? p.chars[t2] : '\u0000';
										if (after == '/' || after == '\\' || after == ':')
										{
											name.ensureCapacity(1);
											name.chars[name.length++] = '\u0004';
											p.pos += 3;
											continue;
										}
									}
								}
							}
							if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z')
							{
								int t = p.pos + 1;
								if ((t >= 0 && t < p.length ? p.chars[t] : '\u0000') == ':')
								{
									name.ensureCapacity(1);
									name.chars[name.length++] = '\u0001';
									char upper = Character.toUpperCase(ch);
									name.ensureCapacity(1);
									name.chars[name.length++] = upper;
									int t2 = p.pos + 2;
									p.pos += (t2 >= 0 && t2 < p.length ? p.chars[t2] : '\u0000') == '\\' ? 3 : 2;
									continue;
								}
							}
							name.ensureCapacity(1);
							name.chars[name.length++] = ch;
							++p.pos;
							continue;
						}
						int t = p.pos + 1;
						if ((t >= 0 && t < p.length ? p.chars[t] : '\u0000') == ch)
						{
							name.ensureCapacity(1);
							name.chars[name.length++] = '\u0001';
							name.ensureCapacity(1);
							name.chars[name.length++] = '@';
							++p.pos;
						}
						else if (p.pos == 0)
						{
							name.ensureCapacity(1);
							name.chars[name.length++] = '\u0002';
						}
						else
						{
							name.ensureCapacity(1);
							name.chars[name.length++] = '\u0003';
						}
						++p.pos;
					}
					out.writeShort((short) elem.sheetNames.count);
					out.writeUnicodeString(name);
					for (int jj = 0; jj < elem.sheetNames.count; ++jj)
					{
						out.writeString(elem.getSheetEntry(jj).sheetName);
					}
				}
				else
				{
					out.writeShort((short) 1);
					out.writeByte((byte) 1);
					out.writeByte((byte) 58);
				}
				out.flushRecord();
				for (int ii = 0; ii < elem.getExternalNameCount(); ++ii)
				{
					ExternalNameEntry rec = elem.getExternalName(ii);
					if (rec.isWritable())
					{
						out.startRecord((short) 35);
						String nameVal = elem.isExternal && ((BaseWriter) out).readOnly && rec.function != null ? new String(rec.function.chars) : rec.name;
						out.writeShort((short) (rec.hidden ? 1 : 0));
						out.writeInt(0);
						out.writeByte((byte) out.encodeString(nameVal, 255));
						out.writeStringBody();
						int rc = out.writeFormula(rec.token, 0, 0, 0);
						if (rc > 0)
						{
							out.writeShort((short) rc);
							out.writeMaxIndex();
						}
						else if (elem.isExternal)
						{
							out.writeShort((short) 0);
						}
						else
						{
							out.writeShort((short) 2);
							out.writeByte((byte) 28);
							out.writeByte((byte) 23);
						}
						out.flushRecord();
					}
				}
			}
		}
		int count = 0;
		int size = calc.refLinks.count;
		int i = size;
		while (i-- > 0)
		{
			ObjArray refLinks = calc.refLinks;
			if (((SheetSpan) (i >= refLinks.count ? null : refLinks.items[i])).isWritable())
			{
				++count;
			}
		}
		if (count > 0)
		{
			out.startRecord((short) 23);
			out.writeShort((short) count);
			for (int ri = 0; ri < size; ++ri)
			{
				ObjArray refLinks = calc.refLinks;
				SheetSpan elem = (SheetSpan) (ri >= refLinks.count ? null : refLinks.items[ri]);
				if (!elem.isUnused())
				{
					ExternalBookLink link = elem.link;
					out.writeShort((short) link.getIndex());
					int sheetIdx = elem.firstSheet;
					for (int side = 0; side < 2; ++side)
					{
						if (link.book != this.book && sheetIdx >= 0)
						{
							sheetIdx = link.getSheetEntry(sheetIdx).getIndex();
						}
						out.writeShort((short) sheetIdx);
						sheetIdx = elem.lastSheet;
					}
				}
			}
			out.flushRecord();
		}
		this.book.getGroup().release(p);
	}
}
