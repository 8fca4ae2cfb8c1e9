package com.talrero.lwq.impl;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.talrero.lwq.Queue;
import com.talrero.lwq.QueueBehavior;
import com.talrero.lwq.storage.MessageStoreMgr;
import com.talrero.lwq.storage.TransactionContext;
import com.talrero.lwq.util.LwqLogger;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

/**
 * Queue operations available in all modes.
 */
public abstract class QueueMode implements Queue
{
    /** Transaction context representing this queue. */
    protected TransactionContext context;

    /** Queue provider. */
    protected QueueProvider provider;

    /** Keeps a reference to the queue behavior. */
    protected QueueBehavior behavior;

    /** Default storage type. */
    protected Message.StorageType defaultStorageType;

    /** Default queue size (Integer.MAX_VALUE). */
    protected int defaultQueueSize = Integer.MAX_VALUE;

    /** MessageStoreMgr reference. */
    protected MessageStoreMgr messageStoreMgr;

    /** Globalized logger. */
    private WmJournalLogger globalizedLogger = LwqLogger.getGlobalizedLogger(QueueMode.class);

    /**
     * Constructor.
     */
    protected QueueMode(QueueProvider provider, TransactionContext context)
    {
        // The provider's behavior is cached here, so every queue over the same provider shares
        // that one instance.
        this.context = context;
        this.provider = provider;
        this.behavior = provider.getBehavior();

        // The single-argument and time-to-live-only inserts use this storage type until
        // setDefaultStorageType changes it.
        defaultStorageType = Message.StorageType.Guaranteed;

        // Increment the reference to the queue.
        this.provider.addReference();
    }

    /**
     * Closes the queue.
     */
    public void close()
    {
        // Balances the addReference made in the constructor; the context is closed after the
        // reference is released.
        provider.removeReference();
        context.close();
    }

    /**
     * Inserts a message in the queue.  The message is sent asynchronously to the server. 
     * The method returns as soon as the message is in the JMS provider.
     * This method uses default values for cache, delivery mode, priority and TTL (Time To Live).
     * 
     * @param msg Message to be sent.
     * @exception LwqException if message is not inserted.
     */
    public void insert(Message msg) throws LwqException
    {
        // Priority 4 and a time to live of 0, which leaves the message with no expiration.
        insert(msg, defaultStorageType, 4, 0);
    }

    /**
     * Inserts an array of messages in the queue.  The messages are sent
     * asynchronously to the server in one batch. The method returns after
     * the server acknowledges that has received and store all the messages.
     * This method uses default values for cache, delivery mode, priority and TTL.
     * 
     * @param msgs Array of messages to be sent.
     * @exception LwqException if at least one of the messages is not sent.
     */
    public void insert(Message msgs[]) throws LwqException
    {
        insert(msgs, defaultStorageType, 4, 0);
    }
     
    /**
     * Inserts a message in the queue.  The message is sent asynchronously to the server. 
     * The method returns as soon as the message is in the JMS provider.
     * This method use specified delivery mode, priority and time-to-live (TTL).
     * 
     * @param msg Message to be sent.
     * @param storageType Storage type.
     * @param priority User value priority in the range of 1-9.
     * @param timeToLive Time to live in milliseconds.
     * @exception LwqException if message is not inserted.
     */
    public void insert(Message msg, Message.StorageType storageType,
                                      int priority, long timeToLive) throws LwqException
    {
        // Every insert checks the state first, so a stopped or suspended queue rejects the call
        // before the message is changed.
        provider.checkState();
        
        // Only MessageImpl instances, such as those from createMessage, are accepted; any other
        // Message throws ClassCastException.
        MessageImpl msgImpl = (MessageImpl)msg;
        // The insertion timestamp must be set before setTimeToLive, which adds the time to live to
        // it.
        msgImpl.setInsertionTimestamp();
        // An out-of-range priority or a negative time to live throws here, after the timestamp has
        // already been reset, and the message never reaches the behavior.
        msgImpl.setPriority(priority);
        msgImpl.setTimeToLive(timeToLive);
        
        behavior.insert(context, msg, storageType);
    }
    
