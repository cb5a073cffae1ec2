package com.zenvarix.util;

import com.f1j.math.DecimalMath;

public class FormatParser extends Obj implements ParseConstants {
    public WeightTableBase weightTable;
    public char[] chars;
    public int pos;
    public int length;
    public short[] weights;
    public int fillIndex;
    boolean ownsChars;
    boolean weightsShared;
    short[] spareWeights;
    public double value;
    public FormatParser next;
    public int matchStart;
    public int number;
    public boolean hasDot;
    public boolean groupSeen;
    public boolean hasExponent;
    public short shortValue;
    public int matchLength;
    Group group;

    public FormatParser(Group gp) {
        group = gp;
        weightTable = WeightTable.forLocale(gp, gp == null ? 0 : gp.getUILocale());
    }

    public FormatParser(Group gp, BaseFormat fmtBase) {
        group = gp;
        weightTable = WeightTable.forLocale(gp, gp == null ? 0 : gp.getUILocale());
        load(fmtBase);
    }

    public FormatParser(WeightTableBase wtb, BaseFormat fmtBase) {
        weightTable = wtb;
        load(fmtBase);
    }

    protected final void fillWeights() {
        while (this.fillIndex > this.pos) {
            --this.fillIndex;
            this.weights[this.fillIndex] = this.weightTable.getParseWeight(this.chars[this.fillIndex]);
        }
    }

    // A negative count reads as many hex digits as are present.
    protected final boolean scanInt(int n) {
        int n2 = 0;
        if (n < 0) {
            n2 = 1;
        }
        if (n2 != 0) {
            n = Integer.MAX_VALUE;
        }
        int n3 = this.pos;
        this.number = 0;
        short n4 = 0;
        int i;
        for (i = 0; n2 != 0 || i < n; ++i) {
            n4 = this.weights[this.pos++];
            if (n4 <= 57 && n4 >= 48) {
                this.number *= 16;
                this.number += n4 - 48;
                continue;
            }
            if (n4 <= 70 && n4 >= 65) {
                this.number *= 16;
                this.number += n4 - 65 + 10;
                continue;
            }
            break;
        }
        boolean bl = n2 != 0 ? i > 0 : i == n;
        if (bl) {
            if (n2 != 0) {
                --this.pos;
            }
        } else {
            this.pos = n3;
        }
        return bl;
    }

    public final void reset() {
        while (this.fillIndex > this.pos) {
            char c;
            if ((c = this.chars[--this.fillIndex]) >= 'a') {
                ++this.fillIndex;
                this.fillWeights();
                return;
            }
            this.weights[this.fillIndex] = (short)c;
        }
    }

    public final void clear() {
        this.chars = null;
        this.fillIndex = 0;
        this.pos = this.length = 0;
        this.ownsChars = false;
        if (!this.weightsShared) {
            this.weights = this.spareWeights;
            this.weightsShared = true;
        }
    }

