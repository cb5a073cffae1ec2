package com.f1j.swing.spreadsheet;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataRange;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.source.File;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.data.source.SourceImpl;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.WizardController;
import com.f1j.swing.tools.WizardModel;
import com.zenvarix.util.F1Exception;

import java.util.Enumeration;
import java.util.Properties;

/**
 * The steps of the data query wizard and the state its pages share: the book the wizard works on,
 * the source, query and data range being defined, the source and query as they were when editing
 * began, the scratch books that show previews, and the refresh choices.
 */
public class DataLinkController extends WizardController implements WizardModel {
    public static final long serialVersionUID = 1L;

    /** The path of the file source as typed on the source page. */
    public String filePath;
    private JBook book;
    private Source source;
    private Source originalSource;
    private DataQuery query;
    private DataQuery originalQuery;
    private DataRange dataRange;
    private JBook sourceBook;
    private JBook documentBook;
    private JBook resultBook;
    private boolean refreshPending;
    private boolean autoRefresh;
    private boolean refreshOnFileOpen;

    public DataLinkController(Resources resources) {
    }

    public void setBook(JBook book) {
        this.book = book;
    }

    /**
     * The data sources of the book the wizard works on.
     */
    public DataSourceCollection getDataSourceCollection() {
        // setBook must be called first; without a book this throws.
        return book.getBook().getDataSourceCollection();
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    /**
     * The source as a database source, or null when it is none.
     */
    public JDBC getJdbcSource() {
        return source instanceof JDBC ? (JDBC) source : null;
    }

    /**
     * 1 for a database source, 0 for any other.
     */
    public int getSourceType() {
        // Any source that is not a JDBC source, null included, gives 0.
        return source instanceof JDBC ? 1 : 0;
    }

    /**
     * The queries of the source, or null without a source.
     */
    public DataQueryCollection getQueryCollection() {
        return source == null ? null : source.getDataQueryCollection();
    }

    public DataQuery getDataQuery() {
        return query;
    }

    public void setDataQuery(DataQuery query) {
        this.query = query;
    }

    /**
     * The query being defined, or else the single query of a file source.
     */
    public DataQuery getEffectiveQuery() {
        // Used only while no query is chosen; a chosen query always wins.
        if (query == null && source instanceof SourceImpl) {
            return ((SourceImpl) source).getDataQuery(true);
        }
        return query;
    }

    public DataRange getDataRange() {
        return dataRange;
    }

    public void setDataRange(DataRange dataRange) {
        this.dataRange = dataRange;
    }

    /**
     * Remembers the source as it is before its page changes it.
     */
    public void captureSourceState() {
        // Keeps the reference, not a copy: restoreSource brings back a replaced source but not
        // changes made to the same object.
        originalSource = source;
    }

    public Source getOriginalSource() {
        return originalSource;
    }

    /**
     * Goes back to the source remembered by captureSourceState.
     */
    public void restoreSource() {
        source = originalSource;
    }

    /**
     * Remembers the query as it is before its page changes it.
     */
    public void captureQueryState() {
        // Like captureSourceState, this keeps the reference only.
        originalQuery = query;
    }

    public DataQuery getQueryKey() {
        return originalQuery;
    }

    /**
     * Goes back to the query remembered by captureQueryState.
     */
    public void restoreQuery() {
        query = originalQuery;
    }

    /**
     * The given source, or the current one when none is given.
     */
    public Source resolve(Source from) {
        // Null falls back to the current source, which may itself be null.
        return from != null ? from : source;
    }

    /**
     * The given query, or the current one when none is given.
     */
    public DataQuery resolve(DataQuery from) {
        return from != null ? from : query;
    }

    /**
     * Gives a preview source the settings of the source it previews: the file (the path typed on
     * the source page), or the database connection, the code page, the data handler and the
     * intermediate XML options; its name only when withName is set.
     */
    public void bind(Source target, Source from, boolean withName) throws F1Exception {
        // The file path is set even when from is null: from's own path if from is a file with one,
        // else the path typed on the source page.
        if (target instanceof File) {
            String path = from instanceof File ? ((File) from).getFilePath() : null;
            ((File) target).setFilePath(path != null ? path : filePath);
        }
        // With no source to copy from, only the file path above is set.
        if (from == null) {
            return;
        }
        // Connection settings are copied only when both sources are database sources.
        if (target instanceof JDBC && from instanceof JDBC) {
            JDBC to = (JDBC) target;
            JDBC jdbc = (JDBC) from;
            to.setDriverName(jdbc.getDriverName());
            to.setDatabase(jdbc.getDatabase());
            to.setUserName(jdbc.getUserName());
            to.setPassword(jdbc.getPassword());
            to.setJndiName(jdbc.getJndiName());
        }
        // Kept before setCodePage, which the following comment ties to this handler.
        target.setDataHandler(from.getDataHandlerType());
        target.setCodePage(from.getCodePage()); // on the handler just chosen
        // Options are added or overwritten one by one; options the target already has that from
        // lacks stay. propertyNames and getProperty include from's defaults.
        Properties options = from.getIntermediateXmlOptions();
        for (Enumeration names = options.propertyNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            target.setIntermediateXmlOption(name, options.getProperty(name));
        }
        // Without withName the preview keeps its own name.
        if (withName) {
            target.setName(from.getName());
        }
    }

    /**
     * Gives a preview query the settings of the query it previews: its SQL, its data handler and
     * its intermediate XML options; its name only when withName is set.
     */
    public void bind(DataQuery target, DataQuery from, boolean withName) throws F1Exception {
        // A null from leaves the target unchanged.
        if (from == null) {
            return;
        }
        // SQL is copied only between two database queries; handler and options are copied for any
        // pair.
        if (target instanceof DatabaseQuery && from instanceof DatabaseQuery) {
            ((DatabaseQuery) target).setQuery(((DatabaseQuery) from).getQuery(), false);
        }
        target.setDataHandlerType(from.getDataHandlerType());
        Properties options = from.getIntermediateXmlOptions();
        for (Enumeration names = options.propertyNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            target.setIntermediateXmlOption(name, options.getProperty(name));
        }
        if (withName) {
            target.setName(from.getName());
        }
    }

    /** The book that shows the source text. */
    public JBook getSourceBook() {
        return sourceBook;
    }

    public void setSourceBook(JBook book) {
        sourceBook = book;
    }

    /** The book that shows the source text with its column positions. */
    public JBook getDocumentBook() {
        return documentBook;
    }

    public void setDocumentBook(JBook book) {
        documentBook = book;
    }

    /** The book that shows the result of the query. */
    public JBook getResultBook() {
        return resultBook;
    }

    public void setResultBook(JBook book) {
        resultBook = book;
    }

    /**
     * The refresh flags are plain holders; nothing here acts on them.
     */
    public boolean isRefreshPending() {
        return refreshPending;
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public boolean isRefreshOnFileOpen() {
        return refreshOnFileOpen;
    }

    public void setRefreshOnFileOpen(boolean refreshOnFileOpen) {
        this.refreshOnFileOpen = refreshOnFileOpen;
    }
}
