package com.f1j.xml.dom;

/**
 * A node of an XML document.
 */
public interface XmlNode
{
    /**
     * Adds child as the last child of this node and returns it.
     */
    public XmlNode appendChild(XmlNode child);

    /**
     * DomNode's list follows later changes to the children.
     */
    public XmlNodeList getChildNodes();

    /**
     * Returns the attribute's value, or null when the node is no element or has no such attribute.
     */
    public String getAttribute(String name);
}
