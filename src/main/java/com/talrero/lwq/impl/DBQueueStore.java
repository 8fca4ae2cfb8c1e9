package com.talrero.lwq.impl;

import com.talrero.lwq.LwqException;

/**
 * Queue store of Guaranteed messages; its message store manager is the storage-class of the
 * store's configuration.
 */
public class DBQueueStore extends AbstractQueueStore {

	public DBQueueStore(String qStoreId) throws LwqException {
		super(qStoreId);
	}

	@Override
	protected void updateState() {
		if (state == StoreState.UNINITIALIZED) {
			state = StoreState.RUNNING;
		}
	}

}
