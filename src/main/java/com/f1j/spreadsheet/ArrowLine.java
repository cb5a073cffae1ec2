/*
 * Models a straight drawing object between two corners of its bounding box, with an optional
 * arrowhead at either end. The orientation in SW records which corner is the start, and
 * setEndpoints turns a box size plus SW into the local start and end points that drawing,
 * measuring, hit-testing and handle placement all read. While dragging, paintDragOutline computes
 * a pending orientation in NW, and processDrag adopts it only after a successful resize.
 * writeHeader and readProperties pack and unpack pen, arrow kinds, arrow size and orientation in a
 * shared binary layout. getPos and setPos convert between that orientation and flipped corner
 * positions.
 */
package com.f1j.spreadsheet;

import com.f1j.math.DecimalMath;
import com.grid.mvc.MouseAction;
import com.f1j.paint.ArrowHead;
import com.f1j.paint.Brush;
import com.f1j.paint.Canvas;
import com.f1j.paint.Insets2;
import com.f1j.paint.Pen;
import com.f1j.paint.Point2;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;

public class ArrowLine extends GRObject {
   /**
    * Scratch points overwritten by every setEndpoints call, so their values are valid only until
    * the next call on this object.
    */
   Point2 start = new Point2();
   Point2 end = new Point2();
   Point2[] points = new Point2[]{new Point2(), new Point2(), new Point2(), new Point2()};
   Pen pen = new Pen();
   /**
    * Pending orientation computed by paintDragOutline, using the same 0..3 encoding as SW.
    */
   short NW;
   /**
    * Orientation: 0 keeps start at the origin corner, 1 mirrors x, 2 mirrors both axes, 3 mirrors
    * y, as applied by setEndpoints and getPos.
    */
   short SW;
   private ArrowHead endArrow;
   private ArrowHead startArrow;
   /**
    * Reused by getHandleBounds, so the returned insets are overwritten by the next call.
    */
   private Insets2 boundsCache;
   /**
    * Reused by getArrowBounds; callers must read the result before measuring again.
    */
   private Insets2 arrowBoundsCache;
   // Handle type per handle index and orientation.
   static final short[][] HANDLE_TYPES;

   public ArrowLine(SheetImpl impl) {
      super(impl);
   }

   public short getType() {
      return 1;
   }

   public Pen getPen() {
      return this.pen;
   }

   /**
    * A pen-sized outline is needed only when at least one arrowhead has a nonzero style, so a null
    * arrow or a style 0 arrow counts as absent.
    */
   public boolean requirePen() {
      return this.hasPrimaryEnd() || this.hasSecondaryEnd();
   }

   public boolean hasPrimaryEnd() {
      return this.startArrow != null && this.startArrow.getStyle() != 0;
   }

   public boolean hasSecondaryEnd() {
      return this.endArrow != null && this.endArrow.getStyle() != 0;
   }

   int getHandleSlots(Controller controller) {
      return 2;
   }

   short getHandleType(Controller controller, int handle) {
      return 9;
   }

   /**
    * The handle must be 0 or 1, matching the two handle slots, and SW must be 0..3 to stay inside
    * HANDLE_TYPES.
    */
   short getCurrentHandle(Controller controller, int handle) {
      return HANDLE_TYPES[handle][this.SW];
   }

   int getHandleCount() {
      return 9;
   }

   /**
    * Measures the pen and arrow overhang for a box of the given size; the endpoints must be set
    * first because arrow extents depend on the line's direction.
    */
   Insets2 getHandleBounds(Canvas canvas, int width, int height) {
      this.setEndpoints(width, height);
      if(this.boundsCache == null) {
         this.boundsCache = new Insets2();
      }

      this.measure(canvas, this.start.x, this.start.y, this.end.x, this.end.y, this.boundsCache);
      return this.boundsCache.left != 0 || this.boundsCache.top != 0 || this.boundsCache.right != 0 || this.boundsCache.bottom != 0?this.boundsCache:null;
   }

