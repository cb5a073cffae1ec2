/*
 * Holds a chart's style values (offsets, gap, two scales, alpha and five flags); copy takes them
 * field by field from another ChartStyle, and reset restores the defaults.
 */
package com.grid.chart;

import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

public class ChartStyle extends Obj implements Marker {
   public int offsetX;
   public int offsetY;
   public int gap;
   public int scaleX;
   public int scaleY;
   public int alpha;
   public boolean hidden;
   public boolean locked;
   public boolean enabled;
   public boolean flipped;
   public boolean autoScale;
   /**
    * copy does not touch owner, so each style keeps the owner it was built with.
    */
   private ChartModel2 owner;

   /**
    * Until reset is called, every number is 0 and every flag is false.
    */
   public ChartStyle(ChartModel2 owner) {
      this.owner = owner;
   }

   public void copy(Obj obj, CopyInfo info) throws F1Exception {
      ChartStyle other = (ChartStyle)obj;
      this.offsetX = other.offsetX;
      this.offsetY = other.offsetY;
      this.gap = other.gap;
      this.scaleX = other.scaleX;
      this.scaleY = other.scaleY;
      this.alpha = other.alpha;
      this.hidden = other.hidden;
      this.locked = other.locked;
      this.enabled = other.enabled;
      this.flipped = other.flipped;
      this.autoScale = other.autoScale;
   }

   /**
    * Defaults: offsets of 20 and 15, a gap of 30, both scales and alpha at 100, and only enabled
    * and autoScale set to true.
    */
   void reset() {
      this.offsetX = 20;
      this.offsetY = 15;
      this.gap = 30;
      this.scaleX = 100;
      this.scaleY = 100;
      this.alpha = 100;
      this.hidden = false;
      this.locked = false;
      this.enabled = true;
      this.flipped = false;
      this.autoScale = true;
   }
}
