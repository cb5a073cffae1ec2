package com.f1j.data.adapter;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeImpl;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;

/**
The {@code DataRangeFanout} class is a {@code DataRangeSink} that sends events received from a DataHandler (See {@code DataHandler}) to one or more {@code DataRange} objects.
*/
public class DataRangeFanout extends Obj implements DataRangeSink {

	/**
	 * Every forwarding method casts each element to DataRangeImpl, so every range set here must be
	 * a DataRangeImpl or a ClassCastException is thrown.
	 */
	protected DataRange[] ranges;
	protected Group group;
	/**
	 * A query text that the user entered for one refresh, while {@code queryPending} is set.
	 */
	protected boolean queryPending;
	protected String pendingQuery;


	/**
	{@code clearRanges()} removes the {@code DataRange} array set using {@code setRanges()}.
	*/
	public void clearRanges() {
		// After this call every forwarding method throws NullPointerException until setRanges() is
		// called again.
		this.ranges = null;
	}

	/**
	{@code endCell()} indicates that the last call to {@code startCell()} is finished.
	@see #startCell
	*/
	public void endCell() throws F1Exception {
		// Events go to the ranges in array order; if one range throws, the later ranges do not get
		// this event.
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).endCell();
		}
	}

	/**
	{@code endColumnName()} indicates that the last call to {@code startColumnName()} is finished.
	@see #startColumnName
	*/
	public void endColumnName() throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).endColumnName();
		}
	}

	/**
	{@code endFieldInfo()} indicates that the last call to {@code startFieldInfo()} is finished. This method should always follow a call to {@code startFieldInfo()} and should occur after all field information is set.
	@see #startFieldInfo
	*/
	public void endFieldInfo() throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).endFieldInfo();
		}
	}

	/**
	{@code endMetaData()} indicates that the call to {@code startMetaData()} is finished. This method should always follow a call to {@code startMetaData()} and should occur only after all of the meta data for column(field) is set.
	@see #startMetaData
	*/
	public void endMetaData() throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).endMetaData();
		}
	}
	/**
	{@code endRange()} indicates that the call to {@code startRange()} is finished. This method should always follow a call to {@code startRange()}.
	@see #startRange
	*/
	public void endRange() throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).endRange();
		}
	}

	/**
	{@code endRow()} indicates that the call to {@code startRow()} is finished. This method should always follow a call to {@code startRow()}.
	@see #startRow
	*/
	public void endRow() throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).endRow();
		}
	}

	/**
	{@code getGroup()} returns the {@code Group} set using {@code setGroup()}.
	@return The {@code Group} set using {@code setGroup()}.
	@see #setGroup
	*/
	public Group getGroup() {
		return this.group;
	}

	/**
	{@code setCell()} sets the value of the current cell to the number specified.
	@param value The value of the cell as a double.
	@see #endCell
	*/
	public void setCell(double value) throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).setCell(value);
		}
	}

	/**
	{@code setCell()} sets the value of the current cell to the string specified.
	@param value The value of the cell as a string.
	@see #endCell
	*/
	public void setCell(String value) throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).setCell(value);
		}
	}

	/**
	{@code setCell()} sets the value of the current cell to the boolean specified.
	@param value The value of the cell as a boolean.
	@see #endCell
	*/
	public void setCell(boolean value) throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).setCell(value);
		}
	}

	/**
	{@code setCellAsText()} sets the text of the current cell to the string specified.
	@param value The text of the cell.
	@see #endCell
	*/
	public void setCellAsText(String value) throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).setCellAsText(value);
		}
	}

	/**
	{@code setCellHyperlink()} sets the text, address and the display text of the current cell to the string specified.
	@param address The hyperlink address of the cell as a String.
	@param linkType The type of hyperlink.
	@param displayText The display text for the hyperlink.
	@see #endCell
	*/
	public void setCellHyperlink(String address, int linkType, String displayText) throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).setCellHyperlink(address, linkType, displayText);
		}
	}

	/**
	{@code setColumnName()} sets the name of the current column.
	@param columnName The name of the column as a string.
	@see #endCell
	*/
	public void setColumnName(String columnName) throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).setColumnName(columnName);
		}
	}
	/**
	 * Header options are accepted and ignored; they reach no range.
	 */
	public void setHeaderOptions(boolean columnHeaders, String columnHeaderLabel) {
	}

	/**
	{@code setFieldLabel()} sets the label of a field or column for the current column.
	@param label The label of the field or column as a string.
	@see #endFieldInfo
	*/
	public void setFieldLabel(String label) throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).setFieldLabel(label);
		}
	}

	/**
	{@code setFieldName()} sets the name of a field or column for the current column.
	@param label The name of the field or column as a string.
	@see #endFieldInfo
	*/
	public void setFieldName(String label) throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).setFieldName(label);
		}
	}

	/**
	{@code setGroup()} sets the parent {@code Group} of the {@code DataRange} that will be filled with data (by a {@code DataHandler}).
	@param group The parent {@code Group} of the {@code DataRange} that will be filled with data.
	@see #getGroup, Group
	*/
	public void setGroup(Group group) {
		this.group = group;
	}
	/**
	 * Groupings are accepted and ignored here, so a DataRangeFanout produces no grouping of rows.
	 */
	public void setGroupings(String[][] groupings) {
	}

	/**
	{@code setPendingQuery()} holds a query text for the refresh that follows, until it is called again with {@code false}.
	@param pending Whether a query text is pending.
	@param query The pending query text.
	*/
	public void setPendingQuery(boolean pending, String query) {
		this.queryPending = pending;
		this.pendingQuery = query;
	}

	/**
	{@code getPendingQuery()} returns the query text set for this refresh, or {@code null} when none is pending.
	@return The pending query text.
	@see #setPendingQuery
	*/
	public String getPendingQuery() {
		return queryPending ? pendingQuery : null;
	}

	/**
	{@code setTableName()} sets the name of the table that the data source is reading from.
	@param label The name of the database table as a string.
	@see #endFieldInfo
	*/
	public void setTableName(String label) throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).setTableName(label);
		}
	}

	/**
	{@code setRanges()} sets the array of {@code DataRange} objects that this {@code DataRangeSink} is wrapping.
	@param ranges The array of {@code DataRange} objects that this {@code DataRangeSink} is wrapping.
	@see #clearRanges
	*/
	public void setRanges(DataRange[] ranges) {
		// The array is stored as given, so later changes by the caller to its elements change
		// where events go. An empty array makes every event a no-op.
		this.ranges = ranges;
	}

	/**
	{@code startCell()} indicates that the next column in the current row is going to be filled.
	@see #endCell
	*/
	public void startCell() throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).startCell();
		}
	}

	/**
	{@code startColumnName()} indicates that a column or field name is going to be set.
	@see #endColumnName
	*/
	public void startColumnName() throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).startColumnName();
		}
	}

	/**
	{@code startFieldInfo()} indicates that the next column in the range is being revealed. This method should only occur once for each column and must occur after startMetaData() and before endMetaData(). Within a call to startFieldInfo() and endFieldInfo() one or more of setFieldName, setFieldLabel and setTableName should occur - also only once for each method.
	@see #endFieldInfo
	*/
	public void startFieldInfo() throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).startFieldInfo();
		}
	}
	/**
	{@code startMetaData()} indicates that the meta data of the {@code DataRange} is going to be filled. This method should always follow a call to {@code startRange()}.
	@see #startRange
	*/
	public void startMetaData() throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).startMetaData();
		}
	}

	/**
	{@code startRange()} indicates that the {@code DataRange} is going to be filled.
	@see #endRange
	*/
	public void startRange() throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).startRange();
		}
	}

	/**
	{@code startRow()} indicates that the next row in the {@code DataRange} is going to be filled.
	@see #endRow
	*/
	public void startRow() throws F1Exception {
		for (int i = 0; i < this.ranges.length; i++) {
			((DataRangeImpl)this.ranges[i]).startRow();
		}
	}
}
