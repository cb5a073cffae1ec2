package com.f1j.spreadsheet;

import com.grid.chart.AbstractChartSeries;
import com.grid.chart.AutoScale;
import com.grid.chart.AxisScale;
import com.grid.chart.BarSeriesOptions;
import com.grid.chart.ChartElement;
import com.grid.chart.ChartFrame;
import com.grid.chart.ChartModel2;
import com.grid.chart.ChartPlot;
import com.grid.chart.ChartSeries;
import com.grid.chart.ChartStyle;
import com.grid.chart.ChartStyle2;
import com.grid.chart.CountScale;
import com.grid.chart.DataLabelImpl;
import com.grid.chart.DataLabels;
import com.grid.chart.FormattableBase;
import com.grid.chart.ItemList;
import com.grid.chart.MarkerProperties;
import com.grid.chart.SeriesPoint;
import com.grid.chart.TimeAxisScale;
import com.grid.chart.TrendLine;
import com.f1j.paint.AlignUtil;
import com.f1j.paint.Brush;
import com.f1j.paint.Pen;
import com.f1j.paint.Rect;
import com.zenvarix.util.DateTime;
import com.zenvarix.util.FormatOptions;

/**
 * Writes a chart as the chart records that ChartRecordLoader reads back, in its order and nested
 * in begin (4147) and end (4148) records: an embedded chart's print settings, the chart frame
 * with the chart area and default text, each series with its formulas, name and formats, the
 * trend lines, the sheet and 3-D options, each axis group with its axes, axis titles, plot area,
 * chart groups, types and legend, then the chart title and the data labels, and record 10 for an
 * embedded chart.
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
      // An embedded chart's own print settings: margins, print size, centring and the page setup,
      // whose bits the loader reads (landscape and fit to page where clear).
      ChartStyle2 setup = super.chartModel.printSettings;
      if (!this.printing) {
         double[] margins = new double[] {setup.marginLeft, setup.marginRight, setup.marginTop, setup.marginBottom};
         for(int i = 0; i < 4; ++i) {
            // Records 38 to 41 are the left, right, top and bottom margins, so the array keeps
            // that order.
            out.startRecord((short)(38 + i));
            out.writeDouble(margins[i]);
            out.flushRecord();
         }

         int[] types = new int[] {51, 131, 132};
         int[] values = new int[] {setup.printSize, setup.centerHorizontally ? 1 : 0, setup.centerVertically ? 1 : 0};
         for(int i = 0; i < 3; ++i) {
            out.startRecord((short)types[i]);
            out.writeShort((short)values[i]);
            out.flushRecord();
         }

         out.startRecord((short)161);
         out.writeShort(setup.paperSize);
         out.writeShort(setup.zoomPercent);
         out.writeShort((short)setup.pagesTall);
         out.writeShort((short)setup.pagesWide);
         out.writeShort((short)setup.copies);
         // Bit 2 is set for portrait and bit 128 when not fitting to page; a landscape,
         // fit-to-page chart centred only horizontally gives 1.
         out.writeShort((short)((setup.centerHorizontally ? 1 : 0) | (setup.landscape ? 0 : 2) | (setup.usePrinterDefaults ? 4 : 0) | (setup.centerVertically ? 8 : 0) | (setup.fitToPage ? 0 : 128)));
         out.writeShort(setup.horizontalDpi);
         out.writeShort(setup.verticalDpi);
         out.writeDouble(setup.headerMargin);
         out.writeDouble(setup.footerMargin);
         out.writeShort(setup.startPageNumber);
         out.flushRecord();
      }

      // Chart frame: two skipped fixed-point fields, then the size in points as 16.16 fixed point;
      // the loader multiplies it by 20. Its frame holds the chart area's line and fill.
      Rect bounds = super.chartModel.getBounds();
      short chartType = super.chartModel.getChartType();
      boolean combination = chartType == 5;
      out.startRecord((short)4098);
      out.writeInt(0);
      out.writeInt(0);
      // The cast to long comes first because width times 65536 overflows an int once width passes
      // 32767; a width of 7200 gives 360 points, written as 23592960.
      out.writeInt((int)((long)bounds.width * 65536L / 20L));
      out.writeInt((int)((long)bounds.height * 65536L / 20L));
      out.flushRecord();
      // Opens the chart's block, which the end record after the data labels closes.
      this.record(4147);
      this.writeFrame(super.chartModel.titles);
      // The chart's own text (default text 2), whose font and colour the other texts follow.
      out.startRecord((short)4132);
      out.writeShort((short)2);
      out.flushRecord();
      this.writeText(super.chartModel.titles, 0, 0, null, 0, 0, -1);
      int count = super.chart.getSeriesCount();
      for(int i = 0; i < count; ++i) {
         GRChart.SeriesGroup group = super.chart.getSeries(i);
         if (group == null) {
            continue;
         }

         // A new series entry, its links (name, values, categories, sizes), its name when no
         // formula gives it, the series-mode format record that binds it with its line, fill,
         // explosion, marker, smoothing and 3-D shape, the points formatted apart, and the attach
         // record keyed by its axis group (and, in a combination chart, its series type).
         out.startRecord((short)4099);
         out.flushRecord();
         this.record(4147);
         // Slots 0 to 3 are name, values, categories and sizes, each written only when it has a
         // formula.
         for(int slot = 0; slot < 4; ++slot) {
            Formula formula = group.formulaAt(slot);
            if (formula != null) {
               this.writeLink(slot, formula, (FormatOptions)null);
            }
         }

         String name = group.getName();
         // A name formula in slot 0 already gives the name, and a default name is not stored.
         if (group.formulaAt(0) == null && name != null && !group.isNameDefault()) {
            this.writeName(name);
         }

         ChartSeries series = plotData.getSeries(i);
         // Opens the series format block that the end record after the 3-D shape closes.
         this.writeFormat(-1, i, i);
         this.writeLine(series.getPen(), false);
         this.writeFill(series.getBrush(), series.hidden);
         out.startRecord((short)4107);
         out.writeShort((short)plotData.seriesOffset);
         out.flushRecord();
         this.writeMarker(series.trendLine);
         out.startRecord((short)4189);
         out.writeShort((short)0);
         out.writeShort((short)(series.smooth ? 1 : 0));
         out.flushRecord();
         out.startRecord((short)4191);
         if (this.loaded) {
            // These streams take one byte each, 0 for the defaults (scale type 4, scale 100) and 1
            // otherwise; other streams take both values as shorts.
            out.writeByte((byte)(series.scaleType == 4 ? 0 : 1));
            out.writeByte((byte)(series.scale == 100 ? 0 : 1));
         } else {
            out.writeShort((short)series.scaleType);
            out.writeShort((short)series.scale);
         }

         out.flushRecord();
         this.record(4148);
         // Points formatted apart from their series: line, fill with invert, explosion, marker.
         for(int p = 0; p < series.getDataPointCount(); ++p) {
            SeriesPoint point = series.getPointAt(p);
            if (!point.isInherited()) {
               this.writeFormat(p, i, i);
               this.writeLine(point.textFormat.lineFormat, false);
               this.writeFill(point.textFormat.areaFormat, point.selected);
               out.startRecord((short)4107);
               out.writeShort((short)point.index);
               out.flushRecord();
               this.writeMarker(point.fillFormat);
               this.record(4148);
            }
         }

         out.startRecord((short)4165);
         // The key is the axis group times 4 plus the series type, e.g. group 1, type 2 gives 6;
         // it must match the chart group key written below or the loader cannot attach the series.
         out.writeShort((short)(series.axisGroup * 4 + (combination ? series.getSeriesType() : 0)));
         out.flushRecord();
         this.record(4148);
      }

      // Each trend line is a series entry of its own after the chart's series: its name unless
      // automatic, a format record on a series index past the chart's that carries its line, its
      // parent series counted from 1, then the fit.
      int index = count;
      for(int i = 0; i < count; ++i) {
         ChartSeries series = plotData.getSeries(i);
         for(int k = 0; k < series.getTrendLineCount(); ++k) {
            TrendLine trendLine = series.getTrendLineAt(k);
            out.startRecord((short)4099);
            out.flushRecord();
            this.record(4147);
            if (!trendLine.isAutomaticText()) {
               this.writeName(trendLine.getText());
            }

            // Arguments are evaluated left to right, so index and number get the same value and
            // index then moves on.
            this.writeFormat(-1, index, index++);
            this.writeLine(trendLine.fill, false);
            this.record(4148);
            out.startRecord((short)4170);
            out.writeShort((short)(i + 1));
            out.flushRecord();
            out.startRecord((short)4171);
            // Type -1 is written as type 0 with 1 in the next byte; type 4 writes its period there
            // and other types their order.
            out.writeByte((byte)(trendLine.type == -1 ? 0 : trendLine.type));
            out.writeByte((byte)(trendLine.type == -1 ? 1 : trendLine.type == 4 ? trendLine.period : trendLine.order));
            out.writeDouble(trendLine.interceptValue);
            out.writeByte((byte)(trendLine.displayEquation ? 1 : 0));
            out.writeByte((byte)(trendLine.displayRSquared ? 1 : 0));
            out.writeDouble(trendLine.forwardExtension);
            out.writeDouble(trendLine.backwardExtension);
            out.flushRecord();
            this.record(4148);
         }
      }

      // Sheet options: shown cells only, a plot placed by hand (the bit the loader reads for this
      // stream) and how blank cells plot.
      out.startRecord((short)4164);
      // Bit 2 plots shown cells only; a plot placed by hand sets bit 16 in biff8 streams and bit 8
      // in others.
      out.writeShort((short)((super.chart.plotVisibleOnly ? 2 : 0) | (super.chartModel.isAutomaticLayout() ? 0 : this.enabled ? 16 : 8)));
      out.writeShort(plotData.dataType);
      out.flushRecord();
      // A chart with automatic scaling writes no 3-D record.
      if (!plotData.isAutoScale()) {
         ChartStyle view = plotData.gridLines;
         out.startRecord((short)4154);
         out.writeShort((short)view.offsetX);
         out.writeShort((short)view.offsetY);
         out.writeShort((short)view.gap);
         out.writeShort((short)view.scaleX);
         out.writeShort((short)view.scaleY);
         out.writeShort((short)view.alpha);
         out.writeShort((short)((view.hidden ? 1 : 0) | (view.locked ? 2 : 0) | (view.enabled ? 4 : 0) | (view.flipped ? 32 : 0)));
         out.flushRecord();
      }

      // One axis group per value axis, each with its axes and their titles, then its chart groups;
      // the first also holds the plot's place, the category and series axes, the plot area and,
      // in its first chart group, the legend.
      int groups = plotData.getYAxisCount();
      ItemList legend = super.chartModel.legend;
      boolean legendShown = legend.isVisible();
      out.startRecord((short)4166);
      out.writeShort((short)groups);
      out.flushRecord();
      for(int g = 0; g < groups; ++g) {
         ChartPlot valueAxis = plotData.getSeriesGroup(g);
         // Every axis group is written with the same plot rectangle.
         Rect place = plotData.paintState;
         out.startRecord((short)4161);
         out.writeShort((short)g);
         out.writeInt(place.left);
         out.writeInt(place.top);
         out.writeInt(place.width);
         out.writeInt(place.height);
         out.flushRecord();
         this.record(4147);
         // Only the first axis group carries the hand-placed plot position.
         if (g == 0 && !super.chartModel.isAutomaticLayout()) {
            this.writePosition(plotData.layout, 0);
         }

         if (g == 0) {
            this.writeAxis(plotData.primaryAxis, 0);
         }

         this.writeAxis(valueAxis, 1);
         if (g == 0) {
            this.writeAxis(plotData.secondaryAxis, 2);
            // Titles link with 3 for the category axis, 7 for the series axis and 2 for each value
            // axis.
            this.writeText(plotData.primaryAxis.title, 0, 0, super.chart.categoryAxis, 3, 0, -1);
            this.writeText(plotData.secondaryAxis.title, 0, 0, super.chart.valueAxis, 7, 0, -1);
         }

         this.writeText(valueAxis.title, 0, 0, super.chart.getAuxSlot(g), 2, 0, -1);
         if (g == 0) {
            // Record 4149 marks the plot area, whose frame follows; only the first axis group has
            // one.
            this.record(4149);
            this.writeFrame(plotData.formatStore);
         }

         // The chart group, or in a combination chart one for each series type the group's series
         // have; the key is the one its series were attached with.
         for(int t = 0; t < 4; ++t) {
            // Outside a combination only type slot 0 is written; in a combination, slot t is
            // written when any series of this axis group has type t.
            boolean used = !combination && t == 0;
            for(int i = 0; i < count; ++i) {
               used |= combination && plotData.getSeries(i).axisGroup == g && plotData.getSeries(i).getSeriesType() == t;
            }

            if (!used) {
               continue;
            }

            out.startRecord((short)4116);
            out.writeZeros(16);
            out.writeShort((short)(plotData.hasTitle ? 1 : 0));
            // Same key as the attach record: axis group times 4 plus type slot.
            out.writeShort((short)(g * 4 + t));
            out.flushRecord();
            this.record(4147);
            // A combination writes each group with its slot number as the type, so it uses types 0
            // to 3 only.
            this.writeType(combination ? (short)t : chartType);
            // Drop, high-low, series and leader lines that are shown (the last only where the
            // loader reads it), then the up and down bars with their line and fill.
            FormattableBase[] lines = new FormattableBase[] {plotData.categoryFormat, plotData.legendFormat, plotData.seriesFormat, plotData.dataLabelFormat};
            // Types 4 and 11 stop after series lines, leaving out leader lines.
            for(int line = 0; line < (this.loaded ? 3 : 4); ++line) {
               if (lines[line].isVisible()) {
                  out.startRecord((short)4124);
                  out.writeShort((short)line);
                  out.flushRecord();
                  this.writeLine(lines[line].fill, false);
               }
            }

            // Up bars and down bars are written together, and only when the plot shows them.
            for(int bar = 0; plotData.visible && bar < 2; ++bar) {
               ChartElement bars = bar == 0 ? plotData.upBars : plotData.dropBars;
               out.startRecord((short)4157);
               out.writeShort((short)plotData.categoryCount);
               out.flushRecord();
               this.record(4147);
               this.writeLine(bars.lineFormat, false);
               this.writeFill(bars.areaFormat, false);
               this.record(4148);
            }

            if (legendShown) {
               // Cleared so the legend goes into the first chart group only.
               legendShown = false;
               ChartFrame frame = legend.fillFormat;
               out.startRecord((short)4117);
               out.writeInt(frame.left);
               out.writeInt(frame.top);
               out.writeInt(frame.width);
               out.writeInt(frame.height);
               out.writeByte((byte)legend.getPlacement());
               out.writeByte((byte)0);
               out.writeShort((short)(legend.active ? 16 : 0));
               out.flushRecord();
               this.record(4147);
               this.writeText(legend, 0, 0, null, 0, 0, -1);
               this.record(4148);
            }

            this.record(4148);
         }

         this.record(4148);
      }

      // The chart title, then each series' data labels: those of points that differ from their
      // series first, then the series' own (point -1), which the loader gives the other points.
      this.writeText(super.chartModel.title, 0, 0, super.chart.titleSlot, 1, 0, -1);
      for(int i = 0; i < count; ++i) {
         ChartSeries series = plotData.getSeries(i);
         // Counting down to -1 puts point labels before the series' own, as the loader expects.
         for(int p = series.getDataPointCount() - 1; p >= -1; --p) {
            DataLabelImpl label = p < 0 ? series.dataLabel : series.getPointAt(p).markerFormat;
            int type = label.labelType;
            // The series' own label is written only when its type is not 0; a point's when it
            // differs from its series or has its own text.
            if (p < 0 ? type != 0 : !label.isEqualTo(series.dataLabel) || !label.isAutomaticText()) {
               // Label types 0 to 4 map to flags 64, 4, 4096, 16384 and 2048; any other type gives
               // 8192.
               this.writeText(label, type == 0 ? 64 : type == 1 ? 4 : type == 2 ? 4096 : type == 3 ? 16384 : type == 4 ? 2048 : 8192, label.labelPosition, null, 4, i, p);
            }
         }
      }

      this.record(4148);
      // An embedded chart ends with its own record 10; a chart sheet's records end with the
      // sheet's, which BiffWriter writes.
      if (!this.printing) {
         this.record(10);
      }
   }

   /** A record with no body: begin (4147), end (4148) and the chart's end (10). */
   void record(int type) throws Exception {
      this.output.startRecord((short)type);
      this.output.flushRecord();
   }

   /**
    * A link record (4177) of a series slot or a text: its own number format, if it has one, and
    * its formula, if any.
    */
   void writeLink(int slot, Formula formula, FormatOptions format) throws Exception {
      BiffWriter out = this.output;
      out.startRecord((short)4177);
      out.writeByte((byte)slot);
      out.writeByte((byte)0);
      // With no format both fields are 0; otherwise the second is the format's index in the
      // workbook's value formats.
      out.writeShort((short)(format == null ? 0 : 1));
      out.writeShort((short)(format == null ? 0 : out.book.valueFormats.indexOf(format)));
      // Unicode streams store a formula index; others store the formula in place, with a zero
      // length when there is none.
      if (out.unicode) {
         out.writeFormulaIndex(formula);
      } else if (formula == null) {
         out.writeShort((short)0);
      } else {
         out.writeShort((short)out.writeFormula(formula, 0, 0, 0));
         out.writeMaxIndex();
      }

      out.flushRecord();
   }

   /** A series or text record (4109) with the text's length in one byte. */
   void writeName(String name) throws Exception {
      BiffWriter out = this.output;
      out.startRecord((short)4109);
      out.writeShort((short)0);
      // The length field is one byte, so the text is encoded to at most 255 characters.
      out.writeByte((byte)out.encodeString(name, 255));
      out.writeStringBody();
      out.flushRecord();
   }

   /** The format record (4102) of a point or a whole series (-1) and the begin of its block. */
   void writeFormat(int point, int index, int number) throws Exception {
      BiffWriter out = this.output;
      out.startRecord((short)4102);
      // -1 formats the whole series; 0 and up a single point.
      out.writeShort((short)point);
      out.writeShort((short)index);
      out.writeShort((short)number);
      out.writeShort((short)0);
      out.flushRecord();
      this.record(4147);
   }

   /** A frame record (4146), shadowed or not, with the element's line and fill in its block. */
   void writeFrame(ChartElement element) throws Exception {
      BiffWriter out = this.output;
      out.startRecord((short)4146);
      // Bit 4 marks a shadowed frame.
      out.writeShort((short)(element.fillShadow ? 4 : 0));
      out.writeShort((short)0);
      out.flushRecord();
      this.record(4147);
      this.writeLine(element.lineFormat, false);
      this.writeFill(element.areaFormat, false);
      this.record(4148);
   }

   /** A position record (4175): the mode (2 sizes by hand) and the frame's bounds. */
   void writePosition(Rect frame, int mode) throws Exception {
      BiffWriter out = this.output;
      out.startRecord((short)4175);
      out.writeShort((short)0);
      out.writeShort((short)mode);
      out.writeInt(frame.left);
      out.writeInt(frame.top);
      out.writeInt(frame.width);
      out.writeInt(frame.height);
      out.flushRecord();
   }

   /** The font record (4134) of a text: the index of its font in the workbook's font table. */
   void writeFont(DataLabels text) throws Exception {
      this.output.startRecord((short)4134);
      this.output.writeShort((short)text.getFont().getIndex());
      this.output.flushRecord();
   }

   /** An angle as the loader's normalizeAngle reads it back: 91 is 255, below 0 is 90 less it. */
   int angle(int rotation) {
      // A rotation of -45 gives 135; 0 to 90 are kept.
      return rotation == 91 ? 255 : rotation < 0 ? 90 - rotation : rotation;
   }

   /**
    * A text block: the text record (4133) with the label's alignment, colour, bounds, what it
    * shows (flags) and placement; its position when placed by hand (or sized, for the legend); its
    * frame; its own number format and a title's formula (4177); the text (4109) of a title without
    * one, or a label's own text; and the link (4135) to what it belongs to, with the series and
    * point (-1: all) of a data label. A title without formula or text is not written.
    */
   void writeText(DataLabels label, int flags, int placement, GRChart.SeriesValue text, int link, int seriesIndex, int point) throws Exception {
      BiffWriter out = this.output;
      // A title's own text is used only without a formula; a data label's only when it is not
      // automatic; otherwise nothing is written as plain text.
      String plain = text != null ? (text.hasFormula() ? null : text.getValueText()) : label instanceof DataLabelImpl && !((DataLabelImpl)label).isAutomaticText() ? ((DataLabelImpl)label).getText() : null;
      // Checked before any record, so a skipped title leaves no partial block.
      if (text != null && !text.hasFormula() && plain.length() == 0) {
         return;
      }

      AlignUtil align = label.textFormat;
      ChartFrame frame = label.fillFormat;
      out.startRecord((short)4133);
      out.writeByte((byte)AlignUtil.toHorizontalAlignment(align.getHAlignBits()));
      out.writeByte((byte)(align.getVAlignBits() + 1)); // the record counts 1 top to 4 justify, the text 0 to 3
      out.writeShort((short)0);
      this.writeRgb(label.getFontColorIndex());
      out.writeInt(frame.left);
      out.writeInt(frame.top);
      out.writeInt(frame.width);
      out.writeInt(frame.height);
      // The low three bits of the angle go into bits 8 to 10 above the flags.
      out.writeShort((short)(flags | (align.getAngle() & 7) << 8));
      if (this.enabled) {
         out.writeShort((short)label.getFontColorIndex());
         out.writeShort((short)placement);
         out.writeShort((short)this.angle(align.getRotation()));
      }

      out.flushRecord();
      this.record(4147);
      this.writeFont(label);
      // A position is written when the frame's colour or pattern is set; mode 2 when the pattern
      // is set, else 0.
      if (!frame.isColorAuto() || !frame.isPatternAuto()) {
         this.writePosition(frame, frame.isPatternAuto() ? 0 : 2);
      }

      this.writeFrame(label);
      // A link carries a title's formula or the label's own number format; a title without formula
      // gets a null formula here.
      if (text != null && text.hasFormula() || !label.valueFormatLinked) {
         this.writeLink(0, text != null ? text.formula : null, label.valueFormatLinked ? null : label.numberFormat);
      }

      if (plain != null) {
         this.writeName(plain);
      }

      out.startRecord((short)4135);
      out.writeShort((short)link);
      out.writeShort((short)seriesIndex);
      out.writeShort((short)point);
      out.flushRecord();
      this.record(4148);
   }

   /**
    * An axis block (4125, with the gap of a value axis where the loader reads it): its scale
    * (4127 for values; 4128, 2134 and 4194 for categories and dates), its ticks and label text
    * (4126), font (4134) and own number format (4174), then its line, which carries whether the
    * axis shows, and its major and minor gridlines (4129 with 4103).
    */
   void writeAxis(ChartPlot plot, int axisType) throws Exception {
      BiffWriter out = this.output;
      AbstractChartSeries scale = (AbstractChartSeries)plot.getScale();
      short kind = scale.getScaleType();
      out.startRecord((short)4125);
      out.writeShort((short)axisType);
      out.writeZeros(16);
      // Only a value axis carries the gap, and only in streams other than types 4 and 11; such a
      // plot is a BarSeriesOptions.
      if (axisType == 1 && !this.loaded) {
         out.writeShort((short)((BarSeriesOptions)plot).gapWidth);
         out.writeShort((short)(((BarSeriesOptions)plot).autoWidth ? 1 : 0));
      }

      out.flushRecord();
      this.record(4147);
      // Scale type 1 writes value bounds; every other type writes counts.
      if (kind == 1) {
         AxisScale values = (AxisScale)scale;
         out.startRecord((short)4127);
         out.writeDouble(values.min);
         out.writeDouble(values.max);
         out.writeDouble(values.majorStep);
         out.writeDouble(values.minorStep);
         out.writeDouble(scale.value);
         out.writeShort((short)((values.autoMin ? 1 : 0) | (values.autoMax ? 2 : 0) | (values.autoMajor ? 4 : 0) | (values.autoMinor ? 8 : 0) | (scale.active ? 16 : 0) | (values.logarithmic ? 32 : 0) | (scale.flagged ? 64 : 0) | (scale.selected ? 128 : 0)));
         out.flushRecord();
      } else {
         CountScale counts = (CountScale)scale;
         out.startRecord((short)4128);
         out.writeShort((short)scale.value);
         out.writeShort((short)counts.primaryCount);
         out.writeShort((short)counts.secondaryCount);
         // Only scale type 0 has the auto-size bit.
         out.writeShort((short)((kind == 0 && ((AutoScale)scale).autoSize ? 1 : 0) | (scale.selected ? 2 : 0) | (scale.flagged ? 4 : 0)));
         out.flushRecord();
         // Scale type 3 skips record 2134.
         if (kind != 3) {
            out.startRecord((short)2134);
            out.writeZeros(8);
            out.writeShort((short)(counts.countAuto ? 1 : 0));
            out.flushRecord();
         }

         if (kind == 2 && this.enabled) {
            // Types 4 and 11 keep the file's own units for days (0), months (1) and years (2).
            TimeAxisScale dates = (TimeAxisScale)scale;
            // Units 3, 5 and 7 become 0, 1 and 2 in these streams; any other unit passes
            // unchanged.
            short unit = !this.loaded ? dates.unit : dates.unit == 3 ? 0 : dates.unit == 5 ? 1 : dates.unit == 7 ? 2 : dates.unit;
            out.startRecord((short)4194);
            this.writeDate(dates.min, unit);
            this.writeDate(dates.max, unit);
            out.writeShort((short)dates.primaryCount);
            out.writeShort((short)0);
            out.writeShort((short)dates.secondaryCount);
            out.writeShort((short)0);
            out.writeShort(unit);
            // The crossing date is always counted in days (unit 0).
            this.writeDate(scale.value, (short)0);
            // Bit 16 is always set.
            out.writeShort((short)(16 | (dates.auto ? 32 : 0) | (scale.active ? 64 : 0)));
            if (!this.loaded) {
               out.writeInt(dates.flags);
            }

            out.flushRecord();
         }
      }

      DataLabels labels = plot.areaFormat;
      AlignUtil align = labels.textFormat;
      out.startRecord((short)4126);
      out.writeByte((byte)plot.majorTicks.orientation);
      out.writeByte((byte)plot.minorTicks.orientation);
      out.writeByte((byte)plot.majorTicks.mode);
      out.writeByte((byte)0);
      this.writeRgb(labels.getFontColorIndex());
      out.writeZeros(16);
      // The angle's low three bits go into bits 2 to 4, with 32 for automatic rotation.
      out.writeShort((short)((align.getAngle() & 7) << 2 | (align.isAutoRotation() ? 32 : 0)));
      if (this.enabled) {
         out.writeShort((short)labels.getFontColorIndex());
         out.writeShort((short)this.angle(align.getRotation()));
      }

      if (!this.loaded) {
         out.writeInt(plot.majorTicks.rotation);
         out.writeInt(plot.minorTicks.rotation);
      }

      out.flushRecord();
      this.writeFont(labels);
      if (!labels.valueFormatLinked) {
         out.startRecord((short)4174);
         out.writeShort((short)out.book.valueFormats.indexOf(labels.numberFormat));
         out.flushRecord();
      }

      FormattableBase[] lines = new FormattableBase[] {plot, plot.majorGridlines, plot.minorGridlines};
      for(int line = 0; line < 3; ++line) {
         out.startRecord((short)4129);
         out.writeShort((short)line);
         out.flushRecord();
         // Only the axis line carries whether the axis is shown.
         this.writeLine(lines[line].fill, line == 0 && plot.isVisible());
      }

      this.record(4148);
   }

   /**
    * A date of a time axis: a double, or in types 4 and 11 an unsigned short counted in the file's
    * unit, months (1) or years (2) from 1900 or else days, as the loader's convertDate reads it.
    */
   void writeDate(double value, short unit) throws Exception {
      if (!this.loaded) {
         this.output.writeDouble(value);
      } else {
         DateTime date = new DateTime();
         date.numberToDate(value, 0);
         // In months, year 1995 month 3 gives 95 * 12 + 3 - 1 = 1142; in years it gives 95;
         // otherwise the day number is truncated.
         this.output.writeShort((short)(unit == 1 ? (date.m_nYear - 1900) * 12 + date.m_nMonth - 1 : unit == 2 ? date.m_nYear - 1900 : (int)value));
      }
   }

   /**
    * The marker record (4105): colour and symbol colours (-1: none), style, automatic flag and,
    * in biff8, the indexes and size.
    */
   void writeMarker(MarkerProperties marker) throws Exception {
      BiffWriter out = this.output;
      out.startRecord((short)4105);
      this.writeRgb(marker.colorIndex);
      this.writeRgb(marker.symbolIndex);
      out.writeShort(marker.style);
      // Bit 1 is automatic, 16 no symbol colour, 32 no colour.
      out.writeShort((short)((marker.autoMarker ? 1 : 0) | (marker.symbolIndex == -1 ? 16 : 0) | (marker.colorIndex == -1 ? 32 : 0)));
      if (this.enabled) {
         out.writeShort((short)marker.colorIndex);
         out.writeShort((short)marker.symbolIndex);
         out.writeInt(marker.size);
      }

      out.flushRecord();
   }

   /** A colour as the loader's packed value: red, green and blue bytes, then one unused byte. */
   void writeRgb(int color) throws Exception {
      // The palette returns red, green and blue packed high to low; 0x336699 is written as 0x33,
      // 0x66, 0x99, 0.
      int rgb = this.palette.getColor(color);
      this.output.writeByte((byte)(rgb >> 16));
      this.output.writeByte((byte)(rgb >> 8));
      this.output.writeByte((byte)rgb);
      this.output.writeByte((byte)0);
   }

   /**
    * The line record (4103) of the format record before it; a line with automatic or default
    * colours is written as automatic, and an axis line says whether the axis shows. Types 4 and
    * 11 keep the file's own style and weight codes, which the loader maps back.
    */
   void writeLine(Pen pen, boolean shown) throws Exception {
      BiffWriter out = this.output;
      int style = pen.getStyle();
      int weight = pen.getWeight();
      if (this.loaded) {
         // Styles 4, 2, 5 and 9 become 1 to 4, styles 0 and 255 become 5, and all others 0.
         style = style == 4 ? 1 : style == 2 ? 2 : style == 5 ? 3 : style == 9 ? 4 : style == 0 || style == 255 ? 5 : 0;
         // Weight 0 or less becomes -1, 1 to 15 becomes 0, 16 to 30 becomes 1, more becomes 2;
         // e.g. 20 gives 1.
         weight = weight <= 0 ? -1 : weight <= 15 ? 0 : weight <= 30 ? 1 : 2;
      }

      out.startRecord((short)4103);
      this.writeRgb(pen.getColor());
      out.writeShort((short)style);
      out.writeShort((short)weight);
      // Bit 1 marks default colours and bit 4 a shown axis.
      out.writeShort((short)((pen.isDefaultColored() ? 1 : 0) | (shown ? 4 : 0)));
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
      // Bit 2 is the invert flag.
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
         // A doughnut writes at least 1 here, a pie 0.
         out.writeShort((short)(type == 7 ? Math.max(1, plotData.pointCount) : 0));
         if (this.enabled) {
            // Types 4 and 11 never set the reversed bit.
            out.writeShort((short)(!this.loaded && plotData.reversed ? 4 : 0));
         }
         break;
      case 8:
      case 9:
         out.startRecord((short)4123);
         // Outside biff8 the scatter record has no body.
         if (this.enabled) {
            out.writeShort((short)plotData.maxSeries);
            out.writeShort((short)0);
            out.writeShort((short)(type == 9 ? 1 : 0));
         }
         break;
      // Columns, bars and every type not listed above, combination (5) included, land here.
      default:
         out.startRecord((short)4119);
         out.writeShort((short)plotData.seriesCount);
         out.writeShort((short)plotData.categoryCount);
         // Bars set bit 1, which tells them from columns.
         out.writeShort((short)((type == 4 ? 1 : 0) | (plotData.smooth ? 2 : 0) | (plotData.hasLegend ? 4 : 0)));
         break;
      }

      out.flushRecord();
   }
}
