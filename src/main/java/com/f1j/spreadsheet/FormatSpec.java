/*
 * Marker interface: a spreadsheet format spec is simply a Format and adds no members.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.Format;

public interface FormatSpec extends Format
{
}
