/*
 * Decides whether a busy straddle can be scheduled for more work while still busy. It can only if
 * the model reports it as enroute or at its destination. In that case it becomes eligible for
 * every move kind that getAllMoveKinds returns. Otherwise the decision is only logged, and its
 * eligible move kinds are left unchanged.
 */
package com.talbero.control.business.htscheduler.itvstraddle.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.htscheduler.reader.ScheduleToBusyEligibilityComponent;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class StraddleScheduleToBusyEligibilityComponent extends ScheduleToBusyEligibilityComponent {
    private static final Logger LOGGER = Logger.getLogger(StraddleScheduleToBusyEligibilityComponent.class);

    @Override
    public void assignEligibleMoveKindsForBusyWorker(@NotNull IAhtWorker inBusyWorker) {
        // The worker's gkey is cast to Long for the model lookup, so a gkey of another type would
        // throw ClassCastException.
        boolean isWorkerEnrouteOrAtDestination = getModel().isItvEnrouteOrAtDestination((Long) inBusyWorker.getGkey());
        if (isWorkerEnrouteOrAtDestination) {
            LOGGER.trace("assigning eligible movekinds to busy worker: " + inBusyWorker.getNameKey());
            assignEligibleMoveKinds(inBusyWorker);
        } else {
            logWorkerNotEligible(inBusyWorker, isWorkerEnrouteOrAtDestination);
        }

    }

    private void assignEligibleMoveKinds(@NotNull IAhtWorker inInBusyWorker) {
        // No filtering is done: the worker is eligible for the full set of move kinds.
        Collection<WiMoveKindEnum> allMoveKinds = getAllMoveKinds();
        inInBusyWorker.setEligibleMoveKinds(allMoveKinds);
    }

    public void logWorkerNotEligible(@NotNull IAhtWorker inBusyWorker, boolean inIsWorkerEnrouteOrAtDestination) {
        // The message is only built when debug logging is enabled, so the job step type is read
        // only then.
        if (LOGGER.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder(inBusyWorker.getNameKey())
                    .append(" is busy and not eligible for schedule-to-busy: decision variables are:")
                    .append(", inIsWorkerEnrouteOrAtDestination=").append(inIsWorkerEnrouteOrAtDestination)
                    .append(", jobStepType=").append(inBusyWorker.getJobStepType().getNameKey());
            LOGGER.info(builder);
        }
    }

}
