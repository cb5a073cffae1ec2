/*
 * Contract for applying an XSL stylesheet stream to a DOM source handle and writing the result to
 * a stream.
 */
package com.f1j.xml.xslt;

import com.zenvarix.util.F1Exception;
import com.f1j.xml.dom.DomSourceHandle;

import java.io.InputStream;
import java.io.OutputStream;

public interface XmlTransformer
{
    public void transform(DomSourceHandle source, InputStream xsl, OutputStream dest) throws F1Exception ;
}
