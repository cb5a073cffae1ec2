package com.f1j.calc;

import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;

/**
* Leaf node represents a literal constant withing formula 
*/
public class Literal extends Token
{
	public char[] text;
	public double number;
	public byte valueType;

	// value types: 1 number, 2 string, 3 boolean, 4 error
	public Literal(CellValue cv, int classBits)
	{
		// Types map to tokens: 1 to 31, 2 to 23, 3 to 29, 4 to 28, and any other valueType to 22.
		super((short) (cv.type == 1 ? 31 :
						  cv.type == 2 ? 23 :
						  cv.type == 3 ? 29 :
						  cv.type == 4 ? 28 : 22), classBits);
		valueType = cv.type;
		if (valueType == 2)
    		text = cv.text.toChars();
		else
    		number = cv.number;
	}

	public Literal(short token, int classBits)
	{
		super(token, classBits);
	}
	
	public Token copy(SheetCopier cx)
	{
		Literal ref = new Literal((short) type, classBits);
		ref.number = number;
		ref.text = text;
		ref.valueType = valueType;
		return(ref);
	}

	public boolean matches(Token ref)
	{
 		if (!super.matches(ref)) return false;
 		Literal literal = (Literal) ref;
 		if (valueType != literal.valueType)
			return false;
 		if (valueType == 2)
 		{
 			// Strings are compared character by character; any other valueType is compared by number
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

	public void apply(CalcContext ctx) throws InterruptedException
	{
  		ctx.currentOp = next;
  		CellValue cv = ctx.stackTop = ctx.stackTop.link;
  		cv.type = valueType;
  		if (valueType == 2)
			cv.allocateText(text.length).append(text, 0, text.length);
  		else
    		cv.number = number;
		ctx.currentOp = next;
	}

	public void emit(FormulaTextBuilder ctx)
	{
		CellValue cv = ctx.value;
  		if (valueType == 2)
			cv.allocateText(text.length).append(text, 0, text.length);
  		else
		{
			cv.type = valueType;
			cv.number = number;
		}
		// The quote check reads cv.type, which is set here only for non-strings; the string case
		// relies on allocateText to set the type.
		boolean f = cv.type == 2;
		BaseFormat fm = ctx.outputs[++ctx.row];
  		if (f)
		{
		    fm.ensureCapacity(1);
	    	fm.chars[fm.length++] = '"';
	 		for (int i = 0; i < cv.text.length; i++)
	  		{
	  			char hi = cv.text.chars[i];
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
	  				cv.formatTo(fm, ctx.engine.group, ctx.locale);
	}

	public void writeBinary(RecordWriter ctx)
	{
  		switch ((short) type)
		{
  			// Errors and booleans keep their value in number. A boolean is written as 1 for any
  			// non-zero value.
  			case 28 :
  				{
					ctx.writeByteShort((short) 28);
					ctx.writeByte((byte) CellValue.indexToCode((short) number));
					break;
 				}
  			case 29 :
  				{
					ctx.writeByteShort((short) 29);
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
						ctx.writeByteShort((short) 30);
						ctx.writeShort(inum);
		   			break;
		 			}
					ctx.writeByteShort((short) 31);
					ctx.writeDouble(number);
					break;
		 		}
  			case 23 :
  				{
					ctx.writeByteShort((short) 23);
					ctx.writeString(text, false);
					break;
		  		}
  			// Token 22 and any unlisted token write nothing.
  			default :
    				break;
		}
	}

	public void addToHash(Expression ctx)
	{
  		super.addToHash(ctx);
  		if (valueType == 2)
  		{
  			int i = text.length;
   		while (i-- > 0)
				ctx.hash = ctx.hash * 43 + text[i];
  		}
  		else
   		ctx.hash = ctx.hash * 43 + (int) number;
	}
}
