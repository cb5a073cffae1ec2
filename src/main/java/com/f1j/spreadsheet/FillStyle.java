/*
 * A reference-counted fill style that a DvCollection can own. It starts with one reference, and
 * addRef and release adjust the count. release removes the style from its owner when the count
 * reaches zero. compare returns 0 when key, category, mode, name and bytes match, and copy takes
 * those same five fields.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Guid;
import com.zenvarix.util.Obj;
import com.zenvarix.util.SourceBaseObj;

import java.io.Serializable;
import java.util.Arrays;

public class FillStyle extends SourceBaseObj
  implements Serializable
{

  int key;
  short category;
  Guid data;

  Guid extraData;
  transient int refCount;
  short mode;
  String name;
  byte bytes[];
  int offset;
  int length;
  int position;
  int size;
  int count;
  int extent;
  DvCollection owner;

  public FillStyle()
  {
    category = 0;
    data = null;
    extraData = null;
    // A new style starts with one reference, held by whoever created it.
    refCount = 1;
    mode = 0;
  }

  public int addRef()
  {
    return ++refCount;
  }

  public Obj clone(CopyInfo info)
    throws F1Exception
  {
    FillStyle style = new FillStyle();
    style.copy(this, info);
    return style;
  }

  public int compare(Obj obj, CopyInfo info)
  {
    SheetCopier copier = (SheetCopier)info;
    FillStyle other = (FillStyle)obj;
    // bytes are compared by content, so equal arrays held by different objects still match; data,
    // extraData and the position fields are not compared.
    if (key == other.key && category == other.category && mode == other.mode && name.equals(other.name) && Arrays.equals(bytes, other.bytes))
      return 0;
    else
      return 1;
  }

  public void copy(Obj obj, CopyInfo info)
    throws F1Exception
  {
    FillStyle other = (FillStyle)obj;
    key = other.key;
    category = other.category;
    mode = other.mode;
    name = other.name;
    // name and bytes end up shared with the source object, not duplicated.
    bytes = other.bytes;
  }

  public int release()
  {
    refCount--;
    // A style with no owner is never removed, whatever its count.
    if (refCount == 0 && owner != null)
      owner.removeItem(this);
    return refCount;
  }
}
