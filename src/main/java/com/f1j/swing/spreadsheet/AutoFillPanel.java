package com.f1j.swing.spreadsheet;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.RscBase;
import com.f1j.swing.tools.ComponentFactory;
import com.f1j.swing.tools.RulerScrollPane;

import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;

//
// CLASS AutoFillPanel
//


/**
 *
 * AutoFillPanel FormatDialog panel is used for setting up
 *  autofill item list.
 */
class AutoFillPanel extends BookDialogBase {
    private JButton addButton;
    private JButton removeButton;
    private JComboBox itemList;
    private RulerScrollPane itemEditor;
    /**
     * Working copy of the items. Add and remove change only this copy until saveValues replaces
     * the book's list.
     */
    private ObjArray itemModel = new ObjArray();

    /**
     * Constructs a <code>AutoFillPanel</code> with the given
     *  owner model.
     *
     * @param model the associated FormatDialog
     */
    AutoFillPanel(FormatDialogBase model) {
        super(model, 548);
    }

    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();

        if (source == addButton) {
            // The editor text is appended as a new item at the end.
            this.itemModel.add(new BaseFormat(this.itemEditor.getText()));
            refreshList();
            setModified(true);
            return;
        }

        if (source == this.removeButton) {
            // Removes the one item at the selected index. Remove is enabled only while a real
            // item, not the trailing new-item entry, is selected.
            this.itemModel.remove(this.itemList.getSelectedIndex(), 1);
            refreshList();
            setModified(true);
            return;
        }

        if (source == this.itemList) {
            int sel = this.itemList.getSelectedIndex();
            // The last combo entry is the new-item slot. Any index below it is the matching
            // itemModel entry.
            if (sel < this.itemList.getItemCount() - 1) {
                itemEditor.setText(
                    ((BaseFormat) (sel >= itemModel.count ? null : itemModel.items[sel])).toString());
                this.removeButton.setEnabled(true);
            } else {
                itemEditor.setText("");
                this.removeButton.setEnabled(false);
            }
            // Add stays off until updateDialogState sees text in the editor.
            addButton.setEnabled(false);
            itemEditor.repaint();
            return;
        }
    }

    /**
     * Refresh auto fill item list in GUI
     */
    private void refreshList() {
        if (this.itemList.getItemCount() > 0) {
            this.itemList.removeAllItems();
        }

        int itemCustomCount = this.itemModel.count;

        refresh();
        String labelFormat = getString(549);

        // one label per custom item plus a trailing entry for a new item
        Object[] comboItems = new Object[itemCustomCount + 1];
        for (int i = 0; i < itemCustomCount; i++) {
            // Labels are numbered from 1. With three items the entries are labels 1 to 3, plus the
            // new-item entry at index 3.
            // A hidden label is blank: the blanks of ComponentFactory keep the entries distinct.
            comboItems[i] = RscBase.formatMessage(labelFormat,
                                          Integer.toString(i + 1),
                                          null, null) + ComponentFactory.blankItem(i);
        }
        comboItems[itemCustomCount] = getString(550) + ComponentFactory.blankItem(itemCustomCount);
        this.itemList.setModel(new DefaultComboBoxModel(comboItems));
        // Selects the new-item entry and clears the editor, so after every add or remove the panel
        // is ready for a new item.
        this.itemList.setSelectedIndex(itemCustomCount);

        this.itemEditor.setText("");
        this.addButton.setEnabled(false);
        this.removeButton.setEnabled(false);
    }

    protected JComponent getPanel() {
        return this.itemEditor.getTextComponent();
    }

    protected void loadValues() throws Throwable {
        int itemCount = super.model.getAutoFillItemsCount();
        for (int i = 0; i < itemCount; ++i) {
            String currentItemString = super.model.getAutoFillItems(i);
            this.itemModel.add(new BaseFormat(currentItemString));
        }
        // refresh list
        refreshList();
    }

    protected void createControls() {
        super.createControls();

        // panel-content
        this.itemEditor = createTextArea(470);
        this.itemList = getComboBox(468);
        this.addButton = createButton(319);
        this.removeButton = createButton(226);
    }

    protected void saveValues() throws Throwable {
        // Remove all
        int deleteCount = super.model.getAutoFillItemsCount();
        // Always deletes index 0, because each delete shifts the remaining items down. Deleting at
        // index i would skip every other item.
        for (int i = 0; i < deleteCount; ++i) {
            super.model.deleteAutoFillItems(0);
        }

        int itemCount = this.itemModel.count;
        for (int i = 0; i < itemCount; i++) {
            super.model.setAutoFillItems(i,
                                          ((BaseFormat) (i >= itemModel.count ? null : itemModel.items[i])).toString());
        }
    }

    protected void updateDialogState() {
        // Any edit turns remove off, because the editor then holds text not yet tied to a list
        // item.
        boolean available = this.itemEditor.getText().length() > 0;
        this.addButton.setEnabled(available);
        this.removeButton.setEnabled(false);
    }
}
