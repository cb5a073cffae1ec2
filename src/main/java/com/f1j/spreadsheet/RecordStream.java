package com.f1j.spreadsheet;

import com.zenvarix.util.BitReader;

/**
 * Walks records with 8-byte headers inside a window of a BitReader. push enters a container's body
 * and pop leaves it, at most 32 levels deep.
 */
public final class RecordStream implements Marker
{
  BitReader stream;
  public short type;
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
    this(reader, reader.getPosition(), 0x7fffffff);
  }

  public RecordStream(BitReader reader, int offset, int size)
  {
    stream = reader;
    stream.seek(offset);
    end = offset + size;
    start = offset;
    type = 0;
    length = 0;
    ended = false;
  }

  public boolean nextRecord()
  {
    if (start + 8 > end)
      return false;
    // Skips the previous record's body, then limits reading to the next 8-byte header.
    stream.seek(start += length);
    stream.setLimit(start += 8);
    if (stream.remaining() < 8)
    {
      return false;
    } else
    {
      // low 4 bits hold the version, the rest the instance
      int header = stream.readInt(2);
      version = header & 0xf;
      instance = header >>> 4;
      type = (short)stream.readInt(2);
      length = stream.readInt(4);
      // A body that runs past the window end stops iteration.
      if (start + length > end)
        return false;
      stream.setLimit(start + length);
      if (stream.remaining() < length)
        return false;
      // Version 15 marks a container whose body holds further records.
      isContainer = version == 15;
      return true;
    }
  }

  void pop()
  {
    depth--;
    type = typeStack[depth];
    length = lengthStack[depth];
    version = versionStack[depth];
    instance = instanceStack[depth];
    isContainer = containerStack[depth];
    end = endStack[depth];
    start = startStack[depth];
    stream.setLimit(start + length);
  }

  void push()
  {
    typeStack[depth] = type;
    lengthStack[depth] = length;
    versionStack[depth] = version;
    instanceStack[depth] = instance;
    containerStack[depth] = isContainer;
    endStack[depth] = end;
    startStack[depth] = start;
    depth++;
    // The window narrows to the current record's body. length 0 makes the next nextRecord start at
    // its first byte.
    end = start + length;
    stream.setLimit(end);
    start = stream.getPosition();
    length = 0;
    type = 0;
  }
}
