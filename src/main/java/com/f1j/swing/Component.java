/*
 * A lightweight Swing component that the view's JBookAdapter paints, optionally limited to a clip
 * rectangle given along with its bounds. Focus changes go to the view's controller while the view
 * lock is held. A popup-trigger click asks a matching parent to show its UI through a reflective
 * callUIFactory call.
 */
package com.f1j.swing;

import com.grid.mvc.View;
import com.f1j.paint.Rect;
import com.f1j.ui.TextAreaView;
import com.zenvarix.util.Mapper;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

import javax.swing.JComponent;

public class Component extends JComponent implements FocusListener, TextAreaView {

  public static final long serialVersionUID = 1L;
  /**
   * Clip area in the parent's coordinates, null until setBoundsWithClip is first called.
   */
  private transient Rectangle clipBounds;
  private transient Object viewData;
  protected transient View view;

  public Component(View view) {
    this.view = view;
  }

  public void destroy(){
  }

  public void focusGained(FocusEvent e) {
    // The lock is taken before the try, so the finally block only releases a lock that was
    // acquired, even if the controller throws.
    view.getLock();
    try {
      view.getController().focusGained(this);
    } finally {
      view.releaseLock();
    }
  }

  public void focusLost(FocusEvent e) {
    view.getLock();
    try {
      view.getController().focusLost(this);
    } finally {
      view.releaseLock();
    }
  }

  public void getBounds(Rect box) {
    Rectangle r = getBounds();
    box.setBounds(r.x, r.y, r.width, r.height);
  }

  public Object getViewData() {
    return viewData;
  }

  public boolean isFocus() {
    return false;
  }

  public void paint(Graphics g)
  {
    // Without a clip the adapter paints the whole component; a clip with zero width or height
    // paints nothing.
    if(clipBounds == null){
      ((JBookAdapter)view.getAdapter()).paint(g, this);
    }else if(clipBounds.width > 0 && clipBounds.height > 0){
      Shape oldClip = null;
      final Rectangle r = getBounds();
      // A component outside the clip returns without painting. Otherwise the clip is shifted into
      // local coordinates: with bounds (100,50,80,20) and clip (120,40,200,100), the overlap is
      // smaller than the bounds, so clipRect(20,-10,200,100) is applied.
      if(r.intersects(clipBounds)){
        // clip only when the component is not fully inside the clip area
        if(!r.intersection(clipBounds).equals(r)){
          oldClip = g.getClip();
          g.clipRect(clipBounds.x - r.x, clipBounds.y - r.y, clipBounds.width, clipBounds.height);
        }
      }else{
        return;
      }
      ((JBookAdapter)view.getAdapter()).paint(g, this);
      // The previous clip is restored so later drawing with the same Graphics is not limited.
      if(oldClip != null)
        g.setClip(oldClip);
    }
  }

  protected void processMouseEvent(MouseEvent e) {
    super.processMouseEvent(e);

    if (e.isPopupTrigger()) {
      Container parent = getParent();
      if (parent.getClass().getName().equals(Mapper.m_strMap[63])) {
        // The click point is turned into parent-relative coordinates by way of both screen
        // positions.
        Point p = getLocationOnScreen();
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

  public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight){
    if(clipBounds == null){
      clipBounds = new Rectangle();
    }
    clipBounds.setBounds(clipX, clipY, clipWidth , clipHeight);
    setBounds(x, y, width, height);
  }

  public void setViewData(Object data) {
    this.viewData = data;
  }

}
