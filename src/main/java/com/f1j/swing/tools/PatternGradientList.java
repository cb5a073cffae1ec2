package com.f1j.swing.tools;

import com.f1j.awt.Adapter;

public class PatternGradientList extends DropDownToggle
{
  private SwatchPalette chooser2;

  public PatternGradientList( Adapter adapter )
  {
    // The inherited constructor has already built the popup that setChooser adds this palette to.
    chooser2 = new SwatchPalette( adapter );
    setChooser( chooser2 );
  }

  public void setMargins( int mx, int my )
  {
    chooser2.setMargins( mx, my );
    repaint();
  }

  public void setMarginX( int mx )
  {
    chooser2.setMarginX( mx );
    repaint();
  }

  public void setMarginY( int my )
  {
    chooser2.setMarginY( my );
    repaint();
  }
}
