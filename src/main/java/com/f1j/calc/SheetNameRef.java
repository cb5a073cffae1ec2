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
	public ExternalName externalName;

	public SheetNameRef(SheetSpan span, DefinedName sheet, ExternalName externalName, short token, int extra)
	{
		super(span, token, extra);
		this.sheet = sheet;
		this.externalName = externalName;
	}

	/**
	 * The span is resolved first. If there is no target book, the name and external name are kept.
	 * If the span stays in the target book, the reference becomes a local name, found or defined
	 * by its text. Otherwise it becomes an external name on the resolved link.
	 */
	public Reference copy(SheetCopier ctx)
	{
 		DefinedName resolvedName = null;
 		ExternalName resolvedExt = null;
 		SheetSpan resolvedSpan = resolveSpan(ctx);

 		BookImpl book = ctx.targetBook;
 		if (book == null)
		{
   		resolvedName = sheet;
   		resolvedExt = externalName;
		}
 		else
		{
   		if (resolvedSpan.link.book == book)
			{
    			if (externalName == null)
      			resolvedName = NameRef.resolveName(sheet, ctx);
    			else if (sheet == null || sheet.getBook() != book)
     			{
					String nm = externalName.name;
					resolvedName = book.findName(nm);
					// When the name cannot be defined, the F1Exception is swallowed and
					// resolvedName stays null.
					if (resolvedName == null)
		 				{
							try
				   		{
								Group group = book.getGroup();
								book.defineName(null, null, 0, 0, nm,
										null, Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912), true);
								resolvedName = book.findName(nm);
				   		}
				 	 		catch (F1Exception e) 
				 	 		{ }
 		         }
			    }
    			else
      			resolvedName = sheet;
			}
   		else if (externalName == null)
 		  		resolvedExt = resolvedSpan.link.getExternalName(book.getGroup(), sheet.getNameText(),
 		  				sheet.sheet == null ? -1 : sheet.sheet.getSheetNumber());
   		else
    			if (resolvedSpan.link != span.link)
    				resolvedExt = resolvedSpan.link.getExternalName(book.getGroup(), externalName.name, externalName.sheetIndex);
     			else
       			resolvedExt = externalName;
		}
 		return(new SheetNameRef(resolvedSpan, resolvedName, resolvedExt, (short)token, extra));
	}

	public boolean matches(Reference ref)
	{
		if (!super.matches(ref)) return false;
 		SheetNameRef nameRef = (SheetNameRef) ref;
 		// When an external name is present, only identity of the external name counts and the
 		// sheet name is ignored.
 		if (externalName != null)
 			return externalName == nameRef.externalName;
 		return nameRef.externalName == null && sheet == nameRef.sheet;
	}

	public boolean isResolvable(SheetCopier ctx)
	{
		return ctx.isCopyToBook() && (span.link.book == ctx.sourceBook || span.link.book == ctx.targetBook);
	}

	public void writeTo(CalcContext ctx) throws InterruptedException
	{
  		ctx.owner = refOwner;
  		ExternalLink link = span.link;
  		short firstSheet = span.firstSheet;
  		DefinedName n = (externalName != null ? externalName.definedName : sheet);
  		if (n != null && n.formula != null && !ctx.isEvaluating(n))
		{
			// For an add-in, the external name's text is pushed as a string and the formula is not
			// evaluated.
			if (link.isAddIn)
			{
				ctx.valueTop = ctx.valueTop.next;
				ctx.valueTop.setString(externalName.name);
				return;
			}
			BookImpl book = link.book;
			SheetImpl sheetarg = ctx.sheet;
			// The name is evaluated against its span's first sheet. A book-level name from another
			// book uses that book's sheet 0.
			if (firstSheet >= 0)
				sheetarg = book.sheets[firstSheet];
			else if (book != ctx.book)
				sheetarg = book.sheets[0];
			ctx.evaluateName(n, sheetarg, ((short) token & 0x60) == 64);
			return;
		}
		if (link.isAddIn)
		{
			// An add-in without a formula pushes its function as a type 11 value, or error 3 if it
			// has no function.
			BaseFunction prim = externalName.function;
			if (prim != null)
			{
				StackValue val = (ctx.valueTop = ctx.valueTop.next);
				((CellValue) val).type = 11;
				val.function = prim;
				return;
			}
			ctx.pushError((short) 3);
			return;
		}
		ctx.pushError((short) 5);
	}

	public void writeRelative(CalcContext ctx)
	{
  		ctx.relativeOwner = refOwner;
  		ExternalLink link = span.link;
  		if (link.isAddIn)
   		return;
  		short firstSheet = span.firstSheet;
  		DefinedName n = (externalName != null ? externalName.definedName : sheet);
  		if (n != null)
		{
   		if (n.formula != null && !ctx.isEvaluating(n))
			{
    			BookImpl book = link.book;
    			SheetImpl sheetarg = ctx.sheet;
    			if (firstSheet >= 0)
		 			sheetarg = book.sheets[firstSheet];
    			else if (book != ctx.book)
		 			sheetarg = book.sheets[0];
    			ctx.evaluateName(n, sheetarg, ((short) token & 0x60) == 64);
    			return;
			}
   		if (n.getDepth() > ctx.depth)
    			ctx.depth = n.getDepth();
		}
	}

	public void addReferences()
	{
  		super.addReferences();
  		if (externalName != null)
   		externalName.addRef();
  		else if (sheet != null)
   		sheet.addRef();
	}

	/**
	 * The target stack slot is captured before any prefix is pushed; the name text is then
	 * appended to that slot, whichever branch ran.
	 */
	public void pushOperand(FormulaFormatter ctx)
	{
 		BaseFormat fm = ctx.stack[ctx.top + 1];
 		DefinedName n = externalName != null ? externalName.definedName : sheet;
 		if (span.link.isAddIn)
			++ctx.top;
 		else if (n != null && n.sheet != null)
		{
			BookImpl book = n.getBook();
			String bookName = book.getName();
   		// A name in the book being formatted gets no book prefix.
   		if (book == ((CellFormulaFormatter) ctx).book)
   			bookName = null;
   		writeSheetPrefix(ctx, bookName, n.sheet.getName(), null);
		}
 		else
			super.pushOperand(ctx);
 		fm.append(sheet != null ? sheet.getNameText() : externalName.name);
	}

	public void writeBiff(BiffWriter ctx)
	{
  		int sh, index;
  		ExternalLink link;
  		// The index is one-based from whichever of externalName and sheet is set.
  		index = (externalName == null ? sheet : externalName).getIndex() + 1; 
  		if (ctx.isBiff8)
		{
   		super.writeBiff(ctx);
   		ctx.writeUShort(index);
   		ctx.writeUShort(0);
		}
  		else
		{
   		// In pre-BIFF8 output, a link to the book being written is signalled by negating the
   		// one-based link index.
   		sh = (link = span.link).getIndex() + 1;
   		if (link.book == ctx.book) 
				sh = -sh;
			ctx.writeClassToken((short) token);
			ctx.writeShort(sh);
    		ctx.writeZeros(8);
    		ctx.writeShort(index);
    		ctx.writeZeros(12);
		}
	}

	public void hashInto(HashBuilder ctx)
	{
 		super.hashInto(ctx);
 		int hash = (externalName != null ? externalName : sheet).hashCode();
 		ctx.hash = ctx.hash * 43 + hash;
	}

	public short getTypeFlags()
	{
		short flags = 0;
		if (span.link.isAddIn)
		{
			BaseFunction prim = externalName.function;
			if (prim != null)
				flags |= prim.getFlags();
		}
		flags |= 0x100;
		return flags;
	}
}
