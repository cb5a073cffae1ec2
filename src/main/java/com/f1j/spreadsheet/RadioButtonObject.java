/*
 * Implements a radio button on the checkbox base, using its label and selected fields. Selecting
 * one clears every other radio button (type 12) in the same ObjectGroup. The group then writes the
 * new selection to its linked cell.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.Adapter;
import com.f1j.paint.Insets2;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.UiMarkerInterface;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;

public class RadioButtonObject extends CheckBoxBase
{

// -------------------------------------------------------------

public RadioButtonObject ( SheetImpl	sheetImpl)
	{
	super ( sheetImpl);
	}
// =============================================================
	GRObject createCopy ( SheetImpl g1,
									CopyInfo	ci1) throws F1Exception
		{
		GRObject fb1 = new RadioButtonObject ( g1);
		fb1.copyFieldsFrom ( this, ci1);
		return fb1;
		}
// *************************************************************
	TextAreaView createLightweightComponent ( Adapter	pf1)
		{
		UiMarkerInterface rb1 = pf1.createRadioButton ();
		rb1.setLabel ( label);
		rb1.setSelected ( selected);
		return rb1;
		}
// *************************************************************
	void computeBounds ( Painter eo1, ObjectHandle	handle, int xTarget, int yTarget,
																		Insets2	bu)
		{
		eo1.getAdapter ().printRadioButton ( eo1.cellPainter, xTarget, yTarget,
								label, selected);
		}
// *************************************************************
	public short getType ()
		{
		return 12;
		}
// *************************************************************
	int	readProperties ( SheetRecordReader in)							throws Exception
		{
		if (	isTextMode ( in)
			&&	in.inProgress)	return 0;

		// In a formula context the whole record is read by readRecord instead of the field layout
		// below.
		if ( isFormulaContext ( in))
			return readRecord ( in);
	
		int r1 = super.readProperties ( in);

		// 44 fixed bytes, the tail and two text fields precede the label. A nonzero word marks the
		// button as selected.
		in.skip ( 44);
		readObjectTail ( in);
		skipText ( in);
		skipText ( in);
		label = readOptionalString ( in);
		selected = ( in.readUShort () != 0);
		return r1;
		}
// =============================================================
	public void setSelected ( boolean state)				throws F1Exception
		{
		acquireLock ();
		try
			{
			ObjectGroup gr1 = getFormulaSet ();
			// Only selecting touches siblings. The nested calls pass false, so they never recurse
			// further.
			if (	state
				&&	( gr1 != null))
				{
				for (	int i = 0;
							i < gr1.getNumObjects ();
							i++)
					{
					GRObject ei1 = gr1.getObject ( i);
					if (	( ei1.getType () == 12)
						&&	(ei1 != this))
						((RadioButtonObject)ei1).setSelected ( false);
					}
				}
			// The base state is set only after the siblings are cleared, so at most one button is
			// selected when the linked cell is updated.
			super.setSelected ( state);
			if ( gr1 != null)
				gr1.updateLinkedCell ();
			}
		finally
			{
			releaseLock ();
			}
		}

// =============================================================
	}
