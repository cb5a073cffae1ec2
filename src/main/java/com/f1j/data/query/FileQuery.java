package com.f1j.data.query;

import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.handler.Handler;
import com.f1j.data.source.File;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.UrlLoader;
import com.zenvarix.util.F1Exception;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A data query with a file data source.
 * @see com.f1j.data.query.DataQuery
 * @see com.f1j.data.source.File
 */
public class FileQuery extends BaseDataQuery implements DataQuery {

  /**
   * Constructor.
   * @param name name.
   * @param source file source.
   * @throws F1Exception on failure.
   */
  public FileQuery(final String name, final File source) throws F1Exception {
    super(name, source);
  }

  /**
   * A malformed path yields null instead of an exception, while other errors from opening
   * propagate. Only "http" uses UrlLoader.openHttpStream; every other protocol uses
   * URL.openStream.
   */
  private static InputStream openUrlStream(final BookImpl book, final String s) throws Exception {

    InputStream is = null;
    URL url;

    try {
      url = UrlLoader.getUrl(book, s);
    } catch (MalformedURLException e) {
      return is;
    }

    if (url.getProtocol().equalsIgnoreCase("http"))
      is = UrlLoader.openHttpStream(url);
    else
      is = url.openStream();

    return is;
  }

  /**
   * @see com.f1j.data.query.DataQuery#refresh(DataRangeSink)
   */
  public void refresh(DataRangeSink writer) throws Exception {

    File      src = (File)getDataSource();
    Handler   dl  = getDataHandler();
    InputStream is = openUrlStream(((File) source).getBook(), 
      src.getExpandedFilePath());
    
    // A null stream makes refresh a no-op. The stream is closed whether the handler returns or
    // throws.
    if (dl != null && is != null) try {
      dl.refresh(is, writer, getDataRanges());
    } finally {
      is.close();
    }
  }

  /**
   * Resets this file data Query to its default settings.
   */
  public void reset() {
    super.reset();
  }
}
