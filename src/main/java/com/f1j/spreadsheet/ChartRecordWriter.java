package com.f1j.spreadsheet;

import com.grid.chart.ChartModel2;
import com.grid.chart.ChartSeries;
import com.f1j.paint.Brush;
import com.f1j.paint.Pen;
import com.f1j.paint.Rect;

/**
 * Writes a chart as the chart records that ChartRecordLoader reads back: the chart frame, each
 * series with its formulas, name, line and fill, the chart group and the chart type record, then
 * record 10 for an embedded chart.
 * The layout of each record follows the loader's, including the fields it reads only when the
 * stream is biff8 (enabled) or of type 4 or 11 (loaded).
 */
class ChartRecordWriter extends ChartRenderState {
   BiffWriter output;

   ChartRecordWriter(GRChart chart, BiffWriter output, boolean printing) {
      super(chart, printing);
      this.output = output;
      this.enabled = output.biff8;
      this.loaded = output.version == 4 || output.version == 11;
   }

   void write() throws Exception {
      BiffWriter out = this.output;
      ChartModel2 plotData = super.series;
      // The compact layout of the native format keeps only the low byte of a record type, which
      // the chart records share with sheet records, so there a chart sheet keeps no records (an
      // embedded chart's are written with full headers: GRChart.writeHeader).
      if (out.nativeFormat) {
         return;
      }

      // Chart frame: two skipped fixed-point fields, then the size in points as 16.16 fixed point;
      // the loader multiplies it by 20.
      Rect bounds = super.chartModel.getBounds();
      out.startRecord((short)4098);
      out.writeInt(0);
      out.writeInt(0);
      out.writeInt((int)((long)bounds.width * 65536L / 20L));
      out.writeInt((int)((long)bounds.height * 65536L / 20L));
      out.flushRecord();

      int count = super.chart.getSeriesCount();
      for(int i = 0; i < count; ++i) {
         GRChart.SeriesGroup group = super.chart.getSeries(i);
         if (group == null) {
            continue;
         }

         // A new series entry, its links (name, values, categories, sizes), its name when no
         // formula gives it, the series-mode format record that binds it, and the attach record.
         out.startRecord((short)4099);
         out.flushRecord();
         for(int slot = 0; slot < 4; ++slot) {
            Formula formula = group.formulaAt(slot);
            if (formula != null) {
               out.startRecord((short)4177);
               out.writeByte((byte)slot);
               out.writeByte((byte)0);
               out.writeShort((short)0);
               out.writeShort((short)0);
               if (out.unicode) {
                  out.writeFormulaIndex(formula);
               } else {
                  out.writeShort((short)out.writeFormula(formula, 0, 0, 0));
                  out.writeMaxIndex();
               }

               out.flushRecord();
            }
         }

         String name = group.getName();
         if (group.formulaAt(0) == null && name != null && !group.isNameDefault()) {
            out.startRecord((short)4109);
            out.writeShort((short)0);
            out.writeByte((byte)out.encodeString(name, 255));
            out.writeStringBody();
            out.flushRecord();
         }

         out.startRecord((short)4102);
         out.writeShort((short)-1);
         out.writeShort((short)i);
         out.writeShort((short)i);
         out.writeShort((short)0);
         out.flushRecord();
         ChartSeries series = plotData.getSeries(i);
         this.writeLine(series.getPen());
         this.writeFill(series.getBrush(), series.flagged);
         out.startRecord((short)4165);
         out.writeShort((short)0);
         out.flushRecord();
      }

      // Chart group with format index 0, which the attached entries were given as their key.
      out.startRecord((short)4116);
      out.writeZeros(16);
      out.writeShort((short)(plotData.hasTitle ? 1 : 0));
      out.writeShort((short)0);
      out.flushRecord();
      this.writeType(super.chartModel.getChartType());
      // An embedded chart ends with its own record 10; a chart sheet's records end with the
      // sheet's, which BiffWriter writes.
      if (!this.printing) {
         out.startRecord((short)10);
         out.flushRecord();
      }
   }

