package com.f1j.awt;

import com.f1j.paint.Canvas;
import com.f1j.paint.PageLayout;
import com.f1j.paint.PaintJob;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Palette;
import com.f1j.paint.Rect;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.ViewHost;
import com.zenvarix.util.BasicLocaleInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

/**
 * The adapter of views shown in an AWT container: it paints the view into the container's
 * Graphics, passes mouse and key events to the controller, and posts repaints to the event thread.
 */
public class Adapter extends com.grid.mvc.Adapter implements Runnable, DrawContext {
  /**
   * Colours of the indices past the workbook palette: 65 window, 66 the control face (gridlines),
   * 67 the light edge and 72 the shadow edge of raised parts, then the other control, selection and
   * info colours. 64 and 68 to 70 (null here) are the palette's blue, yellow, cyan and magenta.
   */
  private static final Color[] SYSTEM_COLORS = {
    null, SystemColor.window, SystemColor.control,
    SystemColor.controlLtHighlight, null, null,
    null, SystemColor.windowBorder, SystemColor.controlShadow,
    SystemColor.textHighlight, SystemColor.textHighlightText, SystemColor.info,
    SystemColor.infoText, SystemColor.menu, SystemColor.menuText
  };

  public transient Container container;
  transient AdapterEvent updateEvent;
  transient UpdateGUIComponent updateComponent;
  /** Set while a modal operation such as printing runs. */
  transient boolean busy;
  transient boolean doingOp;
  protected transient boolean updatePending;
  protected transient boolean updatesEnabled = true;
  protected transient boolean childActive;

  private transient Color[] colors;
  private transient int repaintSuspended;
  private transient int operationDepth;

  // the state of the last input event
  private transient int mouseX;
  private transient int mouseY;
  private transient int mouseButton;
  private transient int modifiers;
  private transient boolean mouseClick;
  private transient boolean mouseDown;
  private transient boolean popupTrigger;
  private transient TextAreaView mouseComponent;
  private transient KeyListener childKeys;

  public Adapter() {
  }

  public void setContainer(Container container) {
    this.container = container;
    // The platform is attached only once a container is set.
    if (container != null)
      GuiPlatform.getInstance().attachTo(this);
  }

  public Container getContainer() {
    return container;
  }

  /** The frame that holds a component, or null. */
  public Frame getParentFrame(Component component) {
    while (component != null && !(component instanceof Frame))
      component = component.getParent();
    return (Frame) component;
  }

  // ------------------------------------------------------------------ colours

  /** Builds the colour table from the view's palette and the system colours. */
  public void initColors() {
    Palette palette = view == null ? null : view.getPalette();
    if (palette == null)
      palette = new Palette();
    // 64 palette colours, then one per SYSTEM_COLORS entry. A null system entry falls back to the
    // palette colour at that index.
    Color[] table = new Color[64 + SYSTEM_COLORS.length];
    for (int i = 0; i < table.length; i++)
      table[i] = i >= 64 && SYSTEM_COLORS[i - 64] != null ? SYSTEM_COLORS[i - 64]
          : new Color(palette.getColor(i));
    colors = table;
  }

  /** The colour of a palette or system index; an unknown index gives black. */
  public Color getColor(int index) {
    // The table is built on the first lookup.
    if (colors == null)
      initColors();
    if (index >= 0 && index < colors.length)
      return colors[index];
    return Color.black;
  }

  public Palette getPalette() {
    return view == null ? null : view.getPalette();
  }

  /** Measures text in the fonts of the screen, for the book (column widths, autofit). */
  public com.f1j.paint.PaintContext createTextLayout() {
    return new TextLayout(this);
  }

  // ------------------------------------------------------------------ painting

  public Canvas getDC() {
    if (container == null)
      return null;
    Graphics g = container.getGraphics();
    if (g == null)
      return null;
    // This Graphics was taken from the container here, so the canvas is marked as its owner. If no
    // canvas is made, the Graphics is disposed at once.
    Canvas dc = getDC(g);
    if (dc != null)
      dc.ownsGraphics = true;
    else
      g.dispose();
    return dc;
  }

  /** A canvas drawing into the given Graphics of the container. */
  public Canvas getDC(Graphics g) {
    return getDC(container, g, true);
  }

