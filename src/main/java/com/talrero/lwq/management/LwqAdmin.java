/*
 * Administers and monitors the queues of one queue store identifier by routing each request to one
 * of two QueueStore objects, one guaranteed and one volatile, which the factory supplies when the
 * instance is built. Per-queue operations first ask the QueueRegister for this identifier which
 * storage type the queue has, then pick the store through getQueueStore. Export and import write a
 * map of queue name to message list to a file as one serialized object and read it back, using the
 * Derby message store manager behind the guaranteed store. Most monitoring methods log a failure
 * and return zero, or a calendar at the epoch, instead of throwing. Instances are shared per
 * identifier and reference counted, so each getInstance must be paired with one close.
 */
package com.talrero.lwq.management;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.LwqQueueNotExistException;
import com.talrero.lwq.Message;
import com.talrero.lwq.Message.StorageType;
import com.talrero.lwq.Queue;
import com.talrero.lwq.QueueStore;
import com.talrero.lwq.QueueStoreFactory;
import com.talrero.lwq.config.StorageConfigManager;
import com.talrero.lwq.db.DerbyMessageStoreMgr;
import com.talrero.lwq.impl.DBMessageStoreMgr;
import com.talrero.lwq.impl.DBQueueStore;
import com.talrero.lwq.impl.QueueRegister;
import com.talrero.lwq.storage.MessageStore;
import com.talrero.lwq.storage.TransactionContext;
import com.talrero.lwq.util.LwqLogger;
import com.talrero.lwq.util.LwqObjectInputStream;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * This class implements the Management and Monitoring interface and provides
 * the administration functionalities for a queue store. One shared instance is
 * kept per queue store identifier, so all the components asking for the same
 * queue store get the same instance. Each instance works on a guaranteed and
 * a volatile queue store.
 */
public class LwqAdmin implements Management, Monitoring {

	/** Shared instances, keyed by queue store identifier */
	private volatile static Hashtable<String, LwqAdmin> instances = new Hashtable<String, LwqAdmin>();
	/** QueueStore Identifier */
	private String queueStoreId = "LwqConfig";
	/** Usual logger, use to log messages */
	private static WmJournalLogger logger = LwqLogger.getLogger(DBMessageStoreMgr.class);
	/** Globalization logger, use to translate the message */
	private static WmJournalLogger globalizedLogger = LwqLogger.getGlobalizedLogger(DBMessageStoreMgr.class);

	// Queue Store for guaranteed message
	private QueueStore guaranteedQS = null;
	// Queue Store for Volatile message
	private QueueStore volatileQS = null;

	/**
	 * Number of getInstance calls for this identifier not yet balanced by close; the two stores
	 * are closed only when it returns to zero.
	 */
	private transient int refCount = 0;

	/**
	 * Private constructor. Only the static method getInstance() can get an
	 * instance of the class. Every time getInstance is called, the reference
	 * count will be increased and the instance is only truly closed on close()
	 * when the reference count is back to zero. A store that the factory cannot
	 * provide fails the construction.
	 */
	private LwqAdmin(String qStoreId) throws LwqException {
		// The identifier is set before the factory lookups because both lookups, and every later
		// register lookup, use it.
		queueStoreId = qStoreId;
		guaranteedQS = QueueStoreFactory.getInstance().getQueueStore(queueStoreId, StorageType.Guaranteed);
		volatileQS = QueueStoreFactory.getInstance().getQueueStore(queueStoreId, StorageType.Volatile);
	}

	/**
	 * Maps a storage type to the matching store field. Any other value, including null, ends in
	 * the LwqException, so every operation that routes through here fails for a type it cannot
	 * place.
	 */
	private QueueStore getQueueStore(StorageType type) throws LwqException {
		QueueStore qs = null;
		if (StorageType.Guaranteed == type) {
			qs = guaranteedQS;

		} else if (StorageType.Volatile == type) {
			qs = volatileQS;
		} else {
			throw new LwqException("Invalid storage type : " + type);
		}
		return qs;
	}

