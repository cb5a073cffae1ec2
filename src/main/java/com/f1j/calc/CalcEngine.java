/*
 * Builds formula token lists for a parser, interns finished expressions in a shared pool, rewrites
 * references when a block of cells moves or sheets are removed, and drives background
 * recalculation and garbage collection. The parse state is the tokenHead/tokenTail list, the
 * tokenStack operand stack and the recordStack of branch markers. resetStack must run before any
 * push call, and each push appends one token and moves the stack top. A fixup stores its bounds in
 * fields that fixup sets and adjustRefs reads for every reference, and a pooled formula is cloned
 * before its first change. The parse, evaluate, recalc and run paths call checkSupBooks first so
 * that links to other books and their sheet spans are current.
 */
package com.f1j.calc;

import com.f1j.paint.Insets2;
import com.f1j.paint.CellBoundsList;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Cache;
import com.f1j.spreadsheet.CellStyle;
import com.f1j.spreadsheet.ConditionalFormat;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.ObjectWriteCursor;
import com.f1j.spreadsheet.FormulaContainer;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.ConditionalFormatGroup;
import com.f1j.spreadsheet.CellWriter;
import com.f1j.spreadsheet.ObjectAnchor;
import com.f1j.spreadsheet.CellFormula;
import com.f1j.spreadsheet.CellReader;
import com.f1j.spreadsheet.FixupContext;
import com.f1j.spreadsheet.Bounds;
import com.f1j.spreadsheet.BookGroup;
import com.f1j.spreadsheet.CommentIterator;
import com.f1j.spreadsheet.Cell;
import com.f1j.spreadsheet.Formula;
import com.f1j.spreadsheet.CellRange;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Mapper;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ThreadPool;
import com.zenvarix.util.Grid;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.BaseFormat;

/**
 * Runs as a Runnable on the group's thread pool. scheduleRun keeps it queued no more than once at
 * a time, and run recalculates and collects garbage while holding the group lock.
 */
