package com.f1j.spreadsheet;

/**
 * Slots are indexed by a key's low byte and start at -1.
 */
class ByteLookupTable
{
  byte[] hi = new byte[256];
  byte[] lo = new byte[256];

  ByteLookupTable()
  {
    for (int i = 0; i < 256; i++)
      hi[i] = lo[i] = -1;
  }

  final void put(short key, int value)
  {
    hi[key & 0xff] = (byte)(key >> 8);
    lo[key & 0xff] = (byte)value;
  }
}
