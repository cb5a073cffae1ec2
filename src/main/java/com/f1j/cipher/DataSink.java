/*
 * Contract for a cipher stage: skip keystream, encrypt or decrypt byte ranges, and take key data
 * and a finish offset.
 */
package com.f1j.cipher;

public interface DataSink {

    public abstract void advance(int i);

    public abstract void encrypt(byte[] buf, int off, int cnt);

    public abstract void decrypt(byte[] buf, int off, int cnt);

    public abstract void fill(byte[] buf, int off);

    public abstract void finish(int offset);
}
