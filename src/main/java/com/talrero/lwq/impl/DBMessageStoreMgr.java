/*
 * JDBC-backed base for message store managers; subclasses supply the driver class name, the
 * table-creation SQL, store creation and compression. The pool id (used as the JDBC URL), message
 * DB id and table name are set separately, and each setter calls checkForChange, which runs
 * initialize only once all three are non-null and again on every later change. initialize loads
 * the driver, replaces the connection, makes sure the tables named by the upper-cased table name
 * plus _MESSAGE and _DELIVERY exist, then compresses the database through DBCompressor. Failures
 * during initialization are logged rather than thrown.
 */
package com.talrero.lwq.impl;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.db.DBAccessObject;
import com.talrero.lwq.management.DBCompressor;
import com.talrero.lwq.management.DerbyStatistics;
import com.talrero.lwq.storage.MessageStore;
import com.talrero.lwq.storage.TransactionContext;
import com.talrero.lwq.util.LwqLogger;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class DBMessageStoreMgr extends AbstractMessageStoreMgr {
	/**
	 * Single connection used by the synchronized table methods; replaced by initialize and closed
	 * by setJdbcPoolId and close.
	 */
	protected Connection dbConnection;
	
	private String dbPoolId;
	private String messageDbId;
	private String tableName;
	
	protected final static String MESSAGE_TABLE_POSTFIX = "_MESSAGE";
	protected final static String DELIVERY_TABLE_POSTFIX = "_DELIVERY";
	
	private WmJournalLogger logger = LwqLogger.getLogger(DBMessageStoreMgr.class);
	private WmJournalLogger globalizedLogger = LwqLogger.getGlobalizedLogger(DBMessageStoreMgr.class);
	
	protected DBMessageStoreMgr(String qStoreId) {
		super(qStoreId);
	}
	
	/**
	 * The table step runs even without a connection, since initializeTable then returns early; an
	 * LwqException from initializeTable skips compressDBOnStartup because both share a try block.
	 */
	protected void initialize() {
		loadJdbcDriver();
		try {
			// A connection opened by an earlier run is closed before it is replaced.
			closeDBConnection(dbConnection);
			dbConnection = getNewDBConnection();
		} catch (LwqException exc) {
			logger.error("Error.DBMessageStore.Initialization", new Object[0], exc);
		}
		try {
			initializeTable();
			compressDBOnStartup();
		} catch (LwqException exc) {
			logger.error("Error.DBMessageStore.Initialization", new Object[0], exc);
		}
	}
	
	public TransactionContext createTransactionContext() throws LwqException {
		return new DBTransactionContext();
	}
	
	public String getJdbcPoolId() {
		return dbPoolId;
	}

	/**
	 * The old connection is closed and cleared first; a new one is opened only when checkForChange
	 * finds all three settings present.
	 */
	public void setJdbcPoolId(String newPoolId) throws LwqException {
		closeDBConnection(dbConnection);
		dbConnection = null;
		dbPoolId = newPoolId;
		
		checkForChange();
	}
	
	public String getMessageDbId() {
		return messageDbId;
	}
	
	public void setMessageDbId(String newId) throws LwqException {
		messageDbId = newId;
		
		checkForChange();
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public void setTableName(String newTableName) throws LwqException {
		tableName = newTableName;
		
		checkForChange();
	}
	
	/**
	 * The connection is closed only after the parent close has run.
	 */
	public void close() throws LwqException {
		super.close();
		closeDBConnection(dbConnection);
	}
	
	private Connection getNewDBConnection() throws LwqException {
		try {
			
			// dbPoolId is used as the JDBC URL, so a driver accepting it must be registered with
			// DriverManager.
			return DriverManager.getConnection(dbPoolId);
		} catch (SQLException exc) {
			globalizedLogger.error("Error.DBMessageStore.NoDBConnection", new Object[0], exc);
			throw new LwqException("Unable to obtain a DB Connection.", exc);
		}
	}
	
	private void loadJdbcDriver() {
		try {
			// Class.forName runs the driver's static initializer, which by JDBC convention
			// registers it with DriverManager; failures are only logged, so they surface later
			// when getConnection fails.
			Class.forName(getJdbcDriver()).newInstance();
		} catch (InstantiationException exc) {
			logger.error("Error.DBMessageStore.LoadJDBCDriver", new Object[0], exc);
		} catch (IllegalAccessException exc) {
			logger.error("Error.DBMessageStore.LoadJDBCDriver", new Object[0], exc);
		} catch (ClassNotFoundException exc) {
			logger.error("Error.DBMessageStore.LoadJDBCDriver", new Object[0], exc);
		}
	}

	public void closeDBConnection() {
		closeDBConnection(dbConnection);
	}
	
	private void closeDBConnection(Connection dbConn) {
		if (dbConn != null) {
			try {
				dbConn.close();
			} catch (SQLException exc) {
				logger.error("Error.DBMessageStore.CloseConnection", new Object[0], exc);
			}
		}
	}
	
	/**
	 * Runs the subclass's statements in list order; the first failing one stops the rest, and the
	 * statement is closed either way.
	 */
	synchronized protected void createTable() throws SQLException {
		Statement stmt = dbConnection.createStatement();
		
		try {
			ArrayList<String> commands = getCreateTableSQL(tableName);
			for (int iii = 0; iii < commands.size(); iii++) {
				String command = commands.get(iii);
				stmt.execute(command);
			}
		} finally {
			stmt.close();
		}
	}
	
	synchronized private void initializeTable() throws LwqException {
		if ((dbConnection == null) || (tableName == null))
			return;

		try {
			DatabaseMetaData dbMetaData = dbConnection.getMetaData();
			
			String schema = null;
			// A null schema searches every schema, and the % pattern also returns other tables
			// sharing the prefix; for table name queue, QUEUE2_MESSAGE also matches, but only
			// QUEUE_MESSAGE and QUEUE_DELIVERY are counted.
			ResultSet tables = dbMetaData.getTables(null, schema, tableName.toUpperCase() + "%", new String[] {"TABLE"});
			
			boolean foundTable = false;
			HashMap<String, Boolean> tablesNeeded = new HashMap<String, Boolean>();
			tablesNeeded.put(tableName.toUpperCase() + MESSAGE_TABLE_POSTFIX, false);
			tablesNeeded.put(tableName.toUpperCase() + DELIVERY_TABLE_POSTFIX, false);
			while (tables.next()) {
				String aTableName = tables.getString("TABLE_NAME");
				if (tablesNeeded.containsKey(aTableName))
					tablesNeeded.put(aTableName, true);
				if (!tablesNeeded.containsValue(false)) {
					foundTable = true;
					break;
				}
			}
			
			tables.close();
			// Both tables found means nothing to do; exactly one found is treated as corruption
			// and thrown; neither found leads to creating them.
			if (foundTable)
			    return ;
			else if (tablesNeeded.containsValue(true)) {
			    LwqException exc = new LwqException("Corrupted Databse.  Plese clean it up");
			    globalizedLogger.fatal("Error.DBMessageStore.CorruptedDB", new Object[0], exc);				
			    throw exc;
			}
			
			createTable();
			
			return;
		} catch (SQLException exc) {
			// SQL errors from the metadata lookup or createTable are logged, not rethrown.
			logger.error("Error.DBMessageStore.Initialization", new Object[0], exc);
		}
	}
	
	/**
	 * Keeps initialize from running on a partial configuration; once all three values are set,
	 * every setter call reinitializes.
	 */
	protected void checkForChange() {
		if ((messageDbId != null) && (dbPoolId != null) && (tableName != null)) {
			initialize();
		}
	}
	
	public DBAccessObject getDatabaseAccessObject(){
		return new DBAccessObject(this);
	}
	
	abstract protected String getJdbcDriver();
	abstract protected ArrayList<String> getCreateTableSQL(String tableName) throws SQLException;

	abstract public MessageStore openMessageStore(String queueId) throws LwqException;
	abstract public MessageStore createMessageStore(String queueId) throws LwqException;
	
	/**
	 * Compress the underlying data in place. 
	 */
	abstract public void compressTableInPlace() throws LwqException;
	
	/**
	 * Compress the underlying data by copying it.
	 */	
	abstract public void compressDBByCopy() throws LwqException;
	
	abstract public DerbyStatistics getDatabaseStatistics() throws LwqException;
	
	/**
	 * A compression failure is logged with the store id and does not stop initialization.
	 */
	private void compressDBOnStartup(){
		DBCompressor compressor = new DBCompressor();
		try {
			compressor.compress(this);
		} catch (LwqException e) {
			logger.error("Error while compressing Database. queue store id " + getQueueStoreId(), e);
		}
	}
}
