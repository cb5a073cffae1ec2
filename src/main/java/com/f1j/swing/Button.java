/*
 * A Swing push button whose painting, mouse handling, bounds and view data are routed through a
 * CtrlBase built around it. superPaint and superProcessMouseEvent give that helper the plain
 * JButton behaviour.
 */
package com.f1j.swing;

import com.grid.mvc.View;
import com.f1j.paint.Rect;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.LabelControl;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

public class Button extends JButton implements ActionListener, SuperPaintable, LabelControl {
  public static final long serialVersionUID = 1L;
  private transient CtrlBase ctrl;
  private transient View view;

  public Button(View view) {
    // Clicks do not pull keyboard focus to the button, and isFocus likewise always answers false.
    setRequestFocusEnabled(false);

    this.view = view;
    this.ctrl = new CtrlBase(this);
    // The button listens to itself, so each action event reaches the helper's actionPerformed.
    addActionListener(this);
  }

  public void actionPerformed(ActionEvent e) {
    ctrl.actionPerformed(e);
  }

  public void destroy() {
  }

  public void getBounds(Rect box) {
    ctrl.getBounds(box);
  }

  public TextAreaView getThis() {
    return this;
  }

  public View getView() {
    return view;
  }

  public Object getViewData() {
    return ctrl.getViewData();
  }

  public boolean isFocus() {
    return false;
  }

  public void paint(Graphics g) {
    ctrl.paint(g);
  }

  protected void processMouseEvent(MouseEvent e) {
    ctrl.processMouseEvent(e);
  }

  public void remove() {
    ctrl.remove();
  }

  public void setBoundsWithClip(int x, int y, int w, int h, int clearX, int clearY, int clearW, int clearH) {
    ctrl.setBoundsWithClip(x, y, w, h, clearX, clearY, clearW, clearH);
  }

  public void setViewData(Object data) {
    ctrl.setViewData(data);
  }

  /**
   * Calls JButton's paint directly. The overridden paint sends control to ctrl, which comes back
   * here, so calling paint instead would loop.
   */
  public void superPaint(Graphics g) {
    super.paint(g);
  }

  public void superProcessMouseEvent(MouseEvent e) {
    super.processMouseEvent(e);
  }
}
