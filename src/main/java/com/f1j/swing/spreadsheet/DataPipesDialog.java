package com.f1j.swing.spreadsheet;

import com.f1j.data.DataSourceCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.source.Source;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.LocalizedText2;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

/**
 * The data sources dialog (command 341): a tree of the book's data sources and their queries, with
 * buttons to add a query through the data query wizard, edit the selected database query (in the wizard's
 * edit mode) or source, delete the selected source, and
 * refresh it, and the designer's refresh policy. The recent databases that the wizard offers are
 * kept here for the whole program, loaded and saved by the designer in the user's settings folder.
 */
public class DataPipesDialog
    extends SheetDialogBase
{
    // No caller names the form or its controls; these ids name the tree, buttons and combo.
    private static final int SOURCE_TREE = 1;
    private static final int NEW_BUTTON = 2;
    private static final int EDIT_BUTTON = 3;
    private static final int DELETE_BUTTON = 4;
    private static final int REFRESH_BUTTON = 5;
    private static final int POLICY_COMBO = 6;

    /**
     * Static, so every dialog and wizard in the program shares one list; loadSettings may replace
     * the instance.
     */
    private static RecentDatabases settings = new RecentDatabases();
    // True once the designer uses the settings; only then are they saved.
    private static boolean modified;

    /** The designer's refresh policy, shown and chosen in the policy combo. */
    public int refreshPolicy;
    private JTree tree;
    private JButton newButton;
    private JButton editButton;
    private JButton deleteButton;
    private JButton refreshButton;
    private JComboBox policyCombo;

    public DataPipesDialog(JBook book)
    {
        super(book, true, 0);
        tree = new JTree(new DefaultTreeModel(new DataTreeNode(1, null, null)));
        tree.setCellRenderer(new IconTreeCellRenderer(Resources.getResources(book.getBook().getGroup())));
    }

    public static RecentDatabases getSettings()
    {
        return settings;
    }

    public static void setModified(boolean value)
    {
        modified = value;
    }

    private static File getSettingsFile()
    {
        // The file is datapipes.properties in the .f1j folder under the user's home.
        return new File(new File(System.getProperty("user.home"), ".f1j"), "datapipes.properties");
    }

    /**
     * Reads the recent databases saved by saveSettings, if there are any.
     */
    public static void loadSettings()
        throws F1Exception, IOException
    {
        File file = getSettingsFile();
        // With no saved file the current settings stay and no error is raised.
        if(!file.isFile())
            return;
        InputStream in = new FileInputStream(file);
        try
        {
            // The new list replaces the current one only when load finishes; a failing load keeps
            // the old list, and the stream is closed either way.
            RecentDatabases loaded = new RecentDatabases();
            loaded.load(in);
            settings = loaded;
        }
        finally
        {
            in.close();
        }
    }

    public static void saveSettings()
        throws F1Exception, IOException
    {
        // Until something marks the settings modified, nothing is written and an existing file is
        // left as it was.
        if(!modified)
            return;
        File file = getSettingsFile();
        // The folder is made when missing; if that fails, opening the stream throws.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try
        {
            settings.store(out);
        }
        finally
        {
            out.close();
        }
    }

    public JComponent createComponent(LocalizedText2 spec)
    {
        // Only the tree is made here; every other control comes from the base class.
        if(spec.id != SOURCE_TREE)
            return super.createComponent(spec);
        // The form, which would size the tree, is hidden: the pane shows some rows of sources and queries
        JScrollPane pane = new JScrollPane(tree);
        // In pixels.
        pane.setPreferredSize(new Dimension(240, 160));
        return pane;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        Object source = actionevent.getSource();
        try
        {
            // Buttons are matched by identity against the fields set in initialize.
            if(source == newButton)
            {
                openWizard(10, null, null);
            } else if(source == editButton)
            {
                Object node = tree.getLastSelectedPathComponent();
                // A database query opens the wizard with that query; any other node falls back to
                // its source; with nothing selected nothing opens.
                if(node instanceof DataTreeNode && ((DataTreeNode)node).getUserObject() instanceof DatabaseQuery)
                    openWizard(3, null, (DataQuery)((DataTreeNode)node).getUserObject()); // the query, in the wizard's edit mode of database queries
                else if(getSelectedSource() != null)
                    openWizard(9, getSelectedSource(), null);
            } else if(source == deleteButton)
            {
                Source selected = getSelectedSource();
                if(selected != null)
                {
                    // The tree is built from the collection, so it is rebuilt after a delete.
                    getSources().delete(selected);
                    loadTree();
                }
            } else if(source == refreshButton)
            {
                Source selected = getSelectedSource();
                if(selected != null)
                    getSources().refresh(selected);
            } else
            {
                super.actionPerformed(actionevent);
            }
        }
        catch(Throwable throwable)
        {
            // Any failure, the wizard's included, is shown as an error instead of leaving the
            // event handler.
            showError(throwable);
        }
    }

    private void openWizard(int type, Source source, DataQuery query)
    {
        DataQueryWizard wizard = new DataQueryWizard(book, type);
        // A query takes precedence; the source is passed only when there is no query, and for a
        // new query both are null.
        if(query != null)
            wizard.setQuery(query);
        else
            wizard.setSource(source); // the selected source, chosen on the wizard's range page
        // A null last directory is passed as an empty string.
        wizard.setLastDirectory(getLastDirectory() == null ? "" : getLastDirectory());
        wizard.setVisible(true);
        // Runs after setVisible returns, to show what the wizard changed.
        loadTree();
    }

    private DataSourceCollection getSources()
    {
        return book.getBook().getDataSourceCollection();
    }

    /**
     * The source of the selected node, or of the selected query's node.
     */
    private Source getSelectedSource()
    {
        Object node = tree.getLastSelectedPathComponent();
        // Walks up from a query node to the source above it; null when nothing is selected or no
        // ancestor holds a source.
        while(node instanceof DataTreeNode)
        {
            Object value = ((DataTreeNode)node).getUserObject();
            if(value instanceof Source)
                return (Source)value;
            node = ((DataTreeNode)node).getParent();
        }
        return null;
    }

    private void loadTree()
    {
        DataTreeNode root = new DataTreeNode(1, null, null);
        Source[] sources = getSources().get();
        // A null array counts as no sources; the same goes for queries below.
        for(int i = 0; sources != null && i < sources.length; i++)
        {
            DataTreeNode sourceNode = new DataTreeNode(4, sources[i].getName(), sources[i]);
            DataQuery[] queries = sources[i].getDataQueryCollection().get();
            for(int j = 0; queries != null && j < queries.length; j++)
                sourceNode.add(new DataTreeNode(6, queries[j].getName(), queries[j]));
            root.add(sourceNode);
        }
        // Replacing the model drops the old selection and expanded rows.
        tree.setModel(new DefaultTreeModel(root));
        for(int i = 0; i < tree.getRowCount(); i++)
            tree.expandRow(i); // each source with its queries
    }

    protected JComponent getInitialFocus()
    {
        return tree;
    }

    protected void initialize()
    {
        super.initialize();
        factory.getControl(SOURCE_TREE); // the tree, made by createComponent
        newButton = getPanel(NEW_BUTTON);
        editButton = getPanel(EDIT_BUTTON);
        deleteButton = getPanel(DELETE_BUTTON);
        refreshButton = getPanel(REFRESH_BUTTON);
        policyCombo = getComboBox(POLICY_COMBO);
        // The policies are the designer's refresh modes 0 to 2, listed as in its options.
        factory.setComboIndex(policyCombo, 711, 3);
    }

    protected void onPreShow()
    {
        loadTree();
        // An out-of-range policy leaves the combo's selection as it is.
        if(refreshPolicy >= 0 && refreshPolicy < policyCombo.getItemCount())
            policyCombo.setSelectedIndex(refreshPolicy);
    }

    protected void onApply()
        throws Throwable
    {
        // With no selection (index -1) the policy keeps its value.
        if(policyCombo.getSelectedIndex() >= 0)
            refreshPolicy = policyCombo.getSelectedIndex();
    }
}
