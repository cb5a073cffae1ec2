/*
 * Turns XML into data ranges through a CellRefreshContext. The constructor loads the JAXP and DOM
 * classes by name and throws F1Exception if that fails; parse then takes a ready Document or
 * builds one from a stream or reader, gives the context the ranges and the document, and calls
 * load.
 */
package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.CellRefreshContext;
import com.f1j.data.adapter.DataRangeSink;
import com.zenvarix.util.F1Exception;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Parses XML into data ranges. The constructor fails when the
 * platform's XML parser classes are not available.
 */
public class XmlRefresher {

  /**
   * Constructor.
   */
  public XmlRefresher() throws F1Exception {
   
    try {
      Class.forName("org.xml.sax.InputSource");
      Class.forName("org.w3c.dom.Document");
      Class.forName("javax.xml.parsers.DocumentBuilder");
      Class.forName("javax.xml.parsers.DocumentBuilderFactory");
      Class.forName("javax.xml.parsers.FactoryConfigurationError");
      Class.forName("javax.xml.parsers.ParserConfigurationException");

    } catch (Exception ex) {
      throw new F1Exception((short) 58);
    }
  }

  void parse(DataRangeSink writer, java.io.InputStream stream, Reader reader,
    Document doc, DataRange[] dataRanges) throws Exception {

    InputSource inputSource = null;

    // A stream is used in preference to a reader when both are given.
    if (stream != null) {
      inputSource = new InputSource(stream);
    } else if (reader != null) {
      inputSource = new InputSource(reader);
    }

    // Any writer that is not a CellRefreshContext ends in F1Exception without parsing.
    if (writer instanceof CellRefreshContext) {

      try {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        // external entities resolve to empty content
        builder.setEntityResolver(new EntityResolver() {
          public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
          }
        });

        // A Document passed in is used as is, and any stream or reader is then left unread.
        if (doc == null) {
          doc = builder.parse(inputSource);
        }

        CellRefreshContext ctx = (CellRefreshContext) writer;

        ctx.setDataRanges(dataRanges);
        ctx.setDocument(doc);
        ctx.load();
      } catch (FactoryConfigurationError fce) {
        throw new F1Exception((short) 1);
      } catch (ParserConfigurationException pce) {
        throw new F1Exception((short) 1);
      }
    }
    else throw new F1Exception((short) 58);
  }
}
