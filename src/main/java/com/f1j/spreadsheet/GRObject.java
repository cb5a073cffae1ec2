/*
 * Base class for the drawn objects of a sheet (shapes, pictures, charts and form controls),
 * holding their flags, cell anchor and name, with default behaviour that subclasses override. Most
 * property accessors here throw F1Exception code 37, so a property works only where a subclass
 * overrides it; pen and brush accessors go through getPen and getBrush and fail the same way when
 * those return null. A mouse drag starts in beginDragWith or beginDragAt, continues through
 * moveInteractively and processPress, and ends in releaseAt or clickAt, with anchor,
 * originalBounds, bounds, hitType and dirty carrying state between the calls. Binary records are
 * read by readProperties, readBrush, readPen and the tail readers, and written by writeObj and its
 * helpers, branching on the stream's unicode flag and version. Public setters take the book lock,
 * change state, then call update so the sheet is told.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.Adapter;
import com.grid.mvc.MouseAction;
import com.f1j.paint.ArrowHead;
import com.f1j.paint.Brush;
import com.f1j.paint.Canvas;
import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Insets2;
import com.f1j.paint.Pen;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;
import com.f1j.paint.Region;
import com.f1j.ui.TextAreaView;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;
import com.zenvarix.util.TextConverter;

import java.awt.Point;
import java.util.Vector;

/**
 * Subclasses supply getType, createCopy and computeBounds; any property accessor a subclass does
 * not override fails with code 37 from the defaults below.
 */
public abstract class GRObject extends Obj {
   /**
    * Cell-link kind codes, a set separate from the object type codes below even where the values
    * coincide.
    */
   public static final short eCellNone = 0;
   public static final short eCellValue = 1;
   public static final short eCellText = 2;
   /**
    * Object type codes returned by getType. createObject, getDefaultName, isControlType and
    * isValidObjectType each switch on the raw values, so a new type has to be added to every one
    * of those switches.
    */
   public static final short eLine = 1;
   public static final short eRectangle = 2;
   public static final short eOval = 3;
   public static final short eArc = 4;
   public static final short eChart = 5;
   public static final short eText = 6;
   public static final short eButton = 7;
   public static final short ePicture = 8;
   public static final short ePolygon = 9;
   public static final short eDropDown = 101;
   public static final short eExcelDropDown = 20;
   public static final short eCheckBox = 102;
   public static final short eExcelCheckBox = 11;
   public static final short eListBox = 104;
   public static final short eGroup = 0;
   public static final short eRadioButton = 12;
   /**
    * Arrow head style codes; setArrowStyle itself accepts 0 through 5.
    */
   public static final short eArrowNone = 0;
   public static final short eArrowHollow = 1;
   public static final short eArrowFilled = 2;
   /**
    * Arrow size codes for setArrowLength and setArrowWidth, which accept 0 through 2 only.
    */
   public static final short eArrowSmall = 0;
   public static final short eArrowMedium = 1;
   public static final short eArrowLarge = 2;
   /**
    * Written as a 16-bit word by writeHeader and read back with readUShort, so only its low 16
    * bits are stored; it also feeds the default name and the control captions.
    */
   int objectId;
   boolean shadowed;
   boolean visible;
   boolean locked;
   boolean autoSize;
   boolean movable;
   boolean printable;
   boolean hasFormula;
   /**
    * True from beginDragAt until releaseAt.
    */
   boolean interacting;
   boolean enabled;
   /**
    * Deleted objects stay linked in the chain; getNextObject steps over them.
    */
   public boolean m_bDeleted;
   int sequence;
   /**
    * Cell-anchored position that is saved and restored; bounds only follows a drag and is copied
    * back into this by drawBounds.
    */
   public ObjectAnchor m_pos;
   /**
    * Neighbours in the sheet's object chain; getNextObject walks nextObject under the book lock.
    */
   GRObject nextObject;
   GRObject prevObject;
   SheetImpl sheet;
   protected String name;
   /**
    * Working rectangle of a drag in painter coordinates: resizeBy writes it, paintObjectWith
    * outlines it and drawBounds turns it back into m_pos.
    */
   Insets2 bounds = new Insets2();
   /**
    * Pointer position at the start of a drag; resizeBy adds the total drag delta to it instead of
    * accumulating steps.
    */
   Point2 anchor = new Point2();
   /**
    * Anchor plus delta, clamped to the sheet limits; overwritten on each resizeBy call.
    */
   Point2 offset = new Point2();
   /**
    * Rectangle at the start of the drag. resizeBy restarts from it on every call, so dx and dy
    * must be totals since the press, not per-event steps.
    */
   Insets2 originalBounds = new Insets2();
   /**
    * While true, shouldInvertOnDrag forces the outline on for non-controls, and
    * paintSelectionFrame draws it solid instead of dashed.
    */
   boolean dragging;
   /**
    * Whether an XOR outline is on screen. Painting an XOR outline twice erases it, and paintObject
    * paints only while this is true, so code that erases sets it, paints, then clears it.
    */
   boolean dirty;
   /**
    * Index scanned by findHandleAt; left on the matching handle, or equal to the slot count when
    * none matched.
    */
   short currentHandle;
   /**
    * Part being dragged, read by resizeBy: 0 to 7 move edges or corners, 8 moves the whole object,
    * 9 stretches the bounds to take in the pointer. hitTestWithHandle resets it to 8 and
    * beginDragAt sets 7.
    */
   short hitType;
   // handle index -> handle type
   static final short[] handleOrder = new short[]{8, 1, 2, 7, 3, 6, 5, 4};
   public static final short kGRRowUnits = 256;
   public static final short kGRColUnits = 1024;
   /**
    * Head of a singly linked list of view handles chained through nextLink; addLink pushes at the
    * front.
    */
   ObjectHandle links;
   /**
    * URL captured by the last writeFill on a unicode version 13 stream; writeObj writes it as its
    * own record after the header, and null or empty writes nothing.
    */
   private String patternUrl;
   /**
    * Word read by readProperties from the slot where writeHeader puts the formula size word;
    * skipToData skips this many bytes.
    */
   private int dataLength;
   private Formula formula;
   /**
    * Size returned by writeFormula while the header is written; writeFormulaBlock needs it later
    * to write the matching record.
    */
   private int formulaSize;
   /**
    * Name-length byte from the header; readNameField reads a name only when this is positive.
    */
   private int nameLength;
   /**
    * One queue for all objects: queueForGUIUpdate appends and updateObjs drains it in order. It is
    * created on first use.
    */
   private static Vector pendingUpdates = null;
   /**
    * setFormulaSet keeps hasFormula in step with this; hasFormulas accepts either one.
    */
   private ObjectGroup formulaSet;
   protected Painter activeOwner;
   /**
    * Created lazily by getBookModel over this sheet's book and reused after that.
    */
   private BookModel bookModel;

   /**
    * Only movable, enabled and visible start true; locked, printable, shadowed and autoSize start
    * false until readProperties or loadFormat overwrite them.
    */
   GRObject(SheetImpl sheet) {
      this.sheet = sheet;
      this.m_pos = new ObjectAnchor();
      this.movable = true;
      this.enabled = true;
      this.visible = true;
      this.autoSize = false;
   }

   /**
    * Maps a color to a palette index of this sheet's book. The setters pass 0 as the fallback for
    * line and background colors and 1 for the foreground.
    */
   int findPaletteColor(int color, int fallback) {
      return this.sheet.m_book.getPalette().findColor(color, fallback);
   }

   void onLinkAttached(ObjectHandle link) throws F1Exception {
   }

   /**
    * Item-list accessors like this one have no support in the base class and throw code 37; a
    * subclass that holds items must override them.
    */
   public void addItem(String item) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void addObject(GRObject object) throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * Before pushing the new link, drops every link whose component is null. removeLink leaves a
    * removed node's nextLink as it was, so the loop can step on from it.
    */
   void addLink(ObjectHandle link) {
      for(ObjectHandle current = this.links; current != null; current = current.nextLink) {
         if (current.component == null) {
            this.removeLink(current);
         }
      }

      link.nextLink = this.links;
      this.links = link;
      // If the new link's view owned the object, that ownership is cleared and a component is
      // built for the link.
      this.clearActiveOwner(link);
   }

   public boolean allowsMultipleSelections() throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * Switches the stream to 8-bit text using the book group's code page, or the default locale's
    * code page when the group reports 0, and makes sure a 64-byte buffer exists. Returns the
    * converter that was there before, so the caller can hand it to prepareStream in a finally
    * block, as readName and writeObj do.
    */
   protected TextConverter prepareTextConverter(BaseWriter stream) {
      stream.unicode = false;
      TextConverter previous = stream.textConverter;
      if (stream.textConverter == null) {
         short codePage = this.sheet.getBook().getGroup().getCodePage();
         stream.textConverter = Locale.s_localeInfoFactory.getTextConverter(codePage == 0
               ? Locale.getCodePage(Locale.s_localeInfoFactory.getDefault()) : codePage);
      }

      if (stream.unicodeBuffer == null) {
         stream.unicodeBuffer = new byte[64];
      }

      return previous;
   }

   public boolean canDoCellUpdate() {
      return false;
   }

