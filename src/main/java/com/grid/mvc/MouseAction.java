package com.grid.mvc;

import com.zenvarix.util.Obj;

/**
 * A MouseAction defines and carries out standard interactions between the
 * user and the application.
 */


public class MouseAction extends Obj
{
//	DATA MEMBERS
   protected short type;
   protected boolean tracking;
   protected boolean ready;

   protected Controller2 controller;

   /**
    * A tracking action starts ready, while a non-tracking one starts not ready.
    */
   public MouseAction(Controller2 controller, short type, boolean tracking) {
      this.controller = controller;
      this.type = type;
      this.tracking = tracking;
      this.ready = tracking;
   }
   //	PUBLIC API
   public boolean start() { return true; }
   public boolean finish() {
      //	Give the adapter the focus so that the view can receive keys.
      controller.adapter.requestFocus();
      getView().setContext(0);
      return true;
   }
   public Controller2 getController() { return controller; }
   public short getType() { return type; }
   public String getLabel() { return null; }
   public View getView() { return controller.getView(); }
   public int getMouseX() { return controller.adapter.getMouseX(); }
   public int getMouseY() { return controller.adapter.getMouseY(); }
   // are we over the expected view element
   public boolean hitTest() { return false; }
   //	Various states that can tested by a given concrete mouse action.
   //	These states are obtained from the controller.
   public boolean isClick() { return controller.adapter.isMouseClick(); }
   public boolean isControlDown() { return controller.adapter.isControlDown(); }
   //	These members return the boolean members of the mouse action
   //	that control motion tracking.
   public boolean isReady() { return ready; }
   public boolean isTracking() { return tracking; }
   public boolean isShiftDown() { return controller.adapter.isShiftDown(); }
   //	These methods drive mouse motion tracking.
   public boolean drag() { return true; }
   public void move(int x, int y) { }
   public void setType(short type) { this.type = type; }
   //	Shows the cursor of the given type over the view.
   public void setCursor(short cursor) { controller.setCursorShape(cursor); }
   public boolean isCancellable() { return true; }
   public boolean isBlocking() { return false; }
}
