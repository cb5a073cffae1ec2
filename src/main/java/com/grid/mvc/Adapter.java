/*
 * Adapter is the abstract bridge through which a View and its Controller2 reach the native GUI, so
 * that they never call native functions directly. It supplies input state, drawing surfaces,
 * focus, bounds, cursor and repaint scheduling. The many control and print factories return null
 * or do nothing unless a subclass overrides them. init links the adapter to its view and
 * controller, and View.init sets the same back link. Painting, layout invalidation and lock depth
 * are passed back to the view, while release goes straight to the model's group. The client
 * rectangle fields are shared with View, which reads them for border drawing and client-area math.
 */
package com.grid.mvc;

import com.f1j.paint.Insets2;
import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Canvas;
import com.f1j.paint.PaintContext;
import com.f1j.paint.Rect;
import com.f1j.paint.PageLayout;
import com.f1j.paint.PaintJob;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.LabelControl;
import com.f1j.ui.ViewHost;
import com.f1j.ui.WizardHost;
import com.f1j.ui.TextControl;
import com.f1j.ui.MultiFontTextArea;
import com.f1j.ui.ToggleControl;
import com.f1j.ui.ImageControl;
import com.f1j.ui.MultiSelectControl;
import com.f1j.ui.RangeControl;
import com.f1j.ui.UiMarkerInterface;
import com.f1j.ui.UiExtensionInterface;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;

import java.awt.Dialog;
import java.awt.Dimension;

/**
 * This is the base class for the adapters.  The adapter is the class that
 * implements all of the standard operations from the GUI.  Views and
 * controllers utilize the methods of this class to access GUI functionality
 * as opposed to accessing the native GUI function directly.
 */

public abstract class Adapter extends Obj
{
   //	DATA MEMBERS
   public static final short OK = 1;
   /**
    * Button flags are single bits, so a caller can OR several of them into one buttonsAndIcon
    * value.
    */
   public static final short CANCEL = 2;
   public static final short YES = 4;
   public static final short NO = 8;
   /**
    * Icons occupy bits 8 to 10 as numbered values rather than independent bits (QUESTIONICON is
    * INFOICON | ERRORICON). A caller combines exactly one icon with the button bits, as
    * View.showError does with ERRORICON | OK = 0x0201.
    */
   public static final short INFOICON = (short)0x0100;
   public static final short ERRORICON = (short)0x0200;
   public static final short QUESTIONICON = (short)0x0300;
   public static final short WARNINGICON = (short)0x0400;

   //	Controller for this adapter.
   protected transient Controller2 controller;

   //	View that this adapter is attached to.
   public transient View view;

   /**
    * Starts true. The abstract isActive is what callers actually consult, so a subclass decides
    * whether this field is used.
    */
   protected transient boolean active = true;
   /**
    * Set to true by init and exposed through setRepaint/isRepaint.
    */
   protected transient boolean repaint;
   /**
    * Becomes true once destroy runs and never returns to false, which turns any later destroy into
    * a no-op.
    */
   protected transient boolean destroyed;
   /**
    * Client rectangle in view coordinates. invalidate() repaints exactly this area, and
    * View.getClientRect and View.paint read it directly.
    */
   public transient int clientX;
   public transient int clientY;
   public transient int clientWidth;
   public transient int clientHeight;

   //	PUBLIC API
   public abstract void add(Object component, boolean focusable, int zorder);
   public abstract void addListeners(Object component);
   public abstract void childIsActive();
   /**
    * Each default factory returns null, so callers on an adapter that lacks a given control get
    * null and must handle it.
    */
   public LabelControl createButton() { return null; }
   public WizardHost createChart(Model model) { return null; }
   public ToggleControl createCheckBox() { return null; }
   public MultiFontTextArea createMultiFontTextArea(int textlen) { return null; }
   public UiExtensionInterface createDropDown() { return null; }
   public ImageControl createImage() { return null; }
   public TextControl createTextArea() { return null; }
   public ViewHost createPanel(View view, Controller2 controller) { return null; }
   public PaintJob createPreviewJob(PageLayout layout) {
      return null;
   }
   public PaintJob createPrintJob(PageLayout layout, Object printControl) {
      return null;
   }
   public PaintContext createTextLayout() {
      return null;
   }
   public UiMarkerInterface createRadioButton() { return null; }
   public RangeControl createScrollbar(boolean vertical) { return null; }
   public MultiSelectControl createListBox() { return null; }
   public TextAreaView createLightWeightComponent() { return null; }
   /**
    * View.destroy calls back into this method. The destroyed flag is set before view.destroy(), so
    * the nested call returns at once instead of recursing forever.
    */
   public void destroy() {
      if (!destroyed) {
         destroyed = true;
         view.destroy();
      }
   }
   public abstract void doModal(Dialog frame);
   public abstract Dimension getPreferredSize();
   public void drawScrollAnchor(int x, int y) { }
   public String editText(String prompt, String defval, int rows,
			  int maxlen, int x, int y) { return null; }
   public abstract int getUILocale();
   public abstract BasicLocaleInfo getBasicLocaleInfo();
   public abstract void getBounds(Rect r);

