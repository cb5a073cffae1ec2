package com.grid.mvc;

import com.f1j.ui.TextAreaView;
import com.f1j.ui.TextControl;
import com.zenvarix.util.Obj;

/**
 * Routes input from a view's adapter to MouseAction handlers, and fires Commands to registered
 * listeners.
 */
public class Controller2 extends Obj {

	private ListenerList listeners;

	protected MouseAction currentMouser;

	protected MouseAction defaultMouser;

	public View view;

	Adapter adapter;

	/**
	 * An constructor method.
	 */
	public Controller2(View view) {
		this.view = view;
		// The adapter is read once here. A later change of the view's adapter is not seen.
		adapter = view.getAdapter();
		listeners = new ListenerList();
		// pickMouser returns to this mouser whenever no more specific action applies.
		defaultMouser = new MouseAction(this, (short) 0, false);
		currentMouser = defaultMouser;
	}

	/**
	 * Adds a listener to the listener list.
	 */
	public void addListener(CommandListener listener) {
		listeners.addListener(listener);
	}

	/**
	 * Fires a command to the listeners in the listener list.
	 */
	public void fireEvent(Command command) {
		listeners.fireEvent(command);
	}

	/**
	 * An event trigger method.
	 */
	public void focusGained(TextAreaView area) {
	}

	/**
	 * An event trigger method.
	 */
	public void focusLost(TextAreaView area) {
	}

	/**
	 * An accessor method.
	 */
	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Takes the view's lock.
	 */
	public void lock() {
		// Must be paired with unlock.
		view.getLock();
	}

	/**
	 * An accessor method.
	 */
	public MouseAction getCurrentMouser() {
		return currentMouser;
	}

	/**
	 * An accessor method.
	 */
	public ListenerList getListeners() {
		return listeners;
	}

	/**
	 * An accessor method.
	 */
	public View getView() {
		return view;
	}

	/**
	 * An accessor method.
	 */
	public final boolean isAltDown() {
		return adapter.isAltDown();
	}

	/**
	 * An accessor method.
	 */
	public final boolean isControlDown() {
		return adapter.isControlDown();
	}

	/**
	 * An accessor method.
	 */
	public final boolean isShiftDown() {
		return adapter.isShiftDown();
	}

	/**
	 * An event trigger method.
	 */
	public boolean keyPressed(TextAreaView component, int keyCode) {
		return false;
	}

	/**
	 * An event trigger method.
	 */
	public boolean keyReleased(TextAreaView component, int keyCode) {
		return false;
	}

	/**
	 * An event trigger method.
	 */
	public boolean keyTyped(TextAreaView component, char keyChar) {
		return false;
	}

	/**
	 * An event trigger method.
	 */
	public boolean mouseUp(TextAreaView component, final int x, final int y) {
		return true;
	}

	/**
	 * An event trigger method.
	 */
	public boolean mouseDown(TextAreaView component, final int x, final int y) {
		return true;
	}

	/**
	 * An event trigger method.
	 */
	public boolean mouseMoved(TextAreaView component, final int x, final int y) {
		// Mouse moves also drive the view's tool tips.
		view.checkToolTips();
		return true;
	}

	/**
	 * An event trigger method.
	 */
	public boolean mouseDrag(TextAreaView component, final int x, final int y) {
		return true;
	}

	/**
	 * Makes the default mouser the current one and returns it.
	 */
	public MouseAction pickMouser() {
		currentMouser = defaultMouser;
		return defaultMouser;
	}

	/**
	 * Releases the view's lock.
	 */
	public void unlock() {
		view.releaseLock();
	}

	/**
	 * A mutator method.
	 */
	public void removeListener(CommandListener listener) {
		listeners.removeListener(listener);
	}

	/**
	 * A mutator method.
	 */
	public void setCursorShape(short cursorShape) {
		adapter.setCursor(cursorShape);
	}

	/**
	 * A mutator method.
	 */
	public void setListeners(ListenerList listenerlist) {
		// Replaces the list. Listeners registered in the old list no longer receive commands.
		listeners = listenerlist;
	}

	/**
	 * An event trigger method.
	 */
	public void textValueChanged(TextControl tc) {
	}

	public boolean hasActiveListener()
	{
		return listeners.hasActiveListener();
	}
}
