/*
 * Drives a font panel: a name list and a size list, each paired with a text field, a color button
 * group, four tri-state boxes for bold, italic, strikeout and underline, a clear button and a text
 * preview. load copies a Format into the controls, turning absent values into empty fields, box
 * state 2 or color 1979; save writes them back, marking each empty or third-state control
 * undefined, and fillFormat builds a FontSpec for the preview and getFormat. List selections,
 * typed text and the clear button all end in refreshPreview and fireChanged. The updating flag,
 * raised by onTextEdited, keeps the list and field listeners from echoing each other's changes. A
 * name or size missing from its list is added as one temporary entry and removed when a different
 * value replaces it.
 */
package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.awt.GuiPlatform;
import com.f1j.paint.Canvas;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Rect;
import com.zenvarix.util.AbstractCellFormat;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.Format;
import com.zenvarix.util.Locale;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;

public class ActionSpinner extends OptionPanelBase
{
    private ListPane fontNameCombo;

    private ListPane fontSizeCombo;

    private JTextField fontNameField;

    private NumberField fontSizeField;

    private ActionButtonGroup colorCombo;

    private TriStateCheckBox boldBox;

    private TriStateCheckBox italicBox;

    private TriStateCheckBox strikeoutBox;

    private TriStateCheckBox underlineBox;

    private JButton clearButton;

    private FontSpec defaultFormat;

    private Rect previewBounds;

    private BaseFormat previewText;

    private String undefinedText;

    /**
     * The one font name added because it was missing from the list; null when no such entry
     * exists.
     */
    private String currentFontName;

    /**
     * The one size text added because it was missing from the size list; null when no such entry
     * exists.
     */
    private String currentSizeText;

    private FontSpec previewFormat;

    /**
     * True while onTextEdited runs; actionPerformed then leaves the fields alone and valueChanged
     * ignores list events.
     */
    private boolean updating = false;

    /**
     * The opts bit mask given to the constructor, applied once by setVisibleControls.
     */
    private int mode;

    public ActionSpinner(Adapter adapter, int opts)
    {
        initialize(adapter, opts);
    }

    public void actionPerformed(ActionEvent event)
    {
        // While updating, the event comes from text typed into a field, so
        // the fields must not be overwritten from the lists.
        boolean selectingFromList = !updating;
        if (selectingFromList)
        {
            Object source = event.getSource();
            if (source == fontSizeCombo.getList())
            {
                // Setting the field fires its document events, which come back through
                // onTextEdited to select the same item again.
                fontSizeField.setText(fontSizeCombo.getSelectedItem());
            } else if (source == fontNameCombo.getList())
            {
                fontNameField.setText(fontNameCombo.getSelectedItem());
            } else if (source == clearButton)
            {
                // A null name and size -1 leave both fields empty, so save and fillFormat then see
                // them as undefined.
                setFontName(null);
                setFontSize(-1);
                // State 2 is the undetermined state.
                boldBox.setState(2);
                italicBox.setState(2);
                strikeoutBox.setState(2);
                underlineBox.setState(2);
                // 1979 marks an undefined color.
                colorCombo.setColor(1979);
            }
        }
        refreshPreview();
        fireChanged();
    }

    /**
     * The name list gets the platform's fonts plus the locale's serif and sans-serif document
     * fonts, each added only if missing. The size list has 16 entries: 8 to 12, 14 to 28 in steps
     * of 2, then 36, 48 and 72.
     */
    void populateFontLists()
    {
        fontNameCombo.setItems(GuiPlatform.getInstance().getFontList());
        int locale;
        locale = super.adapter.getGroup().getUILocale();
        String defaultFont = Locale.s_localeInfoFactory.getDocFontSerif(locale);
        // Pass 0 checks the serif font; the end of each pass fetches the sans-serif font that pass
        // 1 checks.
        for (int pass = 0; pass < 2; pass++)
        {
            if (fontNameCombo.indexOf(defaultFont) < 0)
            {
                fontNameCombo.addItem(defaultFont);
            }
            locale = super.adapter.getGroup().getUILocale();
            defaultFont = Locale.s_localeInfoFactory.getDocFontSansSerif(locale);
        }
        Vector sizeItems = new Vector(16);
        for (int size = 8; size <= 12; size++)
        {
            sizeItems.addElement(Integer.toString(size));
        }
        for (int size = 14; size <= 28; size += 2)
        {
            sizeItems.addElement(Integer.toString(size));
        }
        sizeItems.addElement("36");
        sizeItems.addElement("48");
        sizeItems.addElement("72");
        fontSizeCombo.setItems(sizeItems);
    }

