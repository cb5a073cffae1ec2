/*
 * Evaluates spreadsheet formulas on a stack of preallocated CalcValue slots linked both ways: link
 * is one slot up (push) and peer one slot down (pop), and each slot's tag is its index in
 * cellStack. The arithmetic, comparison, reference and collect methods read and replace values
 * near stackTop. When a formula meets a stale formula cell, pushFrame saves the waiting cell's
 * state in a PendingFrame and starts on the dependency. evaluateLoop runs tokens until a cell is
 * done, and restoreState then files that cell in a calc queue and resumes the waiting cell,
 * including any range scan that was cut short. Defined names suspend the same way through
 * PendingCalcFrame entries, which finishPending closes. Each cell keeps the generation in which it
 * was last checked and a depth, and these decide whether it is reused, only scanned for
 * dependencies or fully evaluated.
 */
package com.f1j.calc;

import com.f1j.addin.FuncContext;
import com.f1j.addin.Value;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.RangeScan;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.CellRow;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.Bounds;
import com.f1j.spreadsheet.BookGroup;
import com.f1j.spreadsheet.ReferenceParser;
import com.f1j.spreadsheet.Cell;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.DateTime;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Obj;
import com.zenvarix.util.Grid;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.BaseFormat;

/**
 *  CalcContext evaluates formula tokens on a linked value stack.
 */

public class CalcContext extends Base implements FuncContext {

    /**
     * Returned by getCellValue, getValueAt and the other numeric fetchers for an empty cell, so
     * every such call hands back this one shared object.
     */
    public CellValue     blankValue      = new CellValue();
    /// the book we are working on
    public BookImpl      currentBook;
    /// the sheet we are working on
    public SheetImpl     currentSheet;
    /// the column of the cell being evaluated
    public int           baseRow;
    /// the row of the cell being evaluated
    public int           baseCol;
    public boolean       recalcFlag;

    // evalation variables used by the low-level functions ==================================================
    public int           pendingDepth;
    public int           lastGeneration;
    /// the current calculation generation
    public int           generation;
    /// recalculation state of the current calculation
    public RecalcManager calcState;
    /// minimum cell calc type that is evaluated on demand
    public short         minRecalcLevel;
    /// depth assigned to cells that have none yet
    public int           defaultValue;

    /// the formula cell which is currently iterated
    public FormulaCell   currentCell;
    /// the formula cells which are currently pending for eval
    public FormulaCell   pendingCells;
    /// the tokens which are currently iterated
    public Token         currentOp, pendingOp;

    /// the max depth of the formula which is currently iterated
    public int           maxDepth;
    /// should a formula cell be recalc
    public boolean       needsRecalc;
    /// set while only the dependencies of a cell are scanned
    public boolean       pendingSubcall;
    /// dependencies are checked while evaluating
    public boolean       inCallback;
    /// set while the pending list is evaluated
    public boolean       skipRecalc;
    /// poll for interruption between cells
    public boolean       checkInterrupt;
    /// the actual position of our data stack
    public CalcValue     stackTop;
    CalcContext      nextFree;
    /// a structure which knows all locale dependend things
    BasicLocaleInfo  localeInfo;
    /// the owning engine
    public CalcEngine    engine;
    /// stack for cell data
    public CalcValue[]   cellStack;
    /// alternate stack for cell data
    public CalcValue[]   altCellStack;
    /// length of eval-data stack
    public int           stackSize;
    /// left operand of the last checkPair
    CalcValue        leftOperand;

    /// right operand of the last checkPair
    CalcValue        rightOperand;

    short            scratchShort;

    boolean          sawBlank;
    /// The evaluation mode which indicates what types of data we want to get
    int              evalFlags;

    int              spareInt1;
    int              spareInt2;
    int              spareInt3;
    int              spareInt4;

    long             seedLong;
    /**
     * Scratch double values for eval routines.
     */
    double           cachedNumber1;
    double           cachedNumber2;
    double           cachedNumber3;
    double           cachedNumber4;
    double           cachedNumber5;

    DateTime         dateScratch1;
    DateTime         dateScratch2;
    DateTime         dateScratch3;
    DateTime         dateScratch4;
    DateTime         dateScratch5;
    DateTime         dateScratch6;

    Grid             valueBuffer0 = new Grid();
    Grid             valueBuffer1;
    Grid             valueBuffer2;
    Grid             valueBuffer3;
    Grid             valueBuffer4;
    Grid             valueBuffer5;

    double[]         numberBuffer1;
    double[]         numberBuffer2;
    double[]         numberBuffer3;
    double[]         numberBuffer4;
    double[]         numberBuffer5;
    int[]            indexBuffer1;
    int[]            indexBuffer2;
    int[]            indexBuffer3;

    int              bufferCount;

    RangeList        sheetStore;
    Database         database;

    RangeAggregate        valueCollector1;
    RangeAggregate        valueCollector2;
    RangeAggregate        valueCollector3;
    RangeAggregate        valueCollector4;
    RangeAggregate        valueCollector5;
    RangeAggregate        valueCollector6;
    RangeAggregate        valueCollector7;
    RangeAggregate        valueCollector8;
    RangeAggregate        valueCollector9;
    RangeAggregate        valueCollector10;
    RangeAggregate        valueCollector11;
    RangeAggregate        valueCollector12;
    RangeAggregate        valueCollector13;

    Accumulator      numberCollector1;
    Accumulator      numberCollector2;
    Accumulator      numberCollector3;
    Accumulator      numberCollector4;
    Accumulator      numberCollector5;
    Accumulator      numberCollector6;
    Accumulator      numberCollector7;
    Accumulator      numberCollector8;
    Accumulator      numberCollector9;
    Accumulator      numberCollector10;
    Accumulator      numberCollector11;
    Accumulator      numberCollector12;

    PairedFunctionBase calcBuffer1;
    PairedFunctionBase calcBuffer2;
    PairedFunctionBase calcBuffer3;
    PairedFunctionBase calcBuffer4;
    PairedFunctionBase calcBuffer5;
    PairedFunctionBase calcBuffer6;
    PairedFunctionBase calcBuffer7;
    PairedFunctionBase calcBuffer8;
    PairedFunctionBase calcBuffer9;
    PairedFunctionBase calcBuffer10;
    PairedFunctionBase calcBuffer11;
    DateTime           dateValue;

    FormatParser       formatCache;
    ReferenceParser    pendingStore;
    RangeScan          resultStore;
    CriteriaMatcher    dependencyTracker;
    FormatOptions      bufferPool;

    FormatBuffer       formatBuffer;
    Bounds             rangeA;
    Bounds             rangeB;
    RangeList          refStore;

    Grid               scratchBuffer;
    /**
     * The slot below cellStack[0], with tag -1; stackTop equals it when the stack is empty, and
     * evaluateCell, evaluatePending and evaluateLoop reset stackTop to it.
     */
    CalcValue          sentinel;
    /**
     * Generator state, replaced by each nextRandom call with the value it pushes.
     */
    private int        randomSeed;
                               // Frame stacks (eval is re-entrant via stacks)
    PendingFrame        pendingFrame;          // frame stack
    PendingFrame        freeFrame;             // reuse frame
    PendingCalcFrame    pendingCalcs;          // frame stack
    PendingCalcFrame    freeCalcFrame;         // reuse frame

    /**
     * The argument count of the function currently being evaluated
     */
    public int           argumentCount;

    // ==================================================
    /**
     * Constructs a CalcContext to evaluate formulas and computes the necessary buffers.
     *
     */
    CalcContext(CalcEngine engine)
    {
        CalcValue prev;
        CalcValue altPrev;

        this.engine= engine;
        this.localeInfo= engine.group.getBasicLocaleInfo();

        // Set up the evaluation stack as a doubly-linked list below a sentinel.
        (prev = stackTop = sentinel = new CalcValue(this, engine.group)).tag = -1;
        // Slot i gets tag i, so stackTop.tag is the index of the top slot in cellStack. Each
        // slot's peer is the slot below it and the slot below links up to it. One hundred slots
        // are made here, and growStack adds more later.
        CalcValue[] cellStack = new CalcValue[100];
        int i;
        for (i = 0; i < 100; ++i)
        {
            CalcValue cv = new CalcValue(this, engine.group);
            prev.link = cv;
            cellStack[i] = cv;
            cv.tag = (short)i;
            cv.peer = prev;
            prev = cv;
        }
        // The alternate chain is built the same way, but its head node is held only in the local
        // altPrev, so altCellStack[0].peer is that node rather than the sentinel.
        altPrev = new CalcValue(this, engine.group);
        i = 0;
        CalcValue[] altCellStack = new CalcValue[100];
        while (i < 100)
        {
            CalcValue cv = new CalcValue(this, engine.group);
            altPrev.link = cv;
            altCellStack[i] = cv;
            cv.tag = (short)i++;
            cv.peer = altPrev;
            altPrev = cv;
        }

        // stackSize tracks cellStack.length. evaluateFormula, pushFrame and addPending call
        // growStack when fewer than 50 slots remain above the top.
        this.cellStack = cellStack;
        this.stackSize = cellStack.length;
        this.altCellStack = altCellStack;
        this.dateValue    = new DateTime();
        this.dateScratch1 = new DateTime();
        this.dateScratch2 = new DateTime();
        this.dateScratch3 = new DateTime();
        this.dateScratch4 = new DateTime();
        this.dateScratch5 = new DateTime();
        this.dateScratch6 = new DateTime();

        this.valueBuffer1 = new Grid();
        this.valueBuffer2 = new Grid();
        this.valueBuffer3 = new Grid();
        this.valueBuffer4 = new Grid();
        this.valueBuffer5 = new Grid();

        this.formatCache      = new FormatParser(engine.group);
        this.pendingStore     = new ReferenceParser();
        this.resultStore      = new RangeScan();
        this.dependencyTracker= new CriteriaMatcher(engine.group);
        this.bufferPool       = new FormatOptions();
        this.formatBuffer     = new FormatBuffer();
        this.rangeA           = new Bounds();
        this.rangeB           = new Bounds();
        this.refStore         = new RangeList();
        this.sheetStore       = new RangeList();
        this.scratchBuffer    = new Grid();

        // The clock value is cast to int before Math.abs, so only its low 32 bits feed the seed.
        // The nextRandom call then advances the seed once and pushes its result, which moves
        // stackTop off the sentinel until an evaluation entry point resets it.
        randomSeed= Math.abs((int)System.currentTimeMillis()) | 1;
                                    // seed from the clock; the low bit keeps it non-zero
        this.nextRandom();
    }


    /**
     * structure to hold information to restore the environment for a
     * suspended cell formula evaluation
     */
    static class  PendingFrame {
        FormulaCell        cell;        // the suspended cell
        Cell               target;      // the cell being waited for
        /**
         * The waiting cell's chain of suspended names. pushFrame moves it here and clears the live
         * list, so the dependency starts with no names, and restoreState puts it back.
         */
        PendingCalcFrame   pendingCalcs;
        Token              op;          // instruction stream iterator
        Token              pendingOp;
        int                maxDepth;    // max level
        boolean            pendingSubcall;
        boolean            inCallback;
        boolean            needsRecalc;      // recalc flag
        /**
         * Set when the waiting code only checks dependencies (processRange, visitCellOnSheet and
         * other callers that pass true). restoreState then drops any value the dependency computed
         * instead of leaving it as an operand.
         */
        boolean            flag;
        /**
         * Non-null only while a range scan is interrupted. restoreState resumes processRange from
         * row and col and then clears it, so a reused frame never resumes an old scan.
         */
        SheetImpl          sheet;       // resume computing range values
        int                row, col;
        /**
         * extra and startCol are the scan's first row and first column: startCol restarts each
         * following row, and both restart each further sheet. endRow and endCol are the scan's
         * last row and column.
         */
        int                extra, startCol, endRow, endCol;
        /**
         * processRange's blank-seen flag, carried into the resumed scan so blanks found before the
         * suspension still raise the depth.
         */
        boolean            flag2;
        int                sheetIndex, lastSheetIndex;        // resume position in a 3D range
        PendingFrame       next;
    }


