package com.grid.mvc;

import com.zenvarix.util.F1Exception;

/**
 * A recorded change that can be taken back and done again.
 */
public interface Undoable {
   public void undo() throws F1Exception;
   public void redo() throws F1Exception;
   public void dispose();
   public String getDescription();
}
