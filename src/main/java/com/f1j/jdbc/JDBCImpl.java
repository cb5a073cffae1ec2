/*
 * Moves data between a sheet and JDBC. bindParameter reads one cell and binds it to a
 * PreparedStatement parameter, choosing the conversion by the SQL type asked for. populateGrid
 * writes a ResultSet into the sheet at the query object's start row and column. It first maps each
 * result column to a ColumnSpec kind and format index, optionally writing the column labels. It
 * then fills one sheet row per result row while holding the sheet lock. Afterwards, depending on
 * the query object's flags and closeResultset, it applies the per-column formats, sizes column
 * widths, sets the view's maximum row and column, and closes the result set.
 */
package com.f1j.jdbc;

import com.f1j.spreadsheet.Bounds;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetSettings;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.DateTime;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.FormatOptions;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

public class JDBCImpl implements JDBC
{
    SheetImpl sheet;
    /**
     * When true, populateGrid closes the result set after a successful load; setCloseResultset
     * changes it.
     */
    private boolean closeResultset = true;
    /**
     * Shared by every bindParameter call and cleared before each text read, so its contents last
     * only until the next call.
     */
    private FormatBuffer buffer = new FormatBuffer();

    /**
     * Initialize object used to extract data to or from the given Sheet.
     */
    public JDBCImpl(Sheet mySheet)
    {
        // The cast needs a SheetImpl; any other Sheet implementation makes the constructor throw
        // ClassCastException.
        sheet = (SheetImpl)mySheet;
    }

    /**
     * The SQL type decides how the cell at row, col is read. Empty text, a cell without a number
     * for a numeric type, and dates or times that do not convert, are bound as SQL NULL. Other SQL
     * types throw error 48.
     */
    public void bindParameter(PreparedStatement stmt, int paramNumber, int row, int col, int sqlType) throws F1Exception, SQLException
    {
        switch(sqlType)
        {
            case Types.BIT:
                stmt.setBoolean(paramNumber, sheet.getLogicalValue(row,col, false));
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                // Clearing first keeps text left from an earlier call out of this parameter.
                buffer.clear();
                BaseFormat temp = buffer;
                sheet.getDisplayText(row, col, false, temp);
                if (!temp.sameAs(""))
                {
                    stmt.setString(paramNumber, temp.toString());
                }
                else
                {
                    stmt.setNull(paramNumber, sqlType);
                }
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.DECIMAL:
            case Types.NUMERIC:
                // Every numeric SQL type, integer kinds included, is bound through setDouble, so
                // an INTEGER parameter receives e.g. 42.0 and the driver converts it.
                CellValue value = new CellValue();
                sheet.getCellValue(row, col, value);
                if (value.type == 1){
                    stmt.setDouble(paramNumber,value.number);
                }else{
                    stmt.setNull(paramNumber, sqlType);
                }
                break;
            case Types.DATE: //JDBC Date
                DateTime datetime = new DateTime();
                if (datetime.numberToDate(sheet.getNumberValue(row,col, false), 3))
                {
                    // getInstance starts at the current moment and set changes only year, month
                    // and day, so the Date also carries the current time of day.
                    Calendar cal = Calendar.getInstance();
                    // Calendar months are zero-based, so month 3 from DateTime becomes index 2.
                    cal.set(datetime.m_nYear, datetime.m_nMonth-1, datetime.m_nDay);
                    Date date = new Date(cal.getTime().getTime());
                    stmt.setDate(paramNumber, date);
                }
                else
                {
                    stmt.setNull(paramNumber,sqlType);//no date/time to pull out
                }
                break;
            case Types.TIME:
                DateTime time = new DateTime();
                if (time.numberToTime(sheet.getNumberValue(row,col,false),3))
                {
                    // The three-int Time constructor takes hour, minute and second directly and
                    // fixes the date part at 1 January 1970.
                    Time sqlTime = new Time(time.m_nHour, time.m_nMinute, time.m_nSecond);
                    stmt.setTime(paramNumber, sqlTime);
                }
                else
                {
                    stmt.setNull(paramNumber,sqlType);//nothing to pull out
                }
                break;
            case Types.TIMESTAMP:
                DateTime dattime = new DateTime();
                if (dattime.numberToDateTime(sheet.getNumberValue(row,col,false),3))
                {
                    Calendar caltime = Calendar.getInstance();
                    caltime.set(dattime.m_nYear,dattime.m_nMonth-1,dattime.m_nDay, dattime.m_nHour, dattime.m_nMinute, dattime.m_nSecond);
                    // Milliseconds are set separately because the six-field set leaves the current
                    // moment's milliseconds in place.
                    caltime.set(Calendar.MILLISECOND,dattime.m_nMilliSecond);
                    Timestamp stamp = new Timestamp(caltime.getTime().getTime());
                    stmt.setTimestamp(paramNumber, stamp);
                }
                else
                {
                    stmt.setNull(paramNumber,Types.TIMESTAMP); //nothing to pull out
                }
                break;
            default:
                throw new F1Exception((short) 48);
        }
    }

