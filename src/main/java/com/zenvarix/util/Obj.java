/*
 * Static helpers for the package: growing, copying, cloning and comparing byte, boolean, char and
 * int arrays, little-endian 16-bit reads and writes, case-insensitive wildcard matching over
 * FormatParser positions, reflective creation of classes named in Mapper.m_strMap, parsing of the
 * java.version property, and F1Exception throwers with fixed codes. All trace output goes through
 * one shared PrintStream, which defaults to System.out on first use and can be replaced with
 * setPrintStream. The instance methods give defaults: compare and equals build on each other,
 * while copy, clone, clear and shrink do nothing or return null. The static initializer runs a
 * trial-expiry check when the class is first initialized.
 */
package com.zenvarix.util;

import com.f1j.paint.FontSpec;

import java.awt.Toolkit;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Date;

public class Obj {
  public static final String emptyString = "";
  private static final boolean trace = false;
  private static final boolean debug = false;
  private static final boolean olap = false;
  private static final boolean windowsWFC = false;
  private static final boolean timer = false;
  private static final boolean bidi = false;
  /**
   * Stays null until the first trace or getPrintStream call sets it to System.out; setPrintStream
   * may put null back, and the next write then falls back to System.out again.
   */
  private static PrintStream printStream = null;

  public static final FontSpec statusFont = new FontSpec("SansSerif", 200, false, false);

  public static final int majorVersion = 9;
  public static final int minorVersion = 0;
  public static final int microVersion = 1;
  public static final int build = 45;
  public static final boolean beta = false;
  public static final boolean backgroundPaint = false;
  public static final boolean useBackgroundThread = true;

  public static final boolean isOLAP() { return olap; }
  public static final boolean isWFC() { return windowsWFC; }
  public static final boolean isDebug() { return debug; }
  public static final boolean isTrace() { return trace; }
  public static final boolean isTimer() { return timer; }
  public static final boolean isBidi() { return bidi; }
  /**
   * Reads the same flag that the static initializer at the end of the class checks before
   * computing the days left.
   */
  public static final boolean isTrial() { return TrialState.trial; }
  
  public void clear() {};
  public void shrink() {};

  public final static BaseFormat emptyCharBuffer = new BaseFormat();

  public static int SCREEN_XPI = 96;           // Logical X pixels/inch
  public static int SCREEN_YPI = 96;

  //...Generic definitions
  public static final char SLASH = '/';           // Forward slash character
  public static final char BACKSLASH = '\\';      // Backslash character

  //...Cursor identifiers
  public static final short NO_CURSOR = -1;
  public static final short DEFAULT_CURSOR = 0;   /* Default cursor                   */
  public static final short N_CURSOR = 1;         /* Arrow pointing north             */
  public static final short NE_CURSOR = 2;        /* Arrow pointing northeast         */
  public static final short E_CURSOR = 3;         /* Arrow pointing east              */
  public static final short SE_CURSOR = 4;        /* Arrow pointing southeast         */
  public static final short S_CURSOR = 5;         /* Arrow pointing south             */
  public static final short SW_CURSOR = 6;        /* Arrow pointing southwest         */
  public static final short W_CURSOR = 7;         /* Arrow pointing west              */
  public static final short NW_CURSOR = 8;        /* Arrow pointing northwest         */
  public static final short CROSSHAIR_CURSOR = 9; /* Crosshair                        */
  public static final short VERTICAL_RESIZE_CURSOR = 10;
  public static final short HORIZONTAL_RESIZE_CURSOR = 11;
  public static final short HAND_CURSOR = 12;     /* Hand                             */
  public static final short MOVE_CURSOR = 13;     /* Move handles                     */
  public static final short SCROLL_UP_CURSOR = 14; /* AutoScrolling Up                */
  public static final short SCROLL_DOWN_CURSOR = 15; /* AutoScrolling Down            */
  public static final short SCROLL_LEFT_CURSOR = 16; /* AutoScrolling Left          */
  public static final short SCROLL_RIGHT_CURSOR = 17; /* AutoScrolling Right        */
  public static final short SCROLL_STAT_CURSOR =18; /* AutoScrolling Static          */
  public static final short SCROLL_HSTAT_CURSOR= 19; /* AutoScrolling HStatic        */
  public static final short SCROLL_VSTAT_CURSOR= 20; /* AutoScrolling VStatic       */
  public static final short ARROW_CURSOR = 21;
  public static final short IBEAM_CURSOR = 22;    /* Text I-Beam cursor               */
  public static final short HOURGLASS_CURSOR = 23;
  public static final short ARROW_AND_QUESTION_CURSOR = 24;
  public static final short NO_DROP_CURSOR = 25;
  public static final short ARROW_AND_HOURGLASS_CURSOR = 26;
  public static final short ICON_CURSOR = 27;
  public static final short SIZE_ALL_CURSOR = 28;
  public static final short CUSTOM_CURSOR = 99;

