/*
 * Parses a byte array of recorded drawing records and replays them onto a Canvas, scaled into the
 * rectangle passed to render. render checks a leading header, then walks length-prefixed records,
 * dispatching on a 16-bit function code. One read cursor, position, is shared by the little-endian
 * read helpers, and after each record that does not end rendering it is realigned to the record's
 * end. DrawState holds the mapping (window origin and scale), the current brush, pen and font, and
 * text settings; save records push copies onto a stack and restore records pop back to one.
 * Created pens, brushes and fonts go into an object table whose slots are selected by index and
 * can be freed for reuse, while embedded images are decoded with ImageDecoder, wrapped by
 * ImageProducerAdapter and cached across render calls.
 */
package com.f1j.awt;

import com.braberen.image.DecodedImage;
import com.braberen.image.ImageDecoder;
import com.f1j.paint.Brush;
import com.f1j.paint.Canvas;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Pen;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.Obj;

import java.awt.Graphics;
import java.awt.Toolkit;
import java.util.Vector;

public class MetafileRenderer extends Obj {

  /**
   * Read cursor into data shared by every read helper; render resets it to 0, and reads past the
   * end still advance it.
   */
  private transient int position;
  private transient byte[] data;
  /**
   * Byte width of one coordinate; render sets it to 2 and nothing here changes it, so coordinates
   * always take the signed 16-bit branch of each ternary.
   */
  private transient int coordSize;
  /**
   * Top-left of the target rectangle passed to render; readPoint, readCorners and readBounds add
   * it to every mapped position.
   */
  private transient int originX, originY;

  /**
   * Images decoded from image records, indexed by order of appearance; the array survives between
   * render calls, so a later replay reuses earlier decodes instead of decoding again.
   */
  private transient java.awt.Image[] images;

  /**
   * Index of the next image record within the current render; reset to 0 on each render so it
   * lines up with images.
   */
  private transient int imageCount;

  private transient DrawState state;

  /**
   * Created on first use by buildImage and kept for later images.
   */
  private transient ImageDecoder imageDecoder;

  /**
   * Mapping and drawing settings that save and restore records copy and swap as one unit.
   */
  private class DrawState {
    public int mapMode = 1;
    /**
     * Device units per logical unit, set by the extent record as target size divided by extent.
     */
    public float scaleX = 1.0F;
    public float scaleY = 1.0F;
    public int windowX = 0;
    public int windowY = 0;
    public Brush brush = null;
    public Pen pen = null;
    public FontSpec font = null;

    public int backgroundMode = 1;
    public int polyFillMode = 13;
    public Rect clip;
    public int textAlign;
    public int textX;
    public int textColor;
    public int penColor;
    public int stretchMode;

    public DrawState() {
      this.clip = new Rect();
      // The default clip starts at -2^30 and spans 2^30-1 each way, far beyond any 16-bit
      // coordinate, until a clip record narrows it.
      this.clip.top = this.clip.left = -1073741824;
      this.clip.height = this.clip.width = 1073741823;
      this.textAlign = 0;
      this.textColor = 8;
      this.penColor = 9;
      this.stretchMode = 2;
    }

    /**
     * Brush, pen and font are shared references, but clip gets its own Rect because the clip
     * record updates the live clip in place with copyFrom, which would otherwise change saved
     * states too.
     */
    public void copyFrom(DrawState o) {
      this.mapMode = o.mapMode;
      this.scaleX = o.scaleX;
      this.scaleY = o.scaleY;
      this.windowX = o.windowX;
      this.windowY = o.windowY;
      this.brush = o.brush;
      this.pen = o.pen;
      this.font = o.font;


      this.backgroundMode = o.backgroundMode;

      this.polyFillMode = o.polyFillMode;
      this.clip = new Rect(o.clip);
      this.textAlign = o.textAlign;
      this.textX = o.textX;
      this.textColor = o.textColor;
      this.penColor = o.penColor;
      this.stretchMode = o.stretchMode;
    }
  }

  public MetafileRenderer(byte[] data) {
    this.data = data;
  }

  /**
   * Puts data in the first null slot or appends it, so indices freed by the delete record are
   * reused; e.g. [pen, null, brush] plus a font puts the font at index 1. Null data becomes
   * Integer(-1), which holds the slot yet is ignored by the select record. A null table is
   * created, so callers must keep the returned Vector.
   */
  public Vector addToFirstEmpty(Vector objectTable, Object data) {
    if (data == null) {
      data = new Integer(-1);
    }
    if (objectTable == null) {
      objectTable = new Vector();
    }
    for (int i = 0; i < objectTable.size(); ++i) {
      if (objectTable.elementAt(i) == null) {
        objectTable.setElementAt(data, i);
        return objectTable;
      }
    }
    objectTable.addElement(data);
    return objectTable;
  }

