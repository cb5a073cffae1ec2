/*
 * Scroll pane that wraps a ListBoxList backed by a DefaultListModel of strings, and serves a View
 * as a multi-select control. Listeners that are SwingAdapters are also registered on the inner
 * list and on the pane's direct children, so the adapter sees input anywhere in the pane.
 * Painting, mouse handling, bounds, focus and view data are delegated to a CtrlBase, while
 * superPaint and superProcessMouseEvent expose JScrollPane's own behaviour. Each selection change
 * in the list calls view.actionPerformed(this) under the view's lock, and select and
 * setSelectedIndices skip selections that have not changed.
 */
package com.f1j.swing;

import com.grid.mvc.View;
import com.f1j.paint.Rect;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.MultiSelectControl;

import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.DefaultListModel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListBox extends JScrollPane implements ListSelectionListener,
                                                    FocusListener,
                                                    MultiSelectControl,
                                                    SuperPaintable {

    public static final long serialVersionUID = 1L;

    /**
     * Owner that is told about each selection change through actionPerformed.
     */
    private transient View               view;
    private transient CtrlBase           ctrlBase;
    private transient ListBoxList        list;
    private transient DefaultListModel   model;



    public ListBox(View view_)  {
        list = new ListBoxList(this);
        model = new DefaultListModel<String>();

        list.setModel(model);
        setViewportView(list);

        view = view_;
        ctrlBase = new CtrlBase(this);

        // Attached last, so that setting up the list reports nothing to the view.
        list.addListSelectionListener(this);
    }



// ----------------------------------------------------------------------------------
//  listener registration, forwarded to the list and the child components
// ----------------------------------------------------------------------------------

    public void addFocusListener(FocusListener l) {
        super.addFocusListener(l);
        // Other listeners stay on the pane only. Children added after this call do not receive the
        // listener.
        if(l instanceof SwingAdapter) {
            list.addFocusListener(l);
            for(int i = 0; i < getComponentCount(); i++)
                getComponent(i).addFocusListener(l);
        }
    }

        /** removeFocusListener
         *
         */
        public void removeFocusListener(FocusListener l) {
            super.removeFocusListener(l);
            // Mirrors addFocusListener, so a SwingAdapter is removed from the same list and
            // children it was added to.
            if(l instanceof SwingAdapter) {
                list.removeFocusListener(l);
                for(int i = 0; i < getComponentCount(); i++)
                    getComponent(i).removeFocusListener(l);
            }
        }


        /** focusGained
         *
         */
        public void focusGained(FocusEvent e) {
            ctrlBase.focusGained(e);
        }

        /** focusLost
         *
         */
        public void focusLost(FocusEvent e) {
            ctrlBase.focusLost(e);
        }

        public void addKeyListener(KeyListener l) {
            super.addKeyListener(l);
            if(l instanceof SwingAdapter) {
                list.addKeyListener(l);
                for(int i = 0; i < getComponentCount(); i++)
                    getComponent(i).addKeyListener(l);
            }
        }

        /** removeKeyListener
         *
         */
        public void removeKeyListener(KeyListener l) {
            super.removeKeyListener(l);
            if(l instanceof SwingAdapter) {
                list.removeKeyListener(l);
                for(int i = 0; i < getComponentCount(); i++)
                    getComponent(i).removeKeyListener(l);
            }
        }

        public void addMouseListener(MouseListener l) {
            super.addMouseListener(l);
            if(l instanceof SwingAdapter) {
                list.addMouseListener(l);
                for(int i = 0; i < getComponentCount(); i++)
                    getComponent(i).addMouseListener(l);
            }
        }

        /** removeMouseListener
         *
         */
        public void removeMouseListener(MouseListener l) {
            super.removeMouseListener(l);
            if(l instanceof SwingAdapter) {
                list.removeMouseListener(l);
                for(int i = 0; i < getComponentCount(); i++)
                    getComponent(i).removeMouseListener(l);
            }
        }

        public void addMouseMotionListener(MouseMotionListener l) {
            super.addMouseMotionListener(l);
            if(l instanceof SwingAdapter) {
                list.addMouseMotionListener(l);
                for(int i = 0; i < getComponentCount(); i++)
                    getComponent(i).addMouseMotionListener(l);
            }
        }

        /** removeMouseMotionListener
         *
         */
        public void removeMouseMotionListener(MouseMotionListener l) {
            super.removeMouseMotionListener(l);
            if(l instanceof SwingAdapter) {
                list.removeMouseMotionListener(l);
                for(int i = 0; i < getComponentCount(); i++)
                    getComponent(i).removeMouseMotionListener(l);
            }
        }




        /** getBounds( Rect ra_ )
         *
         */
        public void getBounds(Rect ra_)
        {
            // Fills the caller's Rect through CtrlBase instead of returning a new one.
            ctrlBase.getBounds(ra_);
        }

        /** setBoundsWithClip()
         *
         */
        public void setBoundsWithClip(int x_, int y_, int w_, int h_,
                int cx_, int cy_, int cw_, int ch_) {
                ctrlBase.setBoundsWithClip(x_, y_, w_, h_, cx_, cy_, cw_, ch_);
        }

        /** processMouseEvent()
         *
         */
        protected void processMouseEvent(MouseEvent e) {
            // All mouse events go to CtrlBase instead of JScrollPane; superProcessMouseEvent gives
            // the original path.
            ctrlBase.processMouseEvent(e);
        }

        /** paint()
         *
         */
        public void paint(Graphics g) {
            ctrlBase.paint(g);
        }

        /** remove()
         *
         */
        public void remove() {
            ctrlBase.remove();
        }

        /** setViewData
         *
         */
        public void setViewData( Object viewData_) {
            // The view data is stored by CtrlBase, and getViewData reads it back from there.
            ctrlBase.setViewData( viewData_);
        }

        /** getViewData
         *
         */
        public Object getViewData() {
            return ctrlBase.getViewData();
        }

        /** getThis */
        public TextAreaView getThis() {
            return this;
        }

        /** destroy */
        public void destroy() {
        }


// ----------------------------------------------------------------------------------
//  Implementation of MultiSelectControl
// ----------------------------------------------------------------------------------

        /** isFocus */
        public boolean isFocus() {
            // Reports CtrlBase's focus state, not the pane's.
            return ctrlBase.hasFocus();
        }

        /** getView */
        public View getView() {
            return view;
        }

        /** addItem */
        public void addItem(String item_) {
            // Appends at the end; duplicate strings are kept as separate entries.
            model.addElement(item_);
        }

        /** removeAllItems */
        public void removeAllItems() {
            // Clearing the model also drops any selection, which can fire valueChanged and notify
            // the view.
            model.removeAllElements();
        }

        /** getSelectedIndex, getSelectedIndices */
        public int getSelectedIndex()    { return list.getSelectedIndex(); }
        /**
         * JList returns an empty array, not null, when nothing is selected.
         */
        public int[] getSelectedIndices(){ return list.getSelectedIndices(); }

        /** select */
        public void select(int idx_) {
            // Compares against the lowest selected index only; with 2 and 5 selected, select(2)
            // changes nothing and 5 stays selected.
            if (list.getSelectedIndex() != idx_) {
                list.setSelectedIndex(idx_);
            }
        }

        /** setMultipleSelections */
        public void setMultipleSelections(boolean bMultipleSelections_) {
            // Single mode allows one row at a time; multiple mode allows any set of ranges.
            list.setSelectionMode(bMultipleSelections_
                                  ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                                  : ListSelectionModel.SINGLE_SELECTION);
        }

        /** setSelectedIndices */
        public void setSelectedIndices(int[] indices_) {
            // The comparison is order-sensitive: with {1, 3} selected, an input of {1, 3} does
            // nothing, while {3, 1} is applied again.
            if (sameIndices(indices_, getSelectedIndices()) == false) {
                list.setSelectedIndices(indices_);
            }
        }

        // null and empty arrays count as equal
        private boolean sameIndices(int _ll[], int _rr[]) {
            if(_ll == null) {
                if(_rr == null || _rr.length == 0)
                    return true;
            } else if(_rr == null) {
                if(_ll.length == 0)
                    return true;
            } else if(_ll.length == _rr.length) {
                // Compares position by position; for example, {1, 2} and {2, 1} are not the same.
                for(int i = 0; i < _ll.length; i++)
                    if(_ll[i] != _rr[i])
                        return false;
                return true;
            }
            return false;
        }

// ----------------------------------------------------------------------------------
//  implementation of ListSelectionListener
// ----------------------------------------------------------------------------------

        /** valueChanged */
        public void valueChanged(ListSelectionEvent e_) {
            // Runs for every ListSelectionEvent, including adjusting ones during a drag, so the
            // view may be called several times per gesture. The lock is released even if the view
            // throws.
            view.getLock();
            try {
                view.actionPerformed(this);
            } finally {
                view.releaseLock();
            }
        }
        

// ----------------------------------------------------------------------------------
//  access to the superclass paint
// ----------------------------------------------------------------------------------

    public void superPaint(Graphics g) {
        super.paint(g);
    }


// ----------------------------------------------------------------------------------
//  access to the superclass mouse event handling
// ----------------------------------------------------------------------------------

    public void superProcessMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
    }
}
