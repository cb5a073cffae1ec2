/*
 * Gives a wrapped org.w3c.dom Document the DomSourceHandle role: the inherited node field holds
 * the document itself, and the elements and text nodes it creates come back wrapped as new DomNode
 * objects.
 */
package com.f1j.xml.dom;

import org.w3c.dom.Document;

/**
 * An org.w3c.dom document as a DomSourceHandle.
 */
public class DomDocumentHandle extends DomNode implements DomSourceHandle
{
    public DomDocumentHandle(Document document)
    {
        super(document);
    }

    public Document getDocument()
    {
        return (Document) node;
    }

    public XmlElement createElement(String tagName)
    {
        return new DomNode(getDocument().createElement(tagName));
    }

    public XmlNode createTextNode(String text)
    {
        return new DomNode(getDocument().createTextNode(text));
    }
}
