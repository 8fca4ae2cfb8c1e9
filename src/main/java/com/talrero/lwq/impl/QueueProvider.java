package com.talrero.lwq.impl;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.LwqIllegalStateException;
import com.talrero.lwq.Queue;
import com.talrero.lwq.QueueBehavior;
import com.talrero.lwq.storage.MessageStore;
import com.talrero.lwq.storage.TransactionContext;
import com.talrero.lwq.util.LwqLogger;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Queue provider.  This class keeps track of all resources shared by
 * different interfaces to the queue.
 */
public final class QueueProvider
{
    /** Queue ID. */
    private String queueId;

    /** Queue description. */
    private String description;

    /** Maximum queue size limit. */
    private long maximumSize;

    /** Maximum queue cache size. */
    private long maximumCacheSize;

    /** Number of openings of this queue. */
    private AtomicInteger openCount = new AtomicInteger();

    /** Base transaction context. */
    private TransactionContext context;

    /** Storage queue. */
    private MessageStore msgStore;

    /** Message order queue implementation. */
    private QueueBehavior behavior;
    
    /** Actual state representation. */
    private Queue.State queueState;
    
    enum QueueState
    {
        ACTIVE, 
        SUSPEND,
        STOPPED
    };
            
    /** Logger. */
    private WmJournalLogger logger = LwqLogger.getLogger(QueueProvider.class);

    /** Globalized logger. */
    private WmJournalLogger globalizedLogger = LwqLogger.getGlobalizedLogger(QueueProvider.class);

    /**
     * Constructor.
     */
    public QueueProvider(String queueId, TransactionContext context,
                              Class behaviorClass, MessageStore storageQueue) throws LwqException
    {
        this.queueId        = queueId;
        this.context        = context;
        // No size limit until setMaximumSize is called; maximumCacheSize stays 0 until
        // setMaximumCacheSize is called.
        this.maximumSize    = Long.MAX_VALUE;
        
        msgStore            = storageQueue;

        // The behavior must exist before the state transitions below, which open it.
        instantiateBehavior(behaviorClass, msgStore);
        // startQueue accepts only STOPPED, so that state is set first. startQueue then moves to
        // SUSPEND and resumeQueue to ACTIVE, leaving a new provider ready for inserts and removes.
        queueState = Queue.State.STOPPED;

        startQueue();
        resumeQueue();
    }

    /**
     * Creates instance of the Order Queue implementation.
     * @param behaviorClass
     * @param storageQueue
     * @throws LwqException
     */
    private void instantiateBehavior(Class behaviorClass, MessageStore storageQueue)
                                                                      throws LwqException
    {
        try
        {
            // Class.newInstance needs an accessible no-argument constructor. A class that is not a
            // QueueBehavior fails with ClassCastException, which is not wrapped in LwqException.
            behavior = (QueueBehavior)behaviorClass.newInstance();
            behavior.setMessageStore(storageQueue);
        }
        catch (InstantiationException exc)
        {
            logger.error("Error.QueueProvider.Instantiation", new Object[] {behaviorClass.getName()}, exc);
            throw new LwqException("Unable to instantiate QueueBehavior class: "
                                                        + behaviorClass.getName(), exc);
        }
        catch (IllegalAccessException exc)
        {
            logger.error("Error.QueueProvider.Instantiation", new Object[] {behaviorClass.getName()}, exc);
            throw new LwqException("Unable to instantiate QueueBehavior class: "
                                                        + behaviorClass.getName(), exc);
        }
    }

    /**
     * Closes the provider and its behavior. The message store is left to its manager, which
     * closes or destroys it next.
     */
    void close()
    {
        // Moves straight to STOPPED from any state, unlike stopQueue, which requires SUSPEND.
        behavior.close(context);
        queueState = Queue.State.STOPPED;
    }

    /**
     * Gets queue ID.
     * @return Queue ID.
     */
    String getQueueId()
    {
        return queueId;
    }

    /**
     * Gets the maximum size of the queue, or number of messages the queue can hold.
     * Note:  Depending on implementation this maximum size may or may not affect
     * ability of the queue to persist message into the persistent store.
     * @return Maximum queue size.
     */
    long getMaximumSize()
    {
        return maximumSize;
    }

    /**
     * Sets the maximum size of the queue, or number of messages the queue can hold.
     * Depending on implementation this maximum size may or may not affect
     * ability of the queue to persist message into the persistent store.
     * @param newSize New queue size (>= 1).
     */
    void setMaximumSize(long newSize)
    {
        maximumSize = newSize;
        // The local value and the behavior's copy are updated together, so getMaximumSize matches
        // what the behavior was given.
        behavior.setMaximumSize(maximumSize);
    }

    /**
     * Gets cache size specified for the queue.
     * Cache size governs the number of guaranteed messages that will be kept in the memory.
     * No more than cache size messages will be brought into the memory. The rest of 
     * the messages will stay in the storage.  Monitoring should be done by the application
     * to determine how much free space is in the cache and make more messages available by
     * using remove(num) method.
     * @return Cache size currently set for the queue.
     */
    long getMaximumCacheSize()
    {
        return maximumCacheSize;
    }

    /**
     * Sets cache size specified for the queue.
     * Cache size governs the number of guaranteed messages that will be kept in the memory.
     * No more than cache size messages will be brought into the memory. The rest of 
     * the messages will stay in the storage.  Monitoring should be done by the application
     * to determine how much free space is in the cache and make more messages available by
     * using remove(num) method.
     * @param newSize New cache size (>= 1).
     */
    void setMaximumCacheSize(long newSize)
    {
        maximumCacheSize = newSize;
        behavior.setMaximumCacheSize(maximumCacheSize);
    }

