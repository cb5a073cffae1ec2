package com.grid.mvc;

import com.f1j.paint.Rect;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.RscBase;
import com.zenvarix.util.BaseFormat;

/**
 * This class is a MouseAction for the tab strip control.  The action
 * navigates between a set of folder tabs.  In addition this class
 * manages actions such as renaming a given tab or dragging the split
 * ratio of the tab strip control.
 */


class TabStripAction extends MouseAction
{
//	DATA MEMBERS
   TabStripView strip;
   int tabIndex;
   int startX;
   //	True while the split ratio of the tab strip is being dragged.
   boolean dragging;

   //	CLASS API
   TabStripAction(TabStripController controller) {
      // Type 3 marks the action as a split drag; hitTest resets it to 0 for tab clicks.
      super(controller, (short)3, false);
      strip = (TabStripView)controller.getView();
   }
   //	PUBLIC API
   public boolean start() {
      // The rename prompt repeats until the text is accepted or the user cancels; a rejected name
      // shows the error and asks again.
      while(true) {
         if (dragging) {
            return true;
         }
         BaseFormat bf = new BaseFormat();
         strip.getTabText(tabIndex, bf);
         RscBase rsc = Resources.getResources(strip.getGroup(),
            strip.getAdapter().getUILocale());
         // The dialog is one row of up to 40 characters, with -1, -1 passed in place of a
         // position.
         String name = strip.getAdapter().editText(rsc.getString(0),
            bf.toString(), 1, 40, -1, -1);
         if (name == null) {
            break;
         }
         try {
            strip.setTabText(tabIndex, name);
         }
         catch(F1Exception e) {
            strip.showError(e);
            continue;
         }
         break;
      }
      return true;
   }
   public boolean finish() {
      if (!dragging) {
         // Shift selects the closed range between the clicked tab and the current tab in either
         // order, for example clicking tab 5 with current tab 2 selects tabs 2 to 5.
         if (isShiftDown()) {
            int i, k;
            i = strip.getCurrentTab();
            if (tabIndex > i) {
               k = tabIndex;
               tabIndex = i;
               i = k;
            }
            for (k = 0; k < strip.getTabCount(); ++k)
               strip.setTabSelected(k, k >= tabIndex && k <= i);
         }
         else if (isControlDown()) {
            strip.toggleTabSelected(tabIndex);
         }
         else {
            strip.setCurrentTab(tabIndex);
         }
      }
      else {
         // Remembers how far the mouse is from the splitter so the drag keeps that offset instead
         // of snapping the splitter to the cursor.
         startX = getMouseX() - strip.m_tabEndX;
         return true;
      }
      strip.setContext(0);
      return true;
   }
//	Mouse action is capable of performing a hit test.
   public boolean hitTest() {
      int x, y;
      x = getMouseX();
      y = getMouseY();
      dragging = false;
      super.type = 0;
      // The splitter hit zone runs from the right edge of the tab area up to splitterX, within the
      // tab area's rows.
      if (y >= strip.m_tabAreaRect.top && y < strip.m_tabAreaRect.top +
          strip.m_tabAreaRect.height && x >= strip.m_tabAreaRect.left +
          strip.m_tabAreaRect.width && x <= strip.m_tabEndX) {
         dragging = true;
         super.type = 3;
         return true;
      }
      else {
         int i;
         i = strip.tabAt(x, y);
         // tabIndex keeps its last value when the point is over no tab.
         if (i != -1) {
            tabIndex = i;
         }
         if (i == -1) {
            return false;
         }
         else {
            return true;
         }
      }
   }
   public boolean drag() {
      if (dragging) {
         int x, y;
         x = getMouseX();
         y = getMouseY();
         x -= startX;
         int w = strip.m_clientRect.width;
         // ratio in thousandths of the strip width
         x = (x * 1000 + w/2)/w;
         if (x < 0) x = 0;
         else if (x > 1000) x = 1000;
         // Layout is invalidated only when the ratio actually changes, which avoids relayout on
         // every pixel of motion.
         if (strip.m_tabRatio != x) {
            strip.setTabRatio(x);
            strip.invalidateLayout();
         }
      }
      return true;
   }
}
