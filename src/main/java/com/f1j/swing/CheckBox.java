/*
 * A Swing check box that hands painting, mouse events, bounds and view data to a CtrlBase made for
 * it. superPaint and superProcessMouseEvent expose the JCheckBox versions of paint and
 * processMouseEvent so that helper can reach them.
 */
package com.f1j.swing;

import com.grid.mvc.View;
import com.f1j.paint.Rect;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.ToggleControl;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;

public class CheckBox extends JCheckBox implements ActionListener, SuperPaintable, ToggleControl {
  public static final long serialVersionUID = 1L;
  private transient CtrlBase ctrl;
  private transient View view;

  public CheckBox(View view) {
    // The box does not take keyboard focus when clicked, and isFocus always answers false.
    setRequestFocusEnabled(false);

    this.view = view;
    this.ctrl = new CtrlBase(this);
    // Registering itself as listener sends each toggle's action event on to ctrl.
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

  public void superPaint(Graphics g) {
    super.paint(g);
  }

  /**
   * Bypasses the override, which forwards to ctrl, so the helper can run the standard JCheckBox
   * mouse handling without recursion.
   */
  public void superProcessMouseEvent(MouseEvent e) {
    super.processMouseEvent(e);
  }
}
