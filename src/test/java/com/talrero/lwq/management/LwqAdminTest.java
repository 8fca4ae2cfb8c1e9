/*
 * Exercises LwqAdmin for the store id LwqConfig. It covers creating, listing, changing the state
 * of and destroying queues by name, along with counts, averages and timestamps per storage type
 * and per queue, exporting and importing a guaranteed queue, and the Derby space figures and
 * compression. Before each test the admin and both queue stores are opened, and after it they are
 * closed. Each test destroys the queues it created, since the database outlives a single test.
 * Messages go in through fill, which opens a basic queue and inserts one message for each body
 * through QueueTest.message.
 */
package com.talrero.lwq.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message.StorageType;
import com.talrero.lwq.Queue;
import com.talrero.lwq.QueueTest;
import com.talrero.lwq.QueueStore;
import com.talrero.lwq.QueueStoreFactory;
import com.talrero.lwq.TransactionalQueue;
import com.talrero.lwq.config.StorageConfigManager;
import com.talrero.lwq.config.StorageConfigManagerTest;
import com.talrero.lwq.ext.FifoQueue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * LwqAdmin of the store id LwqConfig, managing and watching queues by name.
 */
class LwqAdminTest
{
    private LwqAdmin admin;
    /**
     * There is one queue store for each storage type of LwqConfig, so fill can put messages into a
     * guaranteed or a volatile queue.
     */
    private QueueStore guaranteed;
    private QueueStore volatileStore;

    @BeforeEach
    void openAdmin() throws LwqException
    {
        admin = LwqAdmin.getInstance("LwqConfig");
        guaranteed = QueueStoreFactory.getInstance().getQueueStore("LwqConfig", StorageType.Guaranteed);
        volatileStore = QueueStoreFactory.getInstance().getQueueStore("LwqConfig", StorageType.Volatile);
    }

    @AfterEach
    void closeAdmin() throws LwqException
    {
        guaranteed.close();
        volatileStore.close();
        admin.close();
    }

    /**
     * The opened queue is returned so that a test can go on removing from it; with no bodies the
     * method only opens the queue.
     */
    private Queue fill(QueueStore store, String name, String... bodies) throws LwqException
    {
        Queue queue = store.openBasicQueue(name);
        for (String body : bodies)
        {
            queue.insert(QueueTest.message(queue, body));
        }
        return queue;
    }

    @Test
    void managesQueuesByName() throws Exception
    {
        // After creation the admin calls take only a name, so the admin finds the queue in
        // whichever store holds it.
        admin.createQueue("adminG", StorageType.Guaranteed, FifoQueue.class);
        admin.createQueue("adminV", StorageType.Volatile, FifoQueue.class);
        fill(guaranteed, "adminG", "g");
        fill(volatileStore, "adminV", "v");
        assertTrue(admin.isQueueExist("adminG"));
        assertFalse(admin.isQueueExist("adminNone"));
        assertTrue(admin.getQueueNames().containsAll(List.of("adminG", "adminV")));
        assertTrue(List.of(admin.getGuaranteedQueueNames()).contains("adminG"));
        assertFalse(List.of(admin.getGuaranteedQueueNames()).contains("adminV"));
        assertTrue(List.of(admin.getVolatileQueueNames()).contains("adminV"));
        assertFalse(List.of(admin.getVolatileQueueNames()).contains("adminG"));

        // Each type runs the same cycle: a new queue is ACTIVE; suspend, then purge empties it;
        // stop gives STOPPED; start and resume together bring it back to ACTIVE; destroy removes
        // it.
        for (String name : new String[] {"adminG", "adminV"})
        {
            assertEquals(Queue.State.ACTIVE, admin.getQueueState(name));
            admin.suspendQueue(name);
            assertEquals(Queue.State.SUSPEND, admin.getQueueState(name));
            admin.purgeQueue(name);
            assertEquals(0, admin.getNumberOfMessages(name));
            admin.stopQueue(name);
            assertEquals(Queue.State.STOPPED, admin.getQueueState(name));
            // The state is checked only after both start and resume have run.
            admin.startQueue(name);
            admin.resumeQueue(name);
            assertEquals(Queue.State.ACTIVE, admin.getQueueState(name));
            admin.destroyQueue(name);
            assertFalse(admin.isQueueExist(name));
        }
        assertFalse(admin.getQueueNames().contains("adminG"));
        assertFalse(admin.getQueueNames().contains("adminV"));
        // Every one of these calls on a name that no store holds throws LwqException.
        for (Executable step : new Executable[] {() -> admin.destroyQueue("adminNone"),
                () -> admin.startQueue("adminNone"), () -> admin.stopQueue("adminNone"),
                () -> admin.suspendQueue("adminNone"), () -> admin.resumeQueue("adminNone")})
        {
            assertThrows(LwqException.class, step);
        }
    }