   /** A colour as the loader's packed value: red, green and blue bytes, then one unused byte. */
   void writeRgb(int color) throws Exception {
      int rgb = this.palette.getColor(color);
      this.output.writeByte((byte)(rgb >> 16));
      this.output.writeByte((byte)(rgb >> 8));
      this.output.writeByte((byte)rgb);
      this.output.writeByte((byte)0);
   }

   /**
    * The line record (4103) of the format record before it; a line with automatic or default
    * colours is written as automatic. Types 4 and 11 keep the file's own style and weight codes,
    * which the loader maps back.
    */
   void writeLine(Pen pen) throws Exception {
      BiffWriter out = this.output;
      int style = pen.getStyle();
      int weight = pen.getWeight();
      if (this.loaded) {
         style = style == 4 ? 1 : style == 2 ? 2 : style == 5 ? 3 : style == 9 ? 4 : style == 0 || style == 255 ? 5 : 0;
         weight = weight <= 0 ? -1 : weight <= 15 ? 0 : weight <= 30 ? 1 : 2;
      }

      out.startRecord((short)4103);
      this.writeRgb(pen.getColor());
      out.writeShort((short)style);
      out.writeShort((short)weight);
      out.writeShort((short)(pen.isDefaultColored() ? 1 : 0));
      if (this.enabled) {
         out.writeShort((short)pen.getColor());
      }

      out.flushRecord();
   }

   /**
    * The fill record (4106) of the format record before it, with the invert flag; a fill with
    * automatic or default colours is written as automatic.
    */
   void writeFill(Brush brush, boolean invert) throws Exception {
      BiffWriter out = this.output;
      out.startRecord((short)4106);
      this.writeRgb(brush.getForeColor());
      this.writeRgb(brush.getBackColor());
      out.writeShort((short)brush.getPattern());
      out.writeShort((short)((brush.isDefaultColored() ? 1 : 0) | (invert ? 2 : 0)));
      if (this.enabled) {
         out.writeShort((short)brush.getForeColor());
         out.writeShort((short)brush.getBackColor());
      }

      out.flushRecord();
   }

   /**
    * The chart type record: 4119 columns (0) and bars (4), 4120 lines (1), 4122 areas (2, 3),
    * 4121 pies (6) and doughnuts (7), 4123 scatter (8) and bubbles (9). Other types are written
    * as columns.
    */
   void writeType(short type) throws Exception {
      BiffWriter out = this.output;
      ChartModel2 plotData = super.series;
      switch(type) {
      case 1:
         out.startRecord((short)4120);
         out.writeShort((short)((plotData.smooth ? 1 : 0) | (plotData.hasLegend ? 2 : 0)));
         break;
      case 2:
      case 3:
         out.startRecord((short)4122);
         out.writeShort((short)((plotData.smooth ? 1 : 0) | (plotData.hasLegend ? 2 : 0)));
         if (!this.loaded) {
            out.writeShort(type);
         }
         break;
      case 6:
      case 7:
         out.startRecord((short)4121);
         out.writeShort((short)plotData.pointTotal);
         out.writeShort((short)(type == 7 ? Math.max(1, plotData.pointCount) : 0));
         if (this.enabled) {
            out.writeShort((short)(!this.loaded && plotData.reversed ? 4 : 0));
         }
         break;
      case 8:
      case 9:
         out.startRecord((short)4123);
         if (this.enabled) {
            out.writeShort((short)plotData.maxSeries);
            out.writeShort((short)0);
            out.writeShort((short)(type == 9 ? 1 : 0));
         }
         break;
      default:
         out.startRecord((short)4119);
         out.writeShort((short)plotData.seriesCount);
         out.writeShort((short)plotData.categoryCount);
         out.writeShort((short)((type == 4 ? 1 : 0) | (plotData.smooth ? 2 : 0) | (plotData.hasLegend ? 4 : 0)));
         break;
      }

      out.flushRecord();
   }
}
