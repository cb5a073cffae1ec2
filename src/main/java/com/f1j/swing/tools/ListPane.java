package com.f1j.swing.tools;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.StringComparator;

import java.util.EventListener;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

/**
 * ListPane is intended to extent the JScrollPane
 * for containing a JList. Call upon this class to
 * create a  JList (lists of choices etc...)
 * 
 *  Listpane also provide support for localized sorting.
 *
 */

public class ListPane extends JScrollPane {

    JList list;
    DefaultListModel model;
    /**
     * Case is ignored unless setLocaleSorting is called with false.
     */
    private boolean sorted, ignoreCase = true;
    /**
     * Reused buffers for comparison, so sorting and search run on one thread only.
     */
    private BaseFormat keyBuffer, itemBuffer;
    private StringComparator comparator;

    /**
     *  Constructor:
     * 	Creates a empty list.
     */
    public ListPane() {
        setViewportView(list = new JList());
        setModel(new DefaultListModel());

        // buffers for the localized StringComparator
        keyBuffer = new BaseFormat();
        itemBuffer = new BaseFormat();
    }

    /**
     *  Adds the item to the list.
     */
    public void addItem(String item) {
        // Sorted insertion needs a comparator; with sorting on and none set, it throws
        // NullPointerException.
        if (sorted) {
            insertSorted(item);
        }
        else model.addElement(item);
    }

    /**
     *  Inserts an item at the given index. 
     *  The items from that index on shift up by one index.
     */
    public void insertItem(String item, int index) {
        // Ignores sorting, so this can break the sorted order.
        model.insertElementAt(item, index);
    }

    /**
     *  Add a Listener to the JList component.
     */
    public void addSelectionListener(EventListener listener) {
        list.addListSelectionListener((ListSelectionListener) listener);
    }

    /**
     *  Inserts a String before the first item that
     *  compares greater, or at the end.
     */
    private void insertSorted(String item) {
        // Equal items go after existing equals, because only a result below zero inserts early;
        // the insertion is stable.
        keyBuffer.setText(item);
        int len = model.getSize();
        for (int i = 0; i < len; i++) {
            itemBuffer.setText(((String) model.getElementAt(i)));
            if (comparator.compare(
                keyBuffer.chars,
                0,
                keyBuffer.length,
                itemBuffer.chars,
                0,
                itemBuffer.length,
                ignoreCase)
                < 0) {
                model.insertElementAt(item, i);
                return;
            }
        }
        model.addElement(item);
    }

    /**
     *  Returns a String index based from a given String key.
     */	
    public int indexOf(String item) {
        // Exact, case-sensitive equality regardless of comparator; findIndex uses the locale
        // comparator.
        if (item != null) {
            int len = getItemCount();
            for (int i = 0; i < len; i++)
                if (item.equals(getItem(i)))
                    return i;
        }
        return -1;
    }

    /**
     *  Returns an item from the list specified by a given 
     *  index reference.
     *  @param inx index of the item to be accessed.
     */
    public String getItem(int inx) {
        return (String) model.getElementAt(inx);
    }

    /**
     *  Returns the total number (size) of items in the list.
     *
     */
    public int getItemCount() {
        return model.getSize();
    }

    /**
     *  Used to query the list for a specific item as 
     *  designated by the item parameter. Return the index
     *  value of the item.
     *  
     *   @param item String reference used to query the list for a specific item.
     */
    public int findIndex(String item) {
        int len;
        if (item != null) {
            // With a comparator, matching follows locale rules and ignoreCase, so "abc" can match
            // "ABC".
            if (comparator != null) {
                keyBuffer.setText(item);
                len = model.getSize();
                for (int i = 0; i < len; i++) {
                    itemBuffer.setText(getItem(i));
                    if (comparator.compare(
                        keyBuffer.chars,
                        0,
                        keyBuffer.length,
                        itemBuffer.chars,
                        0,
                        itemBuffer.length,
                        ignoreCase)
                        == 0)
                        return i;
                }
                return -1;
            } else {
                len = getItemCount();
                for (int i = 0; i < len; i++)
                    if (item.equals(getItem(i)))
                        return i;
            }
        }
        return -1;
    }

