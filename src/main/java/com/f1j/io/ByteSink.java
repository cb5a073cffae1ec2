package com.f1j.io;

/**
 * A destination for bytes. Sinks that are seekable can be repositioned to patch bytes already
 * written.
 */
public interface ByteSink
{
    public void write(byte[] buf, int off, int len) throws Exception;

    /**
     * Pushes out any bytes held in a buffer.
     */
    public void flush() throws Exception;

    /**
     * Called once after the last write: completes the output.
     */
    public void finish() throws Exception;

    public long getPosition() throws Exception;

    public long length() throws Exception;

    /**
     * Repositions the next write so it overwrites bytes already written; meaningful only where
     * isSeekable returns true.
     */
    public void seek(long position) throws Exception;

    public boolean isSeekable();
}
