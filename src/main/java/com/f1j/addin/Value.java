package com.f1j.addin;

/**
 * A value as an add-in function sees it: an argument handed in through FuncContext.
 */
public interface Value {
}
