package com.talrero.lwq;

/**
 * Queue operations available in all modes.
 */
public interface Queue
{
    /** Queue lifecycle: STOPPED, start to SUSPEND, resume to ACTIVE. */
    public static enum State {ACTIVE, SUSPEND, STOPPED}

    public void close();

    public void insert(Message msg) throws LwqException;

    public void insert(Message msgs[]) throws LwqException;

    public void insert(Message msg, Message.StorageType storageType, int priority, long timeToLive) throws LwqException;

    public void insert(Message msg, long timeToLive) throws LwqException;

    public void insert(Message msgs[], Message.StorageType storageType, int priority, long timeToLive) throws LwqException;

    public void insert(Message msgs[], long timeToLive) throws LwqException;

    /** Next message, or null when none arrives before the timeout in milliseconds. */
    public Message remove(long timeout) throws InterruptedException, LwqException;

    public Message[] remove(int nMsgs, long timeout) throws InterruptedException, LwqException;

    /** Removes all the messages; allowed only while the queue is suspended. */
    public void clear() throws LwqException;

    public String getQueueId();

    public long getMaximumSize();

    public void setMaximumSize(long newSize);

    public long getMaximumCacheSize();

    public void setMaximumCacheSize(long newSize);

    public String getDescription();

    public void setDescription(String newDescription);

    public Message createMessage() throws LwqException;

    public Message.StorageType getDefaultStorageType();

    public void setDefaultStorageType(Message.StorageType storageType);

    public long getNumberOfMessages() throws LwqException;

    /** Next message without removing it, or null. */
    public Message peek() throws LwqException;
}