	/**
	 * Returns the instance for the default queue store.
	 */
	public synchronized static LwqAdmin getInstance() throws LwqException {
		// Same value as the field's initial identifier, so the no-argument form and an explicit
		// "LwqConfig" share one instance.
		String defaultQueueStoreId = "LwqConfig";
		return getInstance(defaultQueueStoreId);

	}

	/**
	 * Builds and registers an instance only for the first request of an identifier. The count is
	 * raised for every call, the first included. For example, two calls followed by one close
	 * leave the count at 1, and the stores stay open. Being static synchronized, this method holds
	 * the class lock that close also takes.
	 */
	public synchronized static LwqAdmin getInstance(String queueStoreId) throws LwqException {
		LwqAdmin admin = null;

		if (instances.containsKey(queueStoreId)) {
			admin = instances.get(queueStoreId);
		} else {
			admin = new LwqAdmin(queueStoreId);
			instances.put(queueStoreId, admin);
		}

		admin.incrementRefCount();
		return admin;
	}

	/* (non-Javadoc)
	 * @see com.talrero.lwq.management.Management#setConfigFile(java.lang.String)
	 */
	public void setConfigFile(String filePath) {
		/* Calls the initialize method of the StorageConfigManager 
		 * to trigger reading from the properties file.
		 */
		StorageConfigManager.getInstance(queueStoreId).initialize(filePath);
	}

	/**
	 * Create a new queue with the specified name in the queue store of the
	 * given storage type.
	 * 
	 * @param queueName -
	 *            queue name of the new queue
	 * @param storageType -
	 *            type of the storage for the queue
	 * @param queueBehavior -
	 *            queue behavior class to be instantiate for the queue
	 */
	public void createQueue(String queueName, StorageType storageType, Class queueBehavior) throws LwqException {
		// The store comes from the caller's type here, not from the register lookup that the other
		// queue operations use.
		QueueStore qs = getQueueStore(storageType);
		qs.createQueue(queueName, queueBehavior);
	}

	/**
	 * Destroy the specified queue in the queue store it is registered with.
	 */
	public void destroyQueue(String queueName) throws LwqException {
		// The register gives the queue's storage type, and that type picks the store that owns the
		// queue. Start, stop, suspend, resume, purge and the per-queue statistics use the same
		// routing.
		StorageType type = QueueRegister.getInstance(queueStoreId).getStorageType(queueName);
		QueueStore qs = getQueueStore(type);
		qs.destroyQueue(queueName);
	}

	/**
	 * Start the specified queue.
	 */
	public void startQueue(String queueName) throws LwqException {
		StorageType type = QueueRegister.getInstance(queueStoreId).getStorageType(queueName);

		QueueStore qs = getQueueStore(type);
		qs.startQueue(queueName);
	}

	/**
	 * Stop the specified queue.
	 */
	public void stopQueue(String queueName) throws LwqException {
		StorageType type = QueueRegister.getInstance(queueStoreId).getStorageType(queueName);

		QueueStore qs = getQueueStore(type);
		qs.stopQueue(queueName);
	}

	/**
	 * Suspend the specified queue.
	 */
	public void suspendQueue(String queueName) throws LwqException {
		StorageType type = QueueRegister.getInstance(queueStoreId).getStorageType(queueName);

		QueueStore qs = getQueueStore(type);
		qs.suspendQueue(queueName);
	}

	/**
	 * Resume the specified queue.
	 */
	public void resumeQueue(String queueName) throws LwqException {
		StorageType type = QueueRegister.getInstance(queueStoreId).getStorageType(queueName);

		QueueStore qs = getQueueStore(type);
		qs.resumeQueue(queueName);
	}
	
