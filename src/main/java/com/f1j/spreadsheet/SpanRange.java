package com.f1j.spreadsheet;

/**
 * Span of cells; the size counts columns inclusively, so c1=2 and c2=4 give 3.
 */
class SpanRange {
    int c1;
    int c2;
    int r1;
    int r2;
    short type;
    boolean status;

    SpanRange() {
    }

    void copyFrom(SpanRange ref) {
        c1 = ref.c1;
        c2 = ref.c2;
        r1 = ref.r1;
        r2 = ref.r2;
        type = ref.type;
        status = ref.status;
    }

    int getSize() {
        return c2 - c1 + 1;
    }
}
