/*
 * Takes commands through handle, and ListenerList asks isActive for hasActiveListener.
 */
package com.grid.mvc;

public interface CommandListener {

	void handle(Command command);

	boolean isActive();
}
