/*
 * A formula token that refers to a defined name in a workbook. copy maps the name into the target
 * book through resolveName. apply and updateCursor queue the name's formula as pending work on the
 * CalcContext. emit writes the name text into a new output slot. writeBinary writes the token
 * code, the one-based name index and a zero, plus padding outside unicodeMode.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;

/**
* Leaf node represents an reference to the defined name within the same book 
*/
public class NameRef extends Token
{
	public DefinedName name;

	public NameRef(DefinedName name, short token, int classBits)
	{
		super(token, classBits);
		this.name = name;
	}

	public Token copy(SheetCopier ctx)
	{
 		// The token code and classBits are kept. The DefinedName changes only when the copy
 		// crosses into another book.
 		return(new NameRef(resolveName(name, ctx), (short) type, classBits));
	}

	/**
	 * Copying into another book maps the name by its text. If the target has no such name, one is
	 * defined and given a copy of the formula. If that definition fails, an unchecked exception is
	 * thrown.
	 */
	static DefinedName resolveName(DefinedName name, SheetCopier ctx)
	{
		// Within one book the same DefinedName object is returned, so the copy and the source
		// share it.
		if (ctx.isCrossBook())
		{
			String nm = name.getNameText();
			BookImpl book = ctx.targetBook;
			DefinedName n = book.findDefinedNameIn(nm, null);
			if (n == null)
			{
				try
				{
               Group group = book.getGroup();
					book.setDefinedNameValue(null, null, 0, 0, nm,
									null, Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912), true);
					// The name is looked up again after it is defined, because setDefinedNameValue
					// returns nothing here. The new name gets a resolved copy of the source
					// formula only when the source has one.
					n = book.findDefinedNameIn(nm, null);
					if (name.formula != null)
						n.formula = name.formula.resolve(ctx); 
				}
		 		catch (F1Exception e) 
		 		{
		 			throw new RuntimeException(e);
		 		}
			}
			name = n;
		}
		return(name);
	}

	public boolean matches(Token ref)
	{
		if (!super.matches(ref)) return false;
 		NameRef name = (NameRef) ref;
 		if (this.name != name.name)
			return false;
 		return true;
	}

	public void apply(CalcContext ctx) throws InterruptedException
	{
  		ctx.currentOp = next;
  		DefinedName n = name;
 		// A name whose formula exists and is not already pending is queued against the current
 		// sheet. The flag is true when the type bits masked by 0x60 equal 64; for example 0x43 &
 		// 0x60 = 0x40. A name that is already pending or has no formula pushes error code 5.
 		if (!ctx.containsPending(n) && n.formula != null)
		{
   		ctx.addPending(n, ctx.currentSheet, ((short) type & 0x60) == 64);
   		return;
		}
 		ctx.pushError((short) 5);
	}

	public void updateCursor(CalcContext ctx) throws InterruptedException
	{
  		ctx.pendingOp = next;
  		DefinedName n = name;
   	// The condition matches apply's, but a name that is not queued raises maxDepth instead of
   	// pushing an error.
   	if (n.formula != null && !ctx.containsPending(n))
		{
    		ctx.addPending(n, ctx.currentSheet, ((short) type & 0x60) == 64);
    		return;
		}
  		if (n.getMaxDepth() > ctx.maxDepth)
		{
   		ctx.maxDepth = n.getMaxDepth();
   		// A depth of 65535 taken from the name is replaced by ctx.defaultValue.
   		if (ctx.maxDepth == 65535)
				ctx.maxDepth = ctx.defaultValue;
		}
	}

	public boolean needsRecalc(SheetCopier ctx)
	{
 		return ctx.isCrossBook();
	}

	public void addReferences()
	{
  		name.addRef();
  		name.markUsed();	// referred to, so BookImpl.recalcSheets keeps a name without a formula
	}

	public int getIndex()
	{
 		int c = super.getIndex();
 		// For token type 17 with a reference-only name, an index of 0 from the base class becomes
 		// 1.
 		if (c == 0 && name != null && name.isReferenceOnly()
			&& type == 17)
  			c++;
 		return c;
	}

	public void emit(FormulaTextBuilder ctx)
	{
 		// The row is advanced first, so the name text fills a fresh output slot.
 		++ctx.row;
 		DefinedName n = name;
 		ctx.outputs[ctx.row].append(n.getNameText());
	}

	public void writeBinary(RecordWriter ctx)
	{
  		ctx.writeByteShort((short) type);
  		// Name indexes are written one-based, so index 0 is stored as 1.
  		ctx.writeShort(name.getIndex() + 1);
  		ctx.writeShort(0);      
  		if (!ctx.unicodeMode)
			ctx.writePadding(10);
	}

	public void addToHash(Expression ctx)
	{
 		super.addToHash(ctx);
 		int hash = name.hashCode();
 		// The name's hashCode is folded into the expression hash with multiplier 43, matching the
 		// other tokens.
 		ctx.hash = ctx.hash * 43 + hash;
	}

	public short getExtraFlags()
	{
		return 0 | 0x100;
	}
}
