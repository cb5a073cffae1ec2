package com.f1j.ui;

/**
 * Marker interface; implementers are picked out by type checks.
 */
public interface ToggleControl extends CheckableControl {
	// No methods. This interface is just for identifying classes.
}
