/*
 * Adapts one queue to the MessageStore and LwqStatistic contracts by forwarding each call to the
 * MemoryStorage obtained for the store id, with the queue id added. The store adds only two pieces
 * of logic of its own: id sorting in fetchAllMsgIds, and expiration lookup built on fetch. The
 * statistics it reports come from the same storage, again keyed by the queue id.
 */
package com.talrero.lwq.impl;

import com.talrero.lwq.Envelope;
import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.talrero.lwq.management.AverageValueObject;
import com.talrero.lwq.management.LwqScalarAverageMonitor;
import com.talrero.lwq.management.LwqStatistic;
import com.talrero.lwq.storage.MessageStore;
import com.talrero.lwq.storage.TransactionContext;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Message store of one Volatile queue: its messages live in the MemoryStorage of the store id,
 * under the queue id.
 */
public class MemoryMessageStore implements MessageStore, LwqStatistic {

	/**
	 * Key passed with every storage call; it is also the name this store reports.
	 */
	private String queueId;
	private MemoryStorage storage;

	public MemoryMessageStore(String qStoreId, String queueId, MemoryMessageStoreMgr msgStoreMgr) {
		this.queueId = queueId;
		// Resolved once at construction, so every later call of this store goes to the storage of
		// the qStoreId given here.
		this.storage = MemoryStorage.getInstance(qStoreId);
	}

	public String getName() {
		return queueId;
	}

	public long insert(TransactionContext context, Message inMessage) throws LwqException {
		return storage.insert(queueId, context, inMessage);
	}

	public long[] insert(TransactionContext context, Message[] inMessages) throws LwqException {
		return storage.insert(queueId, context, inMessages);
	}

	/**
	 * Ids in ascending order, which is the order the keys were generated in, so a queue that
	 * reopens the store keeps its FIFO order.
	 */
	public long[] fetchAllMsgIds(TransactionContext context) throws LwqException {
		long[] msgIds = storage.fetchAllMsgIds(queueId, context);
		// Sorts in place; for example, ids [7, 3, 5] become [3, 5, 7], so the order the storage
		// returns them in is not relied on.
		Arrays.sort(msgIds);
		return msgIds;
	}

	public Message fetch(TransactionContext context, long msgId) throws LwqException {
		return storage.fetch(queueId, context, msgId);
	}

	public Message[] fetch(TransactionContext context, long[] msgIds) throws LwqException {
		return storage.fetch(queueId, context, msgIds);
	}

	public Message fetch(TransactionContext context, String key) throws LwqException {
		return storage.fetch(queueId, context, key);
	}

	public void delete(TransactionContext context, long msgId) throws LwqException {
		storage.delete(queueId, context, msgId);
	}

	public void delete(TransactionContext context, long[] msgIds) throws LwqException {
		storage.delete(queueId, context, msgIds);
	}

	public void update(TransactionContext context, long msgId, Envelope envelope) throws LwqException {
		storage.update(queueId, context, msgId, envelope);
	}

	public void update(TransactionContext context, long[] msgIds, Envelope[] envelopes) throws LwqException {
		storage.update(queueId, context, msgIds, envelopes);
	}

	public void updateDeliveryCount(TransactionContext context, long msgId, int deliveryCount) throws LwqException {
		storage.updateDeliveryCount(queueId, context, msgId, deliveryCount);
	}

	public void updateDeliveryCount(TransactionContext context, long[] msgIds, int[] deliveryCounts) throws LwqException {
		storage.updateDeliveryCount(queueId, context, msgIds, deliveryCounts);
	}

	/**
	 * Returns null for an unknown id or a message that does not expire.
	 */
	public Calendar fetchExpiration(TransactionContext context, long msgId) throws LwqException {
		// Goes through fetch with the caller's context, then reads only the expiration from the
		// message.
		Message msg = fetch(context, msgId);
		return msg == null ? null : msg.getExpiration();
	}

	public Calendar[] fetchExpiration(TransactionContext context, long[] msgIds) throws LwqException {
		// One entry per id at the same index, and an empty id array gives an empty result. A null
		// entry is either an unknown id or a message without expiration.
		Calendar[] expirations = new Calendar[msgIds.length];
		for (int i = 0; i < msgIds.length; i++) {
			expirations[i] = fetchExpiration(context, msgIds[i]);
		}
		return expirations;
	}

	public void clear(TransactionContext context) throws LwqException {
		storage.clear(queueId, context);
	}

	/**
	 * Commit and rollback are left to the storage, which settles the work recorded under the
	 * context for this queue id.
	 */
	public void commit(TransactionContext context) throws LwqException {
		storage.commit(queueId, context);
	}

	public void rollback(TransactionContext context) throws LwqException {
		storage.rollback(queueId, context);
	}

	public void open(TransactionContext context) throws LwqException {
		storage.open(queueId, context);
	}

	public void close(TransactionContext context) throws LwqException {
		storage.close(queueId, context);
	}

	/**
	 * Counted by the storage for this queue id alone; unlike the data calls, no transaction
	 * context is passed.
	 */
	public long getNumberOfMessages() {
		return storage.getNumberOfMessages(queueId);
	}

	/**
	 * The store is its own statistic, so each statistic getter below also forwards to the storage
	 * under the queue id.
	 */
	public LwqStatistic getStatistic() {
		return this;
	}

	public long getNumberOfMessagesSinceStartup() {
		return storage.getNumberOfMessagesSinceStartup(queueId);
	}

	public long getNumberOfRedeliveryMessagesSinceStartup() {
		return storage.getNumberOfRedeliveryMessagesSinceStartup(queueId);
	}

	public double getAverageDeliveryCount() {
		return storage.getAverageDeliveryCount(queueId);
	}

	public double getMessageAverageLifeSpan() {
		return storage.getMessageAverageLifeSpan(queueId);
	}

	public long getLastInsertTimestamp() {
		return storage.getLastInsertTimestamp(queueId);
	}

	public long getLastRemoveTimestamp() {
		return storage.getLastRemoveTimestamp(queueId);
	}

	public LwqScalarAverageMonitor getMessageAverageLifeSpanMonitor() {
		return storage.getMessageAverageLifeSpanMonitor(queueId);
	}

	public AverageValueObject getAverageDeliveryCountValueObject() {
		return storage.getAverageDeliveryCountValueObject(queueId);
	}
}
