/*
 * Manages a set of named MessageStore objects held in a Hashtable keyed by store name, and reports
 * totals across them: the message count, a size-limit check and several monitoring statistics.
 * Shutting stores down, singly or all at once, obtains a TransactionContext from
 * createTransactionContext for each store it closes. Each statistic getter first reads the
 * matching flag from the StorageConfigManager entry for queueStoreId and throws an LwqException,
 * logged as a warning, when that monitor is off. Otherwise it sums, takes the maximum of, or
 * count-weights the per-store values. The two averaging getters also write their result into
 * manager-level objects that are created only if the matching flag was on at construction.
 */
package com.talrero.lwq.impl;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.config.StorageConfigManager;
import com.talrero.lwq.management.AverageValueObject;
import com.talrero.lwq.management.LwqScalarAverageMonitor;
import com.talrero.lwq.management.LwqStatistic;
import com.talrero.lwq.storage.MessageStore;
import com.talrero.lwq.storage.MessageStoreMgr;
import com.talrero.lwq.storage.TransactionContext;
import com.talrero.lwq.util.LwqLogger;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements LwqStatistic itself, so the aggregate statistics are computed live from the current
 * stores rather than kept in a separate object.
 */
public abstract class AbstractMessageStoreMgr implements MessageStoreMgr, LwqStatistic {

    /**
     * Starts at Integer.MAX_VALUE, so until setMaximumSize is called the limit can only be passed
     * if the long total plus the addition goes beyond it.
     */
    protected int maximumSize = Integer.MAX_VALUE;
    protected Hashtable<String, MessageStore> messageStores = new Hashtable<String, MessageStore>();

    /**
     * Stays null unless the lifespan flag was set when the constructor ran;
     * getMessageAverageLifeSpan writes its result here.
     */
    protected LwqScalarAverageMonitor messageAverageLifeSpanMonitor = null;
    /**
     * Stays null unless the delivery-count flag was set when the constructor ran;
     * getAverageDeliveryCount stores its average and count here.
     */
    protected AverageValueObject averageDeliveryCountValueObject = null;
    private WmJournalLogger logger = LwqLogger.getLogger(AbstractMessageStoreMgr.class);
    private WmJournalLogger globalizedLogger = LwqLogger.getGlobalizedLogger(AbstractMessageStoreMgr.class);

    /**
     * The only constructor always overwrites this default with its argument.
     */
    protected String queueStoreId = "LwqConfig";

    public AbstractMessageStoreMgr (String qStoreId) {
        queueStoreId = qStoreId;
        // The flags are read once here to decide whether the result holders exist, while the
        // getters re-read them on every call.
        if (StorageConfigManager.getInstance(queueStoreId).getMessageAverageLifeSpan()) {
            messageAverageLifeSpanMonitor = new LwqScalarAverageMonitor();
        }
        if (StorageConfigManager.getInstance(queueStoreId).getAverageDeliveryCount()) {
            averageDeliveryCountValueObject = new AverageValueObject();
        }
    }

    @Override
    public void close() throws LwqException {
        // Each store gets its own new transaction context. If one close throws, the loop stops,
        // later stores stay open and the map is not cleared.
        Enumeration<MessageStore> e = messageStores.elements();
        while (e.hasMoreElements()) {
            e.nextElement().close(createTransactionContext());
        }
        messageStores.clear();
    }

    @Override
    public int getMaximumSize() {
        return maximumSize;
    }

    @Override
    public void setMaximumSize(int newSize) throws LwqException {
        this.maximumSize = newSize;
    }

    @Override
    public boolean messageStoreExists(String messageStoreName) throws LwqException {
        return messageStores.containsKey(messageStoreName);
    }

    @Override
    public void closeMessageStore(String messageStoreName) throws LwqException {
        // The entry is removed before closing, so the name no longer resolves even if close
        // throws.
        MessageStore ms = messageStores.remove(messageStoreName);
        ms.close(createTransactionContext());
    }

