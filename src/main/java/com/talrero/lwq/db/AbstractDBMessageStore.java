/*
 * Persists the messages of one queue in two JDBC tables whose names are the store manager's base
 * table name plus a postfix: a message table with the serialized envelope and body, priority,
 * timestamps and application id, and a delivery table with a delivery count and last delivery
 * time. Writes get a connection through getConnection, which binds one connection with auto-commit
 * off to a transactional context and otherwise takes a pooled one. A write on an auto-commit
 * connection is committed at once; otherwise it waits for commit or rollback on the context. The
 * cached message count and the optional monitors follow the same split, with pending per-context
 * values settled by commit and dropped by rollback. Reads use a separate pooled connection each
 * call, and every public operation except open, close and rollback first rejects a CLOSED store.
 */
package com.talrero.lwq.db;

import com.talrero.lwq.Envelope;
import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.talrero.lwq.config.StorageConfigManager;
import com.talrero.lwq.impl.DBMessageStoreMgr;
import com.talrero.lwq.impl.DBTransactionContext;
import com.talrero.lwq.impl.EnvelopeImpl;
import com.talrero.lwq.impl.MessageImpl;
import com.talrero.lwq.management.AverageValueObject;
import com.talrero.lwq.management.LwqInstanceCountMonitor;
import com.talrero.lwq.management.LwqScalarAverageMonitor;
import com.talrero.lwq.management.LwqScalarMonitor;
import com.talrero.lwq.management.LwqStatistic;
import com.talrero.lwq.management.LwqTimestampMonitor;
import com.talrero.lwq.storage.MessageStore;
import com.talrero.lwq.storage.TransactionContext;
import com.talrero.lwq.util.DBPool;
import com.talrero.lwq.util.KeyGenerator;
import com.talrero.lwq.util.LwqLogger;
import com.talrero.lwq.util.LwqObjectInputStream;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;

// This is the basic implementation for Message Store.
// The tables for a Message Store are 1 message table and 1 delivery table.
// The names of the tables are <base name> + _MESSAGE and <base name> + _DELIVERY.
// The delivery table holds delivery count and timestamp for every message.
public class AbstractDBMessageStore implements MessageStore, LwqStatistic {
	
	/**
	 * Key passed to StorageConfigManager and DBPool, so it selects both the configuration and the
	 * connection pool; the constructor always overwrites this default.
	 */
	protected String queueStoreId = "LwqConfig"; 
	/**
	 * Written into and matched against the QUEUE_ID column by every statement, which lets several
	 * queues share the same two tables.
	 */
	private String queueId;
	/**
	 * Supplies the base table name that both postfixes are appended to for every statement.
	 */
	private DBMessageStoreMgr msgStoreMgr;
	/**
	 * OPEN or CLOSED; checkState throws while it is CLOSED, and only open sets it back to OPEN.
	 */
	protected State state;
	/**
	 * Committed message count. It changes only after a database commit, either right after an
	 * auto-commit write or when commit folds in a context's pending total, so uncommitted work is
	 * never visible here. volatile makes the latest write visible to readers on other threads.
	 */
	protected volatile long numberOfMessages = 0;
	
	private static final String MESSAGE_TABLE_POSTFIX = "_MESSAGE";
	private static final String DELIVERY_TABLE_POSTFIX = "_DELIVERY";
	
	/**
	 * When false, delivery-table reads, inserts, updates and deletes are all skipped, and fetched
	 * messages keep whatever delivery count MessageImpl starts with.
	 */
	protected boolean enableDeliveryCount = true;
	
	
	/**
	 * Set from the row count by open and zeroed by clear and close; the value that
	 * getNumberOfMessagesSinceStartup reports comes from its monitor instead.
	 */
	protected long numberOfMessagesSinceStartup = 0;
	protected long numberOfUncommittedInsertedMessages = 0;
	
	/**
	 * Each monitor stays null unless its configuration flag was on when the store was built; the
	 * uses below test for null before calling it.
	 */
	protected LwqTimestampMonitor lastInsertTimeStampMonitor = null;
	protected LwqTimestampMonitor lastRemoveTimeStampMonitor = null;
	protected LwqScalarMonitor numberOfMessagesSinceStartupMonitor = null;	
	protected LwqScalarAverageMonitor messageAverageLifeSpanMonitor = null;
	protected LwqInstanceCountMonitor numberOfRedeliveryMessagesSinceStartupMonitor = null;
	protected LwqInstanceCountMonitor averageDeliveryCountSinceStartupMonitor = null;
	
	/**
	 * Errors and debug output go to logger; the monitor getters warn through globalizedLogger.
	 */
	private WmJournalLogger logger = LwqLogger.getLogger(AbstractDBMessageStore.class);
	private WmJournalLogger globalizedLogger = LwqLogger.getGlobalizedLogger(AbstractDBMessageStore.class);
	
	
	/**
	 * Pending change to the message count for each transaction context id: plus one per insert and
	 * minus one per delete done on a connection without auto-commit. commit adds the entry to
	 * numberOfMessages and rollback drops it. Example: context 7 inserts three messages and
	 * deletes one, leaving 2, so its commit raises numberOfMessages by 2.
	 */
	private Hashtable<Long,Long> uncommittedNumberOfMessages = new Hashtable<Long,Long>();
	
	/**
	 * Reads the configuration once. A flag turned on later creates no monitor, and the getters
	 * then report 0; a flag turned off later makes the getters throw while the monitor keeps being
	 * updated.
	 */
	protected AbstractDBMessageStore(String qStoreId, String queueId, 
								  DBMessageStoreMgr msgStoreMgr) {
		this.queueStoreId = qStoreId;
		this.queueId = queueId;
		this.msgStoreMgr = msgStoreMgr;
		this.state = State.OPEN;
		
		// Check configuration to see if we need to maintain the message delivery 
		// counts.
		if (StorageConfigManager.getInstance(queueStoreId).getDisableDeliveryCount()) {
			enableDeliveryCount = false;
		}
		if (StorageConfigManager.getInstance(queueStoreId).getLastEnqueueTimestamp()) {
			lastInsertTimeStampMonitor = new LwqTimestampMonitor();
		}
		if (StorageConfigManager.getInstance(queueStoreId).getLastDequeueTimestamp()) {
			lastRemoveTimeStampMonitor = new LwqTimestampMonitor();
		}
		if (StorageConfigManager.getInstance(queueStoreId).getNumberOfMessagesSinceStartup()) {
			numberOfMessagesSinceStartupMonitor = new LwqScalarMonitor();
		}
		if (StorageConfigManager.getInstance(queueStoreId).getMessageAverageLifeSpan()) {
			messageAverageLifeSpanMonitor = new LwqScalarAverageMonitor();
		}
		if (StorageConfigManager.getInstance(queueStoreId).getNumberOfRedeliveryMessagesSinceStartup()) {
			numberOfRedeliveryMessagesSinceStartupMonitor = new LwqInstanceCountMonitor();
		}
		if (StorageConfigManager.getInstance(queueStoreId).getAverageDeliveryCount()) {
			averageDeliveryCountSinceStartupMonitor = new LwqInstanceCountMonitor();
		}
	}
	
	public String getName() {
		return queueId;
	}

	/**
	 * Stores one message and returns its id. It keeps the message's own id unless that is -1, in
	 * which case KeyGenerator supplies one. With an auto-commit connection the row is committed
	 * here and the counters move at once. Otherwise the pending count for the context grows by one
	 * and the monitors record uncommitted values for commit or rollback to settle. An LwqException
	 * from insertMessage skips the catch below, and closeConnection in finally then rolls back a
	 * pooled connection.
	 */
	public long insert(TransactionContext context, Message msg) throws LwqException {
		checkState();
		Connection conn = null;
		
		long messageId = msg.getMessageId();
		if (messageId == -1) {
			messageId = KeyGenerator.getKey();
		}
		
		try {
			conn = getConnection(context);
			// The connection's own auto-commit flag picks the path. getConnection turns
			// auto-commit off on a connection it binds to a transactional context, so that context
			// defers to commit(context). Any connection that arrives with auto-commit on is
			// committed right here.
			boolean prevAutoCommit = conn.getAutoCommit();
			if (prevAutoCommit) {
				conn.setAutoCommit(false);
			}
			insertMessage(conn, messageId, msg);
			
			if (prevAutoCommit) {
				// We are running in auto commit so commit it here
				conn.commit();
				conn.setAutoCommit(true);
				// The counters move only after the commit has succeeded, so an insert that fails
				// leaves numberOfMessages and the monitors unchanged.
				numberOfMessages++;
				if (numberOfMessagesSinceStartupMonitor != null) {
					numberOfMessagesSinceStartupMonitor.increment(1);
				}
				if (lastInsertTimeStampMonitor != null) {
					lastInsertTimeStampMonitor.update();
				}
			} else {
				// Deferred path: the insert is added to this context's pending total, which starts
				// from 0 when the context has no entry yet.
				Long ctxId = context.getId();
				Long counter = uncommittedNumberOfMessages.get(ctxId);
				if (counter == null) {
					counter = new Long(0);
				}
				counter++;
				uncommittedNumberOfMessages.put(ctxId, counter);
				
				if (numberOfMessagesSinceStartupMonitor != null) {
					numberOfMessagesSinceStartupMonitor.incrementUncommittedValue(1);
				}
				if (lastInsertTimeStampMonitor != null) {
					lastInsertTimeStampMonitor.setHasUncommittedValue(true);
				}
			}
		} catch (SQLException exc) {
			// Only SQL errors from the auto-commit handling or the commit reach this catch.
			// Closing the connection here makes closeConnection in finally skip its rollback and
			// auto-commit reset and only release the connection.
			try {
				conn.close();
			} catch (SQLException e) {
				logger.error("Error.DB.Insert", new Object[] { new Long(messageId) }, exc);
			}
			logger.error("Error.DB.Insert", new Object[] { new Long(messageId) }, exc);
			throw new LwqException("Failed to insert a message:" + messageId, exc);
		} finally {
			closeConnection(context, conn);
		}
		return messageId;
	}
	

