/*
 * Supplies empty DOM documents through the JAXP parser API, wrapped in DomDocumentHandle. The
 * constructor confirms JAXP can be loaded and keeps one DocumentBuilderFactory, throwing an
 * F1Exception if either step fails. Each createDocument call then makes a new builder from that
 * shared factory.
 */
package com.f1j.xml.parsers;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;
import com.f1j.xml.dom.DomDocumentHandle;
import com.f1j.xml.dom.DomSourceHandle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

public class JaxpDocumentFactory extends Obj implements DocumentFactory
{
    // instance vars
    private DocumentBuilderFactory builderFactory;


    public JaxpDocumentFactory() throws F1Exception
    {               
        // figure out if JAXP is around   
        try
        {                
            // Loading the class by name lets a missing JAXP be reported as an F1Exception before
            // the factory lookup runs.
            Class.forName("javax.xml.parsers.DocumentBuilderFactory") ;
        }
        catch (ClassNotFoundException e)
        {         
            throw new F1Exception((short) 75); 
        } 
        
        try
        {   
            builderFactory = DocumentBuilderFactory.newInstance();             
        }
        catch (FactoryConfigurationError e)
        {     
            throw new F1Exception((short) 75); 
        }
    }
    
    
    public DomSourceHandle createDocument()
    {
        DocumentBuilder builder = null ;      
        try 
        { 
            // A new builder is made on every call. A configuration failure returns null instead of
            // throwing, so callers must check the result.
            builder = builderFactory.newDocumentBuilder() ;
            
            return new DomDocumentHandle( builder.newDocument() ) ;
        }
        catch (ParserConfigurationException e) 
        { 
            // no document builder available for this configuration
            return null ;
        }
    }
}