  /**
   * Returns true only on reaching the end record, function 0; no data, a rejected header, or a
   * record header or length that runs off the data returns false, leaving whatever was already
   * drawn.
   */
  public boolean render(Canvas canvas, int x, int y, int w, int h) {
    if (this.data == null) {
      return false;
    }
    int x0 = 0;
    int y0 = 0;

    this.position = 0;
    this.coordSize = 2;

    this.imageCount = 0;
    // If the first four bytes match this key, 18 more bytes are skipped, so the header is tried at
    // offset 22 instead of 0: position goes 4, 22, 26, and the rewind below brings it back to 22.
    int checkMagic = readLittleEndian(4);

    if (checkMagic == -1698247209) {
      this.position += 18;
      checkMagic = readLittleEndian(4);
    }
    // A four-byte value of 1 here ends rendering with false.
    if (checkMagic == 1) {
      return false;
    }
    // Undo the last four-byte read so tryReadHeader sees those bytes as the start of the header.
    this.position -= 4;

    // check header, either at the start or after a 6-byte prefix
    if (!tryReadHeader()) {
      // tryReadHeader restores the cursor on failure, so these 2 bytes are read where it failed;
      // only a value in 1..8 leads to a second try 8 bytes past the first, and any other value
      // lets the record loop start right after those 2 bytes.
      checkMagic = readLittleEndian(2);
      if (checkMagic >= 1 && checkMagic <= 8) {
        this.position += 6;
        if (!tryReadHeader()) {
          return false;
        }
      }
    }
    this.originX = x;
    this.originY = y;
    this.state = new DrawState();

    Vector objectTable = null;
    Vector stateStack = null;
    // Image records draw through this AWT Graphics directly rather than through canvas methods.
    Graphics graphics = (Graphics) canvas.getNativeGraphics();

    Rect bounds = new Rect();

    int recordLen;
    int function;
    int file_pos = 0;
    while (true) {
      // A record needs at least its 4-byte size and 2-byte function code.
      if (this.position < 0 || this.position > this.data.length - 6) {
        return false;
      }
      // The size counts 16-bit words including the 6-byte record header, so size 5 means 10 bytes
      // and a recordLen of 4 bytes of parameters.
      recordLen = readLittleEndian(4) * 2;
      recordLen = recordLen - 6;
      function = readLittleEndian(2);
      // file_pos marks where the parameters begin; with recordLen it fixes where the next record
      // starts, whatever the case reads.
      file_pos = position;
      if (recordLen < 0 || recordLen > this.data.length - file_pos) {
        return false;
      }
      switch (function) {
        case 0:
          return true;

        // Pushes a copy, not the live state, so later changes to this.state leave the saved one
        // untouched.
        case 30: // 0x001e :
          if (stateStack == null) {
            stateStack = new Vector();
          }
          DrawState saved = new DrawState();
          saved.copyFrom(this.state);
          stateStack.addElement(saved);
          break;

        // These records take an object slot without producing a Brush, Pen or FontSpec; the
        // placeholder keeps later slot indices in step with the record numbering.
        case 247:
        case 322:
        case 505:
        case 1791:
          // object slot without a usable object
          objectTable = addToFirstEmpty(objectTable, null);
          this.position += recordLen;
          break;

        // The whole parameter area is read as one little-endian value.
        case 258: {
          int m = readLittleEndian(recordLen);
          this.state.stretchMode = m;
          break;
        }

        case 259: {
          this.state.mapMode = readLittleEndian(2);
          break;
        }

        case 260: {
          int p = readLittleEndian(recordLen);
          this.state.polyFillMode = p;
          break;
        }

        case 262:
          this.state.backgroundMode = readLittleEndian(recordLen);
          break;

        case 264:
          // Mapped like an x coordinate: render's x plus the offset from the window origin times
          // scaleX, rounded by adding 0.5 before truncating.
          this.state.textX = (int) (x + (readLittleEndian(recordLen) - this.state.windowX) * this.state.scaleX + 0.5);
          break;

        case 295: {
          // The count may be stored negative; its absolute value n picks the entry n places from
          // the top, e.g. size 3 and n 1 takes index 2. That entry becomes the live state and n
          // entries are popped, so the restored object is no longer on the stack.
          int n = Math.abs((short) readLittleEndian(2));
          if (stateStack == null || n <= 0 || n > stateStack.size()) {
            break;
          }
          this.state = (DrawState) stateStack.elementAt(stateStack.size() - n);
          // Settings live only in DrawState until pushed to the canvas, so restored objects are
          // reapplied here; nulls are skipped and leave the canvas's current object.
          if (this.state.brush != null) {
            canvas.setBrush(this.state.brush);
          }
          if (this.state.pen != null) {
            canvas.setPen(this.state.pen);
          }
          if (this.state.font != null) {
            canvas.setFont(this.state.font);
          }

          for (; n > 0; --n) {
            stateStack.removeElementAt(stateStack.size() - 1);
          }
          break;
        }

        case 301: {
          int index = readLittleEndian(2);
          // Out-of-range indices are ignored, and empty slots or Integer placeholders fall through
          // every test below and change nothing.
          if (objectTable == null || index >= objectTable.size()) {
            break;
          }

          Object o = objectTable.elementAt(index);
          if (o != null) {
            if (o instanceof Brush) {
              this.state.brush = (Brush) o;
              canvas.setBrush(this.state.brush);
            } else if (o instanceof Pen) {
              this.state.pen = (Pen) o;
              canvas.setPen(this.state.pen);
            } else if (o instanceof FontSpec) {
              this.state.font = (FontSpec) o;
              canvas.setFont(this.state.font);

            }
          }
          break;
        }

        case 302:
          this.state.textAlign = readLittleEndian(recordLen);
          break;

        case 496: {
          // Frees the slot so addToFirstEmpty can reuse the index; an object already held in state
          // stays in use.
          int index = readLittleEndian(2);
          if (objectTable != null && index < objectTable.size()) {
            objectTable.setElementAt(null, index);
          }
          break;
        }

        case 513:
          // Colors are stored as readColor's palette matches; penColor also becomes the second
          // color of brushes created later.
          this.state.penColor = readColor(canvas);
          break;

        case 521:
          this.state.textColor = readColor(canvas);
          break;

        case 523: {
          // Parameters store y before x, as in every coordinate pair here; the short casts
          // sign-extend the 16-bit values.
          int ny = (short) readLittleEndian(2);
          int nx = (short) readLittleEndian(2);
          this.state.windowY = ny;
          this.state.windowX = nx;
          break;
        }

        case 524:
          // extent Y and X
          this.state.scaleY = h / (float) ((short) readLittleEndian(2));
          this.state.scaleX = w / (float) ((short) readLittleEndian(2));

          break;

        case 531:
        case 532:
          // Maps y then x into the target; e.g. x 10, windowX 0, scaleX 0.5 and logical 7 give 10
          // + 3.5 + 0.5 = 14 after truncation. 531 draws a line to the point, 532 only moves
          // there.
          y0 = this.coordSize == 2 ? (int) (short) readLittleEndian(2)
              : readLittleEndian(this.coordSize);
          y0 = (int) (y + (y0 - this.state.windowY) * this.state.scaleY + 0.5);
          x0 = this.coordSize == 2 ? (int) (short) readLittleEndian(2) : readLittleEndian(this.coordSize);
          x0 = (int) (x + (x0 - this.state.windowX) * this.state.scaleX + 0.5);

          if (function == 531) {
            canvas.lineTo(x0, y0);
          } else {
            canvas.moveTo(x0, y0);
          }

          break;

        case 762: {
          int nStyle = readLittleEndian(2);
          // The width is a length, so it is scaled without the origin or window offset before
          // canvas converts it to device units.
          x0 = this.coordSize == 2 ? (int) (short) readLittleEndian(2) : readLittleEndian(this.coordSize);
          x0 = (int) (x0 * this.state.scaleX + 0.5);
          x0 = canvas.toDeviceX(x0);
          y0 = this.coordSize == 2 ? (int) (short) readLittleEndian(2) : readLittleEndian(this.coordSize);
          y0 = (int) (y0 * this.state.scaleY + 0.5);
          y0 = canvas.toDeviceY(y0);
          int color = readColor(canvas);

          Pen pen = new Pen();
          // Maps the stored style to a canvas pen style code; unknown styles get the same code as
          // style 0.
          switch (nStyle) {
            case 0: // 0x0000:
              pen.set(1, color, x0, false);
              break;
            case 1: // 0x0001:
              pen.set(4, color, x0, false);
              break;
            case 2: // 0x0002:
              pen.set(3, color, x0, false);
              break;
            case 3: // 0x0003:
              pen.set(5, color, x0, false);
              break;
            case 4: // 0x0004:
              pen.set(9, color, x0, false);
              break;
            case 5: // 0x0005:
              pen.set(255, color, x0, false);
              break;
            default:
              pen.set(1, color, x0, false);
              break;
          }

          objectTable = addToFirstEmpty(objectTable, pen);
          break;
        }

        case 763: {
          int curPos = this.position;
          FontSpec fontSpec = new FontSpec();

          short nheight = (short) readLittleEndian(2);

          int fontHeight;
          // A negative height is used as its magnitude; a positive one loses a quarter by integer
          // division, e.g. 20 becomes 20 - 5 = 15, before scaling and device conversion.
          if (nheight < 0) {
            fontHeight = -nheight;
          } else {
            fontHeight = nheight - nheight / 4;
          }
          fontHeight = (int) (fontHeight * this.state.scaleY + 0.5);
          fontSpec.setSize((short) canvas.toDeviceY(fontHeight));
          // Skips 6 bytes of fields not used here to reach the weight.
          this.position += 6;
          int weight = readLittleEndian(2);

          // Weights above 500 count as bold.
          fontSpec.bold = weight > 500;
          fontSpec.italic = readLittleEndian(1) != 0;
          fontSpec.rotated = readLittleEndian(1) != 0;
          fontSpec.wrapped = readLittleEndian(1) != 0;
          // Skips 5 unused bytes; the name follows as a zero-terminated string.
          this.position += 5;
          fontSpec.setName(readNullTermString());
          objectTable = addToFirstEmpty(objectTable, fontSpec);
          // The name may end before the record does, so the cursor is set to the record's end
          // explicitly.
          this.position = curPos + recordLen;
          break;
        }

        case 764: {
          int penStyle = readLittleEndian(2);
          int pn2 = readColor(canvas);
          int n4 = readLittleEndian(2);

          Brush brush = new Brush();


          // Style 2 takes its brush code from the third parameter, unknown values falling back to
          // code 1; every brush takes state.penColor as its second color, so it depends on the
          // last pen color record.
          switch (penStyle) {
            case 0: // 0x0000:
              brush.set(1, pn2, this.state.penColor, false);
              break;
            case 1:// 0x0001:
              brush.set(0, pn2, this.state.penColor, false);
              break;
            case 2: // 0x0002:
              switch (n4)
              {
                case 0: // 0x0000:
                  brush.set(5, pn2, this.state.penColor, false);
                  break;
                case 1: // 0x0001:
                  brush.set(6, pn2, this.state.penColor, false);
                  break;
                case 2: // 0x0002:
                  brush.set(34, pn2, this.state.penColor, false);
                  break;
                case 3: // 0x0003:
                  brush.set(35, pn2, this.state.penColor, false);
                  break;
                case 4: // 0x0004:
                  brush.set(26, pn2, this.state.penColor, false);
                  break;
                case 5: // 0x0005:
                  brush.set(39, pn2, this.state.penColor, false);
                  break;

                default:
                  brush.set(1, pn2, this.state.penColor, false);
                  break;
              }
              break;
            default:
              brush.set(1, pn2, this.state.penColor, false);
              break;
          }
          objectTable = addToFirstEmpty(objectTable, brush);
          break;
        }

        case 804: {
          // 804 and 805 each read a count and that many points, and differ only in the last
          // drawPolygon argument.
          int wp = readLittleEndian(2);
          Point2[] points2 = readPoints(wp);
          canvas.drawPolygon(points2, points2.length, true);
          break;
        }

        case 805: {
          int wp = readLittleEndian(2);
          Point2[] points2 = readPoints(wp);
          canvas.drawPolygon(points2, points2.length, false);
          break;
        }

        case 1046: {
          // The new clip is intersected with the canvas clip and copied into state.clip in place;
          // it is not pushed to the canvas here.
          Rect rectClip = readBoundsValue();
          rectClip.intersect(canvas.getClipBounds());
          this.state.clip.copyFrom(rectClip);
          break;
        }

        case 1048:
          // readCorners normalizes the two corners, so their order in the record does not matter.
          readCorners(bounds);
          canvas.drawEllipse(bounds.left, bounds.top, bounds.width, bounds.height);
          break;

        case 1051:
          readCorners(bounds);
          canvas.drawRectangle(bounds.left, bounds.top, bounds.width, bounds.height);
          break;

        case 1055: {
          int color = readColor(canvas);
          y0 = this.coordSize == 2 ? (int) (short) readLittleEndian(2) : readLittleEndian(this.coordSize);
          y0 = (int) (y + (y0 - this.state.windowY) * this.state.scaleY + 0.5);
          x0 = this.coordSize == 2 ? (int) (short) readLittleEndian(2) : readLittleEndian(this.coordSize);
          x0 = (int) (x + (x0 - this.state.windowX) * this.state.scaleX + 0.5);
          canvas.fillRect(x0, y0, 1, 1, color);

          break;
        }

        case 1313: { // 0x0521:
          // Text color is applied at draw time, so a color record affects only text drawn after
          // it.
          canvas.setTextColor(this.state.textColor);
          // readString also skips a pad byte after an odd length, so the coordinates that follow
          // are read from a word boundary.
          String dump = readString(readLittleEndian(2));
          y0 = this.coordSize == 2 ? (int) (short) readLittleEndian(2) : readLittleEndian(this.coordSize);
          y0 = (int) (y + (y0 - this.state.windowY) * this.state.scaleY + 0.5);
          x0 = this.coordSize == 2 ? (int) (short) readLittleEndian(2) : readLittleEndian(this.coordSize);
          x0 = (int) (x + (x0 - this.state.windowX) * this.state.scaleX + 0.5);

          // When both 0x18 bits are set the top moves up by the ascent; bit 0x8 alone moves it by
          // a line height. The both-bits test must come first because 0x18 includes 0x8, and
          // likewise 0x6 before 0x2: centring subtracts half the width, right alignment the whole
          // width.
          if ((this.state.textAlign & 0x18) == 24) {
            y0 -= canvas.getAscent();
          } else if ((this.state.textAlign & 0x8) == 8) {
            y0 -= canvas.getLineHeight();
          }


          if ((this.state.textAlign & 0x6) == 6) {
            x0 -= canvas.stringWidth(dump) / 2;
          } else if ((this.state.textAlign & 0x2) == 2) {
            x0 -= canvas.stringWidth(dump);
          }

          BaseFormat txt = new BaseFormat(dump);

          canvas.drawChars(x0, y0, false, null, txt, 0, txt.length, null);
        }
          break;

        case 1336: { // 0x0538:
          // Layout is setCount 16-bit counts, then every point, each 4 bytes here. With counts 3
          // and 4, the first set's points start 4 bytes after basePosition and the second's 4 + 12
          // = 16 bytes after; the cursor is set afresh for each count and each point run.
          int setCount = readLittleEndian(2);
          int basePosition = this.position;
          int pointsSeenSoFar = 0;
          int pointsThisSet;
          for (int set = 0; set < setCount; ++set) {
            this.position = basePosition + set * 2;
            pointsThisSet = readLittleEndian(2);
            this.position = basePosition + setCount * 2 + pointsSeenSoFar * 4;
            Point2[] points2 = readPoints(pointsThisSet);
            canvas.drawPolygon(points2, points2.length, true);
            pointsSeenSoFar += pointsThisSet;

          }
          break;
        }

        case 2071: {
          // The end point is stored first, then the start point, then the bounding corners;
          // drawArc gets the start point's angle and then the end point's, both from computeAngle
          // around the box centre.
          y0 = this.coordSize == 2 ? (int) (short) readLittleEndian(2) : readLittleEndian(this.coordSize);
          y0 = (int) (y + (y0 - this.state.windowY) * this.state.scaleY + 0.5);
          x0 = this.coordSize == 2 ? (int) (short) readLittleEndian(2) : readLittleEndian(this.coordSize);
          x0 = (int) (x + (x0 - this.state.windowX) * this.state.scaleX + 0.5);
          int sy = this.coordSize == 2 ? (int) (short) readLittleEndian(2) : readLittleEndian(this.coordSize);
          sy = (int) (y + (sy - this.state.windowY) * this.state.scaleY + 0.5);
          int sx = this.coordSize == 2 ? (int) (short) readLittleEndian(2) : readLittleEndian(this.coordSize);
          sx = (int) (x + (sx - this.state.windowX) * this.state.scaleX + 0.5);
          readCorners(bounds);
          canvas.drawArc(bounds.left, bounds.top, bounds.width, bounds.height,
              computeAngle(bounds, sx, sy), computeAngle(bounds, x0, y0));
          break;
        }

        case 2074: {
          y0 = this.coordSize == 2 ? (int) (short) readLittleEndian(2) : readLittleEndian(this.coordSize);
          y0 = (int) (y + (y0 - this.state.windowY) * this.state.scaleY + 0.5);
          x0 = this.coordSize == 2 ? (int) (short) readLittleEndian(2) : readLittleEndian(this.coordSize);
          x0 = (int) (x + (x0 - this.state.windowX) * this.state.scaleX + 0.5);
          int sy = this.coordSize == 2 ? (int) (short) readLittleEndian(2) : readLittleEndian(this.coordSize);
          sy = (int) (y + (sy - this.state.windowY) * this.state.scaleY + 0.5);
          int sx = this.coordSize == 2 ? (int) (short) readLittleEndian(2) : readLittleEndian(this.coordSize);
          sx = (int) (x + (sx - this.state.windowX) * this.state.scaleX + 0.5);
          readCorners(bounds);

          canvas.drawArc(bounds.left, bounds.top, bounds.width, bounds.height,
              computeAngle(bounds, sx, sy), computeAngle(bounds, x0, y0));
          break;
        }

        case 2368: {
          // Four bytes are skipped; bounds holds the raw, unscaled box and x0, y0 the mapped
          // destination. What remains, recordLen - (4 + 6 * 2) = recordLen - 16 bytes, is image
          // data for getImage.
          readLittleEndian(4);
          readBox(bounds);
          y0 = this.coordSize == 2 ? (int) (short) readLittleEndian(2) : readLittleEndian(this.coordSize);
          y0 = (int) (y + (y0 - this.state.windowY) * this.state.scaleY + 0.5);
          x0 = this.coordSize == 2 ? (int) (short) readLittleEndian(2) : readLittleEndian(this.coordSize);
          x0 = (int) (x + (x0 - this.state.windowX) * this.state.scaleX + 0.5);
          graphics.drawImage(getImage(recordLen - (4 + 6 * this.coordSize)), x0, y0,
              x0 + (int) (bounds.left * this.state.scaleX + 0.5), y0 + (int) (bounds.top * this.state.scaleY + 0.5), bounds.width, bounds.height,
              bounds.left + bounds.width, bounds.top + bounds.height, null);
          break;
        }

        case 2881: {
          // Skips 4 bytes, reads an unscaled source box and a mapped destination box; after 4 + 8
          // * 2 = 20 bytes the rest is image data, drawn from rect2 in the image into bounds on
          // the target.
          readLittleEndian(4);
          Rect rect2 = readBoxValue();
          readBounds(bounds);

          graphics.drawImage(getImage(recordLen - (4 + 8 * this.coordSize)), bounds.left, bounds.top,
              bounds.left + bounds.width, bounds.top + bounds.height, rect2.left, rect2.top,
              rect2.left + rect2.width, rect2.top + rect2.height, null);
          break;
        }

        case 3907: {
          // Same as the previous case with 2 more leading bytes, so image data starts 22 bytes in.
          readLittleEndian(4);
          readLittleEndian(2);
          Rect rect2 = readBoxValue();
          readBounds(bounds);
          graphics.drawImage(getImage(recordLen - (6 + 8 * this.coordSize)), bounds.left, bounds.top,
              bounds.left + bounds.width, bounds.top + bounds.height, rect2.left, rect2.top,
              rect2.left + rect2.width, rect2.top + rect2.height, null);
          break;
        }

        default:
          // Unknown functions are skipped by their length.
          this.position += recordLen;
          break;
      }

      // Realigns the cursor to the next record, so a case that reads fewer or more bytes than its
      // record holds, or none as saving state does, cannot shift later records.
      file_pos = file_pos + recordLen;
      if (this.position != file_pos) {
        this.position = file_pos;
      }
    }
  }


