/*
 * Edits a fill Brush through radio buttons, two color selectors, three choice lists, a URL field
 * and a preview. load (from a Format) and loadPattern (from a Brush) both go through applyState,
 * which clears every control and then selects the radio, list entry and colors that match the
 * incoming style code. When the user clicks a radio, actionPerformed enables only the controls
 * that mode uses, refreshes the preview and fires a change. readPattern and getPattern turn the
 * controls back into a Brush, and save writes them to a Format, marking missing colors as
 * undefined. init has to run first: it builds the lists, fetches the controls, stores the option
 * flags and fetches the reset button that applyState uses.
 */
package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.paint.Canvas;
import com.f1j.paint.GIFData;
import com.f1j.paint.Brush;
import com.zenvarix.util.AbstractCellFormat;
import com.zenvarix.util.Format;
import com.zenvarix.util.LocalizedText2;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

/**
 * Lets the user edit a fill pattern as one of these modes: none, copy, solid, foreground, pattern,
 * gradient, image or URL. The values move between the controls, a Brush and a Format.
 */
public class PatternPanel extends OptionPanelBase {
    /**
     * The dialog supplies these radios in init. The copy, gradient, image and URL radios are
     * fetched only in the full layout and stay null in the basic one, so each use checks for null.
     */
    private JRadioButton noneButton;
    private JRadioButton copyButton;
    private JRadioButton solidButton;
    private JRadioButton foregroundButton;
    private JRadioButton patternButton;
    private JRadioButton gradientButton;
    private JRadioButton imageButton;

    private JRadioButton urlButton;
    /**
     * Fetched only in the full layout. isShadowed and paintPreview read it, and the flag with bit
     * 512 decides whether it is shown.
     */
    private JCheckBox shadowBox;
    /**
     * The two titled panels around the color selectors. Pattern and foreground modes title them
     * with resource strings 622 and 623, and gradient mode uses 624 and 625.
     */
    private TitledPanel fgColorPicker;
    private TitledPanel bgColorPicker;
    /**
     * Color selectors whose getColor gives the chosen index. 1979 is their extra entry, which
     * every reader here turns into -1.
     */
    private ActionButtonGroup foregroundIndex;
    private ActionButtonGroup backgroundIndex;
    /**
     * init constructs these three lists before anything else, and createComponent returns them to
     * the dialog for ids 640, 642 and 644.
     */
    private PatternStyleList patternStyleList;
    private PatternGradientList patternGradientList;
    private PatternImageList patternImageList;
    private JTextField urlField;
    private JButton resetButton;
    /**
     * The brush that copy mode reproduces. setPattern copies into this object and never replaces
     * it, and the constructors pass this same object to init.
     */
    private Brush pattern = new Brush();
    /**
     * The options mask stored by applyFlags. init and applyState read bits 1, 1024 and 4096 from
     * it again after applyFlags has run.
     */
    private int flags;
    /**
     * The label for the extra selector entry. It is loaded from dialog string 633 the first time
     * applyState needs it, then reused.
     */
    private String defaultColorName;
    /**
     * A brush reused across repaints. paintPreview creates it on the first paint and refills it in
     * place afterwards.
     */
    private Brush cachedPattern;

    /**
     * 65535 sets every bit from 1 to 32768. That turns on each flag that applyFlags and applyState
     * test, and since bits 1, 16, 512, 1024 and 2048 are set the full layout is chosen.
     */
    public PatternPanel(Adapter adapter) {
        this.init(adapter, this.pattern, 65535);
    }

    /**
     * options is a bit mask. If none of bits 1, 16, 512, 1024 and 2048 is set, the basic layout is
     * used: options 14 (bits 2, 4 and 8) gives a basic panel with solid, foreground and pattern
     * choices.
     */
    public PatternPanel(Adapter adapter, int options) {
        this.init(adapter, this.pattern, options);
    }