	// Method inserts a message. Auto Commit is done in the caller.
	private void insertMessage(Connection conn, long messageId, Message msg) throws LwqException {
		StringBuffer sqlInsert = new StringBuffer();
		sqlInsert.append("INSERT INTO ");
		sqlInsert.append(msgStoreMgr.getTableName() + MESSAGE_TABLE_POSTFIX);
		sqlInsert.append(" (QUEUE_ID, MESSAGE_ID, PRIORITY, INSERTION_TIMESTAMP, ");
		sqlInsert.append("  EXPIRATION, APP_MESSAGE_ID, ENVELOPE, MESSAGE) ");
		sqlInsert.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
		
		// The cast throws ClassCastException, not LwqException, if the envelope object is not
		// Serializable.
		byte[] envelope = flattenObject((Serializable)msg.getEnvelope());
		byte[] msgBody = flattenObject(msg.getBody());
		
		try {
			PreparedStatement insertStmt = conn.prepareStatement(sqlInsert.toString(),
						Statement.RETURN_GENERATED_KEYS);
			ByteArrayInputStream eais = new ByteArrayInputStream(envelope);
			ByteArrayInputStream mbais = new ByteArrayInputStream(msgBody);
			
			Timestamp insertionTS = null;
			if (msg.getInsertionTimestamp() != null) {
				insertionTS = new Timestamp(msg.getInsertionTimestamp().getTimeInMillis());
			}
			
			Timestamp expirationTS = null;
			if (msg.getExpiration() != null) {
				expirationTS = new Timestamp(msg.getExpiration().getTimeInMillis());
			}
			
			// Parameter positions must follow the column list above: queue, id, priority,
			// insertion time, expiration, application id, envelope, body.
			insertStmt.setString(1, queueId);
			insertStmt.setLong(2, messageId);
			insertStmt.setInt(3, msg.getPriority());
			insertStmt.setTimestamp(4, insertionTS);
			insertStmt.setTimestamp(5, expirationTS);
			insertStmt.setString(6, msg.getAppMsgId());
			// The length argument tells the driver how many bytes to read from each stream, so it
			// must equal the serialized array size.
			insertStmt.setBinaryStream(7, eais, envelope.length);
			insertStmt.setBinaryStream(8, mbais, msgBody.length);
			
			insertStmt.executeUpdate();
			if (logger.isDebugEnabled()) {
				logger.debug("Debug.DB.InsertMessageInfo", new Object[] { new Long(messageId) } );
			}
			insertStmt.close();
			mbais.close();
			eais.close();
		} catch (SQLException exc) {
			logger.error("Error.DB.Insert", new Object[] { new Long(messageId) }, exc);
			throw new LwqException("Failed to insert a message:" + messageId, exc);
		} catch (IOException exc) {
			logger.error("Error.DB.Insert", new Object[] { new Long(messageId) }, exc);
			throw new LwqException("Failed to insert a message:" + messageId, exc);
		}
	}
	
	// Method inserts multiple messages. Auto Commit is done in the caller.
	private void insertMessage(Connection conn, long[] messageIds, Message[] msgs) throws LwqException {
		int length = messageIds.length;
		if (length != msgs.length) {
			LwqException e = new LwqException("Invalid parameters to insertMessage");
			logger.error("Error.InvalidParam", new Object[]{"insertMessage"}, e);
			throw e;
		}
		
		StringBuffer sqlInsert = new StringBuffer();
		sqlInsert.append("INSERT INTO ");
		sqlInsert.append(msgStoreMgr.getTableName() + MESSAGE_TABLE_POSTFIX);
		sqlInsert.append(" (QUEUE_ID, MESSAGE_ID, PRIORITY, INSERTION_TIMESTAMP, ");
		sqlInsert.append("  EXPIRATION, APP_MESSAGE_ID, ENVELOPE, MESSAGE) ");
		sqlInsert.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
		
		int index = 0;
		
		try {
			PreparedStatement insertStmt = null;
			Message msg = null;
			long messageId;
			byte[] envelope;
			byte[] msgBody;
			ByteArrayInputStream eais = null;
			ByteArrayInputStream mbais = null;
			
			insertStmt = conn.prepareStatement(sqlInsert.toString(),
					Statement.RETURN_GENERATED_KEYS);
					
			// index is declared outside the try so that the catch blocks can read how far the loop
			// got.
			for ( ; index < length; index++) {
				msg = msgs[index];		
				messageId = messageIds[index];
					
				envelope = flattenObject((Serializable)msg.getEnvelope());
				msgBody = flattenObject(msg.getBody());
				
				eais = new ByteArrayInputStream(envelope);
				mbais = new ByteArrayInputStream(msgBody);
				
				Timestamp insertionTS = null;
				if (msg.getInsertionTimestamp() != null) {
					insertionTS = new Timestamp(msg.getInsertionTimestamp().getTimeInMillis());
				}
				
				Timestamp expirationTS = null;
				if (msg.getExpiration() != null) {
					expirationTS = new Timestamp(msg.getExpiration().getTimeInMillis());
				}
				
				insertStmt.setString(1, queueId);
				insertStmt.setLong(2, messageId);
				insertStmt.setInt(3, msg.getPriority());
				insertStmt.setTimestamp(4, insertionTS);
				insertStmt.setTimestamp(5, expirationTS);
				insertStmt.setString(6, msg.getAppMsgId());
				insertStmt.setBinaryStream(7, eais, envelope.length);
				insertStmt.setBinaryStream(8, mbais, msgBody.length);
				// addBatch records the current parameter set, so the same statement can be
				// refilled for the next message with new streams.
				insertStmt.addBatch();
				
				if (logger.isDebugEnabled()) {
					logger.debug("Debug.DB.InsertMessageInfo", new Object[] { new Long(messageId) } );
				}
			} // end of for loop
			
			// Every row goes in this one call; a failure here leaves index equal to length.
			insertStmt.executeBatch();
			insertStmt.close();
			
			// Only the streams of the last message are still referenced here; closing a
			// ByteArrayInputStream has no effect anyway.
			if (mbais != null) {
				mbais.close();
			}
			if (eais != null) {
				eais.close();
			}
		} catch (SQLException exc) {
			// Example: with three messages, a failure in executeBatch leaves index at 3, which
			// becomes 2, so messageIds[2], the last id, is reported. A failure while binding the
			// second message leaves index at 1 and reports that message's id.
			if (index == length) {
				index--;
			}
			logger.error("Error.DB.Insert", new Object[] { new Long(messageIds[index]) }, exc);
			throw new LwqException("Failed to insert a message:" + messageIds[index], exc);
		} catch (IOException exc) {
			if (index == length) {
				index--;
			}
			logger.error("Error.DB.Insert", new Object[] { new Long(messageIds[index]) }, exc);
			throw new LwqException("Failed to insert a message:" + messageIds[index], exc);
		}
	}

	/**
	 * Stores several messages in one batch and returns their ids, in the same order as msgs. Every
	 * id is fixed before any database work, using -1 as the marker for a new key as in the single
	 * insert. Commit and counter handling match the single insert, except that the counters move
	 * by the batch length.
	 */
	public long[] insert(TransactionContext context, Message[] msgs) throws LwqException {
		checkState();
		Connection conn = null;
		
		int length = msgs.length;
		long[] messageIds = new long[length];
		int index;
		// After this loop index equals length, so the catch below always reports the last id of
		// the batch.
		for (index = 0; index < length; index++) {
			messageIds[index] = msgs[index].getMessageId();
			if (messageIds[index] == -1) {
				messageIds[index] = KeyGenerator.getKey();
			}
		}
		
		try {
			conn = getConnection(context);
			boolean prevAutoCommit = conn.getAutoCommit();
			if (prevAutoCommit) {
				conn.setAutoCommit(false);
			}
			
			insertMessage(conn, messageIds, msgs);
			
			if (prevAutoCommit) {
				// We are running in auto commit so commit it here
				conn.commit();
				conn.setAutoCommit(true);
				// Example: a committed batch of 5 on an auto-commit connection raises
				// numberOfMessages by 5 and the since-startup monitor by 5.
				numberOfMessages += length;
				if (numberOfMessagesSinceStartupMonitor != null) {
					numberOfMessagesSinceStartupMonitor.increment(length);
				}
				
				if (lastInsertTimeStampMonitor != null) {
					lastInsertTimeStampMonitor.update();
				}
			} else {
				Long ctxId = context.getId();
				Long counter = uncommittedNumberOfMessages.get(ctxId);
				if (counter == null) {
					counter = new Long(0);
				}
				counter += length;
				uncommittedNumberOfMessages.put(ctxId, counter);
				
				if (numberOfMessagesSinceStartupMonitor != null) {
					numberOfMessagesSinceStartupMonitor.incrementUncommittedValue(length);
				}
				if (lastInsertTimeStampMonitor != null) {
					lastInsertTimeStampMonitor.setHasUncommittedValue(true);
				}
			}
		} catch (SQLException exc) {
			// Log the last message id of the batch
			if (index == length) {
				index--;
			}
			try {
				// Rolling back before closing removes any rows that the batch wrote before the
				// failure.
				conn.rollback();
				conn.close();
			} catch (SQLException e) {
				logger.error("Error.DB.Insert", new Object[] { new Long(messageIds[index]) }, exc);
			}
			logger.error("Error.DB.Insert", new Object[] { new Long(messageIds[index]) }, exc);
			throw new LwqException("Failed to insert messages", exc);
		} finally {
			closeConnection(context, conn);
		}
		
		return messageIds;
	}
	
