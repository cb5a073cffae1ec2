package com.f1j.calc;

import com.f1j.spreadsheet.SheetCopier;

/**
* Leaf node represents an area reference 
*/
public class AreaRef extends Reference
{
	/**
	 * Row bounds are full ints while column bounds are shorts; the setters narrow any int column
	 * to 16 bits.
	 */
	public int firstRow, lastRow;
	public short firstCol, lastCol;

	public AreaRef() {super((short) 1, 0);}

	public short getTypeFlags()
		{return 8;}

	/**
	 * The copy takes only the four bounds; refOwner and the token come from the no-argument
	 * constructor, and the copier context is not consulted.
	 */
	public Reference copy(SheetCopier ctx)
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
	public boolean matches(Reference ref)
	{
		return this == ref;
	}

	/**
	 * Only the top-left corner reaches the context; lastRow and lastCol are not passed on here.
	 */
	public void writeTo(CalcContext ctx)
	{
  		ctx.owner = refOwner;
 		ctx.row = firstRow;
 		ctx.col = firstCol;
	}

	public void writeRelative(CalcContext ctx)
	{
  		ctx.relativeOwner = refOwner;
  		ctx.row = firstRow;
  		ctx.col = firstCol;
	}

	public boolean isResolvable(SheetCopier ctx)
	{
 		return true;
	}

   /**
   * Set first column of the area (zero based)
   */
	void setFirstCol(int col)
	{
 		firstCol = (short) col;
	}

   /**
   * Set the last column of the area (zero based)
   */
   void setLastCol(int col)
	{
 		lastCol = (short) col;
	}

	/**
   * Set first row of the area (zero based)
	*/
	void setFirstRow(int row)
	{
   		firstRow = row;
	}

	/**
   * Set the last row of the area (zero based)
	*/
	void setLastRow(int row)
	{
   		lastRow = row;
	}

	/**
	 * Returns first column of the area (zero based)
    */

	int getFirstCol()
	{
    	return((int) firstCol);
	}

	/**
	 * Returns last column of the area (zero based)
    */

	int getLastCol()
	{
    	return((int) lastCol);
	}

	/**
	 * Returns first row of the area (zero based)
    */

	int getFirstRow()
	{
    	return(firstRow);
	}

	/**
	 * Returns last row of the area (zero based)
    */

	int getLastRow()
	{
    	return(lastRow);
	}

	public void accept(CalcEngine eng)
	{
 		eng.addArea(this);
	}

	public void pushOperand(FormulaFormatter ctx)
	{
 		((CellFormulaFormatter) ctx).row = firstRow;
 		((CellFormulaFormatter) ctx).col = firstCol;
	}

	/**
	 * Nothing is written unless the writer asks for area references; when it does, all four
	 * relative flags are set and the trailing arguments are zero.
	 */
	public void writeBiff(BiffWriter ctx)
	{
  		if (ctx.includeAreaRefs)
		{
   		ctx.writeToken((short) 1);
   		ctx.writeArea(firstRow, firstCol, lastRow, lastCol, true, true, true, true, 0, (short) 0);
		}
   	}
}
