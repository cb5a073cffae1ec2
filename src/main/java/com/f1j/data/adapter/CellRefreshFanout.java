package com.f1j.data.adapter;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.XSLTDocument;
import com.f1j.data.XmlSheetReader;
import com.f1j.spreadsheet.UrlLoader;
import com.f1j.xml.XmlFactory;
import com.f1j.xml.dom.DomDocumentHandle;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ObjArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * The data range sink a book uses (Mapper entry 52). Ranges that take their cells through an
 * XSLT style sheet (formatting mode 4) get the handler's events as an intermediate XML
 * document: a "data" root holding "row" elements of "field" elements, nested in "group"
 * elements where the query groups rows. At the end of the range the document goes through
 * each range's style sheet and the XML sheet reader writes the result into the range. The
 * other ranges get the events directly. An XML source's document is loaded the same way.
 */
public class CellRefreshFanout extends DataRangeFanout implements CellRefreshContext {

	/**
	 * The ranges in XSLT mode. They are null after clearRanges, and an empty array means no
	 * intermediate XML is collected.
	 */
	private DataRange[] xsltRanges;
	private Document document;
	private Element rootElement;
	private Element rowElement;
	private Element fieldElement;
	private Text textNode;
	private GroupStack groupStack = new GroupStack(this);
	private FieldRow fieldRow = new FieldRow(this);
	private FieldInfo metaField;

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public Element getRootElement() {
		return rootElement;
	}

	public void setRootElement(Element element) {
		rootElement = element;
	}

	public Element getRowElement() {
		return rowElement;
	}

	public void setRowElement(Element element) {
		rowElement = element;
	}

	public Element getFieldElement() {
		return fieldElement;
	}

	public void setFieldElement(Element element) {
		fieldElement = element;
	}

	public Text getTextNode() {
		return textNode;
	}

	public void setTextNode(Text node) {
		textNode = node;
	}

	public GroupStack getGroupStack() {
		return groupStack;
	}

	/**
	 * The ranges that an XML document is loaded into.
	 */
	public void setDataRanges(DataRange[] ranges) {
		// Unlike setRanges, this does not split by formatting mode: load() decides for each range
		// whether to transform it.
		this.ranges = ranges;
	}

	/**
	 * Splits the ranges: those in XSLT mode collect the intermediate XML, the others get the
	 * events.
	 */
	public void setRanges(DataRange[] ranges) {
		Vector direct = new Vector();
		Vector xslt = new Vector();
		for (int i = 0; ranges != null && i < ranges.length; i++)
			(ranges[i].getCellFormattingMode() == DataRange.eCellFormatting_XSLT ? xslt : direct).addElement(ranges[i]);
		DataRange[] d = new DataRange[direct.size()];
		direct.copyInto(d);
		// The superclass only sees the direct ranges, so XSLT ranges never get cell events written
		// straight into them.
		super.setRanges(d);
		xsltRanges = new DataRange[xslt.size()];
		xslt.copyInto(xsltRanges);
	}

	public void clearRanges() {
		super.clearRanges();
		xsltRanges = null;
		document = null;
	}

	/**
	 * True only when at least one range is in XSLT mode. Every collecting step is skipped
	 * otherwise.
	 */
	private boolean collecting() {
		return xsltRanges != null && xsltRanges.length > 0;
	}

	public void startRange() throws F1Exception {
		super.startRange();
		if (!collecting())
			return;
		try {
			// Each range gets a fresh document, so rows from an earlier refresh are never carried
			// over.
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new F1Exception((short) 58);
		}
		rootElement = document.createElement("data");
		document.appendChild(rootElement);
		DataRange[] all = xsltRanges;
		// The options are read only from the first XSLT range's query and apply to all of them.
		// Any value other than "false" (case ignored), including a missing one, turns the option
		// on.
		String option = all[0].getQuery() != null ? all[0].getQuery().getIntermediateXmlOption("IncludeColumnLabel") : null;
		groupStack.setLabelEnabled(!"false".equalsIgnoreCase(option));
		option = all[0].getQuery() != null ? all[0].getQuery().getIntermediateXmlOption("IncludeTableName") : null;
		groupStack.setValueEnabled(!"false".equalsIgnoreCase(option));
		option = all[0].getQuery() != null ? all[0].getQuery().getIntermediateXmlOption("EnableGrouping") : null;
		groupStack.setGroupingEnabled(!"false".equalsIgnoreCase(option));
		// Clears the groups and fields left from the previous range before the first row arrives.
		groupStack.reset();
		fieldRow.clearFields();
		fieldRow.fieldCount = 0;
	}

