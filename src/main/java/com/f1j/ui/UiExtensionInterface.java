/*
 * Interface that adds no members of its own and only extends ListControl.
 */
package com.f1j.ui;

public interface UiExtensionInterface extends ListControl {
}
