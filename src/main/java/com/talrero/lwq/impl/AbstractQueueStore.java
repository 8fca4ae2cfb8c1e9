/*
 * Keeps the queues of one store: each queue id maps to one QueueProvider, built over a message
 * store and a transaction context from a MessageStoreMgr that the constructor creates by
 * reflection. openQueue or createQueue must run for an id before any open*Queue call. Each of
 * those calls hands out a new handle with its own transaction context over the shared provider,
 * while the suspend, resume, start, stop and state calls delegate straight to that provider.
 * QueueRegister, looked up by store id, records each open queue's storage type, and openQueue
 * rejects a name already registered under another type. The store is reference counted, and most
 * statistics getters answer only when their monitor switch is on in StorageConfigManager.
 */
package com.talrero.lwq.impl;

import com.talrero.lwq.ExplicitAckQueue;
import com.talrero.lwq.LwqException;
import com.talrero.lwq.LwqQueueNotExistException;
import com.talrero.lwq.Message;
import com.talrero.lwq.Queue;
import com.talrero.lwq.QueueStore;
import com.talrero.lwq.TransactionalQueue;
import com.talrero.lwq.config.StorageConfigManager;
import com.talrero.lwq.management.AverageValueObject;
import com.talrero.lwq.management.LwqScalarAverageMonitor;
import com.talrero.lwq.management.LwqStatistic;
import com.talrero.lwq.storage.MessageStore;
import com.talrero.lwq.storage.MessageStoreMgr;
import com.talrero.lwq.storage.TransactionContext;
import com.talrero.lwq.util.LwqLogger;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Iterator;

public abstract class AbstractQueueStore implements QueueStore, LwqStatistic {
	/**
	 * Store-wide lifecycle state; it starts UNINITIALIZED, subclasses recompute it in updateState,
	 * and suspendQueue or resumeQueue overwrite it on every call.
	 */
	protected enum StoreState
	{
		RUNNING,
		SUSPENDED,
		UNINITIALIZED
	}
	
	/**
	 * Open queues keyed by queue id, one provider per id, shared by every handle handed out for
	 * that id; Hashtable rejects null keys, so get, put or remove with a null id throws
	 * NullPointerException.
	 */
	private Hashtable<String, QueueProvider> providers = new Hashtable<String, QueueProvider> ();
	/**
	 * Creates every message store and transaction context used by this store; assigned once in the
	 * constructor.
	 */
	private MessageStoreMgr msgStoreMgr;

	protected StoreState state;
	/**
	 * Used both when registering a queue in QueueRegister and as the default type of every handle;
	 * openQueue compares it against any earlier registration of the same name.
	 */
	protected Message.StorageType storageType = Message.StorageType.Guaranteed;
	/**
	 * Capacity both constructors hand to the manager; Integer.MAX_VALUE sets no practical limit.
	 */
	protected int defaultMaximumSize = Integer.MAX_VALUE;
	protected String queueStoreId = "LwqConfig";
	
	private WmJournalLogger logger = LwqLogger.getLogger(AbstractQueueStore.class);
	private WmJournalLogger globalizedLogger = LwqLogger.getGlobalizedLogger(AbstractQueueStore.class);

	/**
	 * Passed with the store id to QueueStoreRegister.closeQueueStore when the last reference
	 * closes.
	 */
	private Class messageStoreMgrClass;
	/**
	 * Changed only through the synchronized increment and decrement methods; close releases
	 * resources only when it reaches zero.
	 */
	protected int refCount = 0;
	
	/**
	 * Builds the manager from the given class, sets its maximum size, then calls updateState,
	 * which runs before subclass field initializers, so an override can rely only on fields set
	 * here.
	 */
	@SuppressWarnings("unchecked")
	public AbstractQueueStore(String qStoreId, Class messageStoreMgrClass) throws LwqException {
		this.messageStoreMgrClass = messageStoreMgrClass;
		queueStoreId = qStoreId;
		state = StoreState.UNINITIALIZED;
		
		msgStoreMgr = getMessageStoreMgr(qStoreId, messageStoreMgrClass);
		setMaximumSize(defaultMaximumSize);
		
		updateState();
	}

