/*
 * Sets how delimited text splits into columns: delimiter checkboxes, an "other" delimiter field, a
 * consecutive-delimiters option and a text qualifier. Each change rebuilds the delimiter set and
 * re-runs a separate preview query into the source book. applyChanges writes the same settings to
 * the effective query's handler through the shared applyToHandler. initFromSource loads the
 * handler's settings with updating set, so control events during the load do nothing. It then
 * clears the flag and previews once.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.data.handler.DelimitedText;
import com.f1j.data.query.DataQuery;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.ComponentFactory;
import com.f1j.swing.tools.WizardModel;
import com.zenvarix.util.CharSet;
import com.zenvarix.util.LocalizedText2;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

class DelimitedTextPanel extends DataSourceDialogBase {
	
	private JCheckBox consecutiveDelimitersBox;
	private JComboBox qualifierCombo;
	private JCheckBox tabBox;
	private JCheckBox semicolonBox;
	private JCheckBox commaBox;
	private JCheckBox spaceBox;
	private JCheckBox otherDelimiterBox;
	private JTextField otherDelimiterText;
	
	/**
	 * Created from the handler only on the first initFromSource and kept after that, so later
	 * visits show the user's last choice.
	 */
	private CharSet delimiters;
	/**
	 * Made by loadPreview against the source book; refreshPreview writes the settings to this
	 * query only.
	 */
	private DataQuery previewQuery;
	private boolean updating = false;
	/**
	 * -1 until the first load reads it from the handler; after that it holds the combo's index.
	 */
	private int qualifierIndex = -1;

	public DelimitedTextPanel(DataQueryWizard wizard) {
		super(wizard, 507);
	}

	public void actionPerformed(ActionEvent e) {
		Object obj = e.getSource();
		if(obj == commaBox || obj == tabBox || obj == semicolonBox ||
			obj == spaceBox || obj == otherDelimiterBox ||
			obj == otherDelimiterText || obj == consecutiveDelimitersBox ||
			obj == qualifierCombo)
		{
			if (obj == qualifierCombo)
				qualifierIndex = qualifierCombo.getSelectedIndex();
			updateDelimiters();
			return;
		}
		super.actionPerformed(e);
	}

	protected boolean applyChanges() throws Throwable {
		updateDelimiters(); // the other delimiter as typed: its field sends no action
		applyToHandler((DelimitedText)super.sourceState.getEffectiveQuery().getDataHandler());
		return true;
	}

	public JComponent createComponent(LocalizedText2 key) {
		switch(key.id) {
		case 388 :
			JBook book = super.context.createBook();
			// The new book is stored on the current source as its source book, which serves as the
			// preview.
			super.context.getCurrentSource().setSourceBook(book);
			return book;
		}
		return super.createComponent(key);
	}

	/**
	 * The set is rebuilt from scratch each time, so unchecking a box drops its character. The
	 * other field's text is added as typed.
	 */
	private void updateDelimiters() {
		if(updating)
			return;
		delimiters.clear();
		if(commaBox.isSelected())
			delimiters.add(',');
		if(tabBox.isSelected())
			delimiters.add('\t');
		if(semicolonBox.isSelected())
			delimiters.add(';');
		if(spaceBox.isSelected())
			delimiters.add(' ');
		if(otherDelimiterBox.isSelected())
			delimiters.add(otherDelimiterText.getText());
		refreshPreview();
	}

	protected void createControls() {
		super.createControls();
		consecutiveDelimitersBox = getCheckBox(384);
		qualifierCombo = getComboBox(386);
		tabBox = getCheckBox(377);
		semicolonBox = getCheckBox(378);
		commaBox = getCheckBox(379);
		spaceBox = getCheckBox(380);
		otherDelimiterBox = getCheckBox(381);
		otherDelimiterText = createTextField(382);
		getControl(388); // the preview book, made by createComponent
		// applyToHandler reads the qualifier's index as 0, 1, or anything else.
		ComponentFactory.offerChoices(qualifierCombo, 3);
	}

	protected void initFromSource(WizardModel source)
			throws Throwable {
		super.sourceState = (DataLinkController)source;
		updating = true;
		super.context.configureBook(super.sourceState.getSourceBook());
		// The preview book shows no headings and takes no selection.
		super.sourceState.getSourceBook().setShowColHeading(false);
		super.sourceState.getSourceBook().setAllowSelections(false);
		DelimitedText textHandler = (DelimitedText)super.sourceState.getEffectiveQuery().getDataHandler();
		if(delimiters == null)
			delimiters = new CharSet(textHandler.getDelimiters());
		tabBox.setSelected(delimiters.contains('\t'));
		semicolonBox.setSelected(delimiters.contains(';'));
		commaBox.setSelected(delimiters.contains(','));
		spaceBox.setSelected(delimiters.contains(' '));
		consecutiveDelimitersBox.setSelected(textHandler.isTreatConsecutiveDelimitersAsOne());
		// whatever remains after removing the standard delimiters goes into the "other" field
		CharSet otherDelimiters = new CharSet(delimiters.toString());
		otherDelimiters.remove('\t');
		otherDelimiters.remove(';');
		otherDelimiters.remove(' ');
		otherDelimiters.remove(',');
		if(otherDelimiters.isEmpty()) {
			otherDelimiterBox.setSelected(false);
		} else {
			otherDelimiterText.setText(otherDelimiters.toString());
			otherDelimiterBox.setSelected(true);
		}
		if(qualifierIndex == -1) {
			char textQualifier = textHandler.getTextQualifier();
			// Maps the qualifier to a combo index: double quote 0, single quote 1, anything else
			// 2. This is the reverse of applyToHandler.
			qualifierIndex = textQualifier != '"' ? textQualifier != '\''?2:1:0;
		}
		qualifierCombo.setSelectedIndex(qualifierIndex);
		// Errors from the preview load are shown, not thrown, and finally always restores the
		// cursor.
		showWaitCursor();
		try
		{
			loadPreview();
		}
		catch(Throwable t)
		{
			showError(t);
		}
		finally
		{
			hideWaitCursor();
		}
		// updating is cleared first, since updateDelimiters returns at once while it is set. The
		// call gives one preview with the loaded settings.
		updating = false;
		updateDelimiters();
	}

	public boolean previous() throws Throwable {
		if(!cleanUp())
			return false;
		super.sourceState.setNavigation(true, true, true, true);
		super.sourceState.setPosition(1);
		return true;
	}

	public boolean next() throws Throwable {
		if(!applyChanges())
			return false;
		// Wizard types 7 and 3 get navigation with the third flag off. The result book then
		// attaches the source book, and the wizard moves to position 4.
		if(super.context.getWizardType() == 7 || super.context.getWizardType() == 3)
			super.sourceState.setNavigation(true, true, false, true);
		else
			super.sourceState.setNavigation(true, true, true, true);
		super.sourceState.getResultBook().attach(super.sourceState.getSourceBook());
		super.context.configureBook(super.sourceState.getResultBook());
		super.sourceState.setPosition(4);
		return true;
	}

	/**
	 * With a refresh pending, no preview query is made, and refreshPreview returns early as well.
	 */
	private void loadPreview() throws Throwable {
		if(super.sourceState.isRefreshPending())
			return;
		previewQuery = createQuery(super.sourceState, super.sourceState.getSourceBook(), 2);
		refreshPreview();
	}

	/**
	 * Writes the current settings to the preview handler, refreshes the source book, and trims its
	 * columns to the last used one.
	 */
	private void refreshPreview() {
		if(super.sourceState.isRefreshPending())
			return;
		try
		{
			applyToHandler((DelimitedText)previewQuery.getDataHandler());
			super.sourceState.getSourceBook().getDataSourceCollection().refresh();
			super.sourceState.getSourceBook().setMaxCol(super.sourceState.getSourceBook().getLastCol());
			return;
		}
		catch(Throwable t)
		{
			// Errors are shown rather than thrown, since this runs from control events.
			showError(t);
		}
	}

	protected boolean cleanUp() throws Throwable {
		super.sourceState.getSourceBook().initWorkbook();
		return true;
	}

	/**
	 * Shared by the preview and applyChanges, so both get identical settings. It also refreshes
	 * qualifierIndex from the combo.
	 */
	private void applyToHandler(DelimitedText handler) throws Throwable {
		handler.setTreatConsecutiveDelimitersAsOne(consecutiveDelimitersBox.isSelected());
		qualifierIndex = qualifierCombo.getSelectedIndex();
		// combo index: 0 = double quote, 1 = single quote, otherwise no qualifier
		char c = qualifierIndex != 0 ? qualifierIndex != 1 ? '\0' : '\'' : '"';
		handler.setTextQualifier(c);
		handler.setDelimiters(delimiters.toString());
	}

	/**
	 * Checks the other box and rebuilds the set, so the other field's text joins it. The other
	 * boxes stay as they are.
	 */
	protected void resetToDefaults() {
		otherDelimiterBox.setSelected(true);
		updateDelimiters();
	}
}
