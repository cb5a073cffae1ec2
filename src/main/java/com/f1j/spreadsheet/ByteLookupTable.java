/*
 * Stores, for the low byte of a short key, that key's high byte and a value byte, with -1 marking
 * empty slots.
 */
package com.f1j.spreadsheet;

class ByteLookupTable
{
  byte[] highBytes = new byte[256];
  byte[] lowBytes = new byte[256];

  ByteLookupTable()
  {
    for (int i = 0; i < 256; i++)
      highBytes[i] = lowBytes[i] = -1;
  }

  final void put(short key, int value)
  {
    highBytes[key & 0xff] = (byte)(key >> 8);
    lowBytes[key & 0xff] = (byte)value;
  }
}