	/**
	 * Same steps as the other constructor, except the manager class name is read from this store's
	 * StorageConfigManager entry.
	 */
	public AbstractQueueStore(String qStoreId) throws LwqException {
		queueStoreId = qStoreId;
		state = StoreState.UNINITIALIZED;
		
		msgStoreMgr = getMessageStoreMgr(qStoreId);
		setMaximumSize(defaultMaximumSize);
		
		updateState();
	}

	/**
	 * Calls the class's public constructor that takes the store id as its only String argument;
	 * every reflection failure, including an exception thrown inside that constructor
	 * (InvocationTargetException), is logged and rethrown as LwqException.
	 */
	@SuppressWarnings("unchecked")
	private MessageStoreMgr getMessageStoreMgr(String qStoreId, Class messageStoreMgrClass) throws LwqException {
		MessageStoreMgr mgr = null;
		
		try {
			Class paramTypes[] = new Class[1];
			paramTypes[0] = String.class;
			Constructor constructor = messageStoreMgrClass.getConstructor(paramTypes);
			mgr = (MessageStoreMgr)constructor.newInstance(qStoreId);
		} catch (NoSuchMethodException exc) {
			logger.error("Error.QueueStore.Instantiation", new Object[0], exc);
			throw new LwqException("Unable to instantiate MessageStoreMgr class.", exc);
		} catch (InvocationTargetException exc) {
			logger.error("Error.QueueStore.Instantiation", new Object[0], exc);
			throw new LwqException("Unable to instantiate MessageStoreMgr class.", exc);
		} catch (InstantiationException exc) {
			logger.error("Error.QueueStore.Instantiation", new Object[0], exc);
			throw new LwqException("Unable to instantiate MessageStoreMgr class.", exc);
		} catch (IllegalAccessException exc) {
			logger.error("Error.QueueStore.Instantiation", new Object[0], exc);
			throw new LwqException("Unable to instantiate MessageStoreMgr class.", exc);
		}
		
		return mgr;
	}
	
	/**
	 * Loads the configured class by name, remembers it for close, and delegates to the reflective
	 * overload; when no storage class is configured the result is null.
	 */
	private MessageStoreMgr getMessageStoreMgr(String qStoreId) throws LwqException {
		MessageStoreMgr mgr = null;
		
		String storageClassName = StorageConfigManager.getInstance(qStoreId).getStorageClass();
		if(storageClassName != null) {
			try {
				Class messageStoreMgrClass = Class.forName(storageClassName);
				this.messageStoreMgrClass = messageStoreMgrClass;
				
				mgr = getMessageStoreMgr(qStoreId, messageStoreMgrClass);
				
			} catch (ClassNotFoundException e) {
				logger.error("Error.QueueStore.Instantiation", new Object[0], e);
				throw new LwqException("Unable to instantiate MessageStoreMgr class.", e);
			}
		}
		
		return mgr;
	}
	
	/**
	 * Each call drops one reference and teardown runs only at zero: providers are closed before
	 * the manager that created their message stores, then the store is removed from
	 * QueueStoreRegister.
	 */
	public synchronized void close() throws LwqException{
		decrementRefCount();
		if (refCount == 0) {
			for(Iterator<QueueProvider> ite=providers.values().iterator();ite.hasNext();) {
				ite.next().close();
			}
			
			providers.clear();
			QueueRegister.getInstance(queueStoreId).clear(storageType);
			
			getMsgStoreMgr().close();
			
			QueueStoreRegister.closeQueueStore(queueStoreId, messageStoreMgrClass);
		}
	}
	
	/**
	 * Throws unless openQueue or createQueue ran for this id; each call creates a fresh
	 * transaction context, so two handles on one queue never share a context, though they share
	 * the provider.
	 */
	public Queue openBasicQueue(String queueId) throws LwqException {
		QueueProvider provider = providers.get(queueId);
		if (provider == null) {
			LwqException exc = new LwqException("Queue has not been initialized.");
			logger.error("Error.QueueStore.QueueNotInitialized", new Object[0], exc);
			throw exc;
		}

		TransactionContext tc = getMsgStoreMgr().createTransactionContext();
		BasicQueueImpl queue = new BasicQueueImpl(provider, tc);
		queue.setDefaultStorageType(storageType);
		queue.setMessageStoreMgr(getMsgStoreMgr());

		return queue;
	}