   /**
    * Strokes the line and both arrowheads on the painter's cell canvas in local coordinates, after
    * setting the pen so device widths come from its weight.
    */
   void computeBounds(Painter painter, ObjectHandle context, int x, int y, Insets2 bounds) {
      this.setEndpoints(x, y);
      painter.cellPainter.setPen(this.pen);
      int width = painter.cellPainter.toDeviceX(this.pen.getWeight());
      int height = painter.cellPainter.toDeviceY(this.pen.getWeight());
      // Shortening applies only when an arrowhead exists and the pen is wider than one device
      // unit; otherwise the exact endpoints are used.
      if(this.requirePen() && (width > 1 || height > 1)) {
         // Shorten the line so a thick pen does not run past the arrow tips.
         double angle = Math.atan2((double)(this.end.y - this.start.y), (double)(this.end.x - this.start.x));
         // For a horizontal line with a 4-unit pen, the angle is 0, so dx = (int)(4 + 0.5) = 4 and
         // dy = (int)(0 + 0.5) = 0, which pulls each arrowed end in by 4 units along x.
         int dx = (int)((double)width * Math.cos(angle) + 0.5D);
         int dy = (int)((double)height * Math.sin(angle) + 0.5D);
         int x1 = this.start.x;
         int y1 = this.start.y;
         int x2 = this.end.x;
         int y2 = this.end.y;
         if(this.hasPrimaryEnd()) {
            x1 += dx;
            y1 += dy;
         }

         if(this.hasSecondaryEnd()) {
            x2 -= dx;
            y2 -= dy;
         }

         painter.cellPainter.moveTo(x1, y1);
         painter.cellPainter.lineTo(x2, y2);
      } else {
         painter.cellPainter.moveTo(this.start);
         painter.cellPainter.lineTo(this.end);
      }

      // Arrowheads are drawn from the unshortened endpoints, so their tips sit at the true line
      // ends while the thick shaft stops short.
      if(this.startArrow != null) {
         this.startArrow.draw(painter.cellPainter, this.start.x, this.start.y, this.end.x, this.end.y);
      }

      if(this.endArrow != null) {
         this.endArrow.draw(painter.cellPainter, this.start.x, this.start.y, this.end.x, this.end.y);
      }

   }

   /**
    * Takes the box size from the incoming bounds and then overwrites those same bounds with the
    * measured overhang insets.
    */
   void resetBounds(Canvas canvas, Insets2 bounds) {
      this.setEndpoints(bounds.right - bounds.left, bounds.bottom - bounds.top);
      this.measure(canvas, this.start.x, this.start.y, this.end.x, this.end.y, bounds);
   }

   /**
    * The object is repainted before resizing and the new bounds are drawn afterwards; the dirty
    * flag is cleared so one drag step is handled once.
    */
   void processDrag(Controller controller, int x, int y) {
      this.processPress(controller, x, y);
      if(super.dirty) {
         this.paintObject(controller);
         super.dirty = false;
         Insets2 handleRect = new Insets2();
         if(this.resizeBy(controller, this.isSnapEnabled(controller), handleRect, x, y)) {
            this.drawBounds(controller, handleRect);
            // The orientation is adopted only after resizeBy succeeds, so a rejected drag
            // keeps the previous direction.
            this.SW = this.NW;
         }
      }

   }

   /**
    * Draws the rubber-band line for a drag to size (x, y) under the current orientation, then
    * records in NW which direction the line now points on screen.
    */
   void paintDragOutline(Controller controller, Canvas canvas, int x, int y) {
      this.setEndpoints(x, y);
      canvas.moveTo(this.start);
      canvas.lineTo(this.end);
      this.NW = 0;
      // For example, if the start is right of and below the end, NW becomes 2; right only gives 1;
      // below only gives 3; otherwise it stays 0.
      if(this.start.x > this.end.x) {
         this.NW = (short)(this.start.y > this.end.y?2:1);
      } else if(this.start.y > this.end.y) {
         this.NW = 3;
      }

   }