    /**
      * structure to hold information to restore the environment for a
      * suspended named calc evaluation
      */
    static class  PendingCalcFrame {
        /**
         * The name whose formula is being computed; containsPending compares these by identity.
         */
        DefinedName        name;
        /**
         * Copied from addPending's mf argument. When set and the name produced a value,
         * finishPending resolves the stack top after restoring.
         */
        boolean            refresh;
        /**
         * Token positions of the interrupted evaluation, put back by finishPending.
         */
        Token              opSaved, pendingOpSaved;
        boolean            pendingSubcall, inCallback;
        int                maxDepth;
        SheetImpl          currentSheet;
        PendingCalcFrame   next;
    }


    /**
     *  Perform abs operation on the arithmetic stack
     */
    public final void absValue() {
        // 1 level
        CalcValue cv= this.topValueOrNull();
        // topValueOrNull returns null when the top cannot be made a number. The top then stays as
        // resolveNumber left it, and no level is popped in either case.
        if (cv != null) {
            cv.number= Math.abs(cv.number);
        }
    }


    /**
     *  Add two numbers from the stack, and place result on the stack
     */
    public final void add() {
        // 2 levels, result to first
        CalcValue cv= this.popValue();
        // popValue has already dropped one level, so cv is the left operand, now the top, and
        // cv.link is the right operand's slot just above it. For 3 + 4, cv holds 3, link holds 4,
        // and cv becomes 7.
        if (cv != null) {
            cv.number+= cv.link.number;
        }
    }


    // arithmetic operations involving just two values
    // ==================================================

    boolean checkPair(int index) {
        // this converts the two stack values at index to numbers.
        // If they cannot be converted, the error is left in the first one.
        CalcValue v0, v1;
        // index is a cellStack index, so the pair is slots index and index+1. If the first slot
        // fails it keeps whatever resolveNumber left in it and the second is not examined, so
        // rightOperand still holds the previous call's slot.
        this.leftOperand= v0= this.cellStack[index];

        if (v0.resolveNumber(this)) {
            this.rightOperand= v1= this.cellStack[index+1];

            if (v1.resolveNumber(this)) {
                return true;
            }
            v0.copyFrom(v1);
        }
        return false;
    }

    /**
     * Resolves the top two stack values for a comparison and pops one level.
     * An error in either operand is left on the new top.
     */
    boolean prepareCompare() {
        CalcValue top1, top0;
        top1= this.stackTop;

        // The right operand is resolved before the pop and the left one after it. Afterwards
        // stackTop is the left operand and its link is the right one, which is how the comparison
        // methods read them.
        top1.resolveValue(this);
        (top0= this.stackTop= this.stackTop.peer).resolveValue(this);

        // Type 4 is an error value here. An error on the left wins; otherwise the right operand's
        // error is copied down onto the new top. A false return tells the caller to leave that
        // error as the result.
        if (top0.type != 4) {
            if (top1.type != 4) {
                return true;
            }
            top0.copyFrom(top1);
        }
        return false;
    }


    /**
     * Checks the cell of the range that implicitly intersects the current cell
     * for a pending recalc.
     */
    public void recalcRange(SheetImpl s, int row1, int col1, int row2, int col2)
        throws InterruptedException
    {
        int col, row;
        // Starts from the evaluated cell's own position: baseCol holds its row and baseRow its
        // column.
        row= this.baseCol;
        col= this.baseRow;

        // With bit 8 of the formula's flags, a range one row or column wide uses that row or
        // column, and otherwise the position moves by currentCell's offset from the base. Without
        // it, a one-column range gives the base row's cell in that column, a one-row range the
        // base column's cell, and a one-cell range that cell. For example, rows 5 to 9 of column
        // 2, seen from row 7, gives (7, 2).
        if (this.currentCell != null &&
            (this.currentCell.formula2.flags & 8) != 0) {
            row= (row1 == row2)? row1: row1+(this.currentCell.row-row);
            col= (col1 == col2)? col1: col1+(this.currentCell.col-col);
        }
        else if (col1 == col2 && row >= row1 && row <= row2) {
            col= col1;
        }
        else if (row1 == row2 && col >= col1 && col <= col2) {
            row= row1;
        }
        else if (row1 == row2 && col1 == col2) {
            row= row1;
            col= col1;
        }

        // A position that ends outside the range checks nothing; for example, row 12 against rows
        // 5 to 9.
        if (row >= row1 && row <= row2 && col >= col1 && col <= col2) {
            this.visitCellOnSheet(s, row, col);
        }
    }


    // cell iteration methods
    // ==================================================

    /** Checks a cell the current formula depends on; returns false when it had to be suspended for it. */
    public boolean visitCell(Cell cd, boolean flag)
    throws InterruptedException{
        FormulaCell fcd;

        // An empty cell has nothing to wait for. It only raises maxDepth to calcState's lastIndex,
        // read through a cast to BookGroup.
        if (cd == null) {
            if (((BookGroup)this.calcState).lastIndex > this.maxDepth) {
                this.maxDepth= ((BookGroup)this.calcState).lastIndex;
            }
        }
        else if ((int)cd.cachedIndex < this.generation) {

            // cachedIndex older than generation means this calc has not yet looked at the cell.
            // The bits above 0x7fff are set while a cell is being evaluated and cleared with &
            // 0x7fff when it finishes; when they are clear, the cell is treated as a FormulaCell.
            if ((cd.flags & ~0x7fff) == 0) {
                fcd =(FormulaCell)cd;

                // Only cells whose calc type (flags & 3) reaches minRecalcLevel are evaluated on
                // demand. A false return tells the caller the current token has to wait until the
                // dependency is done.
                if ((fcd.flags & 3) >= this.minRecalcLevel) {
                    // the cell is out of date: evaluate it first
                    this.pushFrame(fcd, flag);
                    return false;
                }
            }
            else {
                // Meeting a cell that is still being evaluated marks this formula for
                // recalculation and sets its depth to the current generation.
                this.maxDepth= this.generation;
                this.needsRecalc= true;
            }
            // Stamping the generation sends later visits in this calc to the cheaper branches
            // below, even for cells that were not evaluated here.
            cd.cachedIndex= (char)this.generation;
        }
        else if ((cd.flags & ~0x3fff) == 0) {

            // The cell was already checked in this calc and has neither bit 0x4000 nor the
            // in-evaluation bits set, so only its depth, kept in formatIndex, counts. Reading
            // cells of depth 3 and 5 leaves maxDepth at 5.
            if ((int)cd.formatIndex > this.maxDepth)
                this.maxDepth=(int)cd.formatIndex;
        }
        else {
            // Bit 0x4000 or an in-evaluation mark on a cell makes every formula that reads it need
            // recalculation too.
            this.maxDepth= this.generation;
            this.needsRecalc= true;
        }

        return true;
    }


    boolean processRange(SheetImpl s, int row, int col, int firstRow, int firstCol, int lastRow, int lastCol,
                         boolean flag) throws InterruptedException {
        CellRow cellRow;
        Cell[] cells;
        Cell cd;
        FormulaCell fcd;
        int nMaxCol;

        // Rows past the sheet's stored row count can hold no cells. Clamping them sets flag, which
        // records that the area held blanks.
        if (lastRow >= ((ObjArray)s).count) {
            lastRow= ((ObjArray)s).count - 1;
            flag= true;
        }

        // row and col are the resume position. The first row starts at col and each later row at
        // firstCol, which is reset after each row. A scan resumed at (4, 3) over rows 2 to 6 and
        // columns 1 to 5 goes through (4, 3) to (4, 5), then starts row 5 at column 1.
        for (; row <= lastRow; ++row) {

            if ((cellRow= s.rows[row]) != null) {

                nMaxCol= lastCol;
                cells= cellRow.cells;
                // Columns past the row's stored cell count are clamped the same way and count as
                // blanks.
                if (nMaxCol >= cellRow.count) {
                    nMaxCol= cellRow.count - 1;
                    flag= true;
                }

                for (; col <= nMaxCol; ++col) {

                    if ((cd= cells[col]) != null) {

                        if ((int)cd.cachedIndex < this.generation) {

                            if ((cd.flags & ~0x7fff) == 0) {
                                fcd =(FormulaCell)cd;

                                // Before returning false, the resume point is stored in the frame
                                // pushFrame just made. restoreState later calls processRange again
                                // from this same cell, which by then carries the generation stamp
                                // and only adds its depth.
                                if ((fcd.flags & 3) >= this.minRecalcLevel) {
                                    // evaluate the cell first and remember where to resume the scan
                                    this.pushFrame(fcd, true);
                                    this.pendingFrame.sheet=s;
                                    this.pendingFrame.row= row;
                                    this.pendingFrame.col= col;
                                    this.pendingFrame.extra= firstRow;
                                    this.pendingFrame.startCol= firstCol;
                                    this.pendingFrame.endRow= lastRow;
                                    this.pendingFrame.endCol= lastCol;
                                    this.pendingFrame.flag2= flag;
                                    return false;
                                }
                            }
                            else {
                                this.maxDepth= this.generation;
                                this.needsRecalc= true;
                            }
                            cd.cachedIndex= (char)this.generation;

                        }
                        else if ((cd.flags & ~0x3fff) == 0) {

                            if ((int)cd.formatIndex > this.maxDepth) {
                                this.maxDepth=(int)cd.formatIndex;
                            }
                        }
                        else {
                            this.maxDepth= this.generation;
                            this.needsRecalc= true;
                        }
                    }
                    else {
                        flag= true;
                    }
                }
                col= firstCol;
            }
            else {
                flag= true;
            }
        }
        // Any blank in the area raises the depth to lastIndex, as an empty cell does in visitCell.
        if (flag && ((BookGroup)this.calcState).lastIndex > this.maxDepth) {
            this.maxDepth= ((BookGroup)this.calcState).lastIndex;
        }
        return true;
    }


    /**  Determine if the top nOperands stack values are acceptable numerics.
     *     Returns false and spreads the error if one is not.
     */
    public boolean checkArgs(int nOperands) {
        // Arguments are read upward from the slot stackTop points at, so stackTop must be the
        // first argument here. For example, top tag 10 with three operands checks slots 10, 11 and
        // 12.
        return checkOperands(nOperands, this.stackTop.tag);
    }


    boolean checkOperands(int nOperands, int iIndex) {
        // Stops at the first slot that can't be made a number. propagateError then spreads an
        // error down to slot iIndex, which callers treat as the result.
        for (int i = 0; i < nOperands; ++i) {
            if (!this.cellStack[iIndex+i].resolveNumber(this)) {
                this.propagateError(nOperands, iIndex);
                return false;
            }
        }
        return true;
    }


    void processSheetRange(int row1, int col1, int row2, int col2)
            throws InterruptedException {
        // Starts at the range's top-left corner. The boolean result, false when a dependency was
        // suspended, is dropped here because the resume point is already in pendingFrame.
        this.processRange(this.currentSheet, row1, col1, row1, col1, row2, col2, false);
    }


