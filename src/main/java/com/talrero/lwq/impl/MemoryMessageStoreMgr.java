/*
 * Keeps message stores in memory. Create and open both build a new MemoryMessageStore, register it
 * by name in the inherited messageStores map and return it, and each transaction context is a new
 * TransactionContextImpl.
 */
package com.talrero.lwq.impl;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.storage.MessageStore;
import com.talrero.lwq.storage.TransactionContext;

public class MemoryMessageStoreMgr extends AbstractMessageStoreMgr {

	public MemoryMessageStoreMgr(String qStoreId) {
		super(qStoreId);
	}

	@Override
	public MessageStore createMessageStore(String name) {
		MessageStore ms = new MemoryMessageStore(queueStoreId, name, this);
		// A store already registered under the same name is replaced in the map.
		messageStores.put(name, ms);
		return ms;
	}

	@Override
	public MessageStore openMessageStore(String name) {
		// No lookup of an existing store is made, so opening returns a fresh, empty store.
		return createMessageStore(name);
	}

	@Override
	public TransactionContext createTransactionContext() throws LwqException {
		return new TransactionContextImpl();
	}
	

}
