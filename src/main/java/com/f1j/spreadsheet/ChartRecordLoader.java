/*
 * Reads the chart records of a sheet record stream one at a time and applies each one to the chart
 * model, series list and print settings inherited from ChartRenderState. read() is a single loop
 * over record types. Its local variables hold the current targets (pen, brush, marker, plot,
 * label, frame), so a later line, area or marker record formats whatever an earlier record
 * selected. Each series' formatting is collected in a SeriesEntry, which joins the entries list
 * when its closing record arrives; formats given for all series are then copied to the listed
 * entries with a matching key. The constructor's enabled and loaded flags decide which fields each
 * record carries.
 */
package com.f1j.spreadsheet;

import com.grid.chart.FormattableBase;
import com.grid.chart.ChartStyle;
import com.grid.chart.ChartPlot;
import com.grid.chart.DefaultChartEngine;
import com.grid.chart.DataLabels;
import com.grid.chart.ChartElement;
import com.grid.chart.ChartFrame;
import com.grid.chart.ItemList;
import com.grid.chart.AbstractChartSeries;
import com.grid.chart.BarSeriesOptions;
import com.grid.chart.MarkerProperties;
import com.grid.chart.ChartSeries;
import com.grid.chart.DataLabelImpl;
import com.grid.chart.SeriesPoint;
import com.grid.chart.AxisScale;
import com.grid.chart.AutoScale;
import com.grid.chart.CountScale;
import com.grid.chart.TimeAxisScale;
import com.grid.chart.TrendLine;
import com.grid.chart.ChartModel2;
import com.f1j.paint.Pen;
import com.f1j.paint.Brush;
import com.f1j.paint.PageSetup;
import com.f1j.paint.AlignUtil;
import com.zenvarix.util.DateTime;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

// Reads chart records from a sheet record stream into a chart.
class ChartRecordLoader extends ChartRenderState {
   /**
    * Source of every record; each read advances its recordPos within the current record's buffer.
    */
   SheetRecordReader input;
   /**
    * SeriesEntry objects in the order attach() added them; the type and all-series format loops
    * walk this list, so they reach only entries attached before the record that triggers them.
    */
   ObjArray entries;
   /**
    * Stays -1 until the first chart type record reaches applyTypeToEntries.
    */
   short chartType = -1;

   /**
    * enabled follows the stream's biff8 flag, and loaded is set only for stream versions 4 and 11;
    * both decide which record fields exist.
    */
   ChartRecordLoader(GRChart chart, SheetRecordReader input, boolean printing) {
      super(chart, printing);
      this.input = input;
      this.enabled = this.input.biff8;
      this.loaded = this.input.version == 4 || this.input.version == 11;
      // Starts empty, so a format given for all series before any entry is attached changes no
      // series.
      this.entries = new ObjArray();
   }

   /**
    * Sets the model type from the first type seen and remembers it; a later different type sets
    * the model to type 5, and a repeat of the remembered type leaves the model alone. For example,
    * types 1 then 1 keep model type 1, while 1 then 2 give type 5. Every attached entry whose
    * pointKey equals key then gets the type and axis group.
    */
   void applyTypeToEntries(short type, short key, short axisGroup) {
      if (this.chartType != type) {
         if (this.chartType == -1) {
            DefaultChartEngine model = super.chartModel;
            this.chartType = type;
            model.setType(type, false);
         } else {
            super.chartModel.setType((short)5, false);
         }
      }

      int count = this.entries.count;

      for(int i = 0; i < count; ++i) {
         this.entryAt(i).applyType(type, key, axisGroup);
      }

   }

   /**
    * Accepts only palette indexes 8 to 63 inclusive: 10 stays 10, while 7 or 64 give defaultValue.
    */
   int selectOrDefault(int value, int defaultValue) {
      return value < 8 || value > 63 ? defaultValue : value;
   }

   /**
    * Translates the line pattern field of record 4103, and only for stream versions 4 and 11: for
    * example 3 becomes 5 and 5 becomes 255. Values outside 0 to 8, and every value in other
    * versions, pass through unchanged.
    */
   int mapLegacyMarker(int value) {
      if (this.loaded) {
         switch(value) {
         case 0:
         case 6:
         case 7:
         case 8:
            return 1;
         case 1:
            return 4;
         case 2:
            return 2;
         case 3:
            return 5;
         case 4:
            return 9;
         case 5:
            return 255;
         }
      }

      return value;
   }

   /**
    * Translates the line weight field of record 4103 for versions 4 and 11: -1, 0, 1 and 2 become
    * 0, 15, 30 and 45; other values pass through unchanged.
    */
   int mapLegacyAngle(int value) {
      if (this.loaded) {
         switch(value) {
         case -1:
            return 0;
         case 0:
            return 15;
         case 1:
            return 30;
         case 2:
            return 45;
         }
      }

      return value;
   }

   /**
    * Turns a stored text angle into a rotation: 255 becomes 91, values 0 to 90 stay as they are,
    * and larger values turn negative, so 135 gives 90 - 135 = -45.
    */
   int normalizeAngle(int angle) {
      if (angle == 255) {
         return 91;
      } else {
         return angle > 90 ? 90 - angle : angle;
      }
   }

   /**
    * Maps the date axis base unit 0, 1 and 2 to 3, 5 and 7 for versions 4 and 11; it is used by
    * record 4194 after convertDate has read the raw unit.
    */
   short mapLegacyShort(short value) {
      if (this.loaded) {
         switch(value) {
         case 0:
            return 3;
         case 1:
            return 5;
         case 2:
            return 7;
         }
      }

      return value;
   }

   /**
    * For versions 4 and 11, converts a date axis bound stored as an offset into a date serial
    * number; other versions and units other than 1 and 2 return the value unchanged. Fractions are
    * cut off by the int casts.
    */
   double convertDate(double value, short unit) {
      if (this.loaded) {
         switch(unit) {
         // Unit 1 counts months from 1900: 25 gives 25 % 12 + 1 = 2 and 25 / 12 + 1900 = 1902, day
         // 1, and DateTime then yields that date's serial number.
         case 1:
            DateTime monthTime = new DateTime();
            monthTime.setDate((int)(value % 12.0D) + 1, 1, (int)(value / 12.0D) + 1900);
            monthTime.dateToNumber();
            value = monthTime.m_nNumber;
            break;
         // Unit 2 counts years from 1900: 3 gives January 1 of 1903.
         case 2:
            DateTime yearTime = new DateTime();
            yearTime.setDate(1, 1, (int)(value + 1900.0D));
            yearTime.dateToNumber();
            value = yearTime.m_nNumber;
         }
      }

      return value;
   }

   /**
    * Returns null for an index at or past count; a negative index reaches the array directly. The
    * loops in this class stay below count, so they always get an entry.
    */
   SeriesEntry entryAt(int index) {
      ObjArray list = this.entries;
      return index >= list.count ? null : (SeriesEntry)list.items[index];
   }

   /**
    * Matches on each entry's seriesIndex field, not its list position, and returns the first
    * match's series, or null when no attached entry has that index.
    */
   ChartSeries findSeries(int seriesIndex) {
      int count = this.entries.count;

      for(int i = 0; i < count; ++i) {
         SeriesEntry entry = this.entryAt(i);
         if (entry.seriesIndex == seriesIndex) {
            return entry.series;
         }
      }

      return null;
   }

