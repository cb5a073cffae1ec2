/*
 * Paints a column ruler and turns mouse input over the ruler and its linked text area into tick
 * edits, once setScrollText has registered this object on both components. A press adds a tick or
 * grabs an existing one, a drag moves the held tick, a double click removes one, and a release
 * ends the hold. m_iCurTick and m_iSaveTick carry the drag state between these events.
 */
package com.f1j.swing.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.plaf.ComponentUI;

public class BasicRulerUI extends RulerUI implements MouseListener, MouseMotionListener
{
  /**
   * Tick index held by the current drag, or -1 when nothing is held.
   */
  private int             m_iCurTick = -1;   // current tick
  /**
   * Equals m_iCurTick when the drag rests on a tick that was already in the ruler, so moving on
   * leaves that tick in place; -1 otherwise.
   */
  private int             m_iSaveTick = -1;  // saved tick
  private ColumnRuler     m_ruler;           // ruler
  private JTextArea       m_textarea;        // scrolled text area

  //associated scrolltext
  private RulerScrollPane m_scrolltext;

  // geometry
  private Rectangle m_rctScrollText = new Rectangle();
  private Rectangle m_rctRuler = new Rectangle();
  private Point     m_pntTmp = new Point();

  public static ComponentUI createUI(JComponent c) {
    return new BasicRulerUI();
  }

  /**
   * Draws one row of marks spaced iTickWidth*iMult pixels apart, shifted left by iOffset, with
   * lengths 0, 2 or 3 pixels for multipliers 1, 5 and 10; only the 10 row is labelled. With tick
   * width 10 and width 400, the 10 row has i=1..4 at x=100..400, labelled 10 to 40.
   */
  private void drawTicks( Graphics g, int iOffset, int iMult, int iTickWidth, int iWidth, int iHeight)
  {
    int i, len;
    len = 0;

    for (i = 1; i <= iWidth/iTickWidth/iMult; i++) {
      if (iMult == 10) {
          len = 3;
          if (i != 0)
              g.drawString( Integer.toString( i*10), i*iTickWidth*iMult - iTickWidth -iOffset, iHeight-15);
          g.drawLine(  i*iTickWidth*iMult + 1 - iOffset, iHeight-10, i*iTickWidth*iMult + 1 - iOffset, iHeight-10-len);
      }
      else if (iMult == 5) {
          len = 2;
      }
      else {
          len = 0;
      }
      g.drawLine( i*iTickWidth*iMult - iOffset, iHeight-10, i*iTickWidth*iMult - iOffset, iHeight-10-len);
    }
  }

  /**
   * Each value is drawn at value*tickWidth - offset as a vertical line over three widening
   * strokes; a null array draws nothing.
   */
  private void drawValues( Graphics g, int iOffset, int iTickWidth, int iHeight, int[] aiValues)
  {
    int i;

    if (aiValues != null) {
        for (i = 0; i < aiValues.length; i++) {
            int iTmp = aiValues[i]*iTickWidth - iOffset;
            g.drawLine( iTmp, iHeight-7, iTmp, iHeight-1);
            g.drawLine( iTmp-1, iHeight-6, iTmp+1, iHeight-6);
            g.drawLine( iTmp-2, iHeight-5, iTmp+2, iHeight-5);
            g.drawLine( iTmp-3, iHeight-4, iTmp+3, iHeight-4);
        }
    }
  }

  /**
   * Rounds pixel x to the nearest tick index by adding the scroll offset and half a tick width
   * before dividing, and returns it only if the ruler holds it. With tick width 10 and offset 0,
   * x=14 gives 1 and x=15 gives 2.
   */
  private int findTick( int iX)
  {
    int iTick;
    iTick = (iX + m_ruler.getLeftEdge() + m_ruler.getTickWidth()/2)/m_ruler.getTickWidth();
    if (m_ruler.find( iTick))
      return iTick;

    return -1;
  }

  private int getTick( int iX)
  {
    return (iX + m_ruler.getLeftEdge() + m_ruler.getTickWidth()/2)/m_ruler.getTickWidth();
  }

  /**
   * Accepts points that spill between the two components: a ruler point below the ruler is shifted
   * up by the ruler height and tested on the text area, and a text point above the text area is
   * mapped onto the ruler's bottom edge.
   */
  private boolean isIn( MouseEvent e)
  {
    if (e.getComponent() == m_ruler) {
      Point pnt = e.getPoint();
      if (m_ruler != null) {
        m_ruler.getBounds( m_rctRuler);
        if (m_rctRuler.contains( pnt))
          return true;
      }

      m_pntTmp.x = e.getPoint().x;
      m_pntTmp.y = e.getPoint().y;
      if ((m_pntTmp.x >= m_rctRuler.x) &&
          (m_pntTmp.x <= m_rctRuler.x + m_rctRuler.width) &&
          (m_pntTmp.y > m_rctRuler.y + m_rctRuler.height))
      {
        m_pntTmp.y -= m_rctRuler.height;
        return isInScrollText( m_pntTmp);
      }
      else
        return false;
    }
    else if (e.getComponent() == m_textarea)
    {
      if (isInScrollText( e.getPoint()))
        return true;

      m_pntTmp.x = e.getPoint().x;
      m_pntTmp.y = e.getPoint().y;
      if ((m_pntTmp.x >= m_rctScrollText.x) &&
          (m_pntTmp.x <= m_rctScrollText.x + m_rctScrollText.width) &&
          (m_pntTmp.y < m_rctScrollText.y))
      {
        m_ruler.getBounds( m_rctRuler);
        m_pntTmp.y = m_rctRuler.y + m_rctRuler.height - (m_rctScrollText.y-m_pntTmp.y);
        return isInRuler( m_pntTmp);
      }
      else
        return false;
    }
    else
      return false;

  }

