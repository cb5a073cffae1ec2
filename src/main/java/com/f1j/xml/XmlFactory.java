package com.f1j.xml;

import com.f1j.xml.parsers.DocumentFactory;
import com.f1j.xml.parsers.JaxpDocumentFactory;
import com.f1j.xml.xslt.JaxpXmlTransformer;
import com.f1j.xml.xslt.XmlTransformer;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

/**
 * Makes the XML document factory and the XSLT transformer, both over JAXP.
 */
public class XmlFactory extends Obj
{
    public XmlTransformer createTransformer() throws F1Exception
    {
        return new JaxpXmlTransformer();
    }

    public DocumentFactory createDocumentFactory() throws F1Exception
    {
        return new JaxpDocumentFactory();
    }
}
