package com.f1j.swing.spreadsheet;

import com.f1j.data.DataRange;
import com.f1j.data.XSLTDocument;
import com.f1j.swing.tools.ComponentFactory;
import com.f1j.swing.tools.WizardModel;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * The range options page of the data query wizard: whether the range shows field names and row
 * numbers, fits its column widths and fills down the formulas beside it, how new rows are inserted
 * and how cells are formatted, with the path of the XSLT style sheet of the XSLT mode. Going on
 * binds the range to the query and refreshes it.
 */
public class DataRangeOptionsDialog extends DataSourceDialogBase
{
	// No caller names the page's form or controls; these ids name them.
	private static final int FIELD_NAMES_BOX = 1;
	private static final int ROW_NUMBERS_BOX = 2;
	private static final int ADJUST_WIDTH_BOX = 3;
	private static final int FILL_DOWN_BOX = 4;
	private static final int INSERT_MODE_COMBO = 5;
	private static final int FORMATTING_COMBO = 6;
	private static final int XSLT_PATH_FIELD = 7;

	private JCheckBox fieldNamesBox;
	private JCheckBox rowNumbersBox;
	private JCheckBox adjustWidthBox;
	private JCheckBox fillDownBox;
	private JComboBox insertModeCombo;
	private JComboBox formattingCombo;
	private JTextField xsltPathField;

	public DataRangeOptionsDialog(DataQueryWizard wizard) {
		super(wizard, 0);
	}

	protected JComponent getFocusComponent() {
		return fieldNamesBox;
	}

	protected void createControls() {
		super.createControls();
		fieldNamesBox = getCheckBox(FIELD_NAMES_BOX);
		rowNumbersBox = getCheckBox(ROW_NUMBERS_BOX);
		adjustWidthBox = getCheckBox(ADJUST_WIDTH_BOX);
		fillDownBox = getCheckBox(FILL_DOWN_BOX);
		insertModeCombo = getComboBox(INSERT_MODE_COMBO);
		formattingCombo = getComboBox(FORMATTING_COMBO);
		xsltPathField = createTextField(XSLT_PATH_FIELD);
		// the lists are hidden: their choices are offered by index, each the mode of that number
		ComponentFactory.offerChoices(insertModeCombo, DataRange.eOverwriteClearCells + 1);
		ComponentFactory.offerChoices(formattingCombo, DataRange.eCellFormatting_Manual + 1);
	}

	protected void initFromSource(WizardModel source) throws Throwable {
		super.sourceState = (DataLinkController)source;
		DataRange range = super.sourceState.getDataRange();
		// Without a range, the controls keep what they showed before.
		if(range == null)
			return;
		fieldNamesBox.setSelected(range.isIncludeFieldNames());
		rowNumbersBox.setSelected(range.isIncludeRowNumbers());
		adjustWidthBox.setSelected(range.isAdjustColWidth());
		fillDownBox.setSelected(range.isFillDownFormulasAdjacentToRange());
		// A mode beyond the offered choices leaves the selection as it was, since
		// JComboBox.setSelectedIndex rejects an index past the last item.
		if(range.getInsertMode() < insertModeCombo.getItemCount())
			insertModeCombo.setSelectedIndex(range.getInsertMode());
		if(range.getCellFormattingMode() < formattingCombo.getItemCount())
			formattingCombo.setSelectedIndex(range.getCellFormattingMode());
		XSLTDocument xslt = range.getXSLTDocument();
		// Only a style sheet taken from a path has a path to show; any other kind shows an empty
		// field.
		xsltPathField.setText(xslt.getSourceType() == XSLTDocument.kPath ? xslt.getDocumentPath() : "");
	}

	/**
	 * Writes the options to the range, binds it to the query and refreshes the source.
	 */
	public boolean next() throws Throwable {
		DataRange range = super.sourceState.getDataRange();
		// Without a range, the wizard does not go on.
		if(range == null)
			return false;
		range.setIncludeFieldNames(fieldNamesBox.isSelected());
		range.setIncludeRowNumbers(rowNumbersBox.isSelected());
		range.setAdjustColWidth(adjustWidthBox.isSelected());
		range.setFillDownFormulasAdjacentToRange(fillDownBox.isSelected());
		// An index of -1 means nothing is selected, and the range keeps its mode.
		if(insertModeCombo.getSelectedIndex() >= 0)
			range.setInsertMode((short)insertModeCombo.getSelectedIndex());
		if(formattingCombo.getSelectedIndex() >= 0)
			range.setCellFormattingMode((short)formattingCombo.getSelectedIndex());
		// This runs after the mode is written above, so choosing XSLT on this visit also stores
		// the path. In other modes the field is ignored.
		if(range.getCellFormattingMode() == DataRange.eCellFormatting_XSLT)
			range.getXSLTDocument().setDocumentPath(xsltPathField.getText());
		// When there is a query, it binds the range; otherwise the range is bound to the source
		// directly.
		if(super.sourceState.getEffectiveQuery() != null)
			range.getSheet().getDataRangeCollection().setDataQuery(range, super.sourceState.getEffectiveQuery());
		else
			range.getSheet().getDataRangeCollection().setDataSource(range, super.sourceState.getSource());
		// The refresh comes after binding, so the range is filled from what it was just bound to.
		super.context.getBook2().getDataSourceCollection().refresh(super.sourceState.getSource());
		return true;
	}
}