   /**
    * After the base header and pen, writes one 16-bit arrow word, an orientation byte, a zero byte
    * and the tail; returns false without writing more when the base header declines.
    */
   protected boolean writeHeader(BiffWriter out) throws Exception {
      if(!super.writeHeader(out)) {
         return false;
      } else {
         writePen(out, this.pen);
         if(this.hasSecondaryEnd()) {
            short style = this.endArrow.getStyle();
            short code;
            // With arrows at both ends, styles 1 and 2 map to codes 3 and 4, and styles 3 to 5 map
            // to 13 to 15 only in text format, otherwise to 4.
            if(this.hasPrimaryEnd()) {
               switch(style) {
               case 1:
                  code = 3;
                  break;
               case 2:
                  code = 4;
                  break;
               case 3:
                  code = this.isTextFormat(out)?(short)13:4;
                  break;
               case 4:
                  code = this.isTextFormat(out)?(short)14:4;
                  break;
               case 5:
                  code = this.isTextFormat(out)?(short)15:4;
                  break;
               default:
                  code = style;
               }
            } else {
               // With only an end arrow, styles 1 and 2 keep codes 1 and 2, and styles 3 to 5 map
               // to 5 to 7 in text format, otherwise to 2.
               switch(style) {
               case 1:
                  code = 1;
                  break;
               case 2:
                  code = 2;
                  break;
               case 3:
                  code = this.isTextFormat(out)?(short)5:2;
                  break;
               case 4:
                  code = this.isTextFormat(out)?(short)6:2;
                  break;
               case 5:
                  code = this.isTextFormat(out)?(short)7:2;
                  break;
               default:
                  code = style;
               }
            }

            // Low nibble holds the code, bits 4-7 the width and bits 8-11 the length; for example
            // code 2, width 1 and length 2 pack to 2 | 16 | 512 = 530.
            out.writeShort((short)(code | this.endArrow.getWidth() << 4 | this.endArrow.getLength() << 8));
         } else if(this.hasPrimaryEnd() && this.isTextFormat(out)) {
            switch(this.startArrow.getStyle()) {
            case 1:
               out.writeShort((short)(8 | this.startArrow.getWidth() << 4 | this.startArrow.getLength() << 8));
               break;
            case 2:
               out.writeShort((short)(9 | this.startArrow.getWidth() << 4 | this.startArrow.getLength() << 8));
               break;
            case 3:
               out.writeShort((short)(10 | this.startArrow.getWidth() << 4 | this.startArrow.getLength() << 8));
               break;
            case 4:
               out.writeShort((short)(11 | this.startArrow.getWidth() << 4 | this.startArrow.getLength() << 8));
               break;
            case 5:
               out.writeShort((short)(12 | this.startArrow.getWidth() << 4 | this.startArrow.getLength() << 8));
               break;
            }
         } else {
            out.writeShort((short)0);
         }

         // Only the low byte of the orientation is stored, which is enough for its 0..3 range.
         out.writeByte((byte)this.SW);
         out.writeByte((byte)0);
         this.writeTail(out);
         return true;
      }
   }

   protected void writeFormat(ObjectWriter out) {
      super.writeFormat(out);
      out.writePen(this.pen);
      out.putStartArrow(this.startArrow);
      out.putEndArrow(this.endArrow);
   }

