/*
 * Abstract base for formula tokens qualified by a SheetSpan, which holds a link and a first and
 * last sheet. resolveSpan remaps the span when a copy moves to another calc engine. emit turns the
 * span into a text prefix through writeSheetPrefix. writeBinary writes either the span's index or
 * explicit sheet numbers. Matching and hashing use span identity.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.WeightTable;

/**
*  Abstract base class for leaf nodes within the syntax tree represented operands 
*  that refer to one or several sheets of a book.
*/
public abstract class SpanRef extends Token
{
	public SheetSpan span;
	
	public SpanRef(SheetSpan span, short token, int classBits)
	{
		super(token, classBits);
		this.span = span;
	}

	public SheetSpan resolveSpan(SheetCopier ctx)
	{
		// Copies within one book return the span unchanged.
		if (ctx.isCrossBook())
		{
			// Across engines, the link is rebuilt in the target engine from the source link's book
			// name.
			if (ctx.isOtherEngine())
			{
				CalcEngine sourceCalc = (CalcEngine) ctx.sourceBook.getCalcEngine();
				ExternalBookLink sourceLink = span.link;
				CalcEngine eng = (CalcEngine) ctx.targetBook.getCalcEngine();

				String bookname = sourceLink.getBookName();
				int firstSheet = span.firstSheet;
				int lastSheet = span.lastSheet;
				BookImpl book = eng.bookCache.findBook(bookname);
				ExternalBookLink targetLink = eng.linkBook(book, sourceLink.isExternal, bookname, ctx.targetBook);
				// A target link with no sheets is filled from the open book when it is available.
				// Otherwise the source link's sheet names are copied, and a failed copy is
				// swallowed.
				if (targetLink.getSheetCount() == 0)
				{
					if (book != null && !book.closed)
						targetLink.refreshBindings(ctx.targetBook.getGroup());
					else
					{
						try { targetLink.sheetNames.copy(sourceLink.sheetNames, ctx); }
	   					catch (F1Exception e) { }
					}
				}

				// Sheet indexes are remapped by sheet name unless the copier keeps indexes and the
				// book is the target. For example, source sheet 2 named Data becomes whatever
				// index Data has in the target link. Negative markers pass through unchanged.
				if (!ctx.keepsSheetIndexes() || book != ctx.targetBook)
				{
					if (firstSheet >= 0)
						firstSheet = targetLink.findSheetIndex(sourceLink.getSheetName(firstSheet));
					if (lastSheet >= 0)
						lastSheet = targetLink.findSheetIndex(sourceLink.getSheetName(lastSheet));
				}
				// The span entry is obtained from the target engine for the remapped link and
				// sheets.
				return(eng.getLinkEntry(targetLink, firstSheet, lastSheet));
			}
			else if (!ctx.targetBook.closed && ctx.sourceBook.cache != ctx.targetBook.cache)
  				if (span.link.book == ctx.targetBook)
   				ctx.targetBook.invalidateSupBooks();
		}
		// In the same-engine case the copy shares this span. An open target book with a different
		// cache that this span points to has its sup-books invalidated first.
		return span;
	}

	public boolean matches(Token ref)
	{
		if (!super.matches(ref)) return false;
 		SpanRef sheetRef = (SpanRef) ref;
 		// Spans are compared by identity, so two distinct spans with equal fields do not match.
 		if (span != sheetRef.span)
 			return false;
 		return true;
	}

	public void addReferences()
	{
 		// SheetSpan.addRef also pins the sheet entries or the link that the span names.
 		span.addRef();
	}

	void writeSheetPrefix(FormulaTextBuilder ctx, String bookName, String firstSheet, String lastSheet)
	{
		BaseFormat fm = ctx.outputs[++ctx.row];
		WeightTable tbl = WeightTable.forLocale(
                           ctx.engine.group,
               						ctx.locale.m_lcidFormat);
		// One quoting decision covers the whole prefix. If any part needs quotes, a single pair
		// wraps all of it, as in '[Book]First:Last'!, and appendQuoted receives the same flag.
		boolean quote = tbl.needsQuotes(bookName)
							|| tbl.needsQuotes(firstSheet)
							|| tbl.needsQuotes(lastSheet);

                  if (quote)
				    {
				    	fm.ensureCapacity(1);
						fm.chars[fm.length++] = '\'';
				    }

					// Brackets appear only when a sheet name follows. A book name alone is written
					// bare before the '!'.
					if (bookName != null)
					{
						if (firstSheet != null)
						{
					  		fm.ensureCapacity(1);
					  		fm.chars[fm.length++] = '[';
				   	}
				   	fm.appendQuoted(tbl, bookName, quote);
						if (firstSheet != null)
						{
				    		fm.ensureCapacity(1);
								fm.chars[fm.length++] = ']';
						}
					}
    				if (firstSheet != null)
				   {
							fm.appendQuoted(tbl, firstSheet, quote);
							if (lastSheet != null)
							{
								fm.ensureCapacity(1);
								fm.chars[fm.length++] = ':';
					  			fm.appendQuoted(tbl, lastSheet, quote);
							}
				   }
				  if (quote)
				  {
				   	fm.ensureCapacity(1);
					fm.chars[fm.length++] = '\'';
				  }
				  fm.ensureCapacity(1);
				  // Every prefix ends with '!'.
				  fm.chars[fm.length++] = '!';
    }

