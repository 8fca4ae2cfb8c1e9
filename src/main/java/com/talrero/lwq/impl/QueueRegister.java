package com.talrero.lwq.impl;

import com.talrero.lwq.Message;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 *  QueueRegister is a singleton class associated with given message store id.
 *  QueueRegister maintains a table of queues (queueName) and their storageType.
 */
public class QueueRegister
{
    /**
     * Each message store will be associated with its own singleton QueueRegister instance.
     * These QueueRegister instances will be tracked using 'instances' map.
     */
    private volatile static Hashtable<String, QueueRegister> instances = new Hashtable<String, QueueRegister>();

    /**
     * QueueRegister maintains a table of registered queues and their storage types.
     */
    private Hashtable<String, Message.StorageType>  register;

    private QueueRegister()
    {
        register = new Hashtable<String, Message.StorageType>();
    }

    /**
     * Routine to provide singleton QueueRegister operation based on associated message store id.
     * 
     * @param qStoreId
     * @return <tt>QueueRegister</tt> instance for the passed store id.
     */
    public static synchronized QueueRegister getInstance(String qStoreId)
    {
        // Synchronized so that two callers with a new store ID cannot create two registers;
        // Hashtable throws NullPointerException for a null ID.
        QueueRegister register;
        if (instances.containsKey(qStoreId))
        {
            register = instances.get(qStoreId);
        }
        else
        {
            register = new QueueRegister();
            instances.put(qStoreId, register);
        }

        return register;
    }

    /**
     * Register queueName in the internal `register` map.
     * @param queueName
     * @param storageType Storage type of the queue.
     */
    public void register(String queueName, Message.StorageType storageType)
    {
        // Replaces any previous storage type for the name; Hashtable rejects a null name or type
        // with NullPointerException.
        register.put(queueName, storageType);
    }

    /**
     * unRegister queueName from the internal `register` map.
     * @param queueName
     */
    public void unRegister(String queueName)
    {
        register.remove(queueName);
    }

    /**
     * Get storage type associated with specified queue name.
     * 
     * @param queueName
     * @return  The StorageType value registered for the given queue name.
     */
    public Message.StorageType getStorageType(String queueName)
    {
        // Returns null for a name that is not registered.
        return register.get(queueName);
    }

    /**
     * Check if QueueRegister contains entry for specified queue name parameter.
     * 
     * @param queueName
     * @return True if the specified queue name has an associated register entry, false if not found.
     */
    public boolean contain(String queueName)
    {
        return register.containsKey(queueName);
    }

    /**
     * Remove all entries from QueueRegister that have the specified storage type.
     * 
     * @param storageType Specified StorageType; entries with this value will be removed.
     */
    public void clear(Message.StorageType storageType)
    {
        Set<String> keys = register.keySet();
        Iterator<String> ite = keys.iterator();
        while (ite.hasNext())
        {
            String queueName = ite.next();
            Message.StorageType curType =  register.get(queueName);
            // Enum constants are singletons, so identity comparison is exact. The table holds no
            // null values, so passing null removes nothing.
            if (storageType == curType)
            {
                ite.remove(); // safe call
            }
        }
    }
}
