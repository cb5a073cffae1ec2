package com.zenvarix.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Converts text between Unicode and the bytes of a code page, through java.nio.charset. A
 * conversion into a null or too small byte array converts nothing: null gives the number of bytes
 * needed, and a too small array the negated number.
 */
public class TextConverter {
  /**
   * Null until init runs; a conversion before init throws NullPointerException.
   */
  private Charset charset;
  private CharsetEncoder encoder;

  public TextConverter() {
  }

  /** Sets the code page; one the JVM lacks converts as windows-1252. */
  public void init(short cp) {
    charset = charsetFor(cp);
    // REPLACE puts the charset's replacement bytes in place of a bad or unmappable character
    // instead of failing the conversion.
    encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
  }

  private static Charset charsetFor(short cp) {
    String name;
    switch (cp) {
    case Locale.eCodePageUTF16LE: name = "UTF-16LE"; break;
    case Locale.eCodePageUTF16BE: name = "UTF-16BE"; break;
    case Locale.eCodePageUTF8: name = "UTF-8"; break;
    case Locale.eCodePageWinThai: name = "x-windows-874"; break;
    case Locale.eCodePageWinJapanese: name = "windows-31j"; break;
    case Locale.eCodePageWinChineseSimplified: name = "GBK"; break;
    case Locale.eCodePageWinKorean: name = "x-windows-949"; break;
    case Locale.eCodePageWinChineseTraditional: name = "x-windows-950"; break;
    case Locale.eCodePageWinJohab: name = "x-Johab"; break;
    // Other numbers name the Windows charset directly: 1251 gives windows-1251. The mask reads a
    // negative short as unsigned.
    default: name = "windows-" + (cp & 0xffff); break;
    }
    try {
      return Charset.forName(name);
    } catch (Exception e) {
      return Charset.forName("windows-1252");
    }
  }

  /** Starts a new conversion of count chars of text from offset into dst. */
  public int fromUnicode(byte[] dst, BaseFormat text, int offset, int count) {
    encoder.reset();
    return continueFromUnicode(dst, text, offset, count);
  }

  /** Converts count chars of text from offset into dst, going on from the previous conversion. */
  public int continueFromUnicode(byte[] dst, BaseFormat text, int offset, int count) {
    ByteBuffer bytes;
    try {
      bytes = encoder.encode(CharBuffer.wrap(text.chars, offset, count));
    } catch (java.nio.charset.CharacterCodingException e) {
      // A failed encode reports 0 bytes, the same as empty input.
      return 0;
    }
    // All count chars are encoded before dst is looked at, so a null dst still costs a full
    // encode.
    int n = bytes.remaining();
    if (dst == null) {
      return n;
    }
    if (dst.length < n) {
      // 5 bytes needed with a 3-byte dst gives -5, and dst is left untouched.
      return -n;
    }
    // Only the first n bytes of dst are written; the bytes after them keep their old values.
    bytes.get(dst, 0, n);
    return n;
  }

  /** Replaces the text of dst with count bytes of src from offset; gives the number of chars. */
  public int toUnicode(BaseFormat dst, byte[] src, int offset, int count) {
    // A new decoder on each call, so no state carries over from one decode to the next.
    CharsetDecoder decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    CharBuffer chars;
    try {
      chars = decoder.decode(ByteBuffer.wrap(src, offset, count));
    } catch (java.nio.charset.CharacterCodingException e) {
      // A failed decode leaves dst empty and returns 0.
      chars = CharBuffer.allocate(0);
    }
    int n = chars.remaining();
    // dst's old text is replaced, not appended to.
    dst.length = 0;
    dst.ensureCapacity(n);
    chars.get(dst.chars, 0, n);
    dst.length = n;
    return n;
  }
}