  /**
   * Returns the point's angle in degrees around the box centre, counterclockwise from the positive
   * x axis, with y flipped because screen y grows downward; atan gives the reference angle and the
   * signs pick the quadrant. With centre (50,50), point (100,50) gives 0, (50,0) gives 90, and
   * (0,100) gives 45 turned into 180 + 45 = 225.
   */
  private int computeAngle(Rect bounds, int x0, int y0) {
    double x3 = x0 - (bounds.left + bounds.width / 2.0D);
    double y3 = (bounds.top + bounds.height / 2.0D) - y0;
    int arcStart;
    if (x3 == 0.0D) {
      arcStart = y3 >= 0.0D ? 90 : 270;
    } else {
      arcStart = (int) (Math.abs(Math.atan(y3 / x3) * 180.0D / 3.141592653589793D) + 0.5D);
      if (x3 >= 0.0D) {
        arcStart = y3 >= 0.0D ? arcStart : 360 - arcStart;
      } else {
        arcStart = y3 >= 0.0D ? 180 - arcStart : 180 + arcStart;
      }
    }
    return arcStart;
  }

  private int readColor(Canvas canvas) {
    int rgb;
    int c;

    // Bytes are stored red, green, blue, then one more; read little-endian red is lowest, so
    // swapping bytes 0 and 2 gives 0xRRGGBB, e.g. bytes 11 22 33 00 read as 0x332211 become
    // 0x112233, and the top byte is dropped. The return is the view palette's findColor result,
    // not the RGB itself.
    rgb = readLittleEndian(4);
    // swap the red and blue bytes
    rgb = (rgb & 0x000000FF) << 16 | (rgb & 0x0000FF00) | (rgb & 0x00FF0000) >> 16;
    c = rgb;

    return canvas.getContext().getView().getPalette().findColor(c, 8);
  }

