package com.f1j.swing.spreadsheet;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the data sources tree. Its type chooses its icon (IconTreeCellRenderer): 1 the book's
 * sources, 4 a source, 6 a query. The user object is the source or query itself.
 */
class DataTreeNode extends DefaultMutableTreeNode
{
    /**
     * One of 1, 4 or 6, as the class comment lists; the renderer picks the icon by it.
     */
    private final int nodeType;
    private final String label;

    DataTreeNode(int nodeType, String label, Object value)
    {
        super(value);
        this.nodeType = nodeType;
        this.label = label;
    }

    int getNodeType()
    {
        return nodeType;
    }

    /**
     * The tree shows the label, not the user object's text; a null label shows empty.
     */
    public String toString()
    {
        return label == null ? "" : label;
    }
}
