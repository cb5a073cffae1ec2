package com.f1j.io;

import com.f1j.cipher.DataSink;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

public class TeeSink extends Obj implements ByteSink
{
    ByteSink sink;
    DataSink observer;
    boolean copyBuffer;
    byte[] buffer;      // temporary buffer for encoded data

    public TeeSink(ByteSink output, DataSink sink)
    {
        this(output, sink, false);
    }

    /**
     * With copyData true, the observer works on the caller's own array, so the caller's data is
     * changed by the write.
     */
    public TeeSink(ByteSink output, DataSink sink, boolean copyData)
    {
        this.sink = output;
        observer = sink;
        copyBuffer = copyData;
        if (!copyBuffer)
            buffer = new byte[128];   // growable buffer for encoded output
    }

    public void flush() throws Exception 
    { 
        sink.flush(); 
    }

    public void finish() throws Exception
    {
        sink.finish();
    }

    public long getPosition() throws Exception 
    { 
        return sink.getPosition(); 
    }

    public boolean isSeekable() 
    { 
        return false; 
    }

    public long length() throws Exception 
    { 
        return sink.length(); 
    }

    public void seek(long position) throws Exception 
    { 
        throw new F1Exception((short) 12); 
    }

    public void write(byte[] buf, int off, int len) throws Exception
    {
        byte[] src = buf;

        // If we can't modify the source data directly, make a copy so we
        // leave the source unchanged.
        if (!copyBuffer)
        {
            if (buffer.length < len)
                buffer = new byte[len + 128];  // expand buffer for larger data
            System.arraycopy(src, off, buffer, 0, len);
            // The data now starts at index 0 of buffer, so off must follow it.
            off = 0;
            src = buffer;
        }
        // encode output in place
        observer.encrypt(src, off, off + len);
        // The sink receives the bytes only after the observer has processed them.
        sink.write(src, off, len);
    }
}
