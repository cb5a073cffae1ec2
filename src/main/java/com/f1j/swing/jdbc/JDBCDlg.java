/*
 * Binds a JDBCQueryObj's settings to the dialog's controls. onPreShow copies the query text, the
 * column-names row, the start cell and four auto flags into the controls, then lists the
 * connection's tables. onApply writes the edited values back. valueChanged rebuilds the query text
 * from the table and column lists, keeping the chosen table and column list in two buffers that
 * persist between events. initialize assigns every control field that onPreShow, onApply and
 * valueChanged use.
 */
package com.f1j.swing.jdbc;

import com.f1j.jdbc.JDBCQueryObj;
import com.f1j.spreadsheet.Bounds;
import com.f1j.spreadsheet.RefFormatter;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.swing.JBook;
import com.f1j.swing.spreadsheet.SheetDialogBase;
import com.f1j.swing.tools.ListPane;
import com.f1j.swing.tools.RulerScrollPane;
import com.zenvarix.util.BaseFormat;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

/**
    JDBCDlg<p>

    Modal dialog to configure JDBC queries
*/
public class JDBCDlg
    extends SheetDialogBase
{

// Properties
    private RulerScrollPane queryArea;
    /**
     * Filled by loadTableNames. Selecting an entry refills columnList and resets the query.
     */
    private ListPane tableList;
    private ListPane columnList;
    private JTextField urlField;
    private JTextField startCellField;
    private JTextField colNamesRowField;
    private JCheckBox autoColNamesBox;
    private JCheckBox autoColFormatsBox;
    private JCheckBox autoColWidthsBox;
    private JCheckBox autoMaxRCBox;

    /**
     * May be null. Each metadata call checks it first, so without a connection the dialog still
     * edits the query settings.
     */
    private Connection connection;
    private JDBCQueryObj queryObj;
    private JBook jbook;
    /**
     * Column part of the generated query. Choosing a table resets it to *, and choosing columns
     * replaces it with their names.
     */
    private BaseFormat selectClause = new BaseFormat('*');
    /**
     * Empty until a table is chosen, so a column event before that produces a query ending in
     * "from ".
     */
    private BaseFormat tableName = new BaseFormat();

/**
    Creates a new JDBCDlg with the given JDBCQueryObj.
*/
    public JDBCDlg(JBook book, Connection connection, JDBCQueryObj queryObj)
    {
        super(book, true, 446);
        this.jbook = book;
        this.connection = connection;
        this.queryObj = queryObj;
    }

/**
    Load the names of database tables in the list.
*/
    private void loadTableNames()
    {
        try
        {
            if (connection != null)
            {
                // Only the first slot is set, which restricts getTables to objects of type TABLE.
                // The "%" pattern and the null catalog and schema match every name.
                String[] table_type = new String[2];
                table_type[0] = "TABLE";
                ResultSet rs = connection.getMetaData().getTables(null, null, "%", table_type);
                while (rs.next())
                {
                    // Column 3 of a DatabaseMetaData.getTables row is TABLE_NAME.
                    tableList.addItem(rs.getString(3));
                }
                // An SQLException anywhere in this block is swallowed, and the names already added
                // stay in the list.
                rs.close();
            }
        }
        catch (SQLException sqle) {}
    }

    protected void onPreShow()
    {
        try
        {
            if (connection != null)
            {
                // The URL is shown from the connection's metadata and is never written back in
                // onApply.
                urlField.setText(connection.getMetaData().getURL());
            }
        }
        catch (SQLException sqle) {}

        queryArea.setText(queryObj.getQueryStr());
        queryObj.getColNamesInRow();
        // The query object stores a zero-based row and the field shows it one-based, so a stored 0
        // displays as "1".
        colNamesRowField.setText(String.valueOf(queryObj.getColNamesInRow() + 1));

        BaseFormat baseformat = new BaseFormat();
        // Builds a one-cell area at the start row and column, so the field shows a single-cell
        // reference that onApply parses back.
        Bounds bounds = new Bounds(queryObj.getStartRow(), queryObj.getStartCol(), queryObj.getStartRow(), queryObj.getStartCol());
        RefFormatter.appendArea(bounds.firstRow, bounds.firstCol, bounds.lastRow, bounds.lastCol, false, false, false, false, false, baseformat);
        startCellField.setText(baseformat.toString());

        autoColNamesBox.setSelected(queryObj.isAutoColNames());
        autoColFormatsBox.setSelected(queryObj.isAutoColFormats());
        autoColWidthsBox.setSelected(queryObj.isAutoColWidths());
        autoMaxRCBox.setSelected(queryObj.isAutoMaxRC());

        // Runs on each show, after the stored settings are in place.
        loadTableNames();
    }

    protected void initialize()
    {
        super.initialize();
        queryArea = createTextArea(289);
        urlField = createTextField(282);
        autoColNamesBox = getControl(275);
        autoColFormatsBox = getControl(274);
        autoColWidthsBox = getControl(273);
        autoMaxRCBox = getControl(276);
        tableList = getSection(286);
        columnList = getSection(287);
        colNamesRowField = createTextField(280);
        startCellField = createTextField(279);
    }

    protected void onApply()
        throws Throwable
    {

        queryObj.setQueryStr(queryArea.getText());
        queryObj.setAutoColNames(autoColNamesBox.isSelected());
        queryObj.setAutoColFormats(autoColFormatsBox.isSelected());
        queryObj.setAutoColWidths(autoColWidthsBox.isSelected());
        queryObj.setAutoMaxRC(autoMaxRCBox.isSelected());
        // Converts the one-based text back to zero-based, so "3" is stored as 2. Text that is not
        // an integer throws NumberFormatException out of onApply.
        queryObj.setColNamesInRow(Integer.valueOf(colNamesRowField.getText()).intValue() - 1);

        // Only the top-left corner of the parsed reference is kept, so a range entry sets the
        // start at its first cell.
        RangeRef rangeref = jbook.formulaToRangeRef(startCellField.getText());
        queryObj.setStartRow(rangeref.getRow1());
        queryObj.setStartCol(rangeref.getCol1());
    }

/**
    Callback for selection changes in the list of tables and columns
*/
    public void valueChanged(ListSelectionEvent listselectionevent)
    {
        Object obj = listselectionevent.getSource();
        // Events arrive from the JList inside each ListPane, so the source is compared with
        // getList().
        if (obj == tableList.getList())
        {
            String tableNameStr = tableList.getSelectedItem();
            if (connection != null && tableNameStr != null)
            {
                tableName.clear();
                tableName.append(tableNameStr);

                // Choosing a table resets the clause to a single *. ensureCapacity(1) makes room
                // before the char is written directly and length is advanced.
                selectClause.clear();
                selectClause.ensureCapacity(1);
                selectClause.chars[selectClause.length++] = '*';

                // Cleared first so the list holds only the new table's columns. Column 4 of a
                // getColumns row is COLUMN_NAME.
                columnList.clearItems();
                try
                {
                    ResultSet rs = connection.getMetaData().getColumns(null, null, tableNameStr, null);
                    while (rs.next())
                    {
                        columnList.addItem(rs.getString(4));
                    }
                    rs.close();
                }
                catch (SQLException sqle) {}
            }
        }
        else
        if (obj == columnList.getList())
        {
            // Selected names are joined with ", ", so picking ID and NAME gives "ID, NAME". With
            // nothing selected the clause stays empty and the query reads "Select  from T".
            int[] aint = columnList.getSelectedIndices();
            selectClause.clear();
            for (int i = 0; i < aint.length; i++)
            {
                if (i == 0)
                {
                    selectClause.append(columnList.getItem(aint[i]));
                }
                else
                {
                    selectClause.append(new StringBuffer(", ").append(columnList.getItem(aint[i])).toString());
                }
            }

        }
        // Runs after either branch, and for any other source as well, so each selection event
        // replaces the query text, for example with "Select * from ORDERS".
        queryArea.setText(new StringBuffer("Select ").append(selectClause.toString()).append(" from ").append(tableName.toString()).toString());
    }
}