    @Test
    void refusesAStoreIdWhoseStoresCannotBeMade()
    {
        // BadStorageClass.xml gives a storage class from which the stores cannot be built, so
        // getInstance for that id throws.
        StorageConfigManager.getInstance("BadStorageClass")
                .initialize(StorageConfigManagerTest.underConfigRoot("BadStorageClass.xml"));
        assertThrows(LwqException.class, () -> LwqAdmin.getInstance("BadStorageClass"));
    }

    @Test
    void monitorsBothStorageTypesAndEachQueue() throws Exception
    {
        admin.createQueue("watchedG", StorageType.Guaranteed, FifoQueue.class);
        admin.createQueue("watchedV", StorageType.Volatile, FifoQueue.class);
        // The value start bounds the later timestamps and the average life span.
        long start = System.currentTimeMillis();
        fill(guaranteed, "watchedG", "1", "2");
        // Averages over a store with nothing counted are 0, and do not spoil the totals.
        assertEquals(0.0, admin.getAverageDeliveryCount(StorageType.Volatile));
        assertEquals(0.0, admin.getMessageAverageLifeSpan(StorageType.Volatile));
        // This 200 ms pause gives the guaranteed messages a measurable life before they are
        // removed.
        Thread.sleep(200);
        TransactionalQueue txQueue = guaranteed.openTransactionalQueue("watchedG");
        // The first remove is rolled back, so message 1 returns and the next remove delivers it a
        // second time, which counts as one redelivery.
        txQueue.remove(100);
        txQueue.rollback();
        txQueue.remove(100);
        txQueue.commit();
        // Message 3 goes into the volatile queue and is removed at once through the basic queue.
        fill(volatileStore, "watchedV", "3").remove(100);
        // The overall average is 2.0 because message 1 was delivered twice before its removal was
        // committed; the volatile queue's average stays 0.0, as checked for watchedV below.
        assertEquals(2.0, admin.getAverageDeliveryCount());
        double lifeSpan = admin.getMessageAverageLifeSpan();
        // The lower bound of 100 allows message 1, alive at least 200 ms, to be averaged with
        // message 3, which was removed right after its insert.
        assertTrue(lifeSpan >= 100 && lifeSpan < System.currentTimeMillis() - start, "life span " + lifeSpan);
        assertTrue(admin.getMessageAverageLifeSpan("watchedG") >= 200);

        // The 10 ms pause makes message 4's insert strictly later than the last remove, which the
        // timestamp comparisons below rely on.
        Thread.sleep(10);
        Queue volatileQueue = fill(volatileStore, "watchedV", "4");
        // At this point message 2 remains in watchedG and message 4 in watchedV.
        assertEquals(2, admin.getNumberOfMessages());
        assertEquals(1, admin.getNumberOfGuaranteedMessages());
        assertEquals(1, admin.getNumberOfVolatileMessages());
        assertEquals(1, admin.getNumberOfMessages("watchedV"));
        // The counts since startup include every insert, four here, and not just the messages
        // still queued.
        assertEquals(4, admin.getNumberOfMessagesSinceStartup());
        assertEquals(2, admin.getNumberOfMessagesSinceStartup("watchedG"));
        // The single redelivery is message 1 after the rollback, and it happened in the guaranteed
        // store.
        assertEquals(1, admin.getNumberOfRedeliveryMessagesSinceStartup());
        assertEquals(1, admin.getNumberOfRedeliveryMessagesSinceStartup(StorageType.Guaranteed));
        assertEquals(2.0, admin.getAverageDeliveryCount("watchedG"));
        assertEquals(0.0, admin.getAverageDeliveryCount("watchedV"));

        // The last insert is later than the last remove, on each type and in total.
        assertTrue(admin.getLastEnqueueTimestamp().after(admin.getLastDequeueTimestamp()));
        assertTrue(admin.getLastEnqueueTimestamp(StorageType.Volatile).after(admin.getLastDequeueTimestamp(StorageType.Volatile)));
        assertTrue(admin.getLastDequeueTimestamp(StorageType.Guaranteed).after(admin.getLastEnqueueTimestamp(StorageType.Guaranteed)));
        // The last insert of all went into watchedV, so that queue's timestamp equals the overall
        // one.
        assertEquals(admin.getLastEnqueueTimestamp("watchedV"), admin.getLastEnqueueTimestamp());
        // Message 1 was removed after the 200 ms pause.
        assertTrue(admin.getLastDequeueTimestamp("watchedG").getTimeInMillis() >= start + 200);

        volatileQueue.remove(100);
        admin.destroyQueue("watchedG");
        admin.destroyQueue("watchedV");
    }

