package com.f1j.swing.tools;

import com.f1j.swing.EnterButton;
import com.zenvarix.util.LocalizedText2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * Builds the controls of a resource form into a DialogHost and finds them by id. The form's spec
 * comes from the resources; a control that the spec does not hold (all of them while the
 * resources are hidden) is made when the host first asks for it, unlabelled, in the next row of
 * the form, and wired to the host's listener.
 */
public class ComponentFactory {
  protected final DialogHost host;
  private final int formId;
  private final int baseId;
  /**
   * Ids map to the control placed last for them; an id holds one control at a time.
   */
  private final HashMap controls = new HashMap();
  /**
   * Ids of choice groups map to their radio buttons in order. The group's panel is held in
   * controls under the same id.
   */
  private final HashMap groups = new HashMap();
  private final ListenerBinder binder = new ListenerBinder();
  private JPanel form;
  /**
   * The next free row of the form. It only grows, so a row that is left empty is never filled
   * again.
   */
  private int row;

  public ComponentFactory(DialogHost host, int formId, int baseId) {
    this.host = host;
    this.formId = formId;
    this.baseId = baseId;
  }

  /**
   * Lays out the form: the controls of its spec, then the host's standard buttons.
   */
  public void initialize() {
    // The form is made first so that it is in the pane before the button row. This holds even when
    // the spec places nothing.
    getForm();
    LocalizedText2 spec = host.getResources().getLocalizedText(formId, baseId);
    // An id of 0 means the spec places no control. Controls it leaves out are made when first
    // asked for.
    if (spec.id != 0) {
      JComponent c = host.createComponent(spec);
      if (c != null) {
        place(spec.id, c);
      }
    }
    // Per DialogHost, the footer gives OK and the header gives Cancel, and they are laid out in
    // that order.
    JComponent ok = host.getFooterComponent();
    JComponent cancel = host.getHeaderComponent();
    if (ok != null || cancel != null) {
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      if (ok != null) {
        buttons.add(ok);
        binder.addListeners(host.getListener(), ok);
      }
      if (cancel != null) {
        buttons.add(cancel);
        binder.addListeners(host.getListener(), cancel);
      }
      Container pane = host.getContentPane();
      // In a BorderLayout the buttons go to SOUTH. In any other layout they follow the form.
      if (pane.getLayout() instanceof BorderLayout) {
        pane.add(buttons, BorderLayout.SOUTH);
      } else {
        pane.add(buttons);
      }
    }
  }

  private JPanel getForm() {
    if (form == null) {
      form = new JPanel(new GridBagLayout());
      Container pane = host.getContentPane();
      if (pane.getLayout() instanceof BorderLayout) {
        // A dialog whose centre holds its pages gets the form above them.
        pane.add(form, ((BorderLayout) pane.getLayout()).getLayoutComponent(BorderLayout.CENTER) == null
            ? BorderLayout.CENTER : BorderLayout.NORTH);
      } else {
        pane.add(form);
      }
    }
    return form;
  }

