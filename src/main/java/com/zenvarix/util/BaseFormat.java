package com.zenvarix.util;

/**
 * A growable run of chars: the text buffer that formatting, parsing and the file formats share.
 * chars holds the text, length how much of it is used.
 */
public class BaseFormat extends Obj {
  public char[] chars;
  public int length;

  public BaseFormat() {
  }

  public BaseFormat(int capacity) {
    chars = new char[capacity];
  }

  public BaseFormat(String text) {
    setText(text);
  }

  public BaseFormat(char[] text, int offset, int count) {
    setText(text, offset, count);
  }

  public void setText(String text) {
  }

  public void setText(char[] text, int offset, int count) {
  }
}
