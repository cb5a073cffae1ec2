package com.f1j.spreadsheet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import com.zenvarix.util.Obj;

/**
 * Resolves the paths a workbook names (data files, style sheets) against the book's working path.
 */
public class UrlLoader extends Obj {
  /**
   * A path with a protocol is taken as a URL. Any other path is a file, taken relative to the
   * folder or URL the book was read from when it is not absolute.
   */
  public static URL getUrl(BookImpl book, String path) throws MalformedURLException {
    // A colon at index 0 or 1 is never tried as a URL, so a one-letter drive such as C: stays a
    // file.
    if (path.indexOf(':') > 1) {
      try {
        return new URL(path);
      } catch (MalformedURLException e) {
        // not a URL: a file path such as C:\data.txt
      }
    }
    File file = new File(path);
    String base = book == null ? "" : book.getWorkingPath();
    if (file.isAbsolute() || base == null || base.length() == 0) {
      return file.toURI().toURL();
    }
    // The "/" added keeps the base's last segment as a folder when path is resolved against it;
    // backslashes become URL separators.
    if (base.indexOf("://") > 0) {
      return new URL(new URL(base + "/"), path.replace('\\', '/'));
    }
    return new File(base, path).toURI().toURL();
  }

  /** Opens an http URL for reading, past any cache. */
  public static InputStream openHttpStream(URL url) throws IOException {
    URLConnection connection = url.openConnection();
    connection.setUseCaches(false);
    return connection.getInputStream();
  }
}
