/*
 * Schedules and runs formula recalculation for a group of linked books. prepareRecalc walks every
 * cell and defined name, stamps what changed since the last completed calculation and sorts
 * formula cells into three level queues by their expression flags. recalc then evaluates the
 * queues in order through a calc context taken from the engine, repeats the last level while
 * circular references are pending, and can resume after an interrupt. evaluate and evaluateCell
 * run a single formula or cell with the same context handling. The calculating flag blocks
 * reentry, and refCount serves as the generation that decides whether work remains.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.BookGroup;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Cell;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.CellRow;
import com.f1j.spreadsheet.Formula;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.SheetImpl;
import com.zenvarix.util.DateTime;
import com.zenvarix.util.Group;
import com.zenvarix.util.ObjArray;

public class RecalcManager extends BookGroup {
    static final short PASS0 = 0;
    static final short PASS1 = 1;
    static final short PASS2 = 2;
    /**
     * At 2 the queues are built. prepareRecalc rebuilds only while state is below 2, and
     * attachBook resets it to 0.
     */
    short state;
    CalcEngine engine;
    CalcContext context;
    boolean calculating;
    /**
     * This is refCount at the end of the last completed recalc. Attaching books and rebuilding the
     * queues both reset it to 0.
     */
    int lastCalcGen;
    /**
     * Index into queues of the level being evaluated, from PASS0 to PASS2.
     */
    short phase;
    LevelQueue level0Queue;
    LevelQueue level1Queue;
    LevelQueue level2Queue;
    LevelQueue[] queues = new LevelQueue[3];
    /**
     * Cell at which an interrupted pass resumes. null starts the phase at its queue head.
     */
    FormulaCell currentCell;
    int iterationCount;
    /**
     * Checked after each PASS2: while it is true, level 2 runs again with a higher refCount.
     */
    boolean circularPending;
    int nowGeneration;
    int todayGeneration;
    double nowNumber;
    double todayNumber;
    DateTime clock;
    /**
     * Error value with code 5, created once and shared by every defined name that has no formula.
     */
    static CalcValue sharedErrorValue;
    // Doubly linked list of formula cells; the low two flag bits of each cell record its level.
    static class LevelQueue {
        FormulaCell first;
        FormulaCell last;
        short level;
        LevelQueue(short short1) {
            this.level = short1;
        }
        void append(FormulaCell formulaCell) {
            short short1 = this.level;
            // ANDing with -4 clears the two low bits before the level is stored in them.
            formulaCell.flags = (short)(formulaCell.flags & -4 | short1);
            if(this.last == null) {
                this.last = formulaCell;
                this.first = formulaCell;
                formulaCell.next = null;
                formulaCell.prev = null;
            }
            else {
                this.last.next = formulaCell;
                formulaCell.prev = this.last;
                formulaCell.next = null;
                this.last = formulaCell;
            }
        }
        void clear() {
            this.last = null;
            this.first = null;
        }
        /**
         * Links formulaCell2 in front of formulaCell1, which must already be in this queue. last
         * never changes, because the new cell always has a successor.
         */
        void insertBefore(FormulaCell formulaCell1, FormulaCell formulaCell2) {
            short short1 = this.level;
            formulaCell2.flags = (short)(formulaCell2.flags & -4 | short1);
            FormulaCell formulaCell3 = formulaCell1.prev;
            formulaCell1.prev = formulaCell2;
            formulaCell2.next = formulaCell1;
            formulaCell2.prev = formulaCell3;
            if(formulaCell3 != null) {
                formulaCell3.next = formulaCell2;
            }
            else {
                this.first = formulaCell2;
            }
        }
        /**
         * The cell must be in this queue. A cell that is not at an end relies on both of its
         * neighbours being set, and its level bits are left unchanged.
         */
        void remove(FormulaCell formulaCell) {
            if(this.first != formulaCell) {
                formulaCell.prev.next = formulaCell.next;
            }
            else {
                this.first = formulaCell.next;
            }
            if(this.last != formulaCell) {
                formulaCell.next.prev = formulaCell.prev;
            }
            else {
                this.last = formulaCell.prev;
            }
            formulaCell.prev = null;
            formulaCell.next = null;
        }
    }
    public RecalcManager(BookImpl bookImpl) {
        super(bookImpl);
        this.queues[0] = this.level0Queue = new LevelQueue((short)0);
        this.queues[1] = this.level1Queue = new LevelQueue((short)1);
        this.queues[2] = this.level2Queue = new LevelQueue((short)2);
        this.clock = new DateTime();
        this.lastCalcGen = 0;
        // A book that already has a group is marked pending, so the next rebuild compares against
        // -1 and treats all its cells as changed.
        if(bookImpl.relatedBooks != null) {
            bookImpl.recalcPending = true;
        }
    }
    public void attachBook(BookImpl bookImpl) {
        // Appends the other group's books after this group's own and points each of them at this
        // group. Every book in the merged group is marked pending.
        BookImpl[] bookImpls = ((RecalcManager)bookImpl.relatedBooks).books;
        int j = this.books.length;
        BookImpl[] bookImpls2 = new BookImpl[j + bookImpls.length];
        System.arraycopy(this.books,0,bookImpls2,0,this.books.length);
        for(int i = 0; i < j; ++i) {
            bookImpls2[i].recalcPending = true;
        }
        for(int i = 0; i < bookImpls.length; ++i) {
            BookImpl bookImpl1 = bookImpls[i];
            bookImpls2[this.books.length + i] = bookImpl1;
            bookImpl1.relatedBooks = this;
            bookImpl1.recalcPending = true;
        }
        this.books = bookImpls2;
        // Zeroing state and lastCalcGen makes the next recalc rebuild the queues and run.
        this.state = 0;
        this.lastCalcGen = 0;
        // refCount rises once per cycle, as in FormulaCell.swapFormula, until a recalc clears
        // initialized.
        if(!this.initialized) {
            this.initialized = true;
            ++this.refCount;
        }
    }
    private void resetDirtyFlags() {
        // Runs only at the end of PASS0. It gives every level-0 cell cachedIndex 0xFFFF, the value
        // prepareRecalc gives unchanged level-0 cells.
        if(this.phase == 0) {
            for(FormulaCell nextCell = this.level0Queue.first; nextCell != null; nextCell = nextCell.next) {
                nextCell.cachedIndex = 0xFFFF;
            }
        }
    }
    /**
     * Evaluates one expression for cell (i, j) of sheetImpl and returns the value linked below the
     * context's stack sentinel. A call made while a calculation runs returns null without
     * evaluating.
     */
    public CellRange evaluate(Formula changeContext, SheetImpl sheetImpl, int i, int j, boolean flag)
    {
        CalcValue calcValue = null;
        if(!this.calculating) {
            this.calculating = true;
            boolean flag1 = false;
            try {
                this.engine = (CalcEngine)((BookGroup)this).books[0].getCalcEngine();
                // A full recalc flag of false means that a rebuild triggered here does not poll
                // for interrupts.
                this.fullRecalc = false;
                this.prepareRecalc();
                if(this.context == null) {
                    this.context = this.engine.acquireCalcNode(this);
                }
                this.context.stackTop = this.context.sentinel;
                calcValue = this.context.stackTop.link;
                this.context.generation = this.refCount;
                // With refCount at 2 or below outside PASS2 the default is 1; otherwise it is the
                // current generation. Example: straight after a rebuild, refCount 2 in PASS0 gives
                // 1.
                this.context.defaultValue = this.refCount <= 2 && this.phase != PASS2 ? 1 : this.refCount;
                this.context.evaluateFormula((Expression)changeContext, sheetImpl, i, j);
                if(flag) {
                    calcValue.resolveValue(this.context);
                }
            }
            catch(Throwable throwable)  {
                // Any failure becomes error code 8 on the result. The context is then dropped
                // rather than returned to the engine.
                calcValue.setError((short)8);
                flag1 = true;
            }
            finally {
                if(this.context != null) {
                    if(!flag1) {
                        this.engine.releaseCalcNode(this.context);
                    }
                    this.context = null;
                }
                this.engine = null;
                this.calculating = false;
            }
        }
        return calcValue;
    }
    public void prepareRecalc() throws InterruptedException{
        // Once refCount reaches 32767 the queues are rebuilt whatever the state, and refCount
        // restarts at 2 at the end.
        if(this.refCount >= 32767) {
            this.state = 0;
        }
        if(this.state < 2) {
            if(this.context != null) {
                this.engine.releaseCalcNode(this.context);
                this.context = null;
            }
            this.currentCell = null;
            // Interrupt polling happens only during a full recalc.
            Group group = this.fullRecalc ? this.engine.group : null;
            this.phase = PASS0;
            this.level0Queue.clear();
            this.level1Queue.clear();
            this.level2Queue.clear();
            for(int i = 0; i < this.books.length; ++i) {
                BookImpl bookImpl = this.books[i];
                boolean flag = bookImpl.recalcPending;
                // k is the generation stamps are compared with. A pending book uses -1, so every
                // stamp is newer; otherwise k is the last completed generation.
                int k = flag ? -1 : this.lastCalcGen;
                int l = bookImpl.getSheetCount();
                for(int i1 = 0; i1 < l; ++i1) {
                    SheetImpl sheetImpl = bookImpl.sheets[i1];
                    int j1 = ((ObjArray)sheetImpl).count;
                    CellRow[] cellRows= sheetImpl.rows;
                    for(int i2 = 0; i2 < j1; ++i2) {
                        if(group != null) {
                            group.checkForInterrupt();
                        }
                        CellRow cellRow = cellRows[i2];
                        if(cellRow != null) {
                            int j2 = cellRow.count;
                            Cell[] cells = cellRow.cells;
                            for(int k2 = 0; k2 < j2; ++k2) {
                                Cell cell = cells[k2];
                                if(cell != null) {
                                    // formula cells are sorted into the queue of their calculation level
                                    if((cell.flags & 0x3000) == 8192) {
                                        FormulaCell formulaCell = (FormulaCell)cell;
                                        Expression expression = formulaCell.formula2;
                                        // A formula cell is changed when its stamp is newer than k
                                        // or its expression has flag 2. Example: with k = 5,
                                        // stamps 7 and 3 give changed and unchanged, unless flag 2
                                        // is set.
                                        boolean flag1 = formulaCell.formatIndex <= k && (expression.flags & 2) == 0 ? false : true;
                                        formulaCell.cachedIndex = 0;
                                        // Changed cells get stamp 65535 and the rest 0. The top
                                        // two flag bits are cleared, including 0x4000, which
                                        // recalc tests in level 2.
                                        formulaCell.formatIndex = (char)(flag1 ? 65535 : 0);
                                        formulaCell.flags &= 0x3fff;
                                        // Expressions with none of the bits 0x1f1 go to level 0,
                                        // those with flag 1 to level 2 and all others to level 1.
                                        if((expression.flags & 0x1f1) == 0) {
                                            if(!flag1) {
                                                formulaCell.cachedIndex = 0xFFFF;
                                            }
                                            this.level0Queue.append(formulaCell);
                                        }
                                        else if((expression.flags & 1) == 0) {
                                            this.level1Queue.append(formulaCell);
                                        }
                                        else {
                                            this.level2Queue.append(formulaCell);
                                        }
                                    }
                                    else {
                                        // The result is 1 when the book is pending or the cell is
                                        // newer than k, and 0 otherwise.
                                        cell.formatIndex = (char)(!flag && cell.formatIndex <= k ? 0 : 1);
                                    }
                                }
                            }
                        }
                    }
                }
                int k1 = bookImpl.getDefinedNameCount();
                for(int j2=0; j2<k1; j2++) {
                    DefinedName definedName = bookImpl.getDefinedNameAt(j2);
                    Expression expression1 = (Expression)definedName.formula;
                    boolean flag2 = expression1 != null;
                    // Names with a formula get generation 0. Their max depth becomes 65535 when it
                    // was above k or the formula has flag 2, and 0 otherwise.
                    definedName.setGeneration(flag2 ? 0 : 65535);
                    flag2 &= expression1 != null && (definedName.getMaxDepth() > k || (expression1.flags & 2) != 0);
                    definedName.setMaxDepth(flag2 ? 65535 : 0);
                    if(expression1 == null) {
                        if(RecalcManager.sharedErrorValue == null) {
                            CalcValue calcValue = new CalcValue(null, null);
                            calcValue.setError((short)5);
                            RecalcManager.sharedErrorValue = calcValue;
                        }
                        // The max depth is raised only when the shared error value is newly
                        // assigned; a name that already holds it keeps the 0 set just above.
                        if(definedName.value != RecalcManager.sharedErrorValue) {
                            definedName.value = RecalcManager.sharedErrorValue;
                            definedName.setMaxDepth(65535);
                            continue;
                        }
                        continue;
                    }
                    // A name whose formula has none of the bits 0x1b3 keeps its value object, or
                    // gets a new one. For any other name the value is dropped.
                    if((expression1.flags & 0x1b3) == 0) {
                        if(definedName.value == null) {
                            definedName.value = new CalcValue(null, null);
                            continue;
                        }
                        continue;
                    }
                    definedName.value = null;
                }

                bookImpl.recalcPending = false;
            }

            this.todayGeneration = -1;
            this.nowGeneration = -1;
            // lastIndex becomes 1 if it was above lastCalcGen and 0 otherwise. It is set before
            // lastCalcGen is zeroed.
            this.lastIndex = this.lastIndex > this.lastCalcGen ? 1 : 0;
            this.lastCalcGen = 0;
            // The new queues start at generation 2, and state 2 stops later calls from rebuilding
            // until something resets it.
            this.refCount = 2;
            this.state = 2;
        }
    }
    /**
     * Evaluates one formula cell at the current generation. It shares the reentry guard and
     * failure handling of evaluate, but stores error 8 in the cell itself.
     */
    public void evaluateCell(SheetImpl sheetImpl, int i, int j) {
        if(!this.calculating) {
            this.calculating = true;
            boolean flag = false;
            FormulaCell formulaCell = (FormulaCell)sheetImpl.getCell(i, j);
            try  {
                this.engine = (CalcEngine)((BookGroup)this).books[0].getCalcEngine();
                if(this.context == null) {
                    this.context = this.engine.acquireCalcNode(this);
                }
                this.context.generation = this.refCount;
                this.context.defaultValue = this.refCount;
                this.context.evaluateCell(formulaCell);
            }
            catch(Throwable throwable) {
                formulaCell.setError((short)8);
                flag = true;
            }
            finally {
                if(this.context != null) {
                    if(!flag) {
                        this.engine.releaseCalcNode(this.context);
                    }
                    this.context = null;
                }
                this.engine = null;
                this.calculating = false;
            }
        }
    }
    public void recalc(boolean full, boolean markBooks) throws InterruptedException{
        // Work is needed only when the generation moved since the last completed recalc or the
        // queues need building. A call made during a calculation returns at once.
        if(this.lastCalcGen != this.refCount || this.state < 2) {
            if(this.calculating) {
                return;
            }
            boolean flag = false;
            boolean flag1 = false;
            boolean flag2 = false;
            try {
                this.calculating = true;
                this.engine = (CalcEngine)this.books[0].getCalcEngine();
                // A failing start hook is skipped so that the other books still start.
                for(int j=this.books.length; j-->0;) {
                    try {
                        this.books[j].startRecalc2();
                    }
                    catch(Throwable throwable) {
                        continue;
                    }
                }

                this.fullRecalc = full;
                this.prepareRecalc();
                // If the group became dirty while PASS2 was pending, evaluation falls back to the
                // head of the PASS1 queue.
                if(this.dirty) {
                    if(this.phase > PASS1) {
                        this.phase = PASS1;
                        this.currentCell = null;
                    }
                    this.dirty = false;
                }
                if(this.context == null) {
                    this.context = this.engine.acquireCalcNode(this);
                }
                // Only a fresh start resets the iteration state; a resumed recalc keeps its count.
                if(this.currentCell == null) {
                    this.iterationCount = 1;
                    this.circularPending = false;
                }
                this.context.checkInterrupt = full;
                do  {
                    this.context.generation = this.refCount;
                    if(this.currentCell == null) {
                        this.currentCell = this.queues[this.phase].first;
                    }
                    this.context.minRecalcLevel = this.phase;
                    this.context.defaultValue = this.refCount <= 2 && this.phase != PASS2 ? 1 : this.refCount;
                    // The context walks the queue from pendingCells. After an interrupt it holds
                    // the cell that the finally block keeps.
                    this.context.pendingCells = this.currentCell;
                    this.context.evaluatePending();
                    this.currentCell = null;
                    // PASS0 and PASS1 run once each. After PASS2 the loop ends unless circular
                    // references are still pending.
                    if(this.phase < PASS2) {
                        this.resetDirtyFlags();
                        ++this.phase;
                        continue;
                    }
                    if(!this.circularPending) {
                        flag1 = true;
                        break;
                    }

                    // another iteration over the circular level
                    this.circularPending = false;
                    // Each extra iteration raises refCount and stamps every level-2 cell without
                    // flag 0x4000 with it, then evaluates level 2 again. Example: with refCount 2,
                    // the second iteration stamps 3.
                    ++this.iterationCount;
                    ++this.refCount;
                    FormulaCell nextCell = this.level2Queue.first;
                    while(nextCell != null) {
                        if((nextCell.flags & 0x4000) == 0) {
                            nextCell.cachedIndex = (char)this.refCount;
                        }
                        nextCell = nextCell.next;
                    }
                }while(true);
            }
            catch(InterruptedException interruptedException) {
                // An interrupt is passed on. lastCalcGen and phase stay as they are, so the next
                // call resumes.
                flag = true;
                throw interruptedException;
            }
            catch(Throwable throwable) {
                // Any other failure puts error 8 on the cell being evaluated and ends the recalc
                // as if it had completed. The context is not released.
                if(this.currentCell != null) {
                    this.currentCell.setError((short)8);
                    this.currentCell = null;
                }
                flag2 = true;
                flag1 = true;
            }
            finally {
                if(!flag) {
                    if(this.context != null) {
                        if(!flag2) {
                            this.engine.releaseCalcNode(this.context);
                        }
                        this.context = null;
                    }
                    // Recording the generation makes the next recalc a no-op until refCount
                    // changes; that recalc starts again from phase 0.
                    if(flag1) {
                        this.lastCalcGen = this.refCount;
                        this.phase = PASS0;
                    }
                }
                else {
                    // keep the position so an interrupted recalc can resume
                    this.currentCell = this.context != null ? this.context.pendingCells : null;
                }
                // Every book's end hook and optional change mark run, even after a failure; errors
                // in them are ignored.
                for(int j = this.books.length; j-->0;) {
                    BookImpl bookImpl = this.books[j];
                    try {
                        bookImpl.endRecalc2(flag);
                        if(markBooks) {
                            bookImpl.markChanged(false);
                        }
                    }
                    catch(Throwable throwable1) {
                        continue;
                    }
                }

                // After a completed or failed recalc initialized is false, so the group's next
                // swapFormula or attachBook raises refCount once. After an interrupt it stays
                // true.
                this.initialized = flag;
                this.engine = null;
                this.calculating = false;
            }
            return;
        }
    }
}