	/**
	 * Removes every message of the queue by opening it as a basic queue and clearing it.
	 */
	public void purgeQueue(String queueName) throws LwqException {
		StorageType type = QueueRegister.getInstance(queueStoreId).getStorageType(queueName);

		QueueStore qs = getQueueStore(type);
		// The queue is opened only for the clear and closed right after, even when the clear fails.
		Queue bq = qs.openBasicQueue(queueName);
		try {
			bq.clear();
		} finally {
			bq.close();
		}
	}

	/**
	 * All reads share one transaction context. The map is written only after every queue has been
	 * read, so a failed read writes no file.
	 */
	public void exportQueue(String outputFileName, String[] queueNames) throws LwqException {
		// this map will contain queue name as key and list of messages as
		// value.
		HashMap<String, ArrayList<Message>> messageMap = new HashMap<String, ArrayList<Message>>();

		// Throws LwqException when the guaranteed store's manager is not a Derby manager, so
		// export and import then do nothing.
		DerbyMessageStoreMgr messageStoreMgr = getDerbyMessageStoreManager();
		TransactionContext tc = messageStoreMgr.createTransactionContext();

		for (int i = 0; i < queueNames.length; i++) {
			// An open queue's own store is read; a new one would replace it in the manager.
			MessageStore messageStore = messageStoreMgr.getMessageStore(queueNames[i]);
			if (messageStore == null) {
				messageStore = messageStoreMgr.createMessageStore(queueNames[i]);
			}

			long[] msgIds = messageStore.fetchAllMsgIds(tc);
			ArrayList<Message> list = new ArrayList<Message>();

			// A queue with no message ids skips the fetch but still gets an empty list in the map.
			// That way its name is present in the file.
			if (msgIds.length > 0) {
				Message[] messages = messageStore.fetch(tc, msgIds);

				for (int j = 0, length = messages.length; j < length; j++) {
					list.add(messages[j]);
				}

			}

			messageMap.put(queueNames[i], list);

		}

		writeToFile(messageMap, outputFileName);
	}

	/**
	 * Wraps the single name in a one-element array and delegates.
	 */
	public void exportQueue(String outputFileName, String queueName) throws LwqException {
		String[] queueNames = new String[] { queueName };
		exportQueue(outputFileName, queueNames);
	}

	/**
	 * Only names known to the database access object are exported, so volatile queues listed by
	 * the volatile store are not part of this file.
	 */
	public void exportQueue(String outputFileName) throws LwqException {
		// find all the guaranteed queues
		String[] queueNames = getGuaranteedQueueNames();
		exportQueue(outputFileName, queueNames);

	}

	/**
	 * Each named queue must be registered, because its current storage type picks the store whose
	 * message store receives the inserted messages.
	 */
	public void importQueue(String inputFileName, String[] queueNames) throws LwqException {
		// The cast checks only that the object is a HashMap. The key and element types are not
		// checked until the loop uses them.
		HashMap<String, ArrayList<Message>> messageMap = (HashMap<String, ArrayList<Message>>) readFromFile(inputFileName);
		DerbyMessageStoreMgr messageStoreMgr = getDerbyMessageStoreManager();
		TransactionContext tc = messageStoreMgr.createTransactionContext();
		// Set once on the shared context before any insert, so it applies to the inserts of every
		// queue in the loop.
		tc.setInsertImmediateMode(true);

		for (int i = 0; i < queueNames.length; i++) {

			ArrayList<Message> list = messageMap.get(queueNames[i]);
			// The array is sized to the list, so toArray fills it in place rather than allocating
			// another.
			Message[] messages = new Message[list.size()];
			list.toArray(messages);

			StorageType type = QueueRegister.getInstance(queueStoreId).getStorageType(queueNames[i]);
			QueueStore qs = getQueueStore(type);
			qs.getMessageStore(queueNames[i]).insert(tc, messages);
		}

	}

	/**
	 * Wraps the single name in a one-element array and delegates.
	 */
	public void importQueue(String inputFileName, String queueName) throws LwqException {
		String[] queueNames = new String[] { queueName };
		importQueue(inputFileName, queueNames);
	}

