package com.f1j.spreadsheet;

import com.zenvarix.util.BitReader;

/**
 * Walks records with 8-byte headers inside a window of a BitReader. enter goes into a container's body
 * and leave comes out of it, at most 32 levels deep.
 */
public final class RecordStream implements Marker
{
  BitReader data;
  public short recordId;
  public int length;
  public int version;
  public int instance;
  public boolean isContainer;
  int end;
  int start;
  short typeStack[] = new short[32];
  int lengthStack[] = new int[32];
  int versionStack[] = new int[32];
  int instanceStack[] = new int[32];
  boolean containerStack[] = new boolean[32];
  int endStack[] = new int[32];
  int startStack[] = new int[32];
  int depth;
  boolean ended = false;

  public RecordStream(BitReader reader)
  {
    this(reader, reader.getPosition(), 0x7fffffff - reader.getPosition());
  }

  public RecordStream(BitReader reader, int offset, int size)
  {
    data = reader;
    data.seek(offset);
    end = offset + size;
    start = offset;
    recordId = 0;
    length = 0;
    ended = false;
  }

  public boolean next()
  {
    if (start + 8 > end)
      return false;
    // Skips the previous record's body, then limits reading to the next 8-byte header.
    data.seek(start += length);
    data.setLimit(start += 8);
    if (data.remaining() < 8)
    {
      return false;
    } else
    {
      // low 4 bits hold the version, the rest the instance
      int header = data.readInt(2);
      version = header & 0xf;
      instance = header >>> 4;
      recordId = (short)data.readInt(2);
      length = data.readInt(4);
      // A body that runs past the window end stops iteration.
      if (start + length > end)
        return false;
      data.setLimit(start + length);
      if (data.remaining() < length)
        return false;
      // Version 15 marks a container whose body holds further records.
      isContainer = version == 15;
      return true;
    }
  }

  void leave()
  {
    depth--;
    recordId = typeStack[depth];
    length = lengthStack[depth];
    version = versionStack[depth];
    instance = instanceStack[depth];
    isContainer = containerStack[depth];
    end = endStack[depth];
    start = startStack[depth];
    data.setLimit(start + length);
  }

  void enter()
  {
    typeStack[depth] = recordId;
    lengthStack[depth] = length;
    versionStack[depth] = version;
    instanceStack[depth] = instance;
    containerStack[depth] = isContainer;
    endStack[depth] = end;
    startStack[depth] = start;
    depth++;
    // The window narrows to the current record's body. length 0 makes the next next start at
    // its first byte.
    end = start + length;
    data.setLimit(end);
    start = data.getPosition();
    length = 0;
    recordId = 0;
  }
}
