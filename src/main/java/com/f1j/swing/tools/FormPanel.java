/*
 * A dialog base whose controls come from a ComponentFactory keyed by form and base ids. On its
 * first show it runs initialize and then onInitialized; confirm then runs onBeforeApply, onApply
 * and dispose, and routes any failure to handleError, which shows a message box and moves the
 * focus. Commands made while applying are fired to a ListenerList, which gets the undoable edit
 * listener found for the anchor when the window opens and loses it when the window closes. Every
 * message box beeps and is wrapped in unwindLock2/rewindLock.
 */
package com.f1j.swing.tools;

import com.grid.mvc.Adapter;
import com.grid.mvc.Command;
import com.grid.mvc.CommandListener;
import com.grid.mvc.ListenerList;
import com.f1j.paint.Palette;
import com.f1j.stdgui.Resources;
import com.f1j.swing.ComponentLayout;
import com.f1j.swing.Dialog;
import com.f1j.swing.EnterButton;
import com.f1j.swing.OptionPane;
import com.f1j.swing.Panel;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.LocalizedText2;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.EventListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class FormPanel extends Dialog implements DialogHost {
	private ListenerList listenerList;
	public ComponentFactory factory;
	/**
	 * Guards the one-time initialize and onInitialized pass run from prepareAndShow.
	 */
	private boolean initialized = false;
	/**
	 * Read by chooseFile only when the caller passes an empty path.
	 */
	private String lastDirectory;
	/**
	 * Created on the first chooseFile call, and the filters are added only then, so filter arrays
	 * passed on later calls are never added.
	 */
	private FileChooser fileChooser;

	protected FormPanel(Component parent, Adapter aModel, Resources aResources, boolean isModal, int formId, int baseId) {
		this(parent, aModel, null, aResources, isModal, formId, baseId);
	}
	
	protected FormPanel(Component parent, Adapter aModel, Group anInsets, Resources aResources, boolean isModal, int formId, int baseId) {
		super(parent, aModel, anInsets, aResources, "", isModal);

		factory = new ComponentFactory(this, formId, baseId);
		listenerList = new ListenerList();
	}

	public Resources getResources() {
		return resources;
	}

	public void addListener(CommandListener l) {
		listenerList.addListener(l);
	}

	protected void finishShow() {
		onShowFinished();
	}

	protected void onInitialized() {
	}

	protected void beep2() {
		Toolkit.getDefaultToolkit().beep();
	}

	/**
	 * Returns the chosen file's path, or the given path unchanged when the user cancels. The
	 * filter argument indexes into filefilters, so it must be a valid index into the array passed
	 * on this call.
	 */
	public String chooseFile(String path, ExtensionFileFilter[] filefilters, int filter) {
		if (fileChooser==null) {
			fileChooser = new FileChooser(resources, null, false);
			for (int _i = 0; _i < filefilters.length; ++_i) {
				fileChooser.addFilter(filefilters[_i]);
			}
		}
		fileChooser.selectFileType(filefilters[filter].getFlags());
		// A non-empty path takes precedence over lastDirectory; when both are missing, the chooser
		// keeps the directory it last showed.
		if (path.length() > 0) {
			File f = new File(path);
			fileChooser.setCurrentDirectory(f);
			fileChooser.setSelectedFile(null);
		} else if (lastDirectory!=null) {
			File f = new File(lastDirectory); 
			fileChooser.setCurrentDirectory(f);
			fileChooser.setSelectedFile(null);
		}
		fileChooser.rescanCurrentDirectory();
		if (fileChooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION) {
			fileChooser.cancelSelection();
			path = fileChooser.getSelectedFile().getPath();
		}
		return path;
	}

	public ActionComboBox createIntField(int vCount, int command, int fd) {
		return new ActionComboBox(getAdapter(), vCount, command, fd);
	}

	public PatternPanel createPanel(int fmt) {
		return new PatternPanel(getAdapter(), fmt);
	}

	public PatternPanel createOptionalPanel(boolean required) {
		return required? new PatternPanel(getAdapter()): createPanel(65023);
	}

	public ActionButtonGroup createCellField(int cmd, int items, int tx, int ww) {
		return new ActionButtonGroup(getAdapter(), getString(cmd), items, getString(tx), ww);
	}

	public ActionButtonGroup wrapControl(Palette _c) {
		return new ActionButtonGroup(_c);
	}

	/**
	 * Returns null and builds no component.
	 */
	public JComponent createComponent(LocalizedText2 text) {
		return null;
	}

	protected NumberParseException createFocusError() {
		return createValidationError(getInitialFocus(), 33);
	}

	protected NumberParseException createValidationError(JComponent arg, int tk) {
		return new NumberParseException(arg, tk);
	}

	public ExtensionFileFilter createItem(String label, int context, short flags) {
		return new ExtensionFileFilter(label, getString(context), flags);
	}

	public ExtensionFileFilter createItem(String ex[], int context, short flags) {
		return new ExtensionFileFilter(ex, getString(context), flags);
	}

	public ActionSpinner createHeader(int command) {
		return new ActionSpinner(getAdapter(), command);
	}

	protected ListenerBinder createEmptyModel() {
		return new ListenerBinder();
	}

	public ComponentLayout createHelper() {
		return createEmptyModel();
	}

	public ActionToggle createSelector(int context, Object[] items) {
		return new ActionToggle(getAdapter(), context, items);
	}

	public ActionMenu createToolbar() {
		return new ActionMenu(getAdapter());
	}

	protected ActionSlider createGridSpec(int sb) {
		ActionSlider s = new ActionSlider();
		s.setRowCount(sb);
		return s;
	}

	protected void onShowFinished() {
	}

	/**
	 * Delivers the command to every registered listener rather than registering anything.
	 */
	protected void addInternalListener(Command i) {
		listenerList.fireEvent(i);
	}

	/**
	 * The content, header and footer accessors return the dialog's extra, cancel and OK buttons
	 * respectively.
	 */
	public JComponent getContentComponent() {
		return extraButton;
	}

	public JComponent getHeaderComponent() {
		return cancelButton;
	}

	protected TriStateCheckBox getControl(int code) {
		return factory.getCheckBox(code);
	}

	public Container getContentPane() {
		return super.getContentPane();
	}

	public String getLastDirectory() {
		return lastDirectory;
	}

	protected EnterButton getPanel(int code) {
		return factory.getEnterButton(code);
	}

	protected JCheckBox getCheckBox(int code) {
		return factory.getCheckBox(code);
	}

	protected JComboBox getComboBox(int code) {
		return factory.getComboBox(code);
	}

	protected JLabel createLabel(int code) {
		return factory.getLabel(code);
	}

	protected JRadioButton createRadioButton(int code) {
		return factory.getRadioButton(code);
	}

	protected javax.swing.JButton createButton(int code) {
		return factory.getButton(code);
	}

	protected JTextField createTextField(int code) {
		return factory.getTextField(code);
	}

	public EventListener getListener() {
		return this;
	}

	public JComponent getFooterComponent() {
		return okButton;
	}

	protected ListPane getSection(int code) {
		return factory.getListPane(code);
	}

	protected RulerScrollPane createTextArea(int code) {
		return factory.getRulerScrollPane(code);
	}

	/**
	 * A NumberParseException shows either its wrapped exception or the message for its id, then
	 * focuses the offending component and returns. An XmlParserException shows nothing and leaves
	 * the focus alone. An F1Exception with error code 76 gets the detailed box. Every other case
	 * ends with the focus on the initial focus component.
	 */
	protected void handleError(Throwable exception) {
		if (exception instanceof NumberParseException) {
			NumberParseException parse = (NumberParseException) exception;
			Throwable holder = parse.hasException()? parse.getException(): new Throwable(getString(parse.getMessageId()));
			showError(holder);
			parse.getComponent().requestFocus();
			return;
		} else if (exception instanceof XmlParserException) {
			return;
		} else if (exception instanceof F1Exception) {
			F1Exception xc = (F1Exception) exception;
			if (xc.getError()==76)
				showDetailedError(exception);
			else
				showError(exception);
		} else {
			showError(exception);
		}
		getInitialFocus().requestFocus();
	}

	protected void onPreShow() {
	}

	/**
	 * Overrides must call this so that the factory is initialized; the null check covers a dialog
	 * shown again after windowClosed has dropped its factory.
	 */
	protected void initialize() {
		initialized = true;
		if (factory!=null)
			factory.initialize();
	}

	public void updateTabTitles(JTabbedPane tabs) {
		for (int i = 0; i < tabs.getTabCount(); ++i) {
			// Every tab must be a DialogPanel or this cast throws; a page returning a null title
			// keeps its current title.
			DialogPanel child = (DialogPanel) tabs.getComponentAt(i);
			child.refresh();
			String title = child.getTabTitle();
			if (title!=null) tabs.setTitleAt(i, title);
		}
	}

	/**
	 * onPreShow and finishShow run only while the dialog is still hidden, so showing an already
	 * visible dialog does not repeat them.
	 */
	private void prepareAndShow() {
		if (!initialized) {
			initialized = true;
			initialize();
			onInitialized();
		}
		if (!isVisible()) {
			onPreShow();
			finishShow();
		}
	}

	/**
	 * If onBeforeApply or onApply throws, dispose is skipped, so the dialog stays open showing the
	 * error; the lock is released on every path.
	 */
	protected void confirm() {
		lock();
		try {
			onBeforeApply();
			onApply();
			dispose();
		} catch(Throwable e) {
			handleError(e);
		} finally {
			unlock();
		}
	}

	public void removeListener(CommandListener l) {
		listenerList.removeListener(l);
	}

	protected void onApply() throws Throwable {
	}

	/**
	 * The command that applies the dialog to its book or chart, passed to the listeners; null when
	 * the dialog applies its values itself.
	 */
	protected Command createCommand() throws F1Exception {
		return null;
	}

	/** What a dialog does after its pages have saved. */
	protected interface Step {
		void run() throws Throwable;
	}

	/**
	 * Saves each page and then does the step, with the dialog's command made before the pages change
	 * the book, so that it holds what undo puts back, and recorded after them. A page that refuses
	 * its values is shown, and what the pages wrote before it is put back.
	 */
	protected void savePages(java.util.List pages, JTabbedPane shown, Step then) throws Throwable {
		// Made before any page saves, so the command holds the state from before the changes.
		Command command = createCommand();
		try {
			for (int i = 0; i < pages.size(); i++) {
				DialogPanel page = (DialogPanel) pages.get(i);
				// Cleared first so that a refusal left over from an earlier attempt does not stop
				// this pass.
				page.invalid = null;
				page.saveValues();
				if (page.invalid != null) {
					shown.setSelectedComponent(page);
					throw page.invalid;
				}
			}
			then.run();
		} catch (Throwable e) {
			// Rollback sits in a try block so that run still happens if rollback throws; the
			// exception is then rethrown, so the command is not passed to the listeners.
			if (command != null) {
				try {
					command.rollback();
				} finally {
					command.run(); // released, not recorded
				}
			}
			throw e;
		}
		// Reached only when every page saved and the step finished without throwing.
		if (command != null) {
			addInternalListener(command);
		}
	}

	public void setLastDirectory(String s) {
		// A null argument throws a NullPointerException.
		lastDirectory = new String(s);
	}

	public void setTitle(String arg) {
		super.setTitle(arg);
	}

	/**
	 * The lock is held only while the dialog is being prepared; super.show runs after it has been
	 * released.
	 */
	public void show() {
		lock();
		try {
			prepareAndShow();
		} finally {
			unlock();
		}
		super.show();
	}

	protected int confirm(String message) {
		return showConfirm(message, JOptionPane.OK_CANCEL_OPTION);
	}

	protected int showConfirm(String message, int option) {
		int _$N = unwindLock2();
		int result = 0;
		try {
			beep2();
			result = OptionPane.showConfirmDialog(this, message, getApplicationName(), option, JOptionPane.QUESTION_MESSAGE);
		} finally {
			rewindLock(_$N);
		}
		return result;
	}

	protected void showError(Throwable xc) {
		String message = xc.getLocalizedMessage();
		int _$N = unwindLock2();
		try {
			beep2();
			// An empty or null message is replaced by the exception's toString in parentheses, for
			// example "( java.lang.NullPointerException )".
			if (message==null||message.length()==0)
				message = "( " + xc + " )";
			OptionPane.showConfirmDialog(this, message, getApplicationName(), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
		} finally {
			rewindLock(_$N);
		}
	}

	protected void showDetailedError(Throwable xc) {
		String _msg = xc.getLocalizedMessage();
		int _$N = unwindLock2();
		try {
			beep2();
			if (_msg==null||_msg.length()==0)
				_msg = "( " + xc + " )";
			StringBuffer rm = new StringBuffer(_msg);
			// Adds a blank line and then getMessage, which may repeat the localized text shown
			// above it.
			rm.append("\n\n");
			rm.append(xc.getMessage());
			OptionPane.showConfirmDialog(this, rm.toString(),
										  getApplicationName(),
										  JOptionPane.DEFAULT_OPTION,
										  JOptionPane.ERROR_MESSAGE
					);
		} finally {
			rewindLock(_$N);
		}
	}

	protected void showMessage(String message) {
		int _$N = unwindLock2();
		try {
			beep2();
			OptionPane.showConfirmDialog(this, message, getApplicationName(), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
			requestFocus();
		} finally {
			rewindLock(_$N);
		}
	}

	/**
	 * Any failure, including null or non-numeric text, becomes a NumberParseException with id 33
	 * tied to this field, which handleError then focuses. For example, "1e3" parses to 1000.0.
	 */
	protected double getDoubleValue(JTextField field) throws NumberParseException {
		double result = 0;
		try {
			result = Double.valueOf(field.getText()).doubleValue();
		} catch(Throwable ignored) { 
			throw new NumberParseException(field, 33);
		}
		return result;
	}

	protected int getIntValue(JTextField field) throws NumberParseException {
		int result = 0;
		// The narrowing cast truncates toward zero, so "2.9" gives 2 and "-2.9" gives -2.
		// Out-of-range values clamp to the int limits, and "NaN" gives 0.
		result = (int) getDoubleValue(field);
		return result;
	}

	/**
	 * Always throws, using message id 33.
	 */
	protected void requireValid(JComponent field) throws NumberParseException {
		throwValidation(field, 33);
	}

	protected void throwValidation(JComponent field, int txt) throws NumberParseException {
		throw createValidationError(field, txt);
	}

	protected void throwMessage(int hr) throws Exception {
		throw new Exception(getString(hr));
	}

	protected void onBeforeApply() throws Throwable {
	}

	/**
	 * Reports the listener list's hasActiveListener result; it does not inspect the controls.
	 */
	protected boolean hasChanges() {
		return listenerList.hasActiveListener();
	}

	/**
	 * After this, the factory-backed getters throw a NullPointerException, because factory is
	 * null.
	 */
	public void windowClosed(WindowEvent e) {
		removeListener(Panel.findUndoableEditListener(anchor));
		factory = null;
		super.windowClosed(e);
	}

	public void windowOpened(WindowEvent e) {
		super.windowOpened(e);
		addListener(Panel.findUndoableEditListener(anchor));
	}
}
