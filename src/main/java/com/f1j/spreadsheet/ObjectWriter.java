/*
 * Holds the format of drawing objects as a map from short keys to boxed values, so each attribute
 * is either defined or left out. An object copies its attributes in through the set, write and put
 * methods; merge and mergeFont narrow the format to what several objects or text runs share; the
 * get, read and load methods hand values back, and the read, load and apply ones leave a target
 * untouched when its key is undefined. Font colors can be switched between palette indexes and RGB
 * values through the source object's book palette, and colorValues records which form the map
 * holds so a conversion is not applied twice.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.AlignUtil;
import com.f1j.paint.ArrowHead;
import com.f1j.paint.Brush;
import com.f1j.paint.FontRuns;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Palette;
import com.f1j.paint.Pen;
import com.f1j.paint.Point2;
import com.zenvarix.util.F1Exception;

import java.util.HashMap;

/**
 * The format of one or more drawing objects, as a set of attributes by key: an object writes its
 * attributes in (writeFormat), another takes the defined ones back (loadFormat). A key that is not
 * defined is left as the receiving object has it. Merging the formats of several objects keeps
 * only the attributes they share.
 */
public class ObjectWriter {
  /**
   * Font keys run 0 to 6, and the loops over FONT_NAME..FONT_COLOR rely on that order; key 5 has
   * no constant and is never stored, so those loops skip it.
   */
  static final short FONT_NAME = 0;
  static final short FONT_SIZE = 1;
  static final short FONT_BOLD = 2;
  static final short FONT_ITALIC = 3;
  static final short FONT_UNDERLINE = 4;
  static final short FONT_COLOR = 6;
  /**
   * The object attributes start at 1000, so they cannot collide with the font keys in the one map.
   */
  static final short OBJECT_ID = 1000;
  static final short OBJECT_NAME = 1001;
  static final short SHADOWED = 1002;
  static final short VISIBLE = 1003;
  static final short LOCKED = 1004;
  static final short AUTO_SIZE = 1005;
  static final short MOVABLE = 1006;
  static final short PRINTABLE = 1007;
  static final short HAS_FORMULA = 1008;
  static final short ENABLED = 1009;
  static final short POS = 1010;
  static final short BUTTON_TEXT = 1011;
  static final short H_ALIGN = 1012;
  static final short V_ALIGN = 1013;
  static final short DEFAULT_BUTTON = 1014;
  static final short CANCEL_BUTTON = 1015;
  static final short FILL = 1020;
  static final short LINE = 1021;
  static final short IMAGE = 1022;
  static final short LABEL = 1023;
  static final short VALUE = 1024;
  static final short FLAG = 1025;
  static final short INDICES = 1026;
  static final short SHORT_VALUE = 1027;
  static final short ITEMS = 1028;
  static final short TEXT_ALIGN = 1029;
  static final short POINTS = 1030;
  static final short CELL_ROW = 1031;
  static final short CELL_COL = 1032;
  static final short ANCHOR_TYPE = 1033;
  static final short CELL_REF = 1034;
  static final short START_ARROW = 1035;
  static final short END_ARROW = 1036;

  /** The object the format was taken from. */
  private final GRObject source;
  /**
   * A key present with a null value still counts as defined; putInts(null) leaves a key in that
   * state.
   */
  private final HashMap<Short, Object> values = new HashMap<Short, Object>();
  /** The fonts met so far agree in every attribute still defined. */
  private boolean singleFont = true;
  /** Font colors are held as RGB values rather than palette indexes. */
  private boolean colorValues;

  public ObjectWriter(GRObject source) {
    this.source = source;
  }

  private void put(short key, Object value) {
    values.put(Short.valueOf(key), value);
  }

  private Object get(short key) {
    return values.get(Short.valueOf(key));
  }

  /**
   * An undefined key reads as false, so a caller that must tell false from undefined checks
   * isDefined first.
   */
  private boolean flag(short key) {
    Object v = get(key);
    return v != null && ((Boolean) v).booleanValue();
  }

  /**
   * An undefined key reads as 0; values stored from shorts come back widened to int.
   */
  private int number(short key) {
    Object v = get(key);
    return v == null ? 0 : ((Number) v).intValue();
  }

  public boolean isDefined(short key) {
    return values.containsKey(Short.valueOf(key));
  }

  /** True when key is defined and may be given to object. */
  public boolean isSet(short key, GRObject object) {
    return isDefined(key) && appliesTo(object);
  }

