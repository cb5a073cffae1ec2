package com.zenvarix.util;

/**
 * Something a Group holds, such as a book; the group tells it when it joins or leaves.
 */
public interface GroupMember {
  void setGroup(Group group);
}
