package com.f1j.io;

/**
 * A source of bytes that can be read in order and, when isSeekable is true, repositioned.
 */
public interface RandomAccessSource
{
    /**
     * Returns the next byte, 0 to 255, or -1 at the end of the data.
     */
    public int read() throws Exception;

    /**
     * Reads up to len bytes and returns their count, or -1 at the end of the data.
     */
    public int read(byte[] buf, int off, int len) throws Exception;

    public void seek(long position) throws Exception;

    public long getPosition() throws Exception;

    public long length() throws Exception;

    public boolean isSeekable();
}
