package com.talrero.lwq;

/**
 * Thrown when a queue name is not known to the queue store.
 */
public class LwqQueueNotExistException extends LwqException
{
    static final long serialVersionUID = 1L;

    public LwqQueueNotExistException(String message)
    {
        super(message);
    }
}
