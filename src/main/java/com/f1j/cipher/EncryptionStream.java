/*
 * Sets up record encryption in one of two modes, then runs bytes through the chosen inner cipher
 * while counting stream position. The first constructor builds a fresh key and header for writing.
 * The second reads a stored header, checks the password against it and throws F1Exception on a
 * mismatch. Mode 1 keys a RotXorCipher from the password's 16-bit key and hash, while mode 2
 * derives an MD5 session key from the password and a salt and rekeys the inner cipher at every
 * 1024-byte boundary through resetBlock. encrypt, decrypt and advance share blockOffset and
 * blockCounter, so every byte, whether processed or skipped, must pass through them in order for
 * writer and reader to stay in step.
 */
package com.f1j.cipher;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;
import com.zenvarix.util.TextConverter;

import java.util.Date;

public class EncryptionStream extends Obj implements DataSink {

    /**
     * Nine key bytes for each block, padded to 64 for MD5: the first five come from sessionKey,
     * and bytes 5 to 8 hold the block number, little-endian, written by resetBlock.
     */
    protected byte[] blockBuffer;
    /**
     * MD5 of the 336-byte key material; only its first five bytes feed the per-block key.
     */
    byte[] sessionKey;
    /**
     * Receives the per-block MD5 in resetBlock before it is handed to the inner cipher's fill.
     */
    protected byte[] salt;
    /**
     * Bytes already used in the current 1024-byte block; set back to 0 at every block boundary.
     */
    int blockOffset;
    /**
     * Number of the next block to key; starts at 0 and grows by one with each resetBlock in mode
     * 2.
     */
    int blockCounter;
    DataSink cipher;
    Md5Digest md5;
    /**
     * 1 selects the XOR path and 2 the MD5, block-rekeyed path; the switches on this field act
     * only on these two values.
     */
    public short encryptionType;
    boolean hasPassword;
    boolean useLegacyKey;
    public String password;
    boolean verified;
    /**
     * Bytes the writing constructor builds for the header record; the reading constructor leaves
     * it null.
     */
    byte[] header;

