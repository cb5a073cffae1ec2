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
        byte[] data = new MemoryBuffer(new byte[0], 0, source).toByteArray();
        if (codePage == 0)
            codePage = 1252;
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
        index = text.length > 0 && text.chars[0] == '\uFEFF' ? 1 : 0;
    }
}
