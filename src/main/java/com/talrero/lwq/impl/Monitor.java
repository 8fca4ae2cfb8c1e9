package com.talrero.lwq.impl;

/**
 * Dummy class to synch access to the common messages.
 */
public interface Monitor
{
    /**
     * One lock object shared by every TransactionalQueueImpl for commit and rollback.
     */
    public static Object MasterListMonitor = new Object();
}
