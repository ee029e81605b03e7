/*
 * Decides whether ASC dispatch keeps the current move or skips to the next move in sequence. It
 * skips when the twin companion of the move's AGV work instruction had its ASC move cancelled
 * within a configured number of seconds. evaluate first asks the shared context whether the AGV is
 * at the TP. If not, it follows the move to its AGV work instruction, then to the scheduled twin
 * companion, then to the ASCs on the block, and checks for cancellation against a cutoff time. If
 * any link along that path is missing, it falls back to continuing the current dispatch.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.asc.AscMove;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AscTwinMoveDispatchDecisionEvaluator extends AbstractAscDispatchDecisionEvaluator {

    public AscTwinMoveDispatchDecisionEvaluator(@NotNull AscDispatchDecisionEvaluatorContext inContext) {
        super(inContext);
    }

    @Override
    public AscDispatchDecisionType evaluate() {
        AscDispatchDecisionType dispatchDecision = AscDispatchDecisionType.CONTINUE_WITH_CURRENT_DISPATCH;

        // An AGV already at the TP keeps the current dispatch, and the cancellation lookup is not
        // done at all.
        if (this.isAgvAtTp()) {
            return dispatchDecision;
        }

        AscMove move = getAscMove();
        // Only a recent cancellation of the twin's move makes dispatch skip this move. The warning
        // text is built lazily through the lambda.
        if (wasTwinMoveCancelledDueToDelayInThreshold(move)) {
            LogUtils.log(LOGGER, Level.WARN, () -> "Won't dispatch to the AscMove " + move + ", continue to the next move.");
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


    /**
     * Returns true only when every link is found and isAscMoveCancelled reports a cancellation for
     * the twin's unit given the cutoff. Each missing piece is logged and returns false.
     */
    protected boolean wasTwinMoveCancelledDueToDelayInThreshold(@NotNull AscMove inAscMove) {
        Date cutoff = this.getCancellationCheckThreshold();
        WorkInstruction agvWi = this.getAgvWorkInstruction(inAscMove);

        if (agvWi == null) {
            LogUtils.log(LOGGER, Level.DEBUG, () -> "No AGV WI found for the AscMove " + inAscMove);
            return false;
        }

        WorkInstruction twinWi = this.getTwinWorkInstruction(agvWi);
        if (twinWi == null) {
            LogUtils.log(LOGGER, Level.TRACE, () -> "No twin companion found for AGV WI " + agvWi.getWiGkey());
            return false;
        }

        Collection<Che> ascs = getAscsOnTheBlock();

        if (ascs == null) {
            LogUtils.log(LOGGER, Level.TRACE, () -> "WA Ches are not available for AscMove " + inAscMove);
            return false;
        }

        // The check uses the twin companion's unit id, not the unit on the AGV work instruction
        // itself.
        return isAscMoveCancelled(twinWi.getWiUfv().getUfvUnit().getUnitId(), ascs, cutoff);

    }

    protected Collection<Che> getAscsOnTheBlock() {
        return _context.getAscsOnTheBlock();
    }


    @NotNull
    protected Date getCancellationCheckThreshold() {
        // The cutoff is the current time minus the configured seconds; for example, a threshold of
        // 300 gives a cutoff five minutes before now.
        return DateUtils.addSeconds(ArgoUtils.timeNow(), -_context.getCancelledMoveRedispatchThresholdInSeconds());
    }


    protected WorkInstruction getAgvWorkInstruction(@NotNull final AscMove inAscMove) {
        return _context.getAgvWorkInstruction(inAscMove);
    }

    @Nullable
    protected WorkInstruction getTwinWorkInstruction(WorkInstruction inAgvWi) {
        WorkInstruction twinWi = null;

        try {
            // A BizViolation from the finder is logged at DEBUG and swallowed. A lookup failure
            // therefore returns null, and the caller treats it the same as having no twin.
            twinWi = _context.getControlFinder().findScheduledTwinCarryCompanion(inAgvWi);
        } catch (BizViolation violation) {
            LogUtils.log(LOGGER, Level.DEBUG, () -> "Error finding twin companion for AGV WI " + inAgvWi.getWiGkey());
        }

        return twinWi;
    }


    private static final Logger LOGGER = Logger.getLogger(AscTwinMoveDispatchDecisionEvaluator.class);

}