    // s is the grouping separator weight, s2 the decimal separator weight.
    public final boolean readNumber(short s, short s2) {
        double d;
        long l;
        this.hasExponent = false;
        this.hasDot = false;
        this.groupSeen = false;
        int n3 = 0;
        int n4 = 0;
        int n5 = this.pos;
        short s4 = this.weights[n5];
        if (s4 > 57 || s4 < 48) {
            char c = '\u0000';
            if (n5 >= 0 && n5 < this.length) {
                c = this.chars[n5];
            }
            while (c == ' ' || c == '\t' || c == '\u3000') {
                int n6;
                c = (n6 = n5 + 1) >= 0 && n6 < this.length ? this.chars[n6] : '\u0000';
                n5 = n6;
            }
            s4 = this.weights[n5];
        }
        int n2 = 0;
        if (s4 == 45) {
            n2 = 1;
        }
        if (n2 != 0 || s4 == 43) {
            s4 = this.weights[++n5];
        }
        if (s4 > 57 || s4 < 48) {
            if (s4 != s2) {
                return false;
            }
            short s5 = this.weights[n5 + 1];
            if (s5 > 57 || s5 < 48) {
                return false;
            }
        }
        int digits = 0;
        while (s4 == 48) {
            s4 = this.weights[++n5];
        }
        if (s4 <= 57 && s4 >= 48) {
            ++digits;
            l = s4 - 48;
            while (true) {
                if ((s4 = this.weights[++n5]) <= 57 && s4 >= 48) {
                    if (++digits < 17) {
                        l *= 10L;
                        l += s4 - 48;
                        continue;
                    }
                    ++n4;
                    continue;
                }
                if (s4 != s) {
                    break;
                }
                // A grouping separator follows a digit or lies four places after the previous one,
                // and is followed by three digits.
                if (this.groupSeen) {
                    if (n5 < this.pos + 4 || this.weights[n5 - 4] != s) {
                        break;
                    }
                } else {
                    if (n5 <= this.pos) {
                        break;
                    }
                    short s5 = this.weights[n5 - 1];
                    if (s5 > 57 || s5 < 48) {
                        break;
                    }
                }
                short s6 = this.weights[n5 + 1];
                if (s6 > 57 || s6 < 48) {
                    break;
                }
                short s7 = this.weights[n5 + 2];
                if (s7 > 57 || s7 < 48) {
                    break;
                }
                short s8 = this.weights[n5 + 3];
                if (s8 > 57 || s8 < 48) {
                    break;
                }
                this.groupSeen = true;
            }
        } else {
            l = 0L;
        }
        if (s4 == s2) {
            this.hasDot = true;
            int n11 = n5 + 1;
            while ((s4 = this.weights[++n5]) <= 57 && s4 >= 48) {
            }
            int n12 = n5 - 1;
            while (n12 >= n11 && this.weights[n12] == 48) {
                --n12;
            }
            while (n11 <= n12 && digits < 17) {
                short s5 = this.weights[n11++];
                if (s5 == 48) {
                    if (digits != 0) {
                        l *= 10L;
                        ++digits;
                    }
                } else {
                    l *= 10L;
                    l += s5 - 48;
                    ++digits;
                }
                --n4;
            }
        }
        if ((s4 = this.weights[n5]) == 69) {
            this.hasExponent = true;
            s4 = this.weights[++n5];
            if (s4 == 45) {
                n3 = 1;
            }
            if (n3 != 0 || s4 == 43) {
                s4 = this.weights[++n5];
            }
            if (s4 <= 57 && s4 >= 48) {
                int n14 = s4 - 48;
                while ((s4 = this.weights[++n5]) <= 57 && s4 >= 48) {
                    n14 *= 10;
                    n14 += s4 - 48;
                }
                if (n3 != 0) {
                    n14 = -n14;
                }
                n4 += n14;
            } else {
                return false;
            }
        }
        if (this.weightTable.isLetter(s4) || s4 == s2 || s4 == 33 || s4 == 58) {
            return false;
        }
        this.value = n2 != 0 ? DecimalMath.toDouble(-l, n4) : DecimalMath.toDouble(l, n4);
        if ((d = this.value) > Double.NEGATIVE_INFINITY && d < Double.POSITIVE_INFINITY) {
            this.pos = n5;
            return true;
        }
        return false;
    }

    public final boolean readInt() {
        int n2 = this.pos;
        short n = this.weights[this.pos++];
        boolean bl = n == 45;
        if (bl || n == 43) {
            n = this.weights[this.pos++];
        }
        if (n > 57 || n < 48) {
            this.pos = n2;
            return false;
        }
        int n3 = n - 48;
        while ((n = this.weights[this.pos++]) <= 57 && n >= 48) {
            n3 *= 10;
            n3 += n - 48;
        }
        --this.pos;
        this.number = bl ? -n3 : n3;
        return true;
    }

    public final boolean readUnsignedInt() {
        int n2 = this.pos;
        short n = this.weights[this.pos++];
        if (n > 57 || n < 48) {
            this.pos = n2;
            return false;
        }
        int n3 = n - 48;
        while ((n = this.weights[this.pos++]) <= 57 && n >= 48) {
            n3 *= 10;
            n3 += n - 48;
        }
        --this.pos;
        this.number = n3;
        return true;
    }

    public final boolean readIntInRange(int n, int n2) {
        int n3 = this.pos;
        if (this.readUnsignedInt() && this.number >= n && this.number <= n2) {
            return true;
        }
        this.pos = n3;
        return false;
    }

