package com.f1j.io;

/**
 * One seekable object that is read and written, such as a file or a stream of a storage.
 */
public interface SeekableHandle extends RandomAccessSource, ByteSink
{
    public void close() throws Exception;
}
