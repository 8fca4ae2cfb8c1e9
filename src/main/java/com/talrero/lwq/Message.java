package com.talrero.lwq;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A message held by a queue. Messages are created by Queue.createMessage; the queue sets the
 * priority, timestamps and expiration when the message is inserted.
 */
public interface Message extends Serializable
{
    /** Where the messages of a queue are kept: in an embedded database, or in memory only. */
    public static enum StorageType {Guaranteed, Volatile}

    public long getMessageId();

    public Envelope getEnvelope();

    public String getAppMsgId();

    public void setAppMsgId(String newAppMsgId);

    public Serializable getBody();

    public void setBody(Serializable newBody);

    /** Priority in the range 1-9. */
    public int getPriority();

    /** Expiration timestamp, or null when the message does not expire. */
    public Calendar getExpiration();

    public Calendar getInsertionTimestamp();

    public int getDeliveryCount();

    public Calendar getLastDeliveredTimestamp();

    public long getMessageOrder();
}