    @Test
    void exportsAndImportsAGuaranteedQueue(@TempDir Path folder) throws Exception
    {
        // The file sits in a JUnit temporary folder, which is deleted after the test.
        String file = folder.resolve("queues.ser").toString();
        admin.createQueue("moved", StorageType.Guaranteed, FifoQueue.class);
        Queue queue = fill(guaranteed, "moved", "x", "y");
        // Exporting into a folder that does not exist, or importing from a file that does not
        // exist, throws LwqException.
        assertThrows(LwqException.class, () -> admin.exportQueue(folder.resolve("none/queues.ser").toString(), "moved"));
        assertThrows(LwqException.class, () -> admin.importQueue(folder.resolve("none.ser").toString(), "moved"));
        // Exporting leaves the queue's messages in place, as the count after it shows.
        admin.exportQueue(file, "moved");
        assertEquals(2, admin.getNumberOfMessages("moved"));
        admin.suspendQueue("moved");
        admin.purgeQueue("moved");
        assertEquals(0, admin.getNumberOfMessages("moved"));

        // Importing writes both messages back into the store.
        admin.importQueue(file, "moved");
        assertEquals(2, admin.getNumberOfMessages("moved"));
        // The queue reads the imported messages from the store when it starts again.
        admin.stopQueue("moved");
        admin.startQueue("moved");
        admin.resumeQueue("moved");
        // The drained bodies come out in insertion order, x then y.
        assertEquals(List.of("x", "y"), QueueTest.drain(queue));
        admin.destroyQueue("moved");
    }

    @Test
    void compressesAndMeasuresTheDerbyTables() throws Exception
    {
        admin.createQueue("compressed", StorageType.Guaranteed, FifoQueue.class);
        Queue queue = fill(guaranteed, "compressed", "gone", "kept");
        // Removing "gone" leaves a freed row in the table before the compressions run.
        queue.remove(100);
        DerbyStatistics statistics = admin.getDerbyStatistics();
        assertTrue(statistics.getPageSize() > 0);
        // The figures add up every table and index of the database.
        try (Connection conn = DriverManager.getConnection(StorageConfigManager.getInstance("LwqConfig").getPool());
             ResultSet sums = conn.createStatement().executeQuery(
                 "SELECT SUM(T2.NUMALLOCATEDPAGES), SUM(T2.NUMFREEPAGES), SUM(T2.ESTIMSPACESAVING), "
                 + "SUM(T2.PAGESIZE * (T2.NUMALLOCATEDPAGES + T2.NUMFREEPAGES)) FROM SYS.SYSTABLES SYSTABS, "
                 + "NEW org.apache.derby.diag.SpaceTable(SYSTABS.TABLENAME) AS T2 WHERE SYSTABS.TABLETYPE = 'T'"))
        {
            sums.next();
            // The four figures are the allocated pages, the free pages, the estimated saving and
            // the used space, where used space is the page size times all pages, allocated and
            // free.
            assertEquals(List.of(sums.getLong(1), sums.getLong(2), sums.getLong(3), sums.getLong(4)),
                         List.of(statistics.getNumOfAllocatedPages(), statistics.getNumOfFreePages(),
                                 statistics.getEstimatesSpaceSaving(), statistics.getUsedSpace()));
        }

        // Both kinds of compression run, and the remaining message survives them.
        admin.compressDerbyTableInPlace();
        admin.compressDerbyTableByCopy();
        assertEquals(List.of("kept"), QueueTest.drain(queue));
        admin.destroyQueue("compressed");
    }

    @Test
    void gettersOfMonitorsSwitchedOffThrow() throws Exception
    {
        // This statistic is taken from the guaranteed store before the configuration changes.
        LwqStatistic statistic = guaranteed.getStatistic();
        // MonitorsOff.xml switches the monitors off, after which each getter of the earlier
        // statistic throws LwqException.
        admin.setConfigFile(StorageConfigManagerTest.underConfigRoot("MonitorsOff.xml"));
        try
        {
            for (Executable getter : new Executable[] {statistic::getNumberOfMessagesSinceStartup,
                    statistic::getNumberOfRedeliveryMessagesSinceStartup, statistic::getAverageDeliveryCount,
                    statistic::getMessageAverageLifeSpan, statistic::getLastInsertTimestamp,
                    statistic::getLastRemoveTimestamp})
            {
                assertThrows(LwqException.class, getter);
            }
            // The admin's per-type count returns 0 instead of throwing.
            assertEquals(0, admin.getNumberOfMessagesSinceStartup(StorageType.Volatile));
        }
        finally
        {
            // Restoring the usual file in finally keeps the monitors on for later tests.
            admin.setConfigFile("lwq/LwqConfig.xml");
        }
        // Once the file is restored, the same statistic object answers again without throwing.
        statistic.getNumberOfMessagesSinceStartup();
    }
}
