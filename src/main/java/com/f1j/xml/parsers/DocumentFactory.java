/*
 * Contract for producing a new, empty DOM document wrapped in a handle.
 */
package com.f1j.xml.parsers;

import com.f1j.xml.dom.DomSourceHandle;

public interface DocumentFactory
{
    public DomSourceHandle createDocument();
}
