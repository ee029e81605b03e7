package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.framework.util.DateUtil;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Checks whether ASC dispatches should be held off for synchronous IT/AGV moves if its intended AGV job step's ETA is more than
 * an ETA threshold
 */
public class EtaBasedAscDispatchDecision {

	/**
	 * The ASC move whose dispatch may be held while its AGV is still too far away.
	 */
	private final AscMove _ascMove;
	private final WorkInstruction _itvWi;
	private final LocPosition _originPos;
	private final LocPosition _destinationPos;
	private final int _inboundEtaThresholdSeconds;
	private final int _outboundEtaThresholdSeconds;


	public EtaBasedAscDispatchDecision(@NotNull final AscMove inAscMove, @NotNull LocPosition inOriginPos, @NotNull LocPosition inDestinationPos,
	                                   int inInboundEtaThresholdSeconds, int inOutboundEtaThresholdSeconds) {
		_ascMove = inAscMove;
		_originPos = inOriginPos;
		_destinationPos = inDestinationPos;
		_inboundEtaThresholdSeconds = inInboundEtaThresholdSeconds;
		_outboundEtaThresholdSeconds = inOutboundEtaThresholdSeconds;
		// May be null when the move has no master work instruction;
		// shouldConsiderEtaWhenDispatching then returns false, so later use is guarded.
		_itvWi = TransferZoneDeckerUtils.getMasterWorkInstruction(_ascMove.getAscmoveUyv());
	}

	/**
	 * Returns the dispatch decision type based on whether the AGV's Eta is within the threshold
	 */
	public AscDispatchDecisionType computeDispatchDecision() {

		//Only automated WI and handled types should be considered for Eta based dispatch
		if (!shouldConsiderEtaWhenDispatching()) {
			LOGGER.debug(_ascMove + " should not be considered for the pre-dispatch checks in EtaBasedAscDispatchDecision");
			return AscDispatchDecisionType.CONTINUE_WITH_CURRENT_DISPATCH;
		}
		// Not null here, because the eligibility check above already returns false for a missing
		// ITV WI or work assignment.
		WorkAssignment itvWa = _itvWi.getWiItvWorkAssignment();
		if (!isAgvEtaWithinThreshold(itvWa)) {
			LOGGER.debug( _ascMove + " does not pass Eta based requirements for dispatch");
			// Holding the move lets the next move in the sequence go first.
			return AscDispatchDecisionType.PROCEED_NEXT_MOVE_IN_SEQUENCE;
		}
		LOGGER.debug( _ascMove + " passed requirements for Eta based dispatch");
		return AscDispatchDecisionType.CONTINUE_WITH_CURRENT_DISPATCH;
	}

	/**
	 * - Move must be a synchronous transfer in/transfer out
	 * - ITV WI must have a work assignment with a CHE
	 * - the CHE must be an AGV
	 */
	protected boolean shouldConsiderEtaWhenDispatching() {
		if (!_ascMove.isInbound() && !_ascMove.isOutbound()) {
			return false;
		}
		if (!isSynchronous()) {
			return false;
		}
		if (_itvWi == null) {
			return false;
		}
		WorkAssignment itvWa = _itvWi.getWiItvWorkAssignment();
		if (itvWa == null) {
			return false;
		}
		Che itv = itvWa.getWorkassignmentChe();
		if (itv == null) {
			LOGGER.error("shouldConsiderEtaWhenDispatching(): getWorkassignmentChe() returned null for " + itvWa);
			return false;
		}
		if (!CheKindEnum.AGV.equals(itv.getCheKindEnum())) {
			return false;
		}
		LOGGER.debug(_ascMove + " is eligible for Eta based dispatching");
		return true;
	}

	/**
	 * Returns true if the AGV has already arrived at the ASC block, or if the Eta for the intended ITV job step is in the
	 * future and within the set threshold
	 */
	protected final boolean isAgvEtaWithinThreshold(@NotNull final WorkAssignment inAgvWa) {
		Long waGkey = inAgvWa.getWorkassignmentGkey();
		boolean isInbound = _ascMove.isInbound();
		// Inbound moves wait for the AGV's drop step at the origin transfer zone; outbound moves
		// wait for its collect step at the destination.
		CheJobStepStateEnum jobStepStateEnum = isInbound ? CheJobStepStateEnum.TOROWTODROPCNTR : CheJobStepStateEnum.TOROWTOCOLLECTCNTR;
		LocPosition tzPos = isInbound ? _originPos : _destinationPos;
		int etaThreshold  = isInbound ? _inboundEtaThresholdSeconds : _outboundEtaThresholdSeconds;
		Date jspEta = JobStepProjection.findEta(waGkey, jobStepStateEnum);
		// Arrival in the block overrides any ETA. Otherwise a null or past ETA fails. For example,
		// with a 300 s inbound threshold an ETA 600 s ahead is not before now + 300 s, so the move
		// is held.
		return hasAgvArrivedAtBlock(inAgvWa, tzPos) || (isFutureDate(jspEta) && jspEta.before(DateUtil.getDateSecondsFromNow(etaThreshold)));
	}

	protected boolean hasAgvArrivedAtBlock(@NotNull final WorkAssignment inAgvWa, @NotNull final LocPosition inTzPos) {
		LOGGER.debug( "checking if " + inAgvWa.getWorkassignmentChe() + " has arrived at the ASC block");
		Che agv = inAgvWa.getWorkassignmentChe();
		LocPosition cheLastKnownPos = agv.getCheLastKnownLocPos();
		return ControlUtils.doPositionsBelongToSameAscBlock(cheLastKnownPos, inTzPos);
	}

	/**
	 * Synchronous means the transfer-zone end of the move is not a rack. A move that is neither
	 * inbound nor outbound is never synchronous.
	 */
	protected boolean isSynchronous() {
		if (_ascMove.isInbound()) {
			return !_originPos.isRack();
		} else if (_ascMove.isOutbound()) {
			return !_destinationPos.isRack();
		}
		return false;
	}

	private static boolean isFutureDate(Date inJspEta) {
		// A missing ETA counts as not in the future, so it never passes the ETA half of the check.
		return inJspEta != null && inJspEta.after(new Date());
	}

	private final static Logger LOGGER = Logger.getLogger(EtaBasedAscDispatchDecision.class);
}
