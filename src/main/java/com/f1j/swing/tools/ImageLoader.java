/*
 * Loads images synchronously. waitForImage starts preparing an image on a hidden AWT Panel, with
 * the shared instance as its observer, and blocks on that instance's monitor until imageUpdate
 * reports that the image is complete or has failed. Because both methods are synchronized on the
 * one instance, loads run one at a time. The static helpers build icons, and grayed disabled
 * icons, from the result.
 */
package com.f1j.swing.tools;

import com.zenvarix.util.Obj;
import com.zenvarix.util.RscBase;

import java.awt.Component;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

import javax.swing.AbstractButton;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ImageLoader extends Obj implements ImageObserver {
	private static ImageLoader instance = new ImageLoader();
	/**
	 * The image being awaited; imageUpdate nulls it on error, so a failed load returns null.
	 */
	private Image pendingImage;
	private Component tracker = new Panel();

	private synchronized Image waitForImage(Image g) {
		pendingImage = g;
		try {
			// A true result means the image is already complete, so there is nothing to wait for.
			if (tracker.prepareImage(g, this)) {
				return pendingImage;
			}
			try {
				// Waits with no timeout; wait releases the monitor so that imageUpdate can enter,
				// and an interrupt is swallowed.
				wait(0L);
			} catch (Throwable ignored) {
			}
			return pendingImage;
		} finally {
			pendingImage = null;
		}
	}

	public static Image loadImage(RscBase resources, int name) {
		byte[] data = resources.getRawBytesResource(name);
		if (data==null) return null;
		return instance.waitForImage(Toolkit.getDefaultToolkit().createImage(data));
	}

	public static ImageIcon getIcon(RscBase base, int name) {
		byte[] data = base.getRawBytesResource(name);
		if (data==null) return null;
		return createImageIcon(data);
	}

	public static ImageIcon createImageIcon(byte[] data) {
		Image image = instance.waitForImage(Toolkit.getDefaultToolkit().createImage(data));
		return image!=null? new ImageIcon(image): null;
	}

	public synchronized boolean imageUpdate(Image g, int infoflags, int z, int z2, int z3, int z4) {
		// Callbacks for any other image return false, which stops further updates for it.
		if (g!=pendingImage) return false;
		if ((infoflags&ImageObserver.ALLBITS)!=0) {
			notify();
			return false;
		} else if ((infoflags&(ImageObserver.ERROR|ImageObserver.ABORT))!=0) {
			pendingImage = null;
			notify();
			return false;
		}
		// Returning true asks for more updates while the image is still partly loaded.
		return true;
	}

	public static Icon createDisabledIcon(AbstractButton button) {
		return new ImageIcon(instance.waitForImage(GrayFilter.createDisabledImage(((ImageIcon) button.getIcon()).getImage())));
	}

	public static Icon createSelectedDisabledIcon(AbstractButton button) {
		Object tmp = button.getSelectedIcon();
		if (tmp!=null)
			return new ImageIcon(instance.waitForImage(GrayFilter.createDisabledImage(((ImageIcon) tmp).getImage())));
		return button.getDisabledIcon();
	}
}
