/*
 * Wraps one org.w3c.dom node behind the XmlElement interface, delegating each call to the wrapped
 * node.
 */
package com.f1j.xml.dom;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps a node of an org.w3c.dom document.
 */
public class DomNode implements XmlElement
{
    protected Node node;

    public DomNode(Node node)
    {
        this.node = node;
    }

    public Node getNode()
    {
        return node;
    }

    public XmlNode appendChild(XmlNode child)
    {
        // The child is cast to DomNode to reach its DOM node, so a child from any other XmlNode
        // implementation throws ClassCastException.
        node.appendChild(((DomNode) child).node);
        return child;
    }

    public XmlNodeList getChildNodes()
    {
        final NodeList list = node.getChildNodes();
        // The returned list reads the live DOM NodeList, and each item call wraps a fresh DomNode,
        // so two calls for one index give distinct wrappers.
        return new XmlNodeList()
        {
            public int getLength()
            {
                return list.getLength();
            }

            public XmlNode item(int index)
            {
                Node item = list.item(index);
                return item == null ? null : new DomNode(item);
            }
        };
    }

    public String getAttribute(String name)
    {
        // Checking hasAttribute first makes an absent attribute return null rather than the DOM's
        // own result for a missing one.
        if (node instanceof Element && ((Element) node).hasAttribute(name))
            return ((Element) node).getAttribute(name);
        return null;
    }

    /**
     * A node that is not an Element throws ClassCastException here.
     */
    public void setAttribute(String name, String value)
    {
        ((Element) node).setAttribute(name, value);
    }

    public void setAttribute(String name, int value)
    {
        setAttribute(name, String.valueOf(value));
    }

    public void setAttribute(String name, boolean value)
    {
        setAttribute(name, String.valueOf(value));
    }
}
