package com.f1j.awt;

import com.grid.mvc.View;
import com.f1j.paint.Canvas;
import com.f1j.ui.ImageControl;

/**
 * Image component. The image work is delegated to an {@link ImageLoader}.
 */
public class Image extends Component implements ImageControl {
	
	public static final long serialVersionUID = 1L;
	
	private transient ImageLoader peer;



	/**
	 * Constructor.
	 *
	 * @param	owner {@link View}.
	 */
	public Image(View owner) {
		super(owner);
		// The owner's adapter must be this package's Adapter, because the loader is given that
		// adapter's container.
		peer = new ImageLoader(((Adapter)owner.getAdapter()).container);
	}
	
	
	
	/**
	 * Releases the image.
	 */  
	public void destroy() {
		peer.release();
	}

	
	
	/**
	 * Draws the image.
	 *
	 * @param		canv A {@link Canvas} to draw the image on.
	 * @param		iXDst 'x'.
	 * @param		iYDst 'y'.
	 * @param		iTrgWidth width.
	 * @param		iTargHeight height.
	 * @param		inObject an object passed on to the loader.
	 */
	public void drawImage(Canvas canv, int iXDst, int iYDst, int iTrgWidth,
			int iTargHeight, Object inObject) {
		peer.draw(canv, iXDst, iYDst, iTrgWidth, iTargHeight, inObject);
	}
	

	public int getHeight(Object context) {
		return peer.getImageHeight(context);
	}


	/**
	 * The map mode is stored as the loader's depth, so setMapMode and getMapMode both go through
	 * it.
	 */
	public int getMapMode() {
		return peer.getDepth();
	}
	

	public int[] getPixels(int[] iaTarget, int[] iaRGB) {
		return peer.grabPixels(iaTarget, iaRGB);
	}

	
	public int getWidth(Object context) {
		return peer.getImageWidth(context);
	}


	
	/**
	 * Sets the image from its bytes.
	 *
	 * @param iType the image type.
	 * @param baNb the image data.
	 */
	public boolean setImage(short iType, byte[] baNb) {
		// The result is whatever the loader reports for this data.
		return peer.loadData(iType, baNb);				
	}




	
	/**
	 * Sets the image from a URL.
	 *
	 * @param sp3 the URL of the image.
	 */
	public boolean setImageURL(String sp3) {
		return peer.loadFromUrl(sp3);				
	}


	
	
	public void setMapMode(int iDepth) {
		peer.setDepth(iDepth);
	}


	
}
