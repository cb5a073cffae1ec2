/*
 * Does the painting, bounds, mouse and removal work shared by the Swing controls, acting on the
 * component returned by the owner's getThis. Painting can be limited to a clip area set together
 * with the bounds. The owner's superPaint draws the actual control, so the control's own overrides
 * are not entered again.
 */
package com.f1j.swing;

import com.f1j.paint.Rect;
import com.zenvarix.util.Mapper;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

import javax.swing.JComponent;

/**
 * Shared painting and mouse logic for the Swing controls, reaching the owning component through
 * the SuperPaintable interface.
 */
public class CtrlBase extends com.f1j.awt.CtrlBase {
  public static final long serialVersionUID = 1L;
  private transient Rect clipArea;
  /**
   * Scratch rectangles, created once and reused on each paint call.
   */
  private transient Rect currentBounds;
  private transient Rect previousBounds;
  private transient SuperPaintable owner;

  public CtrlBase(SuperPaintable owner) {
    super(owner);

    this.owner = owner;
  }

  public void getBounds(Rect box) {
    Rectangle r = ((java.awt.Component)owner.getThis()).getBounds();
    box.setBounds(r.x, r.y, r.width, r.height);
  }

  public void paint(Graphics g) {
    if (clipArea == null) {
      owner.superPaint(g);
    } else if (clipArea.width > 0 && clipArea.height > 0) {
      Shape oldClip = null;
      if (currentBounds == null)
        currentBounds = new Rect();
      getBounds(currentBounds);
      // When the bounds miss the clip area, no clip is set and the control still paints.
      if (currentBounds.intersectsRect(clipArea)) {
        if (previousBounds == null)
          previousBounds = new Rect();
        // intersect changes currentBounds in place, so the full bounds are copied first. A clip is
        // applied only when the overlap is smaller than the bounds, and it is shifted into the
        // control's own coordinates.
        previousBounds.copyFrom(currentBounds);
        currentBounds.intersect(clipArea);
        if (!previousBounds.equalsRect(currentBounds)) {
          oldClip = g.getClip();
          g.clipRect(clipArea.left - previousBounds.left, clipArea.top - previousBounds.top, clipArea.width, clipArea.height);
        }
      }
      owner.superPaint(g);
      if (oldClip != null)
        g.setClip(oldClip);
    }
  }

  public void processMouseEvent(MouseEvent e) {
    super.processMouseEvent(e);

    // A popup trigger is passed on only to a parent whose class name equals the Mapper entry. Its
    // callUIFactory receives the click in parent coordinates, and any reflection failure is
    // ignored.
    if (e.isPopupTrigger()) {
      JComponent c = (JComponent)owner.getThis();
      Container parent = c.getParent();
      if (parent.getClass().getName().equals(Mapper.m_strMap[63])) {
        Point p = c.getLocationOnScreen();
        p.x += e.getX();
        p.y += e.getY();
        Point p0 = parent.getLocationOnScreen();
        p.x -= p0.x;
        p.y -= p0.y;
        Class[] params = new Class[1];
        params[0] = p.getClass();
        try {
          Method m = parent.getClass().getMethod("callUIFactory", params);
          m.invoke(parent, p);
        }
        catch (Exception exc) {}
      }
    }
  }

  public void remove() {
    JComponent c = (JComponent)owner.getThis();
    // A control with no parent is left as it is.
    if (c.getParent() != null)
      c.getParent().remove(c);
  }

  public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight){
    if (clipArea == null)
      clipArea = new Rect();
    clipArea.setBounds(clipX, clipY, clipWidth , clipHeight);
    owner.getThis().setBounds(x, y, width, height);
  }
}
