/*
 * A read-only indexed view of child nodes: getLength counts them, item fetches one.
 */
package com.f1j.xml.dom;

public interface XmlNodeList
{
    public int getLength();

    public XmlNode item(int index);
}
