/*
 * Runs once for each storage type against the LwqConfig store and checks that a queue's
 * LwqStatistic and its store's LwqStatistic keep counts, redeliveries, timestamps and averages.
 * Four messages, a to d, go in with one call. Then a is removed through the basic queue, b is
 * removed and rolled back, and b and c are removed together and committed, which leaves d. The
 * queue name carries the type, so the two runs use separate queues; each run destroys its queue,
 * and the store is closed after it.
 */
package com.talrero.lwq.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.talrero.lwq.Message.StorageType;
import com.talrero.lwq.Queue;
import com.talrero.lwq.QueueTest;
import com.talrero.lwq.QueueStore;
import com.talrero.lwq.QueueStoreFactory;
import com.talrero.lwq.TransactionalQueue;
import com.talrero.lwq.ext.FifoQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class StatisticsTest
{
    private QueueStore store;

    @AfterEach
    void closeStore() throws LwqException
    {
        store.close();
    }

    @ParameterizedTest
    @EnumSource(StorageType.class)
    void countsTimesAndAveragesOfQueueAndStore(StorageType type) throws Exception
    {
        store = QueueStoreFactory.getInstance().getQueueStore("LwqConfig", type);
        String name = "statistics" + type;
        store.createQueue(name, FifoQueue.class);
        Queue queue = store.openBasicQueue(name);
        TransactionalQueue txQueue = store.openTransactionalQueue(name);
        LwqStatistic queueStatistic = store.getMessageStore(name).getStatistic();
        LwqStatistic storeStatistic = store.getStatistic();

        long beforeInsert = System.currentTimeMillis();
        queue.insert(new Message[] {QueueTest.message(queue, "a"),
                QueueTest.message(queue, "b"), QueueTest.message(queue, "c"), QueueTest.message(queue, "d")});
        // All four messages share one insert timestamp, which the store reports and the queue
        // matches.
        long inserted = storeStatistic.getLastInsertTimestamp();
        assertTrue(inserted >= beforeInsert);
        assertEquals(inserted, queueStatistic.getLastInsertTimestamp());
        // This 200 ms pause sets the lower bound of the life span checked below.
        Thread.sleep(200);

        queue.remove(100);
        txQueue.remove(100);
        txQueue.rollback();
        // Two removals in one transaction: b, delivered a second time, and c.
        assertEquals(2, txQueue.remove(2, 100).length);
        txQueue.commit();
        long removed = System.currentTimeMillis();

        assertEquals(1, queueStatistic.getNumberOfMessages());
        // The count since startup is four, every insert, even though only d is left.
        assertEquals(4, queueStatistic.getNumberOfMessagesSinceStartup());
        assertEquals(1, queueStatistic.getNumberOfRedeliveryMessagesSinceStartup());
        // The average of 1.5 equals (2 + 1) / 2: b was delivered twice and c once by the committed
        // transactional remove.
        assertEquals(1.5, queueStatistic.getAverageDeliveryCount());
        assertEquals(inserted, storeStatistic.getLastInsertTimestamp());
        // Because of the pause, the last remove is later than the insert.
        assertTrue(storeStatistic.getLastRemoveTimestamp() > inserted);
        // Three messages lived from their insert to their removal: about 200 ms each.
        double lifeSpan = queueStatistic.getMessageAverageLifeSpan();
        // The upper bound is the whole time from just before the insert to just after the commit.
        assertTrue(lifeSpan >= 200 && lifeSpan <= removed - beforeInsert, "life span " + lifeSpan);
        // The life span monitor holds one element for each removed message, three here: a, b and
        // c.
        assertEquals(3, queueStatistic.getMessageAverageLifeSpanMonitor().getNumerOfElements());
        assertEquals(lifeSpan, storeStatistic.getMessageAverageLifeSpan());
        assertEquals(1.5, storeStatistic.getAverageDeliveryCount());

        // Destroying the queue takes d with it, so the other run and later tests do not see it.
        store.destroyQueue(name);
    }
}