    /**
     * Succeeds only when fillFormat finds every property defined; otherwise it throws
     * NumberParseException with code 0x21 on this panel.
     */
    public FontSpec getFormat() throws Throwable
    {
        FontSpec format;
        format = new FontSpec();
        if (!fillFormat(format))
        {
            throw new NumberParseException(this, 0x21);
        }
        return format;
    }

    /**
     * A property without a value keeps the default font's value and clears the returned flag, so
     * dest is always fully set. The name is the list selection, or the field text when no list
     * item is selected.
     */
    public boolean fillFormat(FontSpec dest) throws Throwable
    {
        boolean defined = true;
        String fontName = fontNameCombo.getSelectedItem();
        if (fontName == null)
        {
            fontName = fontNameField.getText();
        }
        if (fontName == null || fontName.length() < 1)
        {
            defined = false;
            fontName = defaultFormat.getName();
        }
        String fontSize = fontSizeField.getText();
        int size = defaultFormat.getSize();
        if (fontSize == null || fontSize.length() <= 0)
        {
            defined = false;
        } else
        {
            double s = fontSizeField.parseValue();
            // Points become twentieths rounded half up: 10.5 gives 210, and 10.52 gives 210.4 plus
            // 0.5, which truncates to 210.
            size = (int) ((s * 20.0) + 0.5);
        }
        int colorIndex = defaultFormat.getWeight();
        if (colorCombo.getColor() == 1979)
        {
            defined = false;
        } else
        {
            colorIndex = colorCombo.getColor();
        }
        boolean bold = defaultFormat.bold;
        if (boldBox.isStateSelectable())
        {
            bold = boldBox.isSelected();
        } else
        {
            defined = false;
        }
        boolean italic = defaultFormat.italic;
        if (italicBox.isStateSelectable())
        {
            italic = italicBox.isSelected();
        } else
        {
            defined = false;
        }
        boolean strikeout = defaultFormat.wrapped;
        if (strikeoutBox.isStateSelectable())
        {
            strikeout = strikeoutBox.isSelected();
        } else
        {
            defined = false;
        }
        boolean underline = defaultFormat.rotated;
        if (underlineBox.isStateSelectable())
        {
            underline = underlineBox.isSelected();
        } else
        {
            defined = false;
        }
        // dest.set takes underline before strikeout, the reverse of the order the boxes are read
        // above.
        dest.set(size, bold, italic, underline, strikeout, false, false,
                colorIndex, fontName);
        return defined;
    }

    /**
     * Mirrors fillFormat but writes through Format setters, marking each missing value undefined
     * by property number instead of using defaults; the size is passed in points, not twentieths.
     */
    public void save(Format dest) throws Throwable
    {
        String fontName = fontNameCombo.getSelectedItem();
        if (fontName == null)
        {
            fontName = fontNameField.getText();
        }
        if (fontName == null || fontName.length() < 1)
        {
            dest.setUndefined((short) 0, true);
        } else
        {
            dest.setFontName(fontName);
        }
        String fontSize = fontSizeField.getText();
        if (fontSize == null || fontSize.length() < 1)
        {
            dest.setUndefined((short) 1, true);
        } else
        {
            dest.setFontSizeInPoints(fontSizeField.parseValue());
        }
        int colorIndex = colorCombo.getColor();
        if (colorIndex == 1979)
        {
            dest.setUndefined((short) 6, true);
        } else
        {
            dest.setFontColorIndex(colorIndex);
        }
        if (boldBox.isStateSelectable())
        {
            dest.setFontBold(boldBox.isSelected());
        } else
        {
            dest.setUndefined((short) 2, true);
        }
        if (italicBox.isStateSelectable())
        {
            dest.setFontItalic(italicBox.isSelected());
        } else
        {
            dest.setUndefined((short) 3, true);
        }
        if (strikeoutBox.isStateSelectable())
        {
            dest.setFontStrikeout(strikeoutBox.isSelected());
        } else
        {
            dest.setUndefined((short) 5, true);
        }
        if (underlineBox.isStateSelectable())
        {
            dest.setFontUnderline(underlineBox.isSelected());
        } else
        {
            dest.setUndefined((short) 4, true);
        }
    }