	/**
	 * Imports every queue present in the file. The order follows the HashMap key set, which is not
	 * defined.
	 */
	public void importQueue(String inputFileName) throws LwqException {
		HashMap<String, ArrayList<Message>> messageMap = (HashMap<String, ArrayList<Message>>) readFromFile(inputFileName);
		DerbyMessageStoreMgr messageStoreMgr = getDerbyMessageStoreManager();
		TransactionContext tc = messageStoreMgr.createTransactionContext();
		tc.setInsertImmediateMode(true);
		Set<String> queueNames = messageMap.keySet();
		Iterator<String> ite = queueNames.iterator();

		while (ite.hasNext()) {
			String queueName = ite.next();
			ArrayList<Message> list = messageMap.get(queueName);

			Message[] messages = new Message[list.size()];
			list.toArray(messages);
			StorageType type = QueueRegister.getInstance(queueStoreId).getStorageType(queueName);
			QueueStore qs = getQueueStore(type);
			qs.getMessageStore(queueName).insert(tc, messages);
		}

	}

	/**
	 * Returns all the created queue's name.
	 */
	public ArrayList<String> getQueueNames() throws LwqException {
		// Guaranteed names come first, then volatile names. Duplicates are not removed.
		ArrayList<String> names = new ArrayList<String>();
		String[] list = getGuaranteedQueueNames();

		for (int i = 0; i < list.length; i++) {
			names.add(list[i]);
		}

		list = getVolatileQueueNames();
		for (int i = 0; i < list.length; i++) {
			names.add(list[i]);
		}

		return names;
	}

	/**
	 * Names are the message store ids held in the database, read through the Derby manager, not a
	 * list kept by the guaranteed QueueStore.
	 */
	public String[] getGuaranteedQueueNames() throws LwqException {
		DerbyMessageStoreMgr messageStoreMgr = getDerbyMessageStoreManager();
		TransactionContext tc = messageStoreMgr.createTransactionContext();
		ArrayList<String> list = (messageStoreMgr.getDatabaseAccessObject()).getAllMessageStoreIds(tc);
		String[] queueNames = new String[list.size()];
		list.toArray(queueNames);
		return queueNames;
	}

	/**
	 * Volatile names come from the volatile store itself.
	 */
	public String[] getVolatileQueueNames() throws LwqException {
		QueueStore qs = getQueueStore(StorageType.Volatile);
		return qs.getQueueNames();
	}

	/**
	 * Checks whether the specified queue has been created.
	 */
	public boolean isQueueExist(String queueName) {
		// Only tests membership in the register; no store is consulted.
		return QueueRegister.getInstance(queueStoreId).contain(queueName);
	}

	/**
	 * Returns the state of the specified queue.
	 */
	public Queue.State getQueueState(String queueName) throws LwqException {
		// Returns null when the queue does not exist, since that exception is caught and printed.
		// Any other LwqException reaches the caller.
		Queue.State state = null;
		try {
			StorageType type = QueueRegister.getInstance(queueStoreId).getStorageType(queueName);

			QueueStore qs = getQueueStore(type);
			state = qs.getQueueState(queueName);
		} catch (LwqQueueNotExistException exc) {
			exc.printStackTrace();
		}
		return state;
	}

	// Monitoring Part
	public long getNumberOfMessages() throws LwqException {
		// Each part already returns 0 after logging a failure, so one failing store does not hide
		// the other's count.
		return getNumberOfMessages(StorageType.Guaranteed) + getNumberOfMessages(StorageType.Volatile);
	}

	public long getNumberOfGuaranteedMessages() throws LwqException {
		return getNumberOfMessages(StorageType.Guaranteed);
	}

	public long getNumberOfVolatileMessages() throws LwqException {
		return getNumberOfMessages(StorageType.Volatile);
	}

