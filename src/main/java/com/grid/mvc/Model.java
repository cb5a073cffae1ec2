package com.grid.mvc;

import com.zenvarix.util.Group;

/**
 * The model behind a view: a workbook or a chart. Views lock it through these methods before they
 * read it; the lock is the one of the model's group.
 */
public interface Model {
   public Group getGroup();
   /**
    * There is one lock per group: locking a model locks its group.
    */
   public void getLock();
   public void releaseLock();
   public boolean hasLock();
   public int unwindLock();
   public void rewindLock(int depth);
}