    /**
     * initPanel runs before any use of super.dialog or super.previewPanel. Both text fields report
     * edits to this panel's document listener methods. The lists are filled before setFormat so
     * the default name and size can be selected among existing entries instead of being added as
     * temporary ones.
     */
    void initialize(Adapter adapter, int opts)
    {
        // Initialize the parent class.
        super.initPanel(adapter, 631, 631, "fontChanged");
        mode = opts;
        // Create the default format.
        int fontSize = 200;
        String fontName;
        int locale = adapter.getUILocale();
        fontName = Locale.s_localeInfoFactory.getUIFont(locale);
        defaultFormat = new FontSpec(fontName, fontSize, false, false);
        super.previewPanel.setPreviewSize(100, 80);
        previewText = new BaseFormat(super.dialog.getString(632));
        // Reusable rectangle for the preview text.
        previewBounds = new Rect();
        // Look up the components.
        fontNameCombo = super.dialog.getListPane(654);
        fontNameCombo.configureSorting(true, true, adapter.getGroup());
        fontSizeCombo = super.dialog.getListPane(656);
        colorCombo = super.dialog.getButtonGroup(474);
        fontNameField = super.dialog.getTextField(653);
        fontNameField.getDocument().addDocumentListener(this);
        // Component 655 is the number field of the font size.
        fontSizeField = super.dialog.getNumberField(655);
        fontSizeField.getDocument().addDocumentListener(this);
        fontSizeField.setColumns(6);
        boldBox = super.dialog.getCheckBox(657);
        italicBox = super.dialog.getCheckBox(658);
        underlineBox = super.dialog.getCheckBox(660);
        strikeoutBox = super.dialog.getCheckBox(659);
        clearButton = super.dialog.getButton(481);
        // Hide the components according to the selected mode.
        setVisibleControls(mode);
        // Populate the font name and font size combo boxes with lists
        // of font names and sizes.
        populateFontLists();
        // Set the default overall font.
        setFormat(defaultFormat);
    }

    /**
     * Bit 1 hides control 471 and cuts both lists to 8 visible rows, bit 2 hides control 473, bit
     * 4 the name list, name field and control 652, and bit 8 the size list, size field and control
     * 96. Only clear bits act; nothing is shown here.
     */
    void setVisibleControls(int opts)
    {
        if ((opts & 1) == 0)
        {
            super.dialog.getControl(471).setVisible(false);
            fontNameCombo.getList().setVisibleRowCount(8);
            fontSizeCombo.getList().setVisibleRowCount(8);
        }
        if ((opts & 2) == 0)
        {
            super.dialog.getControl(473).setVisible(false);
        }
        if ((opts & 4) == 0)
        {
            fontNameCombo.setVisible(false);
            fontNameField.setVisible(false);
            super.dialog.getControl(652).setVisible(false);
        }
        if ((opts & 8) == 0)
        {
            fontSizeCombo.setVisible(false);
            fontSizeField.setVisible(false);
            super.dialog.getControl(96).setVisible(false);
        }
    }

    /**
     * Uses two-state selection for the boxes and removes the undefined color entry. getWeight
     * supplies the color index, wrapped the strikeout and rotated the underline.
     */
    public void setFormat(FontSpec format)
    {
        setFontName(format.getName());
        setFontSize(format.getSize());
        boldBox.setSelected(format.bold);
        italicBox.setSelected(format.italic);
        strikeoutBox.setSelected(format.wrapped);
        underlineBox.setSelected(format.rotated);
        colorCombo.setExtraLabel(null);
        colorCombo.setExtraColor(-1);
        colorCombo.setColor(format.getWeight());
        refreshPreview();
    }

    /**
     * Insertions and removals in either field go to onTextEdited, which tells the two fields apart
     * by document.
     */
    public void insertUpdate(DocumentEvent e)
    {
        onTextEdited(e);
    }