	public void startFieldInfo() throws F1Exception {
		super.startFieldInfo();
		if (collecting()) {
			fieldRow.newField();
			fieldRow.current.value = "";
			fieldRow.current.type = "";
		}
	}

	public void setFieldName(String name) throws F1Exception {
		super.setFieldName(name);
		if (collecting())
			fieldRow.setName(name);
	}

	public void setFieldLabel(String label) throws F1Exception {
		super.setFieldLabel(label);
		if (collecting())
			fieldRow.setLabel(label);
	}

	public void setTableName(String name) throws F1Exception {
		super.setTableName(name);
		if (collecting())
			fieldRow.setTable(name);
	}

	public void setGroupings(String[][] groupings) {
		super.setGroupings(groupings);
		if (collecting())
			groupStack.pushGroups(groupings);
	}

	public void startCell() throws F1Exception {
		super.startCell();
		if (collecting())
			fieldRow.ensureField();
	}

	private void setField(String value, String type) throws F1Exception {
		if (collecting())
			fieldRow.setNameAndType(value != null ? value : "", type);
	}

	public void setCell(double value) throws F1Exception {
		super.setCell(value);
		// String.valueOf gives Java's form, e.g. 3 becomes "3.0" and 1e7 becomes "1.0E7".
		setField(String.valueOf(value), "number");
	}

	public void setCell(String value) throws F1Exception {
		super.setCell(value);
		setField(value, "string");
	}

	public void setCell(boolean value) throws F1Exception {
		super.setCell(value);
		setField(value ? "true" : "false", "boolean");
	}

	public void setCellAsText(String value) throws F1Exception {
		super.setCellAsText(value);
		setField(value, "text");
	}

	public void endCell() throws F1Exception {
		super.endCell();
		if (collecting())
			fieldRow.nextField();
	}

	public void endRow() throws F1Exception {
		super.endRow();
		if (collecting())
			fieldRow.writeRow();
	}

	public void endRange() throws F1Exception {
		super.endRange();
		if (!collecting())
			return;
		// load() walks this.ranges, so the XSLT ranges are swapped in for it. The finally block
		// restores the direct ranges even when loading fails.
		DataRange[] direct = this.ranges;
		this.ranges = xsltRanges;
		try {
			load();
		} catch (F1Exception e) {
			// An F1Exception keeps its own error code. Any other failure becomes error 61.
			throw e;
		} catch (Exception e) {
			throw new F1Exception((short) 61);
		} finally {
			this.ranges = direct;
		}
	}

	/**
	 * Loads the document into the ranges: through its style sheet where a range has one and is
	 * in XSLT mode, as it stands otherwise.
	 */
	public void load() throws Exception {
		ObjArray plain = new ObjArray();
		for (int i = 0; ranges != null && i < ranges.length; i++) {
			DataRangeImpl range = (DataRangeImpl) ranges[i];
			XSLTDocument xslt = range.getXSLTDocument();
			// A range with no style sheet, or one with source type 0, gets the untransformed
			// document. All such ranges are read together in one readAll call after the loop.
			if (range.getCellFormattingMode() == DataRange.eCellFormatting_XSLT && xslt != null && xslt.getSourceType() != 0)
				new XmlSheetReader().read(transform(range, xslt), range);
			else
				plain.add(range);
		}
		if (plain.count > 0)
			new XmlSheetReader().readAll(document, plain);
	}

	private Document transform(DataRangeImpl range, XSLTDocument xslt) throws Exception {
		// Type 2 opens the path through the book's UrlLoader. Otherwise the type is 1, so the
		// embedded text is non-null and is encoded as UTF-8.
		InputStream style = xslt.getSourceType() == 2
			? UrlLoader.getUrl(range.getBook(), xslt.getDocumentPath()).openStream()
			: new ByteArrayInputStream(xslt.getDocument().getBytes("UTF-8"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			new XmlFactory().createTransformer().transform(new DomDocumentHandle(document), style, out);
		} catch (F1Exception e) {
			log(xslt, "XSLT transform of range " + range.getName() + " failed, error " + e.getError());
			throw e;
		} finally {
			// The style stream is closed whether or not the transform succeeds.
			style.close();
		}
		// The transform output is parsed back into a new DOM document for XmlSheetReader.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
	}

	private static void log(XSLTDocument xslt, String message) {
		if (xslt.getLogFilePath() == null)
			return;
		try {
			// Opened for appending, so messages from successive refreshes accumulate in one file.
			FileWriter w = new FileWriter(xslt.getLogFilePath(), true);
			try {
				w.write(message + System.getProperty("line.separator"));
			} finally {
				w.close();
			}
		} catch (Exception e) {
			// the log is best kept; the refresh error is raised anyway
		}
	}
}