	/**
	 * Returns the ids of every stored message of this queue in ascending MESSAGE_ID order, or an
	 * empty array when there are none. The query runs on a fresh pooled connection, not on any
	 * connection bound to the context.
	 */
	public long[] fetchAllMsgIds(TransactionContext context) throws LwqException {
		checkState();
		StringBuffer sqlStmt = new StringBuffer();
		sqlStmt.append("SELECT MESSAGE_ID FROM ");
		sqlStmt.append(msgStoreMgr.getTableName() + MESSAGE_TABLE_POSTFIX);
		sqlStmt.append(" WHERE QUEUE_ID = ? ORDER BY QUEUE_ID, MESSAGE_ID");
		
		ArrayList<Long> msgIds = new ArrayList<Long>();
		Connection conn = null;
		
		try {
			// The cast throws ClassCastException for a context that is not a DBTransactionContext,
			// although the context is only passed on to getAutoCommitConnection.
			DBTransactionContext tc = (DBTransactionContext) context;
			conn = getAutoCommitConnection(tc);
			
			PreparedStatement selectStmt = conn.prepareStatement(sqlStmt.toString());
			selectStmt.setString(1, queueId);
			
			ResultSet results = selectStmt.executeQuery();
			while(results.next()) {
				msgIds.add(new Long(results.getLong("MESSAGE_ID")));
			}
			selectStmt.close();
			results.close();
		} catch (SQLException exc) {
			// On failure the connection is closed first; closeAutoConnection in finally then sees
			// it closed and only returns it to the pool.
			closeConnection(conn);
			logger.error("Error.DB.Fetch", new Object[0], exc);
			throw new LwqException("Failed to fetch all messages.", exc);
		} finally {
			closeAutoConnection(conn);
		}
		
		// The boxed list is copied into a primitive array, keeping the query order.
		long[] resultMsgIds = new long[msgIds.size()];
		for (int i = 0; i < resultMsgIds.length; i++) {
			resultMsgIds[i] = msgIds.get(i).longValue();
		}
		
		return resultMsgIds;
	}

	/**
	 * Rebuilds one message from its message row and, when delivery counts are on, from its
	 * delivery row, both read on the same pooled connection. The envelope and body are
	 * deserialized through readBlob. It returns null when no row matches. A missing delivery row
	 * leaves the delivery fields as MessageImpl sets them.
	 */
	public Message fetch(TransactionContext context, long msgId) throws LwqException {
		checkState();
		StringBuffer messageSqlStmt = new StringBuffer();
		
		messageSqlStmt.append("SELECT MESSAGE_ORDER, PRIORITY, INSERTION_TIMESTAMP, EXPIRATION, ");
		messageSqlStmt.append("APP_MESSAGE_ID, ENVELOPE, MESSAGE FROM ");
		messageSqlStmt.append(msgStoreMgr.getTableName() + MESSAGE_TABLE_POSTFIX);
		
		messageSqlStmt.append(" ");
		messageSqlStmt.append("WHERE ");
		messageSqlStmt.append("QUEUE_ID = ? AND MESSAGE_ID = ?");
		
		MessageImpl resultMsg = null;
		
		Connection conn = null;
		
		try {
			conn = getAutoCommitConnection(context);
			
			PreparedStatement messageSelectStmt = conn.prepareStatement(messageSqlStmt.toString());
			messageSelectStmt.setString(1, queueId);	
			messageSelectStmt.setLong(2, msgId);
			
			ResultSet results = messageSelectStmt.executeQuery();
			// Rows are matched on queue and id; if several matched, each pass builds a new message
			// and the last one is returned.
			while(results.next()) {
				resultMsg = new MessageImpl(msgId);
				
				Blob envBlob = results.getBlob("ENVELOPE");
				// wasNull after getBlob separates a SQL NULL column, which leaves the envelope
				// unset, from a stored value.
				if (!results.wasNull()) {
					Object env = readBlob(envBlob);
					// readBlob returns null for an empty blob; casting null succeeds, but an
					// object of another class throws ClassCastException.
					resultMsg.setEnvelope((EnvelopeImpl)env);
				}
				
				Blob msgBlob = results.getBlob("MESSAGE");
				if (!results.wasNull()) {
					Object msgBody = readBlob(msgBlob);
					resultMsg.setBody((Serializable)msgBody);
				}
				
				String appMsgId = results.getString("APP_MESSAGE_ID");
				resultMsg.setAppMsgId(appMsgId);
				
				int priority = results.getInt("PRIORITY");
				// getInt returns 0 for SQL NULL, so wasNull is needed to tell a stored 0 from a
				// missing value; a NULL priority becomes 4.
				resultMsg.setPriority(!results.wasNull() ? priority : 4);
				
				long msgOrder = results.getLong("MESSAGE_ORDER");
				// insertMessage does not write MESSAGE_ORDER, so this value is whatever the table
				// assigned; NULL is read as 0.
				resultMsg.setMessageOrder(!results.wasNull() ? msgOrder : 0);
				
				
				Timestamp ts = results.getTimestamp("EXPIRATION");
				if (!results.wasNull()) {
					// The setters take milliseconds, while insert reads Calendar objects from the
					// message.
					resultMsg.setExpiration(ts.getTime());
				}
				
				ts = results.getTimestamp("INSERTION_TIMESTAMP");
				if (!results.wasNull()) {
					resultMsg.setInsertionTimestamp(ts.getTime());
				}
				
				// The delivery query is built, prepared and closed again for each matching message
				// row.
				if (enableDeliveryCount) {
					StringBuffer deliverySqlStmt = new StringBuffer();
					
					deliverySqlStmt.append("SELECT DELIVERY_COUNT, LAST_DELIVERED_TIMESTAMP ");
					deliverySqlStmt.append("FROM ");
					deliverySqlStmt.append(msgStoreMgr.getTableName() + DELIVERY_TABLE_POSTFIX);
					deliverySqlStmt.append(" ");
					deliverySqlStmt.append("WHERE ");
					deliverySqlStmt.append("QUEUE_ID = ? AND MESSAGE_ID = ?");
					
					PreparedStatement deliverySelectStmt = conn.prepareStatement(deliverySqlStmt.toString());
					deliverySelectStmt.setString(1, queueId);	
					deliverySelectStmt.setLong(2, msgId);
					
					ResultSet deliveryResults = deliverySelectStmt.executeQuery();
					while (deliveryResults.next()) {
						int deliveryCount = deliveryResults.getInt("DELIVERY_COUNT");
						resultMsg.setDeliveryCount(!deliveryResults.wasNull() ? deliveryCount : 0);
						
						ts = deliveryResults.getTimestamp("LAST_DELIVERED_TIMESTAMP");
						if (!deliveryResults.wasNull()) {
							resultMsg.setLastDeliveredTimestamp(ts.getTime());
						}
					}
					deliverySelectStmt.close();
					deliveryResults.close();
				}
			}
			messageSelectStmt.close();
			results.close();
		} catch (SQLException exc) {
			closeConnection(conn);
			logger.error("Error.DB.Fetch", new Object[0], exc);
			throw new LwqException("SQL Error reading message.", exc);
		} finally {
			closeAutoConnection(conn);
		}	
			
		return resultMsg;
	}
	
	/**
	 * Same mapping as the single fetch, with both statements prepared once and reused for every
	 * id. The result array follows msgIds position by position, and an id with no stored row
	 * leaves a null at its position. Example: for ids [4, 9] where only 9 exists, the result is
	 * [null, message 9].
	 */
	public Message[] fetch(TransactionContext context, long[] msgIds) throws LwqException {
		checkState();
		
		Message[] messages = new Message[msgIds.length];
		
		StringBuffer messageSqlStmt = new StringBuffer();
		messageSqlStmt.append("SELECT MESSAGE_ORDER, PRIORITY, INSERTION_TIMESTAMP, EXPIRATION, ");
		messageSqlStmt.append("APP_MESSAGE_ID, ENVELOPE, MESSAGE FROM ");
		messageSqlStmt.append(msgStoreMgr.getTableName() + MESSAGE_TABLE_POSTFIX);
		
		messageSqlStmt.append(" ");
		messageSqlStmt.append("WHERE QUEUE_ID = ? AND MESSAGE_ID = ?");
		
		StringBuffer deliverySqlStmt = new StringBuffer();
		
		deliverySqlStmt.append("SELECT DELIVERY_COUNT, LAST_DELIVERED_TIMESTAMP ");
		deliverySqlStmt.append("FROM ");
		deliverySqlStmt.append(msgStoreMgr.getTableName() + DELIVERY_TABLE_POSTFIX);
		deliverySqlStmt.append(" ");
		deliverySqlStmt.append("WHERE QUEUE_ID = ? AND MESSAGE_ID = ?");
		
		Connection conn = null;
		
		try {
			conn = getAutoCommitConnection(context);
			
			PreparedStatement messageSelectStmt = conn.prepareStatement(messageSqlStmt.toString());
			PreparedStatement deliverySelectStmt = conn.prepareStatement(deliverySqlStmt.toString());
			
			for (int i = 0; i < msgIds.length; i++) {
				MessageImpl resultMsg = new MessageImpl(msgIds[i]);
				
				messageSelectStmt.setString(1, queueId);	
				messageSelectStmt.setLong(2, resultMsg.getMessageId());
				
				ResultSet messageResults = messageSelectStmt.executeQuery();
				while(messageResults.next()) {
					
					Blob envBlob = messageResults.getBlob("ENVELOPE");
					if (!messageResults.wasNull()) {
						Object env = readBlob(envBlob);
						resultMsg.setEnvelope((EnvelopeImpl)env);
					}
					
					Blob msgBlob = messageResults.getBlob("MESSAGE");
					if (!messageResults.wasNull()) {
						Object msgBody = readBlob(msgBlob);
						resultMsg.setBody((Serializable)msgBody);
					}
					
					String appMsgId = messageResults.getString("APP_MESSAGE_ID");
					resultMsg.setAppMsgId(appMsgId);
					
					int priority = messageResults.getInt("PRIORITY");
					resultMsg.setPriority(!messageResults.wasNull() ? priority : 4);
					
					long msgOrder = messageResults.getLong("MESSAGE_ORDER");
					resultMsg.setMessageOrder(!messageResults.wasNull() ? msgOrder : 0);
					
					
					Timestamp ts = messageResults.getTimestamp("EXPIRATION");
					if (!messageResults.wasNull()) {
						resultMsg.setExpiration(ts.getTime());
					}
					
					ts = messageResults.getTimestamp("INSERTION_TIMESTAMP");
					if (!messageResults.wasNull()) {
						resultMsg.setInsertionTimestamp(ts.getTime());
					}
					
					if (enableDeliveryCount) {
						deliverySelectStmt.setString(1, queueId);	
						deliverySelectStmt.setLong(2, resultMsg.getMessageId());
						
						ResultSet deliveryResults = deliverySelectStmt.executeQuery();
						while (deliveryResults.next()) {
							int deliveryCount = deliveryResults.getInt("DELIVERY_COUNT");
							resultMsg.setDeliveryCount(!deliveryResults.wasNull() ? deliveryCount : 0);
							
							ts = deliveryResults.getTimestamp("LAST_DELIVERED_TIMESTAMP");
							if (!deliveryResults.wasNull()) {
								resultMsg.setLastDeliveredTimestamp(ts.getTime());
							}
						}
						deliveryResults.close();
					}
					
					// Assigned only inside the row loop, which is what leaves a null for an id
					// with no row.
					messages[i] = resultMsg;
				}
				messageResults.close();
			}	// end of for loop
			deliverySelectStmt.close();
			messageSelectStmt.close();
		} catch (SQLException exc) {
			closeConnection(conn);
			logger.error("Error.DB.Fetch", new Object[0], exc);
			throw new LwqException("SQL Error reading message.", exc);
		} finally {
			closeAutoConnection(conn);
		}	
		
		return messages;
	}