	public long getNumberOfMessagesSinceStartup() throws LwqException {

		return getNumberOfMessagesSinceStartup(StorageType.Guaranteed) + getNumberOfMessagesSinceStartup(StorageType.Volatile);

	}

	public long getNumberOfRedeliveryMessagesSinceStartup() throws LwqException {
		return getNumberOfRedeliveryMessagesSinceStartup(StorageType.Guaranteed) + getNumberOfRedeliveryMessagesSinceStartup(StorageType.Volatile);
	}

	/**
	 * Weights each store's average by its count. For example, a guaranteed average of 2 over 10
	 * messages and a volatile average of 4 over 30 give (20 + 120) / 40 = 3.5.
	 */
	public double getAverageDeliveryCount() throws LwqException {
		double result = 0;
		double value = 0;
		long count = 0;
		QueueStore qs;
		try {
			qs = getQueueStore(StorageType.Guaranteed);
			AverageValueObject object = qs.getStatistic().getAverageDeliveryCountValueObject();
			value += object.getAverage() * object.getCount();
			count += object.getCount();

			qs = getQueueStore(StorageType.Volatile);
			object = qs.getStatistic().getAverageDeliveryCountValueObject();
			value += object.getAverage() * object.getCount();
			count += object.getCount();

		} catch (LwqException exc) {
			logger.error("Error.Admin.GetAverageDeliveryCount", new Object[0], exc);
		}

		// With no counted messages the result stays 0 instead of 0.0 / 0, which would be NaN.
		if (count > 0) {
			result = value / count;
		}

		return result;
	}

	/**
	 * Same weighting as getAverageDeliveryCount, using each store's life span monitor and its
	 * element count.
	 */
	public double getMessageAverageLifeSpan() throws LwqException {
		double result = 0;
		double value = 0;
		long count = 0;
		QueueStore qs;

		try {
			qs = getQueueStore(StorageType.Guaranteed);
			LwqScalarAverageMonitor monitor = qs.getStatistic().getMessageAverageLifeSpanMonitor();
			value += monitor.getValue() * monitor.getNumerOfElements();
			count += monitor.getNumerOfElements();

			qs = getQueueStore(StorageType.Volatile);
			monitor = qs.getStatistic().getMessageAverageLifeSpanMonitor();
			value += monitor.getValue() * monitor.getNumerOfElements();
			count += monitor.getNumerOfElements();
		} catch (LwqException exc) {
			logger.error("Error.Admin.GetMessageAverageLifeSpan", new Object[0], exc);
		}

		if (count > 0) {
			result = value / count;
		}
		return result;
	}

	/** Returns the last enqueue timestamp. */
	public Calendar getLastEnqueueTimestamp() throws LwqException {
		// Returns the later of the two stores' times. When they are equal, after is false and the
		// volatile calendar is returned. A store that failed contributes the epoch.
		Calendar guaranteedTime = getLastEnqueueTimestamp(StorageType.Guaranteed);
		Calendar volatileTime = getLastEnqueueTimestamp(StorageType.Volatile);

		return guaranteedTime.after(volatileTime) ? guaranteedTime : volatileTime;
	}

	/**
	 * Same choice as getLastEnqueueTimestamp, applied to the remove timestamps.
	 */
	public Calendar getLastDequeueTimestamp() throws LwqException {
		Calendar guaranteedTime = getLastDequeueTimestamp(StorageType.Guaranteed);
		Calendar volatileTime = getLastDequeueTimestamp(StorageType.Volatile);

		return guaranteedTime.after(volatileTime) ? guaranteedTime : volatileTime;
	}

	/**
	 * A failure in the store lookup or the statistic read is logged with the type name, and 0 is
	 * returned.
	 */
	public long getNumberOfMessages(StorageType storageType) throws LwqException {
		long size = 0;

		try {
			QueueStore qs = getQueueStore(storageType);
			size = qs.getStatistic().getNumberOfMessages();
		} catch (LwqException exc) {
			logger.error("Error.Admin.StorageType.GetNumberOfMessages", new Object[] { storageType.toString() }, exc);
		}

		return size;
	}