   public abstract TextAreaView getMouseComponent();
   public abstract int getMouseButton();
   public abstract int getMouseX();
   public abstract int getMouseY();
   public abstract ViewHost getPanel();
   public abstract boolean isAltDown();
   public abstract boolean isShiftDown();
   public abstract boolean isControlDown();
   public abstract boolean isFocus();
   public abstract boolean isActive();
   public abstract boolean isInvertOnDrag();
   public abstract boolean isMouseClick();
   public abstract boolean isMouseDown();
   public abstract boolean isPopupTrigger();
   public abstract boolean isShowing();

   public abstract Canvas getDC();
   public View getView() { return view; }
   public abstract void remove(Object component, boolean focusable);
   public abstract void removeListeners(Object component);
   public abstract void repaint(int x, int y, int w, int h);
   public abstract void requestFocus();
   public void setAllowChangeSelection(boolean bAllow) { }
   public void setAnchor(int x, int y, short width) { }
   public abstract void setBounds(int x, int y, int width, int height);
   public abstract short setCursor(short type);
   public void setRepaint(boolean repaint) { this.repaint = repaint; }
   public abstract void setVisible(boolean visible);
   public abstract void updateGUILater();
   public boolean isRepaint() { return repaint; }
   /**
    * searches for appropriate locking structure and performs the lock request.
    */
   public void getLock() {
      view.getLock();
   }
   /**
    * searches for appropriate locking structure and performs the lock request.
    */
   public void releaseLock() {
      getGroup().releaseLock();
   }
   /**
    * The base implementation shows nothing and returns 0, which matches none of the button flags.
    */
   public int messageBox(String msg, String title, short buttonsAndIcon) {
      return 0;
   }
   /**
    * find appropriate group locking structure for a given view.
    */
   public Group getGroup() {
      return view.getModel().getGroup();
   }
   /**
    * invalidate the whole client area.
    */
   public void invalidate() {
      repaint(clientX, clientY, clientWidth, clientHeight);
   }
   /**
    * The flag is ignored here and the call is a plain repaint of the rectangle.
    */
   public void invalidate(int x, int y, int width, int height, boolean on){
      repaint(x, y, width, height);
   }
   /**
    * Each Insets2 is turned into a left/top/width/height repaint. An empty list repaints nothing.
    */
   public void invalidate(CellBoundsList regions) {
      int cn = regions.size();
      for (int i = 0; i < cn; i++) {
         Insets2 r = regions.get(i);
         repaint(r.left, r.top, r.getWidth(), r.getHeight());
      }
   }
   // this method is used to declare that our layout is no longer valid
   public void invalidateLayout() {
      view.invalidateLayout();
   }
   //	Attaches this adapter to a view and a controller.
   public void init(View view, Controller2 controller) {
      this.view = view;
      this.controller = controller;
      repaint = true;
   }
   public boolean isDestroyed() {
      return destroyed;
   }
   public abstract void release(Canvas dc);
   public void rewindLock(int depth) {
      view.rewindLock(depth);
   }
   public void setTimer() { }
   public void killTimer() { }
   public void updateView() { }
   /**
    * The view draws itself; for a bordered view, View.paint draws the frame from this adapter's
    * client fields.
    */
   public void paint(Canvas dc, int x, int y, int width, int height) {
      view.paint(dc, x, y, width, height);
   }
   public void registerToolTips(boolean val) { }
   public void printButton(Canvas dc, int x, int y, String name) { }
   public void printCheckBox(Canvas dc, int x, int y, String name, int state) { }
   public void printDropDown(Canvas dc, int x, int y, String name) { }
   public void printListBox(Canvas dc, int x, int y, int[] indices, String[] names) { }
   public void printRadioButton(Canvas dc, int x, int y, String name, boolean selected) { }
   public Controller2 getController() { return controller; }
}
