/*
 * Resolves the reference text at a FormatParser's position into a book, an ordered sheet range, a
 * cell range in nameTable or a defined name, and leaves the result in its public fields.
 * parseReference clears the fields and then tries three forms in turn. First is a prefix ending in
 * '!', through parseQuotedRef, which hands the prefix to parseBook and parseSheet. Second is a
 * plain range through nameParser, and third a defined name. A failed prefixed attempt restores the
 * parser position and clears the fields, so the next form starts from the same text.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;

public class ReferenceParser extends Obj
{
    public BookImpl book;
    public SheetImpl sheet;
    public SheetImpl otherSheet;
    public DefinedName resolvedName;
    public RangeRefParser nameParser = new RangeRefParser();
    public BaseFormat nameBuffer = new BaseFormat();

    public Bounds nameTable = new Bounds();

    public void clear()
    {
        // Only the result fields are reset; nameTable and nameBuffer keep their contents.
        this.book = null;
        this.otherSheet = null;
        this.sheet = null;
        this.resolvedName = null;
    }

    public SheetImpl parseSheet(FormatParser parser, BookImpl owner)
    {
        int start = parser.pos;
        int sheetCount = owner.getSheetCount();

        SheetImpl candidate;
        for (int index = 0; index < sheetCount; ++index)
        {
            candidate = owner.sheets[index];
            if (parser.matchText(candidate.getName()))
            {
                // A name match counts only at the end of the text or before ':'.
                if (parser.pos >= parser.length || (parser.pos < parser.length ? parser.weights[parser.pos] : 0) == 58)
                {
                    return candidate;
                }

                // Rewinds so the next sheet name is compared from the same start; the first sheet
                // accepted wins.
                parser.pos = start;
            }
        }

        return null;
    }

    public BookImpl parseBook(FormatParser parser, BookImpl owner)
    {
        int start = parser.pos;
        Cache cache = owner.cache;
        // optional [book] prefix
        if ((parser.pos < parser.length ? parser.weights[parser.pos] : 0) == 91)
        {
            ++parser.pos;
            // The position of ']' ends the book name; without one the result is null.
            int end = parser.indexOf((short)93);
            if (end < 0)
            {
                return null;
            }

            Group group = owner.getGroup();
            // A separate parser over the bracketed text alone is used to look up the book, and it
            // is released to the group before the result is checked.
            FormatParser bookParser = group.getStringParser(parser.chars, parser.pos, end);
            owner = cache.findBook(bookParser);
            group.release(bookParser);
            if (owner == null)
            {
                return null;
            }

            this.book = owner;
            parser.pos = end + 1;
        }

        SheetImpl first = this.parseSheet(parser, owner);
        if (first == null)
        {
            // With no sheet matched and nothing consumed, the whole text is tried as a book name;
            // a prefix naming only a book then yields that book with sheet and otherSheet still
            // null.
            if (parser.pos == start)
            {
                BookImpl found = cache.findBook(parser);
                if (found != null)
                {
                    this.book = found;
                    return found;
                }
            }

            return null;
        }
        else
        {
            SheetImpl last = first;
            // second sheet of a sheet range
            if (parser.pos < parser.length)
            {
                ++parser.pos;
                last = this.parseSheet(parser, owner);
                if (last == null)
                {
                    return null;
                }
            }

            this.sheet = first;
            int firstNumber = first.getSheetNumber();
            this.otherSheet = last;
            // sheet always ends up with the lower sheet number; for example, Sheet3:Sheet1 with
            // numbers 3 and 1 gives sheet Sheet1 and otherSheet Sheet3.
            if (firstNumber > last.getSheetNumber())
            {
                first = this.sheet;
                this.sheet = this.otherSheet;
                this.otherSheet = first;
            }

            return owner;
        }
    }

    boolean parseQuotedRef(FormatParser parser, BookImpl owner, boolean create)
    {
        boolean found = false;
        int start = parser.pos;
        int quoted = 0;
        // A leading quote turns on quoted mode and is not stored.
        if (parser.weights[parser.pos] == 39)
        {
            ++parser.pos;
            quoted = 1;
        }

        this.nameBuffer.clear();

        while (true)
        {
            // Code 0 marks the end of the input.
            short code = 0;
            if (parser.pos < parser.length)
            {
                code = parser.weights[parser.pos++];
            }

            if (quoted != 0 && code == 39)
            {
                code = 0;
                if (parser.pos < parser.length)
                {
                    code = parser.weights[parser.pos++];
                }

                // a doubled quote stands for one quote
                if (code == 39)
                {
                    this.nameBuffer.ensureCapacity(1);
                    this.nameBuffer.chars[this.nameBuffer.length++] = '\'';
                    continue;
                }

                // A quote followed by neither a quote nor '!' ends the scan without a match.
                if (code != 33)
                {
                    break;
                }

                // A closing quote followed by '!' leaves quoted mode so the '!' is handled below;
                // for example, 'My Sheet'!A1 puts My Sheet into nameBuffer before parseBook runs
                // on it.
                quoted = 0;
            }

            if (quoted == 0)
            {
                if (code == 33)
                {
                    Group group = owner.getGroup();
                    FormatParser prefixParser = group.getStringParser(this.nameBuffer);
                    BookImpl prefixBook = this.parseBook(prefixParser, owner);
                    group.release(prefixParser);
                    if (prefixBook != null)
                    {
                        // After the prefix a range is tried first; a defined name is tried only
                        // when sheet and otherSheet are the same, which includes both being null
                        // after a book-only prefix, and it is scoped to that sheet.
                        found = this.parseName(parser) || this.sheet == this.otherSheet && this.parseDefinedName(parser, prefixBook, this.sheet, create);
                    }
                    break;
                }

                // Outside quotes, a code that weightTable.isSymbol rejects ends the scan, unless
                // it is '.', ':', '[' or ']'.
                if (!parser.weightTable.isSymbol(code) && code != 46 && code != 58 && code != 91 && code != 93)
                {
                    break;
                }
            }

            if (code == 0)
            {
                break;
            }

            // The buffer receives the raw character from chars, not the weight code, with the
            // index checked against the text bounds.
            char current = 0 <= parser.pos - 1 && parser.pos - 1 < parser.length ? parser.chars[parser.pos - 1] : 0;

            this.nameBuffer.ensureCapacity(1);
            this.nameBuffer.chars[this.nameBuffer.length++] = current;
        }

        if (!found)
        {
            this.clear();
            parser.pos = start;
        }

        return found;
    }

    public boolean parseDefinedName(FormatParser parser, BookImpl owner, SheetImpl scope, boolean create)
    {
        boolean found = false;
        int nameLength = 0;
        short code = 0;
        if (parser.pos < parser.length)
        {
            code = parser.weights[parser.pos];
        }

        // A name starts with '_', '\\' or a letter and goes on with letters, digits, '_', '.',
        // '\\' or '?', up to 255 characters; for example, Tax_Rate+1 reads Tax_Rate, length 8.
        if (code == 95 || code == 92 || parser.weightTable.isLetter(code))
        {
            do
            {
                ++nameLength;
                code = 0;
                if (0 <= nameLength + parser.pos && nameLength + parser.pos < parser.length)
                {
                    code = parser.weights[nameLength + parser.pos];
                }
            }
            while ((parser.weightTable.isLetterOrDigit(code) || code == 95 || code == 46 || code == 92 || code == 63) && 255 > nameLength);
        }

        if (nameLength != 0)
        {
            Group group = owner.getGroup();
            String name = new String(parser.chars, parser.pos, nameLength);
            this.resolvedName = owner.findDefinedName(name, scope);
            if (this.resolvedName == null && create)
            {
                try
                {
                    // With create set, a missing name is defined in owner with null value
                    // arguments and basic locale info, then looked up again; an F1Exception leaves
                    // resolvedName null.
                    owner.setDefinedNameValue(null, null, 0, 0, name, null, Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912));
                    this.resolvedName = owner.findDefinedName(name, scope);
                }
                catch (F1Exception e)
                {
                }
            }

            if (this.resolvedName != null)
            {
                // The position moves past the name only on success, so a failed lookup leaves the
                // parser where it was.
                parser.pos += nameLength;
                found = true;
            }
        }

        return found;
    }

    public boolean parseName(FormatParser parser)
    {
        // The parsed range goes into nameTable.
        return this.nameParser.parseInto(parser, this.nameTable, true);
    }

    public boolean parseReference(FormatParser parser, SheetImpl target, boolean create)
    {
        this.clear();
        // A prefixed reference is tried first, then a range; text that nameParser accepts as a
        // range is therefore never looked up as a defined name.
        return this.parseQuotedRef(parser, target.m_book, create) || this.parseName(parser) || this.parseDefinedName(parser, target.m_book, target, create);
    }
}
