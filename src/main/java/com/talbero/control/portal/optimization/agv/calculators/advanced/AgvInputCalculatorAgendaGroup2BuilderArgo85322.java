/*
 * Changes only the rule deciding whether a worker's plan may be cancelled, keeping the rest of the
 * second agenda group builder. A worker qualifies only when it reports itself eligible and its
 * last assigned move is either still planned or has no crane receive time within the next ten
 * minutes.
 */
package com.talbero.control.portal.optimization.agv.calculators.advanced;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;

import java.util.List;

import org.apache.commons.lang.time.DateUtils;

public class AgvInputCalculatorAgendaGroup2BuilderArgo85322 extends AgvInputCalculatorAgendaGroup2Builder
{
	@Override
	protected boolean isWorkerEligibleForCancel(IAhtWorker inWorker)
	{
		// Only the last assigned move is examined; an empty list yields null, which makes the
		// result false before any move method is called.
		List<IAhtMove> assignedMoves = inWorker.getAssignedMoves();
		// Because the null check comes first in the && chain, lastMove is dereferenced only when
		// present. Example: at 10:00 a receive time of 10:15 lies after 10:10, so the worker
		// qualifies; a receive time of 10:05 qualifies only if the move is Planned.
		IAhtMove lastMove = assignedMoves.isEmpty() ? null : assignedMoves.get(assignedMoves.size() - 1);

		// Cancellable if the last move is only planned, or its crane receive time is unknown or more than 10 minutes away
		return (lastMove != null &&
				inWorker.isEligibleForCancel()
				&&
				("Planned".equals(lastMove.getStatus().getNameKey()) || (lastMove.getEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE) == null ||
						DateUtils.addMinutes(ArgoUtils.timeNow(), 10).before(lastMove.getEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE)))));
	}
}
