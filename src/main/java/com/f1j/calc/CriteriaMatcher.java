/*
 * Parses one criteria cell into a comparison operator and an operand, then tests other cell values
 * against them. load keeps a number as an equality test; for text it looks for a leading operator
 * from opPatterns, parses the rest as a value and falls back to text when that fails. matches then
 * compares a cell with the stored operand under the chosen operator, and a value whose type
 * differs from the operand's only counts for '<>'.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;

class CriteriaMatcher extends Obj {
    short op;
    CellValue value;
    FormatParser range;
    Group group;
    // comparison operators: <=, >=, <>, <, =, >
    static final short[][] opPatterns = {
            {60,61},
            {62,61},
            {60,62},
            {60},
            {61},
            {62}
    };
    CriteriaMatcher(Group group) {
        this.value = new CellValue();
        this.range = new FormatParser(group);
        this.group = group;
    }
    public void clear() {
        this.value.clear();
        this.range.clear();
    }
    void load(CellValue cellValue)
    {
        // Index 4 is equality. It stays in force for numeric criteria and for text that starts
        // with none of the operators.
        this.op = 4;
        if(cellValue.type == 1) {
            CellValue cellValue1 = this.value;
            double d = cellValue.number;
            cellValue1.type = 1;
            cellValue1.number = d;
        } else {
            this.range.load(cellValue.text);
            // The table lists the two-character operators before '<' and '>', so those are tried
            // first. The index found is the same number the switch in matches uses.
            for(short s = 0; s < 6; s++)
                if(this.range.matchText(opPatterns[s])) {
                    this.op = s;
                    break;
                }

            if(!this.value.parseWithParser(group, this.range, null)) {
                // With no operand text left, the operand becomes type 0 with number 0. Otherwise
                // the remaining text is stored as the operand.
                if(this.value.text == null && this.range.length - this.range.pos == 0) {
                    CellValue cellValue2 = this.value;
                    cellValue2.type = 0;
                    cellValue2.number = 0.0D;
                } else {
                    this.value.setTextFromParser(this.range);
                }
            }
        }
    }
    boolean matches(CellValue cellValue, boolean flag) {
        // A type 0 cell matches no criterion, not even '<>'.
        if(cellValue.type == 0)
            return false;
        // Values of different types never compare. Only operator 2 ('<>') accepts them, and with
        // flag set only when the operand is a number (type 1) and the cell has type 2.
        if(cellValue.type != this.value.type) {
            if(flag)
                return this.op == 2 && this.value.type == 1 && cellValue.type == 2;
            else
                return this.op == 2;
        }
        int cmp = cellValue.compareWith(this.group,this.value);
        switch(this.op) {
            case 0:
                return cmp <= 0;
            case 1:
                return cmp >= 0;
            case 2:
                return cmp != 0;
            case 3:
                return cmp < 0;
            case 4:
                return cmp == 0;
            default:
                return cmp > 0;
        }
    }
}
