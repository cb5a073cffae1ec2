/*
 * Number-format options page. The user picks a format group from a list of blank placeholder
 * items, which fills a second list with that group's format strings, or types a string into a text
 * field. Typing and picks from the format-string list go through actionPerformed. It greys both
 * list panels while the auto checkbox is on, parses the field text, formats a sample value into a
 * buffer for paintPreview, and fires a change. load fills the field from a Format, and save writes
 * formatText back.
 */
package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.paint.Canvas;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Rect;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Format;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.FormatParser;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;

public class ActionToggle extends OptionPanelBase
{
  private JCheckBox autoCheck;
  private JTextField formatField;
  private ListPane formatList;
  /**
   * One String[] per format group, indexed by group number, because selectFormat casts the chosen
   * entry to String[].
   */
  private Object[] choices;
  private ListPane localeList;
  private Rect layout;
  /**
   * Written by commitFormat when the text parses and drawn by paintPreview, so a failed parse
   * leaves the previous preview showing.
   */
  private FormatBuffer buffer;
  /**
   * The value the preview formats. init sets it, and load replaces it only when the Format
   * supplies one.
   */
  private CellValue sampleValue;
  private FontSpec font;
  private FormatOptions parser;
  /**
   * The text save writes. It is set by load and by every commitFormat, even when that parse fails.
   */
  private String formatText;
  private JPanel listPanel, localePanel;
  /**
   * Last group index acted on, starting at -1 so the first group selection always fills the string
   * list.
   */
  int selectedIndex = -1;

  public ActionToggle( Adapter adapter, int optionsFlags, Object[] list )
  {
    init( adapter, optionsFlags, list );
  }

  /**
   * The preview is redrawn only for text that parses, but fireChanged runs either way.
   */
  public void actionPerformed( ActionEvent evt )
  {
    updateEnabled();

    if( commitFormat() )
      refreshPreview();

    fireChanged();
  }

  void updateEnabled()
  {
    boolean enabled = !autoCheck.isSelected();
    DialogPanel.setEnabledRecursive( listPanel, enabled );
    DialogPanel.setEnabledRecursive( localePanel, enabled );
  }

  /**
   * Fills the string list with the group's entries, then selects the first entry equal to the
   * field text. If none matches, nothing is selected here.
   */
  void selectFormat( int group )
  {
    localeList.setItems( (String[])choices[group] );
    
    // Select the item in the locale listPane
    int numItems = localeList.getItemCount();
    for( int i = 0; i < numItems; i++ )
    {
      // If formatField text matches the item found in the localeList
      // then set it as the selected one in the localeList
      if( formatField.getText().equals( localeList.getItem(i) ) )
      {
        localeList.setSelectedIndex(i);
        return;
      }
    }
  }

  /**
   * A format without a sample value keeps the previous sample. The format type is used directly as
   * the group list index.
   */
  public void load( Format format )
  {
    CellValue tmpValue = format.getValueFormatSampleValue();
    if( tmpValue != null )
      sampleValue = tmpValue;

    short group = format.getValueFormatType();
    formatText = format.getValueFormatLocal();
    formatField.setText( formatText );
    formatList.setSelectedIndex( group );
    refreshPreview();
  }

  void init( Adapter adapter, int optionsFlags, Object[] list )
  {
    super.initPanel( adapter, 637, 637, "numberFormatChanged" );
    
    int localeId = adapter.getUILocale();
    font = new FontSpec( Locale.s_localeInfoFactory.getUIFont(localeId), 240, false, false );
    choices = list;
    layout = new Rect();
    buffer = new FormatBuffer();

    // Default preview value: type 1 with the number 1234567.89.
    sampleValue = new CellValue();
    sampleValue.type = 1;
    sampleValue.number = 1.2345678900000001E06;

    parser = new FormatOptions( 0, false );

    formatField = super.dialog.getTextField( 666 );
    formatList = super.dialog.getListPane( 663 );
    localeList = super.dialog.getListPane( 667 );
    // The groups' names are hidden: the group list offers its choices by index, one a group.
    String[] groups = new String[list.length];
    for( int i = 0; i < groups.length; i++ )
      groups[i] = ComponentFactory.blankItem( i );
    formatList.setItems( groups );
    // The first blank item is empty: a spaced one sets the height of the rows.
    formatList.getList().setPrototypeCellValue( ComponentFactory.blankItem( groups.length ) );
    autoCheck = super.dialog.getCheckBox( 668 );
    listPanel = super.dialog.getPanel( 661 );
    localePanel = super.dialog.getPanel( 664 );
    
    super.dialog.setLabel( formatList, 638 );
    
    applyVisibility( optionsFlags );
  }

