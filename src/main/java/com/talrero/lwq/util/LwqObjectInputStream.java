package com.talrero.lwq.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads the objects that lwq serialized: message bodies, envelopes and exported queues.
 */
public class LwqObjectInputStream extends ObjectInputStream
{
    public LwqObjectInputStream(InputStream in) throws IOException
    {
        super(in);
    }
}
