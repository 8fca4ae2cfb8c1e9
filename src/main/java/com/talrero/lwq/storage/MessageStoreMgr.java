package com.talrero.lwq.storage;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.management.LwqStatistic;

/**
 * Manages the creation and destruction of the queue stores.
 * Queue providers depends on the storage mgr to manage the storage space on the storage medium.
 */
public interface MessageStoreMgr 
{
  /**
   * Create a message store with the specified store id. 
   * The id is same as the queue name managed by the queue provider and the message store is limited to that queue.
   */    
  public MessageStore createMessageStore(String storeId) throws LwqException;

  /**
   * Destroy a message store with its associated id.
   */    
  public void destroyMessageStore(String storeId) throws LwqException;

  /** 
   * Open the message store data repository.  Should be called after
   * construction, but before attempting to perform operations against
   * any store.
   */
  public MessageStore openMessageStore(String storeId) throws LwqException;

  /**
   * Close the store.
   */
  public void closeMessageStore(String storeId) throws LwqException;

  /**
   * Does the store with the passed ID exist? 
   */
  public boolean messageStoreExists(String storeId) throws LwqException;
  
  /**
   * Create a transaction context 
   */
  public TransactionContext createTransactionContext() throws LwqException;
  
  /**
   * The storage manager by default allows to grow the queue and use the underlying storage medium as allowed by the resource. 
   * An application can set the maximum size of space allowed for the storage on the medium.
   */
  public int getMaximumSize();

  /**
   * An application can set the maximum size of space allowed for the storage on the medium.
   */
  public void setMaximumSize(int maximumSize) throws LwqException;

  /**
   * Clean up and close the storage manager. 
   * The shutdown mechanism allows the storage manager perform its own housekeeping work and close all the stores gracefully. 
   * A queue provider can ask the storage manager to do that
   */
  public void close() throws LwqException;
  
  /**
   * Applications can ask if the given number of bytes will exeed the maximum allowed space for the underline medium. 
   * If so, the storage manager shall throw an exception.
   */
  public void checkExceedMaximumSize(int bytesToStore) throws LwqException;

  /**
   * get the message store
   */    
  public MessageStore getMessageStore(String storeId);
  
  /**
   * Fetch the statistics for the storage.
   */
  public LwqStatistic getStatistic();
  
}
