/*
 * Blocks the calling thread until AWT has prepared an image, then returns it, or null if loading
 * aborted or failed. loadImage asks a private Panel to prepare the image and waits on this
 * object's monitor. imageUpdate is called on another thread and notifies the waiting thread when
 * all bits or a frame have arrived, or when loading failed.
 */
package com.f1j.awt;

import java.awt.image.ImageObserver;

/** 
 * Waits until a java.awt.Image has been prepared, using a
 * java.awt.Panel to prepare it.
 * 
 * @see java.awt.Image
 * @see java.awt.Component
 *
 * @hidden
 */
class ImageLoader2
    implements java.awt.image.ImageObserver
{
    private transient java.awt.Image image;
    private transient java.awt.Component observerComponent =
        new java.awt.Panel();
	
    synchronized java.awt.Image loadImage(java.awt.Image toload)
    {
        image = toload;
	    
        // prepareImage returns true when the image is already fully prepared, so no wait is
        // needed.
        if(!observerComponent.prepareImage(toload, this))
        {
            if(image != null)
            {
                try
                {
                    // wait releases the monitor so imageUpdate can run; zero means no timeout.
                    this.wait(0L);
                }
                catch(Throwable e)
                {			
					e.printStackTrace();
                }
            }
        }

        return image;
    }
	
    // wakes the loader once the image is complete, or has failed
    public synchronized boolean imageUpdate(java.awt.Image img,
                                            int infoflags,
                                            int x,
                                            int y,
                                            int width,
                                            int height)
    {

        // An update for a different image also wakes the loader; returning false stops further
        // updates.
        if(((infoflags & (java.awt.image.ImageObserver.FRAMEBITS
                          | java.awt.image.ImageObserver.ALLBITS)) != 0)
           || (image != img))
        {
            this.notify();
            return false;
        }

        if((infoflags & (java.awt.image.ImageObserver.ABORT
                         | java.awt.image.ImageObserver.ERROR)) != 0)
        {
            // Clearing image makes loadImage return null for a failed load.
            image = null;
            this.notify();
            return false;
        }

        // Returning true asks AWT to keep sending updates while the image is still partial.
        return true;
    }
}
