package com.f1j.calc;

import com.f1j.spreadsheet.SheetCopier;

/**
* Leaf node represents an area reference 
*/
public class AreaRef extends Token
{
	/**
	 * Row bounds are full ints while column bounds are shorts; the setters narrow any int column
	 * to 16 bits.
	 */
	public int firstRow, lastRow;
	public short firstCol, lastCol;

	public AreaRef() {super((short) 1, 0);}

	public short getExtraFlags()
		{return 8;}

	/**
	 * The copy takes only the four bounds; refOwner and the token come from the no-argument
	 * constructor, and the copier context is not consulted.
	 */
	public Token copy(SheetCopier ctx)
	{
		AreaRef ref = new AreaRef();
		ref.firstRow = firstRow;
		ref.firstCol = firstCol;
		ref.lastRow = lastRow;
		ref.lastCol = lastCol;
		return(ref);
	}

	/**
	 * Matching is by identity, so two areas with equal bounds are still treated as different
	 * references.
	 */
	public boolean matches(Token ref)
	{
		return this == ref;
	}

	/**
	 * Only the top-left corner reaches the context; lastRow and lastCol are not passed on here.
	 */
	public void apply(CalcContext ctx) throws InterruptedException
	{
  		ctx.currentOp = next;
 		ctx.baseCol = firstRow;
 		ctx.baseRow = firstCol;
	}

	public void updateCursor(CalcContext ctx) throws InterruptedException
	{
  		ctx.pendingOp = next;
  		ctx.baseCol = firstRow;
  		ctx.baseRow = firstCol;
	}

	public boolean needsRecalc(SheetCopier ctx)
	{
 		return true;
	}

   /**
   * Set first column of the area (zero based)
   */
	void setCol1(int col)
	{
 		firstCol = (short) col;
	}

   /**
   * Set the last column of the area (zero based)
   */
   void setCol2(int col)
	{
 		lastCol = (short) col;
	}

	/**
   * Set first row of the area (zero based)
	*/
	void setRow1(int row)
	{
   		firstRow = row;
	}

	/**
   * Set the last row of the area (zero based)
	*/
	void setRow2(int row)
	{
   		lastRow = row;
	}

	/**
	 * Returns first column of the area (zero based)
    */

	int getCol1()
	{
    	return((int) firstCol);
	}

	/**
	 * Returns last column of the area (zero based)
    */

	int getCol2()
	{
    	return((int) lastCol);
	}

	/**
	 * Returns first row of the area (zero based)
    */

	int getRow1()
	{
    	return(firstRow);
	}

	/**
	 * Returns last row of the area (zero based)
    */

	int getRow2()
	{
    	return(lastRow);
	}

	public void accept(CalcEngine eng)
	{
 		eng.adjustRefs(this);
	}

	public void emit(FormulaTextBuilder ctx)
	{
 		ctx.rowOffset = firstRow;
 		ctx.colOffset = firstCol;
	}

	/**
	 * Nothing is written unless the writer asks for area references; when it does, all four
	 * relative flags are set and the trailing arguments are zero.
	 */
	public void writeBinary(RecordWriter ctx)
	{
  		if (ctx.compactMode)
		{
   		ctx.writeByteShort((short) 1);
   		ctx.setRefFull(firstRow, firstCol, lastRow, lastCol, true, true, true, true, 0, (short) 0);
		}
   	}
}
