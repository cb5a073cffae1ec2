/*
 * View is the base of all views and links a Model, an Adapter and a Controller2. It forwards
 * almost every GUI request to the adapter, and a null adapter is replaced by a NullAdapter so that
 * forwarding always has a target. Layout is lazy: invalidateLayout raises m_bNeedsLayout and
 * schedules a GUI update, then checkLayout runs layoutView once. Locking goes through the model,
 * and getLock and rewindLock retry whenever setModel swaps the model while they wait. setModel
 * moves the held lock depth from the old model to the new one.
 */
package com.grid.mvc;

import com.f1j.paint.Insets2;
import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Palette;
import com.f1j.paint.Canvas;
import com.f1j.paint.Rect;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.RangeControl;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;
import com.zenvarix.util.TextLayoutInfo;
import com.zenvarix.util.BaseFormat;

import java.awt.Dimension;

/**
 * The base class for all other Views.
 */


public abstract class View extends Obj implements TextAreaView
{
//	DATA MEMBERS
   //	Adapter for this view.
   protected Adapter m_adapter;
   //	Controller for this view.
   protected Controller2 m_controller;
   //	This is the model that is the target for this view.
   protected Model m_model;
   //	This member is used to implement a lazy evaluation scheme for
   //	laying out the size and contents of a View.
   protected boolean m_bNeedsLayout;
   /**
    * Created on first use and kept for later calls. m_iTextLayoutInfo holds the last result and is
    * handed back to compute on each call.
    */
   private TextLayoutInfo m_TextLayoutInfo;
   private int[] m_iTextLayoutInfo;
   // application defined, used to differentiate different types of views
   private int m_iContext = 0;
   /**
    * Re-entry guard for getToolTipText. It is true only while getToolTip is running.
    */
   public boolean m_bInGettingToolTip;
   // app defined, can be used to associate arbitrary data to view
   private transient Object m_objData;
   /**
    * Static, so these tip, wizard and painting switches apply to every view at once.
    */
   public static boolean m_bShowChartTips = false;
   public static boolean m_bShowBookTips = true;
   public static boolean m_bShowWizard = false;
   public static boolean m_bOnScreenPainting = false;
   public boolean m_bToolTipsRegistered = false;
   // For a clone opened as a book of its own, the view of the book first cloned.
   public View m_parentInfoView;

