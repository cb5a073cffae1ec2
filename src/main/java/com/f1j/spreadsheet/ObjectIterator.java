package com.f1j.spreadsheet;

/**
 * Walks the drawing objects of a collection from head to tail; current is the object reached.
 */
class ObjectIterator
{
  ObjectCollection objects;
  GRObject current;

  ObjectIterator(ObjectCollection objects)
  {
    this.objects = objects;
  }

  boolean first()
  {
    current = objects.head;
    return current != null;
  }

  /**
   * Call only after first or moveNext returned true; with current null this throws.
   */
  boolean moveNext()
  {
    current = current.nextObject;
    return current != null;
  }
}
