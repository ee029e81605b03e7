/*
 * Excludes candidate moves whose carry work instruction cannot be dispatched: the move has no work
 * queue, its queue has no linked point of work, or that point of work's dispatch mode is STOP. The
 * first two cases log at WARN and the stopped case at INFO. Only included, non-intrastack moves
 * with a carry work instruction and no dispatched truck are checked.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.inventory.business.moves.WorkQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This component excludes moves whose carry work instruction has no work queue, no linked POW,
 * or a POW whose dispatch mode is stopped
 *
 */
public class RtgStoppedPowExcludingComponent  extends AbstractRtgDataProviderComponent {

	private static final Logger 	LOGGER 		= Logger.getLogger(RtgStoppedPowExcludingComponent.class);

	@Override
	protected void doRun() {
		getCandidateMoves().stream()
				.filter(IRtgCandidateMove.State.INCLUDED)
				.filter(m -> !m.isIntrastack())
				.filter(m -> m.getCarryWi() != null)
				.filter(m -> !m.isTruckDispatched())
				.forEach(this::excludeMovesInStoppedPow);
	}

	protected void excludeMovesInStoppedPow(IRtgCandidateMove inMove) {
		WorkQueue workQueue = inMove.getCarryWi().getWiWorkQueue();
		if (workQueue == null) {
			inMove.setStateExcluded(Level.WARN, "No WorkQueue.");
		}
		else {
			PointOfWork carryPow = workQueue.getPointOfWorkForWorkQueue();
			if (carryPow == null) {
				inMove.setStateExcluded(Level.WARN, "A POW is not linked to the WQ, " + workQueue.getWqName() + ", via a work shift.");
			}
			else if (carryPow.getPointofworkDispatchModeEnum() == PowDispatchModeEnum.STOP) {
				inMove.setStateExcluded(Level.INFO,
						"The dispatch mode of the POW, " + carryPow.getPointofworkName() + ", is STOPPED.");
			}
		}
	}
}