	public Message fetch(TransactionContext context, String appMsgId) throws LwqException {
		checkState();
		return null;
	}

	/**
	 * Removes one message. If the lifespan monitor is on, the insertion time is read first through
	 * fetch on its own pooled connection. Then the message row and, unless the context asks for
	 * immediate removal, the delivery row are deleted on the connection from getConnection. It
	 * commits here on an auto-commit connection, or otherwise records pending counter and monitor
	 * changes for the context.
	 */
	public void delete(TransactionContext context, long msgId) throws LwqException {
		checkState();
		Connection conn = null;
		try {
			conn = getConnection(context);
			boolean prevAutoCommit = conn.getAutoCommit();
			
			long timeInserted = 0;
			if (messageAverageLifeSpanMonitor != null) {
				// This read happens before auto-commit is switched off and uses a separate
				// connection, so it does not join the delete's transaction.
				timeInserted = fetchInsertedTime(context, msgId);
			}
			if (prevAutoCommit) {
				conn.setAutoCommit(false);
			}
			removeMessage(conn, msgId);
			// When the context reports isRemoveImmediate as true, the delivery row is left in
			// place.
			if (!context.isRemoveImmediate()) {
				removeDelivery(conn, msgId);
			}
			if (prevAutoCommit) {
				// We are running in auto commit so commit it here
				conn.commit();
				conn.setAutoCommit(true);
				numberOfMessages--;
				if (messageAverageLifeSpanMonitor != null) {
					// Lifespan is the current time minus the insertion time: a message inserted at
					// 1,000 ms and deleted at 6,000 ms adds a sample of 5,000 with weight 1.
					messageAverageLifeSpanMonitor.increment(System.currentTimeMillis() - timeInserted, 1);
				}
				if (lastRemoveTimeStampMonitor != null) {
					lastRemoveTimeStampMonitor.update();
				}
				if (numberOfRedeliveryMessagesSinceStartupMonitor != null) {
					// Both delivery monitors receive the deleted id here as committed and, in the
					// deferred branch, through the uncommitted variant, which commit or rollback
					// on those monitors then settles.
					numberOfRedeliveryMessagesSinceStartupMonitor.archieveInstance(msgId);
				}
				if (averageDeliveryCountSinceStartupMonitor != null) {
					averageDeliveryCountSinceStartupMonitor.archieveInstance(msgId);
				}
			} else {
				// Update the current counters
				Long ctxId = context.getId();
				Long counter = uncommittedNumberOfMessages.get(ctxId);
				if (counter == null) {
					counter = new Long(0);
				}
				// The pending total can go below zero: a delete in a context with no earlier
				// insert stores -1, and its commit lowers numberOfMessages by 1.
				counter--;
				uncommittedNumberOfMessages.put(ctxId, counter);
				if (lastRemoveTimeStampMonitor != null) {
					lastRemoveTimeStampMonitor.setHasUncommittedValue(true);
				}
				
				if(messageAverageLifeSpanMonitor != null) {
					// The deferred path registers the insertion time rather than a lifespan;
					// commit later supplies the commit time to the monitor, so the sample ends at
					// commit.
					messageAverageLifeSpanMonitor.registerUncommittedValue(timeInserted);
				}
				if (numberOfRedeliveryMessagesSinceStartupMonitor != null) {
					numberOfRedeliveryMessagesSinceStartupMonitor.uncommitedArchieveInstance(msgId);
				}
				if (averageDeliveryCountSinceStartupMonitor != null) {
					averageDeliveryCountSinceStartupMonitor.uncommitedArchieveInstance(msgId);
				}
			}
		} catch (SQLException exc) {
			// removeMessage and removeDelivery report failures as LwqException, so this catch sees
			// only SQL errors from the auto-commit handling or the commit.
			closeConnection(conn);
			logger.error("Error.DB.Remove", new Object[] { new Long(msgId) }, exc);
			throw new LwqException("Failed to remove a message:" + msgId, exc);
		} finally {
			closeConnection(context, conn);
		}
	}

	/**
	 * Deletes an expired message together with its delivery record.
	 * 
	 * @param context
	 * @param msgId
	 * @throws LwqException
	 */
	public void expiredDelete(TransactionContext context, long msgId) throws LwqException {
		checkState();
		Connection conn = null;
		try {
			conn = getConnection(context);
			boolean prevAutoCommit = conn.getAutoCommit();
			
			long timeInserted = 0;
			if (messageAverageLifeSpanMonitor != null) {
				timeInserted = fetchInsertedTime(context, msgId);
			}
			if (prevAutoCommit) {
				conn.setAutoCommit(false);
			}
			removeMessage(conn, msgId);
			removeDelivery(conn, msgId);
			
			if (prevAutoCommit) {
				// We are running in auto commit so commit it here
				conn.commit();
				conn.setAutoCommit(true);
				numberOfMessages--;
				if (messageAverageLifeSpanMonitor != null) {
					messageAverageLifeSpanMonitor.increment(System.currentTimeMillis() - timeInserted, 1);
				}
				if (numberOfRedeliveryMessagesSinceStartupMonitor != null) {
					numberOfRedeliveryMessagesSinceStartupMonitor.archieveInstance(msgId);
				}
				if (averageDeliveryCountSinceStartupMonitor != null) {
					averageDeliveryCountSinceStartupMonitor.archieveInstance(msgId);
				}
			} else {
				// Update the current counters
				Long ctxId = context.getId();
				Long counter = uncommittedNumberOfMessages.get(ctxId);
				if (counter == null) {
					counter = new Long(0);
				}
				counter--;
				uncommittedNumberOfMessages.put(ctxId, counter);
				
				if(messageAverageLifeSpanMonitor != null) {
					messageAverageLifeSpanMonitor.registerUncommittedValue(timeInserted);
				}
				if (numberOfRedeliveryMessagesSinceStartupMonitor != null) {
					numberOfRedeliveryMessagesSinceStartupMonitor.uncommitedArchieveInstance(msgId);
				}
				if (averageDeliveryCountSinceStartupMonitor != null) {
					averageDeliveryCountSinceStartupMonitor.uncommitedArchieveInstance(msgId);
				}
			}
		} catch (SQLException exc) {
			closeConnection(conn);
			logger.error("Error.DB.Remove", new Object[] { new Long(msgId) }, exc);
			throw new LwqException("Failed to remove a message:" + msgId, exc);
		} finally {
			closeConnection(context, conn);
		}
	}
	
	// Method removes a message. Auto Commit is done in the caller.
	private void removeMessage(Connection conn, long msgId) throws LwqException {
		StringBuffer sqlStmt = new StringBuffer();
		sqlStmt.append("DELETE FROM ");
		sqlStmt.append(msgStoreMgr.getTableName() + MESSAGE_TABLE_POSTFIX);
		sqlStmt.append(" WHERE QUEUE_ID = ? AND MESSAGE_ID = ?");
		
		try {
			PreparedStatement deleteStmt = conn.prepareStatement(sqlStmt.toString());
			deleteStmt.setString(1, queueId);
			deleteStmt.setLong(2, msgId);
			
			deleteStmt.executeUpdate();
			deleteStmt.close();
		} catch (SQLException exc) {
			logger.error("Error.DB.RemoveInfo", new Object[] { new Long(msgId) }, exc);
			throw new LwqException("Failed to remove message info:" + msgId, exc);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Debug.DB.RemoveMessageInfo", new Object[] { new Long(msgId) } );
		}
	}
	
