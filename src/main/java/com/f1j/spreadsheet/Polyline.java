/*
 * Holds a polygon or polyline shape whose vertices are kept in points, scaled to 0..16384 across
 * the object's bounds, and lets the user draw it vertex by vertex or drag single vertices. During
 * drawing or editing the vertices live in absolute coordinates as a linked chain from head to
 * tail. addVertex grows this chain, and normalizePoints turns it back into points and moves the
 * object's cell position to the chain's bounding box; buildChain does the reverse when a vertex
 * handle is dragged. onSelectionChanged ends each interaction by repainting, normalizing,
 * selecting the object and dropping the chain. Hit testing, painting and the handle queries read
 * points; the shape is saved as format attributes and as a record followed by a separate point
 * record.
 */
package com.f1j.spreadsheet;

import com.f1j.math.DecimalMath;
import com.grid.mvc.MouseAction;
import com.f1j.paint.Insets2;
import com.f1j.paint.Canvas;
import com.f1j.paint.Point2;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;

import java.awt.Point;

public class Polyline extends GRShapeObject {
   // vertices, normalized to 0..16384 across the object's bounds
   Point2[] points;
   /**
    * First node of the absolute-coordinate vertex chain; onSelectionChanged sets it back to null.
    */
   ChainedBounds head;
   /**
    * Last node: new vertices are appended after it, and the rubber band starts from it.
    */
   ChainedBounds tail;
   /**
    * Number of nodes in the chain, capped at 8191 by addVertex; normalizePoints sizes points from
    * it.
    */
   short count;
   /**
    * Set while a rubber-band segment from tail to lastPoint is on screen with no vertex behind it;
    * the inherited dirty, by contrast, marks committed segments.
    */
   boolean dirty;
   /**
    * End of the pending rubber-band segment; shiftBounds moves it along with the chain.
    */
   Point2 lastPoint = new Point2();
   /**
    * A single instance reused by every getHandleBounds call.
    */
   private Insets2 handleBounds;
   /**
    * Whether the outline joins its last vertex back to the first.
    */
   boolean closed;

   public Polyline(SheetImpl impl) {
      super(impl);
   }

   public short getType() {
      return 9;
   }

   /**
    * In vertex-edit mode each handle is a small box around one vertex, reaching from two pixels
    * before to three pixels after the scaled point.
    */
   void computeHandleRect(Controller controller, int width, int height, int index, Insets2 rect) {
      if(controller.getPolyEditMode() == 0) {
         super.computeHandleRect(controller, width, height, index, rect);
      } else {
         Point2 point = new Point2();
         this.scalePoint(point, this.points[index], width, height);
         rect.setBounds(point.x - 2, point.y - 2, point.x + 3, point.y + 3);
      }

   }

   /**
    * Eight frame handles normally and one per vertex in vertex-edit mode; getHandleType and
    * getCurrentHandle likewise report type 9 for vertex handles, the value that beginDragWith and
    * processDrag test for.
    */
   int getHandleSlots(Controller controller) {
      return controller.getPolyEditMode() == 0?8:this.points.length;
   }

   short getHandleType(Controller controller, int index) {
      return controller.getPolyEditMode() == 0?super.getHandleType(controller, index):9;
   }

   short getCurrentHandle(Controller controller, int index) {
      return controller.getPolyEditMode() == 0?super.getCurrentHandle(controller, index):9;
   }

   /**
    * Follows index links from head; the caller must pass an index below count, because no end
    * check is made.
    */
   ChainedBounds getNode(int index) {
      ChainedBounds node;
      for(node = this.head; index-- > 0; node = node.next) {
         ;
      }

      return node;
   }

