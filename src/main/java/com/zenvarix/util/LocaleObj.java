package com.zenvarix.util;

/**
 * Base of the objects that depend on a locale (weight tables, locale infos, resources, format
 * tokens). Each kind of object takes an object type from getNextObjType, so caches can hold
 * several kinds side by side and find one by type and locale ids.
 */
public abstract class LocaleObj extends Obj {
  /**
   * Types start at 1, so 0 never names a kind.
   */
  private static int s_nNextObjType;

  public int m_nObjType;
  public int m_lcidFormat;
  public int m_lcidUI;

  protected LocaleObj(int objType, int lcidFormat, int lcidUI) {
    m_nObjType = objType;
    m_lcidFormat = lcidFormat;
    m_lcidUI = lcidUI;
  }

  /**
   * Synchronized so two kinds never draw the same type. Types depend on the order of first calls,
   * so they can differ between runs.
   */
  public static synchronized int getNextObjType() {
    return ++s_nNextObjType;
  }
}