    /**
     * Dispatches on the event source. Each radio branch enables only the controls that mode needs
     * and then marks its own radio selected. Every non-null source, including the color selectors
     * and unmatched sources, ends with a preview refresh and a change notification. A null source
     * does nothing at all.
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source != null) {
            // None mode keeps both color selectors usable but disables every list and the URL
            // field.
            if (source == this.noneButton) {
                if (this.foregroundIndex != null) {
                    this.foregroundIndex.setEnabled(true);
                }

                if (this.backgroundIndex != null) {
                    this.backgroundIndex.setEnabled(true);
                }

                if (this.fgColorPicker != null) {
                    this.fgColorPicker.setEnabled(true);
                }

                if (this.bgColorPicker != null) {
                    this.bgColorPicker.setEnabled(true);
                }

                if (this.patternStyleList != null) {
                    this.patternStyleList.setEnabled(false);
                }

                if (this.patternGradientList != null) {
                    this.patternGradientList.setEnabled(false);
                }

                if (this.patternImageList != null) {
                    this.patternImageList.setEnabled(false);
                }

                if (this.urlField != null) {
                    this.urlField.setEnabled(false);
                }

                if (this.noneButton != null) {
                    this.noneButton.setSelected(true);
                }
            } else if (source == this.copyButton) {
                if (this.foregroundIndex != null) {
                    this.foregroundIndex.setEnabled(false);
                }

                if (this.backgroundIndex != null) {
                    this.backgroundIndex.setEnabled(false);
                }

                if (this.fgColorPicker != null) {
                    this.fgColorPicker.setEnabled(false);
                }

                if (this.bgColorPicker != null) {
                    this.bgColorPicker.setEnabled(false);
                }

                if (this.patternStyleList != null) {
                    this.patternStyleList.setEnabled(false);
                }

                if (this.patternGradientList != null) {
                    this.patternGradientList.setEnabled(false);
                }

                if (this.patternImageList != null) {
                    this.patternImageList.setEnabled(false);
                }

                if (this.urlField != null) {
                    this.urlField.setEnabled(false);
                }

                if (this.copyButton != null) {
                    this.copyButton.setSelected(true);
                }
            } else if (source == this.solidButton) {
                if (this.foregroundIndex != null) {
                    this.foregroundIndex.setEnabled(false);
                }

                if (this.backgroundIndex != null) {
                    this.backgroundIndex.setEnabled(false);
                }

                if (this.fgColorPicker != null) {
                    this.fgColorPicker.setEnabled(false);
                }

                if (this.bgColorPicker != null) {
                    this.bgColorPicker.setEnabled(false);
                }

                if (this.patternStyleList != null) {
                    this.patternStyleList.setEnabled(false);
                }

                if (this.patternGradientList != null) {
                    this.patternGradientList.setEnabled(false);
                }

                if (this.patternImageList != null) {
                    this.patternImageList.setEnabled(false);
                }

                if (this.urlField != null) {
                    this.urlField.setEnabled(false);
                }

                if (this.solidButton != null) {
                    this.solidButton.setSelected(true);
                }
            } else if (source == this.foregroundButton) {
                if (this.foregroundIndex != null) {
                    this.foregroundIndex.setEnabled(true);
                }

                if (this.backgroundIndex != null) {
                    this.backgroundIndex.setEnabled(false);
                }

                if (this.fgColorPicker != null) {
                    this.fgColorPicker.setEnabled(true);
                }

                if (this.bgColorPicker != null) {
                    this.bgColorPicker.setEnabled(false);
                }

                if (this.patternStyleList != null) {
                    this.patternStyleList.setEnabled(false);
                }

                if (this.patternGradientList != null) {
                    this.patternGradientList.setEnabled(false);
                }

                if (this.patternImageList != null) {
                    this.patternImageList.setEnabled(false);
                }

                if (this.urlField != null) {
                    this.urlField.setEnabled(false);
                }

                String title = this.resources.getString(622);
                if (this.fgColorPicker != null) {
                    this.fgColorPicker.setTitle(title);
                }

                if (this.foregroundButton != null) {
                    this.foregroundButton.setSelected(true);
                }
            } else if (source == this.patternButton) {
                if (this.foregroundIndex != null) {
                    this.foregroundIndex.setEnabled(true);
                }

                if (this.backgroundIndex != null) {
                    this.backgroundIndex.setEnabled(true);
                }

                if (this.fgColorPicker != null) {
                    this.fgColorPicker.setEnabled(true);
                }

                if (this.bgColorPicker != null) {
                    this.bgColorPicker.setEnabled(true);
                }

                if (this.patternStyleList != null) {
                    this.patternStyleList.setEnabled(true);
                }

                if (this.patternGradientList != null) {
                    this.patternGradientList.setEnabled(false);
                }

                if (this.patternImageList != null) {
                    this.patternImageList.setEnabled(false);
                }

                if (this.urlField != null) {
                    this.urlField.setEnabled(false);
                }

                String title = this.resources.getString(622);
                if (this.fgColorPicker != null) {
                    this.fgColorPicker.setTitle(title);
                }

                title = this.resources.getString(623);
                if (this.bgColorPicker != null) {
                    this.bgColorPicker.setTitle(title);
                }

                if (this.patternButton != null) {
                    this.patternButton.setSelected(true);
                }
            } else if (source == this.gradientButton) {
                if (this.foregroundIndex != null) {
                    this.foregroundIndex.setEnabled(true);
                }

                if (this.backgroundIndex != null) {
                    this.backgroundIndex.setEnabled(true);
                }

                if (this.fgColorPicker != null) {
                    this.fgColorPicker.setEnabled(true);
                }

                if (this.bgColorPicker != null) {
                    this.bgColorPicker.setEnabled(true);
                }

                if (this.patternStyleList != null) {
                    this.patternStyleList.setEnabled(false);
                }

                if (this.patternGradientList != null) {
                    this.patternGradientList.setEnabled(true);
                }

                if (this.patternImageList != null) {
                    this.patternImageList.setEnabled(false);
                }

                if (this.urlField != null) {
                    this.urlField.setEnabled(false);
                }

                String title = this.resources.getString(624);
                if (this.fgColorPicker != null) {
                    this.fgColorPicker.setTitle(title);
                }

                title = this.resources.getString(625);
                if (this.bgColorPicker != null) {
                    this.bgColorPicker.setTitle(title);
                }

                if (this.gradientButton != null) {
                    this.gradientButton.setSelected(true);
                }
            } else if (source == this.imageButton) {
                if (this.foregroundIndex != null) {
                    this.foregroundIndex.setEnabled(false);
                }

                if (this.backgroundIndex != null) {
                    this.backgroundIndex.setEnabled(false);
                }

                if (this.fgColorPicker != null) {
                    this.fgColorPicker.setEnabled(false);
                }

                if (this.bgColorPicker != null) {
                    this.bgColorPicker.setEnabled(false);
                }

                if (this.patternStyleList != null) {
                    this.patternStyleList.setEnabled(false);
                }

                if (this.patternGradientList != null) {
                    this.patternGradientList.setEnabled(false);
                }

                if (this.patternImageList != null) {
                    this.patternImageList.setEnabled(true);
                }

                if (this.urlField != null) {
                    this.urlField.setEnabled(false);
                }

                if (this.imageButton != null) {
                    this.imageButton.setSelected(true);
                }
            } else if (source == this.urlButton) {
                this.selectUrl();
            } else if (source == this.foregroundIndex) {
                if (this.patternStyleList != null) {
                    this.patternStyleList.setForegroundIndex(this.foregroundIndex == null || this.foregroundIndex.getColor() == 1979 ? -1 : this.foregroundIndex.getColor());
                }

                if (this.patternGradientList != null) {
                    this.patternGradientList.setForegroundIndex(this.foregroundIndex == null || this.foregroundIndex.getColor() == 1979 ? -1 : this.foregroundIndex.getColor());
                }
            } else if (source == this.backgroundIndex) {
                if (this.patternStyleList != null) {
                    this.patternStyleList.setBackgroundIndex(this.backgroundIndex == null || this.backgroundIndex.getColor() == 1979 ? -1 : this.backgroundIndex.getColor());
                }

                if (this.patternGradientList != null) {
                    this.patternGradientList.setBackgroundIndex(this.backgroundIndex == null || this.backgroundIndex.getColor() == 1979 ? -1 : this.backgroundIndex.getColor());
                }
            } else if (source == this.resetButton) {
                if (this.foregroundIndex != null) {
                    this.foregroundIndex.setEnabled(true);
                }

                if (this.backgroundIndex != null) {
                    this.backgroundIndex.setEnabled(true);
                }

                if (this.fgColorPicker != null) {
                    this.fgColorPicker.setEnabled(true);
                }

                if (this.bgColorPicker != null) {
                    this.bgColorPicker.setEnabled(true);
                }

                if (this.patternStyleList != null) {
                    this.patternStyleList.setEnabled(false);
                }

                if (this.patternGradientList != null) {
                    this.patternGradientList.setEnabled(false);
                }

                if (this.patternImageList != null) {
                    this.patternImageList.setEnabled(false);
                }

                if (this.urlField != null) {
                    this.urlField.setEnabled(false);
                }

                if (this.noneButton != null) {
                    this.noneButton.setSelected(true);
                }

                this.foregroundIndex.setColor(1979);
                this.backgroundIndex.setColor(1979);
            }

            // Runs after every branch above, so selector changes redraw the preview as well as
            // mode changes.
            this.refreshPreview();
            this.fireChanged();
        }
    }

    /**
     * Returns this panel's own lists for ids 640, 642 and 644. Because init constructs them first,
     * they already exist when init asks the dialog for those controls.
     */
    public JComponent createComponent(LocalizedText2 holder) {
        switch(holder.id) {
        case 640:
            return this.patternStyleList;
        case 642:
            return this.patternGradientList;
        case 644:
            return this.patternImageList;
        default:
            return super.createComponent(holder);
        }
    }