   /**
    * Reads the int as an unsigned 32-bit fixed-point number with 16 fractional bits: 0x00018000
    * gives 1.5, and -1 gives just under 65536.
    */
   double unsignedToFraction(int value) {
      return (double)((long)value & 4294967295L) / 65536.0D;
   }

   /**
    * Loops until a record of type 10 arrives, or type 512 while printing; unknown record types are
    * skipped. Records rely on state left by earlier ones, so their order in the stream decides
    * which object each format record changes.
    */
   void read() throws Exception {
      // Created on the first 4198 record and reused for each later one.
      DrawingObject gelFrame = null;
      // Points that received their own label through a type 4 link; a later series-wide label
      // leaves them alone and then empties this list.
      ObjArray linkedPoints = new ObjArray();
      DataLabelImpl label = null;
      SeriesPoint point = null;
      ChartPlot plot = null;
      ChartElement frameTarget = null;
      ChartElement dropBar = null;
      DataLabels titleLabels = null;
      ItemList legend = null;
      Pen pen = null;
      MarkerProperties marker = null;
      ChartFrame frame = null;
      Brush brush = null;
      // The series being built, from its 4099 record until 4165 attaches it, or 4171 or 4187 drops
      // it.
      SeriesEntry entry = null;
      // Pending link source gathered from 4177 or 4109 while no entry is open; record 4135 uses
      // and clears both fields.
      Formula linkFormula = null;
      String linkText = null;
      // Key set by record 4116; the type records and the all-series formats affect only entries
      // whose pointKey equals it.
      short formatIndex = 0;
      // Axis group index set by record 4161; it picks the series group and is passed to each type
      // record.
      short axisIndex = 0;
      // The three modes are set by record 4102 and choose where the following pen, brush, marker
      // and label records go; at most one is true at a time.
      boolean pointMode = false;
      boolean seriesMode = false;
      boolean allSeriesMode = false;
      // Set by record 4164; when true, record 4161 for axis group 0 makes the plot layout the
      // frame that record 4175 positions.
      boolean frameFill = false;
      // Cleared by record 4132 and restored by 4148; while false, record 4133 builds no new label
      // and type 4 links change nothing.
      boolean attachedText = true;
      boolean autoText = false;
      // Set by record 4195 and cleared by 4148; while it is set, legend records are ignored.
      boolean inDataTable = false;

      while(true) {
         this.input.nextRecord();
         switch(this.input.recordType) {
         case 10:
            return;
         case 38:
            // The four margin records each store a double for one page margin.
            super.chartModel.printSettings.marginLeft = this.input.readDouble();
            break;
         case 39:
            super.chartModel.printSettings.marginRight = this.input.readDouble();
            break;
         case 40:
            super.chartModel.printSettings.marginTop = this.input.readDouble();
            break;
         case 41:
            super.chartModel.printSettings.marginBottom = this.input.readDouble();
            break;
         case 51:
            super.chartModel.printSettings.printSize = this.input.readShort();
            break;
         case 131:
            super.chartModel.printSettings.centerHorizontally = this.input.readBool();
            break;
         case 132:
            super.chartModel.printSettings.centerVertically = this.input.readBool();
            break;
         // Every field is read in record order, so the reader stays aligned even when the stored
         // values are then dropped. Pages tall and wide, copies and the header and footer margins
         // are kept in all cases; the rest only when bit 2 (usePrinterDefaults) is clear.
         case 161: {
            PageSetup setup = super.chartModel.printSettings;
            short paperSize = this.input.readShort();
            short scale = this.input.readShort();
            setup.pagesTall = this.input.readUShort();
            setup.pagesWide = this.input.readUShort();
            setup.copies = this.input.readUShort();
            int options = this.input.readUShort();
            short horizontalDpi = this.input.readShort();
            short verticalDpi = this.input.readShort();
            setup.headerMargin = this.input.readDouble();
            setup.footerMargin = this.input.readDouble();
            int pageNumber = this.input.readUShort();
            setup.usePrinterDefaults = (options & 4) != 0;
            if (!setup.usePrinterDefaults) {
               setup.paperSize = paperSize;
               setup.zoomPercent = scale;
               setup.centerHorizontally = (options & 1) != 0;
               // Bit 1 clear means landscape, and bit 7 clear means fit to page; for example
               // options 0 gives landscape, no centering and fit to page.
               setup.landscape = (options & 2) == 0;
               setup.centerVertically = (options & 8) != 0;
               setup.horizontalDpi = horizontalDpi;
               setup.verticalDpi = verticalDpi;
               setup.startPageNumber = (short)pageNumber;
               setup.fitToPage = (options & 128) == 0;
            }
            break;
         }
         case 512:
            // When loading for printing, reading stops at this record and leaves the rest of the
            // stream unread.
            if (this.printing) {
               return;
            }
            break;
         case 2134:
            // Only for a plot without a type, where the scale is cast to CountScale: four shorts
            // are skipped and bit 0 of the fifth sets automatic label counting.
            if (plot != null && plot.isTypeNone()) {
               this.input.readShort();
               this.input.readShort();
               this.input.readShort();
               this.input.readShort();
               boolean autoLabels = (this.input.readShort() & 1) != 0;
               ((CountScale)plot.getScale()).countAuto = autoLabels;
            }
            break;
         case 4098: {
            // The first two 16.16 values are read only to move past them; width and height are
            // multiplied by 20, so a width of 0x01000000 (256.0) gives 5120.
            this.unsignedToFraction(this.input.readInt());
            this.unsignedToFraction(this.input.readInt());
            double width = this.unsignedToFraction(this.input.readInt());
            double height = this.unsignedToFraction(this.input.readInt());
            super.chartModel.getBounds().setSize((int)(width * 20.0D), (int)(height * 20.0D));
            // The chart titles become the target of the next frame record, 4146.
            if (this.enabled || this.printing) {
               frameTarget = super.chartModel.titles;
            }
            break;
         }
         case 4099:
            // Each new entry gets its own chart series slot from its instance initializer, even if
            // the entry is later dropped.
            entry = new SeriesEntry();
            break;
         case 4102: {
            // All three modes are cleared first, so a seriesNumber of -3 with an entry open, or a
            // pointIndex below -1, leaves every mode off while pen, brush and marker keep their
            // earlier targets.
            allSeriesMode = false;
            seriesMode = false;
            pointMode = false;
            short pointIndex = this.input.readShort();
            short seriesIndex = this.input.readShort();
            short seriesNumber = this.input.readShort();
            this.input.readShort();
            if (seriesNumber == -3) {
               // With no entry open, -3 means formats for all series: fresh pen, brush and marker
               // objects collect the following records, which are then copied to the matching
               // entries.
               allSeriesMode = entry == null;
               if (allSeriesMode) {
                  pen = new Pen();
                  brush = new Brush();
                  marker = new MarkerProperties();
               }
            } else if (entry != null) {
               // Point selection reads entry.series, which a series record (pointIndex -1) sets,
               // so that record has to come first for the entry.
               if (pointIndex >= 0) {
                  pointMode = true;
                  point = entry.series.getPointAt(pointIndex);
                  pen = point.textFormat.lineFormat;
                  brush = point.textFormat.areaFormat;
                  marker = point.fillFormat;
               } else if (pointIndex == -1) {
                  seriesMode = true;
                  // The series is looked up by seriesNumber, while the separate seriesIndex is
                  // what findSeries and record 4170 match on later.
                  ChartSeries series = super.series.getSeries(seriesNumber);
                  entry.series = series;
                  entry.seriesIndex = seriesIndex;
                  pen = series.seriesFormat.lineFormat;
                  brush = series.seriesFormat.areaFormat;
                  marker = series.trendLine;
               }
            }
            break;
         }
         case 4103:
            if (pen != null) {
               // The four RGB bytes are always read so the fields after them line up; the RGB
               // value becomes the colour only in non-biff8 streams, by palette lookup.
               int rgb = this.readPackedInt();
               int pattern = this.mapLegacyMarker(this.input.readShort());
               int weight = this.mapLegacyAngle(this.input.readShort());
               short flags = this.input.readShort();
               int color;
               if (this.enabled) {
                  color = this.selectOrDefault(this.input.readShort(), 0);
               } else {
                  color = this.palette.findColor(rgb, -1);
               }

               // Bit 0 marks an automatic line; otherwise pattern, colour and weight are applied
               // explicitly.
               if ((flags & 1) != 0) {
                  // An automatic line keeps the colour it was saved with, its automatic colour
                  // (silver, 22, for the plot area's border), as a marker keeps its colours.
                  pen.setAuto(true);
                  pen.setColor(color);
               } else {
                  pen.set(pattern, color, weight, false);
                  pen.setDefaults(false);
               }

               // A point format only flags the entry so that the all-series pen skips it; a series
               // format is copied to the series and to every one of its points; an all-series pen
               // goes to each attached entry with the same key that has no line of its own.
               if (pointMode) {
                  entry.markPenSet();
               } else if (seriesMode) {
                  entry.setPen(pen);
               } else if (allSeriesMode) {
                  int count = this.entries.count;

                  for(int i = 0; i < count; ++i) {
                     this.entryAt(i).applyPen(pen, formatIndex);
                  }
               } else if (plot != null && ((FormattableBase)plot).fill == pen) {
                  plot.setVisible((flags & 4) != 0);
               }
            }
            break;
         case 4105:
            // Marker records apply only after a record has chosen a marker target.
            if (marker != null) {
               int foregroundRgb = this.readPackedInt();
               int backgroundRgb = this.readPackedInt();
               short markerType = this.input.readShort();
               short flags = this.input.readShort();
               // 100 is kept as the size when the record holds no size field, that is outside
               // biff8.
               int size = 100;
               int foreground;
               int background;
               if (this.enabled) {
                  foreground = this.selectOrDefault(this.input.readShort(), 0);
                  background = this.selectOrDefault(this.input.readShort(), 1);
                  size = this.input.readInt();
               } else {
                  foreground = this.palette.findColor(foregroundRgb, -1);
                  background = this.palette.findColor(backgroundRgb, -1);
               }

               // Bit 4 removes the background colour and bit 5 the foreground colour by setting
               // them to -1; bit 0 is passed as the automatic flag.
               if ((flags & 16) != 0) {
                  background = -1;
               }

               if ((flags & 32) != 0) {
                  foreground = -1;
               }

               marker.set(foreground, background, size, markerType, (flags & 1) != 0);
               if (pointMode) {
                  entry.markMarkerSet();
               } else if (seriesMode) {
                  entry.setMarker(marker);
               } else if (allSeriesMode) {
                  int count = this.entries.count;

                  for(int i = 0; i < count; ++i) {
                     this.entryAt(i).applyMarker(marker, formatIndex);
                  }
               }
            }
            break;
         case 4106:
            if (brush != null) {
               int foregroundRgb = this.readPackedInt();
               int backgroundRgb = this.readPackedInt();
               short pattern = this.input.readShort();
               short flags = this.input.readShort();
               // Bit 0 marks an automatic fill; bit 1 is the invert flag, stored on the point or
               // series below.
               boolean auto = (flags & 1) != 0;
               boolean invert = (flags & 2) != 0;
               int foreground;
               int background;
               if (this.enabled) {
                  foreground = this.selectOrDefault(this.input.readShort(), 1);
                  background = this.selectOrDefault(this.input.readShort(), 0);
                  // Pattern 89 in a biff8 stream of another version carries a picture name, whose
                  // length is a 16-bit value in biff8 and a byte otherwise.
                  if (!this.loaded && pattern == 89) {
                     brush.setPictureName(this.input.readString(this.input.biff8 ? this.input.readUShort() : this.input.readUByte()));
                  }
               } else {
                  foreground = this.palette.findColor(foregroundRgb, -1);
                  background = this.palette.findColor(backgroundRgb, -1);
               }

               if (auto) {
                  brush.setAuto(true);
               } else {
                  brush.set(pattern, foreground, background, false);
                  brush.setDefaults(false);
               }

               // Versions 4 and 11 have the brush normalized after it is set.
               if (this.loaded) {
                  brush.normalize();
               }

               // For a single point the invert flag becomes the point's selected field.
               if (pointMode) {
                  point.selected = invert;
                  entry.markBrushSet();
               } else if (seriesMode) {
                  entry.setBrushAndInvert(brush, invert);
               } else if (allSeriesMode) {
                  int count = this.entries.count;

                  for(int i = 0; i < count; ++i) {
                     this.entryAt(i).applyBrushAndInvert(brush, invert, formatIndex);
                  }
               }
            }
            break;
         case 4107: {
            // The explode value goes to the selected point, or to the series offset in series and
            // all-series modes.
            short explode = this.input.readShort();
            if (pointMode) {
               point.index = explode;
            } else if (seriesMode || allSeriesMode) {
               super.series.seriesOffset = explode;
            }
            break;
         }
         case 4108: {
            // Only the first matching bit counts, tested in the order 0, 2, 1, 4, 5: flags 6 has
            // bits 1 and 2 set and gives type 4, not 2.
            short flags = this.input.readShort();
            int labelType = 0;
            if ((flags & 1) != 0) {
               labelType = 1;
            } else if ((flags & 4) != 0) {
               labelType = 4;
            } else if ((flags & 2) != 0) {
               labelType = 2;
            } else if ((flags & 16) != 0) {
               labelType = 3;
            } else if ((flags & 32) != 0) {
               labelType = 5;
            }

            // A point's label type is not stored here; the point is only flagged so the all-series
            // label type skips the entry.
            if (pointMode) {
               entry.markLabelTypeSet();
            } else if (seriesMode) {
               entry.setLabelType((short)labelType);
            } else if (allSeriesMode) {
               int count = this.entries.count;

               for(int i = 0; i < count; ++i) {
                  this.entryAt(i).applyLabelType((short)labelType, formatIndex);
               }
            }
            break;
         }
         case 4109: {
            // The two skipped bytes come before a one-byte length and the text.
            this.input.skip(2);
            int length = this.input.readUByte();
            String text = this.input.readString(length);
            // Text read inside an entry names the series; otherwise it waits in linkText for the
            // next link record.
            if (entry != null) {
               entry.setText(text);
            } else {
               linkText = text;
            }
            break;
         }
         case 4116: {
            // Sixteen bytes are skipped before the flags; bit 0 sets whether the series have a
            // title, and the following short becomes the key for later type and format records.
            this.input.skip(16);
            short flags = this.input.readShort();
            super.series.hasTitle = (flags & 1) != 0;
            formatIndex = this.input.readShort();
            break;
         }
         case 4117:
            // Inside a data table the record is ignored, so the legend keeps its earlier layout.
            if (!inDataTable) {
               legend = super.chartModel.legend;
               frameTarget = legend;
               // The legend becomes both the target of the next frame record and the frame that
               // record 4175 may update.
               frame = ((DataLabels)legend).fillFormat;
               legend.selected = true;
               int x = this.input.readInt();
               int y = this.input.readInt();
               int width = this.input.readInt();
               int height = this.input.readInt();
               short position = (short)this.input.readUByte();
               this.input.readUByte();
               // Bit 4 of the flags marks a vertical legend and is stored as the legend's active
               // field.
               boolean vertical = (this.input.readShort() & 16) != 0;
               legend.setPlacement(position);
               legend.active = vertical;
               frame.setBounds(x, y, width, height);
            }
            break;
         case 4119: {
            super.series.seriesCount = this.input.readShort();
            super.series.categoryCount = this.input.readShort();
            short flags = this.input.readShort();
            // Bit 0 picks type 4 over type 0; bits 1 and 2 set smoothing and the legend flag.
            this.applyTypeToEntries((flags & 1) != 0 ? (short)4 : (short)0, formatIndex, axisIndex);
            super.series.smooth = (flags & 2) != 0;
            super.series.hasLegend = (flags & 4) != 0;
            break;
         }
         case 4120: {
            this.applyTypeToEntries((short)1, formatIndex, axisIndex);
            short flags = this.input.readShort();
            super.series.smooth = (flags & 1) != 0;
            super.series.hasLegend = (flags & 2) != 0;
            break;
         }
         case 4121: {
            super.series.pointTotal = this.input.readShort();
            // An ordinal of 0 gives type 6; any other value gives type 7 and is kept as the point
            // count.
            short ordinal = this.input.readShort();
            if (ordinal == 0) {
               this.applyTypeToEntries((short)6, formatIndex, axisIndex);
            } else {
               this.applyTypeToEntries((short)7, formatIndex, axisIndex);
               super.series.pointCount = ordinal;
            }

            // The flags field exists only in biff8 streams; versions 4 and 11 take bit 1 as data
            // label visibility, others take bit 2 as the reversed flag.
            if (this.enabled) {
               short flags = this.input.readShort();
               if (this.loaded) {
                  super.series.dataLabelFormat.setVisible((flags & 2) != 0);
               } else {
                  super.series.reversed = (flags & 4) != 0;
               }
            }
            break;
         }
         case 4122: {
            short flags = this.input.readShort();
            // Flags are read first, then the type in non-legacy streams; versions 4 and 11 always
            // use type 2.
            this.applyTypeToEntries(!this.loaded ? this.input.readShort() : (short)2, formatIndex, axisIndex);
            super.series.smooth = (flags & 1) != 0;
            super.series.hasLegend = (flags & 2) != 0;
            break;
         }
         case 4123:
            // biff8 streams carry a series limit, two skipped bytes and flags whose bit 0 picks
            // type 9 over 8; other streams use type 8.
            if (this.enabled) {
               super.series.maxSeries = this.input.readShort();
               this.input.skip(2);
               this.applyTypeToEntries((this.input.readShort() & 1) != 0 ? (short)9 : (short)8, formatIndex, axisIndex);
            } else {
               this.applyTypeToEntries((short)8, formatIndex, axisIndex);
            }
            break;
         case 4124:
            // Makes one of four format lines visible and its pen the target of the next line
            // record.
            switch(this.input.readShort()) {
            case 0:
               super.series.categoryFormat.setVisible(true);
               pen = ((FormattableBase)super.series.categoryFormat).fill;
               break;
            case 1:
               super.series.legendFormat.setVisible(true);
               pen = ((FormattableBase)super.series.legendFormat).fill;
               break;
            case 2:
               super.series.seriesFormat.setVisible(true);
               pen = ((FormattableBase)super.series.seriesFormat).fill;
               break;
            case 3:
               // Case 3 applies only when not loaded; an unknown value leaves the current pen
               // target unchanged.
               if (!this.loaded) {
                  super.series.dataLabelFormat.setVisible(true);
                  pen = ((FormattableBase)super.series.dataLabelFormat).fill;
               }
            }
            break;
         case 4125: {
            short axisType = this.input.readShort();
            this.input.skip(16);
            // Axis type 0 selects the primary axis only for axis group 0; for other groups plot
            // becomes null, so the axis records that follow are ignored.
            if (axisType == 0) {
               plot = axisIndex == 0 ? super.series.primaryAxis : null;
            } else if (axisType == 1) {
               BarSeriesOptions valueAxis = super.series.getSeriesGroup(axisIndex);
               // Exactly four bytes left in a non-legacy record hold the gap width and the
               // automatic width flag.
               if (!this.loaded && this.input.bufferLimit - this.input.recordPos == 4) {
                  valueAxis.gapWidth = this.input.readShort();
                  valueAxis.autoWidth = this.input.readShort() != 0;
               }

               plot = valueAxis;
            } else if (axisType == 2) {
               plot = super.series.secondaryAxis;
            }
            break;
         }
         // Tick records apply only while an axis has been selected.
         case 4126:
            if (plot != null) {
               plot.majorTicks.orientation = (short)this.input.readUByte();
               plot.minorTicks.orientation = (short)this.input.readUByte();
               plot.majorTicks.mode = (short)this.input.readUByte();
               this.input.readUByte();
               int rgb = this.readPackedInt();
               // Sixteen bytes are skipped between the RGB value and the flags.
               this.input.skip(16);
               short flags = this.input.readShort();
               // With the automatic colour bit set the colour stays 0, although a biff8 stream
               // still has its colour index read to keep position.
               boolean autoColor = (flags & 1) != 0;
               int color = 0;
               if (this.enabled) {
                  short colorIndex = this.input.readShort();
                  if (!autoColor) {
                     color = this.selectOrDefault(colorIndex, 0);
                  }
               } else if (!autoColor) {
                  color = this.palette.findColor(rgb, -1);
               }

               plot.areaFormat.setFontColorIndex(color);
               // Bit 5 is automatic rotation, bits 2 to 4 the rotation and bits 6 and 7 the
               // reading order: flags 36 gives automatic rotation, rotation 1 and reading order 0.
               boolean autoRotation = (flags & 32) != 0;
               int rotation = (flags & 28) >> 2;
               int readingOrder = (flags & 192) >> 6;
               plot.areaFormat.textFormat.setAutoRotation(autoRotation);
               plot.areaFormat.textFormat.setRotation(rotation);
               plot.areaFormat.textFormat.setReadingOrder(readingOrder);
               // In biff8 streams a separate angle, passed through normalizeAngle, replaces the
               // rotation taken from the flags.
               if (this.enabled) {
                  int angle = this.normalizeAngle(this.input.readShort());
                  plot.areaFormat.textFormat.setRotation(angle);
               }

               if (!this.loaded) {
                  plot.majorTicks.rotation = this.input.readInt();
                  plot.minorTicks.rotation = this.input.readInt();
               }
            }
            break;
         case 4127:
            // Makes the axis a value axis (scale kind 1) before its scale is read.
            if (plot != null) {
               plot.setScaleKind((short)1);
               AxisScale scale = plot.getAxisScale();
               double minimum = this.input.readDouble();
               double maximum = this.input.readDouble();
               double majorUnit = this.input.readDouble();
               double minorUnit = this.input.readDouble();
               double crossValue = this.input.readDouble();
               short flags = this.input.readShort();
               // Each of bits 0 to 3 makes one bound or unit automatic, and only values whose bit
               // is clear are stored: flags 3 leaves minimum and maximum automatic and keeps both
               // step values.
               scale.autoMin = (flags & 1) != 0;
               scale.autoMax = (flags & 2) != 0;
               scale.autoMajor = (flags & 4) != 0;
               scale.autoMinor = (flags & 8) != 0;
               ((AbstractChartSeries)scale).active = (flags & 16) != 0;
               scale.logarithmic = (flags & 32) != 0;
               ((AbstractChartSeries)scale).flagged = (flags & 64) != 0;
               ((AbstractChartSeries)scale).selected = (flags & 128) != 0;
               if (!scale.autoMin) {
                  scale.min = minimum;
               }

               if (!scale.autoMax) {
                  scale.max = maximum;
               }

               if (!scale.autoMajor) {
                  scale.majorStep = majorUnit;
               }

               if (!scale.autoMinor) {
                  scale.minorStep = minorUnit;
               }

               // Bit 4 set means the crossing point is automatic, so the stored cross value is
               // used only when it is clear.
               if (!((AbstractChartSeries)scale).active) {
                  ((AbstractChartSeries)scale).value = crossValue;
               }
            }
            break;
         case 4128:
            if (plot != null) {
               short crossValue = this.input.readShort();
               short labelInterval = this.input.readShort();
               short tickInterval = this.input.readShort();
               short flags = this.input.readShort();
               boolean between = (flags & 1) != 0;
               boolean crossAtMax = (flags & 2) != 0;
               boolean reversed = (flags & 4) != 0;
               // The category crossing value, label and tick intervals and the crossing and
               // reversed flags go into the count scale.
               CountScale scale = plot.getCountScale();
               ((AbstractChartSeries)scale).value = crossValue;
               ((AbstractChartSeries)scale).active = false;
               scale.primaryCount = labelInterval;
               scale.secondaryCount = tickInterval;
               ((AbstractChartSeries)scale).selected = crossAtMax;
               ((AbstractChartSeries)scale).flagged = reversed;
               // For a plot without a type, bit 0 sets the auto scale's autoSize field.
               if (plot.isTypeNone()) {
                  ((AutoScale)plot.getScale()).autoSize = between;
               }
            }
            break;
         case 4129:
            if (plot != null) {
               // The line id picks the pen for the next line record: 0 the axis line, 1 major and
               // 2 minor gridlines; 3 on an axis of type 0 picks both pen and brush of the shared
               // format store. Other ids keep the current pen.
               short lineId = this.input.readShort();
               if (lineId == 0) {
                  pen = ((FormattableBase)plot).fill;
               } else if (lineId == 1) {
                  pen = ((FormattableBase)plot.majorGridlines).fill;
               } else if (lineId == 2) {
                  pen = ((FormattableBase)plot.minorGridlines).fill;
               } else if (lineId == 3 && plot.getAxisType() == 0) {
                  brush = ((ChartElement)super.series.formatStore).areaFormat;
                  pen = ((ChartElement)super.series.formatStore).lineFormat;
               }
            }
            break;
         case 4132:
            // Text after this record is not attached to a series point, and a value of 2 directs
            // colour and font to the chart titles.
            attachedText = false;
            if (this.input.readShort() == 2) {
               titleLabels = super.chartModel.titles;
            }
            break;
         case 4133: {
            short horizontalAlign = (short)this.input.readUByte();
            short verticalAlign = (short)this.input.readUByte();
            this.input.readShort();
            int rgb = this.readPackedInt();
            int x = this.input.readInt();
            int y = this.input.readInt();
            int width = this.input.readInt();
            int height = this.input.readInt();
            short flags = this.input.readShort();
            boolean autoColor = (flags & 1) != 0;
            boolean showValue = (flags & 4) != 0;
            // autoText is kept beyond this record so that a later link can supply a default title
            // text.
            autoText = (flags & 16) != 0;
            boolean deleted = (flags & 64) != 0;
            // Bits 8 to 10 give the text rotation; bit 14 means show the label only in biff8,
            // while older streams show the label whenever bit 2 is clear.
            int rotation = (flags & 1792) >> 8;
            boolean showLabelAndPercent = (flags & 2048) != 0;
            boolean showPercent = (flags & 4096) != 0;
            boolean showBubbleSize = (flags & 8192) != 0;
            boolean showLabel = this.enabled ? (flags & 16384) != 0 : !showValue;
            // The colour index is read from biff8 streams even when the automatic bit later forces
            // colour 0.
            int colorIndex = this.enabled ? this.selectOrDefault(this.input.readShort(), 0) : 0;
            int color;
            if (autoColor) {
               color = 0;
            } else {
               color = this.enabled ? colorIndex : this.palette.findColor(rgb, -1);
            }

            // The legend takes precedence, then the chart titles; only attached text builds a new
            // label and frame, which the next link record (4135) consumes.
            if (legend != null) {
               legend.setFontColorIndex(color);
            } else if (titleLabels != null) {
               titleLabels.setFontColorIndex(color);
            } else if (attachedText) {
               frameTarget = label = new DataLabelImpl(super.chartModel);
               frame = new ChartFrame();
               frame.setBounds(x, y, width, height);
               if (!deleted) {
                  // Only the first set flag counts, checked in this order: label and percent 4,
                  // percent 2, value 1, label 3, bubble size 5.
                  int labelType = 0;
                  if (showLabelAndPercent) {
                     labelType = 4;
                  } else if (showPercent) {
                     labelType = 2;
                  } else if (showValue) {
                     labelType = 1;
                  } else if (showLabel) {
                     labelType = 3;
                  } else if (showBubbleSize) {
                     labelType = 5;
                  }

                  label.labelType = (short)labelType;
               }

               ((DataLabels)label).textFormat.setHAlign(AlignUtil.toAlignCode(horizontalAlign));
               ((DataLabels)label).textFormat.setVAlign(verticalAlign - 1 & 3); // 1 top to 4 justify in the record
               label.setFontColorIndex(color);
               ((DataLabels)label).textFormat.setRotation(rotation);
               if (this.enabled) {
                  // The low four bits give the placement, and values above 9 fall back to 0.
                  short placement = (short)(this.input.readShort() & 15);
                  if (placement < 0 || placement > 9) {
                     placement = 0;
                  }

                  label.labelPosition = placement;
                  int angle = this.normalizeAngle(this.input.readShort());
                  ((DataLabels)label).textFormat.setRotation(angle);
               }
            }
            break;
         }
         case 4134: {
            short fontIndex = this.input.readShort();
            // The font goes to the first target present, in the order axis, legend, titles, label;
            // with none present the font index is read and dropped.
            if (plot != null) {
               plot.areaFormat.setFont(this.input.book.getFontAt(fontIndex));
            } else if (legend != null) {
               legend.setFont(this.input.book.getFontAt(fontIndex));
            } else if (titleLabels != null) {
               titleLabels.setFont(this.input.book.getFontAt(fontIndex));
            } else if (label != null) {
               label.setFont(this.input.book.getFontAt(fontIndex));
            }
            break;
         }
         case 4135: {
            short linkType = this.input.readShort();
            int seriesNumber = this.input.readUShort();
            short pointNumber = this.input.readShort();
            // Link types 1, 2, 3 and 7 copy the pending label into a title and its text slot; type
            // 4 attaches it to a series or one of its points.
            switch(linkType) {
            case 1:
            case 2:
            case 3:
            case 7: {
               DataLabels target;
               GRChart.SeriesValue text;
               if (linkType == 1) {
                  target = super.chartModel.title;
                  text = super.chart.titleSlot;
                  autoText = false;
               } else if (linkType == 2) {
                  target = ((ChartPlot)super.series.getSeriesGroup(axisIndex)).title;
                  text = super.chart.getAuxSlot(axisIndex);
               } else if (linkType == 3) {
                  target = ((ChartPlot)super.series.primaryAxis).title;
                  text = super.chart.categoryAxis;
               } else {
                  target = ((ChartPlot)super.series.secondaryAxis).title;
                  text = super.chart.valueAxis;
               }

               target.copyFrom(label);
               if (frame != null) {
                  target.fillFormat.copyFrom(frame);
               }

               // A formula wins over plain text, which wins over the resource default; type 1
               // clears autoText beforehand, so the chart title never gets the default text.
               if (linkFormula != null) {
                  text.setFormula(linkFormula);
               } else if (linkText != null) {
                  text.setText(linkText);
               } else if (autoText) {
                  text.setText(super.chartModel.getResourceString(21));
               }
               break;
            }
            case 4:
               if (attachedText) {
                  // A point number of 0 or more formats one point and records it in linkedPoints.
                  if (pointNumber >= 0) {
                     ChartSeries series = this.findSeries(seriesNumber);
                     if (series != null) {
                        SeriesPoint linkedPoint = series.getPointAt(pointNumber);
                        DataLabelImpl pointLabel = linkedPoint.markerFormat;
                        pointLabel.copyFrom(label);
                        if (frame != null) {
                           ((DataLabels)pointLabel).fillFormat.copyFrom(frame);
                        }

                        if (linkText != null) {
                           pointLabel.setText(linkText, false);
                        }

                        linkedPoints.add(linkedPoint);
                     }
                  } else if (pointNumber == -1) {
                     ChartSeries series = this.findSeries(seriesNumber);
                     if (series != null) {
                        series.dataLabel.copyFrom(label);
                        int count = ((ObjArray)series).count;

                        for(int i = 0; i < count; ++i) {
                           SeriesPoint seriesPoint = series.getPointAt(i);
                           if (linkedPoints.indexOf(seriesPoint) == -1) {
                              seriesPoint.markerFormat.copyFrom(label);
                           }
                        }

                        linkedPoints.setSize(0, false);
                     }
                  }
               }
               break;
            default:
               break;
            }

            // Each link consumes the pending label, frame, text and formula, whatever its type.
            autoText = false;
            linkText = null;
            label = null;
            frame = null;
            linkFormula = null;
            break;
         }
         case 4146:
            // Applies only after a record has named a frame target; that object's area and line
            // become the targets of the next area and line records.
            if (frameTarget != null) {
               brush = frameTarget.areaFormat;
               pen = frameTarget.lineFormat;
               short frameType = this.input.readShort();
               this.input.readShort();
               // Frame type 4 turns on the shadow, and clearing frameTarget makes the next frame
               // record wait for a new target.
               frameTarget.fillShadow = frameType == 4;
               frameTarget = null;
            }
            break;
         case 4148:
            // Closes a formatting block by resetting most targets and modes; entry, label, frame,
            // frameTarget, formatIndex and axisIndex are kept.
            plot = null;
            pen = null;
            titleLabels = null;
            point = null;
            legend = null;
            marker = null;
            brush = null;
            attachedText = true;
            autoText = false;
            inDataTable = false;
            allSeriesMode = false;
            seriesMode = false;
            pointMode = false;
            break;
         case 4149:
            // The shared format store becomes the target of the next frame record.
            frameTarget = super.series.formatStore;
            break;
         case 4154: {
            short offsetX = this.input.readShort();
            short offsetY = this.input.readShort();
            short gap = this.input.readShort();
            short scaleX = this.input.readShort();
            short scaleY = this.input.readShort();
            short alpha = this.input.readShort();
            short flags = this.input.readShort();
            boolean hidden = (flags & 1) != 0;
            boolean locked = (flags & 2) != 0;
            boolean enabledFlag = (flags & 4) != 0;
            boolean flipped = (flags & 32) != 0;
            // Automatic scaling is turned off before the style fields are written.
            super.series.setAutoScale(false);
            ChartStyle style = super.series.gridLines;
            style.offsetX = offsetX;
            style.offsetY = offsetY;
            style.gap = gap;
            style.scaleX = scaleX;
            style.scaleY = scaleY;
            style.alpha = alpha;
            style.hidden = hidden;
            style.locked = locked;
            style.enabled = enabledFlag;
            style.flipped = flipped;
            break;
         }
         case 4157:
            super.series.visible = true;
            super.series.categoryCount = this.input.readShort();
            // The first such record formats the up bars and the second the drop bars, after which
            // dropBar resets; a third would target the up bars again.
            dropBar = dropBar == null ? super.series.upBars : super.series.dropBars;
            pen = dropBar.lineFormat;
            brush = dropBar.areaFormat;
            if (dropBar == super.series.dropBars) {
               dropBar = null;
            }
            break;
         case 4158:
            // Records 4158, 4159 and 4160 set fixed series types 1 and 2 on the matching entries.
            this.applyTypeToEntries((short)1, formatIndex, axisIndex);
            break;
         case 4159:
         case 4160:
            this.applyTypeToEntries((short)2, formatIndex, axisIndex);
            break;
         case 4161: {
            // The axis group index stays in force for later type records, axis records and type 2
            // links.
            axisIndex = this.input.readShort();
            int x = this.input.readInt();
            int y = this.input.readInt();
            int width = this.input.readInt();
            int height = this.input.readInt();
            // Only axis group 0 sets the plot bounds, and with frameFill it also makes the layout
            // frame the target of record 4175.
            if (axisIndex == 0) {
               super.series.paintState.setBounds(x, y, width, height);
               if (frameFill) {
                  frame = super.series.layout;
               }
            }
            break;
         }
         case 4164: {
            short flags = this.input.readShort();
            short blankMode = 0;
            // The blank mode has two bytes, one byte, or none depending on what remains of the
            // record; none leaves it 0.
            if (this.input.bufferLimit - this.input.recordPos >= 2) {
               blankMode = this.input.readShort();
            } else if (this.input.bufferLimit - this.input.recordPos == 1) {
               blankMode = (short)this.input.readUByte();
            }

            boolean plotVisibleOnly = (flags & 2) != 0;
            boolean manualPlotArea = (flags & 8) != 0;
            boolean alwaysAutoPlotArea = (flags & 16) != 0;
            // biff8 streams take bit 4 for frameFill; others take bit 3.
            frameFill = this.enabled ? alwaysAutoPlotArea : manualPlotArea;
            super.chart.plotVisibleOnly = plotVisibleOnly;
            super.series.dataType = blankMode;
            if (this.loaded) {
               // Both series lists are compacted; the data is reloaded when the chart is first
               // validated, as the slots have no values yet and a reload would drop the points.
               super.series.removeNullSeries();
               super.chart.removeEmptySeries();
            }
            break;
         }
         case 4165:
            if (entry != null) {
               // The closing key is stored as the entry's pointKey; the entry is then closed
               // whether or not attach found a series.
               entry.attach(this.input.readShort());
               entry = null;
            }
            break;
         case 4166:
            // Sets the number of Y axes; the false flag is passed on to setYAxisCount.
            super.series.setYAxisCount(this.input.readShort(), false);
            break;
         case 4170:
            if (entry != null) {
               // The record's 1-based index becomes the 0-based index that findSeries matches in
               // record 4171.
               entry.seriesIndex = this.input.readShort() - 1;
            }
            break;
         case 4171:
            if (entry != null) {
               // The parent is found by the seriesIndex from record 4170; the entry itself is
               // dropped and never attached.
               ChartSeries parent = this.findSeries(entry.seriesIndex);
               // A new trend line is added after the existing ones and takes the fill format of
               // the entry's series.
               TrendLine trendLine = parent.getTrendLineAt(parent.appendTrendLine());
               trendLine.bindSeries(entry.series);
               trendLine.setText(entry.getText(), !entry.textSet);
               entry = null;
               short type = (short)this.input.readUByte();
               short order = (short)this.input.readUByte();
               // Type 0 with order 1 becomes type -1; type 0 with a higher order keeps the order,
               // and type 4 uses the second byte as its period.
               switch(type) {
               case 0:
                  if (order == 1) {
                     type = -1;
                  } else {
                     trendLine.order = order;
                  }
                  break;
               case 4:
                  trendLine.period = order;
               }

               trendLine.type = type;
               trendLine.interceptValue = this.input.readDouble();
               // A byte equal to 1 turns on the equation or R-squared display; any other value
               // turns it off.
               trendLine.displayEquation = this.input.readUByte() == 1;
               trendLine.displayRSquared = this.input.readUByte() == 1;
               trendLine.forwardExtension = this.input.readDouble();
               trendLine.backwardExtension = this.input.readDouble();
            }
            break;
         case 4174:
            if (plot != null) {
               // Axis labels get the record's number format and stop following the source data's
               // format.
               plot.areaFormat.numberFormat = this.input.book.getOrCreateValueFormat(this.input.readUShort(), 0, true);
               plot.areaFormat.valueFormatLinked = false;
            }
            break;
         case 4175: {
            this.input.readShort();
            // The first short is skipped; a mode of 2 makes the legend pattern non-automatic.
            short mode = this.input.readShort();
            int x = this.input.readInt();
            int y = this.input.readInt();
            int width = this.input.readInt();
            int height = this.input.readInt();
            boolean keepFrame = false;
            // The plot layout frame gets explicit bounds and turns off automatic layout.
            if (frame == super.series.layout) {
               super.chartModel.setAutomaticLayout(false);
               frame.setBounds(x, y, width, height);
            } else if (legend != null && frame == ((DataLabels)legend).fillFormat) {
               frame.setPatternAuto(mode != 2);
            } else if (legend == null && frame != null && (x != 0 || y != 0)) {
               frame.setColorAuto(false);
               frame.setOrigin(x, y);
               keepFrame = true;
            }

            if (!keepFrame) {
               frame = null;
            }
            break;
         }
         case 4177: {
            int linkId = this.input.readUByte();
            this.input.readUByte();
            short flags = this.input.readShort();
            int numberFormatIndex = this.input.readUShort();
            Formula formula;
            // Unicode streams carry a formula reference; others give a length and the formula
            // bytes, read relative to the chart's sheet.
            if (this.input.unicode) {
               formula = this.input.readFormulaRef(0);
            } else {
               int length = this.input.readUShort();
               formula = this.input.readFormula(((GRObject)super.chart).sheet, 0, 0, this.input.recordPos, length, this.input.bufferLimit - this.input.recordPos, 0);
            }

            // An open entry stores the formula in the slot named by linkId; otherwise a pending
            // label gets it as its link source, together with the number format, which stays
            // linked while bit 0 is clear.
            if (entry != null) {
               entry.chartSeries.setFormulaAt(linkId, formula);
            } else if (label != null) {
               linkFormula = formula;
               ((DataLabels)label).numberFormat = this.input.book.getOrCreateValueFormat(numberFormatIndex, 0, true);
               ((DataLabels)label).valueFormatLinked = (flags & 1) == 0;
            }
            break;
         }
         case 4187:
            // Drops the open entry without attaching it.
            entry = null;
            break;
         case 4189:
            if (seriesMode) {
               this.input.skip(2);
               // After two skipped bytes, non-legacy records with an open entry carry flags whose
               // bit 0 sets smoothing.
               if (!this.loaded && entry != null) {
                  short flags = this.input.readShort();
                  entry.series.smooth = (flags & 1) != 0;
               }
            }
            break;
         case 4191:
            if (!pointMode && seriesMode) {
               short shape;
               short taper;
               // Versions 4 and 11 store two bytes: riser 0 gives shape 4, any other 48; taper 0
               // gives 100, any other 1.
               if (this.loaded) {
                  int riser = this.input.readUByte();
                  int taperType = this.input.readUByte();
                  shape = riser == 0 ? (short)4 : (short)48;
                  taper = taperType == 0 ? (short)100 : (short)1;
               } else {
                  shape = this.input.readShort();
                  taper = this.input.readShort();
               }

               entry.series.scaleType = shape;
               entry.series.scale = taper;
            }
            break;
         case 4193:
            this.applyTypeToEntries((short)6, formatIndex, axisIndex);
            break;
         case 4194:
            // Date axis settings are read only from biff8 streams with an axis selected; versions
            // 4 and 11 store bounds and cross date as 16-bit values, others as doubles.
            if (this.enabled && plot != null) {
               double minimum = this.loaded ? (double)this.input.readUShort() : this.input.readDouble();
               double maximum = this.loaded ? (double)this.input.readUShort() : this.input.readDouble();
               int majorUnit = this.input.readUShort();
               this.input.readShort();
               int minorUnit = this.input.readUShort();
               this.input.readShort();
               short baseUnit = this.input.readShort();
               double crossDate = this.loaded ? (double)this.input.readUShort() : this.input.readDouble();
               short flags = this.input.readShort();
               // Bit 4 switches the axis to a time scale that starts as a copy of the previous
               // scale.
               if ((flags & 16) != 0) {
                  AutoScale previous = (AutoScale)plot.getScale();
                  plot.setScaleType((short)2);
                  TimeAxisScale scale = plot.getTimeScale();
                  scale.copyFrom(previous);
                  ((AbstractChartSeries)scale).active = (flags & 64) != 0;
                  ((AbstractChartSeries)scale).value = crossDate;
                  // Versions 4 and 11 never set the automatic flag; other versions set it when any
                  // of bits 0 to 3 or bit 5 is set.
                  scale.auto = this.loaded ? false : (flags & 15) != 0 || (flags & 32) != 0;
                  // Bounds go through convertDate with the raw base unit before that unit is
                  // mapped, while the cross date is stored unconverted.
                  scale.min = this.convertDate(minimum, baseUnit);
                  scale.max = this.convertDate(maximum, baseUnit);
                  scale.unit = this.mapLegacyShort(baseUnit);
                  scale.primaryCount = majorUnit;
                  scale.secondaryCount = minorUnit;
                  if (!this.loaded) {
                     scale.flags = this.input.readInt();
                  }
               }
            }
            break;
         case 4195:
            inDataTable = true;
            break;
         case 4198:
            if (pen != null) {
               // The drawing object reads the record's shape data and writes its line into the
               // current pen, which then goes to the same targets as a line record.
               if (gelFrame == null) {
                  gelFrame = new DrawingObject(this.input);
               }

               gelFrame.read();
               gelFrame.writeLine(pen);
               if (pointMode) {
                  entry.markPenSet();
               } else if (seriesMode) {
                  entry.setPen(pen);
               } else if (allSeriesMode) {
                  int count = this.entries.count;

                  for(int i = 0; i < count; ++i) {
                     this.entryAt(i).applyPen(pen, formatIndex);
                  }
               }
            }
            break;
         default:
            break;
         }
      }
   }

