/*
 * Forces SQL failures on the Derby store by dropping its tables from a separate connection, then
 * checks that a failed delete is rolled back and that failed reads throw LwqException with the
 * store's own message. The store id Faulty has a database of its own, so dropping its tables
 * leaves the LwqConfig database used by the other tests untouched. The second test points the
 * shared LwqConfig pool at an in-memory Derby URL. It restores the configured URL in finally,
 * because every later user of that id gets the same pool.
 */
package com.talrero.lwq.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.config.StorageConfigManager;
import com.talrero.lwq.config.StorageConfigManagerTest;
import com.talrero.lwq.impl.MessageImpl;
import com.talrero.lwq.storage.MessageStore;
import com.talrero.lwq.storage.TransactionContext;
import com.talrero.lwq.util.DBPool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Statements of the Derby store that fail, on the store id Faulty, whose database is its own.
 */
class DatabaseFaultsTest
{
    @Test
    void failedStatementsRollBackAndReportTheirOwnError() throws Exception
    {
        StorageConfigManager config = StorageConfigManager.getInstance("Faulty");
        config.initialize(StorageConfigManagerTest.underConfigRoot("Faulty.xml"));
        DerbyMessageStoreMgr mgr = new DerbyMessageStoreMgr("Faulty");
        MessageStore store = mgr.createMessageStore("faulty");
        TransactionContext context = mgr.createTransactionContext();
        // An explicit acknowledgement deletes the message row and then its delivery row.
        context.setRemoveImmediateMode(false);
        long id = store.insert(context, new MessageImpl());
        // This plain JDBC connection to the same URL lets the test drop tables under the store
        // while the store keeps its own context.
        try (Connection conn = DriverManager.getConnection(config.getPool());
             Statement stmt = conn.createStatement())
        {
            stmt.execute("DROP TABLE LWQ_DELIVERY");
            // With the delivery table gone, the second of the two deletes fails, so delete throws.
            assertThrows(LwqException.class, () -> store.delete(context, id));
            ResultSet rows = stmt.executeQuery("SELECT COUNT(*) FROM LWQ_MESSAGE");
            rows.next();
            // The message row is still there: the first delete, of the message row, was rolled
            // back together with the failed one.
            assertEquals(1, rows.getInt(1));
            assertEquals(1, store.getNumberOfMessages());

            // Fetching the message also fails without the delivery table, and the exception
            // carries the store's text rather than the underlying SQL error.
            assertEquals("SQL Error reading message.",
                         assertThrows(LwqException.class, () -> store.fetch(context, id)).getMessage());
            // Once the message table is dropped as well, listing the store ids fails with the same
            // text.
            stmt.execute("DROP TABLE LWQ_MESSAGE");
            assertEquals("SQL Error reading message.", assertThrows(LwqException.class,
                         () -> mgr.getDatabaseAccessObject().getAllMessageStoreIds(context)).getMessage());
        }
        mgr.close();
    }

    @Test
    void poolConnectsToTheUrlItIsGiven() throws Exception
    {
        StorageConfigManager config = StorageConfigManager.getInstance("LwqConfig");
        DBPool pool = DBPool.getInstance("LwqConfig");
        try
        {
            // Derby reports the URL without its ;create=true attribute, so the expected value
            // leaves it out.
            pool.setDBProperties("jdbc:derby:memory:givenPool;create=true", config.getDriverClass());
            Connection conn = pool.getConnection();
            assertEquals("jdbc:derby:memory:givenPool", conn.getMetaData().getURL());
            pool.releaseConnection(conn);
        }
        finally
        {
            // Putting back the configured URL keeps later tests of LwqConfig on their usual
            // database.
            pool.setDBProperties(config.getPool(), config.getDriverClass());
        }
    }
}
