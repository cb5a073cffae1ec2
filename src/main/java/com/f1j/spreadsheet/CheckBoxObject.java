/*
 * A concrete checkbox with type code 102. It paints itself through the adapter's printCheckBox,
 * builds a UI control seeded with the current label and state, and copies through copyFieldsFrom.
 * Reading takes one of three paths depending on the reader's mode.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.Adapter;
import com.f1j.paint.Insets2;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.CheckableControl;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;

/**
   Class representing a checkbox object.
   
 **/

public class CheckBoxObject extends CheckBoxBase
{

public short getType()
{
	return 102;
}

public CheckBoxObject(SheetImpl sheet) {
	super(sheet);
}

/**
	Creates a copy for object.

@param sheet                                                target spreadsheet
@param info                                                 used internally
@return                                                     object copy object
@throws F1Exception                                         internally used
 */
GRObject createCopy(SheetImpl sheet, CopyInfo info)
  throws F1Exception
{
  GRObject obj = new CheckBoxObject(sheet);
  obj.copyFieldsFrom(this, info);
  return obj;
}

void computeBounds(Painter p, ObjectHandle handle, int w, int h, Insets2 insets)
{
	// The state is passed as 1 or 0 and the label as is.
	p.getAdapter().printCheckBox(p.cellPainter, w, h, label, selected ? 1 : 0);
}

TextAreaView createLightweightComponent(Adapter host)
{
	CheckableControl checkBox = 
		host.createCheckBox();

	checkBox.setLabel(label);
	checkBox.setSelected(selected);
	return checkBox;
}

int readProperties(SheetRecordReader br)
	throws Exception
{
	int	len;

    // Returns 0 without reading while a text-mode read is in progress. In a formula context the
    // shared record layout is read instead.
    if (isTextMode(br) && br.inProgress) {
    	return 0;
    }
	else if (isFormulaContext(br))
		return readRecord(br);

	len = super.readProperties(br);
	// Here 32 bytes, the object tail and two texts are passed over. The label then comes from an
	// optional string, and any nonzero ushort after it selects.
	br.skip(32);
	readObjectTail(br);
	skipText(br);
	skipText(br);
	label = readOptionalString(br);
    int value = br.readUShort();
    selected = (value != 0);
	return len;
}

}
