/*
 * Collects one row's field values as FieldInfo entries and writes them as a "row" element into the
 * DOM document held by the CellRefreshContext. Entries are kept by index and reused across rows:
 * fieldCount marks how many are filled for the current row, and writeRow sets it back to zero
 * without removing any entry. Before writing, writeRow asks the context's GroupStack to match the
 * row's fields against the open groups, so the row lands under the innermost group for its values.
 */
package com.f1j.data.adapter;

import com.zenvarix.util.F1Exception;

import java.util.Vector;

import org.w3c.dom.Node;

public class FieldRow extends Vector {
	CellRefreshContext context;
	/**
	 * Number of entries filled for the current row; it is also the index that setNameAndType
	 * writes to.
	 */
	int fieldCount;
	FieldInfo current;

	public FieldRow(CellRefreshContext context) {
		super();
		this.context = context;
	}

	public void nextField() throws F1Exception {
		fieldCount++;
	}

	public void clearCurrent() throws F1Exception {
		current = null;
	}

	public void endField() throws F1Exception {}

	/**
	 * Appends a "row" element with one "field" element per collected field to the current group.
	 */
	public void writeRow() throws F1Exception {
		FieldInfo sourceField;
		// The group match compares the entries of this row by name and table, so it sees the
		// values about to be written.
		Node target = context.getGroupStack().resolveGroup(this);
		context.setRowElement(context.getDocument().createElement("row"));
		target.appendChild(context.getRowElement());
		// Only the first fieldCount entries are written; entries beyond it, left from a longer
		// earlier row, are ignored.
		for (int i = 0; i < fieldCount; i++) {
			sourceField = (FieldInfo)elementAt(i);
			context.setFieldElement(context.getDocument().createElement("field"));
			context.getRowElement().appendChild(context.getFieldElement());
			context.setTextNode(context.getDocument().createTextNode(sourceField.value));
			// The label attribute is gated by the label flag, and the table attribute by the value
			// flag.
			if (context.getGroupStack().isLabelEnabled()) {
				if ((sourceField.label != null) && !sourceField.label.equals("")) {
					context.getFieldElement().setAttribute("label", sourceField.label);
				}
			}
			if (context.getGroupStack().isValueEnabled()) {
				if ((sourceField.table != null) && !sourceField.table.equals("")) {
					context.getFieldElement().setAttribute("table", sourceField.table);
				}
			}
			if ((sourceField.name != null) && !sourceField.name.equals("")) {
				context.getFieldElement().setAttribute("name", sourceField.name);
			}
			if ((sourceField.type != null) && !sourceField.type.equals("")) {
				context.getFieldElement().setAttribute("type", sourceField.type);
			}
			context.getFieldElement().appendChild(context.getTextNode());
		}
		fieldCount = 0;
	}

	public void setNameAndType(String name, String type) throws F1Exception {
		// Needs an entry at index fieldCount, which ensureField adds when the vector is shorter;
		// otherwise elementAt throws.
		FieldInfo current = (FieldInfo)elementAt(fieldCount);
		current.value = name;
		current.type = type;
	}

	public void setLabel(String newValue) throws F1Exception {
		// setLabel, setName and setTable change the entry last made by newField; current is null
		// before newField and after clearCurrent.
		current.label = newValue;
	}

	public void setName(String name) throws F1Exception {
		current.name = name;
	}

	public void setTable(String table) throws F1Exception {
		current.table = table;
	}

	public void ensureField() throws F1Exception {
		// Adds at most one entry, with empty value and type, so a field left unset writes an empty
		// text and no type attribute.
		if (fieldCount >= size()) {
			FieldInfo newField = new FieldInfo();
			newField.value = "";
			newField.type = "";
			addElement(newField);
		}
	}

	public void newField() throws F1Exception {
		current = new FieldInfo();
		addElement(current);
	}

	public void finishRow() throws F1Exception {}

	public void clearFields() {
		removeAllElements();
	}
	
	public void finish() throws F1Exception {
	}
}
