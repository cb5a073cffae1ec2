/*
 * Loads a picture from bytes, a file name or a URL, then draws it, measures it or reads its
 * pixels. Each load sets either an AWT image or a MetafileRenderer; draw uses the image when there
 * is one and otherwise the renderer. A loaded image is flagged, so the first getImage call
 * replaces it with an ImageCopier copy, and every reader goes through getImage. The toolkit comes
 * from the enclosing Applet when the component sits inside one, and otherwise from the default
 * toolkit.
 */
package com.f1j.awt;

import com.braberen.image.DecodedImage;
import com.braberen.image.ImageDecoder2;
import com.f1j.paint.Canvas;
import com.zenvarix.util.Obj;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.net.URL;

public class ImageLoader
extends Obj {

  private transient MetafileRenderer imageDrawer;
	private transient ImageDecoder2 imageDecoder;
	private transient java.awt.Image image;
	private transient int depth =	8;
  private transient java.awt.Component component;
	private transient boolean loadingString;
	private transient boolean loadingUrl;
	private boolean needsConversion =	false;
	public static final long serialVersionUID = 1L;

	public ImageLoader(java.awt.Component component) {

		this.component = component;
	}

  public void release() {

		component = null;
		imageDecoder = null;
		imageDrawer = null;
		image = null;
	}

  public void draw(Canvas g, int x, int y, int width, int height, Object observer) {

		if (getImage() != null) {
			((Graphics) g.getNativeGraphics()).drawImage(getImage(), x, y, width, height, (ImageObserver) observer);
		}
		else if (imageDrawer != null) {
			imageDrawer.render(g, x, y, width, height);
		}
	}

	private Applet findApplet() {

		java.awt.Component component2;

		// Walks up the parent chain from the component; the result is null when no ancestor is an
		// Applet.
		for (component2 = component; component2 != null && !(component2 instanceof Applet); component2 = component2.getParent())
			;
		return (Applet) component2;
	}

  public int getImageHeight(Object observer) {

		return getImage() == null ? 0 : getImage().getHeight((ImageObserver) null);
	}

  /**
   * Returns null when ImageDecoder2 has no decoder for the type or the decode yields nothing.
   * Otherwise it wraps the DecodedImage in an ImageProducerAdapter for the default toolkit, and
   * the decoder stays in a field.
   */
  private java.awt.Image decodeImage(short type, byte[] data, int line) {
		imageDecoder = ImageDecoder2.forType(type);
		if (imageDecoder == null) return null;

		DecodedImage di = imageDecoder.decode(data, line);
		Toolkit toolkit = Toolkit.getDefaultToolkit();

		if ((null != toolkit) &&  (null != di))
			return toolkit.createImage(new ImageProducerAdapter(di));
		else
			return null;
	}

  private java.awt.Image getImage() {

		// The copy happens once per load: the flag is cleared first, and later calls return the
		// copied image.
		if (image != null && needsConversion) {
			needsConversion = false;
			image = new ImageCopier().copy(image);
		}
		return image;
	}

	public int getDepth() {
		return depth;
	}

  /**
   * widths and heights are out parameters that each need at least one slot; they are written only
   * when pixels come back. The grab covers the whole image as default-RGB ints.
   */
  public int[] grabPixels(int widths[], int heights[]) {

		if (getImage() == null) {
			return null;
		}

		PixelGrabber grabber = new PixelGrabber(getImage(), 0, 0, -1, -1, true);

		if (grabber == null) {
			return null;
		}

		try {
			boolean complete = grabber.grabPixels();

			if (!complete) {
				return null;
			}
		}
		catch	(InterruptedException e) {
			return null;
		}

		int pixels[] = (int[]) grabber.getPixels();

		if (pixels != null) {
			widths[0] = grabber.getWidth();
			heights[0] = grabber.getHeight();
		}
		return pixels;
	}

  private Toolkit findToolkit() {

		Applet a = findApplet();

		if (a == null) {
			return Toolkit.getDefaultToolkit();
		}
		return a.getToolkit();
	}

  public int getImageWidth(Object observer) {

		return getImage() == null ? 0 : getImage().getWidth((ImageObserver) null);
	}

  public boolean loadData(short type, byte[] data) {

		imageDrawer =	null;
		image =					null;

		if (null != image) {
			needsConversion = true;
		}
		// Cases fall through. Type 6 is decoded directly before Java 1.3 and otherwise joins types
		// 1 and 5, which try the toolkit; when that gives no image, the default decoder runs. Type
		// 3 alone builds a metafile renderer. For example, type 5 with createImage returning null
		// ends in decodeImage(5, data, 0).
		switch (type) {
		case 6: // '\006'
			if (!Obj.isJava1dot3orBetter()) {
				if ((image = decodeImage(type, data, 0)) != null) {
					needsConversion = true;
				}
				break;
			}

		case 1: // '\001'
		case 5: // '\005'
			Toolkit toolkit = findToolkit();

			if (toolkit != null && (image = toolkit.createImage(data)) != null) {
				needsConversion = true;
			}
			if (image != null) {
				break;
			}

		default:
			if ((image = decodeImage(type, data, 0)) != null) {
				needsConversion = true;
			}
			break;

		case 3: // '\003'
			imageDrawer = new MetafileRenderer(data);
			break;
		}
		return imageDrawer != null || image != null;
	}

  public boolean loadImage(String url) {

		Toolkit toolkit = findToolkit();

		if (toolkit == null) {
			return false;
		}
		// loadingString marks this call, so loadFromUrl, tried when the name gives no image, does
		// not call back here; the two methods try each other at most once.
		loadingString = true;
		image =	null;

		if (null != image) {
			needsConversion = true;
		}
		try {
			if ((image = toolkit.getImage(url)) != null) {
				needsConversion = true;
			}
		}
		catch (Exception e) {
			image = null;

			if (null != image) {
				needsConversion = true;
			}
		}
		if (image == null && !loadingUrl) {
			loadFromUrl(url);
		}
		loadingString = false;
		return image != null;
	}

  public boolean loadFromUrl(String s) {

		Toolkit toolkit = findToolkit();

		if (toolkit == null) {
			return false;
		}
		// Mirrors loadImage: a malformed URL or a toolkit failure leaves image null, and then
		// loadImage is tried unless this call came from it.
		loadingUrl = true;
		image = null;

		if (null != image) {
			needsConversion = true;
		}
		try {
			if ((image = toolkit.getImage(new URL(s))) != null) {
				needsConversion = true;
			}
		}
		catch (Exception exception) {
			image = null;

			if (null != image) {
				needsConversion = true;
			}
		}
		if (image == null && !loadingString) {
			loadImage(s);
		}
		loadingUrl = false;
		return image != null;
	}

	public void setDepth(int depth) {
		this.depth =	depth;
	}
}
