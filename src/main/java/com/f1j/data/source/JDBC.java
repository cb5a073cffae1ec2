package com.f1j.data.source;

import com.f1j.data.query.JdbcQuery;
import com.f1j.spreadsheet.BookImpl;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * A data source that reads a database through JDBC. The connection is made from the driver
 * class, the database URL and the user and password (or the advanced connection properties),
 * or from a data source that a JNDI name finds.
 */
public class JDBC extends SourceImpl implements ParameterizedQuery {
   private String driverName;
   private String database;
   private String userName;
   private String password;
   private String jndiName;
   private Properties advancedConnectionProperties;

   /**
    * Bit 0 keeps the connection open from one refresh to the next.
    */
   private int connectionUseOptimizationFlag;

   /**
    * Set only when bit 0 was on at connect. resetOpenConnection closes and clears it whenever a
    * connection setting changes.
    */
   private Connection openConnection;

   public JDBC(String name, BookImpl book) {
      super(name, book);
   }

   /**
    * A connection lent to one query run; {@link #release} gives it back.
    */
   public class ConnectionHandle {
      private Connection connection;

      ConnectionHandle(Connection connection) {
         this.connection = connection;
      }

      public PreparedStatement prepareStatement(String sql) throws SQLException {
         return connection.prepareStatement(sql);
      }

      public CallableStatement prepareCall(String sql) throws SQLException {
         return connection.prepareCall(sql);
      }

      public void release() throws SQLException {
         // The kept connection stays open for the next run and every other connection is closed.
         // If bit 0 was turned off since, the kept one is closed here, and openConnection() then
         // finds it closed and connects again.
         if ((connectionUseOptimizationFlag & 1) != 0 && openConnection == connection)
            return;
         connection.close();
      }
   }

   public String getDriverName() {
      return driverName;
   }

   public void setDriverName(String driverName) {
      this.driverName = driverName;
      // Drops the kept connection so the next run connects with the new setting.
      resetOpenConnection();
      markBookChanged();
   }

   public String getDatabase() {
      return database;
   }

   public void setDatabase(String database) {
      this.database = database;
      resetOpenConnection();
      markBookChanged();
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
      resetOpenConnection();
      markBookChanged();
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
      resetOpenConnection();
      markBookChanged();
   }

   public String getJndiName() {
      return jndiName;
   }

   public void setJndiName(String jndiName) {
      this.jndiName = jndiName;
      resetOpenConnection();
      markBookChanged();
   }

   /**
    * The properties are handed to the driver in place of the user and password.
    */
   public void setAdvancedConnectionProperties(Properties properties) {
      advancedConnectionProperties = properties;
      resetOpenConnection();
      markBookChanged();
   }

   public int getConnectionUseOptimizationFlag() {
      return connectionUseOptimizationFlag;
   }

   public void setConnectionUseOptimizationFlag(int flag) {
      // Only bits 0 to 2 are stored, e.g. 9 is stored as 1. A connection already kept is not
      // closed by this.
      connectionUseOptimizationFlag = flag & 7;
      markBookChanged();
   }

   /**
    * Opens a connection from the settings, or reuses the one kept open.
    *
    * @return the connection for one query run.
    */
   public ConnectionHandle openConnection() throws Exception {
      // A kept connection is reused as long as it is open, whatever bit 0 is now.
      if (openConnection != null && !openConnection.isClosed())
         return new ConnectionHandle(openConnection);
      Connection connection = connect();
      if ((connectionUseOptimizationFlag & 1) != 0)
         openConnection = connection;
      return new ConnectionHandle(connection);
   }

   /**
    * Tries the settings: connects and closes again.
    *
    * @return the connection made (already closed), or <code>null</code> when none could be made.
    */
   public Connection getConnection() {
      // Only the null result tells failure: the connection returned is already closed and cannot
      // be used.
      try {
         Connection connection = connect();
         connection.close();
         return connection;
      } catch (Exception e) {
         return null;
      }
   }

   private Connection connect() throws Exception {
      // A JNDI name takes precedence over the driver, URL and advanced properties. With no user
      // name, the data source's own credentials are used.
      if (jndiName != null && jndiName.length() > 0) {
         DataSource ds = (DataSource) new InitialContext().lookup(jndiName);
         return (userName == null || userName.length() == 0) ? ds.getConnection() : ds.getConnection(userName, password);
      }
      // Loading the class lets a driver register itself with DriverManager. With no name, a
      // registered driver must accept the URL.
      if (driverName != null && driverName.length() > 0)
         Class.forName(driverName);
      // When advanced properties are set they replace the user and password entirely.
      Properties info = advancedConnectionProperties;
      if (info == null) {
         info = new Properties();
         // A null user or password is left out, not sent as an empty string.
         if (userName != null)
            info.setProperty("user", userName);
         if (password != null)
            info.setProperty("password", password);
      }
      return DriverManager.getConnection(database, info);
   }

   private void resetOpenConnection() {
      if (openConnection != null) {
         try {
            openConnection.close();
         } catch (SQLException e) {
            // the connection is dropped either way
         }
         openConnection = null;
      }
   }

   /**
    * Clears the connection settings and the queries' settings.
    */
   public void resetConnection() {
      super.reset();
      driverName = null;
      database = null;
      userName = null;
      password = null;
      jndiName = null;
      advancedConnectionProperties = null;
      connectionUseOptimizationFlag = 0;
      resetOpenConnection();
      // Only clears query settings when the source has queries.
      if (dataQueryCollection != null && !dataQueryCollection.isEmpty()) {
         ((JdbcQuery) getDataQuery(false)).reset();
      }
   }

   /**
    * Sets the text of the first query, as an older record stores it.
    */
   public void setQuery(String query) {
      ((JdbcQuery) getDataQuery(true)).setQuery(query, false);
   }

   /**
    * An older record's connection parameters: the database URL.
    */
   public void setConnectionParameters(String connectionParameters) {
      // Goes through setDatabase, so a kept connection is dropped here as well.
      setDatabase(connectionParameters);
   }

   public void setParameter(int index, int type, String value) {
      ((JdbcQuery) getDataQuery(true)).getParameterCollection().addInputParameter(index, type, value);
   }
}
