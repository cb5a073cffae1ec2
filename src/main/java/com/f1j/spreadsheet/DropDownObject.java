/*
 * A drop-down built on the list-box object, with type code 101 and autoSize switched on by the
 * constructor. It paints the currently selected item's text and fills its UI control through the
 * inherited fillControl. Hit testing first looks for a handle and then defers to the list box
 * using the attached control's size.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.Adapter;
import com.grid.mvc.MouseAction;
import com.f1j.paint.Insets2;
import com.f1j.paint.Rect;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.UiExtensionInterface;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;

/**
   Class representing a drop-down object.
   
 **/

public class DropDownObject extends ListBoxObject
{
	
public short getType()
{
	return 101;
}

public boolean isAutoSize()
	throws F1Exception
{
	return autoSize;
}

/**
 * The object is updated only when the value changes.
 */
public void setAutoSize(boolean value)
	throws F1Exception
{
	acquireLock();
	try {
		if (autoSize != value) {
			autoSize = value;
			update(true);
		}
	}
	finally {
		releaseLock();
	}
}

boolean hitTestWithHandle(Controller con, int r, int c, int k, int l, boolean flag, MouseAction mi)
{
	boolean	result = false;
	// hitType is set to 8 before any test, so it holds even when nothing is hit.
	hitType = 8;

	if (flag) {
        result = findHandleAt(con, r, c, k, l, mi);
    }

	// Reads the first link's component bounds into the reused bounds2 and passes their width and
	// height in place of the row and column arguments to the base test.
	if (!result) {
        links.component.getBounds(bounds2);
        result = super.hitTestWithHandle(con, bounds2.width, bounds2.height, k, l, flag, mi);
    }
	return result;
}

public DropDownObject(SheetImpl sheet) {
	super(sheet);
	autoSize = true;
}

GRObject createCopy(SheetImpl sheet, CopyInfo info)
  throws F1Exception
{
  GRObject obj = new DropDownObject(sheet);
  obj.copyFieldsFrom(this, info);
  return obj;
}

void computeBounds(Painter p, ObjectHandle handle, int w, int h, Insets2 insets)
{
	String text = null;
	try {
        // Any exception from getItem leaves text null, so the box is drawn without text.
        text = getItem(selectedIndex);
    } catch (Exception e) {
        ;
    }
    p.getAdapter().printDropDown(p.cellPainter, w, h, text);
}

public void loadFormat(ObjectWriter writer)
{
	if (!shouldSaveFormat(writer)) return;

	// Wraps the base load in an update before and after, under the lock, and swallows any failure.
	acquireLock();
	try {
		update(true);
		super.loadFormat(writer);
		update(true);
	}
	catch (Throwable oe) {}
	finally {
		releaseLock();
	}
}

TextAreaView createLightweightComponent(Adapter host)
{
	UiExtensionInterface dropDown = host.createDropDown();
	
	fillControl(dropDown);
	
	return dropDown;
}

/**
 * A scratch rectangle reused by each hit test to avoid allocating.
 */
Rect bounds2 = new Rect();
}