    /**
     * Any failure while filling or drawing is swallowed and leaves the preview unpainted for that
     * pass. The text rectangle is recomputed from the panel size each time.
     */
    protected void paintPreview(Graphics g)
    {
        try
        {
            if (previewFormat == null)
            {
                previewFormat = new FontSpec();
            }
            fillFormat(previewFormat);
            Canvas canvas = super.adapter.getDC(super.previewPanel, g, false);
            canvas.setFont(previewFormat);
            canvas.setTextColor(previewFormat.getWeight());
            Dimension size = super.previewPanel.getSize();
            previewBounds.setBounds(5, 15, size.width - 10, size.height - 20);
            canvas.drawText(previewText, previewBounds, 1186);
            super.adapter.release(canvas);
        } catch (Throwable tr)
        {
        }
    }

    public void removeUpdate(DocumentEvent e)
    {
        onTextEdited(e);
    }

    /**
     * load later shows or hides the clear button again from the format.
     */
    public final void setFormatAndHideClear(FontSpec value)
    {
        clearButton.setVisible(false);
        setFormat(value);
    }

    /**
     * Keeps at most one temporary name entry: a previous one is removed when the new value differs
     * or is null, the field always takes the value (empty for null), and a non-null value missing
     * from the list is added and selected. Loading a missing name adds it; loading a listed name
     * afterwards removes it again.
     */
    private void setFontName(String value)
    {
        // Check to see if we had previously added an undefined value to the
        // combo box, and if so, remove it unless it's the same as the new
        // value.
        if (currentFontName != null
                && (value == null || !currentFontName.equals(value)))
        {
            int index = fontNameCombo.findIndex(currentFontName);
            if (index >= 0)
            {
                fontNameCombo.removeItemAt(index);
            }
            currentFontName = null;
        }
        // Setting the field fires its document events, so onTextEdited may select the value in the
        // list before the code below does.
        fontNameField.setText(value != null ? value : "");
        if (!fontNameCombo.selectItem(value) && value != null)
        {
            // The value is not in the list; add it temporarily.
            currentFontName = value;
            fontNameCombo.addItem(value);
            fontNameCombo.selectItem(value);
        }
    }

    /**
     * -1 means no size and clears the field. Twentieths become points, printed without a decimal
     * part when whole: 240 gives "12", 210 gives "10.5" and 215 gives "10.75". The text then gets
     * the same temporary-entry handling as setFontName.
     */
    private void setFontSize(int value)
    {
        String sizeText = null;
        if (value != -1)
        {
            double size = value / 20.0;
            if (value % 20 == 0)
            {
                sizeText = Integer.toString((int) size);
            } else
            {
                sizeText = Double.toString(size);
            }
        }
        // Check to see if we had previously added an undefined value to the
        // combo box, and if so, remove it unless it's the same as the new
        // value.
        if (currentSizeText != null
                && (sizeText == null || !currentSizeText.equals(sizeText)))
        {
            int index = fontSizeCombo.findIndex(currentSizeText);
            if (index >= 0)
            {
                fontSizeCombo.removeItemAt(index);
            }
            currentSizeText = null;
        }
        fontSizeField.setText(sizeText != null ? sizeText : "");
        if (!fontSizeCombo.selectItem(sizeText) && sizeText != null)
        {
            // The value is not in the list; add it temporarily.
            currentSizeText = sizeText;
            fontSizeCombo.addItem(sizeText);
            fontSizeCombo.selectItem(sizeText);
        }
    }