    @Override
    public void destroyMessageStore(String messageStoreName) throws LwqException {
        MessageStore ms = messageStores.remove(messageStoreName);
        // One context is shared so that clear and close run together, and the contents are emptied
        // before the store is closed.
        TransactionContext tc = createTransactionContext();
        ms.clear(tc);
        ms.close(tc);
    }

    @Override
    public long getNumberOfMessages() {
        Enumeration<MessageStore> e = messageStores.elements();
        long numMessages = 0;
        while (e.hasMoreElements()) {
            numMessages += e.nextElement().getNumberOfMessages();
        }
        return numMessages;
    }

    @Override
    public void checkExceedMaximumSize(int additionalNumber) throws LwqException{
        // The limit is inclusive. With maximumSize 100 and 98 messages, adding 2 gives 100 and
        // passes, while adding 3 gives 101 and throws.
        long currentSize = getNumberOfMessages();
        if(currentSize+additionalNumber > this.maximumSize) {
            LwqException exc =  new LwqException("Failed to insert additional " + additionalNumber + " message(s).   Reaching maximum queue store size of "
                    + maximumSize + ".  Current queue store size is " + currentSize);
            // Logs the addition, the limit and the current size in that order as parameters of the
            // message key, then rethrows the same exception to the caller.
            globalizedLogger.error("Error.MessageStore.MaximumSize", new Object[] {additionalNumber, maximumSize, currentSize}, exc);
            throw exc;
        }
    }

    @Override
    public MessageStore getMessageStore(String queueName) {
        return messageStores.get(queueName);
    }

    @Override
    public long getNumberOfMessagesSinceStartup() throws LwqException {
        // The flag is checked on every call, so the sum is computed only while this monitor is on.
        if (!StorageConfigManager.getInstance(queueStoreId).getNumberOfMessagesSinceStartup()){
            LwqException exc = new LwqException("Number of messages since startup monitor is off.");
            globalizedLogger.warn("Error.Monitor.NumberOfMessagesSinceStartup", new Object[0], exc);
            throw exc;
        }
        Enumeration<MessageStore> e = messageStores.elements();
        long numMessages = 0;
        while (e.hasMoreElements()) {
            numMessages += e.nextElement().getStatistic().getNumberOfMessagesSinceStartup();
        }
        return numMessages;
    }

    @Override
    public long getLastInsertTimestamp() throws LwqException {
        if (!StorageConfigManager.getInstance(queueStoreId).getLastEnqueueTimestamp()){
            LwqException exc = new LwqException("Last Enqueue Timestamp monitor is off.");
            globalizedLogger.warn("Error.Monitor.LastEnqueueTimestamp", new Object[0], exc);
            throw exc;
        }
        Enumeration<MessageStore> e = messageStores.elements();
        // Starting from 0 means that with no stores, or only zero timestamps, the result is 0.
        // Otherwise it is the latest value among all stores.
        long latestTimeStamp = 0;
        while (e.hasMoreElements()) {
            long timeStamp = e.nextElement().getStatistic().getLastInsertTimestamp();
            if (timeStamp > latestTimeStamp){
                latestTimeStamp = timeStamp;
            }
        }
        return latestTimeStamp;
    }

    @Override
    public long getLastRemoveTimestamp() throws LwqException {
        if (!StorageConfigManager.getInstance(queueStoreId).getLastDequeueTimestamp()){
            LwqException exc = new LwqException("Last Dequeue Timestamp monitor is off.");
            globalizedLogger.warn("Error.Monitor.LastDequeueTimestamp", new Object[0], exc);
            throw exc;
        }
        Enumeration<MessageStore> e = messageStores.elements();
        // Same maximum rule as the insert timestamp: stores with timestamps 50 and 80 give 80.
        long latestTimeStamp = 0;
        while (e.hasMoreElements()) {
            long timeStamp = e.nextElement().getStatistic().getLastRemoveTimestamp();
            if (timeStamp > latestTimeStamp){
                latestTimeStamp = timeStamp;
            }
        }
        return latestTimeStamp;
    }