   // Reads a three-byte RGB value stored in a four-byte field.
   int readPackedInt() throws Exception {
      byte[] buffer = this.input.buffer;
      int pos = this.input.recordPos;
      SheetRecordReader reader = this.input;
      // The check covers all four bytes before any is read.
      if (reader.recordPos + 4 > reader.bufferLimit) {
         this.input.throwCorrupt();
      }

      // Bytes are read high to low and the fourth is skipped: bytes 0x12 0x34 0x56 give 0x123456.
      int value = (buffer[pos] & 255) << 16 | (buffer[pos + 1] & 255) << 8 | buffer[pos + 2] & 255;
      this.input.recordPos += 4;
      return value;
   }

   // Collects the formatting of one series until it is attached to the chart.
   class SeriesEntry extends Obj {
      /**
       * The loader whose series list and entries list attach() updates.
       */
      private final ChartRecordLoader owner;
      /**
       * Matched by findSeries; set by record 4102 and replaced by record 4170.
       */
      int seriesIndex;
      /**
       * Name and formula slots of the series in the chart, created with the entry.
       */
      GRChart.SeriesGroup chartSeries;
      ChartSeries series;
      /**
       * Set by attach(); only type records and all-series formats with an equal key affect this
       * entry.
       */
      short pointKey;
      /**
       * Each flag is set once the entry has its own format of that kind, after which the matching
       * all-series format skips it; typeSet covers the label type.
       */
      boolean typeSet;
      boolean lineSet;
      boolean fillSet;
      boolean markerSet;
      boolean textSet;

