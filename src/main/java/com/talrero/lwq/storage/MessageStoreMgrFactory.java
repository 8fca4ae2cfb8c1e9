/*
 * Builds a storage manager by reflection from a caller-supplied class, which needs an accessible
 * no-argument constructor and must be a DBMessageStoreMgr, then sets its store-manager id, JDBC
 * pool id and table name before returning it. Instantiation failures are logged and rethrown as
 * LwqException; a class that is not a DBMessageStoreMgr fails the cast with an unchecked
 * ClassCastException that is not caught here.
 */
package com.talrero.lwq.storage;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.impl.DBMessageStoreMgr;
import com.talrero.lwq.impl.QueueProvider;
import com.talrero.lwq.util.LwqLogger;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

/**
 * Factory class for creating the message store manager.
 */
public class MessageStoreMgrFactory
{
  /**
   * Create a message store manager for DB implementation
   */   
  public static MessageStoreMgr getMessageStoreMgr(Class dbMessageStoreClass, String dbPoolId, String storeMgrId,
      String tableName) throws LwqException
  {
    final WmJournalLogger logger = LwqLogger.getLogger(QueueProvider.class);
    DBMessageStoreMgr msgStoreMgr = null;
    try
    {
      msgStoreMgr = (DBMessageStoreMgr)dbMessageStoreClass.newInstance();
    }
    catch (InstantiationException exc)
    {
      logger.error("Error.MessageStore.Instantiation", new Object[] {}, exc);
      throw new LwqException("Unable to instantiate DB MessageDB class.", exc);
    }
    catch (IllegalAccessException exc)
    {
      logger.error("Error.MessageStore.Instantiation", new Object[] {}, exc);
      throw new LwqException("Unable to instantiate DB MessageDB class.", exc);
    }
    msgStoreMgr.setMessageDbId(storeMgrId);
    msgStoreMgr.setJdbcPoolId(dbPoolId);
    msgStoreMgr.setTableName(tableName);
    
    return msgStoreMgr;
  }  
}
