/*
 * Exposes a RandomAccessFile as a seekable SeekableHandle. The position comes from the file
 * pointer, and flush and finish do nothing.
 */
package com.f1j.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SeekableFile extends RandomAccessFile implements SeekableHandle
{
    public SeekableFile(File file, String mode) throws IOException
    {
        super(file, mode);
    }
    
    public void flush(){}

    public void finish(){}

    public long getPosition() throws Exception 
    { 
        return this.getFilePointer(); 
    }

    public boolean isSeekable() 
    { 
        return true; 
    }
}
