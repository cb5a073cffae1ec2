/*
 * Parses delimited text from a stream into DataRangeSink events: the metadata has one field per
 * column that is not skipped, and each line then becomes a startRow/endRow pair with one cell per
 * piece, sent through writeCell. A read of char 0 ends the input, and a CR or LF ends a row; runs
 * of CR and LF after a row are consumed, so blank lines produce no rows. The text qualifier, the
 * collapsing of consecutive delimiters, startRow and lineLimit change how lines are split and
 * which rows are emitted.
 */
package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.io.CodePageReader;
import com.f1j.io.InputStreamSource;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CharSet;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ObjArray;

import java.io.IOException;
import java.io.InputStream;

public class DelimitedText extends Text {
/**
 * Delimiters default to the tab character.
 */
private CharSet delimiters = new CharSet((char) 0x09);
private BaseFormat buffer = new BaseFormat();
private boolean treatConsecutiveAsOne = false;
/**
 * Defaults to char 0, which the parser never treats as a qualifier, so quoting is off until it is
 * set.
 */
private char textQualifier;
public  char    getDelimiter  ( ) {
	return delimiters.toString().charAt(0);
}
public  String    getDelimiters  ( ) {
	return delimiters.toString();
}
public  char    getTextQualifier  ( ) {
	return this.textQualifier;
}
public  boolean isTreatConsecutiveDelimitersAsOne()
{
	return treatConsecutiveAsOne;
}
private void parseDelimited(CodePageReader inputFile, DataRangeSink dataRange) throws IOException, F1Exception {
	try {
		dataRange.startRange();
		dataRange.startMetaData();
		// Metadata carries only labels from the column names, one field per column up to the last
		// configured one, before any row is read.
		for (int i = 0, n = columnList.count == 0 ? 0 : getColumnNames().length; i < n; i++) {
			if (getColumnDataFormat(i) == kSkip)
				continue; // as its cells, a skipped column has no field
			String columnName = getColumnName(i);
			dataRange.startFieldInfo();
			if(columnName!= null)
				dataRange.setFieldLabel(columnName);
			dataRange.endFieldInfo();
		}
		dataRange.endMetaData();
		int row = 1;
		int field = 0;
		boolean endOfRow = false;
		// toggled by the text qualifier
		boolean skipToNextRow  = false;
		// c0 holds the previous character for the consecutive-delimiter check and carries across
		// rows.
		char c0 = 0;
		char c;
		buffer.clear();
		c = inputFile.read();
		while (c != 0) {
			if(lineLimit != -1) {
				// lineLimit is counted from startRow, so with startRow 3 and lineLimit 2 rows 3 and
				// 4 are emitted and reading stops at row 5.
				if((lineLimit != -1 && row >= lineLimit+startRow)) {
					break;
				}
			}
			// Rows before startRow are still scanned so the row count stays right, but they send
			// no events and no bleed text.
			if(startRow <= row)
				dataRange.startRow();
			while(!endOfRow) {
				if(startRow <= row && bleedText != null)
					bleedText.append(c);
				if(c == (char)0x0D || c == (char)0x0A || c == 0) {
					endOfRow = true;
				}
				// Qualifier characters are dropped, and between a pair delimiters are kept as
				// text. Example with comma and double quote: a,"b,c",d gives the cells a, b,c and
				// d.
				if(c == textQualifier && c!= 0) {
					if (skipToNextRow) {
						skipToNextRow = false;
					}
					else {
						skipToNextRow = true;
					}
				}
				else if(skipToNextRow || !treatConsecutiveAsOne || !delimiters.contains(c) || !delimiters.contains(c0)) {
					// The row end flushes the buffer too, so the last piece of a line becomes a
					// cell, even when it is empty.
					if((delimiters.contains(c) && !skipToNextRow) || endOfRow) {
						if(startRow <= row)
							writeCell(buffer.toString(), field, dataRange);
						field++;
						buffer.clear();
					}
					else {
						buffer.ensureCapacity(1);
						buffer.chars[buffer.length++] = c;
					}
				}
	
				c0 = c;
				// At the end of input no further read is made; endOfRow is already set, so the
				// inner loop ends.
				if(c== (char)0)
					continue;
				if(endOfRow) {
					// Skipping CR and LF at the end of row
						while(((c = inputFile.read())==13 || (c==10)));
				}
				else 				
				{
						c = inputFile.read();
				}
			}
			if(startRow <= row) {
				dataRange.endRow();
				if(bleedText != null)
					bleedText.append('\n');
			}
			row++;
			field = 0;
			// An open qualifier does not carry over into the next line.
			skipToNextRow = false;
			endOfRow = false;
			
		}
		dataRange.endRange();
	} catch (F1Exception f1e) {
		throw f1e;
	} catch (Exception e) {
		throw new IOException(e.getMessage());
	}
}
public  void refresh(InputStream inputStream, DataRangeSink dataRange, DataRange[] ranges) throws Exception {
	// The reader decodes with the handler's code page. The ranges are set on the sink for the
	// parse and cleared afterwards; if parsing throws, they stay set.
	CodePageReader input = new CodePageReader();
			input.open(new InputStreamSource(inputStream),codePage);
			dataRange.setRanges(ranges);
			parseDelimited(input,dataRange);
			dataRange.clearRanges();
}
public  void setDelimiter(char delimiter) {
	StringBuffer delimiters = new StringBuffer(1);
	delimiters.append(delimiter);
	setDelimiters(delimiters.toString());
}
public  void setDelimiters(String delimiters) {
	// Null leaves the current delimiters in place.
	if(delimiters == null) return;
	this.delimiters.clear();
	this.delimiters.add(delimiters);
}
public  void setTextQualifier(char textQualifier) {
	this.textQualifier = textQualifier;
}
public  void setTreatConsecutiveDelimitersAsOne(boolean aTreatConsecutiveDelimitersAsOne) {
	this.treatConsecutiveAsOne = aTreatConsecutiveDelimitersAsOne;
}
}
