/*
 * Records the state a view action will change so it can be undone and redone as a Command:
 * rollback undoes through apply(false), commit redoes through apply(true), and run releases the
 * record. The constructors copy the view's book and sheet settings and its selection. initialize
 * then saves what the flag bits ask for, which may be a copy of the whole book, copies of the
 * selected or current sheet, the book's calculation options or the selected graphic objects, and
 * registers the record as a book listener. recordAction and saveObject add formula changes and
 * object snapshots to two linked lists, newest first. Each apply exchanges every saved item with
 * its live counterpart, so one record serves undo and redo in turn, and it also exchanges the
 * static cut sheet.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.Command;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;

/**
 * Undo and redo record for view actions
 * 
 */
public class ViewUndoAction extends Obj implements Command, FixupContext,
        BookListener2 {
    /**
     * View state captured when the action was built; undo copies it back into the view, and its
     * book is the book this record belongs to.
     */
    private BookViewInfo bookViewInfo;
    private SheetSettings sheetViewInfo;
    /**
     * Holds a BookImpl.cutSheet value; each apply exchanges it with the static field, so undo and
     * redo alternate which sheet is the cut sheet.
     */
    private SheetImpl savedActiveSheet;
    /**
     * Copy of the view state taken on undo, the view after the action; redo restores it, then
     * clears it so the next undo takes a fresh copy.
     */
    private BookViewInfo savedBookViewInfo;
    private SheetSettings savedSheetViewInfo;
    private Controller controller;

    /**
     * The low 12 bits pick the default name. The high bits pick what is saved: 0x10000000 the
     * selected ranges, 0x8000000 the cursor cell, 0x20000000 the whole book, 0x4000000 the
     * selected sheets, 0x2000000 the current sheet, 0x400000 whole sheet copies, 0x1000000 row
     * info, 0x800000 column info, 0x100000 print settings, 0x80000 sheet state, 0x40000
     * calculation options and 0x200000 the selected objects.
     */
    private int flags;
    private String name;

    /**
     * Whole-book copy, present only under bit 0x20000000. apply exchanges it with the live book,
     * and run destroys it.
     */
    private BookImpl newBook;
    /**
     * Copies of the current sheet or of the selected sheets. Each copy carries the live sheet's
     * number, which apply and copiedWhole use to pair it with its live sheet.
     */
    private SheetImpl[] sheets;

    /**
     * An object apply takes off the sheet when it is present and puts back when it is absent.
     */
    private GRObject selectedObject;
    /**
     * Recorded changes, newest first; each node's value is the formula that apply exchanges with
     * the one the change holds.
     */
    LinkNode actionList;
    SavedObjectNode savedObjects;

    // Saved book values
    private boolean savedIterationEnabled;
    /**
     * Calculation options saved under bit 0x40000; each apply exchanges them with the book's
     * values.
     */
    private boolean savedPrecisionAsDisplayed;
    private boolean savedCalcOption;
    private boolean savedRecalcOption;
    private int savedIterationCount;
    private double savedScale;

    // Constructor without cell ranges
    public ViewUndoAction(Controller controller, int flags)
            throws F1Exception {
        // No bounds, no selection and the default name; what gets saved comes from the flags
        // alone.
        this(controller, null, null, flags, null);
    }

    public ViewUndoAction(Controller controller, int flags,
            GRObject grobject) throws F1Exception {
        this(controller, flags);
        selectedObject = grobject;
    }

    public ViewUndoAction(Controller controller, int flags,
            GRObject grobject, String name) throws F1Exception {
        this(controller, flags, grobject);
        this.name = name;
    }

    // Constructor for cell actions
    public ViewUndoAction(Controller controller,
            Bounds addbounds, MergeList mergelist, int flags)
            throws F1Exception {
        this(controller, addbounds, mergelist, flags, null);
    }

    public ViewUndoAction(Controller controller,
            Bounds addbounds, MergeList selection, int flags, String name)
            throws F1Exception {

        this.controller = controller;

        View view = controller.getSSView();
        BookViewInfo bookViewInfo1 = view.getBookViewInfo();
        SheetSettings sheetViewInfo1 = view.getSheetViewInfo();
        // The record keeps its own BookViewInfo and SheetSettings objects, filled by copyFrom from
        // the view's objects.
        bookViewInfo = new BookViewInfo(bookViewInfo1.book, null);
        bookViewInfo.copyFrom(bookViewInfo1);
        sheetViewInfo = new SheetSettings(sheetViewInfo1.sheet);
        sheetViewInfo.copyFrom(sheetViewInfo1);

        this.flags = flags;
        this.name = name;
        // saveSelection reads the view's current selection before cache is overwritten by the
        // passed one. initialize then calls saveSelection again on the new cache, so the ranges of
        // both selections are recorded.
        if (selection != null) {
            saveSelection(sheetViewInfo.cache);
            sheetViewInfo.cache.copyFrom(selection);
        }
        if (sheetViewInfo.cache.objects != null) {
            view.saveGRSelections();
        }
        // addbounds is recorded as one extra range, columns first, as addRange expects.
        if (addbounds != null) {
            addRange(addbounds.firstCol, addbounds.firstRow,
                    addbounds.lastCol, addbounds.lastRow);
        }
        // Runs last, because it relies on flags and on the ranges recorded above.
        initialize();
    }

    // Add a range of cells to record for restoration; the arguments give the columns first
    // (col1, row1, col2, row2), the list takes the rows first.
    private void addRange(int i, int j, int k, int l) {
        // Created on first use; it stays null when no range is recorded, and copySheetRanges then
        // copies no ranges.
        if (selectedRanges == null) {
            selectedRanges = new RangeList();
        }
        selectedRanges.addRange(j, i, l, k);
    }

    // Get the current selection for recording
    private void saveSelection(MergeList selection) {
        // Bit 0x10000000 records every selected range, and bit 0x8000000 records the cursor cell
        // as a one-cell range.
        if ((flags & 0x10000000) != 0) {
            for (int i = 0; i < selection.size(); i++) {
                Bounds tempbounds = selection.get(i);

                addRange(tempbounds.firstCol, tempbounds.firstRow,
                        tempbounds.lastCol, tempbounds.lastRow);
            }
        }
        if ((flags & 0x8000000) != 0) {
            int j = selection.getCursorCol();
            int i = selection.getCursorRow();

            addRange(j, i, j, i);
        }
    }

    /**
     * With bit 0x400000 set, changes to a sheet already copied whole are skipped, because the swap
     * restores them; a name local to such a sheet is kept in the book's list, which the swap does
     * not copy, so it is recorded. Other changes are pushed onto the front of the list.
     */
    public void recordAction(Change change, Formula context) {
        if (!(change instanceof DefinedName) && copiedWhole(change.getSheet())) {
            return;
        }

        // Pushed onto the front, so apply visits changes from the newest to the oldest.
        LinkNode node = new LinkNode();

        node.key = change;
        node.value = change.getFormula();
        node.next = actionList;
        actionList = node;
    }

    /**
     * Whether the sheet is one this action copies whole under bit 0x400000, whose swap restores
     * its changes.
     */
    private boolean copiedWhole(SheetImpl sheetimpl) {
        if ((flags & 0x400000) != 0 && sheets != null) {
            // Only sheets of the record's own book can match. They are compared by sheet number
            // because the copies are separate SheetImpl objects.
            if (sheetimpl != null && sheetimpl.getBook()
                    == bookViewInfo.book) {
                // Changes on sheets that are copied whole need no record
                for (int i = sheets.length - 1; i >= 0; i--) {
                    if (sheetimpl.getSheetNumber()
                            == sheets[i].getSheetNumber()) {

                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies state from the first sheet into the second: the whole sheet under bit 0x400000,
     * otherwise the recorded ranges plus whichever of row info, column info, print settings and
     * sheet state the flags select.
     */
    private void copySheetRanges(SheetImpl sheetimpl1,
            SheetImpl sheetimpl) throws F1Exception {

        if ((flags & 0x400000) != 0) {
            SheetCopier sheetcopier =
                    new SheetCopier(sheetimpl, sheetimpl1);

            sheetcopier.prepare();
            sheetimpl.copy(sheetimpl1, sheetcopier);
        } else {
            // Each range is copied to the same position with flags 7.
            if (selectedRanges != null) {
                for (int i = 0; i < selectedRanges.size(); i++) {
                    Bounds tempbounds = selectedRanges.get(i);

                    sheetimpl.copyRange(tempbounds.firstRow,
                            tempbounds.firstCol, tempbounds.lastRow,
                            tempbounds.lastCol,
                            sheetimpl1, tempbounds.firstRow,
                            tempbounds.firstCol, tempbounds.lastRow,
                            tempbounds.lastCol,
                            (short) 7);
                }
            }
            if ((flags & 0x1000000) != 0) {
                sheetimpl.m_rowInfo.copyFrom(sheetimpl1.m_rowInfo,
                        BookImpl.sharedContext);
            }
            if ((flags & 0x800000) != 0) {
                sheetimpl.m_colInfo.copyFrom(sheetimpl1.m_colInfo,
                        BookImpl.sharedContext);
            }
            if ((flags & 0x100000) != 0) {
                sheetimpl.printSettings.copyFrom(sheetimpl1.printSettings);
            }
            if ((flags & 0x80000) != 0) {
                sheetimpl.copyState(sheetimpl1, BookImpl.sharedContext);
            }
        }
    }

    /**
     * Releases the record: it stops listening to the book and drops every reference. apply needs
     * controller and bookViewInfo, so no rollback or commit may follow.
     */
    public void run() {
        ((BookImpl) bookViewInfo.book).removeFileListener((BookListener2) this);
        controller = null;
        savedBookViewInfo = null;
        bookViewInfo = null;
        savedSheetViewInfo = null;
        sheetViewInfo = null;
        sheets = null;
        if (newBook != null) {
            // The book copy is destroyed under its group's lock; newBook is cleared and the lock
            // released even if destroy throws.
            newBook.getLock();
            Group group = newBook.getGroup();

            try {
                newBook.destroy();
            } finally {
                newBook = null;
                group.releaseLock();
            }
            return;
        }
    }

    /**
     * Resolved lazily and cached in name. The low 12 bits of flags choose a resource string, and
     * any value not listed uses 39. Example: flags 0x4000003 give 3, and so string 43.
     */
    public String getName() {
        if (name == null) {
            int i = 39;

            switch (flags & 4095) {
            case 0:
                i = 40;
                break;

            case 1:
                i = 41;
                break;

            case 2:
                i = 42;
                break;

            case 3:
                i = 43;
                break;

            case 7:
                i = 50;
                break;

            case 16:
                i = 44;
                break;

            case 10:
                i = 45;
                break;

            case 11:
                i = 46;
                break;

            case 4:
                i = 47;
                break;

            case 5:
                i = 48;
                break;

            case 6:
                i = 49;
                break;

            case 18:
                i = 52;
                break;

            case 24:
                i = 51;
                break;

            case 25:
                i = 53;
                break;
            }

            // The locale comes from the whole-book copy's group; without that copy the group is
            // null and locale 0 is used.
            Group group = (newBook == null) ? null
                    : newBook.getGroup();
            Resources resources = Resources.getResources(group,
                    (group != null) ? group.getUILocale() : 0);

            name = resources.getString(i);
        }
        return name;
    }

    private void initialize() throws F1Exception {
        // The cut sheet as it was when the action was recorded.
        savedActiveSheet = BookImpl.cutSheet;

        BookImpl bookimpl = (BookImpl) bookViewInfo.book;
        SheetImpl sheetimpl =
                (SheetImpl) sheetViewInfo.sheet;
        MergeList cache = sheetViewInfo.cache;

        saveSelection(sheetViewInfo.cache);
        // The whole-book copy replaces every other kind of saving, because sheet copies,
        // calculation options and objects are saved only in the else branch. If copyFrom throws,
        // the partial copy is destroyed and the exception propagates.
        if ((flags & 0x20000000) != 0) {
            newBook = new BookImpl(bookimpl.getGroup(), true);
            newBook.initDefaults();

            boolean flag = false;

            try {
                newBook.copyFrom(bookimpl);
                flag = true;
            } finally {
                if (!flag) {
                    newBook.destroy();
                    newBook = null;
                }
            }
        } else {
            if ((flags & 0x4000000) != 0) {
                // The array is sized by the selected count and filled in tab order; each copy
                // takes its tab index j as its sheet number.
                sheets = new SheetImpl[bookViewInfo.getSelectedCount()];
                int i = 0;

                for (int j = 0; j < bookViewInfo.getTabCount(); j++) {
                    if (!bookViewInfo.isSelected(j)) {
                        continue;
                    }

                    SheetImpl sheetimpl1 = sheets[i++] =
                            new SheetImpl(bookimpl, j,
                                    true);

                    sheetimpl1.initDefaults();
                    copySheetRanges(bookimpl.sheets[j],
                            sheetimpl1);
                }

            } else if ((flags & 0x2000000)
                    != 0) {
                // Only the view's current sheet is copied, under that sheet's own number.
                sheets = new SheetImpl[1];

                SheetImpl sheetimpl2 =
                        sheets[0] =
                        new SheetImpl(bookimpl,
                                sheetimpl.getSheetNumber(),
                                true);

                sheetimpl2.initDefaults();
                copySheetRanges(sheetimpl, sheetimpl2);
            }
            if ((flags & 0x40000) != 0) {
                savedIterationEnabled = bookimpl.iterationEnabled;
                savedPrecisionAsDisplayed = bookimpl.precisionAsDisplayed;
                savedCalcOption = bookimpl.autoRecalc;
                savedRecalcOption = bookimpl.recalcBeforeSave;
                savedIterationCount = bookimpl.iterationMax;
                savedScale = bookimpl.iterationMaxChange;
            }
            // Each selected object goes through saveObject, which skips objects on sheets copied
            // whole.
            if ((flags & 0x200000) != 0) {
                for (GRObject grobject =
                        cache.firstObject(); grobject != null;
                        grobject = cache.nextObject()) {

                    saveObject(grobject);
                }
            }
        }
        // Registered last; run removes the listener again.
        bookimpl.addFileListener((BookListener2) this);
    }

    public void rollback() throws F1Exception {
        apply(false);
    }

    private RangeList selectedRanges;

    /**
     * Objects on sheets copied whole are skipped, because the sheet swap restores them.
     */
    public void saveObject(Obj obj) {
        if (obj instanceof GRObject && copiedWhole(((GRObject) obj).sheet)) {
            return;
        }
        SavedObjectNode savedobjectnode = new SavedObjectNode();

        savedobjectnode.copy = obj;
        if (obj instanceof GRObject) {
            // The sheet number lets apply find the object's sheet again. nextId records the object
            // after it in the list, so the object can be put back in its place.
            savedobjectnode.sheetNumber = ((GRObject) obj).sheet.getSheetNumber();
            GRObject next = ((GRObject) obj).nextObject;
            savedobjectnode.nextId = next != null ? next.getID() : 0;
        }
        // A clone that throws leaves snapshot null, and the node is still added.
        try {
            savedobjectnode.snapshot =
                    obj.clone(BookImpl.sharedContext);
        } catch (Throwable throwable) {
        }
        savedobjectnode.next = savedObjects;
        savedObjects = savedobjectnode;
    }

    /**
     * Recalculates what the record holds, so it stays current: the sheet copies, the saved
     * formulas, the graphic object snapshots and the selected object.
     */
    public void recalc(boolean flag)
            throws InterruptedException {
        if (sheets != null) {
            for (int i = 0; i < sheets.length; i++) {
                sheets[i].recalcAll(flag);
            }
        }
        for (LinkNode linknode = actionList; linknode != null;
                linknode = linknode.next) {
            linknode.value.recalc();
        }
        for (SavedObjectNode savedobjectnode = savedObjects;
                savedobjectnode != null;
                savedobjectnode = savedobjectnode.next) {
            if (savedobjectnode.snapshot instanceof GRObject) {
                ((GRObject) savedobjectnode.snapshot).recalcFormulas();
            }
        }
        if (selectedObject != null) {
            selectedObject.recalcFormulas();
        }
    }

    /**
     * Three-way exchange through a temporary sheet: the saved copy goes to the temporary, the live
     * sheet to the saved copy, and the temporary to the live sheet. Without bit 0x400000 only the
     * parts copySheetRanges selects are exchanged.
     */
    private void swapSheets(SheetImpl sheetimpl1,
            SheetImpl sheetimpl) throws F1Exception {
        SheetImpl sheetimpl2 = new SheetImpl(
                (BookImpl) bookViewInfo.book,
                0, true);

        sheetimpl2.initDefaults();
        copySheetRanges(sheetimpl1, sheetimpl2);
        copySheetRanges(sheetimpl, sheetimpl1);
        copySheetRanges(sheetimpl2, sheetimpl);
    }

    /**
     * Applies one direction; redo passes true and undo passes false. Each step swaps saved and
     * live state, so repeated calls alternate. This only works while the view shows this book, but
     * the current sheet is always swapped.
     */
    private void apply(boolean flag) throws F1Exception {
        View ssView = controller.getSSView();

        // The view lock is held for the whole exchange and released in finally.
        ssView.getLock();
        try {
            BookImpl bookimpl = (BookImpl) bookViewInfo.book;

            // Everything to do with the view and the book runs only when the view shows this
            // record's book; the cut-sheet exchange at the end runs in any case.
            if (bookimpl == ssView.getBook()) {
                BookViewInfo bookviewinfo1 = ssView.getBookViewInfo();
                SheetSettings sheetviewinfo = ssView.getSheetViewInfo();

                // The view state before the undo is kept so that redo can return to it.
                if (savedBookViewInfo == null) {
                    savedBookViewInfo = new BookViewInfo(bookimpl,
                            null);

                    savedBookViewInfo.copyFrom(bookviewinfo1);
                    savedSheetViewInfo = new SheetSettings(
                            ssView.getSheet());
                    savedSheetViewInfo.copyFrom(sheetviewinfo);
                }
                // Undo works on the sheet the action was recorded on, redo on the one shown before
                // the undo. A whole-book record of deleted sheets shows it once the book copy has
                // brought it back.
                int tab = flag ? savedBookViewInfo.activeTab : bookViewInfo.activeTab;
                Sheet recorded = bookimpl.getSheet(tab);
                if (recorded != null)
                    ssView.setSheet(recorded);

                if (newBook != null) {
                    // A saved span or link is read before the swap: the book copy binds it to the
                    // sheets it brings, so redo of a sheet delete would keep only the deleted state.
                    for (SavedObjectNode node = savedObjects; node != null; node = node.next) {
                        if (!(node.snapshot instanceof GRObject))
                            node.current = node.copy.clone(BookImpl.sharedContext);
                    }
                    // Three-way exchange through a temporary book: live into the temporary, the
                    // saved copy into live, then the temporary into the saved copy. The temporary
                    // is destroyed even if a copy throws.
                    BookImpl bookimpl1 = new BookImpl(
                            bookimpl.getGroup(), true);

                    bookimpl1.initDefaults();
                    try {
                        bookimpl1.copyFrom(bookimpl);
                        bookimpl.copyFrom(newBook);
                        newBook.copyFrom(bookimpl1);
                    } finally {
                        bookimpl1.destroy();
                    }
                    bookimpl.forceRecalc(); // the copy's cells replace those the recalc order names
                    if (recorded == null)
                        ssView.setSheet(bookimpl.getSheet(tab));
                }

                // The book takes the saved options and the fields keep the old ones, so the next
                // apply reverses them. Precision goes through its setter.
                if ((flags & 0x40000) != 0) {
                    boolean oldIterationEnabled = bookimpl.iterationEnabled;
                    boolean oldPrecisionAsDisplayed = bookimpl.precisionAsDisplayed;
                    boolean oldCalcOption = bookimpl.autoRecalc;
                    boolean oldRecalcOption = bookimpl.recalcBeforeSave;
                    int oldIterationCount = bookimpl.iterationMax;
                    double oldScale = bookimpl.iterationMaxChange;

                    bookimpl.iterationEnabled = savedIterationEnabled;
                    bookimpl.setPrecisionAsDisplayed(savedPrecisionAsDisplayed);
                    bookimpl.autoRecalc = savedCalcOption;
                    bookimpl.recalcBeforeSave = savedRecalcOption;
                    bookimpl.iterationMax = savedIterationCount;
                    bookimpl.iterationMaxChange = savedScale;

                    savedIterationEnabled = oldIterationEnabled;
                    savedPrecisionAsDisplayed = oldPrecisionAsDisplayed;
                    savedCalcOption = oldCalcOption;
                    savedRecalcOption = oldRecalcOption;
                    savedIterationCount = oldIterationCount;
                    savedScale = oldScale;
                }

                // Each copy is exchanged with the live sheet of the same number.
                if (sheets != null) {
                    for (int i = 0; i < sheets.length; i++) {
                        swapSheets(sheets[i],
                                bookimpl.sheets[sheets[i].getSheetNumber()]);
                    }
                    bookimpl.forceRecalc(); // the formulas that read the swapped cells

                }
                // A recorded Cell is replaced by whatever cell its sheet now holds at the same row
                // and column before the formulas are exchanged. The book is refreshed once, after
                // all the exchanges.
                LinkNode linknode = actionList;

                if (linknode != null) {
                    do {
                        Change change =
                                linknode.key;

                        if (change instanceof Cell) {
                            Cell cell =
                                    (Cell) change;
                            change =
                                    (Change) cell.sheet.getCell(
                                            cell.getRowIndex(),
                                            cell.getColIndex());
                        }
                        linknode.value =
                                change.swapFormula(
                                        linknode.value);
                    } while ((linknode =
                            linknode.next) != null);
                    bookimpl.refreshAll();
                }
                for (SavedObjectNode savedobjectnode =
                        savedObjects; savedobjectnode != null;
                        savedobjectnode =
                        savedobjectnode.next) {

                    Obj obj1 = savedobjectnode.snapshot;

                    // Graphic objects are found again by ID on their sheet, because the live
                    // instance may have been replaced. One the action deleted is not found: undo
                    // puts that instance back in its place, as its own snapshot, and redo deletes it
                    // again. A group the action split goes back over its members, and redo splits it
                    // again.
                    if (obj1 instanceof GRObject) {
                        ObjectCollection objects =
                                bookimpl.sheets[savedobjectnode.sheetNumber].grObjects;
                        GRObject live = objects.findById(((GRObject) obj1).getID());

                        if (live == null) {
                            // The saved instance becomes the snapshot, so on the next apply live
                            // == obj1 holds and the object is removed again.
                            GRObject back = (GRObject) (savedobjectnode.snapshot = savedobjectnode.copy);

                            for (int j = 0; back.getType() == 0 && j < back.getNumObjects(); j++) {
                                GRObject member = objects.findById(back.getObject(j).getID());

                                if (member != null) {
                                    objects.unlink(member);
                                    member.setFormulaSet((ObjectGroup) back);
                                    savedobjectnode.split = true;
                                }
                            }
                            objects.append(back);
                            // back in its place: the objects that lay in front of it go in front again
                            for (GRObject o = objects.findById(savedobjectnode.nextId), after;
                                    o != null && o != back; o = after) {
                                after = o.nextObject;
                                objects.moveToEnd(o);
                            }
                            continue;
                        } else if (live == obj1) {
                            if (savedobjectnode.split) {
                                live.removeAllObjects(null, false);
                            }
                            objects.unlink(live);
                            continue;
                        }
                        // The live instance takes over, and the old snapshot is written into it,
                        // which exchanges the two states.
                        savedobjectnode.copy = live;
                    }
                    // A state captured before a book swap is used once and then cleared; otherwise
                    // the live object is cloned before it is overwritten.
                    savedobjectnode.snapshot = savedobjectnode.current != null ? savedobjectnode.current
                            : savedobjectnode.copy.clone(
                                    BookImpl.sharedContext);
                    savedobjectnode.current = null;
                    savedobjectnode.copy.copy(obj1,
                            BookImpl.sharedContext);
                }

                if (selectedObject != null) {
                    // Uses the first sheet copy's number, so it relies on sheets holding at least
                    // one copy.
                    ObjectCollection objectcollection =
                            bookimpl.sheets[sheets[0].getSheetNumber()].grObjects;
                    GRObject grobject =
                            objectcollection.findById(
                                    selectedObject.getID());

                    if (grobject != null) {
                        // Present: a group is emptied of its members first, then it is taken off
                        // the sheet.
                        if (grobject.getType()
                                == 0) {
                            grobject.removeAllObjects(
                                    null, false);
                        }
                        objectcollection.unlink(grobject);
                    } else {
                        // Absent: members of a group still on the sheet are unlinked and
                        // reattached to it, and the object is appended again.
                        if (selectedObject.getType()
                                == 0) {
                            for (int j = 0; j
                                    < selectedObject.getNumObjects();
                                    j++) {

                                grobject =
                                        objectcollection.findById(
                                                selectedObject.getObject(
                                                j).getID());
                                if (grobject != null) {
                                    objectcollection.unlink(grobject);
                                    grobject.setFormulaSet((ObjectGroup) selectedObject);
                                }
                            }

                        }
                        objectcollection.append(selectedObject);
                    }
                }

                BookViewInfo bookviewinfo = ssView.getBookViewInfo();
                SheetSettings sheetviewinfo1 = ssView.getSheetViewInfo();

                // Undo restores the view captured when the action was built; redo restores the one
                // saved on the undo, then clears it.
                if (!flag) {
                    bookviewinfo.copyFrom(bookViewInfo);
                    sheetviewinfo1.copyFrom(sheetViewInfo);
                } else {
                    bookviewinfo.copyFrom(savedBookViewInfo);
                    sheetviewinfo1.copyFrom(savedSheetViewInfo);
                    savedBookViewInfo = null;
                    savedSheetViewInfo = null;
                }
                // A sheet copy swaps in new instances of its objects: the selection takes the live
                // ones, found by ID, and drops those no longer on the sheet.
                MergeList selection = sheetviewinfo1.getSelection();
                ObjectNode node = selection.objects;
                selection.clearObjects();
                for (; node != null; node = node.next) {
                    GRObject live = ((SheetImpl) ssView.getSheet()).grObjects.findById(node.object.getID());
                    if (live != null)
                        selection.addObject(live);
                }
                ssView.setFirstVisibleTab(bookviewinfo.firstTab); // the tab bar shows the tabs it held
                ssView.invalidatePainter();
                ssView.invalidateAll();
            }
            // Exchanges the cut sheet with the value this record holds, so undo and redo put back
            // each other's.
            SheetImpl sheetimpl = savedActiveSheet;

            savedActiveSheet = BookImpl.cutSheet;
            BookImpl.cutSheet = sheetimpl;
        } finally {
            ssView.releaseLock();
        }
    }

    /**
     * Redo: apply with true returns to the view state saved on the last undo.
     */
    public void commit() throws F1Exception {
        apply(true);
    }
}