	public long getNumberOfMessagesSinceStartup(StorageType storageType) throws LwqException {
		long size = 0;
		QueueStore qs;
		try {
			qs = getQueueStore(storageType);
			size = qs.getStatistic().getNumberOfMessagesSinceStartup();

		} catch (LwqException exc) {
			logger.error("Error.Admin.StorageType.getNumberOfMessagesSinceStartup", new Object[] { storageType.toString() }, exc);
		}
		return size;
	}

	public long getNumberOfRedeliveryMessagesSinceStartup(StorageType storageType) throws LwqException {
		long value = 0;
		QueueStore qs;
		try {
			qs = getQueueStore(storageType);
			value = qs.getStatistic().getNumberOfRedeliveryMessagesSinceStartup();

		} catch (LwqException exc) {
			logger.error("Error.Admin.StorageType.getNumberOfRedeliveryMessagesSinceStartup", new Object[] { storageType.toString() }, exc);
		}
		return value;
	}

	public double getAverageDeliveryCount(StorageType storageType) throws LwqException {
		double value = 0;
		QueueStore qs;
		try {
			qs = getQueueStore(storageType);
			value = qs.getStatistic().getAverageDeliveryCount();
		} catch (LwqException exc) {
			logger.error("Error.Admin.StorageType.GetAverageDeliveryCount", new Object[] { storageType.toString() }, exc);
		}
		return value;
	}

	public double getMessageAverageLifeSpan(StorageType storageType) throws LwqException {
		double value = 0;
		QueueStore qs;
		try {
			qs = getQueueStore(storageType);
			value = qs.getStatistic().getMessageAverageLifeSpan();
		} catch (LwqException exc) {
			logger.error("Error.Admin.StorageType.GetMessageAverageLifeSpan", new Object[] { storageType.toString() }, exc);
		}
		return value;
	}

	/**
	 * When the read fails, time stays 0 and the calendar holds the epoch in the default time zone.
	 */
	public Calendar getLastEnqueueTimestamp(StorageType storageType) throws LwqException {
		long time = 0;
		QueueStore qs;
		try {
			qs = getQueueStore(storageType);
			time = qs.getStatistic().getLastInsertTimestamp();
		} catch (LwqException exc) {
			logger.error("Error.Admin.StorageType.getLastEnqueueTimestamp", new Object[] { storageType.toString() }, exc);
		}
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(time);

		return cal;
	}

	/**
	 * Same pattern as the enqueue variant, reading the last remove timestamp.
	 */
	public Calendar getLastDequeueTimestamp(StorageType storageType) throws LwqException {
		long time = 0;
		QueueStore qs;
		try {
			qs = getQueueStore(storageType);
			time = qs.getStatistic().getLastRemoveTimestamp();
		} catch (LwqException exc) {
			logger.error("Error.Admin.StorageType.getLastDequeueTimestamp", new Object[] { storageType.toString() }, exc);
		}
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(time);

		return cal;
	}

	/**
	 * Per-queue variants wrap the register lookup as well, so an unknown queue gives a logged
	 * error and 0 rather than an exception.
	 */
	public long getNumberOfMessages(String queueName) throws LwqException {
		long size = 0;
		QueueStore qs;
		try {
			StorageType type = QueueRegister.getInstance(queueStoreId).getStorageType(queueName);

			qs = getQueueStore(type);
			size = qs.getMessageStore(queueName).getNumberOfMessages();
		} catch (LwqException exc) {
			logger.error("Error.Admin.Queue.GetNumberOfMessage", new Object[] { queueName }, exc);
		}
		return size;
	}