	/**
	 * All deletes go in one JDBC batch; the per-row counts it returns are only written to the
	 * debug log.
	 */
	private void removeMessage(Connection conn, long[] msgIds) throws LwqException {
		StringBuffer sqlStmt = new StringBuffer();
		sqlStmt.append("DELETE FROM ");
		sqlStmt.append(msgStoreMgr.getTableName() + MESSAGE_TABLE_POSTFIX);
		
		sqlStmt.append(" ");
		sqlStmt.append("WHERE QUEUE_ID = ? AND MESSAGE_ID = ?");
		
		try {
			PreparedStatement deleteStmt= conn.prepareStatement(sqlStmt.toString());
			for (int i = 0; i < msgIds.length; i++) {
				deleteStmt.setString(1, queueId);	
				deleteStmt.setLong(2, msgIds[i]);
				deleteStmt.addBatch();
			}
			int[] deleteCounts = deleteStmt.executeBatch();
			if (logger.isDebugEnabled()) {
				logger.debug("Debug.DB.RemoveMessageCount", new Object[] {msgIds, deleteCounts});
			}
			deleteStmt.close();
		} catch (SQLException exc) {
			logger.error("Error.DB.RemoveInfo", new Object[] { msgIds }, exc);
			throw new LwqException("Failed to remove message info:" + msgIds, exc);
		}
	}
	
	// Method removes delivery info. Auto Commit is done in the caller.
	private void removeDelivery(Connection conn, long msgId) throws LwqException {
		if (!enableDeliveryCount) {
			return;
		}
		StringBuffer sqlStmt = new StringBuffer();
		sqlStmt.append("DELETE FROM ");
		sqlStmt.append(msgStoreMgr.getTableName() + DELIVERY_TABLE_POSTFIX);
		sqlStmt.append(" WHERE QUEUE_ID = ? AND MESSAGE_ID = ?");
		
		try {
			PreparedStatement deleteStmt = conn.prepareStatement(sqlStmt.toString());
			deleteStmt.setString(1, queueId);
			deleteStmt.setLong(2, msgId);
			
			deleteStmt.executeUpdate();
			deleteStmt.close();
		} catch (SQLException exc) {
			logger.error("Error.DB.RemoveDeliveryInfo", new Object[] { new Long(msgId) }, exc);
			throw new LwqException("Failed to remove a message delivery info:" + msgId, exc);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Debug.DB.RemoveDeliveryInfo", new Object[] { new Long(msgId) } );
		}
	}
	
	/**
	 * Batched form of the delivery delete, with the same early return when delivery counts are
	 * off.
	 */
	private void removeDelivery(Connection conn, long[] msgIds) throws LwqException {
		if (!enableDeliveryCount) {
			return;
		}
		StringBuffer sqlStmt = new StringBuffer();
		sqlStmt.append("DELETE FROM ");
		sqlStmt.append(msgStoreMgr.getTableName() + DELIVERY_TABLE_POSTFIX);
		sqlStmt.append(" ");
		sqlStmt.append("WHERE QUEUE_ID = ? AND MESSAGE_ID = ?");
		
		try {
			PreparedStatement deleteStmt = conn.prepareStatement(sqlStmt.toString());
		
			for (int i = 0; i < msgIds.length; i++) {
				deleteStmt.setString(1, queueId);	
				deleteStmt.setLong(2, msgIds[i]);
				deleteStmt.addBatch();
			}
			
			int[] deleteCounts = deleteStmt.executeBatch();
			if (logger.isDebugEnabled()) {
				logger.debug("Debug.DB.RemoveDeliveryCount", new Object[] { msgIds, deleteCounts } );
			}
			deleteStmt.close();
		} catch (SQLException exc) {
			logger.error("Error.DB.RemoveDeliveryInfo", new Object[] { msgIds }, exc);
			throw new LwqException("Failed to remove a message delivery info:" + msgIds, exc);
		}
	}
	
		
	/**
	 * Batched delete with the same order as the single delete. Insertion times are read first for
	 * the lifespan monitor, then the message rows and, unless the context asks for immediate
	 * removal, the delivery rows are deleted in batches. It commits here on an auto-commit
	 * connection, or otherwise records pending values for the context. The counters move by
	 * msgIds.length; the per-row delete counts are not consulted.
	 */
	public void delete(TransactionContext context, long[] msgIds) throws LwqException {
		checkState();
		Connection conn = null;
		try {
			conn = getConnection(context);
			long[] timeInserted = null;
			if (messageAverageLifeSpanMonitor != null) {
				timeInserted = fetchInsertedTime(context, msgIds);
			}
			boolean prevAutoCommit = conn.getAutoCommit();
			if (prevAutoCommit) {
				conn.setAutoCommit(false);
			}
			
			removeMessage(conn, msgIds);
			if (!context.isRemoveImmediate()) {
				removeDelivery(conn, msgIds);
			}
			
			if (prevAutoCommit) {
				// We are running in auto commit so commit it here
				conn.commit();
				conn.setAutoCommit(true);
				numberOfMessages -= msgIds.length;
				
				if (lastRemoveTimeStampMonitor != null) {
					lastRemoveTimeStampMonitor.update();
				}
				if (messageAverageLifeSpanMonitor != null) {
					long now = System.currentTimeMillis();
					// timeInserted comes from fetchInsertedTime, which yields one entry per id,
					// and every sample ends at the same now.
					for (long inserted : timeInserted) {
						messageAverageLifeSpanMonitor.increment(now - inserted, 1);
					}
				}
				if (numberOfRedeliveryMessagesSinceStartupMonitor != null) {
					numberOfRedeliveryMessagesSinceStartupMonitor.archieveInstance(msgIds);
				}
				if (averageDeliveryCountSinceStartupMonitor != null) {
					averageDeliveryCountSinceStartupMonitor.archieveInstance(msgIds);
				}
			} else {
				// Update the current counters
				Long ctxId = context.getId();
				Long counter = uncommittedNumberOfMessages.get(ctxId);
				if (counter == null) {
					counter = new Long(0);
				}
				// Example: deleting 3 ids in a context whose pending total is 5 leaves 2.
				counter -= msgIds.length;
				uncommittedNumberOfMessages.put(ctxId, counter);
				
				if (lastRemoveTimeStampMonitor != null) {
					lastRemoveTimeStampMonitor.setHasUncommittedValue(true);
				}
				if(messageAverageLifeSpanMonitor != null) {
					messageAverageLifeSpanMonitor.registerUncommittedValue(timeInserted);
				}
				if (numberOfRedeliveryMessagesSinceStartupMonitor != null) {
					numberOfRedeliveryMessagesSinceStartupMonitor.uncommitedArchieveInstance(msgIds);
				}
				if (averageDeliveryCountSinceStartupMonitor != null) {
					averageDeliveryCountSinceStartupMonitor.uncommitedArchieveInstance(msgIds);
				}
			}
			
		} catch (SQLException exc) {
			closeConnection(conn);
			logger.error("Error.DB.Remove", new Object[] { msgIds }, exc);
			throw new LwqException("Failed to remove a message:" + msgIds, exc);
		} finally {
			closeConnection(context, conn);
		}
	}

	public void update(TransactionContext context, long msgId, Envelope msgEnvelope) 
										throws LwqException {
		checkState();
	}

	public void update(TransactionContext context, long[] msgIds, Envelope[] msgEnvelopes) 
										throws LwqException {
		checkState();
	}
	
	/**
	 * Records a delivery for one message. A count of 1 inserts the delivery row and any other
	 * count updates the existing row, both stamped with the current time. The statement runs on a
	 * pooled auto-commit connection, so it takes effect at once, apart from any transaction bound
	 * to the context. Example: the first delivery inserts (queue, id, 1, now); a redelivery with 2
	 * rewrites that row. An update that matches no row changes 0 rows without error.
	 */
	public void updateDeliveryCount(TransactionContext context, long msgId, int newCount) 
										throws LwqException {
		checkState();
		if (!enableDeliveryCount) {
			return;
		}
		StringBuffer sqlStmt = new StringBuffer();
		if (newCount == 1) {
			sqlStmt.append("INSERT INTO ");
			sqlStmt.append(msgStoreMgr.getTableName() + DELIVERY_TABLE_POSTFIX);
			sqlStmt.append(" ");
			sqlStmt.append("(QUEUE_ID, MESSAGE_ID, DELIVERY_COUNT, LAST_DELIVERED_TIMESTAMP) ");
			sqlStmt.append("VALUES(?, ?, ?, ?)");
		} else {
			sqlStmt.append("UPDATE ");
			sqlStmt.append(msgStoreMgr.getTableName() + DELIVERY_TABLE_POSTFIX);
			sqlStmt.append(" ");
			sqlStmt.append("SET DELIVERY_COUNT = ?, ");
			sqlStmt.append("LAST_DELIVERED_TIMESTAMP = ? ");
			sqlStmt.append("WHERE QUEUE_ID = ? and MESSAGE_ID = ?");
		}
		
		Connection conn = null;
		try {
			DBTransactionContext tc = (DBTransactionContext) context;
			conn = getAutoCommitConnection(tc);
				
			// Note: If the message has expired, number of row updated should be 0.
			PreparedStatement stmt = null;
			if (newCount == 1) {
				stmt = conn.prepareStatement(sqlStmt.toString(), Statement.RETURN_GENERATED_KEYS);
				stmt.setString(1, queueId);
				stmt.setLong(2, msgId);
				// The count is bound with setLong although it arrives as an int.
				stmt.setLong(3, newCount);
				stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));					
			} else {
				stmt = conn.prepareStatement(sqlStmt.toString());
				stmt.setLong(1, newCount);
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setString(3, queueId);
				stmt.setLong(4, msgId);
			}
			
