package com.talrero.lwq.management;

import com.talrero.lwq.LwqException;

/**
 * Define methode to provide scpecific queue statistic values.
 */
public interface LwqStatistic
{
  /**
   * Return the number of messages which this repository contains.
   * @return the number of messages which this repository contains synchronously.
   */
  public long getNumberOfMessages();

  /**
   * Return the number of messages which this queue contains.
   * @return the number of messages which this queue contains synchronously.
   * @throws LwqException
   */
  public long getNumberOfMessagesSinceStartup() throws LwqException;

  /**
   * Return the number of redelivered messages which this queue contains.
   * @return the number of redelivered messages which this queue contains synchronously.
   * @throws LwqException
   */
  public long getNumberOfRedeliveryMessagesSinceStartup() throws LwqException;

  /**
   * Return the average number of deliveries for messages in this queue.
   * @return the average number of deliveries for messages in this queue.
   * @throws LwqException
   */
  public double getAverageDeliveryCount() throws LwqException;

  /**
   * Return the average message age in the queue.
   * @return the average time in milliseconds from insert to committed removal.
   * @throws LwqException
   */
  public double getMessageAverageLifeSpan() throws LwqException;

  /**
   * Last time stamp when a new message was inserted.
   * @return time stamp in milli seconds as returned by Sytem.currenTimeMilli.
   * @throws LwqException
   */
  public long getLastInsertTimestamp() throws LwqException;

  /**
   * Last time stamp when a new message was deleted.
   * @return time stamp in milli seconds as returned by Sytem.currenTimeMilli.
   * @throws LwqException
   */
  public long getLastRemoveTimestamp() throws LwqException;

  /**
   * Return the lnternal average monitor of message life.
   * @return monitor of messages time life.
   * @throws LwqException
   */
  public LwqScalarAverageMonitor getMessageAverageLifeSpanMonitor() throws LwqException;

  /**
   * Return valueObject for this average.
   * @return valueObject for this average.
   */
  public AverageValueObject getAverageDeliveryCountValueObject() throws LwqException;
}
