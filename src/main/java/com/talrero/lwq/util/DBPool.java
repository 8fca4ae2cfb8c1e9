/*
 * Keeps one JDBC connection pool per queue store id, built lazily and cached in a static table by
 * getInstance. Building a pool reads the URL and driver class from that store's configuration,
 * loads the driver and opens MAX_CONN connections up front. getConnection takes connections from
 * the front of the deque, dropping closed or read-only ones and opening a fresh one when none is
 * usable; releaseConnection rolls back pending work and pushes the connection back onto the front,
 * so the most recently returned connection is handed out next. Every instance method that touches
 * the deque is synchronized on the pool.
 */
package com.talrero.lwq.util;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.config.StorageConfigManager;
import com.talrero.lwq.impl.DBMessageStoreMgr;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Hashtable;

import org.apache.derby.jdbc.EmbeddedDriver;

public class DBPool {
	
	/**
	 * Entries are only checked and added inside the synchronized getInstance, so each store id
	 * maps to a single pool.
	 */
	private static volatile Hashtable<String, DBPool> instances = new Hashtable<String,DBPool>();
	private ArrayDeque<Connection> available = new ArrayDeque<Connection>();
	
    private static WmJournalLogger logger = LwqLogger.getLogger(DBMessageStoreMgr.class);

    /**
     * Serves both as the number of connections opened up front and as the cached count above which
     * releaseConnection starts trimming.
     */
    private static final int MAX_CONN = 128;
    /**
     * Trimming closes at most one surplus connection per interval, so a burst of releases can
     * leave the cache above MAX_CONN for a while.
     */
    private static final int CLOSE_INTERVAL_MS = 1000;
    /**
     * Starting at construction time means no trim can happen during the pool's first second.
     */
    private long lastCloseTime = System.currentTimeMillis();
    /**
     * Default URL only; the constructor replaces it with the configured pool.
     */
    private String poolId = "jdbc:derby:LWQ_TEST;create=true";
    /**
     * Static, so the driver name set for any pool applies to every pool.
     */
    private static String dbDriver = EmbeddedDriver.class.getName();
    
    private String queueStoreId = "LwqConfig";
    
    
    /**
     * Configuration is read before initialize because initialize opens connections with poolId and
     * loads dbDriver.
     */
    private DBPool(String qStoreId) throws LwqException
    {        
        queueStoreId = qStoreId;
        StorageConfigManager configManager = StorageConfigManager.getInstance(queueStoreId);
        poolId = configManager.getPool();
        dbDriver = configManager.getDriverClass();
        initialize();
    }
    
    /**
     * Opens the pool's connections to poolId with dbDriver. Cached connections are closed first, so
     * re-running this from setDBProperties does not leave the old set open.
     */
    private synchronized void initialize() throws LwqException
    {
        for (Connection conn=available.poll();conn!=null;conn=available.poll())
        {
            closeConnection(conn);
        }
       
        loadJdbcDriver();
        // If any connection fails to open, the LwqException propagates and the connections already
        // added stay in the deque.
        for (int i = 0; i < MAX_CONN; i++)
        {
            available.add(createNewConnection(poolId));
        }
    }
    
    /**
     * return the DBPool instance for default queue store
     * @return {@link DBPool}
     * @throws LwqException
     */    
    public static synchronized DBPool getInstance() throws LwqException
    {
    	// Matches the default value of the queueStoreId field.
    	String defaultQueueStoreId = "LwqConfig";
    	return getInstance(defaultQueueStoreId);    	
    }
    
    /**
     * return the DBPool instance for queue store with qStoreId 
     * @return {@link DBPool}
     * @throws LwqException
     */    
    public static synchronized DBPool getInstance(String qStoreId) throws LwqException
    {
        DBPool pool = null;
        
        // Check and insert run under the class lock, so two concurrent first calls for one id
        // cannot create two pools.
        if(instances.containsKey(qStoreId))
        	pool = instances.get(qStoreId);
        else{
        	pool = new DBPool(qStoreId);
        	instances.put(qStoreId, pool);
        }        	
        return pool;
    }
    
