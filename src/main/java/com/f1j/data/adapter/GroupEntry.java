/*
 * One open group on a GroupStack: the field values it matches and the "group" element written for
 * it.
 */
package com.f1j.data.adapter;

import org.w3c.dom.Element;

class GroupEntry extends FieldInfo {
	private GroupStack owner;
	Element element;
	FieldInfo resolved;

	/**
	 * Wraps an existing element as the bottom entry; it has no owner, and its children are
	 * numbered from level2 = 1.
	 */
	public GroupEntry(Element base) {
		super();
		element = base;
		level = "";
		level2 = 1;
	}

	public GroupEntry(GroupStack owner, String prefix, int num, String table, String name, String label, String value) {
		super();
		super.table = table;
		super.label = label;
		super.name = name;
		this.value = value;
		level = "";
		level2 = 1;
		this.owner = owner;
		element = owner.getDocument().createElement("group");
		if (name != null)
			this.element.setAttribute("name", name);
		if (value != null)
			this.element.setAttribute("value", value);
		if (label != null)
			this.element.setAttribute("label", label);
		if ((table != null) && (table.length() > 0))
			this.element.setAttribute("table", table);
		if (prefix != null) {
			// The level is prefix, underscore and num, with a leading underscore added if missing:
			// prefix "" and num 1 give "_1", and prefix "_1" with num 2 gives "_1_2".
			level = new StringBuffer(String.valueOf(prefix)).append('_').append(num).toString();
			if (level.charAt(0) != '_')
				level = new StringBuffer("_").append(level).toString();
			this.element.setAttribute("level", level);
		}
	}
}
