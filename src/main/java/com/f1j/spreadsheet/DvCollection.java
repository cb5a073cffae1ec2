/*
 * Stores FillStyle items, each with its owner set to this collection. Equal items are shared by
 * reference count: addOrFind returns the index of an equal stored item, releases the item passed
 * in and adds a reference to the stored one.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.SourceBaseObj;

public class DvCollection extends ObjArray
{

  public int add(Obj obj)
  {
    ((FillStyle)obj).owner = this;
    return super.add(obj);
  }

  public Obj cloneItem(SourceBaseObj item, CopyInfo info)
    throws F1Exception
  {
    FillStyle clone = (FillStyle)super.cloneItem(item, info);
    clone.owner = this;
    return clone;
  }

  public int addOrFind(SourceBaseObj item)
  {
    int i = super.addOrFind(item);
    Obj obj = items[i];
    if (obj == item)
    {
      ((FillStyle)item).owner = this;
    } else
    {
      // an equal item is already stored; share it instead
      ((FillStyle)item).release();
      ((FillStyle)obj).addRef();
    }
    return i;
  }

  public void removeItem(FillStyle style)
  {
    // Searches from the end and nulls only the first slot holding this exact object; count is left
    // unchanged.
    for (int i = count; i-- > 0;)
    {
      if (style != items[i])
        continue;
      style.owner = null;
      items[i] = null;
      break;
    }
  }
}
