/*
 * Modal dialog listing the designer's document frames by title; the list is refilled before each
 * showing, with the first entry selected. The activate button and the apply action restore and
 * select the frame at the selected index, then dispose the dialog. The close button closes the
 * selected frames in turn. List positions are used directly as designer frame indexes.
 */
package com.f1j.swing.designer;

import com.f1j.swing.tools.ListPane;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.event.ListSelectionEvent;

class WindowListDialog extends DesignerDialog {
  private ListPane windowList;
  private JButton activateButton;
  private JButton closeButton;

  WindowListDialog(Designer designer) {
    super(designer, true, 205);
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == this.closeButton) {
      this.prepareAndShow();
    } else {
      if (e.getSource() == this.activateButton) {
        this.onApply();
      } else {
        super.actionPerformed(e);
      }
    }

  }

  // closes the selected frames, stopping at the first one that refuses to close
  private void prepareAndShow() {
    int[] selected = this.windowList.getSelectedIndices();
    int count = selected.length;
    BookInternalFrame[] frames = new BookInternalFrame[count];

    // Every frame is looked up first, while the list indexes still match the designer's frames.
    int i;
    for(i = 0; i < count; ++i) {
      frames[i] = super.designer.getDocumentFrame(selected[i]);
    }

    for(i = 0; i < count; ++i) {
      if (!frames[i].tryClose()) {
        // A refused close leaves the dialog open, and frames closed before it are already removed
        // from the list.
        return;
      }

      this.windowList.removeItem(frames[i].getTitle());
    }

    this.dispose();
  }

  protected void onPreShow() {
    int count = super.designer.getFrameCount();
    Vector titles = new Vector(count);

    for(int i = 0; i < count; ++i) {
      titles.addElement(super.designer.getDocumentFrame(i).getTitle());
    }

    this.windowList.setItems(titles);
    this.windowList.setSelectedIndex(0);
  }

  protected void initialize() {
    super.initialize();
    this.windowList = this.getSection(239);
    this.closeButton = this.getPanel(241);
    this.activateButton = this.getPanel(240);
  }

  protected void onApply() {
    JInternalFrame frame;
    try {
      frame = super.designer.getDocumentFrame(this.windowList.getSelectedIndex());
      if (frame.isIcon()) {
        frame.setIcon(false);
      }

      if (!frame.isSelected()) {
        frame.setSelected(true);
      }
    } catch (Throwable e) {
      // Any failure, such as a vetoed selection, is ignored, and the dialog still closes.
      ;
    }

    this.dispose();
  }

  public void valueChanged(ListSelectionEvent e) {
    // Activation needs exactly one selected title.
    this.activateButton.setEnabled(this.windowList.getSelectedIndices().length == 1);
  }
}
