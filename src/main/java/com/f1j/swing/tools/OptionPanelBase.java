package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.stdgui.Resources;
import com.zenvarix.util.Group;
import com.zenvarix.util.LocalizedText2;

import java.awt.AWTEventMulticaster;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.EventListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The base of the option panels (number format, alignment, font, pattern): a panel whose controls
 * come from a resource form through a ComponentFactory, with a preview area that the subclass
 * paints, and action listeners told of every change under the panel's action command.
 */
public abstract class OptionPanelBase extends JPanel
    implements DialogHost, ActionListener, FocusListener, DocumentListener, ListSelectionListener, ItemListener {
  public static final long serialVersionUID = 1L;
  protected transient Adapter adapter;
  protected transient Resources resources;
  protected transient ComponentFactory dialog;
  protected PreviewPanel previewPanel;
  /**
   * Null until the first listener is attached; AWTEventMulticaster chains several and gives null
   * again once the last one is removed.
   */
  private transient ActionListener listeners;
  private String actionCommand;

  /**
   * The preview area of the panel; its painting is the panel's paintPreview.
   */
  public class PreviewPanel extends JPanel {
    public static final long serialVersionUID = 1L;

    public void setPreviewSize(int width, int height) {
      Dimension d = new Dimension(width, height);
      setPreferredSize(d);
      setMinimumSize(d);
    }

    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      paintPreview(g);
    }
  }

  /**
   * Builds the controls of the form and the preview area; changes are reported under command.
   */
  protected void initPanel(Adapter adapter, int formId, int baseId, String command) {
    this.adapter = adapter;
    // Resources come from the adapter's group, so adapter must not be null.
    this.resources = Resources.getResources(adapter.getGroup());
    this.actionCommand = command;
    previewPanel = new PreviewPanel();
    dialog = new ComponentFactory(this, formId, baseId);
    dialog.initialize();
    // The preview is added after the form's controls, so it comes last in the panel's order.
    add(previewPanel);
  }

  public Group getGroup() {
    return adapter.getGroup();
  }

  public Adapter getAdapter() {
    return adapter;
  }

  public Resources getResources() {
    return resources;
  }

  public String getString(int id) {
    return resources.getString(id);
  }

  /**
   * Returns null for every spec; this panel makes no controls of its own.
   */
  public JComponent createComponent(LocalizedText2 spec) {
    return null;
  }

  public Container getContentPane() {
    return this;
  }

  public EventListener getListener() {
    return this;
  }

  public JComponent getFooterComponent() {
    return null;
  }

  public JComponent getHeaderComponent() {
    return null;
  }

  public JComponent getContentComponent() {
    return null;
  }

  /**
   * Paints the preview of the panel's current value.
   */
  protected void paintPreview(Graphics g) {
  }

  protected void refreshPreview() {
    // Null before initPanel runs, so events that arrive earlier repaint nothing.
    if (previewPanel != null) {
      previewPanel.repaint();
    }
  }

  public void attachActionListener(ActionListener listener) {
    listeners = AWTEventMulticaster.add(listeners, listener);
  }

  public void detachActionListener(ActionListener listener) {
    listeners = AWTEventMulticaster.remove(listeners, listener);
  }

  /**
   * Tells the listeners that the panel's value changed.
   */
  protected void fireChanged() {
    if (listeners != null) {
      // Source is the panel, and the command is the one given to initPanel, null before then.
      listeners.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
    }
  }

  public void actionPerformed(ActionEvent e) {
    refreshPreview();
    fireChanged();
  }

  public void focusGained(FocusEvent e) {
  }

  /**
   * Text fields report a change when they lose focus; the document events below do nothing, so
   * typing alone does not fire.
   */
  public void focusLost(FocusEvent e) {
    refreshPreview();
    fireChanged();
  }

  public void insertUpdate(DocumentEvent e) {
  }

  public void removeUpdate(DocumentEvent e) {
  }

  public void changedUpdate(DocumentEvent e) {
  }

  /**
   * Every list, check box and action change repaints the preview before the listeners hear of it.
   */
  public void valueChanged(ListSelectionEvent e) {
    refreshPreview();
    fireChanged();
  }

  public void itemStateChanged(ItemEvent e) {
    refreshPreview();
    fireChanged();
  }
}
