package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AscDecoupledTransferMoveTimeComponent extends AbstractAscModelReaderComponent {

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	@Override
	protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
		for (ICandidateMove m : inContext.getCandidateMoves()) {
			// Only outbound moves transported by AGV are considered.
			if (m.isWiOutbound() && m.isTransportTypeAgv()) {
				setMoveTimeForDecoupledMove(m);
			}
		}
	}

	/**
	 * If the move's work instruction has no move time and the related active ITV work assignment is on an ASH,
	 * sets the move time to the projected completion time of the work instruction. When the destination is in
	 * the transfer zone, the related AGV work instruction is used instead.
	 */
	private void setMoveTimeForDecoupledMove(@NotNull ICandidateMove inMove) {
		try {
			WorkInstruction wi = inMove.getWorkInstruction();
			// A move time that is already set is never overwritten.
			if (wi.getWiEstimatedMoveTime() == null) {
				WorkAssignment itvWa;
				if (inMove.isWiDestinationInTransferZone()) {
					// In the transfer zone, the related AGV work instruction replaces the move's
					// own. It is then used for the ITV lookup, the completion time and the audit
					// message.
					wi = inMove.getRelatedAgvWi(); // Authored AGV
					itvWa = getActiveItvWorkAssignment(wi); // Authored ITV
				} else {
					itvWa = getActiveItvWorkAssignment(wi); // Authored ITV
				}
				// The move time is set only when an active ITV work assignment exists and its CHE
				// is an ASH.
				if (itvWa != null && CheKindEnum.ASH.equals(itvWa.getWorkassignmentChe().getCheKindEnum())) {
					Date completionTime = findCompletionTimeProjection(wi);
					inMove.setWiEstimatedMoveTime(completionTime);
					inMove.addAuditMessage("related ASH work assignment is active, but move time is null: " + wi + "; setting move time to completion time: " + completionTime);
				}
			}
		} catch (BizViolation inBizViolation) {
			// On a violation the move time stays unchanged, and the remaining moves are still
			// processed.
			getLogger().warn("An exception occurred while trying to find an active itv work assignment. This move " +
					"will be treated as though an agv has *not* been dispatched agv " + inMove.getWorkInstruction().describeWi() + "; exc=" + inBizViolation.toString(), inBizViolation);
		}
	}

	@Nullable
	protected WorkAssignment getActiveItvWorkAssignment(WorkInstruction inItvWi) throws BizViolation {
		IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
		return controlFinder.findActiveItvWorkAssignment(inItvWi);
	}

	private static final Logger LOGGER = Logger.getLogger(AscDecoupledTransferMoveTimeComponent.class);
}