  private java.awt.Image buildImage() {
    this.imageDecoder = (this.imageDecoder == null ? this.imageDecoder = new ImageDecoder() : this.imageDecoder);
    // Decodes from the cursor, which getImage advances only afterwards, so image bytes must start
    // where the record parsing stopped.
    DecodedImage image = this.imageDecoder.decode(this.data, this.position);
    return Toolkit.getDefaultToolkit().createImage(new ImageProducerAdapter(image));
  }

  /**
   * Decodes only when no cached image exists at imageCount, growing the array by one; otherwise
   * returns the image cached by an earlier render. Either way the cursor then skips len bytes of
   * image data.
   */
  private java.awt.Image getImage(int len) {
    java.awt.Image result = null;

    if (this.images == null) {
      this.images = new java.awt.Image[1];
      this.images[0] = buildImage();
      result = this.images[0];
      this.imageCount++;
      this.position += len;
    } else {
      if (this.imageCount >= this.images.length) {
        java.awt.Image[] temp = new java.awt.Image[this.images.length + 1];
        System.arraycopy(this.images, 0, temp, 0, this.images.length);
        temp[this.images.length] = buildImage();
        this.images = temp;
      }

      result = this.images[this.imageCount++];
      this.position += len;
    }

    return result;

  }

  private Rect readBoxValue() {
    Rect box = new Rect();

    readBox(box);

    return box;
  }

