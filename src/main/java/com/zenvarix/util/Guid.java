/*
 * Holds a 16-byte identifier built from eleven integer parts or copied from a byte array, compares
 * by its bytes and prints as grouped hex; static setup collects the user name, local host text and
 * host hash.
 */
package com.zenvarix.util;

import com.f1j.cipher.Md5Digest;

import java.net.InetAddress;

public final class Guid extends Obj
{

  public byte bytes[];
  private static byte localInfoBytes[] = new byte[Md5Digest.paddedLength(44)];
  private static int hostHash;

  public Guid()
  {
    bytes = new byte[16];
  }

  /**
   * s0 fills bytes 0 to 3, and s1 and s2 fill two bytes each, lowest byte first; s3 to s10 keep
   * only their low byte.
   */
  public Guid(int s0, int s1, int s2, int s3, int s4, int s5, int s6, int s7, int s8, 
    int s9, int s10)
  {
    bytes = new byte[16];
    bytes[0] = (byte)s0;
    bytes[1] = (byte)(s0 >>> 8);
    bytes[2] = (byte)(s0 >>> 16);
    bytes[3] = (byte)(s0 >>> 24);
    bytes[4] = (byte)s1;
    bytes[5] = (byte)(s1 >>> 8);
    bytes[6] = (byte)s2;
    bytes[7] = (byte)(s2 >>> 8);
    bytes[8] = (byte)s3;
    bytes[9] = (byte)s4;
    bytes[10] = (byte)s5;
    bytes[11] = (byte)s6;
    bytes[12] = (byte)s7;
    bytes[13] = (byte)s8;
    bytes[14] = (byte)s9;
    bytes[15] = (byte)s10;
  }

  public Guid(byte b0[])
  {
    this(b0, 0);
  }

  public Guid(byte b0[], int pos)
  {
    bytes = new byte[16];
    System.arraycopy(b0, pos, bytes, 0, 16);
  }

  public boolean equals(Object rhs)
  {
    if(rhs instanceof Guid)
      return Obj.equals(bytes, ((Guid)rhs).bytes);
    else
      return super.equals(rhs);
  }

  public String toString()
  {
    BaseFormat buf = new BaseFormat();
    // The first group and the two 2-byte groups print highest byte first, undoing the
    // constructor's order, so s0 = 0x12345678 prints as 12345678; the last eight bytes follow in
    // order with no dash between them.
    int pos = 4;
    while(pos-- > 0) 
      buf.appendHex(bytes[pos] & 0xff, 2);
    buf.ensureCapacity(1);
    buf.chars[buf.length++] = '-';
    for(pos = 4; pos < 8; pos += 2)
    {
      buf.appendHex(bytes[pos + 1] & 0xff, 2);
      buf.appendHex(bytes[pos] & 0xff, 2);
      buf.ensureCapacity(1);
      buf.chars[buf.length++] = '-';
    }

    for(pos = 8; pos < 16; pos++)
      buf.appendHex(bytes[pos] & 0xff, 2);

    return buf.toString();
  }

  private static Md5Digest helper = new Md5Digest();

  // Fills the first 16 bytes with the user name and the next 16 with the local host text.
  static 
  {
    try
    {
      // Each char is cast to byte, keeping its low 8 bits; a missing property or a failed lookup
      // is caught and leaves its bytes, and hostHash, at zero.
      String s = System.getProperty("user.name");
      for(int i = 0; i < 16 && i < s.length(); i++)
        localInfoBytes[i] = (byte)s.charAt(i);

    }
    catch(Throwable t)
    {}
    try
    {
      InetAddress ia = InetAddress.getLocalHost();
      hostHash = ia.hashCode();
      String s = ia.toString();
      for(int i = 0; i < 16 && i < s.length(); i++)
        localInfoBytes[i + 16] = (byte)s.charAt(i);

    }
    catch(Throwable t) { }
  }
}
