package com.f1j.calc;

import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;

/**
* Leaf node represents a literal constant withing formula 
*/
public class Literal extends Reference
{
	public char[] text;
	public double number;
	public byte type;

	// value types: 1 number, 2 string, 3 boolean, 4 error
	public Literal(CellValue cv, int extra)
	{
		// Types map to tokens: 1 to 31, 2 to 23, 3 to 29, 4 to 28, and any other type to 22.
		super((short) (cv.type == 1 ? 31 :
						  cv.type == 2 ? 23 :
						  cv.type == 3 ? 29 :
						  cv.type == 4 ? 28 : 22), extra);
		type = cv.type;
		if (type == 2)
    		text = cv.text.toChars();
		else
    		number = cv.number;
	}

	public Literal(short token, int extra)
	{
		super(token, extra);
	}
	
	public Reference copy(SheetCopier cx)
	{
		Literal ref = new Literal((short)token, extra);
		ref.number = number;
		ref.text = text;
		ref.type = type;
		return(ref);
	}

	public boolean matches(Reference ref)
	{
 		if (!super.matches(ref)) return false;
 		Literal literal = (Literal) ref;
 		if (type != literal.type)
			return false;
 		if (type == 2)
 		{
 			// Strings are compared character by character; any other type is compared by number
 			// alone.
 			if (text.length != literal.text.length)
  				return false;
 			for (int i = text.length; --i >= 0;)
  				if (text[i] != literal.text[i])
   				return false;
		}
 		else if (number != literal.number)
   		return false;
 		return true;
	}

	public void writeTo(CalcContext ctx)
	{
  		ctx.owner = refOwner;
  		CellValue cv = ctx.valueTop = ctx.valueTop.next;
  		cv.type = type;
  		if (type == 2)
			cv.resetText(text.length).append(text);
  		else
    		cv.number = number;
		ctx.owner = refOwner;
	}

	public void pushOperand(FormulaFormatter ctx)
	{
		CellValue cv = ctx.scratch;
  		if (type == 2)
			cv.resetText(text.length).append(text);
  		else
		{
			cv.type = type;
			cv.number = number;
		}
		// The quote check reads cv.type, which is set here only for non-strings; the string case
		// relies on resetText to set the type.
		boolean f = cv.type == 2;
		BaseFormat fm = ctx.stack[++ctx.top];
  		if (f)
		{
		    fm.ensureCapacity(1);
	    	fm.chars[fm.length++] = '"';
	 		for (int i = 0; i < ((BaseFormat) cv.text).length; i++)
	  		{
	  			char hi = ((BaseFormat) cv.text).chars[i];
	  			// double embedded quotes
	  			if (hi == '"')
					{
					    fm.ensureCapacity(1);
				    	fm.chars[fm.length++] = '"';
     				}		     				
	     				fm.ensureCapacity(1);
				    	fm.chars[fm.length++] = hi;
	  		}
	    	fm.ensureCapacity(1);
        	fm.chars[fm.length++] = '"';
		}
			else
	  				cv.format(fm, ((CalcEngine) ctx.engine).group, ctx.localeInfo);
	}

	public void writeBiff(BiffWriter ctx)
	{
  		switch ((short) token)
		{
  			// Errors and booleans keep their value in number. A boolean is written as 1 for any
  			// non-zero value.
  			case 28 :
  				{
					ctx.writeToken((short) 28);
					ctx.writeByte(CellValue.toBiffErrorCode((short) number));
					break;
 				}
  			case 29 :
  				{
					ctx.writeToken((short) 29);
					ctx.writeByte(number != 0.0 ? 1 : 0);
					break;
 				}
  			case 31 :
  				{
					// whole numbers that fit in 16 bits are written as token 30
					int inum = (int) number;
  					// Masking keeps the low 16 bits. For example, 300.0 gives 300 and is written
  					// as token 30, while 70000.0 gives 4464, which does not match, so it falls
  					// through to token 31.
  					if ((inum &= 0x0000FFFF) == number)
		 			{
						ctx.writeToken((short) 30);
						ctx.writeShort(inum);
		   			break;
		 			}
					ctx.writeToken((short) 31);
					ctx.writeDouble(number);
					break;
		 		}
  			case 23 :
  				{
					ctx.writeToken((short) 23);
					ctx.writeString(text, false);
					break;
		  		}
  			// Token 22 and any unlisted token write nothing.
  			default :
    				break;
		}
	}

	public void hashInto(HashBuilder ctx)
	{
  		super.hashInto(ctx);
  		if (type == 2)
  		{
  			int i = text.length;
   		while (i-- > 0)
				ctx.hash = ctx.hash * 43 + text[i];
  		}
  		else
   		ctx.hash = ctx.hash * 43 + (int) number;
	}
}