  /**
   * Bit 1 keeps the auto checkbox and bit 2 keeps the preview; flags 3 show both, and 0 hides
   * both.
   */
  void applyVisibility( int optionsFlags )
  {
    if( (optionsFlags & 1) == 0 )
      autoCheck.setVisible( false );

    if( (optionsFlags & 2) == 0 )
      super.previewPanel.setVisible( false );
  }

  public void insertUpdate( DocumentEvent par1 )
  {
    actionPerformed( new ActionEvent( formatField, ActionEvent.ACTION_PERFORMED, "numberFormatChanged" ) );
  }

  public boolean isAutoFormat()
  {
    return autoCheck.isSelected();
  }

  /**
   * The library's F1Exception is reported as a NumberParseException naming the text field and
   * message 639.
   */
  public void save( Format format ) throws NumberParseException
  {
    try
    {
      format.setValueFormatLocal( formatText );
    }
    catch( F1Exception e )
    {
      throw new NumberParseException( formatField, 639 );
    }
  }

  protected void paintPreview( Graphics g )
  {
    Canvas canvas = super.adapter.getDC(super.previewPanel, g, false);
    canvas.setFont( font );
    canvas.setTextColor( font.getWeight() );
    Dimension dm = super.previewPanel.getSize();
    // Text area inset 5 pixels at the sides and bottom and 15 at the top. For example, a 200x60
    // panel gives a 190x40 box at (5,15).
    layout.setBounds( 5, 15, dm.width - 10, dm.height - 20 );
    canvas.drawText( buffer, layout, 1186 );
    super.adapter.release( canvas );
  }

  public void removeUpdate( DocumentEvent par1 )
  {
    actionPerformed( new ActionEvent( formatField, ActionEvent.ACTION_PERFORMED, "numberFormatChanged" ) );
  }

  public void setAutoFormat( boolean set )
  {
    autoCheck.setSelected( set );
    updateEnabled();
  }

  /**
   * Empty text is treated as "General". The lock is released in finally, so it is freed whether
   * parse returns false or throws. Returns true only after the sample has been formatted.
   */
  private boolean commitFormat()
  {
    super.adapter.getLock();

    try
    {
      formatText = formatField.getText();
      
      if( formatText.length() == 0 )
        formatText = "General";

      Group group = getGroup();
      FormatParser formatParser = group.getStringParser( formatText );

      if( parser.parse( group, formatParser, null, group.getBasicLocaleInfo() ) )
      {
        parser.format( group, sampleValue, buffer );
      }
      else
        return false;
    }
    finally
    {
      super.adapter.releaseLock();
    }

    return true;
  }

  public void valueChanged( ListSelectionEvent par1 )
  {
    Object obj = par1.getSource();

    if( obj == formatList.getList() )
    {
      int index = formatList.getSelectedIndex();
      // Repeated events for the same group do not refill the string list.
      if( index != selectedIndex )
      {
        selectedIndex = index;
        selectFormat( index );
      }
    }
    else if( obj == localeList.getList() )
    {
      String nullStr = localeList.getSelectedItem();
      if( nullStr != null )
      {
        // The text is copied and re-parsed only when it differs, so picking the entry that already
        // matches the field does nothing.
        if( !formatField.getText().equals( nullStr ) )
        {
          formatField.setText( nullStr );
          actionPerformed( new ActionEvent( par1.getSource(), ActionEvent.ACTION_PERFORMED, "numberFormatChanged" ) );
        }
      }
    }
  }
}
