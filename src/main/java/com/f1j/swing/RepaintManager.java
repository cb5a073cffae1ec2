package com.f1j.swing;

import java.awt.Frame;

import javax.swing.JComponent;

/**
 * A repaint manager that can hold back painting while a window is being assembled. Repaint
 * requests made while it is paused are dropped; resume repaints every frame once.
 */
public class RepaintManager extends javax.swing.RepaintManager {
  private boolean paused;

  /**
   * Makes a new instance the current repaint manager of the application.
   */
  public static void install() {
    // Replaces the repaint manager for every Swing component in the application.
    javax.swing.RepaintManager.setCurrentManager(new RepaintManager());
  }

  public synchronized void pause() {
    paused = true;
  }

  public void resume() {
    synchronized (this) {
      paused = false;
    }
    // Frames are repainted outside the lock, once the flag is clear, so regions dropped while
    // paused get painted.
    Frame[] frames = Frame.getFrames();
    for (int i = 0; i < frames.length; i++) {
      frames[i].repaint();
    }
  }

  public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
    // Only the flag is read under the lock; the inherited call runs without holding it.
    synchronized (this) {
      if (paused) {
        return;
      }
    }
    super.addDirtyRegion(c, x, y, w, h);
  }
}