			int nRows = stmt.executeUpdate();
			if (logger.isDebugEnabled()) {
				logger.debug("Debug.DB.UpdateDeliveryCount", new Object[] { new Long(msgId), 
							 new Integer(newCount), new Integer(nRows) } );
			}
			stmt.close();
		} catch (SQLException exc) {
			closeConnection(conn);
			logger.error("Error.DB.UpdateDeliveryCount", new Object[] { new Long(msgId) }, exc);
			throw new LwqException("Failed to update delivery count:" + msgId, exc);
		} finally {
			closeAutoConnection(conn);
		}
		
		// The monitors are updated only after the statement succeeded; an exception above leaves
		// them untouched.
		if (numberOfRedeliveryMessagesSinceStartupMonitor != null) {
			numberOfRedeliveryMessagesSinceStartupMonitor.registerInstance(msgId);
		}
		
		if (averageDeliveryCountSinceStartupMonitor != null) {
			averageDeliveryCountSinceStartupMonitor.registerInstance(msgId);
		}
	}
	
	/**
	 * Batched form of updateDeliveryCount. Each id goes into the insert batch when its count is 1
	 * and into the update batch otherwise. Example: ids [10, 11, 12] with counts [1, 3, 1] insert
	 * rows for 10 and 12 and update 11. Each row gets its own current time, and newCounts must be
	 * at least as long as msgIds.
	 */
	public void updateDeliveryCount(TransactionContext context, long[] msgIds, int[] newCounts) 
										throws LwqException {
		checkState();
		if (!enableDeliveryCount) {
			return;
		}
		
		StringBuffer sqlInsert = new StringBuffer();
		sqlInsert.append("INSERT INTO ");
		sqlInsert.append(msgStoreMgr.getTableName() + DELIVERY_TABLE_POSTFIX);
		sqlInsert.append(" ");
		sqlInsert.append("(QUEUE_ID, MESSAGE_ID, DELIVERY_COUNT, LAST_DELIVERED_TIMESTAMP) ");
		sqlInsert.append("VALUES(?, ?, ?, ?)");
		
		StringBuffer sqlUpdate = new StringBuffer();
		sqlUpdate.append("UPDATE ");
		sqlUpdate.append(msgStoreMgr.getTableName() + DELIVERY_TABLE_POSTFIX);
		sqlUpdate.append(" ");
		sqlUpdate.append("SET DELIVERY_COUNT = ?, ");
		sqlUpdate.append("LAST_DELIVERED_TIMESTAMP = ? ");
		sqlUpdate.append("WHERE QUEUE_ID = ? and MESSAGE_ID = ?");
		
		Connection conn = null;
		try {
			DBTransactionContext tc = (DBTransactionContext) context;
			conn = getAutoCommitConnection(tc);
				
			// Note: If the message has expired, number of row updated should be 0.
			PreparedStatement insertStmt = conn.prepareStatement(sqlInsert.toString(), 
							Statement.RETURN_GENERATED_KEYS);
			PreparedStatement updateStmt = conn.prepareStatement(sqlUpdate.toString());
			
			for (int index = 0; index < msgIds.length; index++) {
				long messageId = msgIds[index];
				int newCount = newCounts[index];
				
				if (newCount == 1) {
					insertStmt.setString(1, queueId);
					insertStmt.setLong(2, messageId);
					insertStmt.setLong(3, newCount);
					insertStmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
					insertStmt.addBatch();
				} else {
					updateStmt.setLong(1, newCount);
					updateStmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
					updateStmt.setString(3, queueId);
					updateStmt.setLong(4, messageId);
					updateStmt.addBatch();
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Debug.DB.UpdateDeliveryInfo", new Object[] { new Long(messageId), 
								 new Integer(newCount) } );
				}
			}
			
			// Inserts run before updates on the same auto-commit connection, so an update for an
			// id inserted in this same call finds the new row.
			int[] insertCounts = insertStmt.executeBatch();
			int[] updateCounts = updateStmt.executeBatch();
			insertStmt.close();
			updateStmt.close();
			
			if (logger.isDebugEnabled()) {
				logger.debug("Debug.DB.UpdateDeliveryCountInfo", new Object[] { msgIds, newCounts, insertCounts, updateCounts } );
			}
		} catch (SQLException exc) {
			closeConnection(conn);
			logger.error("Error.DB.UpdateDeliveryCount", new Object[] { msgIds }, exc);
			throw new LwqException("Failed to update delivery count:" + msgIds, exc);
		} finally {
			closeAutoConnection(conn);
		}
		
		if (numberOfRedeliveryMessagesSinceStartupMonitor != null) {
			numberOfRedeliveryMessagesSinceStartupMonitor.registerInstance(msgIds);
		}
		
		if (averageDeliveryCountSinceStartupMonitor != null) {
			averageDeliveryCountSinceStartupMonitor.registerInstance(msgIds);
		}
	}

	public void updateDeliveryCounts(TransactionContext context, long[] msgIds, int[] newCount) 
							throws LwqException {
		checkState();
		if (!enableDeliveryCount) {
			return;
		}
	}

	/**
	 * Returns the stored expiration as a GregorianCalendar in the default time zone, or null when
	 * the message is missing or has no expiration.
	 */
	public Calendar fetchExpiration(TransactionContext context, long msgId) throws LwqException {
		checkState();
			
		Calendar expiration = null;

		String messageTableName = msgStoreMgr.getTableName() + MESSAGE_TABLE_POSTFIX;
		StringBuffer sqlStmt = new StringBuffer();
		sqlStmt.append("SELECT EXPIRATION FROM ");
		sqlStmt.append(messageTableName);
		sqlStmt.append(" WHERE ");
		sqlStmt.append("QUEUE_ID = ? AND MESSAGE_ID = ?");
		
		Connection conn = null;
		
		try {
			conn = getAutoCommitConnection(context);
			
			PreparedStatement selectStmt = conn.prepareStatement(sqlStmt.toString());
			selectStmt.setString(1, queueId);	
			selectStmt.setLong(2, msgId);
			
			ResultSet results = selectStmt.executeQuery();
			while(results.next()) {
				Timestamp ts = results.getTimestamp("EXPIRATION");
				if (!results.wasNull()) {
					expiration = new GregorianCalendar();
					expiration.setTimeInMillis(ts.getTime());
				}
			}
			
			selectStmt.close();
			results.close();
		} catch (SQLException exc) {
			closeConnection(conn);
			logger.error("Error.DB.Fetch", new Object[0], exc);
			throw new LwqException("SQL Error reading message expiration.", exc);
		} finally {
			closeAutoConnection(conn);
		}
		
		return expiration;
	}
	
	/**
	 * Expirations follow msgIds position by position; a missing message or NULL expiration leaves
	 * null at that position.
	 */
	public Calendar[] fetchExpiration(TransactionContext context, long[] msgIds) 
										throws LwqException {
		checkState();
		
		Calendar[] expirations = new Calendar[msgIds.length];
		
		String messageTableName = msgStoreMgr.getTableName() + MESSAGE_TABLE_POSTFIX;
		StringBuffer sqlStmt = new StringBuffer();
		sqlStmt.append("SELECT EXPIRATION FROM ");
		sqlStmt.append(messageTableName);
		sqlStmt.append(" WHERE ");
		sqlStmt.append("QUEUE_ID = ? AND MESSAGE_ID = ?");
		
		Connection conn = null;
		
		try {
			conn = getAutoCommitConnection(context);
			PreparedStatement selectStmt = conn.prepareStatement(sqlStmt.toString());
			for (int i = 0; i < msgIds.length; i++) {
				long msgId = msgIds[i];
				selectStmt.setString(1, queueId);	
				selectStmt.setLong(2, msgId);
				
				ResultSet results = selectStmt.executeQuery();
				while(results.next()) {
					Timestamp ts = results.getTimestamp("EXPIRATION");
					if (!results.wasNull()) {
						expirations[i] = new GregorianCalendar();
						expirations[i].setTimeInMillis(ts.getTime());
					}
				}
				results.close();
			}
			
			selectStmt.close();
		} catch (SQLException exc) {
			closeConnection(conn);
			logger.error("Error.DB.Fetch", new Object[0], exc);
			throw new LwqException("SQL Error reading message expiration.", exc);
		} finally {
			closeAutoConnection(conn);
		}
		
		return expirations;
	}

	/**
	 * Deletes every row of this queue from both tables in one transaction on a pooled connection,
	 * then resets the cached counts, every context's pending total and all monitors except the
	 * last-remove timestamp.
	 */
	public void clear(TransactionContext context) throws LwqException {
		checkState();
		
		// The connection is obtained outside the try, so a failure to get one propagates before
		// any row or counter changes.
		Connection conn = getAutoCommitConnection(context);
		
		try {
			// Turning auto-commit off makes both deletes commit together; closeAutoConnection
			// turns it back on before the connection returns to the pool.
			conn.setAutoCommit(false);
			clear(conn, msgStoreMgr.getTableName() + MESSAGE_TABLE_POSTFIX);
			clear(conn, msgStoreMgr.getTableName() + DELIVERY_TABLE_POSTFIX);
			conn.commit();
			conn.setAutoCommit(true);

			numberOfMessages = 0;
			numberOfMessagesSinceStartup = 0;
			uncommittedNumberOfMessages.clear();
			
			if (numberOfMessagesSinceStartupMonitor != null) {
				numberOfMessagesSinceStartupMonitor.clear();
			}
			if (lastInsertTimeStampMonitor != null) {
				lastInsertTimeStampMonitor.clear();
			}
			if (messageAverageLifeSpanMonitor != null) {
				messageAverageLifeSpanMonitor.clear();
			}
			if (numberOfRedeliveryMessagesSinceStartupMonitor != null) {
				numberOfRedeliveryMessagesSinceStartupMonitor.clear();
			}
			
			if (averageDeliveryCountSinceStartupMonitor != null) {
				averageDeliveryCountSinceStartupMonitor.clear();
			}
		} catch (SQLException exc) {
			closeConnection(conn);
			logger.error("Error.DB.Clear", new Object[] { queueId }, exc);
			throw new LwqException("Failed to clear queue:" + queueId, exc);
		} finally {
			closeAutoConnection(conn);
		}
	}
	
	/**
	 * Commits the connection bound to a transactional context, then folds the context's pending
	 * values into the committed ones. The database commit comes first, so if it throws, the
	 * pending entry and monitor values are not touched by this call. For other contexts the
	 * connection step does nothing and only the counters and monitors are settled.
	 */
	public void commit(TransactionContext context) throws LwqException {
		checkState();
		
		commitConnection(context);
		
		if (lastInsertTimeStampMonitor != null) {
			lastInsertTimeStampMonitor.commit();
		}
		
		Long ctxId = context.getId();
		// remove both reads and drops the entry; it is null when the context made no insert or
		// delete on a deferred connection.
		Long counter = uncommittedNumberOfMessages.remove(ctxId);
		if (counter != null) {
			numberOfMessages += counter;
		}
		
		if (numberOfMessagesSinceStartupMonitor != null) {
			numberOfMessagesSinceStartupMonitor.commit();
		}
		if (lastRemoveTimeStampMonitor != null) {
			lastRemoveTimeStampMonitor.commit();
		}
		if (messageAverageLifeSpanMonitor != null) {
			// Deferred deletes registered their insertion times, and this commit time closes those
			// lifespan samples.
			messageAverageLifeSpanMonitor.commitRegisteredUncommittedValue(System.currentTimeMillis());
		}
		if (numberOfRedeliveryMessagesSinceStartupMonitor != null) {
			numberOfRedeliveryMessagesSinceStartupMonitor.commit();
		}
		if (averageDeliveryCountSinceStartupMonitor != null) {
			averageDeliveryCountSinceStartupMonitor.commit();
		}
	}

	/**
	 * Rolls back and releases the bound connection, then drops the context's pending total and
	 * every monitor's uncommitted values. It skips checkState, so it also works on a closed store.
	 * If the database rollback throws, the exception leaves before the pending values are dropped.
	 */
	public void rollback(TransactionContext context) throws LwqException {
		rollbackConnection(context);
		
		numberOfUncommittedInsertedMessages = 0;
		
		Long ctxId = context.getId();
		uncommittedNumberOfMessages.remove(ctxId);
		
		if (lastInsertTimeStampMonitor != null) {
			lastInsertTimeStampMonitor.rollback();
		}
		if (numberOfMessagesSinceStartupMonitor != null) {
			numberOfMessagesSinceStartupMonitor.rollback();
		}
		if (lastRemoveTimeStampMonitor != null) {
			lastRemoveTimeStampMonitor.rollback();
		}
		if (messageAverageLifeSpanMonitor != null) {
			messageAverageLifeSpanMonitor.rollback();
		}
		if (numberOfRedeliveryMessagesSinceStartupMonitor != null) {
			numberOfRedeliveryMessagesSinceStartupMonitor.rollback();
		}
		if (averageDeliveryCountSinceStartupMonitor != null) {
			averageDeliveryCountSinceStartupMonitor.rollback();
		}
	}
	
	/**
	 * Reopens the store: clears every monitor, recounts this queue's rows with COUNT(*) so that
	 * changes made while closed are picked up, and sets the state to OPEN. It does not call
	 * checkState, which makes it the only way back from CLOSED.
	 */
	public void open(TransactionContext context) throws LwqException {
		if (lastInsertTimeStampMonitor != null) {
			lastInsertTimeStampMonitor.clear();
		}
		if (messageAverageLifeSpanMonitor != null) {
			messageAverageLifeSpanMonitor.clear();
		}
		if (numberOfMessagesSinceStartupMonitor != null) {
			numberOfMessagesSinceStartupMonitor.clear();
		}
		if (lastRemoveTimeStampMonitor != null) {
			lastRemoveTimeStampMonitor.clear();
		}
		if (numberOfRedeliveryMessagesSinceStartupMonitor != null) {
			numberOfRedeliveryMessagesSinceStartupMonitor.clear();
		}
		if (averageDeliveryCountSinceStartupMonitor != null) {
			averageDeliveryCountSinceStartupMonitor.clear();
		}
		
		numberOfMessages = getNumberOfMessages(context);
		numberOfMessagesSinceStartup = numberOfMessages;
		numberOfUncommittedInsertedMessages = 0;
		
		state = State.OPEN;
	}
	
	/**
	 * Only the state and the cached counts change; the per-context pending totals, the monitors
	 * and any connections bound to contexts are left as they are.
	 */
	public void close(TransactionContext context) throws LwqException {
		state = State.CLOSED;
		numberOfMessages = 0;
		numberOfMessagesSinceStartup = 0;
		numberOfUncommittedInsertedMessages = 0;
	}
	
	
	/**
	 * Java-serializes one object into a byte array for a BLOB column. A null field is written as a
	 * serialized null reference, which readBlob turns back into null. IOException is wrapped in
	 * LwqException.
	 */
	private byte[] flattenObject(Serializable field) throws LwqException {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos  = new ObjectOutputStream(baos);
			oos.writeObject(field);
			bytes = baos.toByteArray();
			oos.close();
			baos.close();
			
			return bytes;
		} catch (IOException exc) {
			logger.error("Error.Serialize", new Object[] { }, exc);
			throw new LwqException("Failed to serialize an object", exc);
		}
	}
	
	/**
	 * Deserializes one object from a BLOB through LwqObjectInputStream. A stream that ends at once
	 * raises EOFException and yields null; SQL, I/O and class-loading errors are wrapped in
	 * LwqException.
	 */
	private Object readBlob(Blob theBlob) throws LwqException {
		try {
			InputStream is = theBlob.getBinaryStream();
			LwqObjectInputStream ois = new LwqObjectInputStream(is);

			Object field = ois.readObject();
			ois.close();
			is.close();

			return field;
		} catch (EOFException exc) {
			// An empty blob yields no object.
			return null;
		} catch (SQLException exc) {
			logger.error("Error.CannotHandleBlob", new Object[0], exc);
			throw new LwqException("Cannot handle BLOB.", exc);
		} catch (IOException exc) {
			logger.error("Error.CannotHandleBlob", new Object[0], exc);
			throw new LwqException("Cannot handle BLOB.", exc);
		} catch (ClassNotFoundException exc) {
			logger.error("Error.CannotHandleBlob", new Object[0], exc);
			throw new LwqException("Cannot handle BLOB.", exc);			
		}
	}
	
	/**
	 * Counts this queue's rows on a pooled connection; open uses the result to rebuild
	 * numberOfMessages. An empty queue returns 0.
	 */
	protected int getNumberOfMessages(TransactionContext context) throws LwqException {
		StringBuffer sqlStmt = new StringBuffer();
		sqlStmt.append("SELECT COUNT(*) FROM ");
		sqlStmt.append(msgStoreMgr.getTableName() + MESSAGE_TABLE_POSTFIX);
		sqlStmt.append(" WHERE QUEUE_ID = ?");
		
		int size = 0;
		
		Connection conn = null;
		try {
			DBTransactionContext tc = (DBTransactionContext) context;
			conn = getAutoCommitConnection(tc);
			
			PreparedStatement countStmt = conn.prepareStatement(sqlStmt.toString());
			countStmt.setString(1, queueId);
			
			ResultSet results = countStmt.executeQuery();
			while(results.next()) {
				size = results.getInt(1);
			}
			
			countStmt.close();
			results.close();
		} catch (SQLException exc) {
			closeConnection(conn);
			logger.error("Error.GetTotalQueueMessages", new Object[] { queueId }, exc);
			throw new LwqException("Failed to get total number of messages:" + queueId, exc);
		} finally {
			closeAutoConnection(conn);
		}
		
		return size;
	}

	/**
	 * Answers from the cached committed count without a query; pending changes of open
	 * transactions are excluded.
	 */
	public long getNumberOfMessages() {
		return numberOfMessages;
	}

	/**
	 * Package-private guard run first by every public storage call except open, close and
	 * rollback.
	 */
	void checkState() throws LwqException {
		if (state == State.CLOSED) {
			LwqException exc = new LwqException("Message Store for " + queueId + " is closed.");
			logger.error("Error.DB.MessageStore.Close", new Object[] { queueId }, exc);
			throw exc;
		}
	}	
	
	/**
	 * The context is ignored; every call takes a fresh pooled connection, separate from any bound
	 * to the context.
	 */
	private Connection getAutoCommitConnection(TransactionContext context) throws LwqException {
		return DBPool.getInstance(queueStoreId).getConnection();
	}
	
	/**
	 * For a Transactional context it reuses the bound connection, or takes a pooled one, switches
	 * auto-commit off and binds it, so later writes in that context share one database transaction
	 * until commit or rollback. Example: two inserts in one transactional context use the same
	 * connection and both stay uncommitted. Any other context gets a new pooled connection per
	 * call.
	 */
	private Connection getConnection(TransactionContext context) throws LwqException {
		Connection conn = null;

		// Cast context to DBContext 
		DBTransactionContext dbContext = (DBTransactionContext) context;
		if (context.getAcknowledgementType() == TransactionContext.AcknowledgementType.Transactional) {
			// get the connection bound to the context
			conn = dbContext.getConnection();
			if (conn == null) {
				conn = DBPool.getInstance(queueStoreId).getConnection();
				try {
					// Auto-commit off is what sends insert and delete to their deferred branches
					// for this context.
					conn.setAutoCommit(false);
				} catch (SQLException e) {
					logger.error("Error.DB.Transaction", new Object[0], e);
					throw new LwqException("Could not set a DB transaction", e);
				}
				dbContext.setConnection(conn);
			}
		} else {
			conn = DBPool.getInstance(queueStoreId).getConnection();
		}
		return conn;
	}

	/**
	 * Pairs with getConnection. A transactional context's connection is kept open for its later
	 * commit or rollback. Only an unbound non-transactional connection goes back to the pool, and
	 * auto-commit is restored on it first. Work that a failure left uncommitted is rolled back
	 * first, as turning auto-commit on would commit it. A connection that an error path closed is
	 * only released.
	 */
	private void closeConnection(TransactionContext context, Connection conn) throws LwqException {
		// Cast context to DBContext 
		DBTransactionContext dbContext = (DBTransactionContext) context;
		
		// If a transaction, do nothing
		if (context.getAcknowledgementType() == TransactionContext.AcknowledgementType.Transactional) {
			return;
		}
		
		// If we are in transaction, don't do anything here
		if (dbContext.getConnection() != null) {
			return;
		}
		
		// Null means we are running in auto commit.  We need to handle this.
		try {
			// A connection that an error path already closed skips straight to release in finally.
			if (!conn.isClosed()) {
				if (!conn.getAutoCommit()) {
					// Example: a pooled connection whose insert failed after auto-commit was
					// turned off still holds the uncommitted row; rolling back here discards it
					// before auto-commit is turned on.
					conn.rollback();
				}
				conn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			logger.error("Error.DB.Transaction", new Object[0], e);
			throw new LwqException("Failed to set connection to auto-commit", e);
		} finally {
			// Return this connection to the pool
			DBPool.getInstance(queueStoreId).releaseConnection(conn);
		}
	}
	
	/**
	 * Does nothing unless the context is Transactional. The connection is unbound before the
	 * commit, so even a failed commit leaves the context with no connection, and finally returns
	 * it to the pool either way.
	 */
	private void commitConnection(TransactionContext context) throws LwqException {
		// Cast context to DBContext 
		DBTransactionContext dbContext = (DBTransactionContext) context;

		// If a transaction, return this connection
		if (context.getAcknowledgementType() == TransactionContext.AcknowledgementType.Transactional) {

			// get the connection bound to the context
			Connection conn = dbContext.getConnection();
			
			// Connection is no longer associated with context
			dbContext.setConnection(null);
			
			// Null when the context performed no write that bound a connection.
			if (conn != null) {
				try {
					conn.commit();
					conn.setAutoCommit(true);
				} catch (SQLException e) {
					logger.error("Error.DB.Commit", new Object[0], e);
					throw new LwqException("Failed to commit", e);
				} finally {
					// Return this connection to the pool
					DBPool.getInstance(queueStoreId).releaseConnection(conn);
				}
			} 
		} 
	}
	
	
	/**
	 * Mirror of commitConnection: the connection is unbound first, rolled back, set back to
	 * auto-commit and returned to the pool even when rollback fails.
	 */
	private void rollbackConnection(TransactionContext context) throws LwqException {
		// Cast context to DBContext 
		DBTransactionContext dbContext = (DBTransactionContext) context;

		// If a transaction, return this connection
		if (context.getAcknowledgementType() == TransactionContext.AcknowledgementType.Transactional) {

			// get the connection bound to the context
			Connection conn = dbContext.getConnection();
		
			// Connection is no longer associated with context
			dbContext.setConnection(null);
		
			// Null when the context performed no write that bound a connection.
			if (conn != null) {
				try {
					conn.rollback();
					conn.setAutoCommit(true);
				} catch (SQLException e) {
					LwqException exc = new LwqException("Failed to rollback", e);
					logger.error("Error.DB.Rollback", new Object[0], exc);
					throw exc;
				} finally {
					// Return this connection to the pool
					DBPool.getInstance(queueStoreId).releaseConnection(conn);
				}
			} 
		} 
	}
	
	/**
	 * Null-safe. Auto-commit is restored before release because clear turns it off on a pooled
	 * connection. A connection that an error path closed is only released.
	 */
	private void closeAutoConnection(Connection conn) throws LwqException {
		if (conn != null) {
			try {
				if (!conn.isClosed()) {
					conn.setAutoCommit(true);
				}
			} catch (SQLException e) {
				logger.error("Error.DB.Transaction", new Object[0], e);
				throw new LwqException("Failed to set connection to auto-commit", e);
			} finally {
				// Return this connection to the pool
				DBPool.getInstance(queueStoreId).releaseConnection(conn);
			}
		}
	}	
	
	/**
	 * The table name is joined into the SQL text while the queue id is bound as a parameter. Runs
	 * on the caller's connection, so the caller's transaction decides when the delete takes
	 * effect.
	 */
	private void clear(Connection conn, String tableName) throws LwqException {
		checkState();
		
		StringBuffer sqlStmt = new StringBuffer();
		sqlStmt.append("DELETE FROM ");
		sqlStmt.append(tableName);
		sqlStmt.append(" WHERE QUEUE_ID = ?");
		
		try {
			PreparedStatement deleteStmt = conn.prepareStatement(sqlStmt.toString());
			deleteStmt.setString(1, queueId);
			deleteStmt.executeUpdate();
			deleteStmt.close();
		} catch (SQLException exc) {
			logger.error("Error.DB.ClearTable", new Object[] { tableName, queueId }, exc);
			throw new LwqException("Failed to clear " + tableName + " for " + queueId, exc);
		}
	}
	
	/**
	 * Failures while closing are logged, not thrown, so the caller goes on to report the original
	 * SQL error.
	 */
	private void closeConnection(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
			logger.error("Error.MessageStore.CloseConnection", e);
		}
	}
	
	
	/**
	 * Methods are used to return monitored data
	 */
	public long getNumberOfMessagesSinceStartup() throws LwqException {
		// Each monitor getter checks the current configuration flag and throws when it is off. It
		// returns 0 when the flag is on but no monitor was built at construction time.
		if (!StorageConfigManager.getInstance(queueStoreId).getNumberOfMessagesSinceStartup()) {
			LwqException exc = new LwqException("Number of messages since startup monitor is off.");
			globalizedLogger.warn("Error.Monitor.NumberOfMessagesSinceStartup", new Object[0], exc);
			throw exc;
		}
		
		long value = 0l;
		if (numberOfMessagesSinceStartupMonitor != null) {
			value = numberOfMessagesSinceStartupMonitor.getValue();
		}
		
		return value;
	}

	public long getLastInsertTimestamp() throws LwqException {
		if (!StorageConfigManager.getInstance(queueStoreId).getLastEnqueueTimestamp()) {
			LwqException exc = new LwqException("Last Enqueue Timestamp monitor is off.");
			globalizedLogger.warn("Error.Monitor.LastEnqueueTimestamp", new Object[0], exc);
			throw exc;
		}
	
		long value = 0l;
		if (lastInsertTimeStampMonitor != null) {
			value = lastInsertTimeStampMonitor.getValue();
		}
		
		return value;
	}

	public long getLastRemoveTimestamp() throws LwqException {
		if (!StorageConfigManager.getInstance(queueStoreId).getLastDequeueTimestamp()) {
			LwqException exc = new LwqException("Last Dequeue Timestamp monitor is off.");
			globalizedLogger.warn("Error.Monitor.LastDequeueTimestamp", new Object[0], exc);
			throw exc;
		}
		
		long value = 0l;
		if (lastRemoveTimeStampMonitor != null) {
			value = lastRemoveTimeStampMonitor.getValue();
		}
		
		return value;
	}
	
	public double getMessageAverageLifeSpan() throws LwqException {
		if (!StorageConfigManager.getInstance(queueStoreId).getMessageAverageLifeSpan()) {
			LwqException exc = new LwqException("Average message lifespan monitor is off.");
			globalizedLogger.warn("Error.Monitor.MessageAverageLifeSpan", new Object[0], exc);
			throw exc;
		}
		
		double value = 0.0;
		if (messageAverageLifeSpanMonitor != null) {
			value = messageAverageLifeSpanMonitor.getValue();
		}
		
		return value;
	}

	public LwqScalarAverageMonitor getMessageAverageLifeSpanMonitor() {
		return messageAverageLifeSpanMonitor;
	}
	
	public long getNumberOfRedeliveryMessagesSinceStartup() throws LwqException {
		if (!StorageConfigManager.getInstance(queueStoreId).getNumberOfRedeliveryMessagesSinceStartup()) {
			LwqException exc = new LwqException("Number of redelivery messages since startup monitor is off.");
			globalizedLogger.warn("Error.Monitor.NumberOfRedeliveryMessagesSinceStartup", new Object[0], exc);
			throw exc;
		}
		
		long value = 0l;
		if (numberOfRedeliveryMessagesSinceStartupMonitor != null) {
			// The redelivery figure is the monitor's count of duplicate instances, fed by
			// registerInstance in the delivery-count updates.
			value = numberOfRedeliveryMessagesSinceStartupMonitor.getNumberDuplicateInstances();
		}
		
		return value;
	}
	
	public double getAverageDeliveryCount() throws LwqException {
		if (!StorageConfigManager.getInstance(queueStoreId).getAverageDeliveryCount()) {
		    LwqException exc = new LwqException("Average delivery count since startup monitor is off.");
			globalizedLogger.warn("Error.Monitor.AverageDeliveryCountSinceStartup", new Object[0], exc);
			throw exc;
		}
		
		double value = 0.0;
		if (averageDeliveryCountSinceStartupMonitor != null) {
			value = averageDeliveryCountSinceStartupMonitor.getAverage();
		}
		
		return value;
	}
	
	/**
	 * Reads the monitor directly, without the configuration check and null test that the getters
	 * above perform.
	 */
	public AverageValueObject getAverageDeliveryCountValueObject() {
		return averageDeliveryCountSinceStartupMonitor.getAverageCountValueObject();
	}
	
	/**
	 * Reads the whole message through fetch, including deserializing its envelope and body, only
	 * to get its insertion time in milliseconds.
	 */
	protected long fetchInsertedTime(TransactionContext context, long msgId) throws LwqException {
		Message msg = fetch(context, msgId);
		return msg.getInsertionTimestamp().getTimeInMillis();
	}
	
	/**
	 * One insertion time per id, in the order of msgIds, taken from the batched fetch.
	 */
	protected long[] fetchInsertedTime(TransactionContext context, long[] msgIds) throws LwqException {
		Message[] msgs = fetch(context, msgIds);
		int length = msgs.length;
		long[] timeInserted = new long[length];
		for (int index = 0; index < length; index++) {
			timeInserted[index] = msgs[index].getInsertionTimestamp().getTimeInMillis();
		}
		return timeInserted;
	}
	
	/**
	 * The store serves as its own statistics object, so monitor queries go to the getters above.
	 */
	public LwqStatistic getStatistic() {
		return this;
	}
	

}