  /** True when the format may be given to object: it was taken from an object of its type. */
  public boolean appliesTo(GRObject object) {
    // A format with no source object applies to any object; otherwise it applies only to objects
    // of the same type.
    return source == null || source.getType() == object.getType();
  }

  /** With false, drops every attribute, so none is defined. */
  public void setDefined(boolean defined) {
    // Passing true changes nothing. Clearing also resets singleFont, so the next font taken starts
    // out as a single font.
    if (!defined) {
      values.clear();
      singleFont = true;
    }
  }

  /** Keeps only the attributes that other defines with the same value. */
  public void merge(ObjectWriter other) {
    // Keys that other lacks are dropped first, then the rest are walked and any whose values
    // differ are dropped. Removal goes through the iterator so the walk stays valid. Example: this
    // has VISIBLE true and LOCKED true, other has VISIBLE true and LOCKED false, so only VISIBLE
    // stays.
    values.keySet().retainAll(other.values.keySet());
    java.util.Iterator<Short> keys = values.keySet().iterator();
    while (keys.hasNext()) {
      Short key = keys.next();
      Object mine = values.get(key);
      // A null value survives only when other also holds null for that key.
      if (mine == null ? other.values.get(key) != null : !sameValue(mine, other.values.get(key)))
        keys.remove();
    }
  }

  /**
   * Int arrays, as stored for FILL, LINE, INDICES and the arrows, compare by content; every other
   * value uses equals, so the nested arrays of POINTS and IMAGE match only when they are the very
   * same array.
   */
  private static boolean sameValue(Object a, Object b) {
    if (a instanceof int[] && b instanceof int[])
      return java.util.Arrays.equals((int[]) a, (int[]) b);
    return a.equals(b);
  }

  /** Turns the font color from a palette index into its RGB value. */
  public void indexes2Values() {
    Palette palette = palette();
    // The flag is set even when nothing is converted, so a second call never reads an RGB value as
    // an index. Example: a stored color index 3 becomes palette.getColor(3).
    if (!colorValues && palette != null && isDefined(FONT_COLOR))
      put(FONT_COLOR, Integer.valueOf(palette.getColor(number(FONT_COLOR))));
    colorValues = true;
  }

  /** Turns the font color from an RGB value back into the nearest palette index. */
  public void values2Indexes() throws F1Exception {
    Palette palette = palette();
    // Converts only what indexes2Values turned into RGB; with no palette the value is left as it
    // is, but the flag still returns to index form.
    if (colorValues && palette != null && isDefined(FONT_COLOR))
      put(FONT_COLOR, Integer.valueOf(palette.findColor(number(FONT_COLOR), -1)));
    colorValues = false;
  }

  private Palette palette() {
    // There is no palette when the format has no source object or the source is not on a sheet.
    return source != null && source.sheet != null ? source.sheet.getBook().getPalette() : null;
  }

  // The object's own attributes.

  public void setObjectId(int id) {
    put(OBJECT_ID, Integer.valueOf(id));
  }

  public int getObjectId() {
    return number(OBJECT_ID);
  }

  public void setObjectName(String name) {
    put(OBJECT_NAME, name);
  }

  public String getObjectName() {
    return (String) get(OBJECT_NAME);
  }

  public void setShadowed(boolean b) {
    put(SHADOWED, Boolean.valueOf(b));
  }

  public boolean isShadowed() {
    return flag(SHADOWED);
  }

  public void setVisible(boolean b) {
    put(VISIBLE, Boolean.valueOf(b));
  }

  public boolean isVisible() {
    return flag(VISIBLE);
  }

  public void setLocked(boolean b) {
    put(LOCKED, Boolean.valueOf(b));
  }

  public boolean isLocked() {
    return flag(LOCKED);
  }

  public void setAutoSize(boolean b) {
    put(AUTO_SIZE, Boolean.valueOf(b));
  }

  public boolean isAutoSize() {
    return flag(AUTO_SIZE);
  }

  public void setMovable(boolean b) {
    put(MOVABLE, Boolean.valueOf(b));
  }

  public boolean isMovable() {
    return flag(MOVABLE);
  }

  public void setPrintable(boolean b) {
    put(PRINTABLE, Boolean.valueOf(b));
  }

  public boolean isPrintable() {
    return flag(PRINTABLE);
  }

  public void setHasFormula(boolean b) {
    put(HAS_FORMULA, Boolean.valueOf(b));
  }

  public boolean hasFormula() {
    return flag(HAS_FORMULA);
  }

  public void setEnabled(boolean b) {
    put(ENABLED, Boolean.valueOf(b));
  }

  public boolean isEnabled() {
    return flag(ENABLED);
  }