    /**
     * Gets description of the queue.
     * @return Description of the queue.
     */
    String getDescription()
    {
        return description;
    }

    /**
     * Sets description of the queue.
     * @param newDescription Description of the queue.
     */
    void setDescription(String newDescription)
    {
        description = newDescription;
    }

    /**
     * Adds new reference to the queue.
     */
    void addReference()
    {
        // Counts open queue views; QueueMode increments it in its constructor and decrements it in
        // close.
        openCount.incrementAndGet();
    }

    /**
     *  Removes a reference to the queue.
     */
    public void removeReference()
    {
        openCount.decrementAndGet();
    }

    /**
     * Gets queue behavior associated with this queue.
     * @return  queue behavior.
     */
    QueueBehavior getBehavior()
    {
        return behavior;
    }

    /**
     * Gets associated storage queue.
     * @return Associated storage queue,
     */
    MessageStore getMessageStore()
    {
        return msgStore;
    }    

    /**
     * Checks the state of the queue (active).
     * @throws LwqException If queue is not active.
     */
    void checkState() throws LwqException
    {
        // Only a queue that is neither STOPPED nor SUSPEND passes; this guards insert, remove,
        // peek, createMessage, commit and rollback.
        if (queueState == Queue.State.STOPPED)
        {
            LwqException exc = new LwqIllegalStateException("Queue is stopped.");
            logger.error("Error.QueueProvider.QueueStopped", new Object[0], exc);
            throw exc;
        }
        else if (queueState == Queue.State.SUSPEND)
        {
            LwqException exc = new LwqIllegalStateException("Queue is suspended");
            logger.error("Error.QueueProvider.QueueSuspended", new Object[0], exc);
            throw exc;
        }
    }

    /**
     * Checks if queue in suspended state.
     * @throws LwqException if state is anything but Suspended.
     */
    void checkSuspendedState() throws LwqException
    {
        if (queueState != Queue.State.SUSPEND)
        {
            LwqException exc = new LwqIllegalStateException("Wrong queue state.  Queue is not in Suspended state.");
            globalizedLogger.error("Error.QueueProvider.WrongState.Suspended", new Object[0], exc);
            throw exc;
        }
    }

    /**
     * Checks if queue in stopped state.
     * @throws LwqException.  If queue is in wrong state.
     */
    void checkStoppedState() throws LwqException
    {
        if (queueState != Queue.State.STOPPED)
        {
            LwqException exc = new LwqIllegalStateException("Wrong queue state.  Queue is not in Stopped state.");
            globalizedLogger.error("Error.QueueProvider.WrongState.Stopped", new Object[0], exc);
            throw exc;
        }
    }

    /**
     * Checks if queue in active state.
     * @throws LwqException.  If queue is in wrong state.
     */
    void checkActiveState() throws LwqException
    {
        if (queueState != Queue.State.ACTIVE)
        {
            LwqException exc = new LwqIllegalStateException("Wrong queue state.  Queue is not in Active state.");
            globalizedLogger.error("Error.QueueProvider.WrongState.Active", new Object[0], exc);
            throw exc;
        }
    }

    
    /**
     * Opens the message store and the behavior; the queue is left suspended.
     * 
     * @exception LwqException if the queue is not stopped or cannot be opened.
     */
    public synchronized void startQueue() throws LwqException
    {
        // Lifecycle: STOPPED, startQueue to SUSPEND, resumeQueue to ACTIVE, suspendQueue back to
        // SUSPEND, stopQueue to STOPPED.
        checkStoppedState();
        
        // The store opens before the behavior, and the state changes only after both succeed, so a
        // failed open leaves the queue STOPPED.
        msgStore.open(context);
        behavior.open(context);

        queueState = Queue.State.SUSPEND;
    }

    /**
     * Suspend the queue and allow cache reload. While queue is in the 'suspend' mode:
     * All insert requests and remove requests will throw an exception.
     * 
     * @exception LwqException if there is a problem with suspending the queue.
     */
    public synchronized void suspendQueue() throws LwqException
    {
        checkActiveState();

        queueState = Queue.State.SUSPEND;
    }

    /**
     * Resume subscriber queue after suspension.
     * 
     * @exception LwqException if there is a problem with resuming the queue.
     */
    public synchronized void resumeQueue() throws LwqException
    {
        // Resuming a stopped queue starts it first; resuming a queue that is already active leaves
        // it ACTIVE.
        if (queueState == Queue.State.STOPPED) startQueue();
        
        queueState = Queue.State.ACTIVE;
    }

    /**
     * Stops the queue and release all its resources.
     * While queue is in the 'stop' mode:
     * All queue operations will throw an exception.
     * 
     * @exception LwqException if there is a problem stopping the queue.
     */
    public synchronized void stopQueue() throws LwqException
    {
        checkSuspendedState();

        // The state becomes STOPPED before the resources are closed, so it stays STOPPED even if a
        // close call throws.
        queueState = Queue.State.STOPPED;

        // Closed in the same order they were opened in startQueue.
        msgStore.close(context);
        behavior.close(context);
    }

    /**
     * Gets current queue state.
     * 
     * @return The queue State.
     */
    synchronized Queue.State getQueueState()
    {
        return queueState;
    }
}
