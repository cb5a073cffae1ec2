package com.f1j.xml.dom;

/**
 * An XML document: the root to which elements are appended, and the maker of its nodes.
 */
public interface DomSourceHandle extends XmlNode
{
    /**
     * Nodes made here stay detached until passed to appendChild.
     */
    public XmlElement createElement(String tagName);

    public XmlNode createTextNode(String text);
}
