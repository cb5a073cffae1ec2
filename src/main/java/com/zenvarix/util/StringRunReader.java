/*
 * Walks records packed as the characters of a string and fetches each record's bytes and name from
 * the resource source. That source is passed to start, which must be called before next.
 */
package com.zenvarix.util;

public class StringRunReader implements RecordReader {

    RscBase source;
    protected String text;
    protected int pos;
    protected int length;
    public short code;
    public short resourceId;
    public byte[] data;
    public int extra;
    public String name;

    public StringRunReader(String string) {
        this.text = string;
    }

    public boolean start(RscBase rscBase) {
        this.source = rscBase;
        if (this.text == null || (this.length = this.text.length()) < 1) {
            return false;
        }
        this.pos = 0;
        return true;
    }

    public boolean next() {
        if (this.pos >= this.length) {
            return false;
        }
        this.code = (short) this.text.charAt(this.pos++);
        // Code 4 is a one-character record with no resource fields.
        if (this.code == 4) {
            return true;
        }
        // Any other code needs two more characters, the resource id and the extra value. If fewer
        // remain, reading stops with pos already past the code.
        if (this.pos + 2 > this.length) {
            return false;
        }
        this.resourceId = (short) this.text.charAt(this.pos++);
        this.extra = this.text.charAt(this.pos++);
        this.data = this.source.getRawBytesResource(this.resourceId);
        this.name = this.source.getFirstLineResource(this.resourceId);
        return true;
    }
}
