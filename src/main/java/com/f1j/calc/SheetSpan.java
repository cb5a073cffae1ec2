package com.f1j.calc;

import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;
import com.zenvarix.util.SourceBaseObj;

class SheetSpan extends SourceBaseObj
{
	ExternalBookLink link;
	short firstSheet;
   short lastSheet;
	
	SheetSpan() {}

	SheetSpan(ExternalBookLink link, int firstSheet, int lastSheet)
	{
		this.link = link;
		this.firstSheet = (short) firstSheet;
		this.lastSheet = (short) lastSheet;
	}

	public Obj clone(CopyInfo ctx) throws F1Exception
	{
		SheetSpan span = new SheetSpan();
		span.copy(this, ctx);
		return(span);
	}

   /**
    * Returns 0 only when link and both sheet bounds match, and 1 otherwise, so it works as an
    * equality test but gives no ordering.
    */
   public int compare(Obj obj)
   {
      SheetSpan span = (SheetSpan)obj;
      return((link == span.link && firstSheet == span.firstSheet && lastSheet == span.lastSheet) ? 0 : 1);
   }

   public void copy(Obj obj, CopyInfo ctx) throws F1Exception
   {
      SheetSpan span = (SheetSpan)obj;
      link = span.link;
      firstSheet = span.firstSheet;
      lastSheet = span.lastSheet;
   }

	/**
	 * Besides its own count, a span pins the sheets it names. A single-sheet span pins one sheet,
	 * and -2 pins the link itself. Any other negative value only marks the link as used.
	 */
	public int addRef()
	{
 		int count = super.addRef();
 		markUsed();	// referred to, so the sweep in collectGarbage keeps it
 		if (firstSheet >= 0)
		{
  			link.getSheetEntry(firstSheet).addRef();
  			if (lastSheet > firstSheet)
   			link.getSheetEntry(lastSheet).addRef();
		}
 		else if (firstSheet == -2)
  			link.addRef();		// reference to the book itself
 		else
  			link.markUsed();
 		return count;
	}
}
