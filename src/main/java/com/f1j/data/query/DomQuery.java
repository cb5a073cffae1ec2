package com.f1j.data.query;

import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.handler.Handler;
import com.f1j.data.source.DOM;
import com.f1j.data.source.Source;
import com.zenvarix.util.F1Exception;
import com.f1j.xml.dom.DomSourceHandle;

/**
 * A data query with a DOM data source.
 * @see com.f1j.data.query.DataQuery
 * @see com.f1j.data.source.DOM
 */
public class DomQuery extends BaseDataQuery implements DataQuery {

  /**
   * Constructor.
   * @param name name.
   * @param source DOM source.
   * @throws F1Exception on failure.
   */
  public DomQuery(final String name, final Source source) throws F1Exception {
    super(name, source);
  }

  /**
   * @see com.f1j.data.query.DataQuery#refresh(DataRangeSink)
   */
  public void refresh(DataRangeSink writer) throws Exception {

    // The source must be a DOM. Refresh silently does nothing when there is no document or no
    // handler.
    DomSourceHandle dom = ((DOM) getDataSource()).getDocumentAdapter();
    Handler dh = getDataHandler();
    if (dom == null || dh == null)
      return;

    dh.refresh(dom, writer, getDataRanges());
  }
}