    public final boolean matchRun(CharSymbol localeChar) {
        int n = this.pos;
        while (this.weights[this.pos] == localeChar.weight) {
            ++this.pos;
        }
        this.matchLength = this.pos - n;
        return this.matchLength > 0;
    }

    /**
     * Reads the group's TRUE or FALSE text; number becomes 1 or 0.
     */
    public final boolean readBoolean() {
        if (this.group == null) {
            return false;
        }
        if (this.matchText(this.group.m_stTrue.weights)) {
            this.number = 1;
            return true;
        }
        if (this.matchText(this.group.m_stFalse.weights)) {
            this.number = 0;
            return true;
        }
        return false;
    }

    public final short readShort() {
        short s;
        int n = this.pos;
        while ((s = this.weights[this.pos++]) < 48 || s > 57) {
            this.pos = n;
            return -1;
        }
        this.shortValue = (short)(s - 48);
        while ((s = this.weights[this.pos++]) >= 48 && s <= 57) {
            this.shortValue = (short)(this.shortValue * 10 + (s - 48));
        }
        --this.pos;
        if (this.pos - n > 4) {
            this.pos = n;
            return -1;
        }
        return this.shortValue;
    }

    public final void skipSpaces() {
        while (this.pos < this.length) {
            if (this.chars[this.pos] != ' ' && this.chars[this.pos] != '\u3000') {
                return;
            }
            ++this.pos;
        }
    }

    public final boolean matchSequence(short[] sArray) {
        int n;
        int n2 = sArray.length;
        if (n2 == 0 || this.pos + n2 > this.length) {
            return false;
        }
        for (n = 0; n < n2; ++n) {
            if (sArray[n] == this.weights[this.pos + n]) continue;
            return false;
        }
        this.matchStart = this.pos;
        this.pos += n2;
        return true;
    }

    public final boolean skipAndMatch(LocalizedText localizedText, int n) {
        if (this.pos + n < 0) {
            n = -this.pos;
        }
        this.pos += n;
        if (this.matchText(localizedText.weights)) {
            return true;
        }
        this.pos -= n;
        return false;
    }

    public final boolean matchText(String string) {
        int n = string.length();
        if (n == 0 || this.pos + n > this.length) {
            return false;
        }
        int n2 = this.pos + n;
        if (this.weightTable.isSymbol(n2 >= 0 && n2 < this.length ? this.weights[n2] : (short) 0) && this.weightTable.isSymbol(this.weightTable.getParseWeight(string.charAt(n - 1)))) {
            return false;
        }
        for (int i = 0; i < n; ++i) {
            if (this.weightTable.getParseWeight(string.charAt(i)) == this.weights[this.pos + i]) continue;
            return false;
        }
        this.matchStart = this.pos;
        this.pos += n;
        return true;
    }

    public final boolean matchText(short[] sArray) {
        int n = sArray.length;
        if (n == 0 || this.pos + n > this.length) {
            return false;
        }
        int n2 = this.pos + n;
        if (this.weightTable.isSymbol(n2 >= 0 && n2 < this.length ? this.weights[n2] : (short) 0) && this.weightTable.isSymbol(sArray[n - 1])) {
            return false;
        }
        for (int i = 0; i < n; ++i) {
            if (sArray[i] == this.weights[this.pos + i]) continue;
            return false;
        }
        this.matchStart = this.pos;
        this.pos += n;
        return true;
    }

    public final boolean matchKeyword(short[] sArray) {
        int n = sArray.length;
        if (n == 0 || this.pos + n > this.length) {
            return false;
        }
        int n2 = this.pos + n;
        short s = n2 >= 0 && n2 < this.length ? this.weights[n2] : (short) 0;
        // a following digit does not end the keyword match
        if (this.weightTable.isSymbol(s) && (s > 57 || s < 48) && this.weightTable.isSymbol(sArray[n - 1])) {
            return false;
        }
        for (int i = 0; i < n; ++i) {
            if (sArray[i] == this.weights[this.pos + i]) continue;
            return false;
        }
        this.matchStart = this.pos;
        this.pos += n;
        return true;
    }

    public final boolean matchExact(short[] sArray) {
        boolean bl = this.matchText(sArray);
        if (bl && this.pos < this.length) {
            bl = false;
            this.pos = this.matchStart;
        }
        return bl;
    }

