package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.JBook;
import com.grid.mvc.Command;
import com.zenvarix.util.F1Exception;

/**
 * The Format Object dialog for the selected drawing object, control or chart. The pages depend on
 * the object's type: a chart (5) gets its series page; a control gets its cell link page; other
 * objects get line and fill pages, and lines (1) their arrow page in place of the fill page.
 */
public class FormatObjectDlg extends FormatDialogBase {
    public FormatObjectDlg(JBook book) throws F1Exception {
        // firstObject may be null when no object is selected; the other constructor turns that
        // into error 35.
        this(book, book.getSelectionModel().firstObject());
    }

    /**
     * Opened by a chart's own handler (command 378) with the chart's container and its object.
     */
    public FormatObjectDlg(JBook book, GRObject object) throws F1Exception {
        // No caller names the dialog's form; 0 names none.
        super(book, true, 0);
        if (object == null) {
            // No object is selected.
            throw new F1Exception((short) 35);
        }
        short type = object.getType();
        // A chart gets only its series page; none of the pages below.
        if (type == 5) {
            addPage(new ChartSeriesPanel(this, object));
            return;
        }
        // These types count as controls: they get no line or fill pages, only the cell link page.
        boolean control = type == 0 || type == 7 || type == 12 || type == 101 || type == 102 || type == 104;
        if (!control) {
            addPage(new PenPropertyPanel(this, object));
            // A line gets the arrow page in place of the fill page, after the line page.
            if (type == 1) {
                addPage(new ArrowPropertyPanel(this, object));
            } else {
                addPage(new BrushPropertyPanel(this, object));
            }
        }
        // Controls, text boxes (6) and pictures (8) can be linked to a cell.
        if (control || type == 6 || type == 8) {
            addPage(new CellValuePanel(this, object, type));
        }
    }

    /**
     * The undo record of the selected objects, as the object tools record their edits.
     */
    protected Command createCommand() throws F1Exception {
        return createPage(35651602);
    }
}
