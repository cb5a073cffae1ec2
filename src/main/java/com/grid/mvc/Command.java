/*
 * Defines a runnable, named command that can be committed or rolled back.
 */
package com.grid.mvc;

import com.zenvarix.util.F1Exception;

public interface Command {

	void run();

	String getName();

	void commit() throws F1Exception;

	void rollback() throws F1Exception;
}
