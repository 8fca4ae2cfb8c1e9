package com.talrero.lwq.db;

/**
 * Class for the Message Store holding the messages for one LWQ.
 */
public class DerbyMessageStore extends AbstractDBMessageStore {
	/**
	 * Constructor for DerbyMessageStore
	 *
	 * @param qStoreId unique store id.
	 * @param queueId the LWQ Id that the message is associated with.
	 * @param queueStore message store manager.
	 */
	DerbyMessageStore(String qStoreId, String queueId, DerbyMessageStoreMgr queueStore) {
		// Package-private, so only classes in this package create stores. All behaviour is
		// inherited.
		super(qStoreId, queueId, queueStore);
	}

		
}
