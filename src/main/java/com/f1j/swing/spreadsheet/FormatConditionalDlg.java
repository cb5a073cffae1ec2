package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.ConditionalFormat;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.ActionSpinner;
import com.zenvarix.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
    The conditional format dialog: up to three conditions on the selected cells. Each has a type
    (none, cell value, formula), a comparison operator for cell value rules (the combo index is
    the operator, 0 to 8), one or two formulas, read and written relative to the active cell, and
    a format button that shows the font the cell takes while the condition holds (style and
    colour) in a font chooser of its own, as the column width dialog shows the default width's.
*/
public class FormatConditionalDlg
    extends SheetDialogBase
{
    /**
     * At most three conditions. Formats beyond the third are not shown, and onApply replaces the
     * list with only these.
     */
    private static final int CONDITIONS = 3;
    // No caller names the form or its controls; these ids name the controls of each condition.
    private static final int[] TYPE_COMBOS = {1, 5, 9};
    private static final int[] OPERATOR_COMBOS = {2, 6, 10};
    private static final int[] FORMULA1_FIELDS = {3, 7, 11};
    private static final int[] FORMULA2_FIELDS = {4, 8, 12};
    private static final int[] FORMAT_BUTTONS = {13, 14, 15};

    private JComboBox[] typeCombos = new JComboBox[CONDITIONS];
    private JComboBox[] operatorCombos = new JComboBox[CONDITIONS];
    private JTextField[] formula1Fields = new JTextField[CONDITIONS];
    private JTextField[] formula2Fields = new JTextField[CONDITIONS];
    private JButton[] formatButtons = new JButton[CONDITIONS];
    private CellFormat[] cellFormats = new CellFormat[CONDITIONS];
    private ConditionalFormat[] formats;
    private int row;
    private int col;

    public FormatConditionalDlg(JBook book)
        throws F1Exception
    {
        super(book, true, 0);
        requireUnprotected();
        requireSelection();
    }

    protected JComponent getInitialFocus()
    {
        return typeCombos[0];
    }

    public void actionPerformed(ActionEvent event)
    {
        for(int i = 0; i < CONDITIONS; i++)
            if(event.getSource() == formatButtons[i])
            {
                editFormat(i);
                return;
            }
        super.actionPerformed(event);
    }

    /** Shows the font of condition i in a font chooser without name and size (mode 0). */
    private void editFormat(int i)
    {
        // The chooser works on this condition's cell format and saves into it only on OK; Cancel
        // leaves it as it was.
        ActionSpinner chooser = createHeader(0);
        chooser.load(cellFormats[i]);
        if(JOptionPane.showConfirmDialog(this, chooser, getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
            return;
        try
        {
            chooser.save(cellFormats[i]);
        }
        catch(Throwable t)
        {
            showError(t);
        }
    }

    protected void initialize()
    {
        super.initialize();
        for(int i = 0; i < CONDITIONS; i++)
        {
            typeCombos[i] = getComboBox(TYPE_COMBOS[i]);
            operatorCombos[i] = getComboBox(OPERATOR_COMBOS[i]);
            formula1Fields[i] = createTextField(FORMULA1_FIELDS[i]);
            formula2Fields[i] = createTextField(FORMULA2_FIELDS[i]);
            formatButtons[i] = createButton(FORMAT_BUTTONS[i]);
            // The items run from eTypeNone upward. onPreShow and onApply take the selected index
            // as the type itself.
            for(int type = ConditionalFormat.eTypeNone; type <= ConditionalFormat.eTypeFormula; type++)
                typeCombos[i].addItem(Integer.toString(type));
            // One item per operator, so the index is the operator written for cell value rules.
            for(int operator = 0; operator <= 8; operator++)
                operatorCombos[i].addItem(Integer.toString(operator));
        }
    }

    protected void onPreShow()
    {
        try
        {
            // The active cell is kept for the whole visit: formulas are read relative to it, and
            // onApply writes them relative to the same cell.
            row = bookModel.getRow();
            col = bookModel.getCol();
            ConditionalFormat[] current = bookModel.getConditionalFormats();
            formats = new ConditionalFormat[CONDITIONS];
            for(int i = 0; i < CONDITIONS; i++)
            {
                // A null list, or one shorter than three, leaves the remaining conditions blank.
                ConditionalFormat format = (current != null && i < current.length) ? current[i] : null;
                formats[i] = format;
                typeCombos[i].setSelectedIndex(format == null ? 0 : format.getType());
                operatorCombos[i].setSelectedIndex(format == null ? 0 : format.getOperator());
                formula1Fields[i].setText(format == null ? "" : format.getFormula1Local(row, col));
                formula2Fields[i].setText(format == null ? "" : format.getFormula2Local(row, col));
                // A blank condition takes the cell format of a new ConditionalFormat on the active
                // sheet, so its format button has a font to load.
                cellFormats[i] = (format != null ? format : new ConditionalFormat(bookModel.getBook().getSheet(bookModel.getSheet()))).getCellFormat();
            }
        }
        catch(F1Exception f1exception)
        {
            showError(f1exception);
        }
    }

    protected void onApply()
        throws Throwable
    {
        int count = 0;
        ConditionalFormat[] result = new ConditionalFormat[CONDITIONS];
        for(int i = 0; i < CONDITIONS; i++)
        {
            // The index is the type. A condition set to none is skipped, which drops it on apply.
            short type = (short)typeCombos[i].getSelectedIndex();
            if(type == ConditionalFormat.eTypeNone)
                continue;
            // Existing formats are edited in place; a condition that had none gets a new one on
            // the active sheet.
            ConditionalFormat format = formats[i] != null ? formats[i] : new ConditionalFormat(bookModel.getBook().getSheet(bookModel.getSheet()));
            format.setType(type);
            // Only cell value rules keep an operator; formula rules get eOperatorNone whatever the
            // combo shows.
            format.setOperator(type == ConditionalFormat.eTypeCell ? (short)operatorCombos[i].getSelectedIndex() : ConditionalFormat.eOperatorNone);
            format.setFormula1Local(formula1Fields[i].getText(), row, col);
            String formula2 = formula2Fields[i].getText();
            // An empty second formula is not written, so a format edited in place keeps its
            // earlier second formula.
            if(formula2 != null && formula2.length() > 0)
                format.setFormula2Local(formula2, row, col);
            format.setCellFormat(cellFormats[i]);
            // Kept conditions move to the front: with the second set to none, the first and third
            // become the first and second.
            result[count++] = format;
        }
        // Trimmed to the kept count, so when all three are none an empty list is set.
        ConditionalFormat[] conditions = new ConditionalFormat[count];
        System.arraycopy(result, 0, conditions, 0, count);
        // The undo record is added before the formats are replaced.
        bookModel.getSSController().addUndoAction(createView(335544327)); // as the format commands record theirs
        bookModel.setConditionalFormats(conditions);
    }
}
