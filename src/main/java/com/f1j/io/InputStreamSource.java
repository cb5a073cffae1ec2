package com.f1j.io;

import com.zenvarix.util.F1Exception;

import java.io.InputStream;

/**
 * A forward-only source. Position, length and seek always throw F1Exception 12, and isSeekable is
 * false.
 */
public class InputStreamSource implements RandomAccessSource
{
    private InputStream input;

    public InputStreamSource(InputStream objInput)
    {
        input = objInput;
    }

    public long getPosition() throws Exception 
    { 
        throw new F1Exception((short) 12); 
    }

    public boolean isSeekable() 
    { 
        return false; 
    }

    public long length() throws Exception 
    { 
        throw new F1Exception((short) 12); 
    }

    /**
     * A single byte passes straight through, with -1 at end of stream.
     */
    public int read() throws Exception 
    { 
        return input.read(); 
    }

    /**
     * Loops because one InputStream read may return fewer bytes than asked. A short count
     * happens only at end of stream, -1 only when nothing was read, and len 0 returns 0.
     */
    public int read(byte[] buf, int off, int len) throws Exception
    {
        int total = 0;
        while (total < len)
        {
            // Each pass asks only for the bytes still missing and stores them after those already
            // read.
            int n = input.read(buf, off + total, len - total);
            if (n < 0)
            {
                if (total > 0)
                    return total;
                else
                    return -1;        // end of stream
            }
            total += n;
        }
        return total;
    }

    public void seek(long position) throws Exception 
    { 
        throw new F1Exception((short) 12); 
    }
}
