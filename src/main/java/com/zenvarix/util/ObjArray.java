package com.zenvarix.util;

/**
 * A growable list of Obj: items holds them, count tells how many are in use. Slots at count and
 * beyond may keep old items for reuse; callers read item i as (i >= count ? null : items[i]).
 */
public class ObjArray extends Obj {
  public Obj[] items;
  public int count;

  public ObjArray() {
    setStorage(newArray(8));
  }

  public ObjArray(int capacity) {
    // At least 1 slot, so the doubling in ensureCapacity always grows the array.
    setStorage(newArray(capacity < 1 ? 1 : capacity));
  }

  /**
   * A new items array; a list of one kind of item returns an array of that type.
   */
  protected Obj[] newArray(int size) {
    return new Obj[size];
  }

  /**
   * Takes storage as the items array; a list that keeps a typed view of it sets that here too.
   */
  protected void setStorage(Obj[] storage) {
    items = storage;
  }

  public void clear() {
    setSize(0, true);
  }

  /**
   * Makes room for n items in all.
   */
  public void ensureCapacity(int n) {
    if (n > items.length) {
      // Doubles, or jumps straight to n when that is more: 8 slots with n 9 give 16, with n 40
      // give 40.
      int size = items.length * 2;
      Obj[] grown = newArray(n > size ? n : size);
      // Only the first count items move, so old items parked beyond the count are lost on growth.
      System.arraycopy(items, 0, grown, 0, count);
      setStorage(grown);
    }
  }

  /**
   * Sets the count to n. With clear, the slots between the old and the new count are emptied, so
   * a grown list reads null there; without it, old items left beyond the count come back.
   */
  public void setSize(int n, boolean clear) {
    ensureCapacity(n);
    if (clear) {
      // Empties from the lower to the higher of the old and new counts. Going from 5 to 3 clears
      // slots 3 and 4, and so does going from 3 to 5.
      for (int i = n < count ? n : count, end = n < count ? count : n; i < end; i++) {
        items[i] = null;
      }
    }
    count = n;
  }

  /**
   * Appends item and returns its index.
   */
  public int add(Obj item) {
    ensureCapacity(count + 1);
    items[count] = item;
    return count++;
  }

  /**
   * Opens n empty slots at pos, moving the items from pos on up.
   */
  public void insertSlots(int pos, int n) {
    ensureCapacity(count + n);
    // pos must lie in 0..count. The opened slots are nulled rather than left holding the moved
    // items.
    System.arraycopy(items, pos, items, pos + n, count - pos);
    for (int i = 0; i < n; i++) {
      items[pos + i] = null;
    }
    count += n;
  }

  /**
   * Removes n items from pos on, moving the later ones down.
   */
  public void remove(int pos, int n) {
    // n is cut at the end of the list, and an n of 0 or less does nothing; the freed tail slots
    // are nulled.
    if (pos + n > count) {
      n = count - pos;
    }
    if (n <= 0) {
      return;
    }
    System.arraycopy(items, pos + n, items, pos, count - pos - n);
    for (int i = count - n; i < count; i++) {
      items[i] = null;
    }
    count -= n;
  }

  /**
   * Empties the n slots from pos on without moving the others.
   */
  public void clear(int pos, int n) {
    // The count stays the same, and slots at or beyond it are left alone.
    for (int i = pos, end = Math.min(pos + n, count); i < end; i++) {
      items[i] = null;
    }
  }

  /**
   * Removes item (the same object) if it is in the list.
   */
  public void remove(Obj item) {
    int i = indexOf(item);
    if (i >= 0) {
      remove(i, 1);
    }
  }

