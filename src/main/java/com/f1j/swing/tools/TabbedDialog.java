package com.f1j.swing.tools;

import com.f1j.stdgui.Resources;
import com.grid.mvc.Adapter;
import com.grid.mvc.Command;
import com.zenvarix.util.Group;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JTabbedPane;

/**
 * A dialog of pages shown as tabs. Applying it saves every page and passes the dialog's command to
 * its listeners.
 */
public class TabbedDialog extends FormPanel {
  public static final long serialVersionUID = 1L;
  protected final JTabbedPane tabs = new JTabbedPane();
  /**
   * The pages in the order of their tabs, so an index here is also a tab index.
   */
  private final ArrayList pages = new ArrayList();
  protected int mode;

  public TabbedDialog(Component parent, Adapter adapter, Resources resources, boolean modal, int id) {
    this(parent, adapter, null, resources, modal, id);
  }

  public TabbedDialog(Component parent, Adapter adapter, Group group, Resources resources, boolean modal, int id) {
    super(parent, adapter, group, resources, modal, id, id);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(tabs, BorderLayout.CENTER);
  }

  public void addPage(DialogPanel page) {
    pages.add(page);
    String title = page.getTabTitle();
    tabs.addTab(title == null ? "" : title, page);
  }

  public int getPageCount() {
    return pages.size();
  }

  public DialogPanel getPage(int index) {
    return (DialogPanel) pages.get(index);
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  protected void initialize() {
    super.initialize();
    // Controls of every page exist before any page loads; the tab titles and the opening tab come
    // after loading.
    for (int i = 0; i < pages.size(); i++) {
      ((DialogPanel) pages.get(i)).createControls();
    }
    applyFormatToPages();
    updateTabTitles(tabs);
    // By default this keeps the current selection, which JTabbedPane sets to the first tab once
    // one is added.
    tabs.setSelectedIndex(getSelectedTab());
  }

  /** The tab the dialog opens on; a dialog that keeps its last tab across openings overrides both. */
  protected int getSelectedTab() {
    return tabs.getSelectedIndex();
  }

  protected void setSelectedTab(int tab) {
  }

  /**
   * Fills every page from the values the dialog edits.
   */
  protected void applyFormatToPages() {
    for (int i = 0; i < pages.size(); i++) {
      // An error on one page is handled and the rest still load; loaded stays false on a page
      // whose loadValues threw.
      try {
        ((DialogPanel) pages.get(i)).loadValues();
        ((DialogPanel) pages.get(i)).loaded = true;
        ((DialogPanel) pages.get(i)).afterLoad();
      } catch (Throwable e) {
        handleError(e);
      }
    }
  }

  protected void onApply() throws Throwable {
    savePages(pages, tabs, this::applyChangedFormat);
  }


  /**
   * Writes back the format the pages saved into, where the dialog edits one.
   */
  protected void applyChangedFormat() {
  }

  public void windowClosed(WindowEvent e) {
    // The tab is read before the pages are released.
    setSelectedTab(tabs.getSelectedIndex());
    for (int i = 0; i < pages.size(); i++) {
      ((DialogPanel) pages.get(i)).release();
    }
    super.windowClosed(e);
  }
}