  public static void assert_(boolean assertion) {}
  public static void assert_(boolean assertion, String message) {}

  public static void beep() {
    Toolkit.getDefaultToolkit().beep();
  }

  /**
   * Returns the array unchanged when it already has at least minsize slots; otherwise it allocates
   * olength + increment slots and copies the old entries into the front. A null array counts as
   * length 0 and is never copied. Example: length 4, minsize 5 and increment 8 give a 12-slot
   * array with entries 0 to 3 kept and the rest null.
   */
  public static Object[] checkSize(Class objectClass, Object[] array, int minsize, int increment) {
    //... Grow array to accommodate minimal size requirement.
    //    Allocate "increment" more entries if needed.
    int olength = (array == null) ? 0 : array.length;
    if (minsize > olength) {
      // Array.newInstance gives the new array the runtime component type objectClass, so a caller
      // can cast the result to a typed array such as String[].
      Object[] newArray = (Object[])Array.newInstance(objectClass, olength + increment);
      if (olength > 0) { // copy old array contents
        System.arraycopy(array, 0, newArray, 0, olength);
      }
      array = newArray;
    }
    return array;
  }

  public Obj clone(CopyInfo copyInfo) throws F1Exception {
    return null;
  }

  public static final byte[] clone(byte[] array) {
    if (array == null) {
      return null;
    } else {
      return clone(array, array.length);
    }
  }

  /**
   * Copies only the first length bytes, so a shorter length truncates. A length beyond the array
   * makes System.arraycopy throw IndexOutOfBoundsException, and a null array throws here, unlike
   * the one-argument form.
   */
  public static final byte[] clone(byte[] array, int length) {
    byte[] result = new byte[length];
    System.arraycopy(array, 0, result, 0, length);
    return result;
  }

  public static final boolean[] clone(boolean[] array) {
    if (array == null) {
      return null;
    } else {
      int length = array.length;
      boolean[] result = new boolean[length];
      System.arraycopy(array, 0, result, 0, length);
      return result;
    }
  }

  /**
   * Each default compare delegates to the other overload, so a subclass overrides at least one of
   * them to get a result.
   */
  public int compare(Obj other) {
    return compare(other, null);
  }

  public int compare(Obj other, CopyInfo copyInfo) {
    return compare(other);
  }

  public void copy(Obj other, CopyInfo copyInfo) throws F1Exception {}

  public static void deleteFile(String filename) {
    new File(filename).delete();
  }

  /**
   * Compares the first len1 chars of chars1 with the first len2 of chars2, in order. At the first
   * mismatch it returns the difference of the two chars. When one prefix ends first it returns 1
   * if chars1 is the longer one and -1 if chars2 is, and equal prefixes give 0. Example: "abc"
   * against "abd" gives 'c' - 'd' = -1, and "abc" against "ab" gives 1.
   */
  public static int directCompare(char[] chars1, int len1, char[] chars2, int len2) {
    int i;
    for (i = 0; i != len1; i++) {
      if (i == len2) { return 1; }
      if (chars1[i] != chars2[i]) { return chars1[i] - chars2[i]; }
    }
    return (i == len2) ? 0 : -1;
  }