    /**
     * Writing constructor: it picks the mode, derives keys from the password and builds the
     * header. position is the stream offset of that header and is used to line up the keystream.
     */
    public EncryptionStream(Group group, short format, short requestedType, int position, String password) throws F1Exception {
        this.sessionKey = new byte[16];
        this.blockBuffer = new byte[Md5Digest.paddedLength(9)];
        this.salt = new byte[16];
        this.hasPassword = false;
        this.useLegacyKey = false;
        this.verified = false;
        this.md5 = new Md5Digest();
        // In this locale family only the XOR obfuscation is used
        boolean legacyLocale = (group.getFormatLocale() & 0x3ff800) == 0x69000 || (Locale.s_localeInfoFactory.getDefault() & 0x3ff800) == 0x69000;
        // A matching locale or format 1 forces mode 1 whatever was requested; otherwise a request
        // of 0 means the default for the format.
        if (legacyLocale || format == 1) {
            requestedType = 1;
        }

        this.encryptionType = requestedType;
        if (requestedType == 0) {
            this.encryptionType = format == 1 ? (short) 1 : 2;
        }

        switch (this.encryptionType) {
            case 1:
                // The password is encoded with the UI locale's code page. The buffer allows two
                // bytes per char, and byteCount is the number actually produced.
                TextConverter converter = Locale.s_localeInfoFactory.getTextConverter(Locale.getCodePage(group.getUILocale()));
                BaseFormat text = new BaseFormat(password);
                byte[] bytes = new byte[password.length() * 2];
                int byteCount = converter.fromUnicode(bytes, text, 0, text.length);
                short passwordHash = PasswordHash.hashPassword(bytes, byteCount, true);
                short key = PasswordHash.hashKey(bytes, byteCount);
                int pos = 0;
                // Format 2 puts two zero bytes in front, giving a 6-byte header; otherwise the
                // header is 4 bytes, key then hash, each little-endian. The reading constructor's
                // type 6 skips those two bytes.
                if (format == 2) {
                    this.header = new byte[6];
                    this.header[pos++] = 0;
                    this.header[pos++] = 0;
                } else {
                    this.header = new byte[4];
                }

                this.header[pos++] = (byte) key;
                this.header[pos++] = (byte) (key >>> 8);
                this.header[pos++] = (byte) passwordHash;
                this.header[pos++] = (byte) (passwordHash >>> 8);
                // The inner XOR cipher is keyed by the 16-byte block made from the key and the
                // password bytes.
                byte[] keyBlock = PasswordHash.makeKeyBlock(key, bytes, byteCount);
                this.cipher = new RotXorCipher(keyBlock, keyBlock.length);
                this.resetBlock();
                break;
            case 2:
                this.cipher = new Rc4Cipher();
                this.header = new byte[54];
                this.header[4] = this.header[2] = this.header[0] = 1;
                this.header[5] = this.header[3] = this.header[1] = 0;
                // Here the password is taken as UTF-16 little-endian, low byte first, rather than
                // through a code page. The buffer is sized for MD5's in-place padding.
                byte[] passwordBytes = new byte[Md5Digest.paddedLength(password.length() * 2)];

                for (int i = 0; i < password.length(); ++i) {
                    char ch = password.charAt(i);
                    passwordBytes[i * 2] = (byte) ch;
                    passwordBytes[i * 2 + 1] = (byte) (ch >> 8);
                }

                // verifier is the MD5 of the password digest, and verifierHash is the MD5 of
                // verifier; the reader checks exactly this relation after decrypting both.
                byte[] block = new byte[Md5Digest.paddedLength(16)];
                byte[] passwordDigest = this.md5.digest(null, passwordBytes, password.length() * 2);
                System.arraycopy(passwordDigest, 0, block, 0, 16);
                byte[] verifier = this.md5.digest(null, block, 16);
                System.arraycopy(verifier, 0, block, 0, 16);
                byte[] verifierHash = this.md5.digest(null, block, 16);
                System.arraycopy(verifierHash, 0, block, 0, 16);
                // The salt is the MD5 of verifierHash with its last four bytes replaced by the low
                // 32 bits of the current time in milliseconds, so each new stream gets its own
                // salt.
                int time = (int) (new Date().getTime());
                block[12] = (byte) time;
                block[13] = (byte) (time >> 8);
                block[14] = (byte) (time >> 16);
                block[15] = (byte) (time >> 24);
                byte[] saltDigest = this.md5.digest(null, block, 16);
                // 336 bytes fill six 64-byte MD5 blocks after padding, since paddedLength(336) is
                // 384.
                byte[] keyData = new byte[Md5Digest.paddedLength(336)];

                // 5 bytes of the password digest followed by the 16-byte salt, 16 times over
                for (int i = 0; i < 336; i += 16) {
                    System.arraycopy(passwordDigest, 0, keyData, i, 5);
                    // This inner step plus the loop step makes a 21-byte stride, so the loop runs
                    // 16 times and ends with i equal to 336.
                    i += 5;
                    System.arraycopy(saltDigest, 0, keyData, i, 16);
                }

                this.md5.digest(this.sessionKey, keyData, 336);
                // Only the first five session key bytes go into each block key.
                System.arraycopy(this.sessionKey, 0, this.blockBuffer, 0, 5);

                for (int i = 5; i < 9; ++i) {
                    this.blockBuffer[i] = 0;
                }

                this.blockCounter = 0;
                // Keys block 0 before anything is encrypted.
                this.resetBlock();
                // Header layout: bytes 0 to 5 are fixed, the salt sits at 6, verifier at 22 and
                // verifierHash at 38, matching the offsets the reading constructor copies from.
                System.arraycopy(saltDigest, 0, this.header, 6, 16);
                System.arraycopy(verifier, 0, this.header, 22, 16);
                System.arraycopy(verifierHash, 0, this.header, 38, 16);
                // Encrypts bytes 22 to 53, the verifier pair, with the first 32 keystream bytes;
                // the salt stays in clear so a reader can rebuild the key.
                this.encrypt(this.header, 22, 54);
                // Skips keystream so the total consumed equals position plus the header length;
                // for example, position 100 with the 54-byte header uses 32 bytes here and skips
                // 122 more, ending at offset 154.
                this.advance(position + this.header.length - 32);
                break;
            default:
                break;
        }

        this.password = password;
    }