  /**
   * Reads height, width, top and left raw, without mapping; a negative length moves the near edge,
   * e.g. top 10 and height -4 become top 6 and height 4.
   */
  private void readBox(Rect box) {
    box.height = (this.coordSize == 2) ? (int) (short) readLittleEndian(2)
        : readLittleEndian(this.coordSize);
    box.width = (this.coordSize == 2) ? (int) (short) readLittleEndian(2)
        : readLittleEndian(this.coordSize);
    box.top = (this.coordSize == 2) ? (int) (short) readLittleEndian(2)
        : readLittleEndian(this.coordSize);
    box.left = (this.coordSize == 2) ? (int) (short) readLittleEndian(2)
        : readLittleEndian(this.coordSize);

    if (box.height < 0) {
      box.top += box.height;
      box.height = -box.height;
    }

    if (box.width < 0) {
      box.left += box.width;
      box.width = -box.width;
    }
  }

  /**
   * Reads x then y, each mapped as origin plus offset from the window origin times scale, rounded
   * by adding 0.5 and truncating.
   */
  private Point2 readPoint() {
    Point2 point = new Point2();
    int i = this.coordSize == 2 ? (int) (short) readLittleEndian(2)
        : readLittleEndian(this.coordSize);
    point.x = (int) (this.originX + (i - this.state.windowX) * this.state.scaleX + 0.5);
    i = this.coordSize == 2 ? (int) (short) readLittleEndian(2)
        : readLittleEndian(this.coordSize);
    point.y = (int) (this.originY + (i - this.state.windowY) * this.state.scaleY + 0.5);
    return point;
  }

