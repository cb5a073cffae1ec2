/*
 * Places a drawing object on the grid. The inherited Bounds give its first and last row and
 * column, and four short offsets locate its edges within those cells. Each edge can be packed into
 * one int, with the cell index in the high 16 bits and the offset in the low 16, so
 * normalizeBounds and shift handle whole edges. toObjectPos and setFromRect convert to fractional
 * cell coordinates, with a row offset counting 256 per row and a column offset 1024 per column.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Insets2;

public class ObjectAnchor extends Bounds
{
    /**
     * The offsets are stored as signed shorts, but packing masks them with 0xFFFF, so they act as
     * unsigned 16-bit values there.
     */
    public short topOffset;
    public short leftOffset;
    public short bottomOffset;
    public short rightOffset;

    void copyFrom(final ObjectAnchor other) {
        super.set(other);
        this.topOffset = other.topOffset;
        this.leftOffset = other.leftOffset;
        this.bottomOffset = other.bottomOffset;
        this.rightOffset = other.rightOffset;
    }

    /**
     * The Insets2 fields carry packed edge values in the same layout as getTop and the related
     * getters.
     */
    void readFrom(final Insets2 insets) {
        this.setTop(insets.top);
        this.setLeft(insets.left);
        this.setBottom(insets.bottom);
        this.setRight(insets.right);
    }

    void writeTo(final Insets2 insets) {
        insets.top = this.getTop();
        insets.left = this.getLeft();
        insets.bottom = this.getBottom();
        insets.right = this.getRight();
    }

    /**
     * Equal only when all four indices and all four offsets match.
     */
    boolean sameAs(final ObjectAnchor other) {
        return super.firstRow == other.firstRow && this.topOffset == other.topOffset && super.lastRow == other.lastRow && this.bottomOffset == other.bottomOffset && super.firstCol == other.firstCol && this.leftOffset == other.leftOffset && super.lastCol == other.lastCol && this.rightOffset == other.rightOffset;
    }

    int getBottom() {
        // Example: lastRow 3 with bottomOffset 128 packs to 3 << 16 | 128 = 196736.
        return super.lastRow << 16 | (this.bottomOffset & 0xFFFF);
    }

    int getLeft() {
        return super.firstCol << 16 | (this.leftOffset & 0xFFFF);
    }

    GRObjectPos toObjectPos() {
        // Example: firstCol 2 with leftOffset 512 gives a left edge of 2 + 512/1024 = 2.5 columns.
        return new GRObjectPos(this.leftOffset / 1024.0 + super.firstCol, this.topOffset / 256.0 + super.firstRow, this.rightOffset / 1024.0 + super.lastCol, this.bottomOffset / 256.0 + super.lastRow);
    }

    int getRight() {
        return super.lastCol << 16 | (this.rightOffset & 0xFFFF);
    }

    int getTop() {
        return super.firstRow << 16 | (this.topOffset & 0xFFFF);
    }

    /**
     * Swaps whole packed edges, so each cell index moves together with its offset when the corners
     * are out of order.
     */
    public void normalizeBounds() {
        int top;
        if ((top = this.getTop()) > this.getBottom()) {
            this.setTop(this.getBottom());
            this.setBottom(top);
        }
        int left;
        if ((left = this.getLeft()) > this.getRight()) {
            this.setLeft(this.getRight());
            this.setRight(left);
        }
    }

    /**
     * The amounts are added to packed values, so 1 moves an edge by one offset unit and 65536 by
     * one whole cell; a carry out of the offset spills into the index.
     */
    void shift(final int rows, final int cols) {
        this.setTop(this.getTop() + rows);
        this.setBottom(this.getBottom() + rows);
        this.setLeft(this.getLeft() + cols);
        this.setRight(this.getRight() + cols);
    }

    /**
     * x is the column coordinate and y the row coordinate. The coordinates are sorted first and
     * applied only when 0 <= x < 32768 and 0 <= y < 2^30; otherwise the anchor is unchanged.
     * Example: x1 = 2.25 gives column 2 with leftOffset 0.25 * 1024 = 256.
     */
    void setFromRect(double x1, double y1, double x2, double y2) {
        if (x1 > x2) {
            final double swap = x1;
            x1 = x2;
            x2 = swap;
        }
        if (y1 > y2) {
            final double swap = y1;
            y1 = y2;
            y2 = swap;
        }
        if (x1 >= 0.0 && x2 < 32768.0 && y1 >= 0.0 && y2 < 1.073741824E9) {
            // The result is built in a temporary anchor and copied in one step.
            final ObjectAnchor objectAnchor = new ObjectAnchor();
            objectAnchor.set((int)y1, (int)x1, (int)y2, (int)x2);
            objectAnchor.topOffset = (short)((y1 - objectAnchor.firstRow) * 256.0);
            objectAnchor.bottomOffset = (short)((y2 - objectAnchor.lastRow) * 256.0);
            objectAnchor.leftOffset = (short)((x1 - objectAnchor.firstCol) * 1024.0);
            objectAnchor.rightOffset = (short)((x2 - objectAnchor.lastCol) * 1024.0);
            this.copyFrom(objectAnchor);
        }
    }

    public void set(final int row1, final int col1, final int row2, final int col2) {
        super.set(row1, col1, row2, col2);
    }

    /**
     * Sets each cell index together with the offset that goes with it.
     */
    void set(final int row1, final short topOffset, final int col1, final short leftOffset, final int row2, final short bottomOffset, final int col2, final short rightOffset) {
        super.set(row1, col1, row2, col2);
        this.topOffset = topOffset;
        this.leftOffset = leftOffset;
        this.bottomOffset = bottomOffset;
        this.rightOffset = rightOffset;
    }

    // Packed positions keep the cell index in the high 16 bits and the offset in the low 16.
    void setBottom(final int value) {
        this.setRow2(value >>> 16);
        this.bottomOffset = (short)value;
    }

    void setLeft(final int value) {
        this.setCol1(value >>> 16);
        this.leftOffset = (short)value;
    }

    void setRight(final int value) {
        this.setCol2(value >>> 16);
        this.rightOffset = (short)value;
    }

    void setTop(final int value) {
        this.setRow1(value >>> 16);
        this.topOffset = (short)value;
    }

    public String toString() {
        return super.toString();
    }
}
