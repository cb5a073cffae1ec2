/*
 * Parses fixed-width text from a stream into DataRangeSink events, cutting each line at the held
 * character positions and sending each piece through writeCell. Metadata, row ends, blank-line
 * skipping, startRow and lineLimit follow the same rules as the delimited parser. setDataPositions
 * stores a sorted copy of the positions, and isDataPosition checks each character's 0-based index
 * in the line against them.
 */
package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.io.CodePageReader;
import com.f1j.io.InputStreamSource;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ObjArray;

import java.io.IOException;
import java.io.InputStream;

public class PositionalText extends Text {
// Until positions are set (a source left by a cancelled wizard has none), no position splits.
private int[] dataPositions = {0};
private BaseFormat buffer = new BaseFormat();
/**
 * Returns false for 0 and negative positions, so no cut ever comes before the first character of a
 * line.
 */
boolean isDataPosition(int position) {
	if (position> 0) 	{
		// A linear scan over the positions.
		for (int i = 0; i < dataPositions.length; i++) 		{
			if (dataPositions[i] == position)
				return true;
		}
		return false;
	}
	else
	return false;
}
/**
 * Returns the held array itself, not a copy.
 */
public  int[]   getDataPositions  () {
	return dataPositions;
}
/**
 * Sorts a[lo0..hi0] ascending in place by swapping around the value of the middle element, then
 * recurses on both sides; equal values stop both scans, so duplicates are swapped and the indexes
 * still move on.
 */
private void quickSort(int a[], int lo0, int hi0)
{
int lo = lo0;
int hi = hi0;
int mid, t;
mid = a[(lo0 + hi0) / 2];
while( lo <= hi )
{
{
while ((( (a[lo]<mid?-1:a[lo]==mid?0:1) ) < 0 ) &&(lo < hi0)) ++ lo;
while ((( (a[hi]<mid?-1:a[hi]==mid?0:1) ) > 0 ) &&(hi > lo0)) -- hi;
if( lo <= hi )
{
t = a[lo];
a[lo] = a[hi];
a[hi] = t;
lo++ ;
hi-- ;
}
}
}
if( lo0 < hi ) quickSort(a, lo0, hi );
if( lo < hi0 ) quickSort(a, lo, hi0 );
}
private void parsePositional(CodePageReader inputFile, DataRangeSink dataRange) throws IOException, F1Exception {
	try {
		dataRange.startRange();
		dataRange.startMetaData();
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
		// 0-based index of the current character within the line; it is reset for each row.
		int inputPosition = 0;
		boolean endOfRow = false;
		char c = 0;
		buffer.clear();
		c = inputFile.read();
		while (c != 0) {
			if(lineLimit != -1) {
				if((lineLimit != -1 && row >= lineLimit+startRow)) {
					break;
				}
			}
			if(startRow <= row) {
				dataRange.startRow();
			}
			while(!endOfRow) {
				if(startRow <= row && bleedText != null)
					bleedText.append(c);
				if(c == (char)0x0D || c == (char)0x0A || c == 0) {
					endOfRow = true;
				}
				// The cut comes before the character at a held position is added, so that
				// character starts the next cell. Example: positions {3, 5} on abcdefg give abc,
				// de and fg.
				if(endOfRow || isDataPosition(inputPosition)) {
					if(startRow <= row)
						writeCell(buffer.toString(), field, dataRange);
					buffer.clear();
					field++;
				}
				// CR, LF and the end-of-input char are never added to a cell.
				if(!endOfRow) {
					buffer.ensureCapacity(1);
					buffer.chars[buffer.length++] = c;
					inputPosition++;
				}
				if(c== (char)0)
					continue;
				// All CR and LF after the row are consumed, so blank lines yield no rows.
				if(endOfRow) {

					while(!(((c = inputFile.read())!=13) && (c!=10)));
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
			inputPosition = 0;
			endOfRow = false;
		}
		dataRange.endRange();
	} catch (F1Exception f1e) {
		throw f1e;
	} catch (NumberFormatException nfe) {
		// Any NumberFormatException from the parse becomes an F1Exception with code 16; other
		// failures that are not F1Exceptions become an IOException.
		throw new F1Exception((short)16);
	} catch (Exception e) {
		throw new IOException(e.getMessage());
	}
}
public  void refresh(InputStream inputStream, DataRangeSink dataRange, DataRange[] ranges) throws Exception {
	CodePageReader input = new CodePageReader();
			input.open(new InputStreamSource(inputStream),codePage);
			dataRange.setRanges(ranges);
			parsePositional(input,dataRange);
			dataRange.clearRanges();
}
public  void setDataPositions(int[] positions ) {
	// A null or empty array leaves the previous positions in effect.
	if(positions != null && positions.length > 0)	{
		//sort positions
		quickSort(positions,0,positions.length -1);
		// The caller's array has already been reordered by the sort; the stored copy keeps later
		// changes by the caller out.
		dataPositions = new int[positions.length];
		System.arraycopy(positions,0,dataPositions,0,positions.length);
	}
}
}