  public void setPos(ObjectAnchor anchor) {
    // The anchor is stored as the GRObjectPos it converts to, in cell units.
    put(POS, anchor.toObjectPos());
  }

  public GRObjectPos getPos() {
    return (GRObjectPos) get(POS);
  }

  // Fonts of text objects.

  /** Takes every attribute of font. */
  public void setFont(FontSpec font) {
    put(FONT_NAME, font.name);
    put(FONT_SIZE, Integer.valueOf(font.size));
    put(FONT_BOLD, Boolean.valueOf(font.bold));
    put(FONT_ITALIC, Boolean.valueOf(font.italic));
    put(FONT_UNDERLINE, Boolean.valueOf(font.rotated));
    put(FONT_COLOR, Integer.valueOf(font.weight));
    // A freshly taken font is a single font by itself; mergeFont clears the flag when a later font
    // differs.
    singleFont = true;
  }

  /** Drops each font attribute in which font differs. */
  public void mergeFont(FontSpec font) {
    // A scratch format with the same source holds font's values under the same keys, so they can
    // be compared key by key.
    ObjectWriter other = new ObjectWriter(source);
    other.setFont(font);
    for (short key = FONT_NAME; key <= FONT_COLOR; key++) {
      // Only attributes still defined are compared, so one that an earlier font already dropped
      // stays dropped. Example: runs of size 10 then size 12 drop FONT_SIZE and set singleFont to
      // false.
      if (isDefined(key) && !sameValue(get(key), other.get(key))) {
        values.remove(Short.valueOf(key));
        singleFont = false;
      }
    }
  }

  /** Takes the font the runs share: the attributes in which they differ stay undefined. */
  public void loadFonts(FontSpec defaultFont, FontRuns runs) {
    int count = runs == null ? 0 : runs.getCount();
    // With no runs the text has a single font, the default one.
    if (count == 0) {
      setFont(defaultFont);
      return;
    }
    // The first run's font is the starting point, and each later run narrows it.
    setFont(runs.getFont(0));
    for (int i = 1; i < count; i++)
      mergeFont(runs.getFont(i));
  }

  /** Gives font the font attributes that are defined. */
  public void applyTo(FontSpec font) {
    // Each attribute is written only when defined, so undefined ones keep font's own values.
    if (isDefined(FONT_NAME))
      font.name = getFontName();
    if (isDefined(FONT_SIZE))
      font.size = getFontSize();
    if (isDefined(FONT_BOLD))
      font.bold = isFontBold();
    if (isDefined(FONT_ITALIC))
      font.italic = isFontItalic();
    if (isDefined(FONT_UNDERLINE))
      font.rotated = isFontUnderline();
    if (isDefined(FONT_COLOR))
      font.weight = getFontColor();
  }

  public boolean isFontChanged() {
    // True when any font key is still defined, that is, when at least one font attribute survived
    // the merges.
    for (short key = FONT_NAME; key <= FONT_COLOR; key++)
      if (isDefined(key))
        return true;
    return false;
  }

  /** True while the text's runs agree in their fonts. */
  public boolean isSingleFont() {
    return singleFont;
  }

  public String getFontName() {
    return (String) get(FONT_NAME);
  }

  public void setFontName(String name) {
    put(FONT_NAME, name);
  }

  public int getFontSize() {
    return number(FONT_SIZE);
  }

  public void setFontSize(int size) {
    put(FONT_SIZE, Integer.valueOf(size));
  }

  public boolean isFontBold() {
    return flag(FONT_BOLD);
  }

  public void setFontBold(boolean b) {
    put(FONT_BOLD, Boolean.valueOf(b));
  }

  public boolean isFontItalic() {
    return flag(FONT_ITALIC);
  }

  public void setFontItalic(boolean b) {
    put(FONT_ITALIC, Boolean.valueOf(b));
  }

  public boolean isFontUnderline() {
    return flag(FONT_UNDERLINE);
  }

  public void setFontUnderline(boolean b) {
    put(FONT_UNDERLINE, Boolean.valueOf(b));
  }

  public int getFontColor() {
    return number(FONT_COLOR);
  }

  public void setFontColor(int color) {
    put(FONT_COLOR, Integer.valueOf(color));
  }

  /** Takes the alignment of a text. */
  public void loadFormat(AlignUtil align) {
    // A copy is stored, so later changes to the caller's align do not reach the format.
    AlignUtil copy = new AlignUtil();
    copy.copyFrom(align);
    put(TEXT_ALIGN, copy);
  }

