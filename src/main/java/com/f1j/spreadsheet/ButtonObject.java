/*
 * Represents a push-button drawing object on a sheet: a caption, horizontal and vertical alignment
 * codes, and default and cancel flags. writeHeader packs the alignments and flags into one
 * grbitBtn word and readProperties unpacks it, so both must keep the same bit layout and field
 * order. Caption changes go through setText under the object lock and queue a GUI update; refresh
 * then pushes the caption to every linked LabelControl view. writeFormat and loadFormat move the
 * same properties to and from an ObjectWriter.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.Adapter;
import com.f1j.paint.Insets2;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.LabelControl;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;

public class ButtonObject extends GRShapeObject
{
String			text;
/**
 * Alignment codes read from a stream are masked to three bits, so they range from 0 to 7.
 */
short		hAlign = 2, vAlign = 2;
boolean			isDefault;
boolean			isCancel;

// -------------------------------------------------------------
public ButtonObject ( SheetImpl	g1)
	{
	super ( g1);
	}
// =============================================================
	void onLinkAttached ( ObjectHandle fe1)
		{
		// Attaching a view link reports this button as clicked to the controller of the view that
		// owns the handle.
		fe1.sheetView.view.getController ().notifyObjectClicked ( this);
		}
// =============================================================
	GRObject createCopy ( SheetImpl g1,
									CopyInfo	ci1) throws F1Exception
		{
		GRObject fb1 = new ButtonObject ( g1);
		fb1.copyFieldsFrom ( this, ci1);
		return fb1;
		}
// =============================================================
	void copyFieldsFrom ( GRObject fb1,
							CopyInfo	ai1)
		throws F1Exception
		{
		super.copyFieldsFrom ( fb1, ai1);
		ButtonObject bu1 = (ButtonObject)fb1;

		// setText is used instead of a plain assignment so the copy also queues its own GUI update
		// under its lock.
		setText ( bu1.text);
		hAlign = bu1.hAlign;
		vAlign = bu1.vAlign;
		isDefault = bu1.isDefault;
		isCancel = bu1.isCancel;
		}
// *************************************************************
	TextAreaView createLightweightComponent ( Adapter	pf1)
		{
		LabelControl bn1 = pf1.createButton ();
		bn1.setLabel ( text);
		return bn1;
		}
// *************************************************************
	void computeBounds ( Painter eo1, ObjectHandle	handle, int xTarget, int yTarget,
																		Insets2	bu)
		{
		// Draws only the caption, at the target point, through the adapter's button printer; the
		// handle and insets are not consulted.
		eo1.getAdapter ().printButton ( eo1.cellPainter, xTarget, yTarget,
								text);
		}
// *************************************************************
		protected void writeFormat ( ObjectWriter cw1)
		{
		super.writeFormat ( cw1);

		cw1.setButtonText ( text);
		cw1.setDefaultButton ( isDefault);
		cw1.setCancelButton ( isCancel);
		// A failure in either alignment setter is discarded; the text and the default and cancel
		// flags have already been written by then.
		try
			{
			cw1.setHorizontalAlignment ( hAlign);
			cw1.setVerticalAlignment ( (int) vAlign);
			}
		catch (Throwable t1)
			{	}
		}
// =============================================================
	public String getText ()				{ return text; }
		
// *************************************************************
	public short getType ()
		{
		return 7;
		}
