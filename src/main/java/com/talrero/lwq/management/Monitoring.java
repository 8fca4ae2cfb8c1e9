package com.talrero.lwq.management;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.talrero.lwq.Queue;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Define methode to provide counters.
 */
public interface Monitoring
{
  /**
   * Return table existence. Allow  method to be used
   * when the connection has been closed by jdbc driver while the table has been previously created
   * or when a table creation does not return expected error code. 
   * @return true if table exist.
   */
  public boolean isQueueExist(String _name);

  /**
   * Return the Queue state.
   * Returning null means that something is wrong with the connection to the
   * repository database or someone loosed queue object from repository.
   * Possibly the returned state is RECOVERY, in this case no transfer should be executed.  
   * @return queue state.
   * @throws LwqException
   */
  public Queue.State getQueueState(String _name) throws LwqException;

  /**
   * Return the name of active guaranteed queues.
   * @return the name of active guaranteed queues.
   * @throws LwqException
   */
  public String[] getGuaranteedQueueNames() throws LwqException;

  /**
   * Return the name of active volatile queues.
   * @return the name of active volatile queues.
   * @throws LwqException
   */
  public String[] getVolatileQueueNames() throws LwqException;

  /**
   * Return the name of active queues, whatever is their type volatile or guaranteed storage.
   * @return the name of active queues.
   * @throws LwqException
   */
  public ArrayList<String> getQueueNames() throws LwqException;

  /**
   * Return the number of messages which this guaranteed queues contain.
   * @return the number of messages which this guaranteed queues contain.
   * @throws LwqException
   */
  public long getNumberOfGuaranteedMessages() throws LwqException;

  /**
   * Return the number of messages which this volatile queues contain.
   * @return the number of messages which this volatile queues contain.
   * @throws LwqException
   */
  public long getNumberOfVolatileMessages() throws LwqException;

  /**
   * Return the number of messages which this queues contain.
   * @return the number of messages which this queues contain synchronously.
   * @throws LwqException
   */
  public long getNumberOfMessagesSinceStartup() throws LwqException;

  /**
   * Return the number of redelivered messages which this queues contain.
   * @return the number of redelivered messages which this queues contain synchronously.
   * @throws LwqException
   */
  public long getNumberOfRedeliveryMessagesSinceStartup() throws LwqException;

  /**
   * Return the average number of deliveries for messages in this queues.
   * @return the average number of deliveries for messages in this queues.
   * @throws LwqException
   */
  public double getAverageDeliveryCount() throws LwqException;

  /**
   * Return the average message age in the queues.
   * @return the average time in milliseconds from insert to committed removal.
   * @throws LwqException
   */
  public double getMessageAverageLifeSpan() throws LwqException;

  /**
   * Last time stamp when a new message was inserted.
   * @return time stamp as TimeStamp object.
   * @throws LwqException
   */
  public Calendar getLastEnqueueTimestamp() throws LwqException;

  /**
   * Last time stamp when a message was deleted.
   * @return time stamp as TimeStamp object.
   * @throws LwqException
   */
  public Calendar getLastDequeueTimestamp() throws LwqException;

  /**
   * Return the number of messages which this repository contains.
   * @return the number of messages which this repository contains synchronously.
   */
  public long getNumberOfMessages(Message.StorageType _storageType) throws LwqException;
  /**
   * Return the number of messages which this queue contains.
   * @return the number of messages which this queue contains synchronously.
   * @throws LwqException
   */
  public long getNumberOfMessagesSinceStartup(Message.StorageType _storageType) throws LwqException;

  /**
   * Return the number of redelivered messages which this queue contains.
   * @return the number of redelivered messages which this queue contains synchronously.
   * @throws LwqException
   */
  public long getNumberOfRedeliveryMessagesSinceStartup(Message.StorageType _storageType) throws LwqException;

  /**
   * Return the average number of deliveries for messages in this queue.
   * @return the average number of deliveries for messages in this queue.
   * @throws LwqException
   */
  public double getAverageDeliveryCount(Message.StorageType _storageType) throws LwqException;

  /**
   * Return the average message age in the queue.
   * @return the average time in milliseconds from insert to committed removal.
   * @throws LwqException
   */
  public double getMessageAverageLifeSpan(Message.StorageType _storageType) throws LwqException;

  /**
   * Last time stamp when a new message was inserted.
   * @return time stamp as TimeStamp object.
   * @throws LwqException
   */
  public Calendar getLastEnqueueTimestamp(Message.StorageType _storageType) throws LwqException;

  /**
   * Last time stamp when a new message was deleted.
   * @return time stamp as TimeStamp object.
   * @throws LwqException
   */
  public Calendar getLastDequeueTimestamp(Message.StorageType _storageType) throws LwqException;

  /**
   * Third form of the message count. The no-argument methods cover all queues, the StorageType
   * overloads cover one storage type, and the String overloads cover one named queue. It declares
   * LwqException, while isQueueExist declares none, so a caller can check a name first without
   * handling an exception. The timestamp methods in this interface return Calendar, whereas
   * LwqStatistic returns milliseconds as long. Life spans are in milliseconds.
   */
  public long getNumberOfMessages(String _queueName) throws LwqException;
  /**
   * Return the number of messages which this queue contains.
   * @return the number of messages which this queue contains synchronously.
   * @throws LwqException
   */
  public long getNumberOfMessagesSinceStartup(String _queueName) throws LwqException;

  /**
   * Return the number of redelivered messages which this queue contains.
   * @return the number of redelivered messages which this queue contains synchronously.
   * @throws LwqException
   */
  public long getNumberOfRedeliveryMessagesSinceStartup(String _queueName) throws LwqException;

  /**
   * Return the average number of deliveries for messages in this queue.
   * @return the average number of deliveries for messages in this queue.
   * @throws LwqException
   */
  public double getAverageDeliveryCount(String _queueName) throws LwqException;

  /**
   * Return the average message age in the queue.
   * @return the average time in milliseconds from insert to committed removal.
   * @throws LwqException
   */
  public double getMessageAverageLifeSpan(String _queueName) throws LwqException;

  /**
   * Last time stamp when a new message was inserted.
   * @return time stamp as TimeStamp object.
   * @throws LwqException
   */
  public Calendar getLastEnqueueTimestamp(String _queueName) throws LwqException;

  /**
   * Last time stamp when a new message was deleted.
   * @return time stamp as TimeStamp object.
   * @throws LwqException
   */
  public Calendar getLastDequeueTimestamp(String _queueName) throws LwqException;
}