    /**
     * The format's undefined flags pick empty fields, box state 2 and color 1979, and
     * isUndefinedAlwaysAllowed decides whether the clear button shows and whether the boxes accept
     * a third state. Any exception is swallowed, leaving the later controls unchanged, and the
     * preview is still refreshed.
     */
    public void load(Format format)
    {
        try
        {
            // Whether the font properties may be left undefined.
            boolean allowUndefined = format.isUndefinedAlwaysAllowed();
            clearButton.setVisible(allowUndefined);
            boldBox.setTriStateEnabled(allowUndefined);
            italicBox.setTriStateEnabled(allowUndefined);
            strikeoutBox.setTriStateEnabled(allowUndefined);
            underlineBox.setTriStateEnabled(allowUndefined);
            // Font name and size.
            String fontName = null;
            if (!format.isUndefined((short) 0))
            {
                fontName = format.getFontName();
            }
            setFontName(fontName);
            int fontSize = -1;
            if (!format.isUndefined((short) 1))
            {
                fontSize = format.getFontSize();
            }
            setFontSize(fontSize);
            //Bold
            if (format.isUndefined((short) 2))
            {
                boldBox.setState(2);
            } else
            {
                boldBox.setState(format.isFontBold() ? 1 : 0);
            }
            //Italic
            if (format.isUndefined((short) 3))
            {
                italicBox.setState(2);
            } else
            {
                italicBox.setState(format.isFontItalic() ? 1 : 0);
            }
            //Strikeout
            if (format.isUndefined((short) 5))
            {
                strikeoutBox.setState(2);
            } else
            {
                strikeoutBox.setState(format.isFontStrikeout() ? 1 : 0);
            }
            //Underline
            if (format.isUndefined((short) 4))
            {
                underlineBox.setState(2);
            } else
            {
                underlineBox.setState(format.isFontUnderline() ? 1 : 0);
            }
            // Ok, that was done. Now set the color.
            if (allowUndefined || format.isUndefined((short) 6))
            {
                if (undefinedText == null)
                {
                    undefinedText = super.dialog.getString(633);
                }
                colorCombo.setExtraLabel(undefinedText);
                colorCombo.setExtraColor(1979);
            } else
            {
                colorCombo.setExtraLabel(null);
                colorCombo.setExtraColor(-1);
            }
            if (format.isUndefined((short) 6))
            {
                colorCombo.setColor(1979);
            } else
            {
                colorCombo.setColor(format.getFontColorIndex());
            }
            // The cast needs an AbstractCellFormat; any other Format throws here, and the catch
            // leaves the enabled states as they were. Each control is enabled only while the
            // format uses its property number, the same numbers save writes.
            AbstractCellFormat uceFormat = (AbstractCellFormat) format;
            boldBox.setEnabled(uceFormat.isUsed((short) 2));
            italicBox.setEnabled(uceFormat.isUsed((short) 3));
            strikeoutBox.setEnabled(uceFormat.isUsed((short) 5));
            underlineBox.setEnabled(uceFormat.isUsed((short) 4));
            fontNameCombo.setEnabled(uceFormat.isUsed((short) 0));
            fontNameField.setEnabled(uceFormat.isUsed((short) 0));
            fontSizeCombo.setEnabled(uceFormat.isUsed((short) 1));
            fontSizeField.setEnabled(uceFormat.isUsed((short) 1));
            colorCombo.setEnabled(uceFormat.isUsed((short) 6));
        } catch (Throwable tr)
        {
        }
        refreshPreview();
    }

    /**
     * Syncs the list with the edited field, so a typed name or size that matches an entry selects
     * it.
     */
    private void onTextEdited(DocumentEvent e)
    {
        if (!updating)
        {
            // Selecting the typed text in a list fires selection events;
            // the flag makes valueChanged ignore them.
            updating = true;
            if (e.getDocument() == fontNameField.getDocument())
            {
                this.fontNameCombo.selectItem(fontNameField.getText());
            } else if (e.getDocument() == fontSizeField.getDocument())
            {
                fontSizeCombo.selectItem(fontSizeField.getText());
            }
            // The preview must be refreshed. Let the OptionPanelBase handle
            // that chore.
            refreshPreview();
            // And at last, notify any listeners.
            fireChanged();
            // Done. Reset the updating flag.
            updating = false;
        }
    }

    /**
     * Acts only while the panel is showing. The event's source is the list, which actionPerformed
     * compares against getList.
     */
    public void valueChanged(ListSelectionEvent e)
    {
        if (isShowing() && !updating)
        {
            // Trick to pretend it was a regular event so that we don't have
            // to handle the source list selection model in all event handling
            // methods. Just use the getSource method of the event object.
            actionPerformed(new ActionEvent(e.getSource(),
                    ActionEvent.ACTION_PERFORMED, "fontChanged"));
        }
    }
}
