/*
 * Undo manager whose edits are FrameUndoableEdits, each tied to an internal frame, so one frame's
 * history can be dropped.
 */
package com.f1j.swing.tools;

import javax.swing.JInternalFrame;
import javax.swing.undo.UndoManager;

public class FrameUndoManager extends UndoManager
{
  public void removeEditsFor( JInternalFrame frame)
  {
    //find all edits for this frame, and (silently) discard them
    for( int i = 0; i < edits.size(); i++) {
      FrameUndoableEdit curEdit = (FrameUndoableEdit)edits.elementAt( i);
        if (curEdit.getFrame() == frame) {
            trimEdits( i, i);
            // Steps back because trimEdits shifted the following edits down into slot i.
            i--;
        }
    }
  }

  public synchronized String getRedoName()
  {
    return this.isInProgress() && this.canRedo()? editToBeRedone().getPresentationName(): null;
  }

  public synchronized String getUndoName()
  {
    return this.isInProgress() && this.canUndo()? editToBeUndone().getPresentationName(): null;
  }
}
