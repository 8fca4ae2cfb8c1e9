package com.talrero.lwq;

import com.talrero.lwq.config.StorageConfigManager;
import com.talrero.lwq.impl.AbstractQueueStore;
import com.talrero.lwq.impl.DBQueueStore;
import com.talrero.lwq.impl.MemoryMessageStoreMgr;
import com.talrero.lwq.impl.MemoryQueueStore;
import com.talrero.lwq.impl.QueueStoreRegister;

import java.util.Hashtable;

/**
 * Hands out the queue stores of a store id. A Guaranteed store keeps its messages through the
 * storage-class that the store's configuration names; a Volatile store keeps them in memory.
 */
public class QueueStoreFactory
{
    private static final QueueStoreFactory instance = new QueueStoreFactory();

    private QueueStoreFactory()
    {
    }

    public static QueueStoreFactory getInstance()
    {
        return instance;
    }

    /**
     * One store is kept per store id and message store manager class, in QueueStoreRegister under
     * the manager's class name. Every call raises the store's reference count, so each call is
     * paired with one QueueStore.close().
     */
    public synchronized QueueStore getQueueStore(String qStoreId, Message.StorageType type) throws LwqException
    {
        boolean isVolatile = (type == Message.StorageType.Volatile);
        String mgrClassName = isVolatile ? MemoryMessageStoreMgr.class.getName()
                                         : StorageConfigManager.getInstance(qStoreId).getStorageClass();

        Hashtable<String, QueueStore> stores = QueueStoreRegister.getQueueStore(qStoreId);
        AbstractQueueStore store = (AbstractQueueStore)stores.get(mgrClassName);
        if (store == null)
        {
            if (isVolatile)
            {
                store = new MemoryQueueStore(qStoreId, MemoryMessageStoreMgr.class);
                store.setDefaultStorageType(Message.StorageType.Volatile);
            }
            else
            {
                store = new DBQueueStore(qStoreId);
            }
            stores.put(mgrClassName, store);
        }
        store.incrementRefCount();
        return store;
    }
}
