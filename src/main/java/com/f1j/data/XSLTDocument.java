package com.f1j.data;

/**
 * The XSLT style sheet of a data range: either held in the workbook or read from a path
 * when the range is refreshed.
 */
public class XSLTDocument {

	public static final int kNone = 0;

	public static final int kEmbedded = 1;

	public static final int kPath = 2;

	private String document;

	private String documentPath;

	private String logFilePath;

	/**
	 * Always matches the setters: at most one of document and documentPath is non-null, and this
	 * names which, or kNone when neither.
	 */
	private int sourceType = kNone;

	public String getDocument() {
		return document;
	}

	/**
	 * Holds the style sheet text in the workbook; a path set before is dropped.
	 */
	public void setDocument(String document) {
		this.document = document;
		documentPath = null;
		// Setting null clears both the text and the path, so the type falls back to kNone.
		sourceType = document != null ? kEmbedded : kNone;
	}

	public String getDocumentPath() {
		return documentPath;
	}

	/**
	 * Reads the style sheet from this path or URL at refresh; text set before is dropped.
	 */
	public void setDocumentPath(String path) {
		documentPath = path;
		document = null;
		sourceType = path != null ? kPath : kNone;
	}

	public String getLogFilePath() {
		return logFilePath;
	}

	/**
	 * Transform errors are written to this file.
	 */
	public void setLogFilePath(String path) {
		// Independent of the source type: kept across both setters. Null means transform errors
		// are not logged.
		logFilePath = path;
	}

	/**
	 * @return 0 for none, 1 for a style sheet held in the workbook, 2 for one read from a path.
	 */
	public int getSourceType() {
		return sourceType;
	}
}