    void processCellRange(SheetImpl sheet, int row1, int col1, int row2, int col2)
        throws InterruptedException
    {
        this.processRange(sheet, row1, col1, row1, col1, row2, col2, false);
    }


    void processBookRange(BookImpl book, int firstSheet, int row1, int col1, int lastSheet, int row2, int col2)
        throws InterruptedException
    {
        int nIndex;
        // Scans each sheet of a 3D range in order. On a suspension the current and last sheet
        // index go into the frame, so restoreState can finish this sheet and go on to the rest.
        for (nIndex=firstSheet; nIndex <= lastSheet; ++nIndex) {
            if (!this.processRange(book.sheets[nIndex], row1, col1, row1, col1, row2, col2, false)) {
                this.pendingFrame.sheetIndex= nIndex;
                this.pendingFrame.lastSheetIndex= lastSheet;
                return;
            }
        }
    }

    // low level cell methods, called from function evaluation code
    // ==================================================

    public void visitCellAt(int row, boolean flag0, int column, boolean flag1)
        throws InterruptedException {
        // flag0 and flag1 choose an offset from the evaluated cell's position. The masks keep each
        // sum within the row and column bit widths, so base row 0 with offset -1 gives 0x3fffffff,
        // not -1. visitCell's result is dropped because a suspension is already recorded in
        // pendingFrame.
        this.visitCell(this.currentSheet.getCell(flag0?(row + this.baseCol) & 0x3fffffff: row,
                               flag1?(column + this.baseRow) & 0x7fff: column), true);
    }


    public void visitCellOnSheet(SheetImpl s, int row, int column)
        throws InterruptedException
    {

        // Passes true, so if the cell must be evaluated first, the value it computes is dropped
        // when evaluation resumes.
        this.visitCell(s.getCell(row, column), true);
    }


    /**  Determine if all values are acceptable Strings.
     *     Returns false and spreads the error if one is not.
     */
    boolean checkOperandsStrict(int nOperands, int iIndex) {

        // Same scheme as checkOperands but with resolveText; a failure anywhere spreads an error
        // down to slot iIndex.
        for (int i = 0; i < nOperands; ++i) {

            if (!this.cellStack[iIndex+i].resolveText(this)) {
                this.propagateError(nOperands, iIndex);
                return false;
            }
        }
        return true;
    }


    /**
     * Concatenates two strings, and returns the result to the top level
     * of the stack
     */
    public final void appendString() {
        // 2 levels, result to first
        CalcValue cv= this.popReference();
        BaseFormat text, t1;
        // popReference returns the left text with the right one in its link slot. The right
        // string's characters are copied after the left string's current length, and that length
        // grows by their count, so "ab" and "cde" give length 5.
        if (cv != null) {
            text= cv.text;
            t1= cv.link.text;
            char [] c1= t1.chars;
            int nLength2= t1.length;
            text.ensureCapacity(nLength2);
            Obj.arraycopy(c1, 0, text.chars, text.length, nLength2);
            text.length+= nLength2;
        }
    }


    /**
     *  Div two numbers from the stack, and place result on the stack
     */
    public final void divide() {
        // 2 levels, result to first
        CalcValue cv= this.popValue();
        if (cv != null) {
            CellValue cv1= cv.link;

            // A zero divisor leaves error code 2 in the result slot; the division is not done.
            if (cv1.number != 0.0) {
                cv.number/= cv1.number;
                return;
            }
            cv.setError((short)2);
        }
    }


    /**
     * Equal (=) comparison of two values.
     */
    public final void equal() {
        // 2 levels, result to first
        CellValue cv;
        int bTrue;

        // compareValue returns zero for equal values. The result overwrites the left operand as
        // type 3, holding 1.0 for true and 0.0 for false.
        if (this.prepareCompare()) {
            cv= this.stackTop;
            bTrue=(this.stackTop.compareValue(this.stackTop.link, this) != 0)? 0: 1;
            cv.type= 3;
            cv.number=(bTrue != 0)? 1.0: 0.0;
        }
    }

    /**
     * Runs the token loop until the current cell is computed, resuming suspended
     * cells and names as needed.
     */
    void evaluateLoop()
        throws InterruptedException
    {
        CalcValue cv;

        while (true) {
            // Everything is checked again after each token because a token can switch the context
            // to another cell (pushFrame) or to a defined name (addPending).
            if (this.currentOp != null) {
                // tokens of the current cell are still pending
                this.currentOp.apply(this);
                continue;
            }
            // pendingOp drives a scan that only checks dependencies: updateCursor walks the tokens
            // without computing a value. If a scan step starts a dependency, currentOp is set, and
            // the loop goes back to evaluating tokens.
            if (this.pendingOp != null) {

                do {
                    this.pendingOp.updateCursor(this);
                } while (this.pendingOp != null);

                if (this.currentOp != null) {
                    continue;
                }
            }
            // resume a suspended defined name first
            if (this.pendingCalcs != null) {
                // Closes the innermost started name and restores the token positions that were
                // saved when it began.
                this.finishPending();
                continue;
            }

            cv= this.stackTop;

            // The cell was only scanned, so no result for it is on the stack.
            if (this.pendingSubcall) {
                if (this.maxDepth >(int)this.currentCell.formatIndex) {
                    // the dependency scan found a deeper level: evaluate the formula
                    this.inCallback= false;
                    this.pendingSubcall= false;
                    (this.currentOp= this.currentCell.formula2.terms).apply(this);
                    continue;
                }
                // Otherwise the stored value is still good. The cell keeps it, takes this
                // generation and leaves the in-evaluation state, and bit 0x4000 is set when one of
                // its dependencies needs recalculation.
                if (this.needsRecalc) {
                    this.currentCell.flags|= 0x4000;
                }
                this.currentCell.cachedIndex=(char)this.generation;
                this.currentCell.flags&= 0x7fff;
                // With no waiting cell, the top-level cell is finished. Otherwise control goes
                // back to the cell that suspended for this one.
                if (this.pendingFrame == null) {
                    this.pendingSubcall= false;
                    return;
                }
                this.restoreState();
                continue;
            }

            cv.resolveValue(this);              // in case a link got left in there

            // A blank result becomes the number zero, so it takes the numeric branch below.
            if (cv.type == 0) {
                cv.setZero();
            }

            //  Overwrite the cell Value with the newly computed value.
            if (cv.type == 1) {

                // With precision as displayed, the number is rounded by the cell's number format
                // before it is stored.
                if (this.currentBook.precisionAsDisplayed) {
                    this.currentCell.format.numberFormat.round(this.engine.group, cv);
                }

                if (this.needsRecalc) {
                    currentCell.flags |= 0x4000;

                    // When iteration is on and circularPending is not yet set, a recalculating
                    // cell sets it if it held a non-number before, or if it moved by more than
                    // iterationMaxChange while iterationCount is below iterationMax. Old 10.0 and
                    // new 10.0005 with a maximum change of 0.001 differ by 0.0005, so nothing is
                    // set.
                    if (this.currentBook.iterationEnabled && !this.calcState.circularPending) {
                        if (this.currentCell.type != 1) {
                            this.calcState.circularPending= true;
                        }
                        else {
                            double d= cv.number - this.currentCell.number;
                            if ((d >= 0.0 ? d : -d) > this.currentBook.iterationMaxChange && this.calcState.iterationCount
                                < this.currentBook.iterationMax) {
                                this.calcState.circularPending= true;
                            }
                        }

                    }
                }
                this.currentCell.type= 1;
                this.currentCell.number= cv.number;
            }
            else {
                if (this.needsRecalc) {
                    this.currentCell.flags|= 0x4000;
                }

                this.currentCell.setValue(cv);
            }

            // The depth gathered during evaluation becomes the cell's depth. The generation stamp
            // and the cleared high bits mark the cell as current.
            this.currentCell.formatIndex=(char)this.maxDepth;
            this.currentCell.cachedIndex=(char)this.generation;
            this.currentCell.flags&= 0x7fff;

            // A calc type 1 cell that finished with depth 2 or more moves from the level-1 queue
            // to the level-2 queue. The stack is then emptied back to the sentinel.
            if (this.pendingFrame == null) {
                if ((this.currentCell.flags & 3) == 1 && this.maxDepth >= 2) {
                    this.calcState.level1Queue.remove(this.currentCell);
                    this.calcState.level2Queue.append(this.currentCell);
                }
                this.stackTop= this.sentinel;
                return;
            }
            // this cell is computed: resume the cell that waited for it
            this.restoreState();
        }
    }

    /**
     * Evaluates the given expression for a cell position and leaves the result on the stack.
     */
    public void evaluateFormula(Expression expression, SheetImpl sheet, int row, int col)
        throws InterruptedException
    {
        int nOldCol, nOldRow;
        boolean bOldInCallback, bSkipRecalc;
        Token oldOp;
        BookImpl oldBook;
        SheetImpl oldSheet;

        // Keeps at least 50 free slots above the top before evaluating.
        if (this.stackTop.tag + 50 > this.stackSize) {
            this.growStack();
        }
        oldBook= this.currentBook;
        oldSheet= this.currentSheet;
        nOldCol= this.baseCol;
        nOldRow= this.baseRow;
        bOldInCallback= this.inCallback;
        bSkipRecalc= this.skipRecalc;
        oldOp= this.currentOp;

        // Only the position, sheet, book, token pointer, inCallback and skipRecalc are saved.
        // pendingOp and pendingSubcall are just cleared, and maxDepth and needsRecalc carry over
        // unchanged.
        this.currentSheet= sheet;
        this.currentBook= this.currentSheet.m_book;
        this.baseCol= row;
        this.baseRow= col;

        this.pendingSubcall= false;
        this.skipRecalc= false;
        // With inCallback false, the reference methods here read stored values without visiting
        // cells, so nothing gets suspended.
        this.inCallback=false;

        this.pendingOp= null;
        this.currentOp= expression.terms;
        // The first token is applied before the loop. The loop then alternates between running
        // tokens and finishing defined names they started, until neither is left.
        this.currentOp.apply(this);

        while (true) {

            while (this.currentOp != null) {
                this.currentOp.apply(this);
            }

            if (this.pendingCalcs != null) {
                this.finishPending();
            }
            else {
                break;
            }
        }
        // The result stays on the stack, because stackTop is not restored.
        this.currentOp= oldOp;
        this.skipRecalc= bSkipRecalc;
        this.inCallback= bOldInCallback;
        this.baseRow= nOldRow;
        this.baseCol= nOldCol;
        this.currentSheet= oldSheet;
        this.currentBook= oldBook;
    }


    /**  Pushes the given error onto the evaluation stack.
     */
    public void pushError(short errorCode) {
        // 1 level
        CalcValue cv;
        // Pushes one level: the slot above the old top becomes the top and holds the error.
        cv= (this.stackTop= this.stackTop.link);
        cv.setError(errorCode);
    }

    /**
     * Evaluates a single formula cell and stores its result.
     */
    void evaluateCell(FormulaCell currentCell) {
        // Starts from an empty stack and cleared flags. Any earlier pendingCells chain is dropped.
        this.stackTop=          this.sentinel;
        this.inCallback=        false;
        this.skipRecalc=        false;
        this.needsRecalc=       false;
        this.checkInterrupt=    false;
        this.pendingCells=      null;

        this.currentCell= currentCell;
        // Sets every bit above 0x7fff, which visitCell and evaluateLoop read as being evaluated;
        // evaluateLoop clears them with & 0x7fff when the cell finishes.
        currentCell.flags|= 0xffff8000;

        this.baseCol= currentCell.row;
        this.baseRow= currentCell.col;

        this.currentSheet= currentCell.sheet;
        this.currentBook= this.currentSheet.m_book;
        // An InterruptedException from a dependency check or the loop ends the evaluation here,
        // and the cell is not updated further.
        try {
            (this.currentOp= currentCell.formula2.terms).apply(this);

            this.evaluateLoop();
        }
        catch (InterruptedException e) {
            // an interrupted evaluation is abandoned
        }

        // Afterwards the depth is set to 65535, the value that startEval, evaluatePending and
        // addPending replace with defaultValue, and the generation stamp is set to 0, so a later
        // calc does not treat this cell as current.
        currentCell.formatIndex='\uffff';
        currentCell.cachedIndex='\0';
    }

