/*
 * Generates an RC4 keystream and XORs it into byte ranges in place. fill runs the key schedule
 * that the other methods depend on. The permutation and the indices i and j carry over between
 * calls, so a stream can be processed in pieces.
 */
package com.f1j.cipher;

import com.zenvarix.util.Obj;

public class Rc4Cipher extends Obj implements DataSink {
   private byte[] sbox = new byte[256];
   private int i;
   private int j;

   /**
    * Steps the generator count times without touching any data, which discards count keystream
    * bytes.
    */
   public void advance(int count) {
      for(int n = 0; n < count; ++n) {
         this.i = this.i + 1 & 255;
         this.j = this.j + this.sbox[this.i] & 255;
         byte tmp = this.sbox[this.i];
         this.sbox[this.i] = this.sbox[this.j];
         this.sbox[this.j] = tmp;
      }

   }

   /**
    * XOR with the keystream undoes itself, so encryption is the same operation as decryption.
    */
   public void encrypt(byte[] data, int start, int end) {
      this.decrypt(data, start, end);
   }

   public void decrypt(byte[] data, int start, int end) {
      for(int index = start; index < end; ++index) {
         this.i = this.i + 1 & 255;
         this.j = this.j + this.sbox[this.i] & 255;
         byte tmp = this.sbox[this.i];
         this.sbox[this.i] = this.sbox[this.j];
         this.sbox[this.j] = tmp;
         // Masking with 255 keeps the sum a valid index even when the signed bytes are negative.
         int keyIndex = this.sbox[this.i] + this.sbox[this.j] & 255;
         data[index] ^= this.sbox[keyIndex];
      }

   }

   /**
    * keyLength must be positive, because i % keyLength divides by it, and no larger than
    * key.length.
    */
   public void fill(byte[] key, int keyLength) {
      for(this.i = 0; this.i < 256; ++this.i) {
         this.sbox[this.i] = (byte)this.i;
      }

      this.j = 0;

      for(this.i = 0; this.i < 256; ++this.i) {
         this.j = this.j + this.sbox[this.i] + key[this.i % keyLength] & 255;
         byte tmp = this.sbox[this.i];
         this.sbox[this.i] = this.sbox[this.j];
         this.sbox[this.j] = tmp;
      }

      // Resetting both indices makes the next output start at the first keystream byte.
      this.i = this.j = 0;
   }

   public void finish(int position) {
   }
}
