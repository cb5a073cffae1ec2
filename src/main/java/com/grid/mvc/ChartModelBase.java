package com.grid.mvc;

import com.zenvarix.util.Group;
import com.zenvarix.util.GroupMember;
import com.zenvarix.util.ObjArray;

/**
 * Base class of the models: every lock request goes to the lock of the model's group. A model
 * is a member of its group and holds its parts (a book its sheets) as an array.
 */
public abstract class ChartModelBase extends ObjArray implements Model, GroupMember {
   /** Joins group, or a new group of its own when group is null. */
   public void attachGroup(Group group) {
      // A null group is replaced by a new one, so the model always has a group to join.
      if (group == null)
         group = new Group();
      group.add((GroupMember) this);
   }
   /** Told by the group when the model joins it, or leaves it (null). */
   public void setGroup(Group group) {
   }
   /** Leaves the model's group, which may then end. */
   public void destroy() {
      // A model without a group has nothing to leave.
      Group group = getGroup();
      if (group != null)
         group.remove((GroupMember) this);
   }
   public void getLock() {
      // Every lock call goes through getGroup(), so the model must be attached to a group first.
      getGroup().getLock();
   }
   public void releaseLock() {
      getGroup().releaseLock();
   }
   public boolean hasLock() {
      return getGroup().hasLock();
   }
   public int unwindLock() {
      // Both unwindLock and rewindLock go to the group's lock, so a depth only has meaning for
      // that group.
      return getGroup().unwindLock();
   }
   public void rewindLock(int depth) {
      getGroup().rewindLock(depth);
   }
}
