package com.talrero.lwq;

/**
 * Thrown when a queue is asked for an operation that its state (stopped, suspended) refuses.
 */
public class LwqIllegalStateException extends LwqException
{
    static final long serialVersionUID = 1L;

    public LwqIllegalStateException(String message)
    {
        super(message);
    }
}
