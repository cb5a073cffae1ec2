/*
 * An empty interface used as a type tag; RecordStream implements it.
 */
package com.f1j.spreadsheet;

public interface Marker
{
}
