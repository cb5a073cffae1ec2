package com.f1j.io;

/**
 * Subclass of CharCursor that retrieves successive chars from a contiguous 
 * sequence of characters in a String.  The sequence is made available using 
 * a String object supplied to the StringCharReader constructor.
 */
public class StringCharReader extends CharCursor
{
    private String text;
    private int index;
    private int length;

    /**
     * Initialize the reader with a String object.
     */
    public StringCharReader(String s)
    {
        text = s;
        index = 0;
        // The length is taken once, and a null string fails here.
        length = s.length();
    }

    public char read()
    {
        if (index < length)
            return text.charAt(index++);
        // Past the end, every call returns char 0 and the index stays put, so callers stop on 0.
        return (char)0;
    }

    /**
     * Return reader to the beginning of the string.
     */
    public void reset() { index = 0; }
}
