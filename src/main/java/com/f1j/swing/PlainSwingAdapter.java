/*
 * Concrete SwingAdapter that adds nothing, so the abstract base can be instantiated.
 */
package com.f1j.swing;

public class PlainSwingAdapter extends SwingAdapter
{
}
