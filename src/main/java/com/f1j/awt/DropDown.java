package com.f1j.awt;

import com.grid.mvc.View;
import com.f1j.paint.Insets2;
import com.f1j.paint.Canvas;
import com.f1j.paint.Point2;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Rect;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.UiExtensionInterface;
import com.zenvarix.util.BaseFormat;

import java.awt.Choice;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

public class DropDown extends Choice implements ItemListener, FocusListener, UiExtensionInterface, ControlHost {

  public static final long serialVersionUID = 1L;

  private transient View view;

  private transient HvyWgtCtrlBase controlBase;

  private transient boolean placeholder = false;

  private static transient FontSpec font = null;

  private static transient BaseFormat text = null;

  private static transient Insets2 textBounds = null;

  private static transient Point2[] arrows = null;

  /**
   * DropDown constructor.
   *
   * @param view
   */
  public DropDown(View view) {
    super();
    // A Choice is never left empty; a single blank entry stands in until real items arrive.
    super.addItem(" "); //placeholder until real items are added
    super.select(0);
    this.view = view;
    controlBase = new HvyWgtCtrlBase(this);
    addItemListener(this);
    // The flag is set last; until then, the overridden methods see it as false.
    placeholder = true;
  }

  /**
   * Add an item to the list.
   * The first item added will replace the placeholder.
   *
   * @param item
   */
  public void addItem(String item) {
    if (placeholder) {
      // The first real item removes the placeholder, so the list never shows the blank entry
      // alongside real items.
      super.removeAll();
      placeholder = false;
    }
    super.addItem(item);
  }

  /**
   * Destroy the view; nothing to release here.
   */
  public void destroy() {
  }

  /**
   * Focus gained
   *
   * @param e FocusEvent
   */
  public void focusGained(FocusEvent e) {
    controlBase.focusGained(e);
  }

  /**
   * Focus lost
   *
   * @param e FocusEvent
   */
  public void focusLost(FocusEvent e) {
    controlBase.focusLost(e);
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
   * Does the DropDown have focus?
   *
   * @return true if focus
   */
  public boolean isFocus() {
    return controlBase.hasFocus();
  }

  /**
   * itemStateChanged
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
   * @param h
   * @param caption
   */
  public static void print(Canvas canvas, int width, int h, String caption) {
    // The printed height is fixed at 390 units, and the h argument is not used. The arrow square
    // is height wide at the right edge.
    int height = canvas.toDeviceY(390);
    canvas.setLineColor(2);
    canvas.setPen(20, 3);
    canvas.drawRect(0, 0, width, height);
    if (caption != null) {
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
      int x = canvas.toDeviceX(60);
      // The text area runs from 60 units in and stops before the arrow square.
      textBounds.setBounds(x, 0, width - x - height, height);
      canvas.drawText(text, textBounds, 161);
    }
    if (arrows == null) {
      arrows = new Point2[3];
      arrows[0] = new Point2();
      arrows[1] = new Point2();
      arrows[2] = new Point2();
    }
    // triangle of the drop down arrow at the right end
    int x = (int) (height / 4.0 + .5);
    int y = (int) (height / 3.0 + .5);

    arrows[0].x = width - height + x;
    arrows[0].y = y;
    arrows[1].x = width - x;
    arrows[1].y = y;
    arrows[2].x = (arrows[0].x + arrows[1].x) / 2;
    arrows[2].y = height - y;

    canvas.setLineColor(3);
    canvas.clearFill();
    canvas.drawPolygon(arrows, 3, true);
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
   * Remove all items from the list
   */
  public void removeAllItems() {
    super.removeAll();
    // Clearing the list puts the placeholder back instead of leaving the Choice empty.
    super.addItem(" ");
    super.select(0);
    placeholder = true;
  }

  /**
   * Select an item from the list.
   * Does nothing while the placeholder is shown.
   *
   * @param index
   */
  public void select(int index) {
    // Selection calls are ignored while only the placeholder is present.
    if (!placeholder) {
      super.select(index);
    }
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
   * Sets the data associated with the DropDown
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
