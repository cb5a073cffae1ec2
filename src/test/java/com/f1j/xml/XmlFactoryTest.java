/*
 * Builds a DOM document through the XmlFactory: a range element with two attributes and two cell
 * children holding text. It then runs the document through an inline XSLT text stylesheet using
 * the factory's transformer and checks the output.
 */
package com.f1j.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.f1j.xml.dom.DomSourceHandle;
import com.f1j.xml.dom.XmlElement;
import com.zenvarix.util.TrialState;
import org.junit.Test;

public class XmlFactoryTest {
  static {
    TrialState.trial = false;
  }

  /** A document built through the factory the Mapper names, run through an XSLT sheet. */
  @Test
  public void buildsADocumentAndTransformsIt() throws Exception {
    XmlFactory factory = new XmlFactory();
    DomSourceHandle doc = factory.createDocumentFactory().createDocument();
    XmlElement range = doc.createElement("range");
    range.setAttribute("name", "Totals");
    // The rows attribute is set from an int, and the stylesheet must read it back as the text "2".
    range.setAttribute("rows", 2);
    doc.appendChild(range);
    for (String v : new String[] {"12", "30"}) {
      XmlElement cell = doc.createElement("cell");
      cell.appendChild(doc.createTextNode(v));
      range.appendChild(cell);
    }
    // The template prints the name, ":", rows, "=" and the sum of the cell texts: Totals, 2, and
    // 12+30=42, giving "Totals:2=42". The text output method keeps any XML declaration out of the
    // result.
    String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/>"
        + "<xsl:template match='/range'><xsl:value-of select='@name'/>:<xsl:value-of select='@rows'/>="
        + "<xsl:value-of select='sum(cell)'/></xsl:template></xsl:stylesheet>";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The stylesheet goes in as UTF-8 bytes, and the output is decoded as UTF-8 as well.
    factory.createTransformer().transform(doc, new ByteArrayInputStream(xsl.getBytes("UTF-8")), out);
    assertEquals("Totals:2=42", out.toString("UTF-8"));
  }
}