  /** A canvas drawing into the given Graphics of a component; drawing is false for measuring. */
  public Canvas getDC(Component component, Graphics g, boolean drawing) {
    return GuiPlatform.getInstance().acquireContext(component, g, this, drawing, getGroup());
  }

  public void release(Canvas dc) {
    if (dc != null) {
      dc.release();
      // The canvas is released before it is handed back to the platform.
      GuiPlatform.getInstance().releaseContext(dc);
    }
  }

  /** True when the container can be painted now. */
  protected boolean isReadyToPaint() {
    return clientWidth > 0 && clientHeight > 0 && container != null && container.isShowing();
  }

  /** Paints the view, as far as the Graphics' clip reaches, under the model's lock. */
  public void paint(Graphics g) {
    // Nothing is painted while a modal operation such as printing runs.
    if (view == null || destroyed || busy)
      return;
    Canvas dc = getDC(g);
    if (dc == null)
      return;
    getLock();
    try {
      // The layout is checked first, so the client area used below is current.
      view.checkLayout();
      Rect clip = dc.getClipBounds();
      // The clip is intersected with the client area. A clip at y 0 with clientY 20 starts
      // painting at 20, and an empty intersection paints nothing.
      int x = Math.max(clip.left, clientX);
      int y = Math.max(clip.top, clientY);
      int right = Math.min(clip.left + clip.width, clientX + clientWidth);
      int bottom = Math.min(clip.top + clip.height, clientY + clientHeight);
      if (right > x && bottom > y)
        paint(dc, x, y, right - x, bottom - y);
    } finally {
      releaseLock();
      release(dc);
    }
  }

  /** Paints the drawing object that a child component shows, in that component's coordinates. */
  public void paint(Graphics g, Component component) {
    if (view == null || destroyed || busy || !(component instanceof TextAreaView))
      return;
    Canvas dc = getDC(component, g, true);
    if (dc == null)
      return;
    getLock();
    try {
      view.paint(dc, (TextAreaView) component);
    } finally {
      releaseLock();
      release(dc);
    }
  }

  /** Paints the selection marks over the view. */
  public void paintSelections(Graphics g) {
    if (view == null || destroyed || busy)
      return;
    Canvas dc = getDC(g);
    if (dc == null)
      return;
    getLock();
    try {
      view.paintSelections(dc, clientX, clientY, clientWidth, clientHeight);
    } finally {
      releaseLock();
      release(dc);
    }
  }

  /**
   * Takes the container's size, less what layoutTop keeps above the view, as the client area and
   * lays the view out again.
   */
  public void doLayout() {
    if (container == null)
      return;
    Dimension size = container.getSize();
    int top = layoutTop(size.width);
    // The view is laid out again only when the size or the top band changed.
    if (size.width != clientWidth || size.height - top != clientHeight || top != clientY) {
      clientX = 0;
      clientY = top;
      clientWidth = size.width;
      clientHeight = size.height - top;
      if (view != null)
        view.invalidateLayout();
    }
  }

  /** Lays out what shows above the view across the container's width; returns its height. */
  protected int layoutTop(int width) {
    return 0;
  }

  public void repaint(int x, int y, int width, int height) {
    // Repaints are dropped while suspended, and also for empty areas.
    if (container != null && repaintSuspended == 0 && width > 0 && height > 0)
      container.repaint(x, y, width, height);
  }

  public void suspendRepaint() {
    repaintSuspended++;
  }

  public void resumeRepaint() {
    // Suspensions nest: only the last resume invalidates, and extra resumes are ignored.
    if (repaintSuspended > 0 && --repaintSuspended == 0)
      invalidate();
  }

  public void beginOperation() {
    operationDepth++;
  }

  public void endOperation() {
    // The depth never goes below zero.
    if (operationDepth > 0)
      operationDepth--;
  }

  /** Asks for run to be called on the event thread. */
  public void updateGUILater() {
    // Requests coalesce: until run clears the flag, later calls post nothing.
    if (!updatePending) {
      updatePending = true;
      if (updatesEnabled && container != null)
        GuiPlatform.getInstance().requestRepaint(this);
    }
  }

  /** Runs the pending update: lays out the view and repaints what it marked. */
  public void run() {
    // Cleared first, so an update asked for during run posts a new request.
    updatePending = false;
    if (view == null || destroyed)
      return;
    getLock();
    try {
      view.checkLayout();
      view.updateGUI();
    } finally {
      releaseLock();
    }
  }

