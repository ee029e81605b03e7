/*
 * Copies sequencing data from each candidate move's carry WI onto its RTG move and flags the move
 * for priority when its carry or lift WI is prioritized. doRun looks up the move-time provider
 * once, stores it in a field, then visits every candidate move. setSequenceFieldValues relies on
 * that field, so it must only be called after doRun has set it.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Component for RTG data provider for loading WI fields.
 */
public class RtgWorkInstructionFieldsComponent extends AbstractRtgDataProviderComponent {
	private static final Logger LOGGER = Logger.getLogger(RtgWorkInstructionFieldsComponent.class);

	/**
	 * Null until doRun runs; it is read only for moves that have a carry WI.
	 */
	private IWiMoveTimeProvider _wiMoveTimeProvider;

	@Override
	protected void doRun() {
		_wiMoveTimeProvider = getWiMoveTimeProvider();
		for (IRtgCandidateMove move : getCandidateMoves()) {
			setSequenceFieldValues(move);
		}
	}

	protected void setSequenceFieldValues(IRtgCandidateMove inMove) {
		IRtgMove rtgMove = inMove.getMove();
		WorkInstruction carryWi = inMove.getCarryWi();

		// Checked before the carry-WI test, so a move with only a prioritized lift WI is still
		// flagged.
		if (isMovePrioritized(inMove)) {
			rtgMove.setMarkedForPriority();
		}

		// Without a carry WI, none of the sequence fields on the move are changed.
		if (carryWi != null) {
			WorkQueue wq = carryWi.getWiWorkQueue();

			// Reset to 0 first so that a missing point of work or job-list priority leaves 0
			// rather than an earlier value.
			rtgMove.setPowJobListPriority(0L);
			PointOfWork pow = wq.getWqPowViaWorkShift();
			if (pow != null && pow.getPointofworkJobListPriority() != null) {
				rtgMove.setPowJobListPriority(pow.getPointofworkJobListPriority());
			}
			rtgMove.setWiWqOrder(wq.getWqOrder());

			rtgMove.setWiActualSequence(carryWi.getWiActualSequence());
			rtgMove.setWiSequence(carryWi.getWiSequence());

			// A null time or an epoch value of 0 counts as absent and leaves the estimated move
			// time unset.
			Date moveTime = _wiMoveTimeProvider.getWiMoveTime(carryWi);
			if (moveTime != null && moveTime.getTime() != 0) {
				rtgMove.setEstimatedMoveTime(moveTime.getTime());
			}

			if (carryWi.getMvhsTimeCarryCheDispatch() != null && carryWi.getMvhsTimeCarryCheDispatch().getTime() != 0) {
				rtgMove.setCarryCheDispatchTime(carryWi.getMvhsTimeCarryCheDispatch().getTime());
			}
		}
	}

	protected IWiMoveTimeProvider getWiMoveTimeProvider() {
		// Looks up the provider bean by name and casts it to the move-time provider.
		return (IWiMoveTimeProvider) Roastery.getBean("wiMoveTimeProvider");
	}

	// Returns whether the move is prioritized; it is if either its carry WI or its lift WI is prioritized.
	protected boolean isMovePrioritized(IRtgCandidateMove inMove) {
		return isWiPrioritized(inMove.getCarryWi()) || isWiPrioritized(inMove.getLiftWi());
	}

	protected boolean isWiPrioritized(WorkInstruction inWi) {
		// A null WI counts as not prioritized, so a move without a lift WI depends on its carry WI
		// alone.
		return (inWi == null) ?  false : inWi.isPrioritized();
	}
}
