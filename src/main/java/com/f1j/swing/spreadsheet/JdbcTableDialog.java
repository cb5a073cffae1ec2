package com.f1j.swing.spreadsheet;

import com.f1j.data.source.JDBC;
import com.f1j.swing.tools.DialogPanel;
import com.f1j.swing.tools.ListPane;
import com.zenvarix.util.DbMetaReader;

import java.awt.BorderLayout;
import java.util.Vector;

/**
 * A tab of the query page listing the tables of one kind in the database of the wizard's source:
 * 0 tables, 1 views, 2 aliases and synonyms, 3 system tables, 4 temporary tables. Its form id is
 * also its tip text.
 */
class JdbcTableDialog extends DialogPanel
{
    private final DialogContext context;
    private final int textId;
    private final int kind;
    private final ListPane tableList = new ListPane();

    JdbcTableDialog(DialogContext context, int id, int kind)
    {
        // The id serves as both form id and text id, so the tab's tip is its form's own text.
        super(context, id, id);
        this.context = context;
        this.textId = id;
        this.kind = kind;
        setLayout(new BorderLayout());
        add(tableList, BorderLayout.CENTER);
    }

    String getTipText()
    {
        return getString(textId);
    }

    /**
     * Lists the tables of this tab's kind. Without a database source the list stays empty; when the
     * database can't be reached, the error goes to the page, which lists no more tabs.
     */
    void loadTables() throws java.sql.SQLException
    {
        // Stays empty when the wizard has no database source.
        Vector tables = new Vector();
        JDBC source = context.getCurrentSource().getJdbcSource();
        if (source != null)
        {
            // Opens a fresh connection and reads the metadata on every load. On SQLException,
            // setItems is not reached and the list keeps its old items.
            tables = new DbMetaReader(source.getDriverName(), source.getDatabase(), source.getUserName(), source.getPassword()).listTables(kind);
        }
        tableList.setItems(tables);
    }
}