	 public void emit(FormulaTextBuilder ctx)
	 {
    	BookImpl book = ctx.book;
    	SheetSpan spr = span;
    	String bookName = null, first = null, last = null;
    	short firstSheet = spr.firstSheet;
    	short lastSheet = spr.lastSheet;
    	ExternalBookLink link = spr.link;
    	// A -1 in either sheet position writes localized string 4 instead of a prefix, with no
    	// '!'.
    	if (firstSheet == -1
        	|| lastSheet == -1)
    	{
      	Group group = book.getGroup();
      	ctx.outputs[++ctx.row].append(CellValue.getLocalizedString(
           (short) 4, group, ctx.locale.m_lcidUI));
    	}
	 	    else
    	{
      	// For the span's own book, names come from the book itself. A negative first sheet other
      	// than -1 writes the book's own name in the sheet position, without brackets.
      	if (link.book == book)
      	{
        		if (firstSheet >= 0)
          	{
  					first = book.getSheet(firstSheet).getName();
  					if (lastSheet > firstSheet)
  	     				last = book.getSheet(lastSheet).getName();
				}
  				else
	    			first = book.getName();
			}
      	else
      	{
        		// For another book, the name of the open book is preferred over the link's stored
        		// name. Sheet names come from the link. A last sheet is written only when it lies
        		// after the first.
        		bookName = link.book != null ? link.book.getName() : link.getBookName();
        		if (firstSheet >= 0)
		  		{
		    			first = link.getSheetName(firstSheet);
		    			if (lastSheet > firstSheet)
		      			last = link.getSheetName(lastSheet);
		  		}
      	}
      	writeSheetPrefix(ctx, bookName, first, last);
    	}
	 }

    public void writeBinary(RecordWriter ctx)
	{
  		ctx.writeByteShort((short) type);
  		SheetSpan spr = span;
  		// In unicodeMode only the span's index identifies it.
  		if (ctx.unicodeMode)
   		ctx.writeShort(spr.getIndex());
  		else
		{
   		int firstSheet = spr.firstSheet;
   		int lastSheet = spr.lastSheet;
   		ExternalBookLink link = spr.link;
   		// For the book being written, an out-of-range sheet collapses both sheets and the index to
   		// -1. Otherwise the index is minus the first sheet entry's index minus one; for example
   		// entry 4 gives -5.
   		if (link.book == ctx.book)
			{
				int shCount = link.sheetNames.count;
				int index;
				if (firstSheet < 0 || firstSheet >= shCount
				|| lastSheet < 0 || lastSheet >= shCount)
				{
					firstSheet = lastSheet = -1;
					index = -1;
				}
				else
					index = -link.getSheetEntry(firstSheet).getIndex() - 1;
		
				ctx.writeShort(index);
				ctx.writePadding(6);
				ctx.writeShort(1);
				ctx.writeShort(firstSheet);
				ctx.writeShort(lastSheet);
			}
   		else
			{
	    		// For other books, the sheet entries' indexes are made one-based. A pair of -2
	    		// values is kept as it is, and any other negative mix becomes -1, -1.
	    		if (firstSheet >= 0 && lastSheet >= 0)
      		{
					firstSheet = link.getSheetEntry(firstSheet).getIndex() + 1;
					lastSheet = link.getSheetEntry(lastSheet).getIndex() + 1;
	    		}
	    		else if (firstSheet != -2 || lastSheet != -2)
      		{
					firstSheet = -1;
					lastSheet = -1;
	    		}
	    		ctx.writeShort(firstSheet);
	    		ctx.writePadding(10);
	    		ctx.writeShort(lastSheet);
			}
		}
	}
	
	public void addToHash(Expression ctx)
	{
 		super.addToHash(ctx);
 		int hash = span.hashCode();
 		// The span's hashCode is folded into the expression hash with multiplier 43.
 		ctx.hash = ctx.hash * 43 + hash;
	}
}
