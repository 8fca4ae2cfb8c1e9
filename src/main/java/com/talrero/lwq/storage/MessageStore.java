package com.talrero.lwq.storage;

import com.talrero.lwq.Envelope;
import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.talrero.lwq.management.LwqStatistic;

import java.util.Calendar;

/**
 * The Message store API is a key-less, unkeyed collection.
 * 
 * Messages are identified by id's (long's).
 * 
 *
 */
public interface MessageStore
{
  /**
   * Lifecycle state of a store; open and close below move it between the two, and they are driven
   * by the storage manager.
   */
  public static enum State {OPEN, CLOSED}
	
  public String getName();
	
  /**
   * Insert a message to the message store.
   * @param inMessage
   * @return message id.
   */
  public long insert(TransactionContext context, Message inMessage) throws LwqException;
  /**
   * Batch form of insert, run under the same transaction context as the single-message call.
   */
  public long[] insert(TransactionContext context, Message[] inMessages) throws LwqException;
  
  /**
   * Fetch all the message ids exist within the message store.
   * 
   * @return array of message ids.  an empty array if no message in the store.
   */
  public long[] fetchAllMsgIds(TransactionContext context) throws LwqException;
  
  /** 
   * Fetch the message with the specified id.
   * @param msgId message id as returned from the insert API call.
   * @return the message previously added to the store.
   *          null if no message is found with the specified id.
   */
  public Message fetch(TransactionContext context, long msgId) throws LwqException;
  /**
   * Batch form of fetch by id. The single-id form returns null for an unknown id.
   */
  public Message[] fetch(TransactionContext context, long[] msgIds) throws LwqException;
  
  /**
   * Fetch the message matching the specified key.
   * If there are multiple messages matching the key, return one of them
   * If there are  no matches, return null
   * @param key the key of the message.
   * @return the message previously added to the store.
   *          null if no message is found with the specified key.
   */  
  public Message fetch(TransactionContext context, String key) throws LwqException;
  
  /**
   * Delete a message from the store with the specified the message id.
   */
  public void delete(TransactionContext context, long msgId) throws LwqException;
  /**
   * Batch form of delete, run under one transaction context.
   */
  public void delete(TransactionContext context, long[] msgIds) throws LwqException;

  /**
   * Update the envelope of a message in the store.
   * The modifier and message Id of the envelope param and matching message stored in the store should be same.
   */
  public void update(TransactionContext context, long msgId, Envelope envelope) throws LwqException;
  /**
   * Batch form of update. Ids and envelopes are passed as two separate arrays.
   */
  public void update(TransactionContext context, long[] msgIds, Envelope[] envelopes) throws LwqException;
  /**
   * Update the delivery count of a message in the store.
   */
  public void updateDeliveryCount(TransactionContext context, long msgId, int deliveryCount) throws LwqException;
  /**
   * Batch form of updateDeliveryCount. Ids and counts are passed as two separate arrays.
   */
  public void updateDeliveryCount(TransactionContext context, long[] msgIds, int[] deliveryCounts) throws LwqException;


  /** 
   * Fetch the expiration of the message in the store with the specified id.
   * @param msgId message id as returned from the insert API call.
   * @return the expiration of the message.
   */
  public Calendar fetchExpiration(TransactionContext context, long msgId) throws LwqException;
  /**
   * Batch form of fetchExpiration, run under one transaction context.
   */
  public Calendar[] fetchExpiration(TransactionContext context, long[] msgIds) throws LwqException;
  
  /**
   * Remove all the messages from the store.
   */
	
  public void clear(TransactionContext context) throws LwqException;
  
  /**
   * Commit the current transaction.
   */
  public void commit(TransactionContext context) throws LwqException;
  
  /**
   * Rollback the current transaction.
   */
  public void rollback(TransactionContext context) throws LwqException;
  
  /**
   * Used by the storage manager to open the messages store.
   * Applications should not call this API.
   */
  public void open(TransactionContext context) throws LwqException;
  
  /**
   * Used by the storage manager to close the messages store.
   * Applications should not call this API.
   */
  public void close(TransactionContext context) throws LwqException;
  
  /**
   * This operation is a hint as to the current number of messages in
   * the store.  It is valid only as a transient snapshot, since the
   * number of messages may change quickly depending on other
   * operations pending within th store.  Note that an implementation
   * may force marshalling of cached messages into some form of
   * queuing media to correctly determine a count, which may not
   * make sense for an application using the API.
   */
  public long getNumberOfMessages();

  /**
   * Fetch the statistics for the store.
   */
  public LwqStatistic getStatistic();

}
