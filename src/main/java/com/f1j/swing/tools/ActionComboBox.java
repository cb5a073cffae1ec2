/*
 * Builds a panel of orientation radios, a rotation dial, wrap and shrink check boxes and three
 * alignment lists, shows a text preview of the chosen settings, and moves the values between these
 * controls and a Format. load passes the format's used flags, undefined flags and values to
 * updateControls, which shows or hides each control through setComponentVisible and selects the
 * matching radio or list entry; save reads the same controls back, and paintPreview turns them
 * into an AlignUtil through fillAlignment. Orientation codes and horizontal list positions are
 * translated in both directions, so save, fillAlignment and updateControls must keep matching
 * tables. A list whose property has no value gets an extra first entry holding dialog string 633,
 * and every position read from a list is shifted down by one while that entry is there. Radio,
 * dial and text changes repaint the preview and call fireChanged.
 */
package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.paint.Canvas;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Rect;
import com.f1j.paint.AlignUtil;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Format;
import com.zenvarix.util.Locale;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class ActionComboBox extends OptionPanelBase implements TextListener
{
    private JRadioButton undefinedRadio;

    private JRadioButton rotate270Radio;

    private JRadioButton horizontalRadio;

    private JRadioButton rotate90Radio;

    private JRadioButton rotatePlus90Radio;

    private JRadioButton rotateMinus90Radio;

    private JRadioButton customRotationRadio;

    private TriStateCheckBox wrapCheck;

    private TriStateCheckBox shrinkCheck;

    private JComboBox horizontalAlignCombo;

    private JComboBox verticalAlignCombo;

    private JLabel alignLabel;

    private JComboBox readingOrderCombo;

    private ActionTextField rotationDial;

    /**
     * Created on the first paint and reused for every later one, which is why fillAlignment clears
     * its top border flag before filling it.
     */
    private AlignUtil alignmentFormat;

    /**
     * Bit mask of the controls this panel may show; setComponentVisible shows a control only when
     * its bit is set here. 65535 sets all of the low 16 bits, which covers every flag this class
     * tests.
     */
    private int visibleMask = 65535;

    /**
     * Reused rectangle whose bounds paintPreview resets from the panel size on each paint.
     */
    private Rect previewBounds;

    private BaseFormat previewText;

    private FontSpec previewFormat;

    private boolean suppressEvents = false;

    /**
     * True when the horizontal list was set up with style 611; its positions are then saved and
     * loaded unchanged, otherwise they go through the four-entry translation.
     */
    private boolean isTallLayout;

    /**
     * Stored through its setter and, with customLocked and linkedVisible, passed by load as the
     * three shrink arguments of updateControls: customLocked decides whether the shrink box may
     * show, linkedEnabled whether it takes a checked or unchecked state instead of state 2, and
     * linkedVisible which of the two.
     */
    private boolean linkedEnabled = false;

    private boolean linkedVisible = false;

    private boolean customLocked = false;

    /**
     * Loaded lazily from dialog string 633 the first time an undefined entry is inserted or
     * checked; while it is null, hasUndefinedItem reports false for every list.
     */
    private String undefinedText;

    public ActionComboBox(Adapter adapter, int opts, int hStyle, int vStyle)
    {
        initialize(adapter, opts, hStyle, vStyle);
    }

    /**
     * A preset radio moves the dial to 0, 90 or -90, so the dial never keeps a stale custom angle;
     * the two non-angle choices and horizontal all reset it to 0. An action from the dial itself
     * selects the custom radio. Any other source changes no control but still repaints and
     * notifies.
     */
    public void actionPerformed(ActionEvent event)
    {
        Object source = event.getSource();
        if (source == rotate270Radio)
        {
            rotationDial.setValue(0.0);
        } else if (source == horizontalRadio)
        {
            rotationDial.setValue(0.0);
        } else if (source == rotate90Radio)
        {
            rotationDial.setValue(0.0);
        } else if (source == rotatePlus90Radio)
        {
            rotationDial.setValue(90.0);
        } else if (source == rotateMinus90Radio)
        {
            rotationDial.setValue(-90.0);
        } else if (source == rotationDial)
        {
            customRotationRadio.setSelected(true);
        }
        refreshPreview();
        fireChanged();
    }

    /**
     * Converts a list's selected position to the value index save and fillAlignment write. With
     * the undefined entry at position 0 the entries after it move down one, so position 2 yields
     * 1. Callers test isAlignmentDefined first, so the undefined entry itself, which would yield
     * -1, never reaches a setter.
     */
    private int selectedIndexOf(JComboBox combo)
    {
        int result = combo.getSelectedIndex();
        if (hasUndefinedItem(combo))
        {
            --result;
        }
        return result;
    }

    /**
     * Orientation codes are 92 for rotate270Radio, 0 for horizontal, 91 for rotate90Radio, 90 and
     * -90, or the dial angle truncated to short. updateControls maps the same codes back. If no
     * radio is selected the orientation is left as it was. A value the format rejects, a dial
     * angle outside -90 to 90, is thrown as an error on the dial, so the dialog stays open.
     */
    public void save(Format dest) throws NumberParseException
    {
        try
        {
            if (undefinedRadio != null && undefinedRadio.isSelected())
            {
                dest.setUndefined((short) 12, true);
            } else if (rotate270Radio != null && rotate270Radio.isSelected())
            {
                dest.setOrientation((short) 92);
            } else if (horizontalRadio != null && horizontalRadio.isSelected())
            {
                dest.setOrientation((short) 0);
            } else if (rotate90Radio != null && rotate90Radio.isSelected())
            {
                dest.setOrientation((short) 91);
            } else if (rotatePlus90Radio != null
                    && rotatePlus90Radio.isSelected())
            {
                dest.setOrientation((short) 90);
            } else if (rotateMinus90Radio != null
                    && rotateMinus90Radio.isSelected())
            {
                dest.setOrientation((short) -90);
            } else if (customRotationRadio != null
                    && customRotationRadio.isSelected())
            {
                // The cast truncates toward zero: a dial value of 45.7 is saved as 45 and -45.7 as
                // -45.
                dest.setOrientation((short) rotationDial.getValue());
            }
            // A box that is not selectable is in its third state, and the property is then written
            // as undefined instead of a value.
            if (wrapCheck != null)
            {
                if (wrapCheck.isStateSelectable())
                {
                    dest.setWordWrap(wrapCheck.isSelected());
                } else
                {
                    dest.setUndefined((short) 11, true);
                }
            }
            if (horizontalAlignCombo != null)
            {
                if (isAlignmentDefined(horizontalAlignCombo))
                {
                    int index = selectedIndexOf(horizontalAlignCombo);
                    // Outside the style-611 layout the list's four positions map to codes 1, 2, 3
                    // and 5, and any other index falls back to 1; updateControls applies the
                    // reverse table, so position 3 is saved as 5 and loaded back as 3.
                    if (!isTallLayout)
                    {
                        switch (index)
                        {
                        case 0:
                            index = 1;
                            break;
                        case 1:
                            index = 2;
                            break;
                        case 2:
                            index = 3;
                            break;
                        case 3:
                            index = 5;
                            break;
                        default:
                            index = 1;
                            break;
                        }
                    }
                    dest.setHorizontalAlignment((short) index);
                } else
                {
                    dest.setUndefined((short) 9, true);
                }
            }
            if (verticalAlignCombo != null)
            {
                if (isAlignmentDefined(verticalAlignCombo))
                {
                    int index = selectedIndexOf(verticalAlignCombo);
                    dest.setVerticalAlignment((short) index);
                } else
                {
                    dest.setUndefined((short) 10, true);
                }
            }
            // Returning here skips only the reading order, the last property; everything before it
            // is already written.
            if (readingOrderCombo == null)
            {
                return;
            }
            if (isAlignmentDefined(readingOrderCombo))
            {
                int index = selectedIndexOf(readingOrderCombo);
                dest.setReadingOrder((short) index);
            } else
            {
                dest.setUndefined((short) 39, true);
            }
            return;
        } catch (F1Exception ex)
        {
            throw new NumberParseException(rotationDial, 33);
        }
    }

    /**
     * Mirrors save but writes into an AlignUtil for the preview and reports whether every present
     * control had a value. A property without one gets a fixed default (rotation code 0, locked
     * true, HAlign 1, indent 2, VAlign 0) and makes the result false. With strict false, a dial
     * angle setRotation rejects is also treated as undefined instead of thrown.
     */
    private boolean fillAlignment(AlignUtil dest, boolean strict)
            throws NumberParseException
    {
        boolean defined = true;
        // Cleared first because paintPreview reuses one AlignUtil and only the rotate270 choice
        // sets it again; without this, an earlier choice would leave it on.
        dest.setBorderTop(false);
        if (undefinedRadio != null && undefinedRadio.isSelected())
        {
            defined = false;
            dest.setRotationCode(0);
        } else if (rotate270Radio != null && rotate270Radio.isSelected())
        {
            // Shares rotation code 0 with the horizontal choice; the top border flag is the only
            // difference in what is written.
            dest.setRotationCode(0);
            dest.setBorderTop(true);
        } else if (horizontalRadio != null && horizontalRadio.isSelected())
        {
            dest.setRotationCode(0);
        } else if (rotate90Radio != null && rotate90Radio.isSelected())
        {
            dest.setRotationCode(1);
        } else if (rotatePlus90Radio != null && rotatePlus90Radio.isSelected())
        {
            dest.setRotationCode(2);
        } else if (rotateMinus90Radio != null
                && rotateMinus90Radio.isSelected())
        {
            dest.setRotationCode(3);
        } else if (customRotationRadio != null
                && customRotationRadio.isSelected())
        {
            // With strict true a rejected angle reaches the caller; otherwise any Throwable from
            // setRotation marks the rotation undefined and resets the code to 0 so the fill can go
            // on.
            if (strict)
            {
                dest.setRotation((int) rotationDial.getValue());
            } else
            {
                try
                {
                    dest.setRotation((int) rotationDial.getValue());
                } catch (Throwable e)
                {
                    defined = false;
                    dest.setRotationCode(0);
                }
            }
        }
        if (wrapCheck != null)
        {
            if (wrapCheck.isStateSelectable())
            {
                dest.setLocked(wrapCheck.isSelected());
            } else
            {
                dest.setLocked(true);
                defined = false;
            }
        }
        if (horizontalAlignCombo != null)
        {
            if (isAlignmentDefined(horizontalAlignCombo))
            {
                int index = selectedIndexOf(horizontalAlignCombo);
                if (!isTallLayout)
                {
                    switch (index)
                    {
                    case 0:
                        index = 1;
                        break;
                    case 1:
                        index = 2;
                        break;
                    case 2:
                        index = 3;
                        break;
                    case 3:
                        index = 5;
                        break;
                    default:
                        index = 1;
                        break;
                    }
                }
                dest.setHAlign(index);
            } else
            {
                dest.setHAlign(1);
                defined = false;
            }
        }
        if (verticalAlignCombo != null)
        {
            if (isAlignmentDefined(verticalAlignCombo))
            {
                int index = selectedIndexOf(verticalAlignCombo);
                dest.setIndent(index);
            } else
            {
                dest.setIndent(2);
                defined = false;
            }
        }
        if (readingOrderCombo != null)
        {
            if (isAlignmentDefined(readingOrderCombo))
            {
                int index = selectedIndexOf(readingOrderCombo);
                dest.setVAlign(index);
            } else
            {
                dest.setVAlign(0);
                defined = false;
            }
        }
        return defined;
    }

    /**
     * Tests whether the list's first entry is the undefined text, by reference first and then by
     * equals. An empty list gives a null first entry, which equals rejects.
     */
    private boolean hasUndefinedItem(JComboBox pane)
    {
        if (undefinedText != null)
        {
            String firstEntry = (String) pane.getItemAt(0);
            return undefinedText == firstEntry
                    || undefinedText.equals(firstEntry);
        } else
        {
            return false;
        }
    }

    void initialize(Adapter adapter, int visible, int hStyle, int vStyle)
    {
        super.initPanel(adapter, 610, 610, "alignmentChanged");
        // Font for the preview text.
        int fontSize = 240;
        String fontName;
        int locale = adapter.getUILocale();
        fontName = Locale.s_localeInfoFactory.getUIFont(locale);
        previewFormat = new FontSpec(fontName, fontSize, false, false);
        super.previewPanel.setPreviewSize(100, 100);
        previewText = new BaseFormat(super.dialog.getString(615));
        // Reusable rectangle for the preview text.
        previewBounds = new Rect();
        undefinedRadio = super.dialog.getRadioButton(635);
        rotate270Radio = super.dialog.getRadioButton(126);
        horizontalRadio = super.dialog.getRadioButton(67);
        rotate90Radio = super.dialog.getRadioButton(586);
        rotatePlus90Radio = super.dialog.getRadioButton(636);
        rotateMinus90Radio = super.dialog.getRadioButton(637);
        customRotationRadio = super.dialog.getRadioButton(95);
        // Groups the seven orientation radios by the ids fetched above; save and fillAlignment
        // test them in this order and act on the first selected one.
        super.dialog.groupRadioButtons(new int[] {635, 126, 67, 586, 636, 637, 95});
        wrapCheck = super.dialog.getCheckBox(633);
        shrinkCheck = super.dialog.getCheckBox(634);
        rotationDial = super.dialog.getActionTextField(68);
        horizontalAlignCombo = super.dialog.getComboBox(596);
        verticalAlignCombo = super.dialog.getComboBox(598);
        alignLabel = super.dialog.getLabel(724);
        readingOrderCombo = super.dialog.getComboBox(725);
        // Lists 611 and 612 hold a cell's codes, 0-6 and 0-2; the others the four entries save
        // maps to a chart's codes and its vertical codes 0-3.
        super.dialog.setComboIndex(horizontalAlignCombo, hStyle, hStyle == 611 ? 7 : 4);
        super.dialog.setComboIndex(verticalAlignCombo, vStyle, vStyle == 612 ? 3 : 4);
        super.dialog.setComboIndex(readingOrderCombo, 745, 3);
        // Every change of the dial's text reaches textValueChanged, which repaints and may select
        // the custom radio.
        rotationDial.textField.addTextListener(this);
        setVisibleControls(visible);
        // Set after the lists are filled; save, fillAlignment and updateControls read it to decide
        // whether horizontal positions are translated.
        isTallLayout = hStyle == 611;
        // setVisibleControls above reads its argument directly, so the stored mask only affects
        // later calls to setComponentVisible.
        visibleMask = visible;
    }

    /**
     * Hides each control whose bit is clear: 1, 2, 4, 8 and 0x10 are the five preset orientation
     * radios in the order they were fetched, 0x20 the custom radio, 0x40 wrap, 0x80 the preview
     * and 0x100 shrink. It only hides, so updateControls can still hide more later; bits 0x200 and
     * above are read there through visibleMask.
     */
    void setVisibleControls(int opts)
    {
        if ((opts & 1) == 0)
        {
            rotate270Radio.setVisible(false);
        }
        if ((opts & 2) == 0)
        {
            horizontalRadio.setVisible(false);
        }
        if ((opts & 4) == 0)
        {
            rotate90Radio.setVisible(false);
        }
        if ((opts & 8) == 0)
        {
            rotatePlus90Radio.setVisible(false);
        }
        if ((opts & 0x10) == 0)
        {
            rotateMinus90Radio.setVisible(false);
        }
        if ((opts & 0x20) == 0)
        {
            customRotationRadio.setVisible(false);
        }
        if ((opts & 0x40) == 0)
        {
            wrapCheck.setVisible(false);
        }
        if ((opts & 0x100) == 0)
        {
            shrinkCheck.setVisible(false);
        }
        if ((opts & 0x80) == 0)
        {
            super.previewPanel.setVisible(false);
        }
    }

    /**
     * True only when the shrink box exists and is not in its third state.
     */
    public boolean isShrinkAvailable()
    {
        return shrinkCheck == null ? false : shrinkCheck.isStateSelectable();
    }

    /**
     * A list without the undefined entry always counts as defined; with it, the property is
     * undefined only while that entry is the selection.
     */
    private boolean isAlignmentDefined(JComboBox combo)
    {
        if (hasUndefinedItem(combo))
        {
            if (undefinedText == null)
            {
                undefinedText = super.dialog.getString(633);
            }
            String text = undefinedText;
            String defined = (String) combo.getSelectedItem();
            return !(text == defined || text.equals(defined));
        } else
        {
            return true;
        }
    }

    /**
     * Does not test isStateSelectable; pair it with isShrinkAvailable when the box may be in its
     * third state.
     */
    public boolean isShrinkSelected()
    {
        return shrinkCheck == null ? false : shrinkCheck.isSelected();
    }

    public boolean isCustomLocked()
    {
        return customLocked;
    }

    /**
     * Any exception from fillAlignment is ignored, so the preview still paints with the values
     * filled before it. Text color comes from the preview font's getWeight value, and the text
     * rectangle is recomputed from the panel's current size on each paint.
     */
    protected void paintPreview(Graphics g)
    {
        if (alignmentFormat == null)
        {
            alignmentFormat = new AlignUtil();
        }
        try
        {
            fillAlignment(alignmentFormat, false);
        } catch (Throwable tr)
        {
        }
        // The canvas from getDC is handed back through release once the text is drawn.
        Canvas canvas = super.adapter.getDC(super.previewPanel, g, false);
        canvas.setFont(previewFormat);
        canvas.setTextColor(previewFormat.getWeight());
        Dimension size = super.previewPanel.getSize();
        previewBounds.setBounds(5, 10, size.width - 10, size.height - 15);
        canvas.drawText(previewText, previewBounds, alignmentFormat);
        super.adapter.release(canvas);
    }

    /**
     * Takes, for each property, whether the format uses it, whether it holds a value, and the
     * value. The first flag and visibleMask decide visibility through setComponentVisible; a used
     * property without a value shows as the undefined radio, box state 2 or the undefined list
     * entry.
     */
    private void updateControls(boolean isRotationDefined, boolean isUsed,
            int orient, boolean isWordWrapDefined, boolean isUsed2,
            boolean isWordWrapped, boolean isShrinkToFitDefined,
            boolean isUsed3, boolean isShrinkedToFit,
            boolean isHorizontalAlignDefined, boolean isUsed4,
            int horizontalAlign, boolean isVerticalAlignDefined,
            boolean isUsed5, int verticalAlign, boolean isReadingOrderDefined,
            boolean isUsed6, int readingOrder)
    {
        // First the undefined option.
        setComponentVisible(undefinedRadio, null, 2048,
                isRotationDefined && !isUsed);
        // Now the explicit orientation options.
        setComponentVisible(rotate270Radio, null, 1, isRotationDefined);
        setComponentVisible(horizontalRadio, null, 2, isRotationDefined);
        setComponentVisible(rotate90Radio, null, 4, isRotationDefined);
        setComponentVisible(rotatePlus90Radio, null, 8, isRotationDefined);
        setComponentVisible(rotateMinus90Radio, null, 16, isRotationDefined);
        // The custom and its dial.
        setComponentVisible(customRotationRadio, null, 32, isRotationDefined);
        // The dial shares the custom radio's bit 32, so the two appear and hide together.
        setComponentVisible(rotationDial, null, 32, isRotationDefined);
        if (isRotationDefined)
        {
            if (isUsed)
            {
                // Map the orientation to one of the explicit modes; any
                // other value selects the custom radio button.
                switch (orient)
                {
                case -90:
                    if (rotateMinus90Radio != null)
                    {
                        rotateMinus90Radio.setSelected(true);
                    }
                    break;
                case 0:
                    if (horizontalRadio != null)
                    {
                        horizontalRadio.setSelected(true);
                    }
                    break;
                case 90:
                    if (rotatePlus90Radio != null)
                    {
                        rotatePlus90Radio.setSelected(true);
                    }
                    break;
                case 91:
                    if (rotate90Radio != null)
                    {
                        rotate90Radio.setSelected(true);
                    }
                    // Codes 91 and 92 are not angles, so orient is reset to 0 before the dial is
                    // set below; 0, 90 and -90 land on the dial as they are, and an unmatched code
                    // such as 45 selects the custom radio with 45 on the dial.
                    orient = 0;
                    break;
                case 92:
                    if (rotate270Radio != null)
                    {
                        rotate270Radio.setSelected(true);
                    }
                    orient = 0;
                    break;
                default:
                    if (customRotationRadio != null)
                    {
                        customRotationRadio.setSelected(true);
                    }
                    break;
                }
            } else if (undefinedRadio != null)
            {
                undefinedRadio.setSelected(true);
            }
            // Runs whether or not the orientation holds a value; without one, orient is whatever
            // getOrientation returned.
            rotationDial.setValue(orient);
        }
        // Word wrap.
        if (setComponentVisible(wrapCheck, null, 64, isWordWrapDefined))
        {
            wrapCheck.setState(isUsed2 ? (isWordWrapped ? 1 : 0) : 2);
        }
        // Shrink to fit.
        if (setComponentVisible(shrinkCheck, null, 256, isShrinkToFitDefined))
        {
            shrinkCheck.setState(isUsed3 ? (isShrinkedToFit ? 1 : 0) : 2);
        }
        // Horizontal alignment.
        if (setComponentVisible(horizontalAlignCombo, null, 512,
                isHorizontalAlignDefined))
        {
            if (isUsed4)
            {
                JComboBox combo = horizontalAlignCombo;
                if (hasUndefinedItem(combo))
                {
                    // The undefined entry is removed before selecting, so the position lines up
                    // with the value index save expects.
                    combo.removeItemAt(0);
                }
                // Reverse of save's table: codes 1, 2, 3 and 5 become positions 0 to 3, and any
                // other code falls back to position 0.
                if (!isTallLayout)
                {
                    switch (horizontalAlign)
                    {
                    case 1:
                        horizontalAlign = 0;
                        break;
                    case 2:
                        horizontalAlign = 1;
                        break;
                    case 3:
                        horizontalAlign = 2;
                        break;
                    case 5:
                        horizontalAlign = 3;
                        break;
                    default:
                        horizontalAlign = 0;
                        break;
                    }
                }
                horizontalAlignCombo.setSelectedIndex(horizontalAlign);
            } else
            {
                JComboBox combo = horizontalAlignCombo;
                if (!hasUndefinedItem(combo))
                {
                    if (undefinedText == null)
                    {
                        undefinedText = super.dialog.getString(633);
                    }
                    // Inserted at most once, since hasUndefinedItem checks for it first; selecting
                    // it makes isAlignmentDefined report the property as undefined.
                    combo.insertItemAt(undefinedText, 0);
                }
                combo.setSelectedIndex(0);
            }
        }
        // Vertical alignment.
        if (setComponentVisible(verticalAlignCombo, null, 1024,
                isVerticalAlignDefined))
        {
            if (isUsed5)
            {
                JComboBox combo = verticalAlignCombo;
                if (hasUndefinedItem(combo))
                {
                    combo.removeItemAt(0);
                }
                // The code is used directly as the position, the same untranslated index save
                // writes back.
                verticalAlignCombo.setSelectedIndex(verticalAlign);
            } else
            {
                JComboBox combo = verticalAlignCombo;
                if (!hasUndefinedItem(combo))
                {
                    if (undefinedText == null)
                    {
                        undefinedText = super.dialog.getString(633);
                    }
                    combo.insertItemAt(undefinedText, 0);
                }
                combo.setSelectedIndex(0);
            }
        }
        // Reading order.
        if (setComponentVisible(alignLabel, readingOrderCombo, 4096, isReadingOrderDefined))
        {
            if (isUsed6)
            {
                JComboBox combo = readingOrderCombo;
                if (hasUndefinedItem(combo))
                {
                    combo.removeItemAt(0);
                }
                readingOrderCombo.setSelectedIndex(readingOrder);
            } else
            {
                JComboBox combo = readingOrderCombo;
                if (!hasUndefinedItem(combo))
                {
                    if (undefinedText == null)
                    {
                        undefinedText = super.dialog.getString(633);
                    }
                    combo.insertItemAt(undefinedText, 0);
                }
                combo.setSelectedIndex(0);
            }
        }
    }

    public void setLinkedEnabled(boolean flag)
    {
        linkedEnabled = flag;
    }

    /**
     * Feeds the format's used flags, undefined flags and values to updateControls, then repaints.
     * An exception while reading the format or updating the controls is swallowed and leaves some
     * or all controls as they were, but the preview is still refreshed.
     */
    public void load(Format format)
    {
        try
        {
            // Values which are subject to the 'used' flag, i.e. values which
            // may be set to undefined if the multiple selection formatting is
            // different.
            updateControls(format.isUsed((short) 12), !format
                    .isUndefined((short) 12),
                    format.getOrientation(), format.isUsed((short) 11),
                    !format.isUndefined((short) 11),
                    format.isWordWrap(), customLocked, linkedEnabled,
                    linkedVisible, format.isUsed((short) 9),
                    !format.isUndefined((short) 9), format
                            .getHorizontalAlignment(), format
                            .isUsed((short) 10), !format
                            .isUndefined((short) 10), format
                            .getVerticalAlignment(), format
                            .isUsed((short) 39), !format
                            .isUndefined((short) 39), format
                            .getReadingOrder());
        } catch (Throwable tr)
        {
        }
        refreshPreview();
    }

    public void setLinkedVisible(boolean value)
    {
        linkedVisible = value;
    }

    public void setCustomLocked(boolean value)
    {
        customLocked = value;
    }

    /**
     * Shows the component only when the caller's condition holds and its flag bit is set in
     * visibleMask, and gives the companion the same visibility. A null component returns false
     * without touching the companion, so callers skip setting its value.
     */
    private boolean setComponentVisible(Component component, Component companion, int flag,
            boolean show)
    {
        boolean result = false;
        if (component != null)
        {
            result = show && (visibleMask & flag) != 0;
            component.setVisible(result);
            if (companion != null)
            {
                companion.setVisible(result);
            }
        }
        return result;
    }

    /**
     * Runs for each change of the dial's text, typed or set by setValue, and always repaints and
     * calls fireChanged.
     */
    public void textValueChanged(TextEvent event)
    {
        // Only typing selects the custom radio: a preset radio also sets the dial, and keeps its
        // own selection.
        if (event.getSource() == rotationDial.textField && rotationDial.textField.isFocusOwner())
        {
            customRotationRadio.setSelected(true);
        }
        refreshPreview();
        fireChanged();
    }
}
