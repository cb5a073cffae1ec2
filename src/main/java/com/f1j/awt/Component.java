package com.f1j.awt;

import com.grid.mvc.View;
import com.f1j.paint.Rect;
import com.f1j.ui.TextAreaView;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

public class Component extends java.awt.Component implements TextAreaView {

  public static final long serialVersionUID = 1L;

  protected transient View view;

  private transient Object viewData;

  private transient Rectangle clip;

  /**
   * Component constructor
   *
   * @param view
   */
  public Component(View view) {
    super();
    this.view = view;
  }

  /**
   * Destroy the view; nothing to release here.
   */
  public void destroy() {
  }

  /**
   * Gets the size of the view
   *
   * @param r Rect
   */
  public void getBounds(Rect r) {
    Rectangle b = getBounds();
    r.setBounds(b.x, b.y, b.width, b.height);
  }

  /**
   * Gets the data associated with the View
   *
   * @return Object viewData
   */
  public Object getViewData() {
    return viewData;
  }

  /**
   * Is this the focused view?
   *
   * @return false
   */
  public boolean isFocus() {
    return false;
  }

  /**
   * Displays the changes to the component's appearance to the given graphics object
   *
   * @param g The given graphics object
   */
  public void paint(Graphics g) {
    // A null clip means setBoundsWithClip was never called, so the whole component is painted.
    // With a clip, an empty width or height skips painting entirely.
    if (clip == null) {
      Adapter adapter = (Adapter) view.getAdapter();
      adapter.paint(g, this);
    } else if (clip.width > 0 && clip.height > 0) {

      Shape oldClip = null;
      Rectangle b = getBounds();
      // The graphics clip is narrowed only when the component is partly visible. The clip is
      // converted from parent to component coordinates; for example, a clip at 50,40 on bounds at
      // 30,30 gives 20,10.
      if (b.intersects(clip) && !b.intersection(clip).equals(b)) {
        // only part of the component is visible: restrict painting to the clip
        oldClip = g.getClip();
        g.clipRect(clip.x - b.x, clip.y - b.y, clip.width, clip.height);
      }

      Adapter adapter = (Adapter) view.getAdapter();
      adapter.paint(g, this);

      if (oldClip != null) {
        // The previous clip is restored so later painting on the same Graphics is not cut short.
        g.setClip(oldClip);
      }
    }
  }

  /**
   * Sets the prefered Bounds of the view given the clip Bounds of the view.
   *
   * @param x X coordinate
   * @param y Y coordinate
   * @param w Wide
   * @param h High
   * @param cx Clip X
   * @param cy Clip Y
   * @param cw Clip wide
   * @param ch Clip high
   */
  public void setBoundsWithClip(int x, int y, int w, int h, int cx, int cy, int cw, int ch) {
    if (clip == null) {
      clip = new Rectangle();
    }
    // The clip is stored before setBounds, because the repaint that setBounds may trigger reads
    // it.
    clip.setBounds(cx, cy, cw, ch);
    setBounds(x, y, w, h);
  }

  /**
   * Sets the data associated with the View
   *
   * @param data Object
   */
  public void setViewData(Object data) {
    viewData = data;
  }

}
