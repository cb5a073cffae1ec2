package com.f1j.swing.chart;

import com.grid.chart.ChartModel;
import com.grid.chart.Constants;
import com.grid.chart.Selection;
import com.grid.mvc.Command;
import com.grid.mvc.ListenerList;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JChart;
import com.f1j.swing.Panel;
import com.f1j.swing.tools.ContextMenu;
import com.f1j.swing.tools.FormPanel;
import com.f1j.swing.tools.KeyMap;
import com.f1j.swing.tools.MenuBuilder;
import com.f1j.swing.tools.MenuHandler;
import com.f1j.swing.tools.MenuItemState;
import com.f1j.swing.tools.TabbedDialog;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Mapper;
import com.zenvarix.util.Obj;
import com.zenvarix.util.RscBase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.lang.reflect.Constructor;

/**
 * Builds and drives the chart's popup menu and the dialogs behind its commands. menuCommand holds
 * the popup id chosen by the last showPopupMenu call, and updateItem decides every item's
 * visibility from it.
 */
public class UIFactory extends Obj implements MenuHandler, Constants
{

  /** Tracks undoable edits event fired by dialogs. */
  private ListenerList undoTracker;
  /**
  * Reference to Chart component.
  */
  private JChart chart;

  /** Popup menu. */
  private ContextMenu popupMenu;

  private int menuCommand;

  private boolean wizardAvailable;

  private boolean canShowFormatDialog;

  private boolean canShowDataDialog;

  /**
  * Constructs the UIFactory with the specified <code>JChart</code> reference.
  * @param j  JChart reference.
  */
  public UIFactory(JChart j)
  {
    chart = j;
    undoTracker = new ListenerList();
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    maxWidth = screen.width;
    maxHeight = screen.height;
    // The popup limits are 90% of the screen, rounded up. A 1920x1080 screen gives 1728x972.
    maxWidth -= Math.floor((double) maxWidth*0.1);
    maxHeight -= Math.floor((double) maxHeight*0.1);
  }

  private int maxWidth;
  private int maxHeight;
  private Point popupLocation;
  /**
  * Moves the popup menu to screen coordinates, flipping it back when it
  * would extend beyond 90% of the screen size.
  * @param i  unused.
  */
  public void positionPopup(int i)
  {
    // Requires showPopupMenu to have run first, which sets popupLocation and builds popupMenu.
    // popupLocation is the same Point the caller passed and is changed in place.
    Point p = chart.getLocationOnScreen();
    Dimension d = popupMenu.getPreferredSize();
    // The test uses screen coordinates. When the popup would cross the limit, it opens to the left
    // of, or above, the click point instead.
    if ((p.x+popupLocation.x+d.width) > maxWidth)
    {
      popupLocation.x -= d.width;
    }
    if ((p.y+popupLocation.y+d.height) > maxHeight)
    {
      popupLocation.y -= d.height;
    }
    // Converts from chart-relative to screen coordinates for setLocation.
    popupLocation.x += p.x;
    popupLocation.y += p.y;
    popupMenu.setLocation(popupLocation);
  }

  /**
  * Releases the popup menu, the undo listener and the chart reference.
  */
  public void clear()
  {
    if (popupMenu != null)
    {
      popupMenu.setVisible(false);
      popupMenu.removeAll();
      popupMenu.setInvoker(null);
      popupMenu = null;
    }
    // Needs chart, so it runs before chart is set to null.
    undoTracker.removeListener(chart.findUndoableEditListener());
    undoTracker = null;
    chart = null;
  }

  /**
   * Builds the popup menu and caches which optional commands are available.
  */
  private void createPopupMenu()
  {
    // The menu is built lazily on the first popup. The availability flags below are sampled once
    // here and never refreshed.
    popupMenu = new MenuBuilder(chart.getAdapter().getGroup()).buildPopupMenu( this, 384, 384 );
    wizardAvailable = chart.isWizardAvailable();
    canShowFormatDialog = isClassAvailable((short) 39);
    canShowDataDialog = isClassAvailable((short) 42);
    undoTracker.addListener(chart.findUndoableEditListener());
  }

