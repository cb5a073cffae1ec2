package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.paint.Palette;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A colour palette to pick a colour from: a grid of the workbook palette's colours (indices 8 on)
 * and, while an extra colour is set, an extra entry before them (such as "automatic"), which is
 * index 0 of the selection. getColor gives the palette index chosen, the extra colour for the extra
 * entry, and the default colour when nothing is chosen.
 */
public class ActionButtonGroup extends PopupPanel implements ActionListener {
  public static final long serialVersionUID = 1L;
  /**
   * Palette entries 0 to 7 are never shown; swatch i shows entry 8 + i.
   */
  private static final int FIRST = 8;
  private final transient Palette palette;
  private final transient Palette original = new Palette();
  private final JButton[] swatches;
  private final JButton extraButton = new JButton();
  private int extraColor = -1;
  private int defaultColor;
  /**
   * A colour set that the grid does not show, returned by getColor while nothing is selected; -1
   * means none.
   */
  private int unshownColor = -1;
  /**
   * With the extra entry, 0 is the extra and swatch i is i + 1. Without it, swatch i is i. -1 is
   * nothing chosen.
   */
  private int selected = -1;
  private transient ActionListener listeners;

  /**
   * The colours of an adapter's palette, with an extra entry for no colour, as in the colour
   * buttons of the toolbar.
   */
  public ActionButtonGroup(Adapter adapter) {
    this(adapter.getPalette(), 56, 8, null);
    setExtraColor(1979);
  }

  /**
   * The colours of an adapter's palette with a label, chosen by default as color, as the chart's
   * marker colours; columns below 1 lay the palette out as the other palettes are.
   */
  public ActionButtonGroup(Adapter adapter, String label, int color, String extraLabel, int columns) {
    // Example: with a 64-entry palette, 56 swatches cover entries 8 to 63.
    this(adapter.getPalette(), 56, columns > 0 ? columns : 8, label);
    setDefaultColor(color);
    if (extraLabel != null && extraLabel.length() > 0) {
      setExtraLabel(extraLabel);
      setExtraColor(1979);
    }
  }

  public ActionButtonGroup(Palette palette) {
    this(palette, 56, 8, null);
  }

  private ActionButtonGroup(Palette source, int items, int columns, String label) {
    palette = new Palette();
    if (source != null) {
      palette.copyFrom(source);
    }
    // original keeps the starting colours for resetColor.
    original.copyFrom(palette);
    // Clamped to the entries past 8 that the palette has: a palette of 20 gives 12 swatches, and
    // one of 8 or fewer gives none.
    items = Math.max(0, Math.min(items, palette.size() - FIRST));
    swatches = new JButton[items];
    setLayout(new BorderLayout(2, 2));
    if (label != null && label.length() > 0) {
      add(new JLabel(label), BorderLayout.NORTH);
    }
    // A column count below 1 becomes one column.
    JPanel grid = new JPanel(new GridLayout(0, Math.max(1, columns), 2, 2));
    for (int i = 0; i < items; i++) {
      swatches[i] = new JButton();
      swatches[i].setPreferredSize(new Dimension(16, 16));
      swatches[i].setFocusPainted(false);
      swatches[i].addActionListener(this);
      grid.add(swatches[i]);
    }
    JPanel top = new JPanel(new BorderLayout());
    top.add(extraButton, BorderLayout.CENTER);
    extraButton.addActionListener(this);
    extraButton.setVisible(false);
    JPanel body = new JPanel(new BorderLayout(2, 2));
    body.add(top, BorderLayout.NORTH);
    body.add(grid, BorderLayout.CENTER);
    add(body, BorderLayout.CENTER);
    refreshSwatches();
  }

  private boolean hasExtra() {
    return extraColor != -1;
  }

