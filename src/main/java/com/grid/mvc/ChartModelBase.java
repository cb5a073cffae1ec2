package com.grid.mvc;

import com.zenvarix.util.Obj;

/**
 * Base class of the models: every lock request goes to the lock of the model's group.
 */
public abstract class ChartModelBase extends Obj implements Model {
   public void getLock() {
      getGroup().getLock();
   }
   public void releaseLock() {
      getGroup().releaseLock();
   }
   public boolean hasLock() {
      return getGroup().hasLock();
   }
   public int unwindLock() {
      return getGroup().unwindLock();
   }
   public void rewindLock(int depth) {
      getGroup().rewindLock(depth);
   }
}
