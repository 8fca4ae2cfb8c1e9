package com.talrero.lwq;

/**
 * Queue whose removed messages leave the store only when acknowledged.
 */
public interface ExplicitAckQueue extends Queue
{
    public void acknowledge() throws LwqException;
}
