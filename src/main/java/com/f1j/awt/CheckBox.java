package com.f1j.awt;

import com.grid.mvc.View;
import com.f1j.paint.Insets2;
import com.f1j.paint.Canvas;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Rect;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.ToggleControl;
import com.zenvarix.util.BaseFormat;

import java.awt.Checkbox;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

public class CheckBox extends Checkbox implements ItemListener, ToggleControl, ControlHost {

  public static final long serialVersionUID = 1L;

  private transient HvyWgtCtrlBase controlBase;

  private transient View view;

  private static transient FontSpec font = null;

  private static transient BaseFormat text = null;

  private static transient Insets2 textBounds = null;

  /**
   * CheckBox constructor.
   *
   * @param view
   */
  public CheckBox(View view) {
    super();
    this.view = view;
    controlBase = new HvyWgtCtrlBase(this);
    addItemListener(this);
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
    controlBase.getBounds(r);
  }

  /**
   * Gets this as a TextAreaView.
   *
   * @return TextAreaView this
   */
  public TextAreaView getThis() {
    return this;
  }

  /**
   * Gets the View.
   *
   * @return View
   */
  public View getView() {
    return view;
  }

  /**
   * Gets the data associated with the View
   *
   * @return Object viewData
   */
  public Object getViewData() {
    return controlBase.getViewData();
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
   * Check if the button is checked
   *
   * @return TRUE if checked
   */
  public boolean isSelected() {
    // Selection maps directly onto the AWT Checkbox state.
    return getState();
  }

  /**
   * Fired when the state changes, implements the java.awt.event.ItemListener interface
   *
   * @param e ItemEvent
   */
  public void itemStateChanged(ItemEvent e) {
    controlBase.itemStateChanged(e);
  }

  /**
   * Helper method for printing the View.
   *
   * @param canvas
   * @param width
   * @param height
   * @param caption
   * @param on
   */
  public static void print(Canvas canvas, int width, int height, String caption, int on) {
    canvas.setLineColor(2);
    canvas.clearFill();
    canvas.drawRect(0, 0, width, height);
    canvas.setPen(20, 3);
    // The box is 220 canvas units on each side, clamped to the control size. For example, if 220
    // units map to 30 px in a 20 px tall control, h becomes 20 and y becomes 0.
    int w = canvas.toDeviceX(220);
    int h = canvas.toDeviceY(220);
    if (w > width) {
      w = width;
    }
    if (h > height) {
      h = height;
    }
    // This centres the box vertically. Integer division rounds any odd leftover pixel down.
    int y = (height - h) / 2;
    int x = canvas.toDeviceX(20);
    canvas.drawRect(x, y, w, h);
    // Any non-zero value counts as checked and is drawn as an X across the box.
    if (on != 0) {
      // cross in the box
      canvas.moveTo(x, y);
      canvas.lineTo(x + w, y + h);
      canvas.moveTo(x + w, y);
      canvas.lineTo(x, y + h);
    }
    if (caption != null && caption.length() > 0) {
      // The static holders are shared by all CheckBox prints, so concurrent printing is not
      // supported.
      if (font == null) {
        font = new FontSpec();
      }
      font.set(200, true, false, false, false, false, false, 3, "SansSerif");
      canvas.setFont(font);
      canvas.setTextColor(3);
      if (text == null) {
        text = new BaseFormat();
      }
      text.setText(caption);
      if (textBounds == null) {
        textBounds = new Insets2();
      }
      // The caption starts 80 units to the right of the box. If x goes past width, the text width
      // becomes negative.
      x += w + canvas.toDeviceX(80);
      textBounds.setBounds(x, 0, width - x, height);
      canvas.drawText(text, textBounds, 161);
    }
  }

  /**
   * Handle mouse events posted by the AWT.
   *
   * @param e The mouse event to process.
   */
  protected void processMouseEvent(MouseEvent e) {
    controlBase.processMouseEvent(e);
  }

  /**
   * Remove the view from the Container on which it is being displayed
   */
  public void remove() {
    controlBase.remove();
  }

  /**
   * Requests the focus, not applicable in this view.
   */
  public void requestFocus() {
  }

  /**
   * Sets the prefered Bounds of the view given the clip Bounds of the view.
   *
   * @param x
   * @param y
   * @param width
   * @param height
   * @param clipX
   * @param clipY
   * @param clipWidth
   * @param clipHeight
   */
  public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
    controlBase.setBoundsWithClip(x, y, width, height, clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Sets the button as selected.
   *
   * @param select Is selected?
   */
  public void setSelected(boolean select) {
    setState(select);
  }

  /**
   * Sets the data associated with the View.
   *
   * @param viewData Object
   */
  public void setViewData(Object viewData) {
    controlBase.setViewData(viewData);
  }

  /**
   * Calls the processMouseEvent superclass on the given MouseEvent.
   *
   * @param e The event to forward.
   * @see com.f1j.awt.ControlHost#superProcessMouseEvent
   */
  public void superProcessMouseEvent(MouseEvent e) {
    super.processMouseEvent(e);
  }

}
