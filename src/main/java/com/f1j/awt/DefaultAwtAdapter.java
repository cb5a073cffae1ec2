package com.f1j.awt;

/**
 * Default adapter for AWT version of the classlib.
 */
public class DefaultAwtAdapter
    extends Adapter
{
}
