/*
 * Opens or creates named files as seekable handles, and closes the store.
 */
package com.f1j.io;

public interface FileStore
{
    public void close() throws Exception;
    public SeekableHandle openFile(String name, int options) throws Exception;
    public SeekableHandle createFile(String name, int options) throws Exception;
}
