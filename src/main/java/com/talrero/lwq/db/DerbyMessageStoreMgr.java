/*
 * Runs a message store on an embedded Apache Derby database, keyed by a store id whose store id,
 * JDBC pool and base table name come from StorageConfigManager. Each message store uses two tables
 * named from that base name plus a message postfix and a delivery postfix, and both share the
 * primary key (QUEUE_ID, MESSAGE_ID). Both compression methods run Derby system procedures on
 * these two tables over the inherited dbConnection, with autocommit forced on for the calls.
 * getDatabaseStatistics sums Derby's per-table space figures; at debug level the compression
 * methods call it before and after to log how much space was freed.
 */
package com.talrero.lwq.db;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.config.StorageConfigManager;
import com.talrero.lwq.impl.DBMessageStoreMgr;
import com.talrero.lwq.management.DerbyStatistics;
import com.talrero.lwq.storage.MessageStore;
import com.talrero.lwq.util.LwqLogger;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.derby.jdbc.EmbeddedDriver;

public class DerbyMessageStoreMgr extends DBMessageStoreMgr {

    /**
     * Returned by getJdbcDriver, so the inherited connection code uses Derby's in-process embedded
     * engine rather than a network client.
     */
    private static final String DERBY_DRIVER = EmbeddedDriver.class.getName();

    //The default schema for apache derby DB
    private static final String DEFAULT_SCHEMA_NAME = "APP";
    
    private WmJournalLogger logger = LwqLogger.getLogger(DerbyMessageStoreMgr.class);

    /**
     * Manager of the default store id LwqConfig, for MessageStoreMgrFactory, which sets the ids and
     * the table afterwards.
     */
    public DerbyMessageStoreMgr() throws LwqException {
        this("LwqConfig");
    }

    public DerbyMessageStoreMgr(String qStoreId) throws LwqException {
        super(qStoreId);
        
        //Get the configuration for the Lwq Queue Store.
        StorageConfigManager configManager = StorageConfigManager.getInstance(qStoreId);
        // A config failure is logged and thrown, so no manager is built without its store id, pool
        // and table name.
        try {
            setMessageDbId(configManager.getStoreId());
            setJdbcPoolId(configManager.getPool());
            setTableName(configManager.getQueueTable());
        } catch (LwqException exc) {
            logger.error("Error.MessageStore.Creation", exc);
            throw exc;
        }
    }

    @Override
    protected String getJdbcDriver() {
        return DERBY_DRIVER;
    }
    
    @Override
    public void compressTableInPlace() throws LwqException {
        CallableStatement cs = null;
        DerbyStatistics stats = null;
        long estimatedSpaceBeforeCompress = 0L;
        long freedSpace = 0L;
        Set<String> tableNames = new HashSet<String>();
        // A HashSet holds the two names, so the order in which the tables are compressed is not
        // fixed.
        tableNames.add(getTableName() + MESSAGE_TABLE_POSTFIX);
        tableNames.add(getTableName() + DELIVERY_TABLE_POSTFIX);
        // Starts as true so that, if getAutoCommit itself fails, the finally block leaves the
        // connection's autocommit setting untouched.
        boolean prevAutoCommit = true;
        try {
            prevAutoCommit = dbConnection.getAutoCommit();
            
            // Autocommit is forced on for the system procedure calls and switched back off
            // afterwards, in the finally block, only if it was off on entry.
            if (!prevAutoCommit) {
                dbConnection.setAutoCommit(true);
            }
            // Statistics are read only at debug level because each read scans every user table;
            // for example an estimated saving of 5000 before and 1000 after logs 4000 as freed.
            if (logger.isDebugEnabled()) {
                stats = getDatabaseStatistics();
                estimatedSpaceBeforeCompress = stats.getEstimatesSpaceSaving();
            }
            Iterator<String> iter = tableNames.iterator();
            while (iter.hasNext()) {
                // A fresh call is prepared and closed for each table, so the finally block only
                // has to close the last one, which may already be closed.
                cs = dbConnection.prepareCall("CALL SYSCS_UTIL.SYSCS_INPLACE_COMPRESS_TABLE(?, ?, ?, ?, ?)");
                cs.setString(1, DEFAULT_SCHEMA_NAME);
                cs.setString(2, iter.next());
                cs.setShort(3, (short)1);
                cs.setShort(4, (short)1);
                cs.setShort(5, (short)1);
                cs.execute();
                cs.close();
            }
            if (logger.isDebugEnabled()) {
                stats = getDatabaseStatistics();
                freedSpace = estimatedSpaceBeforeCompress - stats.getEstimatesSpaceSaving();
                logger.debug("Debug.Admin.Derby.CompressDerbyTable", new Object[]{freedSpace});
            }
        } catch (SQLException exc) {
            // Any SQL failure is logged and rethrown as an LwqException carrying the same message
            // and cause.
            logger.error("Error.DB.Fetch", new Object[0], exc);
            throw new LwqException(exc.getMessage(), exc);
        } finally {
            // An exception thrown here replaces any exception already leaving the try block.
            try {
                // Auto-commit is switched back off even when a call failed.
                if (!prevAutoCommit) {
                    dbConnection.setAutoCommit(false);
                }
                if (cs != null) {
                    cs.close();
                }
            } catch (SQLException e) {
                logger.error("Error.DB.Connection", new Object[0], e);
                throw new LwqException(e.getMessage(), e);
            }    
        }     
        
    }
    