   /**
    * Paints only when an outline is due (dirty) and inverted drawing applies; the canvas is
    * borrowed from the drawing surface and given back afterwards.
    */
   void paintObject(Controller controller) {
      if (this.dirty && this.shouldInvertOnDrag(controller)) {
         Canvas canvas = controller.drawingSurface().getDC();
         this.paintObjectWith(controller, canvas);
         controller.drawingSurface().release(canvas);
      }

   }

   /**
    * Widens the size by one pixel away from zero so the outline covers the last row and column:
    * width 10 becomes 11, -10 becomes -11. Drawing happens at the origin after translating to the
    * top-left corner, and the translation is undone before endPaint restores the state saved by
    * paintSelectionFrame.
    */
   void paintObjectWith(Controller controller, Canvas canvas) {
      if (this.dirty && this.shouldInvertOnDrag(controller)) {
         this.paintSelectionFrame(controller, canvas);
         canvas.translate(this.bounds.left, this.bounds.top);
         int width = this.bounds.getWidth();
         int height = this.bounds.getHeight();
         if (width < 0) {
            --width;
         } else {
            ++width;
         }

         if (height < 0) {
            --height;
         } else {
            ++height;
         }

         this.paintDragOutline(controller, canvas, width, height);
         canvas.translate(-this.bounds.left, -this.bounds.top);
         this.endPaint(canvas);
      }

   }

   void attachComponent(TextAreaView component, View view) {
   }

   /**
    * Controls return false and cannot be moved this way. Starting with dirty false means no
    * outline is on screen yet, so the first dragBy draws one rather than erasing.
    */
   boolean moveTo(Controller controller, Insets2 rect, int x, int y) {
      if (this.isControlType()) {
         return false;
      } else {
         this.bounds.copyFrom(rect);
         this.dirty = false;
         this.dragging = true;
         this.dragBy(controller, x, y);
         return true;
      }
   }

   /**
    * Tests the pointer against the rectangle in object-local coordinates. When the result differs
    * from what is on screen, dirty is forced true so paintObject toggles the XOR outline: leaving
    * the object erases it, coming back draws it.
    */
   boolean dragBy(Controller controller, int x, int y) {
      if (this.isControlType()) {
         return false;
      } else {
         int dx = x - this.bounds.left;
         int dy = y - this.bounds.top;
         boolean hit = this.hitTestWithHandle(controller, this.bounds.getWidth(), this.bounds.getHeight(), dx, dy, false, null);
         if (hit != this.dirty) {
            this.dirty = true;
            this.paintObject(controller);
            this.dirty = hit;
         }

         return true;
      }
   }

   /**
    * A click counts only if the pointer is still over the object after the last dragBy. In that
    * case the outline is erased (dragging is still true, so paintObject paints) and the controller
    * is told. dragging is cleared on both paths.
    */
   boolean clickAt(Controller controller, int x, int y) {
      if (this.isControlType()) {
         return false;
      } else {
         this.dragBy(controller, x, y);
         if (this.dirty) {
            this.paintObject(controller);
            this.dragging = false;
            this.dirty = false;
            controller.notifyObjectClicked(this);
         }

         this.dragging = false;
         return true;
      }
   }

   abstract GRObject createCopy(SheetImpl sheet, CopyInfo info) throws F1Exception;

   /**
    * Copies onto this object's own sheet.
    */
   public Obj clone(CopyInfo info) throws F1Exception {
      return this.createCopy(this.sheet, info);
   }