   /**
    * Sets hitType to 8, then tries the handles. Otherwise, inside a 3-pixel margin around the box,
    * a filled shape of at least three vertices gets a containment test, and anything else gets a
    * nearness test against its segments.
    */
   boolean hitTestWithHandle(Controller controller, int width, int height, int x, int y, boolean checkHandles, MouseAction mouseInfo) {
      super.hitType = 8;
      boolean hit = checkHandles && this.findHandleAt(controller, width, height, x, y, mouseInfo);
      if(!hit && x >= -3 && x < width + 3 && y >= -3 && y < height + 3) {
         if(this.getBrush().isFilled() && this.points.length >= 3) {
            // even-odd crossing test in normalized coordinates
            int normX = (x * 16384 + width / 2) / width;
            // The click is scaled into the vertices' 0..16384 space with rounding: x 50 in width
            // 200 gives (819200 + 100) / 200 = 4096.
            int normY = (y * 16384 + height / 2) / height;
            int length = this.points.length;
            // A repeated closing vertex is dropped, so the closing edge is not counted twice.
            if(this.points[length - 1].x == this.points[0].x && this.points[length - 1].y == this.points[0].y) {
               --length;
            }

            Point2 previous = this.points[length - 1];
            boolean inside = false;

            // Each non-horizontal edge from previous to current may toggle inside; horizontal
            // edges are skipped.
            for(int i = 0; i < length; ++i) {
               Point2 current = this.points[i];
               int dy = previous.y - current.y;
               int direction = dy < 0?-1:dy > 0?1:0;
               if(direction != 0) {
                  int next = i;

                  // Looks for the first later vertex whose y differs from current's, to learn
                  // whether the outline keeps its vertical direction past current; the wrap-around
                  // reaches previous at the latest, whose y differs, so the loop always ends. The
                  // answer goes to crossing, and a result of 2 toggles inside.
                  while(true) {
                     int nextDy = current.y - this.points[++next % length].y;
                     int nextDirection = nextDy < 0?-1:nextDy > 0?1:0;
                     if(nextDirection != 0) {
                        if(DecimalMath.crossing(previous.x, current.x, previous.y, current.y, normX, normY, direction == nextDirection) == 2) {
                           inside = !inside;
                        }
                        break;
                     }
                  }
               }

               previous = current;
            }

            return inside;
         } else {
            // For an unfilled shape or fewer than three vertices, each vertex is scaled back to
            // pixels and each segment between consecutive stored vertices is tested for a click
            // within 3 pixels. The closing edge of a closed outline is therefore tested only when
            // its last vertex repeats the first.
            int lastX = 0;
            int lastY = 0;

            for(int i = 0; i < this.points.length; ++i) {
               int pointX = (this.points[i].x * width + 8192) / 16384;
               int pointY = (this.points[i].y * height + 8192) / 16384;
               if(i > 0 && DecimalMath.isNearSegment(pointX, pointY, lastX, lastY, x, y, 3)) {
                  return true;
               }

               lastX = pointX;
               lastY = pointY;
            }

            return hit;
         }
      } else {
         return hit;
      }
   }

   void paintDragOutline(Controller controller, Canvas canvas, int width, int height) {
      // When a chain exists, drawing happens in absolute coordinates, so the origin is reset.
      // During interactive drawing the whole chain is drawn, plus any rubber band; otherwise a
      // vertex drag is under way, and only the edges that meet the dragged vertex are drawn.
      if(this.head != null) {
         canvas.setOrigin(0, 0);
         if(super.interacting) {
            for(ChainedBounds node = this.head; node != null; node = node.next) {
               if(node == this.head) {
                  canvas.moveTo(node);
               } else {
                  canvas.lineTo(node);
               }
            }

            if(this.dirty) {
               canvas.lineTo(this.lastPoint);
            }
         } else {
            // the edited vertex and its neighbours
            Point2[] segment = new Point2[4];
            int used = 0;
            if(super.currentHandle != 0) {
               segment[0] = this.getNode(super.currentHandle - 1);
               used = 1;
            } else if(this.closed) {
               segment[0] = this.getNode(this.count - 1);
               used = 1;
            }

            // The dragged node takes the drag offset before it is drawn, so the chain holds the
            // new vertex position that onSelectionChanged later normalizes. The neighbours wrap to
            // the last or first node only for a closed outline.
            this.getNode(super.currentHandle).copyFrom(super.offset);
            segment[used++] = this.getNode(super.currentHandle);
            if(super.currentHandle < this.count - 1) {
               segment[used++] = this.getNode(super.currentHandle + 1);
            } else if(this.closed) {
               segment[used++] = this.getNode(0);
            }

            canvas.moveTo(segment[0]);

            for(int i = 1; i < used; ++i) {
               canvas.lineTo(segment[i]);
            }
         }
      } else if(this.points != null) {
         // Without a chain, the stored points are drawn scaled from the 16384 space: unfilled with
         // pen style 1 while dragging, and with fill mode 0 otherwise.
         if(super.dragging) {
            canvas.setPenStyle(1);
            canvas.clearFill();
         } else {
            canvas.enableFill();
            canvas.setFillMode(0);
         }

         canvas.drawPolyline(this.points, this.points.length, this.closed, width, height, 16384, 16384);
      }

   }

