package com.zenvarix.util;

/**
 * The error the workbook engine throws. It carries an error code from 0 to 77; its text is the
 * message resource of that code in the user interface language, looked up when it is asked for.
 */
public class F1Exception extends Exception {
  private short m_error;
  private String m_message;

  public F1Exception(short error) {
    m_error = error;
  }

  public F1Exception(short error, String message) {
    m_error = error;
    m_message = message;
  }

  public short getError() {
    return m_error;
  }

  public String getMessage() {
    if (m_message == null) {
      // Looked up once, with no group in locale 0, and kept for later calls.
      m_message = getMessage(m_error, null, 0);
    }
    return m_message;
  }

  /**
   * Returns the message of an error code in the language of lcid (0 takes the default locale).
   */
  public static String getMessage(short error, Group group, int lcid) {
    // Each call looks the resources up anew for that group and lcid.
    return Resources.getResources(group, lcid).getString(error);
  }
}
