package com.f1j.xml.dom;

/**
 * An element of an XML document. Numbers and booleans are stored as their text.
 */
public interface XmlElement extends XmlNode
{
    public void setAttribute(String name, String value);

    /**
     * DomNode stores 42 as "42" and true as "true".
     */
    public void setAttribute(String name, int value);

    public void setAttribute(String name, boolean value);
}
