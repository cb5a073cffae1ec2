/*
 * An image control that passes each ImageControl call on to an ImageLoader. The loader is built
 * from the container of the view's SwingAdapter and is released in destroy.
 */
package com.f1j.swing;

import com.f1j.awt.ImageLoader;
import com.grid.mvc.View;
import com.f1j.paint.Canvas;
import com.f1j.ui.ImageControl;

/**
 * Image control that delegates its work to an image loader.
 */
public class Image extends Component implements ImageControl
{
	   public static final long serialVersionUID = 1;
	private transient ImageLoader loader;
	
	/**
	 * Class constructor.
	 */
	public Image(View view)
	{
		super(view);
		// The view's adapter must be a SwingAdapter, or the cast throws ClassCastException.
		loader = new ImageLoader(((SwingAdapter)view.getAdapter()).container);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void destroy()
	{
		loader.release();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void drawImage(Canvas canvas, int destX, int destY, int destW,
		int destH, Object buffer)
	{
		loader.draw(canvas, destX, destY, destW, destH, buffer);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getHeight(Object buf)
	{
		return loader.getImageHeight(buf);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getMapMode()
	{
		// The map mode is the loader's depth; setMapMode writes the same value.
		return loader.getDepth();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int[] getPixels(int[] pixels, int[] zOrder)
	{
		return loader.grabPixels(pixels, zOrder);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getWidth(Object buf)
	{
		return loader.getImageWidth(buf);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean setImage(short imageType, byte[] data)
	{
		return loader.loadData(imageType, data);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean setImageURL(String urlName)
	{
		return loader.loadFromUrl(urlName);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setMapMode(int depth)
	{
		loader.setDepth(depth);
	}
}
