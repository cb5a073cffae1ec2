/*
 * Implements the line drawing object, which carries no data beyond its shape base. Its record is
 * the base header followed by the common tail, and it is read back in the same order.
 * Selection-handle insets are half the pen weight in device units, computed into one cached
 * Insets2 that is reused on every call.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Insets2;
import com.f1j.paint.Canvas;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;

public class LineObject extends GRShapeObject
{

private Insets2 bounds;
// -------------------------------------------------------------

public LineObject ( SheetImpl	g1)
	{
	super ( g1);
	}
// =============================================================
	GRObject createCopy ( SheetImpl g1,
									CopyInfo	ci1) throws F1Exception
		{
		GRShapeObject fm1 = new LineObject ( g1);
		fm1.copyFieldsFrom ( this, ci1);
		return fm1;
		}
// =============================================================
	void resetBounds ( Canvas	cp1,
																	Insets2 bu1)
	{
	// Each inset is half the pen weight in device units, rounded to nearest. For example, a device
	// width of 3 gives 3 / 2.0 + 0.5 = 2.0, so 2. The horizontal value sets left and right, and
	// the vertical value sets top and bottom.
	int pweight = getPen ().getWeight ();
	int ihw = (int)( cp1.toDeviceX ( pweight) / 2.0 + 0.5),
		ihh = (int)( cp1.toDeviceY (  pweight) / 2.0 + 0.5);


	bu1.left = ihw;
	bu1.top = ihh;
	bu1.right = ihw;
	bu1.bottom = ihh;
	}
// =============================================================
Insets2 getHandleBounds ( Canvas	pm,
								int rowHeight, int colWidth)
	{
	// The same instance is reused, so a returned Insets2 is overwritten by the next call.
	if ( bounds == null) bounds = new Insets2 ();
	resetBounds ( pm, bounds);

	// A very thin pen gives null; a device width of 0.8 becomes (int)(0.4 + 0.5) = 0 on every
	// side.
	if (	( bounds.left == 0)
		&&	( bounds.top == 0)
		&&	( bounds.right == 0)
		&&	( bounds.bottom == 0))
		return null;

	return bounds;
	}
// =============================================================
		protected void writeFormat ( ObjectWriter	cw1)
		{
		super.writeFormat ( cw1);
		}
// *************************************************************
	public short getType ()
		{
		return 2;
		}
// =============================================================
	int readProperties ( SheetRecordReader c1)							throws Exception
		{
		int result = super.readProperties ( c1);
		// The tail follows the base properties, matching the order in writeHeader.
		readObjectTail ( c1);
		return result;
		}
// =============================================================
		protected void loadFormat ( ObjectWriter cw1)
		{
		if ( !shouldSaveFormat ( cw1)) return;
		acquireLock ();
		try
			{
			// The update calls bracket the base load while the lock is held. Failures are
			// discarded, and the lock is still released.
			update ( true);
			super.loadFormat ( cw1);
			update ( true);
			}
		catch (Throwable t1)
			{	}
		finally
			{
			releaseLock ();
			}
		}
// =============================================================
protected boolean writeHeader ( BiffWriter	c1)
		throws Exception
	{
	if ( !super.writeHeader ( c1)) return false;
	writeTail ( c1);
	return true;
	}
// =============================================================
}
