package com.f1j.swing.spreadsheet;

import com.f1j.data.query.JdbcQuery;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.Labels;
import com.f1j.swing.tools.ListPane;
import com.f1j.swing.tools.RulerScrollPane;
import com.zenvarix.util.LocalizedText2;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.ScrollPaneConstants;

/**
 * Dialog for choosing which query columns are grouped. Columns move between the available list and
 * the grouped list, and the grouped list's order is the grouping order saved to the query.
 */
class GroupingDialog extends SheetDialogBase
{
    private JCheckBox groupingCheckBox;

    /* Labels */
    private JLabel availableLabel;
    private JLabel groupedLabel;
    private JLabel firstColumnLabel;
    private JLabel secondColumnLabel;
    private JLabel thirdColumnLabel;
    private JLabel fourthColumnLabel;
    private JLabel fifthColumnLabel;

    /* List Panes */
    private ListPane availableList;
    private ListPane groupedList;

    /* Buttons */
    private JButton addGroupButton;
    private JButton removeGroupButton;
    private JButton moveUpButton;
    private JButton moveDownButton;

    /* Text Pane */
    private RulerScrollPane queryPanel;

    private JdbcQuery query;
    private Vector columnNames;
    /**
     * Each entry is a table and column name pair. An empty table name yields an unqualified column
     * name in columnNames.
     */
    private String[][] columns;

    GroupingDialog(JBook jbook, JdbcQuery query, String[][] columns)
    {
        // The third argument selects the dialog resource used to build this dialog's controls.
        super(jbook, true, 739);
        this.query = query;
        this.columns = columns; // Table and column name pairs
    }

    /**
     * Event handling for buttons: - Adds or removes a column from a grouping -
     * Moves the selected column up or down in the list - Otherwise updates the
     * enabled state and passes the event on
     *
     * @param e,
     * 	the event to act upon
     */
    public void actionPerformed(ActionEvent e)
    {
        int index;
        String selected;

        // Add, remove and move events are handled here and are never passed to the superclass.
        // Only other events refresh the enabled state.
        if (e.getSource() == addGroupButton)
        {
            // Grab whatever is highlighted in the list (indexes ARE 0-based)
            index = availableList.getSelectedIndex();
            if (index != -1)
            {
                selected = availableList.getItem(index);

                // Add item to grouped list and remove from available list


                groupedList.addItem(selected);
                availableList.removeItemAt(index);

                // Update highlight to new current point

                if (availableList.getItemCount() > 0)
                {
                    // When the last item was removed, the selection moves back one so it stays in
                    // range. With items a, b, c and c added, index 2 becomes 1.
                    if (index == availableList.getItemCount())
                    {
                        --index;
                    }
                    availableList.setSelectedIndex(index);
                }
            }
        }
        else if (e.getSource() == removeGroupButton)
        {
            // Grab whatever is highlighted in the list (indexes ARE 0-based)

            index = groupedList.getSelectedIndex();
            if (index != -1)
            {
                selected = groupedList.getItem(index);

                // Remove from list, put back in available list in correct position
                groupedList.removeItemAt(index);
                // The column goes back into the available list at its original position rather
                // than at the end.
                availableList.insertItem(selected, indexFor(selected));

                // Move selection up appropriately
                if (index > 0)
                {
                    // The selection moves to the item above the removed one, or to the new first
                    // item when the removed one was at the top.
                    groupedList.setSelectedIndex(index - 1);
                }
                else if (groupedList.getItemCount() > 0)
                {
                    groupedList.setSelectedIndex(0);
                }
            }
        }
        else if (e.getSource() == moveUpButton)
        {
            // Have to remove the selected item and replace it one higher

            index = groupedList.getSelectedIndex();
            // A guard of index > 0 skips both "no selection" (-1) and the first item, which cannot
            // move up.
            if (index > 0)
            {
                selected = groupedList.getItem(index);
                groupedList.removeItemAt(index);
                groupedList.insertItem(selected, --index);
                groupedList.setSelectedIndex(index);
            }
        }
        else if (e.getSource() == moveDownButton)
        {
            // Have to remove the selected item and replace it one lower

            index = groupedList.getSelectedIndex();
            // The last item cannot move down, and -1 means nothing is selected.
            if (index != -1 && index < groupedList.getItemCount() - 1)
            {
                selected = groupedList.getItem(index);
                groupedList.removeItemAt(index);
                groupedList.insertItem(selected, ++index);
                groupedList.setSelectedIndex(index);
            }
        }
        else
        {
            updateEnabledState();
            super.actionPerformed(e);
        }
    }

