/*
 * Toggle button that works as a drop-down. Its selected state mirrors a popup menu holding an
 * IndexedValue chooser, which also paints the current choice on the button face. The popup opens
 * by toggling on, by pressing Down while closed, or through showPopup. It closes by toggling off,
 * through hidePopup, when the popup hides itself, or on a permanent focus loss. comboBox and
 * arrowButton are not added as children here; they only supply the preferred height, the insets
 * and the arrow drawing.
 */
package com.f1j.swing.tools;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicArrowButton;

public class DropDownToggle extends JToggleButton
  implements ChangeListener, PopupMenuListener, ActionListener, KeyListener
{
  /**
   * Null until setChooser runs. addActionListener, removeActionListener and paintComponent use it
   * unchecked, so setChooser must come first.
   */
  IndexedValue chooser;
  
  /**
   * True while code changes the selected state itself, so stateChanged leaves the popup alone.
   */
  boolean adjusting;
  JPopupMenu popup;
  public JComboBox comboBox;
  public BasicArrowButton arrowButton;
  
  public DropDownToggle()
  {
    comboBox = new JComboBox();
    
    arrowButton = new BasicArrowButton( BasicArrowButton.SOUTH );
    setFocusPainted( false );
    
    popup = new JPopupMenu();
    popup.setBorder( BorderFactory.createBevelBorder( BevelBorder.RAISED ) );
    popup.addPopupMenuListener( this );
    
    addChangeListener( this );
    addKeyListener( this );
    
    enableEvents( AWTEvent.FOCUS_EVENT_MASK );
    
    adjusting = false;
  }
  
  /**
   * Repaints at once so the face shows the chooser's new selection.
   */
  public void actionPerformed( ActionEvent e ) // when chooser changed
  {
    Dimension s = getSize();
    paintImmediately( 0, 0, s.width, s.height );
  }
  
  /**
   * Listeners go to the chooser, which is also given this button and the command "chooserChanged".
   */
  public void addActionListener( ActionListener l )
  {
    chooser.addListener( this, l, "chooserChanged" );
  }
  
  public IndexedValue getChooser()
  {
    return chooser;
  }
  
  public Insets getInsets()
  {
    return arrowButton.getInsets();
  }
  
  public Insets getInsets( Insets i )
  {
    return arrowButton.getInsets( i );
  }
  
  /**
   * Height comes from the combo box. Width is at least three heights, widened to hold the item
   * width plus one height for the arrow and 10 pixels. For example, height 20 and item width 70
   * give 60, raised to 100.
   */
  public Dimension getPreferredSize()
  {
    Dimension d = comboBox.getPreferredSize();
    d.width = d.height * 3;
    if( chooser != null )
      if( d.width < d.height + chooser.getItemWidth() + 10 )
        d.width = d.height + chooser.getItemWidth() + 10;
    return d;
  }
  
  public int getSelectedIndex()
  {
    return (chooser == null) ? -1 : chooser.getSelection();
  }
  
  public void hidePopup()
  {
    if( popup.isVisible() )
    {
      adjusting = true;
      
      // setSelected fires stateChanged, which skips its own hiding because adjusting is set.
      setSelected( false );
      popup.setVisible( false );
      
      adjusting = false;
    }
  }
  
  public void keyPressed( KeyEvent e )
  {
    if( !popup.isVisible() ) // not shown yet
    {
      switch( e.getKeyCode() )
      {
        case KeyEvent.VK_DOWN:  // Down arrow
          e.consume();
          showPopup();
          break;
      }
    }
  }
  
  public void keyReleased( KeyEvent e )
  {
  }
  
  public void keyTyped( KeyEvent e )
  {
  }
  
  protected void paintComponent( Graphics g )
  {
    Dimension s = getSize();
    
    g.setColor( Color.lightGray );
    g.fillRect( 0, 0, s.width, s.height );
    
    // The choice takes the face inset by 5, leaving a strip as wide as the height for the arrow.
    // On a 100x20 button the choice gets 75x10 at (5,5), and the arrow is drawn at x 86, y 8 with
    // size 5.
    getChooser().paintSelected( g.create(), 5, 5, s.width - s.height - 5, s.height - 10 );
    arrowButton.paintTriangle(
      g, s.width - s.height * 7 / 10, s.height * 4 / 10, s.height / 4, SwingConstants.SOUTH, isEnabled() );
    
    if( hasFocus() )
    {
      g.setColor( SystemColor.controlDkShadow );
      // Focus ring 3 pixels inside the edge.
      g.drawRect( 3, 3, s.width - 7, s.height - 7 );
    }
  }
  
  public void popupMenuCanceled( PopupMenuEvent e )
  {
  }
  
  /**
   * However the popup closes, the button is unselected, with adjusting set so stateChanged does
   * not hide it again.
   */
  public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
  {
    adjusting = true;
    
    setSelected( false );
    
    adjusting = false;
  }
  
  public void popupMenuWillBecomeVisible( PopupMenuEvent e )
  {
  }
  
  protected void processFocusEvent( FocusEvent e )
  {
    if( e.getID() == FocusEvent.FOCUS_LOST && !e.isTemporary() )
    {
      // The popup is hidden before the focus loss is passed on to the superclass; the popup's own
      // showing moves the focus away for a moment (a temporary loss), which keeps it open.
      hidePopup();
    }
    
    super.processFocusEvent( e );
  }
  
  public void removeActionListener( ActionListener l )
  {
    chooser.removeListener( l );
  }
  
  /**
   * The old chooser is unhooked and taken out of the popup before the new one goes in, so the
   * popup holds only the current chooser.
   */
  public void setChooser( IndexedValue w )
  {
    if( chooser != null )
    {
      removeActionListener( this );
      popup.remove( chooser );
    }
    
    chooser = w;
    chooser.setOwner( this );
    popup.add( chooser );
    
    addActionListener( this );
  }
  
  /**
   * With no chooser nothing changes. The button is invalidated, not repainted.
   */
  public void setSelectedIndex( int i )
  {
    if( chooser != null )
    {
      chooser.setSelection( i );
      invalidate();
    }
  }
  
  public void showPopup()
  {
    if( !popup.isVisible() ) // not shown yet
    {
      adjusting = true;
      
      setSelected( true );
      // Opens below the button, aligned to its left edge.
      popup.show( this, 0, getHeight() );
      
      adjusting = false;
    }
  }
  
  /**
   * Runs for user toggles; the popup is shown or hidden to match the new selected state.
   */
  public void stateChanged( ChangeEvent e )
  {
    if( !adjusting )
    {
      if( isSelected() )
      {
        if( !popup.isVisible() ) // showing it
        {
          popup.show( this, 0, getHeight() );
        }
      }
      else
      {
        if( popup.isVisible() )
        {
          popup.setVisible( false );
        }
      }
    }
  }

  /**
   * The palette indices of the colours the swatches are drawn in.
   */
  public void setColorIndices( int foreground, int background )
  {
    if( chooser != null )
      chooser.setColorIndices( foreground, background );
    repaint();
  }

  /**
   * Keeps the chooser's background index and changes only the foreground. The button repaints even
   * when there is no chooser.
   */
  public void setForegroundIndex( int foreground )
  {
    if( chooser != null )
      chooser.setColorIndices( foreground, chooser.backgroundIndex );
    repaint();
  }

  public void setBackgroundIndex( int background )
  {
    if( chooser != null )
      chooser.setColorIndices( chooser.foregroundIndex, background );
    repaint();
  }
}