   /**
    * Maps a normalized coordinate to pixels with rounding: 8192 in size 100 gives 827392 / 16384 =
    * 50, and 16384 gives 100.
    */
   int scale(int value, int size) {
      return (value * size + 8192) / 16384;
   }

   void scalePoint(Point2 target, Point2 source, int width, int height) {
      target.x = this.scale(source.x, width);
      target.y = this.scale(source.y, height);
   }

   /**
    * Handles each click while drawing. A click within -3..4 pixels of the first vertex closes the
    * shape, finishes the interaction and returns true. Any other click becomes the anchor and a
    * new vertex, and returning false keeps drawing going; the very first click also pins the cell
    * position to that single point.
    */
   boolean beginDragAt(Controller controller, int x, int y) {
      Point2 point = new Point2(x, y);
      if(this.isSnapEnabled(controller)) {
         controller.painter().clampRect(point);
      }

      if(this.head != null) {
         int dx = point.x - this.head.x;
         int dy = point.y - this.head.y;
         // a click near the first vertex closes the shape
         if(dx >= -3 && dx <= 4 && dy >= -3 && dy <= 4) {
            this.closed = true;
            this.onSelectionChanged(controller);
            return true;
         }
      } else {
         controller.painter().markRedraw();
         controller.painter().setCellPosition(super.m_pos, point.x, point.y, point.x, point.y);
      }

      this.anchor.copyFrom(point);
      this.addVertex(controller, point.x, point.y, true);
      return false;
   }

   /**
    * Incoming coordinates are relative to the anchor. With the button down, each distinct position
    * becomes a vertex; with it up, only the rubber band follows the pointer. Snapping applies only
    * while the button is down.
    */
   void moveInteractively(Controller controller, int x, int y) {
      x = x + this.anchor.x;
      y += this.anchor.y;
      boolean mouseDown = controller.getAdapter().isMouseDown();
      Point2 point = new Point2(x, y);
      if(mouseDown && this.isSnapEnabled(controller)) {
         controller.painter().clampRect(point);
      }

      if(point.x != this.tail.x || point.y != this.tail.y) {
         this.addVertex(controller, point.x, point.y, mouseDown);
      }

   }

   /**
    * Paints the frame, then repaints any pending rubber-band segment and clears its flag before
    * drawing anything new. A new vertex is appended, joined to the old tail, and marks the
    * inherited dirty. Past 8191 nodes, or when addPoint is false, a rubber band from tail to (x,
    * y) is drawn instead. Each call recomputes points and the cell position from the chain;
    * exceptions are swallowed, and the canvas is released in every case.
    */
   void addVertex(Controller controller, int x, int y, boolean addPoint) {
      Canvas canvas = controller.drawingSurface().getDC();

      try {
         this.paintSelectionFrame(controller, canvas);
         if(this.dirty) {
            canvas.moveTo(this.tail);
            canvas.lineTo(this.lastPoint);
            this.dirty = false;
         }

         if(addPoint && this.count < 8191) {
            ChainedBounds node = new ChainedBounds(x, y);
            if(this.head == null) {
               this.head = node;
            } else {
               this.tail.next = node;
               canvas.moveTo(this.tail);
               canvas.lineTo(node);
               super.dirty = true;
            }

            this.tail = node;
            ++this.count;
         } else if(this.tail != null) {
            canvas.moveTo(this.tail);
            canvas.lineTo(x, y);
            this.lastPoint.set(x, y);
            this.dirty = true;
         }

         this.endPaint(canvas);
         this.normalizePoints(controller);
      } catch (Throwable e) {
         ;
      } finally {
         controller.drawingSurface().release(canvas);
      }

   }

