/*
 * A wizard page where the user sets a value and a type for each '?' marker of the current database
 * query. initFromSource counts the markers and builds one ColumnSpec per marker. It reuses entries
 * from an earlier visit, or parameters stored on the query, when the counts allow, and names new
 * entries from a base string and a 1-based index. Selecting a row first commits the old row's
 * radios and fields into its ColumnSpec through commitRow, saveRowType and buildValueString, and
 * then shows the new row with showValue and selectRadioForType. If the commit fails, the selection
 * is reverted. applyChanges commits the open row and rewrites the query's input parameters from
 * paramEntries, and next chooses the following position from the JDBC source's handler type.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.swing.tools.ListPane;
import com.f1j.swing.tools.WizardModel;
import com.zenvarix.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

class QueryParamsPanel extends DataSourceDialogBase {

	/**
	 * Index of the row whose values the controls currently show; -1 means none, and saveRowType
	 * skips that case.
	 */
	private int selectedRow = -1;
	private ListPane paramTable;
	private DatabaseQuery paramQuery;
	private DataLinkController dataSource;
	private JRadioButton defaultRadio;
	private JRadioButton numberRadio;
	private JRadioButton errorRadio;
	private JRadioButton rangeRadio;
	private JRadioButton formulaRadio;
	private JRadioButton nameRadio;
	private JRadioButton literalRadio;
	private JRadioButton cellRefRadio;
	private JRadioButton definedNameRadio;
	private JTextField literalField;
	private JTextField cellRefField;
	private JComboBox nameCombo;
	private JButton browseButton;
	private int paramCount;
	/**
	 * This array is kept across initFromSource calls, so edits made on an earlier visit survive
	 * when the marker count has not dropped below the number of entries.
	 */
	private ColumnSpec[] paramEntries;

	public QueryParamsPanel(DataQueryWizard parent) {
			super(parent, 533);
	}

	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();

		// Each value-kind radio enables only its own input control; choosing a defined name also
		// selects the first name when none is selected.
		if (src == literalRadio) {
			literalField.setEnabled(true);
			cellRefField.setEnabled(false);
			nameCombo.setEnabled(false);
			updateEnablement();
		} else if (src == cellRefRadio) {
			literalField.setEnabled(false);
			cellRefField.setEnabled(true);
			nameCombo.setEnabled(false);
			updateEnablement();
		} else if (src == definedNameRadio) {
			literalField.setEnabled(false);
			cellRefField.setEnabled(false);
			nameCombo.setEnabled(true);
			if (nameCombo.getSelectedIndex() == -1 && nameCombo.getItemCount() > 0)
				nameCombo.setSelectedIndex(0);

			updateEnablement();
		} else if (src == browseButton) {
			// The dialog may add or change defined names, so the list is rebuilt afterwards. The
			// previous choice is selected again if it is still listed, otherwise the first name is
			// selected.
			ReportParamsDlg dlg = new ReportParamsDlg(context.getBook2());
			dlg.show();
			Object item = nameCombo.getSelectedItem();
			refreshDefinedNames();
			if (item != null) {
				nameCombo.setSelectedItem(item);
			} else if (nameCombo.getItemCount() > 0) {
				nameCombo.setSelectedIndex(0);
			}
		}
	}

	protected boolean applyChanges() throws Throwable {
		// The open row is committed first so that its latest edits reach paramEntries. The stored
		// input parameters are then replaced with one parameter per entry, at index i, with that
		// entry's type, value and name.
		commitRow(selectedRow);

		int count = paramQuery.getParameterCollection().getInputParameterCount();
		for (int i = 0; i < count; i++) {
			paramQuery.getParameterCollection().removeParameter(i);
		}

		for (int i = 0; i < paramEntries.length; i++) {
			paramQuery.getParameterCollection().addInputParameter(i, paramEntries[i].getType(), paramEntries[i].getValue(), paramEntries[i].getName());
		}
		return true;
	}

	private void refreshDefinedNames()  {
		try {
			nameCombo.removeAllItems();
			int count = context.getBook2().getDefinedNameCount();
			// Defined names are indexed from 1. Only names flagged as parameters and marked to
			// show in dialogs are listed, which is narrower than the test in isDefinedName.
			for (int i = 1; i <= count; i++) {
				if (context.getBook2().isParameter(i) && context.getBook2().isShowDefinedNameInDlg(i))
					nameCombo.addItem(context.getBook2().getDefinedName(i));
			}

			if (nameCombo.getItemCount() > 0) {
				nameCombo.setSelectedIndex(0);
				definedNameRadio.setEnabled(true);
			} else {
				// With no names to offer, a selected defined-name choice falls back to the
				// cell-reference choice so that the row keeps an input it can use.
				if (definedNameRadio.isSelected()) {
					cellRefRadio.setSelected(true);
					cellRefField.setEnabled(true);
					nameCombo.setEnabled(false);
				}
				definedNameRadio.setEnabled(false);
			}
		} catch (F1Exception ex) {
		}
	}
	/*
	 * For the current typed-in value, decide what type is appropriate to store with the parameter.
	 */
	private String buildValueString(ColumnSpec cs) {
		// A literal is stored wrapped in double quotes, so field text abc becomes "abc", which is
		// how showValue recognizes a literal later.
		if (literalRadio.isSelected()) {
			return ("\"" + literalField.getText() + "\"");
		} else if (definedNameRadio.isSelected()) {
			String dn = (String)nameCombo.getSelectedItem();
			BookImpl bookImpl = (BookImpl) context.getBook2().getBook();
			DefinedName definedName = bookImpl.getDefinedNameObject(dn);
			// A defined name whose value type is 4 forces the entry's format to 93, overriding the
			// type that saveRowType has just set.
			if(null != definedName && definedName.getValueType() == 4)
				cs.setFormat(93);
			return (String)nameCombo.getSelectedItem();
		} else { // cellRefRadio is selected
			return (cellRefField.getText());
		}
	}


	protected void createControls() {
		super.createControls();
		literalField = createTextField(438);
		cellRefField = createTextField(437);
		paramTable = getSection(434);
		defaultRadio = createRadioButton(439);
		numberRadio = createRadioButton(440);
		errorRadio = createRadioButton(441);
		rangeRadio = createRadioButton(442);
		formulaRadio = createRadioButton(443);
		nameRadio = createRadioButton(444);
		literalRadio = createRadioButton(64); 
		cellRefRadio = createRadioButton(436);
		definedNameRadio = createRadioButton(718);
		nameCombo = getComboBox(719);
		browseButton = createButton(720);
		// the page reads each row of radios as one choice: the value's kind and its type
		controls.groupRadioButtons(new int[] {64, 436, 718});
		controls.groupRadioButtons(new int[] {439, 440, 441, 442, 443, 444});

	}

	protected void initFromSource(WizardModel source) throws Throwable {
		// Resetting the row keeps the first selection event from committing the controls into a
		// row that belonged to an earlier visit.
		selectedRow = -1;
		dataSource = context.getCurrentSource();
		dataSource.getQueryCollection();
		paramQuery = (DatabaseQuery) dataSource.getDataQuery();
		String handle = paramQuery.getQuery();

		// find out how many parameters are requested by the format of the query

		paramCount = 0;
		refreshDefinedNames();
		if (nameCombo.getItemCount() > 0) {
			nameCombo.setSelectedIndex(0);
		}

		// Each JDBC parameter marker, as the query page counts them, is one parameter.
		for (int i = 0; i < handle.length(); i++) {
			// Every '?' counts, even one inside a quoted string, so "a=? and b='?'" gives two
			// parameters.
			if (handle.charAt(i) == '?')
				paramCount++;
		}

		int oldParamCount = paramQuery.getParameterCollection().getInputParameterCount();
		int oldCount = 0;

		if (paramEntries != null)
			oldCount = paramEntries.length;

		ColumnSpec[] entries = new ColumnSpec[paramCount];
		int oldCp = 0;

		String name = getString(534);
		// On the first visit, stored parameters are copied only when there are no more of them
		// than markers. With 2 stored and 3 markers, entries 0 and 1 are copied and entry 2 is
		// new. With 4 stored and 3 markers, all three entries are new. On later visits, the
		// earlier entries are kept under the same count rule.
		if (paramEntries == null) {
			if (oldParamCount <= paramCount) {
				/*
				 * Copy over those already existing, up to the beginning of the added new ones.
				 */
				for (int i = 0; i < oldParamCount; i++) {
					DatabaseQueryParameter dp = paramQuery.getParameterCollection().getParameter(i);
					/*
					 * A stored parameter name may be null or empty; fall back to a generated name.
					 */
					Object objName = null;
					// A null name and an empty name both get the base name plus the 1-based
					// position, the same form used for new entries.
					if (dp.getName() == null) {
						objName = new StringBuffer(String.valueOf(name)).append(i + 1).toString();
					} else if (dp.getName().length() == 0) {
						objName = new StringBuffer(String.valueOf(name)).append(i + 1).toString();
					} else {
						objName = dp.getName();
					}
					entries[oldCp] = new ColumnSpec(0, (String) objName, dp.getType(), dp.getValue());
					oldCp++;
				}
			}
		} else {
			if (oldCount <= paramCount) {
				int i;
				for (i = 0; i < oldCount; i++) {
					entries[i] = paramEntries[i];
					oldCp++;
				}
			}
		}
	
		// New entries get the base name plus their 1-based position, so the third entry is named
		// with the base name followed by 3.
		for (int i = oldCp; i < entries.length; i++) {
			entries[i] = new ColumnSpec(i, new StringBuffer(String.valueOf(name)).append(i + 1).toString());
		}
		paramEntries = entries;

		paramTable.clearItems();
		for (int i = 0; i < entries.length; i++) {
			paramTable.addItem(paramEntries[i].getName());
		}
		if (paramTable.getItemCount() > 0) {
			paramTable.setSelectedIndex(0);
		}
		updateEnablement();
	}

	/*
	 * Given a string from the query property, determine if it is the name of a parameter defined name in the spreadsheet.
	 */
	private boolean isDefinedName(String inName)  {
		// This checks only that the name is a parameter name, not that it is shown in dialogs; any
		// F1Exception reports false.
		boolean ret = false;
		try {
			int count = context.getBook2().getDefinedNameCount();
			for (int i = 1; i <= count; i++) {
				if (context.getBook2().isParameter(i) && inName.equals(context.getBook2().getDefinedName(i))) {
					ret = true;
					break;
				}
			}
		} catch (F1Exception ex) {
			ret = false;
		}
		return ret;
	}

	public boolean previous() throws Throwable {
		// The open row is committed before deleteQuery runs. Wizard types 3 and 4 then clear the
		// second navigation flag, and every type goes to position 6.
		commitRow(selectedRow);
		if (!deleteQuery())
			return false;

		if (context.getWizardType() == 3 || context.getWizardType() == 4) {
			context.getCurrentSource().setNavigation(true, false, true, false);
		} else {
			context.getCurrentSource().setNavigation(true, true, true, false);
		}
		context.getCurrentSource().setPosition(6);
		return true;
	}

	public boolean next() throws Throwable {

		boolean handlerDefined = false;

		if (!applyChanges())
			return false;

		// have to figure out if the data handler is defined.

		int type = dataSource.getJdbcSource().getDataHandlerType();
		// Handler types 2 and 4 lead to position 1, and anything else leads to position 8; the
		// navigation flags are the same in both cases.
		if (type == 2 || type == 4) {
			handlerDefined = true;
		}

		if (handlerDefined) {
			dataSource.setNavigation(true, true, true, true);
			dataSource.setPosition(1);
		} else {
			dataSource.setNavigation(true, true, true, true);
			dataSource.setPosition(8);
		}
		return true;
	}

	private void selectRadioForType(final int type) {
		// This is the reverse of saveRowType: a saved 2 shows the number radio, and so do the
		// other listed codes. -7, 91, 92 and 93 show their own radios, and any other value,
		// including -1, shows the default radio.
		switch (type) {
			case -7:
				errorRadio.setSelected(true);
				break;
			case -6:
			case -5:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				numberRadio.setSelected(true);
				break;
			case 91:
				rangeRadio.setSelected(true);
				break;
			case 92:
				formulaRadio.setSelected(true);
				break;
			case 93:
				nameRadio.setSelected(true);
				break;
			default:
				defaultRadio.setSelected(true);
		}
	}

	private void updateEnablement() {
		boolean radiosEnabled = true;
		boolean defaultRadioEnabled = true;
		/*
		 * A defined name disables all type radios; a literal forces the default type.
		 */
		if (definedNameRadio.isSelected()) {
			radiosEnabled = false;
			defaultRadioEnabled = false;
		} else if (literalRadio.isSelected()) {
			defaultRadio.setSelected(true);
			radiosEnabled = false;
		}
		defaultRadio.setEnabled(defaultRadioEnabled);
		numberRadio.setEnabled(radiosEnabled);
		errorRadio.setEnabled(radiosEnabled);
		rangeRadio.setEnabled(radiosEnabled);
		formulaRadio.setEnabled(radiosEnabled);
		nameRadio.setEnabled(radiosEnabled);
	}

	private void saveRowType(final int ind)  {
		if (ind == -1)
			return;
		int type = -1;

		/*
		 * With the default radio selected the type stays -1.
		 */
		if (numberRadio.isSelected()) {
			type = 2;
		} else if (errorRadio.isSelected()) {
			type = -7;
		} else if (rangeRadio.isSelected()) {
			type = 91;
		} else if (formulaRadio.isSelected()) {
			type = 92;
		} else if (nameRadio.isSelected()) {
			type = 93;
		}

		// The format is set before buildValueString runs so that the override to 93 for a defined
		// name is not overwritten.
		paramEntries[ind].setFormat(type);
		paramEntries[ind].setLabel(buildValueString(paramEntries[ind]));
	}

	/*
	 * Set the dialog's fields from a stored parameter value.
	 */
	private void showValue(String valueOpt) {
		String value;

		/*
		 * An empty value is shown as an empty literal. Literal strings are surrounded by double
		 * quotes, so a value without them is not a literal string.
		 */
		if (valueOpt == null || valueOpt.equals("")) {
			// A missing or empty value is shown as an empty literal rather than as an empty cell
			// reference.
			value = "\"\""; //$NON-NLS-1$
		} else
			value = valueOpt;

		// Only a value that begins and ends with a double quote is a literal, so "abc" fills the
		// literal field with abc. Other text is either a parameter defined name or is shown as a
		// cell reference.
		if (value.charAt(0) == '"' && value.endsWith("\"")) {
			// a literal, use a string and strip quotes
			literalField.setEnabled(true);
			nameCombo.setEnabled(false);
			cellRefField.setEnabled(false);
			literalRadio.setSelected(true);
			literalField.setText(value.substring(1, value.length() - 1));
			cellRefField.setText(""); //$NON-NLS-1$
			nameCombo.getEditor().setItem(""); //$NON-NLS-1$
		} else {
			literalField.setEnabled(false);
			literalField.setText(""); //$NON-NLS-1$
			if (isDefinedName(value)) {
				nameCombo.setEnabled(false);
				nameCombo.setEnabled(true);
				cellRefField.setEnabled(false);
				cellRefRadio.setSelected(false);
				cellRefField.setText(""); //$NON-NLS-1$
				nameCombo.setSelectedItem(value);
				definedNameRadio.setSelected(true);
			} else {
				nameCombo.setEnabled(false);
				cellRefField.setEnabled(true);
				cellRefRadio.setSelected(true);
				cellRefField.setText(value);
				nameCombo.getEditor().setItem(""); //$NON-NLS-1$
			}
		}
	}

	/*
	 * Stores the given row; on failure reports the error and returns false.
	 */
	private boolean commitRow(int ind)  {
		try {
			saveRowType(ind);		
			return true;
		} catch (Throwable ex) {
			// Any Throwable from saving is reported, and focus moves to the field the user most
			// likely needs to correct.
			showError(ex);
			if (literalRadio.isSelected()) {
				literalField.requestFocus();
			} else
				cellRefField.requestFocus();
		}
		return false;
	}

	public void valueChanged(ListSelectionEvent evt) {
		if (evt.getSource() == paramTable.getList()) {
			int newInd = paramTable.getSelectedIndex();
			// If the commit fails, the list goes back to the old row. Any event raised by that
			// revert finds selectedRow unchanged and does nothing.
			if (selectedRow != newInd) {
				if (commitRow(selectedRow)) {
					selectedRow = newInd;
					showValue(paramEntries[newInd].getValue());
					selectRadioForType(paramEntries[newInd].getType());
				} else { // revert if current changes are invalid
					paramTable.setSelectedIndex(selectedRow);
				}
				updateEnablement();
			}
		}
	}
}
