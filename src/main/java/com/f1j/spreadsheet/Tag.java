/*
 * An interface with no members, usable only as a type marker.
 */
package com.f1j.spreadsheet;

public interface Tag
{
}
