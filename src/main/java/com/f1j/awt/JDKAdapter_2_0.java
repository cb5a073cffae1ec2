package com.f1j.awt;

import com.f1j.paint.Canvas;
import com.f1j.paint.PageLayout;
import com.f1j.paint.PaintJob;
import com.f1j.swing.ImageEncoder;
import com.zenvarix.util.Group;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.PrintJob;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.print.PrinterJob;

/**
 * Platform support for Java 2 (Graphics2D, BufferedImage and the event queue).
 */
public class JDKAdapter_2_0 extends GuiPlatform {
	
	/**
	 * This instance initializer runs once for each adapter, and getFontList hands out the same
	 * array on every call.
	 */
	private String[] fontFamilies; {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		fontFamilies = ge.getAvailableFontFamilyNames();
	}
	
	// Pool of released Graphics2D painters, linked through their next field.
	private Canvas cachedPainter;


	public java.awt.Image createImage(final int[] iaPixels, int width, int height) {
		// At most 256 colours become the palette of an 8-bit indexed image. Each int is split as
		// ARGB: 0x80FF4020 gives alpha 0x80, red 0xFF, green 0x40 and blue 0x20. A null or longer
		// array gives an opaque RGB image.
		if(iaPixels != null && iaPixels.length <= 256) {
			
			byte[] oaAlpha = null;
			// The alpha array exists only when the encoder finds alpha, so a palette without it is
			// opaque.
			if(ImageEncoder.hasAlpha(iaPixels)) {
				oaAlpha = new byte[iaPixels.length];
			}
			
			byte[] oaRed = new byte[iaPixels.length];
			byte[] oaGreen = new byte[iaPixels.length];
			byte[] oaBlue = new byte[iaPixels.length];

			for(int i = 0; i < iaPixels.length; i++) {
				int clr = iaPixels[i];
				if(oaAlpha != null) oaAlpha[i] = (byte)((clr >>> 24) & 0x000000FF);
				oaRed[i] = (byte)((clr >> 16) & 0x000000FF);
				oaGreen[i] = (byte)((clr >> 8 ) & 0x000000FF);
				oaBlue[i] = (byte)(clr & 0x000000FF);
			}
			
			
			IndexColorModel cm = (oaAlpha == null) ? 
					new IndexColorModel(8, oaRed.length, oaRed, oaGreen, oaBlue) : 
					new IndexColorModel(8, oaRed.length, oaRed, oaGreen, oaBlue, oaAlpha);
			
			return new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, cm);
		} 
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}



	/**
	 * Creates the print job for the given printing context: a {@link PrinterJob}
	 * (or none) or a {@link PrintJob}. Other contexts give null.
	 */
	public PaintJob createRenderJob(PageLayout pageComponent, Object svgWMF, com.grid.mvc.Adapter adapter, Group collection, Object context) {
		// A null context is handled the same way as a PrinterJob.
		if(context == null || context instanceof PrinterJob) { 
	    	return new PrintView(pageComponent, svgWMF, adapter, collection, context); 
	    }  
    	if(context instanceof PrintJob) { 
	    	return new PrintJobRunner(pageComponent, svgWMF, adapter, collection, context); 
	    }
		return null;
	}


	/**
	 * Pooled Graphics2D painters are dropped along with the superclass pool.
	 */
	public void clearPool() {
		super.clearPool();
		cachedPainter = null;
	}

	
	/**
	 * Creates an AWT color.
	 *
	 * @param	iA alpha.
	 * @param	iR red.
	 * @param	iG green.
	 * @param	iB blue.
	 * @return	Color the new color. 
	 */  
	public Color createColor(int iA, int iR, int iG, int iB) {
		// Color takes alpha last, unlike this method.
		return new Color(iR, iG, iB,iA); 
	}


	/**
	 * Returns the names of the available font families.
	 */  
	public String[] getFontList() {
	   return fontFamilies;
	}

	
	/**
	 * Returns a Graphics2D painter to the pool; other painters are handled by the superclass.
	 */
	public synchronized void releaseContext(Canvas inCanv) {
		// The painter is reset before it is pooled, and pooled painters form a stack linked
		// through next.
		if (inCanv instanceof Graphics2DPainter){
			inCanv.reset();
			inCanv.next = this.cachedPainter;
			this.cachedPainter = inCanv;
		} else {
			super.releaseContext(inCanv);
		}	 
	}
	
	
	
	public Canvas acquireContext(java.awt.Component awtComp, Graphics bg, com.grid.mvc.Adapter adapter, boolean isPrLoc, Group gId) {

		if (bg == null) return null;

		if (bg instanceof Graphics2D) {
			Canvas myGc;
			synchronized (this) {
				myGc = this.cachedPainter;
				if (myGc != null) {
					// The taken painter is unlinked so that it does not keep the rest of the pool
					// reachable.
					this.cachedPainter = myGc.next;
					myGc.next = null;
				}
			}
			if (myGc == null) {
				myGc = new Graphics2DPainter();
			}
			myGc.attach(awtComp, bg, adapter, isPrLoc, gId);
			return myGc;
		}
		return super.acquireContext(awtComp, bg, adapter, isPrLoc, gId);
	}
	
	
	/**
	 * Provides the graphics of a small offscreen image, or null if none can be made.
	 */  
	public Graphics createGraphics(java.awt.Component desiredClientComp) {
		Graphics jni = null;
		try {
			java.awt.Image img2 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
			jni =  img2.getGraphics();
		} catch (Throwable thw) {};
		return jni;
	}


	
	public byte[] imageToBytes(java.awt.Image tmpImg) {
		if (tmpImg instanceof BufferedImage) {
			BufferedImage bim = (BufferedImage)tmpImg;
			if (bim.getType() == BufferedImage.TYPE_BYTE_INDEXED) {
				DataBuffer dataBuf = bim.getRaster().getDataBuffer();
				if (dataBuf.getNumBanks() == 1 && dataBuf instanceof DataBufferByte) {
					// This returns the raster's own array, so writing to it changes the image; it
					// applies only to an indexed image with a single byte bank.
					return ((DataBufferByte)dataBuf).getData();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the pixels of the image. A TYPE_INT_RGB image gives its own data buffer,
	 * other buffered images a copy of their RGB values.
	 */  
	public int[] imageToPixels(java.awt.Image tmpImg) {
		if (tmpImg instanceof BufferedImage) {
			BufferedImage bim = (BufferedImage)tmpImg;
			if (bim.getType() == BufferedImage.TYPE_INT_RGB) {
				DataBuffer dataBuf = bim.getRaster().getDataBuffer();
				if (dataBuf.getNumBanks() == 1 && dataBuf instanceof DataBufferInt) {
					// This is the image's live buffer; other image types and layouts get a copy
					// from getRGB as ARGB, one row of width ints after another.
					return ((DataBufferInt)dataBuf).getData();
				}
			}
			return bim.getRGB(0, 0, bim.getWidth(), bim.getHeight(), null, 0, bim.getWidth());
		} 
		return super.imageToPixels(tmpImg);
	}
   
	
	
	
	
	public void attachTo(Adapter outGin) {	
	}		
	
	
	public void requestRepaint(Adapter comp) {
		// The adapter runs later on the AWT event thread.
		EventQueue.invokeLater(comp);	
	}
	

	/**
	 * Tells whether the current thread is the AWT event dispatch thread.
	 */
	public boolean isEventThread() {
		return EventQueue.isDispatchThread();
	}


	public boolean isThreadSafe() {
		return true;
	}


	public void refreshCachedBrush(String name) {
		// A changed picture drops the cached pattern of that name.
		PatternCache.removeCachedPattern(name);
	}
}