      {
         this.owner = ChartRecordLoader.this;
         // Runs for each new entry, before any field is read from the stream.
         this.chartSeries = ChartRecordLoader.super.chart.createSeries();
      }

      /**
       * The apply methods copy an all-series format only when the entry has none of its own and
       * the key matches.
       */
      void applyLabelType(short labelType, short key) {
         if (!this.typeSet && key == this.pointKey) {
            this.setLabelType(labelType);
         }

      }

      void applyPen(Pen pen, short key) {
         if (!this.lineSet && key == this.pointKey) {
            this.setPen(pen);
         }

      }

      void applyBrushAndInvert(Brush brush, boolean invert, short key) {
         if (!this.fillSet && key == this.pointKey) {
            this.setBrushAndInvert(brush, invert);
         }

      }

      /**
       * Not blocked by any flag; types 0 to 3 are kept and any other type sets series type 0, so
       * type 6 gives 0.
       */
      void applyType(short type, short key, short axisGroup) {
         if (key == this.pointKey) {
            this.series.axisGroup = axisGroup;
            if (type != 0 && type != 1 && type != 2 && type != 3) {
               this.series.setSeriesType((short)0);
            } else {
               this.series.setSeriesType(type);
            }
         }

      }

      void applyMarker(MarkerProperties marker, short key) {
         if (!this.markerSet && key == this.pointKey) {
            this.setMarker(marker);
         }

      }

