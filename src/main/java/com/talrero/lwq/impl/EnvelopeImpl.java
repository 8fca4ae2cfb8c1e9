package com.talrero.lwq.impl;

import com.talrero.lwq.Envelope;

import java.io.Serializable;

/**
 * Envelope implementation. It is serialized into the ENVELOPE column of a Guaranteed store.
 */
public class EnvelopeImpl implements Envelope, Serializable
{
    static final long serialVersionUID = 1L;
}
