/*
 * Transforms bytes in place by XOR with a repeating key and a 3-bit rotation, and encrypt and
 * decrypt undo each other. position counts the bytes processed and picks each key byte. advance
 * moves position forward, and finish sets it outright.
 */
package com.f1j.cipher;

import com.zenvarix.util.Obj;

public class RotXorCipher extends Obj implements DataSink {
   private int position;
   private byte[] key;
   private int keyLength;

   public RotXorCipher(byte[] key, int length) {
      this.fill(key, length);
   }

   public void advance(int count) {
      this.position += count;
   }

   public void decrypt(byte[] data, int start, int end) {
      int index = start;

      while(true) {
         if (index >= end) {
            return;
         }

         // XOR with the key byte, then rotate left by 3 bits
         int value = (data[index] ^ this.key[this.position++ % this.keyLength]) & 255;
         // The mask to 0..255 above stops sign extension from entering through >>> 5. Example:
         // 0x81 << 3 is 0x408, OR 0x04 gives 0x40C, and the byte cast keeps 0x0C.
         data[index++] = (byte)((value << 3) | (value >>> 5));
      }
   }

   public void encrypt(byte[] data, int start, int end) {
      int index = start;

      while(true) {
         if (index >= end) {
            return;
         }

         // rotate right by 3 bits, then XOR with the key byte
         int value = data[index] & 255;
         // value is masked first so >>> 3 shifts in zeros, and bits pushed past bit 7 are dropped
         // by the byte cast below.
         int rotated = (value << 5) | (value >>> 3);
         data[index++] = (byte)(rotated ^ this.key[this.position++ % this.keyLength]);
      }
   }

   /**
    * Stores the array reference itself. length sets the key cycle and must be positive, because
    * position is taken modulo it.
    */
   public void fill(byte[] key, int length) {
      this.key = key;
      this.keyLength = length;
      this.position = 0;
   }

   public void finish(int position) {
      this.position = position;
   }
}