   /**
    * Committed segments trigger a full paintObject and clear both dirty flags. Then points is
    * rebuilt from the chain, the sheet is notified, the object is selected and the chain is
    * dropped. A shape left with fewer than two vertices is unlinked from the sheet's object list.
    */
   void onSelectionChanged(Controller controller) {
      if(super.dirty) {
         this.paintObject(controller);
         this.dirty = false;
         super.dirty = false;
      }

      this.normalizePoints(controller);
      controller.painter().markRedraw();
      super.sheet.notifyGRObject(this, true, false);
      controller.getSelection().addObject(this);
      this.head = null;
      this.count = 0;
      if(this.points.length < 2) {
         super.sheet.grObjects.unlink(this);
      }

      super.onSelectionChanged(controller);
   }

   boolean releaseAt(Controller controller, int x, int y) {
      return false;
   }

   /**
    * Paints the shape with the object's brush and pen, scaling points from the 16384 space to
    * width and height.
    */
   void computeBounds(Painter painter, ObjectHandle handle, int width, int height, Insets2 clip) {
      painter.cellPainter.setBrush(this.getBrush());
      painter.cellPainter.setPen(this.getPen());
      painter.cellPainter.drawPolyline(this.points, this.points.length, this.closed, width, height, 16384, 16384);
   }

   boolean shouldInvertOnDrag(Controller controller) {
      return true;
   }

   /**
    * All four sides get half the pen weight in device units, rounded: a device width of 3 gives
    * (int)(1.5 + 0.5) = 2.
    */
   void resetBounds(Canvas canvas, Insets2 rect) {
      int weight = this.getPen().getWeight();
      int halfWidth = (int)(canvas.toDeviceX(weight) / 2.0D + 0.5D);
      int halfHeight = (int)(canvas.toDeviceY(weight) / 2.0D + 0.5D);
      rect.left = halfWidth;
      rect.top = halfHeight;
      rect.right = halfWidth;
      rect.bottom = halfHeight;
   }

   /**
    * Returns null when the pen adds no margin; otherwise it returns the shared handleBounds, which
    * the next call overwrites.
    */
   Insets2 getHandleBounds(Canvas canvas, int x, int y) {
      if(this.handleBounds == null) {
         this.handleBounds = new Insets2();
      }

      this.resetBounds(canvas, this.handleBounds);
      return this.handleBounds.left == 0 && this.handleBounds.top == 0 && this.handleBounds.right == 0 && this.handleBounds.bottom == 0?null:this.handleBounds;
   }

   protected void writeFormat(ObjectWriter attributes) {
      super.writeFormat(attributes);
      attributes.putPoints(this.points);
   }

   /**
    * Rebuilds points from the chain: it computes the chain's bounding box, moves the cell position
    * to that box and maps each node into 0..16384 with rounding. The width counts both edges, so
    * with left 100 and right 199 the width is 100, and x 199 maps to (99 * 16384 + 50) / 100 =
    * 16220. With no chain, points is left null; errors while filling are swallowed.
    */
   void normalizePoints(Controller controller) {
      this.points = null;
      if(this.head != null) {
         ChainedBounds node = this.head;
         Insets2 bounds = new Insets2(node.x, node.y, node.x, node.y);

         while((node = node.next) != null) {
            if(node.x < bounds.left) {
               bounds.left = node.x;
            } else if(node.x > bounds.right) {
               bounds.right = node.x;
            }

            if(node.y < bounds.top) {
               bounds.top = node.y;
            } else if(node.y > bounds.bottom) {
               bounds.bottom = node.y;
            }
         }

         controller.painter().setCellPosition(super.m_pos, bounds.left, bounds.top, bounds.right, bounds.bottom);

         try {
            this.points = new Point2[this.count];
            int width = bounds.right - bounds.left + 1;
            int height = bounds.bottom - bounds.top + 1;
            int index = 0;

            for(ChainedBounds current = this.head; current != null; current = current.next) {
               this.points[index++] = new Point2(((current.x - bounds.left) * 16384 + width / 2) / width, ((current.y - bounds.top) * 16384 + height / 2) / height);
            }
         } catch (Throwable e) {
            ;
         }
      }

   }