  /**
   * Puts a control in the next row of the form and wires it to the host's listener.
   */
  private JComponent place(int id, JComponent c) {
    // A control replacing an earlier one of the same id takes it off screen. Its row stays empty.
    Object old = controls.put(Integer.valueOf(id), c);
    if (old instanceof Component && ((Component) old).getParent() != null) {
      ((Component) old).getParent().remove((Component) old);
    }
    // One column, one row per control, stretched to the form's width.
    GridBagConstraints gc = new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0);
    getForm().add(c, gc);
    binder.addListeners(host.getListener(), c);
    return c;
  }

  /**
   * The control of an id when it is of the type asked for: one already made, else the host's own
   * control for the id.
   */
  private Object find(int id, Class type) {
    Object c = controls.get(Integer.valueOf(id));
    if (type.isInstance(c)) {
      return c;
    }
    // The host is asked with a spec naming the id as a one-character string. Ids above 65535 wrap
    // when cast to char. This call runs on every miss.
    JComponent own = host.createComponent(new LocalizedText2(host.getResources(), String.valueOf((char) id), null, null));
    // A host control of another type is not placed, so the caller makes its standard one instead.
    // That one replaces any stored control of the id.
    return type.isInstance(own) ? place(id, own) : null;
  }

  public String getString(int id) {
    return host.getString(id);
  }

  public JComponent getControl(int id) {
    Object c = find(id, JComponent.class);
    // A stored control of any component type is returned as it is.
    return c != null ? (JComponent) c : place(id, new JPanel());
  }

  public JTextField getTextField(int id) {
    Object c = find(id, JTextField.class);
    return c != null ? (JTextField) c : (JTextField) place(id, new JTextField(10));
  }

  public NumberField getNumberField(int id) {
    Object c = find(id, NumberField.class);
    return c != null ? (NumberField) c : (NumberField) place(id, new NumberField(host.getAdapter().getGroup()));
  }

  public JComboBox getComboBox(int id) {
    Object c = find(id, JComboBox.class);
    return c != null ? (JComboBox) c : (JComboBox) place(id, new ItemComboBox());
  }

  /**
   * A combo box of resource items. An index past its items, which absent resource lists leave
   * out, gets unlabelled items up to it, so a dialog that selects a stored index still opens.
   * Each item is blank but unlike the others (one space more than its index): equal items would
   * all read back as the first one's index, and an empty one as a blank resource text.
   */
  private static class ItemComboBox extends JComboBox {
    /**
     * Grows the list with blank items up to the index. For example, with 2 items, index 4 adds
     * items of 3, 4 and 5 spaces. An index of -1 adds nothing and clears the selection.
     */
    public void setSelectedIndex(int index) {
      while (index >= getItemCount()) {
        addItem(blankItem(getItemCount()));
      }
      super.setSelectedIndex(index);
    }

    public void addItem(Object item) { // a page's own item of hidden text, blank, is made distinct too
      // Null and non-empty items are added unchanged.
      super.addItem("".equals(item) ? blankItem(getItemCount()) : item);
    }
  }

  /** The unlabelled item of a hidden list at an index: one space more than the index. */
  public static String blankItem(int index) {
    // Index 0 gives one space. Index -1 gives an empty string, and lower indices throw
    // NegativeArraySizeException.
    char[] blank = new char[index + 1];
    java.util.Arrays.fill(blank, ' ');
    return new String(blank);
  }

  /**
   * Offers the choices of a list whose items are hidden, by index: count unlabelled items, the
   * first one chosen.
   */
  public static void offerChoices(JComboBox combo, int count) {
    // A non-empty array model starts with its first item selected; a count of 0 leaves the combo
    // empty.
    combo.setModel(new javax.swing.DefaultComboBoxModel(blankItems(count)));
  }

  public static String[] blankItems(int count) {
    String[] items = new String[count];
    for (int i = 0; i < count; i++) {
      items[i] = blankItem(i);
    }
    return items;
  }

  public TriStateCheckBox getCheckBox(int id) {
    Object c = find(id, TriStateCheckBox.class);
    return c != null ? (TriStateCheckBox) c : (TriStateCheckBox) place(id, new TriStateCheckBox(getString(id)));
  }

  /**
   * The state of the check box of an id.
   */
  public boolean getBoolean(int id) {
    // Asking makes the check box, in a new row, when the id has none.
    return getCheckBox(id).isSelected();
  }

  public void setBoolean(int id, boolean value) {
    getCheckBox(id).setSelected(value);
  }

  public JRadioButton getRadioButton(int id) {
    Object c = find(id, JRadioButton.class);
    return c != null ? (JRadioButton) c : (JRadioButton) place(id, new JRadioButton(getString(id)));
  }

  /**
   * Makes the radio buttons of ids one group, as the hidden form groups the radios that its page
   * reads as one choice: choosing one clears the others.
   */
  public void groupRadioButtons(int[] ids) {
    // A new group on each call. Radios not made yet are made here, each in its own row.
    ButtonGroup group = new ButtonGroup();
    for (int i = 0; i < ids.length; i++) {
      group.add(getRadioButton(ids[i]));
    }
  }

  public JLabel getLabel(int id) {
    Object c = find(id, JLabel.class);
    return c != null ? (JLabel) c : (JLabel) place(id, new JLabel(getString(id)));
  }

  public JButton getButton(int id) {
    Object c = find(id, JButton.class);
    return c != null ? (JButton) c : (JButton) place(id, new JButton(getString(id)));
  }

  public EnterButton getEnterButton(int id) {
    Object c = find(id, EnterButton.class);
    return c != null ? (EnterButton) c : (EnterButton) place(id, new EnterButton(getString(id)));
  }

  public JPanel getPanel(int id) {
    Object c = find(id, JPanel.class);
    return c != null ? (JPanel) c : (JPanel) place(id, new JPanel());
  }

  public JSlider getSlider(int id) {
    Object c = find(id, JSlider.class);
    // A standard slider ranges over 0 to 255.
    return c != null ? (JSlider) c : (JSlider) place(id, new JSlider(0, 255));
  }

  public TitledPanel getTitledPanel(int id) {
    Object c = find(id, TitledPanel.class);
    return c != null ? (TitledPanel) c : (TitledPanel) place(id, new TitledPanel(getString(id)));
  }

  public ListPane getListPane(int id) {
    Object c = find(id, ListPane.class);
    return c != null ? (ListPane) c : (ListPane) place(id, new ListPane());
  }

  public RulerScrollPane getRulerScrollPane(int id) {
    Object c = find(id, RulerScrollPane.class);
    return c != null ? (RulerScrollPane) c : (RulerScrollPane) place(id, new RulerScrollPane(4, 20));
  }

  public ActionButtonGroup getButtonGroup(int id) {
    Object c = find(id, ActionButtonGroup.class);
    return c != null ? (ActionButtonGroup) c : (ActionButtonGroup) place(id, new ActionButtonGroup(host.getAdapter()));
  }

  public ActionTextField getActionTextField(int id) {
    Object c = find(id, ActionTextField.class);
    return c != null ? (ActionTextField) c : (ActionTextField) place(id, new ActionTextField());
  }

  /**
   * Puts the text of a resource before a control, as its label.
   */
  public void setLabel(JComponent component, int id) {
    // The label takes the next row. A control already in the form is moved to the row after it, so
    // the label sits above. The control's old row stays empty.
    JLabel label = new JLabel(getString(id));
    label.setLabelFor(component);
    GridBagConstraints gc = new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(2, 4, 0, 4), 0, 0);
    getForm().add(label, gc);
    // A control outside the form is not moved; only its label is added.
    if (component.getParent() == getForm()) {
      GridBagLayout layout = (GridBagLayout) getForm().getLayout();
      GridBagConstraints cc = layout.getConstraints(component);
      cc.gridy = row++;
      layout.setConstraints(component, cc);
      getForm().revalidate();
    }
  }

  /**
   * Adds the text of a resource to the form.
   */
  public JLabel addLabel(int id) {
    // The label becomes the control of the id and replaces any earlier one.
    return (JLabel) place(id, new JLabel(getString(id)));
  }

  /**
   * The items of a resource list: its lines.
   */
  private String[] getItems(int listId) {
    // StringTokenizer drops empty lines, so "a\n\nb" gives 2 items and an empty text gives none.
    StringTokenizer lines = new StringTokenizer(getString(listId), "\n");
    String[] items = new String[lines.countTokens()];
    for (int i = 0; i < items.length; i++) {
      items[i] = lines.nextToken();
    }
    return items;
  }

  /**
   * Fills a combo box with the items of a resource list.
   */
  public void setComboIndex(JComboBox combo, int listId) {
    combo.removeAllItems();
    String[] items = getItems(listId);
    for (int i = 0; i < items.length; i++) {
      combo.addItem(items[i]);
    }
  }

  /**
   * Fills a combo box with the items of a resource list; a hidden list holds none, so the combo
   * offers its choices by index, as many as its caller reads.
   */
  public void setComboIndex(JComboBox combo, int listId, int choices) {
    setComboIndex(combo, listId);
    // An empty list falls back to unlabelled choices by index.
    if (combo.getItemCount() == 0) {
      offerChoices(combo, choices);
    }
  }

  public void setComboIndex(ListPane list, int listId, int choices) {
    String[] items = getItems(listId);
    list.setItems(items.length > 0 ? items : blankItems(choices));
  }

  public void setComboIndex(int comboId, int listId, int choices) {
    setComboIndex(getComboBox(comboId), listId, choices);
  }

  /**
   * The radio buttons of a group of choices, as many as asked for so far.
   */
  private ArrayList getGroup(int id, int count) {
    // The first request places the group's panel under the id. Buttons are only ever added, so a
    // smaller count changes nothing.
    ArrayList buttons = (ArrayList) groups.get(Integer.valueOf(id));
    if (buttons == null) {
      buttons = new ArrayList();
      groups.put(Integer.valueOf(id), buttons);
      place(id, new JPanel(new FlowLayout(FlowLayout.LEFT)));
    }
    JPanel panel = (JPanel) controls.get(Integer.valueOf(id));
    // Only the buttons keep the group, so later buttons join the first one's.
    ButtonGroup group = buttons.isEmpty() ? new ButtonGroup() : ((DefaultGroupButton) buttons.get(0)).group;
    while (buttons.size() < count) {
      DefaultGroupButton b = new DefaultGroupButton(group);
      buttons.add(b);
      panel.add(b);
      binder.addListeners(host.getListener(), b);
    }
    return buttons;
  }

  private static class DefaultGroupButton extends JRadioButton {
    public static final long serialVersionUID = 1L;
    final ButtonGroup group;

    DefaultGroupButton(ButtonGroup group) {
      this.group = group;
      group.add(this);
    }
  }

  /**
   * Offers the choices of a group whose radios are hidden, by index: count buttons, none chosen
   * by this call.
   */
  public void offerChoices(int id, int count) {
    // Any button already chosen stays chosen.
    getGroup(id, count);
  }

  /**
   * The index of the chosen button of a group of choices, -1 when none is chosen.
   */
  public int getSelection(int id) {
    // A count of 0 makes the empty panel if it is missing and adds no buttons.
    ArrayList buttons = getGroup(id, 0);
    for (int i = 0; i < buttons.size(); i++) {
      if (((AbstractButton) buttons.get(i)).isSelected()) {
        return i;
      }
    }
    return -1;
  }

  public void setSelection(int id, int index) {
    // Makes sure index + 1 buttons exist. For example, index 2 gives 3 buttons, and choosing the
    // third clears the others. An index of -1 chooses nothing and clears nothing.
    ArrayList buttons = getGroup(id, index + 1);
    if (index >= 0) {
      ((AbstractButton) buttons.get(index)).setSelected(true);
    }
  }
}
