package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.LocalizedText2;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.EventListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A page of a dialog: a tab of a tabbed dialog or a step of a wizard. Its controls come from its
 * resource form through its own ComponentFactory, controls. The dialog calls its hooks:
 * createControls when the dialog is built, loadValues to fill the controls, saveValues when the
 * dialog is applied and release when it closes.
 */
public class DialogPanel extends JPanel
    implements DialogHost, ActionListener, FocusListener, DocumentListener, ListSelectionListener {
  public static final long serialVersionUID = 1L;
  /** The dialog the page belongs to. */
  public FormPanel dialog;
  /** The controls of the page's form. */
  public ComponentFactory controls;
  protected WizardContext context;
  protected int pageId;
  protected int endId;
  /**
   * -1 means no title; getTabTitle and getCaption then give null.
   */
  private int titleId = -1;
  private int captionId = -1;
  private boolean modified;
  /** Set once the dialog has filled the page. */
  boolean loaded;
  /** The first field marked invalid while the page saved its values. */
  NumberParseException invalid;

  public DialogPanel(FormPanel dialog) {
    this.dialog = dialog;
    // initialize is not called here, so the form panel joins the page only when the first control
    // is asked for.
    controls = new ComponentFactory(this, 0, 0);
  }

  /**
   * A wizard page; its form is pageId.
   */
  public DialogPanel(WizardContext context, int pageId, int endId) {
    this.context = context;
    this.pageId = pageId;
    this.endId = endId;
    // Any other context leaves dialog null. getResources and getString read dialog, and the form
    // below needs them.
    if (context instanceof FormPanel) {
      dialog = (FormPanel) context;
    }
    // This runs inside the constructor, so a subclass's createComponent sees its own fields not
    // yet set.
    loadForm(pageId, pageId);
  }

  /**
   * Builds the page's controls from a resource form.
   */
  protected void loadForm(int formId, int baseId) {
    // The new factory has no controls and makes its own form panel.
    controls = new ComponentFactory(this, formId, baseId);
    controls.initialize();
  }

  /**
   * The resource texts of the page's tab title and caption.
   */
  protected void setTitleIds(int titleId, int captionId) {
    this.titleId = titleId;
    this.captionId = captionId;
  }

  public String getTabTitle() {
    return titleId < 0 ? null : getString(titleId);
  }

  public String getCaption() {
    return captionId < 0 ? null : getString(captionId);
  }

  /**
   * Brings the page's controls up to date.
   */
  public void refresh() {
    updateDialogState();
  }

  protected void createControls() {
  }

  protected void loadValues() throws Throwable {
  }

  protected void saveValues() throws Throwable {
  }

  protected void updateDialogState() {
  }

  protected void release() {
    // After release, every method that goes through dialog throws NullPointerException.
    dialog = null;
  }

  public boolean isModified() {
    return modified;
  }

  public void setModified(boolean modified) {
    this.modified = modified;
  }

  public com.f1j.stdgui.Resources getResources() {
    return dialog.resources;
  }

  public String getString(int id) {
    return dialog.getString(id);
  }

  public Adapter getAdapter() {
    return dialog.getAdapter();
  }

  public Group getGroup() {
    return dialog.getGroup4();
  }

  public boolean isLoaded() {
    return loaded;
  }

  /**
   * The number in a field; text that is no number throws F1Exception 2.
   */
  protected int parseInt(javax.swing.JTextField field) throws F1Exception {
    // Truncates toward zero, so "3.9" gives 3 and "-3.9" gives -3. Values beyond int range clamp
    // to its limits, and "NaN" gives 0.
    return (int) parseDouble(field);
  }

  protected double parseDouble(javax.swing.JTextField field) throws F1Exception {
    try {
      // Spaces around the number are allowed, and forms such as "1e3" give 1000.
      return Double.parseDouble(field.getText().trim());
    } catch (NumberFormatException e) {
      // Empty text also ends here with code 2.
      throw new F1Exception((short) 2);
    }
  }

  /**
   * Marks a field whose value could not be used; the page's other values are still saved, and
   * the dialog then reports the first field marked.
   */
  protected void markInvalid(JComponent field, int messageId) {
    // Later calls change nothing while a field is marked.
    if (invalid == null) {
      invalid = new NumberParseException(field, messageId);
    }
  }

  /**
   * Refuses the page's values with the error of a code.
   */
  protected void raiseError(short code) throws F1Exception {
    throw new F1Exception(code);
  }

  /**
   * Refuses the value of a field: the dialog reports it and puts the focus on the field.
   */
  protected void reportInvalidField(JComponent field) throws NumberParseException {
    throw new NumberParseException(field, 33);
  }

  /**
   * Reports the message of an id about a field at once, and puts the focus on the field.
   */
  protected void showFieldError(JComponent field, int messageId) {
    // Reported without throwing, so the caller goes on.
    dialog.handleError(new NumberParseException(field, messageId));
  }

  /**
   * Called once the dialog has filled the page.
   */
  protected void afterLoad() {
  }

  protected void lockDialog() {
    dialog.lock();
  }

  protected void unlockDialog() {
    dialog.unlock();
  }

  protected void showWaitCursor() {
    dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  protected void hideWaitCursor() {
    dialog.setCursor(Cursor.getDefaultCursor());
  }

  protected NumberParseException createParseException() {
    return new NumberParseException(null, 33);
  }

  protected int confirm(String message) {
    return dialog.confirm(message);
  }

  protected void showError(Throwable e) {
    dialog.showError(e);
  }

  public JComponent createComponent(LocalizedText2 spec) {
    return null;
  }

  /**
   * The page itself holds the form; a JPanel's default FlowLayout simply appends it.
   */
  public Container getContentPane() {
    return this;
  }

  public EventListener getListener() {
    return this;
  }

  /**
   * Pages have no standard buttons, so their forms get no button row.
   */
  public JComponent getFooterComponent() {
    return null;
  }

  public JComponent getHeaderComponent() {
    return null;
  }

  public JComponent getContentComponent() {
    return null;
  }

  public javax.swing.JTextField createTextField(int id) {
    return controls.getTextField(id);
  }

  public NumberField createNumberField(int id) {
    return controls.getNumberField(id);
  }

  public JComponent getControl(int id) {
    return controls.getControl(id);
  }

  public TriStateCheckBox getCheckBox(int id) {
    return controls.getCheckBox(id);
  }

  public javax.swing.JComboBox getComboBox(int id) {
    return controls.getComboBox(id);
  }

  public javax.swing.JRadioButton createRadioButton(int id) {
    return controls.getRadioButton(id);
  }

  public javax.swing.JLabel createLabel(int id) {
    return controls.getLabel(id);
  }

  public javax.swing.JButton createButton(int id) {
    return controls.getButton(id);
  }

  public ListPane getSection(int id) {
    return controls.getListPane(id);
  }

  public RulerScrollPane createTextArea(int id) {
    return controls.getRulerScrollPane(id);
  }

  public TitledPanel getTitledPanel(int id) {
    return controls.getTitledPanel(id);
  }

  public javax.swing.JSlider createSlider(int id) {
    return controls.getSlider(id);
  }

  public ActionButtonGroup createButtonGroup(int id) {
    return controls.getButtonGroup(id);
  }

  public JPanel createPanel(int id) {
    return controls.getPanel(id);
  }

  public void actionPerformed(ActionEvent e) {
    // JComboBox fires actions when its selection is set in code, so filling a combo also marks the
    // page modified.
    setModified(true);
    updateDialogState();
  }

  public void focusGained(FocusEvent e) {
  }

  public void focusLost(FocusEvent e) {
  }

  public void insertUpdate(DocumentEvent e) {
    // setText in code fires document events too, so filling a field marks the page modified.
    setModified(true);
    updateDialogState();
  }

  public void removeUpdate(DocumentEvent e) {
    setModified(true);
    updateDialogState();
  }

  /**
   * Attribute changes are not edits.
   */
  public void changedUpdate(DocumentEvent e) {
  }

  public void valueChanged(ListSelectionEvent e) {
    setModified(true);
    updateDialogState();
  }

  /**
   * Each container disables itself before its children. Since every Swing JComponent is a
   * Container, the else branch only reaches plain AWT leaves.
   */
  public static void setEnabledRecursive(Container cont, boolean state) {
    // Every descendant gets the state, so enabling also enables a child that was disabled on
    // purpose.
    cont.setEnabled(state);
    Component[] components = cont.getComponents();
    for (int i = 0; i < components.length; ++i) {
      Component comp = components[i];
      if (comp instanceof Container) {
        setEnabledRecursive((Container) comp, state);
      } else {
        comp.setEnabled(state);
      }
    }
  }
}
