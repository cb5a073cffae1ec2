/*
 * A two-level table of CellValue rows; getValue returns null instead of failing for a missing row
 * or an out-of-range index.
 */
package com.grid.chart;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.ObjArray;

class ValueTable extends ObjArray
{
	private CellValue	names;

	public int size()
	{
		return count;
	}

	public CellValue getValue(int i, int s)
	{
		ObjArray vs = i >= count ? null : (ObjArray) items[i];
		return vs == null || s >= vs.count ? null : (CellValue) vs.items[s];
	}

	public CellValue getSummary()
	{
		return names;
	}
}
