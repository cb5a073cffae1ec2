package com.zenvarix.util;

import com.f1j.math.DecimalMath;

import java.io.Serializable;

public class NumberFormatSection extends BaseFormat implements ParseConstants, Serializable {
   short formatType;
   short conditionType;
   double conditionValue;
   boolean hasSign;
   boolean hasRepeat;
   boolean hasParen;
   boolean hasColor;
   boolean hasDate;
   boolean hasTime;
   boolean hasCondition;
   short colorIndex;
   int colorDigit;
   int scale;
   int precision;
   DigitCounts[] digitGroups = new DigitCounts[3];

   NumberFormatSection() {
      for (int i = 0; i < 3; ++i) {
         this.digitGroups[i] = new DigitCounts();
      }

      this.clear();
   }

   public void clear() {
      super.clear();
      this.formatType = 9;
      this.conditionType = 7;
      this.conditionValue = 0.0;
      this.hasSign = false;
      this.hasRepeat = false;
      this.hasParen = false;
      this.hasColor = false;
      this.hasDate = false;
      this.hasTime = false;
      this.hasCondition = false;
      this.colorIndex = 9;
      this.colorDigit = 0;
      this.scale = 0;
      this.precision = 0;

      for (int i = 0; i < 3; ++i) {
         this.digitGroups[i].clear();
      }
   }

   void copyFrom(NumberFormatSection other) {
      this.clear();
      this.formatType = other.formatType;
      this.conditionType = other.conditionType;
      this.conditionValue = other.conditionValue;
      this.hasSign = other.hasSign;
      this.hasRepeat = other.hasRepeat;
      this.hasParen = other.hasParen;
      this.hasColor = other.hasColor;
      this.hasDate = other.hasDate;
      this.hasTime = other.hasTime;
      this.hasCondition = other.hasCondition;
      this.colorIndex = other.colorIndex;
      this.colorDigit = other.colorDigit;
      this.scale = other.scale;
      this.precision = other.precision;

      for (int i = 0; i < 3; ++i) {
         this.digitGroups[i].copyFrom(other.digitGroups[i]);
      }

      super.copyFrom(other);
   }

   boolean equalsFormat(NumberFormatSection other) {
      boolean result = this.formatType == other.formatType && this.conditionType == other.conditionType && this.conditionValue == other.conditionValue && this.hasSign == other.hasSign && this.hasRepeat == other.hasRepeat && this.hasParen == other.hasParen && this.hasColor == other.hasColor && this.hasDate == other.hasDate && this.hasTime == other.hasTime && this.hasCondition == other.hasCondition && this.colorIndex == other.colorIndex && this.colorDigit == other.colorDigit && this.scale == other.scale && this.precision == other.precision && super.sameAs(other);

      for (int i = 0; i < 3; ++i) {
         if (!this.digitGroups[i].equalsCounts(other.digitGroups[i])) {
            result = false;
         }
      }

      return result;
   }

