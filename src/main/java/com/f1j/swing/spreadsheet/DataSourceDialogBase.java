package com.f1j.swing.spreadsheet;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.handler.Text;
import com.f1j.data.query.DataQuery;
import com.f1j.data.source.File;
import com.f1j.data.source.Source;
import com.f1j.data.source.SourceImpl;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Sheet;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.DataDialogBase;

/**
 * Base class for the data source dialogs.
 */
public class DataSourceDialogBase extends DataDialogBase
{
    /* Local State */
    protected DialogContext context;
    protected DataLinkController sourceState;


    /**
     * Creates a new DataSourceDialogBase for the specified context using the
     * specified dialog resource.
     */
    public DataSourceDialogBase(DialogContext context, int dialogId)
    {
        super(context, dialogId);
        this.context = context;
        this.sourceState = context.getCurrentSource();
    }


    /* Protected Methods */

    /**
     * Gets the active sheet of the context's book
     *
     * @return The active sheet object
     */
    protected Sheet getActiveSheet()
    {
        // The sheet is looked up by the book's current sheet index.
        return this.context.getBook2().getBook().getSheet(this.context.getBook2().getSheet());
    }


    protected DataRangeCollection getDataRanges2()
    {
        return this.getActiveSheet().getDataRangeCollection();
    }

    /**
     * Clears the source, query and data range in the shared state so each wizard run starts empty.
     */
    public boolean init() throws Throwable
    {
        // Set local state info - used by all dialogs
        this.sourceState = context.getCurrentSource();

        // Initialize anything else important in state
        this.sourceState.setSource((Source) null);
        this.sourceState.setDataQuery((DataQuery) null);
        this.sourceState.setDataRange((DataRange) null);

        // Dialog has been initialized, return true
        return true;
    }


    /**
     * Discards the query of the query pages: wizard type 3 goes back to the query as it was,
     * any other deletes the new query.
     */
    public boolean deleteQuery() throws Throwable
    {
        if (context.getWizardType() == 3)
        {
            sourceState.restoreQuery();
        }
        else
        {
            sourceState.getQueryCollection().delete(sourceState.getDataQuery());
            sourceState.setDataQuery((DataQuery) null);
        }
        return true;
    }


    /**
     * Creates a Query object associated with the specified data source and
     * data handler. We use a query named "example" in a source named "example".
     * <p/>
     */
    protected DataQuery createQuery(DataLinkController sourceState, JBook jbook, int handlerType) throws Throwable
    {
        // Calls the overload below with limited set to true, so the query is capped at 10 lines.
        return createQuery(sourceState, jbook, handlerType, true);
    }

    /**
     * Creates a Query object associated with the specified data source and
     * data handler. We use a query named "example" in a source named "example".
     * <p/>
     */
    protected DataQuery createQuery(DataLinkController sourceState, JBook jbook, int handlerType, boolean limited) throws Throwable
    {
        // If the target book is not the one that owns the data sources,
        // copy the working path from the owning book
        if (!this.context.getBook2().equals(jbook))
        {
            ((BookImpl) jbook.getBook()).setWorkingPath(((BookImpl) this.context.getBook2().getBook()).getWorkingPath());
        }

        // First, we find or create the source within the destination workbook
        DataSourceCollection dataSources = jbook.getDataSourceCollection();
        // Every preview uses the fixed name "example" for the source, query and range, so a
        // repeated call reuses the objects that are already there.
        Source dataSource = dataSources.find("example");
        boolean newQuery = true;

        if (dataSource != null)
        {
            newQuery = false;
        }
        else
        {
            if (sourceState.getSourceType() == 1)
            {
                // Source type 1 uses factory kind 0, and all other types use kind 2.
                dataSource = dataSources.factory("example", 0);
            }
            else
            {
                dataSource = dataSources.factory("example", 2);
            }
        }

        DataQuery query;

        if (sourceState.getSourceType() == 1)
        {
            if (newQuery)
            {
                query = dataSource.getDataQueryCollection().factory("example");
            }
            else
            {
                query = dataSource.getDataQueryCollection().find("example");
            }
            sourceState.bind(dataSource, sourceState.resolve(sourceState.getOriginalSource()), false);
            sourceState.bind(query, sourceState.resolve(sourceState.getQueryKey()), false);
        }
        else
        {
            // Non-type-1 sources are cast to File, so they must be file sources.
            query = ((SourceImpl) dataSource).getDataQuery(true);

            sourceState.bind(dataSource, sourceState.resolve(sourceState.getOriginalSource()), false);

            // Tell the source what book owns it
            ((File) dataSource).setBook((BookImpl) this.context.getBook2().getBook());
        }

        // Set the requested data handler
        query.setDataHandlerType(handlerType);

        // Set the book's code page from the data handler
        jbook.getLock();
        // The code page is set while the book's lock is held, and the lock is released even if the
        // cast or the call throws.
        try
        {
            // Casting the handler to Text assumes handlerType creates a Text handler. Any other
            // handler throws ClassCastException here.
            jbook.getBook().getGroup().setCodePage((short) ((Text) query.getDataHandler()).getCodePage());
        }
        finally
        {
            jbook.releaseLock();
        }

        // Limiting the query to 10 lines keeps the preview small. Line counting needs limited set
        // to false.
        if (limited)
        {
            // Set the line limit for the text handler
            ((Text) query.getDataHandler()).setLineLimit(10);
        }

        // The query is associated with a data range
        DataRangeCollection dataRanges = jbook.getDataRangeCollection(0);
        DataRange dataRange = dataRanges.find("example");

        if (dataRange == null)
        {
            // A range created here starts at row 0, column 0.
            dataRange = dataRanges.factory("example", 0, 0); // rows, columns 0
        }

        // Save the query to the range
        dataRanges.setDataQuery(dataRange, query);

        return query;
    }
}
