/*
 * Leads through pages in one of two ways: with a WizardController from createCenterPanel, whose
 * pages move themselves through next and previous, or, when that gives null, with pages added to a
 * tabbed page selector that the arrows step through one tab at a time. initialize lays out the
 * centre and the arrows before the form's own setup, then creates and loads every page. Every
 * change of the controller or of the selected tab comes back through stateChanged to
 * updateButtons. Back, Cancel and Finish use the controller's back and cancelled flags to choose
 * how setPosition moves.
 */
package com.f1j.swing.tools;

import com.f1j.stdgui.Resources;
import com.grid.mvc.Adapter;
import com.grid.mvc.Command;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A dialog that leads through pages with Back, Next, Finish and Cancel. Its pages are either the
 * steps of the controller its createCenterPanel builds, or pages added to its page selector.
 */
public class WizardDialog extends FormPanel implements WizardContext, ChangeListener {
  public static final long serialVersionUID = 1L;
  protected WizardController controller;
  protected int initialPage;
  private final JTabbedPane pageSelector = new JTabbedPane();
  private final ArrayList pages = new ArrayList();
  private final JButton backButton = new BasicArrowButton(SwingConstants.WEST);
  private final JButton nextButton = new BasicArrowButton(SwingConstants.EAST);

  public WizardDialog(Component parent, Adapter adapter, Resources resources, int id) {
    this(parent, adapter, resources, true, id, id, id);
  }

  /**
   * A wizard titled by the resource titleId, whose form is formId.
   */
  public WizardDialog(Component parent, Adapter adapter, Resources resources, boolean modal, int titleId, int formId,
      int baseId) {
    super(parent, adapter, resources, modal, formId, baseId);
    setTitle(getString(titleId));
    getContentPane().setLayout(new BorderLayout());
    // createCenterPanel is called while the dialog is still being constructed.
    controller = createCenterPanel();
    // The arrows report to this dialog's actionPerformed, which handles them itself and passes
    // every other source to the form.
    backButton.addActionListener(this);
    nextButton.addActionListener(this);
    pageSelector.addChangeListener(this);
  }

  /**
   * The controller of the wizard's steps; null when the pages are added to the page selector.
   */
  protected WizardController createCenterPanel() {
    return null;
  }

  public WizardController getController() {
    return controller;
  }

  public JTabbedPane getPageSelector() {
    return pageSelector;
  }

  public void addPage(DialogPanel page) {
    pages.add(page);
    String title = page.getTabTitle();
    pageSelector.addTab(title == null ? "" : title, page);
  }

  public boolean isPageShown(DialogPanel page) {
    return controller != null ? controller.getCurrentPage() == page : pageSelector.getSelectedComponent() == page;
  }

  public void setPageEnabled(DialogPanel page, boolean enabled) {
    int index = pageSelector.indexOfComponent(page);
    if (index >= 0) {
      pageSelector.setEnabledAt(index, enabled);
    }
  }

  protected void initialize() {
    JPanel center = new JPanel(new BorderLayout());
    center.add(controller != null ? (Component) controller : pageSelector, BorderLayout.CENTER);
    JPanel navigation = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    navigation.add(backButton);
    navigation.add(nextButton);
    center.add(navigation, BorderLayout.SOUTH);
    getContentPane().add(center, BorderLayout.CENTER);
    super.initialize();
    // loaded is set only when loadValues returns; a page whose load fails stays unloaded and the
    // error is reported.
    for (int i = 0; i < pages.size(); i++) {
      DialogPanel page = (DialogPanel) pages.get(i);
      page.createControls();
      try {
        page.loadValues();
        page.loaded = true;
      } catch (Throwable e) {
        handleError(e);
      }
    }
    if (controller != null) {
      for (int i = 0; i < controller.getCount(); i++) {
        if (controller.getPage(i) != null) {
          controller.getPage(i).createControls();
        }
      }
      // The listener is added before the first setPosition, so the change that position fires
      // already updates the buttons.
      controller.addChangeListener(this);
      controller.setPosition(initialPage);
    } else if (initialPage < pageSelector.getTabCount()) {
      pageSelector.setSelectedIndex(initialPage);
    }
    updateButtons();
  }

  public void stateChanged(ChangeEvent e) {
    updateButtons();
  }

  private void updateButtons() {
    if (controller != null) {
      // Back also needs history: with only the first page shown, hasPrevious is false and Back
      // stays off.
      backButton.setEnabled(controller.isBackEnabled() && controller.hasPrevious());
      nextButton.setEnabled(controller.isNextEnabled());
      okButton.setEnabled(controller.isFinishEnabled());
      cancelButton.setEnabled(controller.isCancelEnabled());
    } else {
      int index = pageSelector.getSelectedIndex();
      if (index >= 0) ((DialogPanel) pageSelector.getComponentAt(index)).refresh(); // the shown page sets Finish
      // In selector mode the arrows follow the tab index: with 3 tabs and tab 2 shown, Back is on
      // and Next off; with no tabs, index is -1 and both are off.
      backButton.setEnabled(index > 0);
      nextButton.setEnabled(index < pageSelector.getTabCount() - 1);
    }
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == backButton || e.getSource() == nextButton) {
      boolean next = e.getSource() == nextButton;
      try {
        if (controller != null) {
          CursorStepper page = controller.getCurrentPage();
          // back is set before the page moves, so a setPosition that the page calls in previous
          // goes to the page shown before instead of the page it names.
          controller.back = !next;
          if (page != null) {
            if (next) {
              page.next();
            } else {
              page.previous();
            }
          }
        } else {
          int index = pageSelector.getSelectedIndex() + (next ? 1 : -1);
          if (index >= 0 && index < pageSelector.getTabCount()) {
            pageSelector.setSelectedIndex(index);
          }
        }
      } catch (Throwable t) {
        handleError(t);
      }
      // back is cleared even when the step failed, so a later Next is not taken as a step back.
      if (controller != null) controller.back = false;
      updateButtons();
      return;
    }
    super.actionPerformed(e);
  }

  /**
   * Cancel takes the steps back through the pages shown, so each page discards what it made.
   */
  protected void cancel() {
    if (controller != null && controller.getCurrentPage() != null) {
      // With cancelled set, setPosition goes on after a failing onEnd and starts no page, so
      // completeAll can end each page shown back to the first.
      controller.back = controller.cancelled = true;
      try {
        controller.getCurrentPage().completeAll();
      } catch (Throwable e) {
        handleError(e);
      }
    }
    super.cancel();
  }

  protected void onApply() throws Throwable {
    // Each page is saved into the selector's pages, and the callback then commits the controller's
    // current page.
    savePages(pages, pageSelector, () -> {
      // Finish commits the page shown, as its own Next does.
      if (controller != null && controller.getCurrentPage() != null) {
        controller.getCurrentPage().next();
      }
    });
  }

}
