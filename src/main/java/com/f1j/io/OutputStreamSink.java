/*
 * Adapts an OutputStream to ByteSink for forward-only writing. Writes and flushes go straight to
 * the stream. Position, length and seeking throw exceptions instead: getPosition throws error 12,
 * while length and seek throw a plain IOException.
 */
package com.f1j.io;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamSink extends Obj implements ByteSink
{
    private OutputStream stream;
    /**
     * Initialize an OutputStreamSink object.
     */
    public OutputStreamSink(OutputStream output)
    {
        stream = output;
    }

    public void flush() throws Exception 
    { 
        stream.flush(); 
    }

    /**
     * Finishing only flushes and never closes the stream, so closing it stays with whoever
     * supplied it.
     */
    public void finish() throws Exception
    {
        stream.flush();
    }

    public long getPosition() throws Exception 
    { 
        throw new F1Exception((short) 12); 
    }

    public boolean isSeekable() 
    { 
        return false; 
    }

    public long length() throws IOException 
    { 
        throw new IOException(); 
    }

    public void seek(long position) throws IOException 
    { 
        throw new IOException(); 
    }

    public void write(byte[] buf, int off, int len) throws IOException
    {
        stream.write(buf, off, len);
    }
}
