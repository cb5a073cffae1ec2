package com.f1j.io;

import com.f1j.cipher.DataSink;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

/**
 * Hands every byte read from the wrapped source to the observer's decrypt call before returning
 * it. Seeking is refused, so the observer sees the bytes strictly in stream order.
 */
public class TeeSource extends Obj implements RandomAccessSource
{
    RandomAccessSource source;
    DataSink observer;
    byte[] singleByte = new byte[1];

    public TeeSource(RandomAccessSource input, DataSink sink)
    {
        source = input;
        observer = sink;
    }

    public long getPosition() throws Exception 
    { 
        return source.getPosition(); 
    }

    public boolean isSeekable() 
    { 
        return false; 
    }

    public long length() throws Exception 
    { 
        return source.length(); 
    }

    public int read() throws Exception 
    {
        // A read that yields no byte means end of stream, and the observer is not called.
        if (source.read(singleByte, 0, 1) < 1)
            return -1;
        observer.decrypt(singleByte, 0, 1);
        return singleByte[0] & 0xFF;
    }

    public int read(byte[] buf, int off, int len) throws Exception 
    {
        int n = source.read(buf, off, len);
        // The observer takes an end index, off + n, not a count.
        observer.decrypt(buf, off, off + n);
        return n;
    }

    public void seek(long position) throws Exception 
    { 
        throw new F1Exception((short) 12); 
    }
}