  private Point2[] readPoints(int count) {
    Point2[] points = new Point2[count];

    for (int i = 0; i < count; ++i) {
      points[i] = readPoint();
    }

    return points;
  }

  /**
   * Reads the second corner (y1, x1) then the first, maps both, and stores the top-left with
   * absolute width and height, so corner order is irrelevant.
   */
  private void readCorners(Rect box) {
    int y1 = (this.coordSize == 2) ? (int) (short) readLittleEndian(2)
        : readLittleEndian(this.coordSize);
    y1 = (int) (this.originY + (y1 - this.state.windowY) * this.state.scaleY + 0.5);
    int x1 = (this.coordSize == 2) ? (int) (short) readLittleEndian(2)
        : readLittleEndian(this.coordSize);
    x1 = (int) (this.originX + (x1 - this.state.windowX) * this.state.scaleX + 0.5);
    int y0 = (this.coordSize == 2) ? (int) (short) readLittleEndian(2)
        : readLittleEndian(this.coordSize);
    y0 = (int) (this.originY + (y0 - this.state.windowY) * this.state.scaleY + 0.5);
    int x0 = (this.coordSize == 2) ? (int) (short) readLittleEndian(2)
        : readLittleEndian(this.coordSize);
    x0 = (int) (this.originX + (x0 - this.state.windowX) * this.state.scaleX + 0.5);
    box.left = Math.min(x0, x1);
    box.top = Math.min(y0, y1);
    box.width = Math.abs(x1 - x0);
    box.height = Math.abs(y1 - y0);
  }

