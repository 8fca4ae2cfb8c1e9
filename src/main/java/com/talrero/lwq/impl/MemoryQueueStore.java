/*
 * Queue store kept in memory, whose state update moves an uninitialized store straight to RUNNING.
 */
package com.talrero.lwq.impl;

import com.talrero.lwq.LwqException;

public class MemoryQueueStore extends AbstractQueueStore {

	public MemoryQueueStore(String qStoreId, Class dbMessageDbClass) throws LwqException {
		super(qStoreId, dbMessageDbClass);
	}

	@Override
	protected void updateState() {
		// Any other state is left unchanged.
		if (state == StoreState.UNINITIALIZED) {
			state = StoreState.RUNNING;
		}
	}

}