  /**
  * Creates an undoable command for the specified menu command.
  * @param n  command identifier.
  * @exception F1Exception  if the command cannot be created.
  * @return new undoable command or <code>null</code> if undo is not tracked.
  */
  private Command buildEditData(int n)
    throws F1Exception
  {
    // Without an active undo listener no command is built, and null is returned.
    if (undoTracker.hasActiveListener())
    {
      RscBase r = Resources.getResources(chart.getAdapter().getGroup());
      return chart.getChartModel().createCommand(r.getSecondLineResource(n));
    }
    return null;
  }

  /**
  * Always returns 0.
  * @param n  dummy argument
  * @return 0
  */
  public int getCommandStatus(int n)
  {
    return 0;
  }

  /**
  * This implementation always returns <code>null</code>.
  * @return  <code>null</code>.
  */
  public KeyMap getActiveKeyBindings()
  {
    return null;
  }

  /**
   * Returns whether certain optional dialog is available or not
   *
   * @param codeIndex index of Mapper entry which contains name of optional dialog class
   *
   * @return <code>true</code> if optional dialog is available
   *
   */
  private boolean isClassAvailable(short codeIndex)
  {
    // Any failure in the try block, such as a class that cannot be loaded, leaves result false.
    boolean result = false;
    try
    {
      // Optional dialogs are offered only for a data source whose class name exactly equals Mapper
      // entry 21. Subclasses do not match.
      if ( chart.getChartModel().getDataSource().getClass().getName().equals(Mapper.m_strMap[21]) )
      {
        Class cls = Class.forName(Mapper.m_strMap[codeIndex]);
        result = true;
      }
    }
    catch (Throwable e)
    {
    }
    return result;
  }

  /**
   *
   * Displays specified optional dialog
   *
   * @param codeIndex index of Mapper entry which contains name of dialog class
   */
  private void openOptionalDialog(short codeIndex)
  {
    try
    {
      Container container = chart.getParent();
      Class containerType = container.getClass();
      Class[] parameterTypes = new Class[2];
      parameterTypes[0] = containerType;
      // The second parameter type is the class named by Mapper entry 40 and is matched exactly.
      // Only the container type is widened.
      parameterTypes[1] = Class.forName(Mapper.m_strMap[40]);
      Object[] parameters = new Object[2];
      parameters[0] = (Object)container;
      parameters[1] = (Object)(chart.getChartModel().getDataSource());
      Constructor constructor = null;
      // Look for a constructor accepting the container's class or one of its superclasses
      while (true)
      {
        try
        {
          // getConstructor matches only public constructors with exactly these parameter types,
          // hence the walk up the container's superclasses.
          constructor = Class.forName(Mapper.m_strMap[codeIndex]).getConstructor(parameterTypes);
        }
        catch (NoSuchMethodException e)
        {
          constructor = null;
        }
        if (constructor != null)
        {
          break;
        }
        containerType = containerType.getSuperclass();
        if (containerType == null)
        {
          // Reached once Object has been tried. It is caught below and printed, like every other
          // failure in this method.
          throw new NoSuchMethodException();
        }
        parameterTypes[0] = containerType;
      }

      FormPanel formpanel = (FormPanel) constructor.newInstance(parameters);
      // Only entry 39's dialog is switched to mode 1, and its class must then be a TabbedDialog.
      if ( codeIndex == 39 )
      {
        ((TabbedDialog) formpanel).setMode(1);
      }
      formpanel.setVisible(true);
    }
    catch (Throwable e)
    {
      System.out.println(e);
    }
  }

