/*
 * Holds the one AWT platform object, chosen when the class loads, and uses it to pool Canvas
 * drawing contexts and to schedule adapter updates. acquireContext takes a pooled canvas or makes
 * a new AwtGraphics, and releaseContext resets a canvas and pushes it back, so each acquired
 * canvas should be released. attachTo must run for an adapter before requestRepaint. It gives the
 * adapter either its own update event, when a system event queue was found, or a hidden update
 * component added to the adapter's container.
 */
package com.f1j.awt;

import com.f1j.paint.Canvas;
import com.f1j.paint.PageLayout;
import com.f1j.paint.PaintJob;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;

public class GuiPlatform
extends Obj {
    private static GuiPlatform instance;
    EventQueue eventQueue;
    static boolean initialized;
    UpdateGUIComponent guiComponent;
    private String[] fontList = Toolkit.getDefaultToolkit().getFontList();
    private Canvas pool;

    static {
      // On Java 2 or later the instance comes from Obj.getMapperInstance((short) 1); if that
      // throws, or on older runtimes, a plain GuiPlatform is used.
      if (Obj.isJava2orBetter()) {
        try {
          instance = (GuiPlatform) Obj.getMapperInstance((short) 1);
        } catch (Throwable t) {
          instance = new GuiPlatform();
        }
      } else {
        instance = new GuiPlatform();
      }
    }

	public java.awt.Image createImage (int[] data, int width, int height)
	{
		Frame frame = new Frame();
		frame.addNotify();

		return frame.createImage(width, height);
	}

    public PaintJob createRenderJob(PageLayout layout, Object context, com.grid.mvc.Adapter adapter,
      Group group, Object printJob) {

      // A non-null print job of any type other than java.awt.PrintJob gives no render job.
      if (printJob != null  &&  !(printJob instanceof PrintJob)) {
        return null;
      }
      return new PrintJobRunner(layout, context, adapter, group, printJob);
    }

    public void clearPool() {
      pool = null;
    }

    public Color createColor(int alpha, int r, int g, int b) {
      return new Color(r, g, b);
    }

    public String[] getFontList() {
      return fontList;
    }

    public boolean allowsSystemClipboard() {
      return true;
    }

	/**
	 * Returns null when no Graphics is given. Otherwise it pops the head of the pool, which is
	 * linked through Canvas.next, and clears its link, or it makes a new AwtGraphics; it then
	 * attaches the canvas to the component and graphics.
	 */
	public Canvas acquireContext(java.awt.Component p1, Graphics p2, com.grid.mvc.Adapter p3, boolean p4, Group p5)
	{
		Canvas canvas = null;
		if (p2 != null)
		{
			if ((canvas = this.pool) != null)
			{
				this.pool = (canvas).next;
				(canvas).next = null;
			} else
			{
				canvas = new AwtGraphics();
			}
			canvas.attach(p1, p2, p3, p4, p5);
		}
		return canvas;
	}

	public Graphics createGraphics(java.awt.Component p1)
	{
		return null;
	}

	public static GuiPlatform getInstance()
	{
		return instance;
	}

	public byte[] imageToBytes(java.awt.Image p1)
	{
		return null;
	}

	public int[] imageToPixels(java.awt.Image image)
	{
		if (image == null)
			return null;

		PixelGrabber grabber = null;
		int pixels[];

		// Width and height of -1 grab the whole image as default-RGB ints; an interrupted or
		// incomplete grab returns null.
		grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
		if (grabber == null)
			return null;

		try
		{
			boolean ok = grabber.grabPixels();

			if (!ok)
				return null;
		}
		catch (InterruptedException e)
		{
			return null;
		}

		pixels = (int[])grabber.getPixels();
		return pixels;
	}

    /**
     * The first call, double-checked under the lock, stores the system event queue and one shared
     * UpdateGUIComponent. A failure leaves eventQueue null but still sets the static flag, so
     * every later adapter takes the fallback path.
     */
    public void attachTo(Adapter adapter) {
      if (!initialized) {
        synchronized (this) {
          if (!initialized) {
            try {
    		      eventQueue = adapter.container.getToolkit().getSystemEventQueue();
              guiComponent = new UpdateGUIComponent(null);
            } catch (Throwable t) {
            }
            initialized = true;
          }
        }
      }

      // With a queue, each adapter gets its own AdapterEvent aimed at the shared component;
      // without one, a per-adapter update component is added to the adapter's container.
      if (eventQueue != null) {
		    adapter.updateEvent = new AdapterEvent(guiComponent, adapter);
      } else {
		    adapter.container.add(adapter.updateComponent = new UpdateGUIComponent(adapter));
      }
    }

	/**
	 * Posting the event makes the shared component run the adapter; the fallback repaints the
	 * adapter's own component, whose paint also runs it.
	 */
	public void requestRepaint(Adapter p1)
	{
		if (eventQueue != null)
		{
			eventQueue.postEvent(p1.updateEvent);
		} else
		{
			p1.updateComponent.repaint();
		}
	}

	public boolean isEventThread()
	{
		// The event thread is recognised by a substring of the current thread's class name.
		String name = Thread.currentThread().getClass().getName();
		return
			name.indexOf("EventDispatchThread") >= 0 ||
			name.indexOf("JMEventQueue") >= 0;
	}

	public boolean isThreadSafe()
	{
		return false;
	}

  public void refreshCachedBrush(String name) {
  }

    /**
     * The canvas becomes the new head of the pool; clearPool drops the whole list at once.
     */
    public void releaseContext(Canvas canvas) {
      canvas.reset();
      canvas.next = pool;
      pool = canvas;
    }
}