  /**
   * Height and width are lengths scaled without the origin, while top and left are full positions;
   * negative lengths are folded into the position as in readBox.
   */
  private void readBounds(Rect box) {
    box.height = (int) ((this.coordSize == 2 ? (int) (short) readLittleEndian(2)
        : readLittleEndian(this.coordSize)) * this.state.scaleY + 0.5);
    box.width = (int) ((this.coordSize == 2 ? (int) (short) readLittleEndian(2)
        : readLittleEndian(this.coordSize)) * this.state.scaleX + 0.5);

    box.top = this.coordSize == 2 ? (int) (short) readLittleEndian(2)
        : readLittleEndian(this.coordSize);
    box.top = (int) (this.originY + (box.top - this.state.windowY) * this.state.scaleY + 0.5);

    box.left = this.coordSize == 2 ? (int) (short) readLittleEndian(2)
        : readLittleEndian(this.coordSize);
    box.left = (int) (this.originX + (box.left - this.state.windowX) * this.state.scaleX + 0.5);

    if (box.height < 0) {
      box.top += box.height;
      box.height = -box.height;
    }

    if (box.width < 0) {
      box.left += box.width;
      box.width = -box.width;
    }
  }

  private Rect readBoundsValue() {
    Rect box = new Rect();

    readBounds(box);

    return box;
  }

