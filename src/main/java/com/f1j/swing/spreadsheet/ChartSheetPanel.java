/*
 * Moves a chart between a chart sheet of its own and a visible worksheet of the book, or renames
 * its chart sheet, recording the change as an undo step. onPreShow fills the combo with eligible
 * sheets and stores each one's book index in sheetIndexes at the same position. It then selects
 * the radio button that matches where the chart is now. onApply picks one of four cases from where
 * the chart is and which button is selected. moveChartToSheet does the copying and replaces
 * chartObject with the new chart.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.GRChart;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.GRObjectPos;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetCopier;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.ViewUndoAction;
import com.f1j.swing.JBook;
import com.zenvarix.util.F1Exception;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * <code>ChartSheetPanel</code> allows the user to choose the sheet
 * that holds a chart.
 *
 */
 public class ChartSheetPanel extends SheetDialogBase {

    private GRChart chartObject;
    private JRadioButton newSheetButton;
    private JRadioButton existingSheetButton;
    private JTextField newSheetName;
    private JComboBox existingSheetCombo;
    /**
     * Runs parallel to the combo's entries: entry i shows the book sheet whose index is stored at
     * position i.
     */
    private Vector sheetIndexes;

    public ChartSheetPanel(JBook book, GRObject value) {
        super(book, true, 0x1c7);
        chartObject = (GRChart) value;
        sheetIndexes = new Vector();
    }

    public void actionPerformed(ActionEvent event) {
        updateEnabled();

        Object source = event.getSource();

        if (source == newSheetButton) {
            newSheetName.requestFocus();
        } else if (source == existingSheetButton) {
            existingSheetCombo.requestFocus();
        }

        super.actionPerformed(event);
    }

    private void checkNameUnused(String sheetName) throws F1Exception {
        // Compares exact, case-sensitive names from the last sheet down; a match throws error code
        // 50 before anything is changed.
        for (int i = bookModel.getNumSheets(); i-- > 0; ) {
            String name = bookModel.getSheetName(i);

            if ((name != null) && name.equals(sheetName)) {
                throw new F1Exception((short) 50);
            }
        }
    }

    protected void updateEnabled() {
        newSheetName.setEnabled(newSheetButton.isSelected());
        existingSheetCombo.setEnabled(existingSheetButton.isSelected());
    }

    protected JComponent getInitialFocus() {
        // Focus goes to the name field when the new-sheet choice has enabled it.
        return newSheetName.isEnabled() ? newSheetName
                                        : super.getInitialFocus();
    }

    protected void onPreShow() {
        Book book = bookModel.getBook();
        int sheetCount = book.getSheetCount();

        for (int sheetIndex = 0; sheetIndex < sheetCount; sheetIndex++) {
            Sheet sheet = book.getSheet(sheetIndex);

            // Only sheets with hidden state 0 and sheet type 0 are offered, so sheets of type 1,
            // the type onApply gives a new chart sheet, are left out.
            if ((sheet.getHiddenState() == 0) &&
                    (sheet.getSheetType() == 0)) {
                existingSheetCombo.addItem(sheet.getName());
                sheetIndexes.addElement(new Integer(sheetIndex));
            }
        }

        Sheet current = chartObject.getSheet();

        // A chart already on a chart sheet starts with the new-sheet choice and that sheet's
        // current name, which onApply then treats as a rename.
        if (current.isChartSheet()) {
            newSheetButton.setSelected(true);
            newSheetName.setText(current.getName());
        } else {
            existingSheetButton.setSelected(true);

            // The current sheet may be absent from the combo, for example when it is hidden; the
            // combo then keeps its default selection.
            int modelIndex = indexOfSheet(current.getSheetNumber());

            if (modelIndex != -1) {
                existingSheetCombo.setSelectedIndex(modelIndex);
            }

            // Prefills a name generated by the current sheet, ready in case the user switches to
            // the new-sheet choice.
            newSheetName.setText(current.generateSheetName(true));
        }
        updateEnabled();
    }

    protected void initialize() {
        super.initialize();

        newSheetButton = createRadioButton(303);
        existingSheetButton = createRadioButton(304);
        // Grouped so that selecting one button clears the other.
        factory.groupRadioButtons(new int[] {303, 304});
        newSheetName = createTextField(305);
        existingSheetCombo = getComboBox(306);
    }

    protected void onApply() throws Throwable {
        ViewUndoAction undo = null;
        boolean newSheet = newSheetButton.isSelected();
        Sheet current = chartObject.getSheet();

        // Each of the four branches opens an undo view, which goes to the book's undo list at the end.
        if (current.isChartSheet()) {
            if (newSheet) {
                undo = createView(536870938);
                current.setName(newSheetName.getText());
            } else {
                undo = createView(536870938);

                int itemIndex = existingSheetCombo.getSelectedIndex();
                int destIndex = ((Integer) sheetIndexes.elementAt(itemIndex)).intValue();

                moveChartToSheet(destIndex);
                // The move leaves the chart on the old chart sheet, because moveChartToSheet never
                // removes a chart from a chart sheet. Deleting the whole sheet takes it away;
                // current still refers to that old sheet.
                bookModel.deleteSheets(current.getSheetNumber(), 1);
            }
        } else {
            if (newSheet) {
                // The name is checked before the undo view is opened, so a name already in use
                // ends apply with nothing changed.
                checkNameUnused(newSheetName.getText());
                undo = createView(536870938);

                // The new sheet is inserted at the active sheet's index and the chart moved there,
                // then the sheet is set to type 1 and named.
                int newSheetIndex = bookModel.getSheet();

                bookModel.insertSheets(newSheetIndex, 1);
                moveChartToSheet(newSheetIndex);

                Sheet newSheet2 = chartObject.getSheet();

                newSheet2.setSheetType((short) 1);
                newSheet2.setName(newSheetName.getText());
            } else {
                undo = createView(536870938);

                int itemIndex = existingSheetCombo.getSelectedIndex();
                int destIndex = ((Integer) sheetIndexes.elementAt(itemIndex)).intValue();

                moveChartToSheet(destIndex);
            }
        }

        bookModel.getSSController().addUndoAction(undo);
    }

    /**
     * Maps a book sheet index back to its combo position, or returns -1 when that sheet is not
     * listed.
     */
    private int indexOfSheet(int sheetIndex) {
        int sheetCount = sheetIndexes.size();

        for (int modelIndex = 0; modelIndex < sheetCount; modelIndex++) {
            int index = ((Integer) sheetIndexes.elementAt(modelIndex)).intValue();

            if (index == sheetIndex) {
                return modelIndex;
            }
        }

        return -1;
    }

    private void moveChartToSheet(int destIndex) throws F1Exception {
        // Does nothing when the chart is already on the destination sheet.
        if (destIndex != chartObject.getSheet().getSheetNumber()) {
            Book book = bookModel.getBook();
            SheetImpl oldSheet = chartObject.getSheet();
            SheetImpl newSheet = (SheetImpl) book.getSheet(destIndex);
            GRObjectPos pos = chartObject.getPos();
            // A new chart object of type 5 is made on the destination at the old position and
            // given the old chart's fields. The old chart is removed only from a worksheet, since
            // onApply deletes a chart sheet source itself.
            GRChart newChart = (GRChart) newSheet.addGRObject((short) 5,
                    pos.getX1(), pos.getY1(), pos.getX2(), pos.getY2());
            SheetCopier copyTask = new SheetCopier(newSheet, oldSheet);

            newChart.copyFieldsFrom(chartObject, copyTask);

            if (!oldSheet.isChartSheet()) {
                oldSheet.removeGRObject(chartObject);
            }

            // From here chartObject names the new chart, so onApply's later getSheet call returns
            // the destination sheet.
            chartObject = newChart;
            bookModel.setSheet(destIndex);
            // The destination is shown scrolled to the same left column and top row as the old
            // sheet.
            bookModel.setLeftCol(oldSheet.getViewInfo().getLeftCol());
            bookModel.setTopRow(oldSheet.getViewInfo().getTopRow());
        }
    }
 }
