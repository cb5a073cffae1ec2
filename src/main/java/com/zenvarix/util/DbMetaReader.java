/*
 * Lists table and column names from a database's JDBC metadata, using one connection built from
 * the stored driver class, URL and credentials. Both list methods go through openConnection, which
 * registers the driver on first use and then reuses the cached connection.
 */
package com.zenvarix.util;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class DbMetaReader {
    private String driverClass;
    private String url;
    private String user;
    private String password;
    private boolean driverLoaded;
    private Connection connection;

    public DbMetaReader(String string, String string2, String string3, String string4) {
        this.driverClass = string;
        this.url = string2;
        this.user = string3;
        this.password = string4;
        this.driverLoaded = false;
        this.connection = null;
    }

    private Connection openConnection() throws SQLException {
        if (!this.driverLoaded) {
            try {
                // Creates the driver by reflection and registers it. Each of the three reflective
                // failures becomes an SQLException with no message, and driverLoaded stays false,
                // so the next call tries again.
                DriverManager.registerDriver((Driver)Class.forName(this.driverClass).newInstance());
            }
            catch (InstantiationException instantiationException) {
                throw new SQLException();
            }
            catch (IllegalAccessException illegalAccessException) {
                throw new SQLException();
            }
            catch (ClassNotFoundException classNotFoundException) {
                throw new SQLException();
            }
            this.driverLoaded = true;
        }
        if (this.driverLoaded && this.connection == null) {
            try {
                this.connection = DriverManager.getConnection(this.url, this.user, this.password);
            }
            catch (SQLException sQLException) {
                // A failed connect leaves the cache empty, so the next call connects again.
                this.connection = null;
                throw sQLException;
            }
        }
        return this.connection;
    }

    public String getDriverClass() {
        return this.driverClass;
    }

    public String getUrl() {
        return this.url;
    }

    public String getUser() {
        return this.user;
    }

    public String getPassword() {
        return this.password;
    }

    public Vector listTables(int n) throws SQLException {
        Vector<String> vector = new Vector<String>();
        Connection connection = this.openConnection();
        if (connection != null) {
            // Type filter for getTables: 0 tables, 1 views, 2 aliases and synonyms, 3 system
            // tables, 4 global and local temporaries. Where only one type applies, the second slot
            // holds a single space. For any other n, both slots stay null.
            String[] stringArray = new String[2];
            switch (n) {
                case 0: {
                    stringArray[0] = "TABLE";
                    stringArray[1] = " ";
                    break;
                }
                case 1: {
                    stringArray[0] = "VIEW";
                    stringArray[1] = " ";
                    break;
                }
                case 2: {
                    stringArray[0] = "ALIAS";
                    stringArray[1] = "SYNONYM";
                    break;
                }
                case 3: {
                    stringArray[0] = "SYSTEM TABLE";
                    stringArray[1] = " ";
                    break;
                }
                case 4: {
                    stringArray[0] = "GLOBAL TEMPORARY";
                    stringArray[1] = "LOCAL TEMPORARY";
                    break;
                }
            }
            // Catalog and schema are null, so they do not narrow the search, and "%" matches every
            // table name.
            ResultSet resultSet = connection.getMetaData().getTables(null, null, "%", stringArray);
            while (resultSet.next()) {
                vector.addElement(resultSet.getString("TABLE_NAME"));
            }
            resultSet.close();
        }
        return vector;
    }

    public Vector listColumns(String string) throws SQLException {
        Vector<String> vector = new Vector<String>();
        Connection connection = this.openConnection();
        // The connection is still opened when the name is null; only the metadata query is
        // skipped, which gives an empty list.
        if (connection != null && string != null) {
            // The name is a JDBC pattern, so "%" and "_" in it act as wildcards. A table of that
            // name in several schemas adds its columns once per schema.
            ResultSet resultSet = connection.getMetaData().getColumns(null, null, string, null);
            while (resultSet.next()) {
                vector.addElement(resultSet.getString("COLUMN_NAME"));
            }
            resultSet.close();
        }
        return vector;
    }
}