    /** evaluate as long we find some cells to calculate, or we are interrupted */

    void evaluatePending()
        throws InterruptedException
    {
        FormulaCell cd0;
        this.stackTop= this.sentinel;
        // skipRecalc true means names started by addPending during this pass check their
        // dependencies, since a name's inCallback is copied from skipRecalc.
        this.skipRecalc= true;

        // Cells are taken from the front of the pendingCells chain. restoreState also moves the
        // chain on when the dependency it just finished is the head, so no cell is taken twice.
        while (this.pendingCells != null) {

            // checkForInterrupt may throw InterruptedException, which leaves this method with the
            // rest of the chain still pending.
            if (this.checkInterrupt) {
                this.engine.group.checkForInterrupt();
            }

            cd0= this.pendingCells;
            this.currentCell= cd0;
            this.pendingCells= cd0.next;

            // Cells already stamped with this generation, such as ones computed earlier as
            // dependencies, are skipped.
            if ((cd0.cachedIndex) < this.generation) {
                cd0.flags|= 0xffff8000;

                this.needsRecalc=(cd0.flags & 0x4000) != 0;
                this.maxDepth=(int)cd0.formatIndex;

                this.baseCol= cd0.row;
                this.baseRow= cd0.col;
                this.currentSheet= cd0.sheet;
                this.currentBook= this.currentSheet.m_book;
                Expression expr = cd0.formula2;

                // If no 0x6001 bit is set and the depth is known, only the dependencies are
                // scanned at first, through updateCursor, and evaluateLoop evaluates the formula
                // only if the scan finds a deeper dependency. An unknown depth (65535) gives the
                // cell defaultValue and a full evaluation with dependency checks.
                if ((expr.flags & 0x6001) == 0)   {
                    if (this.maxDepth != 65535) {
                        // a known depth: scan the dependencies first
                        this.pendingSubcall= true;
                        (this.pendingOp=expr.terms).updateCursor(this);
                    }
                    else {
                        cd0.formatIndex=(char)(this.maxDepth=this.defaultValue);
                        this.inCallback= true;
                        (this.currentOp= expr.terms).apply(this);
                    }
                }
                else {
                    if(this.maxDepth==65535){
                        cd0.formatIndex=(char)(this.maxDepth=this.defaultValue);
                    }
                    // Any of the 0x6001 bits forces a full evaluation, and bit 1 also sets the
                    // depth to the current generation.
                    if ((expr.flags & 1) != 0) {
                        this.maxDepth=this.generation;
                    }
                    this.inCallback=true;
                    (this.currentOp=expr.terms).apply(this);
                }
                this.evaluateLoop();
            }
        }
    }

    /** Collects all values of the arguments into the collector. Literals and
     * references are accepted; errors stop the collection unless allowed.
     */
    void collectValues(RangeAggregate acc, int aargs, int iIndex, boolean bFormatChecks)
    {
        int i0, j0;
        CalcValue cv;
        CellValue referenceValue;
        CellValue pi;
        // acc is reset and sawBlank cleared first. emit writes the totals into slot iIndex at the
        // end, unless an error stops the collection early.
        this.sawBlank=false;
        acc.reset();

        for (i0= 0; i0 < aargs; ++i0) {
            cv=this.cellStack [iIndex+i0];

            switch (cv.type)
            {
                // A single-cell reference. A null sheet gives error code 4, an error cell stops
                // the collection unless bFormatChecks is set, and an empty cell only sets
                // sawBlank.
                case 5:
                    if (cv.sheet == null)  {
                        cv.setError((short)4);
                        propagateError( aargs, iIndex);
                        return;
                    }
                    if ((referenceValue= cv.sheet.getCell(cv.row1, cv.col1))!= null) {
                        if (referenceValue.type == 4 && !bFormatChecks) {
                            cv.setError(referenceValue.shortValue());
                            propagateError( aargs, iIndex);
                            return;
                        }
                        acc.accumulateCell(this.engine.group, referenceValue);
                    }
                    else {
                        this.sawBlank=true;
                    }
                    break;

                // A rectangular range. collectRange leaves any error in slot iIndex, and
                // propagateError spreads it.
                case 6:
                    if  ( !this.collectRange( acc, cv.sheet, cv.row1, cv.col1,
                                              cv.row2, cv.col2, iIndex, bFormatChecks)) {
                        propagateError( aargs,  iIndex);
                        return;
                    }
                    break;

                // A list of rectangles, all on areas.sheet, collected one after another; the first
                // failing rectangle stops the rest.
                case 7:
                    for (j0= 0; j0 < cv.areas.size(); ++j0) {

                        Bounds rectangle= cv.areas.get(j0);

                        if  ( !this.collectRange( acc,
                                    cv.areas.sheet,
                                     rectangle.firstRow, rectangle.firstCol,
                                     rectangle.lastRow, rectangle.lastCol,
                                     iIndex, bFormatChecks)) {
                            propagateError( aargs, iIndex);
                            return;
                        }
                    }
                    break;

                // A 3D range: the same rectangle on each sheet from sheetIndex1 through
                // sheetIndex2.
                case 8:
                    for (j0 = cv.sheetIndex1; j0 <= cv.sheetIndex2; ++j0) {

                        if  ( !this.collectRange( acc,
                                    cv.book.sheets [j0],
                                     cv.row1, cv.col1,
                                     cv.row2, cv.col2,
                                     iIndex,  bFormatChecks)) {
                            propagateError( aargs, iIndex );
                            return;
                        }
                    }
                    break;

                // Arrays: type 9 reads arrayValueB and type 10 reads arrayValue. Every element is
                // accumulated, and an error element, unless bFormatChecks is set, is copied into
                // the argument slot before spreading.
                case 9:
                case 10: {

                    Grid grid = (cv.type == 9)? cv.arrayValueB: cv.arrayValue;

                    CellValue [] initialValues;

                    int nRows=grid.getRowCount(),
                        nCols=grid.getColumnCount(),
                        nRow, nCol;

                    for (nRow = 0; nRow < nRows; ++nRow) {

                        initialValues= grid.getRow(nRow);

                        for (nCol = 0; nCol < nCols; ++nCol) {

                            pi= initialValues [nCol];

                            if (!bFormatChecks && pi.type == 4) {
                                cv.assign(pi);
                                propagateError( aargs,  iIndex);
                                return;
                            }
                            acc.accumulateCell(this.engine.group, pi);
                        }
                    }
                }
                break;

                // Any other value, such as a number or text literal, goes to accumulateRef. An
                // error literal stops the collection unless bFormatChecks is set.
                default:
                    if (cv.type == 4 && !bFormatChecks) {
                        propagateError( aargs,  iIndex);
                        return;
                    }
                    acc.accumulateRef(this, cv);
            }
        }

        acc.emit(this.cellStack [iIndex]);
    }

    // Collects a rectangular area of a sheet into the collector; blank cells set sawBlank.
    boolean collectRange( RangeAggregate acc,
                          SheetImpl cf, int nMinRow, int nMinCol,
                          int nMaxRow, int nMaxCol, int cellStackIndex,
                          boolean bBlanksAllowed) {

        CellRow crow;
        int nRow, nCol, nLastCol;

        // The error goes into slot cellStackIndex; callers pass the first argument's index, which
        // is the result slot.
        if (cf == null){
            this.cellStack[cellStackIndex].setError((short)4);
            return false;
        }

        // Rows past the stored rows and columns past a row's stored cells count as blanks, as do
        // null rows and null cells.
        if (nMaxRow > ((ObjArray) cf).count-1){
           nMaxRow = ((ObjArray) cf).count-1;
           this.sawBlank=true;
        }
        for (nRow = nMinRow; nRow <= nMaxRow; ++nRow) {

            if ((crow = cf.rows[nRow]) != null) {

                if ((nLastCol= nMaxCol) > crow.count-1){
                    nLastCol = crow.count-1 ;
                    this.sawBlank=true;
                }
                Cell [] ca= crow.cells;

                for (nCol = nMinCol; nCol <= nLastCol; ++nCol) {

                    CellValue cd = ca [nCol];
                    if (cd != null) {
                        // bBlanksAllowed, which collectValues fills from bFormatChecks, lets error
                        // cells be accumulated instead of stopping the scan.
                        if (cd.type == 4 && !bBlanksAllowed){
                           this.cellStack[cellStackIndex].setError(cd.shortValue());
                            return false;
                        }
                        acc.accumulateCell(this.engine.group, cd);
                    }
                    else{
                        this.sawBlank=true;
                    }
                }
            }
            else {
                this.sawBlank=true;
            }
        }
        return true;
    }

    // Collects all numbers of the arguments into the accumulator.
    void collectNumbers( Accumulator acc, int aargs, int iIndex)    {

        int i0, j0;
        CalcValue cv;
        CellValue referenceValue;

        // Unlike collectValues, only numbers reach the accumulator, and blanks are not recorded.
        acc.reset();

        for (i0= 0; i0 < aargs; ++i0) {
            switch (( cv=this.cellStack [iIndex+i0]).type) {

                case 5:

                    if (cv.sheet == null)  {
                        cv.setError((short)4);
                        propagateError( aargs, iIndex);
                        return;
                    }
                    if ((referenceValue= cv.sheet.getCell(cv.row1, cv.col1))!= null) {

                        // A referenced number is added and an error cell stops the collection.
                        // Under lotusEvaluation with evalFlags bit 1 clear, text counts as 0 and
                        // other values as 1 when their number is non-zero; otherwise non-numbers
                        // are skipped.
                        if (referenceValue.type == 1) {
                            acc.accumulate(referenceValue.number);
                        }
                        else {
                            if (referenceValue.type == 4) {
                                cv.setError(referenceValue.shortValue());
                                propagateError( aargs, iIndex);
                                return;
                            }
                            if (this.currentSheet.lotusEvaluation && (this.evalFlags & 1) == 0) {
                                acc.accumulate( (referenceValue.type == 2)
                                                ? 0.0: (referenceValue.number != 0.0? 1.0: 0.0));
                            }
                        }
                    }
                    break;

                case 6:
                    if  ( !this.collectNumberRange( acc, cv.sheet, cv.row1, cv.col1,
                                                    cv.row2, cv.col2, iIndex)) {

                        propagateError(aargs, iIndex);
                        return;
                    }
                    break;

                case 7:
                    for (j0= 0; j0 < cv.areas.size(); ++j0) {

                        Bounds rectangle= cv.areas.get(j0);

                        if  ( !this.collectNumberRange( acc,
                                                        cv.areas.sheet,
                                                        rectangle.firstRow, rectangle.firstCol,
                                                        rectangle.lastRow, rectangle.lastCol,
                                                        iIndex)) {
                            propagateError(aargs, iIndex);
                            return;
                        }
                    }
                    break;

                // A number literal counts directly, with no lookup.
                case 1:
                    acc.accumulate(cv.number);
                    break;

                case 8:
                    for (j0 = cv.sheetIndex1; j0 <= cv.sheetIndex2; ++j0) {

                        if  ( !this.collectNumberRange( acc,
                                                        cv.book.sheets [j0],
                                                        cv.row1, cv.col1,
                                                        cv.row2, cv.col2, iIndex)) {

                            propagateError( aargs, iIndex);
                            return;
                        }
                    }
                    break;

                // Array elements: numbers count, the first error stops the collection, and
                // anything else is skipped without conversion.
                case 9:
                case 10: {

                    CellValue [] row0;

                    Grid grid = (cv.type == 9)? cv.arrayValueB: cv.arrayValue;

                    int nRows= grid.getRowCount(),
                        nCols= grid.getColumnCount(),
                        nRow, nCol;

                    for (nRow = 0; nRow < nRows; ++nRow) {

                        row0= grid.getRow(nRow);
                        for (nCol = 0; nCol < nCols; ++nCol)
                            if (row0 [nCol].type == 1) {

                                acc.accumulate(row0 [nCol].number);
                            }
                            else if (row0 [nCol].type == 4) {
                                cv.setError(row0 [nCol].shortValue());
                                propagateError( aargs, iIndex);
                                return;
                            }
                    }
                }
                break;

                // Other literals must convert to a number. A failed conversion that did not
                // already give an error gets code 3.
                default:
                    if (!cv.resolveNumber(this)) {
                        if (cv.type != 4) {
                            cv.setError((short)3);
                        }

                        propagateError( aargs, iIndex);
                        return;
                    }
                    acc.accumulate(cv.number);
            }
        }
        acc.emit(this.cellStack[iIndex]);
    }

