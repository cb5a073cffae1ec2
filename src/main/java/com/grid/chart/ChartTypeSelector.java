/*
 * Axis of type 0 with index 0 whose scale starts as kind 0. It accepts scale kinds 0 and 2 only,
 * and none at all on special chart types, and it is updatable only while its owner is unlocked.
 */
package com.grid.chart;

import com.zenvarix.util.F1Exception;

public class ChartTypeSelector extends ChartPlot {
   ChartTypeSelector(ChartModel2 model) {
      super(model);
   }

   /**
    * An existing kind 0 scale is kept; any other kind, or null during construction, is replaced
    * with a new AutoScale.
    */
   public void resetChartType() {
      if (this.typeState == null || !this.isTypeNone()) {
         this.typeState = new AutoScale(this);
      }
   }

   public int getAxisIndex() {
      return 0;
   }

   public short getAxisType() {
      return 0;
   }

   public boolean isUpdatable() {
      return this.owner.isLocked() ? false : true;
   }

   public void setScaleType(short type) throws F1Exception {
      if (this.getChartModel().isSpecialType()) {
         throw new F1Exception((short)37);
      } else if (type != 0 && type != 2) {
         // only scale kinds 0 and 2 are accepted here
         throw new F1Exception((short)2);
      } else {
         // After a real switch, the bounds are recomputed and the owner's group boxes updated
         // before the 2051 change is fired.
         if (this.typeState.getScaleType() != type) {
            this.setScaleKind(type);
            this.typeState.updateBounds();
            this.owner.updateGroupBoxes();
            this.markDirty(true);
         }
      }
   }

   /**
    * Special chart types force kind 1; otherwise kind 1 falls back to 0, and kinds 0, 2 and 3 stay
    * as they are.
    */
   void applyDefaultType() {
      if (this.getChartModel().isSpecialType()) {
         this.setScaleKind((short)1);
      } else if (this.isTypeOne()) {
         this.setScaleKind((short)0);
      }
   }
}