    @Override    
      public void compressDBByCopy() throws LwqException {
        CallableStatement cs = null;
        DerbyStatistics stats = null;
        long estimatedSpaceBeforeCompress = 0L;
        long freedSpace = 0L;
        Set<String> tableNames = new HashSet<String>();
        tableNames.add(getTableName() + MESSAGE_TABLE_POSTFIX);
        tableNames.add(getTableName() + DELIVERY_TABLE_POSTFIX);
        boolean prevAutoCommit = true;
        try {
            prevAutoCommit = dbConnection.getAutoCommit();
            
            if (!prevAutoCommit) {
                dbConnection.setAutoCommit(true);
            }
            if (logger.isDebugEnabled()) {
                stats = getDatabaseStatistics();
                estimatedSpaceBeforeCompress = stats.getEstimatesSpaceSaving();
            }
            Iterator<String> iter = tableNames.iterator();
            while (iter.hasNext()) {
                cs = dbConnection.prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)");
                cs.setString(1, DEFAULT_SCHEMA_NAME);
                cs.setString(2, iter.next());
                cs.setShort(3, (short)1);
                cs.execute();
                cs.close();
            }
            if (logger.isDebugEnabled()) {
                stats = getDatabaseStatistics();
                freedSpace = estimatedSpaceBeforeCompress - stats.getEstimatesSpaceSaving();
                logger.debug("Debug.Admin.Derby.CompressDerbyTable", new Object[]{freedSpace});
            }
        } catch (SQLException exc) {
            logger.error("Error.DB.Fetch", new Object[0], exc);
            throw new LwqException(exc.getMessage(), exc);
        } finally {
            try {
                // Auto-commit is switched back off even when a call failed.
                if (!prevAutoCommit) {
                    dbConnection.setAutoCommit(false);
                }
                if (cs != null) {
                    cs.close();
                }
            } catch (SQLException e) {
                logger.error("Error.DB.Connection", new Object[0], e);
                throw new LwqException(e.getMessage(), e);
            }    
        }   
        
        
    }
              
    /**
     * Builds the DDL for the message table: a queue and message id pair as primary key, a priority
     * limited to 1 through 9, an insertion time that defaults to the current time, and envelope
     * and body blobs of up to 1 GB each.
     */
    protected String getCreateMessageTableSQL(String tableName)
    {
        //create base message table
        StringBuffer stmt = new StringBuffer();
        stmt.append("CREATE TABLE ");
        stmt.append(tableName + MESSAGE_TABLE_POSTFIX);
        stmt.append(" (");
        stmt.append("QUEUE_ID VARCHAR(256), ");
        stmt.append("MESSAGE_ID BIGINT, ");
        stmt.append("MESSAGE_ORDER BIGINT, ");
        // The database rejects any insert or update whose priority lies outside 1 to 9.
        stmt.append("PRIORITY SMALLINT CONSTRAINT PRIORITY_CK CHECK (PRIORITY BETWEEN 1 AND 9), ");
        stmt.append("INSERTION_TIMESTAMP TIMESTAMP WITH DEFAULT CURRENT_TIMESTAMP, ");
        stmt.append("EXPIRATION TIMESTAMP, ");
        stmt.append("APP_MESSAGE_ID VARCHAR(256), ");
        stmt.append("ENVELOPE BLOB(1 G), ");
        stmt.append("MESSAGE BLOB(1 G), ");
        stmt.append("PRIMARY KEY (QUEUE_ID, MESSAGE_ID))");
        
        return stmt.toString();
    }
      
   /**
    * Builds the DDL for the delivery table; its primary key matches the message table's, so there
    * is at most one delivery row per queued message.
    */
   protected String getCreateDeliveryTableSQL(String tableName)
    {
        //create delivery table
        StringBuffer stmt = new StringBuffer();
        stmt.append("CREATE TABLE ");
        stmt.append(tableName + DELIVERY_TABLE_POSTFIX);
        stmt.append(" (");
        stmt.append("QUEUE_ID VARCHAR(256), ");
        stmt.append("MESSAGE_ID BIGINT, ");
        stmt.append("DELIVERY_COUNT INTEGER, ");
        stmt.append("LAST_DELIVERED_TIMESTAMP TIMESTAMP, ");
        stmt.append("PRIMARY KEY (QUEUE_ID, MESSAGE_ID))");
        
        return stmt.toString();
    } 

    /**
     * Returns the message table DDL first and the delivery table DDL second.
     */
    @Override
    protected ArrayList<String> getCreateTableSQL(String tableName)
            throws SQLException {
        ArrayList<String> sqls = new ArrayList<String>();
        sqls.add(getCreateMessageTableSQL(tableName));
        sqls.add(getCreateDeliveryTableSQL(tableName));
        return sqls;
    }

    @Override
    public MessageStore createMessageStore(String name) {
        MessageStore ms = new DerbyMessageStore(queueStoreId, name, this);
        if (name != null) {
            messageStores.put(name, ms);
        }
        return ms;
    }

    @Override
    public MessageStore openMessageStore(String name) {
        // Opening is the same as creating, so opening an existing name registers a fresh store in
        // place of the old one.
        return createMessageStore(name);
    }   
    @Override
    public DerbyStatistics getDatabaseStatistics() throws LwqException {
        DerbyStatistics statistics = new DerbyStatistics();
        PreparedStatement selectStmt = null;
        ResultSet results = null;
        
        long numOfFreePages = 0L;
        long estimateSaving = 0L;
        int pageSize = 0;
        long usedSpace = 0L;
        long numOfAllocatedPages = 0L;
        long numOfUnfilledPages = 0L;

        try {
            // When the connection is missing or closed it is closed and checkForChange is called
            // before the query runs; a failed check is wrapped in an LwqException without being
            // logged.
            if (dbConnection == null || dbConnection.isClosed()) {
                closeDBConnection();
                checkForChange();
            }
        } catch (SQLException exception) {
            throw new LwqException(exception);
        }

        // Joins SYS.SYSTABLES, limited to user tables (type T), with Derby's SpaceTable diagnostic
        // function, which gives one row for each table and each of its indexes.
        StringBuffer spaceTableQuery = new StringBuffer("SELECT T2.* ")
        .append("FROM SYS.SYSTABLES SYSTABS, ")
        .append("NEW org.apache.derby.diag.SpaceTable(SYSTABS.TABLENAME) AS T2 ")
        .append("WHERE SYSTABS.TABLETYPE = 'T'");
        try {
            selectStmt = dbConnection.prepareStatement(spaceTableQuery.toString());
            results = selectStmt.executeQuery();
            // One row per table and index: the figures are their sums, and the page size is the
            // last row's, since each has its own.
            while ((results != null) && results.next()) {
                numOfFreePages += results.getLong("NUMFREEPAGES");
                numOfAllocatedPages += results.getLong("NUMALLOCATEDPAGES");

                pageSize = results.getInt("PAGESIZE");
                // Counts both allocated and free pages at that row's page size; for example 10
                // allocated and 2 free pages of 4096 bytes add 49152 bytes, and the int page size
                // is widened to long for the multiplication.
                usedSpace += pageSize * (results.getLong("NUMALLOCATEDPAGES") + results.getLong("NUMFREEPAGES"));
                estimateSaving += results.getLong("ESTIMSPACESAVING");
                numOfUnfilledPages += results.getLong("NUMUNFILLEDPAGES");
            }
            statistics.setNumOfFreePages(numOfFreePages);
            statistics.setNumOfAllocatedPages(numOfAllocatedPages);
            statistics.setPageSize(pageSize);
            statistics.setEstimatesSpaceSaving(estimateSaving);
            statistics.setNumOfUnfilledPages(numOfUnfilledPages);
            statistics.setUsedSpace(usedSpace);
        } catch (SQLException exc) {
            logger.error("Error.DB.Fetch", new Object[0], exc);
            throw new LwqException(exc.getMessage(), exc);
        }finally {
            try {
                if (selectStmt != null) {
                    selectStmt.close();
                }
                if (results != null) {
                    results.close();
                }
            } catch (SQLException e) {
                logger.error("Error.DB.Connection", new Object[0], e);
                throw new LwqException(e.getMessage(), e);
            }
        }
        // The debug entry reports the total used space and the estimated saving that a compression
        // could bring.
        if(logger.isDebugEnabled()) {
            logger.debug("Debug.Admin.Derby.Statistics", new Object[]{usedSpace, estimateSaving});
        }        
        return statistics;
    }
    
}
