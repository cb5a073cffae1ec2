/*
 * Abstract base for a chart axis; each instance owns its title, area format, major and minor ticks
 * and gridlines, and a scale object held in typeState. The scale kind (0, 1, 2 or 3) is changed by
 * replacing typeState with a new scale object, and subclasses choose the starting kind through
 * resetChartType. Changes reach the owning engine through fireChanged, with flags 3 for general
 * changes and 1536 for axis changes, plus 2048 when the change is marked dirty. Five Axis
 * operations, including setScaleType, throw F1Exception code 37 here unless a subclass overrides
 * them.
 */
package com.grid.chart;

import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

public abstract class ChartPlot extends FormattableBase implements Axis {
   public ChartPlotTitle title;
   public DataLabels areaFormat;
   public AbstractChartSeries typeState;
   public TickSettings majorTicks;
   public TickSettings minorTicks;
   public AxisChartHelper majorGridlines;
   public AxisChartHelper minorGridlines;
   ChartModel2 owner;
   boolean selected;

   /**
    * resetChartType runs while typeState is still null and before the other parts or any subclass
    * field initializers exist, so an override may only set typeState.
    */
   ChartPlot(ChartModel2 owner) {
      this.owner = owner;
      this.resetChartType();
      // owner must already be assigned here, because the area format is built from the owner's
      // host engine.
      this.areaFormat = new DataLabels(this.owner.host);
      this.title = new ChartPlotTitle(this);
      this.majorTicks = new TickSettings(this);
      this.minorTicks = new TickSettings(this);
      this.majorGridlines = new AxisChartHelper(this);
      this.minorGridlines = new AxisChartHelper(this);
   }

   /**
    * obj must be a ChartPlot, and when the two scale kinds differ info must be a ChartCopyInfo
    * because of the cast below.
    */
   public void copy(Obj obj, CopyInfo info) throws F1Exception {
      ChartPlot other = (ChartPlot)obj;
      super.copyFrom(other);
      this.majorTicks.copyFrom(other.majorTicks);
      this.minorTicks.copyFrom(other.minorTicks);
      this.majorGridlines.copyFrom(other.majorGridlines);
      this.minorGridlines.copyFrom(other.minorGridlines);
      this.title.copyFrom(other.title);
      this.areaFormat.copyFrom(other.areaFormat);
      // a scale of another kind cannot be copied into, so it is cloned
      if (this.typeState.getScaleType() != other.typeState.getScaleType()) {
         ((ChartCopyInfo)info).axis = this;
         this.typeState = (AbstractChartSeries)other.typeState.clone(info);
      } else {
         this.typeState.copy(other.typeState, info);
      }

      this.selected = other.selected;
   }

   public abstract void resetChartType();

   public boolean isEnabled() {
      return this.owner.isAccelerationEnabled();
   }

   /**
    * Only the area format and the title are refreshed from their parent; the ticks and gridlines
    * keep their settings.
    */
   void clearFormats() {
      this.areaFormat.updateFromParent();
      this.title.updateFromParent();
   }

   public AutoScale getChartType() {
      return (AutoScale)this.typeState;
   }

   DefaultChartEngine getChartModel() {
      return this.owner.host;
   }

   DataSource getDataSource() {
      return this.getChartModel().getDataSource();
   }

   /**
    * The area format is written first, then the scale's last point as the sample value and the
    * scale's format at index 0, and finally the inherited settings.
    */
   void writeTo(SeriesFormat format) {
      this.areaFormat.applyTo(format);
      format.setValueFormatSampleValue(this.typeState.getLastPoint());
      format.applyFormat(this.typeState.getFormatOf(0));
      super.writeTo(format);
   }

   public abstract int getAxisIndex();

   public ChartFormatBufferHolder getAreaFormat() {
      return this.areaFormat;
   }

   public int getLengthRatio() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getWeight() {
      return 1;
   }

   /**
    * Example: with axis type 1 on an upright chart, true != false gives vertical; on a horizontal
    * chart, true != true gives false, and type 0 there gives false != true, which is vertical.
    */
   public boolean isVertical() {
      // horizontal bars have their category axis running up the plot
      return (this.getAxisType() == 1) != this.owner.isHorizontal();
   }

   public Formattable getMajorGrid() {
      return this.majorGridlines;
   }

   public TickSettingsView getMajorTicks() {
      return this.majorTicks;
   }

   public Formattable getMinorGrid() {
      return this.minorGridlines;
   }

   public TickSettingsView getMinorTicks() {
      return this.minorTicks;
   }

   public ChartPointSource getScale() {
      return this.typeState;
   }

