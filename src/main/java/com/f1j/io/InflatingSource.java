package com.f1j.io;

import com.zenvarix.util.F1Exception;

import java.util.zip.Inflater;

/**
 * Decompresses the wrapped source with the inherited Inflater. Only forward reading is supported;
 * position, length and seek always throw.
 */
public class InflatingSource extends Inflater implements RandomAccessSource
{
    private RandomAccessSource source;
    private byte[] inputBuffer;        // input buffer for source data
    private byte[] singleByte;        // output buffer used in read()

    public InflatingSource(RandomAccessSource s)
    {
        super();
        source = s;
        inputBuffer = new byte[1024];
        singleByte = new byte[1];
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
     * Read a single decompressed byte, or -1 at the end of the stream.
     */
    public int read() throws Exception 
    {
        if (read(singleByte, 0, 1) == 1)
            return singleByte[0] & 0xFF;
        else
            return -1;
    }

    public int read(byte[] buf, int off, int len) throws Exception 
    {
        int count = 0;
        while (true)
        {
            // Decompress into the caller's buffer; refill the input from the
            // source whenever the inflater runs dry.
            count += inflate(buf, off + count, len - count);
            // Keeps inflating until the caller's len bytes are filled or the source ends.
            if (count == len)
                break;
            // Bytes after the end of the deflate data are not read: the stream ends there.
            if (finished())
                return count > 0 ? count : -1;
            if (needsInput())
            {
                // The source is read only after the inflater has used up the previous chunk, at
                // most 1024 bytes at a time.
                int n = source.read(inputBuffer, 0, inputBuffer.length);
                if (n < 0)
                {
                    // Bytes already produced are returned first so a partial read is not lost; -1
                    // is reported only when nothing was produced.
                    if (count > 0)
                        return count;
                    else
                        return -1;        // end of stream
                }
                setInput(inputBuffer, 0, n);
            }
        }
        return count;
    }

    public void seek(long position) throws Exception 
    { 
        throw new F1Exception((short) 12); 
    }
}
