/*
 * Keeps the most recently put objects in a list, newest at the front, holding no more than the
 * capacity. put and setCapacity drop objects from the tail when room runs out and record them in
 * evicted. drainEvicted hands that record over and clears it. Each successful put or setCapacity
 * call resets the record first, so callers must drain after every call to see what it pushed out.
 */
package com.zenvarix.util;

import java.util.LinkedList;

public class BoundedQueue extends Obj {
  private LinkedList store;
  private int capacity = 0;
  /**
   * Objects pushed out by the last put or setCapacity call, or null if that call pushed out none.
   */
  private Object[] evicted = null;

  /**
   * A negative capacity is rejected with code 2; zero is allowed and makes the queue keep nothing.
   */
  public BoundedQueue(int capacity) throws F1Exception {
    if (capacity < 0) {
      throw new F1Exception((short) 2);
    }
    this.store = new LinkedList();
    this.capacity = capacity;
  }

  public void clear() {
    store.clear();
  }

  /** Whether the object is held: the check its callers make before they use an entry. */
  public boolean add(Object object) {
    return store.contains(object);
  }

  public Object[] drainEvicted() {
    Object[] oldEvicted = this.evicted;

    this.evicted = null;

    return oldEvicted;
  }

  public int getCapacity() {
    return capacity;
  }

  public boolean hasEvicted() {
    if (evicted == null) return false;

    return true;
  }

  public boolean isEmpty() {
    return store.isEmpty();
  }

  public void put(Object object) throws F1Exception {
    if (object == null) {
      throw new F1Exception((short) 2);
    }

    evicted = null;

    // With capacity 0 nothing is stored and nothing is evicted.
    if (capacity == 0) {
      return;
    }

    // An object already held is taken out and reinserted at the front, so the size stays the same
    // and nothing is evicted.
    int i = store.indexOf(object);

    if (i != -1) {
      object = store.remove(i);
    } else if (store.size() == capacity) {
      // The tail holds the least recently put object.
      Object o = store.removeLast();

      evicted = new Object[1];
      evicted[0] = o;
    }

    store.add(0, object);
  }

  public void setCapacity(int capacity) throws F1Exception {
    if (capacity < 0) {
      throw new F1Exception((short) 2);
    }

    this.capacity = capacity;
    this.evicted = null;

    if (this.capacity < store.size()) {
      if (this.capacity == 0) {
        this.evicted = store.toArray();
        store.clear();
        return;
      }

      // Removed objects fill the array from its end backwards, keeping front-to-back order: size 5
      // and capacity 2 give length 3, filled at indexes 2, 1, 0.
      evicted = new Object[store.size() - this.capacity];

      while (store.size() > this.capacity) {
        Object o = store.removeLast();
        evicted[store.size() - this.capacity] = o;
      }
    }
  }

  /**
   * The result lists the newest object first.
   */
  public Object[] fillArray(Object[] array) {
    return store.toArray(array);
  }
}
