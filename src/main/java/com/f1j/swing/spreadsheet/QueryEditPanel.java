/*
 * A wizard page where the user names a database query, types its SQL text and chooses how its
 * results are handled, while the wizard's Accept and Complete buttons follow whether the text
 * contains a '?' parameter marker. initFromSource fills the name, text, handler combo and schema
 * flag from the current DataLinkController, or makes up an unused name when no query exists yet,
 * and then has every table tab load its tables. Key, document and combo events each run the same
 * '?' check and update the buttons through context. next calls applyChanges, which creates or
 * renames the query and writes the text, schema version, handler type and refresh flags back into
 * sourceState. It then picks the next wizard position from those flags, while previous calls
 * deleteQuery and steps back to position 5.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQuery;
import com.f1j.swing.tools.ComponentFactory;
import com.f1j.swing.tools.RulerScrollPane;
import com.f1j.swing.tools.WizardModel;
import com.zenvarix.util.LocalizedText2;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class QueryEditPanel extends DataSourceDialogBase implements KeyListener, DocumentListener, ChangeListener {
	
	private JTabbedPane tabs;
	private JComboBox handlerTypeCombo;
	private JTextField nameField;
	private RulerScrollPane queryText;
	/**
	 * Set by the schema option dialog and by initFromSource, which sets it only when the stored
	 * "SchemaVersion" option is exactly "900"; applyChanges writes "900" when true and "901"
	 * otherwise.
	 */
	private boolean useSchema900;

	private JButton schemaButton;
	
	/**
	 * Only the length of this array is used, to give the handler combo three choices; the
	 * index-to-type mapping is coded in applyChanges and initFromSource.
	 */
	private static final int[] HANDLER_TYPES = {
		0,
		2,
		3
	};
	
	public QueryEditPanel(DataQueryWizard parent) {
			super(parent, 523);
	}

	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		if (src == handlerTypeCombo) {
			// In wizard type 3, Complete is enabled for any combo index other than 0 or 2; for
			// those two it is enabled only when the text holds a '?'.
			if (context.getWizardType() == 3) {
				if (handlerTypeCombo.getSelectedIndex() != 0 && handlerTypeCombo.getSelectedIndex() != 2) {
					context.setCompleteEnabled(true);
				} else {
					if (queryText.getText().indexOf('?') < 0) {
						context.setCompleteEnabled(false);
					} else {
						context.setCompleteEnabled(true);
					}
				}
			}
		} else if (src == schemaButton) {
			BooleanOptionDialog dlg = new BooleanOptionDialog(this, context.getBook2());
			// The dialog works on a copy of the flag, and the flag is read back only after show()
			// returns.
			dlg.checked = useSchema900;
			dlg.show();
			useSchema900 = dlg.checked;
		} else {
			super.actionPerformed(evt);
		}
	}

	protected boolean applyChanges() throws Throwable {
		String queryStr = queryText.getText();

		// With no query yet, a new one is made by the collection's factory under the typed name;
		// an existing query is renamed only when the name differs.
		if (sourceState.getDataQuery() == null) {
			DataQuery query = sourceState.getQueryCollection().factory(nameField.getText());
			sourceState.setDataQuery(query);
		} else {
			if (context.getWizardType() == 3) {
				sourceState.captureQueryState();
			}
			if (!sourceState.getDataQuery().getName().equals(nameField.getText()))
				sourceState.getDataQuery().setName(nameField.getText());
		}
		// Save the query
		DatabaseQuery dbQuery;

		// The cast expects a DatabaseQuery; any other query type throws ClassCastException out of
		// applyChanges, and therefore out of next.
		dbQuery = ((DatabaseQuery) sourceState.getDataQuery());
		dbQuery.setQuery(queryStr, false);
		sourceState.getDataQuery().setIntermediateXmlOption("SchemaVersion", useSchema900 ? "900" : "901");
		sourceState.getDataQuery().setEnableRefreshOnFileOpen(sourceState.isRefreshOnFileOpen());
		// A '?' anywhere in the text, even inside a quoted string, counts as a parameter, and
		// next() then routes to position 7.
		if (queryStr.indexOf('?') > -1) {
			sourceState.setRefreshPending(true);
		} else {
			sourceState.setRefreshPending(false);
			/*
			 * If there are no parameters, remove any parameters which may still exist.
			 */
			int count = dbQuery.getParameterCollection().getInputParameterCount();
			for (int i = 0; i < count; i++) {
				dbQuery.getParameterCollection().removeParameter(i);
			}
		}

		// Index 1 keeps an existing type 4 and otherwise sets type 2, and it turns auto refresh
		// on. Index 2 stores type 3. Any other index stores type 0. Both of those turn auto
		// refresh off.
		if (handlerTypeCombo.getSelectedIndex() == 1) {
			int type = sourceState.getDataQuery().getDataHandlerType();
			if (type != 2 && type != 4) {
				sourceState.getDataQuery().setDataHandlerType(2);
			}
			sourceState.setAutoRefresh(true);
		} else if (handlerTypeCombo.getSelectedIndex() == 2) {
			sourceState.setAutoRefresh(false);
			sourceState.getDataQuery().setDataHandlerType(3);
		} else {
			sourceState.setAutoRefresh(false);
			sourceState.getDataQuery().setDataHandlerType(0);
		}
		return true;
	}

	protected void createControls() {
		super.createControls();
		queryText = createTextArea(288);
		queryText.addKeyListener(this);

		getControl(220); // the table tabs, made by createComponent
		// tabs is assigned inside createComponent when the control with id 220 is built, so this
		// line must follow the getControl(220) call above.
		context.setTabbedPane(tabs);

		handlerTypeCombo = getComboBox(395);
		ComponentFactory.offerChoices(handlerTypeCombo, HANDLER_TYPES.length);
		nameField = createTextField(422);
		schemaButton = createButton(268);
	}

	protected void initFromSource(WizardModel source) throws Throwable {
		DataLinkController leaf = (DataLinkController) source;
		sourceState = leaf;

		// The loop tries the localized base name with suffixes _1, _2 and so on until find returns
		// null; if _1 and _2 are taken, the field gets the _3 name.
		if (sourceState.getDataQuery() == null) {
			int i = 1;
			String name;
			do {
				name = new StringBuffer(String.valueOf(getString(524))).append("_").append(String.valueOf(i++)).toString();
			} while (sourceState.getQueryCollection().find(name) != null);
			nameField.setText(name);
			if (queryText.getText() == null)
				queryText.setText(""); //$NON-NLS-1$
		} else {
			useSchema900 = sourceState.getDataQuery().getIntermediateXmlOption("SchemaVersion").equals("900");

			if (((DatabaseQuery) sourceState.getDataQuery()).getQuery() != null) {
				queryText.setText(((DatabaseQuery) sourceState.getDataQuery()).getQuery());

				/*
				 * If the query contains a '?' parameter marker, disable accepting.
				 */
				if (queryText.getText().indexOf('?') > -1) {
					// A stored query with a marker starts with Accept disabled, and in wizard type
					// 3 also with Complete enabled, matching the rule in updateButtonStates.
					if (context.getWizardType() == 3) {
						context.setCompleteEnabled(true);
					}
					context.setAcceptEnabled(false);
				}
			} else {
				if (queryText.getText() == null) {
					queryText.setText(""); //$NON-NLS-1$
				}			
			}

			// This is the reverse of the mapping in applyChanges: types 2 and 4 select index 1,
			// type 3 selects index 2, and anything else selects index 0.
			int type = sourceState.getDataQuery().getDataHandlerType();
			if (type == 2 || type == 4) {
				handlerTypeCombo.setSelectedIndex(1);
			} else if (type == 3) {
				handlerTypeCombo.setSelectedIndex(2);
			} else
				handlerTypeCombo.setSelectedIndex(0);

			nameField.setText(sourceState.getDataQuery().getName());
		}

		// Each tab is cast to JdbcTableDialog, which holds for the five pages that createComponent
		// adds.
		for (int i = 0; i < tabs.getTabCount(); i++) {
			((JdbcTableDialog) tabs.getComponentAt(i)).loadTables();
		}
	}

	public void insertUpdate(DocumentEvent e) {
		updateButtonStates();
	}

	/**
	 * The table tabs change: each tab's tables were listed when the page started.
	 */
	public void stateChanged(ChangeEvent e) {
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) { 
	}

	/**
	 * A Backspace typed with the caret just after the only '?' counts as removing it. For example,
	 * with the text "a=?" the marker is at 2, and with the caret at 3 Accept is enabled again. Any
	 * other key while a marker exists keeps Accept off. Without a marker, typing '?' turns Accept
	 * off and any other key turns it on. In wizard type 3 Complete moves the opposite way, but it
	 * is switched off only when combo index 0 is selected.
	 */
	public void keyTyped(KeyEvent e) {
		int loc;

		if ((queryText.getText().indexOf('?')) > -1) {
			if (e.getKeyChar() == KeyEvent.VK_BACK_SPACE) {
				if (((loc = queryText.getText().indexOf('?')) > -1) && queryText.getText().indexOf('?', loc + 1) == -1) {
					if (loc + 1 == queryText.getCaretPosition()) {
						if (context.getWizardType() == 3) {
							if (handlerTypeCombo.getSelectedIndex() == 0) {
								context.setCompleteEnabled(false);
							}
						}
						context.setAcceptEnabled(true);
					}
				}
			} else {
				if (context.getWizardType() == 3) {
					context.setCompleteEnabled(true);
				}
				context.setAcceptEnabled(false);
			}
		} else {
			if (e.getKeyChar() == '?') {
				if (context.getWizardType() == 3) {
					context.setCompleteEnabled(true);
				}
				context.setAcceptEnabled(false);
			} else {
				if (context.getWizardType() == 3 && handlerTypeCombo.getSelectedIndex() == 0) {
					context.setCompleteEnabled(false);
				}
				context.setAcceptEnabled(true);		
			}
		}

	}

	/**
	 * This applies the '?' rule to the whole current text, so it stays correct after pastes or
	 * deletions that keyTyped cannot follow.
	 */
	public void updateButtonStates() {
		if ((queryText.getText().indexOf('?')) == -1) {
			if (context.getWizardType() == 3 && handlerTypeCombo.getSelectedIndex() == 0) {
				context.setCompleteEnabled(false);
			}
			context.setAcceptEnabled(true);
		} else {
			if (context.getWizardType() == 3) {
				context.setCompleteEnabled(true);
			}
			context.setAcceptEnabled(false);
		}
	}

	/**
	 * For id 220 this builds five JdbcTableDialog pages with label ids 590 to 594 and indexes 0 to
	 * 4. Each tab has a null title and takes its tooltip from its page.
	 */
	public JComponent createComponent(LocalizedText2 label) {	
		if (label.id == 220) {
			tabs = new JTabbedPane();
			JdbcTableDialog tableDlg = new JdbcTableDialog(context, 590, 0);
			tabs.addTab(null, null, tableDlg, tableDlg.getTipText());
			tableDlg = new JdbcTableDialog(context, 591, 1);
			tabs.addTab(null, null, tableDlg, tableDlg.getTipText());
			tableDlg = new JdbcTableDialog(context, 592, 2);
			tabs.addTab(null, null, tableDlg, tableDlg.getTipText());
			tableDlg = new JdbcTableDialog(context, 593, 3);
			tabs.addTab(null, null, tableDlg, tableDlg.getTipText());
			tableDlg = new JdbcTableDialog(context, 594, 4);
			tabs.addTab(null, null, tableDlg, tableDlg.getTipText());
			return (this.tabs = tabs);

		} else
			return super.createComponent(label);
	}

	public boolean previous() throws Throwable {
		if (!deleteQuery())
			return false;

		sourceState.setNavigation(true, false, true, false);
		sourceState.setPosition(5);
		return true;
	}

	/**
	 * applyChanges runs first so that the refresh flags reflect the current text and combo. A
	 * pending refresh goes to position 7, and in wizard type 3 its third navigation flag is false.
	 * Auto refresh goes to position 1. Otherwise the page goes to position 8.
	 */
	public boolean next() throws Throwable {
		if (!applyChanges())
			return false;

		/*
		 * Pick the next wizard step depending on whether parameters or auto refresh are pending.
		 */

		if (sourceState.isRefreshPending()) {
			if (context.getWizardType() == 3) {
				sourceState.setNavigation(true, true, false, true);
			} else {
				sourceState.setNavigation(true, true, true, true);
			}
			sourceState.setPosition(7);
		} else if (sourceState.isAutoRefresh()) {
			sourceState.setNavigation(true, true, true, false);
			sourceState.setPosition(1);
		} else {
			sourceState.setNavigation(true, true, true, true);
			sourceState.setPosition(8);
		}
		return true;
	}

	public void removeUpdate(DocumentEvent e) {
		updateButtonStates();
	}
}