  /** Gives align the alignment taken, if one is. */
  public void storeFormat(AlignUtil align) {
    if (isDefined(TEXT_ALIGN))
      align.copyFrom((AlignUtil) get(TEXT_ALIGN));
  }

  // Buttons.

  public void setButtonText(String text) {
    put(BUTTON_TEXT, text);
  }

  public String getButtonText() {
    return (String) get(BUTTON_TEXT);
  }

  public void setHorizontalAlignment(short align) {
    // The short is stored as an Integer and read back as an int, which is 0 when undefined.
    put(H_ALIGN, Integer.valueOf(align));
  }

  public int getHorizontalAlignment() {
    return number(H_ALIGN);
  }

  public void setVerticalAlignment(int align) {
    put(V_ALIGN, Integer.valueOf(align));
  }

  public int getVerticalAlignment() {
    return number(V_ALIGN);
  }

  public void setDefaultButton(boolean b) {
    put(DEFAULT_BUTTON, Boolean.valueOf(b));
  }

  public boolean isDefaultButton() {
    return flag(DEFAULT_BUTTON);
  }

  public void setCancelButton(boolean b) {
    put(CANCEL_BUTTON, Boolean.valueOf(b));
  }

  public boolean isCancelButton() {
    return flag(CANCEL_BUTTON);
  }

  // Fill and line: the shape objects keep their fill in a Brush or a Pen and their line in the
  // other, so both are stored as the attributes the two classes share.

  private static int[] attrs(int style, int weight, int color, int pattern, int fore, int back,
      boolean auto, boolean visible) {
    // The layout shared by Brush and Pen is style, weight, color, pattern, fore color, back color,
    // then auto and visible as 1 or 0; both applyTo methods read the same positions.
    return new int[] {style, weight, color, pattern, fore, back, auto ? 1 : 0, visible ? 1 : 0};
  }

  private static int[] attrsOf(Brush b) {
    return attrs(b.getStyle(), b.getWeight(), b.getColor(), b.getPattern(), b.getForeColor(),
        b.getBackColor(), b.isAuto(), b.isVisible());
  }

  private static int[] attrsOf(Pen p) {
    return attrs(p.getStyle(), p.getWeight(), p.getColor(), p.getPattern(), p.getForeColor(),
        p.getBackColor(), p.isAuto(), p.isVisible());
  }

  private static void applyTo(int[] a, Brush b) {
    b.setStyle(a[0]);
    b.setWeight(a[1]);
    b.setColor(a[2]);
    b.setPattern(a[3]);
    b.setForeColor(a[4]);
    b.setBackColor(a[5]);
    b.setAuto(a[6] != 0);
    b.setVisible(a[7] != 0);
  }

  private static void applyTo(int[] a, Pen p) {
    p.setStyle(a[0]);
    p.setWeight(a[1]);
    p.setColor(a[2]);
    p.setPattern(a[3]);
    p.setForeColor(a[4]);
    p.setBackColor(a[5]);
    p.setAuto(a[6] != 0);
    p.setVisible(a[7] != 0);
  }

  public void writeBrush(Brush fill) {
    // Replaces any fill taken before.
    put(FILL, attrsOf(fill));
  }

  public void readBrush(Brush fill) {
    // Leaves fill as it is when no fill was taken.
    if (hasBrush())
      applyTo((int[]) get(FILL), fill);
  }

  public boolean hasBrush() {
    return isDefined(FILL);
  }

  public void writePen(Pen line) {
    put(LINE, attrsOf(line));
  }

  public void readPen(Pen line) {
    // Leaves line as it is when no line was taken.
    if (hasPen())
      applyTo((int[]) get(LINE), line);
  }

  public boolean hasPen() {
    return isDefined(LINE);
  }

  // Arrow heads: style, width and length; an absent head is stored as style 0.

  private static int[] attrsOf(ArrowHead head) {
    // An absent head is stored as three zeros, so the key is still defined, and merge treats any
    // two absent heads as equal.
    return head == null ? new int[3] : new int[] {head.getStyle(), head.getWidth(), head.getLength()};
  }

  private void loadArrow(short key, ArrowHead head) {
    int[] a = (int[]) get(key);
    // Nothing happens when the arrow was never taken or there is no head to receive it; the stored
    // ints are narrowed back to short.
    if (a != null && head != null) {
      head.setStyle((short) a[0]);
      head.setWidth((short) a[1]);
      head.setLength((short) a[2]);
    }
  }

  public void putStartArrow(ArrowHead head) {
    put(START_ARROW, attrsOf(head));
  }

