/*
 * Gathers a JDBC connection: source name, driver, database, user name, password, and two option
 * flags. initFromSource fills the fields from the controller's JDBC source, or sets defaults when
 * there is none. applyChanges creates the source if needed, writes every field and flag to it and
 * to its queries, and reports a failed connection. next also records the driver and database in
 * the recent-database settings. cleanUp deletes the source, or, for wizard type 5, restores the
 * state applyChanges captured.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.data.DataSourceCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.swing.tools.ChangeNotifyingPasswordField;
import com.f1j.swing.tools.WizardModel;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.LocalizedText2;

import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class DataSourcePanel extends DataSourceDialogBase {

	private JComboBox driverCombo;
	private JComboBox databaseCombo;
	private JTextField userNameField;
	private JTextField passwordField;
	private JTextField sourceNameField;
	private JButton browseButton;
	/**
	 * [0] is refresh on file open, written to the controller and every query; [1] is source
	 * removal before save, written to the JDBC source. initFromSource sets it, so it must run
	 * before applyChanges.
	 */
	private boolean[] options;

	public DataSourcePanel(DataQueryWizard wizard) {
		super(wizard, 521);
	}

	public void actionPerformed(ActionEvent e) {
		Object obj = e.getSource();
		if(obj == browseButton) {
			CheckBoxPairDialog dialog = new CheckBoxPairDialog(super.context.getBook2(), options);
			dialog.setVisible(true);
			// The flag pair the dialog returns replaces options.
			options = dialog.activateBook();
			return;
		}
		if(obj == driverCombo) {
			// Choosing a driver reloads the database list for that driver.
			refreshDatabases();
			return;
		} else {
			super.actionPerformed(e);
			return;
		}
	}

	protected boolean applyChanges() throws Throwable {
		if(super.sourceState.getJdbcSource() == null) {
			DataSourceCollection sourceCollection = super.sourceState.getDataSourceCollection();
			// When no source exists yet, a new one is made from the typed name.
			super.sourceState.setSource(sourceCollection.factory(sourceNameField.getText(), 0));
		}
		if(super.context.getWizardType() == 5)
			super.sourceState.captureSourceState();
		super.sourceState.getJdbcSource().setName(sourceNameField.getText());
		// typed reads the editor text, so a value that is not in the list is kept.
		super.sourceState.getJdbcSource().setDatabase(typed(databaseCombo));
		super.sourceState.getJdbcSource().setDriverName(typed(driverCombo));
		super.sourceState.getJdbcSource().setUserName(userNameField.getText());
		super.sourceState.getJdbcSource().setPassword(passwordField.getText());
		super.sourceState.setRefreshOnFileOpen(options[0]);
		super.sourceState.getJdbcSource().setEnableSourceRemovalBeforeSave(options[1]);
		// The refresh flag is copied to every query; a null array means there are none.
		DataQuery queries[] = super.sourceState.getQueryCollection().get();
		if(queries != null) {
			for(int i = 0; i < queries.length; i++)
				queries[i].setEnableRefreshOnFileOpen(options[0]);
		}
		// a failed connection is reported on the name field but does not block the page
		try {
			// A null connection is handled like a thrown failure.
			if (super.sourceState.getJdbcSource().getConnection() == null) {
				throw new Throwable();
			}
		} catch(Throwable e) {
			showFieldError(sourceNameField, 452);
		}
		return true;
	}

	public JComponent createComponent(LocalizedText2 key) {
		switch(key.id) {
			case 8:
				// Key 8 builds the password field as a ChangeNotifyingPasswordField instead of the
				// base class's control.
				passwordField = new ChangeNotifyingPasswordField(10);
				return passwordField;
			default:
				break;
		}
		return super.createComponent(key);
	}

	protected JComponent getFocusComponent() {
		return sourceNameField;
	}

	protected void createControls() {
		super.createControls();
		sourceNameField = createTextField(391);
		driverCombo = getComboBox(418);
		databaseCombo = getComboBox(315);
		// the driver and database are typed, or chosen from the recent ones
		driverCombo.setEditable(true);
		databaseCombo.setEditable(true);
		userNameField = createTextField(421);
		createTextField(8); // the password field, made by createComponent
		browseButton = createButton(397);
	}

	protected void initFromSource(WizardModel source) throws Throwable {
		super.sourceState = (DataLinkController)source;
		RecentDatabases settings = DataPipesDialog.getSettings();
		String drivers[] = settings.getDrivers();
		// Recent drivers fill the list when the settings have any; the database list is filled by
		// refreshDatabases.
		if(drivers != null)
			driverCombo.setModel(new DefaultComboBoxModel<String>(drivers));
		if(super.sourceState.getJdbcSource() == null) {
			// With no source, refresh on open defaults to true and source removal to false.
			options = new boolean[2];
			options[0] = true;
			options[1] = false;
			driverCombo.setSelectedItem("");
		} else {
			sourceNameField.setText(super.sourceState.getJdbcSource().getName());
			driverCombo.setSelectedItem(super.sourceState.getJdbcSource().getDriverName());
			databaseCombo.setSelectedItem(super.sourceState.getJdbcSource().getDatabase());
			userNameField.setText(super.sourceState.getJdbcSource().getUserName());
			passwordField.setText(super.sourceState.getJdbcSource().getPassword());
			options = new boolean[2];
			// Refresh on open comes from the controller's own query. Otherwise it comes from the
			// first query in the collection, or is true when the collection returns null.
			if(super.sourceState.getDataQuery() == null) {
				DataQuery queries[] = super.sourceState.getQueryCollection().get();
				if(queries == null)
					options[0] = true;
				else
					options[0] = queries[0].isEnableRefreshOnFileOpen();
			} else {
				options[0] = super.sourceState.getDataQuery().isEnableRefreshOnFileOpen();
			}
			options[1] = super.sourceState.getSource().isEnableSourceRemovalBeforeSave();
		}
	}


	public boolean next() throws Throwable {
		if(!applyChanges())
			return false;
		// The recent settings get the driver and its database only after applyChanges succeeds.
		String driver = typed(driverCombo);
		RecentDatabases settings = DataPipesDialog.getSettings();
		settings.addDriver(driver);
		settings.addUrl(driver, typed(databaseCombo));
		super.sourceState.setNavigation(true, true, true, true);
		super.sourceState.setPosition(6);
		return true;
	}

	protected boolean cleanUp() throws Throwable {
		// Undoes applyChanges.
		if(super.sourceState.getJdbcSource() != null) {
			if(super.context.getWizardType() != 5) { // a source the page made
				super.context.getBook2().getBook().getDataSourceCollection().delete(super.sourceState.getJdbcSource());
				super.sourceState.setSource((Source)null);
			} else if(super.context.getWizardType() == 5)
				super.sourceState.restoreSource();
		}
		return true;
	}

	/**
	 * The text the combo shows: typed, or chosen from its list.
	 */
	private static String typed(JComboBox combo) {
		// The cast assumes the combo's editor holds a String.
		return (String)combo.getEditor().getItem();
	}

	/**
	 * Swaps the database list for the URLs stored for the selected driver. If the lookup fails or
	 * returns null, the list stays empty after removeAllItems.
	 */
	private void refreshDatabases() {
		RecentDatabases settings = DataPipesDialog.getSettings();
		String driver = (String)driverCombo.getSelectedItem();
		String locations[] = null;
		try {
			locations = settings.getUrls(driver);
		} catch(F1Exception e) {}
		// The selection is saved before removeAllItems and restored after, so changing the driver
		// keeps the database text.
		Object selectedItem = databaseCombo.getSelectedItem();
		databaseCombo.removeAllItems();
		if(locations != null)
			databaseCombo.setModel(new DefaultComboBoxModel<String>(locations));
		databaseCombo.setSelectedItem(selectedItem);
	}
}
