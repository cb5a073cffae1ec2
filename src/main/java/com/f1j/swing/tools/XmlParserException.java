package com.f1j.swing.tools;

/**
 * An error in an XML document that a dialog reads; the dialog has already told the user of it.
 */
public class XmlParserException extends Exception {
  /**
   * Kept at 1 so serialized instances keep matching this class.
   */
  public static final long serialVersionUID = 1L;
}