      /**
       * Same guard as applyBrushAndInvert, but leaves the hidden field as it is.
       */
      void applyBrush(Brush brush, short key) {
         if (!this.fillSet && key == this.pointKey) {
            this.setBrush(brush);
         }

      }

      /**
       * textSet is set even when a name formula in slot 0 keeps the text from being used.
       */
      void setText(String text) {
         this.textSet = true;
         if (this.chartSeries.formulaAt(0) == null) {
            this.chartSeries.setPlainName(text);
         }

      }

      /**
       * Entries without a series are not added. The series moves from its index to the slot just
       * after those already attached, so attached series fill the front of the list in attach
       * order: with two attached, a series at index 3 moves to index 2. Its chart slot goes in at
       * the series' old index.
       */
      void attach(short key) {
         if (this.series != null) {
            int index = this.series.getIndex();
            ChartModel2 plot = ((ChartRenderState)this.owner).series;
            plot.remove(index, 1);
            plot.insertSlots(this.owner.entries.count, 1);
            plot.items[this.owner.entries.count] = this.series;
            ((ChartRenderState)this.owner).chart.putSeries(this.chartSeries, index);
            this.owner.entries.add(this);
            this.pointKey = key;
         }

      }

      String getText() {
         // Returns null when no text record reached this entry. A trend line's entry is never
         // attached, so its text is read as it was set, without the default name of a place.
         return this.textSet ? this.chartSeries.getLabelText() : null;
      }

