package com.f1j.swing.chart;

import com.f1j.paint.Pen;
import com.f1j.swing.JChart;
import com.grid.mvc.Command;
import com.zenvarix.util.F1Exception;

/**
 * Accepted only when the selection type is 19. UIFactory sets such a selection before opening this
 * dialog for a new trend line.
 */
public class TrendLineDialog extends ChartDialogBase
{

  /**
   * Index of last opened page
   */
  private static int lastPageIndex;

  /**
   * Construct a new TrendLineDialog object
   *
   * @param view Swing parent component
   * @exception F1Exception if the current selection is not supported
   */
  public TrendLineDialog(final JChart view)
    throws F1Exception
  {
    super(view, true, 99);
    // Runs before any page is added, so an unsupported selection throws F1Exception from the
    // constructor with no pages built.
    validateSelection();
    addTextPageFor(new Pen(1, 0, 30, true));
    addPage(new TrendLinePanel(this));
  }

  /**
   * Check if selection type is supported.
   * If the selection is not supported, an exception will be thrown, and the dialog won't be opened.
   *
   * @param selectionType
   * @return <code>true</code> only for selection type 19
   */
  boolean isSelectionSupported(short selectionType)
  {
    switch (selectionType)
    {
      case 19:
        return true;
    }
    return false;
  }

  /**
   * In mode 1 the line is one UIFactory has just added (380); UIFactory records the change with a
   * command taken before the line was added, so the dialog records none of its own.
   */
  protected Command createCommand()
    throws F1Exception
  {
    return mode == 1 ? null : super.createCommand();
  }

  /**
   * Get index of last opened page
   * @return Index of last opened page
   */
  protected int getSelectedTab()
  {
    return lastPageIndex;
  }

  /**
   * Set index of last opened page
   *
   * @param pageIndex  Index of last opened page
   *
   */
  protected void setSelectedTab(final int pageIndex)
  {
    // Static and separate from ChartFormatDialog's field, so the remembered page is shared by all
    // TrendLineDialogs.
    lastPageIndex = pageIndex;
  }


}
