/*
 * Turns a double into decimal text in two passes: generateDigits splits the value into a sign,
 * integer digits, fraction digits and an optional exponent, held in the fields, and writeTo
 * appends those parts to a BaseFormat. The two format methods run both passes in that order, so
 * writeTo always reflects the most recent generateDigits call and an instance holds one result at
 * a time. computeScale works on its own, splitting a value into intPart, a numerator in mantissa
 * and a denominator in scale.
 */
package com.zenvarix.util;

import com.f1j.math.DecimalMath;

public class DoubleFormatter implements ParseConstants {
   boolean negative;
   boolean expNegative;
   /**
    * Power of ten that intDigits is multiplied by while digits are built; afterwards it is 0 in
    * fixed form or the exponent's magnitude in exponential form, with the sign in expNegative.
    */
   int exponent;
   double intPart;
   double mantissa;
   double scale;
   BaseFormat intDigits = new BaseFormat();
   BaseFormat fracDigits = new BaseFormat();
   BaseFormat expDigits = new BaseFormat();

   /**
    * Appends the sign, then the integer digits or '0' when there are none, then charData.ch and
    * the fraction only when a fraction exists, then 'E', a sign and the exponent; every write is
    * preceded by ensureCapacity for its count.
    */
   public void writeTo(BaseFormat strbuf, CharSymbol charData) {
      char[] chars;
      int length;
      if(this.negative) {
         strbuf.ensureCapacity(1);
         strbuf.chars[strbuf.length++] = '-';
      }

      if(this.intDigits.length == 0) {
         strbuf.ensureCapacity(1);
         strbuf.chars[strbuf.length++] = '0';
      } else {
         chars = this.intDigits.chars;
         length = this.intDigits.length;
         strbuf.ensureCapacity(length);
         Obj.arraycopy(chars, 0, strbuf.chars, strbuf.length, length);
         strbuf.length += length;
      }

      if(this.fracDigits.length != 0) {
         strbuf.ensureCapacity(1);
         strbuf.chars[strbuf.length++] = charData.ch;
         chars = this.fracDigits.chars;
         length = this.fracDigits.length;
         strbuf.ensureCapacity(length);
         Obj.arraycopy(chars, 0, strbuf.chars, strbuf.length, length);
         strbuf.length += length;
      }

      int digit;
      if(this.expDigits.length != 0) {
         strbuf.ensureCapacity(1);
         strbuf.chars[strbuf.length++] = 'E';
         digit = this.expNegative?'-':'+';
         strbuf.ensureCapacity(1);
         strbuf.chars[strbuf.length++] = (char)digit;
         // A one-digit exponent gets a leading zero, so exponent 5 is written E+05.
         if(this.expDigits.length == 1) {
            strbuf.ensureCapacity(1);
            strbuf.chars[strbuf.length++] = '0';
         }

         chars = this.expDigits.chars;
         length = this.expDigits.length;
         strbuf.ensureCapacity(length);
         Obj.arraycopy(chars, 0, strbuf.chars, strbuf.length, length);
         strbuf.length += length;
      }

   }

   public void format(double value, int decimals, BaseFormat strbuf, CharSymbol charData) {
      // Width 20 keeps fixed form unless the value needs more than 21 integer digits or has its
      // first digit 19 or more places after the point; maxChars 0 is later raised to 1, giving one
      // leading digit in exponential form.
      this.generateDigits(value, decimals, 20, true, 0);
      this.writeTo(strbuf, charData);
   }

   public void format(double value, BaseFormat strbuf, CharSymbol charData) {
      this.generateDigits(value, 15, 20, true, 0);
      this.writeTo(strbuf, charData);
   }

