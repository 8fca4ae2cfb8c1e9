package com.talrero.lwq;

/**
 * Base exception of the lwq queues, stores and administration.
 */
public class LwqException extends Exception
{
    static final long serialVersionUID = 1L;

    public LwqException(String message)
    {
        super(message);
    }

    public LwqException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public LwqException(Throwable cause)
    {
        super(cause);
    }
}
