package com.talbero.control.business.agv;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;

import java.util.Collection;
import java.util.List;

/**
 * Keeps the AHT moves of a problem snapshot within the maximum number of prime movers allowed per point of work.
 */
public interface IAgvMaxPmAdjuster {
	/** Logs the wi info for agv. */
	void logWiInfoForAgv(Collection<IAhtWorker> inWorkerList);

	/** @return the che for move to count against max pm */
	Che getCheForMoveToCountAgainstMaxPm(IAhtMove inMove);

	/** Finds and remove moves from scheduling. */
	void findAndRemoveMovesFromScheduling(AhtProblemSnapshot inSnapshot);

	/** Removes the active moves with no workers. */
	void removeActiveMovesWithNoWorkers(AhtProblemSnapshot inSnapshot, List<IAhtMove> inMovesToRemove);

	/** Removes the moves from zone queues. */
	void removeMovesFromZoneQueues(AhtProblemSnapshot inSnapshot, IAhtMove inMove);
}
