package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.DataRangeSink;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;
import com.f1j.xml.dom.DomDocumentHandle;
import com.f1j.xml.dom.DomSourceHandle;

import java.io.InputStream;
import java.io.Reader;

/**
 * Handler that refreshes data ranges from XML.
 */
public class XML extends Handler {

  /**
   * Stays null when XML support could not be loaded; every refresh then throws F1Exception 58.
   */
  private XmlRefresher loader;


  /**
   * Constructor.
   */
  public XML() {
    try {
      // Any Throwable is absorbed here so constructing the handler never fails; the failure
      // surfaces only on refresh.
      loader = (XmlRefresher) Obj.getMapperInstance((short) 50, new Object[0]);
    } catch (Throwable t) {
      loader = null;
    }
  }

  /**
   * Refreshes from XML.
   * @param dom DOM to obtain XML from.
   * @param writer XmlQuery destination.
   * @param dataRanges DataRanges.
   * @throws F1Exception if XML is not supported.
   */
  public void refresh(DomSourceHandle dom, DataRangeSink writer, DataRange[] dataRanges) throws Exception {
    if (loader != null) {

      // dom must be a DomDocumentHandle. Its document is passed in directly, so no parsing takes
      // place.
      loader.parse(writer, null, null, ((DomDocumentHandle) dom).getDocument(), dataRanges);
    }
    else throw new F1Exception((short) 58);
  }

  /**
   * Refreshes from XML.
   * @param stream Stream to obtain XML from.
   * @param writer XmlQuery destination.
   * @param dataRanges DataRanges.
   * @throws F1Exception if XML is not supported.
   */
  public void refresh(InputStream stream, DataRangeSink writer, DataRange[] dataRanges) throws Exception {
    if (loader != null)
      loader.parse(writer, stream, null, null, dataRanges);
    else throw new F1Exception((short) 58);
  }

  /**
   * Refreshes from XML.
   * @param reader Reader to obtain XML from.
   * @param writer XmlQuery destination.
   * @param dataRanges DataRanges.
   * @throws F1Exception if XML is not supported.
   */
  public void refresh(Reader reader, DataRangeSink writer, DataRange[] dataRanges) throws Exception {
    if (loader != null)
      loader.parse(writer, null, reader, null, dataRanges);
    else throw new F1Exception((short) 58);
  }
}
