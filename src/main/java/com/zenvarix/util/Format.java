/*
 * Declares the contract shared by cell and chart formats: getters and setters for font, alignment,
 * orientation, wrap, reading order, pattern fill, line color and value format. Attributes are also
 * named by a short code, through which a caller asks whether each one is undefined, used, changed
 * or defined.
 */
package com.zenvarix.util;

import com.f1j.paint.Brush;
import com.f1j.paint.Pen;

/**
 * The format attributes of cells and chart elements (font, alignment, pattern, line and value
 * format), each of which can be left undefined so that a format applies only what it defines.
 */
public interface Format {
  /**
   * Queries and setters keyed by a short attribute code; these three may throw F1Exception, while
   * isChanged and isDefined below do not.
   */
  boolean isUndefined(short attribute) throws F1Exception;
  void setUndefined(short attribute, boolean value) throws F1Exception;
  boolean isUsed(short attribute) throws F1Exception;
  boolean isUndefinedAlwaysAllowed();
  boolean isAnythingChanged();
  void setAllChanged(boolean all);
  String getFontName();
  void setFontName(String name);
  boolean isFontBold();
  void setFontBold(boolean bold);
  boolean isFontItalic();
  void setFontItalic(boolean italic);
  boolean isFontUnderline();
  void setFontUnderline(boolean underline);
  boolean isFontStrikeout();
  void setFontStrikeout(boolean strikeout);
  /**
   * Size is read both as an int and as a double in points; only the points setter is declared to
   * throw.
   */
  int getFontSize();
  double getFontSizeInPoints();
  void setFontSizeInPoints(double ptSize) throws F1Exception;
  int getFontColorIndex();
  void setFontColorIndex(int fontForegroundIndex);
  void setFontColor(int fontForeground);
  short getHorizontalAlignment();
  void setHorizontalAlignment(short align) throws F1Exception;
  short getVerticalAlignment();
  void setVerticalAlignment(short align) throws F1Exception;
  short getOrientation();
  void setOrientation(short orientation) throws F1Exception;
  boolean isWordWrap();
  void setWordWrap(boolean wordWrap);
  short getReadingOrder();
  void setReadingOrder(short readingOrder) throws F1Exception;
  short getPattern();
  void setPattern(short pat);
  int getPatternFG();
  int getPatternFGIndex();
  void setPatternFGIndex(int color);
  int getPatternBGIndex();
  void setPatternBGIndex(int color);
  boolean isPatternAuto();
  void setPatternAuto(boolean auto);
  String getPatternURL();
  void setPatternURL(String url);
  int getLineColor();
  short getValueFormatType();
  CellValue getValueFormatSampleValue();
  String getValueFormatLocal();
  void setValueFormatLocal(String fs) throws F1Exception;
  /**
   * The write and read record pairs move the fill and line attributes between this format and
   * paint Brush and Pen objects.
   */
  void writeFillRecord(Brush br);
  void writeLineRecord(Pen pe);
  void indexes2Values();
  boolean hasPattern();
  boolean isChanged(short attribute);
  boolean isDefined(short attribute);
  boolean hasLine();
  boolean hasValueFormat();
  void readFillRecord(Brush br);
  void setIndent(int ind);
  void readLineRecord(Pen pe);
}