	public long getNumberOfMessagesSinceStartup(String queueName) throws LwqException {
		long size = 0;
		QueueStore qs;
		try {
			StorageType type = QueueRegister.getInstance(queueStoreId).getStorageType(queueName);

			qs = getQueueStore(type);
			size = qs.getMessageStore(queueName).getStatistic().getNumberOfMessagesSinceStartup();
		} catch (LwqException exc) {
			logger.error("Error.Admin.Queue.GetNumberOfMessagesSinceStartup", new Object[] { queueName }, exc);
		}

		return size;
	}

	public long getNumberOfRedeliveryMessagesSinceStartup(String queueName) throws LwqException {
		long value = 0;
		QueueStore qs;

		try {
			StorageType type = QueueRegister.getInstance(queueStoreId).getStorageType(queueName);

			qs = getQueueStore(type);
			value = qs.getMessageStore(queueName).getStatistic().getNumberOfRedeliveryMessagesSinceStartup();
		} catch (LwqException exc) {
			logger.error("Error.Admin.Queue.GetNumberOfRedeliveryMessagesSinceStartup", new Object[] { queueName }, exc);
		}
		return value;
	}

	public double getAverageDeliveryCount(String queueName) throws LwqException {
		double value = 0;
		QueueStore qs;
		try {
			StorageType type = QueueRegister.getInstance(queueStoreId).getStorageType(queueName);

			qs = getQueueStore(type);
			value = qs.getMessageStore(queueName).getStatistic().getAverageDeliveryCount();
		} catch (LwqException exc) {
			logger.error("Error.Admin.Queue.GetAverageDeliveryCount", new Object[] { queueName }, exc);
		}
		return value;
	}

	public double getMessageAverageLifeSpan(String queueName) throws LwqException {
		double value = 0;
		QueueStore qs;
		try {
			StorageType type = QueueRegister.getInstance(queueStoreId).getStorageType(queueName);

			qs = getQueueStore(type);
			value = qs.getMessageStore(queueName).getStatistic().getMessageAverageLifeSpan();
		} catch (LwqException exc) {
			logger.error("Error.Admin.Queue.GetMessageAverageLifeSpan", new Object[] { queueName }, exc);
		}
		return value;
	}

	/**
	 * Reads the queue's last insert time. A failure leaves the calendar at the epoch.
	 */
	public Calendar getLastEnqueueTimestamp(String queueName) throws LwqException {
		long time = 0;
		QueueStore qs;
		try {
			StorageType type = QueueRegister.getInstance(queueStoreId).getStorageType(queueName);

			qs = getQueueStore(type);
			time = qs.getMessageStore(queueName).getStatistic().getLastInsertTimestamp();
		} catch (LwqException exc) {
			logger.error("Error.Admin.Queue.GetLastEnqueueTimestamp", new Object[] { queueName }, exc);
		}
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(time);

		return cal;
	}

	/**
	 * Reads the queue's last remove time. A failure leaves the calendar at the epoch.
	 */
	public Calendar getLastDequeueTimestamp(String queueName) throws LwqException {
		long time = 0;
		QueueStore qs;
		try {
			StorageType type = QueueRegister.getInstance(queueStoreId).getStorageType(queueName);

			qs = getQueueStore(type);
			time = qs.getMessageStore(queueName).getStatistic().getLastRemoveTimestamp();
		} catch (LwqException exc) {
			logger.error("Error.Admin.Queue.GetLastDequeueTimestamp", new Object[] { queueName }, exc);
		}
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(time);

		return cal;
	}

	/**
	 * Close all the underlying resources held by this class.
	 * 
	 * @throws LwqException
	 */
	public void close() throws LwqException {
		// Calls must pair one-to-one with getInstance. The stores are closed and the instance
		// dropped from the map only when the count reaches exactly zero. A later getInstance for
		// the same identifier then builds a fresh instance. The class lock, which getInstance
		// holds, keeps it from handing out this instance while it closes.
		synchronized (LwqAdmin.class) {
			decrementRefCount();

			if (refCount == 0) {
				// The guaranteed store is closed before the volatile one, and the map entry is
				// removed only after both closes return.
				guaranteedQS.close();
				volatileQS.close();
				instances.remove(queueStoreId);
			}
		}
	}

