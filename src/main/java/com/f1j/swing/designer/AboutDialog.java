/*
 * Fills a modal about dialog when it is shown: the formatted about text is split across two labels
 * at its first line break, and a third label shows the Java runtime version and vendor.
 */
package com.f1j.swing.designer;

import com.f1j.spreadsheet.BookMessages;
import com.zenvarix.util.RscBase;

class AboutDialog extends DesignerDialog {
  AboutDialog(Designer designer) {
    super(designer, true, 203);
  }

  protected void onPreShow() {
    String applicationName = super.designer.getGroup().getApplicationName();
    String aboutText = RscBase.formatMessage(BookMessages.ABOUT_TEXT, applicationName, null, null);
    this.createLabel(235).setText(aboutText.substring(0, aboutText.indexOf("\n")));
    // Skips the first newline and the character after it.
    this.createLabel(236).setText(aboutText.substring(aboutText.indexOf("\n") + 2));
    String javaInfo;
    try {
      javaInfo = System.getProperty("java.version") + " " + System.getProperty("java.vendor");
      javaInfo = this.resources.format(204, javaInfo);
    } catch (Throwable e) {
      javaInfo = this.resources.format(204, e.toString());
    }

    this.createLabel(237).setText(javaInfo);
  }
}
