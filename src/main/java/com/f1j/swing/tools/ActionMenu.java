package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.paint.Pen;
import com.zenvarix.util.Format;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.JComboBox;

/**
 * The option panel of a line: its style, weight and colour, for the line format pages of drawing
 * objects and charts.
 */
public class ActionMenu extends OptionPanelBase {
  public static final long serialVersionUID = 1L;
  private static final int STYLES = 9;
  private static final int WEIGHTS = 9;
  private final JComboBox styleCombo = new JComboBox();
  private final JComboBox weightCombo = new JComboBox();
  private final ActionButtonGroup colorGroup;
  /**
   * The pen last loaded. getValue starts from it, so settings the panel does not show are kept.
   */
  private final Pen loaded = new Pen();

  public ActionMenu(Adapter adapter) {
    this.adapter = adapter;
    setLayout(new FlowLayout(FlowLayout.LEFT));
    // Item i stands for style i, so the selected index is the style.
    for (int i = 0; i < STYLES; i++) {
      styleCombo.addItem(Integer.valueOf(i));
    }
    for (int i = 0; i < WEIGHTS; i++) {
      weightCombo.addItem(Integer.valueOf(i));
    }
    colorGroup = new ActionButtonGroup(adapter);
    add(styleCombo);
    add(weightCombo);
    add(colorGroup);
    styleCombo.addActionListener(this);
    weightCombo.addActionListener(this);
    colorGroup.attachActionListener(this);
  }

  private void show(int style, int weight, int color) {
    // A style or weight the lists cannot show clears the selection to -1, and the loaded value is
    // then kept. Weight 60 is item 3; weight 50 has no item.
    styleCombo.setSelectedIndex(style >= 0 && style < STYLES ? style : -1);
    weightCombo.setSelectedIndex(weight >= 0 && weight % 20 == 0 && weight / 20 < WEIGHTS ? weight / 20 : -1); // n points, weight n x 20
    colorGroup.setColor(color);
  }

  public void loadValue(Pen pen) {
    loaded.copyFrom(pen);
    show(pen.getStyle(), pen.getWeight(), pen.getColor());
  }

  /**
   * The line as the panel shows it.
   */
  public Pen getValue() {
    Pen pen = new Pen();
    pen.copyFrom(loaded); // what the lists do not show stays as loaded, as save keeps the format's
    if (styleCombo.getSelectedIndex() >= 0) {
      pen.setStyle(styleCombo.getSelectedIndex());
    }
    if (weightCombo.getSelectedIndex() >= 0) {
      pen.setWeight(weightCombo.getSelectedIndex() * 20);
    }
    // The colour is always written, unlike style and weight.
    pen.setColor(colorGroup.getColor());
    return pen;
  }

  /**
   * Shows the line of a format.
   */
  public void load(Format format) {
    Pen pen = new Pen();
    format.writeLineRecord(pen);
    loadValue(pen);
  }

  /**
   * Writes the line shown into a format.
   */
  public void save(Format format) {
    Pen pen = new Pen();
    // Starts from the format's own line, so what the panel does not show stays as saved.
    format.writeLineRecord(pen);
    if (styleCombo.getSelectedIndex() >= 0) {
      pen.setStyle(styleCombo.getSelectedIndex());
    }
    if (weightCombo.getSelectedIndex() >= 0) {
      pen.setWeight(weightCombo.getSelectedIndex() * 20);
    }
    pen.setColor(colorGroup.getColor());
    pen.setAuto(pen.isAuto() && getValue().isEqual(loaded)); // a line chosen is not automatic
    format.readLineRecord(pen);
  }

  public void actionPerformed(ActionEvent e) {
    // Every change of style, weight or colour is passed on as one change.
    fireChanged();
  }
}
