/*
 * Keeps an in-memory first-in-first-out list of message ids on top of a MessageStore, which holds
 * the message bodies, and adds transaction handling on top of it. Committed entries wait in msgIds
 * in delivery order. Entries inserted by an open transaction wait in pendingMsgIds until commit
 * moves them over. Entries taken by a non-immediate remove are parked per transaction id in
 * uncommitedRemovalMap until commit deletes them from the store or rollback puts them back at the
 * head. Most methods hold Monitor.MasterListMonitor, which is also the wait/notify channel between
 * blocking removers and inserters or committers. Expired messages are purged lazily whenever the
 * queue is scanned.
 */
package com.talrero.lwq.ext;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.talrero.lwq.QueueBehavior;
import com.talrero.lwq.impl.MessageImpl;
import com.talrero.lwq.impl.Monitor;
import com.talrero.lwq.storage.MessageStore;
import com.talrero.lwq.storage.MessageStoreMgr;
import com.talrero.lwq.storage.TransactionContext;
import com.talrero.lwq.util.LwqLogger;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class FifoQueue implements QueueBehavior
{
	/**
	 * Holds message bodies, expirations and delivery counts; every in-memory Entry refers to a row
	 * here by msgId.
	 */
	MessageStore			messageStore;
	/**
	 * Used only for the store-wide size check in checkExceedQueueStoreMaximumSize.
	 */
	MessageStoreMgr			messageStoreMgr;
	/**
	 * Committed, deliverable entries in FIFO order. Entry does not override equals, so
	 * remove(entry) on this deque matches by identity and needs the very same Entry object.
	 */
	ArrayDeque<Entry>              msgIds   = new ArrayDeque<Entry>();
	/**
	 * Entries inserted by transactions that have not committed yet, each tagged with its
	 * transaction id; commit moves them to msgIds and rollback drops them.
	 */
	ArrayDeque<Entry>           pendingMsgIds   = new ArrayDeque<Entry>();
	/**
	 * Upper bound on the store's message count, checked before immediate inserts and at commit;
	 * the default leaves it effectively unbounded.
	 */
	long                    maximumSize = Long.MAX_VALUE;

    private WmJournalLogger logger = LwqLogger.getLogger(FifoQueue.class);
    /**
     * Used for the localized maximum-size warning, which passes its numbers as parameters.
     */
    private WmJournalLogger globalizedLogger = LwqLogger.getGlobalizedLogger(FifoQueue.class);
    
	// entries removed but not yet committed, keyed by transaction id
    private Hashtable<Long, LinkedList<Entry>> uncommitedRemovalMap = new Hashtable<Long, LinkedList<Entry>>();
    
	public FifoQueue()
	{
	}


	/**
	 * Immediate mode checks the limits, stores the message and makes it visible at once with tid
	 * 0. Otherwise the message is stored under the transaction and only tracked in pendingMsgIds,
	 * and the limits are checked at commit against the transaction's net count.
	 */
	public void insert(TransactionContext context, Message msg, Message.StorageType storageType) throws LwqException
	{
		synchronized (Monitor.MasterListMonitor)
		{
		    if (context.isInsertImmediate())
		    {
		        // check the size limits before inserting
                checkExceedQueueMaximumSize(context, 1);
                checkExceedQueueStoreMaximumSize(context, 1);
		        // The limits are checked first, so a rejected insert leaves nothing in the store
		        // or in msgIds.
		        long messageId = messageStore.insert(context, msg);
		        msgIds.offer(new Entry(0, messageId, msg.getExpiration()));
                // One message was added, so waking a single waiting remover is enough.
                Monitor.MasterListMonitor.notify();
		    }
		    else
		    {
                    // No limit check here; commit checks the transaction's net additions instead.
                    long messageId = messageStore.insert(context, msg);
                    pendingMsgIds.add(new Entry(context.getId(), messageId, msg.getExpiration()));
		    }
		}
	}

    /**
     * Same as the single insert, with one store call for the whole array; messageIds[i] is paired
     * with msgs[i], so queue order follows array order.
     */
    public void insert(TransactionContext context, Message[] msgs, Message.StorageType storageType) throws LwqException
    {
        synchronized (Monitor.MasterListMonitor)
        {
            int totalMessages = msgs.length;
            if (context.isInsertImmediate())
            {
                // check the size limits before inserting
                checkExceedQueueMaximumSize(context, totalMessages);
                checkExceedQueueStoreMaximumSize(context, totalMessages);
                long[] messageIds = messageStore.insert(context, msgs);
                for (int index = 0; index < totalMessages; index++)
                {
                    msgIds.offer(new Entry(0, messageIds[index], msgs[index].getExpiration()));
                }
                // Every waiter is woken, since several messages may have arrived.
                Monitor.MasterListMonitor.notifyAll();
            }
            else
            {
                long[] messageIds = messageStore.insert(context, msgs);
                for (int index = 0; index < totalMessages; index++)
                {
                    pendingMsgIds.add(new Entry(context.getId(), messageIds[index], msgs[index].getExpiration()));
                }
            }
        }
    }

	
	/**
	 * Tries once, then, if nothing is available, waits on the monitor and retries until timeout
	 * milliseconds have passed. A timeout of zero or less skips the loop, so the call returns null
	 * at once when nothing is deliverable. A null return means the time ran out.
	 */
	public Message remove(TransactionContext context, long timeout) throws InterruptedException, LwqException
	{
		Message msg = null;
		synchronized (Monitor.MasterListMonitor)
		{
			msg = removeMessage(context);
			if (msg == null)
			{
				long currentTime = System.currentTimeMillis();
				// Example: at currentTime 10000 with timeout 500, endTime is 10500, and each wait
				// is bounded by the time left.
				long endTime = currentTime + timeout;
				while (currentTime < endTime)
				{
					msg = removeMessage(context);
					if (msg != null)
					{
						break;
					}
					try
					{
						currentTime = System.currentTimeMillis();
						if (currentTime < endTime)
						{
							// wait releases the monitor so inserters and committers can run, and
							// it returns on notify, on timeout or spuriously. The loop re-checks
							// both the queue and the clock after each wake-up. The guard above
							// keeps the argument positive.
							Monitor.MasterListMonitor.wait(endTime - currentTime);
							currentTime = System.currentTimeMillis();
						}
					}
					catch(IllegalArgumentException exc)
					{
					    //Invalid timeOut value
					}
					catch (InterruptedException exc)
					{
						logger.warn("Warning.FifoQueue.RemoveInterrupted", new Object[]{}, exc);
						// The interrupt is logged and rethrown so the caller sees it; the monitor
						// is released on the way out.
						throw exc;
					}
				}
			}
		}
		return msg;
	}

	/**
	 * Takes one message for the context. In immediate mode the entry leaves msgIds before the
	 * fetch and the store row is deleted at once. Otherwise the entry is found without removal,
	 * then moved to this transaction's uncommitted list and its delivery count is raised. Returns
	 * null when no entry is deliverable.
	 */
	private Message removeMessage(TransactionContext context) throws LwqException
	{
		synchronized (Monitor.MasterListMonitor)
		{
            // need to keep track for rollback procedure: the removals this transaction made before
            LinkedList<Entry> priorRemoval = this.uncommitedRemovalMap.get(context.getId());
            // orgSize marks how many removals this transaction already had, so the failure path
            // undoes only the ones this call adds. Example: with 2 prior removals, this call
            // appends a third and then updateDeliveryCount fails; 3 - 2 = 1 entry goes back to the
            // head.
            int orgSize = priorRemoval == null ? 0 : priorRemoval.size();
            Entry entry = null;
	        if (context.isRemoveImmediate())
			{
				entry = removeFirstAvailableMessage(context);
			}
			else
			{
	            entry = getFirstAvailableMessage(context);
			}
			if (entry == null)
			{
				return null;
			}
			
			Message msg = null;
			try
			{
				// Fetched before any delete, so the message is read while its row still exists.
				msg = messageStore.fetch(context, entry.msgId);
				if (context.isRemoveImmediate())
				{
					messageStore.delete(context, entry.msgId);
				}
				else
				{
			        LinkedList<Entry> uncommitedRemoval = this.uncommitedRemovalMap.get(context.getId());
			        if (uncommitedRemoval == null)
			        {
			            uncommitedRemoval = new LinkedList<Entry>();
			            uncommitedRemovalMap.put(context.getId(), uncommitedRemoval);
			        }
					uncommitedRemoval.addLast(entry);
					// The entry leaves msgIds only after a successful fetch, so a failed fetch
					// leaves it in place.
					msgIds.remove(entry);
					// The count is raised only for transactional removes; a rollback puts the
					// entry back, and the next delivery raises it again.
					int newDeliveryCount = msg.getDeliveryCount() + 1;
					((MessageImpl) msg).setDeliveryCount(newDeliveryCount);  // set the new delivery count for local message instance
					// Written to the store too, so a later fetch of the same message sees the
					// raised count.
					messageStore.updateDeliveryCount(context, msg.getMessageId(), newDeliveryCount);
				}
			}
			catch (LwqException exc)
			{
                if (context.isRemoveImmediate())
                {
                    // The message is still in the store, so its entry goes back to the head.
                    msgIds.addFirst(entry);
                }
                else
                {
                    LinkedList<Entry> uncommitedRemoval = this.uncommitedRemovalMap.get(context.getId());
                    if (uncommitedRemoval == null)
                    {
                        uncommitedRemoval = new LinkedList<Entry>();
                        uncommitedRemovalMap.put(context.getId(), uncommitedRemoval);
                    }
                    // put the entries added by this call back to the front of the queue
                    int currentSize = uncommitedRemoval.size();
                    int numAffectedEntries = currentSize - orgSize;
                    if (numAffectedEntries > 0)
                    {
                        for (int index=0; index<numAffectedEntries; index++)
                        {
                            Entry curEntry = uncommitedRemoval.removeLast();
                            msgIds.addFirst(curEntry);
                        }
                    }
                }
                logger.error("Error.FifoQueue.Remove", new Object[]{}, exc);
				// Rethrown only after the in-memory queue is restored, so the message can still be
				// delivered later.
				throw exc;
			}
			return msg;
		}
	}

	/**
	 * Batch form of removeMessage. It takes up to numberMessages deliverable entries in queue
	 * order and handles them with one fetch and then one delete or one delivery-count update.
	 * Returns null, not an empty array, when nothing is deliverable.
	 */
	private Message[] removeMessage(TransactionContext context,
	                                int               numberMessages) throws LwqException
	{
		synchronized (Monitor.MasterListMonitor)
		{
			Entry[] entries = null;
			// need to keep track for rollback procedure: the removals this transaction made before
			LinkedList<Entry> priorRemoval = this.uncommitedRemovalMap.get(context.getId());
			int orgSize = priorRemoval == null ? 0 : priorRemoval.size();
		    if (context.isRemoveImmediate())
			{
				entries = removeAvailableMessage(context, numberMessages);
			}
			else
			{
				entries = getAvailableMessage(context, numberMessages);
			}
			// getAvailableMessage and removeAvailableMessage return an empty array rather than
			// null, so the length test is enough.
			if (entries.length == 0)
			{
				return null;
			}
			
			long[] msgLongIds = new long[entries.length];
			for (int index = 0; index < entries.length; index++)
			{
				msgLongIds[index] = entries[index].msgId;
			}
			Message[] messages = null;
			try
			{
				// messages[i] is used below as the message for msgLongIds[i] and entries[i].
				messages = messageStore.fetch(context, msgLongIds);
				if (context.isRemoveImmediate())
				{
					messageStore.delete(context, msgLongIds);
				}
				else
				{
		            LinkedList<Entry> uncommitedRemoval = this.uncommitedRemovalMap.get(context.getId());
		            if (uncommitedRemoval == null)
		            {
		                uncommitedRemoval = new LinkedList<Entry>();
		                uncommitedRemovalMap.put(context.getId(), uncommitedRemoval);
		            }
					for (int index = 0; index < entries.length; index++)
					{
						uncommitedRemoval.addLast(entries[index]);
						msgIds.remove(entries[index]);
					}
					
					//updateDeliveryCount will update the store so that the next fetch will get the correct value
					int[] deliveryCounts = new int[msgLongIds.length];
					for (int index=0; index<msgLongIds.length; index++)
					{
					    int newDeliveryCount = messages[index].getDeliveryCount() + 1;
					    deliveryCounts[index] = newDeliveryCount;
                        ((MessageImpl) messages[index]).setDeliveryCount(newDeliveryCount);  // set the new delivery count for local message instance
					}
					messageStore.updateDeliveryCount(context, msgLongIds, deliveryCounts);
				}
			}
			catch (LwqException exc)
			{
                if (context.isRemoveImmediate())
                {
                    // The messages are still in the store, so their entries go back to the head.
                    for (int index = entries.length - 1; index >= 0; index--)
                    {
                        // Walking backwards keeps the original order: for entries a, b, c the head
                        // becomes c, then b c, then a b c.
                        msgIds.addFirst(entries[index]);
                    }
                }
                else
                {
                    LinkedList<Entry> uncommitedRemoval = this.uncommitedRemovalMap.get(context.getId());
                    if (uncommitedRemoval == null)
                    {
                        uncommitedRemoval = new LinkedList<Entry>();
                        uncommitedRemovalMap.put(context.getId(), uncommitedRemoval);
                    }
                    // put the entries added by this call back to the front of the queue
                    int currentSize = uncommitedRemoval.size();
                    int numAffectedEntries = currentSize - orgSize;
                    if (numAffectedEntries > 0)
                    {
                        for (int index=0; index<numAffectedEntries; index++)
                        {
                            Entry curEntry = uncommitedRemoval.removeLast();
                            msgIds.addFirst(curEntry);
                        }
                    }
                }
			    logger.error("Error.FifoQueue.Remove", new Object[]{}, exc);
				throw exc;
			}
		
			return messages;
		}
	}

    /**
     * Null means the message never expires. The test is strict: an expiration at 1000 ms is still
     * live at 1000 ms and expired from 1001 ms.
     */
    private boolean isExpired(Calendar expiredTime)
    {
        if (expiredTime != null)
        {
            long currentTime = System.currentTimeMillis();
            return(currentTime > expiredTime.getTimeInMillis()); 
        }
        return false;
    }

	/**
	 * Scans from the head for the first entry with tid 0 that has not expired and returns it
	 * without removing it. Expired entries passed on the way are removed from msgIds and deleted
	 * from the store. Expired entries behind the result stay until a later scan reaches them.
	 */
	private Entry getFirstAvailableMessage(TransactionContext context)
	{
		synchronized(Monitor.MasterListMonitor)
		{
            Entry resultEntry = null;
            Queue<Entry> expiredMsgIds = new LinkedList<Entry>();
            for (Entry entry : msgIds)
            {
                if (entry.tid != 0)
                {
                    continue;
                }
                if (!isExpired(entry.getExpiration()))
                {
                    resultEntry = entry;
                    break;
                }
                expiredMsgIds.add(entry);
            }
            // Removal waits until after the loop, because changing an ArrayDeque while iterating
            // it makes its iterator throw ConcurrentModificationException.
            if (expiredMsgIds.size() > 0)
            {
                // clean it up...
                // delete expired messages immediately
                // using a copy of the transaction context
                TransactionContext tc = context.newCopy();
                // The caller's context is left unchanged; only the copy is switched to immediate
                // removal and automatic acknowledgement.
                tc.setRemoveImmediateMode(true);
                tc.setAcknowldegementType(TransactionContext.AcknowledgementType.Auto);
                for (Entry entry : expiredMsgIds)
                {
                    try
                    {
                        // The entry leaves msgIds before the store delete. If the delete fails,
                        // the failure is logged, the entry stays out of the queue, and the loop
                        // goes on with the rest.
                        msgIds.remove(entry);
                        messageStore.delete(tc, entry.msgId);
                    }
                    catch (LwqException e)
                    {
                        logger.error("Error.FifoQueue.GetMessage", new Object[] {}, e);
                    }
                }
            }
            return resultEntry;
		}
	}
	
    /**
     * Same scan and expiry purge as getFirstAvailableMessage, used by peek; it also returns the
     * entry without removing it.
     */
    private Entry peekFirstAvailableMessage(TransactionContext context)
    {
        synchronized(Monitor.MasterListMonitor)
        {
            Entry resultEntry = null;
            Queue<Entry> expiredMsgIds = new LinkedList<Entry>();
            for (Entry entry : msgIds)
            {
                if (entry.tid != 0)
                {
                    continue;
                }
                if (!isExpired(entry.getExpiration()))
                {
                    resultEntry = entry;
                    break;
                }
                expiredMsgIds.add(entry);
            }
            if (expiredMsgIds.size() > 0)
            {
                // clean it up...
                // delete expired messages immediately
                // using a copy of the transaction context
                TransactionContext tc = context.newCopy();
                tc.setRemoveImmediateMode(true);
                tc.setAcknowldegementType(TransactionContext.AcknowledgementType.Auto);
                for (Entry entry : expiredMsgIds)
                {
                    try
                    {
                        msgIds.remove(entry);
                        messageStore.delete(tc, entry.msgId);
                    }
                    catch (LwqException e)
                    {
                        logger.error("Error.FifoQueue.GetMessage", new Object[] {}, e);
                    }
                }
            }
            return resultEntry;
        }
    }

	/**
	 * Collects up to numberMessages deliverable entries from the head, skipping entries whose tid
	 * is not 0, and purges the expired ones it meets. If numberMessages is 0 or less, the size
	 * test never matches, so every unexpired entry is returned. Only expired entries are removed
	 * from msgIds here.
	 */
	private Entry[] getAvailableMessage(TransactionContext context,
	                                    int               numberMessages)
	{
		synchronized (Monitor.MasterListMonitor)
		{
            ArrayList<Entry> resultEntries = new ArrayList<Entry>();
            // keep tracks of entries with expiration date in the past
            // remove them at the end
            Queue<Entry> expiredMsgIds = new LinkedList<Entry>();
            for (Entry entry : msgIds)
            {
                if (entry.tid != 0)
                {
                    continue;
                }
                
                if (isExpired(entry.getExpiration()))
                {
                    // expired object.  remove it later...
                    expiredMsgIds.add(entry);
                }
                else
                {
                    resultEntries.add(entry);
                    // Stopping here leaves any expired entries further back for a later scan.
                    if (resultEntries.size() == numberMessages)
                    {
                        break;
                    }
                }
            }
            if (expiredMsgIds.size() > 0)
            {
                // clean it up...
                // delete expired messages immediately
                // using a copy of the transaction context
                TransactionContext tc = context.newCopy();
                tc.setRemoveImmediateMode(true);
                tc.setAcknowldegementType(TransactionContext.AcknowledgementType.Auto);
                for (Entry entry : expiredMsgIds)
                {
                    try
                    {
                        msgIds.remove(entry);
                        messageStore.delete(tc, entry.msgId);
                    }
                    catch (LwqException e)
                    {
                        logger.error("Error.FifoQueue.GetMessage", new Object[] {}, e);
                    }
                }
            }
            // An empty array comes back when nothing qualifies.
            Entry[] entries = new Entry[resultEntries.size()];
            entries = resultEntries.toArray(entries);
			return entries;
		}
	}

	/**
	 * Used by immediate removes: the entry leaves msgIds before any store call, and the caller
	 * puts it back at the head if the store work fails.
	 */
	private Entry removeFirstAvailableMessage(TransactionContext context)
	{
		synchronized (Monitor.MasterListMonitor)
		{
			Entry entry = getFirstAvailableMessage(context);
			if (entry != null)
			{
				msgIds.remove(entry);
			}
			return entry;
		}
	}

	/**
	 * Batch counterpart of removeFirstAvailableMessage; each returned entry is removed from msgIds
	 * by identity.
	 */
	private Entry[] removeAvailableMessage(TransactionContext context,
	                                       int               numberMessages)
	{
		synchronized (Monitor.MasterListMonitor)
		{
			Entry[] entries = getAvailableMessage(context, numberMessages);
			if (entries != null)
			{
				int nLength = entries.length;
				for (int index = 0; index < nLength; index++)
				{
					msgIds.remove(entries[index]);
				}
			}
				
			return entries;
		}
	}
	
	/**
	 * Batch form of remove with the same wait loop. It returns as soon as at least one message is
	 * available, possibly fewer than nMsgs, or null when the time runs out.
	 */
	public Message[] remove(TransactionContext context, int nMsgs, long timeout)
		throws InterruptedException, LwqException
	{
		Message[] messages = null;
		synchronized (Monitor.MasterListMonitor)
		{
			messages = removeMessage(context, nMsgs);
			if (messages == null || messages.length == 0)
			{
				long currentTime = System.currentTimeMillis();
				long endTime = currentTime + timeout;
				while (currentTime < endTime)
				{
					messages = removeMessage(context, nMsgs);
					if (messages != null && messages.length != 0)
					{
						break;
					}
					try
					{
						currentTime = System.currentTimeMillis();
						if (currentTime < endTime)
						{
							Monitor.MasterListMonitor.wait(endTime - currentTime);
							currentTime = System.currentTimeMillis();
						}
					}
                    catch(IllegalArgumentException exc)
                    {
                        //Invalid timeOut value
                    }
					catch (InterruptedException exc)
					{
						logger.warn("Warning.FifoQueue.RemoveInterrupted", new Object[]{}, exc);
						throw exc;
					}
				}
			}
		}	
		return messages;
	}
	
	/**
	 * Net change the transaction would make to the queue: its pending inserts minus its
	 * uncommitted removals. Example: 5 pending inserts and 2 removals give 3; 1 insert and 4
	 * removals give -3, which commit does not check. Creates an empty removal list for the
	 * transaction if it has none.
	 */
	private int getNetNumberMessagesToAdd(TransactionContext context)
	{
        // count the pending insertions and subtract the uncommitted removals
		int numMessageToAdd = 0;
		int numMessageToRemove = 0;
		// count all the number of insertion for current transaction id
		long currentTid = context.getId();
		LinkedList<Entry> uncommitedRemoval = this.uncommitedRemovalMap.get(context.getId());
		if (uncommitedRemoval == null)
		{
		    uncommitedRemoval = new LinkedList<Entry>();
		    uncommitedRemovalMap.put(context.getId(), uncommitedRemoval);
		}
		numMessageToRemove += uncommitedRemoval.size();
        Iterator<Entry> pmids = pendingMsgIds.iterator();
        while (pmids.hasNext())
        {
			Entry e = pmids.next();
			// pendingMsgIds is shared by all transactions, so only entries tagged with this
			// transaction's id are counted.
			if (currentTid == e.tid)
            {
                numMessageToAdd++;
            }
        }
        return numMessageToAdd - numMessageToRemove;
	}

	/**
	 * Checks the size limits against the net additions first, so a commit that would overflow
	 * throws before any store work. For transactional removes it then deletes the removed rows.
	 * Next it commits the store, moves this transaction's pending entries to the tail of msgIds
	 * with tid 0, and drops its removal list.
	 */
	public void commit(TransactionContext context) throws LwqException
	{
        synchronized (Monitor.MasterListMonitor)
        {
            boolean hasInsertion = false;
            int netNumberMessageToAdd = getNetNumberMessagesToAdd(context);
            if (netNumberMessageToAdd > 0)
            {
                checkExceedQueueMaximumSize(context, netNumberMessageToAdd);
                checkExceedQueueStoreMaximumSize(context, netNumberMessageToAdd);
            }
            try
            {
                // do the actual messageStore delete here if not in removeImmediate mode
                if (!context.isRemoveImmediate())
                {
                    LinkedList<Entry> uncommitedRemoval = this.uncommitedRemovalMap.get(context.getId());
                    if (uncommitedRemoval == null)
                    {
                        uncommitedRemoval = new LinkedList<Entry>();
                        uncommitedRemovalMap.put(context.getId(), uncommitedRemoval);
                    }
                    // collect the ids of the removed messages
                    long msgIds[] = new long[uncommitedRemoval.size()];
                    Iterator<Entry> mids = uncommitedRemoval.iterator();
                    int i=0;
                    while (mids.hasNext())
                    {
                        Entry e = mids.next();
                        msgIds[i++] = e.msgId;
                    }
                    // A single removal uses the single-id delete; any other count, including zero,
                    // goes through the array form.
                    if (msgIds.length == 1)
                    {
                        messageStore.delete(context, msgIds[0]);
                    }
                    else
                    {
                        messageStore.delete(context, msgIds);
                    }
                }
                // The store commit comes before the in-memory move, so a failure here leaves the
                // pending entries out of msgIds and unseen by removers.
                messageStore.commit(context);
                long currentTid = context.getId();
                Iterator<Entry> pmids = pendingMsgIds.iterator();
                // Taken before the move. It is true when pendingMsgIds holds any entry, from this
                // or another transaction, and it decides whether waiters are woken below.
                hasInsertion = !pendingMsgIds.isEmpty();
                while (pmids.hasNext())
                {
                    Entry e = pmids.next();
                    if (currentTid == e.tid)
                    {
                        pmids.remove();
                        // Clearing tid makes the entry eligible, since every scan skips entries
                        // whose tid is not 0.
                        e.tid = 0;
                        // Appended at the tail, in the order the transaction inserted them.
                        msgIds.add(e);
                    }
                }
                // cleanup the bookkeeping for rollback record
                uncommitedRemovalMap.remove(context.getId());
            }
            catch (LwqException exc)
            {
                // The exception is logged and rethrown. If it happens before the move, this
                // transaction's pending and removal bookkeeping is kept.
                logger.error("Error.FifoQueue.Commit", new Object[]{}, exc);
                throw exc;
            }
            if (hasInsertion)
            {
                // notifyAll, because one commit can make several messages deliverable at once.
                Monitor.MasterListMonitor.notifyAll();
            }
        }
	}

	/**
	 * Rolls back the store, drops this transaction's pending inserts, and returns its uncommitted
	 * removals to the head of msgIds in their original order. A store failure is logged and not
	 * rethrown; the in-memory state is then left as it was.
	 */
	public void rollback(TransactionContext context)
	{
		synchronized (Monitor.MasterListMonitor)
		{
			try
			{
				messageStore.rollback(context);
				long currentTid = context.getId();
                Iterator<Entry> pmids = pendingMsgIds.iterator();
                while (pmids.hasNext())
                {
                    Entry e = pmids.next();
                    if (currentTid == e.tid)
                    {
                        pmids.remove();
                    }
                }
                LinkedList<Entry> uncommitedRemoval = this.uncommitedRemovalMap.get(context.getId());
                if (uncommitedRemoval == null)
                {
                    uncommitedRemoval = new LinkedList<Entry>();
                    uncommitedRemovalMap.put(context.getId(), uncommitedRemoval);
                }
                // need to put back to the queue, in the position right in front (add first) of the queue
                int numAffectedEntries = uncommitedRemoval.size();
                for (int index=0; index<numAffectedEntries; index++)
                {
                    // Taking from the tail and adding at the head restores order: removals a, b, c
                    // put c first, then b, then a, giving a b c at the head.
                    Entry curEntry = uncommitedRemoval.removeLast();
                    msgIds.addFirst(curEntry);
                }
			}
			catch (LwqException exc)
			{
                logger.error("Error.FifoQueue.Rollback", new Object[]{}, exc);
			}
		}
	}

	public void setMessageStore(MessageStore messageStore)
	{
		this.messageStore = messageStore;
	}


	public void setMessageStoreMgr(MessageStoreMgr messageStoreMgr)
	{
	    this.messageStoreMgr = messageStoreMgr;
	}

	public void setMaximumSize(long newSize)
	{
		maximumSize = newSize;
	}


    public void setMaximumCacheSize(long newSize)
    {
    }
    
	/**
	 * Loads every message id in the store, with its expiration, as committed entries with tid 0;
	 * expirations[i] belongs to ids[i]. A store failure is logged and leaves msgIds unchanged,
	 * because both store calls run before any entry is added.
	 */
	public void open(TransactionContext context)
	{
		try
		{
            long[] ids = messageStore.fetchAllMsgIds(context);
		    Calendar[] expirations = messageStore.fetchExpiration(context, ids);
		    int size = ids.length;
		    for (int i = 0; i < size; i++)
            {
                Entry entry = new Entry(0, ids[i], expirations[i]);
		        msgIds.offer(entry);
            }
		}
		catch (LwqException exc)
		{
            logger.error("Error.FifoQueue.Open", new Object[]{}, exc);
		}
	}


	/**
	 * Drops the in-memory lists only; the store and uncommitedRemovalMap are left untouched, and
	 * no monitor is held.
	 */
	public void close(TransactionContext context)
	{
		msgIds.clear();
        pendingMsgIds.clear();
	}


	/**
	 * Empties the in-memory lists before the store. If the store clear throws, memory is already
	 * empty and the removal bookkeeping is kept.
	 */
	public void clear(TransactionContext context) throws LwqException
	{
		synchronized (Monitor.MasterListMonitor)
		{
			msgIds.clear();
            pendingMsgIds.clear();
			messageStore.clear(context);
			this.uncommitedRemovalMap.clear();
		}
	}

	/**
	 * Returns the store's count rather than the length of msgIds; the maximum-size check relies on
	 * this value.
	 */
	public long getNumberOfMessages(TransactionContext context) throws LwqException
	{
	    return messageStore.getNumberOfMessages();
	}

	
	public boolean isExceedQueueSizeLimit(TransactionContext context) throws LwqException
	{
	    messageStore.getNumberOfMessages();
	    return false;
	}

	/**
	 * Returns the first deliverable message without removing it or changing its delivery count,
	 * and it purges expired entries met on the way. Returns null at once when nothing is
	 * deliverable or the fetch fails; a fetch error is logged, not thrown.
	 */
	public Message peek(TransactionContext context, long timeout)
	{
		Message msg = null;
		synchronized (Monitor.MasterListMonitor)
		{
	        Entry entry = peekFirstAvailableMessage(context);
            if (entry == null)
            {
                return null;
            }
            try
            {
                msg = messageStore.fetch(context, entry.msgId);
            }
            catch (LwqException exc)
            {
                logger.error("Error.FifoQueue.Read", new Object[]{}, exc);
            }
		}
		return msg;
	}

    /**
     * Throws when adding additionalNumber would push the store's count above maximumSize. Example:
     * with maximumSize 100 and 98 messages, adding 2 gives 100 and passes, while adding 3 gives
     * 101 and throws.
     */
    private void checkExceedQueueMaximumSize(TransactionContext context, long additionalNumber)
    throws LwqException
    {
        long currentSize = getNumberOfMessages(context);
        if (currentSize + additionalNumber > maximumSize)
        {
            LwqException exc =  new LwqException("Failed to insert additional " + additionalNumber + " message(s).  "
                                      + " Reaching maximum queue size of " + maximumSize +
                                      ".  Current queue size is " + currentSize);
            globalizedLogger.warn("Error.Queue.Insert.MaxQueueSize", new Object[]{additionalNumber, maximumSize, currentSize}, exc);
            throw exc;
        }
    }
    
    /**
     * Applies the limit kept by messageStoreMgr; any LwqException it throws reaches the caller
     * unchanged.
     */
    private void checkExceedQueueStoreMaximumSize(TransactionContext context, int additionalNumber)
    throws LwqException
    {
        this.messageStoreMgr.checkExceedMaximumSize(additionalNumber);
    }

    /**
     * Position of one message in the queue. tid is the id of the transaction that inserted it, or
     * 0 once the message is committed.
     */
    static class Entry
    {
        long     tid;
        long     msgId;
        /**
         * Null when the message never expires; isExpired reads it during every scan.
         */
        Calendar expiration;

        Entry(long tid, long msgId, Calendar expiration)
        {
            this.tid        = tid;
            this.msgId      = msgId;
            this.expiration = expiration;
        }

        Calendar getExpiration()
        {
            return expiration;
        }
    }
}
