/*
 * Drop-down toggle whose chooser is an ImagePalette built on the given adapter.
 */
package com.f1j.swing.tools;

import com.f1j.awt.Adapter;

public class PatternImageList extends DropDownToggle
{
  private ImagePalette palette;
  
  public PatternImageList( Adapter adapter )
  {
    palette = new ImagePalette( adapter );
    setChooser( palette );
  }
}