    /**
     * Creates the control appropriate for the control spec. The grouping
     * buttons are created here, all other controls by the superclass.
     *
     * @param spec,
     * 	LocalizedText2 structure that contains all the control info needed
     * 	to construct an appropriate control
     * @return the created control
     */
    public JComponent createComponent(LocalizedText2 spec)
    {

        // These control types are the grouping buttons. Each is kept in a field so actionPerformed
        // can identify it by reference. The second argument is the label id.
        switch (spec.id)
        {
            case 704:
                addGroupButton = this.createButton(spec, 743);
                return addGroupButton;
            case 705:
                removeGroupButton = this.createButton(spec, 742);
                return removeGroupButton;
            case 710:
                moveUpButton = this.createButton(spec, 740);
                return moveUpButton;
            case 711:
                moveDownButton = this.createButton(spec, 741);
                return moveDownButton;
            default:
                return super.createComponent(spec);
        }
    }

    /**
     * Enable or disable all of the controls based on the state of the grouping
     * check box
     */
    protected void updateEnabledState()
    {
        // Every field used here must already be set by initialize and createComponent, or this
        // throws a NullPointerException.
        boolean enabled = groupingCheckBox.isSelected();

        availableLabel.setEnabled(enabled);
        groupedLabel.setEnabled(enabled);
        firstColumnLabel.setEnabled(enabled);
        secondColumnLabel.setEnabled(enabled);
        thirdColumnLabel.setEnabled(enabled);
        fourthColumnLabel.setEnabled(enabled);
        fifthColumnLabel.setEnabled(enabled);

        availableList.setEnabled(enabled);
        groupedList.setEnabled(enabled);

        addGroupButton.setEnabled(enabled);
        removeGroupButton.setEnabled(enabled);
        moveUpButton.setEnabled(enabled);
        moveDownButton.setEnabled(enabled);

        queryPanel.setEnabled(enabled);
    }

    /**
     * Creates a square button labelled with the given string id
     *
     * @param spec, defines the control spec
     * @param id, defines the name/id String value
     * @return the created button
     */
    private JButton createButton(LocalizedText2 spec, int id)
    {

        JButton btn = new JButton(Labels.getLabel(spec.resourceName, id));
        Dimension prefSize = btn.getPreferredSize();
        // Width is set equal to the preferred height so the button is square.
        prefSize.width = prefSize.height; // Make it square
        btn.setPreferredSize(prefSize);
        return btn;
    }

    /**
     * Preserves the order items should be inserted into the available list when
     * one has been removed from the grouping list
     *
     * @param selected,
     * 	value removed from the grouping list
     * @return index at which to insert the item
     */
    private int indexFor(Object selected)
    {
        // Returns the position that keeps the available list in columnNames order. It walks the
        // columns that come before the selected one and counts those still present in the
        // available list. For example, with columns a, b, c, d, available list a, d, and c being
        // returned, a matches and the result is 1, giving a, c, d.
        if (availableList.getItemCount() < 1)
        {
            return 0;
        }

        // This relies on the available list always being a subsequence of columnNames in the same
        // order.
        int index = columnNames.indexOf(selected);
        int insertIndex = 0;

        for (int i = 0; i < index; i++)
        {
            if (columnNames.elementAt(i).equals(availableList.getItem(insertIndex)))
            {
                // Stops once every available item has been passed, so getItem is never asked for
                // an out-of-range index.
                if (++insertIndex >= availableList.getItemCount())
                {
                    break;
                }
            }
        }
        return insertIndex;
    }