      /**
       * Sets the label type on the series' data label and every point, then flags the entry.
       */
      void setLabelType(short labelType) {
         this.series.dataLabel.labelType = labelType;
         int count = this.series.getDataPointCount();

         for(int i = 0; i < count; ++i) {
            this.series.getPointAt(i).markerFormat.labelType = labelType;
         }

         this.markLabelTypeSet();
      }

      void markLabelTypeSet() {
         this.typeSet = true;
      }

      /**
       * Copies the pen to the series line and every point's line, so an all-series pen that comes
       * later skips this entry.
       */
      void setPen(Pen pen) {
         this.series.seriesFormat.lineFormat.copyFrom(pen);
         int count = this.series.getDataPointCount();

         for(int i = 0; i < count; ++i) {
            this.series.getPointAt(i).textFormat.lineFormat.copyFrom(pen);
         }

         this.markPenSet();
      }

      void setBrushAndInvert(Brush brush, boolean invert) {
         this.setBrush(brush);
         // The invert flag is stored in the series' hidden field, which its points copy.
         this.series.hidden = invert;
      }

      void markPenSet() {
         this.lineSet = true;
      }

      /**
       * Copies the marker into the series' trendLine field and into each point's fill format, then
       * flags the entry.
       */
      void setMarker(MarkerProperties marker) {
         this.series.trendLine.copyFrom(marker);
         int count = this.series.getDataPointCount();

         for(int i = 0; i < count; ++i) {
            this.series.getPointAt(i).fillFormat.copyFrom(marker);
         }

         this.markMarkerSet();
      }

      void markMarkerSet() {
         this.markerSet = true;
      }

      /**
       * Copies the brush to the series area and each point's area, then flags the entry so
       * all-series fills skip it.
       */
      void setBrush(Brush brush) {
         this.series.seriesFormat.areaFormat.copyFrom(brush);
         int count = this.series.getDataPointCount();

         for(int i = 0; i < count; ++i) {
            this.series.getPointAt(i).textFormat.areaFormat.copyFrom(brush);
         }

         this.markBrushSet();
      }

      void markBrushSet() {
         this.fillSet = true;
      }
   }
}
