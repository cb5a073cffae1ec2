package com.f1j.data.source;

import com.f1j.spreadsheet.BookImpl;
import com.zenvarix.util.F1Exception;
import com.f1j.xml.dom.DomDocumentHandle;
import com.f1j.xml.dom.DomSourceHandle;

import org.w3c.dom.Document;

/**
 * A <code>Source</code> class for the Document Object Model (DOM). The <code>DOM</code>
 * object holds a DOM <code>Document</code> supplied by the Java code.
 * <p>
 * The constructor selects the XML data handler and fails if the
 * <code>org.w3c.dom.Document</code> class is not available.
 *
 * @see BookImpl#getDataSourceCollection
 * @see com.f1j.data.handler.Handler
 * @see com.f1j.data.handler.XML
 */
public class DOM extends SourceImpl implements Source {
   /**
    * Null until setDocument is called; getDocument returns null while it is unset.
    */
   private DomSourceHandle documentAdapter = null;

   public DOM(String name, BookImpl book)
      throws F1Exception {
      super(name, book);

      // Checks for the DOM API before use, so a missing class shows up as an F1Exception here
      // rather than an error later.
      try {
         Class.forName("org.w3c.dom.Document");
      }
      catch (ClassNotFoundException e) {
         throw new F1Exception((short) 58);
      }
    
      // Type 3 indexes the XML handler in BaseDataQuery.handlers.
      setDataHandler(3);
   }

   /**
    * Retrieves the <code>Document</code> object specified by the Java code.
    *
    * @return the specified <code>Document</code> object.
    */
   public Document getDocument() {
      // Returns null if no document has been set.
      return documentAdapter == null ? null
         : ((com.f1j.xml.dom.DomDocumentHandle) documentAdapter).getDocument();
   }

   /**
    * Retrieves the <code>DomSourceHandle</code> interface used internally
    * to access the <code>Document</code> object.
    *
    * @return the <code>DomSourceHandle</code> interface.
    */
   public DomSourceHandle getDocumentAdapter() {
      return documentAdapter;
   }

   /**
    * Sets the <code>Document</code> used by this source.
    *
    * @param document the <code>Document</code> to link to this <code>DOM</code>,
    * or <code>null</code> to clear it.
    */
   public void setDocument(Document document) {
	  // Wraps the document in a new handle each call; null clears the adapter.
	  documentAdapter = document != null ? 
			  new com.f1j.xml.dom.DomDocumentHandle(document) : null;
   }
}