    /**
     * Populate the lists with the column names and whatever grouping is in the
     * Query object
     */
    protected void onPreShow()
    {
        String temp;

        // If we already have a query, get a grouping from it
        groupingCheckBox.setSelected((query.getIntermediateXmlOption("EnableGrouping").equalsIgnoreCase("true") ? true : false));
        // The grouping columns are 1-based positions into columns. A null array means no grouping
        // is set.
        int[] grouping = query.getGroupingColumns();

        try
        {
            // Build the qualified column names
            columnNames = new Vector();
            StringBuffer buf;

            for (int j = 0; j < columns.length; j++)
            {
                buf = new StringBuffer();
                // Builds "table.column", or just the column name when the table name is empty.
                if (columns[j][0].length() > 0)
                {
                    buf.append(columns[j][0]);
                    buf.append(".");
                }
                buf.append(columns[j][1]);
                columnNames.addElement(buf.toString());
            }

            // Now that we have the actual column names, populate the List with these
            for (int j = 0; j < columnNames.size(); j++)
            {
                availableList.addItem((String) columnNames.elementAt(j));
            }

            // Now populate the grouping List
            if (grouping != null)
            {
                for (int j = 0; j < grouping.length; j++)
                {
                    // Subtracts 1 because grouping indexes are 1-based. An index out of range
                    // throws, and the exception is caught below.
                    temp = (String) columnNames.elementAt(grouping[j] - 1);
                    groupedList.addItem(temp);

                    /* Need to remove from the Availables List too (populate it first, THEN remove)! */
                    availableList.removeItem(temp);
                }
            }
        }
        catch (Exception err)
        {
            // Any failure stops filling the lists partway through. The query text and enabled
            // state are still set afterwards.
            handleError(err);
        }

        queryPanel.setText(query.getQuery());
        queryPanel.getTextComponent().setEditable(false);

        updateEnabledState();
    }

    /**
     * Creates the check box, list panes, query pane and labels
     */
    protected void initialize()
    {
        super.initialize();

        groupingCheckBox = getCheckBox(694);

        availableList = getSection(702);
        availableList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // A fixed width of -1 lets each cell size to its own text, so long qualified names get a
        // horizontal scroll bar.
        availableList.getList().setFixedCellWidth(-1);
        Dimension availableSize = availableList.getPreferredSize();
        // Only the width is fixed at 150. The preferred height is kept.
        availableSize.width = 150;
        availableList.setPreferredSize(availableSize);

        groupedList = getSection(708);
        groupedList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        groupedList.getList().setFixedCellWidth(-1);
        Dimension groupingSize = groupedList.getPreferredSize();
        groupingSize.width = 150;
        groupedList.setPreferredSize(groupingSize);

        queryPanel = createTextArea(288);

        availableLabel = createLabel(695);
        groupedLabel = createLabel(696);
        firstColumnLabel = createLabel(697);
        secondColumnLabel = createLabel(698);
        thirdColumnLabel = createLabel(699);
        fourthColumnLabel = createLabel(701);
        fifthColumnLabel = createLabel(707);
    }

    /**
     * Save the settings associated with grouping: - set grouping columns if
     * there are any - Set intermediate option to enabled/disabled, depending on
     * whether or not the box is checked off
     *
     * @throws Throwable
     * 	If the settings cannot be saved to the query
     */
    protected void onApply() throws Throwable
    {
        // Set the intermediate XML option for grouping

        if (groupingCheckBox.isSelected())
        {
            query.setIntermediateXmlOption("EnableGrouping", "true");
        }
        else
        {
            query.setIntermediateXmlOption("EnableGrouping", "false");
        }

        // Now add the grouped columns - if they exist

        int col;
        if (groupedList.getItemCount() > 0)
        {
            // Stores the 1-based positions in grouped-list order.
            int[] grouping = new int[groupedList.getItemCount()];

            for (int i = 0; i < groupedList.getItemCount(); i++)
            {
                col = columnNames.indexOf(groupedList.getItem(i));
                // A name not found in columnNames leaves 0 in that slot.
                if (col > -1)
                {
                    grouping[i] = col + 1;
                }
            }

            query.setGroupingColumns(grouping);
        }
        else
        {
            // Send an empty array - no grouped columns
            int[] grouping = new int[0];
            // An empty array, rather than null, clears any existing grouping on the query.
            query.setGroupingColumns(grouping);
        }
    }
}
