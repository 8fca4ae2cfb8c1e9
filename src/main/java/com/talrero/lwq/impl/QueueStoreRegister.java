package com.talrero.lwq.impl;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.QueueStore;

import java.util.Hashtable;

/**
 * Maps each store ID to its own table of QueueStore instances, keyed by message store class name.
 */
public class QueueStoreRegister
{
    private static Hashtable<String, Hashtable<String, QueueStore>> applicationQueueStores = new Hashtable<String, Hashtable<String, QueueStore>>();

    /**
     * Method used to remove the QueueStore associated with the
     * Application Name and message store class passed to the method.
     * 
     * @param qStoreId
     * @param messageStoreClass
     * @throws com.talrero.lwq.LwqException
     */
    public static synchronized void closeQueueStore(String qStoreId, Class messageStoreClass) throws LwqException
    {
        // An unknown ID gets an empty table created and kept for it; a null ID throws LwqException
        // before anything is removed.
        Hashtable<String, QueueStore> appQS = getQueueStore(qStoreId);

        String className = messageStoreClass.getName();
        if (appQS.containsKey(className))
        {
            // Only the table entry is dropped; nothing here closes the store itself.
            appQS.remove(className);
        }
    }

    /**
     * Used to get the QueueStore Registry associated with the application name.
     * 
     * @param qStoreId
     * @return QueueStore registry of the application, created if not present.
     * @throws com.talrero.lwq.LwqException
     */
    public static synchronized Hashtable<String, QueueStore> getQueueStore(String qStoreId) throws LwqException
    {
        if (qStoreId == null) throw new LwqException("Application name cannot be NULL");

        Hashtable<String, QueueStore> appQS = null;

        // Synchronized, so concurrent callers with a new ID receive the same table.
        if (applicationQueueStores.containsKey(qStoreId))
        {
            appQS = applicationQueueStores.get(qStoreId);
        }
        else
        {
            appQS = new Hashtable<String, QueueStore>();
            applicationQueueStores.put(qStoreId, appQS);
        }
        return appQS;
    }
}
