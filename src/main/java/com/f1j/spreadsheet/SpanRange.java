package com.f1j.spreadsheet;

/**
 * Span of cells; the size counts columns inclusively, so start=2 and end=4 give 3.
 */
class SpanRange {
    int start;
    int end;
    int index;
    int level;
    short collapseState;
    boolean suppressLine;

    SpanRange() {
    }

    void copyFrom(SpanRange ref) {
        start = ref.start;
        end = ref.end;
        index = ref.index;
        level = ref.level;
        collapseState = ref.collapseState;
        suppressLine = ref.suppressLine;
    }

    int getSize() {
        return end - start + 1;
    }
}
