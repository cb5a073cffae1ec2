package com.f1j.swing.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * A grid of swatches to choose one from, shown in the popup of a DropDownToggle. Subclasses paint
 * the swatches; a click selects one, tells the listeners and closes the owner's popup.
 */
public class IndexedValue extends JComponent {
  public static final long serialVersionUID = 1L;
  protected int columns;
  protected int rows;
  protected int itemSize;
  protected int gap;
  /** The palette indices of the colours the swatches are drawn in. */
  protected int foregroundIndex = 0;
  protected int backgroundIndex = 1;
  /**
   * -1 means nothing is selected, and paintSelected then draws nothing.
   */
  private int selection = -1;
  private transient DropDownToggle owner;
  private final ArrayList listeners = new ArrayList();

  public IndexedValue(int columns, int rows, int itemSize, int gap) {
    this.columns = columns;
    this.rows = rows;
    this.itemSize = itemSize;
    this.gap = gap;
    addMouseListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent e) {
        int index = indexAt(e.getX(), e.getY());
        // A release outside the swatches does nothing and leaves the popup open.
        if (index >= 0) {
          setSelection(index);
          fireSelected();
          if (owner != null) {
            owner.hidePopup();
          }
        }
      }
    });
  }

  public Dimension getPreferredSize() {
    // For example, 4 columns and 3 rows of 30 pixels with gap 4 give 4*34+4 = 140 by 3*34+4 = 106.
    return new Dimension(columns * (itemSize + gap) + gap, rows * (itemSize + gap) + gap);
  }

  public int getItemWidth() {
    return itemSize;
  }

  /**
   * The index of the swatch at a point, -1 where there is none.
   */
  protected int indexAt(int x, int y) {
    // The gap after a swatch counts as that swatch: with size 30 and gap 4, x from 4 to 37 is
    // column 0. Division truncates toward zero, so x below gap is refused separately.
    int col = (x - gap) / (itemSize + gap);
    int row = (y - gap) / (itemSize + gap);
    if (x < gap || y < gap || col >= columns || row >= rows) {
      return -1;
    }
    // Row-major order: with 4 columns, row 1 column 2 is index 6.
    return row * columns + col;
  }

  public int getSelection() {
    return selection;
  }

  public void setSelection(int index) {
    // The index is not range-checked, and no listener is told; only clicks fire.
    selection = index;
    repaint();
  }

  public void setColorIndices(int foreground, int background) {
    foregroundIndex = foreground;
    backgroundIndex = background;
    repaint();
  }

  public void setOwner(DropDownToggle owner) {
    this.owner = owner;
  }

  /**
   * Tells a listener of each choice, as an event of the given source and command.
   */
  public void addListener(Object source, ActionListener listener, String command) {
    // A listener added twice is told twice.
    listeners.add(new Object[] {source, listener, command});
  }

  public void removeListener(ActionListener listener) {
    // Goes backward so that removing does not skip entries. Every entry of the listener is
    // removed, matched by identity.
    for (int i = listeners.size(); i-- > 0;) {
      if (((Object[]) listeners.get(i))[1] == listener) {
        listeners.remove(i);
      }
    }
  }

  private void fireSelected() {
    // A copy, so a listener may add or remove listeners while it is called.
    Object[] all = listeners.toArray();
    for (int i = 0; i < all.length; i++) {
      Object[] l = (Object[]) all[i];
      ((ActionListener) l[1]).actionPerformed(new ActionEvent(l[0], ActionEvent.ACTION_PERFORMED, (String) l[2]));
    }
  }

  /**
   * Paints one swatch; the base class paints nothing.
   */
  public void paintSwatch(Graphics g, int index, int x, int y, int width, int height) {
  }

  /**
   * Paints the selected swatch into a rectangle, as the owner's button shows it.
   */
  public void paintSelected(Graphics g, int x, int y, int width, int height) {
    if (selection >= 0) {
      paintSwatch(g, selection, x, y, width, height);
    }
  }

  protected void paintComponent(Graphics g) {
    for (int i = 0; i < rows * columns; i++) {
      int x = gap + (i % columns) * (itemSize + gap);
      int y = gap + (i / columns) * (itemSize + gap);
      paintSwatch(g, i, x, y, itemSize, itemSize);
      if (i == selection) {
        g.setColor(SystemColor.textHighlight);
        // The frame lies 2 pixels outside the swatch on every side, inside a gap of at least 2.
        g.drawRect(x - 2, y - 2, itemSize + 3, itemSize + 3);
        // Restores black for the swatches painted after it.
        g.setColor(Color.black);
      }
    }
  }
}
