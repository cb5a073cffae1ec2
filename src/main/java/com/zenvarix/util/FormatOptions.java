package com.zenvarix.util;

/**
 * A value format: its format string parsed into up to four sections, used to format values. With
 * two sections the first formats values of zero and above and the second negative values; with
 * three the third formats zero; a fourth section, or a last text ('@') section, formats text.
 * Sections with a condition of their own ([>100]) are chosen by it instead.
 */
public class FormatOptions extends Obj {
  /** Ids from here on are the workbook file's user formats. */
  private static final int kFirstUserFormat = 164;

  public int id;
  public boolean hidden;
  public boolean currency;
  public boolean written;
  /** The format string as given. */
  public BaseFormat text;

  private NumberFormatSection[] sections = new NumberFormatSection[0];
  private NumberFormatSection generalSection;

  public FormatOptions() {
  }

  public FormatOptions(int id, boolean hidden) {
    this.id = id;
    this.hidden = hidden;
  }

  /** The kind of the format: 0 general, 1 number, 2 currency, 3 date, 4 time, 5 percent,
   * 6 fraction, 7 scientific, 8 text and 9 undefined. */
  public short getType() {
    // Without sections the type is 9, undefined.
    return sections.length == 0 ? 9 : sections[0].formatType;
  }

  public boolean isDate() {
    return sections.length != 0 && (sections[0].hasDate || sections[0].hasTime);
  }

  public boolean hasTime() {
    return sections.length != 0 && sections[0].hasTime;
  }

  public boolean isHidden() {
    return hidden;
  }

  public boolean isBuiltIn() {
    return id < kFirstUserFormat;
  }

  public String getFormatString() {
    return text == null ? "" : text.toString();
  }

  public boolean isEmpty() {
    return sections.length == 0;
  }

  /** Parses the format string text written in the locale of info. */
  public boolean parse(Group group, BaseFormat source, Object reserved, BasicLocaleInfo info) {
    // The parser is borrowed from the group, and finally returns it even when parsing throws.
    FormatParser parser = group.getStringParser(source);
    try {
      return parse(group, parser, reserved, info);
    } finally {
      group.release(parser);
    }
  }

  /**
   * Parses the format string from the parser's position to its end. On failure the format keeps
   * no sections and the parser is back at its start.
   */
  public boolean parse(Group group, FormatParser parser, Object reserved, BasicLocaleInfo info) {
    // Kept so that any failure can put the parser back where it started.
    int start = parser.pos;
    // The separator is matched by parse weight, so any char with its weight in that locale counts.
    short separator = FormatTokens.forLocale(group, info).sectionSeparator.weight;
    NumberFormatSection[] parsed = new NumberFormatSection[4];
    int count = 0;
    while (true) {
      NumberFormatSection section = new NumberFormatSection();
      // A separator after a fourth section fails the whole format.
      if (count == 4 || !section.parse(group, parser, info)) {
        parser.pos = start;
        sections = new NumberFormatSection[0];
        return false;
      }
      parsed[count++] = section;
      if (parser.pos < parser.length && parser.weights[parser.pos] == separator) {
        parser.pos++;
        continue;
      }
      // Anything other than a separator left after a section fails the format.
      if (parser.pos < parser.length) {
        parser.pos = start;
        sections = new NumberFormatSection[0];
        return false;
      }
      break;
    }
    // The text is kept as written, from the start position to the parser's end.
    text = new BaseFormat(parser.chars, start, parser.length - start);
    sections = new NumberFormatSection[count];
    System.arraycopy(parsed, 0, sections, 0, count);
    setImpliedConditions();
    return true;
  }

