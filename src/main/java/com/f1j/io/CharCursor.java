package com.f1j.io;

/**
 * Hands out characters one at a time. read returns char 0 past the end, so callers stop on 0.
 */
public abstract class CharCursor
{
    /**
     * A char 0 inside the text itself looks the same as the end.
     */
    public abstract char read();

    /**
     * Returns to the first character.
     */
    public abstract void reset();
}