  private void refreshSwatches() {
    for (int i = 0; i < swatches.length; i++) {
      swatches[i].setBackground(new Color(palette.getColor(FIRST + i)));
      // Shifted by one while the extra entry holds index 0.
      int index = hasExtra() ? i + 1 : i;
      swatches[i].setBorder(index == selected ? BorderFactory.createLineBorder(Color.black, 2)
          : BorderFactory.createLineBorder(Color.gray));
    }
    extraButton.setBorder(hasExtra() && selected == 0 ? BorderFactory.createLineBorder(Color.black, 2)
        : BorderFactory.createEtchedBorder());
    repaint();
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == extraButton) {
      selected = 0;
    } else {
      for (int i = 0; i < swatches.length; i++) {
        if (e.getSource() == swatches[i]) {
          selected = hasExtra() ? i + 1 : i;
        }
      }
    }
    refreshSwatches();
    // Listeners hear of every click, even one on the entry already chosen, before fireTarget runs.
    if (listeners != null) {
      listeners.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "colorChanged"));
    }
    fireTarget();
  }

  public void attachActionListener(ActionListener listener) {
    listeners = AWTEventMulticaster.add(listeners, listener);
  }

  public void detachActionListener(ActionListener listener) {
    listeners = AWTEventMulticaster.remove(listeners, listener);
  }

  public int getColor() {
    if (selected < 0) {
      // With nothing chosen, a colour set outside the grid wins over the default.
      return unshownColor >= 0 ? unshownColor : defaultColor;
    }
    if (hasExtra()) {
      // Example with the extra entry: selection 1 is palette entry 8, and selection 3 is entry 10.
      return selected == 0 ? extraColor : FIRST + selected - 1;
    }
    // Without the extra entry, selection 0 is entry 8.
    return FIRST + selected;
  }

  public void setColor(int color) {
    unshownColor = -1;
    // Checked before the grid range, so an extra colour equal to a grid entry selects the extra
    // entry.
    if (hasExtra() && color == extraColor) {
      selected = 0;
    } else if (color >= FIRST && color < FIRST + swatches.length) {
      selected = color - FIRST + (hasExtra() ? 1 : 0);
    } else {
      // a colour the grid does not show (palette entries 0 to 7) is given back as it was set
      selected = -1;
      unshownColor = color;
    }
    refreshSwatches();
  }

  /**
   * Changes a colour of the palette.
   */
  public void setColor(int index, int red, int green, int blue) {
    palette.setColor(index, red, green, blue);
    refreshSwatches();
  }

  public void setDefaultColor(int color) {
    defaultColor = color;
  }

  /**
   * The value of the extra entry; -1 removes the entry.
   */
  public void setExtraColor(int color) {
    // The colour is read before the extra entry changes, because the index shift would make the
    // same selection name another colour.
    int color0 = getColor();
    boolean chosen = selected >= 0;
    extraColor = color;
    extraButton.setVisible(hasExtra());
    // Set again so the same colour stays chosen under the new numbering. With nothing chosen, the
    // selection stays -1.
    if (chosen) {
      setColor(color0);
    }
    refreshSwatches();
  }

  public void setExtraLabel(String label) {
    extraButton.setText(label);
  }

  public int getSelectedIndex() {
    return selected;
  }

  /**
   * Stored as given, in the numbering of getSelectedIndex, shifted by one while the extra entry is
   * shown.
   */
  public void setSelectedIndex(int index) {
    selected = index;
    refreshSwatches();
  }

  private int getSelectedRGB() {
    int color = getColor();
    // A colour that is no palette index gives 0 for red, green and blue.
    return color >= 0 && color < palette.size() ? palette.getColor(color) : 0;
  }

  public int getRed() {
    return (getSelectedRGB() >> 16) & 0xff;
  }

  public int getGreen() {
    return (getSelectedRGB() >> 8) & 0xff;
  }

  public int getBlue() {
    return getSelectedRGB() & 0xff;
  }

  public Palette getPalette() {
    return palette;
  }

  /**
   * Lets the user choose a new colour for a palette index.
   */
  public void editColor(int index) {
    // A cancelled chooser returns null and leaves the palette as it was.
    Color c = JColorChooser.showDialog(this, null, new Color(palette.getColor(index)));
    if (c != null) {
      setColor(index, c.getRed(), c.getGreen(), c.getBlue());
    }
  }

  /**
   * Puts back the colours the palette had when the group was made.
   */
  public void resetColor() {
    palette.copyFrom(original);
    refreshSwatches();
  }
}