   GRObject createCopy(SheetImpl impl, CopyInfo info) throws F1Exception {
      Polyline copy = new Polyline(impl);
      copy.copyFieldsFrom(this, info);
      return copy;
   }

   /**
    * Each vertex goes into a new Point2, so the copy never shares points with the source.
    */
   void copyFieldsFrom(GRObject object, CopyInfo info) throws F1Exception {
      super.copyFieldsFrom(object, info);
      Polyline source = (Polyline)object;
      this.closed = source.closed;
      this.points = new Point2[source.points.length];

      for(int i = 0; i < this.points.length; ++i) {
         this.points[i] = new Point2(source.points[i].x, source.points[i].y);
      }

   }

   /**
    * Flips the normalized points in place when the rectangle has a negative width or height, so x
    * 4000 becomes 12384.
    */
   void drawBounds(Controller controller, Insets2 rect) {
      for(int i = 0; i < this.points.length; ++i) {
         Point2 point = this.points[i];
         if(rect.getWidth() < 0) {
            point.x = 16384 - point.x;
         }

         if(rect.getHeight() < 0) {
            point.y = 16384 - point.y;
         }
      }

      super.drawBounds(controller, rect);
   }

   /**
    * A drag on a vertex handle (hitType 9) rebuilds the absolute chain from the stored points
    * within the drag rectangle; paintDragOutline then edits that chain.
    */
   void beginDragWith(Controller controller, Insets2 rect, int x, int y) {
      super.beginDragWith(controller, rect, x, y);
      if(super.hitType == 9) {
         this.buildChain(controller, rect.left, rect.top, rect.getWidth(), rect.getHeight());
      }

   }

   /**
    * processPress runs first. A vertex drag then finishes at once through onSelectionChanged,
    * which recomputes points and bounds from the edited chain.
    */
   void processDrag(Controller controller, int x, int y) {
      this.processPress(controller, x, y);
      if(super.hitType == 9) {
         super.sheet.notifyGRObject(this, true, false);
         this.onSelectionChanged(controller);
      } else {
         super.processDrag(controller, x, y);
      }

   }

   /**
    * The chain nodes and the rubber-band end move with the object, so they stay aligned with its
    * new position.
    */
   void shiftBounds(int dx, int dy) {
      super.shiftBounds(dx, dy);

      for(ChainedBounds node = this.head; node != null; node = node.next) {
         node.x += dx;
         node.y += dy;
      }

      this.lastPoint.x += dx;
      this.lastPoint.y += dy;
   }

   /**
    * Inverse of normalizePoints: each point is scaled into width and height and offset by left and
    * top, and count is rebuilt; tail is left unchanged.
    */
   void buildChain(Controller controller, int left, int top, int width, int height) {
      ChainedBounds previous = null;
      this.count = 0;
      Point2 point = new Point2();

      for(int i = 0; i < this.points.length; ++i) {
         this.scalePoint(point, this.points[i], width, height);
         ChainedBounds node = new ChainedBounds(point.x + left, point.y + top);
         if(previous == null) {
            this.head = node;
         } else {
            previous.next = node;
         }

         previous = node;
         ++this.count;
      }

   }

   /**
    * Text records with inline points carry the array directly, and closed is inferred from equal
    * first and last vertices. Otherwise the binary layout from writeHeader is read: flags with bit
    * 256 for closed, 10 skipped bytes, the point count, then 8 more skipped bytes. The array is
    * only allocated here, and its entries stay null until readPoints fills them.
    */
   int readProperties(SheetRecordReader reader) throws Exception {
      int result = super.readProperties(reader);
      if(this.isTextMode(reader) && reader.inlinePoints) {
         this.points = reader.readPointArray();
         this.closed = this.points[0].x == this.points[this.points.length - 1].x && this.points[0].y == this.points[this.points.length - 1].y;
      } else {
         int flags = reader.readShort();
         reader.skip(10);
         int pointCount = reader.readShort();
         this.closed = (flags & 256) != 0;
         this.points = new Point2[pointCount];
         reader.skip(8);
         this.readObjectTail(reader);
      }

      return result;
   }

