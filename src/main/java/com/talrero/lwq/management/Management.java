package com.talrero.lwq.management;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;

/**
 * Administrator interface of the lwq repositories and queues.
 * <br>Queue and repository management methodes.
*/
public interface Management
{
  /**
   * Unlike every other operation here, this one declares no LwqException. Nothing in its contract
   * lets a caller learn through a checked exception that the path could not be used. The other
   * operations that take a queue name report an unknown name or a failed state change only through
   * LwqException. The exportQueue and importQueue overloads without a path build a default name,
   * so these calls and the path variants can touch different files.
   */
  public void setConfigFile(String _path);

  /**
   * Create a new queue.
   * @param _queueName is queue name.
   * @param _type is the message storage type.
   * @param _messageClass is the message class managed by this queue.
   * @throws LwqException is queue has not been created.
   */
  public void createQueue(String _queueName, Message.StorageType _type, Class _messageClass) throws LwqException;

  /**
   * Delete the specific queue and its data.
   * @param _queueName is queue name.
   * @throws LwqException is queue has not destroyed.
   */
  public void destroyQueue(String _queueName) throws LwqException;

  /**
   * Start the specific lwq queue.
   * @param _queueName is queue name to be started.
   * @throws LwqException is queue can not be started.
   */
  public void startQueue(String _queueName) throws LwqException;

  /**
   * Stop the specific lwq queue.
   * @param _queueName is queue name to be stopped.
   * @throws LwqException is queue can not be stopped.
   */
  public void stopQueue(String _queueName) throws LwqException;

  /**
   * Suspend the queue passed as parameter.
   * @param _queueName is queue name to be suspended.
   * @throws LwqException in case of queue not created.
   */
  public void suspendQueue(String _queueName) throws LwqException;

  /**
   * Resume a suspended queue.
   * @param _queueName is queue name to be resumed.
   * @throws LwqException is queue has not been suspended.
   */
  public void resumeQueue(String _queueName) throws LwqException;

  /**
   * Free message from lwq queue and associated data.
   * @param _queueName is queue name to be purged.
   * @throws LwqException is generated.
   */
  public void purgeQueue(String _queueName) throws LwqException;

  /**
   * Export message and queue metadata to xml stream.
   * @param _path is the xml file path.
   * @throws LwqException is generated.
   */
  public void exportQueue(String _queueName, String _path) throws LwqException;

  /**
   * Export message and queue metadata to xml stream with lwq default name construction process.
   * @throws LwqException.
   */
  public void exportQueue(String _queueName) throws LwqException;

  /**
   * Import queue definition and message from xml file path.
   * Does now handle already existing queue.
   * @param _path is the xml file path
   * @throws LwqException is generated.
   */
  public void importQueue(String _queueName, String _path) throws LwqException;

  /**
   * Import message and queue metadata from xml stream with lwq default name construction process.
   * @throws LwqException.
   */
  public void importQueue(String _queueName) throws LwqException;

  /**
   * Compress lwq repository data base tables in place in oder to reclaim allocated spaces.
   * All connections to lwq tables except the table compress caller must have been close
   * by the caller with no transaction active in order to avoid lock priority problems.
   * @throws LwqException
   */
  public void compressDerbyTableInPlace() throws LwqException;

  /**
   * Compress lwq repository data base tables by copy in order to reclaim allocated spaces.
   * Table are copied to temporary table then inserted content is copied again from 
   * temporary to original table.
   * In order to avoid lock priority problems, this mechanism should be used only 
   * when the repository is in use with idle connection and in a period of time identified as
   * low workload for the server.
   * @throws LwqException
   */
  public void compressDerbyTableByCopy() throws LwqException;

  /**
   * Return the Derby database statistics.
   * @return DerbyStatistics object containing all Derby database statistics.
   * @throws LwqException
   */
  public DerbyStatistics getDerbyStatistics() throws LwqException;
}