  /**
   * Each byte becomes one char in 0..255; a read past the end yields 0, so the loop also stops at
   * the end of data.
   */
  public String readNullTermString() {
    StringBuffer s = new StringBuffer();
    int c = readLittleEndian(1);
    while (c != 0) {
      s.append((char) c);
      c = readLittleEndian(1);
    }
    return s.toString();
  }

  /**
   * Consumes count bytes plus one pad byte when count is odd, keeping 16-bit alignment; e.g. count
   * 5 uses 6 bytes.
   */
  public String readString(int count) {
    StringBuffer string = new StringBuffer();
    boolean boolean1 = count % 2 == 0 ? false : true;
    while (count-- > 0) {
      string.append((char) readLittleEndian(1));
    }
    if (boolean1) {
      ++this.position;
    }
    return string.toString();
  }



  /**
   * Builds the value from numBytes bytes, first byte lowest; bytes outside the array count as 0
   * but still advance the cursor. Two bytes give 0..65535, which is why callers cast to short for
   * signed values.
   */
  private int readLittleEndian(int numBytes) {
    int data1 = 0;

    for (int nRet = 0; nRet < numBytes; nRet++) {
      int pos = this.position++;
      if (pos >= 0 && pos < this.data.length) {
        data1 |= (0xFF & this.data[pos]) << (nRet * 8);
      }
    }
    return data1;
  }

  /**
   * Accepts only a type of 0..2 with the tested field values; on rejection the cursor returns to
   * where it started, and on success it is left after the 18 bytes read.
   */
  private boolean tryReadHeader() {
    boolean result;
    // save the position so that it is reset on parsing error
    int oldPos = this.position;
    int nType = readLittleEndian(2);
    if ((nType < 0) || (nType > 2)) {
      this.position = oldPos;
      return false;
    }

    int nHeaderSize = readLittleEndian(2);
    int nImageSize = readLittleEndian(2);
    int nHdrSize = readLittleEndian(4);
    int nWidth = readLittleEndian(2);
    int nHeight = readLittleEndian(4);
    int nPlanes = readLittleEndian(2);


    result = ((nHeaderSize == 9) && (nImageSize == 768 || nImageSize == 256) && (nHdrSize > 0)
        && (nWidth >= 0) && (nHeight > 0) && (nPlanes == 0));
    if (!result) {
      this.position = oldPos;
    }

    return result;
  }



}