    /**
     * Refreshes the preview before the base class handles focus loss. Text edits only fire a
     * change, so this is where an edited field shows up in the preview.
     */
    public void focusLost(FocusEvent event) {
        this.refreshPreview();
        super.focusLost(event);
    }

    /**
     * Builds a new Brush from the controls. The completeness result of readPattern is dropped, so
     * a brush with unset colors can come back.
     */
    public Brush getPattern() {
        Brush result = new Brush();
        this.readPattern(result);
        return result;
    }

    // A selector value of 1979 is its extra entry and counts as no color (-1).
    public boolean readPattern(Brush target) {
        // Writes the selected mode into target and returns false when the mode is none or a color
        // the mode needs is the extra entry. Example: pattern mode with style list index 3 sets
        // code 5. If the background selector shows the extra entry, setBackColor is skipped,
        // target keeps its old back color and the result is false.
        boolean complete = true;
        // None mode leaves target untouched.
        if (this.noneButton != null && this.noneButton.isSelected()) {
            complete = false;
        } else if (this.copyButton != null && this.copyButton.isSelected()) {
            target.copyFrom(this.pattern);
        } else {
            // Every remaining mode clears auto first, even when no branch below matches. In that
            // case target changes only in this flag and the result is true.
            target.setAuto(false);
            if (this.solidButton != null && this.solidButton.isSelected()) {
                target.setPattern(0);
            } else if (this.foregroundButton != null && this.foregroundButton.isSelected()) {
                target.setPattern(1);
                int color = this.foregroundIndex == null || this.foregroundIndex.getColor() == 1979 ? -1 : this.foregroundIndex.getColor();
                if (color == -1) {
                    complete = false;
                } else {
                    target.setForeColor(this.foregroundIndex == null || this.foregroundIndex.getColor() == 1979 ? -1 : this.foregroundIndex.getColor());
                }
            } else if (this.patternButton != null && this.patternButton.isSelected() && this.patternStyleList != null) {
                // Style list index 0 becomes code 2, so index 3 becomes 5, inside the 2-49 range
                // that applyState reads back.
                target.setPattern(2 + this.patternStyleList.getSelectedIndex());
                int color = this.foregroundIndex == null || this.foregroundIndex.getColor() == 1979 ? -1 : this.foregroundIndex.getColor();
                if (color == -1) {
                    complete = false;
                } else {
                    target.setForeColor(this.foregroundIndex == null || this.foregroundIndex.getColor() == 1979 ? -1 : this.foregroundIndex.getColor());
                }

                color = this.backgroundIndex == null || this.backgroundIndex.getColor() == 1979 ? -1 : this.backgroundIndex.getColor();
                if (color == -1) {
                    complete = false;
                } else {
                    target.setBackColor(this.backgroundIndex == null || this.backgroundIndex.getColor() == 1979 ? -1 : this.backgroundIndex.getColor());
                }
            } else if (this.gradientButton != null && this.gradientButton.isSelected() && this.patternGradientList != null) {
                // Gradient list index 0 becomes code 51, the first code of the gradient range.
                target.setPattern(51 + this.patternGradientList.getSelectedIndex());
                int color = this.foregroundIndex == null || this.foregroundIndex.getColor() == 1979 ? -1 : this.foregroundIndex.getColor();
                if (color == -1) {
                    complete = false;
                } else {
                    target.setForeColor(this.foregroundIndex == null || this.foregroundIndex.getColor() == 1979 ? -1 : this.foregroundIndex.getColor());
                }

                color = this.backgroundIndex == null || this.backgroundIndex.getColor() == 1979 ? -1 : this.backgroundIndex.getColor();
                if (color == -1) {
                    complete = false;
                } else {
                    target.setBackColor(this.backgroundIndex == null || this.backgroundIndex.getColor() == 1979 ? -1 : this.backgroundIndex.getColor());
                }
            } else if (this.imageButton != null && this.imageButton.isSelected() && this.patternImageList != null) {
                // Image list index 0 becomes code 65. No color is written for images.
                target.setPattern(65 + this.patternImageList.getSelectedIndex());
            } else if (this.urlButton != null && this.urlButton.isSelected() && this.urlField != null) {
                // Asks the platform to refresh its cached brush for this URL text, then stores the
                // same text on the target. No color is written for URL fills.
                com.f1j.awt.GuiPlatform.getInstance().refreshCachedBrush(this.urlField.getText());
                target.setURL(this.urlField.getText());
            }
        }

        return complete;
    }