   protected void loadFormat(ObjectWriter out) {
      if(this.shouldSaveFormat(out)) {
         this.acquireLock();

         try {
            this.update(true);
            super.loadFormat(out);
            out.readPen(this.pen);
            out.loadStartArrow(this.startArrow);
            out.loadEndArrow(this.endArrow);
            this.update(true);
         } catch (Throwable ignored) {
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * In text mode while the reader is in progress, orientation and both arrows come directly from
    * the reader's getActiveSheet, getSheetView and getWindowView results; otherwise the packed
    * arrow word written by writeHeader is decoded.
    */
   int readProperties(SheetRecordReader in) throws Exception {
      int q = super.readProperties(in);
      readPen(in, this.pen);
      if(this.isTextMode(in) && in.inProgress) {
         this.SW = in.getActiveSheet();
         this.endArrow = in.getSheetView();
         this.startArrow = in.getWindowView();
      } else {
         // Low nibble: arrow kind, next nibbles: width and length.
         int key = in.readUShort();
         // Bits 4-7 become every arrow's width and bits 8-11 every arrow's length, as applied
         // below.
         short vEnd = (short)((key & 240) >> 4);
         short vStart = (short)((key & 3840) >> 8);
         // Decoding reverses writeHeader: the word 530 has low nibble 2, so only an end arrow of
         // style 2 is created, then given width 1 and length 2.
         switch(key & 15) {
         case 1:
         case 2:
            this.endArrow = new ArrowHead(false);
            this.endArrow.setStyle((short)(key & 15));
            break;
         case 3:
         case 4:
            this.endArrow = new ArrowHead(false);
            this.endArrow.setStyle((short)((key & 15) - 2));
            this.startArrow = new ArrowHead(true);
            this.startArrow.setStyle((short)((key & 15) - 2));
            break;
         case 5:
            this.endArrow = new ArrowHead(false);
            this.endArrow.setStyle((short)3);
            break;
         case 6:
            this.endArrow = new ArrowHead(false);
            this.endArrow.setStyle((short)4);
            break;
         case 7:
            this.endArrow = new ArrowHead(false);
            this.endArrow.setStyle((short)5);
            break;
         case 8:
            this.startArrow = new ArrowHead(false);
            this.startArrow.setStyle((short)1);
            break;
         case 9:
            this.startArrow = new ArrowHead(false);
            this.startArrow.setStyle((short)2);
            break;
         case 10:
            this.startArrow = new ArrowHead(false);
            this.startArrow.setStyle((short)3);
            break;
         case 11:
            this.startArrow = new ArrowHead(false);
            this.startArrow.setStyle((short)4);
            break;
         case 12:
            this.startArrow = new ArrowHead(false);
            this.startArrow.setStyle((short)5);
            break;
         case 13:
            this.endArrow = new ArrowHead(false);
            this.endArrow.setStyle((short)3);
            this.startArrow = new ArrowHead(true);
            this.startArrow.setStyle((short)3);
            break;
         case 14:
            this.endArrow = new ArrowHead(false);
            this.endArrow.setStyle((short)4);
            this.startArrow = new ArrowHead(true);
            this.startArrow.setStyle((short)4);
            break;
         case 15:
            this.endArrow = new ArrowHead(false);
            this.endArrow.setStyle((short)5);
            this.startArrow = new ArrowHead(true);
            this.startArrow.setStyle((short)5);
         }

         // Both arrows receive the same width and length because the word carries only one size
         // pair.
         if(this.startArrow != null) {
            this.startArrow.setWidth(vEnd);
            this.startArrow.setLength(vStart);
         }

         if(this.endArrow != null) {
            this.endArrow.setWidth(vEnd);
            this.endArrow.setLength(vStart);
         }

         // The orientation byte is followed by one reserved byte that is skipped before the tail.
         this.SW = (short)in.readUByte();
         in.skip(1);
         this.readObjectTail(in);
      }

      return q;
   }

   /**
    * Handles are tried first when allowed; otherwise a hit means the point lies within 3 units of
    * the segment for a box of size (x0, y0).
    */
   boolean hitTestWithHandle(Controller controller, int x0, int y0, int x, int y, boolean allowHandles, MouseAction mouseAction) {
      if(allowHandles && this.findHandleAt(controller, x0, y0, x, y, mouseAction)) {
         return true;
      } else {
         super.hitType = 8;
         this.setEndpoints(x0, y0);
         return DecimalMath.isNearSegment(this.start.x, this.start.y, this.end.x, this.end.y, x, y, 3);
      }
   }

   /**
    * Expands the source rectangle by the pen and arrow overhang, but by at least 3 on each side so
    * thin lines stay easy to repaint and hit.
    */
   void computeVisibleRect(Painter painter, Insets2 source, Insets2 insets) {
      insets.copyFrom(source);
      Canvas canvas = painter.cellPainter == null?painter.view.getDC():painter.cellPainter;
      this.resetBounds(canvas, insets);
      // For example, with source.left 10 and a measured left overhang of 2, the result is 10 -
      // max(2, 3) = 7.
      insets.left = source.left - Math.max(insets.left, 3);
      insets.top = source.top - Math.max(insets.top, 3);
      insets.right = source.right + Math.max(insets.right, 3);
      insets.bottom = source.bottom + Math.max(insets.bottom, 3);
      // A canvas borrowed from the view must be returned; the cell painter's canvas is not
      // released.
      if(painter.cellPainter == null) {
         painter.view.release(canvas);
      }

   }

   // Places the endpoints inside a width x height box according to the line's orientation.
   void setEndpoints(int x, int y) {
      // Each coordinate is pulled one unit toward zero, so a size of 10 by 5 with SW 0 gives start
      // (0,0) and end (9,4), and with SW 2 gives start (9,4) and end (0,0).
      this.start.x = 0;
      this.end.x = x;
      if(x < 0) {
         ++this.end.x;
      } else if(x > 0) {
         --this.end.x;
      }

      // Orientations 1 and 2 swap the x coordinates.
      if(this.SW == 1 || this.SW == 2) {
         this.start.x = this.end.x;
         this.end.x = 0;
      }

      this.start.y = 0;
      this.end.y = y;
      if(y < 0) {
         ++this.end.y;
      } else if(y > 0) {
         --this.end.y;
      }

      // Orientations 2 and 3 swap the y coordinates.
      if(this.SW == 3 || this.SW == 2) {
         this.start.y = this.end.y;
         this.end.y = 0;
      }

   }

   /**
    * Pen overhang is split around the line, so a 5-unit pen gives left 2 and right 3; arrow
    * extents then widen any side that needs more.
    */
   private void measure(Canvas canvas, int x1, int y1, int x2, int y2, Insets2 result) {
      int lineWidth = canvas.toDeviceX(this.pen.getWeight());
      int lineHeight = canvas.toDeviceY(this.pen.getWeight());
      int widthOffset = lineWidth / 2;
      int heightOffset = lineHeight / 2;
      result.setBounds(widthOffset, heightOffset, lineWidth - widthOffset, lineHeight - heightOffset);
      if(this.requirePen()) {
         Insets2 arrowBounds = this.getArrowBounds(canvas, x1, y1, x2, y2);
         result.left = Math.max(result.left, arrowBounds.left);
         result.top = Math.max(result.top, arrowBounds.top);
         result.right = Math.max(result.right, arrowBounds.right);
         result.bottom = Math.max(result.bottom, arrowBounds.bottom);
      }

      // Keeps a nonzero horizontal and vertical extent so even a hairline always occupies at least
      // one unit.
      if(result.right == 0 && result.left == 0) {
         ++result.right;
      }

      if(result.bottom == 0 && result.top == 0) {
         ++result.bottom;
      }

   }

   /**
    * Returns the shared cached insets rather than a new object, so the values change on the next
    * call.
    */
   private Insets2 getArrowBounds(Canvas canvas, int x1, int y1, int x2, int y2) {
      if(this.arrowBoundsCache == null) {
         this.arrowBoundsCache = new Insets2();
      }

      this.computeArrowBounds(canvas, x1, y1, x2, y2, this.arrowBoundsCache);
      return this.arrowBoundsCache;
   }

   /**
    * Returns the union of both arrowheads' extents, or all zeros when no arrowhead has a nonzero
    * style.
    */
   private void computeArrowBounds(Canvas canvas, int x1, int y1, int x2, int y2, Insets2 result) {
      result.setBounds(0, 0, 0, 0);
      if(this.requirePen()) {
         canvas.setPen(this.pen);
         if(this.hasSecondaryEnd()) {
            this.endArrow.measure(canvas, x1, y1, x2, y2, result);
         }

         if(this.hasPrimaryEnd()) {
            if(this.hasSecondaryEnd()) {
               // A separate Insets2 is used here so measuring the start arrow does not overwrite
               // the end arrow's extents before they are combined.
               Insets2 point = new Insets2();
               this.startArrow.measure(canvas, x1, y1, x2, y2, point);
               result.left = Math.max(result.left, point.left);
               result.top = Math.max(result.top, point.top);
               result.right = Math.max(result.right, point.right);
               result.bottom = Math.max(result.bottom, point.bottom);
            } else {
               this.startArrow.measure(canvas, x1, y1, x2, y2, result);
            }
         }

      }
   }

   /**
    * Existing ArrowHead objects are reused and overwritten, and a null arrow in the source clears
    * the matching arrow here, so both objects end with matching arrow sets.
    */
   void copyFieldsFrom(GRObject source, CopyInfo copyInfo) throws F1Exception {
      super.copyFieldsFrom(source, copyInfo);
      ArrowLine src = (ArrowLine)source;
      this.pen.copyFrom(src.pen);
      this.SW = src.SW;
      if(src.startArrow == null) {
         this.startArrow = null;
      } else {
         if(this.startArrow == null) {
            this.startArrow = new ArrowHead(true);
         }

         this.startArrow.copyFrom(src.startArrow);
      }

      if(src.endArrow == null) {
         this.endArrow = null;
      } else {
         if(this.endArrow == null) {
            this.endArrow = new ArrowHead(false);
         }

         this.endArrow.copyFrom(src.endArrow);
      }

   }

   GRObject createCopy(SheetImpl view, CopyInfo copyInfo) throws F1Exception {
      GRObject oa = new ArrowLine(view);
      oa.copyFieldsFrom(this, copyInfo);
      return oa;
   }

   /**
    * Flips the base position so its first corner is the line's start; orientation 2 flips both
    * axes.
    */
   public GRObjectPos getPos() {
      GRObjectPos pos = super.getPos();
      switch(this.SW) {
      case 0:
         break;
      case 1:
         pos.flipHorizontal();
         break;
      case 2:
         pos.flipVertical();
         pos.flipHorizontal();
         break;
      case 3:
         pos.flipVertical();
      }

      return pos;
   }

   ArrowHead getArrowProps() throws F1Exception {
      return this.requireBrush();
   }

   /**
    * Derives the orientation from which coordinates are reversed; for example setPos(5, 0, 1, 3)
    * has left above right only, so SW becomes 1.
    */
   public void setPos(double floatLeft, double floatTop, double floatRight, double floatBottom) throws F1Exception {
      super.setPos(floatLeft, floatTop, floatRight, floatBottom);
      this.SW = 0;
      if(floatLeft > floatRight) {
         this.SW = 1;
         if(floatTop > floatBottom) {
            this.SW = 2;
         }
      } else if(floatTop > floatBottom) {
         this.SW = 3;
      }

   }

   /**
    * Lazily creates the end arrow so callers always get a non-null object to edit.
    */
   ArrowHead requireBrush() throws F1Exception {
      if(this.endArrow == null) {
         this.endArrow = new ArrowHead(false);
      }

      return this.endArrow;
   }

   /**
    * Handle 0 sits on the start point and any other index on the end point, each with a small
    * square from 2 units before to 3 units after the point.
    */
   void computeHandleRect(Controller controller, int width, int height, int handle, Insets2 rect) {
      this.setEndpoints(width, height);
      Point2 point = handle != 0?this.end:this.start;
      rect.setBounds(point.x - 2, point.y - 2, point.x + 3, point.y + 3);
   }

   static {
      // Rows are handles 0 and 1, and columns are orientations 0..3; handle 1's row equals handle
      // 0's row for the opposite orientation, for example both give 7 at orientations 2 and 0.
      short[][] table = new short[2][];
      short[] row = new short[4];
      row[1] = 2;
      row[2] = 7;
      row[3] = 5;
      table[0] = row;
      row = new short[4];
      row[0] = 7;
      row[1] = 5;
      row[3] = 2;
      table[1] = row;
      HANDLE_TYPES = table;
   }
}