    /**
     * Inserts a message in the queue.  The message is sent asynchronously to the server.
     * The method returns as soon as the message is in the JMS provider.
     * This method uses storage type as a default in the queue. 
     * It also uses default priority = 4.
     * 
     * @param msg Message to be sent.
     * @param timeToLive Time to live in milliseconds.
     * @exception LwqException if message is not inserted.
     */
    public void insert(Message msg, long timeToLive)
                                  throws LwqException
    {
        provider.checkState();
        
        MessageImpl msgImpl = (MessageImpl)msg;
        msgImpl.setInsertionTimestamp();
        // This overload always uses priority 4, whatever the message held before.
        msgImpl.setPriority(4);
        msgImpl.setTimeToLive(timeToLive);
        
        behavior.insert(context, msg, defaultStorageType);
    }

    /**
     * Inserts an array of messages in the queue.  The messages are sent
     * asynchronously to the server in one batch. The method returns after
     * the server acknowledges that has received and store all the messages.
     * The specified delivery mode, priority and time-to-live (TTL) are used.
     * 
     * @param msgs Array of messages to be sent.
     * @param storageType Storage type. 
     * @param priority User value priority in the range of 1-9.
     * @param timeToLive Time to live in milliseconds.
     * @exception LwqException if at least one of the messages is not sent.
     */
    public void insert(Message msgs[], Message.StorageType storageType, int priority, long timeToLive)
                                                            throws LwqException
    {
        provider.checkState();
        
        // All messages are prepared before the batch goes to the behavior. If one fails
        // validation, none are inserted, though earlier ones already carry the new settings. A
        // null array throws NullPointerException; an empty array is passed to the behavior as is.
        for (Message m : msgs)
        {
            MessageImpl msgImpl = (MessageImpl)m;
            msgImpl.setInsertionTimestamp();
            msgImpl.setPriority(priority);
            msgImpl.setTimeToLive(timeToLive);
        }

        behavior.insert(context, msgs, storageType);
    }

    /**
     * Inserts an array of messages in the queue.  The messages are sent
     * asynchronously to the server in one batch. The method returns after
     * the server acknowledges that has received and store all the messages.
     * This method uses storage type as a default in the queue. 
     * It also uses default priority = 4.
     * 
     * @param msgs Array of messages to be sent.
     * @param timeToLive Time to live in milliseconds.
     * @exception LwqException if at least one of the messages is not sent.
     */
    public void insert(Message msgs[], long timeToLive) throws LwqException
    {
        provider.checkState();
        
        for (Message m : msgs)
        {
            MessageImpl msgImpl = (MessageImpl)m;
            msgImpl.setInsertionTimestamp();
            msgImpl.setPriority(4);
            msgImpl.setTimeToLive(timeToLive);

        }
        
        behavior.insert(context, msgs, defaultStorageType);
    }

    /**
     * Removes next available message from the queue.  If none is available, the method
     * waits.  If close method of the queue is invoked while this method waits, an
     * InterruptedException is thrown.
     * @param timeout Timeout value in milliseconds
     * @return Message that has been removed from the queue.
     * @throws InterruptedException If the queue is closed.
     * @throws LwqException if timeout expires.
     */
    public Message remove(long timeout) throws InterruptedException, LwqException
    {
        // Removal requires the queue to be neither stopped nor suspended; waiting and timeout
        // handling are left to the behavior.
        provider.checkState();
        return behavior.remove(context, timeout);
    }

    /**
     * Removes available messages from the queue.  If no messages are available, the method
     * waits.  If close method of the queue is invoked while this method waits, an
     * InterruptedException is thrown.
     * @param nMsgs Maximum number of messages to be removed.
     * @param timeout Timeout value in milliseconds.  Timeout value 0 means no wait.
     * @return Array of message that has been removed from the queue.
     * @throws InterruptedException If the queue is closed.
     * @throws LwqException if timeout expires.
     */
    public Message[] remove(int nMsgs, long timeout)  throws InterruptedException, LwqException
    {
        provider.checkState();
        return behavior.remove(context, nMsgs, timeout);
    }

