package com.f1j.awt;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The modal window shown while pages print: it starts the printing when it opens, shows the page
 * being printed, and its Cancel button stops the job. The job closes it when it ends.
 */
public class PrintStatusListener extends Dialog implements ActionListener {
  public static final long serialVersionUID = 1L;

  /**
   * The job is not serialized with the dialog.
   */
  private final transient PrintJobRunner job;
  private final Label status = new Label("", Label.CENTER);
  private final java.awt.Button cancelButton = new java.awt.Button("Cancel");

  public PrintStatusListener(PrintJobRunner job, com.grid.mvc.Adapter adapter) {
    // The dialog is modal, so setVisible blocks the calling thread until the dialog is disposed.
    super(parentFrame(job, adapter), true);
    this.job = job;
    setLayout(new BorderLayout());
    add(status, BorderLayout.CENTER);
    add(cancelButton, BorderLayout.SOUTH);
    cancelButton.addActionListener(this);
    setSize(300, 100);
    addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        // The job starts only once the window is open, and on its own thread, because the thread
        // that showed the modal dialog is blocked.
        new Thread(PrintStatusListener.this.job).start();
      }

      public void windowClosing(WindowEvent e) {
        // Closing the window only cancels; the dialog is closed by the job when it ends.
        PrintStatusListener.this.job.cancel();
      }
    });
  }

  private static Frame parentFrame(PrintJobRunner job, com.grid.mvc.Adapter adapter) {
    Frame frame = adapter instanceof Adapter
        ? ((Adapter) adapter).getParentFrame(job.getComponent()) : null;
    // A new Frame is the owner when the adapter isn't an AWT Adapter or gives no frame.
    return frame != null ? frame : new Frame();
  }

  public void setStatus(String text) {
    status.setText(text);
  }

  public void actionPerformed(ActionEvent e) {
    job.cancel();
  }
}
