/*
 * Holds queue messages in memory, with one shared store per store id and, inside it, one room per
 * queue id that is created the first time any call names that queue. Each write either goes
 * straight into the room's message table or, when the transaction context says it is not
 * immediate, is staged under the context id until commit or rollback with the same context. A room
 * also feeds statistics monitors that the store's configuration switches on; these hold
 * uncommitted values for staged work and settle them on commit or rollback. Reads see only the
 * message table, so staged inserts stay invisible until committed.
 */
package com.talrero.lwq.impl;

import com.talrero.lwq.Envelope;
import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.talrero.lwq.config.StorageConfigManager;
import com.talrero.lwq.management.AverageValueObject;
import com.talrero.lwq.management.LwqInstanceCountMonitor;
import com.talrero.lwq.management.LwqScalarAverageMonitor;
import com.talrero.lwq.management.LwqScalarMonitor;
import com.talrero.lwq.management.LwqTimestampMonitor;
import com.talrero.lwq.storage.TransactionContext;
import com.talrero.lwq.util.KeyGenerator;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class MemoryStorage {

	/**
	 * Maps queue id to its room; entries are added lazily by getStorageRoom and dropped only by
	 * clear.
	 */
	private Hashtable<String, StorageRoom> storage = new Hashtable<String, StorageRoom>();
	/**
	 * The constructor always replaces this default; the value is the key every room uses to read
	 * its monitor flags from StorageConfigManager.
	 */
	private String queueStoreId = "LwqConfig";
		
	/**
	 * Registry of stores by id; together with the synchronized getInstance it gives one store per
	 * id, so every caller naming the same id shares the same rooms.
	 */
	private static volatile Hashtable<String, MemoryStorage> instances = new Hashtable<String, MemoryStorage>();
 	
	/**
	 * Private so that getInstance is the only way in, which keeps the one-store-per-id rule.
	 */
	private MemoryStorage (String qStoreId){
		queueStoreId = qStoreId;
	};
	  
	/**
	 * Check and create run under the class lock, so two threads asking for a new id at once cannot
	 * each create and register a separate store.
	 */
	public synchronized static MemoryStorage getInstance(String qStoreId){
		MemoryStorage ms;
		if (instances.containsKey(qStoreId)) {
			ms = instances.get(qStoreId);
		} else {
			ms = new MemoryStorage(qStoreId);
			instances.put(qStoreId, ms);
		}
		return ms;
	}	

	/**
	 * Never returns null: an unknown id gets a fresh empty room, so even a statistics query on an
	 * unused queue leaves a room behind.
	 */
	private synchronized StorageRoom getStorageRoom(String id) {
		StorageRoom storageRoom;
		if (storage.containsKey(id)) {
			storageRoom = storage.get(id);
		} else {
			storageRoom = new StorageRoom();
			storage.put(id, storageRoom);
		}
		return storageRoom;
	}

	/**
	 * Returns the id the room stored the message under, either the message's own id or a generated
	 * one.
	 */
	public synchronized long insert(String queueId, TransactionContext context, Message msg) throws LwqException {
		StorageRoom storageRoom = getStorageRoom(queueId);
		return storageRoom.insert(context, msg);
	}

	public synchronized long[] insert(String queueId, TransactionContext context, Message[] msgs) throws LwqException {
		StorageRoom storageRoom = getStorageRoom(queueId);
		return storageRoom.insert(context, msgs);
	}

	/**
	 * Synchronized like the inserts and commits, which add keys while the room sizes and lists
	 * them. The unsynchronized methods below hold the instance lock only while looking up the room.
	 * The room call itself runs outside that lock.
	 */
	public synchronized long[] fetchAllMsgIds(String queueId, TransactionContext context) throws LwqException {	
		StorageRoom storageRoom = getStorageRoom(queueId);
		return storageRoom.fetchAllMsgIds(context);
	}

	public Message fetch(String queueId, TransactionContext context, long msgId) throws LwqException {
		StorageRoom storageRoom = getStorageRoom(queueId); 
		return storageRoom.fetch(context, msgId);
	}

	public Message[] fetch(String queueId, TransactionContext context, long[] msgIds) throws LwqException {
		StorageRoom storageRoom = getStorageRoom(queueId); 
		return storageRoom.fetch(context, msgIds);
	}

	public Message fetch(String queueId, TransactionContext context, String appMsgId) throws LwqException {
		StorageRoom storageRoom =  getStorageRoom(queueId); 
		return storageRoom.fetch(context, appMsgId);
	}
	
	/**
	 * Only removes from the room; the room entry itself stays until clear.
	 */
	public synchronized void delete (String queueId,TransactionContext context, long msgId) throws LwqException {
		StorageRoom storageRoom = getStorageRoom(queueId); 
		storageRoom.delete(context, msgId);
	}

	public synchronized void delete(String queueId, TransactionContext context, long[] msgIds) throws LwqException {
		StorageRoom storageRoom = getStorageRoom(queueId);
		storageRoom.delete(context, msgIds);
	}
	
	public synchronized void update (String queueId, TransactionContext context, long msgId, Envelope msgEnvelope) throws LwqException {
		StorageRoom storageRoom = getStorageRoom(queueId); 
		storageRoom.update(context, msgId, msgEnvelope);
	}

	public synchronized void update(String queueId, TransactionContext context, long[] msgIds, Envelope[] msgEnvelopes) throws LwqException {
		StorageRoom storageRoom = getStorageRoom(queueId); 
		storageRoom.update(context, msgIds, msgEnvelopes);
	}

	public synchronized void updateDeliveryCount(String queueId, TransactionContext context, long msgId, int newCount) throws LwqException {
		StorageRoom storageRoom = getStorageRoom(queueId); 
		storageRoom.updateDeliveryCount(context, msgId, newCount);
	}

	public synchronized void updateDeliveryCount(String queueId, TransactionContext context, long[] msgIds, int[] newCounts) throws LwqException {
		StorageRoom storageRoom = getStorageRoom(queueId); 
		storageRoom.updateDeliveryCount(context, msgIds, newCounts);
	}

	/**
	 * The room is emptied first and then dropped, so the next call for this queue builds a new
	 * room with new monitors.
	 */
	public synchronized void clear(String queueId, TransactionContext context) throws LwqException {
		StorageRoom storageRoom = getStorageRoom(queueId); 
		storageRoom.clear(context);
		if (storage.containsKey(queueId)){
			storage.remove(queueId);
		}
	}

	/**
	 * Context ids are kept per room, so a transaction that touched several queues has to be
	 * committed on each of them.
	 */
	public synchronized void commit(String queueId, TransactionContext context) throws LwqException {
		StorageRoom storageRoom = getStorageRoom(queueId);
		storageRoom.commit(context);
	}

	public synchronized void rollback(String queueId, TransactionContext context) throws LwqException {
		StorageRoom storageRoom = getStorageRoom(queueId);
		storageRoom.rollback(context);
	}

	public synchronized void open(String queueId, TransactionContext context) throws LwqException {
		StorageRoom storageRoom = getStorageRoom(queueId); 
		storageRoom.open(context);
	}

	public synchronized void close(String queueId, TransactionContext context) throws LwqException {
		StorageRoom storageRoom = getStorageRoom(queueId); 
		storageRoom.close(context);
	}
	/**
	 * Counts only committed messages in the table; staged inserts are not included.
	 */
	public long getNumberOfMessages(String queueId){
		StorageRoom storageRoom = getStorageRoom(queueId);
		return storageRoom.getNumberOfMessages();
	}
	
	public long getNumberOfMessagesSinceStartup(String queueId){
		StorageRoom storageRoom = getStorageRoom(queueId);
		return storageRoom.getNumberOfMessagesSinceStartup();
	}
	public long getLastRemoveTimestamp(String queueId){
		StorageRoom storageRoom = getStorageRoom(queueId);
		return storageRoom.getLastRemoveTimestamp();
	}
	
	public long getLastInsertTimestamp(String queueId){
		StorageRoom storageRoom = getStorageRoom(queueId);
		return storageRoom.getLastInsertTimestamp();
	}
	
	public double getMessageAverageLifeSpan(String queueId){
		StorageRoom storageRoom = getStorageRoom(queueId);
		return storageRoom.getMessageAverageLifeSpan();
	}
	
	public long getNumberOfRedeliveryMessagesSinceStartup(String queueId){
		StorageRoom storageRoom = getStorageRoom(queueId);
		return storageRoom.getNumberOfRedeliveryMessagesSinceStartup();
	}
	
	public LwqScalarAverageMonitor getMessageAverageLifeSpanMonitor(String queueId){
		StorageRoom storageRoom = getStorageRoom(queueId);
		return storageRoom.getMessageAverageLifeSpanMonitor();
	}

	public double getAverageDeliveryCount(String queueId){
		StorageRoom storageRoom = getStorageRoom(queueId);
		return storageRoom.getAverageDeliveryCount();
	}

	public AverageValueObject getAverageDeliveryCountValueObject(String queueId){
		StorageRoom storageRoom = getStorageRoom(queueId);
		return storageRoom.getAverageDeliveryCountValueObject();
	}
	/**
	 * Per-queue state: the committed message table, the staged work per transaction, and the
	 * optional monitors; a null monitor means that statistic is switched off.
	 */
	private class StorageRoom {
		private Hashtable<Long,Message> messages;
		private MessageContextManager contextManager;
		/**
		 * Raised by immediate inserts, lowered by immediate deletes, and reset from the table size
		 * on commit and to zero on clear.
		 */
		protected long numberOfMessages = 0;
		protected LwqTimestampMonitor lastInsertTimeStampMonitor = null;
		protected LwqTimestampMonitor lastRemoveTimeStampMonitor = null;
		protected LwqScalarMonitor numberOfMessagesSinceStartupMonitor = null;
		protected LwqScalarAverageMonitor messageAverageLifeSpanMonitor = null;
		protected LwqInstanceCountMonitor numberOfRedeliveryMessagesSinceStartupMonitor = null;
		protected LwqInstanceCountMonitor averageDeliveryCountSinceStartupMonitor = null;
	
	/**
	 * Each flag is read once, here, so which monitors a room has is fixed for the room's lifetime.
	 */
	public StorageRoom() {
		this.messages = new Hashtable<Long,Message>();
		this.contextManager = new MessageContextManager();
		if (StorageConfigManager.getInstance(queueStoreId).getLastEnqueueTimestamp())
			lastInsertTimeStampMonitor = new LwqTimestampMonitor();
		if (StorageConfigManager.getInstance(queueStoreId).getLastDequeueTimestamp())
			lastRemoveTimeStampMonitor = new LwqTimestampMonitor();
		if (StorageConfigManager.getInstance(queueStoreId).getNumberOfMessagesSinceStartup())
			numberOfMessagesSinceStartupMonitor = new LwqScalarMonitor();
		if (StorageConfigManager.getInstance(queueStoreId).getMessageAverageLifeSpan())
			messageAverageLifeSpanMonitor = new LwqScalarAverageMonitor();
		if (StorageConfigManager.getInstance(queueStoreId).getNumberOfRedeliveryMessagesSinceStartup())
			numberOfRedeliveryMessagesSinceStartupMonitor = new LwqInstanceCountMonitor();
		if (StorageConfigManager.getInstance(queueStoreId).getAverageDeliveryCount())
			averageDeliveryCountSinceStartupMonitor = new LwqInstanceCountMonitor();
	}
	
	/**
	 * A message with id -1 gets a key from KeyGenerator; any other id is used as given, so
	 * inserting twice with the same id replaces the earlier entry.
	 */
	public long insert(TransactionContext context, Message msg) throws LwqException {
		long messageId = msg.getMessageId();
		// -1 means no id was assigned yet
		if (messageId == -1L) {
			messageId = KeyGenerator.getKey();
		} 

		// The stored object is a new MessageImpl built from msg and carrying the chosen id, not
		// the caller's object.
		MessageImpl insertedMessage = new MessageImpl(msg);
		insertedMessage.setMessageId(messageId);
		
		// Immediate inserts update the table and monitors now; otherwise the monitors only record
		// uncommitted values, and the message waits in the context manager until commit.
		if (context.isInsertImmediate()){
			messages.put(messageId, insertedMessage);
			numberOfMessages++;
			if (numberOfMessagesSinceStartupMonitor != null)
				numberOfMessagesSinceStartupMonitor.increment(1);
			if (lastInsertTimeStampMonitor != null)
				lastInsertTimeStampMonitor.update();
		}else{
			contextManager.insert(context.getId(), insertedMessage);
			if (numberOfMessagesSinceStartupMonitor != null)
				numberOfMessagesSinceStartupMonitor.incrementUncommittedValue(1);
			if (lastInsertTimeStampMonitor != null)
				lastInsertTimeStampMonitor.setHasUncommittedValue(true);
		}
		
		return messageId;
	}

	/**
	 * Ids come back in the same order as msgs, so msgIds[i] belongs to msgs[i].
	 */
	public long[] insert(TransactionContext context, Message[] msgs) throws LwqException {
		int nNumberMessages = msgs.length;
		long[] msgIds = new long[nNumberMessages];
		MessageImpl[] insertedMessages = new MessageImpl[nNumberMessages];
		for (int i=0; i < nNumberMessages; i++){
			long messageId = msgs[i].getMessageId();
			if (messageId == -1L) {
				messageId = KeyGenerator.getKey();
			}

			msgIds[i] = messageId;
			insertedMessages[i] = new MessageImpl(msgs[i]);
			insertedMessages[i].setMessageId(messageId);
			
			if (context.isInsertImmediate()){
				messages.put(messageId, insertedMessages[i]);
				numberOfMessages++;
			}
		}
		
		// Staged messages are handed over together after the loop, all under the one context id.
		if (!context.isInsertImmediate()){
			contextManager.insert(context.getId(), insertedMessages);
		}

		// Monitors are touched once per batch rather than per message: three immediate messages
		// give increment(3) and a single timestamp update, while an empty array changes no
		// monitor.
		if (numberOfMessagesSinceStartupMonitor != null && nNumberMessages > 0) {
			if (context.isInsertImmediate())
				numberOfMessagesSinceStartupMonitor.increment(nNumberMessages);
			else
				numberOfMessagesSinceStartupMonitor.incrementUncommittedValue(nNumberMessages);
		}
		if (lastInsertTimeStampMonitor != null && nNumberMessages > 0) {
			if (context.isInsertImmediate())
				lastInsertTimeStampMonitor.update();
			else
				lastInsertTimeStampMonitor.setHasUncommittedValue(true);
		}

		return msgIds;
	}

	/**
	 * The array is sized from the table before the keys are walked, so the two must agree; the
	 * caller's lock keeps inserts from changing the table in between.
	 */
	public long[] fetchAllMsgIds(TransactionContext context) throws LwqException {
		Enumeration<Long> keys = messages.keys();
		long[] resultMsgIds = new long[messages.size()];
		
		int i = 0;
		while (keys.hasMoreElements()){
			resultMsgIds[i++] = keys.nextElement();
		}
		
		return resultMsgIds;
	}

	/**
	 * Looks only in the committed table, so an id that is staged or unknown gives null.
	 */
	public Message fetch(TransactionContext context, long msgId) throws LwqException {
		return messages.get(msgId);
	}
	
	/**
	 * Result slots follow msgIds order, with null in each slot whose id is not in the table.
	 */
	public Message[] fetch(TransactionContext context, long[] msgIds) throws LwqException {
		Message[] result = new Message[msgIds.length];
		
		for (int i=0; i < msgIds.length; i++){
			result[i] = fetch(context, msgIds[i]);
		}
		
		return result;
	}

	public Message fetch(TransactionContext context, String appMsgId) throws LwqException {
		return null;
	}	

	/**
	 * The insertion time is read before removal because the immediate path removes the message
	 * from the table that fetch reads.
	 */
	public void delete(TransactionContext context, long msgId) throws LwqException {
		long timeInserted = 0;
		// Only needed when lifespan is tracked; timeInserted stays 0 otherwise and is then never
		// used.
		if (messageAverageLifeSpanMonitor != null){
			Message msg = fetch(context, msgId);
			timeInserted = msg.getInsertionTimestamp().getTimeInMillis();
		}
		
		// Immediate path: for a message inserted at 1000 ms and deleted at 4500 ms, the lifespan
		// monitor gets 3500 with weight 1.
		if (context.isRemoveImmediate()){
			messages.remove(msgId);
			numberOfMessages--;
			if (lastRemoveTimeStampMonitor != null)
				lastRemoveTimeStampMonitor.update();
			if (messageAverageLifeSpanMonitor != null)
				this.messageAverageLifeSpanMonitor.increment(System.currentTimeMillis() - timeInserted, 1);
			if (this.numberOfRedeliveryMessagesSinceStartupMonitor != null)
				numberOfRedeliveryMessagesSinceStartupMonitor.archieveInstance(msgId);
		    if (this.averageDeliveryCountSinceStartupMonitor != null)
				averageDeliveryCountSinceStartupMonitor.archieveInstance(msgId);
			
		} else {
			// Staged path: only the id is queued, and the lifespan monitor keeps the insertion
			// time so commit can measure against the commit time.
			contextManager.remove(context.getId(), msgId);
			if (lastRemoveTimeStampMonitor != null)
				lastRemoveTimeStampMonitor.setHasUncommittedValue(true);
			if (messageAverageLifeSpanMonitor != null) 
				this.messageAverageLifeSpanMonitor.registerUncommittedValue(timeInserted);
			if (this.numberOfRedeliveryMessagesSinceStartupMonitor != null)
				numberOfRedeliveryMessagesSinceStartupMonitor.uncommitedArchieveInstance(msgId);
			if (this.averageDeliveryCountSinceStartupMonitor != null)
				averageDeliveryCountSinceStartupMonitor.uncommitedArchieveInstance(msgId);
		}
		
	}

	/**
	 * Each id goes through the single delete, so monitor updates happen once per id, in array
	 * order.
	 */
	public void delete(TransactionContext context, long[] msgIds) throws LwqException {
		for (int i=0; i < msgIds.length; i++){
			this.delete(context, msgIds[i]);
		}
	}

	public void update(TransactionContext context, long msgId, Envelope msgEnvelope) throws LwqException {
	}

	public void update(TransactionContext context, long[] msgIds, Envelope[] msgEnvelopes) throws LwqException {
	}

	/**
	 * The cast relies on every stored message being a MessageImpl, which both insert paths and
	 * commit ensure.
	 */
	public void updateDeliveryCount(TransactionContext context, long msgId, int newCount) throws LwqException {
		// Works on the committed table only, so a message still staged in a transaction cannot
		// have its count changed here.
		Message msg = messages.get(msgId);
		((MessageImpl)msg).setDeliveryCount(newCount);
		messages.put(msgId, msg);
		if (this.numberOfRedeliveryMessagesSinceStartupMonitor != null)
			numberOfRedeliveryMessagesSinceStartupMonitor.registerInstance(msgId);
		if (this.averageDeliveryCountSinceStartupMonitor != null)
			this.averageDeliveryCountSinceStartupMonitor.registerInstance(msgId);
	}

	/**
	 * Counts are paired by index, so newCounts[i] goes to msgIds[i]; monitors are then told about
	 * the whole array in one call.
	 */
	public void updateDeliveryCount(TransactionContext context, long[] msgIds, int[] newCounts) throws LwqException {
		for (int i=0; i < msgIds.length; i++){
			Message msg = messages.get(msgIds[i]);
			((MessageImpl)msg).setDeliveryCount(newCounts[i]);
			messages.put(msgIds[i], msg);
		}
		if (this.numberOfRedeliveryMessagesSinceStartupMonitor != null)
			numberOfRedeliveryMessagesSinceStartupMonitor.registerInstance(msgIds);
		if (this.averageDeliveryCountSinceStartupMonitor != null)
			this.averageDeliveryCountSinceStartupMonitor.registerInstance(msgIds);
	}
	
	/**
	 * Discards committed messages, all staged transactions and every monitor value, so statistics
	 * start again from zero.
	 */
	public void clear(TransactionContext context) throws LwqException {
		messages.clear();
		contextManager.clear();
		numberOfMessages = 0;
		if (lastRemoveTimeStampMonitor != null)
				lastRemoveTimeStampMonitor.clear();
		if(lastInsertTimeStampMonitor != null)
				lastInsertTimeStampMonitor.clear();
		if (numberOfMessagesSinceStartupMonitor != null)
				numberOfMessagesSinceStartupMonitor.clear();	
		if (messageAverageLifeSpanMonitor != null)
				messageAverageLifeSpanMonitor.clear();
		if (numberOfRedeliveryMessagesSinceStartupMonitor != null)
				numberOfRedeliveryMessagesSinceStartupMonitor.clear();
		if (averageDeliveryCountSinceStartupMonitor != null)
				averageDeliveryCountSinceStartupMonitor.clear();			
	}

	/**
	 * The staged work for the context is applied to the table first, then each monitor turns its
	 * uncommitted values into committed ones.
	 */
	public void commit(TransactionContext context) throws LwqException {
		contextManager.commit(context.getId());
		if (lastInsertTimeStampMonitor != null)
			lastInsertTimeStampMonitor.commit();
		// Recomputed from the table, since staged inserts and removes were not counted when they
		// were queued.
		numberOfMessages = this.getNumberOfMessages();
		if (numberOfMessagesSinceStartupMonitor != null)
			numberOfMessagesSinceStartupMonitor.commit();
		if (lastRemoveTimeStampMonitor != null)
			lastRemoveTimeStampMonitor.commit();
		// The current time is passed so registered insertion times become lifespans ending at
		// commit.
		if (messageAverageLifeSpanMonitor != null){
			messageAverageLifeSpanMonitor.commitRegisteredUncommittedValue(System.currentTimeMillis());
			}
		if (this.numberOfRedeliveryMessagesSinceStartupMonitor != null)
			this.numberOfRedeliveryMessagesSinceStartupMonitor.commit();
		if (this.averageDeliveryCountSinceStartupMonitor != null)
			this.averageDeliveryCountSinceStartupMonitor.commit();
	}

	/**
	 * Staged messages and ids are dropped without touching the table, and each monitor discards
	 * its uncommitted values.
	 */
	public void rollback(TransactionContext context) throws LwqException {
		contextManager.rollback(context.getId());
		
		if (lastRemoveTimeStampMonitor != null)
				lastRemoveTimeStampMonitor.rollback();
		if(lastInsertTimeStampMonitor != null)
				lastInsertTimeStampMonitor.rollback();
		if (numberOfMessagesSinceStartupMonitor != null)
				numberOfMessagesSinceStartupMonitor.rollback();
		if (messageAverageLifeSpanMonitor != null)
				messageAverageLifeSpanMonitor.rollback();
		if (numberOfRedeliveryMessagesSinceStartupMonitor != null)
				numberOfRedeliveryMessagesSinceStartupMonitor.rollback();
		if (averageDeliveryCountSinceStartupMonitor != null)
				averageDeliveryCountSinceStartupMonitor.rollback();
	}
	
	public void open(TransactionContext context) throws LwqException {
	}

	public void close(TransactionContext context) throws LwqException {
	}


	public long getNumberOfMessages(){
		return messages.size();
	}
	
	/**
	 * Returns 0 when the monitor is switched off, the same as the other statistics getters.
	 */
	public long getNumberOfMessagesSinceStartup(){
		long value =0;
		if (numberOfMessagesSinceStartupMonitor != null)
			value = numberOfMessagesSinceStartupMonitor.getValue();
		return value;
	}
	public long getLastRemoveTimestamp(){
		long value = 0;
		if(lastRemoveTimeStampMonitor != null)
			value = lastRemoveTimeStampMonitor.getValue();
		return value;
	}
	
	public long getLastInsertTimestamp(){
		long value = 0;
		if(lastInsertTimeStampMonitor != null)
			value = lastInsertTimeStampMonitor.getValue();
		return value;
	}
	
	public double getMessageAverageLifeSpan(){
		double value = 0;
		if (messageAverageLifeSpanMonitor != null)
			value = messageAverageLifeSpanMonitor.getValue();
		return value;
	}
	
	/**
	 * Reports the monitor's count of duplicate instances, which registerInstance builds up each
	 * time a delivery count is updated.
	 */
	public long getNumberOfRedeliveryMessagesSinceStartup(){
		long value = 0;
		if (numberOfRedeliveryMessagesSinceStartupMonitor != null)
			value = this.numberOfRedeliveryMessagesSinceStartupMonitor.getNumberDuplicateInstances();
		return value;
	}
	
    public LwqScalarAverageMonitor getMessageAverageLifeSpanMonitor(){
    	return messageAverageLifeSpanMonitor;
    }
    
    public double getAverageDeliveryCount(){
    	double value = 0;
    	if (this.averageDeliveryCountSinceStartupMonitor != null)
    		value = averageDeliveryCountSinceStartupMonitor.getAverage();
    	return value;		
    }
    
    public AverageValueObject getAverageDeliveryCountValueObject(){
    	return averageDeliveryCountSinceStartupMonitor.getAverageCountValueObject();
    }

	/**
	 * Keeps staged inserts, updates and removes per context id; entries are created on first use
	 * and removed by commit, rollback or clear.
	 */
	private class MessageContextManager {
	private Hashtable<Long,MessageContext> contexts;
	
	public MessageContextManager() {
		contexts = new Hashtable<Long,MessageContext>();
	}
	
	/**
	 * Stores its own new MessageImpl built from the message it is given, so the room's wrapper is
	 * wrapped once more.
	 */
	public void insert(long contextId, Message inMsg) {
		MessageContext mc = getContext(contextId);
		Message msg = new MessageImpl(inMsg);
		mc.insertingItems.add(msg);
	}
	
	public void insert(long contextId, Message[] inMsg) {
		MessageContext mc = getContext(contextId);
		for (int i=0; i < inMsg.length; i++){
			Message msg = new MessageImpl(inMsg[i]);
			mc.insertingItems.add(msg);
		}
	}
	
	public void remove(long contextId, long msgId) {
		MessageContext mc = getContext(contextId);
		mc.removingItems.add(msgId);
	}
	
	public void update(long contextId, Message msg) {
		MessageContext mc = getContext(contextId);
		mc.updatingItems.add(msg);
	}
	
	/**
	 * Applied in a fixed order, inserts then updates then removes, so a message inserted and
	 * deleted in the same transaction ends up absent from the table.
	 */
	public void commit(long contextId) {
		if (contexts.containsKey(contextId)){
			MessageContext mc = contexts.remove(contextId);
			ArrayList<Message> insertingItems = mc.insertingItems;
			int size = insertingItems.size();
			// Each staged message keeps the id set at insert time, and that id becomes its key in
			// the table.
			for (int i=0; i < size; i++){
				Message msg = insertingItems.get(i);
				long msgId = msg.getMessageId();
				messages.put(msgId, msg);
			}
			ArrayList<Message> updatingItems = mc.updatingItems;
			size = updatingItems.size();
			for (int i=0; i < size; i++){
				Message msg = updatingItems.get(i);
				long msgId = msg.getMessageId();
				messages.put(msgId, msg);
			}
			// Removal of an id that is not in the table leaves the table unchanged.
			ArrayList<Long> removingItems = mc.removingItems;
			size = removingItems.size();
			for (int i=0; i < size; i++){
				long msgId = removingItems.get(i);
				messages.remove(msgId);
			}
		}
	}
	
	/**
	 * An unknown context id is ignored, just as in commit.
	 */
	public void rollback(long contextId) {
		if (contexts.containsKey(contextId)){
			contexts.remove(contextId);
		}
	}
	
	/**
	 * Creating on demand means even an empty batch insert leaves an empty context, which commit or
	 * rollback later removes.
	 */
	private MessageContext getContext(long contextId) {
		MessageContext context;
		
		if (contexts.containsKey(contextId)){
			context = contexts.get(contextId);
		} else {
			context = new MessageContext();
			contexts.put(contextId, context);
		}
		
		return context;
	}
	
	public void clear() {
		contexts.clear();
	}

	/**
	 * Plain holder of one transaction's staged work; the lists keep the order in which the calls
	 * were made.
	 */
	private class MessageContext {
		public ArrayList<Message> insertingItems = new ArrayList<Message>();
		public ArrayList<Long> removingItems = new ArrayList<Long>();
		public ArrayList<Message> updatingItems = new ArrayList<Message>();
	}

	}
	
}
}