    /**
     * Writes the selected mode into a Format, then writes or marks undefined the colors that mode
     * uses. Anything thrown is swallowed, so setters that ran before the failure stay applied.
     */
    public void save(Format format) {
        try {
            boolean setForeground = false;
            boolean setBackground = false;
            // Marks undefined id 13 and also sends both colors through the color step below. After
            // a reset both selectors hold the extra entry, so ids 14 and 15 are marked as well.
            if (this.noneButton != null && this.noneButton.isSelected()) {
                format.setUndefined((short)13, true);
                setBackground = true;
                setForeground = true;
            } else if (this.copyButton != null && this.copyButton.isSelected()) {
                // A stored pattern with a URL is written as the URL alone. Otherwise its code and
                // both color indices are written. In both cases the format is flagged auto.
                if (this.pattern.hasURL()) {
                    format.setPatternURL(this.pattern.getURL());
                } else {
                    format.setPattern((short)this.pattern.getPattern());
                    format.setPatternFGIndex(this.pattern.getForeColor());
                    format.setPatternBGIndex(this.pattern.getBackColor());
                }

                format.setPatternAuto(true);
            } else {
                // Every remaining mode clears auto first, as readPattern does for the brush.
                format.setPatternAuto(false);
                if (this.solidButton != null && this.solidButton.isSelected()) {
                    // Solid sets neither color flag, so no color is written or marked for it.
                    format.setPattern((short)0);
                } else if (this.foregroundButton != null && this.foregroundButton.isSelected()) {
                    format.setPattern((short)1);
                    setForeground = true;
                } else if (this.patternButton != null && this.patternButton.isSelected() && this.patternStyleList != null) {
                    format.setPattern((short)(2 + this.patternStyleList.getSelectedIndex()));
                    setForeground = true;
                    setBackground = true;
                } else if (this.gradientButton != null && this.gradientButton.isSelected() && this.patternGradientList != null) {
                    format.setPattern((short)(51 + this.patternGradientList.getSelectedIndex()));
                    setForeground = true;
                    setBackground = true;
                } else if (this.imageButton != null && this.imageButton.isSelected() && this.patternImageList != null) {
                    // The image code uses the same offset of 65 as readPattern, and no color flag
                    // is set.
                    format.setPattern((short)(65 + this.patternImageList.getSelectedIndex()));
                } else if (this.urlButton != null && this.urlButton.isSelected() && this.urlField != null) {
                    // Only the URL text is written. No pattern code or color is touched.
                    format.setPatternURL(this.urlField.getText());
                }
            }

            // A color a mode needs is written as an index or, when it is the extra entry, as
            // undefined id 14 (15 for background). Example: pattern mode with foreground 8 and
            // background on the extra entry gives setPatternFGIndex(8) and setUndefined(15, true).
            if (setForeground) {
                int fg = this.foregroundIndex == null || this.foregroundIndex.getColor() == 1979 ? -1 : this.foregroundIndex.getColor();
                if (fg == -1) {
                    format.setUndefined((short)14, true);
                } else {
                    format.setPatternFGIndex(this.foregroundIndex == null || this.foregroundIndex.getColor() == 1979 ? -1 : this.foregroundIndex.getColor());
                }
            }

            if (setBackground) {
                int bg = this.backgroundIndex == null || this.backgroundIndex.getColor() == 1979 ? -1 : this.backgroundIndex.getColor();
                if (bg == -1) {
                    format.setUndefined((short)15, true);
                } else {
                    format.setPatternBGIndex(this.backgroundIndex == null || this.backgroundIndex.getColor() == 1979 ? -1 : this.backgroundIndex.getColor());
                }
            }

        } catch (Throwable ignored) {
        }
    }

