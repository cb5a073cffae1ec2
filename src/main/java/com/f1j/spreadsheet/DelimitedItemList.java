/*
 * Keeps a list of strings in one char array, with items separated by a single delimiter char and
 * null standing for an empty list. Each operation finds items by scanning from the start and
 * replaces the array rather than editing it in place. A trailing delimiter with nothing after it
 * adds no item. Inserting an empty string into an empty list leaves a zero-length array, which
 * still counts as no items.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

class DelimitedItemList
  extends Obj {
  char[] chars;
  char delimiter;

  DelimitedItemList(char paramChar) {
    this.delimiter = paramChar;
  }

  DelimitedItemList(DelimitedItemList paramDelimitedItemList) {
    if (paramDelimitedItemList.chars != null) {
      this.chars = new char[paramDelimitedItemList.chars.length];
      // Deep copy, so edits to either list do not show in the other.
      System.arraycopy(paramDelimitedItemList.chars, 0, this.chars, 0, this.chars.length);
    }
    this.delimiter = paramDelimitedItemList.delimiter;
  }

  void append2(String paramString)
    throws F1Exception {
    insert(count(), paramString);
  }

  void clear2() {
    this.chars = null;
  }

  int count() {
    int i = 0;
    if (this.chars != null)
      for (int j = 0; j < this.chars.length;) {
        ++i;
        while ((j < this.chars.length) && (this.chars[(j++)] != this.delimiter));
      }
    return i;
  }

  void insert(int paramInt, String paramString)
    throws F1Exception {
    int i = count();
    if ((paramInt < 0) || (paramInt > i)) {
      throw new F1Exception((short) 2);
    }

    int j = (this.chars != null) ? this.chars.length : 0;
    // Offset where the new text goes: the start of item paramInt, or the end of the array when
    // appending.
    int k = (paramInt < i) ? itemStart(paramInt) : j;
    int l = paramString.length();
    // Grows by the text plus one delimiter, or by the text alone when the list was empty.
    char[] arrayOfChar = new char[j + l + ((i > 0) ? 1 : 0)];

    if (k > 0) {
      System.arraycopy(this.chars, 0, arrayOfChar, 0, k);
    }

    int i1 = k;
    // Appending puts the delimiter before the text; inserting before an item puts it after. "a;b"
    // with "x" inserted at 1 gives "a;x;b", and at 2 gives "a;b;x".
    if ((paramInt == i) && (i > 0)) {
      arrayOfChar[(i1++)] = this.delimiter;
    }

    paramString.getChars(0, l, arrayOfChar, i1);
    i1 += l;
    if (paramInt < i) {
      arrayOfChar[(i1++)] = this.delimiter;
    }

    if (j > k) {
      System.arraycopy(this.chars, k, arrayOfChar, i1, j - k);
    }

    setChars(arrayOfChar);
  }

  String itemAt(int paramInt)
    throws F1Exception {
    int i = itemStart(paramInt);
    int j = itemLength(i);
    return new String(this.chars, i, j);
  }

  int itemLength(int paramInt) {
    int i;
    for (i = paramInt; (i < this.chars.length) && (this.chars[i] != this.delimiter); ++i);
    return i - paramInt;
  }

  int itemStart(int paramInt)
    throws F1Exception {
    // Throws code 2 for an index past the last item or for an empty list. For "a;b", index 1 scans
    // past "a;" and returns 2.
    if (this.chars != null) {
      for (int i = 0; i < this.chars.length;) {
        if (paramInt-- == 0) {
          return i;
        }
        while ((i < this.chars.length) && (this.chars[(i++)] != this.delimiter));

        if ((paramInt == 0) && (i < this.chars.length)) {
          return i;
        }
      }
    }
    throw new F1Exception((short) 2);
  }

  void removeAt(int paramInt)
    throws F1Exception {
    int i = itemStart(paramInt);
    int j = i;

    // the last item also drops the delimiter in front of it
    if ((paramInt != 0) && (paramInt == count() - 1)) {
      --i;
    }
    while ((j < this.chars.length) && (this.chars[(j++)] != this.delimiter));
    char[] arrayOfChar = new char[this.chars.length - (j - i)];

    System.arraycopy(this.chars, 0, arrayOfChar, 0, i);
    System.arraycopy(this.chars, j, arrayOfChar, i, this.chars.length - j);

    setChars(arrayOfChar);
  }

  void replaceAt(int paramInt, String paramString)
    throws F1Exception {
    // Removing first makes a last item reinsert as an append, which restores its leading
    // delimiter.
    removeAt(paramInt);
    insert(paramInt, paramString);
  }

  void setChars(char[] paramArrayOfChar) {
    this.chars = paramArrayOfChar;
  }

  void setText(String paramString) {
    if ((paramString == null) || (paramString.length() == 0))
      clear2();
    else
      setChars(paramString.toCharArray());
  }

  String getText() {
    if (this.chars != null) {
      return new String(this.chars);
    }
    return "";
  }
}
