/*
 * Checks, on both storage types, the store-level life of a queue: create, close, reopen, purge and
 * destroy. It also checks that QueueStoreFactory hands out one shared store per type until each
 * getQueueStore call has been matched by a close.
 */
package com.talrero.lwq;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.lwq.Message.StorageType;
import com.talrero.lwq.ext.FifoQueue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class QueueStoreManagementTest
{
    @ParameterizedTest
    @EnumSource(StorageType.class)
    void managesQueuesOfTheStore(StorageType type) throws Exception
    {
        QueueStore store = QueueStoreFactory.getInstance().getQueueStore("LwqConfig", type);
        String name = "managed" + type;
        store.createQueue(name, FifoQueue.class);
        Queue queue = store.openBasicQueue(name);
        queue.insert(QueueTest.message(queue, "m"));
        assertTrue(store.queueExists(name));
        assertArrayEquals(new String[] {name}, store.getQueueNames());
        assertEquals(1, store.getMessageStore(name).getNumberOfMessages());

        // Closing removes the queue from the store's names and from openBasicQueue but keeps its
        // message; reopening below finds it again.
        store.closeQueue(name);
        assertFalse(store.queueExists(name));
        assertEquals(0, store.getQueueNames().length);
        assertThrows(LwqException.class, () -> store.openBasicQueue(name));

        store.openQueue(name, FifoQueue.class);
        assertEquals(1, store.openBasicQueue(name).getNumberOfMessages());
        store.purgeQueue(name);
        assertFalse(store.queueExists(name));

        store.createQueue(name, FifoQueue.class);
        store.destroyQueue(name);
        assertFalse(store.queueExists(name));
        // Unlike close and reopen, destroy followed by create gives an empty queue.
        store.createQueue(name, FifoQueue.class);
        assertEquals(0, store.openBasicQueue(name).getNumberOfMessages());
        store.destroyQueue(name);
        store.close();
    }

    @ParameterizedTest
    @EnumSource(StorageType.class)
    void storeIsSharedUntilTheLastClose(StorageType type) throws Exception
    {
        QueueStoreFactory factory = QueueStoreFactory.getInstance();
        QueueStore first = factory.getQueueStore("LwqConfig", type);
        // The factory sets Volatile stores to Volatile; a Guaranteed store is expected to default
        // to Guaranteed.
        assertEquals(type, first.getDefaultStorageType());
        // Reference count trace for the gets and closes below: get 1, get 2, close 1, get 2, close
        // 1, close 0.
        assertSame(first, factory.getQueueStore("LwqConfig", type));
        first.close();
        assertSame(first, factory.getQueueStore("LwqConfig", type));
        first.close();
        first.close();

        // With the count back at zero, a later get builds a new store, so the instance differs.
        QueueStore second = factory.getQueueStore("LwqConfig", type);
        assertNotSame(first, second);
        second.close();
    }
}