	/**
	 * Same steps as openBasicQueue; only the handle class differs.
	 */
	public ExplicitAckQueue openExplicitAckQueue(String queueId) throws LwqException {
		QueueProvider provider = providers.get(queueId);
		if (provider == null) {
			LwqException exc = new LwqException("Queue has not been initialized.");
			logger.error("Error.QueueStore.QueueNotInitialized", new Object[0], exc);
			throw exc;
		}

		TransactionContext tc = getMsgStoreMgr().createTransactionContext();
		ExplicitAckQueueImpl queue = new ExplicitAckQueueImpl(provider, tc);
		queue.setDefaultStorageType(storageType);
		queue.setMessageStoreMgr(getMsgStoreMgr());
		
		return queue;
	}

	public TransactionalQueue openTransactionalQueue(String queueId) throws LwqException {
		QueueProvider provider = providers.get(queueId);
		
		if (provider == null) {
			LwqException exc = new LwqException("Queue has not been initialized.");
			logger.error("Error.QueueStore.QueueNotInitialized", new Object[0], exc);
			throw exc;
		}

		TransactionContext tc = getMsgStoreMgr().createTransactionContext();
		TransactionalQueueImpl queue = new TransactionalQueueImpl(provider, tc);
		queue.setDefaultStorageType(storageType);
		queue.setMessageStoreMgr(getMsgStoreMgr());
		
		return queue;
	}

	/**
	 * Creating and opening are one operation: openQueue creates the message store when the id has
	 * no provider yet.
	 */
	public void createQueue(String queueId, Class behaviorClass) throws LwqException {
		openQueue(queueId, behaviorClass);
	}

	/**
	 * The provider is closed and unregistered only if one is open, but destroyMessageStore is
	 * called in every case, even for an id never opened in this store.
	 */
	public void destroyQueue(String queueId) throws LwqException {
		QueueProvider provider = providers.get(queueId);
		if (provider != null) {
			provider.close();
			providers.remove(queueId);
			
			QueueRegister.getInstance(queueStoreId).unRegister(queueId);
		}
		
		getMsgStoreMgr().destroyMessageStore(queueId);
	}
	
	/**
	 * Synchronized so two callers cannot both miss the provider and create two message stores for
	 * one id; a repeat call for an open id returns unchanged and ignores behaviorClass.
	 */
	public synchronized void openQueue(String queueId, Class behaviorClass) throws LwqException {
		if (QueueRegister.getInstance(queueStoreId).contain(queueId)) {
			Message.StorageType type = QueueRegister.getInstance(queueStoreId).getStorageType(queueId);
			
			if (storageType != type) {
				LwqException exc = new LwqException("Duplicate queue name with different storage type");
				globalizedLogger.error("Error.QueueStore.DuplicateQueueName", new Object[] {queueId}, exc);
				throw exc;
			}
		}
		
		QueueProvider provider = providers.get(queueId);
		
		if (provider != null)
			return;

		// The message store and context must exist before the provider is built, and the id is
		// registered only after the provider is stored.
		MessageStore msgStore = getMsgStoreMgr().createMessageStore(queueId);
		
		TransactionContext tc = getMsgStoreMgr().createTransactionContext();
		
		provider = new QueueProvider(queueId, tc, behaviorClass, msgStore);
		
		providers.put(queueId, provider);
		
		QueueRegister.getInstance(queueStoreId).register(queueId, storageType);
	}

	/**
	 * The id is unregistered even when no provider is open; the message store is then closed,
	 * whereas destroyQueue destroys it.
	 */
	public void closeQueue(String queueId) throws LwqException {
		QueueProvider provider = providers.remove(queueId);
		
		QueueRegister.getInstance(queueStoreId).unRegister(queueId);
		if (provider == null)
			return;

		provider.close();

		getMsgStoreMgr().closeMessageStore(queueId);
	}

	/**
	 * Answers from the manager, not from the providers opened here.
	 */
	public boolean queueExists(String queueId) throws LwqException {
		return getMsgStoreMgr().messageStoreExists(queueId);
	}
	
