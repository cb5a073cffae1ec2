/*
 * Runs XSLT transformations through the JAXP transform API. The input comes from a DOM document
 * handle and the output goes to a stream. The constructor confirms JAXP can be loaded and keeps
 * one TransformerFactory. Each transform call wraps its arguments as JAXP Source and Result
 * objects and builds a new Transformer from that factory. Failures are thrown as F1Exception with
 * a numeric code.
 */
package com.f1j.xml.xslt;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;
import com.f1j.xml.dom.DomDocumentHandle;
import com.f1j.xml.dom.DomSourceHandle;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class JaxpXmlTransformer extends Obj implements XmlTransformer
{
    // Instance vars
    private TransformerFactory transformerFactory ;
    
    
    public JaxpXmlTransformer() throws F1Exception
    {
        // figure out if JAXP is around   
        try
        {                
            Class.forName("javax.xml.transform.TransformerFactory") ;
        }
        catch (ClassNotFoundException e)
        {         
            throw new F1Exception((short) 58); 
        } 
        
        
        // see if the configuration is ok
        try
        {   
            // The two configuration errors map to different codes. The transform-specific one
            // reuses the code of the missing-class case above.
            transformerFactory = TransformerFactory.newInstance() ;             
        }
        catch (FactoryConfigurationError e)   
        {
            throw new F1Exception((short) 1);
        }
        catch(TransformerFactoryConfigurationError f)
        {   
            throw new F1Exception((short) 58);
        }
    }
    
    public void transform(DomSourceHandle source, InputStream xsl, OutputStream dest) throws F1Exception
    {
        // The source must be a DomDocumentHandle, or this cast throws a ClassCastException. A null
        // source fails on the next line with a NullPointerException.
        DomDocumentHandle inHandle = (DomDocumentHandle) source ;
        Document doc = inHandle.getDocument() ;
        // Null arguments are passed on as null rather than wrapped.
        doTransform(doc != null ? new DOMSource(doc) : null, 
                    xsl != null ? new StreamSource(xsl) : null, 
                    dest != null ? new StreamResult(dest) : null) ;
    }
    
    
    private void doTransform(Source source, Source stylesheet, Result dest) throws F1Exception
    {
        try
        {
            Transformer transformer = null ;
            
            // With no stylesheet, the no-argument newTransformer gives an identity transform,
            // which copies the source to the result unchanged.
            if(stylesheet == null)
            {
               transformer = transformerFactory.newTransformer() ;
            }
            else
            {
               transformer = transformerFactory.newTransformer(stylesheet) ;
            }
            transformer.transform(source, dest) ;
        }
        catch (TransformerException e) 
        { 
            // The cause is dropped, so every transformation failure reports the same code.
            throw new F1Exception((short) 61) ;
        }
    }
}
