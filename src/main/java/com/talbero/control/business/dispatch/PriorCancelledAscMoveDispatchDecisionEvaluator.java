/*
 * Decides whether ASC dispatch should skip the current move because that move was recently
 * cancelled. evaluate keeps CONTINUE_WITH_CURRENT_DISPATCH unless the AGV is not at the TP and the
 * move's unit was aborted for AGV delay within the configured threshold. In that case it returns
 * PROCEED_NEXT_MOVE_IN_SEQUENCE. The shared context supplies the move, the AGV position and the
 * threshold.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class PriorCancelledAscMoveDispatchDecisionEvaluator extends AbstractAscDispatchDecisionEvaluator {

	public PriorCancelledAscMoveDispatchDecisionEvaluator(@NotNull AscDispatchDecisionEvaluatorContext inContext) {
		super(inContext);
	}

	@Override
	public AscDispatchDecisionType evaluate() {
		AscDispatchDecisionType dispatchDecision = AscDispatchDecisionType.CONTINUE_WITH_CURRENT_DISPATCH;
		// An AGV already at the TP always keeps the current dispatch, so no cancellation lookup is
		// done.
		if (isAgvAtTp()) return dispatchDecision;
		AscMove move = getAscMove();
		if (wasMoveCancelledDueToDelayInThreshold(move)) {
			LogUtils.log(LOGGER, Level.DEBUG, () -> "Won't dispatch to the AscMove " + move + ", continue to the next move.");
			return AscDispatchDecisionType.PROCEED_NEXT_MOVE_IN_SEQUENCE;
		}
		return dispatchDecision;
	}

	protected AscMove getAscMove() {
		return _context.getAscMove();
	}

	protected boolean isAgvAtTp() {
		return _context.isAgvAtTp();
	}

	protected boolean wasMoveCancelledDueToDelayInThreshold(@NotNull AscMove inAscMove) {
		// The cutoff is now minus the threshold: a 120 second threshold at 12:00:00 gives
		// 11:58:00. The inherited abort check receives this cutoff together with the unit id.
		Date cutoff = DateUtils.addSeconds(ArgoUtils.timeNow(), -_context.getCancelledMoveRedispatchThresholdInSeconds());
		UnitFacilityVisit inAscMoveUfv = inAscMove.getUfv();
		// A missing visit or unit means no cancellation can be found, so the move stays
		// dispatchable.
		if (inAscMoveUfv == null) {
			LogUtils.log(LOGGER, Level.TRACE, () -> "Ufv is not available for AscMove " + inAscMove);
			return false;
		}
		Unit ufvUnit = inAscMoveUfv.getUfvUnit();
		if (ufvUnit == null) {
			LogUtils.log(LOGGER, Level.TRACE, () -> "UfvUnit is not available for AscMove " + inAscMove);
			return false;
		}
		return hasAscBeenAbortedDueToAgvDelay(inAscMove, ufvUnit.getUnitId(), cutoff);
	}
	
	private static final Logger LOGGER = Logger.getLogger(PriorCancelledAscMoveDispatchDecisionEvaluator.class);
}