  /** Gives the number sections the sign conditions that their order implies. */
  private void setImpliedConditions() {
    int numbers = numberSectionCount();
    for (int i = 0; i < numbers; i++) {
      // One explicit condition in any number section means no condition is implied.
      if (sections[i].hasCondition) {
        return;
      }
    }
    if (numbers >= 2) {
      // The first section's condition is 1 when two number sections follow the sign rule and 5
      // when a third one, for zero, follows.
      sections[0].conditionType = (short) (numbers == 2 ? 1 : 5);
      sections[0].conditionValue = 0.0;
      // A third number section gets no condition; sectionFor reaches it as the last number section
      // when none match.
      sections[1].conditionType = 3;
      sections[1].conditionValue = 0.0;
    }
  }

  private int numberSectionCount() {
    int n = sections.length;
    // A fourth section, or a last text section after others, is not a number section; "0;-0;@" has
    // two. A lone "@" still counts.
    if (n == 4 || n > 1 && sections[n - 1].formatType == 8) {
      return n - 1;
    }
    return n;
  }

  private NumberFormatSection sectionFor(CellValue cell) {
    int numbers = numberSectionCount();
    // Values other than type 1 take the text section, else a general or text first section, else
    // the built-in general section.
    if (cell.type != 1) {
      if (numbers < sections.length) {
        return sections[sections.length - 1];
      }
      if (numbers > 0 && (sections[0].formatType == 0 || sections[0].formatType == 8)) {
        return sections[0];
      }
      return general();
    }
    for (int i = 0; i < numbers; i++) {
      if (sections[i].matchesCondition(cell)) {
        return sections[i];
      }
    }
    // When no condition matches, the last number section formats the value.
    return numbers > 0 ? sections[numbers - 1] : general();
  }

  private NumberFormatSection general() {
    // Made on first use and kept for later calls.
    if (generalSection == null) {
      NumberFormatSection section = new NumberFormatSection();
      section.formatType = 0;
      section.append('\0');
      section.append(' ');
      generalSection = section;
    }
    return generalSection;
  }

  /** Rounds the number of cell to the precision at which this format displays it. */
  public void round(Group group, CellValue cell) {
    sectionFor(cell).roundValue(group, cell);
  }

  /** Formats the value of cell into buffer. */
  public boolean format(Group group, CellValue cell, FormatBuffer buffer) {
    return sectionFor(cell).format(group, cell, this, buffer);
  }

  /** Writes the format string in the locale of info into target. */
  public void formatTo(Group group, BasicLocaleInfo info, BaseFormat target) {
    target.clear();
    // An unparsed format writes its text back as given.
    if (sections.length == 0) {
      if (text != null) {
        target.append(text);
      }
      return;
    }
    char separator = FormatTokens.forLocale(group, info).sectionSeparator.ch;
    for (int i = 0; i < sections.length; i++) {
      if (i > 0) {
        target.append(separator);
      }
      sections[i].writePattern(group, target, info);
    }
  }

  /** A copy for another book, as the book's other lists copy their items; parse replaces the sections whole. */
  public Obj clone(CopyInfo info) {
    FormatOptions copy = new FormatOptions(id, hidden);
    copy.currency = currency;
    copy.text = text;
    // The copy shares the sections array.
    copy.sections = sections;
    copy.generalSection = generalSection;
    return copy;
  }

  /** 0 for an equal format, as the shared value format list finds it. */
  public int compare(Obj other) {
    // Returns only 0 or 1, so it tells equality and gives no order.
    return equals(other) ? 0 : 1;
  }

  public boolean equals(Obj other) {
    if (!(other instanceof FormatOptions)) {
      return false;
    }
    FormatOptions that = (FormatOptions) other;
    if (that.sections.length != sections.length) {
      return false;
    }
    for (int i = 0; i < sections.length; i++) {
      if (!sections[i].equalsFormat(that.sections[i])) {
        return false;
      }
    }
    // Parsed formats compare only their sections, so different strings with equal sections are
    // equal; id and hidden are never compared. Unparsed ones compare their strings.
    return sections.length != 0 || getFormatString().equals(that.getFormatString());
  }
}
