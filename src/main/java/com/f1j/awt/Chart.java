package com.f1j.awt;

import com.grid.chart.ChartModel;
import com.grid.chart.ChartEngine;
import com.grid.chart.ChartModelImpl;
import com.grid.chart.SelectionState;
import com.grid.chart.ChartInputHandler;
import com.grid.mvc.Model;
import com.f1j.paint.Rect;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.WizardHost;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class Chart extends Panel implements WizardHost, ControlHost {

  public static final long serialVersionUID = 1L;

  private transient HvyWgtCtrlBase controlBase;

  private transient ChartModel model;

  /**
   * Creates a new chart component.
   */
  public Chart() {
    this(null);
  }

  /**
   * Creates a new chart component for the given chart engine.
   *
   * @param book The chart engine.
   */
  public Chart(ChartEngine book) {
    super(new DefaultAwtAdapter());
    Locale.setDefaultLocaleInfoFactory();
    // The model is built before the view is assigned, because the selection state comes from the
    // model.
    model = new ChartModelImpl(book, this);

    // getChartView casts super.view, so it has to be set before the controller is created below.
    super.view = model.getSelectionState();

    ChartInputHandler ic = new ChartInputHandler(getChartView());
    super.view.setController(ic);
    // The adapter is initialised only after the controller is attached to the view, so both refer
    // to the same controller.
    super.adapter.init(super.view, ic);

    controlBase = new HvyWgtCtrlBase(this);

    // The chart is created non-interactive; wantsUserInput reports whatever the chart view says.
    getChartView().setEnabled(false);
  }

  /**
   * Creates a new chart component with a specific model.
   */
  public Chart(Model model) {
    // The Model must actually be a ChartEngine, otherwise this cast throws ClassCastException.
    this((ChartEngine) model);
  }

  /**
   * Remove reference to model
   */
  public void destroy() {

    // The model is cleared before the superclass destroy runs. After this, only getChartView
    // through super.view still reaches the chart state.
    model = null;

    super.destroy();
  }

  /**
   * Retrieves the bounds, in pixels, of this chart.
   *
   * @param rect The retrieved bounds.
   */
  public void getBounds(Rect rect) {
    Rectangle r = getBounds();
    // The bounds are copied into the caller's Rect, so the caller keeps ownership of that object.
    rect.setBounds(r.x, r.y, r.width, r.height);
  }

  /**
   * Returns chart state object contained
   *
   * @return SelectionState
   */
  public SelectionState getChartView() {
    return (SelectionState) super.view;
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
   * Checks if the next wizard to be given focus is the first wizard
   *
   * @return <TT>True</TT> if wizard is the first wizard, <TT>False</TT> if not
   */
  public boolean isFirstWizard() {
    return false;
  }

  /**
   * Handle specific wizards directly.
   *
   * @param req Wizard request
   */
  public void launchWizard(Obj req) {
    // No custom wizard handling for Chart wizards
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
   * Remove the View from the Container on which it is being displayed
   */
  public void remove() {
    controlBase.remove();
  }

  /**
   * Places the view such that the clip bounds are correct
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
   * Sets the viewing scale of the chart.
   *
   * @param percent The percentage to set the viewing scale to.
   * @exception F1Exception
   */
  public void setViewScale(int percent) throws F1Exception {
    getChartView().setZoom(percent);
  }

  /**
   * Calls the processMouseEvent superclass on the given MouseEvent.
   *
   * @param e The event to forward.
   * @see com.f1j.awt.DropDown#processMouseEvent
   * @see com.f1j.awt.ControlHost#superProcessMouseEvent
   */
  public void superProcessMouseEvent(MouseEvent e) {
    super.processMouseEvent(e);
  }

  /**
   * Check if the chart view wants user input
   *
   * @return TRUE if it wants user input
   */
  public boolean wantsUserInput() {
    return getChartView().wantsUserInput();
  }

}
