package com.zenvarix.util;

/**
 * A list of locale objects found by their locale ids, and by object type where the cache holds
 * several kinds. The capacity only sizes the list; it grows as objects are added.
 */
public class LocaleObjCache {
  private LocaleObj[] items;
  private int count;

  public LocaleObjCache(int capacity) {
    // A capacity of 0 or less gives 4 slots, so doubling in add never stays at 0.
    items = new LocaleObj[capacity > 0 ? capacity : 4];
  }

  /**
   * No duplicate check: a second object with the same type and ids is stored, and lookups keep
   * returning the first.
   */
  public synchronized void add(LocaleObj obj) {
    if (count == items.length) {
      LocaleObj[] larger = new LocaleObj[count * 2];
      System.arraycopy(items, 0, larger, 0, count);
      items = larger;
    }
    items[count++] = obj;
  }

  /** Finds an object of any type with these locale ids. */
  public synchronized LocaleObj get(int lcidFormat, int lcidUI) {
    // Returns the first match of any type, so it only fits a cache that holds a single kind.
    for (int i = 0; i < count; i++) {
      LocaleObj obj = items[i];
      if (obj.m_lcidFormat == lcidFormat && obj.m_lcidUI == lcidUI) {
        return obj;
      }
    }
    return null;
  }

  public synchronized LocaleObj get(int objType, int lcidFormat, int lcidUI) {
    for (int i = 0; i < count; i++) {
      LocaleObj obj = items[i];
      if (obj.m_nObjType == objType && obj.m_lcidFormat == lcidFormat && obj.m_lcidUI == lcidUI) {
        return obj;
      }
    }
    return null;
  }
}
