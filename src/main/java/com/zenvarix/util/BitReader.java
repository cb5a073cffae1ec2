/*
 * A growable byte buffer with one cursor shared by reads and writes, a limit that bounds reads,
 * and a byte order used by the multi-byte integer methods; the order is little-endian unless
 * useBigEndian is called. A write past the array's end grows it through resize, which also moves
 * the limit to the new size. compressTail and inflate replace bytes in place with their deflated
 * or inflated form, and the CRC methods checksum ranges around the cursor.
 */
package com.zenvarix.util;

import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class BitReader
{

  private byte data[];
  
  private int position;
  
  /**
   * End of the readable bytes; reads, seek and skip throw once the cursor would pass it, and
   * setLimit clamps it to the array length.
   */
  private int limit;
  
  /**
   * Step, in bytes, added to the array size until a write fits: with 10 bytes, the cursor at 9, a
   * 4-byte write and growth 8, the new size is 18.
   */
  private int growth;
  
  private boolean littleEndian;

  public BitReader(int initialSize, int growFactor)
  {
    littleEndian = true;
    data = new byte[initialSize];
    growth = growFactor;
    position = 0;
    limit = initialSize;
  }

  public BitReader(byte bytes[], int growFactor)
  {
    littleEndian = true;
    data = bytes;
    growth = growFactor;
    position = 0;
    limit = bytes.length;
  }

  public int remaining()
  {
    return limit - position;
  }

  // Replaces the last length bytes before the current position with their deflated form.
  public void compressTail(int length)
    throws Exception
  {
    Deflater def = new Deflater(9);
    // Rewinds so the compressed bytes are written over the raw ones; the cursor ends just after
    // them, and any raw bytes beyond that stay in the array.
    position -= length;
    def.setInput(data, position, length);
    def.finish();
    byte out[] = new byte[length + 64];
    int o = 0;
    while(!def.finished())
    {
      int sz = def.deflate(out, o, out.length - o);
      o += sz;
      if(!def.finished())
      {
        byte t[] = new byte[out.length + 64];
        System.arraycopy(out, 0, t, 0, o);
        out = t;
      }
    }

    writeBytes(out, 0, o);
  }

  public byte[] getData()
  {
    return data;
  }

  /**
   * A negative length checksums the bytes just before the cursor: with the cursor at 20 and length
   * -4, the CRC covers offsets 16 to 19.
   */
  public long checksumAt(int length)
  {
    if(length < 0)
      return crc32(position + length, -length);
    else
      return crc32(position, length);
  }

  public long crc32(int offset, int length)
  {
    CRC32 crc = new CRC32();
    crc.update(data, offset, length);
    return crc.getValue();
  }

  public int getPosition()
  {
    return position;
  }

  public void inflate(int initialSize)
    throws Exception
  {
    Inflater inf = new Inflater();
    inf.setInput(data, 0, data.length - position);
    byte out[] = new byte[initialSize];
    // The output grows by initialSize while inflation is unfinished; on finish it is trimmed to
    // the exact size and becomes the whole buffer with the cursor at 0, and running out of input
    // first throws.
    for(int o = 0; !inf.needsInput();)
    {
      int sz = inf.inflate(out, o, out.length - o);
      o += sz;
      if(!inf.finished())
      {
        byte t[] = new byte[out.length + initialSize];
        System.arraycopy(out, 0, t, 0, o);
        out = t;
      } else
      {
        if(o == out.length)
          data = out;
        else
        {
          byte t[] = new byte[o];
          System.arraycopy(out, 0, t, 0, o);
          data = t;
        }
        limit = o;
        position = 0;
        return;
      }
    }

    throw new Exception();
  }

  /**
   * Gives rdr a new array of exactly length bytes, filled from this reader's cursor, which
   * advances by length; rdr takes this byte order but keeps its own growth.
   */
  public void copyTo(BitReader rdr, int length)
  {
    rdr.data = new byte[length];
    rdr.position = 0;
    rdr.limit = length;
    rdr.littleEndian = littleEndian;
    readBytes(rdr.data, length);
  }

  public int readInt(int size)
  {
    int r = 0;
    if(littleEndian)
    {
      // Little-endian puts the first byte lowest: bytes 34 12 with size 2 give 0x1234, and the
      // big-endian branch reads them as 0x3412.
      for(int i = 0; i < size; i++)
        r |= (data[position++] & 0xff) << i * 8;

    } else
    {
      int i = size;
      while(i-- > 0) 
        r |= (data[position++] & 0xff) << i * 8;
    }
    if(position > limit)
      throw new ArrayIndexOutOfBoundsException();
    else
      return r;
  }

  public void readBytes(byte b[], int len)
  {
    System.arraycopy(data, position, b, 0, len);
    position += len;
    if(position > limit)
      throw new ArrayIndexOutOfBoundsException();
  }

  public void readBytesAt(byte b[], int offset, int len)
  {
    System.arraycopy(data, position, b, offset, len);
    position += len;
    if(position > limit)
      throw new ArrayIndexOutOfBoundsException();
  }

  public void seek(int pos)
  {
    if(pos > limit)
      throw new ArrayIndexOutOfBoundsException();
    else
      position = pos;
  }

  public void useBigEndian()
  {
    littleEndian = false;
  }

  public void setLimit(int pos)
  {
    limit = data.length >= pos ? pos : data.length;
  }

  public void resize(int to)
  {
    byte t[] = new byte[to];
    System.arraycopy(data, 0, t, 0, data.length < to ? data.length : to);
    data = t;
    if(position > to)
      position = to;
    limit = to;
  }

  public void skip(int to)
  {
    if((position += to) > limit)
      throw new ArrayIndexOutOfBoundsException();
    else
      return;
  }

  public void writeInt(int i, int size)
  {
    if(position + size > data.length)
    {
      int next;
      for(next = data.length; position + size > next; next += growth) ;
      resize(next);
    }
    if(littleEndian)
    {
      for(int j = 0; j < size; j++)
        data[position++] = (byte)(i >> j * 8 & 0xff);

    } else
    {
      int j = size;
      while(j-- > 0) 
        data[position++] = (byte)(i >> j * 8 & 0xff);
    }
  }

  public void writeBuffer(BitReader wb, int offset, int length)
  {
    writeBytes(wb.data, offset, length);
  }

  public void writeBytes(byte bytes[], int offset, int length)
  {
    if(position + length > data.length)
    {
      int next;
      for(next = data.length; position + length > next; next += growth) ;
      resize(next);
    }
    System.arraycopy(bytes, offset, data, position, length);
    position += length;
  }
}
