/*
 * Drives the three queue modes on both storage types, each test on its own FifoQueue queue. Each
 * test opens the store once through createQueue and keeps it in a field, and the AfterEach closes
 * it, pairing the factory's reference count. Two static helpers build a message with a body and
 * drain a queue to its bodies; GuaranteedDurabilityTest reuses them.
 */
package com.talrero.lwq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.lwq.Message.StorageType;
import com.talrero.lwq.ext.FifoQueue;
import com.talrero.lwq.impl.DBTransactionContext;
import com.talrero.lwq.storage.MessageStore;
import com.talrero.lwq.storage.TransactionContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Queue operations in each mode on both storage types, through QueueStoreFactory as callers use it.
 */
public class QueueTest
{
    /**
     * Set by createQueue. A test that called createQueue twice would lose the first reference and
     * leave its count raised.
     */
    private QueueStore store;

    /** Opens the store of the type and creates a FifoQueue queue in it. */
    private String createQueue(StorageType type, String name) throws LwqException
    {
        store = QueueStoreFactory.getInstance().getQueueStore("LwqConfig", type);
        // The type suffix keeps the two queues of one test apart; for example, fifo becomes
        // fifoGuaranteed.
        store.createQueue(name + type, FifoQueue.class);
        return name + type;
    }

    @AfterEach
    void closeStore() throws LwqException
    {
        store.close();
    }

    /**
     * Only creates the message; the caller inserts it, so a test can also pass it to an insert
     * that is meant to fail.
     */
    public static Message message(Queue queue, String body) throws LwqException
    {
        Message msg = queue.createMessage();
        msg.setBody(body);
        return msg;
    }

    public static List<String> drain(Queue queue) throws Exception
    {
        List<String> bodies = new ArrayList<String>();
        // Stops at the first 20 ms wait with no message, so messages arriving later are not
        // collected.
        for (Message msg = queue.remove(20); msg != null; msg = queue.remove(20))
        {
            bodies.add((String)msg.getBody());
        }
        return bodies;
    }

    @ParameterizedTest
    @EnumSource(StorageType.class)
    void deliversInFifoOrder(StorageType type) throws Exception
    {
        Queue queue = basicQueue(type, "fifo");
        queue.insert(message(queue, "a"));
        queue.insert(new Message[] {message(queue, "b"), message(queue, "c"), message(queue, "d")});
        assertEquals(4, queue.getNumberOfMessages());
        assertEquals("a", queue.peek().getBody());

        assertEquals("a", queue.remove(100).getBody());
        Message[] two = queue.remove(2, 100);
        assertEquals("b", two[0].getBody());
        assertEquals("c", two[1].getBody());
        assertEquals(List.of("d"), drain(queue));
        assertEquals(0, queue.getNumberOfMessages());

        // On an empty queue, remove waits its full timeout before returning null.
        long start = System.currentTimeMillis();
        assertNull(queue.remove(150));
        assertTrue(System.currentTimeMillis() - start >= 150);
        // With a zero timeout and nothing to take, the batch remove returns null, not an empty
        // array.
        assertNull(queue.remove(1, 0));
    }

    private Queue basicQueue(StorageType type, String name) throws LwqException
    {
        String queueName = createQueue(type, name);
        return store.openBasicQueue(queueName);
    }

    @ParameterizedTest
    @EnumSource(StorageType.class)
    void transactionalQueueCommitsAndRollsBack(StorageType type) throws Exception
    {
        String name = createQueue(type, "tx");
        TransactionalQueue queue = store.openTransactionalQueue(name);
        Queue reader = store.openBasicQueue(name);
        queue.insert(message(queue, "first"));
        // The uncommitted insert is not visible to another mode's view of the queue until the
        // commit.
        assertNull(reader.peek());
        queue.commit();
        assertEquals("first", reader.peek().getBody());

        queue.insert(message(queue, "dropped"));
        queue.rollback();

        // Removing counts a delivery. The rollback puts the message back, so the next remove
        // delivers it again with count 2.
        Message removed = queue.remove(100);
        assertEquals(1, removed.getDeliveryCount());
        queue.rollback();
        Message again = queue.remove(100);
        assertEquals("first", again.getBody());
        assertEquals(2, again.getDeliveryCount());
        // Only the commit deletes the removed message from the store.
        queue.commit();
        assertEquals(0, queue.getNumberOfMessages());
        assertNull(queue.remove(20));
    }