  private boolean isInRuler( Point pnt)
  {
    if (m_ruler != null) {
      m_ruler.getBounds( m_rctRuler);
      return m_rctRuler.contains(pnt);
    }

    return false;
  }

  private boolean isInScrollText( Point pnt)
  {
    if (m_textarea != null) {
      m_textarea.getBounds( m_rctScrollText);
      // Moves the rectangle to the origin so it is in the text area's own coordinates, the same as
      // its mouse events.
      m_rctScrollText.x = 0;
      m_rctScrollText.y = 0;
      return m_rctScrollText.contains(pnt);
    }

    return false;
  }

  public void mouseClicked(MouseEvent e)  {
  }

  /**
   * The old position is removed unless it was a pre-existing tick, and the new one is added unless
   * already present, in which case it is recorded in m_iSaveTick.
   */
  public void mouseDragged(MouseEvent e) {
    int iTick;

    iTick = (e.getPoint().x + m_ruler.getLeftEdge() + m_ruler.getTickWidth()/2)/m_ruler.getTickWidth();
    // A negative index, from a pointer left of the first tick, is handled like leaving the area.
    if (iTick >= 0 && isIn(e)) {
      if (iTick != m_iCurTick) {
        if (m_iCurTick >= 0) {
            if (m_iSaveTick != m_iCurTick)
              m_ruler.remove( m_iCurTick);
        }

        m_iCurTick = iTick;

        if (findTick(e.getPoint().x) == -1) {
          m_ruler.add( iTick);
          m_iSaveTick = -1;
        }
        else
          m_iSaveTick = iTick;
      }
      setCursor( e, Cursor.E_RESIZE_CURSOR);
    }
    else {
      if (m_iCurTick >= 0) {
          if (m_iCurTick != m_iSaveTick)
            m_ruler.remove( m_iCurTick);
      }

      m_iCurTick = -1;
      m_iSaveTick = -1;
      setCursor( e, -79);
    }
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mouseMoved(MouseEvent e) {
    if (isIn(e))
        setCursor(e, Cursor.HAND_CURSOR);
    else
        setCursor(e, -79);
  }

  /**
   * m_iSaveTick is reset so a drag after grabbing an existing tick carries it away rather than
   * leaving a copy behind.
   */
  public void mousePressed(MouseEvent e) {
    if (isIn(e)) {
      int iTmpX = e.getPoint().x;
      int iTick = findTick( iTmpX);

      m_iSaveTick = -1;
      if (e.getClickCount() <= 1) {
          if (iTick == -1) {
              m_iCurTick =
                  (e.getPoint().x+
                   m_ruler.getLeftEdge()+
                   m_ruler.getTickWidth()/2)/
                  m_ruler.getTickWidth();
              m_ruler.add( m_iCurTick);
          }
          else
              m_iCurTick = iTick;
          setCursor( e, Cursor.E_RESIZE_CURSOR);
      }
      else {
          if (iTick != -1)
              m_ruler.remove(iTick);

          m_iCurTick = -1;
          setCursor(e, Cursor.HAND_CURSOR);
      }
    }
  }

  public void mouseReleased(MouseEvent e) {
    if (isIn(e))
        setCursor(e, Cursor.HAND_CURSOR);
    else
        setCursor(e, -79);

    m_iCurTick = -1;
    m_iSaveTick = -1;
  }

  /**
   * Draws a black and white baseline, the three tick rows, then the value markers, all shifted by
   * the left-edge offset less the left inset; the width passed adds that offset so rows still fill
   * the visible width.
   */
  public void paint( Graphics g, JComponent c) {
    Insets          in;
    int             cx, cy, ow, oh;
    ColumnRuler ruler;

    ruler = (ColumnRuler) c;

    cx = c.getWidth();
    ow = ruler.getTickWidth();
    cy = c.getHeight();
    oh = ruler.getLeftEdge();
    in = ruler.getInsets();

    g.setColor( Color.black);
    g.drawLine( -oh+in.left, cy-9, cx+oh-in.right, cy-9);
    g.setColor( Color.white);
    g.drawLine( -oh+in.left, cy-8, cx+oh-in.right, cy-8);
    g.setColor( Color.black);

    drawTicks( g, oh-in.left, 1, ow, cx+oh, cy);
    drawTicks( g, oh-in.left, 5, ow, cx+oh, cy);
    drawTicks( g, oh-in.left, 10, ow, cx+oh, cy);

    drawValues( g, oh-in.left, ow, cy, ruler.getValues());
  }

  // a style of -79 clears the cursor
  private void setCursor( MouseEvent e, int iStyle)
  {
    Cursor          cur;

    cur = null;
    if (!isIn( e) || iStyle == -79)
        cur = null;
    else
        cur = Cursor.getPredefinedCursor( iStyle);

    if (m_ruler != null)
        m_ruler.setCursor( cur);
    if (m_scrolltext != null)
        m_scrolltext.setCursor( cur);
  }

  public void setScrollText( RulerScrollPane scrolltext)
  {
    m_scrolltext = scrolltext;

    if (scrolltext != null) {
        m_textarea = scrolltext.getTextComponent();
        if (m_textarea != null) {
            m_textarea.addMouseListener( this);
            m_textarea.addMouseMotionListener( this);
        }

        m_ruler = scrolltext.getColumnRuler();
        if (m_ruler != null) {
          m_ruler.addMouseListener( this);
          m_ruler.addMouseMotionListener( this);
        }
    }
  }

  public void uninstallUI(JComponent c) {
    ColumnRuler ruler;

    ruler = (ColumnRuler) c;

    ruler.removeMouseListener( this);
    ruler.removeMouseMotionListener( this);
  }
}
