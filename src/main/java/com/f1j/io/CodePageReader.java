package com.f1j.io;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.Locale;

/**
 * Reads the text of a byte source in a code page. open converts the whole source; read then hands
 * out its characters and returns char 0 at the end.
 */
public class CodePageReader extends CharCursor
{
    private BaseFormat text = new BaseFormat();
    private int index;

    /**
     * Code page 0 is 1252, as in text export (SheetImpl.exportRange): text without a byte order mark
     * is 8-bit text. A byte order mark at the start is not part of the text.
     */
    public void open(RandomAccessSource source, short codePage) throws Exception
    {
        // Reads the whole source into memory, from its current position to the end, with nothing
        // before it.
        byte[] data = new MemoryBuffer(new byte[0], 0, source).toByteArray();
        String charset = null;
        if (codePage == 0)
        {
            // A UTF-8 byte order mark. Java's UTF-8 decoder keeps it as U+FEFF, which reset then
            // skips.
            if (data.length >= 3 && data[0] == (byte) 0xEF && data[1] == (byte) 0xBB && data[2] == (byte) 0xBF)
                charset = "UTF-8";
            else if (data.length >= 2 && ((data[0] == (byte) 0xFF && data[1] == (byte) 0xFE) || (data[0] == (byte) 0xFE && data[1] == (byte) 0xFF)))
                charset = "UTF-16";
            else
                codePage = 1252;
        }
        if (charset != null)
        {
            text.chars = new String(data, charset).toCharArray();
            text.length = text.chars.length;
        }
        else
            Locale.s_localeInfoFactory.getTextConverter(codePage).toUnicode(text, data, 0, data.length);
        reset();
    }

    public char read()
    {
        if (index < text.length)
            return text.chars[index++];
        return (char) 0;
    }

    public void reset()
    {
        // Skips a leading U+FEFF from any decoder, so callers never see a byte order mark as text.
        index = text.length > 0 && text.chars[0] == '\uFEFF' ? 1 : 0;
    }
}
