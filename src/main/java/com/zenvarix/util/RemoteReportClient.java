/*
 * Exchanges one named report with an HTTP report server at baseUrl. Each request method clears
 * params and fills it with an option code (1 to upload, 2 to retrieve), the credentials, the
 * workspace and the report name. buildUrl turns params into a query string and then empties it.
 * HttpConnection then writes the request body and reads the reply, and the connection is closed in
 * a finally block.
 */
package com.zenvarix.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

public class RemoteReportClient extends Obj {
  private String baseUrl;
  private String report;
  private String user;
  private String password;
  private String workspace;
  /**
   * Scratch query parameters for the next request; they are rebuilt at the start of each request
   * method.
   */
  private Hashtable params = new Hashtable();

  /**
   * A client of the report server at baseUrl, for one report of a user's workspace. The program
   * that hands a report book to the Designer makes one and sets it with BookImpl.setReportInfo.
   */
  public RemoteReportClient(String baseUrl, String user, String password, String workspace, String report) {
    this.baseUrl = baseUrl;
    this.user = user;
    this.password = password;
    this.workspace = workspace;
    this.report = report;
  }

  private URL buildUrl() throws IOException {
    Enumeration keys = params.keys();
    Enumeration values = params.elements();

    // Each key and value is URL-encoded as UTF-8 and joined as key=value pairs with "&": option 2
    // and user "a b" yield parts "option=2" and "user=a+b", in whatever order the Hashtable
    // enumerates them.
    String s = baseUrl + "?";

    while (keys.hasMoreElements()) {
      s += URLEncoder.encode(keys.nextElement().toString(), "UTF-8")
         + "="
         + URLEncoder.encode(values.nextElement().toString(), "UTF-8")
         + "&";
    }

    // Drops the "&" left after the last pair; with no parameters the URL ends in "?".
    if (s.endsWith("&")) {
      s = s.substring(0, s.length() - 1);
    }

    // Emptying params here means one built URL never carries parameters into the next.
    params.clear();

    return new URL(s);
  }

  /**
   * Gets the name of the report to retrieve/upload.
   */
  public String getReport() {
    return this.report;
  }

  /**
   * Sends viewSet as the body with option 2 and returns the whole reply as bytes.
   */
  public byte[] fetchReport(byte[] viewSet) throws IOException {
    HttpConnection httpConn = null;

    try {
      // Options : 1 = upload, 2 = retrieve
      params.clear();
      String option = new Integer(2).toString();
      params.put("option", option);
      params.put("user", user);
      params.put("password", password);
      params.put("workspace", workspace);
      params.put("report", report);
      httpConn = new HttpConnection(buildUrl());
      httpConn.write2(viewSet);
      return httpConn.readAllBytes();
    } finally {
      // Runs on both return and exception, so the connection is closed either way.
      if (httpConn != null) {
        httpConn.close();
      }
    }
  }

  public void uploadReport(byte[] report) throws F1Exception, IOException {
    HttpConnection httpConn = null;

    try {
      params.clear();
      String option = new Integer(1).toString();
      params.put("option", option);
      params.put("user", user);
      params.put("password", password);
      params.put("workspace", workspace);
      // this.report is the report name; the bare parameter named report holds the bytes.
      params.put("report", this.report);

      httpConn = new HttpConnection(buildUrl());
      httpConn.write2(report);

      // The server answers with an int status; any nonzero value becomes an F1Exception with code
      // 19.
      if (httpConn.readInt() != 0) {
        throw new F1Exception((short) 19);
      }
    } finally {
      if (httpConn != null) {
        httpConn.close();
      }
    }
  }
}
