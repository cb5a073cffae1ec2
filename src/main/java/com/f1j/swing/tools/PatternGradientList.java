/*
 * Drop-down toggle whose chooser is a SwatchPalette built on the given adapter. The margin setters
 * pass to the palette, then repaint the button so its face shows the new margins.
 */
package com.f1j.swing.tools;

import com.f1j.awt.Adapter;

public class PatternGradientList extends DropDownToggle
{
  private SwatchPalette palette;

  public PatternGradientList( Adapter adapter )
  {
    palette = new SwatchPalette( adapter );
    setChooser( palette );
  }

  public void setMargins( int mx, int my )
  {
    palette.setMargins( mx, my );
    repaint();
  }

  public void setMarginX( int mx )
  {
    palette.setMarginX( mx );
    repaint();
  }

  public void setMarginY( int my )
  {
    palette.setMarginY( my );
    repaint();
  }
}