  /**
  * Executes specified command.
  * @param cmd  command identifier.
  * @param n  unused argument.
  * @param c  unused argument.
  * @return <code>true</code> always.
  */
  public boolean executeCommand(int cmd, int n, Component c)
  {
    JChart panel = chart;
    // The lock is taken before the try and released after the catch-all, so no failure inside,
    // including a command's exception, skips releaseLock.
    panel.getLock();
    try
    {
      switch (cmd)
      {
        case 372:
          new ChartFormatDialog(chart).setVisible(true);
          break;
        case 373:
          new PlotFormatDialog(chart).setVisible(true);
          break;
        case 374:
          new LegendFormatDialog(chart).setVisible(true);
          break;
        case 375:
          new SeriesNamesDialog(chart).setVisible(true);
          break;
        case 376:
          chart.launchWizard(null);
          break;
        case 377:
          new ChartTypeDialog2(chart).setVisible(true);
          break;
        case 378:
          openOptionalDialog((short) 39);
          break;
        case 379:
          openOptionalDialog((short) 42);
          break;
        case 380:
          // The command is created before the trend line is added, and it is fired only if the
          // dialog is confirmed.
          Command command = buildEditData(cmd);
          ChartModel model = chart.getChartModel();
          int s = model.getSelectedIndex();
          int index = model.addTrendLine(s);
          // TrendLineDialog accepts only selection type 19. Without this selection its constructor
          // throws.
          Selection selection = new Selection((short) 19, index);
          selection.setTrendLineSeriesIndex(s);
          model.setSelection(selection);
          TrendLineDialog dialog = new TrendLineDialog(chart);
          dialog.setMode(1);
          dialog.addListener(chart.findUndoableEditListener());
          dialog.setVisible(true);
          if (dialog.wasCanceled())
          {
            // Cancel restores a type 9 selection on series s and removes the trend line just
            // added.
            selection.setType((short) 9);
            selection.setIndex(s);
            model.setSelection(selection);
            model.removeTrendLine(index);
          }
          else
          {
            undoTracker.fireEvent(command);
          }
          break;
        case 381:
          // The event is fired before the trend line is removed.
          undoTracker.fireEvent(buildEditData(cmd));
          model = chart.getChartModel();
          s = model.getSelectedIndex();
          model.removeTrendLine();
          model.setSelection(new Selection((short) 9, s));
          break;
        case 382:
          new PrintSettingsDialog(chart).setVisible(true);
          break;
        case 383:
          chart.print(false, null);
          break;
        case 727:
          chart.getChartModel().unexplode();
          break;
        default:
          // Unknown ids fall back to the selection dialog. Its F1Exception for unsupported
          // selection types is swallowed below.
          showSelectionDialog();
      }
    }
    catch (Throwable t)
    {
    }
    panel.releaseLock();
    return true;
  }

  /**
  * Dummy implementation.
  * @param n  command identifier.
  */
  public void forwardCommand(int n)
  {
  }

  /**
   * Shows chart popup menu
   *
   * @param position position where popup has to appear
   */
  public void showPopupMenu(Point position)
  {
    int popupID;

    short type = chart.getChartModel().getSelection().getType();
    switch(type)
    {
      case 1:
        popupID = 385;
        break;

      case 2:
        popupID = 393;
        break;

      case 3:
        popupID = 386;
        break;

      case 4:
        popupID = 392;
        break;

      case 5:
        popupID = 388;
        break;

      case 6:
        popupID = 389;
        break;

      case 7:
      case 8:
        popupID = 387;
        break;

      case 9:
        popupID = 390;
        break;

      case 10:
      case 12:
        popupID = 395;
        break;

      case 11:
        popupID = 394;
        break;

      case 13:
        popupID = 396;
        break;

      case 14:
        popupID = 398;
        break;

      case 15:
        popupID = 391;
        break;

      case 16:
        popupID = 397;
        break;

      case 17:
      case 18:
        popupID = 399;
        break;

      case 19:
        popupID = 400;
        break;

      case 20:
      case 21:
      default:
        // -1000 marks a selection without its own popup menu
        popupID = -1000;
        break;
    }
    // Read by updateItem when the menu items are refreshed.
    menuCommand = popupID;

    // Stored by reference; positionPopup later shifts this Point in place.
    popupLocation = position;
    if (popupMenu == null)
    {
      createPopupMenu();
    }
    popupMenu.show(chart, position.x, position.y);
  }
  /**
  * Shows dialog for selected object depending on current selection in the chart.
  * @exception F1Exception  if corresponding dialog does not exists.
  */
  public void showSelectionDialog()
    throws F1Exception
  {
    // Selection types without a dialog throw F1Exception 35, the same code validateSelection uses.
    switch (chart.getChartModel().getSelection().getType())
    {
      case 1:
        new ChartFormatDialog(chart).setVisible(true);
        break;
      case 2:
      case 6:
        new ChartTypeDialog(chart).setVisible(true);
        break;
      case 3:
         new PlotFormatDialog(chart).setVisible(true);
         break;
      case 4:
        new LegendFormatDialog(chart).setVisible(true);
        break;
      case 5:
         new AxisScaleDialog(chart).setVisible(true);
         break;
      case 7:
      case 8:
      case 13:
      case 14:
      case 15:
      case 16:
        new LineChartDialog(chart).setVisible(true);
        break;
      case 9:
        new BarChartDialog(chart).setVisible(true);
        break;
      case 10:
      case 12:
        new PieChartDialog(chart).setVisible(true);
        break;
      case 11:
        new SubtypeBarChartDialog(chart).setVisible(true);
        break;
      case 17:
      case 18:
      case 20:
      case 21:
        new ColumnChartDialog(chart).setVisible(true);
        break;
      case 19:
        new TrendLineDialog(chart).setVisible(true);
        break;
      default:
        throw new F1Exception((short) 35);
    }
  }