    // accumulates all numbers of a rectangular sheet area.
    // Errors stop the collection; text and booleans count only under transition evaluation.
     boolean collectNumberRange( Accumulator aA, SheetImpl cF,
                                 int minRow, int minCol,
                                 int maxRow, int maxCol,
                                 int pCellStackIndex) {
         CellRow row;

         CellValue item;

         int rowIndex, k2;

         // A null sheet puts error code 4 in the given slot, as in collectRange.
         if (cF == null){
             this.cellStack[pCellStackIndex].setError((short)4);

             return false;
         }

         // Clamped like collectRange but without setting sawBlank. The bound tests inside the
         // loops repeat the clamps, so each index stays below the stored counts.
         if (maxRow > ((ObjArray) cF).count - 1) {
             maxRow = ((ObjArray) cF).count - 1;
         }

         for (rowIndex = minRow; rowIndex <= maxRow; ++rowIndex) {

             if (rowIndex < ((ObjArray) cF).count){

                 row = cF.rows[rowIndex];
             }
             else{
                 row = null;
             }
             if (row != null) {
                 if ((k2= maxCol) > row.count - 1){
                    k2 = row.count - 1;
                 }

                 for (int columnIndex = minCol; columnIndex <= k2; ++columnIndex) {

                     if (columnIndex < row.count)
                         item = row.cells[columnIndex];
                     else
                         item = null;

                     if (item != null) {

                         if (item.type == 1) {

                             aA.accumulate(item.number);
                         }
                         else {
                             // Error cells always stop here. Text and other non-numbers count only
                             // under lotusEvaluation, with the same values as in collectNumbers.
                             if (item.type == 4) {

                                 this.cellStack[pCellStackIndex].setError(item.shortValue());

                                 return false;
                             }

                             if (this.currentSheet.lotusEvaluation && (this.evalFlags & 1) == 0) {

                                 aA.accumulate(item.type == 2? 0.0:((item.number!=0.0)? 1.0:0.0));
                             }
                         }
                     }
                 }
             }
         }

         return true;
    }


        /**
         *  Find the exponential of a number.
         */
        public final void exp(){
            // 1 level
            CellValue cv=this.topValueOrNull();
            // Replaces the top in place; no level is popped.
            if (cv != null) {
                cv.number=Math.exp(cv.number);
            }
        }


        /**
         *Some clean up activities
         */
        void reset () {
            // ok, we have to forget  all the pending Cells

             this.currentBook= null;
             // Also drops calcState, so evaluateLoop, restoreState and the date methods need a
             // state set again before the next calc. The stack and the frame lists are left as
             // they are.
             this.currentSheet=  null;

             this.pendingCells= null;
             this.currentCell= null;

             this.pendingOp=null;

            this.currentOp=null;
            this.calcState=null;
            this.pendingStore.clear();
        }


        /**
         * Greater than or equal (>=) comparison of two values.
         */
        public final void greaterOrEqual() {
            // 2 levels, result to first
            CellValue cv;
            int bTrue;
            // True unless compareValue reports the left value as smaller (a negative result).
            if (this.prepareCompare()) {
                cv= this.stackTop;
                bTrue=(this.stackTop.compareValue(this.stackTop.link, this)< 0)? 0: 1;
                cv.type= 3;
                cv.number=(bTrue != 0)? 1.0: 0.0;
            }
        }

        /**
         * Pops two numeric operands; returns the lower one, or null if either is not a number.
         */
       public final CalcValue popValue() {
        // The right operand is checked first. If it fails, the stack drops one level and the left
        // operand, if it converts, takes the right one's error, so the error becomes the result. A
        // null return means nothing more should be computed.
        CalcValue tV= stackTop;
        if (tV.type != 1)
            if (!tV.resolveNumber(this))
            {
                if ((stackTop= tV.peer).resolveNumber(this))
                    stackTop.copyFrom(tV);
                return null;
            }
        // When both are numeric, the returned left operand is the new top and its link the right
        // operand; for 7 - 2, the returned slot holds 7 and its link 2.
        tV= this.stackTop= tV.peer;
        if (tV.type == 1 || tV.resolveNumber(this))
            return tV;
        return null;
    }

        /**
         * Pops two text operands; returns the lower one, or null if either is not text.
         */
        public final CalcValue popReference(){
        // The same two-level scheme as popValue, but for text (type 2). If the right operand is
        // not text, its error moves to the left operand when the left one is text.
        CalcValue tV=this.stackTop;

        if (tV.type != 2 ) {
            if ( !tV.resolveText(this)) {
                // see if next on stack is text
                if ((this.stackTop=tV.peer).resolveText(this))
                    // if so, copy the error to TOS
                    this.stackTop.copyFrom(tV);

            return null;
            }
        }
        // When both are text, the left operand is returned as the new top, with the right operand
        // in its link slot.
        tV= this.stackTop=tV.peer;

        if (tV.type != 2 && !tV.resolveText(this))
            return null;

        return tV;
    }


    /**
     * Pushes the value of the cell of the range that implicitly intersects the current cell,
     * or an error if there is none.
     */
    public void pushImplicitValueOnSheet(SheetImpl s, int row1, int col1, int row2, int col2)
        throws InterruptedException
    {
        int col, row;
        // Chooses the position the same way as recalcRange, from baseCol as the row and baseRow as
        // the column.
        row= this.baseCol;
        col= this.baseRow;

        if (this.currentCell != null &&
            (this.currentCell.formula2.flags & 8) != 0) {
            row= (row1 == row2)? row1: row1+(this.currentCell.row-row);
            col= (col1 == col2)? col1: col1+(this.currentCell.col-col);
        }
        else if (col1 == col2 && row >= row1 && row <= row2) {
            col= col1;
        }
        else if (row1 == row2 && col >= col1 && col <= col2) {
            row= row1;
        }
        else if (row1 == row2 && col1 == col2) {
            row= row1;
            col= col1;
        }

        // Inside the range, setCell pushes the cell's value. Otherwise an error is pushed: code 7
        // when the formula has bit 8, else code 3. A one-column range over rows 5 to 9, read from
        // row 12, pushes code 3.
        if (row >= row1 && row <= row2 && col >= col1 && col <= col2) {
            this.setCell(s, row, col);
            return;
        }
        (this.stackTop= this.stackTop.link).setError((short)(this.currentCell != null &&
            (this.currentCell.formula2.flags & 8) != 0 ? 7 : 3));
    }


    public final void pushImplicitValue(int row1, int col1, int row2, int col2)
        throws InterruptedException
    {
        int col, row;
        // The same choice of position as pushImplicitValueOnSheet, on the current sheet.
        row= this.baseCol;
        col= this.baseRow;

        if (this.currentCell != null &&
            (this.currentCell.formula2.flags & 8) != 0) {
            row= (row1 == row2)? row1: row1+(this.currentCell.row-row);
            col= (col1 == col2)? col1: col1+(this.currentCell.col-col);
        }
        else if (col1 == col2 && row >= row1 && row <= row2) {
            col= col1;
        }
        else if (row1 == row2 && col >= col1 && col <= col2) {
            row= row1;
        }
        else if (row1 == row2 && col1 == col2) {
            row= row1;
            col= col1;
        }

        if (row >= row1 && row <= row2 && col >= col1 && col <= col2) {
            this.setCell(this.currentSheet, row, col);
            return;
        }
        (this.stackTop= this.stackTop.link).setError((short)(this.currentCell != null &&
            (this.currentCell.formula2.flags & 8) != 0 ? 7 : 3));
    }


    public Value getArgument(int index) {
        // Index 0 is the slot stackTop points at, and higher indices lie above it.
        return this.cellStack[this.stackTop.tag + index];
    }

    public int getArgumentCount() {
        return this.argumentCount;
    }


    /** Fetch the indicated cell as a number operand.
     * @param rowAbs  whether the row is taken relative to the current cell
     * @param colAbs  whether the col is taken relative to the current cell
     */

    public CellValue getCellValue(int row, boolean rowAbs, int col, boolean colAbs)
        throws InterruptedException
    {
        CalcValue cv=this.stackTop;
        Cell cell;

        // The stack top is the first operand and must be numeric. If it can't be made numeric, its
        // error stays as the result and this token is skipped.
        if (cv.type != 1 &&
            !cv.resolveNumber(this)) {
            this.currentOp= this.currentOp.next;
            return null;
        }
        cell =
            this.currentSheet.getCell(rowAbs?(row + this.baseCol) & 0x3fffffff: row, colAbs?(col + this.baseRow) & 0x7fff: col);
        // If the cell must be evaluated first, currentOp is not advanced, so the same token runs
        // again once the dependency is done.
        if (this.inCallback && !this.visitCell(cell, true)) {
            return null;
        }
        this.currentOp= this.currentOp.next;
        if (cell != null) {
            // Numbers, blanks (type 0) and booleans (type 3) are returned as stored, without
            // copying.
            if (cell.type == 1 || cell.type == 0 || cell.type == 3) {
                return cell;
            }
            // Text converts in the free slot above the top without pushing it, and lotusEvaluation
            // treats any text as zero. On failure the conversion error moves to the top.
            if (cell.type == 2)  {
                 if (this.currentSheet.lotusEvaluation) {
                    return CellValue.zero;
                }
                CalcValue newCv= this.stackTop.link;
                newCv.assign(cell);
                if (newCv.resolveNumber(this)) {
                    return newCv;
                }
                this.stackTop.copyFrom(newCv);
                return null;
            }
            // Error cells keep their code; any other type gives code 3.
            this.stackTop.setError((cell.type == 4)? cell.shortValue(): (short)3);
            return null;
        }
        else {
            return blankValue;
        }
    }


