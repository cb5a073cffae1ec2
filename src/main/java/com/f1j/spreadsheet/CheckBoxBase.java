/*
 * Keeps a checkbox's label and selected state in step with an optional linked cell (cellType,
 * cellRow, cellCol) and with the UI controls attached through links. Every setter funnels into
 * applySelected, which writes the new state to the linked cell when it differs, marks
 * selectedChanged, queues a GUI update and notifies the book. Later, refresh pushes only the
 * flagged changes to each control and clears the flags. prepareUpdate reads the cell back without
 * writing it again, and readRecord/writeHeader and loadFormat/writeFormat carry the same fields
 * through the two serialized forms.
 */
package com.f1j.spreadsheet;

import com.f1j.ui.CheckableControl;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.CellValue;

/**
   Base class for checkbox objects.
   
 **/

public abstract class CheckBoxBase extends GRObjectBase
{

/**
 * Maps the state to 1 or 0 for getValue and writeFormat.
 */
public int getSelectedInt()
	throws F1Exception
{
	return isSelected() ? 1 : 0;
}

public String getText()
{
	return label;
}

public int getValue()
	throws F1Exception
{
	return getSelectedInt();
}

public boolean isSelected()
	throws F1Exception
{
	boolean	selected;

	// Reading happens under the lock. With a cell linked, the book is first asked to recalculate
	// if needed, so the returned field is read only after that request.
	acquireLock();
	try	{
		if (cellType != 0)	{
			sheet.m_book.recalcIfNeeded(true);
		}

		selected = this.selected;
	}
	finally	{
		releaseLock();
	}
	return selected;
}

/**
 * labelChanged is what makes refresh push the label. Assigning label directly, as loadFormat does,
 * leaves the controls unaware.
 */
public void setLabel2(String label)
{
	acquireLock();
	try	{
		this.label = label;
		this.labelChanged = true;

		queueForGUIUpdate();
	}
	finally	{
		releaseLock();
	}
}

public void setSelected(boolean selected)
	throws F1Exception
{
	applySelected(selected, true);
}

/**
 * Example: type 3 with number 0.0 gives false, type 1 with number 2.5 gives true, and any type
 * other than 1 or 3 gives true no matter what number it holds.
 */
private boolean isChecked(Cell cell) {
	if (((CellValue) cell).type == 3) {
		if (((CellValue) cell).number == 0.0) {
			return false;
		}
		return true;
	}
	if (((CellValue) cell).type == 1) {
		if (((CellValue) cell).number == 0.0) {
			return false;
		}
		return true;
	}
	return true;
}

/**
 * With apply false the cell is never written. prepareUpdate uses this to take the cell's value
 * without writing it back into the same cell.
 */
void applySelected(boolean value, boolean apply)
	throws F1Exception
{
	acquireLock();
	try	{
		if (cellType != 0 && apply) {
			Cell cell = sheet.getCell(cellRow, cellCol);
			// The cell is written only when it is missing, has type 0, or reads as the opposite
			// state. This avoids rewriting a cell that already agrees.
			if ((cell == null) || (((CellValue) cell).type == 0) || (value != isChecked(cell))) {
				sheet.setLogical(cellRow, cellCol, value);
			}
		}

		// Flags, the GUI queue and the book notification fire only on a real change, so setting
		// the same value twice notifies once.
		if (this.selected != value)	{
			this.selected = value;
			this.selectedChanged = true;

			queueForGUIUpdate();

			sheet.m_book.objectChanged(this);
		}
	}
	finally	{
		releaseLock();
	}
}

/**
 * Any nonzero int selects: 5 and -1 both give true.
 */
public void setSelectedFromInt(int selection)
	throws F1Exception
{
	setSelected(selection != 0);
}

public void setText(String text)
{
	setLabel2(text);
}

public void setValue(int option)
	throws F1Exception
{
	setSelectedFromInt(option);
}

public String toString()
{
	return super.toString();
}

public CheckBoxBase(SheetImpl sheet)
{
	super(sheet);
}

/**
	Copies fields from specified object. Used by method <code>createCopy</code>.

@param obj                                                  object to copy from
@param info                                                 used internally
@throws F1Exception
 */
void copyFieldsFrom(GRObject obj, CopyInfo info)
  throws F1Exception
{
  super.copyFieldsFrom(obj, info);

  // The copy goes through the setters, so it is flagged for the GUI. If the base copy left a cell
  // linked, the source's state is also written into that cell.
  CheckBoxBase srcObject = (CheckBoxBase) obj;
  setLabel2(srcObject.label);
  setSelected(srcObject.selected);
}

void prepareUpdate() throws F1Exception {
	super.prepareUpdate();

	// Only a cell that exists and has a type other than 0 overrides the field. Otherwise the
	// current state stands.
	if (cellType != 0) {
		Cell cell = sheet.getCell(cellRow, cellCol);

		if ((cell != null) && (((CellValue) cell).type != 0)) {
			applySelected(isChecked(cell), false);
		}
	}
}

/**
 * Walks the link chain and sets only what changed. The flags are cleared in finally, so a control
 * that throws does not cause the same change to be pushed again.
 */
protected void refresh()
{
	acquireLock();
	try	{
	    ObjectHandle handle;

		for (handle = links; handle != null; handle = handle.nextLink) {
            CheckableControl checkLink = (CheckableControl)handle.component;
			if (labelChanged)
				checkLink.setLabel(label);

			if (selectedChanged)
				checkLink.setSelected(selected);
		}
	}
	finally	{
		labelChanged = false;
		selectedChanged = false;

		releaseLock();
	}
}

void onLinkAttached(ObjectHandle link)
	throws F1Exception
{
	// The control's state is adopted only when the controller's endEdit call returns true.
	if (link.sheetView.view.getController().endEdit(true, false))
		setSelected(((CheckableControl) link.component).isSelected());
}

/**
 * Example: flags 0x8001 gives cellType 1 and selected, while 0x4000 gives cellType 2 and not
 * selected. Any nonzero bit in the low 14 bits counts as selected.
 */
int readRecord(SheetRecordReader br)
	throws Exception
{
	int	len = super.readProperties(br);
	int	szLabel = br.readUShort();
	int	flags = br.readUShort();

	if ((flags & 0x8000) != 0) {
		cellType = 1;
    }
	else if ((flags & 0x4000) != 0) {
		cellType = 2;
    }
	else {
		cellType = 0;
    }
	
	selected = ((flags & 0x3FFF) != 0);

	if (cellType != 0)	{
		cellRow = br.readUShort();
		cellCol = br.readColumn();
    }
	else {
		// With no link, four bytes are skipped, matching the two shorts writeHeader always writes
		// for row and column.
		br.skip(4);
    }
	br.skip(len);

	// A length of 0 leaves label unchanged rather than clearing it.
	if (szLabel != 0) {
		label = br.readString(szLabel);    	
    }
	
	readFields(br, false);
	return len;
}

protected boolean writeHeader(BiffWriter bw)
	throws Exception
{
	// The record is written only in a formula context and only when the base header succeeds.
	// Otherwise false tells the caller nothing was written.
	if (isFormulaContext(bw)) {
	    short szLabel;
	
		if (!super.writeHeader(bw))	{
			return false;
	    }
	
		szLabel = (short) ((label != null) ? bw.encodeString(label) : 0);
		bw.writeShort(szLabel);
	
		int flags = 0;
		
		switch (cellType) {
		case 1:
			flags = 0x8000;
			break;
		case 2:
			flags = 0x4000;
			break;
		}
		// Only bit 0 carries the state, which readRecord accepts because it tests the whole low 14
		// bits.
		flags |= (selected ? 0x0001 : 0x0000);
		bw.writeShort((short) flags);
		bw.writeShort((short) cellRow);
		bw.writeShort((short) cellCol);
		if (szLabel > 0) {
			bw.writeStringBody();
		}
	
		writeFields(bw, false);
		return true;
	    }
	return false;
}

protected void loadFormat(ObjectWriter writer)
{
	// The object is updated before and after applying the stored keys. Key 1011 sets the label
	// field directly, key 1019 goes through setSelectedFromInt, and any failure is swallowed.
	if (!shouldSaveFormat(writer)) return;

	acquireLock();
	try {
		update(true);
		super.loadFormat(writer);

		if (hasFormatKey(writer, (short) 1011))
			label = writer.getLabel();
		if (hasFormatKey(writer, (short) 1019))
			setSelectedFromInt(writer.getValue());
		update(true);
	}
	catch (Throwable oe) {}
	finally {
		releaseLock();
	}
}

protected void writeFormat(ObjectWriter writer)
{
	super.writeFormat(writer);

	writer.setLabel(label);

	try {
		// If reading the state throws, the label is still written but the value is not.
		writer.setValue(getSelectedInt());
	}
	catch (Throwable oe) {}
}

/**
 * label and selected are shared with subclasses, which paint and build controls from them.
 */
protected String label;
private boolean labelChanged = false;
private boolean selectedChanged = false;

protected boolean selected;
}
