/*
 * Lets the user name each column of the result book and choose its data format. initFromSource
 * must run first. It sets sourceState, refreshes and labels the book, and registers this page as
 * selection and document listener. After that, clicking a column makes it current and loads its
 * name and format into the controls. Typing writes the name to both the effective query's Text
 * handler and the column heading, and a radio choice writes a format to the selected columns.
 * applyChanges and cleanUp remove the selection listener when the page is left.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.Text;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.swing.JBook;
import com.f1j.swing.OptionPane;
import com.f1j.swing.SelectionChangedEvent;
import com.f1j.swing.SelectionChangedListener;
import com.f1j.swing.tools.WizardModel;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.LocalizedText2;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class ColumnNamePanel extends DataSourceDialogBase implements
		SelectionChangedListener, DocumentListener {
	
	private javax.swing.JTextField nameField;
	private javax.swing.JRadioButton generalRadio;
	private javax.swing.JRadioButton textRadio;
	private javax.swing.JRadioButton dateRadio;
	private javax.swing.JRadioButton skipRadio;
	/**
	 * Column whose name and format the controls edit. It starts at 0 and changes only in
	 * selectionChanged, and every name write and radio load reads it.
	 */
	private int columnIndex;

	public ColumnNamePanel(DataQueryWizard wizard) {
		super(wizard, 601);
	}

	/**
	 * Handles the name field's action and the four radios. A radio writes a format only when it
	 * became selected; any other case falls through to the base class.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == nameField) {
			try {
				((Text) super.sourceState.getEffectiveQuery().getDataHandler())
						.setColumnName(columnIndex, nameField.getText());
				super.sourceState.getResultBook().setColText(columnIndex,
						nameField.getText());
			} catch (Exception _ex) {
			}
			return;
		} else if (source == generalRadio) {
			if (generalRadio.isSelected()) {
				try {
					// 0 is the value the general radio writes, and selectFormatRadio maps 0 back
					// to it.
					setColumnFormat(0);
					return;
				} catch (Exception _ex) {
				}
				return;
			}
		} else if (source == dateRadio) {
			if (dateRadio.isSelected()) {
				try {
					// Date always writes kDateMDY, though selectFormatRadio shows any of six date
					// orders as this radio.
					setColumnFormat(Text.kDateMDY);
					return;
				} catch (Exception _ex) {
				}
				return;
			}
		} else if (source == textRadio) {
			if (textRadio.isSelected()) {
				try {
					setColumnFormat(Text.kText);
					return;
				} catch (Exception _ex) {
				}
				return;
			}
		} else if (source == skipRadio) {
			if (skipRadio.isSelected()) {
				try {
					// 9 is the value the skip radio writes, and selectFormatRadio maps 9 back to
					// it.
					setColumnFormat(9);
					return;
				} catch (Exception _ex) {
				}
				return;
			}
		}
		super.actionPerformed(e);
	}

	/**
	 * An empty name never counts as a duplicate. Example: headings "A" and "B", with column 1
	 * renamed "A", show the message and return false, which keeps the page open.
	 */
	protected boolean applyChanges() throws Throwable {
		if (nameField.getText().length() > 0
				&& isNameDuplicate(columnIndex, nameField.getText())) {
			OptionPane.showConfirmDialog(this,
					getString(602),
					super.context.getBook2().getApplicationName(), -1, 0);
			return false;
		} else {
			// The listener is removed only on success, so a blocked page keeps tracking column
			// clicks.
			super.sourceState.getResultBook().removeSelectionChangedListener(
					this);
			return true;
		}
	}

	public JComponent createComponent(LocalizedText2 key) {
		switch(key.id) {
		case 388 :
			// The new book is stored on the current source as its result book, and the other
			// methods reach it through sourceState.
			JBook book = super.context.createBook();
			super.context.getCurrentSource().setResultBook(book);
			return book;
		}
		return super.createComponent(key);
	}

	protected void createControls() {
		super.createControls();
		nameField = createTextField(613);
		generalRadio = createRadioButton(615);
		textRadio = createRadioButton(616);
		dateRadio = createRadioButton(64);
		skipRadio = createRadioButton(617);
		getControl(388); // the result book, made by createComponent
		// the page reads the radios as one choice, the column's format
		controls.groupRadioButtons(new int[] {615, 616, 64, 617});
	}

	protected void initFromSource(WizardModel source) throws Throwable {
		super.sourceState = (DataLinkController)source;
		JBook book = super.sourceState.getResultBook();
		book.setShowColHeading(true);
		book.setShowSelections((short)1);
		book.setShowVScrollBar((short)1);
		book.setShowHScrollBar((short)1);
		// When a refresh is pending, the data is left alone. Otherwise, setting the max column to
		// the last used one after the refresh trims the book to the data's width.
		if(!super.sourceState.isRefreshPending()) {
			book.getDataSourceCollection().refresh();
			book.setMaxCol(book.getLastCol());
		}
		try	{
			Text dataHandler = (Text)super.sourceState.getEffectiveQuery().getDataHandler();
			selectFormatRadio(dataHandler.getColumnDataFormat(columnIndex));
			// unnamed columns get a default heading followed by the column number
			for(int col = 0; col <= book.getLastCol(); col++)
				if(dataHandler.getColumnName(col).length() > 0)
					book.setColText(col, dataHandler.getColumnName(col));
				else
					book.setColText(col, (new StringBuffer(String.valueOf(getString(603)))).append(col).toString());

		} catch(F1Exception _ex) {
		}
		// Widths are fitted after the headings are written, so the new headings count.
		book.setColWidthAuto(0, 0, 0x3fffffff, book.getLastCol(), false);
		// Listeners are added last, so the setup above causes no name writes.
		book.addSelectionChangedListener(this);
		nameField.getDocument().addDocumentListener(this);
		nameField.requestFocus();
	}

	/**
	 * Each insertion writes the whole field text as the name and refits the column widths.
	 */
	public void insertUpdate(DocumentEvent e) {
		try {
			((Text)super.sourceState.getEffectiveQuery().getDataHandler())
					.setColumnName(columnIndex, nameField.getText());
			super.sourceState.getResultBook().setColText(columnIndex, nameField.getText());
			super.sourceState.getResultBook().setColWidthAuto(0, 0, 0x3fffffff,
					super.sourceState.getResultBook().getLastCol(), false);
		} catch(Exception _ex) {
		}
	}

	/**
	 * Exact, case-sensitive comparison against every heading except col's own. Headings that
	 * cannot be read are skipped.
	 */
	private boolean isNameDuplicate(int col, String name) {
		JBook book = super.sourceState.getResultBook();
		for(int i = 0; i <= book.getLastCol(); i++)
			try {
				if(i != col && book.getColText(i).equals(name))
					return true;
			} catch(Exception _ex) {
			}
		return false;
	}

	public boolean previous() throws Throwable {
		if(!cleanUp())
			return false;
		// Goes to position 2 when the handler is a DelimitedText, otherwise to position 3.
		super.sourceState.setNavigation(true, true, true, true);
		if((Text)super.sourceState.getEffectiveQuery().getDataHandler() instanceof DelimitedText)
			super.sourceState.setPosition(2);
		else
			super.sourceState.setPosition(3);
		return true;
	}

	public boolean next() throws Throwable {
		if(!applyChanges())
			return false;
		super.sourceState.setNavigation(true, true, true, true);
		super.sourceState.setPosition(8);
		return true;
	}

	/**
	 * Deletions write only while the field stays non-empty, so clearing it keeps the last
	 * non-empty name. Widths are not refitted here.
	 */
	public void removeUpdate(DocumentEvent e) {
		String name = nameField.getText();
		if(name != null && !name.equals("")) {
			try {
				((Text)super.sourceState.getEffectiveQuery().getDataHandler()).setColumnName(columnIndex, name);
				super.sourceState.getResultBook().setColText(columnIndex, name);
			} catch(Exception _ex) {}
		}
	}

	protected boolean cleanUp() throws Throwable {
		super.sourceState.getResultBook().removeSelectionChangedListener(this);
		return true;
	}

	/**
	 * Makes the clicked cell's column the current one and loads its name and format.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		JBook book = super.sourceState.getResultBook();
		int col = book.getActiveCol();
		try {
			book.setCol(col);
			book.setRow(-1);
			// Clicking the current column again stops here, so the fields are not reloaded and no
			// warning is shown.
			if(col == columnIndex)
				return;
			// The warning about the old name does not stop the switch; only applyChanges blocks on
			// a duplicate.
			if(nameField.getText().length() > 0 && isNameDuplicate(columnIndex, nameField.getText()))
				OptionPane.showConfirmDialog(this, getString(602), super.context.getBook2().getApplicationName(), -1, 0);
			columnIndex = col;
			nameField.setText(((Text)super.sourceState.getEffectiveQuery().getDataHandler()).getColumnName(columnIndex));
			nameField.requestFocus();
			selectFormatRadio(((Text)super.sourceState.getEffectiveQuery().getDataHandler()).getColumnDataFormat(columnIndex));
		} catch(F1Exception e) {}
	}

	/**
	 * Writes the format to every column covered by each selected area, not just columnIndex.
	 * Example: areas spanning columns 1–2 and column 4 write columns 1, 2 and 4.
	 */
	protected void setColumnFormat(int format)
			throws Exception {
		int areaCnt = super.sourceState.getResultBook().getSelectionCount();
		for(int areaIdx = 0; areaIdx < areaCnt; areaIdx++) {
			RangeRef curArea = super.sourceState.getResultBook().getSelection(areaIdx);
			for(int colIdx = curArea.getCol1(); colIdx <= curArea.getCol2(); colIdx++)
				((Text)super.sourceState.getEffectiveQuery().getDataHandler()).setColumnDataFormat(colIdx, format);

		}
	}

	/**
	 * A format that matches no case leaves the previously selected radio as it was.
	 */
	private void selectFormatRadio(int format)
	{
		switch(format)
		{
		case 0:
			generalRadio.setSelected(true);
			break;

		case Text.kText:
			textRadio.setSelected(true);
			break;

		case 9:
			skipRadio.setSelected(true);
			break;

		case Text.kDateMDY: case Text.kDateDMY: case Text.kDateYMD:
		case Text.kDateMYD: case Text.kDateDYM: case Text.kDateYDM:
			dateRadio.setSelected(true);
			break;
		}
	}
}