  public static void dumpTimerTicks() {}

  public boolean equals(Obj other) {
    if (compare(other) != 0) {
      return false;
    } else {
      return true;
    }
  }

  public boolean equals(Obj other, CopyInfo copyInfo) {
    if (compare(other, copyInfo) != 0) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Two nulls are equal and one null is not. Otherwise the lengths must match, and elements are
   * checked from the last index down, stopping at the first difference; the boolean[] overload
   * below keeps the same rules.
   */
  public static final boolean equals(byte[] array1, byte[] array2) {
    if (array1 == null) {
      if (array2 == null) {
        return true;
      } else {
        return false;
      }
    } else if (array2 == null || array1.length != array2.length) {
      return false;
    } else {
      int i = array1.length;
      while (i-- > 0) {
        if (array1[i] != array2[i]) {
          return false;
        }
      }
      return true;
    }
  }

  public static final boolean equals(boolean[] array1, boolean[] array2) {
    if (array1 == null) {
      if (array2 == null) {
        return true;
      } else {
        return false;
      }
    } else if (array2 == null || array1.length != array2.length) {
      return false;
    } else {
      int i = array1.length;
      while (i-- > 0) {
        if (array1[i] != array2[i]) {
          return false;
        }
      }
      return true;
    }
  }

  public static final int getHScrollHeight() { return 16; }

  public static final int getHScrollWidth() { return 16; }

  public boolean isEmpty() { return false; }

  public static final int getVScrollWidth() { return 16; }

  /**
   * classId indexes Mapper.m_strMap, whose entry is the class name passed to Class.forName; a
   * negative or too large id throws ArrayIndexOutOfBoundsException before any loading.
   */
  public static Class getMapperClass(short classId) throws ClassNotFoundException {
    return Class.forName(Mapper.m_strMap[classId]);
  }

  /**
   * Builds the instance through the class's no-argument constructor; every failure, including the
   * id lookup, propagates to the caller.
   */
  public static Object getMapperInstance(short classId) throws Throwable {
    return Class.forName(Mapper.m_strMap[classId]).newInstance();
  }

  /**
   * Parameter types are the runtime classes of the arguments, and getConstructor matches declared
   * types exactly. A constructor declared with a supertype, an interface or a primitive (int for
   * an Integer argument, say) is not found and NoSuchMethodException is thrown. A null argument
   * throws NullPointerException at getClass.
   */
  public static Object getMapperInstance(short classId, Object[] parameters) throws Throwable {
    int length = parameters.length;
    Class[] types = new Class[length];
    for (int i = 0; i < length; i++) {
      types[i] = parameters[i].getClass();
    }
    Class mapperClass = Class.forName(Mapper.m_strMap[classId]);
    Constructor constructor = mapperClass.getConstructor(types);
    return constructor.newInstance(parameters);
  }

  public static final PrintStream getPrintStream() {
    if (printStream == null) {
      printStream = System.out;
    }
    return printStream;
  }

  /**
   * Wall-clock milliseconds, so differences between two ticks can jump if the system clock is
   * changed in between.
   */
  public static final long getTickCount() {
    return System.currentTimeMillis();
  }

  /**
   * Filled on the first getVersionNumbers call and then returned as is, so every caller gets this
   * same array and a write into it changes what later calls see.
   */
  private static int[] m_iVerArray = null;
  /**
   * Splits java.version at dots into three ints, taking the first run of digits in each piece (0
   * when there is none). Examples: "1.8.0_292" gives [1, 8, 0], "17.0.2" gives [17, 0, 2] and "11"
   * gives [11, 0, 0].
   */
  public static int[] getVersionNumbers() {
    if (m_iVerArray == null) {
      int n = 0;
      String strVer = System.getProperty("java.version");
      m_iVerArray = new int[3];
      m_iVerArray[0] = 0;
      m_iVerArray[1] = 0;
      m_iVerArray[2] = 0;
      int nFirst = -1;
      StringBuffer strBuBuffer = new StringBuffer();

      // Pieces before a dot are taken while fewer than three slots are filled; n is the next slot
      // to fill.
      while ((nFirst = strVer.indexOf('.')) != -1 && n < 3) {
        String subStr = strVer.substring(0, nFirst);
        for (int i=0; i<subStr.length(); i++) {
          if (Character.isDigit(subStr.charAt(i))) {
            strBuBuffer.append(subStr.charAt(i));
          } else {
            if (strBuBuffer.length() > 0)
              break;
          }
        }
        // A run of digits too long for an int makes parseInt throw, and the slot is then left at
        // 0.
        try {
          if (strBuBuffer.length() > 0) {
            m_iVerArray[n] = Integer.parseInt(new String(strBuBuffer));
          } else {
            m_iVerArray[n] = 0;
          }
        } catch (Exception e) {
          m_iVerArray[n] = 0;
        }
        // The digit buffer is cleared so each piece starts empty.
        strBuBuffer.setLength(0);
        n++;
        strVer = strVer.substring(nFirst + 1);
      }

      // With fewer than two dots the remaining text goes into slot n, and strVer is then emptied
      // so the next block does not parse it a second time.
      if (n < 2 && strVer.length() > 0) {
        int i = 0;
        for (i=0; i<strVer.length(); i++) {
          if (Character.isDigit(strVer.charAt(i))) {
            strBuBuffer.append(strVer.charAt(i));
          } else {
            if (strBuBuffer.length() > 0)
              break;
          }
        }
        try {
          if (strBuBuffer.length() > 0) {
            m_iVerArray[n] = Integer.parseInt(new String(strBuBuffer));
          } else {
            m_iVerArray[n] = 0;
          }
        } catch (Exception e) {
          m_iVerArray[n] = 0;
        }
        strVer = "";
      }
      // With exactly two dots the trailing text, such as "0_292", fills slot 2; with three or more
      // the loop has already filled every slot and the rest is ignored.
      if(n < 3 && strVer.length() > 0)
      {
        int i = 0;
        for (i=0; i<strVer.length(); i++) {
          if (Character.isDigit(strVer.charAt(i))) {
            strBuBuffer.append(strVer.charAt(i));
          } else {
            if (strBuBuffer.length() > 0)
              break;
          }
        }
        try {
          if (strBuBuffer.length() > 0) {
            m_iVerArray[n] = Integer.parseInt(new String(strBuBuffer));
          } else {
            m_iVerArray[n] = 0;
          }
        } catch (Exception e) {
          m_iVerArray[n] = 0;
        }
      }
    }
    return m_iVerArray;
  }

  /**
   * Reads a little-endian 16-bit value: the byte at offset is the low half and the next byte the
   * high half. The shift sign-extends the high byte, and the char cast keeps only the low 16 bits,
   * so the result always lies in 0..65535. Bytes 0x01 and 0xFF give 0xFF01, which is 65281.
   */
  public static final int getWord(byte[] array, int offset) {
    return (char)((0xFF & array[offset])
               | (array[offset + 1] << 8));
  }

  public static boolean isJava1dot3orBetter() {
    int verArray[] = Obj.getVersionNumbers();
    // True for [1, 3, 1] and later 1.x, and for 9 and later, whose first number is the major version.
    if (verArray[0] > 1 || (verArray[0] > 0 && verArray[1] > 2)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * True for [1, 2, x] and any later 1.x, and for any first number above 1, as parsed by
   * getVersionNumbers.
   */
  public static boolean isJava2orBetter() {
    int verArray[] = Obj.getVersionNumbers();
    if (verArray[0] > 1 || (verArray[0] > 0 && verArray[1] > 1)) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean isPathSeparator(char chTest) {
    if (chTest == SLASH || chTest == BACKSLASH || chTest == ':') {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Fills array[offset] through array[offset + length - 1] from the highest index down. A length
   * of zero or less writes nothing. A range past the array end throws on the very first write, so
   * no byte is changed.
   */
  public static final void memset(byte[] array, int offset, int length, byte value) {
    while (length-- > 0) {
      array[offset + length] = value;
    }
  }

  /**
   * Same as memset with the value 0.
   */
  public static final void memzero(byte[] array, int offset, int length) {
    while (length-- > 0) {
      array[offset + length] = 0;
    }
  }

  public static final int min(int value1, int value2) {
    return (value1 < value2) ? value1 : value2;
  }

  /**
   * The inverse of getWord: the low byte goes first and the high byte second, and bits above 16
   * are dropped, so 0x12345 stores 0x45 and then 0x23.
   */
  public static void putWord(byte[] array, int offset, int value) {
    array[offset    ] = (byte)value;
    array[offset + 1] = (byte)(value >> 8);
  }

  /**
   * Returns a new array of the given length holding the first min(length, old length) values;
   * slots past the old length are zero. Example: [1, 2, 3] to length 5 gives [1, 2, 3, 0, 0], and
   * to length 2 gives [1, 2].
   */
  public static final int[] realloc(int[] vector, int length) {
    int[] newVector = new int[length];
    System.arraycopy(vector, 0, newVector, 0, (length < vector.length) ? length : vector.length);
    return newVector;
  }

  public static void setPrintStream(PrintStream stream) {
    printStream = stream;
  }

  public static void startTimer(String s) {}

  /**
   * Matches the pattern at p1's position against the text at p2's position, ignoring case, with
   * '?' standing for any single char and '*' for any run of chars. A position past length or a 0
   * char marks the end on either side. On success both positions are left where matching stopped;
   * on failure both go back to their starting values, which lets the '*' branch retry from each
   * text position.
   */
  public static boolean strMatch(FormatParser p1, FormatParser p2) {
    int sp1 = p1.pos, sp2 = p2.pos;
    char c1;
    char c2;
    while (true) {
      c1 = Character.toUpperCase((p1.pos < p1.length) ? p1.chars[p1.pos++] : '\0');
      c2 = Character.toUpperCase((p2.pos < p2.length) ? p2.chars[p2.pos++] : '\0');
      // '?' takes any text char and fails only when the text has already ended.
      if (c1 == '?') {
        if (c2 == 0) {
          break;
        }
      } else if (c1 == '*') {
        if (p1.pos >= p1.length || p1.chars[p1.pos] == 0) {
          return true;
        }
        if (c2 != 0) {
          p2.pos--;
        }
        while (p2.pos < p2.length) {
          if (strMatch(p1, p2))
            return true;
          p2.pos++;
        }
        break;
      } else if (c1 == c2) {
        // Both sides ending together is a full match.
        if (c1 == 0) {
          return true;
        }
      } else {
        break;
      }
    }
    // match failed
    p1.pos = sp1;
    p2.pos = sp2;
    return false;
  }

  /**
   * Each thrower raises F1Exception with the fixed code shown and never returns normally.
   */
  public static void throwF1BadArgument() throws F1Exception {
    throw new F1Exception((short) 2);
  }

  public static void throwF1BadFormula() throws F1Exception {
    throw new F1Exception((short) 4);
  }

  public static void throwF1Exception(short num) throws F1Exception {
    throw new F1Exception(num);
  }

  public static void throwF1General() throws F1Exception {
    throw new F1Exception((short) 1);
  }

  public static void throwF1InvalidObjectType() throws F1Exception {
    throw new F1Exception((short) 37);
  }

  /**
   * The boolean and short return types let a call stand in a return statement of a method that
   * must yield a value, though no value is ever produced.
   */
  public static boolean throwF1InvalidObjectTypeBool() throws F1Exception {
    throw new F1Exception((short) 37);
  }

  public static short throwF1InvalidObjectTypeInt() throws F1Exception {
    throw new F1Exception((short) 37);
  }

  public static void throwF1InvalidSelection() throws F1Exception {
    throw new F1Exception((short) 35);
  }

  public static void trace(double x) {
    trace(String.valueOf(x));
  }

  public static void trace(int x) {
    trace(String.valueOf(x));
  }

  /**
   * Appends the current thread name and the time in milliseconds, then prints to the shared
   * stream. Any Throwable while building that suffix is appended as " e=" plus its text instead.
   */
  public static void trace(String msg) {
    try {
      msg += " " + Thread.currentThread().getName() + " " + System.currentTimeMillis();
    } catch (Throwable t) {
      msg += " e=" + t;
    }
    if (printStream == null) {
      printStream = System.out;
    }
    printStream.println(msg);
  }

  public static long[] m_timerTickStarts  = null;
  public static long[] m_timerTickEnds    = null;
  public static String[] m_timerStrings   = null;
  public static int m_nTimerTicks         = 0;

  public static void traceSimple(String msg) {
    if (printStream == null) {
      printStream = System.out;
    }
    printStream.println(msg);
  }

  public static void traceSimpleIndent(String msg) {
    if (printStream == null) {
      printStream = System.out;
    }
    printStream.println("\t" + msg);
  }

  public static void verify(boolean assertion) {}
                                                                                                   
  public static final void dumpStack() {}

  public static void addTimerTick(String msg) {}

  /**
   * Copies one element at a time and handles overlap within a single array: when the source starts
   * at or after the destination it copies forward, otherwise backward, so each element is read
   * before it is overwritten. Example: in one array, srcPos 0, dstPos 2 and length 3 copy index 2
   * to 4, then 1 to 3, then 0 to 2.
   */
  public static final void arraycopy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
    if (src == dst && srcPos >= dstPos) {
      for (int i = 0; i < length; i++) {
        dst[dstPos + i] = src[srcPos + i];
      }
    } else {
      while (length > 0) {
        length--;
        dst[dstPos + length] = src[srcPos + length];
      }
    }
  }

  /**
   * Same overlap handling as the byte overload, for char arrays.
   */
  public static final void arraycopy(char[] src, int srcPos, char[] dst, int dstPos, int length) {
    if (src == dst && srcPos >= dstPos) {
      for (int i = 0; i < length; i++) {
        dst[dstPos + i] = src[srcPos + i];
      }
    } else {
      while (length > 0) {
        length--;
        dst[dstPos + length] = src[srcPos + length];
      }
    }
  }

  static {
    // In trial builds the days left until TrialState.timeout are the millisecond gap divided by
    // 86,400,000.
    if (TrialState.trial) {
      long now = System.currentTimeMillis();
      double daysLeft = (TrialState.timeout - now) / (24 * 60 * 60 * 1000.0d);
      // A timeout more than 37 days ahead is moved to now and counted as 0 days, so the checks
      // below treat it as expired. Example: 3.5 days left prints the notice only, while 40 days
      // left prints the notice and then throws.
      if (daysLeft > 37) {
        TrialState.timeout = now;
        daysLeft = 0;
      }
      if (isTrace()) trace("daysLeft=" + daysLeft);
      Date dateTimeout = new Date(TrialState.timeout);
      // Seven days or fewer prints an expiry notice on System.out.
      if (daysLeft <= 7) {
        System.out.println("\n\nThis is a trial version of Formula One which will expire\non or about " + dateTimeout.toString() + "\n\nTo inquire about purchasing a license, please\ncontact Sample Vendor Inc. at:\n\n    " + "Sample Vendor Inc.\n    100 Example Street, Suite 1\n    Springfield, ZZ 00000\n    555-0100 or 555-0101\n    Fax: 555-0102\n    www.vendor.example\n    sales@vendor.example\n");
      }
      // At zero or below the initializer throws an Error, so Obj fails to initialize and later
      // uses of the class fail too.
      if (daysLeft <= 0) {
        throw new Error("\n\nThis trial version of Formula One has timed out.\n\n");
      }
    }
  }
}
