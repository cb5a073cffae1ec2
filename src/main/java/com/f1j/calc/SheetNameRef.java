/*
 * A formula token that refers to a defined name qualified by a sheet span: either a local
 * DefinedName in sheet or an ExternalNameEntry of a linked book. copy resolves the span first,
 * then chooses a name or an external entry for the target book. apply and updateCursor queue the
 * name's formula against the sheet the span names. emit writes a book and sheet prefix followed by
 * the name. writeBinary writes one of two layouts depending on unicodeMode.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.SheetCopier;
import com.f1j.spreadsheet.SheetImpl;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;

public class SheetNameRef extends SpanRef
{
	public DefinedName sheet;
	public ExternalNameEntry externalName;

	public SheetNameRef(SheetSpan span, DefinedName sheet, ExternalNameEntry externalName, short token, int classBits)
	{
		super(span, token, classBits);
		this.sheet = sheet;
		this.externalName = externalName;
	}

	public Token copy(SheetCopier ctx)
	{
 		DefinedName resolvedName = null;
 		ExternalNameEntry resolvedExt = null;
 		// The span is resolved before anything else, because each later branch compares its link's
 		// book with the target book.
 		SheetSpan resolvedSpan = resolveSpan(ctx);

 		BookImpl book = ctx.targetBook;
 		// With no target book, both references are carried over as they are.
 		if (book == null)
		{
   		resolvedName = sheet;
   		resolvedExt = externalName;
		}
 		else
		{
   		// When the span points into the target book, a local DefinedName is needed there.
   		// Otherwise a local name becomes an entry of the span's link, found or added by name text
   		// and sheet number, with -1 for no sheet. An existing external entry is re-added only when
   		// resolving changed the link.
   		if (resolvedSpan.link.book == book)
			{
    			if (externalName == null)
      			resolvedName = NameRef.resolveName(sheet, ctx);
    			else if (sheet == null || sheet.getBook() != book)
     			{
					// An external entry with no local name in this book is looked up by its text
					// and defined when absent. If the definition throws, resolvedName stays null
					// and the external entry is kept.
					String nm = externalName.name;
					resolvedName = book.findDefinedNameIn(nm, null);
					// When the name cannot be defined, resolvedName stays null and the
					// external name is kept.
					if (resolvedName == null)
		 				{
							try
				   		{
								Group group = book.getGroup();
								book.setDefinedNameValue(null, null, 0, 0, nm,
										null, Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912), true);
								resolvedName = book.findDefinedNameIn(nm, null);
				   		}
				 	 		catch (F1Exception e) 
				 	 		{
				 	 			resolvedExt = externalName;
				 	 		}
 		         }
			    }
    			else
      			resolvedName = sheet;
			}
   		else if (externalName == null)
 		  		resolvedExt = resolvedSpan.link.findOrAddName(book.getGroup(), sheet.getNameText(),
 		  				sheet.sheet == null ? -1 : sheet.sheet.getSheetNumber());
   		else
    			if (resolvedSpan.link != span.link)
    				resolvedExt = resolvedSpan.link.findOrAddName(book.getGroup(), externalName.name, externalName.sheetIndex);
     			else
       			resolvedExt = externalName;
		}
 		// The token code and classBits are kept.
 		return(new SheetNameRef(resolvedSpan, resolvedName, resolvedExt, (short) type, classBits));
	}

	public boolean matches(Token ref)
	{
		if (!super.matches(ref)) return false;
 		SheetNameRef nameRef = (SheetNameRef) ref;
 		// External entries match by identity. Otherwise both tokens must lack an entry and share
 		// the same DefinedName.
 		if (externalName != null)
 			return externalName == nameRef.externalName;
 		return nameRef.externalName == null && sheet == nameRef.sheet;
	}

	public boolean needsRecalc(SheetCopier ctx)
	{
		// Recalculation is needed only for a cross-book copy whose span points at the source book
		// or the target book.
		return ctx.isCrossBook() && (span.link.book == ctx.sourceBook || span.link.book == ctx.targetBook);
	}

	public void apply(CalcContext ctx) throws InterruptedException
	{
  		ctx.currentOp = next;
  		ExternalBookLink link = span.link;
  		short firstSheet = span.firstSheet;
  		// The external entry's sheetRef takes precedence over sheet as the name to evaluate.
  		DefinedName n = (externalName != null ? externalName.sheetRef : sheet);
  		if (n != null && n.formula != null && !ctx.containsPending(n))
		{
			if (link.isExternal)
			{
				ctx.stackTop = ctx.stackTop.link;
				// For an external link, the name's text is pushed as a value instead of evaluating
				// its formula.
				ctx.stackTop.setText(externalName.name);
				return;
			}
			BookImpl book = link.book;
			SheetImpl sheetarg = ctx.currentSheet;
			// Sheet choice: the span's first sheet when it names one. Otherwise sheet 0 of the
			// linked book when that is not the current book, else the current sheet.
			if (firstSheet >= 0)
				sheetarg = book.sheets[firstSheet];
			else if (book != ctx.currentBook)
				sheetarg = book.sheets[0];
			ctx.addPending(n, sheetarg, ((short) type & 0x60) == 64);
			return;
		}
		// Without an evaluable formula, an external name that carries a function pushes a type-11
		// value holding that function. An external name without one pushes error 3, and a local
		// name pushes error 5.
		if (link.isExternal)
		{
			BaseFunction prim = externalName.function;
			if (prim != null)
			{
				CalcValue val = (ctx.stackTop = ctx.stackTop.link);
				((CellValue) val).type = 11;
				val.arrayType = prim;
				return;
			}
			ctx.pushError((short) 3);
			return;
		}
		ctx.pushError((short) 5);
	}

	public void updateCursor(CalcContext ctx) throws InterruptedException
	{
  		ctx.pendingOp = next;
  		ExternalBookLink link = span.link;
  		// Names from external links are skipped entirely during the cursor pass.
  		if (link.isExternal)
   		return;
  		short firstSheet = span.firstSheet;
  		DefinedName n = (externalName != null ? externalName.sheetRef : sheet);
  		if (n != null)
		{
   		if (n.formula != null && !ctx.containsPending(n))
			{
    			BookImpl book = link.book;
    			SheetImpl sheetarg = ctx.currentSheet;
    			if (firstSheet >= 0)
		 			sheetarg = book.sheets[firstSheet];
    			else if (book != ctx.currentBook)
		 			sheetarg = book.sheets[0];
    			ctx.addPending(n, sheetarg, ((short) type & 0x60) == 64);
    			return;
			}
   		// A name that is not queued only raises maxDepth.
   		if (n.getMaxDepth() > ctx.maxDepth)
    			ctx.maxDepth = n.getMaxDepth();
		}
	}

	public void addReferences()
	{
  		// The span pins its sheets, and then whichever name the token uses is pinned too.
  		super.addReferences();
  		if (externalName != null)
   		externalName.addRef();
  		else if (sheet != null)
   		sheet.addRef();
	}

	public void emit(FormulaTextBuilder ctx)
	{
 		// The slot is taken before the row advances. Every branch below advances the row by
 		// exactly one, so the name is appended after the prefix in the same slot.
 		BaseFormat fm = ctx.outputs[ctx.row + 1];
 		DefinedName n = externalName != null ? externalName.sheetRef : sheet;
 		if (span.link.isExternal)
			++ctx.row;
 		else if (n != null && n.sheet != null)
		{
			BookImpl book = n.getBook();
			String bookName = book.getName();
   		// The book name is dropped when the name belongs to the book being written, giving
   		// Sheet!Name rather than [Book]Sheet!Name.
   		if (book == ctx.book)
   			bookName = null;
   		writeSheetPrefix(ctx, bookName, n.sheet.getName(), null);
		}
 		else
			super.emit(ctx);
 		// The local name's text is preferred over the external entry's name.
 		fm.append(sheet != null ? sheet.getNameText() : externalName.name);
	}

	public void writeBinary(RecordWriter ctx)
	{
  		int sh, index;
  		ExternalBookLink link;
  		// The index comes from the external entry when present, otherwise from sheet, and is made
  		// one-based.
  		index = (externalName == null ? sheet : externalName).getIndex() + 1; 
  		if (ctx.unicodeMode)
		{
   		super.writeBinary(ctx);
   		ctx.writeShort(index);
   		ctx.writeShort(0);
		}
  		else
		{
   		// The link index is made one-based and negated for the book being written; for example
   		// link index 2 gives 3, or -3.
   		sh = (link = span.link).getIndex() + 1;
   		if (link.book == ctx.book) 
				sh = -sh;
			ctx.writeByteShort((short) type);
			ctx.writeShort(sh);
    		ctx.writePadding(8);
    		ctx.writeShort(index);
    		ctx.writePadding(12);
		}
	}

	public void addToHash(Expression ctx)
	{
 		super.addToHash(ctx);
 		int hash = (externalName != null ? externalName : sheet).hashCode();
 		ctx.hash = ctx.hash * 43 + hash;
	}

	public short getExtraFlags()
	{
		short flags = 0;
		if (span.link.isExternal)
		{
			// Only external links contribute the function's flags. 0x100 is always set.
			BaseFunction prim = externalName.function;
			if (prim != null)
				flags |= prim.getFlags();
		}
		flags |= 0x100;
		return flags;
	}
}
