package com.zenvarix.util;

/**
 * An item that lists share and that records files refer to by number: fonts, styles, validation
 * rules, external book links and the sheets and names they hold. It counts its references, knows
 * its number in the file being written, where its copy went, and whether a sweep found it used.
 */
public class SourceBaseObj extends Obj {
  /**
   * release does not stop at zero; isPending needs the count above zero, so a count of 0 or below
   * never reads as pending.
   */
  private int refCount;
  /**
   * -1 means not numbered; isWritable and isPending test only its sign.
   */
  private int index = -1;
  private int mappedIndex = -1;
  boolean used;

  public int addRef() {
    return ++refCount;
  }

  public int release() {
    return --refCount;
  }

  /**
   * Items of this kind live in lists that books share (fonts, validation rules), so a change is
   * made on a copy that is then added to or found in the list. A kind of item that can be private
   * to one owner overrides this.
   */
  public boolean isShared() {
    return true;
  }

  /**
   * Takes the value of other; the reference count, number and marks stay. Each kind of item
   * copies its own fields.
   */
  public void copyFrom(Obj other) {
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public int getMappedIndex() {
    return mappedIndex;
  }

  public void setMappedIndex(int mappedIndex) {
    this.mappedIndex = mappedIndex;
  }

  public boolean hasMappedIndex() {
    // 0 is a real place; only a negative value, such as the -1 that resetState sets, means none.
    return mappedIndex >= 0;
  }

  /**
   * Marks it used and records its place in the list that found it.
   */
  public void mark(int index) {
    used = true;
    // Also numbers the item, so after this it is writable and no longer pending.
    this.index = index;
  }

  public void markUsed() {
    used = true;
  }

  public boolean isInUse() {
    return used;
  }

  public boolean isUnused() {
    return !used;
  }

  /**
   * Referred to since the last reset but not numbered yet.
   */
  public boolean isPending() {
    return refCount > 0 && index < 0;
  }

  /**
   * Numbered, so it is written.
   */
  public boolean isWritable() {
    return index >= 0;
  }

  /**
   * Forgets the references, the number, the copy place and the used mark.
   */
  public void resetState() {
    // Without this, a number from an earlier pass would keep isWritable true.
    refCount = 0;
    index = -1;
    mappedIndex = -1;
    used = false;
  }
}
