package com.f1j.io;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Reads the text of a byte source in a Windows code page. open decodes the whole source; read
 * then hands out its characters and returns char 0 at the end.
 */
public class CodePageReader extends CharCursor
{
    private char[] text = new char[0];
    private int length;
    private int index;

    /**
     * Code page 0 is the ANSI default, 1252; a byte order mark at the start chooses UTF-16 or
     * UTF-8 instead, and is not part of the text.
     */
    public void open(RandomAccessSource source, short codePage) throws Exception
    {
        MemoryBuffer bytes = new MemoryBuffer(new byte[0], 0, source);
        byte[] data = bytes.toByteArray();
        int cp = codePage & 0xFFFF;
        if (cp == 0)
        {
            cp = 1252;
            if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE)
                cp = 1200;
            else if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF)
                cp = 1201;
            else if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF)
                cp = 65001;
        }
        CharBuffer chars = charsetFor(cp).newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .decode(ByteBuffer.wrap(data));
        text = new char[chars.remaining()];
        chars.get(text);
        length = text.length;
        reset();
    }

    public char read()
    {
        if (index < length)
            return text[index++];
        return (char) 0;
    }

    public void reset()
    {
        index = length > 0 && text[0] == '\uFEFF' ? 1 : 0;
    }

    static Charset charsetFor(int codePage)
    {
        switch (codePage)
        {
        case 1200:
            return Charset.forName("UTF-16LE");
        case 1201:
            return Charset.forName("UTF-16BE");
        case 65001:
            return Charset.forName("UTF-8");
        case 20127:
            return Charset.forName("US-ASCII");
        case 28591:
            return Charset.forName("ISO-8859-1");
        }
        String[] names = { "windows-" + codePage, "x-windows-" + codePage, "Cp" + codePage, "x-IBM" + codePage };
        for (int i = 0; i < names.length; i++)
        {
            try
            {
                return Charset.forName(names[i]);
            }
            catch (Exception e)
            {
                // try the next name
            }
        }
        return Charset.forName("windows-1252");
    }
}