// =============================================================
	protected int readProperties ( SheetRecordReader	in)							throws Exception
		{
		// In text mode, while a read is already in progress, nothing is consumed and 0 is
		// returned.
		if (	isTextMode ( in)
			&&	in.inProgress)	return 0;

		int r1 = super.readProperties ( in);

		// Field order mirrors writeHeader: text word, 2 bytes, cbText, a word, 2 bytes, grbitBtn,
		// a word, 12 bytes, then the common tail.
		int offText = in.readUShort ();
		in.skip ( 2);
		int cbText = in.readUShort ();		// string length
		in.readUShort ();
		in.skip ( 2);
		int grbitBtn = in.readUShort ();		// bits
		in.readUShort ();
		in.skip ( 12);
		readObjectTail ( in);
		
		// When cbText is 0, text keeps its previous value. Otherwise the string is read and its
		// cbText bytes of padding are skipped.
		if ( cbText > 0)
			{
			text = in.readString ( offText);
			in.skip ( cbText);
			}
		
		// Bits 1-3 are horizontal and bits 4-6 vertical alignment; bit 0x80 marks the default
		// button and 0x200 the cancel button, matching writeHeader.
		hAlign = (short)((grbitBtn >> 1) & 7);
		// Example: grbitBtn 0xA4 gives hAlign (0x52 & 7) = 2 and vAlign (0xA & 7) = 2; bit 0x80 is
		// set, so isDefault is true, and bit 0x200 is clear, so isCancel is false.
		vAlign = (short)((grbitBtn >> 4) & 7);
		isDefault = ( (grbitBtn & 0x80) != 0);
		isCancel = ( (grbitBtn & 0x200) != 0);
		return r1;
		}
// *************************************************************
		protected void loadFormat ( ObjectWriter cw1)
		{
		// The lock is held while the properties are replaced. Each property is changed only when
		// its key is present, so a partial format leaves the others untouched.
		if ( !shouldSaveFormat ( cw1)) return;
		acquireLock ();
		try
			{
			update ( true);
			super.loadFormat ( cw1);
			if ( hasFormatKey ( cw1, (short)1011)) text = cw1.getButtonText ();
			if ( hasFormatKey ( cw1, (short)1012)) hAlign = (short)cw1.getHorizontalAlignment ();
			if ( hasFormatKey ( cw1, (short)1013)) vAlign = (short)cw1.getVerticalAlignment ();
			if ( hasFormatKey ( cw1, (short)1014)) isDefault = cw1.isDefaultButton ();
			if ( hasFormatKey ( cw1, (short)1015)) isCancel = cw1.isCancelButton ();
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
/**
	Sets the text that appears on the button.
*/
	public void setText ( String t)
		{
		acquireLock ();
		try
			{
			text = t;
			queueForGUIUpdate ();
			}
		finally
			{
			releaseLock ();
			}
		}
// =============================================================
protected void refresh ()
	{
	acquireLock ();
	try
		{
		// Walks the linked view handles in order. The cast relies on each component being the
		// LabelControl built by createLightweightComponent.
		ObjectHandle	seek = links;
		while ( seek != null)
			{
			((LabelControl)seek.component).setLabel ( text);
			seek = seek.nextLink;
			}
		}
	finally
		{
		releaseLock ();
		}
	}
// =============================================================
protected boolean writeHeader ( BiffWriter	c1)
	throws Exception
	{
	// Outside a formula context no header is written and false is returned.
	if ( !isFormulaContext ( c1))
		return false;
	
	if ( !super.writeHeader ( c1)) return false;

	// The length comes from encodeString, which also prepares the body later written by
	// writeStringBody. A null text yields 0.
	short textLength = (short)(text == null ? 0 : c1.encodeString ( text));
	short grbitBtn = (short)((hAlign << 1) | (vAlign << 4));
	if ( isDefault)	grbitBtn |= 0x80;
	if ( isCancel)	grbitBtn |= 0x200;

	c1.writeShort ( textLength);
	c1.writeShort ( (short)0);
	// cbText is 16 padding bytes when there is text and 0 otherwise. For example, a caption "OK"
	// has a nonzero textLength, so 2 * 8 = 16.
	short cbText = (short)(2 * (	(textLength != 0)
												? 8
												: 0));
	c1.writeShort ( cbText);
	c1.writeShort ( (short)0);
	c1.writeShort ( (short)0);
	c1.writeShort ( grbitBtn);					// bits
	c1.writeShort ( (short)0);
	c1.writeZeros ( 12);

	writeTail ( c1);

	// The text and its padding follow the format data only when non-empty, as readProperties expects.
	if ( textLength != 0)
		{
		c1.writeStringBody ();
		c1.endString ();
		c1.writeZeros ( cbText);
		}
	return true;
	}
}
