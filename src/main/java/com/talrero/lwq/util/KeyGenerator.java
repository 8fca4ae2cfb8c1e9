/*
 * Hands out increasing long keys from a static counter seeded with the current time in
 * milliseconds; getKey is static and synchronized, so concurrent callers get distinct values.
 */
package com.talrero.lwq.util;

public class KeyGenerator
{
    private volatile static KeyGenerator _instance;
    private static long key = System.currentTimeMillis();

    private KeyGenerator()
    {
        super();
    }

    public synchronized static KeyGenerator getInstance()
    {
        if (_instance == null)
        {
            _instance = new KeyGenerator();
        }
        return _instance;
    }

    public synchronized static long getKey()
    {
        return key ++;
    }
}