    @Test
    void failedStoreCallsKeepTheQueueWhole() throws Exception
    {
        Queue queue = basicQueue(StorageType.Guaranteed, "storeFaults");
        TransactionalQueue txQueue = store.openTransactionalQueue(queue.getQueueId());
        MessageStore messageStore = store.getMessageStore(queue.getQueueId());
        TransactionContext context = new DBTransactionContext();
        queue.insert(new Message[] {message(queue, "a"), message(queue, "b"), message(queue, "c")});

        // A closed message store refuses every call.
        messageStore.close(context);
        assertThrows(LwqException.class, () -> queue.remove(10));
        assertThrows(LwqException.class, () -> queue.remove(2, 10));
        messageStore.open(context);
        // The remove succeeds after reopening but stays uncommitted, so "a" is still held by
        // txQueue.
        assertEquals("a", txQueue.remove(10).getBody());
        messageStore.close(context);
        assertThrows(LwqException.class, () -> txQueue.remove(10));
        assertThrows(LwqException.class, () -> txQueue.remove(2, 10));
        // The commit fails while the store is closed. The retry after reopening still deletes "a",
        // and b and c remain in order, so the failed calls lost or reordered no message.
        assertThrows(LwqException.class, txQueue::commit);
        messageStore.open(context);
        txQueue.commit();
        assertEquals(List.of("b", "c"), drain(queue));
    }

    @ParameterizedTest
    @EnumSource(StorageType.class)
    void explicitAckQueueDeletesOnAcknowledge(StorageType type) throws Exception
    {
        String name = createQueue(type, "ack");
        ExplicitAckQueue queue = store.openExplicitAckQueue(name);
        queue.insert(message(queue, "m"));
        assertEquals("m", queue.remove(100).getBody());
        // The removed message stays in the store and in the count, yet is not delivered again
        // before acknowledge.
        assertEquals(1, queue.getNumberOfMessages());
        assertNull(queue.remove(20));
        queue.acknowledge();
        assertEquals(0, queue.getNumberOfMessages());
    }

    @ParameterizedTest
    @EnumSource(StorageType.class)
    void priorityAndTimeToLiveRules(StorageType type) throws Exception
    {
        Queue queue = basicQueue(type, "rules");
        Message msg = message(queue, "p");
        // Priorities 0 and 10 fall outside 1-9, and a negative time to live is refused; the count
        // stays 0, so a refused insert stores nothing.
        assertThrows(LwqException.class, () -> queue.insert(msg, type, 0, 0));
        assertThrows(LwqException.class, () -> queue.insert(msg, type, 10, 0));
        assertThrows(LwqException.class, () -> queue.insert(msg, -1));
        assertEquals(0, queue.getNumberOfMessages());
        // A time to live of 0 means no expiration, so getExpiration is null after removal.
        queue.insert(msg, type, 9, 0);
        Message removed = queue.remove(100);
        assertEquals(9, removed.getPriority());
        assertNull(removed.getExpiration());

        Message shortLived = message(queue, "short");
        queue.insert(shortLived, 50);
        // Expiration is insertion time plus the time to live: a message inserted at T expires at T
        // + 50 ms.
        assertEquals(50, shortLived.getExpiration().getTimeInMillis()
                         - shortLived.getInsertionTimestamp().getTimeInMillis());
        queue.insert(message(queue, "long"), 60000);
        // The 120 ms sleep outlasts the 50 ms life of "short" but not the 60000 ms of "long". So
        // peek and drain see only "long", and the zero count shows the expired message left the
        // store.
        Thread.sleep(120);
        assertEquals("long", queue.peek().getBody());
        assertEquals(List.of("long"), drain(queue));
        assertEquals(0, queue.getNumberOfMessages());
    }

