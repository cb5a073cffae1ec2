/*
 * Chooser whose cells are fill patterns drawn through the adapter's Canvas with adjustable
 * margins. A cell index plus 51 gives the pattern number, and only numbers up to 64 are used. So
 * cells 0 to 13 paint and can be hit, and any other cell stays blank and maps to -1.
 */
package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.paint.Canvas;

import java.awt.Graphics;

public class SwatchPalette extends IndexedValue
{
  private Adapter adapter;
  private int marginX, marginY;
  
  public SwatchPalette( Adapter adapter )
  {
    super( 5, 3, 30, 4 );
    marginX = 4;
    marginY = 5;
    this.adapter = adapter;
  }
  
  protected int indexAt( int value, int max )
  {
    int v = super.indexAt( value, max );
    if( v + 51 <= 64 )
      return v;
    else
      return -1;
  }
  
  public void paintSwatch( Graphics g, int idx, int x, int y, int w, int h )
  {
    // Cell 0 draws pattern 51 and cell 13 draws pattern 64. The lock is held only while drawing,
    // and released in finally.
    idx += 51;
    if( idx <= 64 )
    {
      adapter.getLock();
      try
      {
        Canvas c = adapter.getDC( this, g, false );
        c.reset();
        c.setFillPattern( idx, marginX, marginY );
        c.fillRect( x, y, w, h );
        adapter.release( c );
      }
      finally
      {
        adapter.releaseLock();
      }
    }
  }
  
  /**
   * The single-axis setters come here, keeping the other margin.
   */
  public void setMargins( int mx, int my )
  {
    marginX = mx;
    marginY = my;
    repaint();
  }
  
  public void setMarginX( int mx )
  {
    setMargins( mx, marginY );
  }
  
  public void setMarginY( int my )
  {
    setMargins( marginX, my );
  }
}