    public boolean isCloseResultset()
    {
        return this.closeResultset;
    }

    /**
     * Result column 1 lands at startcol and the first result row at startrow; values are converted
     * by the kind chosen from the metadata before any row is read.
     */
    public void populateGrid(ResultSet resultset, JDBCQueryObj queryobj) throws F1Exception, SQLException
    {
        // The lock is taken before the try, so if lock itself throws, releaseLock is not called.
        sheet.lock();
        try
        {
            // Set when a column of kind 7 is met; loading goes on and error 48 is thrown only
            // after formatting, sizing and closing.
            boolean abort = false;
            int startrow = queryobj.getStartRow();
            int startcol = queryobj.getStartCol();
            ResultSetMetaData metadata = resultset.getMetaData();
            int col_count = metadata.getColumnCount();
            // Indexed from 0 while JDBC columns start at 1, hence i-1 and col-1 throughout.
            ColumnSpec[] column_types = new ColumnSpec[col_count];
            for (int i=1; i<=col_count; i++)
            {
                int type = metadata.getColumnType(i);
                // An index later passed to getValueFormatAt; text, logical and unsupported columns
                // keep 0.
                int format = 0;
                // column kinds: 0 text, 1 number, 2 date, 3 time, 4 timestamp,
                // 5 logical, 7 unsupported, 8 text read as a stream
                int spec = 0;
 
                switch(type)
                {
                    case Types.CHAR:
                    case Types.VARCHAR:
                        break;
                    case Types.LONGVARCHAR:
                        // LONGVARCHAR is read through getBinaryStream rather than getString.
                        spec = 8;
                        break;
                    case Types.BIT:
                        spec = 5;
                        break;
                    case Types.TINYINT:
                    case Types.SMALLINT:
                    case Types.INTEGER:
                    case Types.BIGINT:
                    case Types.DECIMAL:
                    case Types.NUMERIC:
                    case Types.REAL:
                    case Types.DOUBLE:
                    case Types.FLOAT:
                        // Currency columns get format 7 instead of 0 but stay kind 1.
                        if (metadata.isCurrency(i))
                        {
                            format = 7;
                        }
                        spec = 1;
                        break;
                    case Types.DATE: //JDBC Date
                        spec = 2;
                        format = 14;
                        break;
                    
                    case Types.TIME:
                        spec = 3;
                        format = 18;
                        break;

                    case Types.TIMESTAMP:
                        spec = 4;
                        format = 22;
                        break;

                    // Any other type, e.g. BLOB or ARRAY, gets kind 7, which makes the row loop
                    // set abort.
                    default: spec = 7;
                        break;
                 }
                 column_types[i-1] = new ColumnSpec();
                 column_types[i-1].set(spec,((short)format));
                 // Labels go into the column headings when getColNamesInRow is -1, otherwise into
                 // that sheet row; e.g. startcol 2 puts result column 3's label at sheet column 4.
                 if (queryobj.isAutoColNames())
                 {
                    if (queryobj.getColNamesInRow() == -1)
                    {
                        sheet.setColText((i-1)+startcol, metadata.getColumnLabel(i));
                    }
                    else
                    {
                        sheet.setText(queryobj.getColNamesInRow(),(i-1)+startcol,metadata.getColumnLabel(i));
                    }
                }
            }
            
            // Advances once per result row, so afterwards it is one past the last written row;
            // e.g. start 5 with 3 rows ends at 8.
            int row = startrow;
            String cellValue = new String();
            
            // next() runs before the row check, so when the limit ends the loop, one result row
            // has already been consumed without being written.
            while (resultset.next() && (row <= 1073741824))
            {
                sheet.getOrCreateRow(row);
                for (int col = 1; col <= col_count; col++)
                {
                    switch(column_types[col-1].kind)
                    {
                        case 0:
                            String colval = resultset.getString(col);
                            if ( colval != null )
                            {
                                // Text longer than 32767 chars throws error 25; rows already
                                // written stay in the sheet, and the result set is not closed on
                                // this path.
                                if ( colval.length() <= 32767 )
                                {
                                    sheet.setText(row, (col-1)+startcol, colval);
                                }
                                else
                                {
                                    throw new F1Exception((short) 25);
                                }
                            }
                            break;
                        case 1:        
                            double doubleValue = resultset.getDouble(col);
                            // getDouble returns 0 for SQL NULL, so wasNull decides, and a NULL
                            // leaves the cell untouched.
                            if (!resultset.wasNull())
                            {
                                // The target cell's category is read before writing; in category 8
                                // the number goes in as text from String.valueOf, e.g. 1.0E10 for
                                // ten billion.
                                boolean appCurrencyCell = (sheet.getFormatCategory(row,(col-1)+startcol) == 8);
                                if (appCurrencyCell){
                                    cellValue = String.valueOf(doubleValue); //creates a string out of the double, to be formated by Currency category cell
                                    sheet.setText(row,(col-1)+startcol,cellValue);
                                }
                                else
                                    sheet.setNumber(row, (col-1)+startcol, doubleValue);
                            }
                            break;
                        case 5:        
                            boolean booleanValue = resultset.getBoolean(col);
                            // getBoolean returns false for NULL, so wasNull keeps NULL cells empty
                            // rather than false.
                            if (!resultset.wasNull())
                            {
                                sheet.setLogical(row, (col-1)+startcol, booleanValue);
                            }
                            break;
                        case 2: // date
                        case 3: // time
                        case 4: // timestamp
                            // Dates, times and timestamps are all fetched with getTimestamp, and
                            // the Calendar splits the value into fields in the default time zone.
                            java.sql.Timestamp tstamp = resultset.getTimestamp(col);
                            if (tstamp != null)
                            {
                                DateTime date2Write = new DateTime();
                                Calendar timeStampCal = Calendar.getInstance();
                                timeStampCal.setTime(tstamp);
                                // setDate takes month, day, year in that order, with the Calendar
                                // month shifted back to 1-based.
                                date2Write.setDate(timeStampCal.get(Calendar.MONTH)+1, timeStampCal.get(Calendar.DAY_OF_MONTH), timeStampCal.get(Calendar.YEAR));
                                // Nanoseconds over 1000000 give whole milliseconds, e.g. 250000000
                                // ns becomes 250.
                                int msecIn48biticks = tstamp.getNanos()/1000000;
                                date2Write.setTime(timeStampCal.get(Calendar.HOUR_OF_DAY), timeStampCal.get(Calendar.MINUTE), timeStampCal.get(Calendar.SECOND), msecIn48biticks);
                                boolean successful = date2Write.dateTimeToNumber();
                                // Only kind 4 gets the time-only fallback; a date or time column
                                // whose conversion fails leaves the cell empty.
                                if (successful == false && column_types[col-1].kind == 4)
                                {
                                    // a timestamp without a usable date may still hold a time
                                    successful = date2Write.timeToNumber((timeStampCal.get(Calendar.MONTH) == 0 && timeStampCal.get(Calendar.DAY_OF_WEEK) == 0 && timeStampCal.get(Calendar.YEAR) == 0));
                                    if (successful && queryobj.isAutoColFormats())
                                    {
                                        // The format is per column and applied after all rows, so
                                        // this change reaches every row of the column.
                                        column_types[col-1].format = (short) 18; // make sure the format is a Time format.
                                    }
                                }
 
                                if (successful)
                                {
                                    sheet.setNumber(row, (col-1)+startcol, date2Write.m_nNumber);
                                    // A value at exactly midnight with no nanoseconds switches the
                                    // whole column to format 14; the last row that changes format
                                    // decides what applyColumnFormats uses.
                                    if (timeStampCal.get(Calendar.HOUR_OF_DAY) == 0 && timeStampCal.get(Calendar.MINUTE)==0 && timeStampCal.get(Calendar.SECOND)==0 && tstamp.getNanos() == 0)
                                    {
                                        column_types[col-1].format = (short)14;
                                    }
                                }
                            }
                            break;
                        case 8:
                            try
                            {
                                InputStream bin = resultset.getBinaryStream(col);
                                byte[] buf     = new byte[256];
                                BaseFormat tbuf = new BaseFormat();
                                int n           = 0;
                                // Long text is read in 256-byte chunks, and an IOException becomes
                                // error 3.
                                // A SQL NULL gives no stream and leaves the cell empty.
                                while (bin != null && (n = bin.read(buf)) != -1)
                                {
                                    tbuf.append(buf,0,n);
                                }
                                if (bin != null)
                                    sheet.setText(row,(col-1)+startcol,tbuf.toString());
                            }
                            catch (IOException errc)
                            {
                                throw new F1Exception((short) 3);
                            }
                            break;
                        default:
                            // Only kind 7 reaches here; abort is set but the other columns in the
                            // row are still loaded.
                            abort = true;
                    }
                }
                row++; // increment row
            }
 
            if (queryobj.isAutoColFormats())
            {
                // row is passed as maxrow, and applyColumnFormats stops at maxrow-1, the last row
                // written.
                applyColumnFormats(startrow, startcol, row, col_count, column_types);
            }
            if (queryobj.isAutoColWidths())
            {
                // Widths are fitted over rows 0 through 1073741823 of just the loaded columns.
                sheet.setColWidthAuto(0, startcol, 1073741823, (startcol + col_count - 1), false);
            }
            
            if (queryobj.isAutoMaxRC())
            {
                SheetSettings settings = sheet.getViewState();
                // row-1 is the last written row; with no result rows it is startrow-1.
                settings.setMaxRow(row-1);
                settings.setMaxCol(startcol+(col_count-1));
            }
            
            // Reached only when the loop completes, so an exception thrown during loading leaves
            // the result set open.
            if (closeResultset)
            {
                resultset.close();
            }
            
            if (abort)
            {
                // unsupported column types are reported once the data is loaded
                throw new F1Exception((short) 48);
            }
        }
        finally
        {
            // Runs on every exit from the try, including error 25, error 3, error 48 and
            // SQLException.
            sheet.releaseLock();
        }
    }

    public void setCloseResultset(boolean clsResultset)
    {
        closeResultset = clsResultset;
    }

    /**
     * Applies each column's ColumnSpec format to rows rowstart through maxrow-1; spec is indexed
     * by offset from colstart, e.g. sheet column colstart+2 uses spec[2].
     */
    private void applyColumnFormats(int rowstart, int colstart, int maxrow, int numColumns, ColumnSpec[] spec)
    {
        // One Bounds object is reset and reused for each column.
        Bounds columnBnds = new Bounds(0,0,0,0);
        FormatOptions fmt = null;
   
        try
        {
            for (int i=colstart; i<(colstart+numColumns); i++)
            {
                columnBnds.set(rowstart, i, maxrow-1, i);
                // The format index comes from ColumnSpec, e.g. 14 for a date column or 18 for a
                // timestamp switched to a time format.
                fmt = sheet.m_book.getValueFormatAt(spec[i-colstart].format);
                // An F1Exception from any column ends the loop, so later columns keep their
                // formats and populateGrid carries on.
                sheet.setRangeFormat(columnBnds, fmt);
            }
        }
        catch (F1Exception errState)
        {
            // formatting errors are ignored
        }
    }
}