    @Override
    public double getMessageAverageLifeSpan() throws LwqException {
        if (!StorageConfigManager.getInstance(queueStoreId).getMessageAverageLifeSpan()){
            LwqException exc = new LwqException("Average message lifespan monitor is off.");
            globalizedLogger.warn("Error.Monitor.MessageAverageLifeSpan", new Object[0], exc);
            throw exc;
        }
        Enumeration<MessageStore> e = messageStores.elements();
        double total = 0;
        long count = 0;
        while (e.hasMoreElements()) {
             LwqScalarAverageMonitor monitor = e.nextElement().getStatistic().getMessageAverageLifeSpanMonitor();
             // Each store's average is turned back into a total by multiplying it by its element
             // count, so stores holding more elements weigh more.
             total += monitor.getValue()*monitor.getNumerOfElements();
             count += monitor.getNumerOfElements();
        }
        // Weighted by element count, e.g. store A 2.0 over 3 and store B 4.0 over 1 give (6+4)/4 =
        // 2.5. With no stores or no elements, count is 0 and the result is 0, which is also
        // stored.
        double result = count == 0 ? 0 : total/count;
        messageAverageLifeSpanMonitor.setValue(result, count);
        return result;
    }

    @Override
    public LwqScalarAverageMonitor getMessageAverageLifeSpanMonitor() throws LwqException {
        // Called for its side effects: the flag check may throw, and on success it refreshes
        // messageAverageLifeSpanMonitor before that object is returned.
        getMessageAverageLifeSpan();
        return this.messageAverageLifeSpanMonitor;
    }

    @Override
    public long getNumberOfRedeliveryMessagesSinceStartup() throws LwqException {
        if (!StorageConfigManager.getInstance(queueStoreId).getNumberOfRedeliveryMessagesSinceStartup()){
            LwqException exc = new LwqException("Number of redelivery messages since startup monitor is off.");
            globalizedLogger.warn("Error.Monitor.GetNumberOfRedeliveryMessagesSinceStartup", new Object[0], exc);
            throw exc;
        }
        Enumeration<MessageStore> e = messageStores.elements();
        long numMessages = 0;
        while (e.hasMoreElements()) {
            // A plain sum over the current stores, so stores already closed or destroyed no longer
            // contribute.
            numMessages += e.nextElement().getStatistic().getNumberOfRedeliveryMessagesSinceStartup();
        }
        return numMessages;
    }

    @Override
    public double getAverageDeliveryCount() throws LwqException {
        if (!StorageConfigManager.getInstance(queueStoreId).getAverageDeliveryCount()){
            LwqException exc = new LwqException("Average delivery count since startup monitor is off.");
            globalizedLogger.warn("Error.Monitor.AverageDeliveryCountSinceStartup", new Object[0], exc);
            throw exc;
        }
        Enumeration<MessageStore> e = messageStores.elements();
        double total = 0;
        long count = 0;
        while (e.hasMoreElements()) {
             AverageValueObject averageObject = e.nextElement().getStatistic().getAverageDeliveryCountValueObject();
             // The per-store average times its count restores that store's total, as in the
             // lifespan calculation.
             total += averageObject.getAverage()*averageObject.getCount();
             count += averageObject.getCount();
        }
        // Same weighting as the lifespan average: 1.5 over 2 plus 3.0 over 2 gives 4.5 over 4 =
        // 1.125. A zero count gives 0.
        double result = count == 0 ? 0 : total/count;
        averageDeliveryCountValueObject.setAverage(result);
        averageDeliveryCountValueObject.setCount(count);
        return result;
    }

    @Override
    public AverageValueObject getAverageDeliveryCountValueObject() throws LwqException {
        // Recomputes first, so the returned object holds the current weighted average and total
        // count instead of a stale one.
        getAverageDeliveryCount();
        return this.averageDeliveryCountValueObject;
    }

    @Override
    public LwqStatistic getStatistic() {
        return this;
    }

    public String getQueueStoreId() {
        return queueStoreId;
    }

    public List<MessageStore> getMessageStores() {
        // Returns a new list, so adding to or removing from it leaves the map unchanged, though
        // the MessageStore objects themselves are shared.
        return new ArrayList<MessageStore>(messageStores.values());
    }

}