public class CalcEngine extends Base
    implements com.f1j.spreadsheet.CalcEngine, Runnable
{

    /**
     * Queues a branch marker whose target is not yet known; the next insertToken points every
     * queued marker at the token it inserts. recordTop is the index of the last queued marker, or
     * -1 when none is queued, so after the pre-increment it equals the length exactly when the
     * array is full.
     */
    protected void pushRecord(CopyToken record)
    {
        try
        {
            if (++recordTop == recordStack.length)
            {
                recordStack = (CopyToken[]) Obj.checkSize(CopyToken.class, recordStack, recordTop + 1, recordTop / 2);
            }
            recordStack[recordTop] = record;
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Hook that the operand-class rewrite in adjustOperandFlags goes through; here it just hands
     * the class value (32, 64 or 96 from that method) to setType.
     */
    protected void applyOperandClass(Token token, short operandClass)
    {
        token.setType(operandClass);
    }

    // Inserts a conversion token in front of every token that yields return class 3.
    protected void convertTokens()
    {
        // The loop is a do-while, so tokenHead must be non-null. replaceTokenIn puts the
        // ArrayEvalToken where the class-3 token was, and the relinking then puts the token back
        // right after it, giving predecessor, conversion, token, successor. Setting the token to
        // class 1 and continuing from its next converts each token once.
        Token token = tokenHead;
        do
        {
            if (token.getReturnClass() == 3)
            {
                Token conversion = new ArrayEvalToken(token.getArgCount());
                replaceTokenIn(tokenHead, token, conversion);
                // Reads conversion.next, which replaceTokenIn set to the token's old successor,
                // before conversion.next is overwritten; swapping these two lines would cut off
                // the rest of the list.
                token.next = conversion.next;
                conversion.next = token;
                token.setReturnClass((short) 1);
            }
        }
        while ((token = token.next) != null);
    }

    /**
     * Returns the interned converted copy when a token yields return class 3, otherwise the
     * argument unchanged. It borrows tokenHead and leaves it null, so it must not run while a
     * formula is being built.
     */
    protected Expression convertExpression(Expression expression)
    {
        for (Token token = expression.terms; token != null; token = token.next)
        {
            if (token.getReturnClass() == 3)
            {
                // The argument may be a pooled expression that other owners share, so the
                // conversion works on a clone made with the shared context.
                Expression copy = expression.cloneWith(BookImpl.sharedContext);
                tokenHead = copy.terms;
                convertTokens();
                tokenHead = null;
                expression = internFormula(copy);
            }
        }
        return expression;
    }

    /**
     * Returns the call's result class. For a non-reference function with resultClass 0 whose
     * arguments take no arrays the result is 3 when any argument yields class 1 or 3 (or 2 in
     * arrayMode), otherwise 0, and no token changes. For the other functions the class-3 tokens
     * of each argument are resolved.
     */
    protected short resolveTokens(BaseFunction function, int argCount)
    {
        if (!function.isReferenceFunction() && function.resultClass == 0 && !function.acceptsArray(1))
        {
            boolean arrayResult = false;
            for (int i = 0; i < argCount; i++)
            {
                // tokenStack[stackTop - i] is the result token of argument argCount - i, so the
                // top argCount entries cover each argument once. Example: in arrayMode an argument
                // ending in a class-2 token makes the call class 3; outside arrayMode it does not.
                switch (tokenStack[stackTop - i].getReturnClass())
                {
                    case 1:
                        arrayResult = true;
                        break;
                    case 2:
                        if (arrayMode)
                            arrayResult = true;
                        break;
                    case 3:
                        arrayResult = true;
                        break;
                    default:
                        break;
                }
            }
            if (arrayResult)
                return 3;
            return 0;
        }
        // Each argument's tokens run from the token after the previous argument's result up to its
        // own result token, tokenStack[slot + 1]; when slot is -1 the walk starts at tokenHead.
        // Example: argCount 2 and stackTop 5 give slots 3 and 4, so the walks are
        // tokenStack[3].next..tokenStack[4] and tokenStack[4].next..tokenStack[5].
        int argIndex = 0;
        while (argIndex < argCount)
        {
            int slot = stackTop - argCount + argIndex++;
            Token token = slot >= 0 ? tokenStack[slot].next : tokenHead;
            Token last = tokenStack[slot + 1];
            // argIndex has already been incremented, so convertsArg gets a 1-based argument
            // number.
            boolean convert = function.convertsArg(argIndex);
            for (; token != null; token = token.next)
            {
                if (token.getReturnClass() == 3)
                {
                    // Arguments that the function converts get an ArrayEvalToken in front of each
                    // class-3 token, as convertTokens does; in the other arguments such tokens
                    // drop to class 0.
                    if (convert)
                    {
                        Token conversion = new ArrayEvalToken(token.getArgCount());
                        replaceTokenIn(tokenHead, token, conversion);
                        token.next = conversion.next;
                        conversion.next = token;
                        token.setReturnClass((short) 1);
                    }
                    else
                    {
                        token.setReturnClass((short) 0);
                    }
                }
                // Stops at the argument's own result token, so the tokens of later arguments are
                // left for their own pass.
                if (token == last)
                    break;
            }
        }
        return function.resultClass;
    }

    /**
     * Does nothing unless scheduleGC has set gcScheduled. Links are refreshed first, and the
     * second argument is true when no book is cached. An InterruptedException from an
     * interruptible sweep passes on to run.
     */
    public void checkGC(boolean interruptible)
        throws InterruptedException
    {
        if (gcScheduled)
        {
            checkSupBooks();
            collectGarbage(interruptible, ((ObjArray) bookCache).count == 0);
        }
    }

    // Like resolveTokens, but every argument occupies two stack slots.
    protected short resolvePairedTokens(BaseFunction function, int argCount)
    {
        // IF and CHOOSE use this method; a marker token follows each of their arguments on the
        // stack. The slot formula skips those markers. With argCount 3 and stackTop 5 the slots
        // are -1, 1 and 3, so the walks are tokenHead..tokenStack[0],
        // tokenStack[1].next..tokenStack[2] and tokenStack[3].next..tokenStack[4], and the markers
        // at 1, 3 and 5 lie outside every walk.
        int argIndex = 0;
        while (argIndex < argCount)
        {
            int slot = stackTop - argCount * 2 + argIndex++ * 2;
            Token token = slot >= 0 ? tokenStack[slot].next : tokenHead;
            Token last = tokenStack[slot + 1];
            boolean convert = function.convertsArg(argIndex);
            for (; token != null; token = token.next)
            {
                if (token.getReturnClass() == 3)
                {
                    if (convert)
                    {
                        Token conversion = new ArrayEvalToken(token.getArgCount());
                        replaceTokenIn(tokenHead, token, conversion);
                        token.next = conversion.next;
                        conversion.next = token;
                        token.setReturnClass((short) 1);
                    }
                    else
                    {
                        token.setReturnClass((short) 0);
                    }
                }
                if (token == last)
                    break;
            }
        }
        // Always 0; both callers set the call's class themselves.
        return 0;
    }

    /**
     * Queues a run only when the book's group has been flagged, which invalidateRecalc does, and
     * so does a fixup that changed one of the group's cells.
     */
    public void checkInvokeLater(BookImpl book)
    {
        if (book.relatedBooks.initialized)
            scheduleRun();
    }

    /**
     * Walks the group's books from last to first and recalculates only the first one it finds,
     * which must be in automatic recalc mode when autoOnly is set. An uninitialized group, or no
     * matching book, means no recalc.
     */
    public void checkRecalc(BookImpl book, boolean flag, boolean autoOnly)
        throws InterruptedException
    {
        checkSupBooks();
        BookGroup related = book.relatedBooks;
        if (related.initialized)
        {
            BookImpl[] books = related.books;
            int length = books.length;
            BookImpl candidate;
            do
            {
                if (length-- <= 0)
                    return;
                candidate = books[length];
            }
            while (autoOnly && !candidate.isAutoRecalc());
            recalc(candidate, flag, false);
        }
    }

    /**
     * Rewrites the class bits (type & 0x60) of the operator's operands, which are the top
     * getOperandCount() stack entries. For a range operator, class-64 operands and class-96
     * references become 32 (&& binds before ||), and the result class is 2. For any other operator
     * class 32 becomes 64, and in arrayMode 64 then becomes 96, so a class-32 operand ends as 96
     * there. The result is then 3 when an operand yields class 1 or 3 (or 2 in arrayMode), else 0.
     */
    protected short adjustOperandFlags(Operator operator)
    {
        int count = operator.getOperandCount();
        boolean arrayResult = false;
        for (int i = 0; i < count; i++)
        {
            Token token = tokenStack[stackTop - i];
            short operandClass = (short) (token.type & 0x60);
            short newClass = operandClass;
            if (operator.isRangeOp)
            {
                if (operandClass == 64 || operandClass == 96 && token.isReference())
                    newClass = 32;
            }
            else
            {
                if (operandClass == 32)
                    newClass = 64;
                if (newClass == 64 && arrayMode)
                    newClass = 96;
                switch (token.getReturnClass())
                {
                    case 1:
                        arrayResult = true;
                        break;
                    case 2:
                        if (arrayMode)
                            arrayResult = true;
                        break;
                    case 3:
                        arrayResult = true;
                        break;
                    default:
                        break;
                }
            }
            if (newClass != operandClass)
                applyOperandClass(token, newClass);
        }
        if (operator.isRangeOp)
            return 2;
        if (arrayResult)
            return 3;
        return 0;
    }

    /**
     * Cheap guard at the parse, evaluate and recalc entry points; the full refresh runs only after
     * a link change has set supBooksDirty.
     */
    public void checkSupBooks()
    {
        if (supBooksDirty)
            refreshLinks();
    }

    // Copies the current formula before its first change and optionally puts an error literal in place of the current token.
    void commitPending(boolean insertError)
    {
        // While formulaDirty is true, currentFormula is the unchanged and possibly pooled
        // expression, so the first write clones it. Later writes in the same formula go straight
        // to the copy.
        if (formulaDirty)
        {
            Expression copy = currentFormula.cloneWith(BookImpl.sharedContext);
            Token source = currentFormula.terms;
            Token target = copy.terms;
            // Walks the current formula and the copy in step until the former reaches tokenCursor.
            // tokenCursor then moves to the token at the same position in the copy, and the
            // caller's walk continues there.
            for (; source != tokenCursor; source = source.next)
                target = target.next;
            tokenCursor = target;
            currentFormula = copy;
            formulaDirty = false;
        }
        if (insertError)
        {
            // The literal keeps the replaced token's class bits. replaceTokenIn returns the new
            // head when the cursor was the first token, and the cursor moves to the literal, so
            // the walk resumes at the replaced token's successor.
            Literal error = new Literal((short) 28, tokenCursor.classBits);
            error.valueType = 4;
            error.number = 4.0;
            currentFormula.terms = replaceTokenIn(currentFormula.terms, tokenCursor, error);
            tokenCursor = error;
        }
    }

    /**
     * Inclusive test against the destination rectangle; fixup uses it to decide deleteMode for the
     * cell it is walking.
     */
    boolean inTargetRange(int row, int col)
    {
        if (row >= srcRowMin && row <= srcRowMax && col >= srcColMin && col <= srcColMax)
            return true;
        return false;
    }

    public CellRange evaluate(Formula formula, SheetImpl sheet, int row, int col, boolean flag)
    {
        checkSupBooks();
        // The group is cast to RecalcManager, the type that getRelatedBooks and refreshLinks
        // create.
        return ((RecalcManager) sheet.m_book.relatedBooks).evaluate((Expression) formula, sheet, row, col, flag);
    }

    public CellRange evaluate(String text, SheetImpl sheet, int row, int col, boolean flag, BasicLocaleInfo info)
        throws F1Exception
    {
        // Parses with flags 0. parse returns null for null or empty text, and that is reported as
        // F1Exception code 4.
        Formula formula = parse(text, (BookImpl) sheet.getBook(), sheet, row, col, 0, info);
        if (formula == null)
            throw new F1Exception((short) 4);
        return evaluate(formula, sheet, row, col, flag);
    }

    /**
     * A pure lookup: unlike getLinkEntry it neither marks a found span nor creates one, and it
     * returns null when no span has this link and this exact sheet pair.
     */
    SheetSpan findLinkEntry(ExternalBookLink link, int firstSheet, int lastSheet)
    {
        for (int i = 0; i < refLinks.count; i++)
        {
            ObjArray links = refLinks;
            SheetSpan span = (SheetSpan) (i >= links.count ? null : links.items[i]);
            if (span.link == link && span.firstSheet == firstSheet && span.lastSheet == lastSheet)
                return span;
        }
        return null;
    }

    /**
     * Matches only a link to this book with external false and no name. It returns null when there
     * is none, without creating one as linkBook does.
     */
    ExternalBookLink findBookLink(BookImpl book)
    {
        for (int i = 0; i < bookLinks.count; i++)
        {
            ObjArray links = bookLinks;
            ExternalBookLink link = (ExternalBookLink) (i >= links.count ? null : links.items[i]);
            if (link.matches(book, false, null))
                return link;
        }
        return null;
    }

    /**
     * Builds an Expression from the list at tokenHead and returns the pooled instance. The object
     * comes from spareFormula when one is left over, and its hash is recomputed for the new terms
     * before the pool lookup.
     */
    protected Expression acquireFormula()
    {
        Expression expression = spareFormula;
        if (expression != null)
            spareFormula = null;
        else
            expression = new Expression();
        expression.terms = tokenHead;
        expression.rehash();
        allocCount++;
        Expression interned = internFormula(expression);
        // The pool already held an equal expression, so the new object becomes the spare. Its
        // terms are dropped so it does not hold the discarded token list, and refCount is zeroed
        // for its next use.
        if (interned != expression)
        {
            spareFormula = expression;
            expression.refCount = 0;
            expression.terms = null;
        }
        return interned;
    }

    /**
     * Rewrites one reference token for the fixup whose bounds fixup stored. Relative ends are
     * stored as offsets from the formula's cell, so shiftRow and shiftColumn first make them
     * absolute. The block rules then move or trim the absolute range, and at the end the relative
     * ends are turned back into offsets. New values are written only when something changed;
     * cellDeleted reports a reference that left the grid or was overwritten.
     */
    void adjustRefs(Token token)
    {
        SheetSpan span = token.getSheetSpan();
        SheetSpan newSpan = span;
        BookImpl book;
        int firstSheet;
        int lastSheet;
        // A reference without its own span uses the book and sheet that fixupState currently
        // points at; in a cell of the destination range, the block's, where it was written.
        if (span != null)
        {
            book = span.link.book;
            // A span stored with its sheets reversed is put in order. A negative lastSheet is left
            // as it is; fixupSheets writes -1 for a span whose sheets were all deleted.
            if ((firstSheet = span.firstSheet) > (lastSheet = span.lastSheet) && lastSheet >= 0)
            {
                int swap = firstSheet;
                firstSheet = lastSheet;
                lastSheet = swap;
            }
        }
        else
        {
            book = deleteMode ? fixupBook : fixupState.book;
            firstSheet = lastSheet = deleteMode ? fixupSheet : fixupState.sheetIndex;
        }
        // inSource means the reference's sheets lie within the moved block's sheets, and inTarget
        // means they lie within the destination's. A reference in neither is left alone unless
        // deleteMode is on.
        boolean inSource = book == fixupBook && firstSheet >= fixupSheet && lastSheet <= fixupLastSheet;
        boolean inTarget = book == targetBook && firstSheet >= targetSheet && lastSheet <= targetLastSheet;
        // While names, styles and conditional formats are fixed, inFixupBooks is true, so their
        // relative ends count as not movable and keep their values. In the cell and object walks
        // it is false, and relative ends move with the block.
        boolean shiftRelative = !inFixupBooks;
        if (!inSource && !inTarget && !deleteMode)
            return;
        boolean sameSheets = fixupBook == targetBook && fixupSheet == targetSheet && fixupLastSheet == targetLastSheet;
        int row1 = token.getRow1();
        int oldRow1 = row1;
        boolean row1Movable = true;
        boolean row1Relative = token.isRow1Relative();
        if (row1Relative)
        {
            row1Movable = shiftRelative;
            // Example: a relative row offset of -1, stored masked as 0x3fffffff, in a cell at
            // rowDelta 10 becomes (0x3fffffff + 10) & 0x3fffffff = 9.
            row1 = shiftRow(row1);
        }
        int col1 = token.getCol1();
        int oldCol1 = col1;
        boolean col1Movable = true;
        boolean col1Relative = token.isCol1Relative();
        if (col1Relative)
        {
            col1Movable = shiftRelative;
            col1 = shiftColumn(col1);
        }
        int row2 = token.getRow2();
        int oldRow2 = row2;
        boolean row2Movable = true;
        boolean row2Relative = token.isRow2Relative();
        if (row2Relative)
        {
            row2Movable = shiftRelative;
            row2 = shiftRow(row2);
        }
        // Ends of the same kind that can both move are put in order, so the inside tests below see
        // row1 no greater than row2. A relative end paired with an absolute one keeps its order.
        if (row1 > row2 && row1Relative == row2Relative && row1Movable && row2Movable)
        {
            int swap = row1;
            row1 = row2;
            row2 = swap;
        }
        int col2 = token.getCol2();
        int oldCol2 = col2;
        boolean col2Movable = true;
        boolean col2Relative = token.isCol2Relative();
        if (col2Relative)
        {
            col2Movable = shiftRelative;
            col2 = shiftColumn(col2);
        }
        if (col1 > col2 && col1Relative == col2Relative && col1Movable && col2Movable)
        {
            int swap = col1;
            col1 = col2;
            col2 = swap;
        }
        // Whole-column references (cols 0..32767) and whole-row references (rows 0..1073741823)
        // are noted here. They are restored to full span after the block rules, so no shift can
        // cut them.
        boolean allCols = col1 == 0 && col2 == 32767;
        boolean allRows = row1 == 0 && row2 == 1073741823;
        // The row ends count as inside without any test when the block spans every row. Otherwise
        // they are tested only if both ends can move, and a reference with a fixed end has both
        // row flags false.
        boolean rowsInside = fixupRowMin == 0 && fixupRowMax == 1073741823;
        boolean row1Inside = rowsInside;
        boolean row2Inside = rowsInside;
        if (!rowsInside && (row1Movable & row2Movable))
        {
            row1Inside = row1 >= fixupRowMin && row1 <= fixupRowMax;
            row2Inside = row2 >= fixupRowMin && row2 <= fixupRowMax;
            // When shiftLeft or shiftUp is set and rowShift is nonzero, a reference that
            // expandsOnInsert has one end judged again. With shiftUp, a last row just above the
            // block counts as inside and moves with it. Otherwise a first row equal to the block's
            // first row counts as outside and stays. The bracketed tests skip this for some
            // references during the cell walk: with shiftUp, a one-row reference at the formula's
            // own row rowDelta, on both block and destination sheets, with colDelta in the block's
            // columns.
            if (!noShift && rowShift != 0 && token.expandsOnInsert())
            {
                if (shiftUp)
                {
                    if (row2 == fixupRowMin - 1 && (!inFixupRange || !inSource || row2 > row1 || row1 != rowDelta || !inTarget || colDelta < fixupColMin || colDelta > fixupColMax))
                        row2Inside = true;
                }
                else if (row1 == fixupRowMin && (!inFixupRange || !inTarget || row2 > row1 || row1 != rowDelta - rowShift || !inTarget || colDelta < fixupColMin || colDelta > fixupColMax))
                {
                    row1Inside = false;
                }
            }
            rowsInside = row1Inside & row2Inside;
        }
        // rowsTouched means at least one row end lies in the block; the rule that moves a single
        // row end uses it.
        boolean rowsTouched = row1Inside | row2Inside;
        boolean colsInside = fixupColMin == 0 && fixupColMax == 32767;
        boolean col1Inside = colsInside;
        boolean col2Inside = colsInside;
        if (!colsInside && (col1Movable & col2Movable))
        {
            col1Inside = col1 >= fixupColMin && col1 <= fixupColMax;
            col2Inside = col2 >= fixupColMin && col2 <= fixupColMax;
            // The same end-judging along columns, for a column shift.
            if (!noShift && colShift != 0 && token.expandsOnInsert())
            {
                if (shiftUp)
                {
                    if (col2 == fixupColMin - 1 && (!inFixupRange || !inSource || col2 > col1 || col1 != colDelta || !inTarget || rowDelta < fixupRowMin || rowDelta > fixupRowMax))
                        col2Inside = true;
                }
                else if (col1 == fixupColMin && (!inFixupRange || !inTarget || col2 > col1 || col1 != colDelta - colShift || !inTarget || rowDelta < fixupRowMin || rowDelta > fixupRowMax))
                {
                    col1Inside = false;
                }
            }
            colsInside = col1Inside & col2Inside;
        }
        boolean colsTouched = col1Inside | col2Inside;
        // Reset on every call; fixupRanges and the object anchor code read it right after this
        // method returns.
        cellDeleted = false;
        int startRow1 = row1;
        int startCol1 = col1;
        int startRow2 = row2;
        int startCol2 = col2;
        adjust:
        {
            if (inSource)
            {
                // The whole reference lies in the block and moves by rowShift and colShift.
                // Example: rows 3..4 in a block moved up by 5 give row1 -2, so the reference is
                // deleted. The || chain stops at the first end that leaves the grid, so later ends
                // are not shifted, which does not matter because the reference is then deleted.
                if (rowsInside && colsInside)
                {
                    // A move to other sheets can carry a span-qualified reference only from one
                    // sheet to one sheet; such a reference gets the destination's span from
                    // linkEntryFor. Any wider span leaves the reference unchanged.
                    if (!sameSheets && span != null)
                    {
                        if (firstSheet != lastSheet || targetSheet != targetLastSheet)
                            break adjust;
                        newSpan = linkEntryFor(targetBook, targetSheet, targetSheet, fixupState.book);
                    }
                    // Without a span, in the block's own sheet, it can't name another sheet or
                    // book: it stays.
                    if (span == null && !deleteMode && !sameSheets)
                        break adjust;
                    if (row1Movable && ((row1 += rowShift) < 0 || row1 > 1073741823) || row2Movable && ((row2 += rowShift) < 0 || row2 > 1073741823)
                            || col1Movable && ((col1 += colShift) < 0 || col1 > 32767) || col2Movable && ((col2 += colShift) < 0 || col2 > 32767))
                    {
                        cellDeleted = true;
                    }
                }
                else if (rowsInside && colsTouched && rowShift == 0 && !allCols && sameSheets)
                {
                    if (col1Inside)
                    {
                        if (col1Movable && col1 + colShift <= col2)
                            col1 += colShift;
                    }
                    else if (col2Movable && col2 + colShift >= col1)
                    {
                        col2 += colShift;
                    }
                }
                else if (colsInside && rowsTouched && colShift == 0 && !allRows && sameSheets)
                {
                    if (row1Inside)
                    {
                        if (row1Movable && row1 + rowShift <= row2)
                            row1 += rowShift;
                    }
                    else if (row2Movable && row2 + rowShift >= row1)
                    {
                        row2 += rowShift;
                    }
                }
            }
        }
        // An unchanged reference that lies inside the destination range srcRowMin..srcRowMax ×
        // srcColMin..srcColMax is overwritten by the move. Fully covered means deleted. With
        // wrapRows, a partly covered one is trimmed back to its uncovered side along the move's
        // own axis: cols 1..4 against destination cols 3..6 of a move left become cols 1..2. An
        // end that cannot move passes only when the destination spans every row (or column).
        if (inTarget && row1 == startRow1 && row2 == startRow2 && col1 == startCol1 && col2 == startCol2
                && ((row1Movable & row2Movable) || srcRowMin == 0 && srcRowMax == 1073741823)
                && ((col1Movable & col2Movable) || srcColMin == 0 && srcColMax == 32767))
        {
            if (row1 >= srcRowMin && row2 <= srcRowMax)
            {
                if (col1 >= srcColMin && col2 <= srcColMax)
                {
                    cellDeleted = true;
                }
                else if (wrapRows && rowShift == 0)
                {
                    if (col1 < srcColMin)
                    {
                        if (col2 >= srcColMin && col2 <= srcColMax)
                            col2 = srcColMin - 1;
                    }
                    else if (col2 > srcColMax && col1 <= srcColMax)
                    {
                        col1 = srcColMax + 1;
                    }
                }
            }
            else if (col1 >= srcColMin && col2 <= srcColMax && wrapRows && colShift == 0)
            {
                if (row1 < srcRowMin)
                {
                    if (row2 >= srcRowMin && row2 <= srcRowMax)
                        row2 = srcRowMin - 1;
                }
                else if (row2 > srcRowMax && row1 <= srcRowMax)
                {
                    row1 = srcRowMax + 1;
                }
            }
        }
        // A deleted reference inside a formula becomes the error literal, and nothing else is
        // written. For the cellBuffer callers tokenCursor is null, and they act on cellDeleted
        // themselves.
        if (cellDeleted && tokenCursor != null)
        {
            commitPending(true);
            return;
        }
        if (allCols)
        {
            col1 = 0;
            col2 = 32767;
        }
        if (allRows)
        {
            row1 = 0;
            row2 = 1073741823;
        }
        // Relative ends go back to offsets from the formula's cell, which is now at rowDelta and
        // colDelta. Example: a relative row 8 read from a cell at row 12 is stored as 8 - 12 = -4,
        // which the mask below turns into 0x3ffffffc.
        if (row1Relative)
            row1 -= rowDelta;
        if (col1Relative)
            col1 -= colDelta;
        if (row2Relative)
            row2 -= rowDelta;
        if (col2Relative)
            col2 -= colDelta;
        int newRow1 = row1 & 0x3fffffff;
        int newCol1 = col1 & 0x7fff;
        int newRow2 = row2 & 0x3fffffff;
        int newCol2 = col2 & 0x7fff;
        // The non-short-circuit | compares all four ends. A change to a formula that is still
        // pooled first clones it through commitPending, and token then becomes tokenCursor, the
        // copy's token at the same position. Callers that pass cellBuffer clear formulaDirty
        // first, so the buffer itself is written.
        if ((newRow1 != oldRow1 | newCol1 != oldCol1 | newRow2 != oldRow2 | newCol2 != oldCol2) || newSpan != span)
        {
            if (formulaDirty)
            {
                commitPending(false);
                token = tokenCursor;
            }
            token.setRow1(newRow1);
            token.setCol1(newCol1);
            token.setRow2(newRow2);
            token.setCol2(newCol2);
            if (newSpan != span)
                token.setSheetSpan(newSpan);
        }
    }

    /**
     * Rewrites every reference touched when the block (fixupBook sheets
     * fixupSheet..fixupLastSheet, rows fixupRowMin..fixupRowMax, cols fixupColMin..fixupColMax)
     * moves to the destination that starts at srcRowMin, srcColMin in targetBook. It walks formula
     * cells first. Then, for each non-transient book, it walks defined names and styles, and for
     * each sheet its conditional formats, their ranges, hyperlinks and drawing objects. When
     * context is non-null, each change is handed to it before being made.
     */
    public void fixup(BookImpl fixupBook, int fixupSheet, int fixupRowMin, int fixupColMin, int fixupLastSheet, int fixupRowMax, int fixupColMax,
            BookImpl targetBook, int targetSheet, int srcRowMin, int srcColMin, int targetLastSheet, int srcRowMax, int srcColMax,
            int flags, FixupContext context)
    {
        this.fixupBook = fixupBook;
        this.fixupSheet = fixupSheet;
        this.fixupRowMin = fixupRowMin;
        this.fixupColMin = fixupColMin;
        this.fixupLastSheet = fixupLastSheet;
        this.fixupRowMax = fixupRowMax;
        this.fixupColMax = fixupColMax;
        this.targetBook = targetBook;
        this.targetSheet = targetSheet;
        this.srcRowMin = srcRowMin;
        this.srcColMin = srcColMin;
        this.targetLastSheet = targetLastSheet;
        this.srcRowMax = srcRowMax;
        this.srcColMax = srcColMax;
        // Flag bits: 1 sets wrapRows, 4 wrapCols, 0x10 shiftLeft and 0x20 shiftUp. Further down, 8
        // skips conditional-format ranges and hyperlinks, and 2 skips object anchors.
        wrapRows = (flags & 1) != 0;
        wrapCols = (flags & 4) != 0;
        shiftLeft = (flags & 0x10) != 0;
        shiftUp = (flags & 0x20) != 0;
        noShift = !(shiftLeft | shiftUp);
        // Signed distance from block to destination. Example: block rows 5..9 moved to start at
        // row 8 give rowShift 3.
        rowShift = srcRowMin - fixupRowMin;
        colShift = srcColMin - fixupColMin;
        // The iterator walks the formula cells of the cached books. adjustRefs reads its current
        // book and sheetIndex for references that have no span.
        CommentIterator cells = getFixupState();
        inFixupBooks = false;
        inFixupRange = true;
        if (cells.restart())
        {
            do
            {
                FormulaCell cell = (FormulaCell) cells.cell;
                // rowDelta and colDelta hold the cell's position for shiftRow, shiftColumn and the
                // offset conversion in adjustRefs.
                int row = rowDelta = cells.rowIndex;
                int col = colDelta = cells.cellIndex;
                cell.row = row;
                cell.col = (short) col;
                Expression formula = cell.formula2;
                boolean arrayFormula = (formula.flags & 8) != 0;
                if (arrayFormula)
                {
                    // Only the top-left cell of an array formula is fixed up.
                    int firstRow = cells.rowIndex;
                    int firstCol = cells.cellIndex;
                    if (firstRow > 0)
                    {
                        Cell above = cells.sheet.getCell(firstRow - 1, firstCol);
                        if (above != null && above.getFormula() == formula)
                            continue;
                    }
                    if (firstCol > 0)
                    {
                        Cell left = cells.sheet.getCell(firstRow, firstCol - 1);
                        if (left != null && left.getFormula() == formula)
                            continue;
                    }
                }
                // A formula in a cell of the destination range was written for its place in the
                // block; deleteMode makes adjustRefs read its relative ends from there.
                deleteMode = cells.book == targetBook && cells.sheetIndex >= targetSheet && cells.sheetIndex <= targetLastSheet && inTargetRange(rowDelta, colDelta);
                Expression fixed = fixupFormula(((Cell) cell).sheet, formula);
                // The group's generation advances only on the first change since initialized was
                // cleared. Every rewritten cell is stamped with it in formatIndex.
                if (fixed != formula)
                {
                    BookGroup related = cells.book.relatedBooks;
                    if (!related.initialized)
                    {
                        related.initialized = true;
                        related.refCount++;
                    }
                    int stamp = related.refCount;
                    if (arrayFormula)
                    {
                        // The first token of an array formula is the AreaRef giving the array's
                        // extent, and every cell in it receives the same new formula object.
                        AreaRef range = (AreaRef) fixed.terms;
                        // The extent is read from the fixed formula, so every cell of the array's
                        // new extent gets it. The same object in each cell is what the top-left
                        // test above compares against.
                        for (int r = range.firstRow; r <= range.lastRow; r++)
                        {
                            for (int c = range.firstCol; c <= range.lastCol; c++)
                            {
                                FormulaCell member = (FormulaCell) cells.sheet.getCell(r, c);
                                if (context != null)
                                    context.recordAction(member, fixed);
                                member.formula2 = fixed;
                                ((Cell) member).formatIndex = (char) stamp;
                            }
                        }
                        continue;
                    }
                    if (context != null)
                        context.recordAction(cell, fixed);
                    cell.formula2 = fixed;
                    ((Cell) cell).formatIndex = (char) stamp;
                }
            }
            while (cells.advanceCell());
        }
        // Names, styles and the later walks have no cell of their own, so the offsets and
        // deleteMode are reset before them.
        colDelta = 0;
        rowDelta = 0;
        deleteMode = false;
        inFixupRange = false;
        Cache cache = bookCache;
        for (int i = 0; i < cache.count; i++)
        {
            BookImpl book = cache.getBook(i);
            if (book.transientBook)
                continue;
            inFixupBooks = true;
            int savedSheet = fixupState.sheetIndex;
            int nameCount = book.getDefinedNameCount();
            while (nameCount-- > 0)
            {
                DefinedName name = book.getDefinedNameAt(nameCount);
                Expression formula = (Expression) name.formula;
                if (formula != null)
                {
                    // A sheet-scoped name is fixed as if on its own sheet. Any other name uses the
                    // sheet that the cell walk left in fixupState, which is restored after the
                    // loop.
                    fixupState.sheetIndex = name.sheet != null ? name.sheet.getSheetNumber() : savedSheet;
                    Expression fixed = fixupFormula(null, formula);
                    if (fixed != formula)
                    {
                        if (context != null)
                            context.recordAction(name, fixed);
                        name.formula = fixed;
                    }
                }
            }
            fixupState.sheetIndex = savedSheet;
            int styleCount = book.getStyleCount();
            while (styleCount-- > 0)
            {
                CellFormula cellFormula = book.getStyleAt(styleCount);
                Expression formula = (Expression) cellFormula.formula;
                if (formula != null)
                {
                    Expression fixed = fixupFormula(null, formula);
                    if (fixed != formula)
                    {
                        if (context != null)
                            context.recordAction(cellFormula, fixed);
                        cellFormula.formula = fixed;
                    }
                }
            }
            // adjustRefs puts in an error literal only when tokenCursor is non-null, so the cursor
            // is cleared before anchors and ranges use cellBuffer; fixupFormula also leaves it
            // null when its walk ends.
            tokenCursor = null;
            int sheetCount = book.getSheetCount();
            while (sheetCount-- > 0)
            {
                SheetImpl sheet = book.sheets[sheetCount];
                // The references of the sheet's conditional formats are on this sheet, as its
                // objects' are below; the cell walk left fixupState past the last sheet.
                fixupState.book = book;
                fixupState.sheetIndex = sheetCount;
                inFixupBooks = true;
                int groupCount = sheet.getConditionalFormatCount();
                while (groupCount-- > 0)
                {
                    ConditionalFormatGroup formats = sheet.getConditionalFormat(groupCount);
                    int formatCount = formats.getFormatCount();
                    while (formatCount-- > 0)
                    {
                        ConditionalFormat format = formats.getFormat(formatCount);
                        Expression formula1 = (Expression) format.m_formula1;
                        if (formula1 != null)
                        {
                            Expression fixed = fixupFormula(sheet, formula1);
                            if (fixed != formula1)
                                format.m_formula1 = fixed;
                        }
                        Expression formula2 = (Expression) format.m_formula2;
                        if (formula2 != null)
                        {
                            Expression fixed = fixupFormula(sheet, formula2);
                            if (fixed != formula2)
                                format.m_formula2 = fixed;
                        }
                    }
                    // Ranges are adjusted unless flag 8 is set, and the group's bounds are
                    // recomputed only when a range changed.
                    if ((flags & 8) == 0 && fixupRanges(book, sheetCount, formats.ranges))
                        formats.ranges.computeBounds(formats.bounds);
                }
                if ((flags & 8) == 0)
                {
                    int hyperlinkCount = sheet.getHyperlinkCount();
                    while (hyperlinkCount-- > 0)
                        fixupRanges(book, sheetCount, sheet.getHyperlink(hyperlinkCount));
                }
                ObjectWriteCursor objects = sheet.getObjectCursor();
                // Relative ends in object formulas move like those in cell formulas.
                inFixupBooks = false;
                if (objects.startRight())
                {
                    do
                    {
                        GRObject object = objects.current;
                        boolean recorded = false;
                        anchor:
                        if ((flags & 2) == 0)
                        {
                            fixupState.book = book;
                            fixupState.sheetIndex = sheetCount;
                            formulaDirty = false;
                            ObjectAnchor pos = object.m_pos;
                            // With wrapRows on the block's own sheet, firstRow..lastRow by
                            // firstCol..lastCol is the band between the destination start and the
                            // block. Example: block cols 6..9 moved to col 3 on the same rows give
                            // colShift -3 and band cols 3..5. An object within the band's rows
                            // that overlaps its columns is cut. An object wholly inside the band
                            // is deleted, cols 4..8 become 3..5, cols 1..4 become 1..2, and cols
                            // 1..8 become 1..5.
                            if (wrapRows && book == fixupBook && sheetCount == fixupSheet)
                            {
                                int firstRow = srcRowMin;
                                int lastRow = rowShift == 0 ? srcRowMax : srcRowMin - rowShift - 1;
                                int firstCol = srcColMin;
                                int lastCol = colShift == 0 ? srcColMax : srcColMin - colShift - 1;
                                boolean rowsWithin = ((Bounds) pos).firstRow >= firstRow && ((Bounds) pos).lastRow <= lastRow;
                                boolean colsWithin = ((Bounds) pos).firstCol >= firstCol && ((Bounds) pos).lastCol <= lastCol;
                                boolean rowsOverlap = ((Bounds) pos).firstRow <= lastRow && ((Bounds) pos).lastRow >= firstRow;
                                boolean colsOverlap = ((Bounds) pos).firstCol <= lastCol && ((Bounds) pos).lastCol >= firstCol;
                                if (rowsWithin && colsOverlap && colShift != 0 || colsWithin && rowsOverlap && rowShift != 0)
                                {
                                    // Saving the whole object sets recorded, so its formula
                                    // changes below are not handed to context a second time.
                                    if (context != null)
                                    {
                                        context.saveObject(object);
                                        recorded = true;
                                    }
                                    if (rowsWithin)
                                    {
                                        if (colsWithin)
                                        {
                                            object.m_bDeleted = true;
                                            break anchor;
                                        }
                                        boolean colsShifted = colShift != 0 && colsOverlap;
                                        if (firstCol <= ((Bounds) pos).firstCol)
                                        {
                                            pos.leftOffset = 0;
                                            ((Bounds) pos).firstCol = firstCol;
                                            ((Bounds) pos).lastCol = firstCol + (((Bounds) pos).lastCol - lastCol) - 1;
                                            break anchor;
                                        }
                                        if (lastCol >= ((Bounds) pos).lastCol)
                                        {
                                            pos.rightOffset = 1023;
                                            ((Bounds) pos).lastCol = firstCol - 1;
                                            break anchor;
                                        }
                                        ((Bounds) pos).lastCol += colShift;
                                        break anchor;
                                    }
                                    if (firstRow <= ((Bounds) pos).firstRow)
                                    {
                                        pos.topOffset = 0;
                                        ((Bounds) pos).firstRow = firstRow;
                                        ((Bounds) pos).lastRow = firstRow + (((Bounds) pos).lastRow - lastRow) - 1;
                                        break anchor;
                                    }
                                    if (lastRow >= ((Bounds) pos).lastRow)
                                    {
                                        pos.bottomOffset = 255;
                                        ((Bounds) pos).lastRow = firstRow - 1;
                                        break anchor;
                                    }
                                    ((Bounds) pos).lastRow += rowShift;
                                    break anchor;
                                }
                            }
                            // Any other object's anchor goes through adjustRefs as an absolute
                            // area in cellBuffer. fixupState points at this book and sheet, and
                            // formulaDirty is cleared, so the buffer is written in place.
                            cellBuffer.row1 = ((Bounds) pos).firstRow;
                            cellBuffer.col1 = (short) ((Bounds) pos).firstCol;
                            cellBuffer.row2 = ((Bounds) pos).lastRow;
                            cellBuffer.col2 = (short) ((Bounds) pos).lastCol;
                            adjustRefs(cellBuffer);
                            if (cellDeleted || ((Bounds) pos).firstRow != cellBuffer.row1 || ((Bounds) pos).firstCol != cellBuffer.col1
                                    || ((Bounds) pos).lastRow != cellBuffer.row2 || ((Bounds) pos).lastCol != cellBuffer.col2)
                            {
                                if (context != null)
                                {
                                    context.saveObject(object);
                                    recorded = true;
                                }
                                if (cellDeleted)
                                {
                                    object.m_bDeleted = true;
                                }
                                else
                                {
                                    ((Bounds) pos).firstRow = cellBuffer.row1;
                                    ((Bounds) pos).firstCol = cellBuffer.col1;
                                    ((Bounds) pos).lastRow = cellBuffer.row2;
                                    ((Bounds) pos).lastCol = cellBuffer.col2;
                                }
                            }
                        }
                        int formulaCount = object.getFormulaCount();
                        while (formulaCount-- > 0)
                        {
                            Expression formula = (Expression) object.getFormula(formulaCount);
                            Expression fixed = fixupFormula(sheet, formula);
                            if (fixed != formula)
                            {
                                FormulaContainer container = object.getFormulaContainer(formulaCount);
                                if (context != null && !recorded)
                                    context.recordAction(container, fixed);
                                container.setFormula(fixed);
                            }
                        }
                    }
                    while (objects.advanceRight());
                }
            }
        }
        currentFormula = null;
    }

    /**
     * Returns formula when no token changed, else the interned rewritten copy. On the first change
     * commitPending swaps currentFormula for the copy, which the test at the end detects. Normally
     * each token's accept is called with this engine; with refTarget set, only name references are
     * looked at.
     */
    Expression fixupFormula(SheetImpl sheet, Expression formula)
    {
        currentFormula = formula;
        formulaDirty = true;
        tokenCursor = formula.terms;
        if (refTarget == null)
        {
            // With wrapCols a leading token of type 1 is skipped. The do-while needs the formula
            // to have at least one token.
            if (tokenCursor.type == 1 && wrapCols)
                tokenCursor = tokenCursor.next;
            do
            {
                tokenCursor.accept(this);
            }
            while ((tokenCursor = tokenCursor.next) != null);
        }
        else
        {
            do
            {
                // Types 64..95 drop by 32 and 96..127 by 64 onto 32..63, so one check covers every
                // class variant. Example: 99 becomes 35, the type cast to NameRef here.
                short type = (short) tokenCursor.type;
                if (type >= 64)
                {
                    if (type <= 95)
                        type -= 32;
                    else if (type <= 127)
                        type -= 64;
                }
                if (type == 35)
                {
                    DefinedName name = ((NameRef) tokenCursor).name;
                    DefinedName resolved = resolveNameRef(sheet, name);
                    if (resolved != name)
                        ((NameRef) tokenCursor).name = resolved;
                }
            }
            while ((tokenCursor = tokenCursor.next) != null);
        }
        if (formula == currentFormula)
            return formula;
        return internFormula(currentFormula);
    }

    /**
     * Only references to refTarget are resolved, through resolveName with this sheet. When that
     * gives another name, commitPending first clones a pooled formula and moves tokenCursor onto
     * the copy, so fixupFormula's assignment lands in the copy.
     */
    private DefinedName resolveNameRef(SheetImpl sheet, DefinedName name)
    {
        if (name == refTarget)
        {
            name = name.resolveName(sheet);
            if (name != refTarget && formulaDirty)
                commitPending(false);
        }
        return name;
    }

    public void fixupRefsTo(DefinedName target)
    {
        // Runs the full fixup walk in refTarget mode over the target's book, with bounds of 0 and
        // flags 0. The finally restores normal mode even if fixup throws.
        refTarget = target;
        try
        {
            BookImpl book = target.getBook();
            fixup(book, 0, 0, 0, 0, 0, 0, book, 0, 0, 0, 0, 0, 0, 0, null);
        }
        finally
        {
            refTarget = null;
        }
    }

    /**
     * Makes a stored column absolute for the cell at colDelta, masked to 15 bits. In deleteMode
     * colShift is taken off, giving the column as seen from the cell's place before the move.
     * Example: offset 1 in a cell now at col 12, moved by colShift 5, gives 1 + 12 - 5 = 8.
     */
    int shiftColumn(int col)
    {
        return (!deleteMode ? col + colDelta : col + colDelta - colShift) & 0x7fff;
    }

    /**
     * Row counterpart of shiftColumn, masked to 30 bits so that a negative result wraps into the
     * row field.
     */
    int shiftRow(int row)
    {
        return (!deleteMode ? row + rowDelta : row + rowDelta - rowShift) & 0x3fffffff;
    }

    private boolean fixupRanges(BookImpl book, int sheetIndex, CellBoundsList ranges)
    {
        boolean changed = false;
        // Walked from the end: a range that changes is taken out and its new bounds go to the end,
        // so no range is skipped or adjusted twice.
        for (int i = ranges.size(); i-- > 0; )
        {
            Insets2 range = ranges.get(i);
            fixupState.book = book;
            fixupState.sheetIndex = sheetIndex;
            formulaDirty = false;
            // Insets2 bounds are exclusive at the right and bottom, so they become inclusive ends
            // for cellBuffer and are converted back in addBounds. Example: top 2 and bottom 5
            // cover rows 2..4.
            cellBuffer.row1 = range.top;
            cellBuffer.col1 = (short) range.left;
            cellBuffer.row2 = range.bottom - 1;
            cellBuffer.col2 = (short) (range.right - 1);
            adjustRefs(cellBuffer);
            if (cellDeleted || range.top != cellBuffer.row1 || range.left != cellBuffer.col1 || range.bottom - 1 != cellBuffer.row2 || range.right - 1 != cellBuffer.col2)
            {
                ranges.remove(range);
                if (!cellDeleted)
                    ranges.addBounds(cellBuffer.col1, cellBuffer.row1, cellBuffer.col2 + 1, cellBuffer.row2 + 1);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Trims the sheet spans of book when sheets firstSheet..lastSheet are removed (delta below 0);
     * any other delta leaves spans alone here. A span that sticks out on one side keeps that side,
     * and one lying within the deleted sheets gets -1..-1. A span that has kept sheets on both
     * sides of the deleted ones is not changed. Example: span 1..4 with sheets 3..5 deleted
     * becomes 1..2.
     */
    public void fixupSheets(BookImpl book, int firstSheet, int lastSheet, int delta, FixupContext context)
    {
        int index = refLinks.count;
        while (index-- > 0)
        {
            ObjArray links = refLinks;
            SheetSpan span = (SheetSpan) (index >= links.count ? null : links.items[index]);
            if (span.link.book == book && delta < 0)
            {
                int first = span.firstSheet;
                int last = span.lastSheet;
                if (last >= firstSheet && first <= lastSheet && (first >= firstSheet || last <= lastSheet))
                {
                    // The link and the span are saved in context before they change.
                    if (context != null)
                    {
                        context.saveObject(span.link);
                        context.saveObject(span);
                    }
                    if (first < firstSheet)
                    {
                        last = firstSheet - 1;
                    }
                    else if (last > lastSheet)
                    {
                        first = lastSheet + 1;
                    }
                    else
                    {
                        last = -1;
                        first = -1;
                    }
                    span.firstSheet = (short) first;
                    span.lastSheet = (short) last;
                }
            }
        }
        invalidateSupBooks();
        checkSupBooks(); // no thread runs it: spans follow their sheets by name before anyone reads them
    }

    /**
     * A non-interruptible sweep. Any exception from the link refresh or the sweep is swallowed.
     */
    public void gc()
    {
        try
        {
            checkSupBooks();
            collectGarbage(false, false);
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * First drops the scratch objects and free lists; the parse stacks, fixup iterator, unparser
     * buffers and free lists are rebuilt on demand, so this must not run during a parse or fixup.
     * The sweep then clears the used marks and runs recalcSheets on every cached book. After that
     * it removes what is still unmarked: spans first, then book links once each surviving span has
     * marked its link, then each link's unused external names. Returns true when the pool or
     * either link list changed size.
     */
    public boolean collectGarbage(boolean interruptible, boolean flag)
        throws InterruptedException
    {
        fixupState = null;
        calcNodes = null;
        tokenCell1 = null;
        tokenCell2 = null;
        targetBook = null;
        fixupBook = null;
        tokenCursor = null;
        currentFormula = null;
        tokenTail = null;
        tokenHead = null;
        tokenStack = null;
        recordStack = null;
        parserPool = null;
        nodePool = null;
        unparserPool = null;
        unparsers = null;
        boolean changed = false;
        int formulaCount = formulaPool.size();
        int bookLinkCount = bookLinks.count;
        int refLinkCount = refLinks.count;
        formulaPool.startSweep();
        bookLinks.clearUsedFrom(0);
        refLinks.clearUsedFrom(0);
        for (int i = 0; i < ((ObjArray) bookCache).count; i++)
        {
            // With interruptible set, group.checkForInterrupt is checked between books, and an
            // InterruptedException leaves the sweep unfinished for run to retry.
            if (interruptible)
                group.checkForInterrupt();
            bookCache.getBook(i).recalcSheets(null, true, true, interruptible);
        }
        if (interruptible)
            group.checkForInterrupt();
        refLinks.removeUnusedFrom(0);
        int refIndex = refLinks.count;
        // Each surviving span marks its book link, so a link that only a live span uses survives
        // the removal below.
        while (refIndex-- > 0)
        {
            ObjArray links = refLinks;
            ((SheetSpan) (refIndex >= links.count ? null : links.items[refIndex])).link.markUsed();
        }
        bookLinks.removeUnusedFrom(0);
        int bookIndex = bookLinks.count;
        while (bookIndex-- > 0)
        {
            ObjArray links = bookLinks;
            ((ExternalBookLink) (bookIndex >= links.count ? null : links.items[bookIndex])).externalNames.removeUnusedFrom(0);
        }
        formulaPool.finishSweep();
        if (formulaCount != formulaPool.size() || bookLinkCount != bookLinks.count || refLinkCount != refLinks.count)
            changed = true;
        group.gc();
        gcScheduled = false;
        return changed;
    }

    /**
     * Takes a node from the free list that releaseCalcNode fills, or makes a new one, and points
     * it at the manager.
     */
    CalcContext acquireCalcNode(RecalcManager manager)
    {
        CalcContext node = nodePool;
        if (node != null)
        {
            nodePool = node.nextFree;
            node.nextFree = null;
        }
        else
        {
            node = new CalcContext(this);
        }
        node.calcState = manager;
        return node;
    }

    /**
     * Returns the pool's instance of an equal expression, which may be a different object from the
     * argument.
     */
    Expression internFormula(Expression expression)
    {
        return formulaPool.intern(expression);
    }

    public Cell getFormulaCell(SheetImpl sheet, CellStyle style, int row, int col, Formula formula)
    {
        FormulaCell cell = new FormulaCell(sheet, style, row, col);
        cell.formula2 = (Expression) formula;
        return cell;
    }

    CommentIterator getFixupState()
    {
        if (fixupState == null)
            fixupState = new CommentIterator(bookCache);
        return fixupState;
    }

    /**
     * Parsers come from a free list linked through nextFree; parse hands each one back in a
     * finally.
     */
    FormulaParser acquireParser(BookImpl book, SheetImpl sheet, int row, int col, boolean optionBit)
    {
        FormulaParser parser = parserPool;
        if (parser != null)
        {
            parserPool = parser.nextFree;
            parser.nextFree = null;
        }
        else
        {
            parser = new FormulaParser(this);
        }
        parser.setContext(book, sheet, null, row, col);
        parser.autoCreateName = optionBit;
        return parser;
    }

    public CellReader getReader(BookImpl book, short type)
    {
        return new FormulaCodec(this, book, type);
    }

    /**
     * Each book starts with a RecalcManager of its own; refreshLinks later attaches linked books
     * to their owner's group.
     */
    public BookGroup getRelatedBooks(BookImpl book)
    {
        return new RecalcManager(book);
    }

    FormulaTextBuilder acquireUnparser(BookImpl book, SheetImpl sheet, Expression expression, int row, int col)
    {
        // The 51 BaseFormat buffers are made once and shared by every FormulaTextBuilder made
        // here; collectGarbage drops them.
        if (unparsers == null)
        {
            BaseFormat[] buffers = new BaseFormat[51];
            for (int i = 0; i < 51; i++)
                buffers[i] = new BaseFormat();
            unparsers = buffers;
        }
        FormulaTextBuilder unparser = unparserPool;
        if (unparser != null)
        {
            unparserPool = unparser.nextFree;
            unparser.nextFree = null;
        }
        else
        {
            unparser = new FormulaTextBuilder(this, unparsers);
        }
        unparser.setContext(book, sheet, expression, row, col);
        return unparser;
    }

    public CellRange getValue()
    {
        return new CalcValue(null, group);
    }

    public CellWriter getWriter(BookImpl book, short type)
    {
        return new FormulaCodec(this, book, type);
    }

    /**
     * Must run before any other call: it sets the cache and group and creates the aggregate
     * objects, the two link lists and the expression pool.
     */
    public void init(Cache cache, Group group)
    {
        bookCache = cache;
        this.group = group;
        cellPool = new GeometricSeriesAccumulator();
        refPoolPrimary = new LogicalAggregate(true);
        refPoolSecondary = new LogicalAggregate(false);
        boolPool = new CountIfAggregate();
        intPool = new CountNonEmptyAggregate();
        numberPool = new AverageAggregate();
        stringPool = new HarmonicMeanAccumulator();
        rangePool = new MaxAggregate();
        namePool = new MinAggregate();
        arrayPool = new DiscountedSumAggregate();
        funcPool = new ProductAggregate();
        rowRangePool = new StdDevAggregate(true, false);
        colRangePool = new StdDevAggregate(false, false);
        fullRangePool = new StdDevAggregate(true, true);
        fullColPool = new StdDevAggregate(false, true);
        errorPool = new SumSquaresAggregate();
        bookLinks = new ObjArray();
        refLinks = new ObjArray();
        formulaPool = new ExprHashTable();
    }

    public void invalidateOrder(BookImpl book)
    {
        ((RecalcManager) book.relatedBooks).state = 0;
        invalidateRecalc(book);
    }

    /**
     * The group's generation, which the next recalc compares with that of the last one, advances
     * only on the first invalidation while the group is not initialized.
     */
    public void invalidateRecalc(BookImpl book)
    {
        BookGroup related = book.relatedBooks;
        if (!related.initialized)
        {
            related.initialized = true;
            related.refCount++;
        }
        scheduleRun();
    }

    /**
     * Marks the links for refresh and queues a run, whose checkSupBooks performs it.
     */
    public void invalidateSupBooks()
    {
        supBooksDirty = true;
        scheduleRun();
    }

    /**
     * Queues this engine only while threadQueued is false, which run sets again at its end. With
     * no thread pool nothing is queued and false is returned. Clearing rerunRequested under the
     * lock tells an interrupted run that is waiting to retry that a fresh run is already queued.
     */
    private boolean scheduleRun()
    {
        if (!threadQueued)
        {
            ThreadPool threadPool = group.getThreadPool();
            if (threadPool != null)
            {
                threadQueued = true;
                synchronized (this)
                {
                    rerunRequested = false;
                }
                threadPool.invokeLater(this);
            }
        }
        return threadQueued;
    }

    /**
     * Finds the span for this link and exact sheet pair or appends a new one, marking it with its
     * index either way; findLinkEntry does neither.
     */
    SheetSpan getLinkEntry(ExternalBookLink link, int firstSheet, int lastSheet)
    {
        for (int i = 0; i < refLinks.count; i++)
        {
            ObjArray links = refLinks;
            SheetSpan span = (SheetSpan) (i >= links.count ? null : links.items[i]);
            if (span.link == link && span.firstSheet == firstSheet && span.lastSheet == lastSheet)
            {
                span.mark(i);
                return span;
            }
        }
        SheetSpan span = new SheetSpan(link, firstSheet, lastSheet);
        span.mark(refLinks.count);
        refLinks.add((Obj) span);
        return span;
    }

    SheetSpan linkEntryFor(BookImpl book, int firstSheet, int lastSheet, BookImpl owner)
    {
        return getLinkEntry(linkBook(book, false, null, owner), firstSheet, lastSheet);
    }

    /**
     * A matching link is marked and gets owner registered. supBooksDirty is set when registerBook
     * reports a change, and always for a new link, so the next checkSupBooks rebuilds the book
     * groups. A new link is named after book when there is one, else after name.
     */
    ExternalBookLink linkBook(BookImpl book, boolean external, String name, BookImpl owner)
    {
        for (int i = 0; i < bookLinks.count; i++)
        {
            ObjArray links = bookLinks;
            ExternalBookLink link = (ExternalBookLink) (i >= links.count ? null : links.items[i]);
            if (link.matches(book, external, name))
            {
                link.mark(i);
                if (link.registerBook(owner))
                    supBooksDirty = true;
                return link;
            }
        }
        ExternalBookLink link = new ExternalBookLink(this);
        link.book = book;
        link.isExternal = external;
        link.setBookName(book != null ? book.getName() : name);
        link.mark(bookLinks.count);
        link.registerBook(owner);
        bookLinks.add((Obj) link);
        supBooksDirty = true;
        return link;
    }

    /**
     * Builds a one-token formula holding the number; resetStack discards any formula being built.
     */
    public Formula numberToFormula(double number)
        throws F1Exception
    {
        CellValue value = new CellValue();
        value.type = 1;
        value.number = number;
        resetStack(false);
        pushNumberToken(value, 0);
        return acquireFormula();
    }

    public Formula parse(BaseFormat text, BookImpl book, SheetImpl sheet, int row, int col, int flags,
            BasicLocaleInfo info)
        throws F1Exception
    {
        FormatParser stringParser = group.getStringParser(text);
        try
        {
            return parse(stringParser, book, sheet, row, col, flags, info);
        }
        finally
        {
            group.release(stringParser);
        }
    }

    public Formula parse(FormatParser stringParser, BookImpl book, SheetImpl sheet, int row, int col, int flags,
            BasicLocaleInfo info)
        throws F1Exception
    {
        checkSupBooks();
        FormulaParser parser = acquireParser(book, sheet, row, col, (flags & 1) != 0);
        try
        {
            // Flag bits: 1 sets autoCreateName, 0x02 or 0x10 make the second argument false, and 4
            // and 8 are passed on as booleans.
            return parser.parse(stringParser, (flags & 0x12) == 0, (flags & 4) != 0, (flags & 8) != 0, info);
        }
        finally
        {
            releaseParser(parser);
        }
    }

    public Formula parse(String text, BookImpl book, SheetImpl sheet, int row, int col, int flags,
            BasicLocaleInfo info)
        throws F1Exception
    {
        // Null or empty text gives null rather than an exception. The string parser goes back to
        // the group in the finally.
        if (text != null && text.length() != 0)
        {
            FormatParser stringParser = group.getStringParser(text);
            try
            {
                return parse(stringParser, book, sheet, row, col, flags, info);
            }
            finally
            {
                group.release(stringParser);
            }
        }
        return null;
    }

    /**
     * The stack delta is 1 minus the operand count: a two-operand operator takes two entries and
     * leaves its own, so stackTop drops by 1. The class from adjustOperandFlags is set on
     * tokenTail, the token just inserted.
     */
    protected void pushOperandRecord(Operator operator, int argCount)
    {
        short resultClass = adjustOperandFlags(operator);
        pushSimpleToken(operator.tokenId, argCount, 1 - operator.getOperandCount());
        tokenTail.setReturnClass(resultClass);
    }

    /**
     * Appends token to the list, moves stackTop by stackDelta and stores the token there, so the
     * new top replaces the operands it consumed. Example: at stackTop 3, a binary operator with
     * delta -1 ends up at index 2. Every queued branch marker then gets this token as its target,
     * which empties recordStack.
     */
    protected void insertToken(Token token, int stackDelta)
    {
        try
        {
            if (tokenTail != null)
                tokenTail.next = token;
            else
                tokenHead = token;
            tokenTail = token;
            // Grown when the new top reaches the array's length; the call asks for stackTop + 1
            // entries.
            if ((stackTop += stackDelta) >= tokenStack.length)
            {
                tokenStack = (Token[]) Obj.checkSize(Token.class, tokenStack, stackTop + 1, stackTop / 2);
            }
            tokenStack[stackTop] = token;
            while (recordTop >= 0)
                recordStack[recordTop--].target = token;
        }
        catch (Throwable e)
        {
        }
    }

    protected void pushSimpleToken(short type, int argCount, int stackDelta)
    {
        insertToken(new Token(type, argCount), stackDelta);
    }

    /**
     * Each reference, array and number push adds one stack entry for its token.
     */
    protected void pushRefToken(int row1, int col1, int row2, int col2, boolean row1Relative, boolean col1Relative, boolean row2Relative, boolean col2Relative,
            short type, int position)
    {
        insertToken(new AreaToken(row1, col1, row2, col2, row1Relative, col1Relative, row2Relative, col2Relative, type, position), 1);
    }

    protected void pushLinkRefToken(SheetSpan span, int row1, int col1, int row2, int col2, boolean row1Relative, boolean col1Relative,
            boolean row2Relative, boolean col2Relative, short type, int position)
    {
        insertToken(new SheetAreaRef(span, row1, col1, row2, col2, row1Relative, col1Relative, row2Relative, col2Relative, type, position), 1);
    }

    protected void pushArrayToken(Grid values, boolean dupe, short type, int position)
    {
        insertToken(new ArrayConstant(values, dupe, type, position), 1);
    }

    /**
     * Pushes the ChooseOperator that CHOOSE later expects right above its index value.
     */
    protected void pushSeparator()
    {
        insertToken(new ChooseOperator(), 1);
    }

    /**
     * Handles a function with a fixed argument count. A variadic one goes to pushFunctionCallFull
     * with minArgs as the count and type + 1.
     */
    protected void pushFunctionCall(int id, short type, int position)
    {
        BaseFunction function = BaseFunction.forId(id);
        if (function.variadic)
        {
            pushFunctionCallFull(id, function.minArgs, (short) (type + 1), position);
            return;
        }
        short resultClass = resolveTokens(function, function.minArgs);
        // An add-in becomes a NameRefToken and any other function an OpcodeFunction; either one
        // replaces the minArgs argument entries on the stack.
        insertToken(function.addIn ? new NameRefToken(function, type, position) : new OpcodeFunction(function, type, position), 1 - function.minArgs);
        tokenTail.setReturnClass(resultClass);
    }

    /**
     * Does nothing when argCount lies outside minArgs..maxArgs. Category 255 forces the class bits
     * to 0x40. The call token is a SumOperator for an add-in with id 4, and an ExternalRefToken
     * otherwise.
     */
    protected void pushFunctionCallFull(int id, int argCount, short type, int position)
    {
        BaseFunction function = BaseFunction.forId(id);
        if (function.category == 255)
            type = (short) (type & ~0x60 | 0x40);
        if (argCount >= function.minArgs && argCount <= function.maxArgs)
        {
            Token call = function.addIn ? id == 4 ? new SumOperator(argCount, position) : new ExternalRefToken(function, argCount, type, position)
                    : new ExternalRefToken(function, argCount, type, position);
            // IF with branch markers on the stack
            if (id == 1 && tokenStack[stackTop - 2] instanceof CopyToken)
            {
                // Stack for three arguments, bottom to top: condition, its LogicalOperator marker,
                // true value, its CopyToken, false value, its CopyToken. When the condition yields
                // class 1 or 3 (or 2 in arrayMode), the arguments are resolved pairwise, the
                // markers get their offsets and the call yields class 1.
                if (argCount == 3)
                {
                    CopyToken condition = (LogicalOperator) tokenStack[stackTop - 4];
                    CopyToken trueBranch = (CopyToken) tokenStack[stackTop - 2];
                    CopyToken falseBranch = (CopyToken) tokenStack[stackTop];
                    convert:
                    {
                        switch (tokenStack[stackTop - 5].getReturnClass())
                        {
                            case 1:
                            case 3:
                                break;
                            case 2:
                                if (arrayMode)
                                    break;
                                break convert;
                            default:
                                break convert;
                        }
                        resolvePairedTokens(function, argCount);
                        condition.offset = CopyToken.externalRefMin;
                        trueBranch.offset = CopyToken.selfRefCode;
                        falseBranch.offset = CopyToken.externalRefNext;
                        call.setReturnClass((short) 1);
                    }
                    // The call replaces all six entries. The condition marker jumps to the first
                    // token of the false branch, and both branch markers are queued so that they
                    // point at whatever token follows the IF.
                    insertToken(call, -5);
                    condition.target = trueBranch.next;
                    pushRecord(falseBranch);
                    pushRecord(trueBranch);
                    return;
                }
                // Two arguments: condition, its marker, value, its marker. Both markers are queued
                // and so jump past the IF, and ignoreLast is set on the condition marker.
                LogicalOperator condition = (LogicalOperator) tokenStack[stackTop - 2];
                CopyToken branch = (CopyToken) tokenStack[stackTop];
                convert:
                {
                    switch (tokenStack[stackTop - 3].getReturnClass())
                    {
                        case 1:
                        case 3:
                            break;
                        case 2:
                            if (arrayMode)
                                break;
                            break convert;
                        default:
                            break convert;
                    }
                    resolvePairedTokens(function, argCount);
                    condition.offset = CopyToken.externalRefMin;
                    branch.offset = CopyToken.externalRefMax;
                    call.setReturnClass((short) 1);
                }
                insertToken(call, -3);
                pushRecord(condition);
                pushRecord(branch);
                condition.ignoreLast = true;
                return;
            }
            // CHOOSE
            if (id == 100)
            {
                // Stack from the bottom: index value, the ChooseOperator, then each choice's value
                // and its CopyToken marker. An index yielding class 1 or 3 (or 2 in arrayMode)
                // resolves the arguments pairwise and makes the call class 1.
                int choices = argCount - 1;
                ChooseOperator choose = (ChooseOperator) tokenStack[stackTop - choices * 2];
                switch (tokenStack[stackTop - choices * 2 - 1].getReturnClass())
                {
                    case 1:
                    case 3:
                        resolvePairedTokens(function, argCount);
                        choose.kind = CopyToken.externalRefMin;
                        call.setReturnClass((short) 1);
                        break;
                    case 2:
                        if (arrayMode)
                        {
                            resolvePairedTokens(function, argCount);
                            choose.kind = CopyToken.externalRefMin;
                            call.setReturnClass((short) 1);
                        }
                        break;
                    default:
                        break;
                }
                // The call takes the index slot, and the entries above the new top stay readable:
                // stackTop + 1 is the ChooseOperator and stackTop + 2i + 1 is the marker after
                // choice i. choices[i] is the first token of choice i + 1, and every marker, the
                // ChooseOperator included, is queued to point past the CHOOSE. Example: two
                // choices fill choices[0] and choices[1] and queue three markers.
                insertToken(call, choices * -2 - 1);
                choose.choices = new Token[choices];
                int i = 0;
                while (true)
                {
                    CopyToken branch = (CopyToken) tokenStack[stackTop + i * 2 + 1];
                    pushRecord(branch);
                    // Markers after the first choice get their choice number as offset unless kind
                    // is noRef.
                    if (i > 0 && choose.kind != CopyToken.noRef)
                        branch.offset = (short) i;
                    if (i == choices)
                        return;
                    choose.choices[i++] = branch.next;
                }
            }
            // Ordinary functions: each argument's tokens are resolved, the call replaces the
            // argCount entries, and it gets the class that resolveTokens returns.
            short resultClass = resolveTokens(function, argCount);
            insertToken(call, 1 - argCount);
            tokenTail.setReturnClass(resultClass);
        }
    }

    /**
     * IF and CHOOSE read a CopyToken after each branch and a LogicalOperator after an IF
     * condition, so a parser must push these markers in that order.
     */
    protected void pushArrayNode()
    {
        insertToken(new CopyToken(), 1);
    }

    protected void pushStopNode()
    {
        insertToken(new LogicalOperator(), 1);
    }

    /**
     * Adds one to the index of the last token, the one just inserted.
     */
    protected void bumpArgCount()
    {
        tokenTail.setIndex(tokenTail.getIndex() + 1);
    }

    /**
     * Gives reference class to the references of the formula being built that no operator or
     * function consumes, so that the formula (a defined name's, for example) yields the reference
     * itself rather than its value.
     */
    void wrapRefTokens()
    {
        for (Token token = tokenHead; token != null; token = token.next)
        {
            if ((token.isReference() || token.isRange()) && token.getConsumingOperator() == 0)
                token.setType((short) 0x20);
        }
    }

    /**
     * wrapRefTokens for a formula already built: the interned changed copy, or formula itself when
     * nothing changes.
     */
    Expression fixupFormulaRefs(Expression formula)
    {
        for (Token token = formula.terms; token != null; token = token.next)
        {
            // A reference or range that no operator consumes and whose class bits are not yet 0x20
            // triggers the rewrite. The whole copy is then passed to wrapRefTokens, which borrows
            // tokenHead, and tokenHead is left null.
            if ((token.isReference() || token.isRange()) && token.getConsumingOperator() == 0 && (token.type & 0x60) != 0x20)
            {
                Expression copy = formula.cloneWith(BookImpl.sharedContext);
                tokenHead = copy.terms;
                wrapRefTokens();
                tokenHead = null;
                copy.rehash();
                return internFormula(copy);
            }
        }
        return formula;
    }

    protected void pushIntToken(int row, int col, boolean rowRelative, boolean colRelative, short type, int position)
    {
        insertToken(new CellRef(row, col, rowRelative, colRelative, type, position), 1);
    }

    protected void pushLinkIntToken(SheetSpan span, int row, int col, boolean rowRelative, boolean colRelative, short type, int position)
    {
        insertToken(new SheetCellRef(span, row, col, rowRelative, colRelative, type, position), 1);
    }

    /**
     * Resolves the operands by function 4's rules and appends a SumOperator that replaces the
     * argCount entries.
     */
    protected void pushReference(int argCount, int position)
    {
        resolveTokens(BaseFunction.forId(4), argCount);
        insertToken(new SumOperator(argCount, position), 1 - argCount);
    }

    protected void pushNumberToken(CellValue value, int position)
    {
        insertToken(new Literal(value, position), 1);
    }

    public void recalc(BookImpl book, boolean flag, boolean flag1)
        throws InterruptedException
    {
        checkSupBooks();
        ((RecalcManager) book.relatedBooks).recalc(flag, flag1);
    }

    public void recalc(SheetImpl sheet, int row, int col)
    {
        checkSupBooks();
        ((RecalcManager) sheet.m_book.relatedBooks).evaluateCell(sheet, row, col);
    }

    /**
     * Resets the node before putting it on the free list that acquireCalcNode reads.
     */
    void releaseCalcNode(CalcContext node)
    {
        node.reset();
        node.nextFree = nodePool;
        nodePool = node;
    }

    void releaseParser(FormulaParser parser)
    {
        parser.nextFree = parserPool;
        parserPool = parser;
    }

    /**
     * Puts newToken in oldToken's place in the list being built. Each token's replaceNext is asked
     * to redirect a link to oldToken, head and tail are updated, and stack entries holding
     * oldToken are replaced so that later operators see the new token.
     */
    protected void replaceToken(Token oldToken, Token newToken)
    {
        newToken.next = oldToken.next;
        for (Token token = tokenHead; token != null; token = token.next)
            token.replaceNext(oldToken, newToken);
        if (tokenHead == oldToken)
            tokenHead = newToken;
        if (tokenTail == oldToken)
            tokenTail = newToken;
        int index = stackTop + 1;
        while (index-- > 0)
        {
            if (tokenStack[index] == oldToken)
                tokenStack[index] = newToken;
        }
    }

    /**
     * The same relinking on any list, without touching the parse state. Callers must use the
     * returned head, which is newToken when oldToken was first.
     */
    protected Token replaceTokenIn(Token head, Token oldToken, Token newToken)
    {
        newToken.next = oldToken.next;
        for (Token token = head; token != null; token = token.next)
            token.replaceNext(oldToken, newToken);
        if (head == oldToken)
            return newToken;
        return head;
    }

    /**
     * While holding the group lock, refreshes links, recalculates the group of each non-transient
     * book in automatic mode, then runs a scheduled collection. threadQueued is cleared in the
     * finally so that scheduleRun can queue again.
     */
    public void run()
    {
        boolean booksDone = false;
        boolean retry = false;
        group.getLock();
        try
        {
            checkSupBooks();
            for (int i = 0; i < ((ObjArray) bookCache).count; i++)
            {
                BookImpl book = bookCache.getBook(i);
                if (!book.transientBook)
                    checkRecalc(book, true, true);
            }
            booksDone = true;
            checkGC(true);
        }
        catch (InterruptedException e)
        {
            // Only the first interruption in a row asks for a retry. rerunRequested is set so that
            // a later scheduleRun, which clears it, cancels that retry.
            synchronized (this)
            {
                retry = !interrupted;
                rerunRequested = true;
                interrupted = true;
            }
        }
        finally
        {
            threadQueued = false;
            group.releaseLock();
        }
        // Waits before retrying: a yield when the recalc was cut short, a one-second sleep when
        // the collection was. If a fresh run was queued meanwhile, rerunRequested is false and
        // this run ends; the check is repeated under the group lock before scheduleRun.
        if (retry)
        {
            if (!booksDone)
            {
                Thread.yield();
            }
            else
            {
                try
                {
                    Thread.sleep(1000L);
                }
                catch (Throwable e)
                {
                }
            }
            synchronized (this)
            {
                if (!rerunRequested)
                {
                    interrupted = false;
                    return;
                }
            }
            group.getLock();
            try
            {
                synchronized (this)
                {
                    interrupted = false;
                    if (!rerunRequested)
                        return;
                }
                scheduleRun();
            }
            finally
            {
                group.releaseLock();
            }
        }
    }

    /**
     * Queues a run only on the first request; checkGC in that run does the work, and
     * collectGarbage clears the flag.
     */
    public void scheduleGC()
    {
        if (!gcScheduled)
        {
            gcScheduled = true;
            scheduleRun();
        }
    }

    /**
     * The arrays start at 10 entries and are kept across parses. In arrayMode the list starts with
     * an empty AreaRef as its head, the token fixup later reads as the array's extent.
     */
    protected void resetStack(boolean arrayMode)
    {
        if (tokenStack == null)
        {
            recordStack = new CopyToken[10];
            tokenStack = new Token[10];
        }
        // Both stacks start empty at -1, which the pre-increment in pushRecord and the delta in
        // insertToken expect.
        recordTop = -1;
        stackTop = -1;
        this.arrayMode = arrayMode;
        tokenTail = tokenHead = arrayMode ? new AreaRef() : null;
    }

    public BaseFormat unparse(Formula formula, BookImpl book, SheetImpl sheet, int row, int col, BasicLocaleInfo info)
    {
        // Each call takes a builder from the free list or makes one, and formats with -1 as the
        // first argument.
        return acquireUnparser(book, sheet, (Expression) formula, row, col).formatFormula(-1, info);
    }

    /**
     * Rebuilds the book groups from the links. Open books that are no longer cached are dropped
     * from each link. Each book in a multi-book group gets a fresh group of its own, and each link
     * owned by a non-transient book attaches its non-transient open books to the owner's group.
     */
    void refreshLinks()
    {
        int linkIndex = bookLinks.count;
        while (linkIndex-- > 0)
        {
            ObjArray links = bookLinks;
            ExternalBookLink link = (ExternalBookLink) (linkIndex >= links.count ? null : links.items[linkIndex]);
            for (int i = 0; i < link.getOpenBookCount(); i++)
            {
                BookImpl book = link.getOpenBook(i);
                if (!bookCache.contains(book))
                    link.unregisterBook(book);
            }
            link.refreshBindings(group);
        }
        for (int i = 0; i < ((ObjArray) bookCache).count; i++)
        {
            BookImpl book = bookCache.getBook(i);
            if (book.relatedBooks.books.length != 1)
                book.relatedBooks = new RecalcManager(book);
        }
        int ownerIndex = bookLinks.count;
        while (ownerIndex-- > 0)
        {
            ObjArray links = bookLinks;
            ExternalBookLink link = (ExternalBookLink) (ownerIndex >= links.count ? null : links.items[ownerIndex]);
            BookImpl owner = link.book;
            if (owner != null && !owner.transientBook)
            {
                int count = link.getOpenBookCount();
                while (count-- > 0)
                {
                    BookImpl book = link.getOpenBook(count);
                    if (!book.transientBook && !owner.relatedBooks.containsBook(book))
                        ((RecalcManager) owner.relatedBooks).attachBook(book);
                }
            }
        }
        for (int i = 0; i < refLinks.count; i++)
        {
            ObjArray links = refLinks;
            SheetSpan span = (SheetSpan) (i >= links.count ? null : links.items[i]);
            int first = span.firstSheet;
            int last = span.lastSheet;
            ExternalBookLink link = span.link;
            BookImpl book = link.book;
            // A span whose link has no book, or whose non-transient book is still loading, has its
            // sheets clamped to the link's sheet count and put in order. A pair with a negative
            // end becomes -1..-1 unless both ends are -2. Example: with 3 sheets, 1..5 becomes
            // 1..2 and 4..6 becomes 2..2.
            if (book == null || book.isLoading() && !book.transientBook)
            {
                int sheetCount = link.getSheetCount();
                if (first >= sheetCount)
                    first = sheetCount - 1;
                if (last >= sheetCount)
                    last = sheetCount - 1;
                if (first >= 0 && last >= 0)
                {
                    if (first > last)
                    {
                        int swap = first;
                        first = last;
                        last = swap;
                    }
                }
                else if (first != -2 || last != -2)
                {
                    last = -1;
                    first = -1;
                }
                span.firstSheet = (short) first;
                span.lastSheet = (short) last;
            }
        }
        scheduleRun();
        supBooksDirty = false;
    }

    /**
     * Set by linkBook and invalidateSupBooks; while it is true checkSupBooks refreshes the links,
     * and refreshLinks clears it.
     */
    boolean supBooksDirty;
    boolean gcScheduled;
    public Group group;
    /**
     * Scratch reference for anchor and range bounds; all four of its ends are absolute, so
     * adjustRefs moves them only by the block rules.
     */
    AreaToken cellBuffer = new AreaToken(0, 0, 0, 0, false, false, false, false, (short) 37, 0);
    /**
     * True from the moment scheduleRun queues the engine until run ends, which keeps it queued no
     * more than once.
     */
    private boolean threadQueued;
    /**
     * Guarded by this object's lock; an interrupted run sets it and scheduleRun clears it.
     */
    private boolean rerunRequested;
    /**
     * Set by an interrupted run; while it is set, a second interruption does not retry.
     */
    private boolean interrupted;
    /**
     * Created lazily by getFixupState; fixup's later walks also set its book and sheetIndex
     * directly.
     */
    CommentIterator fixupState;
    CalcContext calcNodes;
    FormulaCell tokenCell1;
    FormulaCell tokenCell2;
    Cache bookCache;
    ObjArray bookLinks;
    boolean fixupFlag;
    ObjArray refLinks;
    /**
     * Interns expressions so that equal formulas share one object, which is why fixups clone a
     * formula before writing to it.
     */
    ExprHashTable formulaPool;
    GeometricSeriesAccumulator cellPool;
    LogicalAggregate refPoolPrimary;
    LogicalAggregate refPoolSecondary;
    CountIfAggregate boolPool;
    CountNonEmptyAggregate intPool;
    AverageAggregate numberPool;
    HarmonicMeanAccumulator stringPool;
    MaxAggregate rangePool;
    MinAggregate namePool;
    DiscountedSumAggregate arrayPool;
    ProductAggregate funcPool;
    StdDevAggregate rowRangePool;
    StdDevAggregate colRangePool;
    StdDevAggregate fullRangePool;
    StdDevAggregate fullColPool;
    SumSquaresAggregate errorPool;
    /**
     * Source block of the current fixup, set by fixup and read by adjustRefs.
     */
    BookImpl fixupBook;
    int fixupSheet;
    int fixupRowMin;
    int fixupColMin;
    int fixupLastSheet;
    int fixupRowMax;
    int fixupColMax;
    /**
     * Destination of the current fixup: targetBook sheets targetSheet..targetLastSheet, rows
     * srcRowMin..srcRowMax, cols srcColMin..srcColMax.
     */
    BookImpl targetBook;
    int targetSheet;
    int srcRowMin;
    int srcColMin;
    int targetLastSheet;
    int srcRowMax;
    int srcColMax;
    boolean wrapRows;
    boolean wrapCols;
    boolean shiftUp;
    boolean shiftLeft;
    boolean noShift;
    /**
     * Non-null only inside fixupRefsTo; it switches fixupFormula to name resolution.
     */
    DefinedName refTarget;
    /**
     * Position of the formula's cell during the cell walk, and 0 during the other walks.
     */
    int rowDelta;
    int colDelta;
    /**
     * Destination start minus block start, set by fixup.
     */
    int rowShift;
    int colShift;
    /**
     * True while names, styles and conditional formats are fixed; adjustRefs then keeps relative
     * ends where they are.
     */
    boolean inFixupBooks;
    /**
     * True only during the cell walk.
     */
    boolean inFixupRange;
    /**
     * True while currentFormula is still the expression passed in, unmodified; commitPending
     * clones it and clears this flag.
     */
    boolean formulaDirty;
    boolean deleteMode;
    /**
     * Token that fixupFormula is visiting; a finished walk leaves it null.
     */
    Token tokenCursor;
    boolean cellDeleted;
    Expression currentFormula;
    private FormulaParser parserPool;
    CalcContext nodePool;
    FormulaTextBuilder unparserPool;
    BaseFormat[] unparsers;
    protected boolean arrayMode;
    /**
     * Head of the token list being built; convertExpression and fixupFormulaRefs borrow it and
     * leave it null.
     */
    protected Token tokenHead;
    protected Token tokenTail;
    /**
     * Operand stack: stackTop indexes the result token of the latest complete operand, or is -1
     * when the stack is empty.
     */
    protected Token[] tokenStack;
    protected int stackTop;
    /**
     * Branch markers waiting for insertToken to give them a target.
     */
    protected CopyToken[] recordStack;
    protected int recordTop;
    protected int allocCount;
    /**
     * Expression left over when acquireFormula found an equal one in the pool; the next call
     * reuses it.
     */
    Expression spareFormula;
}
