/*
 * Callbacks for GR object listeners: reset, setting, inserting and committing cell text, and
 * objects being added or removed.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.BaseFormat;

public interface GRObjectListener extends Constants
{
    public void reset();


    public boolean setCellText(BaseFormat cell, boolean isTextMode);


    public boolean insertText(String text, int offset);


    public void onObjectAdded(GRObject object);


    public void onObjectRemoved(GRObject object);


    public boolean commitText(BaseFormat cell, boolean canNotify);
}
