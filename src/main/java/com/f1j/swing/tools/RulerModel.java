package com.f1j.swing.tools;

import java.util.Arrays;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * The ticks of a column ruler: a sorted set of column positions. Listeners are told of every
 * change.
 */
public class RulerModel {
  /**
   * Kept sorted and free of duplicates, since contains and remove rely on binary search.
   */
  private int[] values = new int[0];
  private final EventListenerList listeners = new EventListenerList();

  public RulerModel() {
  }

  public RulerModel(int[] values) {
    setValues(values);
  }

  public void addChangeListener(ChangeListener listener) {
    listeners.add(ChangeListener.class, listener);
  }

  public boolean contains(int value) {
    return Arrays.binarySearch(values, value) >= 0;
  }

  public void add(int value) {
    if (!contains(value)) {
      // Each change makes a new array, so a copy handed out earlier never changes.
      int[] more = Arrays.copyOf(values, values.length + 1);
      more[values.length] = value;
      Arrays.sort(more);
      values = more;
      fireChanged();
    }
  }

  public void remove(int value) {
    int at = Arrays.binarySearch(values, value);
    if (at >= 0) {
      int[] fewer = new int[values.length - 1];
      System.arraycopy(values, 0, fewer, 0, at);
      System.arraycopy(values, at + 1, fewer, at, fewer.length - at);
      values = fewer;
      fireChanged();
    }
  }

  /**
   * Adds a tick at a position without one and removes the tick at a position with one.
   */
  public void setValue(int value) {
    if (contains(value)) {
      remove(value);
    } else {
      add(value);
    }
  }

  public int[] getValues() {
    // A copy, so callers cannot disturb the sort order.
    return values.clone();
  }

  public void setValues(int[] values) {
    // Copied, so later writes to the caller's array do not reach the model; it fires even when the
    // values are unchanged.
    this.values = values.clone();
    Arrays.sort(this.values);
    fireChanged();
  }

  private void fireChanged() {
    Object[] l = listeners.getListenerList();
    ChangeEvent e = new ChangeEvent(this);
    // getListenerList holds (class, listener) pairs, so l[i + 1] is the listener; listeners added
    // last are told first.
    for (int i = l.length - 2; i >= 0; i -= 2) {
      ((ChangeListener) l[i + 1]).stateChanged(e);
    }
  }
}