  /**
   * The index of item (the same object), or -1.
   */
  public int indexOf(Obj item) {
    for (int i = 0; i < count; i++) {
      // Identity, not compare: an equal but different object is not found.
      if (items[i] == item) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The index of the first item that is not null, or -1.
   */
  public int getFirstIndex() {
    for (int i = 0; i < count; i++) {
      if (items[i] != null) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Drops the empty slots at the end and the room beyond the count.
   */
  public void shrink() {
    // Trailing nulls leave the count too, so a list of only nulls ends at count 0 with one slot.
    while (count > 0 && items[count - 1] == null) {
      count--;
    }
    if (items.length > count) {
      // Goes through newArray, so a typed list keeps its array type.
      Obj[] trimmed = newArray(count < 1 ? 1 : count);
      System.arraycopy(items, 0, trimmed, 0, count);
      setStorage(trimmed);
    }
  }

  /**
   * Makes the count at least n; a list already that long stays as it is.
   */
  public void ensure(int n, boolean clear) {
    if (count < n) {
      setSize(n, clear);
    }
  }

  /**
   * The index of an item equal to item (compare gives 0), or, when there is none, of item itself
   * added at the end.
   */
  public int addOrFind(Obj item) {
    for (int i = 0; i < count; i++) {
      // Null slots are skipped, and the search is linear, so the first equal item wins.
      if (items[i] != null && items[i].compare(item) == 0) {
        return i;
      }
    }
    return add(item);
  }

  /**
   * The stored item equal to item, which is added when there is none.
   */
  public Obj intern(Obj item) {
    int index = addOrFind(item); // an add may grow items: read it after
    return items[index];
  }

  /**
   * The item of this list that stands for item, an item of source (the same list of another
   * book): an equal item found here, or a copy of item added. The source item remembers the place
   * until clearFlags, so later items that refer to it translate at once.
   */
  public Obj translate(ObjArray source, Obj item, CopyInfo info) throws F1Exception {
    if (item == null) {
      return null;
    }
    // A source item already translated goes straight to its recorded place, with no new clone.
    if (item instanceof SourceBaseObj && ((SourceBaseObj) item).hasMappedIndex()) {
      return items[((SourceBaseObj) item).getMappedIndex()];
    }
    Obj copy = item.clone(info);
    // When an equal item is found, the clone is dropped and the found item returned. A null clone
    // adds item itself, shared by both lists.
    int index = addOrFind(copy != null ? copy : item);
    // The index points into this list, so a source item maps into one target list until clearFlags
    // or detach clears it.
    if (item instanceof SourceBaseObj) {
      ((SourceBaseObj) item).setMappedIndex(index);
    }
    return items[index];
  }

  /**
   * Gives this list an items array of its own before it is changed, and forgets where its items
   * were translated to (translate), so a new copy into another book maps them afresh.
   */
  public void detach() {
    for (int i = 0; i < count; i++) {
      if (items[i] instanceof SourceBaseObj) ((SourceBaseObj) items[i]).setMappedIndex(-1);
    }
    // The same length as before, but only the first count items are copied.
    Obj[] own = newArray(items.length);
    System.arraycopy(items, 0, own, 0, count);
    setStorage(own);
  }

  /**
   * Makes this list hold the items of other, the same objects in the same order.
   */
  public void copy(Obj other, CopyInfo info) throws F1Exception {
    ObjArray source = (ObjArray) other;
    // The same objects, not clones; slots beyond the new count are emptied.
    setSize(source.count, true);
    System.arraycopy(source.items, 0, items, 0, source.count);
  }

  /**
   * A list of the same class holding a clone of each item, made by cloneItem.
   */
  public Obj clone(CopyInfo info) throws F1Exception {
    ObjArray copy;
    try {
      // Needs an accessible no-argument constructor; a list class without one is cloned as a plain
      // ObjArray.
      copy = (ObjArray) getClass().newInstance();
    } catch (Exception e) {
      copy = new ObjArray();
    }
    copy.setSize(count, true);
    for (int i = 0; i < count; i++) {
      Obj item = items[i];
      if (item instanceof SourceBaseObj) {
        // Calls the new list's cloneItem, so the list class decides how its items are cloned. Null
        // items stay null.
        copy.items[i] = copy.cloneItem((SourceBaseObj) item, info);
      } else if (item != null) {
        copy.items[i] = item.clone(info);
      }
    }
    return copy;
  }

  /**
   * The clone of one item for clone(CopyInfo).
   */
  public Obj cloneItem(SourceBaseObj item, CopyInfo info) throws F1Exception {
    return item.clone(info);
  }

  /**
   * Clears the used marks of the items from index from on.
   */
  public void clearUsedFrom(int from) {
    for (int i = from; i < count; i++) {
      if (items[i] instanceof SourceBaseObj) {
        ((SourceBaseObj) items[i]).used = false;
      }
    }
  }

  /**
   * Only SourceBaseObj items count; other items and nulls never make this true.
   */
  public boolean hasUnusedFrom(int from) {
    for (int i = from; i < count; i++) {
      if (items[i] instanceof SourceBaseObj && !((SourceBaseObj) items[i]).used) {
        return true;
      }
    }
    return false;
  }

  /**
   * Removes the items from index from on that are not marked used, and numbers the items that
   * stay by their new places.
   */
  public void removeUnusedFrom(int from) {
    int to = from;
    for (int i = from; i < count; i++) {
      Obj item = items[i];
      // Only unused SourceBaseObj items go; nulls and other items stay, in their order.
      if (item instanceof SourceBaseObj && !((SourceBaseObj) item).used) {
        continue;
      }
      items[to++] = item;
    }
    // Nulls the freed tail. With from 2, [a, b, c, d] with c unused becomes [a, b, d], and d takes
    // index 2.
    setSize(to, true);
    for (int i = from; i < count; i++) {
      if (items[i] instanceof SourceBaseObj) {
        ((SourceBaseObj) items[i]).setIndex(i);
      }
    }
  }

  /**
   * Clears the used marks and the recorded clone places of all items.
   */
  public void clearFlags() {
    for (int i = 0; i < count; i++) {
      if (items[i] instanceof SourceBaseObj) {
        SourceBaseObj item = (SourceBaseObj) items[i];
        item.used = false;
        // With the mapped index cleared, the next translate clones the item again.
        item.setMappedIndex(-1);
      }
    }
  }

  /**
   * Puts each item back in the state it has before a pass that counts and numbers references.
   */
  public void resetStates() {
    for (int i = 0; i < count; i++) {
      if (items[i] instanceof SourceBaseObj) {
        ((SourceBaseObj) items[i]).resetState();
      }
    }
  }
}
