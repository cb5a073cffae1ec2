package com.f1j.data.query;

import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.handler.Handler;
import com.f1j.data.source.InputStream;
import com.zenvarix.util.F1Exception;

/**
 * A data query with an input stream data source.
 */
public class InputStreamQuery extends BaseDataQuery implements DataQuery {

  /**
   * Constructor.
   * @param name Name.
   * @param source InputStream.
   * @throws F1Exception on failure.
   */
  public InputStreamQuery(final String name, final InputStream source) throws F1Exception {
    super(name, source);
  }

  /**
   * @see com.f1j.data.query.DataQuery#refresh(DataRangeSink)
   */
  public void refresh(final DataRangeSink writer) throws Exception {

    InputStream is = (InputStream)getDataSource();
    Handler     dl = getDataHandler();

    // Without a handler nothing happens. This method does not close the stream it passes on.
    if (dl != null)
      dl.refresh(is.getInputStream(), writer, getDataRanges());
  }
}
