package com.f1j.io;

import com.zenvarix.util.Obj;

/**
 * Holds bytes in memory as one seekable source and sink. Built over a sink, it keeps what is
 * written and hands it all to that sink at finish. Built over a source that cannot seek, it holds
 * the bytes already read from that source followed by the rest of it.
 */
public class MemoryBuffer extends Obj implements SeekableHandle
{
    /**
     * Only the first size bytes of data are content. Bytes past size are always zero, and position
     * never passes size.
     */
    private byte[] data;
    private int size;
    private int position;
    private ByteSink target;

    public MemoryBuffer()
    {
        data = new byte[1024];
    }

    /**
     * Reads the given bytes; the array is used as it is, not copied.
     */
    public MemoryBuffer(byte[] bytes)
    {
        // Writes that fit in the array change the caller's bytes. A write that grows it moves on
        // to a new array.
        data = bytes;
        size = bytes.length;
    }

    /**
     * The first prefixLength bytes of prefix, then everything left in the source.
     */
    public MemoryBuffer(byte[] prefix, int prefixLength, RandomAccessSource rest) throws Exception
    {
        this();
        write(prefix, 0, prefixLength);
        byte[] chunk = new byte[4096];
        int n;
        // Copies until the source gives 0 or -1.
        while ((n = rest.read(chunk, 0, chunk.length)) > 0)
            write(chunk, 0, n);
        // Rewinds so that reads start at the first prefix byte.
        position = 0;
    }

    public MemoryBuffer(ByteSink sink)
    {
        this();
        target = sink;
    }

    public int read()
    {
        if (position >= size)
            return -1;
        return data[position++] & 0xFF;
    }

    public int read(byte[] buf, int off, int len)
    {
        int n = size - position;
        if (n <= 0)
            return len == 0 ? 0 : -1;
        if (n > len)
            n = len;
        System.arraycopy(data, position, buf, off, n);
        position += n;
        return n;
    }

    public void write(byte[] buf, int off, int len)
    {
        int end = position + len;
        if (end > data.length)
        {
            // Grows to at least double the size, or to end if a write is larger. Only the first
            // size bytes are copied, so the rest of the new array is zero.
            byte[] grown = new byte[Math.max(end, data.length * 2)];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        System.arraycopy(buf, off, data, position, len);
        position = end;
        if (end > size)
            size = end;
    }

    public void seek(long pos)
    {
        if (pos > size)
        {
            // Seeking past the end extends the data with zeros, as a file does on the next write.
            int end = (int) pos;
            // Bytes past size are already zero, so raising size alone makes the gap read as zeros.
            if (end > data.length)
            {
                byte[] grown = new byte[Math.max(end, data.length * 2)];
                System.arraycopy(data, 0, grown, 0, size);
                data = grown;
            }
            size = end;
        }
        position = (int) pos;
    }

    public long getPosition()
    {
        return position;
    }

    public long length()
    {
        return size;
    }

    public boolean isSeekable()
    {
        return true;
    }

    public void flush()
    {
    }

    /**
     * Hands the whole content to the sink this buffer was built over, if any.
     */
    public void finish() throws Exception
    {
        if (target != null)
        {
            // The sink gets all bytes in one call, here only; flush passes nothing on.
            target.write(data, 0, size);
            target.finish();
        }
    }

    public void close()
    {
    }

    /**
     * A copy of exactly size bytes, so later writes do not change it.
     */
    public byte[] toByteArray()
    {
        byte[] bytes = new byte[size];
        System.arraycopy(data, 0, bytes, 0, size);
        return bytes;
    }
}
