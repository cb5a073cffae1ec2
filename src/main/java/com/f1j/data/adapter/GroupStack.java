/*
 * Keeps the stack of open groups for the XML output: the bottom entry wraps the root element, set
 * by reset, and each entry added by pushGroup owns a "group" element nested in the element below
 * it. resolveGroup is called for a row to close and reopen the groups whose value changed and to
 * return the element the row goes under. The three flags decide whether pushGroups adds groups and
 * whether field labels and table names are written.
 */
package com.f1j.data.adapter;

import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class GroupStack extends Stack {
	private boolean groupingEnabled = true;
	private boolean labelEnabled = true;
	private boolean valueEnabled = true;
	CellRefreshContext context;

	GroupStack(CellRefreshContext parent) {
		this.context = parent;
	}

	Document getDocument() {
		return context.getDocument();
	}

	/**
	Reopens the groups whose value differs from the matching field and returns the element of the innermost group.
	*/
	Element resolveGroup(Vector fields) {
		// Count of entries to pop from the top, set by the lowest mismatching group. Example: the
		// root plus groups at indexes 1 to 3 (size 4) with a changed value at index 2 gives 4 - 2
		// = 2, so the groups at 3 and 2 are reopened.
		int topMisMatch = 0;
		int l = size();
		GroupEntry old;
		FieldInfo current;
		// Index 0 is the root entry and is never compared with a field.
		int i = 1;
		while (i < l) {
			old = (GroupEntry)elementAt(i);
			int j = 0;
			while (j < fields.size()) {
				current = (FieldInfo)fields.elementAt(j);
				// A group with a null table matches on name alone; the first matching field
				// decides and the search for that group stops.
				if (((old.table == null) && old.name.equals(current.name))
					|| (old.name.equals(current.name) && old.table.equals(current.table))) {
					if (!current.value.equals(old.value)) {
						old.resolved = current;
						topMisMatch = Math.max(topMisMatch, l - i);
					}
					break;
				} else {
					j++;
				}
			}
			i++;
		}
		// The popped groups are pushed back in their old order: changed ones take the row's field,
		// the others a copy of their own values.
		Stack temp = new Stack();
		for (i = 0; i < topMisMatch; i++) {
			old = (GroupEntry)pop();
			if(old.resolved == null) {
				old.resolved = new FieldInfo();
				old.resolved.table = old.table;
				old.resolved.name = old.name;
				old.resolved.label = old.label;
				old.resolved.value = old.value;
			}
			temp.push(old.resolved);
		}
		for (i = 0; i < topMisMatch; i++) {
			current = (FieldInfo)temp.pop();
			pushGroup(current.table, current.name, current.label, current.value);
		}
		return ((GroupEntry)peek()).element;
	}

	boolean isValueEnabled() {
		return valueEnabled;
	}

	boolean isLabelEnabled() {
		return labelEnabled;
	}

	void pushGroup(String table, String name, String label, String value) {
		GroupEntry current = (GroupEntry)peek();
		GroupEntry group = new GroupEntry(this, current.level, current.level2, table, name, label, value);
		push(group);
		// level2 numbers the next child of the parent, so siblings get increasing levels.
		current.level2++;
		current.element.appendChild(group.element);
	}

	void setGroupingEnabled(boolean enabled) {
		this.groupingEnabled = enabled;
	}

	void pushGroups(String groups[][]) {
		if (groupingEnabled) {
			for (int i = 0; i < groups.length; i++) {
				// These entries are pushed without appending their elements to the one below, and
				// each one gets the level "_0".
				push(new GroupEntry(this, "", 0, groups[i][0], groups[i][1], groups[i][2], null));
			}
		}
	}

	void setValueEnabled(boolean valueEnabled) {
		this.valueEnabled = valueEnabled;
	}

	void setLabelEnabled(boolean labelEnabled) {
		this.labelEnabled = labelEnabled;
	}

	void reset() {
		removeAllElements();
		// After reset the stack holds only the root entry, which peek in resolveGroup and
		// pushGroup relies on.
		push(new GroupEntry(context.getRootElement()));
	}
}