  public void putEndArrow(ArrowHead head) {
    put(END_ARROW, attrsOf(head));
  }

  public void loadStartArrow(ArrowHead head) {
    loadArrow(START_ARROW, head);
  }

  public void loadEndArrow(ArrowHead head) {
    loadArrow(END_ARROW, head);
  }

  // Pictures.

  public void setImage(short source, String location, short type, byte[] data) {
    // The four parts sit by position: source, location, type, data. The data array is kept as
    // passed and is not cloned.
    put(IMAGE, new Object[] {Short.valueOf(source), location, Short.valueOf(type), data});
  }

  private Object image(int part) {
    Object[] image = (Object[]) get(IMAGE);
    // Each image getter gives 0 or null when no image was taken.
    return image == null ? null : image[part];
  }

  public short getImageSource() {
    Object v = image(0);
    return v == null ? 0 : ((Short) v).shortValue();
  }

  public String getImageLocation() {
    return (String) image(1);
  }

  public short getImageType() {
    Object v = image(2);
    return v == null ? 0 : ((Short) v).shortValue();
  }

  public byte[] getImageData() {
    return (byte[]) image(3);
  }

  // Check boxes, option buttons and lists.

  public void setLabel(String label) {
    put(LABEL, label);
  }

  public String getLabel() {
    return (String) get(LABEL);
  }

  public void setValue(int value) {
    put(VALUE, Integer.valueOf(value));
  }

  public int getValue() {
    return number(VALUE);
  }

  public void putBoolean(boolean b) {
    put(FLAG, Boolean.valueOf(b));
  }

  public boolean getBoolean() {
    return flag(FLAG);
  }

  public void putInts(int[] ints) {
    // Cloning here and in getInts keeps the caller's arrays apart from the stored one; a null list
    // stays null, but the key is then defined.
    put(INDICES, ints == null ? null : ints.clone());
  }

  public int[] getInts() {
    int[] ints = (int[]) get(INDICES);
    return ints == null ? null : ints.clone();
  }

  public void writeShortValue(short value) {
    // The short is stored as an Integer like the other numbers, and readShortValue gives 0 when
    // undefined.
    put(SHORT_VALUE, Integer.valueOf(value));
  }

  public int readShortValue() {
    return number(SHORT_VALUE);
  }

  public void writeItemList(DelimitedItemList items) {
    // A new DelimitedItemList is built from items, so later edits to items through its own methods
    // do not replace the stored one.
    put(ITEMS, new DelimitedItemList(items));
  }

  public void readItemList(DelimitedItemList items) {
    DelimitedItemList taken = (DelimitedItemList) get(ITEMS);
    if (taken != null) {
      // Only chars and delimiter are copied into items; chars is cloned so items does not share
      // the stored array.
      items.chars = taken.chars == null ? null : taken.chars.clone();
      items.delimiter = taken.delimiter;
    }
  }

  // Polygons.

  public void putPoints(Point2[] points) {
    // A null array stores two empty arrays, so POINTS is defined but holds no points.
    int n = points == null ? 0 : points.length;
    int[] xs = new int[n];
    int[] ys = new int[n];
    for (int i = 0; i < n; i++) {
      xs[i] = points[i].x;
      ys[i] = points[i].y;
    }
    // The x and y values stay side by side at the same index: point i is (xs[i], ys[i]).
    put(POINTS, new int[][] {xs, ys});
  }

  public int[] getXPoints() {
    int[][] p = (int[][]) get(POINTS);
    // The stored arrays are returned themselves, not copies.
    return p == null ? null : p[0];
  }

  public int[] getYPoints() {
    int[][] p = (int[][]) get(POINTS);
    return p == null ? null : p[1];
  }

  // The cell a control is linked to.

  public void writeRow(int row) {
    // CELL_ROW and CELL_COL together name the linked cell; each reads 0 when undefined, so a
    // stored 0 and a missing link read the same unless isDefined is checked.
    put(CELL_ROW, Integer.valueOf(row));
  }

  public int readRow() {
    return number(CELL_ROW);
  }

  public void writeCol(int col) {
    put(CELL_COL, Integer.valueOf(col));
  }

  public int readCol() {
    return number(CELL_COL);
  }

  public void writeAnchorType(short type) {
    put(ANCHOR_TYPE, Integer.valueOf(type));
  }

  public int readAnchorType() {
    return number(ANCHOR_TYPE);
  }

  public void writeCellRef(String ref) {
    put(CELL_REF, ref);
  }

  public String readCellRef() {
    return (String) get(CELL_REF);
  }
}
