/*
 * Runs one pass per storage type. Each pass creates a FifoQueue queue, then fills and drains it
 * through a basic queue. It then shows, through a transactional queue, that only committed inserts
 * stay and that a commit makes a remove final.
 */
package com.talrero.lwq.example;

import com.talrero.lwq.Message;
import com.talrero.lwq.Queue;
import com.talrero.lwq.QueueStore;
import com.talrero.lwq.QueueStoreFactory;
import com.talrero.lwq.TransactionalQueue;
import com.talrero.lwq.ext.FifoQueue;

/**
 * Example: a Volatile and a Guaranteed queue of the store id LwqConfig, filled and emptied in FIFO
 * order, then a transactional commit and rollback.
 */
public class QueueExample
{
    public static void main(String[] args) throws Exception
    {
        // values() yields Guaranteed then Volatile, so the embedded-database store is used first.
        for (Message.StorageType type : Message.StorageType.values())
        {
            // Raises the store's reference count; the store.close at the end of the pass is its
            // pair.
            QueueStore store = QueueStoreFactory.getInstance().getQueueStore("LwqConfig", type);
            String queueName = "example" + type;
            store.createQueue(queueName, FifoQueue.class);
            Queue queue = store.openBasicQueue(queueName);

            for (int i = 1; i <= 3; i++)
            {
                Message msg = queue.createMessage();
                msg.setBody(type + " message " + i);
                queue.insert(msg);
                System.out.println("inserted: " + msg.getBody());
            }
            System.out.println("messages in " + queueName + ": " + queue.getNumberOfMessages());
            System.out.println("peeked:   " + queue.peek().getBody());
            // Each remove waits up to 100 ms, and the first null ends the loop, so the queue is
            // empty afterwards.
            for (Message msg = queue.remove(100); msg != null; msg = queue.remove(100))
            {
                System.out.println("removed:  " + msg.getBody());
            }

            TransactionalQueue txQueue = store.openTransactionalQueue(queueName);
            Message committed = txQueue.createMessage();
            committed.setBody(type + " committed");
            txQueue.insert(committed);
            txQueue.commit();
            Message rolledBack = txQueue.createMessage();
            rolledBack.setBody(type + " rolled back");
            txQueue.insert(rolledBack);
            // The rollback drops only the "rolled back" insert, since "committed" was committed
            // first, so the remove below gets "committed".
            txQueue.rollback();
            Message msg = txQueue.remove(100);
            // Commits the remove, so the count printed next no longer includes that message.
            txQueue.commit();
            System.out.println("after commit and rollback, removed: " + msg.getBody()
                               + "; left: " + txQueue.getNumberOfMessages());

            txQueue.close();
            queue.close();
            store.close();
        }
    }
}