    /**
     * Fetch the cell at the given offset from the current cell as a number operand.
     */
    public CellValue getValueAt(int row, int col) throws InterruptedException {
        CalcValue cv=this.stackTop;
        Cell cell;
        if (cv.type != 1 &&
                !cv.resolveNumber(this)) {
            this.currentOp= this.currentOp.next;
            return null;
        }
        // Same as getCellValue, with both offsets always added to the evaluated cell's position.
        cell= this.currentSheet.getCell(
            (row + this.baseCol) & 0x3fffffff, (col + this.baseRow) & 0x7fff);

        if (this.inCallback &&!this.visitCell(cell, true)) {
            return null;
        }
        this.currentOp= this.currentOp.next;

        if (cell != null) {

            if (cell.type == 1 || cell.type == 0 || cell.type == 3) {
                return cell;
            }
            else if (cell.type == 2) {

                if (this.currentSheet.lotusEvaluation) {
                    return CellValue.zero;
                }
                CalcValue newCv= this.stackTop.link;

                newCv.assign(cell);

                if (newCv.resolveNumber(this)) {
                        return newCv;
                }
                this.stackTop.copyFrom(newCv);
                return null;
            }
            this.stackTop.setError((cell.type == 4)? cell.shortValue(): (short)3);

            return null;
        }
        else {

            return blankValue;
        }
    }

    /**
     * @return stackTop if it is or can be made a number, else null.
     */
    public final CalcValue topValueOrNull() {
        CalcValue tV;

        if ((tV=this.stackTop).type == 1 || tV.resolveNumber(this))
            return tV;

        return null;
    }


    public final CalcValue popTop () {
        // 0 levels
        CalcValue cv;

        // Pops one level without any conversion and returns the old top. Its slot is reused by the
        // next push.
        cv= this.stackTop;
        this.stackTop= cv.peer;
        return cv;
    }


    /**
     * Fetch the indicated cell as the second number operand; a stack slot is pushed for it.
     */
    public CellValue getCellValueOffset(int row, boolean rowAbs, int col, boolean colAbs)
        throws InterruptedException
    {
        Cell cell;

        // Unlike getCellValue, no operand is read from the stack. A fresh slot is pushed as type 1
        // to take the result, and the returned cell value is the caller's operand.
        cell= this.currentSheet.getCell(rowAbs?(row + this.baseCol) & 0x3fffffff: row,
                        colAbs?(col + this.baseRow) & 0x7fff: col);
        // The push comes only after the dependency check, so a suspension leaves the stack as it
        // was for the retry.
        if (this.inCallback && !this.visitCell(cell, true)) {
            return null;
        }
        (this.stackTop= this.stackTop.link).type= 1;
        this.currentOp= this.currentOp.next;
        if (cell != null) {
            if (cell.type == 1 || cell.type == 0 || cell.type == 3) {
                return cell;
            }

            if (cell.type == 2) {
                CalcValue newCv;
                if (this.currentSheet.lotusEvaluation) {
                    return CellValue.zero;
                }
                newCv= this.stackTop.link;
                newCv.assign(cell);
                if (newCv.resolveNumber(this)) {
                     return newCv;
                }
                this.stackTop.copyFrom(newCv);
                return null;
            }
            this.stackTop.setError((cell.type == 4)? cell.shortValue(): (short)3);
            return null;
        }
        else {
            return blankValue;
        }
    }


    public CellValue getValueAbsolute(int row, int col)
        throws InterruptedException
    {
        Cell cell;

        // Both offsets are always added to the evaluated cell's position, as in getValueAt;
        // otherwise this works like getCellValueOffset.
        cell= this.currentSheet.getCell(
            (row + this.baseCol) & 0x3fffffff, (col + this.baseRow) & 0x7fff);

        if (this.inCallback && !this.visitCell(cell, true)) {
            return null;
        }
        (this.stackTop= this.stackTop.link).type= 1;
        this.currentOp= this.currentOp.next;


        if (cell != null) {
            if (cell.type == 1 || cell.type == 0 || cell.type == 3) {
                return cell;
            }
            if (cell.type == 2) {
                CalcValue newCv;
                if (this.currentSheet.lotusEvaluation) {
                    return CellValue.zero;
                }

                newCv= this.stackTop.link;
                newCv.assign(cell);

                if (newCv.resolveNumber(this)) {
                    return newCv;
                }
                this.stackTop.copyFrom(newCv);
                return null;
            }
            this.stackTop.setError((cell.type == 4)? cell.shortValue(): (short)3);
            return null;
        }
        else {
            return blankValue;
        }
    }

    /**
     * @return stackTop if it is or can be made text, else null.
     */

    public final CalcValue topReferenceOrNull() {
        CalcValue tV;

        if ((tV=this.stackTop).type == 2 || tV.resolveText(this))
            return tV;

        return null;
    }

    // current date and time as a serial number, computed once per generation
    double getDateNumber() {

            RecalcManager state;
            state=this.calcState;

            // The clock is read once per generation, so every formula in one calc sees the same
            // time.
            if (state.nowGeneration != this.generation) {
                 state.clock.getDateTime(this.engine.group);
                 state.clock.dateTimeToNumber();
                 state.nowNumber= state.clock.m_nNumber;
                 state.nowGeneration= this.generation;
            }
            return state.nowNumber;
        }
    // current date as a serial number, computed once per generation
    double getDateSerial() {

            RecalcManager state= this.calcState;

            if (state.todayGeneration != this.generation) {
                // getDateNumber runs first so the shared clock holds this generation's time before
                // dateToNumber turns it into the date-only serial.
                this.getDateNumber();
                state.clock.dateToNumber();
                state.todayNumber= state.clock.m_nNumber;
                state.todayGeneration= this.generation;
            }
            return state.todayNumber;
        }


    /** Grows the evaluation stack by half, or more if the current top needs it. */
    void growStack() {

        CalcValue pV1;
        int nCnt, nSizeNew;
        CalcValue[] cvs;
        // The new size is one and a half times the old, for example 100 to 150, or the top's index
        // plus 50 if that is larger.
        nSizeNew= this.stackSize + this.stackSize / 2;

        if (this.stackTop.tag + 50 > nSizeNew) {
            nSizeNew= this.stackTop.tag + 50;
        }
        cvs= new CalcValue[nSizeNew];
        // The existing slot objects are kept, so stackTop, sentinel and any slot a caller holds
        // stay valid.
        System.arraycopy(this.cellStack, 0, cvs, 0, this.stackSize);
        pV1= cvs[this.stackSize - 1];

        for (nCnt= this.stackSize; nCnt < nSizeNew; nCnt ++ ) {
            cvs[nCnt]= new CalcValue(this, this.engine.group);
            cvs[nCnt].tag=(short)nCnt;
            // The first new slot is not linked inside the loop; the line after the loop links it
            // up from the old last slot.
            if ((nCnt> this.stackSize)) {
                pV1.link= cvs[nCnt];

            }
            cvs[nCnt].peer= pV1;
            pV1= cvs[nCnt];
        }

        cvs[this.stackSize-1].link= cvs[this.stackSize];
        this.cellStack= cvs;
        this.stackSize= nSizeNew;
    }

    /**
     * Greater than (>) comparison of two values.
     */
    public final void greaterThan() {
        CellValue cv;
        int bTrue;
        if (this.prepareCompare()) {
            cv= this.stackTop;
            bTrue=(this.stackTop.compareValue(this.stackTop.link, this) <= 0)? 0: 1;
            cv.type=3;
            cv.number=(bTrue!= 0)? 1.0: 0.0;
        }
    }


    /** intersect ranges **/
    public final void intersectRanges(){
          CalcValue leftRange, rightRange;
          boolean bRange;
          SheetImpl sheet;
          // 2 levels, result to first
          rightRange= this.stackTop;
          leftRange= this.stackTop= this.stackTop.peer;

          // collectRange fills rangeA and rangeB with the operands' bounds. The && skips the right
          // operand when the left one is not a range.
          bRange=leftRange.collectRange(this.rangeA) && rightRange.collectRange(this.rangeB);

           // When both are on the same sheet and overlap, rangeA now holds the intersection.
           if (bRange && (sheet= leftRange.sheet) == rightRange.sheet && this.rangeA.intersect(this.rangeB)) {

               // A one-cell intersection becomes that cell's value through setCell, and a larger
               // one stays a range reference.
               if (this.rangeA.firstRow == this.rangeA.lastRow && this.rangeA.firstCol == this.rangeA.lastCol){

                   leftRange.setCell( sheet,
                                       this.rangeA.firstRow,
                                       this.rangeA.firstCol);
                   return;
               }
               leftRange.setRangeFrom( sheet, this.rangeA);
           } else {

               // Otherwise an error among the two operands moves to the result. With none, the
               // result is code 1 for ranges that do not meet or are on different sheets, and code
               // 3 for operands that are not ranges.
               this.unwindValues(2);
               if (leftRange.type != 4) {
                   leftRange.setError( (short)( bRange? 1: 3));
               }
           }
    }


    /**
     * Determine if the defined name is already being evaluated.
     */
    boolean containsPending(DefinedName name) {
        // Walks the active name frames from the innermost outward, comparing by identity.
        PendingCalcFrame pc=this.pendingCalcs;
        while (pc != null) {
            if (pc.name == name) {
                return true;
            }
            pc= pc.next;
        }
        return false;
    }

    /**
     * Less than or equal (<=) comparison of two values.
     */
    public final void lessOrEqual(){
        // 2 levels, result to first
        CellValue cv;
        int bTrue;
        if (this.prepareCompare()) {
            cv= this.stackTop;
            // True unless compareValue is positive, meaning the left value is larger.
            bTrue=(this.stackTop.compareValue(this.stackTop.link, this)> 0)? 0: 1;
            cv.type=3;
            cv.number=(bTrue != 0)? 1.0: 0.0;
        }
    }


    /**
     *  Find the natural log of a number.
     */
    public final void log() {
        // 1 level
        CellValue cv=this.topValueOrNull();
        if (cv != null) {
            cv.number=Math.log(cv.number);
        }

    }


    /**
     * Suspends the current cell and starts evaluating the cell it depends on.
     */
    final void pushFrame(FormulaCell target, boolean flag)
        throws InterruptedException
    {
        // Frames are taken from freeFrame when one is there; restoreState puts them back.
        PendingFrame pnd= this.freeFrame;
        if (pnd != null) {
            this.freeFrame= pnd.next;
        }
        else {
            pnd= new PendingFrame();
        }
        pnd.cell= this.currentCell;
        pnd.maxDepth= this.maxDepth;
        pnd.needsRecalc= this.needsRecalc;
        pnd.target= target;
        // The waiting cell's suspended names move into the frame and the live list starts empty,
        // so finishPending only closes names of the cell now being evaluated.
        pnd.pendingCalcs= this.pendingCalcs;
        this.pendingCalcs= null;
        pnd.op= this.currentOp;
        pnd.pendingOp= this.pendingOp;
        pnd.pendingSubcall= this.pendingSubcall;
        pnd.inCallback= this.inCallback;
        pnd.flag= flag;
        pnd.next= this.pendingFrame;
        this.pendingFrame= pnd;
        this.currentCell= target;
        // startEval switches the position, sheet and token pointers to the target. The caller then
        // returns false, so the waiting token stops until restoreState.
        this.startEval();
        if (this.stackTop.tag + 50 > this.stackSize) {
            this.growStack();
        }
    }


    /**
     * Less than (<) comparison of two values.
     */
    public final void lessThan(){
        // 2 levels, result to first
        CellValue cv;
        int bTrue;
        if (this.prepareCompare()) {
            cv= this.stackTop;
            // True only when compareValue is negative, meaning the left value is smaller.
            bTrue=(this.stackTop.compareValue(this.stackTop.link, this)>= 0)? 0: 1;
            cv.type=3;
            cv.number=(bTrue != 0)? 1.0: 0.0;
        }
    }


