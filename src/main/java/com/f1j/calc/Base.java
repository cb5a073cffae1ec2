package com.f1j.calc;

import com.zenvarix.util.Obj;

/**
 * Reference-counted base of the engine's tokens, formulas and contexts. A pooled object with no
 * references left is unused and may be swept.
 */
public class Base extends Obj {
    public int refCount;

    /**
     * Zero or below counts as unused, so one release too many doesn't keep an object alive.
     */
    public boolean isUnused() {
        return refCount <= 0;
    }

    public void addRef() {
        refCount++;
    }

    public void release() {
        refCount--;
    }

    /**
     * All references are dropped at once, however many addRef calls were made.
     */
    public void invalidate() {
        refCount = 0;
    }
}