   /**
    * Leaves the adapter and model null, so a subclass using this constructor must call init before
    * any delegating method.
    */
   protected View() {
   }

//	PUBLIC API
   /**
    * This constructor takes a model and an adapter as its parameters.
    */
   public View(Model model, Adapter adapter) {
      // The controller is not set here; setController supplies it.
      init(model, adapter);
   }
   public void actionPerformed(TextAreaView view) {
   }
   public void add(Object component, boolean focusable) {
      add(component, focusable, -1);
   }
   public void add(Object component, boolean focusable, int zorder) {
      m_adapter.add(component, focusable, zorder);
   }
   /**
    * Lays out only when a layout was requested. The flag is cleared after layoutView returns, so
    * an invalidateLayout raised during layoutView is cleared along with it.
    */
   public void checkLayout() {
      if (m_bNeedsLayout) {
         layoutView();
         m_bNeedsLayout = false;
      }
   }
   public void checkScroll(MouseAction action, int mouseX, int mouseY) {
   }
   public void checkToolTips() {
   }
   public void destroy() {
      m_adapter.destroy();
   }
   public Adapter getAdapter() {
      return m_adapter;
   }
   public void getBounds(Rect r) {
      m_adapter.getBounds(r);
   }
   /**
    * A bordered view loses one pixel on each side for the frame drawn by paint. For example, a
    * client area of 0,0,100,50 becomes 1,1,98,48.
    */
   public void getClientRect(Rect r) {
      r.left  = m_adapter.clientX;
      r.top   = m_adapter.clientY;
      r.width = m_adapter.clientWidth;
      r.height = m_adapter.clientHeight;
      if (isBorder()) {
	 r.left++;
	 r.top++;
	 r.width -= 2;
	 r.height -=  2;
      }
   }
   public int getContext() {
      return m_iContext;
   }
   public Controller2 getController() {
      return m_controller;
   }
   public Canvas getDC() {
      return m_adapter.getDC();
   }
   public Group getGroup() {
      return m_model.getGroup();
   }
   public void endScrollMode() {
   }
   public boolean getInScrollMode() {
      return false;
   }
   /**
    * The model is read once, then locked. If m_model changed while waiting, because setModel
    * switched it, the lock on the stale model is released and the loop locks the new one.
    */
   public void getLock() {
      while(true) {
	 Model m;
	 m = m_model;
	 m.getLock();
	 if (m == m_model) {
	    break;
	 }
	 m.releaseLock();
      }
   }
   /**
    * GetModel - return pointer to model.
    */
   public Model getModel() { return m_model; }
   public abstract Palette getPalette();
   public Dimension getPreferredSize() {
      return m_adapter.getPreferredSize();
   }
   /**
    * Returns null for a null or empty format. Otherwise the previous array is passed back into
    * compute, so the result may share storage with earlier results.
    */
   public int[] getTextLayoutInfo(BaseFormat bf) {
      if (bf == null || bf.length < 1)
	 return null;
      if (m_TextLayoutInfo == null)
	 m_TextLayoutInfo = new TextLayoutInfo();
      m_iTextLayoutInfo = m_TextLayoutInfo.compute(m_iTextLayoutInfo, bf);
      return m_iTextLayoutInfo;
   }
   public String getToolTip(int x, int y) {
      return null;
   }
   /**
    * If a tooltip request is already in progress on this view, null is returned at once. The model
    * lock is held around getToolTip, and both the lock and the guard flag are released in finally
    * even when getToolTip throws.
    */
   public String getToolTipText(int x, int y) {
      String text = null;
      if (!m_bInGettingToolTip) {
	 m_bInGettingToolTip = true;
	 getLock();
	 try {
	    text = getToolTip(x, y);
	 }
	 finally {
	    m_bInGettingToolTip = false;
	    releaseLock();
	 }
      }
      return text;
   }
   public Object getViewData() {
      return m_objData;
   }
   public boolean hasLock() {
      return m_model.hasLock();
   }
   /**
    * Substitutes a NullAdapter for a null adapter and points the adapter's view back at this view.
    * The adapter's controller is left to Adapter.init.
    */
   protected void init(Model model, Adapter adapter) {
      m_model = model;
      if (adapter == null) {
	 adapter = new NullAdapter();
      }
      m_adapter = adapter;
      adapter.view = this;
   }
   public void invalidate() {
      m_adapter.invalidate();
   }
   /**
    * Defaults the on flag to true.
    */
   public void invalidate(int left, int top, int width, int height) {
      m_adapter.invalidate(left, top, width, height, true);
   }
   public void invalidate(int left, int top, int width, int height, boolean on){
      m_adapter.invalidate(left, top, width, height, on);
   }
   public void invalidate(Insets2 r) {
      m_adapter.invalidate(r.left, r.top, r.getWidth(), r.getHeight(), true);
   }
   public void invalidate(Rect r) {
      m_adapter.invalidate(r.left, r.top, r.width, r.height, true);
   }
   public void invalidate(CellBoundsList regions) {
      m_adapter.invalidate(regions);
   }
   /**
    * Only marks the layout stale and asks the adapter for a deferred update; the layout itself
    * happens later in checkLayout.
    */
   public void invalidateLayout() {
      m_bNeedsLayout = true;
      updateGUILater();
   }
   public boolean isActive() {
      return m_adapter.isActive();
   }
   public boolean isBorder() { return false; }
   public boolean isFocus() {
      return m_adapter.isFocus();
   }
   public boolean isRepaint() {
      return m_adapter.isRepaint();
   }
   public boolean isShowing() {
      return m_adapter.isShowing();
   }
   public void layoutView() {
   }
   public int messageBox(String msg, String title, short buttonsAndIcon) {
      return m_adapter.messageBox(msg, title, buttonsAndIcon);
   }
   /**
    * The base view paints only its border, drawn over the full client rectangle after resetting
    * the canvas attributes.
    */
   public void paint(Canvas dc, int x, int y, int width, int height) {
      if (isBorder()) {
	 dc.resetAttributes();
	 dc.setPenStyle(4);
	 dc.drawRect(m_adapter.clientX, m_adapter.clientY,
           m_adapter.clientWidth, m_adapter.clientHeight);
      }
   }
   public void paint(Canvas dc, TextAreaView parent) {
   }
   public void paintSelections(Canvas dc, int x, int y, int width, int height) {
   }
   public void release(Canvas dc) {
      m_adapter.release(dc);
   }
   public void releaseLock() {
      m_model.releaseLock();
   }
   public void remove(Object obj, boolean on) {
      m_adapter.remove(obj, on);
   }
   public void requestFocus() {
      m_adapter.requestFocus();
   }
   /**
    * Uses the same retry pattern as getLock. If the model was swapped during rewindLock, that
    * depth is undone on the old model with unwindLock before the loop repeats on the new one.
    */
   public void rewindLock(int depth) {
      while(true) {
	 Model m;
	 m = m_model;
	 m.rewindLock(depth);
	 if (m == m_model) {
	    break;
	 }
	 m.unwindLock();
      }
   }
   public void scrollWheel(int direction, int key, int wheelClicks) { }
   public void scrollbarChanged(RangeControl scrollbar, int value) { }
   public void setBounds(int x, int y, int width, int height) {
      m_adapter.setBounds(x, y, width, height);
   }
   public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, 
                                 int clipW, int clipH) {
      setBounds(x, y, width, height);
   }
   public void setContext(int val) {
      m_iContext = val;
   }
   public void setController(Controller2 controller) {
      m_controller = controller;
   }
   /**
    * Requires an existing m_model. The new model is locked before the pointer switches, so a
    * thread retrying in getLock finds it already held. The old model's unwindLock returns the
    * depth held, and rewindLock reapplies that depth on the new model. The final releaseLock drops
    * only the extra lock taken at the start.
    */
   public void setModel(Model model) {
      Model m1;
      m1 = m_model;
      model.getLock();
      m_model = model;
      model.rewindLock(m1.unwindLock());
      model.releaseLock();
   }
   public void setRepaint(boolean repaint) {
      m_adapter.setRepaint(repaint);
   }
   public void setScrollMode(int x, int y) {
   }
   public void setViewData(Object data) {
      m_objData = data;
   }
   public void setVisible(boolean visible) {
      m_adapter.setVisible(visible);
   }
   /**
    * Uses the group's application name as the title and shows an error icon with an OK button.
    */
   public void showError(String message) {
      messageBox(message, getGroup().getApplicationName(),
                 (short)(Adapter.ERRORICON | Adapter.OK));
   }
   public void showError(Throwable e) {
      showError(e.getLocalizedMessage());
   }
   /**
    * Codes 0 and 0x0017 show nothing. Any other code is turned into text by F1Exception.getMessage
    * in the adapter's UI locale.
    */
   public void showError(short rc) {
      if (rc != 0 && rc != 0x0017) {
         showError(F1Exception.getMessage(rc, getGroup(), getAdapter().
            getUILocale()));
      }
   }
   public int unwindLock() {
      return m_model.unwindLock();
   }
   public void updateGUI() { }
   public void updateGUILater() {
      m_adapter.updateGUILater();
   }
   public void updateView() {
      m_adapter.updateView();
   }
   public void variableScroll(int x, int y) { }
}
