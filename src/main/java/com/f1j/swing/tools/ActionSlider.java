/*
 * Shows a column of check boxes inside a scroll pane and lets callers add boxes, read or set a box
 * by index, register ActionListeners and move focus. The outer class only forwards each call to
 * one inner panel. That panel keeps a white background and places each new box through a
 * ListenerBinder, giving the current box count as the position. As a Scrollable, the panel sizes
 * the viewport to a fixed number of rows (4 unless changed), each as tall as the first box, and
 * snaps vertical unit scrolling to row edges.
 */
package com.f1j.swing.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class ActionSlider extends JScrollPane
{
  /**
   * Assigned only in the constructor, so every forwarding method below reaches the same panel.
   */
  CheckBoxListPanel panel;

  public ActionSlider()
  {
    setViewportView( panel = new CheckBoxListPanel() );
  }

  public void attachActionListener( ActionListener l )
  {
    panel.addListener(l);
  }

  public void addCheckBox(String s)
  {
    panel.addCheckBox(s);
  }
  
  public void fillCheckBoxes()
  {
    panel.fillCheckBoxes();
  }

  /**
   * The index counts boxes in the order they were added. Container.getComponent throws for an
   * index outside 0..count-1.
   */
  public boolean isChecked(int i)
  {
    return panel.getCheckBox(i).isSelected();
  }

  public void detachActionListener(ActionListener l)
  {
    panel.removeListener(l);
  }

  public void requestFocus()
  {
    panel.requestFocus();
  }

  public void setChecked( int i, boolean set )
  {
    panel.getCheckBox(i).setSelected(set);
  }

  /**
   * The value is stored in columns, which the viewport height and fillCheckBoxes both read as a
   * number of rows. It is used the next time the viewport size is asked for.
   */
  public void setRowCount( int set )
  {
    panel.columns = set;
  }

  /**
   * Holds the boxes as its only components, so component index and box index are the same.
   */
  class CheckBoxListPanel
    extends JPanel
    implements Scrollable, ActionListener
  {
    ListenerBinder layout;
    /**
     * Rows of getRowHeight pixels the preferred viewport height makes room for; it starts at 4.
     */
    int columns;
    /**
     * Kept in registration order. A listener added twice is called twice per event, and
     * removeElement drops only its first entry.
     */
    Vector listeners;

    CheckBoxListPanel()
    {
      layout = new ListenerBinder();
      setBackground( Color.white );
      columns = 4;
      listeners = new Vector();
    }

    public void actionPerformed( ActionEvent e )
    {
      notifyListeners( e );
    }

    public void addListener( ActionListener l )
    {
      listeners.addElement(l);
    }

    public void addCheckBox( String text )
    {
      JCheckBox checkBox = new JCheckBox( text );
      // Non-opaque, so the panel's white background shows behind each box.
      checkBox.setOpaque( false );
      // The count is read before the box is added, so the first box gets position 0, the second 1,
      // and so on.
      layout.addToCell( this, this, checkBox, 0, getCheckBoxCount() );
    }

    /**
     * Only acts when there are boxes but fewer than the rows shown. In that case the last box is
     * taken out and put back through addToGrid with a full set of constraints. For example, with
     * columns 4 and 3 boxes, box 2 is re-placed; with 0 or 4 boxes nothing changes.
     */
    public void fillCheckBoxes()
    {
      int count = getCheckBoxCount();
      
      if( count > 0 && count < columns )
      {
        JCheckBox checkBox = getCheckBox( count-1 );
        layout.removeFromContainer( this, this, checkBox );
        layout.addToGrid( this, this, checkBox, 0, count-1, 0, 0, 10, 10, 0, 0, new Insets(0,0,0,0), 0, 18 );
      }
    }

    public void notifyListeners( ActionEvent e )
    {
      // The size is read once, so a listener added while this loop runs is not called for the
      // current event.
      int size = listeners.size();
      for( int i=0; i < size; i++ )
        ((ActionListener)listeners.elementAt( i )).actionPerformed( e );
    }

    public Point getCheckBoxLocation(int i)
    {
      if( (i < 0 )|| (i >= getCheckBoxCount()) )
        return null;
      else
        return getCheckBox(i).getLocation();
    }

    /**
     * Row at the top of the visible area, from integer division of its y by the row height; -1
     * when there are no boxes.
     */
    public int getVisibleIndex()
    {
      return indexAt( getVisibleRect().getLocation() );
    }

    public Insets getInsets()
    {
      return new Insets(0,5,0,5);
    }

    public JCheckBox getCheckBox(int i)
    {
      return (JCheckBox) getComponent(i);
    }

    public int getCheckBoxCount()
    {
      return getComponentCount();
    }

    /**
     * Width stays the panel's preferred width. The height becomes columns rows, for example 4 rows
     * of 23 pixels give 92. With no boxes the plain preferred size is returned.
     */
    public Dimension getPreferredScrollableViewportSize()
    {
      Dimension d = getPreferredSize();

      if( getCheckBoxCount() > 0 )
        d.height = getRowHeight() * columns;

      return d;
    }

    /**
     * Every row is assumed to be as tall as the first box.
     */
    public int getRowHeight()
    {
      if( getCheckBoxCount() > 0 )
        return getCheckBox(0).getPreferredSize().height;
      else
        return 0;
    }

    public int getScrollableBlockIncrement( Rectangle r, int orientation, int direction )
    {
      if( orientation == SwingConstants.VERTICAL )
        return r.height;
      else
        return r.width;
    }

    /**
     * The panel is stretched to the viewport height only when the viewport is taller than the
     * panel wants; otherwise the height scrolls.
     */
    public boolean getScrollableTracksViewportHeight()
    {
      if( getParent() instanceof JViewport )
        if( ((JViewport)getParent()).getHeight() > getPreferredSize().height )
          return true;
        else
          return false;
      else
        return false;
    }

    public boolean getScrollableTracksViewportWidth()
    {
      if( getParent() instanceof JViewport )
        if( ((JViewport)getParent()).getWidth() > getPreferredSize().width )
          return true;
        else
          return false;
      else
        return false;
    }

    /**
     * Horizontal steps are one font size, or 1 with no font. Vertical steps align the viewport top
     * to a row edge. With 20-pixel rows and r.y 45, row 2's box is at y 40: scrolling down returns
     * 20-(45-40)=15 to reach 60, and scrolling up returns 45-40=5 to reach 40.
     */
    public int getScrollableUnitIncrement( Rectangle r, int orientation, int direction )
    {
      if( orientation == SwingConstants.HORIZONTAL )
      {
        Font f = getFont();
    
        if( f != null )
          return f.getSize();
        else
          return 1;
      }
      else
      {
        int index = getVisibleIndex();
        if( index == -1 )
          return 0;
  
        Point p = getCheckBoxLocation( index );
        int rowHeight = getRowHeight();
        
        if( direction > 0 ) 
        {
          // Scroll down
          return rowHeight - ( r.y - p.y );
        
        } else
          // Scroll up
          if( p.y == r.y )
          {
            // Already on a row edge: scrolling up moves one full row, or not at all at row 0.
            if( index == 0 )
              return 0;
            else
            {
              Point loc = getCheckBoxLocation( index - 1 );
              if( loc == null )
                return 0;
              else
                return rowHeight;
            }
          }
          else
            return r.y - p.y;
      }
    }

    /**
     * The result is not limited to the box count, so a point below the last box still gives a row
     * number. Row height 0 (no boxes) gives -1.
     */
    public int indexAt( Point location )
    {
      int index = -1;
      int rowHeight = getRowHeight();
      if( rowHeight > 0 )
        index = location.y / rowHeight;
      
      return index;
    }

    public void removeListener( ActionListener l )
    {
      listeners.removeElement(l);
    }

    /**
     * With no boxes, the focus request is dropped.
     */
    public void requestFocus()
    {
      if( getCheckBoxCount() > 0 )
        getCheckBox(0).requestFocus();
    }

  }

}