    /**
     *  Multiply two numbers from the stack, and place result on the stack
     */
    public final void multiply() {
        // 2 levels, result to first
        CalcValue cv= this.popValue();
        if (cv != null) {
            // cv is the left operand and cv.link the right one; for 6 and 7, cv becomes 42.
            cv.number*= cv.link.number;
        }
    }


    /**
     * Not equal (<>) comparison of two values.
     */
    public final void notEqual(){
        // 2 levels, result to first
        CellValue cv;
        int bTrue;
        if (this.prepareCompare()) {
            cv= this.stackTop;
            // True whenever compareValue reports any difference.
            bTrue=(this.stackTop.compareValue(this.stackTop.link, this)== 0)? 0: 1;
            cv.type=3;
            cv.number=(bTrue != 0)? 1.0: 0.0;
        }
    }


    /**
     *  Divide the topmost number by 100.
     */
    public final void percent() {
        // 1 level
        CellValue cv=this.topValueOrNull();
        if (cv != null) {
            // The value is changed in place; for example, 50 becomes 0.5.
            cv.number/= 100.0;
        }
    }


    // Looks at argCount levels from the top for an error; the first one found is stored on the top.
    void unwindValues( int argCount) {
        CalcValue pV;
        // Walks upward through link from the top, so the top and the argCount-1 slots above it are
        // checked; after intersectRanges pops the right operand, unwindValues(2) checks the left
        // and then the right. The first error found is copied to the top, and with none nothing
        // changes.
        pV=this.stackTop;

        while (pV.type != 4) {

            if (-- argCount <= 0){
                return ;
            }
            pV= pV.link;
        }

        this.stackTop.setError(pV.shortValue());
    }

    /**
     * Copies the error of the highest erroneous operand to it and all operands below it.
     */
     void propagateError( int nRegister, int iIndex) {
        // Walks from the highest slot down. Once an error is seen, its code is written into that
        // slot and each lower one, overwriting them. With three slots where only the middle one
        // holds an error, the middle and lowest slots get it and the highest is untouched.
        short nValue= 0;
        CalcValue cv;
        while (--nRegister>=0) {
            if ((cv=this.cellStack[iIndex+nRegister]).type == 4) {
                nValue=cv.shortValue();
            }
            if (nValue != 0){
                cv.setError(nValue);
            }
        }
    }

    /**
     * Stores the given error on the top of the stack unless one of the nStartPos
     * top levels already holds an error.
     */
    void setErrorAt(int nStartPos, short nError) {
        // An error already in the top nStartPos levels takes priority, and nError is used only
        // when none is found.
        this.unwindValues(nStartPos);

        if (this.stackTop.type != 4)
            this.stackTop.setError(nError);
    }

        /**
         * Finishes the top entry on the pending names list: caches the computed
         * value in the name and restores the saved state.
         */
        void finishPending() {
            PendingCalcFrame calcs;
            calcs= this.pendingCalcs;
            DefinedName cd= calcs.name;

            // The name's frame is popped before the state is restored.
            this.pendingCalcs= this.pendingCalcs.next;

            // The result is cached only when the name has a value holder and nothing it read
            // needed recalculation. It is stamped with this generation so addPending reuses it.
            if (cd.value != null && !this.needsRecalc) {
                ((CalcValue)cd.value).copyFrom(this.stackTop);
                cd.setMaxDepth((char)this.maxDepth);
                cd.setGeneration((char)this.generation);
            }

            this.currentOp= calcs.opSaved;
            this.inCallback= calcs.inCallback;
            this.pendingOp= calcs.pendingOpSaved;
            this.pendingSubcall= calcs.pendingSubcall;
            this.currentSheet= calcs.currentSheet;
            this.currentBook= this.currentSheet.m_book;
            // In scan mode the caller wanted no value, so the name's result is popped. Otherwise
            // it stays as the operand and is resolved when refresh is set.
            if (!this.pendingSubcall) {
                if (calcs.refresh)
                    this.stackTop.resolveValue(this);
            }
            else
                this.stackTop= this.stackTop.peer;
            // keep the deepest level seen by the interrupted evaluation
            if (calcs.maxDepth > this.maxDepth) {
                this.maxDepth= calcs.maxDepth;
            }
            // The frame goes back on the free list for addPending to reuse.
            calcs.next=this.freeCalcFrame;
            this.freeCalcFrame= calcs;
        }

        /**
         * Files the finished cell in its calc list and resumes the cell that waited for it.
         */
final void restoreState()
    throws InterruptedException
{
    PendingFrame pnd= this.pendingFrame;
    // If the finished cell heads the pending chain, it is dropped so evaluatePending does not take
    // it again.
    if (this.currentCell == this.pendingCells) {
        this.pendingCells= this.currentCell.next;
    }
    // The finished cell leaves the queue of its calc type and goes to queue 2 for depth 2 or more,
    // else queue 1. When the waiting cell's calc type equals that level, insertBefore places it
    // relative to the waiting cell; otherwise it is appended.
    this.calcState.queues[this.currentCell.flags & 3].remove(this.currentCell);
    int calcLevel=(this.maxDepth >= 2)? 2: 1;
    if (calcLevel ==(pnd.cell.flags & 3)) {
        this.calcState.queues[calcLevel].insertBefore(pnd.cell, this.currentCell);
    }
    else {
        this.calcState.queues[calcLevel].append(this.currentCell);
    }

    // Pops the frame and restores the waiting cell's tokens, names and cell.
    this.pendingFrame= pnd.next;               // pop state frame

    this.currentOp= pnd.op;
    this.pendingOp= pnd.pendingOp;
    this.pendingCalcs= pnd.pendingCalcs;
    this.currentCell= pnd.cell;
    if (pnd.needsRecalc) {
        this.needsRecalc= true;
    }
    // With flag set, the waiting code only checked dependencies, so a value the finished cell
    // computed is popped; a cell that was only scanned pushed nothing. With flag clear, a computed
    // value stays as the waiting token's operand, and a cell that was only scanned has its stored
    // value pushed in its place.
    if (pnd.flag) {
        if (!this.pendingSubcall) {
            this.stackTop= this.stackTop.peer;
        }
    }
    else if (this.pendingSubcall) {
        // push the value of the finished cell
        CellValue srcPtr= pnd.target;
        if (((this.stackTop= this.stackTop.link).type= srcPtr.type) != 2) {
            this.stackTop.number= srcPtr.number;
        }
        else {
            this.stackTop.assign(srcPtr);
        }
    }
    // Scan mode and dependency checking go back to the waiting cell's settings only after the
    // stack step above, because that step reads the finished cell's mode.
    this.pendingSubcall= pnd.pendingSubcall;
    this.inCallback= pnd.inCallback;
    // keep the deepest level seen by the interrupted evaluation
    if (pnd.maxDepth > this.maxDepth) {
        this.maxDepth= pnd.maxDepth;
    }
    this.baseCol= this.currentCell.row;
    this.baseRow= this.currentCell.col;
    this.currentSheet= this.currentCell.sheet;
    this.currentBook= this.currentSheet.m_book;
    // An interrupted range scan resumes here and may suspend again, which pushes a new frame and
    // ends the loop. When a sheet finishes and more sheets of a 3D range remain, the scan restarts
    // at the first row and column of the next sheet.
    if (pnd.sheet != null) {
        // resume the interrupted range scan
        while (this.processRange( pnd.sheet, pnd.row, pnd.col, pnd.extra,
                                  pnd.startCol, pnd.endRow, pnd.endCol,
                                  pnd.flag2) && ++pnd.sheetIndex <= pnd.lastSheetIndex) {
            pnd.sheet= pnd.sheet.m_book.sheets[pnd.sheetIndex];
            pnd.row= pnd.extra;
            pnd.col= pnd.startCol;
        }
        pnd.sheet= null;
    }
    // The frame goes back to freeFrame for pushFrame to reuse.
    pnd.next= this.freeFrame;
    this.freeFrame= pnd;
}


        /**
         * Raises one value to the power of another. 0 raised to 0 is an error, as is a
         * negative base with a fractional exponent unless it is the reciprocal of an odd integer.
         */
        public final void power()
            {
                // 2 levels, result to first
                CalcValue cView= this.popValue();

                if (cView != null) {
                    try {
                        double d1= cView.number;
                        double d2= cView.link.number;

                        // Only 0 raised to 0 falls through to error code 6.
                        if (d1 != 0.0 || d2 != 0.0) {
                            // Non-negative bases, exponents of at least 1 and exponents of 0 or
                            // below go straight to Math.pow.
                            if (d1 >= 0.0 || d2 >= 1.0 || d2 <= 0.0) {
                                cView.number= Math.pow(d1, d2);
                            }
                            else {
                                // A negative base with an exponent strictly between 0 and 1 needs
                                // the exponent's reciprocal to be an odd integer within a relative
                                // 1e-15. For (-8)^(1/3), d is about 3 and n is 3, so the result is
                                // -(8^(1/3)) = -2; for (-8)^0.5, n is 2 and the result is code 6.
                                double d=1.0 / d2;
                                int n=(int)d;

                                if (Math.abs(d-n)< 1.0e-15 * n && (n & 1) == 1) {
                                        cView.number= -Math.pow(-d1, d2);
                                }
                                else {
                                    cView.setError((short)6);
                                }
                            }
                            return;
                        }
                        cView.setError((short)6);
                    }
                    catch (ArithmeticException ae) {
                        cView.setError((short)6);
                    }
                }
            }

        /**
         * Pushes a range reference on the current sheet.
         */
        void visitSheetRange(int row1, int col1, int row2, int col2)
            throws InterruptedException {

                 CalcValue cv;
                 // Pushes the reference first. With inCallback set, the whole range is then
                 // checked, and a suspension leaves its resume point in pendingFrame.
                 cv = (this.stackTop = this.stackTop.link);
                 cv.setRange(this.currentSheet, row1, col1, row2, col2);
                 if (this.inCallback) {
                     this.processRange(this.currentSheet, row1, col1, row1, col1, row2, col2,false);
                 }
            }

        void visitRangeOnSheet(SheetImpl s, int row1, int col1, int row2, int col2)
                throws InterruptedException {

            CalcValue cv;
            cv = (this.stackTop = this.stackTop.link);
            cv.setRange(s, row1, col1, row2, col2);
            // Same as visitSheetRange, for a range on the given sheet.
            if (this.inCallback) {
                this.processRange(s, row1, col1, row1, col1, row2, col2,false);
            }
        }

        void visitBookRange(BookImpl book, int firstSheet, int row1, int col1, int lastSheet,
                            int row2, int col2)
            throws InterruptedException
        {
            int nSheet;
            CalcValue cv;
            cv=(this.stackTop= this.stackTop.link);
            cv.setSheetRange(book, firstSheet, row1, col1, lastSheet, row2, col2);

            // Checks each sheet in turn; on a suspension the sheet indexes go into the frame so
            // restoreState can carry on with the remaining sheets.
            if (this.inCallback) {
                for (nSheet = firstSheet; nSheet <= lastSheet; ++nSheet)
                    if (!this.processRange( book.sheets[ nSheet], row1,
                                            col1, row1, col1, row2, col2, false)) {
                        this.pendingFrame.sheetIndex= nSheet;
                        this.pendingFrame.lastSheetIndex= lastSheet;
                        return ;
                    }
            }
        }

        public void visitCellRelative(int row, boolean flag0, int column, boolean flag1)
            throws InterruptedException
        {
            // The same offset and masking rule as visitCellAt, resolved before delegating.
            this.visitCellOnSheetAt( this.currentSheet, flag0?(row + this.baseCol) & 0x3fffffff: row,
                              flag1?(column + this.baseRow) & 0x7fff: column);
        }