  public void updateView() {
    if (container != null) {
      Graphics g = container.getGraphics();
      if (g != null) {
        try {
          container.update(g);
        } finally {
          g.dispose();
        }
      }
    }
  }

  public void checkSafeThread() {
    // On a platform that is not thread safe, a call off the event thread defers the work to the
    // event thread.
    if (!GuiPlatform.getInstance().isThreadSafe() && !GuiPlatform.getInstance().isEventThread()
        && container != null && container.isShowing())
      updateGUILater();
  }

  // ------------------------------------------------------------------ input

  /**
   * Records the state of an input event and hands it to the controller; true when the controller
   * took it.
   */
  public boolean getStatus(InputEvent e) {
    modifiers = e.getModifiers();
    Object source = e.getSource();
    // Events from other sources leave the last TextAreaView in place.
    if (source instanceof TextAreaView)
      mouseComponent = (TextAreaView) source;
    com.grid.mvc.Controller2 c = controller;
    if (e instanceof MouseEvent) {
      MouseEvent me = (MouseEvent) e;
      mouseX = me.getX();
      mouseY = me.getY();
      // Only events from a descendant of the container are shifted into container coordinates.
      if (container != null && container.isAncestorOf(me.getComponent())) {
        // a control's events come in its own coordinates; the view's tools take the container's
        for (Component k = me.getComponent(); k != container; k = k.getParent()) {
          mouseX += k.getX();
          mouseY += k.getY();
        }
      }
      popupTrigger = me.isPopupTrigger();
      // Button 3 wins over button 2; anything else counts as button 1.
      if ((modifiers & InputEvent.BUTTON3_MASK) != 0)
        mouseButton = 3;
      else if ((modifiers & InputEvent.BUTTON2_MASK) != 0)
        mouseButton = 2;
      else
        mouseButton = 1;
      if (me.getID() == MouseEvent.MOUSE_PRESSED) {
        mouseDown = true;
        // Only a press with a click count above 1 counts as a click.
        mouseClick = me.getClickCount() > 1;
      } else if (me.getID() == MouseEvent.MOUSE_RELEASED) {
        mouseDown = false;
      }
      // The event's state is recorded even when there is no controller.
      if (c == null)
        return false;
      switch (me.getID()) {
        case MouseEvent.MOUSE_PRESSED:
          return c.mouseDown(mouseComponent, mouseX, mouseY);
        case MouseEvent.MOUSE_RELEASED:
          return c.mouseUp(mouseComponent, mouseX, mouseY);
        case MouseEvent.MOUSE_MOVED:
          return c.mouseMoved(mouseComponent, mouseX, mouseY);
        case MouseEvent.MOUSE_DRAGGED:
          return c.mouseDrag(mouseComponent, mouseX, mouseY);
        default:
          return false;
      }
    }
    if (e instanceof KeyEvent && c != null) {
      KeyEvent ke = (KeyEvent) e;
      switch (ke.getID()) {
        case KeyEvent.KEY_PRESSED:
          return c.keyPressed(mouseComponent, ke.getKeyCode());
        case KeyEvent.KEY_RELEASED:
          return c.keyReleased(mouseComponent, ke.getKeyCode());
        case KeyEvent.KEY_TYPED:
          return c.keyTyped(mouseComponent, ke.getKeyChar());
        default:
          return false;
      }
    }
    return false;
  }

  /**
   * Forgets the buttons recorded as held down, after a modal window took the events that would
   * have released them.
   */
  public void popAll() {
    // Coordinates, button and modifiers stay as they were.
    mouseDown = false;
    mouseClick = false;
    popupTrigger = false;
  }

  public int getMouseX() {
    return mouseX;
  }

  public int getMouseY() {
    return mouseY;
  }

  public int getMouseButton() {
    return mouseButton;
  }

  public TextAreaView getMouseComponent() {
    return mouseComponent;
  }

  public boolean isAltDown() {
    return (modifiers & InputEvent.ALT_MASK) != 0;
  }

  public boolean isShiftDown() {
    return (modifiers & InputEvent.SHIFT_MASK) != 0;
  }

  public boolean isControlDown() {
    return (modifiers & InputEvent.CTRL_MASK) != 0;
  }

  public boolean isMouseClick() {
    return mouseClick;
  }

  public boolean isMouseDown() {
    return mouseDown;
  }

  public boolean isPopupTrigger() {
    return popupTrigger;
  }

