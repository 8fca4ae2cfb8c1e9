package com.talrero.lwq;

/**
 * Delivery information that travels with a message.
 */
public interface Envelope
{
}