   public void generateDigits(double value, int decimals, int columnWidth, boolean stripTrailingZeros, int maxChars) {
      if(decimals > 15) {
         decimals = 15;
      }

      // The buffers and exponent still hold the previous call's result, so they are reset first.
      this.exponent = 0;
      this.expNegative = false;
      this.intDigits.clear();
      this.fracDigits.clear();
      this.expDigits.clear();
      boolean defaultDecimals = columnWidth < 0?true:false;
      // Comparing with -0.0 keeps negative zero from showing a minus sign; the digits are then
      // built from the magnitude.
      this.negative = value < -0.0D;
      if(this.negative) {
         value = -value;
      }

      int digits;
      // Zero and NaN fail this test and leave intDigits empty for the switch below.
      if(value > 0.0D) {
         if(value >= Double.POSITIVE_INFINITY) {
            value = 1.7976931348623157E308D;
         }

         double scaledValue;
         // A negative columnWidth scales by the requested decimals while the result stays under
         // 1e15, and otherwise keeps 15 significant digits.
         if(defaultDecimals) {
            scaledValue = DecimalMath.scaleByPowerOfTen(value, decimals);
            if(scaledValue < 1.0E15D) {
               this.exponent = -decimals;
            } else {
               decimals = 15;
               digits = 15 - DecimalMath.decimalExponent(value);
               this.exponent -= digits;
               if(digits > 308) {
                  value = DecimalMath.scaleByPowerOfTen(value, digits - 308);
                  digits = 308;
               }

               scaledValue = DecimalMath.scaleByPowerOfTen(value, digits);
            }
         } else {
            digits = decimals - DecimalMath.decimalExponent(value);
            this.exponent -= digits;
            // A shift above 308 is split in two, pre-scaling value by the excess, because ten to a
            // power over 308 is beyond the double range.
            if(digits > 308) {
               value = DecimalMath.scaleByPowerOfTen(value, digits - 308);
               digits = 308;
            }

            scaledValue = DecimalMath.scaleByPowerOfTen(value, digits);
         }

         // Adding 0.5 before the long cast rounds the non-negative scaled value half up.
         this.intDigits.setLong((long)(scaledValue + 0.5D));
      }

      // An empty result never shows a minus sign; a non-negative columnWidth gets a single '0',
      // while a negative one leaves the digits empty and also empties a lone rounded '0'.
      switch(this.intDigits.length) {
      case 0:
         this.negative = false;
         if(!defaultDecimals) {
            this.intDigits.ensureCapacity(1);
            this.intDigits.chars[this.intDigits.length++] = '0';
         }
         break;
      case 1:
         if(defaultDecimals && this.intDigits.chars[0] == '0') {
            this.intDigits.length = 0;
            this.negative = false;
         }
      }

      // columnWidth 0 forces exponential form; a positive width switches to it when
      // intDigits.length + exponent, the count of integer digits, exceeds width + 1 or is at or
      // below -(width - 1).
      boolean exponential = columnWidth == 0?true:false;
      if(!exponential && columnWidth > 0) {
         digits = this.intDigits.length + this.exponent;
         if(digits > columnWidth + 1 || digits <= -(columnWidth - 1)) {
            exponential = true;
         }
      }

      if(exponential) {
         // Trailing zeros move into the exponent, keeping one digit: "1200" at exponent 3 becomes
         // "12" at exponent 5.
         while(this.intDigits.length > 1 && this.intDigits.chars[this.intDigits.length - 1] == '0') {
            --this.intDigits.length;
            ++this.exponent;
         }

         if(maxChars < 1) {
            maxChars = 1;
         }

         // Digits past maxChars become the fraction: "12345" at exponent 20 with maxChars 1 gives
         // "1" and "2345" at exponent 24, written 1.2345E+24.
         if(this.intDigits.length > maxChars) {
            this.exponent += this.intDigits.length - maxChars;
            this.fracDigits.copyFrom(this.intDigits, maxChars, 0, this.intDigits.length - maxChars);
            this.intDigits.length = maxChars;
         }

         if(this.expNegative = this.exponent < 0) {
            this.exponent = -this.exponent;
         }

         this.expDigits.setLong(this.exponent);
         // The fraction is cut to decimals digits without rounding.
         if(this.fracDigits.length > decimals) {
            this.fracDigits.length = decimals;
         }
      } else {
         if(this.exponent > 0) {
            digits = this.exponent;
            this.intDigits.ensureCapacity(digits);

            while(digits-- > 0) {
               this.intDigits.chars[this.intDigits.length++] = '0';
            }
         } else if(this.exponent < 0) {
            digits = -this.exponent;
            int count = digits;
            if(digits > this.intDigits.length) {
               count = this.intDigits.length;
            }

            this.fracDigits.copyFrom(this.intDigits, this.intDigits.length - count, 0, count);
            this.intDigits.length -= count;
            // When the shift is longer than intDigits, as "123" at exponent -5, all three digits
            // move and fill('0', 0, 2) is called for the two missing zeros.
            if(count < digits) {
               this.fracDigits.fill('0', 0, digits - count);
            }
         }

         this.exponent = 0;
      }

      // With every trailing zero gone the fraction can become empty, and writeTo then omits the
      // separator.
      if(stripTrailingZeros) {
         while(this.fracDigits.length > 0 && this.fracDigits.chars[this.fracDigits.length - 1] == '0') {
            --this.fracDigits.length;
         }
      }

   }

   /**
    * A nonzero scale fixes the denominator; scale 0 instead searches denominators below dscale,
    * which is ten to the power base.
    */
   void computeScale(double value, int e, int base, int scale) {
      boolean fractionMode = true;
      if(scale == 0) {
         fractionMode = false;
      }

      this.intPart = 0.0D;
      this.scale = fractionMode?(double)scale:1.0D;
      if(this.negative = value < 0.0D) {
         value = -value;
      }

      double dscale = fractionMode?this.scale:((base & -32) == 0?DecimalMath.POWERS_OF_TEN[base]:Math.pow(10.0D, (double)base));
      // ulp reduces to 1 / (2 * (dscale - 1)); for dscale 100 it is about 0.00505, so a value that
      // close below an integer rounds up to it and fpart becomes 0.
      double ulp = (1.0D - (dscale - 2.0D) / (dscale - 1.0D)) / 2.0D;
      double ipart = Math.floor(value + ulp);
      if(value < ipart) {
         value = ipart;
      }

      double fpart = value - ipart;
      // With e nonzero the whole part goes to intPart and value becomes only the fraction, so the
      // numerator below covers fpart alone.
      if(e != 0) {
         this.intPart = ipart;
         value = fpart;
      }

      if(fractionMode) {
         this.mantissa = Math.floor(fpart * this.scale + 0.5D);
      } else {
         if(fpart != 0.0D) {
            // search for the denominator that best approximates the fraction
            double minErr = Double.MAX_VALUE;
            // Starting just below 1/fpart, the first denominator with the smallest error wins,
            // stopping under 1e-14: for 2.5 with e 1 and dscale 10, denominator 1 errs by 0.5 and
            // 2 is exact, giving intPart 2, mantissa 1, scale 2.
            double denom = Math.floor(1.0D / fpart) - 1.0D;
            if(denom < 1.0D) {
               denom = 1.0D;
            }

            while(denom < dscale) {
               double m = Math.floor(fpart * denom + 0.5D);
               double err = Math.abs(m / denom - fpart);
               if(err < minErr) {
                  this.scale = denom;
                  minErr = err;
                  if(err < 1.0E-14D) {
                     break;
                  }
               }

               ++denom;
            }
         }

         this.mantissa = Math.floor(value * this.scale + 0.5D);
      }

      // A zero numerator resets the denominator to 1.
      if(this.mantissa == 0.0D) {
         this.scale = 1.0D;
      }

   }
}