   boolean format(Group group, CellValue cell, FormatOptions options, FormatBuffer buffer) {
      ExtendedLocaleInfo localeInfo = group.getExtendedLocaleInfo();
      FormatTokens tokens = FormatTokens.forLocale(group, localeInfo);
      CharSymbol decimalSeparator = localeInfo.m_ctDecimalSeparator;
      DoubleFormatter formatter = group.formatD2D;
      DateTime dateTime = group.formatDateTime;
      DigitBuffer[] digits = group.formatDigits;
      boolean negative = false;
      boolean hideFraction = false;
      FormatParser parser = group.getStringParser(this);
      buffer.clear();
      if (this.hasColor) {
         buffer.m_bIsColorIndex = true;
         switch(this.colorIndex) {
         case 0:
            buffer.m_iColor = 4;
            break;
         case 1:
            buffer.m_iColor = 64;
            break;
         case 2:
            buffer.m_iColor = 69;
            break;
         case 3:
            buffer.m_iColor = 7;
            break;
         case 4:
            buffer.m_iColor = 70;
            break;
         case 5:
            buffer.m_iColor = 6;
            break;
         case 6:
            buffer.m_iColor = 5;
            break;
         case 7:
            buffer.m_iColor = 68;
            break;
         case 8:
            buffer.m_iColor = this.colorDigit + 8;
            break;
         default:
            buffer.m_bIsColorIndex = false;
            break;
         }
      }

      if (this.formatType != 3 && this.formatType != 4) {
         if (this.formatType != 8 && (this.formatType != 0 || cell.type == 1) && this.formatType != 0) {
            double value = cell.number;
            if (this.scale != 0) {
               value = DecimalMath.scaleByPowerOfTen(value, -this.scale);
            }

            for (int i = 0; i < 3; ++i) {
               digits[i].count = this.digitGroups[i].count;
               digits[i].padded = this.digitGroups[i].padded;
               digits[i].thousands = this.digitGroups[i].thousands;
               digits[i].clear();
            }

            if (this.formatType == 7) {
               formatter.generateDigits(value, digits[0].count + digits[1].count, 0, true, digits[0].count);
               negative = formatter.negative;
               digits[0].load(formatter.intDigits);
               digits[1].load(formatter.fracDigits);
               digits[2].load(formatter.expDigits);
            } else if (this.formatType == 6) {
               formatter.computeScale(value, this.digitGroups[0].count, this.digitGroups[2].count, this.precision);
               negative = formatter.negative;
               if (digits[0].count != 0 && (formatter.intPart != 0.0 || formatter.mantissa == 0.0)) {
                  group.init(formatter.intPart, formatter.intDigits, localeInfo.m_ctDecimalSeparator);
                  digits[0].load(formatter.intDigits);
               }

               // a zero numerator with a padded denominator hides the fraction when an integer part is shown
               if (formatter.mantissa == 0.0 && digits[2].padded) {
                  FormatParser integerDigits = digits[0];
                  if (integerDigits.pos < integerDigits.length) {
                     hideFraction = true;
                     if (integerDigits.pos >= integerDigits.length) {
                        negative = false;
                     }
                  }
               }

               if (!hideFraction) {
                  group.init(formatter.mantissa, formatter.fracDigits, decimalSeparator);
                  digits[1].load(formatter.fracDigits);
                  group.init(formatter.scale, formatter.expDigits, decimalSeparator);
                  digits[2].load(formatter.expDigits);
               }
            } else {
               formatter.generateDigits(value, digits[1].count, -1, true, 0);
               negative = formatter.negative;
               digits[0].load(formatter.intDigits);
               digits[1].load(formatter.fracDigits);
               digits[2].load(formatter.expDigits);
            }
         }
      } else {
         boolean converted;
         if (this.hasDate) {
            if (this.hasTime) {
               converted = dateTime.numberToDateTime(localeInfo, cell.number, this.scale);
            } else {
               converted = dateTime.numberToDate(localeInfo, cell.number, this.scale);
            }
         } else {
            converted = dateTime.numberToTime(cell.number, this.scale);
         }

         if (!converted) {
            int count = 255;
            buffer.ensureCapacity(count);

            while(count-- > 0) {
               buffer.chars[buffer.length++] = '#';
            }

            group.release(parser);
            return false;
         }
      }

      if (negative && (this.conditionType != 3 || this.conditionValue != 0.0)) {
         buffer.ensureCapacity(1);
         buffer.chars[buffer.length++] = '-';
      }

      while(true) {
         short token = (short) (parser.pos < parser.length ? parser.chars[parser.pos++] : '\0');
         switch(token) {
         case 0:
            if (cell.type == 1) {
               buffer.m_nGeneralValue = cell.number;
               if (buffer.m_nGeneralValue < 0.0) {
                  buffer.m_nGeneralValue = -buffer.m_nGeneralValue;
                  if (this.conditionType != 3 || this.conditionValue != 0.0) {
                     buffer.ensureCapacity(1);
                     buffer.chars[buffer.length++] = '-';
                  }
               }

               buffer.m_bIsGeneral = true;
               buffer.m_nGeneralPrecision = 10;
               buffer.m_nGeneralStart = buffer.length;
               formatter.generateDigits(buffer.m_nGeneralValue, 10, 10, true, 0);
               formatter.writeTo(buffer, localeInfo.m_ctDecimalSeparator);
               buffer.m_nGeneralEnd = buffer.length;
               continue;
            }
            break;
         case 1:
         case 2:
         case 3: {
            char groupIndex = parser.pos < parser.length ? parser.chars[parser.pos++] : '\0';
            DigitBuffer digitBuffer = digits[groupIndex];
            int remaining = digitBuffer.length - digitBuffer.pos;

            while(remaining > digitBuffer.count) {
               char digit = digitBuffer.pos < digitBuffer.length ? digitBuffer.chars[digitBuffer.pos++] : '\0';
               buffer.ensureCapacity(1);
               buffer.chars[buffer.length++] = digit;
               --remaining;
               if (digitBuffer.thousands && remaining > 0 && remaining % 3 == 0) {
                  CharSymbol thousandsSeparator = localeInfo.m_ctThousandsSeparator;
                  buffer.ensureCapacity(1);
                  buffer.chars[buffer.length++] = thousandsSeparator.ch;
               }
            }

            char digit = '\0';
            boolean available = !digitBuffer.padded && (this.formatType != 6 || groupIndex != '\u0002' || token != 3)
                  ? remaining == digitBuffer.count : remaining > 0;
            if (available) {
               digit = digitBuffer.pos < digitBuffer.length ? digitBuffer.chars[digitBuffer.pos++] : '\0';
            } else if (token == 1 || groupIndex == '\0' && this.formatType == 6 && hideFraction) {
               digit = '0';
            } else if (token == 3) {
               digit = ' ';
            }

            if (digit != '\0') {
               if (digit == ' ') {
                  buffer.addSpaceChar('0', buffer.length);
               } else {
                  buffer.ensureCapacity(1);
                  buffer.chars[buffer.length++] = digit;
               }

               int left = digitBuffer.length - digitBuffer.pos;
               if (digitBuffer.thousands && left > 0 && left % 3 == 0) {
                  CharSymbol thousandsSeparator = localeInfo.m_ctThousandsSeparator;
                  buffer.ensureCapacity(1);
                  buffer.chars[buffer.length++] = thousandsSeparator.ch;
               }
            }

            --digitBuffer.count;
            continue;
         }
         case 4: {
            FormatParser integerDigits = digits[0];

            for (int i = integerDigits.length - integerDigits.pos; i > 0; --i) {
               char digit = integerDigits.pos < integerDigits.length ? integerDigits.chars[integerDigits.pos++] : '\0';
               buffer.ensureCapacity(1);
               buffer.chars[buffer.length++] = digit;
            }

            CharSymbol separator = localeInfo.m_ctDecimalSeparator;
            buffer.ensureCapacity(1);
            buffer.chars[buffer.length++] = separator.ch;
            continue;
         }
         case 5:
            buffer.append(localeInfo.m_stCurrencySymbol);
            continue;
         case 6: {
            char flags = parser.pos < parser.length ? parser.chars[parser.pos++] : '\0';
            char exponentChar = (flags & 1) != 0 ? Character.toLowerCase(tokens.exponent.ch) : tokens.exponent.ch;
            buffer.ensureCapacity(1);
            buffer.chars[buffer.length++] = exponentChar;
            if (formatter.expNegative) {
               buffer.ensureCapacity(1);
               buffer.chars[buffer.length++] = '-';
               continue;
            }

            if ((flags & 2) != 0) {
               buffer.ensureCapacity(1);
               buffer.chars[buffer.length++] = '+';
            }
            continue;
         }
         case 7: {
            CharSymbol percent = tokens.percent;
            buffer.ensureCapacity(1);
            buffer.chars[buffer.length++] = percent.ch;
            continue;
         }
         case 8: {
            if (hideFraction) {
               buffer.addSpaceChar(tokens.slash.ch, buffer.length);
               continue;
            }

            CharSymbol slash = tokens.slash;
            buffer.ensureCapacity(1);
            buffer.chars[buffer.length++] = slash.ch;
            continue;
         }
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31: {
            char width = parser.pos < parser.length ? parser.chars[parser.pos++] : '\0';
            int number = 0;
            switch(token) {
            case 9:
               switch(width) {
               case '\u0001':
               case '\u0002':
                  number = dateTime.m_nMonth;
                  break;
               case '\u0003':
                  buffer.append(localeInfo.m_shortMonthNames[dateTime.m_nMonth - 1]);
                  continue;
               case '\u0004':
                  buffer.append(localeInfo.m_longMonthNames[dateTime.m_nMonth - 1]);
                  continue;
               default:
                  buffer.append(localeInfo.m_longMonthNames[dateTime.m_nMonth - 1].chars, 0, 1);
                  continue;
               }
               break;
            case 10:
               switch(width) {
               case '\u0001':
               case '\u0002':
                  number = dateTime.m_nDay;
                  break;
               case '\u0003':
                  buffer.append(localeInfo.m_shortDayNames[dateTime.m_nWeekday - 1]);
                  continue;
               default:
                  buffer.append(localeInfo.m_longDayNames[dateTime.m_nWeekday - 1]);
                  continue;
               }
               break;
            case 11:
               if (buffer.m_bAllYearsYYYY) {
                  width = '\u0004';
               }

               number = width >= '\u0003' ? (int) dateTime.m_nYear : dateTime.m_nYear % 100;
               break;
            case 12:
               number = (parser.pos < parser.length ? parser.chars[parser.pos++] : '\0') != '\0'
                     ? (int) dateTime.m_n12Hour : (int) dateTime.m_nHour;
               break;
            case 13:
               number = dateTime.m_nMinute;
               break;
            case 14:
            case 28:
               if (token == 28) {
                  int start = buffer.length;
                  formatter.format(dateTime.getTotalSeconds(), buffer, decimalSeparator);

                  while(buffer.length - start < width) {
                     buffer.insert('0', start);
                  }
               } else {
                  buffer.appendPadded(dateTime.m_nSecond, width);
               }

               if (this.scale != 0) {
                  CharSymbol separator = localeInfo.m_ctDecimalSeparator;
                  buffer.ensureCapacity(1);
                  buffer.chars[buffer.length++] = separator.ch;
                  buffer.appendPadded(dateTime.m_nMilliSecond, this.scale);
               }
               continue;
            case 26:
               number = dateTime.getTotalHours();
               break;
            case 27:
               number = dateTime.getTotalMinutes();
               break;
            case 29:
               switch(width) {
               case '\u0001':
                  buffer.append(dateTime.m_strShortEraName);
                  continue;
               case '\u0002':
                  buffer.append(dateTime.m_strMediumEraName);
                  continue;
               default:
                  buffer.append(dateTime.m_strLongEraName);
                  continue;
               }
            case 30:
               if (dateTime.m_nEraYear == 0 && localeInfo.m_eDateTimeType == 6) {
                  buffer.ensureCapacity(1);
                  buffer.chars[buffer.length++] = '\u5143';
                  continue;
               }

               number = dateTime.m_nEraYear;
               break;
            case 31:
               switch(width) {
               case '\u0003':
                  buffer.append(localeInfo.m_altShortDayNames[dateTime.m_nWeekday - 1]);
                  continue;
               default:
                  buffer.append(localeInfo.m_altLongDayNames[dateTime.m_nWeekday - 1]);
                  continue;
               }
            default:
               break;
            }

            buffer.appendPadded(number, width);
            continue;
         }
         case 15:
         case 16:
         case 17: {
            char count = parser.pos < parser.length ? parser.chars[parser.pos++] : '\0';
            int from = 0;
            int to = 0;
            int i = 0;

            // the text before the slash is used in the morning, the text after it in the afternoon
            while(i < count) {
               int index = i + parser.pos;
               if ((index >= 0 && index < parser.length ? parser.weights[index] : (short) 0) != 47) {
                  ++i;
                  continue;
               }

               if (dateTime.m_nHour < 12) {
                  to = i;
               } else {
                  from = i + 1;
                  to = count;
               }
               break;
            }

            while(from < to) {
               int index = from++ + parser.pos;
               char ch = index >= 0 && index < parser.length ? parser.chars[index] : '\0';
               buffer.ensureCapacity(1);
               buffer.chars[buffer.length++] = ch;
            }

            parser.pos += count;
            continue;
         }
         case 18: {
            char ch = parser.pos < parser.length ? parser.chars[parser.pos++] : '\0';
            buffer.ensureCapacity(1);
            buffer.chars[buffer.length++] = ch;
            continue;
         }
         case 19: {
            int count = parser.pos < parser.length ? (int) parser.chars[parser.pos++] : 0;
            buffer.appendFrom(parser, count);
            continue;
         }
         case 20:
            break;
         case 21:
            buffer.m_nFillPos = buffer.length;
            buffer.m_cFillChar = parser.pos < parser.length ? parser.chars[parser.pos++] : '\0';
            continue;
         case 22:
            buffer.addSpaceChar(parser.pos < parser.length ? parser.chars[parser.pos++] : '\0', buffer.length);
            continue;
         case 23: {
            CharSymbol dateSeparator = localeInfo.m_ctDateSeparator;
            buffer.ensureCapacity(1);
            buffer.chars[buffer.length++] = dateSeparator.ch;
            continue;
         }
         case 24: {
            CharSymbol timeSeparator = localeInfo.m_ctTimeSeparator;
            buffer.ensureCapacity(1);
            buffer.chars[buffer.length++] = timeSeparator.ch;
            continue;
         }
         case 25: {
            int count = parser.pos < parser.length ? (int) parser.chars[parser.pos++] : 0;
            buffer.appendFrom(parser, count);
            ++parser.pos;
            ++parser.pos;
            continue;
         }
         default:
            group.release(parser);
            return true;
         }

         cell.formatTo(buffer, group, localeInfo);
      }
   }

