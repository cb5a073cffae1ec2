/*
 * Opens the help window. The first instance loads a JavaHelp help set by name, wraps it in a help
 * component inside one static frame that every later instance shares, and shows that frame; later
 * instances only show it again. A failure while loading the help set or building its component is
 * reported through the designer and leaves the frame null, so a later instance tries again.
 * Closing the window stores its bounds in the designer settings and hides it instead of disposing
 * it.
 */
package com.f1j.swing.designer;

import com.f1j.stdgui.Resources;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JFrame;

class HelpFrame extends WindowAdapter {
  private Designer designer;
  private Resources resources;
  /**
   * Shared by all instances; it stays null until the help component has been built.
   */
  private static JFrame frame = null;

  HelpFrame(String helpSetName, Designer designer) {
    this.designer = designer;
    this.resources = Resources.getResources(this.designer.getGroup());
    if (frame == null) {
      JComponent helpComponent = null;

      try {
        helpComponent = this.createHelpComponent(this.loadHelpSet(helpSetName));
        frame = new JFrame(this.resources.getString(199));
        frame.setBounds(Designer.getSettings().getHelpBounds());
        frame.setForeground(Color.black);
        frame.setBackground(Color.lightGray);
        frame.addWindowListener(this);
        frame.getContentPane().add(helpComponent);
      } catch (Throwable e) {
        this.designer.showMessage(e.getLocalizedMessage());
      }
    }

    if (frame != null) {
      frame.setVisible(true);
    }

  }

  // JavaHelp is reached through reflection so that it stays optional at runtime
  private Object loadHelpSet(String helpSetName) throws Throwable {
    Object helpSet = null;
    Class helpSetClass;

    try {
      helpSetClass = Class.forName("javax.help.HelpSet");
    } catch (Throwable e) {
      // A missing JavaHelp class becomes a resource message, which the constructor shows.
      throw new Throwable(this.resources.getString(200));
    }

    ClassLoader classLoader = this.getClass().getClassLoader();
    Class[] types = new Class[2];
    types[0] = ClassLoader.class;
    types[1] = String.class;
    Method findHelpSet = helpSetClass.getMethod("findHelpSet", types);
    Object[] args = new Object[]{classLoader, helpSetName};
    // findHelpSet is static, so invoke ignores the class object passed as its target.
    URL url = (URL)findHelpSet.invoke(helpSetClass, args);
    if (url == null) {
      // A null URL means that this class loader found no help set of that name.
      throw new Throwable(this.resources.getString(201));
    } else {
      if (url != null) {
        types[0] = ClassLoader.class;
        types[1] = URL.class;
        Constructor constructor = helpSetClass.getConstructor(types);
        if (constructor != null) {
          args = new Object[]{classLoader, url};
          helpSet = constructor.newInstance(args);
        }
      }

      return helpSet;
    }
  }

  private JComponent createHelpComponent(Object helpSet) throws Throwable {
    Class helpClass = null;
    Object help = null;
    helpClass = Class.forName("javax.help.JHelp");
    Class[] types = new Class[]{Class.forName("javax.help.HelpSet")};
    Constructor constructor = helpClass.getConstructor(types);
    if (constructor != null) {
      Object[] args = new Object[]{helpSet};
      help = constructor.newInstance(args);
    }

    // The cast relies on JHelp being a JComponent.
    return (JComponent)help;
  }

  public void windowClosing(WindowEvent e) {
    Rectangle bounds = new Rectangle();
    bounds.setBounds(frame.getBounds());
    Designer.getSettings().setHelpBounds(bounds);
    frame.setVisible(false);
  }
}
