package com.talrero.lwq.impl;

import com.talrero.lwq.storage.TransactionContext;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Represents a read-store connection and a transaction.
 */
public class TransactionContextImpl implements TransactionContext
{
    /** Current transaction ID. */
    protected static AtomicLong currentId = new AtomicLong(0L);
    
    /** ID of this transaction. */
    protected long id;

    /** Immediate commit mode. */
    protected boolean immediateMode = true;

    /** Insert operations immediate acknowledgement mode. */
    protected boolean insertImmediateMode = true;

    /** Remove operations immediate acknowledgement mode. */
    protected boolean removeImmediateMode = true;

    /** Acknowledgment model.  */
    protected AcknowledgementType acknowledgementType;
    
    /**
     * Constructor. 
     */
    TransactionContextImpl()
    {
        // The counter is static, so IDs are unique across all contexts in the JVM, starting at 0
        // and rising by one per context or transaction.
        id = currentId.getAndIncrement();
        // New contexts commit immediately with automatic acknowledgement; TransactionalQueueImpl
        // switches these off.
        setAcknowldegementType(AcknowledgementType.Auto);
    }
    
    /**
     * Gets context ID (transaction ID).
     * @return Context ID.
     */
    public long getId()
    {
        return id;
    }

    /**
     * Increments the transaction ID. 
     */
    void newTransaction()
    {
        // Draws from the same shared counter, so a new transaction ID does not repeat any
        // context's earlier ID.
        id = currentId.getAndIncrement();
    }
            
    /**
     * Sets immediate mode for insert operation.
     */
    public void setInsertImmediateMode(boolean value)
    {
        insertImmediateMode = value;
    }

    /**
     * Gets immediate mode of insert operation; either true or false.
     * @return True if the immediate insert mode is on; false if not on.
     */
    public boolean isInsertImmediate()
    {
        return insertImmediateMode;
    }

    /**
     * Sets immediate mode for remove operation.
     */
    public void setRemoveImmediateMode(boolean value)
    {
        removeImmediateMode = value;
    }

    /**
     * Gets immediate mode of remove operation; either true or false.
     * @return True if the immediate remove mode is on; false if not on.
     */
    public boolean isRemoveImmediate()
    {
        return removeImmediateMode;
    }
    
    /**
     * Sets Acknowledgement Type mode.
     */
    public void setAcknowldegementType(AcknowledgementType value)
    {
        acknowledgementType = value;
    }
    
    /**
     * Gets Acknowledgement Type mode.
     * @return Current acknowledgement type.
     */
    public AcknowledgementType getAcknowledgementType()
    {
        return acknowledgementType;
    }
    

    /**
     * Closes the connection and releases all allocate resources.
     */
    public void close()
    {
    }

    /**
     * Copies attributes of this context to another.  ID is not copied.
     * @param tc TransactionContext
     */
    protected void copyProperties(TransactionContext tc)
    {
        tc.setAcknowldegementType(acknowledgementType);
        tc.setInsertImmediateMode(insertImmediateMode);
        tc.setRemoveImmediateMode(removeImmediateMode);
    }
    
    /**
     * Creates new TransactionContext copy of this one with new ID.
     * @return New TransactionContext with new ID.
     */
    public TransactionContext newCopy()
    {
        // The new context gets the next shared ID, then takes this context's acknowledgement type
        // and immediate modes.
        TransactionContextImpl tc = new TransactionContextImpl();
        copyProperties(tc);
        return tc;
    }
}