    public final void setSource(FormatParser fmtParser) {
        this.chars = fmtParser.chars;
        this.pos = fmtParser.pos;
        this.length = fmtParser.length;
        this.weights = fmtParser.weights;
        this.fillIndex = fmtParser.fillIndex;
        this.weightsShared = false;
        this.ownsChars = false;
    }

    public final boolean sameContent(FormatParser fmtParser) {
        int n2 = this.length - this.pos;
        if (n2 == fmtParser.length - fmtParser.pos) {
            if (this.weightTable == fmtParser.weightTable) {
                do {
                    if (n2-- == 0) {
                        return true;
                    }
                } while (this.weights[this.pos + n2] == fmtParser.weights[fmtParser.pos + n2]);
            } else {
                do {
                    if (n2-- == 0) {
                        return true;
                    }
                } while (this.weights[this.pos + n2] == this.weightTable.getParseWeight(fmtParser.chars[fmtParser.pos + n2]));
            }
        }
        return false;
    }

    public final int findSymbol(CharSymbol localeChar) {
        for (int n = this.pos; n < this.length; ++n) {
            if (this.weights[n] == localeChar.weight) {
                return n;
            }
        }
        return -1;
    }

    public final int indexOf(short s) {
        for (int n = this.pos; n < this.length; ++n) {
            if (this.weights[n] == s) {
                return n;
            }
        }
        return -1;
    }

    public FormatParser load(BaseFormat fmtBase) {
        this.ownsChars = false;
        this.chars = fmtBase.chars;
        this.length = fmtBase.length;
        this.pos = 0;
        this.syncWeights(null);
        return this;
    }

    public final void setSource(FormatParser fmtParser, int n, int n2) {
        this.ownsChars = false;
        this.chars = fmtParser.chars;
        this.pos = n;
        this.length = n + n2;
        this.syncWeights(fmtParser);
    }

    public final void setString(String string) {
        int n = string.length();
        if (this.ownsChars && this.chars.length >= n) {
            this.pos = 0;
            this.length = n;
            string.getChars(0, n, this.chars, 0);
        } else {
            this.setSource(string.toCharArray(), 0, string.length());
            this.ownsChars = true;
        }
        this.syncWeights(null);
    }

    public final void setSource(char[] cArray, int n, int n2) {
        this.ownsChars = false;
        this.chars = cArray;
        this.pos = n;
        this.length = n2;
        this.syncWeights(null);
    }

    public final boolean isSpaceAt(int n) {
        if (this.pos + n >= this.length) {
            return false;
        }
        char c = this.chars[this.pos + n];
        if (c != ' ' && c != '\t' && c != '\r' && c != '\n' && c != '\u3000') {
            return false;
        }
        return true;
    }

    public final short peekWeight() {
        int n = this.pos;
        while ((n += 1) < this.length && this.weights[n] == this.weights[n - 1]) {
        }
        if (n < this.length) {
            return this.weights[n];
        }
        return 0;
    }

    public final void syncWeights(FormatParser fmtParser) {
        if (fmtParser == null || this.weightTable != fmtParser.weightTable) {
            if (!this.weightsShared) {
                this.weights = this.spareWeights;
                this.weightsShared = true;
            }
            if (this.weights == null || this.weights.length <= this.length) {
                this.weights = new short[this.length + 32];
                this.spareWeights = this.weights;
            }
            this.weights[this.fillIndex = this.length] = 0;
            // characters below 'a' weigh as themselves; the rest go through the weight table
            while (this.fillIndex > this.pos) {
                char c;
                if ((c = this.chars[--this.fillIndex]) >= 'a') {
                    ++this.fillIndex;
                    this.fillWeights();
                    return;
                }
                this.weights[this.fillIndex] = (short)c;
            }
        } else {
            this.weightsShared = false;
            this.weights = fmtParser.weights;
            this.fillIndex = fmtParser.fillIndex;
            while (this.fillIndex > this.pos) {
                --this.fillIndex;
                this.weights[this.fillIndex] = this.weightTable.getParseWeight(this.chars[this.fillIndex]);
            }
            fmtParser.fillIndex = this.fillIndex;
        }
    }

    public String toString() {
        return new String(this.chars, this.pos, this.length - this.pos);
    }
}