  public boolean isInvertOnDrag() {
    return false;
  }

  // ------------------------------------------------------------------ the container

  public void add(Object component, boolean focusable, int zorder) {
    if (container != null && component instanceof Component) {
      container.add((Component) component, zorder);
      if (focusable)
        addListeners(component);
    }
  }

  public void remove(Object component, boolean focusable) {
    if (container != null && component instanceof Component) {
      // Listeners come off before the component leaves the container.
      if (focusable)
        removeListeners(component);
      container.remove((Component) component);
    }
  }

  /** Hands the key events of a child that edits for the view (the cell editor) to the controller. */
  public void addListeners(Object component) {
    // One listener is shared by all children and made on first use; removeListeners takes off this
    // same instance.
    if (childKeys == null)
      childKeys = new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
          childKey(e);
        }

        public void keyReleased(KeyEvent e) {
          childKey(e);
        }

        public void keyTyped(KeyEvent e) {
          childKey(e);
        }
      };
    ((Component) component).setFocusTraversalKeysEnabled(false);
    ((Component) component).addKeyListener(childKeys);
  }

  public void removeListeners(Object component) {
    ((Component) component).removeKeyListener(childKeys);
  }

  /** A key in a child goes to the controller under the model's lock; what it takes is consumed. */
  private void childKey(KeyEvent e) {
    getLock();
    try {
      if (getStatus(e))
        e.consume();
    } finally {
      releaseLock();
    }
  }

  public void childIsActive() {
    childActive = true;
  }

  /**
   * Asks for a line of text in a modal dialog over the frame of the view; null when the user
   * cancels or there is no frame.
   */
  public String editText(String prompt, String defval, int rows, int maxlen, int x, int y) {
    Frame frame = getParentFrame(container);
    // Without a frame no dialog is shown.
    if (frame == null)
      return null;
    LabelledInputDialog dialog = new LabelledInputDialog(frame, prompt, defval, rows, maxlen, -1,
        -1);
    dialog.show();
    return dialog.isAccepted() ? dialog.getText() : null;
  }

  public void doModal(Dialog dialog) {
    dialog.setModal(true);
    dialog.setVisible(true);
  }

  /** The job that shows the pages of a page layout in a preview window. */
  public PaintJob createPreviewJob(PageLayout layout) {
    return new PrintPreview(layout, container, this, getGroup());
  }

  /**
   * The job that prints a page layout: a PrinterJob (or none) or an awt PrintJob as the print
   * control, as the platform makes it.
   */
  public PaintJob createPrintJob(PageLayout layout, Object printControl) {
    return GuiPlatform.getInstance().createRenderJob(layout, container, this, getGroup(), printControl);
  }

  public Dimension getPreferredSize() {
    // No container gives a size of 0 by 0.
    return container == null ? new Dimension(0, 0) : container.getSize();
  }

  public int getUILocale() {
    return getGroup().getUILocale();
  }

  public BasicLocaleInfo getBasicLocaleInfo() {
    return getGroup().getBasicLocaleInfo();
  }

  public void getBounds(Rect r) {
    if (container == null) {
      r.setBounds(0, 0, 0, 0);
    } else {
      java.awt.Rectangle b = container.getBounds();
      r.setBounds(b.x, b.y, b.width, b.height);
    }
  }

  public void setBounds(int x, int y, int width, int height) {
    if (container != null)
      container.setBounds(x, y, width, height);
  }

  public ViewHost getPanel() {
    return container instanceof ViewHost ? (ViewHost) container : null;
  }

  public boolean isFocus() {
    return container != null && container.hasFocus();
  }

  public boolean isActive() {
    return active;
  }

  public boolean isShowing() {
    return container != null && container.isShowing();
  }

  public void requestFocus() {
    if (container != null)
      container.requestFocus();
  }

  public void setVisible(boolean visible) {
    if (container != null)
      container.setVisible(visible);
  }

  /** Shows the cursor of an AWT cursor type; returns the type shown before. */
  public short setCursor(short type) {
    if (container == null)
      return 0;
    // The type shown before is returned, so the caller can restore it.
    short old = (short) container.getCursor().getType();
    // Types outside the AWT predefined range 0-13 show the default cursor.
    container.setCursor(Cursor.getPredefinedCursor(type >= 0 && type <= 13 ? type : 0));
    return old;
  }
}
