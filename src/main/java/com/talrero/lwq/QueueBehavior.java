/*
 * Sets out what a delivery-order class must supply over a message store. Every data operation
 * takes the caller's TransactionContext, and the mode's context carries flags such as immediate
 * insert and remove. ExplicitAckQueueImpl.acknowledge, for example, calls commit with its own
 * context and then starts a new transaction on that context.
 */
package com.talrero.lwq;

import com.talrero.lwq.storage.MessageStore;
import com.talrero.lwq.storage.MessageStoreMgr;
import com.talrero.lwq.storage.TransactionContext;

/**
 * Delivery order of a queue over its message store, such as com.talrero.lwq.ext.FifoQueue. The
 * class is created through its no-argument constructor.
 */
public interface QueueBehavior
{
    public void insert(TransactionContext context, Message msg, Message.StorageType storageType) throws LwqException;

    public void insert(TransactionContext context, Message[] msgs, Message.StorageType storageType) throws LwqException;

    public Message remove(TransactionContext context, long timeout) throws InterruptedException, LwqException;

    public Message[] remove(TransactionContext context, int nMsgs, long timeout) throws InterruptedException, LwqException;

    public Message peek(TransactionContext context, long timeout) throws LwqException;

    /**
     * Called with the mode's own context. For an explicit-ack queue this is the step that deletes
     * the messages removed since the last acknowledgement.
     */
    public void commit(TransactionContext context) throws LwqException;

    public void rollback(TransactionContext context) throws LwqException;

    public void clear(TransactionContext context) throws LwqException;

    public long getNumberOfMessages(TransactionContext context) throws LwqException;

    public void setMessageStore(MessageStore messageStore);

    public void setMessageStoreMgr(MessageStoreMgr messageStoreMgr);

    public void setMaximumSize(long newSize);

    public void setMaximumCacheSize(long newSize);

    public void open(TransactionContext context);

    public void close(TransactionContext context);
}
