package com.f1j.calc;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.CellValue;

// ============================================================================
// FormulaTextBuilder -- Converts a Token chain to display text
// ============================================================================
public class FormulaTextBuilder extends com.f1j.calc.ParseContext
{
    // Parent/output
    public BaseFormat[] outputs;
    public CalcEngine engine;
    public int row;

    // Locale and separators
    public BasicLocaleInfo locale;
    public Resources resources;
    public char listSeparator;
    public char arrayColSeparator;
    public char arrayRowSeparator;

    public CellValue value;

    FormulaTextBuilder nextFree;

    /**
     * Constructor -- initializes context with engine and output array.
     * @param parentEngine The CalcEngine instance
     * @param outputs Array of text buffers for output text
     */
    FormulaTextBuilder(CalcEngine parentEngine, BaseFormat[] outputs)
    {
        // value starts with zero text capacity.
        this.engine = parentEngine;
        this.outputs = outputs;
        this.value = new CellValue();
        this.value.allocateText(0);
    }

    /**
     * Format a formula (token chain) into text.
     * Iterates through the token chain starting at the inherited context token.
     * @param startRow The starting row in outputs array
     * @param locale The locale info for separators and resources
     * @return The output buffer for the starting row
     */
    public BaseFormat formatFormula(int startRow, BasicLocaleInfo locale)
    {
        this.locale = locale;

        int lcid = locale.m_lcidUI;
        // A UI locale whose top nibble is 2, 4 or 6 gets no resources.
        if ((lcid & 0xF0000000) != 0x20000000
         && (lcid & 0xF0000000) != 0x40000000
         && (lcid & 0xF0000000) != 0x60000000)
        {
            this.resources = Resources.getResources(engine.group, locale.m_lcidUI);
        }
        else
        {
            this.resources = null;
        }

        lcid = locale.m_lcidFormat;
        // Those same top nibbles on the format locale get fixed separators: ',' for lists and
        // array columns, ';' for array rows.
        if ((lcid & 0xF0000000) != 0x20000000
         && (lcid & 0xF0000000) != 0x40000000
         && (lcid & 0xF0000000) != 0x60000000)
        {
            this.listSeparator = locale.m_ctListSeparator.ch;
            this.arrayColSeparator = locale.m_ctArrayColSeparator.ch;
            this.arrayRowSeparator = locale.m_ctArrayRowSeparator.ch;
        }
        else
        {
            this.arrayColSeparator = ',';
            this.listSeparator = ',';
            this.arrayRowSeparator = ';';
        }

        this.row = startRow;

        // Iterate through the token chain starting at the inherited context token
        com.f1j.calc.Token token = super.context;

        // The first token is emitted before the null check, so context must be non-null.
        while (true)
        {
            // Clear the row after the current output row
            outputs[row + 1].clear();

            // Emit the token
            token.emit(this);

            // Wrap the output in parentheses once per level
            int depth = token.getIndex();
            while (depth-- > 0)
            {
                BaseFormat buf = this.outputs[this.row];
                buf.insert('(', 0);
                buf.ensureCapacity(1);
                buf.chars[buf.length++] = ')';
            }

            // Move to next sibling
            token = token.next;
            if (token == null)
            {
                break;
            }
        }

        // Returns the buffer at row as it stands after the last emit, since row is public and may
        // have moved.
        return this.outputs[this.row];
    }
}