	/**
	 * Delegates to the provider and throws when the id was never opened in this store.
	 */
	public void suspendQueue(String queueId) throws LwqException {
		state = StoreState.SUSPENDED;

		QueueProvider provider = providers.get(queueId);
		if (provider == null) {
			LwqException exc = new LwqException("Queue " + queueId +"has not been created");
			globalizedLogger.error("Error.QueueStore.NotExist", new Object[] {queueId}, exc);
			throw exc;
		}
		provider.suspendQueue();
	}

	public void resumeQueue(String queueId) throws LwqException {
		state = StoreState.RUNNING;

		QueueProvider provider = providers.get(queueId);
		if (provider == null) {
			LwqException exc = new LwqException("Queue " + queueId +"has not been created");
			globalizedLogger.error("Error.QueueStore.NotExist", new Object[] {queueId}, exc);
			throw exc;
		}
		provider.resumeQueue();
	}

	public void startQueue(String queueId) throws LwqException {
		QueueProvider provider = providers.get(queueId);
		if (provider == null) {
			LwqException exc = new LwqException("Queue " + queueId +"has not been created");
			globalizedLogger.error("Error.QueueStore.NotExist", new Object[] {queueId}, exc);
			throw exc;
		}
		provider.startQueue();
	}

	public void stopQueue(String queueId) throws LwqException {
		QueueProvider provider = providers.get(queueId);
		if (provider == null) {
			LwqException exc = new LwqException("Queue " + queueId +"has not been created");
			globalizedLogger.error("Error.QueueStore.NotExist", new Object[] {queueId}, exc);
			throw exc;
		}
		provider.stopQueue();
	}
	
	/**
	 * Capacity is held by the manager, not by this class.
	 */
	public int getMaximumSize() {
		return getMsgStoreMgr().getMaximumSize();
	}

	public void setMaximumSize(int newSize) throws LwqException {
		getMsgStoreMgr().setMaximumSize(newSize);
	}

	/**
	 * Applies only to later registrations and handles; reopening a name registered before the
	 * change under the old type throws in openQueue.
	 */
	public void setDefaultStorageType(Message.StorageType type) {
		storageType = type;
	}

	public Message.StorageType getDefaultStorageType() {
		return storageType;
	}
	
	/**
	 * A null id is rejected first because Hashtable.get(null) would throw NullPointerException
	 * instead of LwqQueueNotExistException.
	 */
	public Queue.State getQueueState(String queueId) throws LwqException {
		if (queueId == null) {
			LwqException exc = new LwqQueueNotExistException("Queue " + queueId + "does not exist");
			globalizedLogger.warn("Error.QueueStore.NotExist", new Object[] {queueId}, exc);
			throw exc;
		}
		
		QueueProvider provider = providers.get(queueId);
		if (provider == null)
		{
			LwqException exc = new LwqQueueNotExistException("Queue " + queueId + "does not exist");
			globalizedLogger.warn("Error.QueueStore.NotExist", new Object[] {queueId}, exc);
			throw exc;
		}

		return provider.getQueueState();
	}
	
	/**
	 * Same steps as closeQueue, but synchronized on the store.
	 */
	public synchronized void purgeQueue(String queueId) throws LwqException{
		QueueProvider provider = providers.remove(queueId);
		
		QueueRegister.getInstance(queueStoreId).unRegister(queueId);
		if (provider == null)
			return;

		provider.close();

		getMsgStoreMgr().closeMessageStore(queueId);
	}
	
	/**
	 * Called at the end of each constructor so the subclass can set state.
	 */
	abstract protected void updateState();

	// Statistics
	public long getNumberOfMessages() {
		// Unlike most getters below, this count is returned without checking a monitor switch.
		return getMsgStoreMgr().getStatistic().getNumberOfMessages();
	}
	
	/**
	 * Each switched getter checks its flag in StorageConfigManager first; when it is off, the call
	 * logs a warning and throws instead of returning a value.
	 */
	public long getNumberOfMessagesSinceStartup() throws LwqException{
		if(!StorageConfigManager.getInstance(queueStoreId).getNumberOfMessagesSinceStartup()){
			LwqException exc = new LwqException("Number of messages since starutp monitor is off.");
			globalizedLogger.warn("Error.Monitor.NumberOfMessagesSinceStartup", new Object[0], exc);				
			throw exc;
		}
		return getMsgStoreMgr().getStatistic().getNumberOfMessagesSinceStartup();
	}

