/*
 * Builds a Derby store manager through MessageStoreMgrFactory from the pool URL, store id and
 * queue table of LwqConfig. It then proves the manager works with a round trip: insert a message,
 * fetch its body back, count it, delete it and close the manager.
 */
package com.talrero.lwq.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrero.lwq.config.StorageConfigManager;
import com.talrero.lwq.db.DerbyMessageStoreMgr;
import com.talrero.lwq.impl.MessageImpl;

import org.junit.jupiter.api.Test;

class MessageStoreMgrFactoryTest
{
    @Test
    void buildsAWorkingDerbyManager() throws Exception
    {
        StorageConfigManager config = StorageConfigManager.getInstance("LwqConfig");
        MessageStoreMgr mgr = MessageStoreMgrFactory.getMessageStoreMgr(DerbyMessageStoreMgr.class,
                config.getPool(), config.getStoreId(), config.getQueueTable());
        // The manager uses as its table name the queue table handed to the factory.
        assertEquals(config.getQueueTable(), ((DerbyMessageStoreMgr)mgr).getTableName());

        MessageStore store = mgr.createMessageStore("factoryMade");
        TransactionContext context = mgr.createTransactionContext();
        MessageImpl msg = new MessageImpl();
        msg.setBody("stored");
        msg.setInsertionTimestamp(System.currentTimeMillis());
        long id = store.insert(context, msg);
        assertEquals("stored", store.fetch(context, id).getBody());
        assertEquals(1, store.getNumberOfMessages());
        // The message is deleted before close, so the shared LwqConfig tables keep no row from
        // this test.
        store.delete(context, id);
        mgr.close();
    }
}
