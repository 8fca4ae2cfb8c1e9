package com.talrero.lwq.impl;

import com.talrero.lwq.ExplicitAckQueue;
import com.talrero.lwq.LwqException;
import com.talrero.lwq.storage.TransactionContext;

/**
 * Implementation of the Explicit Acknowledge Queue.
 */
public class ExplicitAckQueueImpl extends QueueMode implements ExplicitAckQueue
{
    /**
     * Inserts take effect immediately; removed messages stay in the store until acknowledged.
     */
    ExplicitAckQueueImpl(QueueProvider provider, TransactionContext context)
    {
        super(provider, context);

        this.context.setInsertImmediateMode(true);
        this.context.setRemoveImmediateMode(false);
        this.context.setAcknowldegementType(TransactionContext.AcknowledgementType.Explicit);
    }

    /**
     * Deletes the messages removed since the last acknowledgement from the store.
     *
     * @exception LwqException if the queue is not active.
     */
    public void acknowledge() throws LwqException
    {
        synchronized (Monitor.MasterListMonitor)
        {
            provider.checkState();
            behavior.commit(context);

            ((TransactionContextImpl)context).newTransaction();
        }
    }
}
