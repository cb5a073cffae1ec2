/*
 * Fills the sink's ranges from a JDBC result set: it first reports each column's name, label and
 * table as metadata, then sends each row as one startRow/endRow pair with a startCell/endCell pair
 * for every column. Each column's SQL type is mapped once to a ColumnType, and the rows use it to
 * choose how to read and convert each value. Groupings set on the handler are passed on between
 * the metadata and the rows. A column of an unsupported type still gets a cell with no value in
 * each row, and the error is raised only after the whole set is sent and the ranges are cleared.
 */
package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.DataRangeSink;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.DateTime;
import com.zenvarix.util.F1Exception;

/**
The {@code ResultSet} class fills {@code DataRange} objects with data from a JDBC {@code ResultSet}.
*/

public class ResultSet extends Handler {

	public void refresh(java.sql.ResultSet resultSet, final DataRangeSink  dataRange, DataRange[] ranges) throws Exception {
		int type;
		boolean b;
		String value = null;
		double dbl = 0;
		DateTime dt;
		boolean exceptionce = false;

		int columncount, colindex;
		ColumnType[] columntypearray;

		// Metadata is read before the ranges are set, so a failure here leaves the sink untouched.
		java.sql.ResultSetMetaData rsmd = resultSet.getMetaData();
		columncount = rsmd.getColumnCount();
		columntypearray = new ColumnType[columncount];

		dataRange.setRanges(ranges);
		dataRange.startRange();
		dataRange.startMetaData();


		// JDBC columns count from 1, while columntypearray counts from 0, hence the i-1.
		for (int i = 1; i <= columncount; i++)
		{
			// Character types become strings, the numeric families doubles, BIT a boolean, and the
			// date and time types dates; type code -1 is read as bytes, and any other type is
			// unsupported.
			switch (rsmd.getColumnType(i))
			{
				case java.sql.Types.VARCHAR:
				case java.sql.Types.CHAR:
					type = ColumnType.STRING;
					break;
				case java.sql.Types.TIMESTAMP:
					type = ColumnType.TIMESTAMP;
					break;
				case java.sql.Types.DATE:
					type = ColumnType.DATE;
					break;
				case java.sql.Types.TIME:
					type = ColumnType.TIME;
					break;
				case -1:
					type = ColumnType.BINARY;
					break;
				case java.sql.Types.BIT:
					type = ColumnType.BOOLEAN;
					break;
				case java.sql.Types.INTEGER:
				case java.sql.Types.DECIMAL:
				case java.sql.Types.FLOAT:
				case java.sql.Types.BIGINT:
				case java.sql.Types.NUMERIC:
				case java.sql.Types.DOUBLE:
				case java.sql.Types.REAL:
				case java.sql.Types.SMALLINT:
				case java.sql.Types.TINYINT:
					type = ColumnType.DOUBLE;
					break;
				default:
					type = ColumnType.UNSUPPORTED;
					break;
			}

			dataRange.startFieldInfo();
			dataRange.setFieldName(rsmd.getColumnName(i));
			dataRange.setFieldLabel(rsmd.getColumnLabel(i));
			dataRange.setTableName(rsmd.getTableName(i));
			dataRange.endFieldInfo();

			columntypearray[i-1] = new ColumnType();
			columntypearray[i-1].type = type;
		}

		dataRange.endMetaData();

		// Groupings go to the sink only when the handler has some, after the metadata and before
		// any row.
		if (groupings != null) {
			dataRange.setGroupings(groupings);
		}

		while (resultSet.next())
		{ 
			dataRange.startRow();
			for (colindex = 1; colindex <= columncount; colindex++)
			{
				dataRange.startCell();
				switch (columntypearray[colindex-1].type)
				{
					case ColumnType.BOOLEAN:
						b = resultSet.getBoolean(colindex);
						// wasNull must follow the getter: getBoolean and getDouble return false or
						// 0 for SQL NULL, so the check tells a real value from a null, which is
						// sent as setCell(null).
						if (!resultSet.wasNull())
						{
							dataRange.setCell(b);
						}
						else
						{
							dataRange.setCell(null);
						}
						break;
					case ColumnType.STRING:
						value = resultSet.getString(colindex);
						if (!resultSet.wasNull())
						{
							dataRange.setCell(value);
						}
						else
						{
							dataRange.setCell(null);
						}
						break;
					case ColumnType.BINARY:
						// A null byte array marks SQL NULL; otherwise BaseFormat turns the bytes
						// into text.
						byte[] bytes = resultSet.getBytes(colindex);
						if (bytes == null)
						{
							dataRange.setCell(null);
						}
						else
						{
							BaseFormat bf = new BaseFormat();
							bf.append(bytes,0, bytes.length);
							dataRange.setCell(bf.toString());
						}
						break;
					case ColumnType.DOUBLE:
						dbl = resultSet.getDouble(colindex);
						if (!resultSet.wasNull())
						{
							dataRange.setCell(dbl);
						}
						else
						{
							dataRange.setCell(null);
						}
						break;
					case ColumnType.TIME:
					case ColumnType.TIMESTAMP:
					case ColumnType.DATE:
						dt = new DateTime();
						java.sql.Timestamp ts = resultSet.getTimestamp(colindex);
						if (ts != null)
						{
							java.util.Calendar cal = java.util.Calendar.getInstance();
							cal.setTime(ts);
							// Calendar months count from 0, hence the + 1; the milliseconds come
							// from the timestamp's nanoseconds, so 250000000 ns gives 250.
							dt.setDate(cal.get(java.util.Calendar.MONTH) + 1, cal.get(java.util.Calendar.DAY_OF_MONTH), cal.get(java.util.Calendar.YEAR));
							dt.setTime(cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE), cal.get(java.util.Calendar.SECOND), (ts.getNanos() / 1000000));
							boolean dtCreationSuccess= dt.dateTimeToNumber();
							// If the full date and time can't be converted, a TIMESTAMP column
							// retries as a time only, while DATE and TIME columns don't; when no
							// conversion succeeds, the cell is ended with no value.
							if (!dtCreationSuccess) {
								if (columntypearray[colindex-1].type == ColumnType.TIMESTAMP) {
									dtCreationSuccess = dt.timeToNumber((cal.get(java.util.Calendar.MONTH) == 0) && (cal.get(java.util.Calendar.DAY_OF_WEEK) == 0) && (cal.get(java.util.Calendar.YEAR) == 0));
								}
							}
							if (dtCreationSuccess) {
								dataRange.setCell(dt.m_nNumber);
							}
						}
						else
						{
							dataRange.setCell(null);
						}
						break;
					case ColumnType.UNSUPPORTED:
						// No value is read for an unsupported column; the flag holds the error
						// back until every row is sent.
						exceptionce = true;
						break;
				}
				dataRange.endCell();
			}
			dataRange.endRow();
		}
		dataRange.endRange();
		dataRange.clearRanges();
		// F1Exception 48 is thrown only after endRange and clearRanges, so the ranges already hold
		// all the other columns.
		if (exceptionce) {
			throw new F1Exception((short)48);
		}
	}

	/**
	 * Holds the read kind chosen for one column from its SQL type; the codes are only compared in
	 * the row switch.
	 */
	private class ColumnType
	{
		public static final int STRING      = 0;
		public static final int DOUBLE      = 1;
		public static final int DATE        = 2;
		public static final int TIME        = 3;
		public static final int TIMESTAMP   = 4;
		public static final int BOOLEAN     = 5;
		public static final int UNSUPPORTED = 7;
		public static final int BINARY      = 8;

		int type;
	}
}