   boolean hasDigits() {
      return this.formatType == 1 || this.formatType == 2 || this.formatType == 5 || this.formatType == 7 || this.formatType == 6;
   }

   boolean matchesCondition(CellValue cell) {
      boolean result = true;
      switch(this.conditionType) {
      case 0:
         if (cell.number > this.conditionValue) {
            result = false;
         }
         break;
      case 1:
         if (cell.number < this.conditionValue) {
            result = false;
         }
         break;
      case 2:
         if (cell.number == this.conditionValue) {
            result = false;
         }
         break;
      case 3:
         if (cell.number >= this.conditionValue) {
            result = false;
         }
         break;
      case 4:
         if (cell.number != this.conditionValue) {
            result = false;
         }
         break;
      case 5:
         if (cell.number <= this.conditionValue) {
            result = false;
         }
         break;
      default:
         break;
      }

      return result;
   }

   boolean parse(Group group, FormatParser parser, BasicLocaleInfo info) {
      FormatTokens tokens = FormatTokens.forLocale(group, info);
      WeightTableBase weightTable = parser.weightTable;
      int start = parser.pos;
      boolean parsed = false;

      for (int pass = 0; pass < 2 && !parsed; ++pass) {
         boolean questionSeen = false;
         parser.pos = start;
         boolean amPmSeen = false;
         int hourFlagPos = -1;
         int digitGroup = 0;
         this.clear();

         scan:
         while(true) {
            if (parser.matchText(tokens.general.weights)) {
               if (this.formatType == 9) {
                  this.formatType = 0;
                  this.ensureCapacity(1);
                  this.chars[this.length++] = '\0';
                  continue;
               }
            } else {
               short weight = parser.pos < parser.length ? parser.weights[parser.pos++] : (short) 0;
               if (weight != 0 && weight != tokens.sectionSeparator.weight) {
                  // each character is tried in number mode and in date mode, starting with the pass's mode
                  for (int attempt = pass; attempt < pass + 2; ++attempt) {
                     boolean numericMode = attempt % 2 != 0;
                     if (weight == tokens.openBracket.weight) {
                        bracket: {
                           if (parser.weights[parser.pos] == 36) {
                              ++parser.pos;
                              this.ensureCapacity(1);
                              this.chars[this.length++] = '\u0019';
                              int end = parser.indexOf((short) 45);
                              int close = parser.indexOf((short) 93);
                              if (close < end || end < 0) {
                                 end = close;
                              }

                              if (end >= 0) {
                                 int textLength = end - parser.pos;
                                 if (textLength > 0) {
                                    if (!numericMode || this.formatType != 9 && !this.hasDigits()) {
                                       break scan;
                                    }

                                    this.formatType = 2;
                                 }

                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = (char) textLength;
                                 char[] source = parser.chars;
                                 int from = parser.pos;
                                 this.ensureCapacity(textLength);
                                 Obj.arraycopy(source, from, this.chars, this.length, textLength);
                                 this.length += textLength;
                                 parser.pos = end;
                                 int localeId = 0;
                                 if (parser.weights[parser.pos] == 45) {
                                    ++parser.pos;
                                    if (parser.scanInt(-1)) {
                                       localeId = parser.number;
                                    }
                                 }

                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = (char) localeId;
                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = (char) (localeId >>> 16);
                                 break bracket;
                              }

                              break scan;
                           }

                           int operator = 0;

                           conditions:
                           while(true) {
                              if (operator >= 6) {
                                 for (int color = 0; color < 9; ++color) {
                                    if (parser.matchKeyword(tokens.colorNames[color].weights)) {
                                       if (!this.hasColor) {
                                          this.hasColor = true;
                                          this.colorIndex = (short) color;
                                          if (this.colorIndex == 8 && parser.readInt()) {
                                             if (parser.number < 1 || parser.number > 56) {
                                                break scan;
                                             }

                                             this.colorDigit = parser.number - 1;
                                          }
                                       }
                                       break conditions;
                                    }
                                 }

                                 if (!parser.matchRun(tokens.hour) && !parser.matchRun(tokens.minute) && !parser.matchRun(tokens.second) || numericMode
                                       || this.formatType != 9 && this.formatType != 3) {
                                    break scan;
                                 }

                                 this.formatType = 4;
                                 int lastIndex = parser.pos - 1;
                                 short unit = lastIndex >= 0 && lastIndex < parser.length ? parser.weights[lastIndex] : (short) 0;
                                 char elapsedToken = (char) (unit == tokens.hour.weight ? 26 : unit == tokens.minute.weight ? 27 : 28);
                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = elapsedToken;
                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = (char) parser.matchLength;
                                 if (unit == tokens.second.weight && (parser.pos < parser.length ? parser.weights[parser.pos] : (short) 0)
                                       == info.m_ctDecimalSeparator.weight) {
                                    int nextIndex = parser.pos + 1;
                                    if ((nextIndex >= 0 && nextIndex < parser.length ? parser.weights[nextIndex] : (short) 0) == tokens.digitZero.weight) {
                                       ++parser.pos;
                                       if (!parser.matchRun(tokens.digitZero)) {
                                          break scan;
                                       }

                                       this.scale = parser.matchLength;
                                    }
                                 }

                                 this.hasTime = true;
                                 break;
                              }

                              if (parser.matchSequence(tokens.conditionOps[operator].weights)) {
                                 if (this.conditionType == 7) {
                                    this.hasCondition = true;
                                    this.conditionType = (short) operator;
                                    if (parser.readNumber((short) 48, info.m_ctDecimalSeparator.weight)) {
                                       this.conditionValue = parser.value;
                                    }
                                    break;
                                 }

                                 break scan;
                              }

                              ++operator;
                           }
                        }

                        int close = parser.findSymbol(tokens.closeBracket);
                        if (close >= 0) {
                           parser.pos = close + 1;
                           continue scan;
                        }

                        break scan;
                     }

                     if (weight == tokens.quote.weight) {
                        if (numericMode && parser.matchText(info.m_stCurrencySymbol.weights)) {
                           if ((parser.pos < parser.length ? parser.weights[parser.pos++] : (short) 0) == tokens.quote.weight) {
                              if (this.formatType != 9 && !this.hasDigits()) {
                                 break scan;
                              }

                              this.formatType = 2;
                              this.ensureCapacity(1);
                              this.chars[this.length++] = '\u0005';
                              continue scan;
                           }

                           parser.pos = parser.matchStart;
                        }

                        this.ensureCapacity(1);
                        this.chars[this.length++] = '\u0013';
                        int close = parser.findSymbol(tokens.quote);
                        if (close >= 0) {
                           int textLength = close - parser.pos;
                           this.ensureCapacity(1);
                           this.chars[this.length++] = (char) textLength;
                           char[] source = parser.chars;
                           int from = parser.pos;
                           this.ensureCapacity(textLength);
                           Obj.arraycopy(source, from, this.chars, this.length, textLength);
                           this.length += textLength;
                           parser.pos = close + 1;
                           continue scan;
                        }

                        break scan;
                     }

                     if (weight == tokens.fill.weight) {
                        if (!this.hasRepeat) {
                           this.hasRepeat = true;
                           this.ensureCapacity(1);
                           this.chars[this.length++] = '\u0015';
                           if (parser.pos < parser.length && parser.weights[parser.pos] != 0) {
                              char fillChar = parser.pos < parser.length ? parser.chars[parser.pos++] : '\0';
                              this.ensureCapacity(1);
                              this.chars[this.length++] = fillChar;
                              continue scan;
                           }
                        }

                        break scan;
                     }

                     if (weight == tokens.skip.weight) {
                        this.ensureCapacity(1);
                        this.chars[this.length++] = '\u0016';
                        if (parser.pos < parser.length && parser.weights[parser.pos] != 0) {
                           char skipChar = parser.pos < parser.length ? parser.chars[parser.pos++] : '\0';
                           this.ensureCapacity(1);
                           this.chars[this.length++] = skipChar;
                           continue scan;
                        }

                        break scan;
                     }

                     if (weight == info.m_ctUserEscape.weight) {
                        if (parser.pos < parser.length) {
                           this.ensureCapacity(1);
                           this.chars[this.length++] = '\u0012';
                           if ((parser.pos < parser.length ? parser.weights[parser.pos] : (short) 0) == 40) {
                              this.hasParen = true;
                           }

                           char escaped = parser.pos < parser.length ? parser.chars[parser.pos++] : '\0';
                           this.ensureCapacity(1);
                           this.chars[this.length++] = escaped;
                           continue scan;
                        }

                        break scan;
                     }

                     if (!numericMode) {
                        if (weight == info.m_ctDateSeparator.weight && this.hasDate) {
                           this.ensureCapacity(1);
                           this.chars[this.length++] = '\u0017';
                           continue scan;
                        }

                        if (weight == info.m_ctTimeSeparator.weight && this.hasTime) {
                           this.ensureCapacity(1);
                           this.chars[this.length++] = '\u0018';
                           continue scan;
                        }
                     } else {
                        if (this.precision == 0 && (weight == tokens.digitZero.weight || weight == tokens.digitOptional.weight || weight == tokens.digitSpace.weight)) {
                           if (this.formatType == 9) {
                              this.formatType = 1;
                           }

                           if (this.hasDigits()) {
                              char digitToken = (char) (weight == tokens.digitZero.weight ? 1 : weight == tokens.digitOptional.weight ? 2 : 3);
                              this.ensureCapacity(1);
                              this.chars[this.length++] = digitToken;
                              if (this.formatType == 6) {
                                 if (this.precision != 0) {
                                    break scan;
                                 }

                                 if (weight == tokens.digitSpace.weight) {
                                    if (this.digitGroups[2].count == 0) {
                                       this.digitGroups[2].padded = true;
                                    }

                                    questionSeen = true;
                                 } else if (questionSeen) {
                                    break scan;
                                 }
                              }

                              this.ensureCapacity(1);
                              this.chars[this.length++] = (char) digitGroup;
                              ++this.digitGroups[digitGroup].count;
                              continue scan;
                           }

                           break scan;
                        }

                        if (this.formatType == 6 && this.precision == 0 && weight <= 57 && weight >= 48) {
                           // a fixed denominator such as 16 in "# ?/16"
                           if (digitGroup == 2 && this.digitGroups[2].count == 0) {
                              this.digitGroups[2].padded = true;
                              --parser.pos;
                              int numberStart = parser.pos;
                              parser.readInt();
                              this.precision = parser.number;
                              this.digitGroups[2].count = parser.pos - numberStart;

                              while(numberStart++ < parser.pos) {
                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = '\u0003';
                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = '\u0002';
                              }
                              continue scan;
                           }

                           break scan;
                        }

                        if (weight == tokens.percent.weight) {
                           if (this.formatType != 9 && this.formatType != 1) {
                              if (!this.hasDigits()) {
                                 return false;
                              }
                           } else {
                              this.formatType = 5;
                           }

                           this.scale -= 2;
                           this.ensureCapacity(1);
                           this.chars[this.length++] = '\u0007';
                           continue scan;
                        }

                        if (weight == tokens.exponent.weight) {
                           if (this.formatType != 9 && !this.hasDigits()) {
                              break scan;
                           }

                           this.formatType = 7;
                           this.ensureCapacity(1);
                           this.chars[this.length++] = '\u0006';
                           short exponentWeight = tokens.exponent.weight;
                           char flags = (char) (weight != exponentWeight && (weightTable.getCompareWeight((char) weight) & 0x10000)
                                 != (weightTable.getCompareWeight((char) exponentWeight) & 0x10000) ? 1 : 0);
                           short sign = parser.pos < parser.length ? parser.weights[parser.pos++] : (short) 0;
                           if (sign == 43) {
                              flags |= 2;
                           } else if (sign != 45) {
                              break scan;
                           }

                           this.ensureCapacity(1);
                           this.chars[this.length++] = flags;
                           digitGroup = 2;
                           continue scan;
                        }

                        if (this.formatType == 1 && digitGroup <= 0 && weight == tokens.slash.weight) {
                           this.ensureCapacity(1);
                           this.chars[this.length++] = '\b';
                           this.formatType = 6;

                           // the placeholders right before the slash become the numerator
                           for (int back = 2; parser.pos - back >= start; ++back) {
                              short previous = parser.weights[parser.pos - back];
                              if (previous != tokens.digitZero.weight && previous != tokens.digitOptional.weight && previous != tokens.digitSpace.weight) {
                                 break;
                              }

                              ++this.chars[this.length - (back - 1) * 2];
                              --this.digitGroups[0].count;
                              ++this.digitGroups[1].count;
                           }

                           digitGroup = 2;
                           continue scan;
                        }

                        if (weight == tokens.textMarker.weight) {
                           if (this.formatType == 9) {
                              this.formatType = 8;
                           }

                           if (this.formatType == 8 && (this.conditionType == 7 || this.conditionType == 6)) {
                              this.ensureCapacity(1);
                              this.chars[this.length++] = '\u0014';
                              continue scan;
                           }

                           break scan;
                        }

                        if (weight == info.m_ctDecimalSeparator.weight) {
                           this.ensureCapacity(1);
                           this.chars[this.length++] = '\u0004';
                           if (digitGroup == 0) {
                              digitGroup = 1;
                              this.digitGroups[1].padded = true;
                           }
                           continue scan;
                        }

                        if (weight == info.m_ctThousandsSeparator.weight) {
                           int beforeIndex = parser.pos - 2;
                           short before = beforeIndex >= 0 && beforeIndex < parser.length ? parser.weights[beforeIndex] : (short) 0;
                           if (before != tokens.digitZero.weight && before != tokens.digitOptional.weight) {
                              this.ensureCapacity(1);
                              this.chars[this.length++] = '\u0012';
                              int currentIndex = parser.pos - 1;
                              char ch = currentIndex >= 0 && currentIndex < parser.length ? parser.chars[currentIndex] : '\0';
                              this.ensureCapacity(1);
                              this.chars[this.length++] = ch;
                              continue scan;
                           }

                           short after = parser.pos < parser.length ? parser.weights[parser.pos] : (short) 0;
                           if (after != tokens.digitZero.weight && after != tokens.digitOptional.weight) {
                              // trailing separators each divide the value by a thousand
                              while(true) {
                                 this.scale += 3;
                                 CharSymbol thousandsSeparator = info.m_ctThousandsSeparator;
                                 if (parser.weights[parser.pos] != thousandsSeparator.weight) {
                                    continue scan;
                                 }

                                 ++parser.pos;
                              }
                           }

                           this.digitGroups[0].thousands = true;
                           continue scan;
                        }
                     }

                     --parser.pos;
                     if (!numericMode) {
                        int tokenLength = 0;
                        if (parser.matchText(tokens.amPmLong.weights)) {
                           this.ensureCapacity(1);
                           this.chars[this.length++] = '\u000f';
                           tokenLength = -5;
                        } else if (parser.matchText(tokens.amPmShort.weights)) {
                           this.ensureCapacity(1);
                           this.chars[this.length++] = '\u0010';
                           tokenLength = -3;
                        } else if (parser.matchText(info.m_stAMPM.weights)) {
                           this.ensureCapacity(1);
                           this.chars[this.length++] = '\u0011';
                           tokenLength = -info.m_stAMPM.chars.length;
                        }

                        if (tokenLength != 0) {
                           this.ensureCapacity(1);
                           this.chars[this.length++] = (char) -tokenLength;

                           while(tokenLength < 0) {
                              int index = tokenLength++ + parser.pos;
                              char ch = index >= 0 && index < parser.length ? parser.chars[index] : '\0';
                              this.ensureCapacity(1);
                              this.chars[this.length++] = ch;
                           }

                           amPmSeen = true;
                           if (hourFlagPos >= 0) {
                              this.chars[hourFlagPos] = '\u0001';
                           }

                           this.hasTime = true;
                           if (this.formatType == 9 || this.formatType == 3) {
                              this.formatType = 4;
                           }

                           if (this.formatType != 4) {
                              break scan;
                           }
                           continue scan;
                        }

                        boolean timeContext = this.hasTime && parser.peekWeight() != info.m_ctDateSeparator.weight
                              || parser.peekWeight() == info.m_ctTimeSeparator.weight;

                        for (int tries = 0; tries < 2; ++tries) {
                           dateToken: {
                              if (timeContext) {
                                 if (parser.matchRun(tokens.hour)) {
                                    this.ensureCapacity(1);
                                    this.chars[this.length++] = '\f';
                                    char width = (char) (parser.matchLength >= 2 ? 2 : 1);
                                    this.ensureCapacity(1);
                                    this.chars[this.length++] = width;
                                    hourFlagPos = this.length;
                                    this.ensureCapacity(1);
                                    this.chars[this.length++] = (char) (amPmSeen ? 1 : 0);
                                 } else if (parser.matchRun(tokens.minute)) {
                                    this.ensureCapacity(1);
                                    this.chars[this.length++] = '\r';
                                    char width = (char) (parser.matchLength >= 2 ? 2 : 1);
                                    this.ensureCapacity(1);
                                    this.chars[this.length++] = width;
                                 } else {
                                    if (!parser.matchRun(tokens.second)) {
                                       break dateToken;
                                    }

                                    this.ensureCapacity(1);
                                    this.chars[this.length++] = '\u000e';
                                    char width = (char) (parser.matchLength >= 2 ? 2 : 1);
                                    this.ensureCapacity(1);
                                    this.chars[this.length++] = width;
                                    if ((parser.pos < parser.length ? parser.weights[parser.pos] : (short) 0)
                                          == info.m_ctDecimalSeparator.weight) {
                                       int nextIndex = parser.pos + 1;
                                       if ((nextIndex >= 0 && nextIndex < parser.length ? parser.weights[nextIndex] : (short) 0) == tokens.digitZero.weight) {
                                          ++parser.pos;
                                          if (!parser.matchRun(tokens.digitZero)) {
                                             break scan;
                                          }

                                          this.scale = parser.matchLength;
                                       }
                                    }
                                 }

                                 this.hasTime = true;
                                 if (this.formatType == 9 || this.formatType == 3) {
                                    this.formatType = 4;
                                 }

                                 if (this.formatType != 4) {
                                    break scan;
                                 }
                                 continue scan;
                              }

                              if (parser.matchRun(tokens.year)) {
                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = '\u000b';
                                 char width = (char) (parser.matchLength >= 3 ? 4 : 2);
                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = width;
                              } else if (parser.matchRun(tokens.month)) {
                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = '\t';
                                 char width = (char) (parser.matchLength >= 5 ? 5 : parser.matchLength);
                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = width;
                              } else if (parser.matchRun(tokens.day)) {
                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = '\n';
                                 char width = (char) (parser.matchLength >= 4 ? 4 : parser.matchLength);
                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = width;
                              } else if (tokens.era.ch != '\ufffd' && parser.matchRun(tokens.era)) {
                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = '\u001d';
                                 char width = (char) (parser.matchLength >= 3 ? 3 : parser.matchLength);
                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = width;
                              } else if (tokens.eraYear.ch != '\ufffd' && parser.matchRun(tokens.eraYear)) {
                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = '\u001e';
                                 char width = (char) (parser.matchLength >= 2 ? 2 : 1);
                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = width;
                              } else {
                                 if (tokens.altDay.ch == '\ufffd' || !parser.matchRun(tokens.altDay)) {
                                    break dateToken;
                                 }

                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = '\u001f';
                                 char width = (char) (parser.matchLength >= 4 ? 4 : 3);
                                 this.ensureCapacity(1);
                                 this.chars[this.length++] = width;
                              }

                              if (this.formatType == 9) {
                                 this.formatType = 3;
                              }

                              if (this.formatType != 3 && this.formatType != 4) {
                                 break scan;
                              }

                              this.hasDate = true;
                              continue scan;
                           }

                           timeContext = !timeContext;
                        }
                     } else if (parser.matchText(info.m_stCurrencySymbol.weights)) {
                        if (this.formatType != 9 && !this.hasDigits()) {
                           break scan;
                        }

                        this.formatType = 2;
                        this.ensureCapacity(1);
                        this.chars[this.length++] = '\u0005';
                        continue scan;
                     }

                     ++parser.pos;
                  }

                  if ((info.m_lcidFormat & 0xf0000000) != 1073741824) {
                     this.ensureCapacity(1);
                     this.chars[this.length++] = '\u0012';
                     if (weight == 40) {
                        this.hasParen = true;
                     }

                     int currentIndex = parser.pos - 1;
                     char ch = currentIndex >= 0 && currentIndex < parser.length ? parser.chars[currentIndex] : '\0';
                     this.ensureCapacity(1);
                     this.chars[this.length++] = ch;
                     continue scan;
                  }

                  break;
               }

               if ((this.formatType != 6 || this.digitGroups[2].count != 0) && (pass != 0 || this.hasDate || this.hasTime)) {
                  if (this.length == 0 && (this.hasCondition || this.hasColor)) {
                     this.formatType = 0;
                     this.ensureCapacity(1);
                     this.chars[this.length++] = '\0';
                  }

                  this.ensureCapacity(1);
                  this.chars[this.length++] = ' ';
                  if (this.formatType == 6 || this.formatType == 7) {
                     this.scale = 0;
                  }

                  if (weight == tokens.sectionSeparator.weight) {
                     --parser.pos;
                  }

                  parsed = true;
               }
            }
            break;
         }
      }

      return parsed;
   }

