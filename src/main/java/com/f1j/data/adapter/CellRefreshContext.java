package com.f1j.data.adapter;

import com.f1j.data.DataRange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * A sink that can take an XML document, or build the intermediate XML from the handler's
 * events, and load it into the data ranges (through their XSLT where they have one).
 */
public interface CellRefreshContext {

	public Document getDocument();

	public void setDocument(Document document);

	public Element getRootElement();

	public void setRootElement(Element element);

	public Element getRowElement();

	public void setRowElement(Element element);

	public Element getFieldElement();

	public void setFieldElement(Element element);

	public Text getTextNode();

	public void setTextNode(Text node);

	public GroupStack getGroupStack();

	/**
	 * These are the ranges load() writes into, so set them before calling it.
	 */
	public void setDataRanges(DataRange[] ranges);

	/**
	 * Reads the document given to setDocument or built from the events, so one must be present
	 * first.
	 */
	public void load() throws Exception;
}
