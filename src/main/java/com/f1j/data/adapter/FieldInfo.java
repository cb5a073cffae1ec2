package com.f1j.data.adapter;

/**
 * Name, label, table, value and type of a field or a group.
 */
class FieldInfo {
	/**
	 * Fields shared by column descriptions and group entries.
	 */
	String name;
	String label;
	String table;
	String value;
	String type;
	String level;
	int level2;
}