    @ParameterizedTest
    @EnumSource(StorageType.class)
    void expiredMessagesLeaveTheStoreInEveryMode(StorageType type) throws Exception
    {
        String name = createQueue(type, "expiry");
        TransactionalQueue txQueue = store.openTransactionalQueue(name);
        ExplicitAckQueue ackQueue = store.openExplicitAckQueue(name);
        // In the second loop the reads go through the explicit-ack queue, and the zero count
        // checks that expired messages left the store there too, rather than being skipped.
        for (Queue queue : new Queue[] {txQueue, ackQueue})
        {
            // One round each for peek, remove(timeout) and remove(n, timeout).
            for (int round = 0; round < 3; round++)
            {
                // Both messages get a 50 ms time to live, and the 120 ms sleep lets them expire
                // before the read.
                txQueue.insert(new Message[] {message(txQueue, "x"), message(txQueue, "y")}, 50);
                txQueue.commit();
                Thread.sleep(120);
                Object next = round == 0 ? queue.peek() : round == 1 ? queue.remove(10) : queue.remove(5, 10);
                assertNull(next);
                assertEquals(0, queue.getNumberOfMessages());
            }
        }
    }

    @ParameterizedTest
    @EnumSource(StorageType.class)
    void lifecycleRefusesOperations(StorageType type) throws Exception
    {
        Queue queue = basicQueue(type, "life");
        String name = queue.getQueueId();
        queue.insert(message(queue, "kept"));
        assertEquals(Queue.State.ACTIVE, store.getQueueState(name));
        // An active queue refuses clear and stop; stop is reached only through suspend.
        assertThrows(LwqIllegalStateException.class, queue::clear);
        assertThrows(LwqIllegalStateException.class, () -> store.stopQueue(name));

        store.suspendQueue(name);
        assertEquals(Queue.State.SUSPEND, store.getQueueState(name));
        assertThrows(LwqIllegalStateException.class, () -> queue.insert(message(queue, "x")));
        assertThrows(LwqIllegalStateException.class, () -> queue.remove(10));
        assertThrows(LwqIllegalStateException.class, queue::peek);

        store.stopQueue(name);
        assertEquals(Queue.State.STOPPED, store.getQueueState(name));
        assertThrows(LwqIllegalStateException.class, queue::createMessage);
        assertThrows(LwqIllegalStateException.class, queue::clear);

        // Start leads to SUSPEND, not ACTIVE, so a resume is still needed before the message,
        // which survived the stop, is delivered.
        store.startQueue(name);
        assertEquals(Queue.State.SUSPEND, store.getQueueState(name));
        store.resumeQueue(name);
        assertEquals(List.of("kept"), drain(queue));

        queue.insert(message(queue, "cleared"));
        // Clear is allowed only while suspended, hence the suspend and resume around it.
        store.suspendQueue(name);
        queue.clear();
        store.resumeQueue(name);
        assertEquals(0, queue.getNumberOfMessages());
        assertThrows(LwqQueueNotExistException.class, () -> store.getQueueState("noSuchQueue"));
    }

    @ParameterizedTest
    @EnumSource(StorageType.class)
    void sizeLimitsRefuseInserts(StorageType type) throws Exception
    {
        Queue queue = basicQueue(type, "limits");
        // Queue limit 2: after the batch of two, a third insert is refused; raising the limit to
        // Long.MAX_VALUE lifts it.
        queue.setMaximumSize(2);
        queue.insert(new Message[] {message(queue, "1"), message(queue, "2")});
        assertThrows(LwqException.class, () -> queue.insert(message(queue, "3")));
        queue.setMaximumSize(Long.MAX_VALUE);

        TransactionalQueue txQueue = store.openTransactionalQueue(queue.getQueueId());
        // The store-wide limit also counts: with this queue's 2 messages, "3" fits and "4" is
        // refused.
        store.setMaximumSize(3);
        try
        {
            queue.insert(message(queue, "3"));
            assertThrows(LwqException.class, () -> queue.insert(message(queue, "4")));
            txQueue.insert(message(txQueue, "4"));
            // A transactional insert is accepted, but its commit fails at the limit, and the
            // rollback discards it.
            assertThrows(LwqException.class, txQueue::commit);
            txQueue.rollback();
        }
        finally
        {
            // Restored in finally, so a failed assertion does not leave the store-wide limit at 3.
            store.setMaximumSize(Integer.MAX_VALUE);
        }
        // The refused inserts left nothing behind: only 1, 2 and 3 remain, in order.
        assertEquals(List.of("1", "2", "3"), drain(queue));
    }
}