    /**
     * Removes all the messages from the queue.
     * @throws LwqException
     */
    public void clear() throws LwqException
    {
        // Unlike the other operations, clearing is allowed only while the queue is suspended.
        provider.checkSuspendedState();
        behavior.clear(context);
    }

    /**
     * Gets ID of this queue.  Queue ID is set at the queue creation or opening
     * and cannot be changed (e.g. renamed).
     * @return Queue ID.
     */
    public String getQueueId()
    {
        return provider.getQueueId();
    }

    /**
     * Gets the maximum size of the queue, or number of messages the queue can hold.
     * Depending on implementation this maximum size may or may not affect
     * ability of the queue to persist message into the persistent store.
     */
    public long getMaximumSize()
    {
        return provider.getMaximumSize();
    }
    
    /**
     * Sets the maximum size of the queue, or number of messages the queue can hold.
     * Note:  Depending on implementation this maximum size may or may not affect
     * ability of the queue to persist message into the persistent store.
     * @param newSize New queue size (>= 1).
     */
    public void setMaximumSize(long newSize)
    {
        provider.setMaximumSize(newSize);
    }

    /**
     * Gets cache size specified for the queue.
     * Cache size governs the number of guaranteed messages that will be kept in the memory.
     * No more than cache size messages will be brought into the memory. The rest of 
     * the messages will stay in the storage.  Monitoring should be done by the application
     * to determine how much free space is in the cache and make more messages available by
     * using remove(num) method.
     */
    public long getMaximumCacheSize()
    {
        return provider.getMaximumCacheSize();
    }
    
    /**
     * Sets cache size specified for the queue.
     * Cache size governs the number of guaranteed messages that will be kept in the memory.
     * No more than cache size messages will be brought into the memory. The rest of 
     * the messages will stay in the storage.  Monitoring should be done by the application
     * to determine how much free space is in the cache and make more messages available by
     * using remove(num) method.
     * @param newSize New cache size (>= 1)
     */
    public void setMaximumCacheSize(long newSize)
    {
        provider.setMaximumCacheSize(newSize);
    }

    /**
     * Gets queue description.
     * @return Queue description.
     */
    public String getDescription()
    {
        return provider.getDescription();
    }

    /**
     * Sets queue description.
     * @param newDescription Queue description
     */
    public void setDescription(String newDescription)
    {
        provider.setDescription(newDescription);
    }
    
    /**
     * Creates message.
     */
    public Message createMessage() throws LwqException
    {
        provider.checkState();

        // Every new message starts with ID -1 and its own envelope; no ID is assigned here.
        return new MessageImpl();
    }

    /**
     * Gets default storage type for messages in the queue.
     * @return Default storage type for messages in the queue.
     */
    public Message.StorageType getDefaultStorageType()
    {
        return defaultStorageType;
    }

    /**
     * Sets default storage type for messages in the queue.
     * @param storageType Default storage type for messages in the queue.
     */
    public void setDefaultStorageType(Message.StorageType storageType)
    {
        defaultStorageType = storageType;
    }
    
    /**
     * Gets the number of unread messages in the queue.  This method reads actual support
     * set every time the method is called.
     * @return Number of messages in the queue.
     */
    public long getNumberOfMessages() throws LwqException
    {
        // There is no state check, so the count can be read in any queue state.
        return behavior.getNumberOfMessages(context);
    }

    /**
     * Gets next available message from the queue but does not remove it from the queue.
     * @return Next message in the queue, or null if not available.
     */
    public Message peek() throws LwqException
    {
        provider.checkState();
        return behavior.peek(context, 0L);
    }

    /**
     * Sets appropriate Message Store reference in the Queue and in the
     * QueueBehavior objects.
     */
    public void setMessageStoreMgr(MessageStoreMgr mgr)
    {
        // The queue and its behavior are updated together so both refer to the same manager; the
        // behavior is shared through the provider, so the change reaches every queue over it.
        messageStoreMgr = mgr;
        behavior.setMessageStoreMgr(mgr);
    }
}
