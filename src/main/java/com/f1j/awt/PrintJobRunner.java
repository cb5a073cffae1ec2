package com.f1j.awt;

import com.f1j.paint.PageLayout;
import com.f1j.paint.PaintJob;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.util.Properties;

/**
 * A class for doing paint jobs onto an awt java.awt.PrintJob instance.
 *
 * @see com.f1j.paint.PaintJob
 *
 * @hidden
 */
public class PrintJobRunner
    extends PaintJob
    implements Runnable
{

    /** @hidden */
    protected java.awt.Component printComponent;
    /** @hidden */
    PrintJob printJob;
    /** @hidden */
    Graphics pageGraphics;
    /** @hidden */
    protected PrintStatusListener statusListener;

    /** @hidden */
    protected boolean reversePages = false;
    /** @hidden */
    protected boolean cancelled = false;

    /**
     * PrintJobRunner constructor.
     * @param p a page layout object representing the object to print
     * @param destination a java.awt.Component with which to call
     *        createImage() in order to get a Graphics object with 
     *        which to count the pages.  If null or createImage() fails
     *        on it, then a frame will be created.
     * @param apt the adapter
     * @param appCfg the group
     * @param printJob  a java.awt.PrintJob object with which to print pages,
     *        or null to ask for one when printing.
     */
    public PrintJobRunner(PageLayout p,
                          Object destination,
                          com.grid.mvc.Adapter apt,
                          Group appCfg,
                          Object printJob)
    {
        // destination and printJob may both be null; a null print job is requested from the user
        // in print2.
        super(p, apt, appCfg);

        printComponent = (java.awt.Component) destination;
        this.printJob = (PrintJob) printJob;
        pageGraphics = null;
    }

    /**
     * Cancels a page generation job already started.
     */
    public void cancel()
    {
        // Set first so the loops in run stop at the next page or copy.
        cancelled = true;

        // Any exception from finish is ignored here.
        try
        {
            // Will dispose graphics
            finish(23);
        }
        catch (Throwable exception)
        {
            /* ignore any exception which happens at this point */
        }
    }

    /** @hidden */
    protected void finish(int errNo)
        throws F1Exception
    {
        // The page graphics, canvas reference, print job and status dialog are all released before
        // errNo is recorded on the layout and any exception is thrown.
        if (pageGraphics != null)
        {
            pageGraphics.dispose();
            pageGraphics = null;
        }

        // release the canvas
        if (canvas != null)
        {
            canvas = null;
        }

        if (printJob != null)
        {
            printJob.end();
            // Set to null so that a later finish does not end the job a second time.
            printJob = null;
        }

        // dispose the modal dialog
        if (statusListener != null)
        {
            statusListener.dispose();
            statusListener = null;
        }

        layout.setPageCount(errNo);

        if (errNo <= 0 || errNo == 23)
        {
            return;
        }

        throw new F1Exception((short) errNo);
    }

    /**
     * Prints the page layout for this printjob onto whatever device 
     * the printJob is for, asking the user for a print job first
     * when there is none.
     * @param copies not used
     * @param modal if true then create a modal dialog containing
     *        the Cancel button (only if running on a frame)
     */
    public void print2(boolean copies,
                       boolean modal)
        throws F1Exception
    {
        if (printJob == null)
        {
            Properties props = new Properties();

            // While the print dialog is open, the adapter is flagged as in an operation and the
            // group lock is unwound. The finally block restores both even if getPrintJob throws.
            boolean old_doingOp = ((Adapter) adapter).doingOp;
            ((Adapter) adapter).doingOp = true;
            ((Adapter) adapter).beginOperation();
            

            int oldAccessMode = adapter.getGroup().unwindLock();

            try
            {
                Frame frame = ((Adapter) adapter).getParentFrame(printComponent);
                if (frame == null)
                {
                    frame = new Frame();
                }

                java.awt.Toolkit toolkit = (printComponent != null)
                    ? printComponent.getToolkit()
                    : java.awt.Toolkit.getDefaultToolkit();

                printJob = toolkit.getPrintJob(frame,
                                                                  "Print Formula One Book",
                                                                  props);
            }
            finally
            {
                adapter.getGroup().rewindLock(oldAccessMode);
            
                ((Adapter) adapter).doingOp = old_doingOp;

                ((Adapter) adapter).endOperation();
            }

            // The AWT toolkit returns null when the user cancels the print dialog.
            if (isCancelled() || printJob == null)
            {
                return;
            }
        }

        Dimension paperSize = printJob.getPageDimension();

        setPageMetrics(paperSize.width,
                        paperSize.height,
                        0.0, 0.0, 0.0,
                        0.0, -1, -1, 1, 0);

        layout.setMarginRight(paperSize.width);
        layout.setMarginBottom(paperSize.height);
        
        // The layout is marked as printing (isLandscape reads that flag), as PrintView.print2 does.
        if (!layout.isLandscape())
        {
            layout.setPrinting(true);
        }

        countPages();

        if (isCancelled())
        {
            return;
        }

        // With a modal status dialog on a parent frame, no thread is started here; otherwise run
        // prints on a new thread.
        if (modal && hasParentFrame())
        {
            // Show a status window informing user of status of printing
            showStatus();
            return;
        }

        // the pages are printed on a new thread
        new Thread(this).start();
    }

    /* @hidden */
    protected int countPages()
        throws F1Exception
    {
        //temporarily gain the lock while counting pages
        try
        {        
        	// The adapter lock is held while paginating and released in finally, even if
        	// pagination throws.
        	adapter.getLock();
        		
            if (canvas == null)
            {
                canvas = new AwtGraphics();
            }

            java.awt.Image image = null;

            if (printComponent != null)
            {
                // The 1 by 1 image only supplies a Graphics for measuring. Component.createImage
                // returns null when the component is not displayable, hence the fallback Frame,
                // whose addNotify creates its peer.
                image = printComponent.createImage(1, 1);
            }

            if (image == null)
            {
                Frame frame = new Frame();
                frame.addNotify();

                image = frame.createImage(1, 1);
                frame = null;
            }
			
            Graphics g = image.getGraphics();
            canvas.attach(printComponent, g, adapter, true, group);
            // Pagination is measured at 72 dots per inch, the same resolution run uses for
            // printing.
            canvas.setResolution(72, 72);
            canvas.setPrinting(true);
            
            pageCount = layout.computePageCount(canvas);
            totalPages = pageCount;
            // The range starts at getPagesTall (at least 0) and ends at getCopies, clamped to the
            // last page; a reversed range is swapped and printed backwards. pageCount becomes the
            // number of pages to print, while totalPages keeps the full count: 10 pages with a
            // range of 2 to -1 print pages 2 to 9, a pageCount of 8.
            this.firstPage = layout.getPagesTall();
            if (this.firstPage < 0)
            {
                this.firstPage = 0;
            }
            lastPage = layout.getCopies();
            if (lastPage < 0 || lastPage >= pageCount)
            {
                lastPage = pageCount - 1;
            }
            reversePages = printJob.lastPageFirst();
            if (lastPage < this.firstPage)
            {
                int tempfx = this.firstPage;
                this.firstPage = lastPage;
                lastPage = tempfx;                      
                reversePages = true;
            }
            pageCount = lastPage - this.firstPage + 1;
        }
        finally
        {
            adapter.releaseLock();
        }
        return pageCount;
    }
    
    public java.awt.Component getComponent()
    {
        return printComponent;   
    }

    /** @hidden */
    protected boolean hasParentFrame()
    {
        return (((Adapter) adapter).getParentFrame(printComponent) != null);
    }

    /** @hidden */
    public boolean isCancelled()
    {
        return cancelled;
    }

    /** @hidden */
    public void run()
    {
        //temporarily gain the printing lock while the run
        //method is "running"
        try
        {        
        	// The lock is held over all copies and pages and released in finally.
        	adapter.getLock();
                    
            for (int i = 0; i < copyCount && !isCancelled(); i++)
            {
                int pageNo = this.firstPage;
                int inc_by_one = 1;
                
                if (reversePages)
                {
                    inc_by_one = -1;
                    pageNo = this.lastPage;
                }

                for (int j = 0; j < pageCount && !isCancelled(); j++, pageNo +=
                     inc_by_one)
                {
                    showPageStatus(pageNo);

                    // Each page gets its own Graphics from the print job; in AWT printing,
                    // disposing it ends that page.
                    pageGraphics = printJob.getGraphics();
                    // Attached with drawing false, at the same 72 dots per inch used by
                    // countPages.
                    canvas.attach(printComponent, pageGraphics, adapter, false, group);
                    canvas.setResolution(72, 72);
                    canvas.setPrinting(true);
                    layout.layoutOn(canvas, pageNo);
                    pageGraphics.dispose();
                    pageGraphics = null;
                }
            }
        }
        finally
        {
            adapter.releaseLock();
        }
        
        // A cancel has already run finish, so finish runs here only after a complete print.
        if (!isCancelled())
        {
            try
            {
                finish(0);
            }
            catch (Throwable t)
            { /* don't care */
            }
        }
    }

    /** @hidden */
    protected void showPageStatus(int pageNo)
    {
        if (statusListener != null)
        {
            // Pages are shown 1-based; the total is added only when the range runs from the first
            // page to the last.
            String stStatus = new StringBuffer("Printing Page ")
                .append(pageNo + 1)
                .toString();

            if (this.firstPage <= 0
                && (this.lastPage < 0 || this.lastPage >= pageCount - 1))
            {
                stStatus = new StringBuffer(stStatus)
                    .append(" of ")
                    .append(pageCount)
                    .toString();
            }

            statusListener.setStatus(stStatus);
        }
    }

    /**
     * Shows the modal status window. The model's lock is let go while the window is made and shown:
     * the event thread paints under it, and the job's thread prints under it.
     */
    void showStatus()
    {
        int lockLevel = adapter.getGroup().unwindLock();
        try
        {
            statusListener = new PrintStatusListener(this, adapter);
            adapter.doModal(statusListener);
        }
        finally
        {
            adapter.getGroup().rewindLock(lockLevel);
        }
    }
}
