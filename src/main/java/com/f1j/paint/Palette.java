package com.f1j.paint;

import com.zenvarix.util.Obj;

/**
 * The colour table of a workbook: index to 0xRRGGBB. Indices 8 to 63 follow the workbook file
 * format's standard palette; 65 is the window background. The first eight are the colours the
 * views draw with: 1 the sheet background, 2 the face and 3 the frame of controls and headings, 4
 * the default text colour and 5 the window colour; 6, 7, 64 and 68 to 70 are the red, green, blue,
 * yellow, cyan and magenta that value formats name (NumberFormatSection), 64 also the link colour.
 */
public class Palette extends Obj {
  private static final int[] DEFAULT = {
    0x000000, 0xFFFFFF, 0xC0C0C0, 0x808080, 0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00,
    0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
    0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080,
    0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF,
    0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF,
    0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99,
    0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699, 0x969696,
    0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333,
    0x0000FF, 0xFFFFFF, 0x000000, 0x000000, 0xFFFF00, 0x00FFFF, 0xFF00FF
  };

  /**
   * Each palette owns its copy, so setColor never changes DEFAULT or another palette.
   */
  private int[] colors = DEFAULT.clone();

  public Palette() {
  }

  /** Puts back the standard colours. */
  public void reset() {
    // DEFAULT and colors both hold 71 entries, so every colour is put back.
    System.arraycopy(DEFAULT, 0, colors, 0, DEFAULT.length);
  }

  public void init() {
    reset();
  }

  public void copyFrom(Palette other) {
    // Every palette's table has DEFAULT's length, so this copies every entry.
    System.arraycopy(other.colors, 0, colors, 0, colors.length);
  }

  public int size() {
    return colors.length;
  }

  /** The colour at an index as 0xRRGGBB; an index outside the table gives black. */
  public int getColor(int index) {
    return index >= 0 && index < colors.length ? colors[index] : 0;
  }

  public void setColor(int index, int red, int green, int blue) {
    if (index >= 0 && index < colors.length)
      colors[index] = (red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff;
  }

  /** True while the editable entries 8 to 63 hold the standard colours. */
  public boolean isDefault() {
    for (int i = 8; i < 64; i++)
      if (colors[i] != DEFAULT[i])
        return false;
    return true;
  }

  /**
   * The index of a colour given as 0xRRGGBB: the preferred index when it holds that colour, else
   * the first of 8 to 63 that holds it, else the nearest one.
   */
  public int findColor(int rgb, int preferred) {
    // The top byte is dropped, so 0xFF00FF00 is looked up as 0x00FF00.
    rgb &= 0xFFFFFF;
    if (preferred >= 0 && preferred < colors.length && colors[preferred] == rgb)
      return preferred;
    int best = 8;
    int bestDistance = Integer.MAX_VALUE;
    // Only 8 to 63 are searched; the other indices come back only as the preferred one.
    for (int i = 8; i < 64; i++) {
      int c = colors[i];
      int dr = (c >> 16 & 0xff) - (rgb >> 16 & 0xff);
      int dg = (c >> 8 & 0xff) - (rgb >> 8 & 0xff);
      int db = (c & 0xff) - (rgb & 0xff);
      // Squared distance: 0xFF0000 against 0x800000 gives 127 * 127 = 16129; the largest, 3 * 255
      // * 255, fits an int.
      int distance = dr * dr + dg * dg + db * db;
      // Strict less-than keeps the lowest index among equal distances; an exact match ends the
      // search.
      if (distance < bestDistance) {
        best = i;
        bestDistance = distance;
        if (distance == 0)
          break;
      }
    }
    return best;
  }
}
