package com.f1j.awt;

import com.f1j.paint.PageLayout;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The print preview job: the pages go through the same Printable as printing, into images, and a
 * window shows them one page at a time.
 */
public class PrintPreview extends PrintView implements ActionListener {
  private JFrame window;
  private JLabel pageLabel;
  private JButton previous;
  private JButton next;
  private BufferedImage[] pages;
  private int page;

  public PrintPreview(PageLayout pageLayout, Object printComponent, com.grid.mvc.Adapter adapter,
      Group group) {
    super(pageLayout, printComponent, adapter, group, null);
    // This is set in the constructor, before print2 runs, so the pages come back through
    // getPageImages.
    toImages = true;
  }

  /** Renders the pages without a dialog and shows them; a book with no pages shows none. */
  public void print2(boolean initPrintJob, boolean startPrintJob) throws F1Exception {
    // The arguments are ignored and false is passed, so no print dialog opens and no printer job
    // starts.
    super.print2(false, false);
    pages = getPageImages();
    // A book with no pages opens no window.
    if (pages == null || pages.length == 0) {
      return;
    }
    window = new JFrame();
    pageLabel = new JLabel();
    previous = new JButton("<");
    next = new JButton(">");
    previous.addActionListener(this);
    next.addActionListener(this);
    JPanel buttons = new JPanel();
    buttons.add(previous);
    buttons.add(next);
    window.getContentPane().add(buttons, BorderLayout.NORTH);
    window.getContentPane().add(new JScrollPane(pageLabel), BorderLayout.CENTER);
    window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    // The first page, title and button states are set before the window is sized and shown.
    showPage(0);
    window.setSize(700, 800);
    window.setVisible(true);
  }

  private void showPage(int index) {
    page = index;
    pageLabel.setIcon(new ImageIcon(pages[page]));
    window.setTitle((page + 1) + " / " + pages.length);
    previous.setEnabled(page > 0);
    next.setEnabled(page < pages.length - 1);
  }

  public void actionPerformed(ActionEvent e) {
    // Any source other than next counts as previous; the enabled states from showPage keep the
    // index between 0 and pages.length - 1.
    showPage(e.getSource() == next ? page + 1 : page - 1);
  }
}
