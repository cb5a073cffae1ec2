package com.f1j.awt;

import com.grid.mvc.View;
import com.f1j.paint.Insets2;
import com.f1j.paint.Canvas;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Rect;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.LabelControl;
import com.zenvarix.util.BaseFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

public class Button extends java.awt.Button implements ActionListener, LabelControl, ControlHost {

  public static final long serialVersionUID = 1L;

  private transient HvyWgtCtrlBase controlBase;

  private transient View view;

  private static transient FontSpec font = null;

  private static transient BaseFormat text = null;

  private static transient Insets2 textBounds = null;

  /**
   * Button constructor.
   *
   * @param view
   */
  public Button(View view) {
    super();
    this.view = view;
    // The control base is created after the view is stored, because the base reads the view back
    // through getView.
    controlBase = new HvyWgtCtrlBase(this);
    // The button listens to its own action events and forwards them to the control base, which
    // runs the view action under the view lock.
    addActionListener(this);
  }

  /**
   * Fired when a button is pressed, implements the java.awt.event.ActionListener interface
   *
   * @param e ActionEvent
   */
  public void actionPerformed(ActionEvent e) {
    controlBase.actionPerformed(e);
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
   * Helper method for printing the View.
   *
   * @param canvas
   * @param width
   * @param height
   * @param caption
   */
  public static void print(Canvas canvas, int width, int height, String caption) {
    // The frame is drawn even when the caption is null, so a captionless button prints as an empty
    // rectangle.
    canvas.setLineColor(2);
    canvas.setPen(20, 3);
    canvas.drawRect(0, 0, width, height);
    if (caption != null) {
      // The font, text and bounds holders are static and reused for every print call. The method
      // therefore shares state across all Button instances and must not run on two threads at
      // once.
      if (font == null) {
        font = new FontSpec();
      }
      // The font is set on every call, even when it is reused, so a caller that changed the shared
      // FontSpec cannot affect the next print.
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
      textBounds.setBounds(0, 0, width, height);
      // The alignment flag 162 is passed through unchanged, and the caption is drawn in the full
      // control rectangle.
      canvas.drawText(text, textBounds, 162);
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
   * Sets the text.
   *
   * @param text New text
   */
  public void setText(String text) {
    setLabel(text);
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
    // This is the fallback used when the adapter does not claim a mouse event. It must call super,
    // because calling processMouseEvent here would loop back into the control base.
    super.processMouseEvent(e);
  }

}