	public long getLastRemoveTimestamp() throws LwqException{
		if(!StorageConfigManager.getInstance(queueStoreId).getLastDequeueTimestamp()){
			LwqException exc = new LwqException("Last Dequeue Timestamp monitor is off.");
			globalizedLogger.warn("Error.Monitor.LastDequeueTimestamp", new Object[0], exc);		
			throw exc;
		}
		return getMsgStoreMgr().getStatistic().getLastRemoveTimestamp();
	}

	public double getMessageAverageLifeSpan() throws LwqException {
		if(!StorageConfigManager.getInstance(queueStoreId).getMessageAverageLifeSpan()){
			LwqException exc = new LwqException("Average message lifespan monitor is off.");
			globalizedLogger.warn("Error.Monitor.MessageAverageLifeSpan", new Object[0], exc);		
			throw exc;
		}
		return getMsgStoreMgr().getStatistic().getMessageAverageLifeSpan();
	}

	/**
	 * Returns the monitor object without checking the switch that getMessageAverageLifeSpan
	 * checks.
	 */
	public LwqScalarAverageMonitor getMessageAverageLifeSpanMonitor() throws LwqException {
		return getMsgStoreMgr().getStatistic().getMessageAverageLifeSpanMonitor();
	}

	public long getLastInsertTimestamp() throws LwqException{
		if(!StorageConfigManager.getInstance(queueStoreId).getLastEnqueueTimestamp()){
			LwqException exc = new LwqException("Last Enqueue Timestamp monitor is off.");
			globalizedLogger.warn("Error.Monitor.LastEnqueueTimestamp", new Object[0], exc);		
			throw exc;
		}
		return getMsgStoreMgr().getStatistic().getLastInsertTimestamp();
	}

	public long getNumberOfRedeliveryMessagesSinceStartup() throws LwqException {
		if(!StorageConfigManager.getInstance(queueStoreId).getNumberOfRedeliveryMessagesSinceStartup()){
			LwqException exc = new LwqException("Number of redelivery messages since startup monitor is off.");
			globalizedLogger.warn("Error.Monitor.GetNumberOfRedeliveryMessagesSinceStartup", new Object[0], exc);		
			throw exc;
		}
		
		return getMsgStoreMgr().getStatistic().getNumberOfRedeliveryMessagesSinceStartup();
	}

	public double getAverageDeliveryCount() throws LwqException {
		if(!StorageConfigManager.getInstance(queueStoreId).getAverageDeliveryCount()){
			LwqException exc = new LwqException("Average delivery count since startup monitor is off.");
			globalizedLogger.warn("Error.Monitor.AverageDeliveryCountSinceStartup", new Object[0], exc);		
			throw exc;
		}
		
		return getMsgStoreMgr().getStatistic().getAverageDeliveryCount();
	}

	/**
	 * No monitor switch is checked here either.
	 */
	public AverageValueObject getAverageDeliveryCountValueObject() throws LwqException {
		
		return getMsgStoreMgr().getStatistic().getAverageDeliveryCountValueObject();
	}

	public MessageStore getMessageStore(String queueName) {
		return getMsgStoreMgr().getMessageStore(queueName);
	}

	/**
	 * Lists only ids opened in this store, in Hashtable key order, which is unspecified.
	 */
	public String[] getQueueNames() throws LwqException {
		int length = providers.size();
		
		String[] queueNames = new String[length];
		providers.keySet().toArray(queueNames);
		
		return queueNames;
	}
	
	/**
	 * The class implements LwqStatistic. It just returns this ref.
	 */
	public LwqStatistic getStatistic(){
		return this;
	}

	/**
	 * close performs the matching decrement.
	 */
	public synchronized void incrementRefCount() {
		refCount++;
	}
	
	public synchronized void decrementRefCount() {
		refCount--;
	}

	public MessageStoreMgr getMsgStoreMgr() {
		return msgStoreMgr;
	}
}
