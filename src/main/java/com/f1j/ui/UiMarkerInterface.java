/*
 * Interface that adds no members of its own and only extends CheckableControl.
 */
package com.f1j.ui;

public interface UiMarkerInterface extends CheckableControl {
}
