package com.f1j.jdbc;

import com.zenvarix.util.F1Exception;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Moves data between a sheet and JDBC: binds cells to statement parameters and fills cells
 * from a result set.
 */
public interface JDBC
{
    /**
     * paramNumber counts from 1, as in JDBC.
     */
    public void bindParameter(PreparedStatement stmt, int paramNumber, int row, int col, int sqlType) throws F1Exception, SQLException;

    public boolean isCloseResultset();

    public void populateGrid(ResultSet resultset, JDBCQueryObj queryobj) throws F1Exception, SQLException;

    public void setCloseResultset(boolean clsResultset);
}