    /**
     * Reading constructor: data holds the stored header starting at offset, type is its kind and
     * recordLength is its size. It throws F1Exception when the password, type or locale does not
     * fit.
     */
    public EncryptionStream(Group group, int recordLength, byte[] data, int offset, int type, String password) throws F1Exception {
        this.sessionKey = new byte[16];
        this.blockBuffer = new byte[Md5Digest.paddedLength(9)];
        this.salt = new byte[16];
        this.hasPassword = false;
        this.useLegacyKey = false;
        this.verified = false;
        this.header = null;
        this.md5 = new Md5Digest();
        boolean legacyLocale = (group.getFormatLocale() & 0x3ff800) == 0x69000 || (Locale.s_localeInfoFactory.getDefault() & 0x3ff800) == 0x69000;
        // A password over 15 chars is refused at once; a null or empty one falls back to the fixed
        // default below.
        if (password != null && password.length() != 0) {
            if (password.length() > 15) {
                this.failPassword();
            }
        } else {
            password = "VelvetSweatshop";
        }

        switch (type) {
            case 4:
            case 6:
                // Type 6 carries two extra leading bytes, as the writer's format 2 header does, so
                // the key and hash start two bytes later.
                if (type == 6) {
                    offset += 2;
                    type -= 2;
                }

                this.encryptionType = 1;
                short key = (short) ((data[offset] & 255) | (data[offset + 1] & 255) << 8);
                short passwordHash = (short) ((data[offset + 2] & 255) | (data[offset + 3] & 255) << 8);
                TextConverter converter = Locale.s_localeInfoFactory.getTextConverter(Locale.getCodePage(group.getUILocale()));
                BaseFormat text = new BaseFormat(password);
                byte[] bytes = new byte[password.length() * 2];
                int byteCount = converter.fromUnicode(bytes, text, 0, text.length);
                // Both the stored hash and the stored key must equal the ones recomputed from the
                // given password; failPassword throws, so a mismatch stops here.
                if (passwordHash != PasswordHash.hashPassword(bytes, byteCount, true) || key != PasswordHash.hashKey(bytes, byteCount)) {
                    this.failPassword();
                }

                byte[] keyBlock = PasswordHash.makeKeyBlock(key, bytes, byteCount);
                this.cipher = new RotXorCipher(keyBlock, keyBlock.length);
                this.resetBlock();
                break;
            default:
                this.failType();
                break;
            case 54:
                // Under the matching locale the MD5 kind is rejected through failVersion.
                if (legacyLocale) {
                    this.failVersion();
                }

                this.encryptionType = 2;
                byte[] verifierHash = new byte[16];
                byte[] verifier = new byte[Md5Digest.paddedLength(16)];
                byte[] saltBytes = new byte[16];
                // Offsets 6, 22 and 38 match the writer's header layout; verifier is sized for the
                // MD5 below.
                System.arraycopy(data, offset + 6, saltBytes, 0, 16);
                System.arraycopy(data, offset + 22, verifier, 0, 16);
                System.arraycopy(data, offset + 38, verifierHash, 0, 16);
                byte[] passwordBytes = new byte[Md5Digest.paddedLength(password.length() * 2)];

                for (int i = 0; i < password.length(); ++i) {
                    char ch = password.charAt(i);
                    passwordBytes[i * 2] = (byte) ch;
                    passwordBytes[i * 2 + 1] = (byte) (ch >> 8);
                }

                // Key derivation repeats the writer's steps with the stored salt, so the same
                // password and salt give the same session key.
                byte[] passwordDigest = this.md5.digest(null, passwordBytes, password.length() * 2);
                byte[] keyData = new byte[Md5Digest.paddedLength(336)];

                // 5 bytes of the password digest followed by the 16-byte salt, 16 times over
                for (int i = 0; i < 336; i += 16) {
                    System.arraycopy(passwordDigest, 0, keyData, i, 5);
                    i += 5;
                    System.arraycopy(saltBytes, 0, keyData, i, 16);
                }

                this.md5.digest(this.sessionKey, keyData, 336);
                System.arraycopy(this.sessionKey, 0, this.blockBuffer, 0, 5);

                for (int i = 5; i < 9; ++i) {
                    this.blockBuffer[i] = 0;
                }

                this.cipher = new Rc4Cipher();
                this.blockCounter = 0;
                this.resetBlock();
                // Decrypting the 32 verifier bytes uses the same first 32 keystream bytes of block
                // 0 that the writer used.
                this.decrypt(verifier, 0, 16);
                this.decrypt(verifierHash, 0, 16);
                // With the right password, the MD5 of the decrypted verifier equals the decrypted
                // hash; any single differing byte throws.
                byte[] expectedHash = this.md5.digest(null, verifier, 16);

                for (int i = 0; i < 16; ++i) {
                    if (verifierHash[i] != expectedHash[i]) {
                        this.failPassword();
                    }
                }

                // Skips the rest of the header record, recordLength minus the 32 bytes already
                // used, so the keystream stands at the record's end.
                this.advance(recordLength - 32);
        }

        this.password = password;
    }

