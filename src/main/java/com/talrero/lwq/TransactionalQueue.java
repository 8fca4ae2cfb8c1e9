package com.talrero.lwq;

/**
 * Queue whose inserts and removes take effect only when committed.
 */
public interface TransactionalQueue extends Queue
{
    public void commit() throws LwqException;

    public void rollback() throws LwqException;
}
