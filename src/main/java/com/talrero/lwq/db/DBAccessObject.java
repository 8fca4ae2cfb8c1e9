package com.talrero.lwq.db;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.impl.DBMessageStoreMgr;
import com.talrero.lwq.storage.TransactionContext;
import com.talrero.lwq.util.DBPool;
import com.talrero.lwq.util.LwqLogger;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Runs SQL against the message table of the store that msgStoreMgr manages.
 */
public class DBAccessObject {
	private DBMessageStoreMgr msgStoreMgr;

	private static final String MESSAGE_TABLE_POSTFIX = "_MESSAGE";

	private transient WmJournalLogger logger = LwqLogger.getLogger(DBAccessObject.class);

	public DBAccessObject(DBMessageStoreMgr msgStoreMgr) {
		this.msgStoreMgr = msgStoreMgr;
	}

	/**
	 * Returns a list of of the unique queue_ids that were persisted in the DB impl
	 * for LWQ.
	 * 
	 * @return ArrayList
	 */
	public ArrayList<String> getAllMessageStoreIds(TransactionContext context) throws LwqException {
		// For example, table name "LWQ" gives "LWQ_MESSAGE". It is concatenated into the SQL
		// because JDBC cannot bind identifiers.
		String messageTableName = msgStoreMgr.getTableName() + DBAccessObject.MESSAGE_TABLE_POSTFIX;
		StringBuffer sqlStmt = new StringBuffer();
		sqlStmt.append("SELECT DISTINCT QUEUE_ID FROM ");
		sqlStmt.append(messageTableName);

		Connection conn = null;
		ArrayList<String> list = new ArrayList<String>();
		try {
			// context is not used to pick the connection; each call takes a pooled connection.
			conn = getAutoCommitConnection(context);
			Statement selectStmt = conn.createStatement();
			ResultSet results = selectStmt.executeQuery(sqlStmt.toString());

			// DISTINCT removes duplicate ids, and an empty table yields an empty list.
			while (results.next()) {
				list.add(results.getString("QUEUE_ID"));
			}
			selectStmt.close();
			results.close();
		} catch (SQLException exc) {
			closeConnection(conn);
			logger.error("Error.DB.Fetch", new Object[0], exc);
			throw new LwqException("SQL Error reading message.", exc);
		} finally {
			// If closing throws LwqException here, it replaces any exception thrown from the try
			// block.
			closeAutoConnection(conn);
		}

		return list;
	}

	/**
	 * Obtains a connection to the datastore implementation from the pool.
	 *
	 * @return Connection
	 * @throws com.talrero.lwq.LwqException
	 * @see #closeAutoConnection
	 */
	private Connection getAutoCommitConnection(TransactionContext context) throws LwqException {
		// The pool is chosen by the queue store id, not by the transaction context.
		return DBPool.getInstance(msgStoreMgr.getQueueStoreId()).getConnection();
	}
	
	private void closeConnection(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
			logger.error("Error.MessageStore.CloseConnection", e);
		}
	}

	/**
	 * Closes a connection to the underlying datastore
	 *
	 * @see #getAutoCommitConnection
	 */
	private void closeAutoConnection(Connection conn) throws LwqException {
		// conn is null when getConnection failed, and then nothing is released.
		if (conn != null) {
			try {
				// Set the connection back to its default - commit mode is ON. A connection that the
				// error path closed is only released.
				if (!conn.isClosed()) {
					conn.setAutoCommit(true);
				}
			} catch (java.sql.SQLException exc) {
				logger.error("Error.DB.Transaction", new Object[0], exc);
				throw new LwqException("Failed to set connection to auto-commit", exc);
			} finally {
				// The connection goes back to the pool even if resetting auto-commit failed.
				DBPool.getInstance(msgStoreMgr.getQueueStoreId()).releaseConnection(conn);
			}
		}
	}

}
