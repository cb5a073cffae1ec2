package com.f1j.spreadsheet;

import com.zenvarix.util.ObjArray;

/**
 * The pictures of a drawing group's blip store, in file order; drawing objects name a picture by
 * its position here.
 */
class FillStyleList extends ObjArray
{
  /**
   * Takes the store's instance, which counts its entries, and makes room for them.
   */
  void setInstance(int instance)
  {
    // Makes room for instance entries; the pictures are added after this.
    ensureCapacity(instance);
  }
}
