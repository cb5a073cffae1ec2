/*
 * Chart view that links one ChartEngine to a wizard host: it paints through a lazily made
 * ChartArea, forwards every chart event to it, and owns the SelectionItem that input handlers
 * change. Redraws asked for by the selection are collected as bits in pendingFlags by
 * requestUpdate and run together in updateGUI. Registered ChartViewListeners are told of selection
 * and view changes through one reused ChartViewEvent. A second SelectionItem, made only while
 * chart tips are on, answers tooltip hit tests so they leave the main selection alone.
 */
package com.grid.chart;

import com.grid.mvc.View;
import com.f1j.paint.Palette;
import com.f1j.paint.Canvas;
import com.f1j.ui.WizardHost;
import com.zenvarix.util.F1Exception;

import java.util.Vector;

public class SelectionState extends View
    implements ChartListener
{
// Bits collected in pendingFlags and handled by updateGUI
static final int     	PENDING_TARGET = 2;
static final int     	PENDING_LISTENERS = 4;
static final int     	PENDING_VALUE = 1;
private ChartEngine          	model;
private ChartArea            	renderer;
private SelectionItem			selector;
private ChartViewEvent       	notifier;
private Vector               	series;
private WizardHost           	host;
private boolean              	enabled;
     /**
      * Drawing context shared with SelectionItem.flushPath; prepareDC gets it with the current
      * zoom and releaseDC gives it back.
      */
     Canvas                 	dc;
private int                  	pendingFlags;
/**
 * Guards updateGUI against re-entry while it runs.
 */
private boolean              	updating;
private SelectionItem        	toolTip;

SelectionState(ChartEngine engine, WizardHost wizardHost)
{
  super(engine, wizardHost == null ? null : wizardHost.getAdapter());
  host = wizardHost;
  model = engine;
  enabled = true;
  // Only views with a host listen to the model, and destroy unregisters under the same condition.
  if(host != null) {
	  model.addChartListener(this);
  }
}

  public void addSeries(ChartViewListener listener)
  {
	  if(series == null) {
		  series = new Vector();
	  }
	  series.addElement(listener);
  }

  public void axisChanged(ChartEvent event)
  {
	  getRenderer().onChartEvent(event);
  }

  public void chartChanged(ChartEvent event)
  {
	  getRenderer().onChartEvent(event);
  }

  public void checkToolTips() {
	  if(m_bToolTipsRegistered != m_bShowChartTips)
      {
		  m_bToolTipsRegistered = m_bShowChartTips;
          
		  // A separate selector for tips, so hover tests don't disturb the main selection.
		  toolTip = m_bToolTipsRegistered ? new SelectionItem(this) : null;
          
		  m_adapter.registerToolTips(m_bToolTipsRegistered);
      }
  }

  public void dataChanged(ChartEvent event)
  {
	  getRenderer().onChartEvent(event);
  }

  public void dataPointChanged(ChartEvent event)
  {
	  getRenderer().onChartEvent(event);
  }

  public void destroy()
  {
	  if(model != null && host != null) {
		  getLock();
		  try {
			  model.removeChartListener(this);
		  } finally {
			  releaseLock();
		  }
	  }
	  host = null;
	  model = null;
	  renderer = null;
	  selector = null;
	  notifier = null;
	  if(series != null) {
		  series.removeAllElements();
		  series = null;
	  }
	  super.destroy();
  }

  public void drawChart(Canvas canvas, int i, int j)
  {
    ChartArea area = getRenderer();
    // Size is set, the type renderer marked dirty and the layout reset before painting, so the
    // chart is drawn fresh at i by j.
    area.setSize(i, j);
    area.getTypeRenderer().markDirty();
    area.resetLayout();
    area.paint(canvas);
  }

  void releaseDC() {
	  if(dc != null) {
		  release(dc);
		  dc = null;
	  }
  }

  void fireSelectionChanged() {
	  if(ensureNotifier()) {
		  // Listeners are notified in order with the same event object.
		  int cnt = getSeriesCount();
		  for(int ii = 0; ii < cnt; ii++) {
			  getSeries(ii).selectionChanged(notifier);
		  }
	  }
  }

  void fireViewChanged() {
	  if(ensureNotifier()) {
		  int cnt = getSeriesCount();
		  for(int ii = 0; ii < cnt; ii++) {
			  getSeries(ii).viewChanged(notifier);
		  }
	  }
  }

  ChartArea getRenderer()
  {
	  if(renderer == null) {
		  renderer = new ChartArea(model, this);
	  }
	  return renderer;
  }

  public Palette getPalette()
  {
	  return getRenderer().getFormatBase().getPalette();
  }

  public int getZoom()
  {
	  return getRenderer().getZoom();
  }

  public SelectionItem getSelectedItem() {
	  if(selector == null) {
		  selector = new SelectionItem(this);
	  }
	  return selector;
  }

  public String getToolTip(int offX, int offY) {
	  if(toolTip != null) {
		  SelectionItem cs = toolTip;
		  // Hit pass at the pointer with state 1; the matched element's text is returned, or null
		  // when nothing is hit.
		  cs.beginHit(offX, offY, (short) 1);
		  getRenderer().paintWith(null, cs);
		  cs.promotePending();
		  return cs.getText();
	  } else {
		  return null;
	  }
  }

  public ChartViewListener getSeries(int i)
  {
	  return (ChartViewListener)series.elementAt(i);
  }

  public int getSeriesCount()
  {
	  return series == null ? 0 : series.size();
  }

  private boolean ensureNotifier() {
	  // With no listeners no event object is created and nothing is sent.
	  if(getSeriesCount() > 0) {
          if(notifier == null) {
        	  notifier = new ChartViewEvent(this);
          }
          return true;
	  } else {
		  return false;
	  }
  }

  void refresh(boolean relayout) {
	  // Only a relayout invalidates the view; listeners always get viewChanged.
	  if(relayout) {
		  getRenderer().resetLayout();
		  invalidate();
	  }
	  fireViewChanged();
  }

  public boolean isEnabled()
  {
	  return enabled;
  }

  public void layoutView() {
	  super.layoutView();
	  ChartArea area = getRenderer();
	  getClientRect(area);
	  area.resetLayout();
  }

  public void legendChanged(ChartEvent event)
  {
	  getRenderer().onChartEvent(event);
  }

  public void modified() {}

  public void paint(Canvas canvas, int i, int j, int k, int l) {
    // The first wizard page paints without selection handles; the rectangle arguments are not
    // used.
    if(host.isFirstWizard()) {
      getRenderer().paint(canvas);
    } else {
      getRenderer().paintWith(canvas, getSelectedItem());
    }
  }

  public void plotChanged(ChartEvent event)
  {
	  getRenderer().onChartEvent(event);
  }

  public void updateData(boolean force, Object source)
      throws F1Exception
  {
    getLock();
    try {
        // The painter is set up under the view lock and not kept afterwards.
        ChartPainter painter = new ChartPainter(model, getAdapter(), source);
        painter.setOptions(force, true);
    } finally {
      releaseLock();
    }
  }

  public void removeSeries(ChartViewListener listener)
  {
    if(series != null) {
      series.removeElement(listener);
      // Dropping the vector and event when the last listener leaves makes ensureNotifier return
      // false again.
      if(series.size() < 1) {
        series = null;
        notifier = null;
      }
    }
  }

  public void seriesChanged(ChartEvent event)
  {
    getRenderer().onChartEvent(event);
  }

  public void setEnabled(boolean value)
  {
    getLock();
    try {
      if(enabled != value) {
        enabled = value;
        // Disabling clears the selection, ignoring errors; refresh runs only when the value
        // actually changed.
        if(!value) {
            try {
            	getSelectedItem().applyKind((short) 0);
            } catch(Throwable throwable) {
            } 
        }
        refresh(false);
      }
    } finally {
      releaseLock();
    }
  }

  public void setZoom(int i) throws F1Exception {
	  getLock();
	  try {
		  // Valid zoom is 10 to 400 inclusive; 5 throws code 2 and the lock is still released, and
		  // the same zoom again does nothing.
		  if(i < 10 || i > 400) {
			  throw new F1Exception((short) 2);
		  }
		  ChartArea area = getRenderer();
		  if(area.getZoom() != i) {
			  area.setZoom(i);
			  refresh(true);
		  }
	  } finally {
		  releaseLock();
	  }
  }

  boolean prepareDC() {
	  // An existing context is reused; false means the view gave none and nothing should be drawn.
	  if(dc == null) {
		  dc = getDC();
		  if(dc != null) {
			  dc.setZoom(getZoom());
		  }
	  }
	  if(dc == null) {
		  return false;
	  } else {
		  return true;
	  }
  }

  public void titleChanged(ChartEvent event)
  {
    getRenderer().onChartEvent(event);
  }

  void refreshSiblings() {
	  int cnt = model.getListenerCount();
	  // Every selection view on the model refreshes; the others are laid out again and
	  // invalidated, while this one only notifies its listeners.
	  for(int ii = 0; ii < cnt; ii++) {
		  ChartListener base = model.getListener(ii);
		  if(base instanceof SelectionState) {
			  ((SelectionState) base).refresh(base != this);
		  }
	  }
  }

  public void updateGUI() {
	  if(!updating) {
		  updating = true;
		  try {
			  super.updateGUI();
			  // Order is commit, then handle redraw, then renderer flush; pendingFlags is reset in
			  // finally after all three, even if a step throws.
			  if((pendingFlags & PENDING_VALUE) != 0) {
				  getSelectedItem().commit(true);
			  }
			  if((pendingFlags & PENDING_TARGET) != 0) {
				  getSelectedItem().commitPreview();
			  }
			  if((pendingFlags & PENDING_LISTENERS) != 0) {
				  getRenderer().flushInvalidation();
			  }
		  } finally {
			  updating = false;
			  pendingFlags = 0;
		  }
	  }
  }

  void requestUpdate(int flags) {
	  // Bits accumulate until the next updateGUI, so several requests lead to one pass.
	  this.pendingFlags |= flags;
	  super.updateGUILater();
  }

  public boolean wantsUserInput() {
	  return host.wantsUserInput();
  }
}