    /**
     * Moves the keystream forward by count bytes without producing output, rekeying at each block
     * boundary. For example, blockOffset 1000 and count 100 move 24, rekey, then move 76, leaving
     * blockOffset at 76.
     */
    public void advance(int count) {
        while (this.blockOffset + count >= 1024) {
            int remaining = 1024 - this.blockOffset;
            this.cipher.advance(remaining);
            this.resetBlock();
            count -= remaining;
        }

        this.cipher.advance(count);
        this.blockOffset += count;
    }

    /**
     * end is an exclusive index, not a count. A range that crosses a 1024-byte boundary is split
     * so each piece runs under its own block key, and reaching exactly 1024 rekeys at once,
     * leaving blockOffset at 0.
     */
    public void encrypt(byte[] buf, int start, int end) {
        int blockEnd;
        while (this.blockOffset + end - start >= 1024) {
            blockEnd = start + (1024 - this.blockOffset);
            this.cipher.encrypt(buf, start, blockEnd);
            this.resetBlock();
            start = blockEnd;
        }

        this.cipher.encrypt(buf, start, end);
        this.blockOffset += end - start;
    }

    /**
     * Mirror of encrypt; the splitting must match the writer's so both sides rekey at the same
     * byte.
     */
    public void decrypt(byte[] buf, int start, int end) {
        int blockEnd;
        while (this.blockOffset + end - start >= 1024) {
            blockEnd = start + (1024 - this.blockOffset);
            this.cipher.decrypt(buf, start, blockEnd);
            this.resetBlock();
            start = blockEnd;
        }

        this.cipher.decrypt(buf, start, end);
        this.blockOffset += end - start;
    }

    /**
     * Empty here; keying of the inner cipher happens in resetBlock.
     */
    public void fill(byte[] buf, int off) {
    }

    /**
     * Needs a header built by the writing constructor; returns the number of bytes copied.
     */
    public int copyHeader(byte[] buf, int off) {
        System.arraycopy(this.header, 0, buf, off, this.header.length);
        return this.header.length;
    }

    public int headerLength() {
        return this.header.length;
    }

    /**
     * Mode 1 passes the inner cipher the offset past this record, position plus 4 plus size; mode
     * 2 skips 4 keystream bytes.
     */
    public void recordStart(int position, int size) {
        switch (this.encryptionType) {
            case 1:
                this.cipher.finish(position + size + 4);
                break;
            case 2:
                this.advance(4);
        }

    }

    // RC4 is rekeyed every 1024 bytes from the session key and the block number
    protected void resetBlock() {
        this.blockOffset = 0;
        switch (this.encryptionType) {
            case 2:
                // The counter goes little-endian into bytes 5 to 8, and the MD5 of those nine
                // bytes becomes the block key; in mode 1 only blockOffset is reset.
                this.blockBuffer[5] = (byte) this.blockCounter;
                this.blockBuffer[6] = (byte) (this.blockCounter >>> 8);
                this.blockBuffer[7] = (byte) (this.blockCounter >>> 16);
                this.blockBuffer[8] = (byte) (this.blockCounter >>> 24);
                this.md5.digest(this.salt, this.blockBuffer, 9);
                this.cipher.fill(this.salt, 16);
                ++this.blockCounter;
        }

    }

    public void finish(int offset) {
    }

    /**
     * Each fail method always throws, so code after a call runs only when the check passed.
     */
    void failVersion() throws F1Exception {
        throw new F1Exception((short) 66);
    }

    void failPassword() throws F1Exception {
        throw new F1Exception((short) 64);
    }

    void failType() throws F1Exception {
        throw new F1Exception((short) 70);
    }
}