   /**
    * Each vertex takes four bytes, x then y, each an unsigned little-endian 16-bit value, so the
    * bytes 0x00 0x40 give 16384.
    */
   void readPoints(SheetRecordReader reader) throws Exception {
      byte[] bytes = new byte[4];

      for(int i = 0; i < this.points.length; ++i) {
         reader.readBytes(bytes, 4);
         int x = bytes[0] & 255 | (bytes[1] & 255) << 8;
         int y = bytes[2] & 255 | (bytes[3] & 255) << 8;
         this.points[i] = new Point2(x, y);
      }

   }

   /**
    * Under the lock, with update(true) before and after, key 1030 replaces the vertices; any
    * Throwable is swallowed, and the lock is still released.
    */
   protected void loadFormat(ObjectWriter attributes) {
      if(this.shouldSaveFormat(attributes)) {
         this.acquireLock();

         try {
            this.update(true);
            super.loadFormat(attributes);
            if(attributes.isDefined((short)1030)) {
               this.setPointsXY(attributes.getXPoints(), attributes.getYPoints());
            }

            this.update(true);
         } catch (Throwable e) {
            ;
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * Existing Point2 objects are reused when the count matches; otherwise a new array is built. ys
    * must be at least as long as xs. setPointArray follows the same rule for java.awt.Point input.
    */
   public void setPointsXY(int[] xs, int[] ys) {
      if(this.points != null && this.points.length == xs.length) {
         for(int i = 0; i < xs.length; ++i) {
            this.points[i].x = xs[i];
            this.points[i].y = ys[i];
         }
      } else {
         this.points = new Point2[xs.length];

         for(int i = 0; i < xs.length; ++i) {
            this.points[i] = new Point2(xs[i], ys[i]);
         }
      }

   }

   void setPointArray(Point[] source, int length) {
      if(this.points != null && this.points.length == length) {
         for(int i = 0; i < length; ++i) {
            this.points[i].x = source[i].x;
            this.points[i].y = source[i].y;
         }
      } else {
         this.points = new Point2[length];

         for(int i = 0; i < length; ++i) {
            this.points[i] = new Point2(source[i].x, source[i].y);
         }
      }

   }

   /**
    * Checks coordinates from the last point backwards; any value outside 0..16384 throws
    * F1Exception code 2 before closed or points change. Once every point passes, closed is set and
    * the points are copied.
    */
   public void setPoints(Point[] source, boolean closed) throws F1Exception {
      this.acquireLock();

      try {
         int index = source.length;

         Point point;
         // every coordinate must lie in 0..16384
         do {
            if(index-- <= 0) {
               this.closed = closed;
               this.setPointArray(source, source.length);
               return;
            }

            point = source[index];
         } while(point.x >= 0 && point.x <= 16384 && point.y >= 0 && point.y <= 16384);

         throw new F1Exception((short)2);
      } finally {
         this.releaseLock();
      }
   }

   /**
    * After the superclass header, writes the fields that readProperties reads or skips in the
    * binary layout, flushes that record, then starts record 169 holding each vertex as two shorts,
    * x then y.
    */
   protected boolean writeHeader(BiffWriter writer) throws Exception {
      if(!super.writeHeader(writer)) {
         return false;
      } else {
         writer.writeShort((short)(this.closed?256:0));
         writer.writeZeros(10);
         writer.writeShort((short)this.points.length);
         writer.writeZeros(8);
         this.writeTail(writer);
         writer.flushRecord();
         writer.startRecord((short)169);

         for(int i = 0; i < this.points.length; ++i) {
            writer.writeShort((short)this.points[i].x);
            writer.writeShort((short)this.points[i].y);
         }

         return true;
      }
   }
}
