package com.f1j.swing.spreadsheet;

import com.f1j.data.DataRange;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.RefFormatter;
import com.f1j.swing.tools.ListPane;
import com.f1j.swing.tools.WizardModel;
import com.zenvarix.util.BaseFormat;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * The data range page of the data query wizard, where a new query or a range edit starts: the
 * name and top-left cell (as A1) of the data range on the active sheet, and the source that fills it,
 * chosen from the book's sources or defined anew (a database source on page 5, a file source on
 * page 0). Going on creates the range and moves to the range options (page 9), or first to the
 * query (page 6) of a database source that has none yet.
 */
public class DataRangeDialog extends DataSourceDialogBase
{
	// No caller names the page's form or controls; these ids name them.
	private static final int NAME_FIELD = 1;
	private static final int CELL_FIELD = 2;
	private static final int SOURCE_LIST = 3;
	private static final int NEW_DATABASE_BUTTON = 4;
	private static final int NEW_FILE_BUTTON = 5;

	private JTextField nameField;
	private JTextField cellField;
	private ListPane sourceList;
	private JButton newDatabaseButton;
	private JButton newFileButton;
	/** The range the page made, which a step back or Cancel deletes. */
	private DataRange made;

	public DataRangeDialog(DataQueryWizard wizard) {
		super(wizard, 0);
	}

	/**
	 * The two New buttons leave the source list alone and send the wizard to the page that defines
	 * a source of that kind.
	 */
	public void actionPerformed(ActionEvent e) {
		Object obj = e.getSource();
		if(obj == newDatabaseButton) {
			// The source is cleared first, so the page moved to starts without one rather than
			// showing the chosen source.
			super.sourceState.setSource((Source)null);
			super.sourceState.setPosition(5);
		} else if(obj == newFileButton) {
			super.sourceState.setSource((Source)null);
			super.sourceState.setPosition(0);
		} else {
			super.actionPerformed(e);
		}
	}

	protected JComponent getFocusComponent() {
		return nameField;
	}

	protected void createControls() {
		super.createControls();
		nameField = createTextField(NAME_FIELD);
		cellField = createTextField(CELL_FIELD);
		sourceList = getSection(SOURCE_LIST);
		newDatabaseButton = createButton(NEW_DATABASE_BUTTON);
		newFileButton = createButton(NEW_FILE_BUTTON);
	}

	/**
	 * The shared state is read from the model each time the page is shown; a model that is not a
	 * DataLinkController throws here.
	 */
	protected void initFromSource(WizardModel source) throws Throwable {
		super.sourceState = (DataLinkController)source;
		// A book without data sources has no names (null): the list is left empty.
		String[] names = super.sourceState.getDataSourceCollection().getNames();
		sourceList.setItems(names != null ? names : new String[0]);
		DataRange range = super.sourceState.getDataRange();
		if(range != null) {
			nameField.setText(range.getName());
			// The cell is shown in A1 form: column letters from RefFormatter, then the row, which
			// the range holds zero-based; row index 4 shows as 5.
			BaseFormat cell = new BaseFormat();
			RefFormatter.append(range.getColumnNumber(), cell);
			cellField.setText(cell.toString() + (range.getRowNumber() + 1));
		} else {
			nameField.setText("");
			cellField.setText("");
		}
		if(super.sourceState.getSource() != null)
			sourceList.selectItem(super.sourceState.getSource().getName());
	}

	/**
	 * Takes the chosen source and creates the range at the chosen cell when there is none yet.
	 */
	public boolean next() throws Throwable {
		// A selected item replaces the source. With nothing selected, the source already set, such
		// as one just defined on page 5 or 0, stays.
		String name = sourceList.getSelectedItem();
		if(name != null)
			super.sourceState.setSource(super.sourceState.getDataSourceCollection().find(name));
		// Without a source, or when the selected name is not found, the page does not go on.
		if(super.sourceState.getSource() == null)
			return false;
		// A range is created only when there is none, so an edited range is kept. made records the
		// creation so cleanUp can undo it.
		if(super.sourceState.getDataRange() == null) {
			// The cell text is parsed as a reference; its top-left row and column place the new
			// range.
			RangeRef cell = super.context.getBook2().formulaToRangeRef(cellField.getText());
			super.sourceState.setDataRange(made = getDataRanges2().factory(nameField.getText(), cell.getRow1(), cell.getCol1()));
		}
		super.sourceState.setNavigation(true, true, true, true);
		// a database source without its query yet goes on to define it
		boolean noQuery = super.sourceState.getSourceType() == 1 && super.sourceState.getDataQuery() == null;
		super.sourceState.setPosition(noQuery ? 6 : 9);
		return true;
	}

	/**
	 * Deletes only a range this page created; a range being edited is never touched. Clearing made
	 * makes a second call do nothing.
	 */
	protected boolean cleanUp() throws Throwable {
		if(made != null) {
			getDataRanges2().delete(made);
			super.sourceState.setDataRange(null);
			made = null;
		}
		return true;
	}
}
