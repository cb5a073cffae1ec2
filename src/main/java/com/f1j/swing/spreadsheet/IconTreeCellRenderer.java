/*
 * Draws tree cells with icons picked by node type. The constructor loads five icons from Resources
 * once, and each paint lets the default renderer set the text and colours before a DataTreeNode's
 * type swaps in one of those icons.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.stdgui.Resources;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class IconTreeCellRenderer extends DefaultTreeCellRenderer
{
    private ImageIcon folderIcon;
    private ImageIcon f_openFolderIcon;
    private ImageIcon f_fileIcon;
    private ImageIcon f_chartIcon;
    private ImageIcon f_tableIcon;

    public IconTreeCellRenderer(Resources resources)
    {
        this.folderIcon = new ImageIcon(resources.getImage(477));
        this.f_openFolderIcon = new ImageIcon(resources.getImage(478));
        this.f_fileIcon = new ImageIcon(resources.getImage(479));
        this.f_chartIcon = new ImageIcon(resources.getImage(480));
        this.f_tableIcon = new ImageIcon(resources.getImage(481));
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        // This must run before setIcon, because the default renderer sets its own leaf, open or
        // closed icon here and would overwrite ours.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

        if (value instanceof DataTreeNode)
        {
            // Types 1 and 2 share the folder icon. Any other type, or a value that is not a
            // DataTreeNode, keeps the icon the superclass chose.
            switch (((DataTreeNode) value).getNodeType())
            {
                case 1:
                case 2:
                    setIcon(folderIcon);
                    break;
                case 3:
                    setIcon(f_openFolderIcon);
                    break;
                case 4:
                    setIcon(f_fileIcon);
                    break;
                case 5:
                    setIcon(f_chartIcon);
                    break;
                case 6:
                    setIcon(f_tableIcon);
                    break;
            }
        }

        // The same renderer instance paints every cell, so the icon is set again on each call.
        return this;
    }
}