   void roundValue(Group group, CellValue cell) {
      double value = cell.number;
      if (value != 0.0) {
         DoubleFormatter formatter = group.formatD2D;
         int magnitude = this.scale;
         int digitCount;
         switch(this.formatType) {
         case 0:
            digitCount = 15;
            magnitude = DecimalMath.decimalExponent(value < 0.0 ? -value : value);
            break;
         case 1:
         case 2:
         case 5:
            digitCount = this.digitGroups[1].count;
            break;
         case 6: {
            formatter.computeScale(value, this.digitGroups[0].count, this.digitGroups[2].count, this.precision);
            double fraction = formatter.intPart + formatter.mantissa / formatter.scale;
            if (formatter.negative) {
               fraction = -fraction;
            }
            cell.number = fraction;
            return;
         }
         case 7:
            digitCount = this.digitGroups[0].count + this.digitGroups[1].count;
            magnitude = DecimalMath.decimalExponent(value < 0.0 ? -value : value);
            break;
         default:
            return;
         }

         cell.number = DecimalMath.round(value, digitCount - magnitude);
      }
   }

   void writePattern(Group group, BaseFormat target, BasicLocaleInfo info) {
      FormatParser parser = group.getStringParser(this);
      FormatTokens tokens = FormatTokens.forLocale(group, info);
      boolean slashDate = info.m_ctDateSeparator.weight == 47;
      int[] remaining = new int[3];
      int totalDigits = 0;

      for (int i = 0; i < 3; ++i) {
         totalDigits += remaining[i] = this.digitGroups[i].count;
      }

      if (this.hasColor) {
         CharSymbol open = tokens.openBracket;
         target.ensureCapacity(1);
         target.chars[target.length++] = open.ch;
         target.append(tokens.colorNames[this.colorIndex]);
         if (this.colorIndex == 8) {
            target.appendInt(this.colorDigit + 1);
         }

         CharSymbol close = tokens.closeBracket;
         target.ensureCapacity(1);
         target.chars[target.length++] = close.ch;
      }

      if (this.hasCondition) {
         CharSymbol open = tokens.openBracket;
         target.ensureCapacity(1);
         target.chars[target.length++] = open.ch;
         target.append(tokens.conditionOps[this.conditionType]);
         group.append(this.conditionValue, target, info.m_ctDecimalSeparator);
         CharSymbol close = tokens.closeBracket;
         target.ensureCapacity(1);
         target.chars[target.length++] = close.ch;
      }

      while(true) {
         short token = (short) (parser.pos < parser.length ? parser.chars[parser.pos++] : '\0');
         switch(token) {
         case 0:
            target.append(tokens.general);
            continue;
         case 1:
         case 2:
         case 3: {
            char groupIndex = parser.pos < parser.length ? parser.chars[parser.pos++] : '\0';
            boolean fixedDenominator = groupIndex == '\u0002' && this.precision != 0;
            if (!fixedDenominator) {
               CharSymbol placeholder = token == 2 ? tokens.digitOptional : token == 3 ? tokens.digitSpace : tokens.digitZero;
               target.ensureCapacity(1);
               target.chars[target.length++] = placeholder.ch;
            }

            if (remaining[groupIndex] == 0 && groupIndex == '\0') {
               ++groupIndex;
            }

            --remaining[groupIndex];
            if (fixedDenominator) {
               if (remaining[groupIndex] == 0) {
                  target.appendInt(this.precision);
               }
            } else if (this.digitGroups[groupIndex].thousands && remaining[groupIndex] != 0 && remaining[groupIndex] % 3 == 0) {
               CharSymbol thousandsSeparator = info.m_ctThousandsSeparator;
               target.ensureCapacity(1);
               target.chars[target.length++] = thousandsSeparator.ch;
            }

            if (--totalDigits == 0) {
               int scaleDigits = this.scale;
               if (this.formatType == 5) {
                  scaleDigits += 2;
               }

               for (; scaleDigits > 0; scaleDigits -= 3) {
                  CharSymbol thousandsSeparator = info.m_ctThousandsSeparator;
                  target.ensureCapacity(1);
                  target.chars[target.length++] = thousandsSeparator.ch;
               }
            }
            continue;
         }
         case 4: {
            CharSymbol decimalSeparator = info.m_ctDecimalSeparator;
            target.ensureCapacity(1);
            target.chars[target.length++] = decimalSeparator.ch;
            continue;
         }
         case 5: {
            if ((info.m_lcidFormat & 0xf0000000) == 1073741824) {
               CharSymbol quote = tokens.quote;
               target.ensureCapacity(1);
               target.chars[target.length++] = quote.ch;
            }

            target.append(info.m_stCurrencySymbol);
            if ((info.m_lcidFormat & 0xf0000000) != 1073741824) {
               continue;
            }

            CharSymbol quote = tokens.quote;
            target.ensureCapacity(1);
            target.chars[target.length++] = quote.ch;
            continue;
         }
         case 6: {
            short flags = (short) (parser.pos < parser.length ? parser.chars[parser.pos++] : '\0');
            char exponentChar = (flags & 1) != 0 ? Character.toLowerCase(tokens.exponent.ch) : tokens.exponent.ch;
            target.ensureCapacity(1);
            target.chars[target.length++] = exponentChar;
            int sign = (flags & 2) != 0 ? 43 : 45;
            target.ensureCapacity(1);
            target.chars[target.length++] = (char) sign;
            continue;
         }
         case 7: {
            CharSymbol percent = tokens.percent;
            target.ensureCapacity(1);
            target.chars[target.length++] = percent.ch;
            continue;
         }
         case 8: {
            slashDate = tokens.slash.weight == 47;
            CharSymbol slash = tokens.slash;
            target.ensureCapacity(1);
            target.chars[target.length++] = slash.ch;
            continue;
         }
         case 9:
         case 10:
         case 11:
         case 29:
         case 30:
         case 31:
            slashDate = false;
            break;
         case 12:
         case 13:
         case 26:
         case 27:
            break;
         case 14:
         case 28: {
            if (token == 28) {
               CharSymbol open = tokens.openBracket;
               target.ensureCapacity(1);
               target.chars[target.length++] = open.ch;
            }

            CharSymbol second = tokens.second;
            int count = parser.pos < parser.length ? (int) parser.chars[parser.pos++] : 0;
            target.ensureCapacity(count);

            while(count-- > 0) {
               target.chars[target.length++] = second.ch;
            }

            if (token == 28) {
               CharSymbol close = tokens.closeBracket;
               target.ensureCapacity(1);
               target.chars[target.length++] = close.ch;
            }

            if (this.scale != 0) {
               CharSymbol decimalSeparator = info.m_ctDecimalSeparator;
               target.ensureCapacity(1);
               target.chars[target.length++] = decimalSeparator.ch;
               CharSymbol zero = tokens.digitZero;
               int fractionDigits = this.scale;
               target.ensureCapacity(fractionDigits);

               while(fractionDigits-- > 0) {
                  target.chars[target.length++] = zero.ch;
               }
            }
            continue;
         }
         case 15:
         case 16:
         case 17: {
            int count = parser.pos < parser.length ? (int) parser.chars[parser.pos++] : 0;
            target.appendFrom(parser, count);
            continue;
         }
         case 18: {
            short escapedWeight = parser.pos < parser.length ? parser.weights[parser.pos++] : (short) 0;
            boolean escape = (info.m_lcidFormat & 0xf0000000) == 1073741824 || (info.m_lcidFormat & 0xf0000000) == 1610612736;
            if (!escape && (escapedWeight != 47 || slashDate)) {
               // characters that would otherwise be read as format tokens need the escape
               WeightTableBase weightTable = WeightTable.forLocale(group, info.m_lcidFormat);
               BaseFormat reserved = !this.hasDate && !this.hasTime ? tokens.numberChars : tokens.dateChars;

               for (int i = 0; i < reserved.length; ++i) {
                  if (weightTable.getParseWeight(reserved.chars[i]) == escapedWeight) {
                     escape = true;
                     break;
                  }
               }
            }

            if (escape) {
               CharSymbol userEscape = info.m_ctUserEscape;
               target.ensureCapacity(1);
               target.chars[target.length++] = userEscape.ch;
            }

            int index = parser.pos - 1;
            char ch = index >= 0 && index < parser.length ? parser.chars[index] : '\0';
            target.ensureCapacity(1);
            target.chars[target.length++] = ch;
            continue;
         }
         case 19: {
            CharSymbol openQuote = tokens.quote;
            target.ensureCapacity(1);
            target.chars[target.length++] = openQuote.ch;
            int count = parser.pos < parser.length ? (int) parser.chars[parser.pos++] : 0;
            target.appendFrom(parser, count);
            CharSymbol closeQuote = tokens.quote;
            target.ensureCapacity(1);
            target.chars[target.length++] = closeQuote.ch;
            continue;
         }
         case 20: {
            CharSymbol textMarker = tokens.textMarker;
            target.ensureCapacity(1);
            target.chars[target.length++] = textMarker.ch;
            continue;
         }
         case 21: {
            CharSymbol fill = tokens.fill;
            target.ensureCapacity(1);
            target.chars[target.length++] = fill.ch;
            char fillChar = parser.pos < parser.length ? parser.chars[parser.pos++] : '\0';
            target.ensureCapacity(1);
            target.chars[target.length++] = fillChar;
            continue;
         }
         case 22: {
            CharSymbol skip = tokens.skip;
            target.ensureCapacity(1);
            target.chars[target.length++] = skip.ch;
            char skipChar = parser.pos < parser.length ? parser.chars[parser.pos++] : '\0';
            target.ensureCapacity(1);
            target.chars[target.length++] = skipChar;
            continue;
         }
         case 23: {
            CharSymbol dateSeparator = info.m_ctDateSeparator;
            target.ensureCapacity(1);
            target.chars[target.length++] = dateSeparator.ch;
            continue;
         }
         case 24: {
            CharSymbol timeSeparator = info.m_ctTimeSeparator;
            target.ensureCapacity(1);
            target.chars[target.length++] = timeSeparator.ch;
            continue;
         }
         case 25: {
            CharSymbol open = tokens.openBracket;
            target.ensureCapacity(1);
            target.chars[target.length++] = open.ch;
            target.ensureCapacity(1);
            target.chars[target.length++] = '$';
            int count = parser.pos < parser.length ? (int) parser.chars[parser.pos++] : 0;
            target.appendFrom(parser, count);
            int localeId = (parser.pos < parser.length ? parser.chars[parser.pos++] : '\0')
                  | (parser.pos < parser.length ? parser.chars[parser.pos++] : '\0') << 16;
            if (localeId != 0) {
               target.ensureCapacity(1);
               target.chars[target.length++] = '-';
               target.appendHex(localeId);
            }

            CharSymbol close = tokens.closeBracket;
            target.ensureCapacity(1);
            target.chars[target.length++] = close.ch;
            continue;
         }
         default:
            group.release(parser);
            return;
         }

         boolean bracketed = false;
         char count = parser.pos < parser.length ? parser.chars[parser.pos++] : '\0';
         CharSymbol symbol = null;
         switch(token) {
         case 9:
            symbol = tokens.month;
            break;
         case 10:
            symbol = tokens.day;
            break;
         case 11:
            symbol = tokens.year;
            break;
         case 12:
            symbol = tokens.hour;
            ++parser.pos;
            break;
         case 27:
            bracketed = true;
            // falls through: elapsed minutes use the minute symbol
         case 13:
            symbol = tokens.minute;
            break;
         case 26:
            bracketed = true;
            symbol = tokens.hour;
            break;
         case 29:
            symbol = tokens.era;
            break;
         case 30:
            symbol = tokens.eraYear;
            break;
         case 31:
            symbol = tokens.altDay;
            break;
         default:
            break;
         }

         if (bracketed) {
            CharSymbol open = tokens.openBracket;
            target.ensureCapacity(1);
            target.chars[target.length++] = open.ch;
         }

         int repeat = count;
         target.ensureCapacity(repeat);

         while(repeat-- > 0) {
            target.chars[target.length++] = symbol.ch;
         }

         if (bracketed) {
            CharSymbol close = tokens.closeBracket;
            target.ensureCapacity(1);
            target.chars[target.length++] = close.ch;
         }
      }
   }
}