    /**
     * Loads the named class by reflection. The result is true only when an instance can be
     * created, cast to GIFData, and returns non-empty data. Any Throwable, such as a missing class
     * or a failed cast, gives false.
     */
    private boolean hasImageSupport() {
        try {
            GIFData data = (GIFData)Class.forName("com.f1j.paint.images.NewsPrint").newInstance();
            if (data != null) {
                String gifData = data.getGifData();
                if (gifData != null && gifData.length() > 0) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * Order matters here. The lists come first, so createComponent can return them. initPanel
     * picks layout 621 for basic or 620 otherwise. Then the controls are fetched, flags applied,
     * image controls hidden if needed, and the initial pattern set. The reset button is fetched
     * last, and applyState uses it without a null check, so load and loadPattern must come after
     * init.
     */
    private void init(Adapter adapter, Brush initialPattern, int options) {
        this.patternGradientList = new PatternGradientList(adapter);
        this.patternImageList = new PatternImageList(adapter);
        // Bit 256 of the options is handed to the style list constructor.
        this.patternStyleList = new PatternStyleList(adapter, (options & 256) != 0);
        // Basic means none of bits 1, 16, 512, 1024 and 2048 is set. Those bits map to copy,
        // gradient, shadow, image and URL, the controls that only the full layout fetches.
        boolean basic = (options & 1) == 0 && (options & 16) == 0 && (options & 512) == 0 && (options & 1024) == 0 && (options & 2048) == 0;
        super.initPanel(adapter, basic ? 621 : 620, 620, "brushChanged");
        this.solidButton = super.dialog.getRadioButton(67);
        this.foregroundButton = super.dialog.getRadioButton(638);
        this.patternButton = super.dialog.getRadioButton(639);
        // The lists are this panel's own controls (createComponent), made where they are asked for.
        super.dialog.getControl(640);
        this.noneButton = super.dialog.getRadioButton(635);
        if (!basic) {
            this.copyButton = super.dialog.getRadioButton(126);
            this.gradientButton = super.dialog.getRadioButton(641);
            super.dialog.getControl(642);
            this.imageButton = super.dialog.getRadioButton(643);
            super.dialog.getControl(644);
            this.urlButton = super.dialog.getRadioButton(645);
            this.urlField = super.dialog.getTextField(646);
            this.shadowBox = super.dialog.getCheckBox(647);
        }

        // The fill is one choice among these radios, as save reads them.
        super.dialog.groupRadioButtons(basic ? new int[] {67, 638, 639, 635} : new int[] {67, 638, 639, 635, 126, 641, 643, 645});

        // Both layouts fetch the color panels and selectors, so only their visibility flags, bits
        // 32 and 64, hide them.
        this.fgColorPicker = super.dialog.getTitledPanel(648);
        this.bgColorPicker = super.dialog.getTitledPanel(650);
        this.foregroundIndex = super.dialog.getButtonGroup(649);
        this.backgroundIndex = super.dialog.getButtonGroup(651);
        // Starting defaults of 1 and 0. setPattern below replaces them with the stored pattern's
        // colors.
        if (this.foregroundIndex != null) {
            this.foregroundIndex.setDefaultColor(1);
        }

        if (this.backgroundIndex != null) {
            this.backgroundIndex.setDefaultColor(0);
        }

        // Runs after every control has been fetched, so the visibility bits reach all of them. It
        // also stores the flags that applyState reads later.
        this.applyFlags(options);
        // Without the bundled image data the image choices stay hidden.
        if (!this.hasImageSupport()) {
            if (this.imageButton != null) {
                // The condition evaluates to false, so the image radio and list are hidden
                // whatever the flags say. A later applyFlags call, or applyState on an image
                // style, can show them again.
                this.imageButton.setVisible(false && (this.flags & 1024) != 0);
            }

            if (this.patternImageList != null) {
                this.patternImageList.setVisible(false && (this.flags & 1024) != 0);
            }
        }

        // In the constructors initialPattern is this.pattern itself, so no copy happens. This only
        // pushes its colors as selector defaults and refreshes the preview.
        this.setPattern(initialPattern);
        this.resetButton = super.dialog.getButton(481);
    }

    /**
     * Stores flags and shows each control by one bit: 1 copy, 2 solid, 4 foreground, 8 pattern
     * radio and style list, 16 gradient, 1024 image, 2048 URL, 512 shadow, 32 and 64 the color
     * panels, 128 the preview. Controls that are null in the basic layout are skipped. Bit 4096
     * for none is read only in applyState.
     */
    void applyFlags(int flags) {
        this.flags = flags;
        if (this.copyButton != null) {
            this.copyButton.setVisible((flags & 1) != 0);
        }

        if (this.solidButton != null) {
            this.solidButton.setVisible((flags & 2) != 0);
        }

        if (this.foregroundButton != null) {
            this.foregroundButton.setVisible((flags & 4) != 0);
        }

        if (this.patternButton != null) {
            this.patternButton.setVisible((flags & 8) != 0);
        }

        if (this.patternStyleList != null) {
            this.patternStyleList.setVisible((flags & 8) != 0);
        }

        if (this.gradientButton != null) {
            this.gradientButton.setVisible((flags & 16) != 0);
        }

        if (this.patternGradientList != null) {
            this.patternGradientList.setVisible((flags & 16) != 0);
        }

        if (this.imageButton != null) {
            this.imageButton.setVisible((flags & 1024) != 0);
        }

        if (this.patternImageList != null) {
            this.patternImageList.setVisible((flags & 1024) != 0);
        }

        if (this.urlButton != null) {
            this.urlButton.setVisible((flags & 2048) != 0);
        }

        if (this.urlField != null) {
            this.urlField.setVisible((flags & 2048) != 0);
        }

        if (this.shadowBox != null) {
            this.shadowBox.setVisible((flags & 512) != 0);
        }

        if (this.fgColorPicker != null) {
            this.fgColorPicker.setVisible((flags & 32) != 0);
        }

        if (this.bgColorPicker != null) {
            this.bgColorPicker.setVisible((flags & 64) != 0);
        }

        if (super.previewPanel != null) {
            super.previewPanel.setVisible((flags & 128) != 0);
        }

    }

    /**
     * A text insert only fires a change. The preview is redrawn later, in focusLost.
     */
    public void insertUpdate(DocumentEvent event) {
        this.fireChanged();
    }

    /**
     * Returns false in the basic layout, where there is no shadow box.
     */
    public boolean isShadowed() {
        return this.shadowBox != null && this.shadowBox.isSelected();
    }

    /**
     * Fills the preview with the brush read from the controls, inset 10 px at the sides and bottom
     * and 17 px at the top. Example: a 120x60 panel gives a 100x33 fill at (10,17). With a shadow
     * the fill shrinks to 98x31. The same brush then draws a 2 px strip at x=108 from y=19 and
     * another at y=48 from x=12, offset 2 px from the fill.
     */
    protected void paintPreview(Graphics graphics) {
        Canvas canvas = super.adapter.getDC(super.previewPanel, graphics, false);
        canvas.resetAttributes();
        if (this.cachedPattern == null) {
            this.cachedPattern = this.getPattern();
        } else {
            // Refills the same brush in place instead of allocating a new one on each repaint. The
            // completeness result is ignored.
            this.readPattern(this.cachedPattern);
        }

        canvas.setBrush(this.cachedPattern);
        Dimension size = super.previewPanel.getSize();
        int width = size.width - 20;
        int height = size.height - 27;
        if (this.shadowBox != null && this.shadowBox.isSelected()) {
            width -= 2;
            height -= 2;
            canvas.fillRect(10 + width, 19, 2, height);
            canvas.fillRect(12, 17 + height, width, 2);
            canvas.fillRect(10, 17, width, height);
        } else {
            canvas.fillRect(10, 17, width, height);
        }

        super.adapter.release(canvas);
    }

    /**
     * Text removals, like inserts, only fire a change.
     */
    public void removeUpdate(DocumentEvent event) {
        this.fireChanged();
    }

    /**
     * Copies source into the stored pattern unless source is that same object, then makes its
     * colors the selector defaults. It does not change the selected mode. applyState, through load
     * or loadPattern, does that.
     */
    public void setPattern(Brush source) {
        if (source != this.pattern) {
            this.pattern.copyFrom(source);
        }

        if (this.foregroundIndex != null) {
            this.foregroundIndex.setDefaultColor(this.pattern.getForeColor());
        }

        if (this.backgroundIndex != null) {
            this.backgroundIndex.setDefaultColor(this.pattern.getBackColor());
        }

        this.refreshPreview();
    }

    /**
     * Shows a brush with undefined off and not allowed but copy offered. As a result the none
     * radio and the reset button stay hidden.
     */
    public void loadPattern(Brush source) {
        this.applyState(false, false, true, source.isAuto(), source.getPattern(), source.getForeColor(), source.getBackColor(), source.getURL());
    }

    /**
     * Reads the format into applyState. Undefined ids 14 and 15 become color -1 and id 18 an empty
     * URL, and the copy radio is offered only when isUsed(38) is true. The method needs an
     * AbstractCellFormat: a failed cast or any other Throwable is swallowed before applyState
     * runs, leaving the controls unchanged.
     */
    public void load(Format format) {
        try {
            this.applyState(format.isUndefinedAlwaysAllowed(), format.isUndefined((short)13), ((AbstractCellFormat)format).isUsed((short)38), format.isPatternAuto(), format.getPattern(), format.isUndefined((short)14) ? -1 : format.getPatternFGIndex(), format.isUndefined((short)15) ? -1 : format.getPatternBGIndex(), format.isUndefined((short)18) ? "" : format.getPatternURL());
        } catch (Throwable ignored) {
        }

    }

    /**
     * Enables only the URL field, selects the URL radio, then focuses the field and selects its
     * text so typing replaces it.
     */
    private void selectUrl() {
        if (this.foregroundIndex != null) {
            this.foregroundIndex.setEnabled(false);
        }

        if (this.backgroundIndex != null) {
            this.backgroundIndex.setEnabled(false);
        }

        if (this.fgColorPicker != null) {
            this.fgColorPicker.setEnabled(false);
        }

        if (this.bgColorPicker != null) {
            this.bgColorPicker.setEnabled(false);
        }

        if (this.patternStyleList != null) {
            this.patternStyleList.setEnabled(false);
        }

        if (this.patternGradientList != null) {
            this.patternGradientList.setEnabled(false);
        }

        if (this.patternImageList != null) {
            this.patternImageList.setEnabled(false);
        }

        if (this.urlField != null) {
            this.urlField.setEnabled(true);
        }

        if (this.urlButton != null) {
            this.urlButton.setSelected(true);
        }

        if (this.urlField != null) {
            this.urlField.requestFocus();
            this.urlField.selectAll();
        }

    }

    // Style codes: 0 solid, 1 foreground, 2-49 patterns, 51-64 gradients, 65-88 images, 89 URL.
    private void applyState(boolean undefinedAllowed, boolean undefined, boolean copyAvailable, boolean auto, int style, int fgIndex, int bgIndex, String url) {
        // Shows reset only when undefined is allowed. The steps after it return every control to a
        // neutral state (color 0, no extra entry, list index 0, empty URL), so nothing from an
        // earlier load survives. Then one branch is chosen with undefined first, auto second and
        // the style code last. A code outside the listed ranges, such as 50 or 90, matches no
        // branch and leaves the neutral state.
        this.resetButton.setVisible(undefinedAllowed);
        if (this.foregroundIndex != null) {
            this.foregroundIndex.setColor(0);
            this.foregroundIndex.setExtraLabel((String)null);
            this.foregroundIndex.setExtraColor(-1);
        }

        if (this.backgroundIndex != null) {
            this.backgroundIndex.setColor(0);
            this.backgroundIndex.setExtraLabel((String)null);
            this.backgroundIndex.setExtraColor(-1);
        }

        if (this.patternStyleList != null) {
            this.patternStyleList.setSelectedIndex(0);
            // When the foreground is unset both lists get 0 and 1. Otherwise they get the given
            // pair, and bgIndex may still be -1.
            this.patternStyleList.setColorIndices(fgIndex == -1 ? 0 : fgIndex, fgIndex == -1 ? 1 : bgIndex);
        }

        if (this.patternGradientList != null) {
            this.patternGradientList.setSelectedIndex(0);
            this.patternGradientList.setColorIndices(fgIndex == -1 ? 0 : fgIndex, fgIndex == -1 ? 1 : bgIndex);
        }

        if (this.patternImageList != null) {
            this.patternImageList.setSelectedIndex(0);
        }

        if (this.urlField != null) {
            this.urlField.setText("");
        }

        if (this.noneButton != null) {
            // The none radio appears only with bit 4096 and when the value is undefined or
            // undefined is allowed.
            this.noneButton.setVisible((undefined || undefinedAllowed) && (this.flags & 4096) != 0);
        }

        if (this.copyButton != null) {
            // The copy radio appears only when copy is offered and bit 1 is set.
            this.copyButton.setVisible(copyAvailable && (this.flags & 1) != 0);
        }

        boolean hasForeground = false;
        boolean hasBackground = false;
        // Same control state as the none radio's action. Both colors then go through the color
        // steps below.
        if (undefined) {
            if (this.foregroundIndex != null) {
                this.foregroundIndex.setEnabled(true);
            }

            if (this.backgroundIndex != null) {
                this.backgroundIndex.setEnabled(true);
            }

            if (this.fgColorPicker != null) {
                this.fgColorPicker.setEnabled(true);
            }

            if (this.bgColorPicker != null) {
                this.bgColorPicker.setEnabled(true);
            }

            if (this.patternStyleList != null) {
                this.patternStyleList.setEnabled(false);
            }

            if (this.patternGradientList != null) {
                this.patternGradientList.setEnabled(false);
            }

            if (this.patternImageList != null) {
                this.patternImageList.setEnabled(false);
            }

            if (this.urlField != null) {
                this.urlField.setEnabled(false);
            }

            if (this.noneButton != null) {
                this.noneButton.setSelected(true);
            }

            hasForeground = true;
            hasBackground = true;
        } else if (auto) {
            if (this.foregroundIndex != null) {
                this.foregroundIndex.setEnabled(false);
            }

            if (this.backgroundIndex != null) {
                this.backgroundIndex.setEnabled(false);
            }

            if (this.fgColorPicker != null) {
                this.fgColorPicker.setEnabled(false);
            }

            if (this.bgColorPicker != null) {
                this.bgColorPicker.setEnabled(false);
            }

            if (this.patternStyleList != null) {
                this.patternStyleList.setEnabled(false);
            }

            if (this.patternGradientList != null) {
                this.patternGradientList.setEnabled(false);
            }

            if (this.patternImageList != null) {
                this.patternImageList.setEnabled(false);
            }

            if (this.urlField != null) {
                this.urlField.setEnabled(false);
            }

            if (this.copyButton != null) {
                this.copyButton.setSelected(true);
            }
        } else if (style == 0) {
            if (this.foregroundIndex != null) {
                this.foregroundIndex.setEnabled(false);
            }

            if (this.backgroundIndex != null) {
                this.backgroundIndex.setEnabled(false);
            }

            if (this.fgColorPicker != null) {
                this.fgColorPicker.setEnabled(false);
            }

            if (this.bgColorPicker != null) {
                this.bgColorPicker.setEnabled(false);
            }

            if (this.patternStyleList != null) {
                this.patternStyleList.setEnabled(false);
            }

            if (this.patternGradientList != null) {
                this.patternGradientList.setEnabled(false);
            }

            if (this.patternImageList != null) {
                this.patternImageList.setEnabled(false);
            }

            if (this.urlField != null) {
                this.urlField.setEnabled(false);
            }

            if (this.solidButton != null) {
                this.solidButton.setSelected(true);
            }
        } else if (style == 1) {
            if (this.foregroundIndex != null) {
                this.foregroundIndex.setEnabled(true);
            }

            if (this.backgroundIndex != null) {
                this.backgroundIndex.setEnabled(false);
            }

            if (this.fgColorPicker != null) {
                this.fgColorPicker.setEnabled(true);
            }

            if (this.bgColorPicker != null) {
                this.bgColorPicker.setEnabled(false);
            }

            if (this.patternStyleList != null) {
                this.patternStyleList.setEnabled(false);
            }

            if (this.patternGradientList != null) {
                this.patternGradientList.setEnabled(false);
            }

            if (this.patternImageList != null) {
                this.patternImageList.setEnabled(false);
            }

            if (this.urlField != null) {
                this.urlField.setEnabled(false);
            }

            String title = this.resources.getString(622);
            if (this.fgColorPicker != null) {
                this.fgColorPicker.setTitle(title);
            }

            if (this.foregroundButton != null) {
                this.foregroundButton.setSelected(true);
            }

            hasForeground = true;
        } else if (style >= 2 && style <= 49) {
            if (this.foregroundIndex != null) {
                this.foregroundIndex.setEnabled(true);
            }

            if (this.backgroundIndex != null) {
                this.backgroundIndex.setEnabled(true);
            }

            if (this.fgColorPicker != null) {
                this.fgColorPicker.setEnabled(true);
            }

            if (this.bgColorPicker != null) {
                this.bgColorPicker.setEnabled(true);
            }

            if (this.patternStyleList != null) {
                this.patternStyleList.setEnabled(true);
            }

            if (this.patternGradientList != null) {
                this.patternGradientList.setEnabled(false);
            }

            if (this.patternImageList != null) {
                this.patternImageList.setEnabled(false);
            }

            if (this.urlField != null) {
                this.urlField.setEnabled(false);
            }

            String title = this.resources.getString(622);
            if (this.fgColorPicker != null) {
                this.fgColorPicker.setTitle(title);
            }

            title = this.resources.getString(623);
            if (this.bgColorPicker != null) {
                this.bgColorPicker.setTitle(title);
            }

            if (this.patternButton != null) {
                this.patternButton.setSelected(true);
            }

            if (style >= 0) {
                this.patternStyleList.setSelectedIndex(style - 2);
            }

            hasForeground = true;
            hasBackground = true;
        } else if (style >= 51 && style <= 64) {
            if (this.foregroundIndex != null) {
                this.foregroundIndex.setEnabled(true);
            }

            if (this.backgroundIndex != null) {
                this.backgroundIndex.setEnabled(true);
            }

            if (this.fgColorPicker != null) {
                this.fgColorPicker.setEnabled(true);
            }

            if (this.bgColorPicker != null) {
                this.bgColorPicker.setEnabled(true);
            }

            if (this.patternStyleList != null) {
                this.patternStyleList.setEnabled(false);
            }

            if (this.patternGradientList != null) {
                this.patternGradientList.setEnabled(true);
            }

            if (this.patternImageList != null) {
                this.patternImageList.setEnabled(false);
            }

            if (this.urlField != null) {
                this.urlField.setEnabled(false);
            }

            String title = this.resources.getString(624);
            if (this.fgColorPicker != null) {
                this.fgColorPicker.setTitle(title);
            }

            title = this.resources.getString(625);
            if (this.bgColorPicker != null) {
                this.bgColorPicker.setTitle(title);
            }

            if (this.gradientButton != null) {
                this.gradientButton.setSelected(true);
            }

            if (style >= 0) {
                this.patternGradientList.setSelectedIndex(style - 51);
            }

            hasForeground = true;
            hasBackground = true;
        } else if (style >= 65 && style <= 88) {
            // Shows the image radio and list again when bit 1024 is set, even if init hid them for
            // lack of image data.
            if (this.imageButton != null) {
                this.imageButton.setVisible(true && (this.flags & 1024) != 0);
            }

            if (this.patternImageList != null) {
                this.patternImageList.setVisible(true && (this.flags & 1024) != 0);
            }

            if (this.foregroundIndex != null) {
                this.foregroundIndex.setEnabled(false);
            }

            if (this.backgroundIndex != null) {
                this.backgroundIndex.setEnabled(false);
            }

            if (this.fgColorPicker != null) {
                this.fgColorPicker.setEnabled(false);
            }

            if (this.bgColorPicker != null) {
                this.bgColorPicker.setEnabled(false);
            }

            if (this.patternStyleList != null) {
                this.patternStyleList.setEnabled(false);
            }

            if (this.patternGradientList != null) {
                this.patternGradientList.setEnabled(false);
            }

            if (this.patternImageList != null) {
                this.patternImageList.setEnabled(true);
            }

            if (this.urlField != null) {
                this.urlField.setEnabled(false);
            }

            if (this.imageButton != null) {
                this.imageButton.setSelected(true);
            }

            // Image codes map back by subtracting 65, so 88 selects index 23.
            if (style >= 0) {
                this.patternImageList.setSelectedIndex(style - 65);
            }
        } else if (style == 89) {
            // The URL is placed before selectUrl runs, so its selectAll covers the loaded text. A
            // null URL becomes empty.
            if (this.urlField != null) {
                this.urlField.setText(url == null ? "" : url);
            }

            this.selectUrl();
        }

        // Adds the extra entry when the color is unset or undefined is allowed, labelled with the
        // cached name. Example: fgIndex -1 adds the entry as 1979 and selects it, so readPattern
        // reads -1 back. With fgIndex 8 and undefined not allowed there is no extra entry and 8 is
        // selected.
        if (hasForeground) {
            if (fgIndex == -1 || undefinedAllowed) {
                this.foregroundIndex.setExtraLabel(this.defaultColorName != null ? this.defaultColorName : (this.defaultColorName = super.dialog.getString(633)));
                this.foregroundIndex.setExtraColor(1979);
            }

            if (fgIndex == -1) {
                this.foregroundIndex.setColor(1979);
            } else {
                this.foregroundIndex.setColor(fgIndex);
            }
        }

        // Handles the background the same way. It runs only for modes that use a background:
        // undefined, pattern and gradient.
        if (hasBackground) {
            if (bgIndex == -1 || undefinedAllowed) {
                this.backgroundIndex.setExtraLabel(this.defaultColorName != null ? this.defaultColorName : (this.defaultColorName = super.dialog.getString(633)));
                this.backgroundIndex.setExtraColor(1979);
            }

            if (bgIndex == -1) {
                this.backgroundIndex.setColor(1979);
            } else {
                this.backgroundIndex.setColor(bgIndex);
            }
        }

    }

    /**
     * Does nothing in the basic layout. The preview is not redrawn here.
     */
    public void setShadowed(boolean shadowed) {
        if (this.shadowBox != null) {
            this.shadowBox.setSelected(shadowed);
        }

    }
}