	/**
	 * Uses the instance lock. getInstance calls it while holding the class lock, and close calls
	 * decrementRefCount under the class lock, so both locks are held at those points.
	 */
	public synchronized void incrementRefCount() {
		++refCount;
	}

	public synchronized void decrementRefCount() {
		--refCount;
	}

	/**
	 * FileOutputStream replaces any existing file of that name. Any exception, including one for a
	 * message that cannot be serialized, becomes an LwqException, and try-with-resources closes
	 * the stream either way.
	 */
	private void writeToFile(Object obj, String fileName) throws LwqException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileName))) {
			out.writeObject(obj);
		} catch (Exception e) {
			throw new LwqException("Failed to write " + fileName, e);
		}

	}

	/**
	 * Throws when the file cannot be opened or read, so the import methods never get null.
	 */
	private Object readFromFile(String fileName) throws LwqException {
		Object obj = null;
		// Reads one object through LwqObjectInputStream. The stream is closed even when reading
		// fails.
		try (LwqObjectInputStream in = new LwqObjectInputStream(new FileInputStream(fileName))) {
			obj = in.readObject();
		} catch (Exception e) {
			throw new LwqException("Failed to read " + fileName, e);
		}

		return obj;
	}

	/**
	 * @deprecated
	 */
	public void compressDerbyTableInPlace() throws LwqException {
		// Every exception is logged by its message text and rethrown as an LwqException, including
		// the one thrown when no Derby manager is found.
		DerbyMessageStoreMgr messageStoreMgr = null;
		try {

			messageStoreMgr = getDerbyMessageStoreManager();
			messageStoreMgr.compressTableInPlace();
		} catch (Exception exc) {
			logger.errorString(exc.getMessage());
			throw new LwqException(exc.getMessage(), exc);
		}

	}

	/**
	 * Only the manager's type is tested; the guaranteed store itself is cast straight to
	 * DBQueueStore before the test.
	 */
	private DerbyMessageStoreMgr getDerbyMessageStoreManager() throws LwqException {
		if (((DBQueueStore) guaranteedQS).getMsgStoreMgr() instanceof DerbyMessageStoreMgr) {
			return (DerbyMessageStoreMgr) ((DBQueueStore) guaranteedQS).getMsgStoreMgr();
		} else {
			throw new LwqException("Can not find DerbyMessageStoreManager for LWQAdmin with queuestore id : "
					+ queueStoreId);
		}
	}

	/**
	 * @deprecated
	 */
	public void compressDerbyTableByCopy() throws LwqException {
		// Same handling as compressDerbyTableInPlace, but asks the manager to compress by copying
		// the database.
		DerbyMessageStoreMgr messageStoreMgr = null;
		try {

			messageStoreMgr = getDerbyMessageStoreManager();

			messageStoreMgr.compressDBByCopy();

		} catch (Exception exc) {
			logger.errorString(exc.getMessage());
			throw new LwqException(exc.getMessage(), exc);
		}

	}

	/**
	 * @deprecated
	 */
	public DerbyStatistics getDerbyStatistics() throws LwqException {

		// Stays null only if an exception is thrown, in which case it is logged and rethrown
		// rather than returned.
		DerbyStatistics statistics = null;
		DerbyMessageStoreMgr messageStoreMgr = null;
		try {
			messageStoreMgr = getDerbyMessageStoreManager();
			statistics = messageStoreMgr.getDatabaseStatistics();
		} catch (Exception exc) {
			logger.error("Error.Storage.DerbyStatistics", new Object[0], exc);
			throw new LwqException(exc.getMessage(), exc);
		}

		return statistics;
	}
}
