package com.grid.mvc;

/**
 * Takes the changes to be listed for undo.
 */
public interface UndoSupport {
   public void addEdit(Undoable undoable);
}
