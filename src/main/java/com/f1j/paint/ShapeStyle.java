package com.f1j.paint;

import com.zenvarix.util.Obj;

/**
 * What a shape's line (Pen) and fill (Brush) both carry: the line style, weight and colour, and
 * the fill pattern, colours, picture and link.
 */
public abstract class ShapeStyle extends Obj {
  /** Line style: 0 none, 1 solid, 2 and 3 dotted, 4 dashed, 5 dash-dot, 6 long dash, 7 long dash-dot, 8 long dash-dot-dot, 9 dash-dot-dot, 255 none. */
  protected int style = 1;
  /** Line weight in twips (20 to the point); 0 is a hairline. */
  protected int weight;
  /** Line or text colour, a palette index. */
  protected int color;
  /**
   * Fill: 0 none, 1 solid, 2 to 49 the 8 by 8 bit patterns, 51 to 63 gradients, 64 a named
   * picture, 65 to 88 the textures.
   */
  protected int pattern;
  /** Fill colours, palette indices. */
  protected int foreColor;
  /**
   * Index 1, the sheet background in Palette.
   */
  protected int backColor = 1;
  protected boolean auto;
  protected boolean visible = true;
  protected boolean defaults;
  protected String pictureName;
  protected String url;

  public int getStyle() {
    return style;
  }

  public void setStyle(int style) {
    this.style = style;
  }

  public int getWeight() {
    return weight;
  }

  public void setWeight(int weight) {
    this.weight = weight;
  }

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
  }

  public int getPattern() {
    return pattern;
  }

  public void setPattern(int pattern) {
    this.pattern = pattern;
    // Leaving the picture fill drops the name, so getPictureName is null unless the fill is 64.
    if (pattern != 64)
      pictureName = null;
  }

  public int getForeColor() {
    return foreColor;
  }

  public void setForeColor(int color) {
    this.foreColor = color;
  }

  public int getBackColor() {
    return backColor;
  }

  public void setBackColor(int color) {
    this.backColor = color;
  }

  public boolean isAuto() {
    return auto;
  }

  public void setAuto(boolean auto) {
    this.auto = auto;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /** True while the values are the defaults set by setDefaults. */
  public boolean isDefault() {
    return defaults;
  }

  public void setDefaults(boolean defaults) {
    this.defaults = defaults;
  }

  /** True while the colours are the automatic ones. */
  public boolean isDefaultColored() {
    return auto || defaults;
  }

  public String getPictureName() {
    return pictureName;
  }

  /** Fills with the named picture. */
  public void setPictureName(String name) {
    this.pictureName = name;
    // Naming a picture always switches the fill to 64, even for a null name.
    this.pattern = 64;
  }

  public boolean hasURL() {
    // An empty link counts as none.
    return url != null && url.length() > 0;
  }

  public String getURL() {
    return url;
  }

  public void setURL(String url) {
    this.url = url;
  }

  public boolean isSolid() {
    return pattern == 1;
  }

  public boolean isBitPattern() {
    return pattern >= 2 && pattern <= 49;
  }

  public boolean isGradient() {
    return pattern >= 51 && pattern <= 63;
  }

  public boolean isPicture() {
    return pattern == 64;
  }

  public boolean isTexture() {
    return pattern >= 65 && pattern <= 88;
  }

  public boolean isFilled() {
    return pattern != 0;
  }

  public boolean isHairline() {
    // A negative weight also counts as a hairline.
    return weight <= 0;
  }

  /** A solid fill that draws in the background colour. */
  public boolean isInverted() {
    // Only a solid fill whose two colour indices are the same.
    return pattern == 1 && foreColor == backColor;
  }

  /** The index of the bit pattern whose eight rows are the given bytes, or 0. */
  public static int patternFromBytes(byte[] bits) {
    // Fewer than eight rows cannot match; bytes past the eighth are ignored.
    if (bits == null || bits.length < 8)
      return 0;
    byte[] tiles = com.f1j.awt.PatternCache.tileBits;
    // Pattern p takes bytes p * 8 to p * 8 + 7 and is numbered p + 2, since 0 and 1 are none and
    // solid: a match at bytes 16 to 23 gives 4.
    for (int p = 0; p * 8 + 8 <= tiles.length; p++) {
      boolean same = true;
      for (int row = 0; row < 8 && same; row++)
        same = tiles[p * 8 + row] == bits[row];
      if (same)
        return p + 2;
    }
    return 0;
  }

  protected void copyValues(ShapeStyle other) {
    style = other.style;
    weight = other.weight;
    color = other.color;
    pattern = other.pattern;
    foreColor = other.foreColor;
    backColor = other.backColor;
    auto = other.auto;
    visible = other.visible;
    defaults = other.defaults;
    // The name and link strings are shared with the other style.
    pictureName = other.pictureName;
    url = other.url;
  }

  public void copyFrom(ShapeStyle other) {
    copyValues(other);
  }

  public boolean isEqual(ShapeStyle other) {
    // The defaults flag is not compared, so styles that differ only in it are equal.
    return other != null && style == other.style && weight == other.weight
        && color == other.color && pattern == other.pattern && foreColor == other.foreColor
        && backColor == other.backColor && auto == other.auto && visible == other.visible
        && (pictureName == null ? other.pictureName == null : pictureName.equals(other.pictureName))
        && (url == null ? other.url == null : url.equals(other.url));
  }

  /**
   * Puts the colours of a fill read from a binary file back the way the program keeps them: the
   * binary formats store an inverted fill with its colours swapped (see GRObject.writeFill).
   */
  public void normalize() {
    if (isInverted()) {
      int swap = foreColor;
      foreColor = backColor;
      backColor = swap;
    }
  }
}