    /**
     *  getList returns a JList component. 
     */
    public JList getList() {
        return list;
    }

    /**
     *  Returns the index of the selected item.
     */
    public int getSelectedIndex() {
        return list.getSelectedIndex();
    }

    /**
     *  Returns the index values of all the selected items as
     *  in a int array.
     * 
     *  @return int[]
     */
    public int[] getSelectedIndices() {
        return list.getSelectedIndices();
    }

    /**
     *  getSelectedItem returns the selected item, as a string,
     *  from the list.
     */
    public String getSelectedItem() {
        return (String) list.getSelectedValue();
    }

    /**
     * Clears all items in the list.
     */
    public void clearItems() {
        if (getItemCount() > 0) {
            model.removeAllElements();
        }
    }

    /**
     *  Used to remove itemString from list.
     *  @param item  String
     */

    public void removeItem(String item) {
        model.removeElement(item);
    }

    /**
     *  Removes an item  at the specified index.
     *
     *  @param index int
     */
    public void removeItemAt(int index) {
        model.removeElementAt(index);
    }

    /**
     *  To remove a previously added selection listener from the JList.
     *
     * @param listener EventListener object reference
     */
    public void removeSelectionListener(EventListener listener) {
        list.removeListSelectionListener((ListSelectionListener) listener);
    }

    /**
     * requestFocus sets the focus on this component.
     */
    public void requestFocus() {
        list.requestFocus();
    }

    /**
     *  To enable the Scrollpane and JList. 
     * 
     *  @param enabled
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        list.setEnabled(enabled);

        JScrollBar sb = getHorizontalScrollBar();
        if (sb != null)
          sb.setEnabled(enabled);

        sb = getVerticalScrollBar();
        if (sb != null)
          sb.setEnabled(enabled);
    }

    /**
     * 	For sorting items in the local language.
     */
    public void setLocaleSorting(boolean ignoreCase, Group Group) {
        // The Group parameter is used directly; a null Group throws here.
        int loc = Group.getFormatLocale();
        int loc2 = Group.getUILocale();
        comparator = Locale.s_localeInfoFactory.getStringComparator(Group, loc, loc2);
        this.ignoreCase = ignoreCase; // item Strings will be compared ignoring case
    }

    /**
     *  Set the JList items.
     */
    public void setItems(Vector items) {
        Object[] o = new Object[items.size()];
        items.copyInto(o);
        setItems(o);
    }

    /**
     * 	Set the JList items.
     */
    public void setItems(Object[] items) {
        // Clears the old model first; the list keeps showing the now-empty old model until
        // setModel below.
        clearItems();

        model = new DefaultListModel();

        for (int i = 0; i < items.length; i++) {
            if (sorted)
                insertSorted((String) items[i]);
            else
                model.addElement(items[i]);
        }
        setModel(model);
    }

    /**
     *   setModel sets the model as a DefaultListModel.
     */
    public void setModel(DefaultListModel model) {
        JList l = list;
        this.model = model;
        l.setModel(model);
    }

    public void setSelectedIndex(int inx) {
        // -1 clears the selection, matching what findIndex returns for a miss.
        if (inx == -1) {
            list.clearSelection();
            return;
        }
        list.setSelectedIndex(inx);
        list.ensureIndexIsVisible(inx);
    }

    /**
     *  selectItem will search the list for the item and then 
     *  select it if found.
     *
     * @param item String
     * @return (boolean) true if found, else false.
     */
    public boolean selectItem(String item) {
        int inx;
        // Null or empty counts as success and clears the selection.
        if (item == null || item.length() < 1) {
            list.clearSelection();
            return true;
        }

        if (item.equals(getSelectedItem()))
            return true;

        // On a miss, findIndex gives -1 and setSelectedIndex clears the selection before false is
        // returned.
        inx = findIndex(item);
        setSelectedIndex(inx);

        if (inx < 0)
            return false;

        return true;
    }

    public void configureSorting(
        boolean SortMode,
        boolean LocaleMode,
        Group Group) {
        sorted = SortMode;
        // Always installs a comparator, so findIndex uses locale matching afterwards even when
        // SortMode is false.
        setLocaleSorting(LocaleMode, Group);
    }
}