        public void visitCellOnSheetAt(SheetImpl s, int row, int column)
            throws InterruptedException
        {
            CalcValue calcValue;

            // Pushes a cell reference, not its value. The dependency check afterwards drops the
            // value of any cell it has to evaluate first.
            calcValue= (this.stackTop= this.stackTop.link);
            calcValue.setCell(s, row, column);
            if (this.inCallback) {
                this.visitCellOnSheet(s, row, column);
            }
        }

        public void visitCellAbsolute(int row, boolean rowAbs, int column, boolean colAbs)
           throws InterruptedException {
            // The same offset rule as visitCellAt, but the cell's value is pushed through setCell.
            setCell( this.currentSheet, rowAbs ? (row + this.baseCol) & 0x3fffffff: row,
                     colAbs ? (column + this.baseRow) & 0x7fff: column);
        }

        /**
         * Pushes the value of the indicated cell on the eval stack; an empty cell
         * is pushed as blank.
         */
        public void setCell(
            SheetImpl s, int row, int column)
                    throws InterruptedException
        {
            CalcValue calcValue;
            Cell cell;

            cell= s.getCell(row, column);

            // visitCell gets false, so when the cell must be evaluated first nothing is pushed
            // now, and restoreState either leaves the finished value or pushes the stored one as
            // this operand.
            if (!this.inCallback || this.visitCell(cell, false)) {

                if (cell != null) {

                    calcValue= (this.stackTop= this.stackTop.link);

                    // Values other than text copy only type and number; text goes through assign.
                    if ((calcValue.type= cell.type) != 2) {
                        calcValue.number= cell.number;
                        return;
                    }
                    calcValue.assign(cell);
                    return;
                }
                // An empty cell pushes a blank: type 0 with number 0.
                calcValue= (this.stackTop= this.stackTop.link);
                calcValue.type= 0;
                calcValue.number= 0.0;
            }
        }


        public void setCellCurrent(int row, int column)
            throws InterruptedException
        {
            // + binds tighter than &, so each offset is added before masking, as in the other
            // relative fetchers.
            this.setCell( this.currentSheet, row + this.baseCol & 0x3fffffff, column + this.baseRow & 0x7fff);
        }

        /**
         * Pushes the next pseudo-random number in (0, 1): a Park-Miller generator
         * computed with Schrage's method.
         */
        public final void nextRandom()
            {
                int nQuotient, nResult, nRemainder;
                // Schrage's split keeps 16807 times the seed from overflowing an int. The seed is
                // split into q*127773 + r, and the new seed is 16807*r - 2836*q, with
                // Integer.MAX_VALUE added when that is negative. From seed 1: q is 0, r is 1 and
                // the new seed is 16807.
                nQuotient= this.randomSeed / 127773;

                nRemainder= this.randomSeed- nQuotient * 127773;

                nResult=16807 * nRemainder - nQuotient * 2836;

                if (nResult < 0)
                    nResult+=Integer.MAX_VALUE;

                // The new seed is also the pushed value, scaled by the fixed factor; a push goes
                // one level up from the current top.
                this.randomSeed= nResult;
                (this.stackTop= this.stackTop.link).type= 1;
                (this.stackTop).number= 4.656612875245797e-10 * nResult;
            }


        /**
         * Replaces the top two references, which must be on the same sheet, by the
         * smallest range covering both.
         */
        public final void applyRangeAssign()
                throws InterruptedException {
                CalcValue leftRect, rightRect;
                boolean bRange;
                // 2 levels, result to first

                rightRect=this.stackTop;
                leftRect=(this.stackTop=this.stackTop.peer);

                // Both operands must give bounds and share a sheet. Otherwise an error already
                // among them wins, or else code 3.
                bRange =    leftRect.collectRange(this.rangeA) &&
                            rightRect.collectRange(this.rangeB);

                if ( !(bRange && leftRect.sheet == rightRect.sheet)) {
                    this.unwindValues(2);
                    if (leftRect.type == 4) {
                        return ;
                    }
                    leftRect.setError((short)3);
                    return;
                }

                // rangeA becomes the rectangle covering both; rows 0 to 1 by columns 0 to 1
                // together with the cell at row 3, column 3 gives rows 0 to 3 by columns 0 to 3.
                this.rangeA.union(this.rangeA, this.rangeB);
                leftRect.setRangeFrom( leftRect.sheet, this.rangeA);

                // With inCallback set, the whole covered area is checked as a dependency,
                // including cells in neither operand.
                if (this.inCallback) {
                    this.processRange( leftRect.sheet, this.rangeA.firstRow, this.rangeA.firstCol, this.rangeA.firstRow,
                                        this.rangeA.firstCol,
                                        this.rangeA.lastRow, this.rangeA.lastCol,  false);
                }
            }


        /**
         * Store the specified number into the topmost location on the eval stack.
         */
        public void setReturnValue(double nValue) {
            CellValue calcItem;
            calcItem=this.stackTop;
            // Overwrites the top slot in place; no level is pushed.
            calcItem.type=1;
            calcItem.number=nValue;
        }

        public void setReturnValue(String sValue) {
            this.stackTop.setText(sValue);
        }

        public void setReturnValue (StringBuffer sb) {
           this.stackTop.setText(sb.toString());
        }

        public void setReturnValue(short nError) {
            this.stackTop.setError(nError);
        }
        /**
         * boolean
         */
        public void setReturnValue(boolean bValue) {
            CellValue calcItem;
            calcItem=this.stackTop;
            // Booleans are stored as type 3 with 1.0 or 0.0, the same form the comparison methods
            // produce.
            calcItem.type=3;
            calcItem.number=bValue?1.0:0.0;
        }

        /**
         * Get the sign of a number.
         */
        public final void sign() {
        // 1 level
        CellValue cv=this.topValueOrNull();
        // Zero stays zero; any other value becomes 1.0 or -1.0.
        if (cv != null && cv.number != 0.0) {
             cv.number= (cv.number > 0.0)? 1.0: -1.0;
        }
    }


        /**
         *  Find the square root of a number.
         */
        public final void sqrt(){
        // 1 level
        CellValue cv=this.topValueOrNull();
        if (cv != null) {
            // The top is replaced in place by the root, and one level is kept.
            cv.number=Math.sqrt(cv.number);
        }

    }


    /**
     * Pushes the value of a defined name, or starts evaluating its formula when the
     * cached value is out of date.
     */
    final void addPending(DefinedName name, SheetImpl sheet, boolean mf) {

        // The cached value is current when stamped with this generation or later. It is pushed,
        // except during a dependency scan, and its depth is merged into maxDepth.
        if (name.getGeneration() >= this.generation) {

            if (!this.pendingSubcall) {
                    (this.stackTop=this.stackTop.link).copyFrom((CalcValue)name.value);
            }
            if (name.getMaxDepth() > this.maxDepth) {

                this.maxDepth=name.getMaxDepth();
            }
        }
        else {

            // Otherwise the state is saved in a name frame and the name's formula becomes the
            // running tokens; finishPending caches the result and restores this state.
            PendingCalcFrame calcs;
            if ((calcs=this.freeCalcFrame) ==null) {
                calcs=new PendingCalcFrame();
            }
            else {
                // reuse frames
                this.freeCalcFrame= this.freeCalcFrame.next;
            }
            calcs.name = name;
            calcs.refresh=mf;
            calcs.opSaved= this.currentOp;
            calcs.pendingOpSaved= this.pendingOp;
            calcs.pendingSubcall=this.pendingSubcall;
            calcs.inCallback= this.inCallback;
            calcs.maxDepth= this.maxDepth;
            calcs.currentSheet=this.currentSheet;

            // The name's stored depth starts maxDepth; 65535 is replaced by defaultValue and
            // stored back. Bit 1 of the formula's flags sets the depth to the generation, as for
            // cells.
            if ((this.maxDepth=name.getMaxDepth())==65535) {
                name.setMaxDepth(this.maxDepth=this.defaultValue);
            }
            Expression expr=(Expression)name.formula;
            if ((expr.flags & 1)!= 0) {
                 this.maxDepth=this.generation;
            }
            this.currentSheet=sheet;
            this.currentBook=this.currentSheet.m_book;
            this.currentOp=expr.terms;
            this.pendingOp=null;
            this.pendingSubcall=false;
            // Whether the name checks its dependencies follows skipRecalc, which evaluatePending
            // sets and evaluateCell and evaluateFormula clear.
            this.inCallback= this.skipRecalc;
            calcs.next=this.pendingCalcs;
            this.pendingCalcs=calcs;
            if (this.stackTop.tag + 50 > this.stackSize) {
                this.growStack();
            }
        }
    }

    /**
     * Prepares the evaluation of the current cell: either a scan of its dependencies,
     * when its depth is known, or a full evaluation.
     */

    final void startEval()
            throws InterruptedException {
            FormulaCell cd0;
            cd0= this.currentCell;

             // Marks the cell as being evaluated and loads its recalculation bit and stored depth.
             cd0.flags|= 0xffff8000;
            this.needsRecalc=   (cd0.flags & 0x4000)!= 0;
            this.maxDepth=(int)cd0.formatIndex;


             this.baseCol=cd0.row;
            this.baseRow=cd0.col;
            this.currentSheet=cd0.sheet;
            this.currentBook=this.currentSheet.m_book;

            Expression expr = cd0.formula2;

            // The same choice as in evaluatePending, but for a scan only pendingOp is set;
            // evaluateLoop then calls updateCursor on it.
            if ((expr.flags & 0x6001) == 0) {
                if (this.maxDepth != 65535) {
                     this.pendingOp=expr.terms;
                        this.currentOp=null;
                       this.pendingSubcall=true;
                }
                else {
                   cd0.formatIndex=(char)(this.maxDepth=this.defaultValue);
                    this.currentOp=expr.terms;
                    this.pendingOp=null;
                    this.pendingSubcall=false;
                    this.inCallback=true;
                }
            }
            else {
                  if(this.maxDepth==65535){
                   cd0.formatIndex=(char)(this.maxDepth=this.defaultValue);}
                  if ((expr.flags & 1) != 0) {
                      this.maxDepth=this.generation;
                   }
                this.currentOp=expr.terms;
                   this.pendingOp=null;
                    this.pendingSubcall=false;
                    this.inCallback=true;
            }
    }

    /**
     * Subtracts the top number from the one below it, leaving the result there.
     */
           public final void subtract() {
        // 2 levels, result to first
        CalcValue cv= this.popValue();
        // cv is the left operand; for 7 and 2 it becomes 5.
        if (cv != null) {
            cv.number-= cv.link.number;
        }
    }


    /**
     * Negate the topmost value on the stack.
     */
    public final void negate(){
        // 1 level
        CellValue cv=this.topValueOrNull();
        // The value is negated in place, so 3 becomes -3 and the stack height stays the same.
        if (cv != null) {
            cv.number= -cv.number;
        }
    }

    public final void applyContainsCheck() {
         // 2 levels, result to first
        CalcValue list, refItem;

        // refItem is popped. collectRanges gathers its rectangles into refStore, and addRange adds
        // them to the value below, which is now the top.
        refItem= this.stackTop;
        list= this.stackTop= this.stackTop.peer;

        if (refItem.collectRanges(this.refStore)) {
            list.addRange(this.refStore);
            return;
        }
        // If refItem gives no ranges, an error among the two operands wins; otherwise the result
        // is code 3.
        this.unwindValues(2);
        if (list.type != 4) {
            list.setError((short)3);
        }
    }

}