   public CountScale getCountScale() {
      return (CountScale)this.typeState;
   }

   public TimeAxisScale getTimeScale() {
      return (TimeAxisScale)this.typeState;
   }

   public TextLabelSource getTitle() {
      return this.title;
   }

   public abstract short getAxisType();

   public AxisScale getAxisScale() {
      return (AxisScale)this.typeState;
   }

   /**
    * Restores the defaults: selected, fill visible, area format and title reset, gridlines reset,
    * major ticks set to orientation 3 with value 60, minor ticks to 0 with value 30, then a fresh
    * scale from resetChartType that reset2 initialises.
    */
   void setRed() {
      this.selected = true;
      super.fill.setVisible(true);
      this.areaFormat.reset(true, true);
      this.areaFormat.textFormat.setVisible(true);
      this.majorGridlines.setRed();
      this.minorGridlines.setRed();
      this.majorTicks.setOrientationAndRotation((short)3, 60);
      this.minorTicks.setOrientationAndRotation((short)0, 30);
      this.title.reset(true, true);
      this.resetChartType();
      this.typeState.reset2();
   }

   void onChanged() {
      this.markDirty(false);
   }

   /**
    * Example: markAxisDirty(true) sends 1536 | 2048 = 3584, and markDirty(false) sends 3.
    */
   void fireChanged(int flags, boolean dirty) {
      // the dirty state travels to the engine as bit 0x800
      if (dirty) {
         flags |= 2048;
      }

      this.getChartModel().fireAxisChanged(flags);
   }

   void markDirty(boolean dirty) {
      this.fireChanged(3, dirty);
   }

   void markAxisDirty(boolean dirty) {
      this.fireChanged(1536, dirty);
   }

   public boolean isTypeNone() {
      return this.typeState.getScaleType() != 0 ? false : true;
   }

   /**
    * Both conditions are needed: the selected flag and a filled fill.
    */
   public boolean isSelectedAndVisible() {
      return this.selected && super.fill.isFilled() ? true : false;
   }

   /**
    * True as soon as the major ticks have any label position other than 0.
    */
   public boolean isXAxisModeSet() {
      return this.majorTicks.getLabelPosition() == 0 ? false : true;
   }

   public boolean isTypeThree() {
      return this.typeState.getScaleType() != 3 ? false : true;
   }

   public boolean isAdjacentVisible() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public boolean isAvailable() {
      return true;
   }

   public boolean isTypeTwo() {
      return this.typeState.getScaleType() != 2 ? false : true;
   }

   public boolean isTypeOne() {
      return this.typeState.getScaleType() != 1 ? false : true;
   }

   public abstract boolean isUpdatable();

   /**
    * Padding before the first (false) or after the last (true) point of a time scale, as a
    * percentage of one step; no record or setting of a chart sets it, so it is 0.
    */
   double getPadding(boolean end) {
      return 0;
   }

   /**
    * Visibility is the selected flag alone; the fill is not consulted.
    */
   public boolean isVisible() {
      return this.selected;
   }

   void refreshFormats() {
      this.areaFormat.getFont().markUsed();
      this.title.getFont().markUsed();
   }

   /**
    * The area format reads its flags before the inherited fields are stored.
    */
   void storeIfSet(SeriesFormat format) {
      this.areaFormat.readFlags(format);
      super.storeIfSet(format);
   }

   public void setLengthRatio(int mask) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setScaleType(short type) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setAdjacentVisible(boolean show) throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * No-op when unchanged; selecting with a visible fill makes its line solid (style 1), and any
    * real change fires 3 | 2048 = 2051.
    */
   public void setVisible(boolean selected) {
      if (this.selected != selected) {
         this.selected = selected;
         if (selected && super.fill.isVisible()) {
            super.fill.setStyle(1);
         }

         this.markDirty(true);
      }
   }

   /**
    * Does nothing for a plain plot; a subclass may switch the scale kind to suit the chart type.
    */
   void applyDefaultType() {
   }

   /**
    * Fires no change and does not update bounds, so callers such as setScaleType do that work
    * afterwards.
    */
   public void setScaleKind(short type) {
      if (this.typeState.getScaleType() != type) {
         switch(type) {
         case 0:
            this.typeState = new AutoScale(this);
            break;
         case 1:
            this.typeState = new AxisScale(this);
            break;
         case 2:
            this.typeState = new TimeAxisScale(this);
         }

         // reset2 runs even when type is not 0, 1 or 2; in that case the old scale object stays in
         // place and only its state is reset.
         this.typeState.reset2();
      }

   }
}
