/*
 * Plain queue handle that sets its transaction context to immediate insert and remove with
 * automatic acknowledgement.
 */
package com.talrero.lwq.impl;

import com.talrero.lwq.Queue;
import com.talrero.lwq.storage.TransactionContext;

public class BasicQueueImpl extends QueueMode implements Queue {
	BasicQueueImpl(QueueProvider provider, TransactionContext context) {
		super(provider, context);
		
		this.context.setInsertImmediateMode(true);
		this.context.setRemoveImmediateMode(true);
		this.context.setAcknowldegementType(TransactionContext.AcknowledgementType.Auto) ;
	}
}