  /**
  * Updates state of the specified command.
  * @param state  command state holder.
  * @param c  component representing command source associated with command.
  * @return <code>true</code> always.
  */
  public boolean updateItem(MenuItemState state, Component c)
  {
    Panel panel = chart;
    panel.getLock();
    try
    {
      // Each flag tests the popup id set by showPopupMenu. For example, trendLinePopup is true for
      // 390, the popup of selection type 9.
      boolean dummyPopup = menuCommand == -1000;
      boolean plotPopup = menuCommand == 386;
      boolean chartPopup = menuCommand == 385;
      boolean legendPopup = menuCommand == 392;
      boolean trendLinePopup = menuCommand == 390;
      boolean axisPopup = menuCommand == 394;
      boolean chartTypePopup = menuCommand == 389;
      boolean gridLinesPopup = menuCommand == 393;
      switch (state.id )
      {
        case 371:
        {
          // The -1000 popup has no title resource, so its title item is hidden before menuCommand
          // is used as a text id.
          if (dummyPopup)
          {
            state.visible = false;
            break;
          }
          state.enabled = true;
          state.visible = true;
          Group group = chart.getAdapter().getGroup();
          // Without a group, locale 0 is used.
          RscBase resources = Resources.getResources(group, group == null ? 0 : group.getUILocale());
          state.text = RscBase.formatMessage(state.text, resources.getString(menuCommand), null, null);
          break;
        }
        case 372:
          // Each of these format items is hidden on the popup of the element it formats: 385, 386
          // and 392, for selection types 1, 3 and 4. There, showSelectionDialog already opens the
          // same dialog.
          state.visible = state.enabled = !chartPopup;
          break;
        case 373:
          state.visible = state.enabled = !plotPopup;
          break;
        case 374:
          state.visible = state.enabled = !legendPopup;
          break;
        case 375:
          state.visible = (chartPopup || dummyPopup || plotPopup || legendPopup);
          // When the item is hidden, enabled keeps its previous value.
          if ( state.visible )
            state.enabled = chart.getChartModel().getSeriesCount() > 0;
          break;
        case 376:
          state.visible = state.enabled = wizardAvailable && (chartPopup
            || dummyPopup || plotPopup);
          break;
        case 377:
          state.visible = state.enabled = chartPopup || dummyPopup || plotPopup;
          break;
        case 378:
          state.visible = state.enabled = canShowFormatDialog && (chartPopup
            || dummyPopup || plotPopup || legendPopup || trendLinePopup || axisPopup || gridLinesPopup || chartTypePopup );
          break;
        case 379:
          state.visible = state.enabled = canShowDataDialog && (chartPopup || dummyPopup);
          break;
        case 380:
          state.visible = trendLinePopup;
          if (trendLinePopup)
          {
            state.enabled = false;
            ChartModel chartModel = chart.getChartModel();
            // The assignment is intended. enabled becomes supportsTrendLine(), and if that is true
            // it then requires more than one data point.
            if (state.enabled = (chartModel.supportsTrendLine()))
            {
              state.enabled = chartModel.getDataPointCount() > 1;
            }
          }
          break;
        case 381:
          // Visible only on popup 400, the one for selection type 19.
          state.visible = state.enabled = menuCommand == 400;
          break;
        case 382:
        case 383:
          state.visible = state.enabled = (chartPopup || dummyPopup);
          break;
        case 727:
          ChartModel m = chart.getChartModel();
          // Hidden for read-only models. Enabled only while the model is exploded, since the
          // command unexplodes it.
          state.visible = plotPopup && !m.isReadOnly();
          if (state.visible)
          {
            state.enabled = m.isExploded();
          }
          break;
        default:
          break;

      }
    }
    catch (Throwable t)
    {
    }
    // As in executeCommand, the catch-all makes sure the lock is released and true is returned.
    panel.releaseLock();
    return true;
  }
}
