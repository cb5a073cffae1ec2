package com.f1j.calc;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.Group;

/**
 * The value a database criterion compares cells with. Text criteria compare through the text
 * comparator their criterion prepared.
 */
class CriteriaValue extends CellValue {

    Criteria owner;

    CriteriaValue(Criteria owner) {
        this.owner = owner;
    }

    /**
     * Reads the rest of parser as a number. False when it is not one.
     */
    boolean parse(Group group, FormatParser parser, short[] errorCode) {
        return parseWithParser(group, parser, errorCode);
    }

    /**
     * The sign of this value against cell: negative when this value is smaller.
     */
    int compare(CellValue cell, Group group) {
        int index = owner.comparatorIndex;
        // Only text against text, and only when the criterion prepared a comparator; every other
        // case takes the general comparison.
        if (type == 2 && cell.type == 2 && index >= 0 && owner.preparsed) {
            BaseFormat text = cell.text;
            // The prepared comparator already holds the criterion text, so only the cell's
            // characters go in; the sign is negated to keep this value against cell.
            return -owner.database.comparators[index].compareToPreparsed(text.chars, 0, text.length, true);
        }
        return compareWith(group, cell);
    }
}
