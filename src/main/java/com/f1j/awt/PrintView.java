/*
 * Prints a page layout through the Java 2D print API, acting as both the Printable and the
 * Pageable handed to a PrinterJob. print2 sets up the job and its page format and can show the
 * print dialog. It then either calls showStatus or prints at once; run does the same printing and
 * finishing as that direct path. Each print call works out the device resolution from the Graphics
 * transform, maps the job's page index onto the range chosen in countPages, and has the layout
 * paint that page. Without a printer, or when toImages is set, the same print method renders each
 * page into a BufferedImage.
 */
package com.f1j.awt;

import com.f1j.paint.Canvas;
import com.f1j.paint.PageLayout;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

public class PrintView extends PrintJobRunner
  implements Printable, Pageable, Runnable
{
  /**
   * Set by print2 and read again by countPages, print and printPages.
   */
  private PageFormat pageFormat;
  private PrinterJob printJob2;
  private boolean firstLayout = true;
  private Graphics2DPainter painter;
  /** The pages as images, when they were rendered without a printer. */
  private BufferedImage[] pageImages;
  /**
   * A value of -1 in both means no layout has been done for the current job yet; print2 resets
   * them so each job lays out afresh.
   */
  private int cachedScaleX = -1;
  private int cachedScaleY = -1;
  /** Set for a preview: the pages go into images even where a printer is installed. */
  protected boolean toImages;

  public PrintView(PageLayout pageLayout, Object printComponent, com.grid.mvc.Adapter adapter, Group group, Object printJob)
  {
    super(pageLayout, printComponent, adapter, group, null);
    printJob2 = (PrinterJob) printJob;
  }

  /**
   * Dropping the job makes the next print2 get a new one from PrinterJob.getPrinterJob.
   */
  protected void finish(int resultCode) throws F1Exception
  {
    if (printJob2 != null)
    {
      printJob2 = null;
    }
    super.finish(resultCode);
  }
  
  public void print2(boolean initPrintJob, boolean startPrintJob) throws F1Exception
  {
    if (printJob2 == null)
    {
      printJob2 = PrinterJob.getPrinterJob();
    }
    if (printJob2 == null)
    {
      finish(24);
    }
    applyCopies(printJob2);
    pageFormat = printJob2.defaultPage();
    if (pageFormat == null)
    {
      finish(24);
    }
    Paper paper = pageFormat.getPaper();
    // The right and bottom margins are what is left of the sheet beyond the imageable area. For
    // example, width 612, imageable x 72 and imageable width 468 give a right margin of 72. The
    // last argument is 1 for landscape and 0 otherwise.
    setPageMetrics(paper.getWidth(), paper.getHeight(),
                   paper.getImageableX(), paper.getImageableY(),
                   paper.getWidth() - paper.getImageableWidth() - paper.getImageableX(),
                   paper.getHeight() - paper.getImageableHeight() - paper.getImageableY(),
                   -1, -1, 1, pageFormat.getOrientation() == PageFormat.LANDSCAPE ? 1 : 0);
    adjustPageFormat(pageFormat);
    printJob2.setPrintable(this, pageFormat);
    printJob2.setPageable(this);

    if (initPrintJob)
    {
      // While the dialog is open, the adapter is marked busy with repaints suspended, and the
      // group lock is unwound. The finally block restores all three even if the dialog throws.
      boolean saveAdapterBusy = ((Adapter) adapter).busy;
      ((Adapter) adapter).busy = true;
      ((Adapter) adapter).suspendRepaint();
      int oldLockLevel = adapter.getGroup().unwindLock();
      boolean result;

      try
      {
        // With no printer installed there is no dialog: the pages go into images.
        result = printJob2.getPrintService() == null || printJob2.printDialog();
      }
      finally
      {
        adapter.getGroup().rewindLock(oldLockLevel);
        ((Adapter) adapter).busy = saveAdapterBusy;
        ((Adapter) adapter).resumeRepaint();
      }
      // A cancelled dialog returns without calling finish.
      if (!result)
      {
        return;
      }
      if (!layout.isLandscape())
      {
        layout.setPrinting(true);
      }
      // Copies chosen in the dialog are written back to the layout through setZoom, the same value
      // applyCopies reads.
      int copies = printJob2.getCopies();
      if (copies != layout.getZoom())
      {
        layout.setZoom(copies);
      }
    }
    
    firstLayout = true;
    cachedScaleX = -1;
    cachedScaleY = -1;

    if (startPrintJob && hasParentFrame())
    {
      showStatus();
    }
    else
    {
      int resultCode = 0;
      try
      {
        printPages();
      }
      catch (Exception ex)
      {
        resultCode = 24;
      }
      try
      {
        finish(resultCode);
      }
      catch (Throwable ex)
      {
      }
    }
  }

  /**
   * Measures pages at screen resolution, using the Graphics of a 1x1 image as the drawing surface.
   */
  protected int countPages()
  {    
    if (painter == null)
    {
      painter = new Graphics2DPainter();
    }
    adjustPageFormat(pageFormat);
    int resolution = printComponent.getToolkit().getScreenResolution();
    pageFormat.getImageableWidth();
    pageFormat.getImageableHeight();
    painter.attach(printComponent,
                 new BufferedImage(
                   1, 1,
                   BufferedImage.TYPE_BYTE_BINARY).getGraphics(),
                 adapter, true, group);
    painter.setResolution(resolution, resolution);
    painter.setPrinting(true);
    return countPages(painter);
  }

  public int getNumberOfPages()
  {
    // With an unknown count, the job keeps calling print until it returns NO_SUCH_PAGE.
    return UNKNOWN_NUMBER_OF_PAGES;
  }

  /**
   * Example: 10 computed pages, getPagesTall 7 and getCopies 2. Since 2 < 7 the bounds are swapped
   * to 2..7 with reversePages set, so pageCount becomes 6. A negative getCopies, or one at or past
   * the page count, selects through the last page.
   */
  private int countPages(Canvas canvas)
  {
    pageCount = totalPages = layout.computePageCount(canvas);
    firstPage = layout.getPagesTall();
    if (firstPage < 0)
    {
      firstPage = 0;
    }
    lastPage = layout.getCopies();
    if ((lastPage < 0) || (lastPage >= pageCount))
    {
      lastPage = pageCount - 1;
    }
    if (lastPage < firstPage)
    {
      int temp = firstPage;
      firstPage = lastPage;
      lastPage = temp;
      reversePages = true;
    }
    pageCount = lastPage - firstPage + 1;
    return pageCount;
  }

  public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException
  {
    return pageFormat;
  }

  private void adjustPageFormat(PageFormat pageFormat)
  {
    Paper paper = pageFormat.getPaper();
    // Non-positive layout values fall back to the paper's own size. The imageable area is set to
    // the whole sheet.
    double w = layout.getMarginLeft();
    if (w <= 0.0)
    {
      w = paper.getWidth();
    }
    double h = layout.getMarginTop();
    if (h <= 0.0)
    {
      h = paper.getHeight();
    }
    switch (layout.getPagesWide())
    {
      // Swapping turns, for example, a 612 x 792 sheet into 792 x 612.
      case 1: // rotate for landscape                  
        double t = w;
        w = h;
        h = t;
        paper.setSize(w, h);
        paper.setImageableArea(0, 0, w, h);
        pageFormat.setPaper(paper);
        pageFormat.setOrientation(PageFormat.LANDSCAPE);
        break;
      default:
        paper.setSize(w, h);
        paper.setImageableArea(0, 0, w, h);
        pageFormat.setPaper(paper);
        pageFormat.setOrientation(PageFormat.PORTRAIT);
    }
    printJob2.validatePage(pageFormat);
  }

  private void applyCopies(PrinterJob printJob)
  {
    // A zoom below 1 keeps the job's own copy count, raising it to 1 when it is below 1.
    int zoom = layout.getZoom();
    int printJobCopies;
    if (zoom < 1)
    {
      printJobCopies = printJob.getCopies();
      if (printJobCopies < 1)
      {
        printJob.setCopies(1);
      }
    }
    else
    {
      printJob.setCopies(zoom);
    }
  }

  public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException
  {
    return this;
  }

  public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException
  {
    // The group lock is held for the whole page and released in finally, even when no page exists.
    group.getLock();
    try
    {
      Graphics2D g2 = (Graphics2D)g;
      AffineTransform tOrg = g2.getTransform();
      AffineTransform tmp = null;
      int xResolution = 72;
      int yResolution = 72;
      
      // a scaled transform means device resolution; an unscaled one means 72 dpi

      if ((tOrg.getScaleX() != 1.0) || (tOrg.getScaleY() != 1.0))
      {
        // save current transform so it can be restored after painting
        tmp = new AffineTransform(tOrg);
        // For a landscape transform turned a quarter, both scale entries are 0. Rotating first
        // moves the scale onto the diagonal, and the later opposite rotation restores the
        // orientation.
        if ((pageFormat.getOrientation() == PageFormat.LANDSCAPE) &&
            (tOrg.getScaleX() == 0.0) && (tOrg.getScaleY() == 0.0))
        {
          tOrg.rotate(Math.PI / 2);
        }
        double xScale = Math.abs(tOrg.getScaleX());
        double yScale = Math.abs(tOrg.getScaleY());
        // Scale is turned into dots per inch, rounded: a scale of 4.1667 gives 300.5 before
        // truncation, so 300. The following scale by the inverse lets the painter work in device
        // pixels.
        xResolution = (int)((xScale * 72.0) + 0.5);
        yResolution = (int)((yScale * 72.0) + 0.5);
        tOrg.scale(1.0 / xScale, 1.0 / yScale);
        if (pageFormat.getOrientation() == PageFormat.LANDSCAPE)
        {
          tOrg.rotate(-Math.PI / 2);
        }
        g2.setTransform(tOrg);
      }
      else
      {
        // paint white background before each page
        g2.setColor(Color.white);
        g2.fillRect((int)pageFormat.getImageableX(), (int)pageFormat.getImageableY(),
                    (int)pageFormat.getImageableWidth(), (int)pageFormat.getImageableHeight());
      }
      if (painter == null)
      {
        painter = new Graphics2DPainter();
      }
      painter.attach(printComponent, g, adapter, false, group);
      painter.setResolution(xResolution, yResolution);
      painter.setPrinting(true);

      // lay out the pages on the first call, remembering the resolution

      if ((cachedScaleX == -1) && (cachedScaleY == -1))
      {
        cachedScaleX = xResolution;
        cachedScaleY = yResolution;
        countPages(painter);
      }
      // redo the layout once if either resolution differs from the first one
      else if ((firstLayout) && ((cachedScaleX != xResolution) ||
               (cachedScaleY != yResolution)))
      {
        firstLayout = false;
        countPages(painter);
      }
      // map the job's page index onto the selected page range
      int realPage;
      if (totalPages == pageCount)
      {
        realPage = pageIndex;
      }
      else
      {
        // Continuing the example of range 2..7 reversed: index 0 prints page 7 and index 5 prints
        // page 2. Index 6 gives page 1, which falls below firstPage and ends the job with
        // NO_SUCH_PAGE.
        if (reversePages)
        {
          realPage = lastPage - pageIndex;
        }
        else
        {
          realPage = firstPage + pageIndex;
        }
      }
      if ((realPage >= 0) && (realPage < totalPages) && (realPage >= firstPage) && (realPage <= lastPage))
      {
        showPageStatus(realPage);
        layout.layoutOn(painter, realPage);
        // The saved device transform is put back only when a page was painted.
        if (tmp != null)
        {
          g2.setTransform(tmp);
        }
        return Printable.PAGE_EXISTS;
      }
      return Printable.NO_SUCH_PAGE;
    }
    finally
    {
      group.releaseLock();
    }
  }

  /**
   * Prints the pages on the job's printer; where no printer is installed the pages go through the
   * same Printable into images at 72 dots per inch, which getPageImages returns.
   */
  private void printPages() throws PrinterException
  {
    if (!toImages && printJob2.getPrintService() != null)
    {
      printJob2.print();
      return;
    }
    java.util.Vector images = new java.util.Vector();
    // An image's Graphics has an unscaled transform, so print takes its 72 dpi branch and paints
    // the white background. The image made for the first missing page is not kept.
    for (int i = 0; ; i++)
    {
      BufferedImage image = new BufferedImage((int)Math.ceil(pageFormat.getWidth()),
          (int)Math.ceil(pageFormat.getHeight()), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      try
      {
        if (print(g, pageFormat, i) != Printable.PAGE_EXISTS)
        {
          break;
        }
      }
      finally
      {
        g.dispose();
      }
      images.addElement(image);
    }
    pageImages = new BufferedImage[images.size()];
    images.copyInto(pageImages);
  }

  /** The pages rendered by the last job run without a printer, or null. */
  public BufferedImage[] getPageImages()
  {
    return pageImages;
  }

  /**
   * Catches any exception from printing and passes result code 24 to finish; otherwise it passes
   * 0.
   */
  public void run()
  {
    int resultCode = 0;
    try
    {
      printPages();
    }
    catch (Exception ex)
    {
      resultCode = 24;
    }
    try
    {
      finish(resultCode);
    }
    catch (Throwable ex)
    {
    }
  }
}
