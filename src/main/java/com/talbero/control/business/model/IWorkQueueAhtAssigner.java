package com.talbero.control.business.model;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collection;
import java.util.Map;

/**
 * Assigns idle AHTs to the work queues that expect an additional AHT.
 */
public interface IWorkQueueAhtAssigner {

	/**
	 * @param inWorkQueues the work queues that expect an additional AHT
	 * @param inIdleAhts the gkeys of the idle AHTs
	 * @return the AHT assigned to each work queue
	 */
	Map<WorkQueue, Che> assignAhtToWorkQueue(Collection<WorkQueue> inWorkQueues, Collection<Long> inIdleAhts);
}