   /**
    * The types must match exactly, or code 37 is thrown. Locks this object's book, then the
    * source's, and releases them in reverse order; the copy context comes from the source book
    * with this sheet as the target.
    */
   public void copy(GRObject object) throws F1Exception {
      if (this.getType() != object.getType()) {
         throw new F1Exception((short)37);
      } else {
         this.acquireLock();

         try {
            object.acquireLock();

            try {
               SheetImpl source = object.sheet;
               CopyInfo info = source.m_book.createCopyContext(this.sheet, source);
               this.copyFieldsFrom(object, info);
            } finally {
               object.releaseLock();
            }
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * Copies only the flags, id, name and anchor; links, drag state, bounds, sequence and the
    * formula set are left as they are. setName takes the book lock again.
    */
   void copyFieldsFrom(GRObject object, CopyInfo info) throws F1Exception {
      this.setName(object.name);
      this.objectId = object.objectId;
      this.shadowed = object.shadowed;
      this.visible = object.visible;
      this.enabled = object.enabled;
      this.locked = object.locked;
      this.autoSize = object.autoSize;
      this.movable = object.movable;
      this.printable = object.printable;
      this.hasFormula = object.hasFormula;
      this.interacting = object.interacting;
      this.m_bDeleted = object.m_bDeleted;
      this.m_pos.copyFrom(object.m_pos);
   }

   public void copy(Obj obj, CopyInfo info) throws F1Exception {
      this.copyFieldsFrom((GRObject)obj, info);
   }

   /**
    * Sets the position to a zero-size rectangle at the pointer (snapped if enabled) and hitType to
    * 7. The resizeBy calls that follow then move the bottom-right corner, so the object grows from
    * the press point. Returns false.
    */
   boolean beginDragAt(Controller controller, int x, int y) {
      this.interacting = true;
      int captionId = -1;
      switch(this.getType()) {
      case 7:
         captionId = 32;
         break;
      case 12:
         captionId = 34;
         break;
      case 102:
         captionId = 33;
      }

      if (captionId >= 0) {
         // For types 7, 12 and 102 a caption is formatted from a resource with the object id. Any
         // exception, including code 37 from the base setText, is swallowed so the drag still
         // starts.
         try {
            this.setText(Resources.getResources(this.sheet.getBook().getGroup(), controller.settings().getUILocale()).format(captionId, Integer.toString(this.objectId)));
         } catch (Throwable ignored) {
         }
      }

      controller.painter().markRedraw();
      Point2 point = new Point2(x, y);
      if (this.isSnapEnabled(controller)) {
         controller.painter().clampRect(point);
      }

      controller.painter().setCellPosition(this.m_pos, point.x, point.y, point.x, point.y);
      this.originalBounds.setBounds(point.x, point.y, point.x, point.y);
      this.anchor.set(point.x, point.y);
      this.hitType = 7;
      this.dirty = false;
      return false;
   }

   TextAreaView createComponent(ObjectHandle link) {
      return null;
   }

   private void clearActiveOwner(ObjectHandle link) {
      if (this.activeOwner != null && this.activeOwner == link.sheetView) {
         this.activeOwner = null;
         this.createComponent(link);
      }

   }

   void moveInteractively(Controller controller, int dx, int dy) {
      this.processPress(controller, dx, dy);
   }

   /**
    * Maps a type code to a mapper id and builds the object through Obj.getMapperInstance with the
    * sheet as its only argument. Types 11 and 102 share a mapper; 10 and unknown codes return
    * null, as does any exception, so callers must check for null.
    */
   static GRObject createObject(short type, SheetImpl sheet) {
      try {
         short mapperId;
         switch(type) {
         case 0:
            mapperId = 36;
            break;
         case 1:
            mapperId = 22;
            break;
         case 2:
            mapperId = 19;
            break;
         case 3:
            mapperId = 27;
            break;
         case 4:
            mapperId = 26;
            break;
         case 5:
            mapperId = 21;
            break;
         case 6:
            mapperId = 41;
            break;
         case 7:
            mapperId = 20;
            break;
         case 8:
            mapperId = 23;
            break;
         case 9:
            mapperId = 28;
            break;
         case 10:
         default:
            return null;
         case 11:
         case 102:
            mapperId = 24;
            break;
         case 12:
            mapperId = 37;
            break;
         case 101:
            mapperId = 25;
            break;
         case 104:
            mapperId = 35;
         }

         return (GRObject)Obj.getMapperInstance(mapperId, new Object[]{sheet});
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * Commits the drag through processDrag. (dx | dy) is zero only when both are zero: a moved or
    * resized object is selected and onSelectionChanged runs, while a press with no movement sends
    * the object to the end of the sheet's object list.
    */
   boolean releaseAt(Controller controller, int dx, int dy) {
      this.interacting = false;
      this.processDrag(controller, dx, dy);
      if ((dx | dy) != 0) {
         controller.getSelection().selectObject(this);
         this.onSelectionChanged(controller);
      } else {
         this.sheet.grObjects.moveToEnd(this);
      }

      return true;
   }

   TextAreaView createLightweightComponent(Adapter adapter) {
      return adapter.createLightWeightComponent();
   }

   public void deleteItem(int index) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void draw(Canvas canvas, int x, int y) {
   }

   abstract void computeBounds(Painter painter, ObjectHandle link, int width, int height, Insets2 result);

   /**
    * Pairs with prepareTextConverter: puts back the saved converter and sets unicode true whatever
    * it was before.
    */
   protected void prepareStream(BaseWriter stream, TextConverter converter) {
      stream.unicode = true;
      stream.textConverter = converter;
   }

   public void filePrint(Adapter adapter, boolean flag, Object context) throws F1Exception {
   }

   void onSelectionChanged(Controller controller) {
   }

   /**
    * A null formula or a null evaluation gives null. Otherwise the result must resolve to exactly
    * one range on a sheet that belongs to a book: a failed collection or a missing sheet or book
    * throws code 7, and zero or several ranges throw code 14.
    */
   protected RangeRef evaluateRange(Formula formula) throws F1Exception {
      CellRange range = this.evaluateFormula(formula);
      if (range == null) {
         return null;
      } else {
         this.acquireLock();

         try {
            RangeList list = new RangeList();
            if (!range.collectRanges(list) || list.sheet == null || list.sheet.getBook() == null) {
               throw new F1Exception((short)7);
            }

            if (list.size() != 1) {
               throw new F1Exception((short)14);
            }

            return new RangeRef(list.get(0), list.sheet);
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * The arrow getters delegate to getArrowProps, which throws code 37 unless a subclass overrides
    * it.
    */
   public short getArrowLength() throws F1Exception {
      return this.getArrowProps().getLength();
   }

   public short getArrowStyle() throws F1Exception {
      return this.getArrowProps().getStyle();
   }

   public short getArrowWidth() throws F1Exception {
      return this.getArrowProps().getWidth();
   }

   /**
    * 0 means no auto size; drawBounds uses these values only when both are positive.
    */
   public int getAutoSizeHeight() {
      return 0;
   }

   public int getAutoSizeWidth() {
      return 0;
   }

   BookModel getBookModel() {
      if (this.bookModel == null) {
         this.bookModel = new BookModelImpl(this.sheet.m_book);
      }

      return this.bookModel;
   }

   /**
    * Null here, so the pattern accessors fail with code 37 through requireBrush unless a subclass
    * returns a brush.
    */
   public Brush getBrush() {
      return null;
   }

   /**
    * Null or empty text throws code 2 before any lock is taken. Otherwise the text is parsed
    * relative to row 0, column 0 of this sheet with the group's basic locale; a null result also
    * throws code 2, after the lock is released.
    */
   protected Formula parseFormula(String text) throws F1Exception {
      if (text != null && text.length() >= 1) {
         Formula parsed = null;
         this.acquireLock();

         try {
            parsed = this.sheet.m_book.cache.getCalcEngine().parse(text, this.sheet.m_book, this.sheet, 0, 0, 0, this.sheet.m_book.getGroup().getBasicLocaleInfo());
         } finally {
            this.releaseLock();
         }

         if (parsed == null) {
            throw new F1Exception((short)2);
         } else {
            return parsed;
         }
      } else {
         throw new F1Exception((short)2);
      }
   }

   /**
    * Evaluates relative to row 0, column 0 of this sheet under the book lock; a null formula gives
    * null without locking.
    */
   protected CellRange evaluateFormula(Formula formula) throws F1Exception {
      if (formula == null) {
         return null;
      } else {
         CellRange result = null;
         this.acquireLock();

         try {
            result = this.sheet.m_book.cache.getCalcEngine().evaluate(formula, this.sheet, 0, 0, false);
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   public String getCell() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getCellCol() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getCellRow() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public short getCellType() throws F1Exception {
      throw new F1Exception((short)37);
   }

   ArrowHead getArrowProps() throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * Turns a missing brush into code 37, the same error an unsupported property gives.
    */
   private Brush requireBrush() throws F1Exception {
      Brush brush = this.getBrush();
      if (brush == null) {
         throw new F1Exception((short)37);
      } else {
         return brush;
      }
   }

   private Pen requirePen() throws F1Exception {
      Pen pen = this.getPen();
      if (pen == null) {
         throw new F1Exception((short)37);
      } else {
         return pen;
      }
   }

   int getHandleCount() {
      return 9;
   }

   void resetBounds(Canvas canvas, Insets2 rect) {
      rect.bottom = 0;
      rect.right = 0;
      rect.top = 0;
      rect.left = 0;
   }

   Insets2 getHandleBounds(Canvas canvas, int x, int y) {
      return null;
   }

   public int getFontBold() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getFontBold(int first, int last) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getFontColor() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getFontColor(int first, int last) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getFontItalic() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getFontItalic(int first, int last) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public String getFontName() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public String getFontName(int first, int last) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getFontSize() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getFontSize(int first, int last) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getFontUnderline() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getFontUnderline(int first, int last) throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * Copies the saved flags and the anchor into the writer; interacting and m_bDeleted are not
    * written. loadFormat reads the same properties back under keys 1000 to 1010.
    */
   protected void writeFormat(ObjectWriter format) {
      format.setObjectId(this.objectId);
      format.setObjectName(this.name);
      format.setShadowed(this.shadowed);
      format.setVisible(this.visible);
      format.setLocked(this.locked);
      format.setAutoSize(this.autoSize);
      format.setMovable(this.movable);
      format.setPrintable(this.printable);
      format.setHasFormula(this.hasFormula);
      format.setEnabled(this.enabled);
      format.setPos(this.m_pos);
   }

   public Formula getFormula(int index) {
      return null;
   }

   /**
    * Trims, then removes only the first '=' and does not trim again: ' =A1 ' gives 'A1', '= A1'
    * gives ' A1' and '==A1' gives '=A1'. Null passes through.
    */
   String stripEquals(String text) {
      if (text != null) {
         text = text.trim();
         if (text.startsWith("=")) {
            text = text.substring(text.indexOf("=") + 1);
         }
      }

      return text;
   }

   public FormulaContainer getFormulaContainer(int index) {
      return null;
   }

   public int getFormulaCount() {
      return 0;
   }

   ObjectGroup getFormulaSet() {
      return this.formulaSet;
   }

   public int getHorizontalAlignment() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getID() {
      return this.objectId;
   }

   public byte[] getImage() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public String getImageFileName() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public String getImageURL() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public String getItem(int index) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getItemCount() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public String getItems() throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * Handle 0 is the top-left corner; 1 to 7 run across the top, down the sides and along the
    * bottom, and any other index stays on the corner. The post-decrement takes the midpoint from
    * the full size and the far edge from the size minus one: width 11 and height 7 give midX 5,
    * right 10, midY 3, bottom 6, so handle 4 sits at (10, 3). The square spans point - 2 to point
    * + 3.
    */
   void computeHandleRect(Controller controller, int width, int height, int handle, Insets2 result) {
      Point2 point = new Point2(0, 0);
      int midX = width--;
      midX /= 2;
      int midY = height--;
      midY /= 2;
      switch(handle) {
      case 1:
         point.x = midX;
         break;
      case 2:
         point.x = width;
         break;
      case 3:
         point.y = midY;
         break;
      case 4:
         point.x = width;
         point.y = midY;
         break;
      case 5:
         point.y = height;
         break;
      case 6:
         point.x = midX;
         point.y = height;
         break;
      case 7:
         point.x = width;
         point.y = height;
      }

      result.setBounds(point.x - 2, point.y - 2, point.x + 3, point.y + 3);
   }

   int getHandleSlots(Controller controller) {
      return 8;
   }

   /**
    * Maps slot index 0 to 7 to its handle type through handleOrder, so slot 0 gives 8. An index of
    * 8 or more falls outside the array.
    */
   short getHandleType(Controller controller, int index) {
      return handleOrder[index];
   }

   /**
    * The first handle rectangle replaces the region and the rest are added from the last slot down
    * to 1; with 8 slots the order is 0, 7, 6 and so on to 1. Zero slots leaves the region
    * unchanged.
    */
   void paintHandles(Controller controller, CellBoundsList region, int width, int height) {
      int count = this.getHandleSlots(controller);
      if (count != 0) {
         Insets2 rect = new Insets2();
         this.computeHandleRect(controller, width, height, 0, rect);
         region.set(rect);

         while(--count > 0) {
            this.computeHandleRect(controller, width, height, count, rect);
            region.add(rect);
         }

      }
   }

   /**
    * Maps the pen's palette index back to a color under the book lock; code 37 when there is no
    * pen.
    */
   public int getLineColor() throws F1Exception {
      this.acquireLock();

      int color;
      try {
         color = this.mapPaletteIndex(this.requirePen().getColor());
      } finally {
         this.releaseLock();
      }

      return color;
   }

   public short getLineStyle() throws F1Exception {
      return (short)this.requirePen().getStyle();
   }

   public int getLineWeight() throws F1Exception {
      return this.requirePen().getWeight();
   }

   /**
    * Takes the book-wide lock; each public accessor pairs it with releaseLock in a finally block,
    * and copy holds the locks of two books at once.
    */
   void acquireLock() {
      this.sheet.m_book.getLock();
   }

   /**
    * A null name falls back to a resource-based default built from the type and the id; an empty
    * name is returned as it is.
    */
   public String getName() {
      return this.name == null ? this.getDefaultName(this.getID()) : this.name;
   }

   /**
    * Computes the new drag rectangle into result and reports whether the pointer moved. The
    * painter supplies limits that cover the whole grid, and cellBounds is the current position
    * from m_pos. The pointer (anchor plus total delta) is clamped to the limits and snapped if
    * asked. With no movement, result is left as originalBounds and false is returned.
    */
   boolean resizeBy(Controller controller, boolean snap, Insets2 result, int dx, int dy) {
      boolean changed = false;
      Insets2 limits = new Insets2();
      controller.painter().setCellRect(0, (short)0, 0, (short)0, 1000000, (short)256, 32767, (short)1024, limits);
      Insets2 cellBounds = new Insets2();
      controller.painter().computeObjectBounds(this.m_pos, cellBounds);
      this.offset.x = this.anchor.x + dx;
      this.offset.y = this.anchor.y + dy;
      if (this.offset.x < limits.left) {
         this.offset.x = limits.left;
      } else if (this.offset.x > limits.right) {
         this.offset.x = limits.right;
      }

      if (this.offset.y < limits.top) {
         this.offset.y = limits.top;
      } else if (this.offset.y > limits.bottom) {
         this.offset.y = limits.bottom;
      }

      Point2 point = new Point2(this.offset.x, this.offset.y);
      if (snap) {
         controller.painter().clampRect(point);
      }

      result.copyFrom(this.originalBounds);
      // Edge and corner handles move only the edges they touch, starting from the current
      // cellBounds; the move case shifts originalBounds as a whole, so its size is kept.
      if ((dx | dy) != 0) {
         switch(this.hitType) {
         case 0:
            cellBounds.left = point.x;
            cellBounds.top = point.y;
            break;
         case 1:
            cellBounds.top = point.y;
            break;
         case 2:
            cellBounds.right = point.x;
            cellBounds.top = point.y;
            break;
         case 3:
            cellBounds.left = point.x;
            break;
         case 4:
            cellBounds.right = point.x;
            break;
         case 5:
            cellBounds.left = point.x;
            cellBounds.bottom = point.y;
            break;
         case 6:
            cellBounds.bottom = point.y;
            break;
         case 7:
            cellBounds.right = point.x;
            cellBounds.bottom = point.y;
            break;
         case 8:
         default:
            // Clamps the delta so the whole rectangle stays inside the limits: with originalBounds
            // left 100 and right 150 and limits.left 0, dx -120 becomes -100, giving left 0 and
            // right 50.
            if (this.originalBounds.left + dx < limits.left) {
               dx = limits.left - this.originalBounds.left;
            } else if (this.originalBounds.right + dx > limits.right) {
               dx = limits.right - this.originalBounds.right;
            }

            if (this.originalBounds.top + dy < limits.top) {
               dy = limits.top - this.originalBounds.top;
            } else if (this.originalBounds.bottom + dy > limits.bottom) {
               dy = limits.bottom - this.originalBounds.bottom;
            }

            Point2 moved = new Point2(this.originalBounds.left + dx, this.originalBounds.top + dy);
            if (snap) {
               controller.painter().clampRect(moved);
            }

            cellBounds.left = moved.x;
            cellBounds.right = moved.x + this.originalBounds.getWidth();
            cellBounds.top = moved.y;
            cellBounds.bottom = moved.y + this.originalBounds.getHeight();
            break;
         // Grows the current bounds just far enough to take in the pointer; this case never
         // shrinks them.
         case 9:
            if (point.x < cellBounds.left) {
               cellBounds.left = point.x;
            } else if (point.x > cellBounds.right) {
               cellBounds.right = point.x;
            }

            if (point.y < cellBounds.top) {
               cellBounds.top = point.y;
            } else if (point.y > cellBounds.bottom) {
               cellBounds.bottom = point.y;
            }
         }

         result.copyFrom(cellBounds);
         changed = true;
      }

      return changed;
   }

   public int getNextNonGroupObjectID() {
      return -1;
   }

   /**
    * Skips deleted objects under the book lock; null at the end of the chain.
    */
   public GRObject getNextObject() {
      this.acquireLock();

      GRObject next;
      for(next = this.nextObject; next != null && next.m_bDeleted; next = next.nextObject) {
      }

      this.releaseLock();
      return next;
   }

   public int getNumObjects() {
      return 0;
   }

   ObjectHandle createHandle(Painter painter, int x, int y, int width, int height) {
      return new ObjectHandle(painter, this, x, y, width, height);
   }

   public GRObject getObject(int index) {
      return null;
   }

   /**
    * Fills the writer from writeFormat and converts its indexes to values before handing it out;
    * setObjectFormat and loadFormat run the reverse, values2Indexes.
    */
   public ObjectWriter getObjectFormat() {
      ObjectWriter format = new ObjectWriter(this);
      this.writeFormat(format);
      format.indexes2Values();
      return format;
   }

   /**
    * Picks a resource per type code, with 10, 11 and unknown codes sharing one, and formats it
    * with the id. Without a group the UI locale falls back to 0.
    */
   private String getDefaultName(int id) {
      int resourceId = 0;
      switch(this.getType()) {
      case 0:
         resourceId = 7;
         break;
      case 1:
         resourceId = 9;
         break;
      case 2:
         resourceId = 14;
         break;
      case 3:
         resourceId = 11;
         break;
      case 4:
         resourceId = 2;
         break;
      case 5:
         resourceId = 4;
         break;
      case 6:
         resourceId = 15;
         break;
      case 7:
         resourceId = 3;
         break;
      case 8:
         resourceId = 8;
         break;
      case 9:
         resourceId = 12;
         break;
      case 10:
      case 11:
      default:
         resourceId = 16;
         break;
      case 12:
         resourceId = 13;
         break;
      case 101:
         resourceId = 6;
         break;
      case 102:
         resourceId = 5;
         break;
      case 104:
         resourceId = 10;
      }

      Group group = this.sheet.getBook().getGroup();
      Resources resources = Resources.getResources(group, group == null ? 0 : group.getUILocale());
      return resources.format(resourceId, Integer.toString(id));
   }

   /**
    * Ignores the index and returns the handle findHandleAt stopped on, which becomes hitType.
    */
   short getCurrentHandle(Controller controller, int index) {
      return this.currentHandle;
   }

   public short getPattern() throws F1Exception {
      return (short)this.requireBrush().getPattern();
   }

   public int getPatternBG() throws F1Exception {
      this.acquireLock();

      int color;
      try {
         color = this.mapPaletteIndex(this.requireBrush().getBackColor());
      } finally {
         this.releaseLock();
      }

      return color;
   }

   public int getPatternFG() throws F1Exception {
      this.acquireLock();

      int color;
      try {
         color = this.mapPaletteIndex(this.requireBrush().getForeColor());
      } finally {
         this.releaseLock();
      }

      return color;
   }

   /**
    * Null when the brush has no URL; code 37 when there is no brush.
    */
   public String getPatternURL() throws F1Exception {
      this.acquireLock();

      String url;
      try {
         url = this.requireBrush().hasURL() ? this.requireBrush().getURL() : null;
      } finally {
         this.releaseLock();
      }

      return url;
   }

   public Pen getPen() {
      return null;
   }

   public GRObjectPos getPos() {
      this.acquireLock();

      GRObjectPos pos;
      try {
         pos = this.m_pos.toObjectPos();
      } finally {
         this.releaseLock();
      }

      return pos;
   }

   public int getSelectionCount() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int[] getSelections() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void getSelections(int[] selections) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public SheetImpl getSheet() {
      return this.sheet;
   }

   public String getText() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public Rect getTwipsCoordinates() {
      return null;
   }

   public abstract short getType();

   public int getValue() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getVerticalAlignment() throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * Inflated by three times the painter margins: marginX 2 gives 6 horizontally.
    */
   void computeVisibleRect(Painter painter, Insets2 source, Insets2 result) {
      result.copyFrom(source);
      result.inflate(painter.marginX * 3, painter.marginY * 3);
   }

   /**
    * Coordinates are local to the object, with a 3-pixel tolerance. With edgeOnly only a band of
    * plus or minus 3 around each edge counts: for width 100 and height 50, (50, 2) hits the top
    * band while (50, 25) hits only when edgeOnly is false.
    */
   boolean hitTest(int x, int y, int width, int height, boolean edgeOnly) {
      boolean hit = false;
      boolean insideX = x >= -3 && x < width + 3;
      boolean insideY = y >= -3 && y < height + 3;
      if (edgeOnly) {
         if (insideX && (y >= -3 && y <= 3 || y >= height - 3 && y <= height + 3)) {
            hit = true;
         } else if (insideY && (x >= -3 && x <= 3 || x >= width - 3 && x <= width + 3)) {
            hit = true;
         }
      } else {
         hit = insideX & insideY;
      }

      return hit;
   }

   /**
    * Resets hitType to 8 (move) first. With checkHandles a handle hit wins and sets hitType;
    * otherwise the point must lie in [0, width) by [0, height), without the tolerance that hitTest
    * allows.
    */
   boolean hitTestWithHandle(Controller controller, int width, int height, int x, int y, boolean checkHandles, MouseAction action) {
      this.hitType = 8;
      if ((!checkHandles || !this.findHandleAt(controller, width, height, x, y, action)) && (x < 0 || x >= width || y < 0 || y >= height)) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Each handle square is inflated by one pixel so it is easier to grab: handle 7 on an 11 by 7
    * object spans 8 to 13 and 4 to 9, then 7 to 14 and 3 to 10. With an action, the handle type is
    * set on it and the component for this object's node in the view's painter is styled.
    */
   boolean findHandleAt(Controller controller, int width, int height, int x, int y, MouseAction action) {
      int count = this.getHandleSlots(controller);
      Insets2 rect = new Insets2();
      this.currentHandle = 0;

      while(this.currentHandle < count) {
         this.computeHandleRect(controller, width, height, this.currentHandle, rect);
         rect.inflate(1, 1);
         if (rect.contains(x, y)) {
            if (action != null) {
               short handleType = this.getHandleType(controller, this.currentHandle);
               action.setType(handleType);
               this.attachComponentStyle(controller.view.getPainter(63).findObjectNode(this).component, handleType);
            }

            this.hitType = this.getCurrentHandle(controller, this.currentHandle);
            return true;
         }

         ++this.currentHandle;
      }

      return false;
   }

   /**
    * Puts the centre at the radii and flips y so dy grows upward. Scaling the atan2 arguments by
    * the radii gives the angle whose ellipse point lies toward the pointer, and that point is cut
    * to whole pixels. For width 100, height 50 and point (50, 0): dx 0, dy 25, angle pi/2, edge
    * point (0, 25), so the edge test (3 across, 9 up and down) and the fill test (625 >= 625) both
    * pass.
    */
   static boolean hitTestEllipse(int width, int height, int x, int y, boolean edgeOnly) {
      double radiusX = width / 2.0;
      double radiusY = height / 2.0;
      double dx = x - radiusX;
      double dy = radiusY - y;
      double angle = Math.atan2(radiusX * dy, radiusY * dx);
      double edgeX = (int)(radiusX * Math.cos(angle));
      double edgeY = (int)(radiusY * Math.sin(angle));
      return edgeOnly ? Math.abs(edgeX - dx) <= 3.0D && Math.abs(edgeY - dy) <= 9.0D : edgeX * edgeX + edgeY * edgeY >= dx * dx + dy * dy;
   }

   /**
    * Palette index to color, the reverse direction of findPaletteColor.
    */
   int mapPaletteIndex(int index) {
      return this.sheet.m_book.getPalette().getColor(index);
   }

   public void insertItem(int index, String item) throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * A negative size means the drag went left or up: the origin moves to the far corner and the
    * size turns positive, so width -11 draws from x -11 with width 11.
    */
   void paintDragOutline(Controller controller, Canvas canvas, int width, int height) {
      int left = 0;
      int top = 0;
      if (width < 0) {
         left = width;
         width = -width;
      }

      if (height < 0) {
         top = height;
         height = -height;
      }

      canvas.drawRect(left, top, width, height);
   }

   protected boolean shouldSaveFormat(ObjectWriter format) {
      return format.appliesTo(this);
   }

   public boolean isAutoSize() throws F1Exception {
      throw new F1Exception((short)37);
   }

   protected boolean hasFormatKey(ObjectWriter format, short key) {
      return format.isSet(key, this);
   }

   /**
    * Types 5, 7, 12, 101, 102 and 104 give true; moveTo, dragBy and clickAt refuse them, and
    * shouldInvertOnDrag does not force an outline for them.
    */
   boolean isControlType() {
      switch(this.getType()) {
      case 5:
      case 7:
      case 12:
      case 101:
      case 102:
      case 104:
         return true;
      case 6:
      case 8:
      case 9:
      case 10:
      case 11:
      default:
         return false;
      }
   }

   boolean isInteracting() {
      return this.interacting;
   }

   /**
    * Strips a leading '=' and compares case-sensitively against the defined names shown in the
    * dialog, indexes 1 to count. Null text or no match gives false.
    */
   boolean isDefinedName(String text) throws F1Exception {
      if (text != null) {
         text = this.stripEquals(text);
         BookModel model = this.getBookModel();
         if (model != null) {
            int count = model.getDefinedNameCount();
            for(int index = 1; index <= count; index++) {
               if (model.isShowDefinedNameInDlg(index) && text.equals(model.getDefinedName(index))) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * True for unicode version 11 streams; readProperties, readBrush and readPen take their native
    * branch only when the reader's nativeFormat is also set.
    */
   protected boolean isTextMode(BaseWriter stream) {
      return stream.unicode && stream.version == 11;
   }

   boolean supportsWrite() {
      return true;
   }

   boolean isFormulaText(String text) {
      return text != null && text.trim().startsWith("=");
   }

   /**
    * True for version 5 or 12, or a unicode version 13 stream. In this context the name and data
    * tails are skipped and writeHeader uses a different record id.
    */
   protected boolean isFormulaContext(BaseWriter stream) {
      return this.isTextFormat(stream) || stream.version == 5 || stream.version == 12;
   }

   protected boolean isTextFormat(BaseWriter stream) {
      return stream.unicode && stream.version == 13;
   }

   boolean hasFormulas() {
      return this.hasFormula || this.formulaSet != null;
   }

   public boolean isLineAuto() throws F1Exception {
      return this.requirePen().isAuto();
   }

   boolean isSnapEnabled(Controller controller) {
      return controller.snapToGrid();
   }

   /**
    * Accepts the listed codes only; 10, 11 and any other value give false.
    */
   public static boolean isValidObjectType(short type) {
      switch(type) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 12:
      case 101:
      case 102:
      case 104:
         return true;
      case 10:
      case 11:
      default:
         return false;
      }
   }

   public boolean isVisible() {
      return this.visible;
   }

   /** A deleted object stays in the sheet's chain until it is purged; it is not drawn. */
   boolean isHidden() {
      return this.m_bDeleted;
   }

   /**
    * Adds to the selection when extending, otherwise replaces it. The start rectangle is pulled in
    * by one pixel on the right and bottom, which paintObjectWith adds back when drawing.
    */
   void beginDragWith(Controller controller, Insets2 rect, int x, int y) {
      this.dragging = false;
      if (controller.isExtendSelection()) {
         controller.getSelection().addObject(this);
      } else {
         controller.getSelection().selectObject(this);
      }

      this.originalBounds.copyFrom(rect);
      this.originalBounds.right--;
      this.originalBounds.bottom--;
      this.anchor.set(x, y);
      this.dirty = false;
   }

   /**
    * Erases the old outline if one is showing, recomputes bounds, then draws the new one when
    * resizeBy reports a move. When inverted drawing is off, the new bounds go straight into m_pos,
    * so the object moves live.
    */
   void processPress(Controller controller, int dx, int dy) {
      this.paintObject(controller);
      this.dirty = this.resizeBy(controller, this.isSnapEnabled(controller), this.bounds, dx, dy);
      this.paintObject(controller);
      if (!this.shouldInvertOnDrag(controller)) {
         this.drawBounds(controller, this.bounds);
      }

   }

   /**
    * Last step of a drag: after the final update, any outline still on screen is erased and the
    * bounds are written into m_pos.
    */
   void processDrag(Controller controller, int dx, int dy) {
      this.processPress(controller, dx, dy);
      if (this.dirty) {
         this.paintObject(controller);
         this.dirty = false;
         this.drawBounds(controller, this.bounds);
      }

   }

   /**
    * Normalizes a negative size as paintDragOutline does. An auto-sizing type 101 with a component
    * takes that component's preferred height, and positive auto-size values replace both sides.
    * update runs before and after the anchor change so both the old and the new area are reported.
    */
   void drawBounds(Controller controller, Insets2 rect) {
      int width = rect.getWidth();
      int left = rect.left;
      int height = rect.getHeight();
      int top = rect.top;
      if (width < 0) {
         left += width;
         width = -width;
      }

      if (height < 0) {
         top += height;
         height = -height;
      }

      if (this.autoSize && this.getType() == 101 && this.links != null && this.links.component != null) {
         height = this.links.component.getPreferredSize().height;
      }

      int autoWidth = this.getAutoSizeWidth();
      int autoHeight = this.getAutoSizeHeight();
      if (autoWidth > 0 && autoHeight > 0) {
         width = autoWidth;
         height = autoHeight;
      }

      this.update(true);
      controller.painter().setCellPosition(this.m_pos, left, top, left + width, top + height);
      this.update(true);
   }

   void shiftBounds(int dx, int dy) {
      this.bounds.offset(dx, dy);
   }

   /**
    * Writes a zero size word and returns 0 for a null formula or in formula context. Otherwise
    * writes the formula and then a word holding its size plus 6, and returns the size.
    */
   protected int writeFormula(BiffWriter out, Formula formula) throws Exception {
      int size = 0;
      if (formula != null && !this.isFormulaContext((BaseWriter)out)) {
         if (this.isFormulaContext((BaseWriter)out)) {
            out.writeShort((short)4);
            size = 4;
         } else {
            size = out.writeFormula(formula, 0, 0, 0);
            out.writeShort((short)(size + 6));
         }
      } else {
         out.writeShort((short)0);
      }

      return size;
   }

   /**
    * Caches the size so that writeFormulaBlock, run later in the tail, writes a record matching
    * the header's size word.
    */
   protected void storeFormulaSize(BiffWriter out) throws Exception {
      this.formulaSize = this.writeFormula(out, this.formula);
   }

   /**
    * Starts at the object id. The native text branch uses other flag bits (1 printable, 16
    * enabled), takes the anchor and name from the reader and returns 0. Otherwise the bits mirror
    * writeHeader: 1 locked, 2 autoSize, 4 movable, 16 printable, 128 hasFormula, 256 shadowed, 512
    * visible, 1024 enabled; flags 0x614 give movable, printable, visible and enabled.
    */
   int readProperties(SheetRecordReader in) throws Exception {
      this.objectId = in.readUShort();
      int flags = in.readUShort();
      if (this.isTextMode((BaseWriter)in) && in.nativeFormat) {
         this.printable = (flags & 1) != 0;
         this.enabled = (flags & 16) != 0;
         this.hasFormula = in.readBool();
         in.setViewOptions(this.m_pos);
         this.name = in.getTitle();
         return 0;
      } else {
         this.locked = (flags & 1) != 0;
         this.autoSize = (flags & 2) != 0;
         this.movable = (flags & 4) != 0;
         this.printable = (flags & 16) != 0;
         this.hasFormula = (flags & 128) != 0;
         this.shadowed = (flags & 256) != 0;
         this.visible = (flags & 512) != 0;
         this.enabled = (flags & 1024) != 0;
         // Eight anchor words in writeHeader's order: for each corner a column and its offset,
         // then a row and its offset.
         int col1 = in.readUShort();
         short colOffset1 = in.readShort();
         int row1 = in.readUShort();
         short rowOffset1 = in.readShort();
         int col2 = in.readUShort();
         short colOffset2 = in.readShort();
         int row2 = in.readUShort();
         short rowOffset2 = in.readShort();
         // The anchor words are read column first and then row, but set takes row first, so
         // the argument order must not follow the read order.
         this.m_pos.set(row1, rowOffset1, col1, colOffset1, row2, rowOffset2, col2, colOffset2);
         // Then come the formula size word, two skipped bytes, the name length byte and three
         // skipped bytes, the layout writeHeader writes; the data length is returned.
         this.dataLength = in.readUShort();
         in.skip(2);
         this.nameLength = in.readUByte();
         in.skip(3);
         return this.dataLength;
      }
   }

   /**
    * Outside the native branch this reads background then foreground, the order writeFill writes
    * them in, then the pattern and an auto flag in bit 0. The brush is normalized except on
    * unicode version 13 streams.
    */
   protected void readBrush(SheetRecordReader in, Brush brush) throws Exception {
      if (this.isTextMode((BaseWriter)in) && in.nativeFormat) {
         in.setPaintOptions(brush);
      } else {
         int color = in.readUByte();
         // Only palette indexes 8 to 63 are kept. Anything else (writeFill's 64 and 65 for a colour
         // below 8) falls back to 1, white, the background of a new brush and the fill of a text box.
         brush.setBackColor(color >= 8 && color <= 63 ? color : 1);
         color = in.readUByte();
         brush.setForeColor(color >= 8 && color <= 63 ? color : 1);
         brush.setPattern(in.readUByte());
         int flags = in.readUByte();
         brush.setAuto((flags & 1) != 0);
         if (!this.isTextFormat((BaseWriter)in)) {
            brush.normalize();
         }

      }
   }

   /**
    * Colors outside 8 to 63 become 0. Unicode version 13 streams store the style and weight as
    * they are; other streams store codes that are mapped back below.
    */
   protected void readPen(SheetRecordReader in, Pen pen) throws Exception {
      if (this.isTextMode((BaseWriter)in) && in.nativeFormat) {
         in.setPrintOptions(pen);
      } else {
         int value = in.readUByte();
         pen.setColor(value >= 8 && value <= 63 ? value : 0);
         if (this.isTextFormat((BaseWriter)in)) {
            pen.setStyle(in.readUByte());
            pen.setWeight(in.readShort());
         } else {
            value = in.readUByte();
            // Codes outside 0 to 4, other than 255, are read as 0, which maps to pen style 1.
            if ((value < 0 || value > 4) && value != 255) {
               value = 0;
            }

            // map the stored line style to the pen style
            switch(value) {
            case 0:
               pen.setStyle(1);
               break;
            case 1:
               pen.setStyle(4);
               break;
            case 2:
               pen.setStyle(3);
               break;
            case 3:
               pen.setStyle(5);
               break;
            case 4:
               pen.setStyle(9);
               break;
            case 5:
            case 255:
               pen.setStyle(255);
               break;
            case 6:
               pen.setStyle(6);
               break;
            case 7:
               pen.setStyle(7);
               break;
            case 8:
               pen.setStyle(8);
            }

            // Weight codes 0 to 3 become 0, 20, 40 or 60; any other code leaves the weight as it
            // was. writePen rounds a weight of 30 to code 2, which reads back as 40.
            value = in.readUByte();
            switch(value) {
            case 0:
               pen.setWeight(0);
               break;
            case 1:
               pen.setWeight(20);
               break;
            case 2:
               pen.setWeight(40);
               break;
            case 3:
               pen.setWeight(60);
            }
         }

         // Bit 0 of the last byte is the auto flag.
         value = in.readUByte();
         pen.setAuto((value & 1) != 0);
      }
   }

   /**
    * Throws away whatever is left of the current record.
    */
   void skipPadding1(SheetRecordReader in) throws Exception {
      in.skipRest();
   }

   /**
    * The length is a word on unicode streams and a byte otherwise. With no brush nothing is read,
    * so these bytes stay in the stream.
    */
   public void readBrushURLName(SheetRecordReader in) throws Exception {
      if (this.getBrush() != null) {
         int length = in.unicode ? in.readUShort() : in.readUByte();
         this.getBrush().setURL(in.readString(length));
      }

   }

   void skipPadding2(SheetRecordReader in) throws Exception {
      in.skipRest();
   }

   void skipPadding3(SheetRecordReader in) throws Exception {
      in.skipRest();
   }

   /**
    * Skips the dataLength bytes named in the header, except in formula context.
    */
   protected void skipToData(SheetRecordReader in) throws Exception {
      if (!this.isFormulaContext((BaseWriter)in)) {
         in.skip(this.dataLength);
      }

   }

   /**
    * Reads a name with its own length prefix, then skips one pad byte when the record position is
    * odd and bytes remain, matching the pad writeNameField adds.
    */
   protected void readNameField(SheetRecordReader in) throws Exception {
      if (this.nameLength > 0 && !this.isFormulaContext((BaseWriter)in)) {
         int length = in.unicode ? in.readUShort() : in.readUByte();
         this.setName(in.readString(length));
         if (((BaseWriter)in).recordPos % 2 != 0 && ((BaseWriter)in).bufferLimit - ((BaseWriter)in).recordPos > 0) {
            in.skip(1);
         }
      }

   }

   /**
    * Name first, then data: the order writeTail writes them in.
    */
   protected void readObjectTail(SheetRecordReader in) throws Exception {
      if (!this.isFormulaContext((BaseWriter)in)) {
         this.readNameField(in);
         this.skipToData(in);
      }

   }

   /**
    * Version 12 names are 8-bit text with a word length, decoded through the code-page converter
    * that prepareTextConverter installs and that is put back afterwards. Other versions use a word
    * length on unicode streams and a byte length otherwise.
    */
   public void readName(SheetRecordReader in) throws Exception {
      if (((BaseWriter)in).version == 12) {
         TextConverter converter = this.prepareTextConverter((BaseWriter)in);

         try {
            this.setName(in.readString(in.readUShort()));
         } finally {
            this.prepareStream(in, converter);
         }
      } else {
         int length = in.unicode ? in.readUShort() : in.readUByte();
         this.setName(in.readString(length));
      }

   }

   /**
    * A zero length gives null, not an empty string.
    */
   protected String readOptionalString(SheetRecordReader in) throws Exception {
      int length = in.readUShort();
      String text = null;
      if (length > 0) {
         text = in.readString(length);
      }

      return text;
   }

   void prepareUpdate() throws F1Exception {
   }

   void releaseLock() {
      this.sheet.m_book.releaseLock();
   }

   public void removeAllObjects() throws F1Exception {
      this.removeAllObjects(null, true);
   }

   public void removeAllObjects(MergeList selection, boolean notify) throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * Unlinks the handle from its predecessor, or from the head when it is first; the removed
    * handle's own nextLink is left as it was.
    */
   void removeLink(ObjectHandle link) {
      if (this.links != null && link != null) {
         ObjectHandle previous = null;

         ObjectHandle current;
         for(current = this.links; current != null && current != link; current = current.nextLink) {
            previous = current;
         }

         if (previous != null) {
            previous.nextLink = link.nextLink;
         } else if (current != null) {
            this.links = current.nextLink;
         }

      }
   }

   /**
    * Undoes paintSelectionFrame: clears its clip and restores the canvas state it saved.
    */
   void endPaint(Canvas canvas) {
      canvas.resetClip();
      canvas.restore();
   }

   /**
    * The range is checked before getArrowProps, so an out-of-range value gives code 2 even on an
    * object whose getArrowProps throws code 37.
    */
   public void setArrowLength(short length) throws F1Exception {
      this.acquireLock();

      try {
         if (length >= 0 && length <= 2) {
            this.getArrowProps().setLength(length);
            this.update(true);
         } else {
            throw new F1Exception((short)2);
         }
      } finally {
         this.releaseLock();
      }

   }

   /**
    * Same pattern as setArrowLength, allowing 0 to 5.
    */
   public void setArrowStyle(short style) throws F1Exception {
      this.acquireLock();

      try {
         if (style >= 0 && style <= 5) {
            this.getArrowProps().setStyle(style);
            this.update(true);
         } else {
            throw new F1Exception((short)2);
         }
      } finally {
         this.releaseLock();
      }

   }

   public void setArrowWidth(short width) throws F1Exception {
      this.acquireLock();

      try {
         if (width >= 0 && width <= 2) {
            this.getArrowProps().setWidth(width);
            this.update(true);
         } else {
            throw new F1Exception((short)2);
         }
      } finally {
         this.releaseLock();
      }

   }

   public void setAutoSize(boolean autoSize) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setCell(String cell) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setCell(short type, int row, int col) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setCell(short type, String cell) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setCellCol(int col) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setCellRow(int row) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setCellType(short type) throws F1Exception {
      throw new F1Exception((short)37);
   }

   void attachComponentStyle(TextAreaView component, short handleType) {
   }

   void onDetach() {
   }

   public void setFontBold(boolean bold) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setFontBold(boolean bold, int first, int last) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setFontColor(int color) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setFontColor(int color, int first, int last) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setFontItalic(boolean italic) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setFontItalic(boolean italic, int first, int last) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setFontName(String fontName) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setFontName(String fontName, int first, int last) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setFontSize(int size) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setFontSize(int size, int first, int last) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setFontUnderline(boolean underline) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setFontUnderline(boolean underline, int first, int last) throws F1Exception {
      throw new F1Exception((short)37);
   }

   void onBeforeUpdate() {
   }

   /** Marks the formats and fonts the object refers to as used, before unused ones are dropped. */
   void markResourcesUsed() {
   }

   /**
    * Does nothing unless the format applies to this object, and returns quietly if turning values
    * into indexes fails. Each property is copied only when its key is set, so unset keys keep the
    * current value; key 1010 rebuilds the anchor from the position's rectangle.
    */
   protected void loadFormat(ObjectWriter format) {
      if (this.shouldSaveFormat(format)) {
         try {
            format.values2Indexes();
         } catch (F1Exception e) {
            return;
         }

         if (this.hasFormatKey(format, (short)1000)) {
            this.objectId = format.getObjectId();
         }

         if (this.hasFormatKey(format, (short)1001)) {
            this.name = format.getObjectName();
         }

         if (this.hasFormatKey(format, (short)1002)) {
            this.shadowed = format.isShadowed();
         }

         if (this.hasFormatKey(format, (short)1003)) {
            this.visible = format.isVisible();
         }

         if (this.hasFormatKey(format, (short)1004)) {
            this.locked = format.isLocked();
         }

         if (this.hasFormatKey(format, (short)1005)) {
            this.autoSize = format.isAutoSize();
         }

         if (this.hasFormatKey(format, (short)1006)) {
            this.movable = format.isMovable();
         }

         if (this.hasFormatKey(format, (short)1007)) {
            this.printable = format.isPrintable();
         }

         if (this.hasFormatKey(format, (short)1008)) {
            this.hasFormula = format.hasFormula();
         }

         if (this.hasFormatKey(format, (short)1009)) {
            this.enabled = format.isEnabled();
         }

         if (this.hasFormatKey(format, (short)1010)) {
            GRObjectPos pos = format.getPos();
            this.m_pos.setFromRect(pos.getX1(), pos.getY1(), pos.getX2(), pos.getY2());
         }

      }
   }

   /**
    * Recalculates from the last formula to the first; a count of 0 does nothing.
    */
   void recalcFormulas() {
      int index = this.getFormulaCount();

      while(index-- > 0) {
         this.getFormula(index).recalc();
      }

   }

   void setFormulaSet(ObjectGroup group) {
      this.formulaSet = group;
      this.hasFormula = group != null;
   }

   public void setHorizontalAlignment(int alignment) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setImage(byte[] data) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setImageFileName(String fileName) throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * The metafile type defaults to 8.
    */
   public void setImageMetafile(byte[] data) throws F1Exception {
      this.setImageMetafile(data, 8);
   }

   public void setImageMetafile(byte[] data, int type) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setImageURL(String url) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setItem(int index, String item) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setItems(String items) throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * The pen setters change the pen under the lock and then call update; code 37 when there is no
    * pen.
    */
   public void setLineAuto(boolean auto) throws F1Exception {
      this.acquireLock();

      try {
         this.requirePen().setAuto(auto);
         this.update();
      } finally {
         this.releaseLock();
      }

   }

   /**
    * Stores the palette index found for the color, with 0 as the fallback, so getLineColor can
    * return the palette's color rather than the exact value passed in.
    */
   public void setLineColor(int color) throws F1Exception {
      this.acquireLock();

      try {
         this.requirePen().setColor(this.findPaletteColor(color, 0));
         this.update();
      } finally {
         this.releaseLock();
      }

   }

   /**
    * Accepts 0 to 9 or 255, the styles writePen maps; anything else throws code 2.
    */
   public void setLineStyle(short style) throws F1Exception {
      this.acquireLock();

      try {
         short value = style;
         if ((style < 0 || style > 9) && value != 255) {
            throw new F1Exception((short)2);
         }

         this.requirePen().setStyle(style);
         this.update();
      } finally {
         this.releaseLock();
      }

   }

   /**
    * A negative weight throws code 2. There is no upper limit here, and writePen stores any weight
    * from 50 up as its largest code.
    */
   public void setLineWeight(int weight) throws F1Exception {
      this.acquireLock();

      try {
         if (weight < 0) {
            throw new F1Exception((short)2);
         }

         this.requirePen().setWeight(weight);
         this.update(true);
      } finally {
         this.releaseLock();
      }

   }

   public void setMultipleSelections(boolean multiple) throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * A null name is allowed; getName then returns the default name.
    */
   public void setName(String name) {
      this.acquireLock();

      try {
         this.name = name;
      } finally {
         this.releaseLock();
      }

   }

   /**
    * Unlike loadFormat, a failed conversion here throws instead of returning quietly.
    */
   public void setObjectFormat(ObjectWriter format) throws F1Exception {
      if (this.shouldSaveFormat(format)) {
         format.values2Indexes();
         this.loadFormat(format);
      }

   }

   public void setPattern(short pattern) throws F1Exception {
      this.acquireLock();

      try {
         this.requireBrush().setPattern(pattern);
         this.update();
      } finally {
         this.releaseLock();
      }

   }

   public void setPatternBG(int color) throws F1Exception {
      this.acquireLock();

      try {
         this.requireBrush().setBackColor(this.findPaletteColor(color, 0));
         this.update();
      } finally {
         this.releaseLock();
      }

   }

   public void setPatternFG(int color) throws F1Exception {
      this.acquireLock();

      try {
         this.requireBrush().setForeColor(this.findPaletteColor(color, 1));
         this.update();
      } finally {
         this.releaseLock();
      }

   }

   public void setPatternURL(String url) throws F1Exception {
      this.acquireLock();

      try {
         this.requireBrush().setURL(url);
         this.update();
      } finally {
         this.releaseLock();
      }

   }

   public void setPoints(Point[] points, boolean closed) throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * Accepts x in [0, 32768) and y in [0, 2^30), so x1 = 32768 throws code 2. update runs before
    * and after the change so the old and the new area are both reported.
    */
   public void setPos(double x1, double y1, double x2, double y2) throws F1Exception {
      this.acquireLock();

      try {
         if (x1 < 0.0D || x1 >= 3.2768E4D || x2 < 0.0D || x2 >= 3.2768E4D || y1 < 0.0D || y1 >= 1.073741824E9D || y2 < 0.0D || y2 >= 1.073741824E9D) {
            throw new F1Exception((short)2);
         }

         this.update(true);
         this.m_pos.setFromRect(x1, y1, x2, y2);
         this.update(true);
      } finally {
         this.releaseLock();
      }

   }

   public void setSelections(int[] selections) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setText(String text) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setValue(int value) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setVerticalAlignment(int alignment) throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * Setting the current value does nothing; otherwise update runs before and after the change, as
    * in setPos.
    */
   public void setVisible(boolean visible) {
      this.acquireLock();

      try {
         if (this.visible != visible) {
            this.update(true);
            this.visible = visible;
            this.update(true);
         }
      } finally {
         this.releaseLock();
      }

   }

   /**
    * Saves the canvas for endPaint, then turns on XOR drawing so painting the same outline twice
    * removes it. Dragging uses a solid 1-pixel pen, otherwise pen style 3 at width 0. The clip
    * starts just past the row and column headers and ends at the smaller of view end and client
    * end: colEnd 800 and clientEnd 640 clip at 640.
    */
   void paintSelectionFrame(Controller controller, Canvas canvas) {
      canvas.save();
      if (this.dragging) {
         canvas.setLineWidth(1);
         canvas.setPenStyle(1);
      } else {
         canvas.setPenStyle(3);
         canvas.setLineWidth(0);
      }

      canvas.setXORMode();
      int left = controller.painter().colAxis.headerEnd + 1;
      int top = controller.painter().rowAxis.headerEnd + 1;
      int colEnd = controller.painter().colAxis.viewEnd;
      int colLimit = controller.painter().colAxis.clientEnd;
      int rowEnd = controller.painter().rowAxis.viewEnd;
      int rowLimit = controller.painter().rowAxis.clientEnd;
      canvas.setClip(left, top, colEnd < colLimit ? colEnd : colLimit, rowEnd < rowLimit ? rowEnd : rowLimit);
   }

   /**
    * Reads a word length and skips that many bytes.
    */
   protected void skipText(SheetRecordReader in) throws Exception {
      int length = in.readUShort();
      if (length > 0) {
         in.skip(length);
      }

   }

   public String toString() {
      return super.toString();
   }

   public void update() {
      this.update(false);
   }

   /**
    * Reports this object to its sheet, passing redraw through; the third argument is false here.
    */
   public void update(boolean redraw) {
      this.sheet.notifyGRObject(this, redraw, false);
   }

   /**
    * Only objects linked to a view are queued, and the first link's adapter is asked to run
    * updateGUILater. An object queued twice is refreshed twice.
    */
   void queueForGUIUpdate() {
      if (this.links != null) {
         if (pendingUpdates == null) {
            pendingUpdates = new Vector<GRObject>();
         }

         pendingUpdates.addElement(this);
         this.links.sheetView.view.getAdapter().updateGUILater();
      }

   }

   protected void refresh() {
      this.update();
   }

   /**
    * Refreshes the head before removing it, so objects queued during a refresh are handled in the
    * same drain.
    */
   public static void updateObjs() {
      if (pendingUpdates != null && pendingUpdates.size() > 0) {
         while(pendingUpdates.size() > 0) {
            ((GRObject)pendingUpdates.elementAt(0)).refresh();
            pendingUpdates.removeElementAt(0);
         }

      }
   }

   /**
    * While dragging, true for every non-control type; otherwise the adapter's isInvertOnDrag
    * setting decides.
    */
   boolean shouldInvertOnDrag(Controller controller) {
      return this.dragging ? (this.isControlType() ? false : true) : controller.getSSView().getAdapter().isInvertOnDrag();
   }

   boolean isNeither(boolean first, boolean second) {
      return !first && !second;
   }

   /**
    * Outside formula context, an object whose supportsWrite is false writes nothing and returns
    * false. The record id depends on the context, and the object step counter is written and then
    * incremented, so each object in the stream gets the next number.
    */
   protected boolean writeHeader(BiffWriter out) throws Exception {
      if (!this.isFormulaContext((BaseWriter)out)) {
         if (!this.supportsWrite()) {
            return false;
         }
      }

      out.startRecord(this.isFormulaContext((BaseWriter)out) ? (short)32496 : (short)93);
      out.writeInt(out.objectStep++);
      out.writeShort(this.getType());
      out.writeShort((short)this.objectId);
      // The flag bits match readProperties; hasFormula is left out on unicode version 11 streams.
      // A locked, visible object gives 1 | 512 = 513.
      out.writeShort((short)((this.locked ? 1 : 0) | (this.autoSize ? 2 : 0) | (this.movable ? 4 : 0) | (this.printable ? 16 : 0) | (this.hasFormula && !this.isTextMode((BaseWriter)out) ? 128 : 0) | (this.shadowed ? 256 : 0) | (this.visible ? 512 : 0) | (this.enabled ? 1024 : 0)));
      // cell anchors come from the base class, offsets from the position itself
      out.writeShort((short)this.m_pos.firstCol);
      out.writeShort(this.m_pos.leftOffset);
      out.writeShort((short)this.m_pos.firstRow);
      out.writeShort(this.m_pos.topOffset);
      out.writeShort((short)this.m_pos.lastCol);
      out.writeShort(this.m_pos.rightOffset);
      out.writeShort((short)this.m_pos.lastRow);
      out.writeShort(this.m_pos.bottomOffset);
      // Writes the formula size word here and caches the size for writeFormulaBlock.
      this.storeFormulaSize(out);
      out.writeZeros(2);
      // Only the name's length byte is written here; pendingText is cleared so the body is not
      // written, and writeNameField encodes and writes the full name later.
      if (this.name != null && this.name.length() != 0 && !this.isFormulaContext((BaseWriter)out)) {
         out.writeByte((byte)out.encodeString(this.name));
         out.pendingText = null;
      } else {
         out.writeByte((byte)0);
      }

      out.writeZeros(3);
      return true;
   }

   /**
    * adjustCount gets 65 as the foreground default and 64 as the background default. An inverted
    * brush swaps the two except on unicode version 13 streams, and those streams also keep
    * patterns above 18, which other streams write as 1. Background is written first to match
    * readBrush.
    */
   protected void writeFill(BiffWriter out, Brush brush) throws Exception {
      byte foreground = (byte)out.adjustCount(brush.getForeColor(), 65);
      byte background = (byte)out.adjustCount(brush.getBackColor(), 64);
      boolean textFormat = this.isTextFormat((BaseWriter)out);
      if (!textFormat && brush.isInverted()) {
         byte swap = foreground;
         foreground = background;
         background = swap;
      }

      out.writeByte(background);
      out.writeByte(foreground);
      byte pattern = (byte)brush.getPattern();
      if (!textFormat && pattern > 18) {
         pattern = 1;
      }

      out.writeByte(pattern);
      out.writeByte((byte)(brush.isAuto() ? 1 : 0));
      // Kept for writeObj; null unless the stream is unicode version 13 and the brush has a URL.
      this.patternUrl = textFormat && brush.hasURL() ? brush.getURL() : null;
   }

   /**
    * Unicode version 13 streams write style and weight as they are. Other streams map pen styles
    * to the codes readPen expects (styles 2 and 3 both become 2, unknown styles 0) and round the
    * weight to units of 20, capped at 3: weights 0 to 9 give 0, 10 to 29 give 1, 30 to 49 give 2,
    * and 50 and above give 3.
    */
   protected void writePen(BiffWriter out, Pen pen) throws Exception {
      out.writeByte((byte)out.adjustCount(pen.getColor(), 64));
      if (this.isTextFormat((BaseWriter)out)) {
         out.writeByte((byte)pen.getStyle());
         out.writeShort((short)pen.getWeight());
      } else {
         switch(pen.getStyle()) {
         case 1:
            out.writeByte((byte)0);
            break;
         case 2:
         case 3:
            out.writeByte((byte)2);
            break;
         case 4:
            out.writeByte((byte)1);
            break;
         case 5:
            out.writeByte((byte)3);
            break;
         case 6:
            out.writeByte((byte)6);
            break;
         case 7:
            out.writeByte((byte)7);
            break;
         case 8:
            out.writeByte((byte)8);
            break;
         case 9:
            out.writeByte((byte)4);
            break;
         case 255:
            out.writeByte((byte)-1);
            break;
         default:
            out.writeByte((byte)0);
         }

         int weight = (int)(pen.getWeight() / 20.0D + 0.5D);
         if (weight < 1) {
            out.writeByte((byte)0);
         } else if (weight < 2) {
            out.writeByte((byte)1);
         } else if (weight < 3) {
            out.writeByte((byte)2);
         } else {
            out.writeByte((byte)3);
         }
      }

      out.writeByte((byte)(pen.isAuto() ? 1 : 0));
   }

   void writePadding(BiffWriter out) throws Exception {
      out.endString();
   }

   /**
    * Writes nothing for a null formula, a zero size or formula context; otherwise writes the size
    * word, four zero bytes and the max index.
    */
   protected void writeFormulaRecord(BiffWriter out, Formula formula, int size) throws Exception {
      if (formula != null && size > 0 && !this.isFormulaContext((BaseWriter)out)) {
         if (this.isFormulaContext((BaseWriter)out)) {
            out.writeFormulaIndex(formula);
         } else {
            out.writeShort((short)size);
            out.writeZeros(4);
            out.writeMaxIndex();
         }

      }
   }

   /**
    * Relies on the formulaSize cached by storeFormulaSize during writeHeader, so it must run after
    * the header.
    */
   protected void writeFormulaBlock(BiffWriter out) throws Exception {
      if (!this.isFormulaContext((BaseWriter)out)) {
         this.writeFormulaRecord(out, this.formula, this.formulaSize);
      }

   }

   /**
    * Writes the length as a word on unicode streams and a byte otherwise, then the encoded body,
    * then a zero pad byte if the record position is odd.
    */
   protected void writeNameField(BiffWriter out) throws Exception {
      if (this.name != null && this.name.length() > 0 && !this.isFormulaContext((BaseWriter)out)) {
         if (((BaseWriter)out).unicode) {
            out.writeShort((short)out.encodeString(this.name));
         } else {
            out.writeByte((byte)out.encodeString(this.name));
         }

         out.writeStringBody();
         if (((BaseWriter)out).recordPos % 2 != 0) {
            out.writeByte((byte)0);
         }
      }

   }

   /**
    * Name before the formula block; readObjectTail reads them in the same order.
    */
   protected void writeTail(BiffWriter out) throws Exception {
      if (!this.isFormulaContext((BaseWriter)out)) {
         this.writeNameField(out);
         this.writeFormulaBlock(out);
      }

   }

   /**
    * Writes and flushes the header record, then an optional record for the pattern URL captured by
    * writeFill. In formula context a named object gets one more record holding the name, written
    * as 8-bit text through the code-page converter for version 12, as readName expects. Returns
    * false only when writeHeader declined.
    */
   public boolean writeObj(BiffWriter out) throws Exception {
      if (!this.writeHeader(out)) {
         return false;
      } else {
         out.flushRecord();
         if (this.patternUrl != null && this.patternUrl.length() > 0) {
            out.startRecord((short)32309);
            out.writeString(this.patternUrl);
            out.flushRecord();
         }

         if (this.isFormulaContext((BaseWriter)out) && this.name != null && this.name.length() > 0) {
            out.startRecord((short)32497);
            if (((BaseWriter)out).version == 12) {
               TextConverter converter = this.prepareTextConverter((BaseWriter)out);

               try {
                  out.writeShort((short)out.encodeString(this.name));
                  out.writeStringBody();
               } finally {
                  this.prepareStream(out, converter);
               }
            } else {
               out.writeString(this.name);
            }

            out.flushRecord();
         }

         return true;
      }
   }
}