	private void loadJdbcDriver() throws LwqException
	{
        try
        {
            Class clazz;
            // Loading the class runs its static initializer, which is where JDBC drivers usually
            // register themselves with DriverManager.
            clazz = Class.forName(dbDriver);            
            clazz.newInstance();
        }
        catch (InstantiationException exc)
        {
            logger.error("Error.DBMessageStore.LoadJDBCDriver", new Object[]{}, exc);
            throw new LwqException(exc.getMessage(), exc);
        }
        catch (IllegalAccessException exc)
        {
            logger.error("Error.DBMessageStore.LoadJDBCDriver", new Object[]{}, exc);
            throw new LwqException(exc.getMessage(), exc);
        }
        catch (ClassNotFoundException exc)
        {
            logger.error("Error.DBMessageStore.LoadJDBCDriver", new Object[]{}, exc);
            throw new LwqException(exc.getMessage(), exc);
        }
	}
	/**
	 * Re-runs initialize, which closes cached connections and opens a fresh set to the given URL.
	 */
	public synchronized void setDBProperties(String dbPoolId, String dbDriverClass) throws LwqException
	{
		// Because dbDriver is static, the new driver class also applies when any other pool next
		// re-initializes.
		poolId = dbPoolId;
		dbDriver = dbDriverClass;	
		initialize();
	}
     
    private Connection createNewConnection(String dbPoolId) throws LwqException
    {
        Connection conn = null;
        try
        {
            // The pool id is used as the whole JDBC URL, with no separate user or password.
            conn = DriverManager.getConnection(dbPoolId);
        }
        catch(SQLException exc)
        {
            logger.error("Error.DB.Connection", new Object[]{}, exc);
            throw new LwqException(exc.getMessage(), exc);
        }
        return conn;
    }
    
    private void closeConnection(Connection conn)throws LwqException
    {
        try
        {
            if (conn != null)
            {
                if (!conn.isClosed())
                {
                    // Rollback is only attempted with auto-commit off, and a rollback failure is
                    // only logged so the close below still runs.
                    if (!conn.getAutoCommit())
                    {
                        try
                        {
                            conn.rollback();
                        }
                        catch (SQLException exc)
                        {
                            logger.warn("Error.DB.Connection", new Object[]{}, exc);
                        }
                    }
                    conn.close();
                }
            }
         }
        catch(SQLException exc)
        {
            logger.error("Error.DB.Connection", new Object[]{}, exc);
            throw new LwqException(exc.getMessage(), exc);
        }
    }
    
    public synchronized Connection getConnection() throws LwqException
    {
        Connection conn = null;
        // Usable connections end the loop; closed ones are dropped, read-only ones are rolled back
        // and closed, and one whose checks throw is logged and dropped without being closed.
        while(!available.isEmpty())
        {
            //There is a cached connection! 
        	conn = available.removeFirst();
            try 
            {
                if (conn.isClosed())
                {
                    conn = null;
                    continue;
                }
                
                if (conn.isReadOnly())
                {
                    if (!conn.getAutoCommit())
                    {
                        conn.rollback();
                    }
                    conn.close();
                    conn = null;
                    continue;
                }
            }
            catch(SQLException exc)
            {
                logger.warn("Error.DB.Connection", new Object[]{}, exc);
                conn = null;
                continue;
            }
            break;
        }
        
        // Reached when the cache was empty or every cached connection was discarded; the new
        // connection joins the deque only when it is released.
        if (conn == null){
           conn = createNewConnection(poolId);
        }
        return conn;
        
    }
    
    public synchronized void releaseConnection(Connection conn) throws LwqException
    {
        try 
        {
            // A closed connection is simply not re-cached.
            if (conn.isClosed())
                conn = null;
        }
        catch (SQLException exc)
        {
            logger.error("Error.DB.Connection", new Object[]{}, exc);
            throw new LwqException(exc.getMessage(), exc);
        }

        if (conn != null)
        {
            try
            {
                // Rolling back here keeps the next borrower from inheriting uncommitted work.
                if (!conn.getAutoCommit())
                {
                    // Rollback any pending transaction
                    conn.rollback();
                }
            }
            catch (SQLException exc)
            {
                logger.error("Error.DB.Connection", new Object[]{}, exc);
                throw new LwqException(exc.getMessage(), exc);
            }
            // Adding at the front while getConnection removes from the front gives last-in,
            // first-out reuse.
            available.addFirst(conn);
            // Example: with 129 cached and the last close over 1000 ms ago, the oldest connection
            // at the tail is closed and the cache drops to 128; within the interval it stays at
            // 129.
            if (available.size() > MAX_CONN)
            {
                long currentTime = System.currentTimeMillis();
                if (currentTime > lastCloseTime + CLOSE_INTERVAL_MS)
                {
                    closeConnection(available.removeLast());
                    lastCloseTime = currentTime;
                }
            }
        }
    }    
}
