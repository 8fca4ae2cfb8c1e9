package com.talrero.lwq.impl;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.TransactionalQueue;
import com.talrero.lwq.storage.TransactionContext;

/**
 * Implementation of the Transactional Queue.
 */
public class TransactionalQueueImpl extends QueueMode implements TransactionalQueue
{
    /**
     * Constructor delegates initialization to superclass.
     */
    TransactionalQueueImpl(QueueProvider provider, TransactionContext context)
    {
        super(provider, context);
        
        // These override the context's defaults of immediate modes and Auto acknowledgement; the
        // context passed in is changed in place.
        this.context.setInsertImmediateMode(false);
        this.context.setRemoveImmediateMode(false);
        this.context.setAcknowldegementType(TransactionContext.AcknowledgementType.Transactional);
    }

    /**
     * Commits transaction.
     * 
     * @exception LwqException if there is a problem with server behavior.
     */
    public void commit() throws LwqException
    {
        // The shared monitor serializes commit and rollback across all transactional queues, and
        // the state check is made while holding it.
        synchronized (Monitor.MasterListMonitor)
        {
            provider.checkState();
            // A new transaction ID is drawn only after the behavior commits; if commit throws, the
            // context keeps its current ID.
            behavior.commit(context);

            //Prepare for the next transaction
            ((TransactionContextImpl)context).newTransaction();
        }
    }

    /**
     * Rolls back all insert and remove operations started since the last commit() or the
     * beginning of the session.
     * 
     * @exception LwqException if there is a problem with rollback operation.
     */
    public void rollback() throws LwqException
    {
        synchronized (Monitor.MasterListMonitor)
        {
            provider.checkState();
            behavior.rollback(context);

            //Prepare for the next transaction
            ((TransactionContextImpl)context).newTransaction();
        }
    }

}
