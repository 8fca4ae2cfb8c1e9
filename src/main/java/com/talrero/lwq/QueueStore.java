package com.talrero.lwq;

import com.talrero.lwq.management.LwqStatistic;
import com.talrero.lwq.storage.MessageStore;

/**
 * A set of named queues over one message store manager. Obtained from QueueStoreFactory; each
 * getQueueStore call is paired with one close.
 */
public interface QueueStore
{
    public Queue openBasicQueue(String queueId) throws LwqException;

    public TransactionalQueue openTransactionalQueue(String queueId) throws LwqException;

    public ExplicitAckQueue openExplicitAckQueue(String queueId) throws LwqException;

    /** Creates the queue with the given QueueBehavior class, or opens it if it exists. */
    public void createQueue(String queueId, Class behaviorClass) throws LwqException;

    public void destroyQueue(String queueId) throws LwqException;

    public void openQueue(String queueId, Class behaviorClass) throws LwqException;

    public void closeQueue(String queueId) throws LwqException;

    public void purgeQueue(String queueId) throws LwqException;

    public boolean queueExists(String queueId) throws LwqException;

    public void suspendQueue(String queueId) throws LwqException;

    public void resumeQueue(String queueId) throws LwqException;

    public void startQueue(String queueId) throws LwqException;

    public void stopQueue(String queueId) throws LwqException;

    public Queue.State getQueueState(String queueId) throws LwqException;

    public MessageStore getMessageStore(String queueName);

    public String[] getQueueNames() throws LwqException;

    public LwqStatistic getStatistic();

    /** Maximum number of messages of the whole store. */
    public int getMaximumSize();

    public void setMaximumSize(int newSize) throws LwqException;

    public Message.StorageType getDefaultStorageType();

    public void setDefaultStorageType(Message.StorageType type);

    public void close() throws LwqException;
}
